/*
 * Decides for each wear slot whether a ban's mode covers that slot, and enforces it. Each of the
 * four armor slots, and on versions that have one the off hand, is matched against bans in the
 * player's world and then in the overall world. The first ban whose mode covers the slot empties
 * it: the item is destroyed when the ban has Clear set, otherwise a copy is dropped at the
 * player's feet, and the player is told the reason. If any slot was emptied, the inventory is
 * resent once at the end. The same mode tables also decide whether an armor dispense is blocked.
 */
package com.caldato.banit.utils;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.config.LanguageManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.realizationpart.server.Version;

/**
 * Enforces item bans on the armor slots and the off hand.
 *
 * <p>Modes {@code helmet / chest / legs / boots / armor / equip} ban armor slots;
 * mode {@code o} bans the off hand.
 */
public final class ArmorBanHelper {

    private ArmorBanHelper() {}

    /** Wear slot enumeration, covering the complete range from head to offhand. */
    public enum Slot {
        HEAD,
        CHEST,
        LEGS,
        FEET,
        OFF_HAND
    }

    /** Whether the mode bans any armor slot or the off hand (the {@code o} mode included). */
    public static boolean isEquipMode(String mode) {
        if (mode == null) return false;
        switch (mode) {
            case "helmet":
            case "chest":
            case "legs":
            case "boots":
            case "armor":
            case "equip":
            case "o":
                return true;
            default:
                return false;
        }
    }

    /** Whether the mode bans an armor slot (the off-hand mode {@code o} excluded). */
    public static boolean isArmorMode(String mode) {
        if (mode == null) return false;
        switch (mode) {
            case "helmet":
            case "chest":
            case "legs":
            case "boots":
            case "armor":
            case "equip":
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the mode applies to the specified slot.
     *
     * @param mode ban mode ({@code helmet / chest / legs / boots / armor / equip / o})
     * @param slot Target slot
     */
    public static boolean modeAppliesToSlot(String mode, Slot slot) {
        if (mode == null || slot == null) return false;
        // Mode "armor" covers the four armor slots but not the off hand, while "equip" covers all
        // five. Example: "armor" with OFF_HAND returns false, "equip" with OFF_HAND returns true,
        // and "chest" with HEAD returns false.
        switch (slot) {
            case HEAD:
                return mode.equals("helmet") || mode.equals("armor") || mode.equals("equip");
            case CHEST:
                return mode.equals("chest") || mode.equals("armor") || mode.equals("equip");
            case LEGS:
                return mode.equals("legs") || mode.equals("armor") || mode.equals("equip");
            case FEET:
                return mode.equals("boots") || mode.equals("armor") || mode.equals("equip");
            case OFF_HAND:
                return mode.equals("o") || mode.equals("equip");
            default:
                return false;
        }
    }

    /**
     * Removes banned items from the player's armor slots and off hand.
     * Called by {@link com.caldato.banit.task.CheckArmorTask CheckArmorTask} on a timer.
     */
    public static void enforceArmorBan(Player player) {
        if (player == null || !player.isOnline()) return;
        DataManager dataManager = Banit.getDataManager();
        // When hasEquipBan is false, no slot is read.
        if (dataManager == null || !dataManager.hasEquipBan()) return;
        if (player.hasPermission("bi.op")) return;
        ConfigManager configManager = Banit.getConfigManager();
        String playerWorld = player.getWorld().getName();
        // For every slot, the overall world key is checked after the player's own world.
        String overAll = configManager.getOverAll();
        PlayerInventory inv = player.getInventory();
        boolean changed = false;
        // The code uses |= rather than || so every slot is still checked and emptied after an
        // earlier slot has changed.
        changed |= checkAndHandleSlot(player, inv, Slot.HEAD, playerWorld, overAll);
        changed |= checkAndHandleSlot(player, inv, Slot.CHEST, playerWorld, overAll);
        changed |= checkAndHandleSlot(player, inv, Slot.LEGS, playerWorld, overAll);
        changed |= checkAndHandleSlot(player, inv, Slot.FEET, playerWorld, overAll);
        // The off hand is only read on versions not reported as LOW.
        if (!Version.getType().isLOW()) {
            changed |= checkAndHandleSlot(player, inv, Slot.OFF_HAND, playerWorld, overAll);
        }
        if (changed) {
            // A single resend after all slots are handled makes the client show the emptied slots.
            player.updateInventory();
        }
    }

    /**
     * Checks a single slot against the bans of the player's world and the overall world.
     * Only the first matching ban is handled, so the player gets one message per slot.
     *
     * @return {@code true} if the slot was emptied
     */
    private static boolean checkAndHandleSlot(Player player, PlayerInventory inv, Slot slot, String playerWorld, String overAll) {
        ItemStack item = getSlotItem(inv, slot);
        if (IItem.isEmpty(item)) return false;
        DataManager dataManager = Banit.getDataManager();
        LanguageManager languageManager = Banit.getLanguageManager();
        // The player's world is tried first, and a ban there whose mode does not cover this slot
        // does not stop the overall-world lookup. Example: the item is banned in the player's
        // world with mode "o" and in the overall world with "armor"; for CHEST the first ban is
        // skipped and the second empties the slot.
        for (String w : new String[]{playerWorld, overAll}) {
            String sn = dataManager.isBannedItemStack(player, w, item);
            if (sn == null) continue;
            String mode = dataManager.getBannedItemMode(w, sn);
            if (!modeAppliesToSlot(mode, slot)) continue;
            boolean clear = dataManager.isBannedItemClear(w, sn);
            String reason = dataManager.getBannedItemReason(w, sn);
            // The item is cloned before the slot is cleared, so a copy is still on hand to drop.
            ItemStack dropClone = item.clone();
            setSlotItem(inv, slot, null);
            // With Clear set, the item is destroyed and never dropped.
            if (clear) {
                player.sendMessage(languageManager.getMessage("message.item-clear", "reason", reason));
            } else {
                player.getWorld().dropItemNaturally(player.getLocation(), dropClone);
                if (slot == Slot.OFF_HAND) {
                    player.sendMessage(languageManager.getMessage("message.item-no-off", "reason", reason));
                } else {
                    player.sendMessage(languageManager.getMessage("message.item-no-wear", "reason", reason));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Whether an armor-mode ban ({@code helmet / chest / legs / boots / armor / equip}) in the player's
     * world or the overall world applies to the item.
     */
    public static boolean shouldBlockArmorDispense(Player player, ItemStack item) {
        // Any of these returns false, so nothing is blocked: no player or an empty item, no equip
        // ban in the data, or the bi.op permission.
        if (player == null || IItem.isEmpty(item)) return false;
        DataManager dataManager = Banit.getDataManager();
        if (dataManager == null || !dataManager.hasEquipBan()) return false;
        if (player.hasPermission("bi.op")) return false;
        ConfigManager configManager = Banit.getConfigManager();
        String[] worlds = new String[]{player.getWorld().getName(), configManager.getOverAll()};
        for (String w : worlds) {
            String sn = dataManager.isBannedItemStack(player, w, item);
            if (sn == null) continue;
            String mode = dataManager.getBannedItemMode(w, sn);
            // isArmorMode excludes "o", so an off-hand-only ban never blocks a dispense; the first
            // world whose ban has an armor mode decides.
            if (isArmorMode(mode)) return true;
        }
        return false;
    }

    /**
     * Maps each Slot to the matching PlayerInventory getter; OFF_HAND uses the off-hand getter,
     * which is why enforceArmorBan only passes it on versions not reported as LOW.
     */
    private static ItemStack getSlotItem(PlayerInventory inv, Slot slot) {
        switch (slot) {
            case HEAD: return inv.getHelmet();
            case CHEST: return inv.getChestplate();
            case LEGS: return inv.getLeggings();
            case FEET: return inv.getBoots();
            case OFF_HAND: return inv.getItemInOffHand();
            default: return null;
        }
    }

    /**
     * Passing null empties the slot, which is how checkAndHandleSlot removes a banned item.
     */
    private static void setSlotItem(PlayerInventory inv, Slot slot, ItemStack item) {
        switch (slot) {
            case HEAD: inv.setHelmet(item); break;
            case CHEST: inv.setChestplate(item); break;
            case LEGS: inv.setLeggings(item); break;
            case FEET: inv.setBoots(item); break;
            case OFF_HAND: inv.setItemInOffHand(item); break;
            default: break;
        }
    }

}
