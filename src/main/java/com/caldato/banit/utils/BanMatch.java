/*
 * Immutable pair returned by BanInfo.matchBannedItemStack. Callers compare both the serial number
 * and the world key to tell whether two matches refer to the same ban record, and use the world
 * key to read that record.
 */
package com.caldato.banit.utils;

/**
 * A banned item match: the ban serial number and the world key that holds the ban record,
 * which may be the overall world instead of the player's world.
 */
public final class BanMatch {

    private final String serialNumber;
    private final String world;

    public BanMatch(String serialNumber, String world) {
        this.serialNumber = serialNumber;
        this.world = world;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getWorld() {
        return world;
    }

    @Override
    public String toString() {
        return "BanMatch{serialNumber=" + serialNumber + ", world=" + world + "}";
    }

}
