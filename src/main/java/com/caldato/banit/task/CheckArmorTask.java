/*
 * Periodically sweeps every online player and passes each one to ArmorBanHelper.enforceArmorBan,
 * skipping the whole sweep when the data holds no equip ban. On Folia each player's check is
 * queued on that player's own scheduler; elsewhere the checks run directly in the timer callback.
 */
package com.caldato.banit.task;

import com.caldato.banit.Banit;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.utils.ArmorBanHelper;
import com.caldato.banit.utils.Timers;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class CheckArmorTask implements Runnable {

    private final DataManager dataManager = Banit.getDataManager();

    public void start(final long interval) {
        Timers.global(Banit.plugin, task -> run(), interval, interval);
    }

    @Override
    public void run() {
        if (!dataManager.hasEquipBan()) return;
        // Folia has no single main thread, so a player's state is only touched from that player's
        // entity scheduler.
        if (IScheduler.isFolia()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                IScheduler.runAtEntity(Banit.plugin, player, () -> check(player));
            }
        } else {
            for (Player player : Bukkit.getOnlinePlayers()) {
                check(player);
            }
        }
    }

    private static void check(Player player) {
        if (player.hasPermission("bi.op")) return;
        ArmorBanHelper.enforceArmorBan(player);
    }

}
