/*
 * The `banit adds` screen: an empty chest the player fills freely. When it closes, every stack put
 * in becomes an item rule with the flags given to `adds`, read by Commands.addItemRule exactly as
 * `add` reads them (world check, HasFlag roll-back and messages), and the stacks go back to the
 * player, any that do not fit dropped at their feet.
 */
package com.caldato.banit.gui;

import com.caldato.banit.Banit;
import com.caldato.banit.command.Commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;

public class AddInterface implements InventoryHolder {
    private final Player player;
    /**
     * The whole `adds` argument list, subcommand included, as `add` would see it.
     */
    private final List<String> flags;
    private final Inventory inventory;

    public AddInterface(Player player, List<String> flags) {
        this.player = player;
        this.flags = flags;
        this.inventory = Bukkit.createInventory(this, GuiItems.SIZE, GuiItems.title(GuiItems.text("gui.add-title")));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Items may be put in and taken out freely, so clicks are left alone.
     */
    public void onClick(InventoryClickEvent evt) {
    }

    /**
     * Turns each stack into a rule, then empties the screen into the player's inventory; the
     * screen is emptied first, so a second close adds and returns nothing.
     */
    public void onClose(InventoryCloseEvent evt) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (!IItem.isEmpty(item)) items.add(item.clone());
        }
        inventory.clear();
        Commands commands = new Commands((Banit) Banit.plugin);
        for (ItemStack item : items) {
            commands.addItemRule(player, flags, item);
            for (ItemStack left : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItem(player.getLocation(), left);
            }
        }
    }
}
