/* Stand-in for the Bukkit API's Ageable: a mob that is a baby or an adult. */
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    boolean isAdult();

    void setBaby();
}
