/*
 * Stand-in for the Bukkit API's EquipmentSlot: the hand or armor slot an action concerns.
 */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
