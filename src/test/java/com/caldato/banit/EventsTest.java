/*
 * The rules enforced by the Events listener. An admin adds the rules with
 * the plug-in's commands, then a plain player acts and the game events are fired through the
 * stand-in server; the tests read whether the event was cancelled, what the player was told and
 * what is left in the inventory, the world and the console.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Each test first builds rules through the plug-in's commands (add for items, addench, and the
 * addblock and addentity chat sessions), then fires single Bukkit events for alex, who has no
 * bypass permission, and inspects the returned event for cancellation. Checks labelled bi.op
 * expect the admin's events to pass. The helpers at the end build the events from the player's
 * main hand and from block positions in world. Config switches such as DropItem, CheckBackPack,
 * InventoryCheck and the BlockCheck keys are changed partway through a test, so its later steps
 * rely on the earlier ones having run first.
 */
public class EventsTest extends ServerTest {
    /**
     * The world named world, where blocks are set and most events take place.
     */
    private World world;

    @BeforeEach
    void players() {
        joinAdminAndAlex();
        world = server.getWorld("world");
    }

    @Test
    public void itemRuleStopsOnlyTheActionsItsModeCovers() {
        // All five rules use clear:false so that the held items stay and each check only looks at
        // cancellation and the message.
        add(Material.DIAMOND, "use:right clear:false reason:NoRight");
        add(Material.GOLD_INGOT, "use:shiftleft clear:false reason:NoShiftLeft");
        add(Material.STONE, "use:place clear:false reason:NoPlace");
        add(Material.STICK, "use:craft clear:false reason:NoCraft");
        add(Material.APPLE, "use:drop clear:false reason:NoDrop");

        hold(alex, Material.DIAMOND);
        // Mode r stops a right-click in air and shows the reason, while the left-click passes.
        assertTrue(click(alex, Action.RIGHT_CLICK_AIR).isCancelled());
        assertEquals(banned("NoRight"), last(alex));
        assertFalse(click(alex, Action.LEFT_CLICK_AIR).isCancelled());
        assertEquals(Material.DIAMOND, alex.getInventory().getItemInMainHand().getType(), "clear:false keeps it");

        hold(alex, Material.GOLD_INGOT);
        // Without sneaking, the sl rule does not apply.
        assertFalse(click(alex, Action.LEFT_CLICK_BLOCK).isCancelled(), "sl needs sneaking");
        alex.setSneaking(true);
        assertTrue(click(alex, Action.LEFT_CLICK_BLOCK).isCancelled());
        assertEquals(banned("NoShiftLeft"), last(alex));
        alex.setSneaking(false);

        hold(alex, Material.STONE);
        assertFalse(click(alex, Action.RIGHT_CLICK_AIR).isCancelled(), "p does not cover clicks");
        // Mode p cancels placing the held stone but not clicking with it.
        assertTrue(place(alex, world.getBlockAt(5, 64, 5)).isCancelled());
        assertEquals(banned("NoPlace"), last(alex));

        // Crafting a stick is cancelled by the c rule; the supplier gives the crafted stack.
        CraftItemEvent craft = server.callEvent(new CraftItemEvent(() -> new ItemStack(Material.STICK),
                alex.getOpenInventory(), InventoryType.SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertTrue(craft.isCancelled());
        assertEquals(banned("NoCraft"), last(alex));

        // Each drop event gets a new item entity from world.dropItem.
        assertTrue(drop(alex, new ItemStack(Material.APPLE)).isCancelled());
        assertEquals(banned("NoDrop"), last(alex));
        assertFalse(drop(alex, new ItemStack(Material.STICK)).isCancelled(), "c does not cover drops");
    }

    @Test
    public void clearRemovesTheItemAndDropItemDropsTheOthers() throws Exception {
        // Without clear: the rule clears by default, as the empty hand after the click shows.
        add(Material.DIAMOND, "reason:Cleared");
        add(Material.GOLD_INGOT, "clear:false reason:Kept");

        hold(alex, Material.DIAMOND);
        assertTrue(click(alex, Action.RIGHT_CLICK_AIR).isCancelled());
        // A Clear rule sends item-clear in place of item-banned.
        assertEquals(lang("message.item-clear").replace("{reason}", "Cleared"), last(alex));
        assertTrue(alex.getInventory().getItemInMainHand().getType().isAir());

        // A dropped item of a Clear rule is taken away instead of coming back.
        Item dropped = world.dropItem(alex.getLocation(), new ItemStack(Material.DIAMOND));
        server.callEvent(new PlayerDropItemEvent(alex, dropped));
        assertFalse(world.getEntities().contains(dropped));

        // DropItem off: the item stays in the hand.
        hold(alex, Material.GOLD_INGOT);
        assertTrue(click(alex, Action.LEFT_CLICK_AIR).isCancelled());
        assertEquals(banned("Kept"), last(alex));
        assertEquals(Material.GOLD_INGOT, alex.getInventory().getItemInMainHand().getType());
        // With DropItem off, no gold ingot lies in the world.
        assertEquals(0, dropped(Material.GOLD_INGOT));

        // DropItem on: it lands on the ground and leaves the inventory.
        config("DropItem", true);
        hold(alex, Material.GOLD_INGOT);
        assertTrue(click(alex, Action.LEFT_CLICK_AIR).isCancelled());
        assertEquals(banned("Kept"), last(alex));
        assertEquals(1, dropped(Material.GOLD_INGOT));
        // Slot 0, where the ingot was held, is now empty.
        assertNull(alex.getInventory().getItem(0));
    }

    @Test
    public void worldRuleComesBeforeOverAllAndIgnoreOrOpPasses() {
        // The same diamond is banned in world and in OverAll, with different reasons that show
        // which rule fired.
        add(Material.DIAMOND, "world:world clear:false reason:WorldRule");
        add(Material.DIAMOND, "clear:false reason:GlobalRule");

        hold(alex, Material.DIAMOND);
        click(alex, Action.RIGHT_CLICK_AIR);
        // In world, the world rule's reason is shown.
        assertEquals(banned("WorldRule"), last(alex));

        // After the teleport to world_nether, only the OverAll rule applies.
        server.sync(() -> alex.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0)));
        click(alex, Action.RIGHT_CLICK_AIR);
        assertEquals(banned("GlobalRule"), last(alex));

        String global = Banit.getDataManager().getBannedItems("OverAll").get(0);
        // bi.ignore.<serial> lets alex pass that one rule.
        alex.setPermission("bi.ignore." + global, true);
        assertFalse(click(alex, Action.RIGHT_CLICK_AIR).isCancelled());
        server.sync(() -> alex.teleport(new Location(world, 0, 64, 0)));
        // Back in world, the world rule is not covered by that permission and cancels again.
        assertTrue(click(alex, Action.RIGHT_CLICK_AIR).isCancelled(), "only that rule is ignored");

        alex.setPermission("bi.op", true);
        // bi.op passes every rule.
        assertFalse(click(alex, Action.RIGHT_CLICK_AIR).isCancelled());
    }

    @Test
    public void enchantmentRuleFollowsModeAndLevel() {
        hold(admin, Material.STICK);
        // Sharpness only covers left clicks at level 3 or more and keeps the item; knockback has
        // the default mode and clears the item.
        run(admin, "banit addench sharpness use:left clear:false reason:Sharp level:>=3");
        run(admin, "banit addench knockback reason:Knock");

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 3);
        alex.getInventory().setItemInMainHand(sword);
        assertFalse(click(alex, Action.RIGHT_CLICK_AIR).isCancelled(), "l does not cover right clicks");
        assertTrue(click(alex, Action.LEFT_CLICK_AIR).isCancelled());
        assertEquals(banned("Sharp"), last(alex));
        // The main-hand stack is read again, and its level 3 is replaced with 2.
        sword = alex.getInventory().getItemInMainHand();
        sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 2);
        assertFalse(click(alex, Action.LEFT_CLICK_AIR).isCancelled(), "level 2 is below >=3");

        // Knockback 1 meets the default >0 level in the default mode, and its Clear rule empties
        // the hand.
        sword.addUnsafeEnchantment(Enchantment.KNOCKBACK, 1);
        assertTrue(click(alex, Action.RIGHT_CLICK_AIR).isCancelled());
        assertEquals(lang("message.item-clear").replace("{reason}", "Knock"), last(alex));
        assertTrue(alex.getInventory().getItemInMainHand().getType().isAir());
        alex.setPermission("bi.op", true);
        // The sword variable still refers to the stack taken before the clear, so it can be held
        // again.
        hold(alex, sword);
        assertFalse(click(alex, Action.RIGHT_CLICK_AIR).isCancelled(), "bi.op");
    }

    @Test
    public void blockRuleStopsInteractBreakAndPlaceByMode() {
        Block obsidian = block(2, 64, 2, Material.OBSIDIAN);
        Block tnt = block(3, 64, 3, Material.TNT);
        Block glass = block(1, 64, 1, Material.GLASS);
        // Three rules in OverAll: break only, the default mode, and place only.
        addBlock(obsidian, "use:break reason:NoBreak");
        addBlock(tnt, "reason:NoTnt");
        addBlock(glass, "use:place reason:NoGlass");

        // The b rule cancels breaking the obsidian but not right-clicking it.
        assertTrue(server.callEvent(new BlockBreakEvent(obsidian, alex)).isCancelled());
        assertEquals(lang("message.block-banned").replace("{reason}", "NoBreak"), last(alex));
        assertFalse(server.callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, null, obsidian, BlockFace.UP))
                .isCancelled(), "b does not cover interact");

        // The default mode cancels interaction with the TNT.
        assertTrue(server.callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, null, tnt, BlockFace.UP)).isCancelled());
        hold(alex, Material.TNT);
        // A TNT block at a new spot stands for the block being placed.
        Block placed = block(4, 64, 4, Material.TNT);
        assertTrue(place(alex, placed).isCancelled());
        assertEquals(lang("message.block-banned").replace("{reason}", "NoTnt"), last(alex));
        hold(alex, Material.GLASS);
        assertTrue(place(alex, block(6, 64, 6, Material.GLASS)).isCancelled());
        assertEquals(lang("message.block-banned").replace("{reason}", "NoGlass"), last(alex));

        alex.setPermission("bi.ignore." + Banit.getDataManager().getBannedBlocks("OverAll").stream()
                .filter(sn -> "TNT".equals(Banit.getDataManager().getBannedInfo("OverAll", sn).get("ID"))).findFirst().get(), true);
        assertFalse(place(alex, placed).isCancelled());
        // The admin breaking the obsidian passes.
        assertFalse(server.callEvent(new BlockBreakEvent(admin.getWorld().getBlockAt(2, 64, 2), admin)).isCancelled(), "bi.op");
    }

    @Test
    public void entityRuleStopsInteractionUnlessOpOrIgnored() {
        Entity cow = world.spawnEntity(new Location(world, 1, 64, 1), EntityType.COW);
        hold(admin, Material.STICK);
        run(admin, "banit addentity reason:NoCow");
        // Same session flow as addblock: click the cow, then answer true.
        until(admin, () -> server.callEvent(new PlayerInteractEntityEvent(admin, cow)), lang("block.confirm-hint"));
        until(admin, () -> server.chat(admin, "true"), lang("command.add-success"));

        assertTrue(server.callEvent(new PlayerInteractEntityEvent(alex, cow)).isCancelled());
        assertEquals(lang("message.entity-banned").replace("{reason}", "NoCow"), last(alex));
        assertFalse(server.callEvent(new PlayerInteractEntityEvent(admin, cow)).isCancelled(), "bi.op");
        alex.setPermission("bi.ignore." + Banit.getDataManager().getBannedEntities("OverAll").get(0), true);
        assertFalse(server.callEvent(new PlayerInteractEntityEvent(alex, cow)).isCancelled());
    }

    @Test
    public void checkBackPackTakesClearItemsOnJoinAndWorldChange() throws Exception {
        // The diamond rule clears in every mode, while the gold rule only covers right-clicks.
        add(Material.DIAMOND, "reason:Gone");
        add(Material.GOLD_INGOT, "use:right reason:OnlyRight");
        // The stacks sit in slots other than the held one, so only a sweep of the whole inventory
        // can find them.
        alex.getInventory().setItem(12, new ItemStack(Material.DIAMOND, 5));
        alex.getInventory().setItem(13, new ItemStack(Material.GOLD_INGOT, 2));

        // A join event starts the sweep.
        server.callEvent(new PlayerJoinEvent(alex, "Alex joined the game"));
        assertNull(alex.getInventory().getItem(12));
        // The gold rule's mode r is not part of the sweep.
        assertEquals(2, alex.getInventory().getItem(13).getAmount(), "mode r is not swept");
        assertEquals(lang("message.item-clear").replace("{reason}", "Gone"), last(alex));

        alex.getInventory().setItem(20, new ItemStack(Material.DIAMOND, 3));
        // Changing world sweeps again: the new diamond in slot 20 is removed.
        server.sync(() -> alex.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0)));
        assertNull(alex.getInventory().getItem(20));

        // With CheckBackPack off, joining leaves a diamond in place.
        config("CheckBackPack", false);
        alex.getInventory().setItem(20, new ItemStack(Material.DIAMOND));
        server.callEvent(new PlayerJoinEvent(alex, "Alex joined the game"));
        assertEquals(Material.DIAMOND, alex.getInventory().getItem(20).getType(), "CheckBackPack off");
    }

    @Test
    public void inventoryCheckTakesTheClickedItem() throws Exception {
        add(Material.DIAMOND, "reason:Gone");
        add(Material.GOLD_INGOT, "clear:false reason:Kept");
        alex.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 4));
        alex.getInventory().setItem(10, new ItemStack(Material.GOLD_INGOT));

        // Alex's own crafting view: 5 top slots, then inventory slot 9 at raw slot 5.
        assertTrue(inventoryClick(alex, 5).isCancelled());
        assertNull(alex.getInventory().getItem(9));
        assertEquals(lang("message.item-clear").replace("{reason}", "Gone"), last(alex));
        // Raw slot 6 is inventory slot 10; the gold rule has no Clear, so the click passes.
        assertFalse(inventoryClick(alex, 6).isCancelled(), "no Clear");
        assertEquals(Material.GOLD_INGOT, alex.getInventory().getItem(10).getType());

        config("InventoryCheck", false);
        alex.getInventory().setItem(9, new ItemStack(Material.DIAMOND));
        // With InventoryCheck off, the same click on a diamond passes and the diamond stays.
        assertFalse(inventoryClick(alex, 5).isCancelled(), "InventoryCheck off");
        assertEquals(Material.DIAMOND, alex.getInventory().getItem(9).getType());
    }

    @Test
    public void blockCheckClearsBannedBlocksOfLoadedChunks() throws Exception {
        // Chunk 0,0 covers x and z from 0 to 15, so low, high and kept lie in it, while x 16 puts
        // otherChunk in chunk 1,0.
        Block low = block(2, 10, 3, Material.OBSIDIAN);
        // high was never clicked, but it has the same material as the rule taken from low.
        Block high = block(15, 200, 15, Material.OBSIDIAN);
        Block kept = block(4, 10, 4, Material.TNT);
        Block otherChunk = block(16, 10, 0, Material.OBSIDIAN);
        addBlock(low, "reason:NoObsidian");
        addBlock(kept, "clear:false reason:NoTnt");
        // The check is enabled, runs on every load and logs each removal to the console.
        config("BlockCheck.Enable", true);
        config("BlockCheck.AlwaysCheck", true);
        config("BlockCheck.Debug", true);

        // Loading chunk 0,0 clears both obsidian blocks in it, leaves the clear:false TNT and does
        // not touch chunk 1,0.
        server.callEvent(new ChunkLoadEvent(world.getChunkAt(0, 0), false));
        assertEquals(Material.AIR, low.getType());
        assertEquals(Material.AIR, high.getType());
        assertEquals(Material.TNT, kept.getType(), "no Clear");
        assertEquals(Material.OBSIDIAN, otherChunk.getType());
        // The log line for low carries world and the coordinates 2, 10, 3 after the [BanIt]
        // prefix.
        assertTrue(server.getConsole().getMessages().contains("[BanIt] " + lang("message.block-check-removed")
                .replace("{world}", "world").replace("{x}", "2").replace("{y}", "10").replace("{z}", "3")));

        low.setType(Material.OBSIDIAN);
        // A second load of the same chunk right away is skipped, so the re-placed obsidian stays.
        server.callEvent(new ChunkLoadEvent(world.getChunkAt(0, 0), false));
        assertEquals(Material.OBSIDIAN, low.getType(), "ChunkCooldown");

        config("BlockCheck.AlwaysCheck", false);
        // With AlwaysCheck off and CheckChance 0, loading chunk 1,0 removes nothing.
        config("BlockCheck.CheckChance", 0);
        server.callEvent(new ChunkLoadEvent(world.getChunkAt(1, 0), false));
        assertEquals(Material.OBSIDIAN, otherChunk.getType(), "CheckChance 0");
    }

    /** The admin runs "banit addblock flags", clicks the block and confirms in chat. */
    private void addBlock(Block block, String flags) {
        // The stick keeps the hand from being empty when true is answered, which would otherwise
        // be refused.
        hold(admin, Material.STICK);
        // Cleared so that hints from an earlier session cannot end the waits.
        admin.clearMessages();
        run(admin, "banit addblock " + flags);
        until(admin, () -> server.callEvent(new PlayerInteractEvent(admin, Action.LEFT_CLICK_BLOCK, null, block, BlockFace.UP)),
                lang("block.confirm-hint"));
        until(admin, () -> server.chat(admin, "true"), lang("command.add-success"));
    }

    private void hold(StandInPlayer p, Material material) {
        hold(p, new ItemStack(material));
    }

    private PlayerInteractEvent click(StandInPlayer p, Action action) {
        // The event carries the held stack and no block or face.
        return server.callEvent(new PlayerInteractEvent(p, action, p.getInventory().getItemInMainHand(), null, null));
    }

    private BlockPlaceEvent place(StandInPlayer p, Block block) {
        // The block serves both as the placed block and as the block placed against, with its
        // current state as the replaced state, in the main hand.
        return server.callEvent(new BlockPlaceEvent(block, block.getState(), block, p.getInventory().getItemInMainHand(),
                p, true, EquipmentSlot.HAND));
    }

    private PlayerDropItemEvent drop(StandInPlayer p, ItemStack stack) {
        // The drop event gets a new item entity spawned at the player's location.
        return server.callEvent(new PlayerDropItemEvent(p, world.dropItem(p.getLocation(), stack)));
    }

    private Block block(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    private String banned(String reason) {
        // The message sent for item rules without Clear.
        return lang("message.item-banned").replace("{reason}", reason);
    }
}
