/*
 * Defines the storage contract for per-world ban rules: banned items with id, durability,
 * distinguish mode, clear flag, use mode, reason and an optional NBT key/value or fuzzy NBT;
 * banned blocks and entities with a distinguish mode; and enchantments with a level condition.
 * Each rule is keyed by world plus its serial number, and the matching remove call takes that
 * same serial number back. The isBanned lookups return a String rather than a boolean. The list,
 * info and clear methods work on one world, while clearAll wipes everything. The Direct add
 * methods take raw fields, so records can be stored without a live Block or Entity.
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
    void addBannedItem(String world, String serialNumber, ItemStack item,
            String id, short durability, int distinguish,
            boolean clear, String mode, String reason,
            String key, String value, String fuzzyNBT);

    /**
     * 删除黑名单物品
     */
    void removeBannedItem(String world, String serialNumber);

    /**
     * 检查物品是否被禁止
     */
    String isBannedItemStack(Player player, String world, ItemStack itemStack, boolean ignorePermission);

    /**
     * 检查物品是否被禁止（ignorePermission 为 false）
     */
    default String isBannedItemStack(Player player, String world, ItemStack itemStack) {
        // Forwards to the four-argument check with ignorePermission set to false. Implementations
        // therefore supply only one matching routine, and callers who leave out the flag get
        // matching that lets the bypass permissions apply.
        return isBannedItemStack(player, world, itemStack, false);
    }

    /**
     * 检查物品是否需要清除
     */
    boolean isBannedItemClear(String world, String serialNumber);

    /**
     * 获取物品的操作模式
     */
    String getBannedItemMode(String world, String serialNumber);

    /**
     * 获取物品的封禁原因
     */
    String getBannedItemReason(String world, String serialNumber);

    // ==================== DenyPlacement 操作 ====================

    /**
     * 添加禁放方块
     * 
     * @param world             世界名
     * @param serialNumber      序列号
     * @param block             方块
     * @param distinguish       区分模式
     * @param clear             是否清除
     * @param mode              操作模式
     * @param reason            封禁原因
     */
    void addBannedBlock(String world, String serialNumber, Block block,
            int distinguish, boolean clear, String mode, String reason);

    /**
     * 删除禁放方块
     */
    void removeBannedBlock(String world, String serialNumber);

    /**
     * 检查方块是否被禁放
     */
    String isBannedBlock(String world, Block block);

    // ==================== DenyEntity 操作 ====================

    /**
     * 添加禁放实体
     * 
     * @param world             世界名
     * @param serialNumber      序列号
     * @param entity            实体
     * @param distinguish       区分模式
     */
    void addBannedEntity(String world, String serialNumber, Entity entity,
            int distinguish, String reason);

    /**
     * 删除禁放实体
     */
    void removeBannedEntity(String world, String serialNumber);

    /**
     * 检查实体是否被禁放
     */
    String isBannedEntity(String world, Entity entity);

    // ==================== DenyEnchantment 操作 ====================

    /**
     * 添加禁放附魔
     * 
     * @param world             世界名
     * @param serialNumber      序列号
     * @param enchName          附魔名称
     * @param clear             是否清除
     * @param mode              操作模式
     * @param level             等级条件
     * @param reason            封禁原因
     */
    void addBannedEnchantment(String world, String serialNumber,
            String enchName, boolean clear, String mode, String level,
            String reason);

    /**
     * 删除禁放附魔
     */
    void removeBannedEnchantment(String world, String serialNumber);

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
     * 获取序列号对应规则的 FLAGS 字段
     */
    String getFlags(String serialNumber);

    /**
     * 直接添加禁放方块记录（不需要 Block 对象）
     */
    void addBannedBlockDirect(String world, String serialNumber, String id,
            byte data, int distinguish, boolean clear, String mode, String reason);

    /**
     * 直接添加禁放实体记录（不需要 Entity 对象）
     */
    void addBannedEntityDirect(String world, String serialNumber, String entityType,
            int distinguish, String reason);
}
