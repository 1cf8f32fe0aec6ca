/*
 * Wear rules (helmet, chest, legs, boots, armor, equip, o) enforced on the tick
 * after inventory clicks, drags and right clicks and against dispensers, and the timed checks
 * (CheckBackPackTask, CheckTime) sweeping the inventory, the main and off hand and the armor.
 * An admin adds the rules with "banit add"; a plain player wears or holds the items.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

public class WearAndTasksTest extends ServerTest {

    /**
     * JUnit runs ServerTest's startServer first, so the server is up before both players join.
     * Each test joins them anew.
     */
    @BeforeEach
    void players() {
        joinAdminAndAlex();
    }

    @Test
    public void wearRulesEmptyTheSlotsTheirModeCoversAfterClicksDragsAndRightClicks() {
        // The admin holds the item while running banit add; the returned serial is not needed in
        // this test.
        add(Material.DIAMOND_HELMET, "use:helmet reason:NoHelmet");
        add(Material.ELYTRA, "use:equip clear:true reason:NoElytra");
        add(Material.SHIELD, "use:off reason:NoShield");
        add(Material.IRON_BOOTS, "use:armor reason:NoBoots");
        PlayerInventory inv = alex.getInventory();

        // Click: "helmet" covers only the head; armor modes drop the item unless clear:true.
        inv.setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        // A helmet placed in the chest slot shows that the helmet mode checks only the head slot.
        inv.setChestplate(new ItemStack(Material.DIAMOND_HELMET));
        click(alex);
        assertNull(inv.getHelmet());
        assertEquals(Material.DIAMOND_HELMET, inv.getChestplate().getType());
        // dropped counts item entities in world "world", so one dropped stack counts as one.
        assertEquals(1, dropped(Material.DIAMOND_HELMET));
        // message fills {reason} in the language text, so the reason given to banit add must come
        // back verbatim.
        assertEquals(List.of(message("message.item-no-wear", "NoHelmet")), alex.getMessages());

        // Drag: "equip" covers the chest, and Clear destroys the item.
        inv.setChestplate(new ItemStack(Material.ELYTRA));
        alex.clearMessages();
        // The drag puts an elytra into raw slot 6, the chest slot in Bukkit's numbering of the
        // player's own view. The old cursor holds an elytra and the new cursor is null.
        server.callEvent(new InventoryDragEvent(alex.getOpenInventory(), null, new ItemStack(Material.ELYTRA), false,
                Map.of(6, new ItemStack(Material.ELYTRA))));
        // The check runs on a later tick, so the assertions wait two ticks first.
        server.waitTicks(2);
        assertNull(inv.getChestplate());
        // With clear:true the elytra is destroyed rather than dropped, so no elytra entity
        // appears.
        assertEquals(0, dropped(Material.ELYTRA));
        assertEquals(List.of(message("message.item-clear", "NoElytra")), alex.getMessages());

        // Right click: only a right click with something in hand queues the check.
        inv.setItemInOffHand(new ItemStack(Material.SHIELD));
        inv.setBoots(new ItemStack(Material.IRON_BOOTS));
        // Alex's main hand is still empty here, so neither the left click nor this right click
        // empties the off hand.
        interact(Action.LEFT_CLICK_AIR);
        interact(Action.RIGHT_CLICK_AIR);
        assertEquals(Material.SHIELD, inv.getItemInOffHand().getType(), "left click or empty hand");
        inv.setItemInMainHand(new ItemStack(Material.STICK));
        alex.clearMessages();
        // A right click with a stick in hand sweeps both slots at once: the boots under use:armor
        // and the off-hand shield under use:off. The messages must come in exactly this order.
        interact(Action.RIGHT_CLICK_AIR);
        assertTrue(inv.getItemInOffHand().getType().isAir());
        assertNull(inv.getBoots());
        assertEquals(List.of(message("message.item-no-wear", "NoBoots"), message("message.item-clear", "NoShield")),
                alex.getMessages());

        // "armor" leaves the off hand alone, "equip" does not.
        inv.setItemInOffHand(new ItemStack(Material.IRON_BOOTS));
        // Boots in the off hand stay, because the boots rule uses armor, which does not cover the
        // off hand.
        click(alex);
        assertEquals(Material.IRON_BOOTS, inv.getItemInOffHand().getType());
        inv.setItemInOffHand(new ItemStack(Material.ELYTRA));
        // The elytra rule uses equip, so the same click now empties the off hand.
        click(alex);
        assertTrue(inv.getItemInOffHand().getType().isAir());

        // The op Admin wears the banned helmet and keeps it after the click.
        admin.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        click(admin);
        assertEquals(Material.DIAMOND_HELMET, admin.getInventory().getHelmet().getType(), "bi.op");
    }

    @Test
    public void aWorldRuleNotCoveringTheSlotLeavesItToOverAll() {
        // Both rules are for the same material. The world rule covers only the off hand, so the
        // chest slot falls to the OverAll rule, and only GlobalChest is reported.
        add(Material.IRON_CHESTPLATE, "world:world use:off clear:false reason:WorldOff");
        add(Material.IRON_CHESTPLATE, "use:chestplate reason:GlobalChest");
        alex.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        click(alex);
        assertNull(alex.getInventory().getChestplate());
        assertEquals(List.of(message("message.item-no-wear", "GlobalChest")), alex.getMessages());
    }

    @Test
    public void dispenserCannotPutBannedArmorOnAPlayer() {
        add(Material.DIAMOND_HELMET, "use:helmet reason:NoHelmet");
        add(Material.SHIELD, "use:off reason:NoShield");
        // The zombie is a living target that is not a player.
        LivingEntity zombie = (LivingEntity) alex.getWorld().spawnEntity(new Location(alex.getWorld(), 2, 64, 0),
                EntityType.ZOMBIE);

        // dispense is true when the plug-in cancelled the event. Here the head-slot rule stops the
        // helmet going onto Alex.
        assertTrue(dispense(Material.DIAMOND_HELMET, alex));
        // The shield rule uses off, and the dispenser is not stopped for it.
        assertFalse(dispense(Material.SHIELD, alex), "o is no armor mode");
        assertFalse(dispense(Material.IRON_HELMET, alex), "not banned");
        assertFalse(dispense(Material.DIAMOND_HELMET, admin), "bi.op");
        assertFalse(dispense(Material.DIAMOND_HELMET, zombie), "not a player");
    }

    @Test
    public void timedChecksSweepTheInventoryHandsAndArmor() throws Exception {
        add(Material.DIAMOND, "reason:Swept");
        add(Material.EMERALD, "use:right reason:NotSwept");
        add(Material.GOLD_INGOT, "use:main clear:false reason:NoMain");
        add(Material.APPLE, "use:main reason:MainOnly");
        add(Material.DIAMOND_HELMET, "use:helmet reason:NoHelmet");
        // setConfig only writes config.yml, so restart is needed for the plug-in to read the timer
        // settings. The rules survive because the folder is kept.
        setConfig("CheckBackPackTask", true);
        setConfig("CheckTime", 1);
        restart();
        // Players do not survive restart, so admin and alex are joined again on the new server.
        joinAdminAndAlex();

        PlayerInventory inv = alex.getInventory();
        inv.setItem(20, new ItemStack(Material.DIAMOND, 5));
        inv.setItem(21, new ItemStack(Material.EMERALD, 2));
        inv.setItemInMainHand(new ItemStack(Material.GOLD_INGOT, 3));
        inv.setItemInOffHand(new ItemStack(Material.APPLE));
        inv.setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        admin.getInventory().setItem(20, new ItemStack(Material.DIAMOND, 5));
        // Fifty ticks give the timed check time to run before the assertions.
        server.waitTicks(50);

        // A rule with no use: is swept from a plain inventory slot, and all five diamonds go.
        assertNull(inv.getItem(20));
        assertEquals(2, inv.getItem(21).getAmount(), "Clear in mode r is not swept");
        assertTrue(inv.getItemInMainHand().getType().isAir());
        // The three gold ingots come out of the hand as a single stack, so there is one dropped
        // entity. clear:false drops it instead of destroying it.
        assertEquals(1, dropped(Material.GOLD_INGOT));
        assertEquals(Material.APPLE, inv.getItemInOffHand().getType(), "m does not cover the off hand");
        assertNull(inv.getHelmet());
        assertEquals(1, dropped(Material.DIAMOND_HELMET));
        // containsAll checks neither order nor extra messages, since the sweep may report in any
        // order.
        assertTrue(alex.getMessages().containsAll(List.of(message("message.item-clear", "Swept"),
                message("message.item-no-main", "NoMain"), message("message.item-no-wear", "NoHelmet"))));
        // The op's diamonds in slot 20 are left at 5.
        assertEquals(5, admin.getInventory().getItem(20).getAmount(), "bi.op");
    }

    /** A click in the player's own inventory view, then the tick the check was queued for. */
    private void click(StandInPlayer p) {
        // The click is always at raw slot 5. The tests above show the queued check also covers
        // slots other than the one clicked.
        server.callEvent(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER, 5,
                ClickType.LEFT, InventoryAction.PLACE_ALL));
        server.waitTicks(2);
    }

    /** A click in the air, handed over already cancelled as a real server does. */
    private void interact(Action action) {
        // There is no clicked block or block face for a click in the air, so both are null.
        PlayerInteractEvent evt = new PlayerInteractEvent(alex, action, alex.getInventory().getItemInMainHand(), null, null);
        evt.setCancelled(true);
        server.callEvent(evt);
        server.waitTicks(2);
    }

    private boolean dispense(Material material, LivingEntity target) {
        // The dispenser sits at (1,64,0), next to the zombie at (2,64,0).
        Block dispenser = alex.getWorld().getBlockAt(1, 64, 0);
        return server.callEvent(new BlockDispenseArmorEvent(dispenser, new ItemStack(material), target)).isCancelled();
    }

    private String message(String key, String reason) {
        // Language texts here carry a {reason} placeholder, unlike lang(key, arg), which fills
        // {0}.
        return lang(key).replace("{reason}", reason);
    }
}
