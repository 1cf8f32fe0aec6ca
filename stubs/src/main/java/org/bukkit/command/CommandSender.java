/* Stand-in for the Bukkit API's CommandSender: the console or a player running a command. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();
}
