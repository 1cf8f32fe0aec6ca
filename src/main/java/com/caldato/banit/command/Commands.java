/*
 * Turns the `/bi`-style subcommands into ban-rule edits, lookups and GUI openings for the Banit
 * plugin. `onCommand` routes each call by argument count and first word to a private handler. Most
 * handlers check the admin permission and read option flags written as `prefix:value` from the
 * argument list. They then call `DataManager` to add, remove, clear or query rules, and send
 * localized text from `LanguageManager`. Block and entity rules are built in an async session that
 * waits for the player to pick a target and confirm. On Folia, world and inventory changes are
 * handed to the region or entity scheduler.
 */
package com.caldato.banit.command;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.config.DataManager;
import com.caldato.banit.config.LanguageManager;
import com.caldato.banit.gui.AddInterface;
import com.caldato.banit.gui.ListInterface;
import com.caldato.banit.gui.NBTBrowserInterface;
import com.caldato.banit.gui.WorldListInterface;
import com.caldato.banit.storage.MySqlDataStorage;
import com.caldato.banit.utils.ArmorBanHelper;
import com.caldato.banit.utils.BanInfo;
import com.caldato.banit.utils.DataMigration;
import com.caldato.banit.utils.EnchantRead;

import de.tr7zw.nbtapi.NBTItem;
import de.tr7zw.nbtapi.NBTList;
import de.tr7zw.nbtapi.NBTListCompound;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;
import pers.tany.yukinoaapi.interfacepart.enchantment.IEnchantment;
import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.player.IAsk;
import pers.tany.yukinoaapi.interfacepart.player.ISelectBlock;
import pers.tany.yukinoaapi.interfacepart.player.ISelectEntity;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.player.Ask;
import pers.tany.yukinoaapi.realizationpart.player.SelectBlock;
import pers.tany.yukinoaapi.realizationpart.player.SelectEntity;

/**
 * Command executor for the plugin's single command; every path returns true, so Bukkit never
 * prints the command's usage line, and all feedback comes from language messages.
 */
public class Commands implements CommandExecutor {
    /**
     * `plugin` is used only for scheduling and for reloading the data file; the three managers
     * below are read once and shared by every handler.
     */
    private final Banit plugin;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    private final DataManager dataManager;

    /**
     * The managers come from Banit's static getters at construction time, so Banit must create
     * them before this executor is built, or the fields stay whatever those getters returned then.
     */
    public Commands(Banit plugin) {
        this.plugin = plugin;
        this.configManager = Banit.getConfigManager();
        this.languageManager = Banit.getLanguageManager();
        this.dataManager = Banit.getDataManager();
    }

    /**
     * The deprecation warning is suppressed for the single-hand `getItemInHand` and the name-based
     * Enchantment lookups used by the handlers below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // `reload`, `migrateToMySQL` and `clear` are matched before the console check, so the
        // console can run them; every later branch needs a Player.
        if (args.length==1) {
            if (args[0].equalsIgnoreCase("reload")) {
                return handleReload(sender);
            }
            if (args[0].equalsIgnoreCase("migrateToMySQL")) {
                return handleMigrateToMySQL(sender);
            }
            if (args[0].equalsIgnoreCase("clear")) {
                return handleClearAll(sender);
            }
        }
        // `clear <world>` with exactly two arguments empties one world, while the bare `clear`
        // above empties all worlds.
        if (args.length==2 && args[0].equalsIgnoreCase("clear")) {
            return handleClearWorld(sender, args[1]);
        }
        // Any input that reached here and is not a player's (the console, a command block) is not
        // a console command, so the console help list is sent instead.
        if (!(sender instanceof Player)) {
            List<String> helpMessages = languageManager.getMessageList("command.console-help");
            for (String message : helpMessages) {
                sender.sendMessage(message);
            }
            return true;
        }
        // From here on the sender is treated as a player; the same first word can mean different
        // things by count, e.g. `list` opens the world overview and `list nether` opens that
        // world's rules.
        Player player=(Player) sender;
        if (args.length==1) {
            if (args[0].equalsIgnoreCase("nbt")) {
                return handleNbt(player);
            }
            if (args[0].equalsIgnoreCase("ench")) {
                return handleEnch(player);
            }
            if (args[0].equalsIgnoreCase("list")) {
                return handleList(player);
            }
        }
        if (args.length==2) {
            if (args[0].equalsIgnoreCase("list")) {
                return handleListWorld(player, args[1]);
            }
            if (args[0].equalsIgnoreCase("set")) {
                return handleSet(player, args[1]);
            }
        }
        // These subcommands accept any number of trailing flags, so `add world:nether clear:false`
        // still routes to `handleAdd`, with the whole args array, subcommand included, passed as
        // flags.
        if (args.length>=1) {
            if (args[0].equalsIgnoreCase("check")) {
                return handleCheck(player, args);
            }
            if (args[0].equalsIgnoreCase("add")) {
                return handleAdd(player, args);
            }
            if (args[0].equalsIgnoreCase("adds")) {
                return handleAdds(player, args);
            }
            if (args[0].equalsIgnoreCase("addblock")) {
                return handleAddBlock(player, args);
            }
            if (args[0].equalsIgnoreCase("addentity")) {
                return handleAddEntity(player, args);
            }
        }
        // `addench` needs the enchantment name at `args[1]`, hence the length check of at least
        // two.
        if (args.length>=2 && args[0].equalsIgnoreCase("addench")) {
            return handleAddEnch(player, args);
        }
        // Anything unmatched, such as `list a b`, ends here: admins get the full help list and
        // others one short hint.
        if (isAdmin(player)) {
            List<String> helpMessages = languageManager.getMessageList("command.help");
            for (String message : helpMessages) {
                player.sendMessage(message);
            }
        } else {
            player.sendMessage(languageManager.getMessage("command.help-list"));
        }
        return true;
    }

    /**
     * Admin means op or holding `bi.op`; every handler except the two `list` ones gates on this.
     */
    public static boolean isAdmin(CommandSender sender) {
        return sender.isOp() || sender.hasPermission("bi.op");
    }

    /**
     * Per-world counts are sent before anything is reloaded, so they describe the rules as they
     * were before the reload.
     */
    private boolean handleReload(CommandSender sender) {
        if (!isAdmin(sender)) {
            sender.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        int all = 0;
        for (String worldName : dataManager.getBannedWorlds()) {
            int itemCount = dataManager.getBannedItems(worldName).size();
            int blockCount = dataManager.getBannedBlocks(worldName).size();
            int entityCount = dataManager.getBannedEntities(worldName).size();
            int enchCount = dataManager.getBannedEnchantments(worldName).size();
            // The world key that equals `configManager.getOverAll()` holds the global rules and is
            // shown with the localized "global" label instead of its raw name.
            String displayWorld = worldName.equals(configManager.getOverAll()) ? languageManager.getMessage("gui.global") : worldName;
            if (itemCount > 0) sender.sendMessage(languageManager.getMessage("command.stats-world-item").replace("{0}", displayWorld).replace("{1}", String.valueOf(itemCount)));
            if (blockCount > 0) sender.sendMessage(languageManager.getMessage("command.stats-world-block").replace("{0}", displayWorld).replace("{1}", String.valueOf(blockCount)));
            if (entityCount > 0) sender.sendMessage(languageManager.getMessage("command.stats-world-entity").replace("{0}", displayWorld).replace("{1}", String.valueOf(entityCount)));
            if (enchCount > 0) sender.sendMessage(languageManager.getMessage("command.stats-world-enchantment").replace("{0}", displayWorld).replace("{1}", String.valueOf(enchCount)));
            // The total counts only the lines actually sent; for a world with 2 items and 1 block,
            // `all` grows by 3 and two lines are printed.
            all += itemCount + blockCount + entityCount + enchCount;
        }
        // The empty separator line is sent only when at least one count line was printed.
        if (all > 0) {
            sender.sendMessage("");
        }
        // Config and language are reloaded first, `Banit.data` is replaced with a freshly loaded
        // data file, and only then is `dataManager.reload()` called.
        configManager.loadConfig();
        languageManager.loadLanguage();
        Banit.data = IConfig.loadConfig(plugin, "", "data");
        dataManager.reload();
        sender.sendMessage(languageManager.getMessage("command.reload-success"));
        return true;
    }

    private boolean handleMigrateToMySQL(CommandSender sender) {
        if (!isAdmin(sender)) {
            sender.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        // Migration runs only when the active storage backend is `MySqlDataStorage`; any other
        // backend gets the not-mysql-mode message.
        if (!(Banit.getDataStorage() instanceof MySqlDataStorage)) {
            sender.sendMessage(languageManager.getMessage("error.not-mysql-mode"));
            return true;
        }
        DataMigration.migrateDataToMySQL(sender);
        return true;
    }

    /**
     * Refuses when there are no banned worlds, so the success message is sent only after something
     * was cleared.
     */
    private boolean handleClearAll(CommandSender sender) {
        if (!isAdmin(sender)) {
            sender.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (dataManager.getBannedWorlds().isEmpty()) {
            sender.sendMessage(languageManager.getMessage("error.no-world-bans"));
            return true;
        }
        dataManager.clearAll();
        // On Folia, inventory actions must run on the thread that owns the player, so each close
        // is scheduled per player; on other servers they run directly in this call.
        if (IScheduler.isFolia()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                IScheduler.runAtEntity(plugin, p, () -> closeListView(p));
            }
        } else {
            for (Player p : Bukkit.getOnlinePlayers()) {
                closeListView(p);
            }
        }
        sender.sendMessage(languageManager.getMessage("command.clear-all-success"));
        return true;
    }

    /**
     * Closes only the two list GUIs, whose displayed rules are stale after a clear; any other open
     * inventory is left alone.
     */
    private static void closeListView(Player p) {
        if (p.getOpenInventory().getTopInventory().getHolder() instanceof ListInterface
                || p.getOpenInventory().getTopInventory().getHolder() instanceof WorldListInterface) {
            p.closeInventory();
        }
    }

    /**
     * A world counts as empty when its item, block, entity and enchantment lists are all empty;
     * `clear <world>` on such a world only reports that.
     */
    private boolean handleClearWorld(CommandSender sender, String worldName) {
        if (!isAdmin(sender)) {
            sender.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (dataManager.getBannedItems(worldName).isEmpty() && dataManager.getBannedBlocks(worldName).isEmpty()
                && dataManager.getBannedEntities(worldName).isEmpty() && dataManager.getBannedEnchantments(worldName).isEmpty()) {
            sender.sendMessage(languageManager.getMessage("error.no-world-list-content", "world", worldName));
            return true;
        }
        dataManager.clearWorld(worldName);
        sender.sendMessage(languageManager.getMessage("command.clear-world-success", "world", worldName));
        return true;
    }

    /**
     * Opens the NBT browser for the held item; an item whose NBT has no keys at all gets the
     * no-nbt message instead.
     */
    private boolean handleNbt(Player player) {
        if (!isAdmin(player)) {
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(languageManager.getMessage("error.empty-hand"));
            return true;
        }
        ItemStack itemStack = player.getItemInHand();
        NBTItem nbtItem = new NBTItem(itemStack);
        if (nbtItem.getKeys().isEmpty()) {
            player.sendMessage(languageManager.getMessage("nbt.no-nbt"));
            return true;
        }
        // 打开可视化NBT浏览器
        NBTBrowserInterface browser = new NBTBrowserInterface(player, itemStack);
        // The three hint messages are sent after the browser is opened, in this order.
        player.openInventory(browser.getInventory());
        player.sendMessage(languageManager.getMessage("nbt-browser.opened"));
        player.sendMessage(languageManager.getMessage("nbt-browser.navigate-tip"));
        player.sendMessage(languageManager.getMessage("nbt-browser.select-tip"));
        return true;
    }

    /**
     * Lists the enchantments on the held item, working on a clone so the conversion below never
     * touches the stack in the hand.
     */
    private boolean handleEnch(Player player) {
        if (!isAdmin(player)) {
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(languageManager.getMessage("error.empty-hand"));
            return true;
        }
        ItemStack itemStack = player.getItemInHand().clone();
        // Enchanted books keep their enchantments under `StoredEnchantments`, not under the item's
        // own enchantment list, so they need converting before `EnchantRead` can see them.
        if (itemStack.getType().equals(new ItemBuilder("ENCHANTED_BOOK").getType())) {
            try {
                NBTItem nbtItem = new NBTItem(itemStack);
                // The list is copied into an `ench` compound list only when the book has no `ench`
                // key yet, and `StoredEnchantments` is then removed so the result carries a single
                // list.
                if (!nbtItem.hasKey("ench")) {
                    NBTList<NBTListCompound> storedEnchantmentsList = (NBTList) nbtItem.getCompoundList("StoredEnchantments");
                    nbtItem.addCompound("ench");
                    NBTList<NBTListCompound> enchList = (NBTList) nbtItem.getCompoundList("ench");
                    enchList.addAll(storedEnchantmentsList);
                    nbtItem.removeKey("StoredEnchantments");
                    // `getItem()` builds a new stack from the edited NBT; the reassignment is what
                    // makes `EnchantRead` below read the converted data.
                    itemStack = nbtItem.getItem();
                }
            } catch (Exception e) {
                player.sendMessage(languageManager.getMessage("enchantment.nbtapi-error"));
                return true;
            }
        }
        Map<Enchantment, Integer> enchantments = EnchantRead.enchantments(itemStack);
        if (enchantments.isEmpty()) {
            player.sendMessage(languageManager.getMessage("enchantment.no-enchantment"));
            return true;
        }
        // One message is sent per enchantment, with `{0}` replaced by the display name and `{1}`
        // by the level, e.g. Sharpness with level 5 fills `{1}` with "5".
        for (Map.Entry<Enchantment, Integer> entry:enchantments.entrySet()) {
            player.sendMessage(languageManager.getMessage("enchantment.info")
                .replace("{0}", IEnchantment.getName(entry.getKey()))
                .replace("{1}", entry.getValue().toString()));
        }
        return true;
    }

    /**
     * Listing needs `bi.list` rather than the admin check, and opens the world overview at page 1
     * only when some world has rules.
     */
    private boolean handleList(Player player) {
        if (!player.hasPermission("bi.list")) {
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (dataManager.getBannedWorlds().isEmpty()) {
            player.sendMessage(languageManager.getMessage("error.no-world-content"));
            return true;
        }
        IInventory.openInventory(new WorldListInterface(player, 1),player);
        return true;
    }

    /**
     * The same four-list emptiness test as `clear <world>` guards the per-world list, which opens
     * at page 1.
     */
    private boolean handleListWorld(Player player, String worldName) {
        if (!player.hasPermission("bi.list")) {
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (dataManager.getBannedItems(worldName).isEmpty() && dataManager.getBannedBlocks(worldName).isEmpty()
                && dataManager.getBannedEntities(worldName).isEmpty() && dataManager.getBannedEnchantments(worldName).isEmpty()) {
            player.sendMessage(languageManager.getMessage("error.no-world-list-content", "world", worldName));
            return true;
        }
        IInventory.openInventory(new ListInterface(player, 1, worldName),player);
        return true;
    }

    /**
     * Sets the item that represents a world in the list GUI; it is refused for worlds with no
     * rules of any kind, so a display item can only be set on a world that has entries.
     */
    private boolean handleSet(Player player, String worldName) {
        if (!isAdmin(player)) {
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(languageManager.getMessage("error.empty-hand"));
            return true;
        }
        if (dataManager.getBannedItems(worldName).isEmpty() && dataManager.getBannedBlocks(worldName).isEmpty()
                && dataManager.getBannedEntities(worldName).isEmpty() && dataManager.getBannedEnchantments(worldName).isEmpty()) {
            player.sendMessage(languageManager.getMessage("error.no-world-list-content", "world", worldName));
            return true;
        }
        ItemStack itemStack = player.getItemInHand();
        dataManager.setWorldDisplayItem(worldName, itemStack);
        player.sendMessage(languageManager.getMessage("command.set-material-success"));
        return true;
    }

    /**
     * Tells whether the held item matches an existing rule in the world given by a `world:` flag,
     * or in the global entry when none is given.
     */
    private boolean handleCheck(Player player, String[] args) {
        if (!isAdmin(player)) {
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(languageManager.getMessage("error.empty-hand"));
            return true;
        }
        List<String> flag=Arrays.asList(args);
        ItemStack itemStack=player.getItemInHand();
        String worldName=configManager.getOverAll();
        // Only the first `world:` flag counts because of the break; `replace` strips every
        // occurrence of the prefix, so `world:nether` becomes `nether`.
        for (String f:flag) {
            if (f.startsWith("world:")) {
                worldName=f.replace("world:","");
                break;
            }
        }
        // The global key skips the existence check, since it names no loaded world; any other name
        // must be a world Bukkit currently has loaded.
        if (!worldName.equals(configManager.getOverAll()) && Bukkit.getWorld(worldName) == null) {
            player.sendMessage(languageManager.getMessage("error.world-not-exist"));
            return true;
        }
        // A non-null result from `isBannedItemStack` means some rule matched; the `true` argument
        // is passed through unchanged.
        if (dataManager.isBannedItemStack(player, worldName, itemStack, true) != null) {
            player.sendMessage(languageManager.getMessage("command.item-already-banned"));
        }
        else {
            player.sendMessage(languageManager.getMessage("command.item-not-banned"));
        }
        return true;
    }

    /**
     * Builds one item rule from the held stack and the flags; every flag is optional and compared
     * as an exact, case-sensitive string, so `use:Right` is ignored.
     */
    private boolean handleAdd(Player player, String[] args) {
        if (!isAdmin(player)){
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        if (IItem.isEmptyHand(player)) {
            player.sendMessage(languageManager.getMessage("error.empty-hand"));
            return true;
        }
        return addItemRule(player, Arrays.asList(args), player.getItemInHand());
    }

    /**
     * Reads the `add` flags and stores `itemStack` as one item rule, with the world check and the
     * `HasFlag` roll-back; `add`, the add GUI and the NBT browser all go through here.
     */
    public boolean addItemRule(Player player, List<String> flag, ItemStack itemStack) {
        // The random 10-character serial is the rule's key; the duplicate check and the rollback
        // below both use it.
        String serialNumber=IRandom.createRandomString(10);
        String id=itemStack.getType().toString();
        short durability=itemStack.getDurability();
        String worldName=configManager.getOverAll();
        boolean clear=true;
        String mode="a";
        String reason=configManager.getDefaultReason();
        // The first `world:` flag wins.
        for (String f:flag) {
            if (f.startsWith("world:")) {
                worldName=f.replace("world:","");
                break;
            }
        }
        // Defaults are global world, clear on, mode `a` and the configured default reason.
        if (flag.contains("clear:false")) clear=false;
        // Only the first matching `use:` flag in this chain sets the mode; e.g. `use:left
        // use:right` still gives `r`, because `use:right` is tested first.
        if (flag.contains("use:right")) mode="r";
        else if (flag.contains("use:left")) mode="l";
        else if (flag.contains("use:shiftright")) mode="sr";
        else if (flag.contains("use:shiftleft")) mode="sl";
        else if (flag.contains("use:place")) mode="p";
        else if (flag.contains("use:craft")) mode="c";
        else if (flag.contains("use:drop")) mode="d";
        else if (flag.contains("use:main")) mode="m";
        else if (flag.contains("use:off")) mode="o";
        // 护甲模式
        else if (flag.contains("use:helmet")) mode="helmet";
        else if (flag.contains("use:chestplate")) mode="chest";
        else if (flag.contains("use:leggings")) mode="legs";
        else if (flag.contains("use:boots")) mode="boots";
        else if (flag.contains("use:armor")) mode="armor";
        // 装备模式
        else if (flag.contains("use:equip")) mode="equip";
        // 护甲模式默认不清理物品
        if (!flag.contains("clear:true") && !flag.contains("clear:false") && ArmorBanHelper.isArmorMode(mode)) {
            clear = false;
        }
        // The first `reason:` flag wins, and the reason is a single argument, so it holds no
        // spaces.
        for (String r:flag) {
            if (r.startsWith("reason:")) {
                reason=r.replace("reason:","");
                break;
            }
        }
        if (!worldName.equals(configManager.getOverAll()) && Bukkit.getWorld(worldName) == null) {
            player.sendMessage(languageManager.getMessage("error.world-not-exist"));
            return true;
        }
        // `distinguish` is 0 by default, 1 for `range:all` and 2 for `range:exactly`; if both are
        // given, `range:all` wins.
        int distinguish=0;
        if (flag.contains("range:all")) distinguish=1;
        else if (flag.contains("range:exactly")) distinguish=2;
        String key=null;
        String value=null;
        String fuzzyNBT=null;
        // For `key:`, `value:` and `fuzzynbt:` the last occurrence wins. `fuzzynbt:` uses
        // `replaceFirst`, so a later `fuzzynbt:` inside the value is kept, while `key:` and
        // `value:` lose every occurrence of their prefix.
        for (String f:flag) {
            if (f.startsWith("key:")) key=f.replace("key:","");
            else if (f.startsWith("value:")) value=f.replace("value:","");
            else if (f.startsWith("fuzzynbt:")) fuzzyNBT=f.replaceFirst("fuzzynbt:","");
        }
        // The rule is stored first. It is removed again by its serial when the config's flag
        // option is on and `BanInfo.hasFlag` reports that serial, so at most one message is sent
        // either way.
        dataManager.addBannedItem(worldName, serialNumber, itemStack, id, durability, distinguish, clear, mode, reason, key, value, fuzzyNBT);
        if (configManager.isHasFlag() && BanInfo.hasFlag(serialNumber)) {
            player.sendMessage(languageManager.getMessage("error.item-already-banned"));
            dataManager.removeBannedItem(worldName, serialNumber);
        }
        else {
            player.sendMessage(languageManager.getMessage("command.add-success"));
        }
        return true;
    }

    /**
     * Opens the add GUI with the full argument list, subcommand included, so the interface sees
     * the same flags as `add` would.
     */
    private boolean handleAdds(Player player, String[] args) {
        if (!isAdmin(player)) {
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        // 打开添加界面
        IInventory.openInventory(new AddInterface(player, Arrays.asList(args)), player);
        player.sendMessage(languageManager.getMessage("gui.add-interface-hint"));
        return true;
    }

    /**
     * Flags are captured now but parsed only after the player confirms. The select and ask loops
     * wait on the player, so they run on an async task while the command returns at once.
     */
    private boolean handleAddBlock(Player player, String[] args) {
        if (!isAdmin(player)){
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        List<String> flag=Arrays.asList(args);
        IScheduler.runAsync(plugin, () -> {
            player.sendMessage(languageManager.getMessage("block.select-hint"));
            while (true) {
                // Each pass builds a fresh `SelectBlock`. A click leads to confirmation; a quit
                // ends the session; any other result repeats the selection hint and waits again.
                ISelectBlock selectBlock=new SelectBlock(player);
                selectBlock.setQuitClose(true);
                SelectBlock.ClickSource clickSource=selectBlock.getClickSource();
                if (clickSource.isClick()) {
                    Block block=selectBlock.getSelect();
                    player.sendMessage(languageManager.getMessage("block.confirm-hint"));
                    // The confirmation loop repeats until `true` with a non-empty hand, `false`,
                    // or a quit. Any other answer, or `true` with an empty hand, re-sends the
                    // confirm hint.
                    while (true) {
                        IAsk ask=new Ask(player);
                        ask.setQuitClose(true);
                        Ask.Reason reason=ask.getReason();
                        if (reason.isAnswer()) {
                            String answer=ask.getAnswer();
                            if (answer.equalsIgnoreCase("true")) {
                                if (!IItem.isEmptyHand(player)) {
                                    String serialNumber=IRandom.createRandomString(10);
                                    String worldName=configManager.getOverAll();
                                    boolean clear=true;
                                    String mode="a";
                                    String banReason=configManager.getDefaultReason();
                                    for (String f:flag) {
                                        if (f.startsWith("world:")) {
                                            worldName=f.replace("world:","");
                                            break;
                                        }
                                    }
                                    if (flag.contains("clear:false")) clear=false;
                                    // Block modes are `i`, `b` and `p`, with `a` when no `use:`
                                    // flag matches.
                                    if (flag.contains("use:interact")) mode="i";
                                    else if (flag.contains("use:break")) mode="b";
                                    else if (flag.contains("use:place")) mode="p";
                                    // There is no break in this loop, so the last `reason:` flag
                                    // wins here, unlike in `add` where the first one does.
                                    for (String r:flag) {
                                        if (r.startsWith("reason:")) banReason=r.replace("reason:","");
                                    }
                                    // A missing world ends the whole session after the message;
                                    // the player must run the command again.
                                    if (!worldName.equals(configManager.getOverAll()) && Bukkit.getWorld(worldName) == null) {
                                        player.sendMessage(languageManager.getMessage("error.world-not-exist"));
                                        return;
                                    }
                                    int distinguish=0;
                                    if (flag.contains("range:all")) distinguish=1;
                                    else if (flag.contains("range:exactly")) distinguish=2;
                                    // `distinguish` follows the same range flags as item rules: 1
                                    // for `range:all`, 2 for `range:exactly`.
                                    addBlockRule(player, worldName, serialNumber, block, distinguish, clear, mode, banReason);
                                    return;
                                } else {
                                    player.sendMessage(languageManager.getMessage("error.empty-hand"));
                                }
                            } else if (answer.equalsIgnoreCase("false")) {
                                player.sendMessage(languageManager.getMessage("block.cancel-success"));
                                return;
                            }
                        } else if (reason.equals(Ask.Reason.quit)) {
                            return;
                        }
                        player.sendMessage(languageManager.getMessage("block.confirm-hint"));
                    }
                }
                // A quit from block selection leaves the outer loop and ends the task without a
                // message.
                if (clickSource.equals(SelectBlock.ClickSource.quit)) break;
                player.sendMessage(languageManager.getMessage("block.select-hint"));
            }
        });
        return true;
    }

    /**
     * Adds the block rule and rolls it back by serial when the flag check reports it, exactly as
     * item rules do.
     */
    private void addBlockRule(Player player, String worldName, String serialNumber, Block block, int distinguish, boolean clear, String mode, String reason) {
        Runnable add = () -> {
            dataManager.addBannedBlock(worldName, serialNumber, block, distinguish, clear, mode, reason);
            if (configManager.isHasFlag() && BanInfo.hasFlag(serialNumber)) {
                player.sendMessage(languageManager.getMessage("error.block-already-banned"));
                dataManager.removeBannedBlock(worldName, serialNumber);
            } else {
                player.sendMessage(languageManager.getMessage("command.add-success"));
            }
        };
        // On Folia the work runs on the region owning the block's location; otherwise it runs
        // immediately on the calling thread, which here is the async session thread.
        if (IScheduler.isFolia()) {
            IScheduler.runAtLocation(plugin, block.getLocation(), add);
        } else {
            add.run();
        }
    }

    /**
     * Same select-then-confirm session as for blocks, but for an entity. It reuses the block
     * confirm and cancel messages, and it takes no clear or use flags.
     */
    private boolean handleAddEntity(Player player, String[] args) {
        if (!isAdmin(player)){
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        List<String> flag=Arrays.asList(args);
        IScheduler.runAsync(plugin, () -> {
            player.sendMessage(languageManager.getMessage("entity.select-hint"));
            while (true) {
                ISelectEntity selectEntity=new SelectEntity(player);
                selectEntity.setQuitClose(true);
                SelectEntity.InteractSource interactSource=selectEntity.getInteractSource();
                if (interactSource.isClick()) {
                    Entity entity=selectEntity.getSelect();
                    player.sendMessage(languageManager.getMessage("block.confirm-hint"));
                    while (true) {
                        IAsk ask=new Ask(player);
                        ask.setQuitClose(true);
                        Ask.Reason reason=ask.getReason();
                        if (reason.isAnswer()) {
                            String answer=ask.getAnswer();
                            if (answer.equalsIgnoreCase("true")) {
                                if (!IItem.isEmptyHand(player)) {
                                    String serialNumber=IRandom.createRandomString(10);
                                    String worldName=configManager.getOverAll();
                                    String banReason=configManager.getDefaultReason();
                                    for (String f:flag) {
                                        if (f.startsWith("world:")) {
                                            worldName=f.replace("world:","");
                                            break;
                                        }
                                    }
                                    for (String r:flag) {
                                        if (r.startsWith("reason:")) banReason=r.replace("reason:","");
                                    }
                                    if (!worldName.equals(configManager.getOverAll()) && Bukkit.getWorld(worldName) == null) {
                                        player.sendMessage(languageManager.getMessage("error.world-not-exist"));
                                        return;
                                    }
                                    int distinguish=0;
                                    // For entities the range flags differ: `range:sort` gives 1
                                    // and `range:name` gives 2, with 0 otherwise.
                                    if (flag.contains("range:sort")) distinguish=1;
                                    else if (flag.contains("range:name")) distinguish=2;
                                    addEntityRule(player, worldName, serialNumber, entity, distinguish, banReason);
                                    return;
                                } else {
                                    player.sendMessage(languageManager.getMessage("error.empty-hand"));
                                }
                            } else if (answer.equalsIgnoreCase("false")) {
                                player.sendMessage(languageManager.getMessage("block.cancel-success"));
                                return;
                            }
                        } else if (reason.equals(Ask.Reason.quit)) {
                            return;
                        }
                        player.sendMessage(languageManager.getMessage("block.confirm-hint"));
                    }
                }
                // A quit from entity selection ends the session; other non-click results repeat
                // the selection hint.
                if (interactSource.equals(SelectEntity.InteractSource.quit)) break;
                player.sendMessage(languageManager.getMessage("entity.select-hint"));
            }
        });
        return true;
    }

    /**
     * Adds the entity rule, and removes it again by serial when the flag check reports it.
     */
    private void addEntityRule(Player player, String worldName, String serialNumber, Entity entity, int distinguish, String reason) {
        Runnable add = () -> {
            dataManager.addBannedEntity(worldName, serialNumber, entity, distinguish, reason);
            if (configManager.isHasFlag() && BanInfo.hasFlag(serialNumber)) {
                player.sendMessage(languageManager.getMessage("error.entity-already-banned"));
                dataManager.removeBannedEntity(worldName, serialNumber);
            } else {
                player.sendMessage(languageManager.getMessage("command.add-success"));
            }
        };
        // On Folia the work is scheduled on the selected entity's own thread; otherwise it runs
        // immediately on the caller's thread.
        if (IScheduler.isFolia()) {
            IScheduler.runAtEntity(plugin, entity, add);
        } else {
            add.run();
        }
    }

    /**
     * Bans one enchantment, looked up from `args[1]` by display name or by Bukkit's internal name,
     * ignoring case; `damage_all` matches the internal name `DAMAGE_ALL`.
     */
    private boolean handleAddEnch(Player player, String[] args) {
        if (!isAdmin(player)){
            player.sendMessage(languageManager.getMessage("error.no-permission"));
            return true;
        }
        Enchantment targetEnchantment=null;
        for (Enchantment ench:Enchantment.values()) {
            String displayName=IEnchantment.getName(ench);
            String internalName=ench.getName();
            if (displayName.equalsIgnoreCase(args[1]) || internalName.equalsIgnoreCase(args[1])) {
                targetEnchantment=ench;
                break;
            }
        }
        // When no loop match is found, a direct `getByName` on the upper-cased argument is tried
        // before giving up.
        if (targetEnchantment==null) {
            targetEnchantment=Enchantment.getByName(args[1].toUpperCase());
        }
        if (targetEnchantment==null) {
            player.sendMessage(languageManager.getMessage("error.enchantment-not-exist"));
            return true;
        }
        List<String> flag=Arrays.asList(args);
        String serialNumber=IRandom.createRandomString(10);
        String worldName=configManager.getOverAll();
        boolean clear=true;
        String mode="a";
        // `level` stays a string and defaults to `>0`; a `level:` flag replaces it verbatim, e.g.
        // `level:>=3` gives `>=3`.
        String level=">0";
        String reason=configManager.getDefaultReason();
        for (String f:flag) {
            if (f.startsWith("world:")) {
                worldName=f.replace("world:","");
                break;
            }
        }
        if (flag.contains("clear:false")) clear=false;
        // Enchantment rules accept only the `r`, `l`, `sr`, `sl` and `d` modes; any other `use:`
        // flag leaves mode `a`.
        if (flag.contains("use:right")) mode="r";
        else if (flag.contains("use:left")) mode="l";
        else if (flag.contains("use:shiftright")) mode="sr";
        else if (flag.contains("use:shiftleft")) mode="sl";
        else if (flag.contains("use:drop")) mode="d";
        for (String r:flag) {
            if (r.startsWith("reason:")) {
                reason=r.replace("reason:","");
                break;
            }
        }
        for (String r:flag) {
            if (r.startsWith("level:")) {
                level=r.replace("level:","");
                break;
            }
        }
        // The world check comes after all flags are parsed but before anything is stored, so an
        // unknown world leaves the data unchanged.
        if (!worldName.equals(configManager.getOverAll()) && Bukkit.getWorld(worldName) == null) {
            player.sendMessage(languageManager.getMessage("error.world-not-exist"));
            return true;
        }
        String enchName=targetEnchantment.getName();
        // The rule stores the enchantment's internal name, not the text typed, so `damage_all` and
        // its display name produce the same stored rule.
        dataManager.addBannedEnchantment(worldName, serialNumber, enchName, clear, mode, level, reason);
        if (configManager.isHasFlag() && BanInfo.hasFlag(serialNumber)) {
            player.sendMessage(languageManager.getMessage("error.enchantment-already-banned"));
            dataManager.removeBannedEnchantment(worldName, serialNumber);
        } else {
            player.sendMessage(languageManager.getMessage("command.add-success"));
        }
        return true;
    }
}
