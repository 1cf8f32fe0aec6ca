/*
 * Periodically checks what each online player holds in the main hand, and in the off hand on
 * versions that have one, against item bans in the player's world and then in the overall world. A
 * match is looked up by serial number in the matched world's ban data to read its Clear flag and
 * Mode. The action itself is queued on the player's entity scheduler, which re-reads the hand and
 * re-matches before it clears or drops the item and sends the reason. Players with bi.op are
 * skipped.
 */
package com.caldato.banit.task;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.config.LanguageManager;
import com.caldato.banit.utils.BanInfo;
import com.caldato.banit.utils.BanMatch;
import com.caldato.banit.utils.Timers;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.server.Version;

public class CheckHandTask implements Runnable {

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
        PlayerInventory inventory = player.getInventory();
        World world = player.getWorld();
        // Hand type "m" stands for the main hand and "o" for the off hand; these strings are later
        // compared with the ban's Mode.
        checkItem(player, inventory.getItemInHand(), world, "m");
        if (!Version.getType().isLOW()) checkItem(player, inventory.getItemInOffHand(), world, "o");
    }

    private void checkItem(Player player, ItemStack itemStack, World world, String handType) {
        if (IItem.isEmpty(itemStack)) return;
        BanMatch match = BanInfo.matchBannedItemStack(player, world.getName(), itemStack);
        if (match == null) return;
        String serialNumber = match.getSerialNumber();
        String worldName = match.getWorld();
        // The matched world may be the overall world, so the record is read under the world key
        // from the match and not under the player's world.
        Map<String, Object> bannedItemInfo = dataManager.getAllBannedInfo(worldName).get(serialNumber);
        if (bannedItemInfo == null) return;
        boolean clear = (boolean) bannedItemInfo.get("Clear");
        String mode = (String) bannedItemInfo.get("Mode");
        // The hand may change between this check and the queued task, so the task re-reads the
        // same hand and only acts if it still matches the same serial number under the same world
        // key.
        IScheduler.runAtEntity(Banit.plugin, player, () -> {
            if (!player.isOnline()) return;
            PlayerInventory currentInventory = player.getInventory();
            ItemStack currentItemStack = handType.equals("m")
                    ? currentInventory.getItemInHand()
                    : currentInventory.getItemInOffHand();
            if (IItem.isEmpty(currentItemStack)) return;
            BanMatch currentMatch = BanInfo.matchBannedItemStack(player, player.getWorld().getName(), currentItemStack);
            if (currentMatch == null || !serialNumber.equals(currentMatch.getSerialNumber()) || !worldName.equals(currentMatch.getWorld())) return;
            String reason = dataManager.getBannedItemReason(worldName, serialNumber);
            // Clear with mode "a" empties either hand, and Clear with a hand mode empties only
            // that hand. Example: Clear true, Mode "o", banned item in the main hand: this goes to
            // the else branch, and since "o" differs from "m", nothing is done.
            if (clear && (mode.equals("a") || mode.equals(handType))) {
                if (handType.equals("m"))
                    currentInventory.setItemInHand(null);
                else
                    currentInventory.setItemInOffHand(null);
                player.sendMessage(languageManager.getMessage("message.item-clear", "reason", reason));
            } else {
                if (mode.equals(handType)) {
                    // The clone is dropped, and the hand is emptied only when a drop entity came
                    // back that is valid or dead; otherwise the hand is left as it is.
                    Item itemEntity = player.getWorld().dropItemNaturally(player.getLocation(), currentItemStack.clone());
                    if (itemEntity == null || (!itemEntity.isValid() && !itemEntity.isDead())) return;
                    if (handType.equals("m")) {
                        player.getInventory().setItemInHand(null);
                        player.sendMessage(languageManager.getMessage("message.item-no-main", "reason", reason));
                    } else {
                        player.getInventory().setItemInOffHand(null);
                        player.sendMessage(languageManager.getMessage("message.item-no-off", "reason", reason));
                    }
                }
            }
        });
    }

}
