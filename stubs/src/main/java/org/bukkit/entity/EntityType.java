/*
 * Stand-in for the Bukkit API's EntityType: the entity kinds BanIt, its tests and the stand-in
 * server use; looked up with the enum's valueOf.
 */
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, CHICKEN, VILLAGER, HORSE, WOLF, ARMOR_STAND,
    DROPPED_ITEM, PLAYER
}
