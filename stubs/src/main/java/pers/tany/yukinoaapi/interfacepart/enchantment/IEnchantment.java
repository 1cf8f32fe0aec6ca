/* Stand-in for YukinoaAPI's IEnchantment: an enchantment's display name, from its key ("fire_aspect" -> "Fire Aspect"). */
package pers.tany.yukinoaapi.interfacepart.enchantment;

import org.bukkit.enchantments.Enchantment;

public interface IEnchantment {
    static String getName(Enchantment enchantment) {
        StringBuilder sb = new StringBuilder();
        for (String word : enchantment.getKey().getKey().split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
