/*
 * Cancels a dispenser putting armor onto a player when equip bans exist and
 * ArmorBanHelper.shouldBlockArmorDispense says the item must be blocked. isSupported lets the
 * caller check whether the server API has this event before registering the listener.
 */
package com.caldato.banit.listenevent;

import com.caldato.banit.Banit;
import com.caldato.banit.utils.ArmorBanHelper;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseArmorEvent;

public class ArmorDispenseListener implements Listener {

    /**
     * Probes by reflection, so a missing event class yields false instead of a linkage error.
     */
    public static boolean isSupported() {
        try {
            Class.forName("org.bukkit.event.block.BlockDispenseArmorEvent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // 盔甲发射器事件
    @EventHandler(ignoreCancelled = true)
    public void onBlockDispenseArmor(BlockDispenseArmorEvent evt) {
        if (!Banit.getDataManager().hasEquipBan()) {
            return;
        }
        if (!(evt.getTargetEntity() instanceof org.bukkit.entity.Player)) {
            return;
        }
        Player p = (Player) evt.getTargetEntity();
        if (ArmorBanHelper.shouldBlockArmorDispense(p, evt.getItem())) {
            evt.setCancelled(true);
        }
    }
}
