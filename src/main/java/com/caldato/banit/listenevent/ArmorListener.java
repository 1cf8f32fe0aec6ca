/*
 * Watches inventory clicks, drags and right-clicks with an item in hand, and after each one queues
 * ArmorBanHelper.enforceArmorBan for that player. Every handler first returns when DataManager
 * reports no equip ban, then skips holders of the bi.op permission. No event is ever cancelled
 * here; the action always goes through and the armor check is scheduled to follow it.
 */
package com.caldato.banit.listenevent;

import com.caldato.banit.Banit;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.utils.ArmorBanHelper;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 盔甲限制监听器 - 在可能装备盔甲的操作后安排盔甲限制检测
 */
public class ArmorListener implements Listener {

    /**
     * Fetched once in the constructor, so Banit.getDataManager must already return the manager
     * when this listener is created.
     */
    private final DataManager dataManager;

    public ArmorListener() {
        this.dataManager = Banit.getDataManager();
    }

    // 点击
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent evt) {
        if (!dataManager.hasEquipBan()) {
            return;
        }
        if (!(evt.getWhoClicked() instanceof Player)) {
            return;
        }

        Player p = (Player) evt.getWhoClicked();
        if (p.hasPermission("bi.op")) {
            return;
        }

        // 补一次检测
        scheduleEnforce(p);
    }

    // 拖拽
    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent evt) {
        if (!dataManager.hasEquipBan()) {
            return;
        }
        if (!(evt.getWhoClicked() instanceof Player)) {
            return;
        }

        Player p = (Player) evt.getWhoClicked();
        if (p.hasPermission("bi.op")) {
            return;
        }

        // 强制检测兜底
        scheduleEnforce(p);
    }

    // 右键
    // Not ignoreCancelled: a real server hands clicks in the air over already cancelled.
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent evt) {
        if (!dataManager.hasEquipBan()) {
            return;
        }

        Action act = evt.getAction();
        // Left-clicks and physical actions never schedule a check.
        if (act != Action.RIGHT_CLICK_AIR && act != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player p = evt.getPlayer();
        if (p.hasPermission("bi.op")) {
            return;
        }

        // An empty hand cannot put on armor, so no check is queued.
        if (IItem.isEmpty(evt.getItem())) {
            return;
        }

        scheduleEnforce(p);
    }

    /**
     * 在玩家所在的调度器上安排一次强制检测
     */
    private void scheduleEnforce(final Player p) {
        // The lambda captures p, so enforcement runs for the same player the event came from, on
        // the scheduler tied to that player entity.
        IScheduler.runAtEntity(Banit.plugin, p, () -> ArmorBanHelper.enforceArmorBan(p));
    }

}
