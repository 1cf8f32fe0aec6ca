/*
 * Stand-in for the Bukkit API's Enchantment: a class of constants under their legacy field names
 * (DAMAGE_ALL, DURABILITY, ...) each carrying its modern key ("minecraft:sharpness"), with the
 * name and key look-ups.
 */
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public class Enchantment {

    private static final List<Enchantment> VALUES = new ArrayList<>();

    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Enchantment("PROTECTION_ENVIRONMENTAL", "protection", 4);
    public static final Enchantment PROTECTION_FIRE = new Enchantment("PROTECTION_FIRE", "fire_protection", 4);
    public static final Enchantment PROTECTION_FALL = new Enchantment("PROTECTION_FALL", "feather_falling", 4);
    public static final Enchantment PROTECTION_EXPLOSIONS = new Enchantment("PROTECTION_EXPLOSIONS", "blast_protection", 4);
    public static final Enchantment PROTECTION_PROJECTILE = new Enchantment("PROTECTION_PROJECTILE", "projectile_protection", 4);
    public static final Enchantment THORNS = new Enchantment("THORNS", "thorns", 3);
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL", "sharpness", 5);
    public static final Enchantment DAMAGE_UNDEAD = new Enchantment("DAMAGE_UNDEAD", "smite", 5);
    public static final Enchantment DAMAGE_ARTHROPODS = new Enchantment("DAMAGE_ARTHROPODS", "bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = new Enchantment("KNOCKBACK", "knockback", 2);
    public static final Enchantment FIRE_ASPECT = new Enchantment("FIRE_ASPECT", "fire_aspect", 2);
    public static final Enchantment LOOT_BONUS_MOBS = new Enchantment("LOOT_BONUS_MOBS", "looting", 3);
    public static final Enchantment DIG_SPEED = new Enchantment("DIG_SPEED", "efficiency", 5);
    public static final Enchantment SILK_TOUCH = new Enchantment("SILK_TOUCH", "silk_touch", 1);
    public static final Enchantment DURABILITY = new Enchantment("DURABILITY", "unbreaking", 3);
    public static final Enchantment LOOT_BONUS_BLOCKS = new Enchantment("LOOT_BONUS_BLOCKS", "fortune", 3);
    public static final Enchantment ARROW_DAMAGE = new Enchantment("ARROW_DAMAGE", "power", 5);
    public static final Enchantment ARROW_KNOCKBACK = new Enchantment("ARROW_KNOCKBACK", "punch", 2);
    public static final Enchantment ARROW_FIRE = new Enchantment("ARROW_FIRE", "flame", 1);
    public static final Enchantment ARROW_INFINITE = new Enchantment("ARROW_INFINITE", "infinity", 1);
    public static final Enchantment MENDING = new Enchantment("MENDING", "mending", 1);

    private final String name;
    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String name, String key, int maxLevel) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        VALUES.add(this);
    }

    /** The legacy name, e.g. "DAMAGE_ALL". */
    public String getName() {
        return name;
    }

    /** The modern key, e.g. minecraft:sharpness. */
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Gives only the 21 constants declared here, in declaration order, while Bukkit's values()
     * also lists the others, such as respiration, aqua affinity and lure.
     */
    public static Enchantment[] values() {
        return VALUES.toArray(new Enchantment[0]);
    }

    /** The enchantment with exactly this legacy name, or null. */
    public static Enchantment getByName(String name) {
        for (Enchantment e : VALUES) {
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment e : VALUES) {
            if (e.key.equals(key)) return e;
        }
        return null;
    }
}
