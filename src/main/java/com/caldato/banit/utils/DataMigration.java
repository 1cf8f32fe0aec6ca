/*
 * Copies ban records from the already-loaded YAML data in Banit.data into the active DataStorage,
 * which must be a MySqlDataStorage. migrateDataToMySQL checks the backend and then, on an async
 * task, runs five passes in a fixed order: items, blocks, entities, enchantments and world display
 * items. Each pass walks BanInfo.<world>.<category>.<serial> and writes every entry through the
 * storage API. Inside a pass, a failure on one record is logged and skipped, and the pass logs how
 * many records went through. An exception that escapes a pass stops the remaining passes and sends
 * migration.error to the sender.
 */
package com.caldato.banit.utils;

import com.caldato.banit.Banit;
import com.caldato.banit.config.LanguageManager;
import com.caldato.banit.storage.DataStorage;
import com.caldato.banit.storage.MySqlDataStorage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 数据迁移工具
 * 用于将 YAML 数据迁移到 MySQL 数据库
 */
public class DataMigration {

    /**
     * 将当前 YAML 数据迁移到 MySQL 数据库
     */
    public static void migrateDataToMySQL(CommandSender sender) {
        // Fetched before scheduling, so the async lambda captures this same LanguageManager.
        LanguageManager lang = Banit.getLanguageManager();
        
        // Only a MySqlDataStorage backend is accepted. Otherwise the sender gets
        // error.not-mysql-mode and nothing is scheduled.
        if (!(Banit.getDataStorage() instanceof MySqlDataStorage)) {
            sender.sendMessage(lang.getMessage("error.not-mysql-mode"));
            return;
        }

        sender.sendMessage(lang.getMessage("migration.start"));
        
        // The method returns as soon as the task is queued, so migration.start always reaches the
        // sender before any progress message. Every later sendMessage call runs on the async
        // thread.
        IScheduler.runAsync(Banit.plugin, () -> {
            try {
                // 从 YAML 加载数据
                YamlConfiguration yamlData = Banit.data;
                // Both source and target are read when the task runs. The source is the in-memory
                // configuration, and no file is read here.
                DataStorage mysqlStorage = Banit.getDataStorage();

                // 迁移各种数据类型
                sender.sendMessage(lang.getMessage("migration.migrating-items"));
                // Each pass re-reads the BanInfo root on its own and shares no state with the
                // others. The order therefore only decides the message sequence and which passes
                // are skipped if one throws.
                migrateItems(yamlData, mysqlStorage);
                
                sender.sendMessage(lang.getMessage("migration.migrating-blocks"));
                migrateBlocks(yamlData, mysqlStorage);
                
                sender.sendMessage(lang.getMessage("migration.migrating-entities"));
                migrateEntities(yamlData, mysqlStorage);
                
                sender.sendMessage(lang.getMessage("migration.migrating-enchantments"));
                migrateEnchantments(yamlData, mysqlStorage);
                
                sender.sendMessage(lang.getMessage("migration.migrating-display-items"));
                migrateWorldDisplayItems(yamlData, mysqlStorage);

                // Sent even when individual records failed, because those failures are only
                // written to the log.
                sender.sendMessage(lang.getMessage("migration.success"));
                
            } catch (Exception e) {
                // Reached only when an exception escapes a whole pass. The exception message,
                // which may be null, fills the "error" placeholder.
                sender.sendMessage(lang.getMessage("migration.error", "error", e.getMessage()));
                Banit.plugin.getLogger().severe("Data migration failed: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads every BanInfo.<world>.Item.<serial> entry and passes its fields to addBannedItem. The
     * YAML serial key is reused unchanged as the record's serial number.
     */
    private static void migrateItems(YamlConfiguration yamlData, DataStorage mysqlStorage) {
        ConfigurationSection banInfoSection = yamlData.getConfigurationSection("BanInfo");
        // With no BanInfo root there is nothing to migrate, and the method returns without logging
        // a count.
        if (banInfoSection == null) return;

        int count = 0;
        for (String world : banInfoSection.getKeys(false)) {
            // A world with no Item subsection is skipped without error.
            ConfigurationSection worldItems = banInfoSection.getConfigurationSection(world + ".Item");
            if (worldItems == null) continue;

            for (String serialNumber : worldItems.getKeys(false)) {
                try {
                    String itemData = worldItems.getString(serialNumber + ".ItemStack");
                    String id = worldItems.getString(serialNumber + ".ID");
                    // A missing Data value gives 0. The cast to short keeps only the low 16 bits,
                    // so 70000 would become 4464.
                    short durability = (short) worldItems.getInt(serialNumber + ".Data");
                    // Distinguish defaults to 0 when absent. A missing Clear reads as false, and
                    // missing string fields arrive at the storage call as null.
                    int distinguish = worldItems.getInt(serialNumber + ".Distinguish", 0);
                    boolean clear = worldItems.getBoolean(serialNumber + ".Clear");
                    String mode = worldItems.getString(serialNumber + ".Mode");
                    String reason = worldItems.getString(serialNumber + ".Reason");
                    String key = worldItems.getString(serialNumber + ".Key");
                    String value = worldItems.getString(serialNumber + ".Value");
                    String fuzzyNBT = worldItems.getString(serialNumber + ".FuzzyNBT");

                    // Any exception from deserialization or from the storage call is caught below,
                    // so one bad record is logged and the loop moves to the next serial.
                    ItemStack item = ISerializer.deserializeItemStack(itemData);
                    
                    mysqlStorage.addBannedItem(world, serialNumber, item, id, durability, distinguish, 
                        clear, mode, reason, key, value, fuzzyNBT);
                    count++;
                } catch (Exception e) {
                    Banit.plugin.getLogger().warning("Failed to migrate item " + serialNumber + ": " + e.getMessage());
                }
            }
        }
        // Counts only the records whose storage call returned without throwing.
        Banit.plugin.getLogger().info("Successfully migrated " + count + " item records");
    }

    /**
     * Same walk as migrateItems, but over BanInfo.<world>.Block. Block records carry tile fields
     * in place of a serialized ItemStack.
     */
    private static void migrateBlocks(YamlConfiguration yamlData, DataStorage mysqlStorage) {
        ConfigurationSection banInfoSection = yamlData.getConfigurationSection("BanInfo");
        if (banInfoSection == null) return;

        int count = 0;
        for (String world : banInfoSection.getKeys(false)) {
            ConfigurationSection worldBlocks = banInfoSection.getConfigurationSection(world + ".Block");
            if (worldBlocks == null) continue;

            for (String serialNumber : worldBlocks.getKeys(false)) {
                try {
                    String id = worldBlocks.getString(serialNumber + ".ID");
                    // The cast keeps the low 8 bits of the stored int, so 300 would become 44.
                    byte data = (byte) worldBlocks.getInt(serialNumber + ".Data");
                    int distinguish = worldBlocks.getInt(serialNumber + ".Distinguish", 0);
                    boolean clear = worldBlocks.getBoolean(serialNumber + ".Clear");
                    String mode = worldBlocks.getString(serialNumber + ".Mode");
                    String reason = worldBlocks.getString(serialNumber + ".Reason");
                    String tileID = worldBlocks.getString(serialNumber + ".TileID");
                    String subTileName = worldBlocks.getString(serialNumber + ".SubTileName");

                    // 使用扩展方法添加方块数据
                    if (mysqlStorage instanceof MySqlDataStorage) {
                        ((MySqlDataStorage) mysqlStorage).addBannedBlockWithTile(world, serialNumber, id, data,
                                distinguish, clear, mode, reason, tileID, subTileName);
                    } else {
                        // When reached from migrateDataToMySQL, the storage has already been
                        // checked to be MySqlDataStorage, so the tile-aware call above is normally
                        // taken. This generic call writes only the shared fields, and tileID and
                        // subTileName are not stored.
                        mysqlStorage.addBannedBlockDirect(world, serialNumber, id, data, distinguish, clear, mode, reason);
                    }
                    count++;
                } catch (Exception e) {
                    Banit.plugin.getLogger().warning("Failed to migrate block " + serialNumber + ": " + e.getMessage());
                }
            }
        }
        Banit.plugin.getLogger().info("Successfully migrated " + count + " block records");
    }

    /**
     * Walks BanInfo.<world>.Entity the same way. Species and Name are passed on only through the
     * MySqlDataStorage-specific call.
     */
    private static void migrateEntities(YamlConfiguration yamlData, DataStorage mysqlStorage) {
        ConfigurationSection banInfoSection = yamlData.getConfigurationSection("BanInfo");
        if (banInfoSection == null) return;

        int count = 0;
        for (String world : banInfoSection.getKeys(false)) {
            ConfigurationSection worldEntities = banInfoSection.getConfigurationSection(world + ".Entity");
            if (worldEntities == null) continue;

            for (String serialNumber : worldEntities.getKeys(false)) {
                try {
                    String entityType = worldEntities.getString(serialNumber + ".EntityType");
                    int distinguish = worldEntities.getInt(serialNumber + ".Distinguish", 0);
                    String reason = worldEntities.getString(serialNumber + ".Reason");
                    String species = worldEntities.getString(serialNumber + ".Species");
                    String name = worldEntities.getString(serialNumber + ".Name");

                    // 使用扩展方法添加实体数据
                    if (mysqlStorage instanceof MySqlDataStorage) {
                        ((MySqlDataStorage) mysqlStorage).addBannedEntityWithDetails(world, serialNumber, entityType,
                                distinguish, reason, species, name);
                    } else {
                        // The generic fallback takes only type, distinguish and reason, so species
                        // and name are dropped on this branch.
                        mysqlStorage.addBannedEntityDirect(world, serialNumber, entityType, distinguish, reason);
                    }
                    count++;
                } catch (Exception e) {
                    Banit.plugin.getLogger().warning("Failed to migrate entity " + serialNumber + ": " + e.getMessage());
                }
            }
        }
        Banit.plugin.getLogger().info("Successfully migrated " + count + " entity records");
    }

    /**
     * Walks BanInfo.<world>.Ench. Each record is a name, a level, a mode and a clear flag, with no
     * item or id payload.
     */
    private static void migrateEnchantments(YamlConfiguration yamlData, DataStorage mysqlStorage) {
        ConfigurationSection banInfoSection = yamlData.getConfigurationSection("BanInfo");
        if (banInfoSection == null) return;

        int count = 0;
        for (String world : banInfoSection.getKeys(false)) {
            ConfigurationSection worldEnchants = banInfoSection.getConfigurationSection(world + ".Ench");
            if (worldEnchants == null) continue;

            for (String serialNumber : worldEnchants.getKeys(false)) {
                try {
                    String enchName = worldEnchants.getString(serialNumber + ".EnchName");
                    boolean clear = worldEnchants.getBoolean(serialNumber + ".Clear");
                    String mode = worldEnchants.getString(serialNumber + ".Mode");
                    // Level is read as text and forwarded without parsing, whatever form the YAML
                    // value has.
                    String level = worldEnchants.getString(serialNumber + ".Level");
                    String reason = worldEnchants.getString(serialNumber + ".Reason");

                    mysqlStorage.addBannedEnchantment(world, serialNumber, enchName, clear, 
                        mode, level, reason);
                    count++;
                } catch (Exception e) {
                    Banit.plugin.getLogger().warning("Failed to migrate enchantment " + serialNumber + ": " + e.getMessage());
                }
            }
        }
        Banit.plugin.getLogger().info("Successfully migrated " + count + " enchantment records");
    }

    /**
     * Display items sit directly at BanInfo.<world>.DisplayItem, at most one per world and not
     * keyed by serial. Because the try wraps each world, a bad item skips only that world.
     */
    private static void migrateWorldDisplayItems(YamlConfiguration yamlData, DataStorage mysqlStorage) {
        ConfigurationSection banInfoSection = yamlData.getConfigurationSection("BanInfo");
        if (banInfoSection == null) return;

        int count = 0;
        for (String world : banInfoSection.getKeys(false)) {
            try {
                String itemData = banInfoSection.getString(world + ".DisplayItem");
                // A world without a DisplayItem entry is neither written nor counted.
                if (itemData != null) {
                    ItemStack item = ISerializer.deserializeItemStack(itemData);
                    mysqlStorage.setWorldDisplayItem(world, item);
                    count++;
                }
            } catch (Exception e) {
                Banit.plugin.getLogger().warning("Failed to migrate display item for world " + world + ": " + e.getMessage());
            }
        }
        Banit.plugin.getLogger().info("Successfully migrated " + count + " world display items");
    }
}
