/*
 * Stores ban rules for items, blocks, entities and enchantments in the shared YAML configuration
 * Banit.data, and checks whether a given item, block, entity or enchanted item matches one of
 * them. Every rule lives under BanInfo.<world>.<Item|Block|Entity|Ench>.<serialNumber>, with an
 * optional BanInfo.<world>.DisplayItem beside them. Each add, remove or clear method edits that
 * tree in memory and then writes the whole data file back with IConfig.saveConfig, so callers need
 * no separate save step. The isBanned lookups scan a world's entries in section order and return
 * the serial number of the first matching entry, or null. The getters read single fields or whole
 * entries back for display and for flag strings.
 */
package com.caldato.banit.storage;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.utils.EnchantRead;
import com.caldato.banit.utils.NBTPathUtil;

import de.tr7zw.nbtapi.NBTItem;
import de.tr7zw.nbtapi.NBTTileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * The class keeps no ban state of its own; all reads and writes go through the static Banit.data,
 * so every instance, and any other code touching that object, sees the same rules.
 */
public class YamlDataStorage implements DataStorage {
    /**
     * Fetched once at construction and used only to supply the default reason for item entries
     * without a Reason key, so Banit's config manager must already exist when this class is
     * created.
     */
    private final ConfigManager configManager;

    public YamlDataStorage() {
        this.configManager = Banit.getConfigManager();
    }

    @Override
    public void initialize() {
        // YAML 存储不需要特殊初始化
    }

    @Override
    public void shutdown() {
        // 保存数据文件
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void addBannedItem(String world, String serialNumber, ItemStack item, String materialId, 
            short data, int distinguishMode, boolean clear, String mode, String reason, 
            String nbtKey, String nbtValue, String fuzzyNBT) {
        // Path layout shared by every item method is BanInfo.<world>.Item.<serialNumber>; calling
        // again with an existing serial overwrites the fields written here.
        String basePath = "BanInfo." + world + ".Item." + serialNumber;
        // The full serialized stack is kept so that distinguish mode 2 in isBannedItemStack can
        // rebuild it and compare it with isSimilar.
        Banit.data.set(basePath + ".ItemStack", ISerializer.serializerItemStack(item, true));
        Banit.data.set(basePath + ".ID", materialId);
        // Stored from a short; isBannedItemStack reads it with getInt and casts it back to short
        // to compare against ItemStack.getDurability.
        Banit.data.set(basePath + ".Data", data);
        Banit.data.set(basePath + ".Distinguish", distinguishMode);
        Banit.data.set(basePath + ".Clear", clear);
        Banit.data.set(basePath + ".Mode", mode);
        Banit.data.set(basePath + ".Reason", reason);
        // The three NBT fields are written only when supplied; their presence later picks the
        // match strategy, with Key plus Value taking precedence over FuzzyNBT, and both over the
        // distinguish mode.
        if (nbtKey != null) {
            Banit.data.set(basePath + ".Key", nbtKey);
        }
        if (nbtValue != null) {
            Banit.data.set(basePath + ".Value", nbtValue);
        }
        if (fuzzyNBT != null) {
            Banit.data.set(basePath + ".FuzzyNBT", fuzzyNBT);
        }
        // Saved on every add, so the new rule reaches the file immediately.
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void removeBannedItem(String world, String serialNumber) {
        // Setting a path to null in a Bukkit configuration removes that node and everything under
        // it.
        Banit.data.set("BanInfo." + world + ".Item." + serialNumber, null);
        // Runs before the save so that a world left with no rule sections is dropped in the same
        // write.
        cleanupEmptyWorld(world);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public String isBannedItemStack(Player player, String world, ItemStack itemStack, boolean ignorePermission) {
        // Empty stacks, as IItem.isEmpty judges them, are never banned.
        if (IItem.isEmpty(itemStack)) {
            return null;
        }
        String basePath = "BanInfo." + world + ".Item";
        // No Item section for this world means no rules, and the check also keeps
        // getConfigurationSection from returning null in the loop below.
        if (!Banit.data.contains(basePath)) {
            return null;
        }
        // Entries are tried in the section's key order and the first match wins, so when two rules
        // cover the same stack the earlier serial is reported.
        for (String serialNumber : Banit.data.getConfigurationSection(basePath).getKeys(false)) {
            String itemPath = basePath + "." + serialNumber;
            
            // 检查权限
            if (!ignorePermission && player != null) {
                // A player holding bi.ignore.<serial> skips just this rule, and bi.op skips every
                // rule; ignorePermission or a null player turns the bypass off, so the stack is
                // judged on its content alone.
                if (player.hasPermission("bi.ignore." + serialNumber) || player.hasPermission("bi.op")) {
                    continue;
                }
            }

            // The branches below are exclusive and tried in this order: Key plus Value, then
            // FuzzyNBT, then distinguish 0 (material and durability), 1 (material only) and 2
            // (exact stack). With no NBT fields, a Distinguish value outside 0 to 2 never matches.
            String materialId = Banit.data.getString(itemPath + ".ID");
            short data = (short) Banit.data.getInt(itemPath + ".Data");
            // A missing Distinguish defaults to 0, and a missing Data reads as 0.
            int distinguish = Banit.data.getInt(itemPath + ".Distinguish", 0);
            String key = Banit.data.getString(itemPath + ".Key");
            String value = Banit.data.getString(itemPath + ".Value");
            String fuzzyNBT = Banit.data.getString(itemPath + ".FuzzyNBT");

            // 根据区分模式匹配
            if (key != null && value != null) {
                // NBT匹配
                try {
                    // Key is a path into the stack's NBT, resolved by NBTPathUtil; the object
                    // found is compared through its toString form, so an Integer 5 returned here
                    // would match a stored "5".
                    Object nbtValue = NBTPathUtil.getValueAtPath(itemStack, key);
                    // Any exception while reading NBT counts as no match for this entry and the
                    // scan moves on; when both Key and Value are stored, the distinguish mode is
                    // never consulted, even if the NBT test fails.
                    if (nbtValue != null && nbtValue.toString().equals(value)) {
                        return serialNumber;
                    }
                } catch (Exception e) {
                    // NBT匹配失败，跳过该条目
                }
            } else if (fuzzyNBT != null) {
                // 模糊NBT匹配
                try {
                    NBTItem nbtItem = new NBTItem(itemStack);
                    // Fuzzy matching is a plain substring test on the NBTItem's string form, so a
                    // stored fragment matches any stack whose NBT text contains it anywhere.
                    if (nbtItem.toString().contains(fuzzyNBT)) {
                        return serialNumber;
                    }
                } catch (Exception e) {
                    // NBT处理失败，跳过该条目
                }
            } else if (distinguish == 0) {
                // 默认模式：ID和Data都匹配
                if (itemStack.getType().toString().equals(materialId) && itemStack.getDurability() == data) {
                    // The material is compared by its enum name, so a rule with ID STONE and Data
                    // 1 matches only STONE with durability 1.
                    return serialNumber;
                }
            } else if (distinguish == 1) {
                // 只匹配ID
                if (itemStack.getType().toString().equals(materialId)) {
                    return serialNumber;
                }
            } else if (distinguish == 2) {
                // 精确匹配
                String itemStackStr = Banit.data.getString(itemPath + ".ItemStack");
                // Mode 2 rebuilds the saved stack on every check; isSimilar ignores stack size, so
                // a stack of 64 matches a rule saved from a single item.
                ItemStack bannedItem = ISerializer.deserializeItemStack(itemStackStr);
                if (bannedItem != null && bannedItem.isSimilar(itemStack)) {
                    return serialNumber;
                }
            }
        }
        // null means no rule in this world matched.
        return null;
    }

    @Override
    public boolean isBannedItemClear(String world, String serialNumber) {
        // A missing entry or key reads as false, so an unknown serial is never treated as a
        // clearing rule.
        return Banit.data.getBoolean("BanInfo." + world + ".Item." + serialNumber + ".Clear", false);
    }

    @Override
    public String getBannedItemMode(String world, String serialNumber) {
        // "a" is returned when no Mode is stored.
        return Banit.data.getString("BanInfo." + world + ".Item." + serialNumber + ".Mode", "a");
    }

    @Override
    public String getBannedItemReason(String world, String serialNumber) {
        // Falls back to the configured default reason when the entry or its Reason key is missing.
        return Banit.data.getString("BanInfo." + world + ".Item." + serialNumber + ".Reason", configManager.getDefaultReason());
    }

    @Override
    public void addBannedBlock(String world, String serialNumber, Block block, int distinguishMode, 
            boolean clear, String mode, String reason) {
        // Block rules share the layout BanInfo.<world>.Block.<serialNumber>.
        String basePath = "BanInfo." + world + ".Block." + serialNumber;
        Banit.data.set(basePath + ".ID", block.getType().toString());
        // This is the block's legacy byte data value; isBannedBlock casts the stored int back to
        // byte for the comparison.
        Banit.data.set(basePath + ".Data", block.getData());
        Banit.data.set(basePath + ".Distinguish", distinguishMode);
        Banit.data.set(basePath + ".Clear", clear);
        Banit.data.set(basePath + ".Mode", mode);
        Banit.data.set(basePath + ".Reason", reason);
        
        try {
            // The tile entity id and SubTileName are recorded when present; once either is stored,
            // isBannedBlock matches the entry by tile NBT alone and ignores ID, Data and
            // Distinguish.
            NBTTileEntity tileNbt = new NBTTileEntity(block.getState());
            if (tileNbt.hasKey("id")) {
                Banit.data.set(basePath + ".TileID", tileNbt.getString("id"));
            }
            if (tileNbt.hasKey("SubTileName")) {
                Banit.data.set(basePath + ".SubTileName", tileNbt.getString("SubTileName"));
            }
        } catch (Exception e) {
            // TileNBT读取失败，跳过额外信息
        }
        // For blocks without tile data, or when reading NBT throws, the basic ID and Data entry is
        // still saved here.
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void addBannedBlockDirect(String world, String serialNumber, String materialId, byte blockData, 
            int distinguishMode, boolean clear, String mode, String reason) {
        // Same layout as addBannedBlock but built from raw values, so no TileID or SubTileName is
        // written and the entry always uses the ID and data modes.
        String basePath = "BanInfo." + world + ".Block." + serialNumber;
        Banit.data.set(basePath + ".ID", materialId);
        Banit.data.set(basePath + ".Data", blockData);
        Banit.data.set(basePath + ".Distinguish", distinguishMode);
        Banit.data.set(basePath + ".Clear", clear);
        Banit.data.set(basePath + ".Mode", mode);
        Banit.data.set(basePath + ".Reason", reason);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void removeBannedBlock(String world, String serialNumber) {
        // Removes the whole block entry; the empty-world cleanup and the save follow, as in the
        // other removals.
        Banit.data.set("BanInfo." + world + ".Block." + serialNumber, null);
        cleanupEmptyWorld(world);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public String isBannedBlock(String world, Block block) {
        // A null block is never banned.
        if (block == null) {
            return null;
        }
        String basePath = "BanInfo." + world + ".Block";
        if (!Banit.data.contains(basePath)) {
            return null;
        }

        // As with items, the first matching serial in section order is returned.
        for (String serialNumber : Banit.data.getConfigurationSection(basePath).getKeys(false)) {
            String blockPath = basePath + "." + serialNumber;
            // A missing Distinguish falls back to 0. Modes 0 and 2 run the same ID-plus-data test
            // and mode 1 compares only the material name, so a stored Data of 3 under mode 1
            // matches that material at any data value.
            String materialId = Banit.data.getString(blockPath + ".ID");
            // Cast to byte so it compares directly with Block.getData.
            byte data = (byte) Banit.data.getInt(blockPath + ".Data");
            int distinguish = Banit.data.getInt(blockPath + ".Distinguish", 0);
            String tileId = Banit.data.getString(blockPath + ".TileID");
            String subTileName = Banit.data.getString(blockPath + ".SubTileName");

            // Entries with tile fields use tile NBT matching only: the block's "id" tag must equal
            // the stored TileID, and if a SubTileName was stored, the block must carry that exact
            // tag as well. Because tileId must be non-null to pass, an entry holding only
            // SubTileName does not match here.
            if (tileId != null || subTileName != null) {
                // TileEntity匹配
                try {
                    // NBT is read from the block's current state on every check; any exception
                    // counts as no match for this entry.
                    NBTTileEntity tileNbt = new NBTTileEntity(block.getState());
                    if (tileId != null && tileNbt.hasKey("id") && tileNbt.getString("id").equals(tileId)) {
                        if (subTileName != null && tileNbt.hasKey("SubTileName")) {
                            if (tileNbt.getString("SubTileName").equals(subTileName)) {
                                return serialNumber;
                            }
                        } else if (subTileName == null) {
                            return serialNumber;
                        }
                    }
                } catch (Exception e) {
                    // TileNBT处理失败，跳过该条目
                }
            } else {
                // 普通方块匹配
                if (distinguish == 0) {
                    // 默认：ID和Data都匹配
                    if (block.getType().toString().equals(materialId) && block.getData() == data) {
                        return serialNumber;
                    }
                } else if (distinguish == 1) {
                    // 只匹配ID
                    if (block.getType().toString().equals(materialId)) {
                        return serialNumber;
                    }
                } else if (distinguish == 2) {
                    // 精确匹配ID和Data
                    if (block.getType().toString().equals(materialId) && block.getData() == data) {
                        return serialNumber;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void addBannedEntity(String world, String serialNumber, Entity entity, int distinguishMode, String reason) {
        // Entity rules live at BanInfo.<world>.Entity.<serialNumber> and carry no Clear or Mode
        // fields.
        String basePath = "BanInfo." + world + ".Entity." + serialNumber;
        Banit.data.set(basePath + ".EntityType", entity.getType().toString());
        Banit.data.set(basePath + ".Distinguish", distinguishMode);
        Banit.data.set(basePath + ".Reason", reason);

        // The custom name is stored only for living entities that have one; distinguish mode 2
        // later compares against it.
        if (entity instanceof LivingEntity) {
            LivingEntity livingEntity = (LivingEntity) entity;
            if (livingEntity.getCustomName() != null) {
                Banit.data.set(basePath + ".Name", livingEntity.getCustomName());
            }
        }

        // Species records the age class as "adult" or "baby", the same strings isBannedEntity
        // derives from the live entity for mode 1.
        if (entity instanceof Ageable) {
            Ageable ageable = (Ageable) entity;
            Banit.data.set(basePath + ".Species", ageable.isAdult() ? "adult" : "baby");
        }
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void addBannedEntityDirect(String world, String serialNumber, String entityType, 
            int distinguishMode, String reason) {
        String basePath = "BanInfo." + world + ".Entity." + serialNumber;
        // In this raw-type variant no Name or Species is stored, so modes 1 and 2 fall back to a
        // type-only match for these entries.
        Banit.data.set(basePath + ".EntityType", entityType);
        Banit.data.set(basePath + ".Distinguish", distinguishMode);
        Banit.data.set(basePath + ".Reason", reason);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void removeBannedEntity(String world, String serialNumber) {
        Banit.data.set("BanInfo." + world + ".Entity." + serialNumber, null);
        cleanupEmptyWorld(world);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public String isBannedEntity(String world, Entity entity) {
        // Players are excluded outright, so no entity rule ever applies to them.
        if (entity == null || entity instanceof Player) {
            return null;
        }

        String basePath = "BanInfo." + world + ".Entity";
        if (!Banit.data.contains(basePath)) {
            return null;
        }

        // First match in section order wins; a missing Distinguish reads as 0.
        for (String serialNumber : Banit.data.getConfigurationSection(basePath).getKeys(false)) {
            String entityPath = basePath + "." + serialNumber;
            String entityType = Banit.data.getString(entityPath + ".EntityType");
            int distinguish = Banit.data.getInt(entityPath + ".Distinguish", 0);
            String name = Banit.data.getString(entityPath + ".Name");
            String species = Banit.data.getString(entityPath + ".Species");

            // Mode 0 compares only EntityType's enum name with the stored type.
            if (distinguish == 0) {
                // 默认：只匹配EntityType
                if (entity.getType().toString().equals(entityType)) {
                    return serialNumber;
                }
            } else if (distinguish == 1) {
                // 匹配EntityType和生物种类
                if (entity.getType().toString().equals(entityType)) {
                    // With Species stored, the entity must be Ageable and in the same age class;
                    // an entity that is not Ageable fails this entry rather than falling back to a
                    // type-only match.
                    if (species != null && entity instanceof Ageable) {
                        Ageable ageable = (Ageable) entity;
                        String entitySpecies = ageable.isAdult() ? "adult" : "baby";
                        if (entitySpecies.equals(species)) {
                            return serialNumber;
                        }
                    } else if (species == null) {
                        // 如果保存时没有记录species，则只要EntityType匹配即可
                        return serialNumber;
                    }
                }
            } else if (distinguish == 2) {
                // 精确匹配：EntityType和Name
                if (entity.getType().toString().equals(entityType)) {
                    // With Name stored, the live custom name must equal it exactly; a living
                    // entity with no custom name gives null, which never equals a stored name.
                    if (name != null && entity instanceof LivingEntity) {
                        LivingEntity livingEntity = (LivingEntity) entity;
                        if (name.equals(livingEntity.getCustomName())) {
                            return serialNumber;
                        }
                    } else if (name == null) {
                        // 如果保存时没有记录name，则只要EntityType匹配即可
                        return serialNumber;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void addBannedEnchantment(String world, String serialNumber, String enchName, boolean clear, 
            String mode, String level, String reason) {
        // Enchantment rules live at BanInfo.<world>.Ench.<serialNumber>; the level is kept as a
        // comparison string that matchLevel parses.
        String basePath = "BanInfo." + world + ".Ench." + serialNumber;
        Banit.data.set(basePath + ".EnchName", enchName);
        Banit.data.set(basePath + ".Clear", clear);
        Banit.data.set(basePath + ".Mode", mode);
        // A null level removes the key, and isBannedEnchantment then reads it as ">0".
        Banit.data.set(basePath + ".Level", level);
        Banit.data.set(basePath + ".Reason", reason);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void removeBannedEnchantment(String world, String serialNumber) {
        Banit.data.set("BanInfo." + world + ".Ench." + serialNumber, null);
        cleanupEmptyWorld(world);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public String isBannedEnchantment(Player player, String world, ItemStack itemStack) {
        // Empty stacks are never banned.
        if (IItem.isEmpty(itemStack)) {
            return null;
        }

        // The stack is replaced by whatever EnchantRead.withEnchantments returns; a null result
        // counts as not banned.
        itemStack = EnchantRead.withEnchantments(itemStack);
        if (itemStack == null) {
            return null;
        }

        String basePath = "BanInfo." + world + ".Ench";
        if (!Banit.data.contains(basePath)) {
            return null;
        }

        for (String serialNumber : Banit.data.getConfigurationSection(basePath).getKeys(false)) {
            String enchPath = basePath + "." + serialNumber;
            
            // 检查权限
            if (player != null) {
                // Same bypass as for items, but there is no ignorePermission flag here, so only a
                // null player disables it.
                if (player.hasPermission("bi.ignore." + serialNumber) || player.hasPermission("bi.op")) {
                    continue;
                }
            }

            String enchName = Banit.data.getString(enchPath + ".EnchName");
            // A missing Level is read as ">0", which bans every positive level.
            String levelThreshold = Banit.data.getString(enchPath + ".Level", ">0");
            
            // 查找对应的附魔
            Enchantment ench = Enchantment.getByName(enchName);
            if (ench != null && itemStack.containsEnchantment(ench)) {
                int enchLevel = itemStack.getEnchantmentLevel(ench);
                
                // 检查附魔等级是否满足条件
                if (matchLevel(enchLevel, levelThreshold)) {
                    return serialNumber;
                }
            }
        }
        return null;
    }

    /**
     * Tests level against a rule such as ">=3", "<=2", ">0", "<5", "=4" or a bare "4".
     * Two-character operators are checked first because ">=3" also starts with ">": in the other
     * order, substring(1) would give "=3" and fail to parse. Trace: ">=3" with level 3 gives
     * threshold 3, and 3 >= 3 is true. Null or empty strings, and strings whose number fails to
     * parse such as ">abc", count as a match.
     */
    private boolean matchLevel(int level, String levelStr) {
        if (levelStr == null || levelStr.isEmpty()) {
            return true; // 默认所有等级都封禁
        }

        try {
            if (levelStr.startsWith(">=")) {
                int threshold = Integer.parseInt(levelStr.substring(2));
                return level >= threshold;
            } else if (levelStr.startsWith("<=")) {
                int threshold = Integer.parseInt(levelStr.substring(2));
                return level <= threshold;
            } else if (levelStr.startsWith(">")) {
                int threshold = Integer.parseInt(levelStr.substring(1));
                return level > threshold;
            } else if (levelStr.startsWith("<")) {
                int threshold = Integer.parseInt(levelStr.substring(1));
                return level < threshold;
            } else if (levelStr.startsWith("=")) {
                int threshold = Integer.parseInt(levelStr.substring(1));
                return level == threshold;
            } else {
                // 直接数字比较
                int threshold = Integer.parseInt(levelStr);
                return level == threshold;
            }
        } catch (NumberFormatException e) {
            return true; // 解析失败默认封禁
        }
    }

    @Override
    public List<String> getBannedWorlds() {
        // Lists every world that has a BanInfo node; the list is newly built on each call, so
        // callers may change it.
        List<String> worlds = new ArrayList<>();
        if (Banit.data.contains("BanInfo")) {
            worlds.addAll(Banit.data.getConfigurationSection("BanInfo").getKeys(false));
        }
        return worlds;
    }

    @Override
    public List<String> getBannedItems(String world) {
        // Serial numbers of this world's item rules; an empty list when there are none.
        List<String> items = new ArrayList<>();
        String path = "BanInfo." + world + ".Item";
        if (Banit.data.contains(path)) {
            items.addAll(Banit.data.getConfigurationSection(path).getKeys(false));
        }
        return items;
    }

    @Override
    public List<String> getBannedBlocks(String world) {
        // Serial numbers of this world's block rules; an empty list when there are none.
        List<String> blocks = new ArrayList<>();
        String path = "BanInfo." + world + ".Block";
        if (Banit.data.contains(path)) {
            blocks.addAll(Banit.data.getConfigurationSection(path).getKeys(false));
        }
        return blocks;
    }

    @Override
    public List<String> getBannedEntities(String world) {
        // Serial numbers of this world's entity rules; an empty list when there are none.
        List<String> entities = new ArrayList<>();
        String path = "BanInfo." + world + ".Entity";
        if (Banit.data.contains(path)) {
            entities.addAll(Banit.data.getConfigurationSection(path).getKeys(false));
        }
        return entities;
    }

    @Override
    public List<String> getBannedEnchantments(String world) {
        // Serial numbers of this world's enchantment rules; an empty list when there are none.
        List<String> enchantments = new ArrayList<>();
        String path = "BanInfo." + world + ".Ench";
        if (Banit.data.contains(path)) {
            enchantments.addAll(Banit.data.getConfigurationSection(path).getKeys(false));
        }
        return enchantments;
    }

    @Override
    public void clearWorld(String world) {
        // Removes all four rule sections and the display item for the world in one step.
        Banit.data.set("BanInfo." + world, null);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public void clearAll() {
        // Drops the entire BanInfo tree for every world.
        Banit.data.set("BanInfo", null);
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    /**
     * Finds the first world, in getBannedWorlds order, that holds this serial under Item, Block,
     * Entity or Ench, checked in that order within each world. It encodes that entry as a
     * colon-separated string and returns null when no world has the serial.
     */
    @Override
    public String getFlags(String serialNumber) {
        // 查找所有世界中的flags
        for (String world : getBannedWorlds()) {
            // 检查物品封禁
            String itemPath = "BanInfo." + world + ".Item." + serialNumber;
            // For an item rule STONE, data 0, mode 0 with no NBT fields in world "w", the result
            // is "item:STONE:0:0::::w"; absent optional fields become empty strings, so the field
            // count stays fixed.
            if (Banit.data.contains(itemPath)) {
                String itemId = Banit.data.getString(itemPath + ".ID");
                // getInt without a default gives 0 when the key is absent, the same default the
                // lookup uses.
                int distinguish = Banit.data.getInt(itemPath + ".Distinguish");
                String key = Banit.data.getString(itemPath + ".Key");
                String value = Banit.data.getString(itemPath + ".Value");
                String fuzzyNBT = Banit.data.getString(itemPath + ".FuzzyNBT");
                
                // 构建格式: type:id:data:distinguish:key:value:fuzzynbt:world
                String keyStr = (key != null) ? key : "";
                String valueStr = (value != null) ? value : "";
                String fuzzyNBTStr = (fuzzyNBT != null) ? fuzzyNBT : "";
                
                return "item:" + itemId + ":" + Banit.data.getInt(itemPath + ".Data") + ":" + 
                       distinguish + ":" + keyStr + ":" + valueStr + ":" + fuzzyNBTStr + ":" + world;
            }

            // 检查方块封禁
            String blockPath = "BanInfo." + world + ".Block." + serialNumber;
            // For a block rule CHEST, data 0, mode 0 without tile fields in world "w", the result
            // is "block:CHEST:0:0:::w".
            if (Banit.data.contains(blockPath)) {
                String blockId = Banit.data.getString(blockPath + ".ID");
                int distinguish = Banit.data.getInt(blockPath + ".Distinguish");
                String tileId = Banit.data.getString(blockPath + ".TileID");
                String subTileName = Banit.data.getString(blockPath + ".SubTileName");
                
                // 构建格式: type:id:data:distinguish:tileId:subTileName:world
                String tileIdStr = (tileId != null) ? tileId : "";
                String subTileNameStr = (subTileName != null) ? subTileName : "";
                
                return "block:" + blockId + ":" + Banit.data.getInt(blockPath + ".Data") + ":" + 
                       distinguish + ":" + tileIdStr + ":" + subTileNameStr + ":" + world;
            }

            // 检查实体封禁
            String entityPath = "BanInfo." + world + ".Entity." + serialNumber;
            // For a mode 1 rule on a baby ZOMBIE with no name in world "w", the result is
            // "entity:ZOMBIE:1::baby:w".
            if (Banit.data.contains(entityPath)) {
                String entityType = Banit.data.getString(entityPath + ".EntityType");
                int distinguish = Banit.data.getInt(entityPath + ".Distinguish");
                String name = Banit.data.getString(entityPath + ".Name");
                String species = Banit.data.getString(entityPath + ".Species");
                
                // 构建格式: type:entityType:distinguish:name:species:world
                String nameStr = (name != null) ? name : "";
                String speciesStr = (species != null) ? species : "";
                
                return "entity:" + entityType + ":" + distinguish + ":" + nameStr + ":" + speciesStr + ":" + world;
            }

            // 检查附魔封禁
            String enchPath = "BanInfo." + world + ".Ench." + serialNumber;
            // Level is not defaulted here, so a missing Level appears as the text "null" through
            // string concatenation.
            if (Banit.data.contains(enchPath)) {
                String enchName = Banit.data.getString(enchPath + ".EnchName");
                String level = Banit.data.getString(enchPath + ".Level");
                
                // 构建格式: type:enchName:level:world
                return "ench:" + enchName + ":" + level + ":" + world;
            }
        }
        return null;
    }

    @Override
    public Map<String, Map<String, Object>> getAllBannedInfo(String world) {
        // Maps each serial to its field map, tagged with "Type"; since serials are the keys, a
        // serial used in two categories of the same world keeps only the later category's map
        // (Block over Item, Entity over Block, Ench over Entity).
        Map<String, Map<String, Object>> result = new HashMap<>();

        // 获取所有物品封禁信息
        for (String serialNumber : getBannedItems(world)) {
            Map<String, Object> info = new HashMap<>();
            String path = "BanInfo." + world + ".Item." + serialNumber;
            info.put("Type", "Item");
            info.put("ID", Banit.data.getString(path + ".ID"));
            // Numeric and boolean fields read as 0 or false when absent, and string fields read as
            // null.
            info.put("Data", Banit.data.getInt(path + ".Data"));
            info.put("Distinguish", Banit.data.getInt(path + ".Distinguish"));
            info.put("Clear", Banit.data.getBoolean(path + ".Clear"));
            info.put("Mode", Banit.data.getString(path + ".Mode"));
            info.put("Reason", Banit.data.getString(path + ".Reason"));
            info.put("ItemStack", Banit.data.getString(path + ".ItemStack"));
            
            // 添加NBT相关数据
            String key = Banit.data.getString(path + ".Key");
            String value = Banit.data.getString(path + ".Value");
            String fuzzyNBT = Banit.data.getString(path + ".FuzzyNBT");
            
            // Optional NBT fields are added only when present, so callers can test them with
            // containsKey.
            if (key != null) info.put("Key", key);
            if (value != null) info.put("Value", value);
            if (fuzzyNBT != null) info.put("FuzzyNBT", fuzzyNBT);
            
            result.put(serialNumber, info);
        }

        // 获取所有方块封禁信息
        for (String serialNumber : getBannedBlocks(world)) {
            Map<String, Object> info = new HashMap<>();
            String path = "BanInfo." + world + ".Block." + serialNumber;
            info.put("Type", "Block");
            info.put("ID", Banit.data.getString(path + ".ID"));
            info.put("Data", Banit.data.getInt(path + ".Data"));
            info.put("Distinguish", Banit.data.getInt(path + ".Distinguish"));
            info.put("Clear", Banit.data.getBoolean(path + ".Clear"));
            info.put("Mode", Banit.data.getString(path + ".Mode"));
            info.put("Reason", Banit.data.getString(path + ".Reason"));
            
            // 添加TileNBT相关数据
            String tileId = Banit.data.getString(path + ".TileID");
            String subTileName = Banit.data.getString(path + ".SubTileName");
            
            // Tile fields are likewise added only when stored.
            if (tileId != null) info.put("TileID", tileId);
            if (subTileName != null) info.put("SubTileName", subTileName);
            
            result.put(serialNumber, info);
        }

        // 获取所有实体封禁信息
        for (String serialNumber : getBannedEntities(world)) {
            Map<String, Object> info = new HashMap<>();
            String path = "BanInfo." + world + ".Entity." + serialNumber;
            info.put("Type", "Entity");
            info.put("EntityType", Banit.data.getString(path + ".EntityType"));
            info.put("Distinguish", Banit.data.getInt(path + ".Distinguish"));
            info.put("Reason", Banit.data.getString(path + ".Reason"));
            
            // 添加可选的实体相关数据
            String name = Banit.data.getString(path + ".Name");
            String species = Banit.data.getString(path + ".Species");
            
            // Name and Species are added only when stored, as on the entity rule itself.
            if (name != null) info.put("Name", name);
            if (species != null) info.put("Species", species);
            
            result.put(serialNumber, info);
        }

        // 获取所有附魔封禁信息
        for (String serialNumber : getBannedEnchantments(world)) {
            Map<String, Object> info = new HashMap<>();
            String path = "BanInfo." + world + ".Ench." + serialNumber;
            // Enchantment entries have no ID, Data or Distinguish fields.
            info.put("Type", "Ench");
            info.put("EnchName", Banit.data.getString(path + ".EnchName"));
            info.put("Clear", Banit.data.getBoolean(path + ".Clear"));
            info.put("Mode", Banit.data.getString(path + ".Mode"));
            info.put("Level", Banit.data.getString(path + ".Level"));
            info.put("Reason", Banit.data.getString(path + ".Reason"));
            result.put(serialNumber, info);
        }

        return result;
    }

    @Override
    public void setWorldDisplayItem(String world, ItemStack item) {
        // Stored beside the rule sections; cleanupEmptyWorld counts it as content, so a world
        // keeps its node while it has a display item.
        Banit.data.set("BanInfo." + world + ".DisplayItem", ISerializer.serializerItemStack(item, true));
        IConfig.saveConfig(Banit.plugin, Banit.data, "", "data");
    }

    @Override
    public ItemStack getWorldDisplayItem(String world) {
        // Returns null when no display item is stored; otherwise it returns whatever
        // ISerializer.deserializeItemStack produces.
        String itemData = Banit.data.getString("BanInfo." + world + ".DisplayItem");
        if (itemData != null) {
            return ISerializer.deserializeItemStack(itemData);
        }
        return null;
    }

    /**
     * 清理空的世界配置
     */
    private void cleanupEmptyWorld(String world) {
        // Deletes BanInfo.<world> when none of Item, Block, Entity or Ench holds a rule and no
        // DisplayItem exists under it (a section emptied by a removal stays behind, so it does
        // not count), so getBannedWorlds stops listing that world. It does not save by itself; every
        // caller saves right after.
        String worldPath = "BanInfo." + world;
        if (Banit.data.contains(worldPath)) {
            boolean hasContent = !getBannedItems(world).isEmpty() || 
                               !getBannedBlocks(world).isEmpty() || 
                               !getBannedEntities(world).isEmpty() || 
                               !getBannedEnchantments(world).isEmpty() || 
                               Banit.data.contains(worldPath + ".DisplayItem");
            if (!hasContent) {
                Banit.data.set(worldPath, null);
            }
        }
    }
}
