/*
 * Stand-in for the Bukkit API's ItemStack: a type, an amount, a durability and one NBT tag
 * compound (a LinkedHashMap in the standin.nbt.Tags value model) that also holds the display name
 * (display.Name), lore (display.Lore) and enchantments (Enchantments, legacy ench) as the game
 * keeps them, so the NBT-API stand-in and this class see the same data.
 */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;
import standin.nbt.Tags;

public class ItemStack {

    /** Pre-1.13 numeric enchantment ids, as found in an old ench list, to their keys. */
    private static final Map<Integer, String> LEGACY_IDS = Map.ofEntries(
            Map.entry(0, "protection"), Map.entry(1, "fire_protection"), Map.entry(2, "feather_falling"),
            Map.entry(3, "blast_protection"), Map.entry(4, "projectile_protection"), Map.entry(7, "thorns"),
            Map.entry(16, "sharpness"), Map.entry(17, "smite"), Map.entry(18, "bane_of_arthropods"),
            Map.entry(19, "knockback"), Map.entry(20, "fire_aspect"), Map.entry(21, "looting"),
            Map.entry(32, "efficiency"), Map.entry(33, "silk_touch"), Map.entry(34, "unbreaking"),
            Map.entry(35, "fortune"), Map.entry(48, "power"), Map.entry(49, "punch"), Map.entry(50, "flame"),
            Map.entry(51, "infinity"), Map.entry(70, "mending"));

    private Material type;
    private int amount;
    private short durability;
    private LinkedHashMap<String, Object> tag;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
        this.durability = damage;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Non-API: the live tag compound, created empty when the item has none. */
    public Map<String, Object> standinTag() {
        if (tag == null) tag = new LinkedHashMap<>();
        return tag;
    }

    /** Non-API: replaces the tag (kept live when it is a LinkedHashMap; null for none). */
    public void standinSetTag(Map<String, Object> tag) {
        this.tag = tag == null ? null : tag instanceof LinkedHashMap<String, Object> l ? l : new LinkedHashMap<>(tag);
    }

    /**
     * The enchantments from the Enchantments list, or from the legacy ench list when there is no
     * Enchantments key. Entries with unknown ids are skipped.
     *
     * @throws IllegalArgumentException when one enchantment appears twice, as the real server does
     */
    public Map<Enchantment, Integer> getEnchantments() {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        for (Object entry : enchantmentList()) {
            if (!(entry instanceof Map<?, ?> compound)) continue;
            Enchantment ench = byId(compound.get("id"));
            if (ench == null) continue;
            int level = compound.get("lvl") instanceof Number n ? n.intValue() : 0;
            if (result.put(ench, level) != null) {
                throw new IllegalArgumentException("Duplicate enchantment " + ench.getKey());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private List<?> enchantmentList() {
        if (tag == null) return List.of();
        Object list = tag.containsKey("Enchantments") ? tag.get("Enchantments") : tag.get("ench");
        return list instanceof List<?> l ? l : List.of();
    }

    /** An enchantment from a String key ("minecraft:sharpness", "sharpness") or a legacy number. */
    private static Enchantment byId(Object id) {
        String key;
        if (id instanceof Number n) {
            key = LEGACY_IDS.get(n.intValue());
        } else if (id instanceof String s) {
            key = s.matches("-?\\d+") ? LEGACY_IDS.get(Integer.parseInt(s)) : s;
        } else {
            key = null;
        }
        if (key == null) return null;
        int colon = key.indexOf(':');
        return Enchantment.getByKey(colon < 0 ? NamespacedKey.minecraft(key)
                : new NamespacedKey(key.substring(0, colon), key.substring(colon + 1)));
    }

    public boolean containsEnchantment(Enchantment ench) {
        return getEnchantments().containsKey(ench);
    }

    /** The level, or 0 when the item does not have the enchantment. */
    public int getEnchantmentLevel(Enchantment ench) {
        return getEnchantments().getOrDefault(ench, 0);
    }

    /** Adds (or replaces) an enchantment within its level range 1..max. */
    public void addEnchantment(Enchantment ench, int level) {
        if (level < 1 || level > ench.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level
                    + ", bounds are 1 to " + ench.getMaxLevel() + ")");
        }
        addUnsafeEnchantment(ench, level);
    }

    /** Adds an enchantment at any level, replacing the same enchantment in the Enchantments list. */
    @SuppressWarnings("unchecked")
    public void addUnsafeEnchantment(Enchantment ench, int level) {
        LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", ench.getKey().toString());
        entry.put("lvl", (short) level);
        Object existing = standinTag().get("Enchantments");
        List<Object> list = existing instanceof List<?> l ? (List<Object>) l : new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Map<?, ?> m && byId(m.get("id")) == ench) {
                list.set(i, entry);
                tag.put("Enchantments", list);
                return;
            }
        }
        list.add(entry);
        tag.put("Enchantments", list);
    }

    /** A copy of the display name and lore, or null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        String name = null;
        List<String> lore = null;
        if (tag != null && tag.get("display") instanceof Map<?, ?> display) {
            if (display.get("Name") instanceof String s) name = s;
            if (display.get("Lore") instanceof List<?> lines) {
                lore = new ArrayList<>();
                for (Object line : lines) lore.add(String.valueOf(line));
            }
        }
        return new StandInItemMeta(name, lore);
    }

    /**
     * Writes the meta's display name and lore into display.Name and display.Lore, removing them
     * (and an emptied display compound) when unset. Null meta clears the whole tag.
     */
    @SuppressWarnings("unchecked")
    public boolean setItemMeta(ItemMeta meta) {
        if (meta == null) {
            tag = null;
            return true;
        }
        Map<String, Object> display = standinTag().get("display") instanceof Map<?, ?> d
                ? (Map<String, Object>) d : new LinkedHashMap<>();
        if (meta.hasDisplayName()) display.put("Name", meta.getDisplayName());
        else display.remove("Name");
        if (meta.hasLore()) display.put("Lore", new ArrayList<Object>(meta.getLore()));
        else display.remove("Lore");
        if (display.isEmpty()) tag.remove("display");
        else tag.put("display", display);
        return true;
    }

    /** Whether the item carries any tag data. */
    public boolean hasItemMeta() {
        return tag != null && !tag.isEmpty();
    }

    /** A copy with a deep copy of the tag. */
    @Override
    @SuppressWarnings("unchecked")
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount, durability);
        copy.tag = tag == null ? null : (LinkedHashMap<String, Object>) Tags.deepCopy(tag);
        return copy;
    }

    /** Same type, durability and tag; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && durability == other.durability && Tags.deepEquals(tagOrEmpty(), other.tagOrEmpty());
    }

    private Map<String, Object> tagOrEmpty() {
        return tag == null ? Map.of() : tag;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (durability & 0xffff);
        return hash * 31 + Tags.deepHash(tagOrEmpty());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + tag : "") + "}";
    }
}
