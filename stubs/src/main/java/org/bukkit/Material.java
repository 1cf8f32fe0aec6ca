/*
 * Stand-in for the Bukkit API's Material: the item and block types BanIt, its tests and the other
 * stand-ins use (modern, non-legacy names), with name look-up, block/air flags and stack sizes.
 */
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    AIR(true), STONE(true), DIRT(true), GRASS_BLOCK(true), COBBLESTONE(true), OAK_PLANKS(true),
    OAK_LOG(true), SAND(true), GLASS(true), GLASS_PANE(true), BLACK_STAINED_GLASS_PANE(true),
    GRAY_STAINED_GLASS_PANE(true), WHITE_WOOL(true), RED_WOOL(true), TNT(true), BEDROCK(true),
    OBSIDIAN(true), CHEST(true), SPAWNER(true), CRAFTING_TABLE(true), FURNACE(true), DISPENSER(true),
    BARRIER(true), CARVED_PUMPKIN(true), OAK_SIGN(true, 16), PLAYER_HEAD(true), HOPPER(true),
    DIAMOND, IRON_INGOT, GOLD_INGOT, STICK, PAPER, BOOK, ENCHANTED_BOOK(1), NAME_TAG, ARROW, BOW(1),
    SHIELD(1), ELYTRA(1), APPLE, GOLDEN_APPLE, BREAD, COMPASS, CLOCK, MAP, FILLED_MAP, ENDER_PEARL(16),
    FLINT_AND_STEEL(1), BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1), DIAMOND_SWORD(1), IRON_SWORD(1),
    WOODEN_SWORD(1), DIAMOND_PICKAXE(1), IRON_PICKAXE(1), DIAMOND_AXE(1), LEATHER_HELMET(1),
    LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1), IRON_HELMET(1), IRON_CHESTPLATE(1),
    IRON_LEGGINGS(1), IRON_BOOTS(1), DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1),
    DIAMOND_BOOTS(1), ZOMBIE_SPAWN_EGG, PIG_SPAWN_EGG, COW_SPAWN_EGG, WRITABLE_BOOK(1),
    WRITTEN_BOOK(16), EMERALD, NETHER_STAR, FIREWORK_ROCKET, EGG(16);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    private final boolean block;
    private final int maxStackSize;

    Material() {
        this(false, 64);
    }

    Material(int maxStackSize) {
        this(false, maxStackSize);
    }

    Material(boolean block) {
        this(block, 64);
    }

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    /**
     * Looks a material up by name: case-insensitive, an optional "minecraft:" prefix, spaces and
     * dashes read as underscores. Null when no material has that name.
     */
    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        key = key.replaceAll("[\\s-]+", "_");
        return BY_NAME.get(key);
    }

    /** No legacy (pre-1.13) constants exist here. */
    public boolean isLegacy() {
        return false;
    }

    /** Whether the material can be placed as a block (AIR counts, as in Bukkit). */
    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** How many of this item fit in one stack: 1, 16 or 64. */
    public int getMaxStackSize() {
        return maxStackSize;
    }
}
