/*
 * Bootstraps the plugin: onEnable builds the language manager, the config manager, the storage
 * backend and the data manager in a fixed order. It then registers the listeners, the BanIt
 * command with its tab completer, the optional periodic check tasks and bStats metrics. The
 * managers and the chosen DataStorage are held in static fields, and other classes reach them
 * through the static getters, which return null until onEnable has set them. onDisable shuts down
 * the data manager and metrics, and the console helpers prefix messages with localized tags when
 * they can.
 */
package com.caldato.banit;

import com.caldato.banit.bstats.Metrics;
import com.caldato.banit.command.BanItTabCompleter;
import com.caldato.banit.command.Commands;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.config.LanguageManager;
import com.caldato.banit.listenevent.ArmorDispenseListener;
import com.caldato.banit.listenevent.ArmorListener;
import com.caldato.banit.listenevent.Events;
import com.caldato.banit.storage.DataStorage;
import com.caldato.banit.storage.MySqlDataStorage;
import com.caldato.banit.storage.YamlDataStorage;
import com.caldato.banit.task.CheckArmorTask;
import com.caldato.banit.task.CheckHandTask;
import com.caldato.banit.task.CheckTask;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;
import pers.tany.yukinoaapi.interfacepart.register.IRegister;

public class Banit extends JavaPlugin {
    /**
     * Assigned first thing in onEnable, so later startup code can reach the instance through this
     * static field.
     */
    public static Plugin plugin = null;
    /**
     * Contents of data.yml, loaded before the storage backend is chosen.
     */
    public static YamlConfiguration data;

    private static DataManager dataManager;
    private static ConfigManager configManager;
    private static LanguageManager languageManager;
    private static DataStorage dataStorage;
    private Metrics metrics;

    private static final int BSTATS_PLUGIN_ID = 29139;

    @Override
    public void onEnable() {
        plugin = this;

        // 初始化语言管理器
        languageManager = new LanguageManager(this);
        // This must come first, because the scheduler check below and the failure path of
        // ConfigManager.loadConfig both fetch messages from this manager.
        languageManager.loadLanguage();

        // 检查调度器依赖
        try {
            // Probes for the scheduler class. When it is absent, the plugin disables itself and
            // returns before config, storage, listeners or tasks exist, which is why onDisable
            // checks each field for null.
            Class.forName("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler");
        } catch (ClassNotFoundException e) {
            sendMessage(languageManager.getMessage("plugin.scheduler-missing"));
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 初始化配置管理器
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        // 加载data.yml文件
        IConfig.createResource(this, "", "data.yml", false);
        data = IConfig.loadConfig(this, "", "data");
        // MySQL is chosen only when the MySQL section exists with Enable set to true. Either
        // backend is kept for getDataStorage and handed to DataManager.
        if (configManager.isMysqlEnabled()) {
            dataStorage = new MySqlDataStorage();
            sendMessage(languageManager.getMessage("plugin.mysql-enabled"));
        } else {
            dataStorage = new YamlDataStorage();
            sendMessage(languageManager.getMessage("plugin.yaml-mode"));
        }
        dataManager = new DataManager(this, dataStorage);
        dataManager.initialize();

        // 注册事件监听器
        IRegister.registerEvents(this, new Events());
        IRegister.registerEvents(this, new ArmorListener());
        // Unlike the two listeners above, this one is registered only where isSupported reports
        // true.
        if (ArmorDispenseListener.isSupported()) {
            IRegister.registerEvents(this, new ArmorDispenseListener());
        }

        // 注册命令
        IRegister.registerCommands(this, "BanIt", new Commands(this));

        // 注册Tab补全
        getCommand("BanIt").setTabCompleter(new BanItTabCompleter());

        if (configManager.isCheckBackPackTask()) {
            // CheckTime is scaled by 20, the number of server ticks per second, so the default of
            // 10 gives 200. All three tasks share this period, and none of them start unless
            // CheckBackPackTask is true.
            long checkTime = configManager.getCheckTime() * 20L;
            new CheckTask().start(checkTime);
            new CheckHandTask().start(checkTime);
            new CheckArmorTask().start(checkTime);
        }

        metrics = new Metrics(this, BSTATS_PLUGIN_ID);

        sendMessage(languageManager.getMessage("plugin.enabled"));
    }

    @Override
    public void onDisable() {
        if (dataManager != null) {
            dataManager.shutdown();
        }
        if (metrics != null) {
            metrics.shutdown();
        }
        // Still reached after the early return in onEnable, since the language manager is created
        // before the dependency check.
        if (languageManager != null) {
            sendMessage(languageManager.getMessage("plugin.disabled"));
        }
    }

    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }

    public void sendWarning(String message) {
        // Without a language manager, the warning falls back to a fixed yellow §e prefix;
        // sendError does the same with a red §c prefix.
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.warning-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§e[WARNING] " + message);
        }
    }

    public void sendError(String message) {
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.error-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§c[ERROR] " + message);
        }
    }

    public static DataManager getDataManager() {
        return dataManager;
    }

    public static DataStorage getDataStorage() {
        return dataStorage;
    }

    public static ConfigManager getConfigManager() {
        return configManager;
    }

    public static LanguageManager getLanguageManager() {
        return languageManager;
    }

    public Metrics getMetrics() {
        return metrics;
    }
}
