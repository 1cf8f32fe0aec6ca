/*
 * Periodically scans each online player's whole inventory for items banned with the Clear flag and
 * mode "a", and removes them. Slots are cloned into a snapshot on the player's thread, ban
 * matching over that snapshot runs asynchronously, and each removal is queued back onto the
 * player's entity scheduler together with the clear message. Players with bi.op are skipped.
 */
package com.caldato.banit.task;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.config.LanguageManager;
import com.caldato.banit.utils.BanInfo;
import com.caldato.banit.utils.BanMatch;
import com.caldato.banit.utils.Timers;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventoryItem;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class CheckTask implements Runnable {

    private final ConfigManager configManager = Banit.getConfigManager();
    private final LanguageManager languageManager = Banit.getLanguageManager();
    private final DataManager dataManager = Banit.getDataManager();

    public void start(final long interval) {
        Timers.global(Banit.plugin, task -> run(), interval, interval);
    }

    @Override
    public void run() {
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

    private void check(Player player) {
        if (player.hasPermission("bi.op")) return;
        Inventory inventory = player.getInventory();
        World world = player.getWorld();
        String worldName = world.getName();
        int inventorySize = inventory.getSize();
        // Indexes follow inventory slots, and empty slots stay null so they are skipped later.
        // Cloning means the async pass reads copies instead of live stacks the player can change
        // in the meantime.
        ItemStack[] snapshot = new ItemStack[inventorySize];
        boolean hasAnyItem = false;
        for (int i = 0; i < inventorySize; i++) {
            ItemStack itemStack = inventory.getItem(i);
            if (!IItem.isEmpty(itemStack)) {
                snapshot[i] = itemStack.clone();
                hasAnyItem = true;
            }
        }
        // When every slot is empty there is nothing to match, so no async task is started.
        if (!hasAnyItem) return;
        IScheduler.runAsync(Banit.plugin, () -> {
            for (ItemStack itemStack : snapshot) {
                if (IItem.isEmpty(itemStack)) continue;
                BanMatch match = BanInfo.matchBannedItemStack(player, worldName, itemStack);
                if (match != null) {
                    String serialNumber = match.getSerialNumber();
                    String matchedWorld = match.getWorld();
                    boolean clear = dataManager.isBannedItemClear(matchedWorld, serialNumber);
                    // Only Clear bans in mode "a" are acted on here; a ban without Clear, or one
                    // with a hand or armor mode, leaves the item in place as far as this task
                    // goes.
                    if (clear && "a".equals(dataManager.getBannedItemMode(matchedWorld, serialNumber))) {
                        // Inventory changes go back to the player's scheduler, and the player may
                        // have left by the time it runs, hence the online check.
                        IScheduler.runAtEntity(Banit.plugin, player, () -> {
                            if (!player.isOnline()) return;
                            // The live inventory captured before the async step is the one
                            // changed, and the snapshot clone tells deductItem which item to take.
                            IInventoryItem.deductItem(inventory, itemStack);
                            String reason = dataManager.getBannedItemReason(matchedWorld, serialNumber);
                            player.sendMessage(languageManager.getMessage("message.item-clear", "reason", reason));
                        });
                    }
                }
            }
        });
    }

}
