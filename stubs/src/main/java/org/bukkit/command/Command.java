/* Stand-in for the Bukkit API's Command: a command with a usage line (the stand-in server maps its name and aliases). */
package org.bukkit.command;

public abstract class Command {
    private String usage = "";

    protected Command(String name) {
    }

    /** Runs the command; returns false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }
}
