/*
 * Looks up bans with a fixed fallback: every check first asks DataManager about the given world,
 * and only on a miss asks again with the overall world name from ConfigManager. Item checks can
 * return a BanMatch that carries the world key that actually held the ban, so callers can read
 * that record's Clear flag, mode and reason from the right world. The remaining static methods
 * pass straight through to DataManager, and cantUse drops a banned item and moves the player's
 * held slot off it.
 */
package com.caldato.banit.utils;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.config.DataManager;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * All methods are static and fetch DataManager and ConfigManager through Banit on every call, so
 * they use whatever managers Banit returns at that moment.
 */
public class BanInfo {

    /**
     * Determine whether the item is banned for the given player in the specified world or the overall world.
     *
     * @param player player to check the banning judgment
     * @param world The name of the world.
     * @param itemStack item to determine the banning
     * @return the serial number of the ban, or null if the item is not banned.
     */
    public static String isBannedItemStack(Player player, String world, ItemStack itemStack) {
        // Drops the world key from the match and keeps only the serial number.
        BanMatch match = matchBannedItemStack(player, world, itemStack);
        return match == null ? null : match.getSerialNumber();
    }

    /** Same as {@link #isBannedItemStack(Player, String, ItemStack)}, but also returns the real world key hit in the ban data. */
    public static BanMatch matchBannedItemStack(Player player, String world, ItemStack itemStack) {
        DataManager dataManager = Banit.getDataManager();
        ConfigManager configManager = Banit.getConfigManager();
        // A hit in the given world wins, even if the overall world also bans the item.
        String serialNumber = dataManager.isBannedItemStack(player, world, itemStack);
        if (serialNumber != null) return new BanMatch(serialNumber, world);
        String overallWorld = configManager.getOverAll();
        serialNumber = dataManager.isBannedItemStack(player, overallWorld, itemStack);
        // Example: an item banned only under the overall world key yields BanMatch(serial, overall
        // key), and an item banned nowhere yields null.
        return serialNumber == null ? null : new BanMatch(serialNumber, overallWorld);
    }

    /**
     * Determine whether the block is banned in the specified world or the overall world.
     *
     * @param world The name of the world.
     * @param block the block to check
     * @return the serial number of the ban, or null if the block is not banned.
     */
    public static String isBannedBlock(String world, Block block) {
        DataManager dataManager = Banit.getDataManager();
        ConfigManager configManager = Banit.getConfigManager();
        // Same fallback as for items: the given world first, then the overall world, whose answer
        // is returned as is, null included.
        String serialNumber = dataManager.isBannedBlock(world, block);
        if (serialNumber != null) return serialNumber;
        String overallWorld = configManager.getOverAll();
        return dataManager.isBannedBlock(overallWorld, block);
    }

    /**
     * Determine whether the entity is banned in the specified world or the overall world.
     *
     * @param world The name of the world.
     * @param entity the entity to check
     * @return the serial number of the ban, or null if the entity is not banned.
     */
    public static String isBannedEntity(String world, Entity entity) {
        DataManager dataManager = Banit.getDataManager();
        ConfigManager configManager = Banit.getConfigManager();
        // The overall world's answer is returned unchanged, so null means neither world bans the
        // entity.
        String serialNumber = dataManager.isBannedEntity(world, entity);
        if (serialNumber != null) return serialNumber;
        String overallWorld = configManager.getOverAll();
        return dataManager.isBannedEntity(overallWorld, entity);
    }

    /**
     * Determine whether an enchantment of the item is banned for the given player in the specified world or the overall world.
     *
     * @param player the player to check
     * @param world the name of the world
     * @param itemStack the item whose enchantments are checked
     * @return the serial number of the ban, or null if no enchantment is banned.
     */
    public static String isBannedEnchantment(Player player, String world, ItemStack itemStack) {
        DataManager dataManager = Banit.getDataManager();
        ConfigManager configManager = Banit.getConfigManager();
        // Enchantment checks also take the player, and follow the same two-step order.
        String serialNumber = dataManager.isBannedEnchantment(player, world, itemStack);
        if (serialNumber != null) return serialNumber;
        String overallWorld = configManager.getOverAll();
        return dataManager.isBannedEnchantment(player, overallWorld, itemStack);
    }

    /**
     * Get the list of worlds with ban data.
     *
     * @return world list
     */
    public static List<String> getBannedWorlds() {
        return Banit.getDataManager().getBannedWorlds();
    }

    /**
     * Clear all banned data of the specified world.
     *
     * @param world The name of the world.
     */
    public static void clearWorld(String world) {
        Banit.getDataManager().clearWorld(world);
    }

    /**
     * Clear all banned data of all worlds.
     */
    public static void clearAll() {
        Banit.getDataManager().clearAll();
    }

    /**
     * Check if the banned item corresponding to the specified serial number has a flag.
     *
     * @param serialNumber serial number
     * @return whether a flag is set
     */
    public static boolean hasFlag(String serialNumber) {
        return Banit.getDataManager().hasFlag(serialNumber);
    }

    /**
     * Gets the flag attached to the banned item corresponding to the specified serial number.
     *
     * @param serialNumber serial number
     * @return The flag to bring, or null;
     */
    public static String getFlags(String serialNumber) {
        return Banit.getDataManager().getFlags(serialNumber);
    }

    /**
     * Drop the item on the ground, remove it from the inventory and switch the held slot to a random hotbar slot
     * (slot 0 if the random slot is the current one).
     *
     * @param player the player holding the item
     * @param itemStack the banned item
     */
    public static void cantUse(Player player, ItemStack itemStack) {
        // The drop comes first; then Inventory.removeItem takes as many equal items as were
        // dropped out of the inventory, so other stacks of the same item stay.
        player.getWorld().dropItem(player.getLocation(), itemStack);
        player.getInventory().removeItem(itemStack);
        // Math.random() * 9, truncated, gives a hotbar slot from 0 to 8. Example: with held slot
        // 4, a roll of 4 switches to slot 0, and a roll of 7 switches to slot 7.
        int slot = (int) (Math.random() * 9);
        player.getInventory().setHeldItemSlot(slot == player.getInventory().getHeldItemSlot() ? 0 : slot);
    }

}
