/*
 * Reads an item's enchantments while tolerating an IllegalArgumentException from getEnchantments.
 * Both public methods catch that exception and retry once on a repaired copy built by dedupe.
 * dedupe works on a clone and edits its NBT enchantment list, keeping one entry per id with the
 * highest level. It returns the rebuilt item, or null if anything fails.
 */
package com.caldato.banit.utils;

import de.tr7zw.nbtapi.NBTCompoundList;
import de.tr7zw.nbtapi.NBTItem;
import de.tr7zw.nbtapi.NBTListCompound;
import de.tr7zw.nbtapi.NBTType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Reads enchantments from items, falling back to a copy with duplicate
 * enchantment entries removed when the server rejects the original.
 */
public final class EnchantRead {
    private EnchantRead() {}
    /**
     * Returns the item itself, or its repaired copy, only when at least one enchantment can be
     * read. Null covers both "no enchantments" and "still unreadable after repair".
     */
    public static ItemStack withEnchantments(ItemStack item) {
        try {
            return item.getEnchantments().isEmpty() ? null : item;
        } catch (IllegalArgumentException ignored) {
            ItemStack clean = dedupe(item);
            if (clean == null) return null;
            try { return clean.getEnchantments().isEmpty() ? null : clean; }
            catch (IllegalArgumentException stillBroken) { return null; }
        }
    }
    /**
     * Never returns null. When the item cannot be read even after repair, an empty map stands in.
     */
    public static Map<Enchantment, Integer> enchantments(ItemStack item) {
        try {
            return item.getEnchantments();
        } catch (IllegalArgumentException ignored) {
            ItemStack clean = dedupe(item);
            if (clean == null) return Collections.emptyMap();
            try { return clean.getEnchantments(); }
            catch (IllegalArgumentException stillBroken) { return Collections.emptyMap(); }
        }
    }
    private static ItemStack dedupe(ItemStack item) {
        try {
            NBTItem nbt = new NBTItem(item.clone());
            // The "Enchantments" key is checked before the legacy "ench" key. If neither exists
            // there is nothing to repair, and null tells callers to give up.
            String key = nbt.hasKey("Enchantments") ? "Enchantments" : nbt.hasKey("ench") ? "ench" : null;
            if (key == null) return null;
            NBTCompoundList list = nbt.getCompoundList(key);
            Map<String, Integer> bestIndex = new HashMap<>();
            Map<String, Integer> bestLevel = new HashMap<>();
            // Removals are only marked during the scan so that list indexes stay stable while it
            // runs.
            boolean[] drop = new boolean[list.size()];
            // Keep only the highest-level entry per enchantment id
            for (int i = 0; i < list.size(); i++) {
                NBTListCompound entry = list.get(i);
                String id = entry.getType("id") == NBTType.NBTTagString
                        ? entry.getString("id") : String.valueOf(entry.getShort("id"));
                // Bare names get a namespace so that "sharpness" and "minecraft:sharpness" merge
                // into one key. Numeric ids such as "16" are left as they are.
                if (id.indexOf(':') < 0 && !id.matches("-?\\d+")) id = "minecraft:" + id;
                Integer lvl = entry.getInteger("lvl");
                // An entry with no readable level counts as level 0.
                int level = lvl == null ? 0 : lvl;
                Integer prev = bestLevel.get(id);
                if (prev == null) {
                    bestIndex.put(id, i);
                    bestLevel.put(id, level);
                } else if (level > prev) {
                    drop[bestIndex.get(id)] = true;
                    bestIndex.put(id, i);
                    bestLevel.put(id, level);
                } else {
                    drop[i] = true;
                }
            }
            // Removes from the back so that each removal does not shift the indexes still waiting
            // to be removed.
            for (int i = drop.length - 1; i >= 0; i--) if (drop[i]) list.remove(i);
            return nbt.getItem();
        } catch (Exception e) {
            return null;
        }
    }
}
