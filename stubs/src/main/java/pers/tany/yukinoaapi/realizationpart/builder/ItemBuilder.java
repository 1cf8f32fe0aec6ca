/* Stand-in for YukinoaAPI's ItemBuilder: here only the material named at construction. */
package pers.tany.yukinoaapi.realizationpart.builder;

import org.bukkit.Material;

public class ItemBuilder {
    private final Material type;

    /** material: a material name such as "ENCHANTED_BOOK"; null type when none matches. */
    public ItemBuilder(String material) {
        type = Material.matchMaterial(material);
    }

    public Material getType() {
        return type;
    }
}
