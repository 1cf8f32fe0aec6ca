/*
 * Defines the storage contract for per-world ban rules: blacklisted items with command, attack
 * speed, cooldown, clear flag, reason, message, bypass permission, attribute and flags;
 * placement-capped blocks and entities; and enchantments with a maximum level. Each rule is keyed
 * by world plus a compound string (material:data, entityType:quantity or
 * enchantmentName:maxLevel), and the matching remove call takes that same string back. The
 * isBanned lookups return a String rather than a boolean. The list, info and clear methods work on
 * one world, while clearAll wipes everything. The Direct add methods take raw fields, so records
 * can be stored without a live Block or Entity.
 */
package com.caldato.banit.storage;

import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 数据存储接口
 */
public interface DataStorage {

    /**
     * 初始化存储
     */
    void initialize();

    /**
     * 关闭存储
     */
    void shutdown();

    // ==================== BlackList 操作 ====================

    /**
     * 添加黑名单物品
     */
    void addBannedItem(String world, String materialNameQuantity, ItemStack itemStack,
            String removeCommand, short attackSpeed, int cooldownSeconds,
            boolean clearItemOnMatch, String banReason, String message,
            String bypassPermission, String attribute, String flags);

    /**
     * 删除黑名单物品
     */
    void removeBannedItem(String world, String materialNameQuantity);

    /**
     * 检查物品是否被禁止
     */
    String isBannedItemStack(Player player, String world, ItemStack itemStack, boolean ignoreMeta);

    /**
     * 检查物品是否被禁止（ignoreMeta 为 false）
     */
    default String isBannedItemStack(Player player, String world, ItemStack itemStack) {
        // Forwards to the four-argument check with ignoreMeta set to false. Implementations
        // therefore supply only one matching routine, and callers who leave out the flag get
        // matching that takes item meta into account.
        return isBannedItemStack(player, world, itemStack, false);
    }

    /**
     * 检查物品是否需要清除
     */
    boolean isBannedItemClear(String world, String materialNameQuantity);

    /**
     * 获取物品的操作模式
     */
    String getBannedItemMode(String world, String materialNameQuantity);

    /**
     * 获取物品的封禁原因
     */
    String getBannedItemReason(String world, String materialNameQuantity);

    // ==================== DenyPlacement 操作 ====================

    /**
     * 添加禁放方块
     * 
     * @param world             世界名
     * @param materialNameQuantity material:data 格式
     * @param block             方块
     * @param placementCap      放置上限
     * @param clearOnKeepInv    是否背包清除
     * @param permission        豁免权限
     * @param banReason         封禁原因
     */
    void addBannedBlock(String world, String materialNameQuantity, Block block,
            int placementCap, boolean clearOnKeepInv, String permission, String banReason);

    /**
     * 删除禁放方块
     */
    void removeBannedBlock(String world, String materialNameQuantity);

    /**
     * 检查方块是否被禁放
     */
    String isBannedBlock(String world, Block block);

    // ==================== DenyEntity 操作 ====================

    /**
     * 添加禁放实体
     * 
     * @param world             世界名
     * @param entityTypeQuantity entityType:quantity 格式
     * @param entityType         实体类型
     * @param placementCap       放置上限
     */
    void addBannedEntity(String world, String entityTypeQuantity, Entity entityType,
            int placementCap, String permission);

    /**
     * 删除禁放实体
     */
    void removeBannedEntity(String world, String entityTypeQuantity);

    /**
     * 检查实体是否被禁放
     */
    String isBannedEntity(String world, Entity entity);

    // ==================== DenyEnchantment 操作 ====================

    /**
     * 添加禁放附魔
     * 
     * @param world             世界名
     * @param enchantmentNameLevel enchantmentName:maxLevel 格式
     * @param enchantmentName      附魔名称
     * @param clearOnKeepInv    是否背包清除
     * @param permission        豁免权限
     * @param banReason         封禁原因
     */
    void addBannedEnchantment(String world, String enchantmentNameLevel,
            String enchantmentName, boolean clearOnKeepInv, String permission, String banReason,
            String message);

    /**
     * 删除禁放附魔
     */
    void removeBannedEnchantment(String world, String enchantmentNameLevel);

    /**
     * 检查附魔是否被禁止
     */
    String isBannedEnchantment(Player player, String world, ItemStack itemStack);

    // ==================== 通用查询 ====================

    /**
     * 获取已封禁的世界列表
     */
    List<String> getBannedWorlds();

    /**
     * 获取世界中的黑名单物品列表
     */
    List<String> getBannedItems(String world);

    /**
     * 获取世界中的禁放方块列表
     */
    List<String> getBannedBlocks(String world);

    /**
     * 获取世界中的禁放实体列表
     */
    List<String> getBannedEntities(String world);

    /**
     * 获取世界中的禁放附魔列表
     */
    List<String> getBannedEnchantments(String world);

    /**
     * 清空世界数据
     */
    void clearWorld(String world);

    /**
     * 获取所有封禁信息
     */
    Map<String, Map<String, Object>> getAllBannedInfo(String world);

    /**
     * 设置世界显示物品
     */
    void setWorldDisplayItem(String world, ItemStack itemStack);

    /**
     * 获取世界显示物品
     */
    ItemStack getWorldDisplayItem(String world);

    /**
     * 清空所有数据
     */
    void clearAll();

    /**
     * 获取世界的 FLAGS 字段
     */
    String getFlags(String world);

    /**
     * 直接添加禁放方块记录（不需要 Block 对象）
     */
    void addBannedBlockDirect(String world, String materialNameQuantity, String color,
            byte data, int placementCap, boolean clearOnKeepInv, String permission, String banReason);

    /**
     * 直接添加禁放实体记录（不需要 Entity 对象）
     */
    void addBannedEntityDirect(String world, String entityTypeQuantity, String entityType,
            int placementCap, String banReason);
}
