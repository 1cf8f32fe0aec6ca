/* Stand-in for YukinoaAPI's IRegister: registers listeners and command executors of a plug-in. */
package pers.tany.yukinoaapi.interfacepart.register;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public interface IRegister {
    static void registerEvents(Plugin plugin, Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }

    /** Sets the executor of a command that the plug-in's plugin.yml declares. */
    static void registerCommands(Plugin plugin, String name, CommandExecutor executor) {
        PluginCommand command = ((JavaPlugin) plugin).getCommand(name);
        if (command == null) throw new IllegalArgumentException("command not in plugin.yml: " + name);
        command.setExecutor(executor);
    }
}
