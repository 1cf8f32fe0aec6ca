/*
 * Enforces the rules on what players do. Item and enchantment rules stop right and left clicks,
 * block placing, crafting and dropping when the rule's Mode covers the action; block rules stop
 * interacting with, breaking and placing a banned block; entity rules stop interacting with a
 * banned entity. A stopped action is cancelled and the player is told the rule's reason; an item
 * rule or enchantment rule with Clear also removes the item. With CheckBackPack, join and world
 * change sweep the inventory; with InventoryCheck, a clicked item is taken; with BlockCheck, loaded
 * chunks are scanned for banned blocks. Clicks and closes on the plugin's screens are handed to
 * those screens before anything else.
 */
package com.caldato.banit.listenevent;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.config.LanguageManager;
import com.caldato.banit.gui.AddInterface;
import com.caldato.banit.gui.ListInterface;
import com.caldato.banit.gui.NBTBrowserInterface;
import com.caldato.banit.gui.WorldListInterface;
import com.caldato.banit.utils.BanInfo;
import com.caldato.banit.utils.BanMatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventoryItem;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.realizationpart.server.Version;

/**
 * 规则执行监听器 - 物品、附魔、方块、实体禁令以及背包和区块检测
 */
public class Events implements Listener {

    /**
     * Fetched once in the constructor, so Banit must have created the managers before this
     * listener; reload keeps the same manager objects.
     */
    private final DataManager dataManager;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    /**
     * When each chunk ("world:x:z") was last scanned by BlockCheck, in milliseconds. A chunk is
     * entered only when it is actually scanned, so a failed chance roll does not start the
     * cooldown, and with CheckOncePerChunk any entry means the chunk is never scanned again.
     */
    private final Map<String, Long> scannedChunks = new ConcurrentHashMap<>();

    public Events() {
        this.dataManager = Banit.getDataManager();
        this.configManager = Banit.getConfigManager();
        this.languageManager = Banit.getLanguageManager();
    }

    /**
     * The rule that stops an action: whether it clears the item, its reason, and whether it is an
     * item rule (DropItem only applies to item rules).
     */
    private static final class Hit {
        private final boolean clear;
        private final String reason;
        private final boolean itemRule;

        private Hit(boolean clear, String reason, boolean itemRule) {
            this.clear = clear;
            this.reason = reason;
            this.itemRule = itemRule;
        }
    }

    // 交互：物品左右键，右键方块
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent evt) {
        Player p = evt.getPlayer();
        Action act = evt.getAction();
        // Not ignoreCancelled: a real server hands clicks in the air over already cancelled.
        String action = null;
        if (act == Action.RIGHT_CLICK_AIR || act == Action.RIGHT_CLICK_BLOCK) {
            action = "r";
        } else if (act == Action.LEFT_CLICK_AIR || act == Action.LEFT_CLICK_BLOCK) {
            action = "l";
        }
        if (action == null) {
            return;
        }

        ItemStack item = evt.getItem();
        Hit hit = findItemBan(p, item, action);
        if (hit != null) {
            evt.setCancelled(true);
            stopInHand(p, item, hit);
            return;
        }

        if (act == Action.RIGHT_CLICK_BLOCK) {
            String reason = findBlockBan(p, evt.getClickedBlock(), "i");
            if (reason != null) {
                evt.setCancelled(true);
                p.sendMessage(languageManager.getMessage("message.block-banned", "reason", reason));
            }
        }
    }

    // 放置：手中物品，然后是放下的方块
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent evt) {
        Player p = evt.getPlayer();
        ItemStack item = evt.getItemInHand();
        Hit hit = findItemBan(p, item, "p");
        if (hit != null) {
            evt.setCancelled(true);
            stopInHand(p, item, hit);
            return;
        }

        String reason = findBlockBan(p, evt.getBlockPlaced(), "p");
        if (reason != null) {
            evt.setCancelled(true);
            p.sendMessage(languageManager.getMessage("message.block-banned", "reason", reason));
        }
    }

    // 破坏
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent evt) {
        Player p = evt.getPlayer();
        String reason = findBlockBan(p, evt.getBlock(), "b");
        if (reason != null) {
            evt.setCancelled(true);
            p.sendMessage(languageManager.getMessage("message.block-banned", "reason", reason));
        }
    }

    // 合成
    @EventHandler(ignoreCancelled = true)
    public void onCraftItem(CraftItemEvent evt) {
        if (!(evt.getWhoClicked() instanceof Player)) {
            return;
        }

        Player p = (Player) evt.getWhoClicked();
        Hit hit = findItemBan(p, evt.getRecipe().getResult(), "c");
        if (hit == null) {
            return;
        }

        evt.setCancelled(true);
        // The result never reached the inventory, so Clear empties the result slot and DropItem
        // is not applied (dropping it would hand out an item that was never crafted).
        if (hit.clear) {
            evt.setCurrentItem(null);
            p.sendMessage(languageManager.getMessage("message.item-clear", "reason", hit.reason));
        } else {
            p.sendMessage(languageManager.getMessage("message.item-banned", "reason", hit.reason));
        }
    }

    // 丢弃
    @EventHandler(ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent evt) {
        Player p = evt.getPlayer();
        Hit hit = findItemBan(p, evt.getItemDrop().getItemStack(), "d");
        if (hit == null) {
            return;
        }

        // The stack has already left the inventory and a cancelled drop gives it back, so Clear
        // removes the dropped item instead of cancelling. Without Clear the drop is cancelled;
        // DropItem is not applied, since dropping is the very action that is refused.
        if (hit.clear) {
            evt.getItemDrop().remove();
            p.sendMessage(languageManager.getMessage("message.item-clear", "reason", hit.reason));
        } else {
            evt.setCancelled(true);
            p.sendMessage(languageManager.getMessage("message.item-banned", "reason", hit.reason));
        }
    }

    // 实体交互
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent evt) {
        Player p = evt.getPlayer();
        if (p.hasPermission("bi.op")) {
            return;
        }

        Entity entity = evt.getRightClicked();
        String world = p.getWorld().getName();
        String serialNumber = BanInfo.isBannedEntity(world, entity);
        if (serialNumber == null || p.hasPermission("bi.ignore." + serialNumber)) {
            return;
        }

        evt.setCancelled(true);
        p.sendMessage(languageManager.getMessage("message.entity-banned", "reason", reasonOf(findInfo(world, serialNumber))));
    }

    // 进服检测背包
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent evt) {
        if (configManager.isCheckBackPack()) {
            sweepInventory(evt.getPlayer());
        }
    }

    // 切换世界检测背包
    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent evt) {
        if (configManager.isCheckBackPack()) {
            sweepInventory(evt.getPlayer());
        }
    }

    // 点击：先交给界面，再检测被点击的物品
    @EventHandler
    public void onInventoryClick(InventoryClickEvent evt) {
        // The screens decide themselves whether a click is cancelled, so they get every click,
        // cancelled or not, and nothing else runs for them.
        InventoryHolder holder = evt.getView().getTopInventory().getHolder();
        if (holder instanceof WorldListInterface) {
            ((WorldListInterface) holder).onClick(evt);
            return;
        }
        if (holder instanceof ListInterface) {
            ((ListInterface) holder).onClick(evt);
            return;
        }
        if (holder instanceof AddInterface) {
            ((AddInterface) holder).onClick(evt);
            return;
        }
        if (holder instanceof NBTBrowserInterface) {
            ((NBTBrowserInterface) holder).onClick(evt);
            return;
        }

        // A craft is also an InventoryClickEvent; onCraftItem judges it by the rule's mode.
        if (!configManager.isInventoryCheck() || evt instanceof CraftItemEvent) {
            return;
        }
        if (!(evt.getWhoClicked() instanceof Player)) {
            return;
        }

        Player p = (Player) evt.getWhoClicked();
        ItemStack item = evt.getCurrentItem();
        if (IItem.isEmpty(item)) {
            return;
        }
        String reason = clearReason(p, item);
        if (reason != null) {
            evt.setCurrentItem(null);
            evt.setCancelled(true);
            p.sendMessage(languageManager.getMessage("message.item-clear", "reason", reason));
        }
    }

    // 关闭：添加界面在关闭时保存
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent evt) {
        InventoryHolder holder = evt.getView().getTopInventory().getHolder();
        if (holder instanceof AddInterface) {
            ((AddInterface) holder).onClose(evt);
        }
    }

    // 区块加载检测方块
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent evt) {
        if (!configManager.isBlockCheckEnable()) {
            return;
        }

        Chunk chunk = evt.getChunk();
        World world = chunk.getWorld();
        String worldName = world.getName();
        // Nothing can match when neither this world nor OverAll has block rules.
        if (dataManager.getBannedBlocks(worldName).isEmpty() && dataManager.getBannedBlocks(configManager.getOverAll()).isEmpty()) {
            return;
        }

        String key = worldName + ":" + chunk.getX() + ":" + chunk.getZ();
        long now = System.currentTimeMillis();
        Long last = scannedChunks.get(key);
        if (last != null && (configManager.isBlockCheckCheckOncePerChunk() || now - last < configManager.getBlockCheckChunkCooldown())) {
            return;
        }
        // CheckChance is a percentage: 10 scans about one chunk load in ten.
        if (!configManager.isBlockCheckAlwaysCheck() && ThreadLocalRandom.current().nextInt(100) >= configManager.getBlockCheckCheckChance()) {
            return;
        }
        scannedChunks.put(key, now);

        // WorldMaxHeight is exclusive and capped at the world's height, so the default 256 scans
        // y 0 to 255.
        int minY = configManager.getBlockCheckWorldMinHeight();
        int maxY = Math.min(configManager.getBlockCheckWorldMaxHeight(), world.getMaxHeight());
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < maxY; y++) {
                    Block block = chunk.getBlock(x, y, z);
                    if (block.getType() == Material.AIR) {
                        continue;
                    }
                    String serialNumber = BanInfo.isBannedBlock(worldName, block);
                    if (serialNumber == null) {
                        continue;
                    }
                    Map<String, Object> info = findInfo(worldName, serialNumber);
                    if (info == null || !Boolean.TRUE.equals(info.get("Clear"))) {
                        continue;
                    }
                    block.setType(Material.AIR);
                    if (configManager.isBlockCheckDebug()) {
                        Banit.plugin.getLogger().info(ChatColor.stripColor(languageManager.getMessage("message.block-check-removed")
                                .replace("{world}", worldName)
                                .replace("{x}", String.valueOf(block.getX()))
                                .replace("{y}", String.valueOf(block.getY()))
                                .replace("{z}", String.valueOf(block.getZ()))));
                    }
                }
            }
        }
    }

    /**
     * Finds the item rule, then the enchantment rule, that stops this action with this item, or
     * null. The player's world is asked before OverAll, and the first rule found decides: its
     * mode must cover the action. bi.op and bi.ignore.&lt;serial&gt; are honoured by DataManager.
     *
     * @param action r, l, p, c or d
     */
    private Hit findItemBan(Player p, ItemStack item, String action) {
        if (IItem.isEmpty(item)) {
            return null;
        }
        String world = p.getWorld().getName();

        BanMatch match = BanInfo.matchBannedItemStack(p, world, item);
        if (match != null) {
            String matchedWorld = match.getWorld();
            String serialNumber = match.getSerialNumber();
            if (modeCovers(dataManager.getBannedItemMode(matchedWorld, serialNumber), action, p.isSneaking())) {
                return new Hit(dataManager.isBannedItemClear(matchedWorld, serialNumber),
                        dataManager.getBannedItemReason(matchedWorld, serialNumber), true);
            }
        }

        String serialNumber = BanInfo.isBannedEnchantment(p, world, item);
        if (serialNumber != null) {
            Map<String, Object> info = findInfo(world, serialNumber);
            if (info != null && modeCovers((String) info.get("Mode"), action, p.isSneaking())) {
                return new Hit(Boolean.TRUE.equals(info.get("Clear")), reasonOf(info), false);
            }
        }
        return null;
    }

    /**
     * Whether a rule's mode covers an action: a covers all, r/l/p/c/d their own action, and sr/sl
     * a right or left click made while sneaking. Example: mode r stops a sneaking right click,
     * mode sr does not stop a plain one.
     */
    private static boolean modeCovers(String mode, String action, boolean sneaking) {
        if (mode == null) {
            return false;
        }
        return mode.equals("a") || mode.equals(action) || (sneaking && mode.equals("s" + action));
    }

    /**
     * Stops an item that is still in the player's hand: Clear removes it, otherwise DropItem (item
     * rules only) drops it through BanInfo.cantUse; the player is told the reason either way.
     */
    private void stopInHand(Player p, ItemStack item, Hit hit) {
        if (hit.clear) {
            PlayerInventory inv = p.getInventory();
            if (item.equals(inv.getItemInHand())) {
                inv.setItemInHand(null);
            } else if (!Version.getType().isLOW() && item.equals(inv.getItemInOffHand())) {
                inv.setItemInOffHand(null);
            } else {
                inv.remove(item);
            }
            p.sendMessage(languageManager.getMessage("message.item-clear", "reason", hit.reason));
            return;
        }
        if (hit.itemRule && configManager.isDropItem()) {
            BanInfo.cantUse(p, item);
        }
        p.sendMessage(languageManager.getMessage("message.item-banned", "reason", hit.reason));
    }

    /**
     * The reason of the block rule that stops this action on the block, or null. bi.op passes
     * every block rule and bi.ignore.&lt;serial&gt; passes that one.
     *
     * @param action i, b or p
     */
    private String findBlockBan(Player p, Block block, String action) {
        if (block == null || p.hasPermission("bi.op")) {
            return null;
        }
        String world = p.getWorld().getName();
        String serialNumber = BanInfo.isBannedBlock(world, block);
        if (serialNumber == null || p.hasPermission("bi.ignore." + serialNumber)) {
            return null;
        }
        Map<String, Object> info = findInfo(world, serialNumber);
        String mode = info == null ? "a" : (String) info.get("Mode");
        // A rule stored without a mode counts as a.
        if (mode != null && !mode.equals("a") && !mode.equals(action)) {
            return null;
        }
        return reasonOf(info);
    }

    /**
     * The reason of the Clear rule in mode a that the item matches, or null; used by the
     * inventory checks, as CheckTask does.
     */
    private String clearReason(Player p, ItemStack item) {
        BanMatch match = BanInfo.matchBannedItemStack(p, p.getWorld().getName(), item);
        if (match == null) {
            return null;
        }
        String world = match.getWorld();
        String serialNumber = match.getSerialNumber();
        if (dataManager.isBannedItemClear(world, serialNumber) && "a".equals(dataManager.getBannedItemMode(world, serialNumber))) {
            return dataManager.getBannedItemReason(world, serialNumber);
        }
        return null;
    }

    /**
     * Takes every item of a Clear rule in mode a out of the inventory, as CheckTask does, but at
     * once on the event's thread.
     */
    private void sweepInventory(Player p) {
        if (p.hasPermission("bi.op")) {
            return;
        }
        Inventory inventory = p.getInventory();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (IItem.isEmpty(item)) {
                continue;
            }
            // A copy tells deductItem what to take, as in CheckTask.
            ItemStack copy = item.clone();
            String reason = clearReason(p, copy);
            if (reason != null) {
                IInventoryItem.deductItem(inventory, copy);
                p.sendMessage(languageManager.getMessage("message.item-clear", "reason", reason));
            }
        }
    }

    /**
     * The stored info of a block, entity or enchantment rule, looked up in the player's world
     * first and then in OverAll, since BanInfo does not say which of the two matched.
     */
    private Map<String, Object> findInfo(String world, String serialNumber) {
        Map<String, Object> info = dataManager.getBannedInfo(world, serialNumber);
        return info != null ? info : dataManager.getBannedInfo(configManager.getOverAll(), serialNumber);
    }

    /**
     * The rule's Reason, or the configured default reason when none is stored.
     */
    private String reasonOf(Map<String, Object> info) {
        Object reason = info == null ? null : info.get("Reason");
        return reason != null ? reason.toString() : configManager.getDefaultReason();
    }
}
