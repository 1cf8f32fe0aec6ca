/*
 * Stand-in server's console (the Bukkit API's ConsoleCommandSender): has every permission, records
 * each message and log line it gets and prints it to stdout without colour codes.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

public class StandInConsole implements ConsoleCommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println(strip(message));
    }

    /** Everything the console got so far (messages and log lines), as a copy. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    /** Drops the section-sign colour codes ("§a") for printing. */
    static String strip(String text) {
        return text == null ? null : text.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }
}
