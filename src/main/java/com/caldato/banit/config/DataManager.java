/*
 * Keeps in-memory copies of every world's item, block, entity and enchantment bans loaded from
 * DataStorage, and answers whether an item stack, block, entity or enchanted item matches one of
 * them by returning the matching serial number, or null. Each add or remove call writes to storage
 * first, then updates the per-world serial sets and the shared info map keyed by world and serial,
 * whose entries carry fields such as Type, ID, Data, Distinguish, Mode and Reason. Item checks use
 * a per-world index that is rebuilt lazily whenever a generation counter moves, and every mutation
 * bumps that counter in a finally block. Legacy materials, or an index that failed to build, fall
 * back to a linear scan. initialize must run before any lookup, and reload rebuilds every cache
 * from storage and drops bans that no longer resolve.
 */
package com.caldato.banit.config;

import com.caldato.banit.Banit;
import com.caldato.banit.storage.DataStorage;
import com.caldato.banit.utils.ArmorBanHelper;
import com.caldato.banit.utils.EnchantRead;
import com.caldato.banit.utils.NBTPathUtil;

import de.tr7zw.nbtapi.NBTCompound;
import de.tr7zw.nbtapi.NBTContainer;
import de.tr7zw.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

//数据管理器，缓存管理和业务逻辑封装
public class DataManager {

    /**
     * Used here only for its logger.
     */
    private final Banit plugin;
    /**
     * Backing store. Every mutating method calls it before touching the caches, so if the storage
     * call throws, the caches stay as they were and only the item index is invalidated.
     */
    private final DataStorage storage;
    /**
     * Worlds that hold at least one ban. Every add puts the world here, and checkAndRemoveWorld
     * takes it out once all four serial sets for that world are empty.
     */
    private final Set<String> worldsCache;
    /**
     * Serial numbers per world, one map per ban category. The sets come from
     * ConcurrentHashMap.newKeySet, so lookups can iterate them while another thread adds or
     * removes without a ConcurrentModificationException.
     */
    private final Map<String, Set<String>> bannedItemsCache;
    private final Map<String, Set<String>> bannedBlocksCache;
    private final Map<String, Set<String>> bannedEntitiesCache;
    private final Map<String, Set<String>> bannedEnchantmentsCache;
    /**
     * World to serial to info map; the single source for every match rule. The inner info maps are
     * plain HashMaps built once per add, and getBannedInfo hands them out directly.
     */
    private final Map<String, Map<String, Map<String, Object>>> allBannedInfoCache;
    private final Map<String, ItemStack> worldDisplayItemCache;
    /**
     * Deserialized stored items keyed by their serialized string, shared by the MATCH_SIMILAR
     * paths in the linear scan, the index build and the index match.
     */
    private final Map<String, ItemStack> deserializeCache;
    /**
     * When the cache reaches this size, the whole cache is cleared instead of evicting single
     * entries.
     */
    private static final int DESERIALIZE_CACHE_LIMIT = 4096;
    /**
     * True when any Item ban in any world has a mode that ArmorBanHelper.isEquipMode accepts. It
     * is volatile so readers on other threads see the latest value without locking.
     */
    private volatile boolean equipBanFlag = false;

    private static final boolean ITEM_INDEX_ENABLED = true;
    /**
     * Computed once at class load, so the reflective probe never runs per lookup.
     */
    private static final boolean HAS_LEGACY_MATERIAL = hasIsLegacy();

    /**
     * Reflection probe: returns true only when Material declares a public isLegacy method.
     */
    private static boolean hasIsLegacy() {
        try {
            org.bukkit.Material.class.getMethod("isLegacy");
            return true;
        } catch (NoSuchMethodException noMethod) {
            return false;
        }
    }

    /**
     * The && short-circuits, so isLegacy is never invoked on a server whose Material lacks it,
     * which would otherwise raise NoSuchMethodError.
     */
    private static boolean isLegacyMaterial(org.bukkit.Material material) {
        return HAS_LEGACY_MATERIAL && material.isLegacy();
    }
    /**
     * Match codes. Values 0 to 2 are what Distinguish holds. Values 3 and 4 are assigned only
     * inside the index for Key/Value and FuzzyNBT rules, and matchIndexed relies on both being at
     * least MATCH_NBT_KEY_VALUE.
     */
    private static final int MATCH_TYPE_AND_DATA = 0;
    private static final int MATCH_TYPE_ONLY = 1;
    private static final int MATCH_SIMILAR = 2;
    private static final int MATCH_NBT_KEY_VALUE = 3;
    private static final int MATCH_NBT_FUZZY = 4;
    /**
     * Shared empty array used as the "no bucket" value and as the type argument for toArray.
     */
    private static final ItemBanEntry[] NO_ENTRIES = new ItemBanEntry[0];
    /**
     * Bumped by every mutation. An index stamped with an older value is rebuilt on its next use.
     */
    private final AtomicLong itemIndexGeneration = new AtomicLong();
    /**
     * One built index per world. Entries are replaced, never edited in place.
     */
    private final Map<String, ItemBanIndex> itemIndexCache = new ConcurrentHashMap<>();


    /**
     * Only creates empty concurrent caches. Storage is not touched until initialize.
     */
    public DataManager(Banit plugin, DataStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.worldsCache = ConcurrentHashMap.newKeySet();
        this.bannedItemsCache = new ConcurrentHashMap<>();
        this.bannedBlocksCache = new ConcurrentHashMap<>();
        this.bannedEntitiesCache = new ConcurrentHashMap<>();
        this.bannedEnchantmentsCache = new ConcurrentHashMap<>();
        this.allBannedInfoCache = new ConcurrentHashMap<>();
        this.worldDisplayItemCache = new ConcurrentHashMap<>();
        this.deserializeCache = new ConcurrentHashMap<>();
    }

    //初始化数据管理器
    public void initialize() {
        // Storage has to be ready before loadDataToCache reads from it.
        storage.initialize();
        loadDataToCache();
        plugin.getLogger().info("数据缓存加载完成");
    }

    //关闭数据管理器
    public void shutdown() {
        // Caches are emptied before storage shuts down, so no lookup can answer from data that
        // outlives the store.
        clearAllCache();
        storage.shutdown();
    }

    //将数据加载到内存缓存
    private void loadDataToCache() {
        try {
            // Starts from empty caches, so a reload never keeps bans that storage no longer has.
            clearAllCache();

            List<String> worlds = storage.getBannedWorlds();
            worldsCache.addAll(worlds);

            for (String world : worlds) {
                List<String> items = storage.getBannedItems(world);
                // Each world gets a fresh concurrent set. The computeIfAbsent paths in the add
                // methods rely on the set being concurrent.
                bannedItemsCache.put(world, ConcurrentHashMap.newKeySet());
                bannedItemsCache.get(world).addAll(items);

                List<String> blocks = storage.getBannedBlocks(world);
                bannedBlocksCache.put(world, ConcurrentHashMap.newKeySet());
                bannedBlocksCache.get(world).addAll(blocks);

                List<String> entities = storage.getBannedEntities(world);
                bannedEntitiesCache.put(world, ConcurrentHashMap.newKeySet());
                bannedEntitiesCache.get(world).addAll(entities);

                List<String> enchantments = storage.getBannedEnchantments(world);
                bannedEnchantmentsCache.put(world, ConcurrentHashMap.newKeySet());
                bannedEnchantmentsCache.get(world).addAll(enchantments);

                Map<String, Map<String, Object>> allInfo = storage.getAllBannedInfo(world);
                // Only the outer map is copied into a concurrent map. The per-serial info maps are
                // the same objects that storage returned.
                allBannedInfoCache.put(world, new ConcurrentHashMap<>(allInfo));

                ItemStack displayItem = storage.getWorldDisplayItem(world);
                // Worlds without a display item get no cache key, so getWorldDisplayItem returns
                // null for them.
                if (displayItem != null) {
                    worldDisplayItemCache.put(world, displayItem);
                }
            }

            //移除已失效的禁令（材质不存在、物品无法反序列化、生物类型或附魔不存在）
            purgeInvalidEntries();
            // Recomputed after the purge, so an equip-mode ban that was just removed no longer
            // sets the flag.
            recomputeEquipBanFlag();
        } finally {
            // In finally, so even a load that throws part way leaves no index from before the
            // reload in use.
            invalidateItemIndex();
        }
    }

    //清理已失效的禁令条目
    private void purgeInvalidEntries() {
        // Totals removals across all worlds for the single summary line.
        int removedCount = 0;
        // Iterates a copy, because each remove call may run checkAndRemoveWorld and take the world
        // out of worldsCache.
        for (String world : new java.util.ArrayList<>(worldsCache)) {
            Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
            if (worldInfo == null) continue;

            // Serials are collected first and removed only after the scan of worldInfo ends,
            // because each remove call deletes from that same map.
            List<String> toRemoveItems = new java.util.ArrayList<>();
            List<String> toRemoveBlocks = new java.util.ArrayList<>();
            List<String> toRemoveEntities = new java.util.ArrayList<>();
            List<String> toRemoveEnchs = new java.util.ArrayList<>();

            for (Map.Entry<String, Map<String, Object>> entry : worldInfo.entrySet()) {
                String serialNumber = entry.getKey();
                Map<String, Object> info = entry.getValue();
                String type = (String) info.get("Type");
                // Entries without a Type are never purged, and Type values other than the four
                // cases fall through the switch untouched.
                if (type == null) continue;

                switch (type) {
                    case "Item":
                        if (isItemEntryInvalid(info)) {
                            toRemoveItems.add(serialNumber);
                            // The localized template gets its placeholders filled, then plainLog
                            // strips color codes and the prefix before it is written to the
                            // console.
                            plugin.getLogger().warning(plainLog(Banit.getLanguageManager().getMessage("purge.invalid-item")
                                    .replace("{serial}", serialNumber)
                                    .replace("{id}", String.valueOf(info.get("ID")))
                                    .replace("{world}", world)));
                        }
                        break;
                    case "Block":
                        if (isBlockEntryInvalid(info)) {
                            toRemoveBlocks.add(serialNumber);
                            plugin.getLogger().warning(plainLog(Banit.getLanguageManager().getMessage("purge.invalid-block")
                                    .replace("{serial}", serialNumber)
                                    .replace("{id}", String.valueOf(info.get("ID")))
                                    .replace("{world}", world)));
                        }
                        break;
                    case "Entity":
                        if (isEntityEntryInvalid(info)) {
                            toRemoveEntities.add(serialNumber);
                            plugin.getLogger().warning(plainLog(Banit.getLanguageManager().getMessage("purge.invalid-entity")
                                    .replace("{serial}", serialNumber)
                                    .replace("{entityType}", String.valueOf(info.get("EntityType")))
                                    .replace("{world}", world)));
                        }
                        break;
                    case "Ench":
                        if (isEnchEntryInvalid(info)) {
                            toRemoveEnchs.add(serialNumber);
                            plugin.getLogger().warning(plainLog(Banit.getLanguageManager().getMessage("purge.invalid-ench")
                                    .replace("{serial}", serialNumber)
                                    .replace("{enchName}", String.valueOf(info.get("EnchName")))
                                    .replace("{world}", world)));
                        }
                        break;
                }
            }

            // These go through the public remove methods, so each invalid ban is also deleted from
            // storage, not just from memory.
            for (String sn : toRemoveItems) {
                removeBannedItem(world, sn);
                removedCount++;
            }
            for (String sn : toRemoveBlocks) {
                removeBannedBlock(world, sn);
                removedCount++;
            }
            for (String sn : toRemoveEntities) {
                removeBannedEntity(world, sn);
                removedCount++;
            }
            for (String sn : toRemoveEnchs) {
                removeBannedEnchantment(world, sn);
                removedCount++;
            }
        }

        // The summary line is logged only when at least one ban was dropped.
        if (removedCount > 0) {
            plugin.getLogger().info(plainLog(Banit.getLanguageManager().getMessage("purge.summary")
                    .replace("{count}", String.valueOf(removedCount))));
        }
    }

    //检查物品禁令条目是否已失效（材料不存在、反序列化失败）
    private boolean isItemEntryInvalid(Map<String, Object> info) {
        String id = (String) info.get("ID");
        //需要有效的 ID
        if (id == null) return true;
        try {
            // matchMaterial returning null, returning AIR, or throwing all mark the entry invalid.
            org.bukkit.Material material = org.bukkit.Material.matchMaterial(id);
            if (material == null || material == org.bukkit.Material.AIR) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        //Distinguish=2（完全相同）需可反序列化的物品
        int distinguish = getIntSafe(info, "Distinguish", MATCH_TYPE_AND_DATA);
        if (distinguish == MATCH_SIMILAR) {
            String itemData = (String) info.get("ItemStack");
            if (itemData != null) {
                try {
                    org.bukkit.inventory.ItemStack deserialized = pers.tany.yukinoaapi.interfacepart.serializer.ISerializer.deserializeItemStack(itemData);
                    if (deserialized == null || deserialized.getType() == org.bukkit.Material.AIR) {
                        return true;
                    }
                } catch (Exception e) {
                    return true;
                }
            }
        }
        return false;
    }

    //检查方块禁令条目是否已失效
    private boolean isBlockEntryInvalid(Map<String, Object> info) {
        // Same rules as the item ID check: a missing ID, no material, AIR or an exception all mean
        // invalid.
        String id = (String) info.get("ID");
        if (id == null) return true;
        try {
            org.bukkit.Material material = org.bukkit.Material.matchMaterial(id);
            return material == null || material == org.bukkit.Material.AIR;
        } catch (Exception e) {
            return true;
        }
    }

    //检查生物禁令条目是否已失效（生物类型不存在/版本不支持）
    private boolean isEntityEntryInvalid(Map<String, Object> info) {
        String entityType = (String) info.get("EntityType");
        // Checked first because Enum.valueOf throws NullPointerException on null, which the catch
        // below would not catch.
        if (entityType == null) return true;
        try {
            // valueOf needs the exact constant name. For example "zombie" fails and is purged,
            // while "ZOMBIE" passes.
            org.bukkit.entity.EntityType.valueOf(entityType);
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    //检查附魔禁令条目是否已失效
    private boolean isEnchEntryInvalid(Map<String, Object> info) {
        String enchName = (String) info.get("EnchName");
        // A null name or an unknown name, both from getByName, marks the entry invalid.
        if (enchName == null) return true;
        try {
            org.bukkit.enchantments.Enchantment enchantment = org.bukkit.enchantments.Enchantment.getByName(enchName);
            return enchantment == null;
        } catch (Exception e) {
            return true;
        }
    }

    //清空所有缓存
    private void clearAllCache() {
        worldsCache.clear();
        bannedItemsCache.clear();
        bannedBlocksCache.clear();
        bannedEntitiesCache.clear();
        bannedEnchantmentsCache.clear();
        allBannedInfoCache.clear();
        worldDisplayItemCache.clear();
        // The deserialized-item cache goes too, so a cleared or reloaded store never answers from
        // old item data.
        deserializeCache.clear();
        // Reset here. loadDataToCache and the add and remove paths set it again from the data they
        // hold.
        equipBanFlag = false;
        invalidateItemIndex();
    }

    private void invalidateItemIndex() {
        // Incrementing first means an index that was being built against the old generation is
        // rejected on its next read, even if it gets stored after this clear.
        itemIndexGeneration.incrementAndGet();
        itemIndexCache.clear();
    }

    //重新加载缓存数据
    public void reload() {
        // Same path as startup, minus storage initialization: full clear, load, purge and flag
        // recompute.
        loadDataToCache();
    }

    //添加封禁物品并更新缓存
    public void addBannedItem(String world, String serialNumber, org.bukkit.inventory.ItemStack item, String id, short durability, int distinguish, boolean clear, String mode, String reason, String key, String value, String fuzzyNBT) {
        try {
            // Clones with amount 1, so the caller's stack is left unchanged and the stored copy
            // carries no stack size.
            org.bukkit.inventory.ItemStack storedItem = item.clone();
            storedItem.setAmount(1);
            // Storage first. If it throws, none of the caches below change.
            storage.addBannedItem(world, serialNumber, storedItem, id, durability, distinguish, clear, mode, reason, key, value, fuzzyNBT);

            worldsCache.add(world);

            bannedItemsCache.computeIfAbsent(world, k -> ConcurrentHashMap.newKeySet()).add(serialNumber);

            // Mirrors the fields storage keeps. Data is boxed as int so getIntSafe reads it as a
            // Number.
            Map<String, Object> info = new HashMap<>();
            info.put("Type", "Item");
            info.put("ID", id);
            info.put("Data", (int) durability);
            info.put("Distinguish", distinguish);
            info.put("Clear", clear);
            info.put("Mode", mode);
            info.put("Reason", reason);
            // Kept serialized for the MATCH_SIMILAR rule. The matchers deserialize it lazily
            // through deserializeCache.
            info.put("ItemStack", pers.tany.yukinoaapi.interfacepart.serializer.ISerializer.serializerItemStack(storedItem, true));
            // Key, Value and FuzzyNBT are stored only when non-null, because the matchers treat
            // their presence as the signal for an NBT rule.
            if (key != null) info.put("Key", key);
            if (value != null) info.put("Value", value);
            if (fuzzyNBT != null) info.put("FuzzyNBT", fuzzyNBT);
            allBannedInfoCache.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(serialNumber, info);

            // Only ever set true here. A new non-equip ban cannot clear a flag that another ban
            // set.
            if (ArmorBanHelper.isEquipMode(mode)) {
                equipBanFlag = true;
            }
        } finally {
            invalidateItemIndex();
        }
    }

    //删除封禁物品并更新缓存
    public void removeBannedItem(String world, String serialNumber) {
        try {
            storage.removeBannedItem(world, serialNumber);

            Set<String> items = bannedItemsCache.get(world);
            if (items != null) {
                items.remove(serialNumber);
                // When the last item ban of the world is gone, its set is dropped and the world
                // itself is removed if no other category still has bans.
                if (items.isEmpty()) {
                    bannedItemsCache.remove(world);
                    checkAndRemoveWorld(world);
                }
            }

            Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
            if (worldInfo != null) {
                worldInfo.remove(serialNumber);
            }

            // The removed ban may have been the last equip-mode one, so the flag is rebuilt from
            // all remaining bans.
            recomputeEquipBanFlag();
        } finally {
            invalidateItemIndex();
        }
    }

    /**
     * Returns a shared instance that several lookups reuse, so callers must not modify it. Null
     * results are not cached, so a failing string is deserialized again on every call.
     */
    private ItemStack getCachedDeserializedItem(String storedItemData) {
        ItemStack cached = deserializeCache.get(storedItemData);
        if (cached != null) {
            return cached;
        }
        ItemStack deserialized = pers.tany.yukinoaapi.interfacepart.serializer.ISerializer.deserializeItemStack(storedItemData);
        if (deserialized == null) {
            return null;
        }
        // Bulk reset at the limit. For example, with 4096 entries the next new string clears the
        // map, then becomes its only entry.
        if (deserializeCache.size() >= DESERIALIZE_CACHE_LIMIT) {
            deserializeCache.clear();
        }
        deserializeCache.put(storedItemData, deserialized);
        return deserialized;
    }

    //检查物品栈是否被封禁，返回命中的序列号
    public String isBannedItemStack(Player player, String world, ItemStack itemStack, boolean ignorePermission) {
        // Empty stacks never match.
        if (pers.tany.yukinoaapi.interfacepart.item.IItem.isEmpty(itemStack)) return null;

        Set<String> items = bannedItemsCache.get(world);
        if (items == null || items.isEmpty()) return null;

        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo == null) return null;

        org.bukkit.Material itemMaterial = itemStack.getType();
        String itemType = itemMaterial.toString();
        short itemDurability = itemStack.getDurability();

        // Permission checks run only for a real player and only when the caller did not ask to
        // ignore them.
        boolean checkPermission = !ignorePermission && player != null;
        // A player with bi.op is exempt from every item ban in every world, so the scan is skipped
        // entirely.
        if (checkPermission && player.hasPermission("bi.op")) {
            return null;
        }

        // Legacy materials always take the linear scan. Other materials use the index when it
        // built successfully, and the linear scan otherwise.
        if (!isLegacyMaterial(itemMaterial)) {
            ItemBanIndex index = getItemBanIndex(world);
            if (index.usable) {
                return matchIndexed(index, player, checkPermission, itemStack, itemType, itemDurability);
            }
        }
        return matchLinear(player, checkPermission, items, worldInfo, itemStack, itemType, itemDurability);
    }

    //线性扫描物品禁令;索引不可用或材质为 legacy 时使用
    private String matchLinear(Player player, boolean checkPermission, Set<String> items,
            Map<String, Map<String, Object>> worldInfo, ItemStack itemStack,
            String itemType, short itemDurability) {
        // Built at most once per call and reused by every fuzzy entry that follows.
        String nbtString = null;

        for (String serialNumber : items) {
            Map<String, Object> info = worldInfo.get(serialNumber);
            // Serials whose info is missing or is not an Item are skipped.
            if (info == null || !"Item".equals(info.get("Type"))) continue;
            // A player holding bi.ignore.<serial> skips only that one ban.
            if (checkPermission && player.hasPermission("bi.ignore." + serialNumber)) continue;

            String id = (String) info.get("ID");
            // Missing or non-numeric values fall back to 0, so an entry with no Distinguish is
            // matched by type and data.
            int data = getIntSafe(info, "Data", 0);
            int distinguish = getIntSafe(info, "Distinguish", MATCH_TYPE_AND_DATA);
            String key = (String) info.get("Key");
            String value = (String) info.get("Value");
            String fuzzyNBT = (String) info.get("FuzzyNBT");

            //Key-Value 模式优先于模糊 NBT
            if (key != null && value != null) {
                try {
                    Object nbtValue = NBTPathUtil.getValueAtPath(itemStack, key);
                    // Compared as text. For example, Value "5" matches an int 5 found at the path.
                    // Exceptions from the path lookup just leave the entry unmatched.
                    if (nbtValue != null && nbtValue.toString().equals(value)) {
                        return serialNumber;
                    }
                } catch (Exception e) {
                }
            } else if (fuzzyNBT != null) {
                try {
                    //每次匹配只序列化一次 NBT
                    if (nbtString == null) {
                        NBTItem nbtItem = new NBTItem(itemStack);
                        nbtString = nbtItem.toString();
                    }
                    if (nbtString.contains(fuzzyNBT)) {
                        return serialNumber;
                    }
                } catch (Exception e) {
                }
            } else if (distinguish == MATCH_TYPE_AND_DATA) {
                // Data is narrowed to short to match getDurability. For example, ID "WOOL" with
                // Data 14 matches only wool whose durability is 14.
                if (itemType.equals(id) && itemDurability == (short) data) {
                    return serialNumber;
                }
            } else if (distinguish == MATCH_TYPE_ONLY) {
                if (itemType.equals(id)) {
                    return serialNumber;
                }
            } else if (distinguish == MATCH_SIMILAR) {
                String storedItemData = (String) info.get("ItemStack");
                if (storedItemData != null) {
                    ItemStack storedItem = getCachedDeserializedItem(storedItemData);
                    // isSimilar ignores stack size, so the stored amount of 1 still matches stacks
                    // of any size.
                    if (storedItem != null && storedItem.isSimilar(itemStack)) {
                        return serialNumber;
                    }
                }
            }
        }
        // The first match in the set's iteration order wins. matchIndexed reproduces that same
        // order.
        return null;
    }

    //按物品类型索引匹配;各组条目按原顺序归并,返回首个命中的序列号
    private String matchIndexed(ItemBanIndex index, Player player, boolean checkPermission,
            ItemStack itemStack, String itemType, short itemDurability) {
        // Only entries whose type key equals this item's type string can match by type or
        // similarity. The NBT and unresolved lists apply to any type.
        ItemBanEntry[] typed = index.byType.get(itemType);
        if (typed == null) typed = NO_ENTRIES;
        ItemBanEntry[] nbt = index.nbtEntries;
        ItemBanEntry[] unresolved = index.unresolvedEntries;
        int typedPos = 0, nbtPos = 0, unresolvedPos = 0;
        ItemNbtView nbtView = null;
        // Three-way merge on order, so entries are tried in the same order the linear scan would
        // use. Example: typed orders [2, 7], nbt [4] and unresolved [] are visited as 2, 4, 7.
        while (true) {
            ItemBanEntry entry = null;
            int source = -1;
            if (typedPos < typed.length) {
                entry = typed[typedPos];
                source = 0;
            }
            // Orders are unique per serial, so a strict less-than never has to break a tie.
            if (nbtPos < nbt.length && (entry == null || nbt[nbtPos].order < entry.order)) {
                entry = nbt[nbtPos];
                source = 1;
            }
            if (unresolvedPos < unresolved.length
                    && (entry == null || unresolved[unresolvedPos].order < entry.order)) {
                entry = unresolved[unresolvedPos];
                source = 2;
            }
            if (entry == null) break;
            if (source == 0) {
                typedPos++;
            } else if (source == 1) {
                nbtPos++;
            } else {
                unresolvedPos++;
            }

            // One NBT view is created on the first NBT entry reached and then shared, so the
            // item's NBT is read at most once per lookup.
            if (nbtView == null && entry.matchType >= MATCH_NBT_KEY_VALUE) {
                nbtView = new ItemNbtView(itemStack);
            }
            boolean matched;
            try {
                // An exception raised while matching an entry the player may ignore skips that
                // entry. Any other exception leaves this method.
                matched = matchesEntry(entry, itemStack, itemDurability, nbtView);
            } catch (RuntimeException | Error ex) {
                //匹配异常时，玩家可忽略该条目则跳过，否则向上抛出
                if (checkPermission && player.hasPermission(entry.ignorePermission)) continue;
                throw ex;
            }
            if (matched) {
                // The ignore permission is checked only after a match, so permission lookups
                // happen only for matching entries.
                if (checkPermission && player.hasPermission(entry.ignorePermission)) continue;
                return entry.serialNumber;
            }
        }
        return null;
    }

    private boolean matchesEntry(ItemBanEntry entry, ItemStack itemStack,
            short itemDurability, ItemNbtView nbtView) {
        // Typed entries already share the item's type through their bucket, so the type rules only
        // need to compare data, or nothing.
        switch (entry.matchType) {
            case MATCH_TYPE_AND_DATA:
                return itemDurability == entry.data;
            case MATCH_TYPE_ONLY:
                return true;
            case MATCH_SIMILAR: {
                // Unresolved entries carry no deserialized item and go through the cache at match
                // time. A null result counts as no match.
                ItemStack storedItem = entry.storedItem != null ? entry.storedItem
                        : getCachedDeserializedItem(entry.storedItemData);
                return storedItem != null && storedItem.isSimilar(itemStack);
            }
            case MATCH_NBT_KEY_VALUE: {
                try {
                    // nbtView is never null here, because matchIndexed creates it before the first
                    // entry with a match type of 3 or more.
                    Object nbtValue = nbtView.valueAt(entry.key);
                    return nbtValue != null && nbtValue.toString().equals(entry.value);
                } catch (Exception ignored) {
                    return false;
                }
            }
            case MATCH_NBT_FUZZY: {
                try {
                    String nbtString = nbtView.text();
                    return nbtString != null && nbtString.contains(entry.fuzzyNBT);
                } catch (Exception ignored) {
                    return false;
                }
            }
            default:
                return false;
        }
    }


    //获取物品禁令索引,必要时重建
    private ItemBanIndex getItemBanIndex(String world) {
        // The generation is read before building, so a mutation during the build leaves this index
        // stamped as old and it is rebuilt on the next call. Two threads may each build and store
        // one for the same generation.
        long generation = itemIndexGeneration.get();
        ItemBanIndex index = itemIndexCache.get(world);
        if (index == null || index.generation != generation) {
            index = buildItemBanIndex(world, generation);
            itemIndexCache.put(world, index);
        }
        return index;
    }

    //构建物品禁令索引;条目记录其在缓存中的顺序以便归并
    private ItemBanIndex buildItemBanIndex(String world, long generation) {
        try {
            Set<String> items = bannedItemsCache.get(world);
            Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
            Map<String, List<ItemBanEntry>> byType = new HashMap<>();
            List<ItemBanEntry> nbtEntries = new ArrayList<>();
            List<ItemBanEntry> unresolvedEntries = new ArrayList<>();
            if (items != null && worldInfo != null) {
                // Every serial uses up an order number, skipped ones included, so the numbers
                // follow the set's iteration order at build time.
                int order = 0;
                for (String serialNumber : items) {
                    int storedOrder = order++;
                    Map<String, Object> info = worldInfo.get(serialNumber);
                    if (info == null || !"Item".equals(info.get("Type"))) continue;

                    String id = (String) info.get("ID");
                    int data = getIntSafe(info, "Data", 0);
                    int distinguish = getIntSafe(info, "Distinguish", MATCH_TYPE_AND_DATA);
                    String key = (String) info.get("Key");
                    String value = (String) info.get("Value");
                    String fuzzyNBT = (String) info.get("FuzzyNBT");
                    // Same precedence as matchLinear: Key and Value, then FuzzyNBT, then
                    // Distinguish.
                    if (key != null && value != null) {
                        nbtEntries.add(new ItemBanEntry(storedOrder, serialNumber, MATCH_NBT_KEY_VALUE,
                                (short) 0, key, value, null, null, null));
                    } else if (fuzzyNBT != null) {
                        nbtEntries.add(new ItemBanEntry(storedOrder, serialNumber, MATCH_NBT_FUZZY,
                                (short) 0, null, null, fuzzyNBT, null, null));
                    } else if (distinguish == MATCH_TYPE_AND_DATA || distinguish == MATCH_TYPE_ONLY) {
                        // Type rules without an ID can never match, the same as in the linear
                        // scan, so they are left out of the index.
                        if (id == null) continue;
                        int matchType = distinguish == MATCH_TYPE_AND_DATA
                                ? MATCH_TYPE_AND_DATA : MATCH_TYPE_ONLY;
                        // Bucketed by the stored ID string, which is compared against
                        // itemStack.getType().toString() during lookup.
                        byType.computeIfAbsent(id, k -> new ArrayList<>())
                                .add(new ItemBanEntry(storedOrder, serialNumber, matchType,
                                        (short) data, null, null, null, null, null));
                    } else if (distinguish == MATCH_SIMILAR) {
                        String storedItemData = (String) info.get("ItemStack");
                        // Without stored item data, a similarity rule is skipped here, the same as
                        // in the linear scan.
                        if (storedItemData == null) continue;
                        ItemStack storedItem = null;
                        // A deserialization failure does not abort the build. The entry moves to
                        // the unresolved list and is tried again at match time.
                        try {
                            storedItem = getCachedDeserializedItem(storedItemData);
                        } catch (RuntimeException | LinkageError deserializeFailure) {
                            //反序列化失败时留到匹配时再处理
                        }
                        // Entries that could not be deserialized, or that hold a legacy material,
                        // cannot be bucketed by type, so they are checked for every item.
                        if (storedItem == null || isLegacyMaterial(storedItem.getType())) {
                            unresolvedEntries.add(new ItemBanEntry(storedOrder, serialNumber, MATCH_SIMILAR,
                                    (short) 0, null, null, null, storedItemData, null));
                            continue;
                        }
                        // Bucketed by the deserialized item's type, since isSimilar can only
                        // succeed for an item of that type.
                        byType.computeIfAbsent(storedItem.getType().toString(), k -> new ArrayList<>())
                                .add(new ItemBanEntry(storedOrder, serialNumber, MATCH_SIMILAR,
                                        (short) 0, null, null, null, storedItemData, storedItem));
                    }
                }
            }
            // Buckets become arrays so the merge loop can index them directly.
            Map<String, ItemBanEntry[]> byTypeArrays = new HashMap<>(byType.size() * 2);
            for (Map.Entry<String, List<ItemBanEntry>> bucket : byType.entrySet()) {
                byTypeArrays.put(bucket.getKey(), bucket.getValue().toArray(NO_ENTRIES));
            }
            return new ItemBanIndex(generation, true, byTypeArrays,
                    nbtEntries.toArray(NO_ENTRIES), unresolvedEntries.toArray(NO_ENTRIES));
        } catch (RuntimeException badApi) {
            //构建失败时标记索引不可用，回退到线性扫描
            return new ItemBanIndex(generation, false, Collections.emptyMap(), NO_ENTRIES, NO_ENTRIES);
        }
    }

    /**
     * Immutable snapshot of one item ban, holding its order for the merge and only the fields its
     * match type needs. The bi.ignore permission string is built once here instead of on every
     * lookup.
     */
    private static final class ItemBanEntry {
        final int order;
        final String serialNumber;
        final String ignorePermission;
        final int matchType;
        final short data;
        final String key;
        final String value;
        final String fuzzyNBT;
        final String storedItemData;
        final ItemStack storedItem;

        ItemBanEntry(int order, String serialNumber, int matchType, short data, String key,
                String value, String fuzzyNBT, String storedItemData, ItemStack storedItem) {
            this.order = order;
            this.serialNumber = serialNumber;
            this.ignorePermission = "bi.ignore." + serialNumber;
            this.matchType = matchType;
            this.data = data;
            this.key = key;
            this.value = value;
            this.fuzzyNBT = fuzzyNBT;
            this.storedItemData = storedItemData;
            this.storedItem = storedItem;
        }
    }

    /**
     * Immutable per-world index: type buckets, NBT rules and unresolved similarity rules, each
     * sorted by ascending order because the build appends in iteration order.
     */
    private static final class ItemBanIndex {
        final long generation;
        final boolean usable;
        final Map<String, ItemBanEntry[]> byType;
        final ItemBanEntry[] nbtEntries;
        final ItemBanEntry[] unresolvedEntries;

        ItemBanIndex(long generation, boolean usable, Map<String, ItemBanEntry[]> byType,
                ItemBanEntry[] nbtEntries,
                ItemBanEntry[] unresolvedEntries) {
            this.generation = generation;
            this.usable = usable;
            this.byType = byType;
            this.nbtEntries = nbtEntries;
            this.unresolvedEntries = unresolvedEntries;
        }
    }

    /**
     * Per-lookup lazy view of one item's NBT. The NBTItem, the path root and the text form are
     * each resolved at most once, and a failed NBTItem construction is remembered so it is not
     * retried.
     */
    private static final class ItemNbtView {
        private final ItemStack itemStack;
        private NBTItem nbtItem;
        private boolean nbtItemFailed;
        private NBTCompound root;
        private boolean rootResolved;
        private String text;
        private boolean textResolved;

        ItemNbtView(ItemStack itemStack) {
            this.itemStack = itemStack;
        }

        private NBTItem nbtItem() {
            if (nbtItem == null && !nbtItemFailed) {
                try {
                    nbtItem = new NBTItem(itemStack);
                } catch (Exception e) {
                    nbtItemFailed = true;
                }
            }
            return nbtItem;
        }

        Object valueAt(String path) {
            if (!rootResolved) {
                NBTItem item = nbtItem();
                if (item == null) {
                    if (nbtItemFailed) rootResolved = true;
                    return null;
                }
                Object tag;
                try {
                    // Reads the item's compound. If this throws, the root stays null and every
                    // path lookup returns null.
                    tag = item.getCompound();
                } catch (Exception e) {
                    tag = null;
                }
                NBTCompound container = null;
                if (tag != null) {
                    try {
                        // Path lookups run against a copy of the compound. If copying is
                        // unavailable, the live NBTItem is used instead.
                        container = new NBTContainer(tag);
                    } catch (Exception | LinkageError copyUnavailable) {
                        //无法复制标签时直接使用 NBTItem
                        container = item;
                    }
                }
                root = container;
                rootResolved = true;
            }
            if (root == null) return null;
            // Delegates the path walk to NBTPathUtil. Whatever it throws propagates to
            // matchesEntry, which treats it as no match.
            return NBTPathUtil.getValueAtPath(root, path);
        }

        String text() {
            if (!textResolved) {
                NBTItem item = nbtItem();
                if (item == null) {
                    if (nbtItemFailed) textResolved = true;
                    return null;
                }
                try {
                    // The text form is cached even when it is null after a failure, so toString
                    // runs at most once per lookup.
                    text = item.toString();
                } catch (Exception e) {
                    text = null;
                }
                textResolved = true;
            }
            return text;
        }
    }

    //检查物品栈是否被封禁（检查玩家权限）
    public String isBannedItemStack(Player player, String world, ItemStack itemStack) {
        // Default entry point: the player's bi.op and bi.ignore permissions are honoured.
        return isBannedItemStack(player, world, itemStack, false);
    }

    //检查禁令是否清除物品
    public boolean isBannedItemClear(String world, String serialNumber) {
        // Returns true only when Clear is stored as Boolean true. A missing entry or a non-Boolean
        // value gives false.
        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo != null) {
            Map<String, Object> info = worldInfo.get(serialNumber);
            if (info != null && info.containsKey("Clear")) {
                Object clearObj = info.get("Clear");
                if (clearObj instanceof Boolean) {
                    return (Boolean) clearObj;
                }
            }
        }
        return false;
    }

    //获取封禁模式
    public String getBannedItemMode(String world, String serialNumber) {
        // Falls back to "a" when the serial or its Mode key is absent. A Mode key stored with a
        // null value returns null.
        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo != null) {
            Map<String, Object> info = worldInfo.get(serialNumber);
            if (info != null && info.containsKey("Mode")) {
                return (String) info.get("Mode");
            }
        }
        return "a";
    }

    //获取封禁原因
    public String getBannedItemReason(String world, String serialNumber) {
        // When no Reason key is stored, the configured default reason is returned.
        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo != null) {
            Map<String, Object> info = worldInfo.get(serialNumber);
            if (info != null && info.containsKey("Reason")) {
                return (String) info.get("Reason");
            }
        }
        return Banit.getConfigManager().getDefaultReason();
    }

    //获取指定世界的已封禁物品序列号列表
    public List<String> getBannedItems(String world) {
        // Returns a copy, so callers may modify it, and removals during their iteration do not
        // affect it.
        Set<String> items = bannedItemsCache.get(world);
        return items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    //是否存在任何装备封禁
    public boolean hasEquipBan() {
        return equipBanFlag;
    }

    //重新计算总装备封禁标记
    private void recomputeEquipBanFlag() {
        // Scans every world and stops at the first Item ban whose Mode is an equip mode.
        boolean found = false;
        for (Map<String, Map<String, Object>> worldInfo : allBannedInfoCache.values()) {
            for (Map<String, Object> info : worldInfo.values()) {
                if ("Item".equals(info.get("Type")) && ArmorBanHelper.isEquipMode((String) info.get("Mode"))) {
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        equipBanFlag = found;
    }

    //添加封禁方块
    public void addBannedBlock(String world, String serialNumber, org.bukkit.block.Block block, int distinguish, boolean clear, String mode, String reason) {
        try {
            // Storage receives the live block. The cache records its type string and legacy data
            // byte below.
            storage.addBannedBlock(world, serialNumber, block, distinguish, clear, mode, reason);

            worldsCache.add(world);

            bannedBlocksCache.computeIfAbsent(world, k -> ConcurrentHashMap.newKeySet()).add(serialNumber);

            Map<String, Object> info = new HashMap<>();
            info.put("Type", "Block");
            info.put("ID", block.getType().toString());
            info.put("Data", (int) block.getData());
            info.put("Distinguish", distinguish);
            info.put("Clear", clear);
            info.put("Mode", mode);
            info.put("Reason", reason);

            //缓存 NBT 信息
            try {
                // Blocks with tile-entity NBT record id and SubTileName, which switches their
                // matching to NBT. Blocks where reading this throws are stored without them.
                de.tr7zw.nbtapi.NBTTileEntity nbtTileEntity = new de.tr7zw.nbtapi.NBTTileEntity(block.getState());
                if (nbtTileEntity.hasKey("id")) {
                    info.put("TileID", nbtTileEntity.getString("id"));
                }
                if (nbtTileEntity.hasKey("SubTileName")) {
                    info.put("SubTileName", nbtTileEntity.getString("SubTileName"));
                }
            } catch (Exception e) {
                //无 NBT 数据的方块不需要记录
            }

            allBannedInfoCache.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(serialNumber, info);
        } finally {
            // Runs for every mutation, including ones that do not touch item bans.
            invalidateItemIndex();
        }
    }

    //移除封禁方块
    public void removeBannedBlock(String world, String serialNumber) {
        try {
            storage.removeBannedBlock(world, serialNumber);

            Set<String> blocks = bannedBlocksCache.get(world);
            if (blocks != null) {
                blocks.remove(serialNumber);
                if (blocks.isEmpty()) {
                    bannedBlocksCache.remove(world);
                    checkAndRemoveWorld(world);
                }
            }

            Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
            if (worldInfo != null) {
                worldInfo.remove(serialNumber);
            }
        } finally {
            invalidateItemIndex();
        }
    }

    //检查方块是否被封禁
    public String isBannedBlock(String world, org.bukkit.block.Block block) {
        // A null block never matches.
        if (block == null) return null;

        Set<String> blocks = bannedBlocksCache.get(world);
        if (blocks == null || blocks.isEmpty()) return null;

        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo == null) return null;

        // Type and data are read from the block at most once per call, and only when a type rule
        // needs them.
        String blockType = null;
        byte blockData = 0;
        boolean blockDataRead = false;

        for (String serialNumber : blocks) {
            Map<String, Object> info = worldInfo.get(serialNumber);
            if (info == null || !"Block".equals(info.get("Type"))) continue;

            String id = (String) info.get("ID");
            int data = getIntSafe(info, "Data", 0);
            int distinguish = getIntSafe(info, "Distinguish", 0);
            String tileID = (String) info.get("TileID");
            String subTileName = (String) info.get("SubTileName");

            //有 NBT 信息时按 NBT 精确匹配
            if (tileID != null || subTileName != null) {
                try {
                    de.tr7zw.nbtapi.NBTTileEntity nbtTileEntity = new de.tr7zw.nbtapi.NBTTileEntity(block.getState());

                    //检查是否有 TileID 且匹配
                    if (tileID != null && nbtTileEntity.hasKey("id")) {
                        String blockTileID = nbtTileEntity.getString("id");
                        if (blockTileID.equals(tileID)) {
                            //如果有 SubTileName，进一步检查
                            if (subTileName != null) {
                                if (nbtTileEntity.hasKey("SubTileName")) {
                                    String blockSubTileName = nbtTileEntity.getString("SubTileName");
                                    if (blockSubTileName.equals(subTileName)) {
                                        return serialNumber;
                                    }
                                }
                            } else {
                                //只有 TileID，匹配
                                return serialNumber;
                            }
                        }
                    }
                } catch (Exception e) {
                    //NBT读取失败，跳过
                }
            } else {
                //普通精确模式：检查类型和可选的数据值
                if (distinguish >= 0 && distinguish <= 2) {
                    if (blockType == null) {
                        blockType = block.getType().toString();
                    }
                    if (blockType.equals(id)) {
                        if (distinguish == 1) {
                            return serialNumber;
                        }
                        if (!blockDataRead) {
                            blockData = block.getData();
                            blockDataRead = true;
                        }
                        if (blockData == (byte) data) {
                            return serialNumber;
                        }
                    }
                }
            }
        }
        return null;
    }

    //获取指定世界的已封禁方块序列号列表
    public List<String> getBannedBlocks(String world) {
        Set<String> blocks = bannedBlocksCache.get(world);
        return blocks != null ? new ArrayList<>(blocks) : new ArrayList<>();
    }

    //添加封禁实体
    public void addBannedEntity(String world, String serialNumber, org.bukkit.entity.Entity entity, int distinguish, String reason) {
        try {
            storage.addBannedEntity(world, serialNumber, entity, distinguish, reason);

            worldsCache.add(world);

            bannedEntitiesCache.computeIfAbsent(world, k -> ConcurrentHashMap.newKeySet()).add(serialNumber);

            // Name and Species are recorded only when the entity has them. isBannedEntity uses
            // them for Distinguish 2 and 1.
            Map<String, Object> info = new HashMap<>();
            info.put("Type", "Entity");
            info.put("EntityType", entity.getType().name());
            info.put("Distinguish", distinguish);
            info.put("Reason", reason);

            //保存额外信息用于特定匹配模式
            if (entity instanceof org.bukkit.entity.LivingEntity) {
                org.bukkit.entity.LivingEntity livingEntity = (org.bukkit.entity.LivingEntity) entity;
                if (livingEntity.getCustomName() != null) {
                    info.put("Name", livingEntity.getCustomName());
                }
            }
            if (entity instanceof org.bukkit.entity.Ageable) {
                org.bukkit.entity.Ageable ageable = (org.bukkit.entity.Ageable) entity;
                info.put("Species", ageable.isAdult() ? "adult" : "baby");
            }

            allBannedInfoCache.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(serialNumber, info);
        } finally {
            invalidateItemIndex();
        }
    }


    //移除封禁实体
    public void removeBannedEntity(String world, String serialNumber) {
        try {
            storage.removeBannedEntity(world, serialNumber);

            Set<String> entities = bannedEntitiesCache.get(world);
            if (entities != null) {
                entities.remove(serialNumber);
                if (entities.isEmpty()) {
                    bannedEntitiesCache.remove(world);
                    checkAndRemoveWorld(world);
                }
            }

            Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
            if (worldInfo != null) {
                worldInfo.remove(serialNumber);
            }
        } finally {
            invalidateItemIndex();
        }
    }

    //检查实体是否被封禁
    public String isBannedEntity(String world, org.bukkit.entity.Entity entity) {
        // Players never match an entity ban.
        if (entity == null || entity instanceof Player) return null;

        Set<String> entities = bannedEntitiesCache.get(world);
        if (entities == null || entities.isEmpty()) return null;

        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo == null) return null;

        for (String serialNumber : entities) {
            Map<String, Object> info = worldInfo.get(serialNumber);
            if (info == null || !"Entity".equals(info.get("Type"))) continue;

            String entityType = (String) info.get("EntityType");
            int distinguish = getIntSafe(info, "Distinguish", 0);
            String name = (String) info.get("Name");
            String species = (String) info.get("Species");

            // Distinguish 0 compares the type only. 1 adds the adult or baby state when a Species
            // was stored. 2 adds the exact custom name when a Name was stored. Without the stored
            // field, modes 1 and 2 match the whole type.
            if (distinguish == 0) {
                if (entity.getType().toString().equals(entityType)) {
                    return serialNumber;
                }
            } else if (distinguish == 1) {
                if (entity.getType().toString().equals(entityType)) {
                    // A stored Species only matches Ageable entities. For example, a "baby" ban
                    // never matches a non-ageable mob of the same type.
                    if (species != null && entity instanceof org.bukkit.entity.Ageable) {
                        org.bukkit.entity.Ageable ageable = (org.bukkit.entity.Ageable) entity;
                        String entitySpecies = ageable.isAdult() ? "adult" : "baby";
                        if (entitySpecies.equals(species)) {
                            return serialNumber;
                        }
                    } else if (species == null) {
                        return serialNumber;
                    }
                }
            } else if (distinguish == 2) {
                if (entity.getType().toString().equals(entityType)) {
                    if (name != null && entity instanceof org.bukkit.entity.LivingEntity) {
                        org.bukkit.entity.LivingEntity livingEntity = (org.bukkit.entity.LivingEntity) entity;
                        if (name.equals(livingEntity.getCustomName())) {
                            return serialNumber;
                        }
                    } else if (name == null) {
                        return serialNumber;
                    }
                }
            }
        }
        return null;
    }

    //获取指定世界的已封禁实体序列号列表
    public List<String> getBannedEntities(String world) {
        Set<String> entities = bannedEntitiesCache.get(world);
        return entities != null ? new ArrayList<>(entities) : new ArrayList<>();
    }

    //添加封禁附魔
    public void addBannedEnchantment(String world, String serialNumber, String enchName, boolean clear, String mode, String level, String reason) {
        try {
            storage.addBannedEnchantment(world, serialNumber, enchName, clear, mode, level, reason);

            worldsCache.add(world);

            bannedEnchantmentsCache.computeIfAbsent(world, k -> ConcurrentHashMap.newKeySet()).add(serialNumber);

            Map<String, Object> info = new HashMap<>();
            info.put("Type", "Ench");
            info.put("EnchName", enchName);
            info.put("Clear", clear);
            info.put("Mode", mode);
            info.put("Level", level);
            info.put("Reason", reason);
            allBannedInfoCache.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(serialNumber, info);
        } finally {
            invalidateItemIndex();
        }
    }


    //移除封禁附魔
    public void removeBannedEnchantment(String world, String serialNumber) {
        try {
            storage.removeBannedEnchantment(world, serialNumber);

            Set<String> enchantments = bannedEnchantmentsCache.get(world);
            if (enchantments != null) {
                enchantments.remove(serialNumber);
                if (enchantments.isEmpty()) {
                    bannedEnchantmentsCache.remove(world);
                    checkAndRemoveWorld(world);
                }
            }

            Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
            if (worldInfo != null) {
                worldInfo.remove(serialNumber);
            }
        } finally {
            invalidateItemIndex();
        }
    }


    //检查物品栈是否被封禁附魔
    public String isBannedEnchantment(Player player, String world, org.bukkit.inventory.ItemStack itemStack) {
        if (pers.tany.yukinoaapi.interfacepart.item.IItem.isEmpty(itemStack)) return null;
        // The stack is replaced by whatever EnchantRead.withEnchantments returns, and its
        // enchantments are what get checked. A null result means no ban.
        itemStack = EnchantRead.withEnchantments(itemStack);
        if (itemStack == null) return null;

        Set<String> enchantments = bannedEnchantmentsCache.get(world);
        if (enchantments == null || enchantments.isEmpty()) return null;

        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo == null) return null;

        for (String serialNumber : enchantments) {
            Map<String, Object> info = worldInfo.get(serialNumber);
            if (info == null || !"Ench".equals(info.get("Type"))) continue;

            // Bans apply when there is no player, or when the player has neither
            // bi.ignore.<serial> nor bi.op.
            if (player == null || !player.hasPermission("bi.ignore." + serialNumber) && !player.hasPermission("bi.op")) {
                String enchName = (String) info.get("EnchName");
                String levelStr = (String) info.get("Level");
                // With no stored level, any level above 0 matches.
                if (levelStr == null) levelStr = ">0";

                org.bukkit.enchantments.Enchantment enchantment =
                        org.bukkit.enchantments.Enchantment.getByName(enchName);

                if (enchantment != null && itemStack.containsEnchantment(enchantment)) {
                    int itemLevel = itemStack.getEnchantmentLevel(enchantment);
                    // Example: Level ">=3" matches an item whose enchantment level is 3, and one
                    // at level 2 does not.
                    if (matchLevel(itemLevel, levelStr)) {
                        return serialNumber;
                    }
                }
            }
        }
        return null;
    }

    //获取指定世界的已封禁附魔列表
    public List<String> getBannedEnchantments(String world) {
        Set<String> enchantments = bannedEnchantmentsCache.get(world);
        return enchantments != null ? new ArrayList<>(enchantments) : new ArrayList<>();
    }

    //获取所有被封禁的世界列表
    public List<String> getBannedWorlds() {
        return new ArrayList<>(worldsCache);
    }

    //获取指定世界的所有封禁信息（副本）
    public Map<String, Map<String, Object>> getAllBannedInfo(String world) {
        // Only the outer map is copied. The info maps inside are the live cache objects, so
        // editing them changes the cache.
        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo == null) return new HashMap<>();
        return new HashMap<>(worldInfo);
    }

    //获取具体的封禁信息
    public Map<String, Object> getBannedInfo(String world, String serialNumber) {
        Map<String, Map<String, Object>> worldInfo = allBannedInfoCache.get(world);
        if (worldInfo == null) return null;
        // Returns the live info map, or null for an unknown world or serial.
        return worldInfo.get(serialNumber);
    }

    //清空指定世界的所有封禁数据和缓存
    public void clearWorld(String world) {
        try {
            // Storage is cleared first, then every per-world cache, then the flag is rebuilt from
            // the remaining worlds.
            storage.clearWorld(world);

            bannedItemsCache.remove(world);
            bannedBlocksCache.remove(world);
            bannedEntitiesCache.remove(world);
            bannedEnchantmentsCache.remove(world);
            allBannedInfoCache.remove(world);
            worldDisplayItemCache.remove(world);
            worldsCache.remove(world);
            recomputeEquipBanFlag();
        } finally {
            invalidateItemIndex();
        }
    }


    //清空所有数据和缓存
    public void clearAll() {
        // Storage is emptied before the caches, so a reload afterwards would also find nothing.
        storage.clearAll();
        clearAllCache();
    }



    //设置世界展示物品
    public void setWorldDisplayItem(String world, ItemStack item) {
        // The item must be non-null, since ConcurrentHashMap rejects null values. The given
        // reference itself is cached.
        storage.setWorldDisplayItem(world, item);
        worldDisplayItemCache.put(world, item);
    }

    //获取世界展示物品
    public ItemStack getWorldDisplayItem(String world) {
        return worldDisplayItemCache.get(world);
    }

    //获取禁令标识
    public String getFlags(String serialNumber) {
        // Not cached. Every call goes to storage.
        return storage.getFlags(serialNumber);
    }

    //是否存在同标识的其它禁令
    public boolean hasFlag(String serialNumber) {
        // Checks whether any other ban, in any world and any category, has exactly the same flags.
        // It does one storage lookup per ban, and a serial without flags always gives false.
        String flags = getFlags(serialNumber);
        if (flags == null) return false;
        for (String world : worldsCache) {
            for (String otherSerial : getBannedItems(world)) {
                if (!otherSerial.equals(serialNumber) && flags.equals(getFlags(otherSerial))) return true;
            }
            for (String otherSerial : getBannedBlocks(world)) {
                if (!otherSerial.equals(serialNumber) && flags.equals(getFlags(otherSerial))) return true;
            }
            for (String otherSerial : getBannedEntities(world)) {
                if (!otherSerial.equals(serialNumber) && flags.equals(getFlags(otherSerial))) return true;
            }
            for (String otherSerial : getBannedEnchantments(world)) {
                if (!otherSerial.equals(serialNumber) && flags.equals(getFlags(otherSerial))) return true;
            }
        }
        return false;
    }

    //检查并移除空的世界缓存
    private void checkAndRemoveWorld(String world) {
        // The getBanned* methods return empty lists for missing keys, so the world is dropped only
        // when none of the four categories still has a ban there. Its info map is left in place.
        if (getBannedItems(world).isEmpty() && 
            getBannedBlocks(world).isEmpty() && 
            getBannedEntities(world).isEmpty() &&
            getBannedEnchantments(world).isEmpty()) {
            worldsCache.remove(world);
        }
    }

    //添加封禁方块（直接传入ID和数据）
    public void addBannedBlockDirect(String world, String serialNumber, String id, byte data, int distinguish, boolean clear, String mode, String reason) {
        try {
            // Without a tile entity, no TileID or SubTileName is recorded, so this ban always
            // matches by type and data.
            storage.addBannedBlockDirect(world, serialNumber, id, data, distinguish, clear, mode, reason);

            worldsCache.add(world);

            bannedBlocksCache.computeIfAbsent(world, k -> ConcurrentHashMap.newKeySet()).add(serialNumber);

            Map<String, Object> info = new HashMap<>();
            info.put("Type", "Block");
            info.put("ID", id);
            info.put("Data", (int) data);
            info.put("Distinguish", distinguish);
            info.put("Clear", clear);
            info.put("Mode", mode);
            info.put("Reason", reason);
            allBannedInfoCache.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(serialNumber, info);
        } finally {
            invalidateItemIndex();
        }
    }

    //添加封禁实体（直接传入类型）
    public void addBannedEntityDirect(String world, String serialNumber, String entityType, int distinguish, String reason) {
        try {
            // No Name or Species is stored, so under Distinguish 1 or 2 this ban matches every
            // entity of the type.
            storage.addBannedEntityDirect(world, serialNumber, entityType, distinguish, reason);

            worldsCache.add(world);

            bannedEntitiesCache.computeIfAbsent(world, k -> ConcurrentHashMap.newKeySet()).add(serialNumber);

            Map<String, Object> info = new HashMap<>();
            info.put("Type", "Entity");
            info.put("EntityType", entityType);
            info.put("Distinguish", distinguish);
            info.put("Reason", reason);
            allBannedInfoCache.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(serialNumber, info);
        } finally {
            invalidateItemIndex();
        }
    }

    
    //获取底层存储
    public DataStorage getStorage() {
        return storage;
    }


    //安全获取整数值
    private int getIntSafe(Map<String, Object> map, String key, int defaultValue) {
        // Accepts any Number, for example a Long 2 read as 2. A String "2" or a missing value
        // gives the default.
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }


    //匹配等级范围
    private boolean matchLevel(int level, String levelStr) {
        // A null or empty level matches every level.
        if (levelStr == null || levelStr.isEmpty()) return true;

        try {
            // Two-character prefixes are tested before one-character ones. Otherwise ">=3" would
            // be read as ">" followed by "=3", fail to parse, and fall through to true.
            if (levelStr.startsWith(">=")) {
                return level >= Integer.parseInt(levelStr.substring(2));
            } else if (levelStr.startsWith("<=")) {
                return level <= Integer.parseInt(levelStr.substring(2));
            } else if (levelStr.startsWith(">")) {
                return level > Integer.parseInt(levelStr.substring(1));
            } else if (levelStr.startsWith("<")) {
                return level < Integer.parseInt(levelStr.substring(1));
            } else if (levelStr.startsWith("=")) {
                return level == Integer.parseInt(levelStr.substring(1));
            } else {
                return level == Integer.parseInt(levelStr);
            }
        } catch (NumberFormatException e) {
            // Text that does not parse as a number, such as "abc", matches every level.
            return true;
        }
    }

    //去掉颜色代码和插件前缀
    private static String plainLog(String message) {
        String plain = org.bukkit.ChatColor.stripColor(message);
        // After stripColor, removes the leading "[BanIt] " prefix, which is exactly 8 characters
        // long.
        return plain.startsWith("[BanIt] ") ? plain.substring(8) : plain;
    }
}
