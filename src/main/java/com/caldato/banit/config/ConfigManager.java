/*
 * Reads config.yml into typed fields on each loadConfig call and exposes them through plain
 * getters. loadConfig loads the file, then fills the MySQL, general and BlockCheck groups in turn,
 * each falling back to a fixed default when a key is missing. The default reason is the one value
 * not cached: it is fetched from the language manager on every call. For the same reason, Banit
 * must create that manager before any of this runs.
 */
package com.caldato.banit.config;

import com.caldato.banit.Banit;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

public class ConfigManager {
    private final Banit plugin;
    /**
     * Null until loadConfig runs; replaced by an empty configuration if loading fails.
     */
    private YamlConfiguration config;

    // MySQL配置
    private boolean mysqlEnabled;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlUsername;
    private String mysqlPassword;
    private String mysqlDatabase;
    private String mysqlParameters;
    private int mysqlPoolSize;
    private int mysqlPoolMinIdle;
    private long mysqlConnectionTimeout;
    private long mysqlIdleTimeout;
    private long mysqlMaxLifetime;

    // 其他配置
    private String overAll;
    private boolean canBeUsedNBT;
    private boolean checkBackPack;
    private boolean checkBackPackTask;
    private int checkTime;
    private boolean hasFlag;
    private boolean optimization;
    private boolean inventoryCheck;
    private boolean dropItem;

    private boolean blockCheckEnable;
    private long blockCheckChunkCooldown;
    private boolean blockCheckCheckOncePerChunk;
    private int blockCheckWorldMinHeight;
    private int blockCheckWorldMaxHeight;
    private int blockCheckCheckChance;
    private boolean blockCheckAlwaysCheck;
    private boolean blockCheckDebug;

    public ConfigManager(Banit plugin) {
        this.plugin = plugin;
    }

    public void loadConfig() {
        config = IConfig.loadConfig(plugin, "", "config");
        // The error message needs the language manager to exist already. Returning early skips all
        // three loaders, so every field keeps the value it had: on a first load that means false
        // for flags such as the MySQL and BlockCheck switches, 0 for CheckTime and null for
        // OverAll.
        if (config == null) {
            plugin.sendError(Banit.getLanguageManager().getMessage("error.config-load-failed"));
            config = new YamlConfiguration();
            return;
        }

        loadMysqlConfig();
        loadGeneralConfig();
        loadBlockCheckConfig();
    }

    private void loadMysqlConfig() {
        // Without a MySQL section, MySQL is marked disabled and the connection fields are not
        // touched, so they keep whatever they held before.
        ConfigurationSection mysqlSection = config.getConfigurationSection("MySQL");
        if (mysqlSection == null) {
            mysqlEnabled = false;
            return;
        }

        mysqlEnabled = mysqlSection.getBoolean("Enable", false);
        mysqlHost = mysqlSection.getString("Host", "localhost");
        mysqlPort = mysqlSection.getInt("Port", 3306);
        mysqlUsername = mysqlSection.getString("Username", "root");
        mysqlPassword = mysqlSection.getString("Password", "password");
        mysqlDatabase = mysqlSection.getString("Database", "banit");
        // The default parameter string begins with ?, and whatever is configured is stored
        // unchanged.
        mysqlParameters = mysqlSection.getString("Parameters",
            "?useSSL=false&autoReconnect=true&useUnicode=true&characterEncoding=UTF-8");

        // 连接池配置
        ConfigurationSection poolSection = mysqlSection.getConfigurationSection("Pool");
        // The else branch repeats the per-key defaults, so a missing Pool section and a Pool
        // section without those keys yield the same values, for example size 10 and min idle 2.
        if (poolSection != null) {
            mysqlPoolSize = poolSection.getInt("Size", 10);
            mysqlPoolMinIdle = poolSection.getInt("MinIdle", 2);
            mysqlConnectionTimeout = poolSection.getLong("ConnectionTimeout", 30000);
            mysqlIdleTimeout = poolSection.getLong("IdleTimeout", 600000);
            mysqlMaxLifetime = poolSection.getLong("MaxLifetime", 1800000);
        } else {
            // 默认值
            mysqlPoolSize = 10;
            mysqlPoolMinIdle = 2;
            mysqlConnectionTimeout = 30000;
            mysqlIdleTimeout = 600000;
            mysqlMaxLifetime = 1800000;
        }
    }

    /**
     * All general keys are read from the root of config.yml rather than from a section.
     */
    private void loadGeneralConfig() {
        overAll = config.getString("OverAll", "OverAll");
        canBeUsedNBT = config.getBoolean("CanBeUsedNBT", true);
        checkBackPack = config.getBoolean("CheckBackPack", true);
        // Defaults to false, so Banit starts no periodic check tasks unless this is turned on;
        // CheckTime defaults to 10 and is scaled by 20 there.
        checkBackPackTask = config.getBoolean("CheckBackPackTask", false);
        checkTime = config.getInt("CheckTime", 10);
        hasFlag = config.getBoolean("HasFlag", true);
        optimization = config.getBoolean("Optimization", true);
        inventoryCheck = config.getBoolean("InventoryCheck", true);
        dropItem = config.getBoolean("DropItem", false);
    }

    private void loadBlockCheckConfig() {
        ConfigurationSection blockCheckSection = config.getConfigurationSection("BlockCheck");
        // A missing BlockCheck section disables the feature. A present section with no Enable key
        // enables it, because that key defaults to true.
        if (blockCheckSection == null) {
            blockCheckEnable = false;
            return;
        }

        blockCheckEnable = blockCheckSection.getBoolean("Enable", true);
        blockCheckChunkCooldown = blockCheckSection.getLong("ChunkCooldown", 30000L);
        blockCheckCheckOncePerChunk = blockCheckSection.getBoolean("CheckOncePerChunk", false);
        blockCheckWorldMinHeight = blockCheckSection.getInt("WorldMinHeight", 0);
        // Heights default to 0 and 256 and CheckChance to 10; all are stored exactly as read.
        blockCheckWorldMaxHeight = blockCheckSection.getInt("WorldMaxHeight", 256);
        blockCheckCheckChance = blockCheckSection.getInt("CheckChance", 10);
        blockCheckAlwaysCheck = blockCheckSection.getBoolean("AlwaysCheck", false);
        blockCheckDebug = blockCheckSection.getBoolean("Debug", false);
    }

    // Getters
    public YamlConfiguration getConfig() {
        // Returns the live object, so callers share it. The typed fields are not re-read from it
        // until loadConfig runs again.
        return config;
    }

    // MySQL配置getters
    public boolean isMysqlEnabled() {
        return mysqlEnabled;
    }

    public String getMysqlHost() {
        return mysqlHost;
    }

    public int getMysqlPort() {
        return mysqlPort;
    }

    public String getMysqlUsername() {
        return mysqlUsername;
    }

    public String getMysqlPassword() {
        return mysqlPassword;
    }

    public String getMysqlDatabase() {
        return mysqlDatabase;
    }

    public String getMysqlParameters() {
        return mysqlParameters;
    }

    public int getMysqlPoolSize() {
        return mysqlPoolSize;
    }

    public int getMysqlPoolMinIdle() {
        return mysqlPoolMinIdle;
    }

    public long getMysqlConnectionTimeout() {
        return mysqlConnectionTimeout;
    }

    public long getMysqlIdleTimeout() {
        return mysqlIdleTimeout;
    }

    public long getMysqlMaxLifetime() {
        return mysqlMaxLifetime;
    }

    // 通用配置getters
    public String getOverAll() {
        return overAll;
    }

    /**
     * Not cached: each call asks the language manager, so the reason follows whichever language is
     * currently loaded.
     */
    public String getDefaultReason() {
        return Banit.getLanguageManager().getMessage("config.default-reason");
    }

    public boolean isCanBeUsedNBT() {
        return canBeUsedNBT;
    }

    public boolean isCheckBackPack() {
        return checkBackPack;
    }

    public boolean isCheckBackPackTask() {
        return checkBackPackTask;
    }

    public int getCheckTime() {
        return checkTime;
    }

    public boolean isHasFlag() {
        return hasFlag;
    }

    public boolean isOptimization() {
        return optimization;
    }

    public boolean isInventoryCheck() {
        return inventoryCheck;
    }

    public boolean isDropItem() {
        return dropItem;
    }

    // 方块检测配置getters
    public boolean isBlockCheckEnable() {
        return blockCheckEnable;
    }

    public long getBlockCheckChunkCooldown() {
        return blockCheckChunkCooldown;
    }

    public boolean isBlockCheckCheckOncePerChunk() {
        return blockCheckCheckOncePerChunk;
    }

    public int getBlockCheckWorldMinHeight() {
        return blockCheckWorldMinHeight;
    }

    public int getBlockCheckWorldMaxHeight() {
        return blockCheckWorldMaxHeight;
    }

    public int getBlockCheckCheckChance() {
        return blockCheckCheckChance;
    }

    public boolean isBlockCheckAlwaysCheck() {
        return blockCheckAlwaysCheck;
    }

    public boolean isBlockCheckDebug() {
        return blockCheckDebug;
    }
}
