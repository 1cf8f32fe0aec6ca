/*
 * The `banit nbt` screen: the children of one NBT path of an item, one entry per node labelled
 * with its NBTPathUtil display name, the path as the title. A click on a compound, list or
 * compound list element opens the browser one level down, the back entry opens the parent path,
 * and a click on a value (also an element of a string or number list) bans items carrying that
 * value (an OverAll item rule with key:<path> value:<value>, as `add` makes it) and closes the
 * screen. No item can be taken out.
 */
package com.caldato.banit.gui;

import com.caldato.banit.Banit;
import com.caldato.banit.command.Commands;
import com.caldato.banit.utils.NBTPathUtil;
import com.caldato.banit.utils.NBTPathUtil.NBTNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import de.tr7zw.nbtapi.NBTType;

public class NBTBrowserInterface implements InventoryHolder {
    /**
     * Holds the back entry when the path is not the root.
     */
    private static final int BACK_SLOT = GuiItems.PREVIOUS_SLOT;
    private final Player player;
    /**
     * A copy of the browsed item, taken when `banit nbt` ran, so later changes to the held stack
     * do not move the tree under the player.
     */
    private final ItemStack itemStack;
    /**
     * Slash-separated path of the node whose children are shown; "" is the root.
     */
    private final String path;
    private final Inventory inventory;
    /**
     * The nodes in slot order; only the first 45 children get a slot.
     */
    private List<NBTNode> nodes;

    public NBTBrowserInterface(Player player, ItemStack itemStack) {
        this(player, itemStack.clone(), "");
    }

    public NBTBrowserInterface(Player player, ItemStack itemStack, String path) {
        this.player = player;
        this.itemStack = itemStack;
        this.path = path;
        this.inventory = Bukkit.createInventory(this, GuiItems.SIZE, GuiItems.title(NBTPathUtil.formatPathDisplay(path)));
        nodes = NBTPathUtil.getChildren(itemStack, path);
        for (int slot = 0; slot < Math.min(nodes.size(), GuiItems.PAGE_SIZE); slot++) {
            NBTNode node = nodes.get(slot);
            Material icon = !node.navigable ? Material.PAPER : node.type == NBTType.NBTTagList ? Material.BOOK : Material.CHEST;
            List<String> lore = node.navigable ? Collections.singletonList(GuiItems.text("gui.nbt-open-hint"))
                    : node.value != null ? Collections.singletonList(GuiItems.text("gui.nbt-select-hint")) : null;
            inventory.setItem(slot, GuiItems.label(icon, node.displayName, lore));
        }
        if (!path.isEmpty()) inventory.setItem(BACK_SLOT, GuiItems.label(Material.ARROW, GuiItems.text("gui.back"), null));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Every click is cancelled; entries navigate or pick a value, the back entry goes up.
     */
    public void onClick(InventoryClickEvent evt) {
        evt.setCancelled(true);
        int slot = evt.getRawSlot();
        if (slot == BACK_SLOT && !path.isEmpty()) {
            open(NBTPathUtil.getParentPath(path));
        } else if (slot >= 0 && slot < Math.min(nodes.size(), GuiItems.PAGE_SIZE)) {
            NBTNode node = nodes.get(slot);
            if (node.navigable) {
                open(node.fullPath);
            } else if (node.value != null) {
                new Commands((Banit) Banit.plugin).addItemRule(player,
                        Arrays.asList("add", "key:" + node.fullPath, "value:" + node.value), itemStack);
                GuiItems.later(player, player::closeInventory);
            }
        }
    }

    private void open(String target) {
        GuiItems.later(player, () -> player.openInventory(new NBTBrowserInterface(player, itemStack, target).getInventory()));
    }
}
