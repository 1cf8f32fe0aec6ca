/*
 * Stand-in for the game clients, at the stand-in server's console (no Bukkit counterpart): the
 * lines that stand for a player's actions, plus lines that set up and show the world. Each action
 * fires the events the game would fire, through the server (sync events on the main thread, chat
 * on a worker), then applies the vanilla effect unless cancelled; a cancellable event reports
 * "* <Event> passed" or "* <Event> cancelled". Entity ids are the console's own numbers.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import de.tr7zw.nbtapi.NBTContainer;
import standin.nbt.Tags;

/**
 * Each console line is matched by its first word against USAGE. A say line goes to chat and every
 * other line runs on the main thread, and the console then waits two ticks. An action fires its
 * Bukkit event through fire and applies its own effect only if the event passed. A Bad error
 * prints just its message; other argument errors also print the usage line. Entity ids come from
 * id in first-seen order and are never reused.
 */
final class PlayerLines {
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        for (String usage : new String[]{"join <player> [op] [world]", "leave <player>", "world <player> <world>",
                "hold <player> hand|off|helmet|chest|legs|boots <material|air> [amount] [ench=<name>:<level>,...]"
                        + " [name=<text_with_underscores>] [nbt=<SNBT to the end of the line>]",
                "as <player> <command line>", "say <player> <text>", "sneak <player> on|off",
                "click <player> left|right air | block <x> <y> <z> | entity <id>",
                "place <player> <x> <y> <z>", "break <player> <x> <y> <z>", "drop <player>",
                "craft <player> <material> [amount]", "slot <player> <raw slot> [left|right|shift]",
                "drag <player> <raw slot>", "close <player>", "dispense <player> <armor material>",
                "setblock <world> <x> <y> <z> <material> [<SNBT tile data>]",
                "spawn <world> <type> [name=<text_with_underscores>] [baby|adult]", "chunk <world> <x> <z>",
                "show <player> | show <world> <x> <y> <z> | show <world> items|entities", "help"}) {
            USAGE.put(usage.split(" ")[0], usage);
        }
    }

    /** A wrong line: only its text is printed. */
    private static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message, null, false, false);
        }
    }

    private final StandInServer server;
    /** Entity id n is ids.get(n - 1). */
    private final List<Entity> ids = new ArrayList<>();
    /** Per player, how many of their messages show has printed. */
    private final Map<String, Integer> shown = new HashMap<>();

    PlayerLines(StandInServer server) {
        this.server = server;
    }

    /** Runs a player line (on the main thread, but for chat), then waits two ticks; false for no player line. */
    boolean run(String line) {
        String[] a = line.split("\\s+");
        String word = a[0].toLowerCase();
        if (!USAGE.containsKey(word)) return false;
        try {
            if (word.equals("say")) server.chat(player(a[1]), rest(line, 2));
            else server.sync(() -> run(word, line, a));
            server.waitTicks(2);
        } catch (Bad e) {
            server.log(e.getMessage());
        } catch (RuntimeException e) {
            boolean told = e instanceof IllegalArgumentException || e instanceof IllegalStateException;
            if (told && e.getMessage() != null && !(e instanceof NumberFormatException)) {
                server.log(e.getMessage());
            }
            server.log("Usage: " + USAGE.get(word));
        }
        return true;
    }

    private void run(String word, String line, String[] a) {
        if (word.equals("help")) {
            server.log("Player lines:\n  " + String.join("\n  ", USAGE.values())
                    + "\nOther lines are console commands (banit ...); stop ends the server.");
        } else if (word.equals("join")) {
            boolean op = false;
            String world = "world";
            for (int i = 2; i < a.length; i++) {
                if (a[i].equalsIgnoreCase("op")) op = true;
                else world = world(a[i]).getName();
            }
            server.join(a[1], op, world);
        } else if (word.equals("setblock")) {
            Block b = block(world(a[1]), a, 2);
            ItemStack type = item(a[5], "1");
            if (type != null && !type.getType().isBlock()) throw new Bad(type.getType() + " is no block");
            Map<String, Object> tile = a.length > 6 && type != null ? compound(rest(line, 6)) : null;
            b.setType(type == null ? Material.AIR : type.getType());
            if (tile != null) ((StandInBlock) b).setTile(tile);
        } else if (word.equals("spawn")) {
            spawn(a);
        } else if (word.equals("chunk")) {
            StandInChunk chunk = world(a[1]).getChunkAt(Integer.parseInt(a[2]) >> 4, Integer.parseInt(a[3]) >> 4);
            // The chunk is always reported as not newly generated, whereas the game passes true
            // for a freshly generated chunk.
            server.callEvent(new ChunkLoadEvent(chunk, false));
            server.log("Loaded chunk " + chunk.getX() + " " + chunk.getZ() + " of " + a[1]);
        } else if (word.equals("show") && a.length > 2) {
            showWorld(world(a[1]), a);
        } else {
            player(word, player(a[1]), line, a);
        }
    }

    private void player(String word, StandInPlayer p, String line, String[] a) {
        switch (word) {
            case "leave" -> server.quit(p);
            case "world" -> {
                Location l = p.getLocation();
                p.teleport(new Location(world(a[2]), l.getX(), l.getY(), l.getZ()));
            }
            case "hold" -> hold(p, line, a);
            case "as" -> {
                try {
                    server.dispatch(p, rest(line, 2));
                } catch (RuntimeException e) {
                    // dispatch logged it
                }
            }
            // This only sets the flag, so no PlayerToggleSneakEvent fires, unlike a real client
            // toggling sneak.
            case "sneak" -> p.setSneaking(Map.of("on", true, "off", false).get(a[2].toLowerCase()));
            case "click" -> {
                boolean right = Map.of("left", false, "right", true).get(a[2].toLowerCase());
                switch (a[3].toLowerCase()) {
                    case "air" -> interact(p, right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR, null);
                    case "block" -> interact(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK,
                            block(p.getWorld(), a, 4));
                    case "entity" -> {
                        if (!right) throw new Bad("Only a right click on an entity is an interaction");
                        fire(new PlayerInteractEntityEvent(p, entity(a[4])));
                    }
                    default -> throw new IllegalArgumentException();
                }
            }
            case "place" -> place(p, block(p.getWorld(), a, 2));
            case "break" -> {
                Block b = block(p.getWorld(), a, 2);
                if (b.getType().isAir()) throw new Bad("No block there");
                if (interact(p, Action.LEFT_CLICK_BLOCK, b) && passed(fire(new BlockBreakEvent(b, p)))) {
                    // The block just turns to air: no items drop and no tool wears down, unlike a
                    // survival player breaking a block in the game.
                    b.setType(Material.AIR);
                }
            }
            case "drop" -> drop(p);
            case "craft" -> craft(p, item(a[2], a.length > 3 ? a[3] : "1"));
            case "slot" -> slot(p, Integer.parseInt(a[2]), a.length > 3 ? a[3].toLowerCase() : "left");
            case "drag" -> drag(p, Integer.parseInt(a[2]));
            case "close" -> {
                InventoryView v = p.getOpenInventory();
                if (v.getTopInventory().getHolder() == p) server.callEvent(new InventoryCloseEvent(v));
                else p.closeInventory();
                give(p, v.getCursor());
                v.setCursor(null);
            }
            case "dispense" -> dispense(p, item(a[2], "1"));
            default -> showPlayer(p);
        }
    }

    // ---- look-ups ----

    private StandInPlayer player(String name) {
        for (StandInPlayer p : server.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        throw new Bad("No player " + name + " is online");
    }

    private StandInWorld world(String name) {
        StandInWorld w = server.getWorld(name);
        if (w == null) throw new Bad("No world " + name + " (worlds: world, world_nether)");
        return w;
    }

    private static Block block(World w, String[] a, int i) {
        return w.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    /** A stack of the material, or null for air. */
    private static ItemStack item(String material, String amount) {
        Material m = Material.matchMaterial(material);
        if (m == null) throw new Bad("Unknown material " + material);
        return m.isAir() ? null : new ItemStack(m, Integer.parseInt(amount));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(String snbt) {
        return (Map<String, Object>) new NBTContainer(snbt).getCompound();
    }

    private int id(Entity e) {
        if (!ids.contains(e)) ids.add(e);
        return ids.indexOf(e) + 1;
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id);
        if (n < 1 || n > ids.size() || !ids.get(n - 1).isValid()) throw new Bad("No entity " + id);
        return ids.get(n - 1);
    }

    /** The text after the first n words. */
    private static String rest(String line, int n) {
        return line.split("\\s+", n + 1)[n];
    }

    /** The armor slot (36 boots .. 39 helmet) the item is worn in, or -1. */
    private static int armorSlot(ItemStack item) {
        String n = item == null ? "" : item.getType().name();
        return n.endsWith("_HELMET") ? 39 : n.endsWith("_CHESTPLATE") || n.equals("ELYTRA") ? 38
                : n.endsWith("_LEGGINGS") ? 37 : n.endsWith("_BOOTS") ? 36 : -1;
    }

    /** Fires a cancellable event (a sync one on the main thread) and reports the outcome. */
    private <T extends Event> T fire(T event) {
        server.callEvent(event);
        server.log("* " + event.getEventName() + (passed(event) ? " passed" : " cancelled"));
        return event;
    }

    private static boolean passed(Event event) {
        return !((Cancellable) event).isCancelled();
    }

    /** Into the inventory; what does not fit falls at the player's feet. */
    private static void give(StandInPlayer p, ItemStack item) {
        if (item == null) return;
        for (ItemStack left : p.getInventory().addItem(item).values()) p.getWorld().dropItem(p.getLocation(), left);
    }

    // ---- actions ----

    private void hold(StandInPlayer p, String line, String[] a) {
        int slot = List.of("boots", "legs", "chest", "helmet", "off", "hand").indexOf(a[2].toLowerCase()) + 36;
        if (slot < 36) throw new IllegalArgumentException();
        boolean counted = a.length > 4 && a[4].matches("\\d+");
        ItemStack item = item(a[3], counted ? a[4] : "1");
        for (int i = counted ? 5 : 4; i < a.length && item != null; i++) {
            String[] kv = a[i].split("=", 2);
            if (kv[0].equals("ench")) {
                for (String e : kv[1].split(",")) {
                    String name = e.substring(0, e.lastIndexOf(':'));
                    Enchantment ench = Enchantment.getByName(name.toUpperCase());
                    String key = name.toLowerCase().replace("minecraft:", "");
                    if (ench == null) ench = Enchantment.getByKey(NamespacedKey.minecraft(key));
                    if (ench == null) throw new Bad("Unknown enchantment " + name);
                    item.addUnsafeEnchantment(ench, Integer.parseInt(e.substring(e.lastIndexOf(':') + 1)));
                }
            } else if (kv[0].equals("name")) {
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(kv[1].replace('_', ' '));
                item.setItemMeta(meta);
            } else if (kv[0].equals("nbt")) {
                merge(item.standinTag(), compound(line.substring(line.indexOf(" nbt=") + 5)));
                break;
            } else {
                throw new IllegalArgumentException();
            }
        }
        if (item != null && item.getType() == Material.ENCHANTED_BOOK && item.hasItemMeta()
                && item.standinTag().containsKey("Enchantments")) {
            item.standinTag().put("StoredEnchantments", item.standinTag().remove("Enchantments"));
        }
        p.getInventory().setItem(slot == 41 ? p.getInventory().getHeldItemSlot() : slot, item);
    }

    /** Merges compound from into compound into, as NBT-API's mergeCompound does. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            if (value instanceof Map<?, ?> m && into.get(key) instanceof Map<?, ?> old) {
                merge((Map<String, Object>) old, (Map<String, Object>) m);
            } else {
                into.put(key, Tags.deepCopy(value));
            }
        });
    }

    /** PlayerInteractEvent with the held item; a right click with armor, not cancelled, wears it in its empty slot. */
    private boolean interact(StandInPlayer p, Action action, Block block) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItem(inv.getHeldItemSlot());
        // Every block click reports the top face, whatever face the line meant, while the game
        // passes the face actually clicked.
        boolean ok = passed(fire(new PlayerInteractEvent(p, action, hand, block, block == null ? null : BlockFace.UP)));
        int slot = armorSlot(hand);
        if (ok && action.name().startsWith("RIGHT") && slot >= 0 && inv.getItem(slot) == null
                && hand == inv.getItem(inv.getHeldItemSlot())) {
            inv.setItem(slot, hand);
            inv.setItemInMainHand(null);
        }
        return ok;
    }

    /** A right click on the block below, then the held block appears (BlockPlaceEvent) and one is used up. */
    private void place(StandInPlayer p, Block b) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.getType().isBlock() || hand.getType().isAir()) throw new Bad(p.getName() + " holds no block");
        if (!b.getType().isAir()) throw new Bad("There is " + b.getType() + " already");
        // The block is always placed against the one below it, whereas the game uses whichever
        // neighbouring face the player aimed at.
        Block against = b.getWorld().getBlockAt(b.getX(), b.getY() - 1, b.getZ());
        if (!interact(p, Action.RIGHT_CLICK_BLOCK, against)) return;
        org.bukkit.block.BlockState air = b.getState();
        b.setType(hand.getType());
        if (!passed(fire(new BlockPlaceEvent(b, air, against, hand, p, true, EquipmentSlot.HAND)))) {
            b.setType(Material.AIR);
        } else if (hand == p.getInventory().getItemInMainHand()) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
        }
    }

    /** The held stack leaves the hand and lies at the player's feet; a cancelled drop gives it back. */
    private void drop(StandInPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) throw new Bad(p.getName() + " holds nothing");
        // The whole held stack is dropped, as with Ctrl+Q in the game, never a single item as with
        // plain Q.
        p.getInventory().setItemInMainHand(null);
        Item drop = p.getWorld().dropItem(p.getLocation(), hand);
        if (!passed(fire(new PlayerDropItemEvent(p, drop)))) {
            drop.remove();
            give(p, drop.getItemStack());
        } else if (drop.isValid()) {
            server.log("Dropped item id " + id(drop));
        }
    }

    /** A shift-click on the result slot of the own crafting view; not cancelled, the result goes into the inventory. */
    private void craft(StandInPlayer p, ItemStack result) {
        InventoryView v = p.getOpenInventory();
        if (v.getTopInventory().getHolder() != p) throw new Bad(p.getName() + " has a screen open");
        // No recipe or grid is checked and no ingredients are used up; the named result simply
        // appears in slot 0, unlike game crafting.
        v.setItem(0, result);
        boolean ok = passed(fire(new CraftItemEvent(result::clone, v, SlotType.RESULT, 0, ClickType.SHIFT_LEFT,
                InventoryAction.MOVE_TO_OTHER_INVENTORY)));
        ItemStack made = v.getItem(0);
        v.setItem(0, null);
        if (ok) give(p, made);
    }

    private static void checkRaw(InventoryView v, int raw) {
        if (raw < 0 || raw >= v.countSlots()) throw new Bad("Raw slots of this view: 0-" + (v.countSlots() - 1));
    }

    /** InventoryClickEvent on the open view, then Bukkit's cursor semantics. */
    private void slot(StandInPlayer p, int raw, String how) {
        ClickType click = Map.of("left", ClickType.LEFT, "right", ClickType.RIGHT, "shift", ClickType.SHIFT_LEFT)
                .get(how);
        if (click == null) throw new IllegalArgumentException();
        InventoryView v = p.getOpenInventory();
        checkRaw(v, raw);
        Inventory top = v.getTopInventory();
        boolean own = top.getHolder() == p;
        boolean inTop = raw < top.getSize();
        SlotType type = !inTop ? (v.convertSlot(raw) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER)
                : !own ? SlotType.CONTAINER : raw == 0 ? SlotType.RESULT : SlotType.CRAFTING;
        // the stand-in event keeps no InventoryAction
        if (!passed(fire(new InventoryClickEvent(v, type, raw, click, InventoryAction.UNKNOWN)))) return;
        ItemStack cur = v.getItem(raw);
        ItemStack cursor = v.getCursor();
        PlayerInventory inv = p.getInventory();
        if (click == ClickType.SHIFT_LEFT && cur != null && (!own || inTop)) {
            v.setItem(raw, (inTop ? inv : top).addItem(cur.clone()).get(0));
        } else if (click == ClickType.SHIFT_LEFT && cur != null) {
            // own inventory: armor to its empty slot, else hotbar <-> storage
            int from = v.convertSlot(raw);
            int target = armorSlot(cur) >= 0 && inv.getItem(armorSlot(cur)) == null ? armorSlot(cur) : -1;
            // Only an empty slot takes the stack; unlike the game, it is never merged into partial
            // stacks of the same item.
            for (int s = from < 9 ? 9 : 0; target < 0 && s < (from < 9 ? 36 : 9); s++) {
                if (inv.getItem(s) == null) target = s;
            }
            if (target >= 0) {
                inv.setItem(target, cur);
                v.setItem(raw, null);
            }
        } else if (click == ClickType.RIGHT && cursor == null && cur != null) {
            ItemStack half = cur.clone();
            half.setAmount((cur.getAmount() + 1) / 2);
            v.setCursor(half);
            cur.setAmount(cur.getAmount() - half.getAmount());
            if (cur.getAmount() == 0) v.setItem(raw, null);
        } else if (click != ClickType.SHIFT_LEFT && cursor != null && (cur == null || cur.isSimilar(cursor))) {
            int have = cur == null ? 0 : cur.getAmount();
            int moved = Math.min(click == ClickType.RIGHT ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
            ItemStack placed = cursor.clone();
            placed.setAmount(have + moved);
            v.setItem(raw, placed);
            cursor.setAmount(cursor.getAmount() - moved);
            if (cursor.getAmount() <= 0) v.setCursor(null);
        } else if (click != ClickType.SHIFT_LEFT) {
            v.setItem(raw, cursor);
            v.setCursor(cur);
        }
    }

    /** InventoryDragEvent putting the cursor stack into one raw slot (empty or holding the same item). */
    private void drag(StandInPlayer p, int raw) {
        InventoryView v = p.getOpenInventory();
        checkRaw(v, raw);
        ItemStack cursor = v.getCursor();
        ItemStack cur = v.getItem(raw);
        if (cursor == null) throw new Bad(p.getName() + " has nothing on the cursor");
        if (cur != null && !cur.isSimilar(cursor)) throw new Bad("Raw slot " + raw + " holds " + cur.getType());
        ItemStack placed = cursor.clone();
        ItemStack left = cursor.clone();
        int total = cursor.getAmount() + (cur == null ? 0 : cur.getAmount());
        placed.setAmount(Math.min(total, cursor.getMaxStackSize()));
        left.setAmount(total - placed.getAmount());
        ItemStack newCursor = left.getAmount() > 0 ? left : null;
        // The drag covers one slot only, while a game drag spreads the cursor stack over every
        // slot crossed.
        if (passed(fire(new InventoryDragEvent(v, newCursor, cursor, false, Map.of(raw, placed))))) {
            v.setItem(raw, placed);
            v.setCursor(newCursor);
        }
    }

    /** BlockDispenseArmorEvent from the block east of the player, for an empty armor slot; not cancelled, worn. */
    private void dispense(StandInPlayer p, ItemStack item) {
        int slot = armorSlot(item);
        if (slot < 0) throw new Bad((item == null ? "AIR" : item.getType()) + " is no armor");
        ItemStack worn = p.getInventory().getItem(slot);
        if (worn != null) throw new Bad(p.getName() + " already wears " + worn.getType());
        Location l = p.getLocation();
        // The block east of the player is not checked to be a dispenser, and no item is taken from
        // one.
        Block dispenser = p.getWorld().getBlockAt(l.getBlockX() + 1, l.getBlockY(), l.getBlockZ());
        BlockDispenseArmorEvent e = fire(new BlockDispenseArmorEvent(dispenser, item, p));
        if (passed(e)) p.getInventory().setItem(slot, e.getItem());
    }

    private void spawn(String[] a) {
        StandInWorld w = world(a[1]);
        EntityType type = java.util.Arrays.stream(EntityType.values()).filter(t -> t.name().equalsIgnoreCase(a[2]))
                .findFirst().orElseThrow(() -> new Bad("Unknown entity type " + a[2]));
        // Every entity appears at the fixed point 2.5, 64, 2.5 of the world, whatever the player's
        // position.
        Entity e = w.spawnEntity(new Location(w, 2.5, 64, 2.5), type);
        for (int i = 3; i < a.length; i++) {
            if (a[i].startsWith("name=")) {
                e.setCustomName(a[i].substring(5).replace('_', ' '));
            } else if (!(e instanceof Ageable ag) || !a[i].matches("(?i)baby|adult")) {
                e.remove();
                throw new IllegalArgumentException(a[i].equalsIgnoreCase("baby") ? type + " has no baby form" : null);
            } else if (a[i].equalsIgnoreCase("baby")) {
                ag.setBaby();
            }
        }
        server.log("Spawned " + type + " id " + id(e));
    }

    // ---- show ----

    private void showWorld(StandInWorld w, String[] a) {
        if (a.length == 5) {
            Block b = block(w, a, 2);
            Map<String, Object> tile = b.getState().standinTileTag();
            server.log(String.join(" ", a[2], a[3], a[4]) + " in " + w.getName() + ": " + b.getType()
                    + (b.getData() != 0 ? " data " + b.getData() : "")
                    + (tile != null ? " " + new NBTContainer(tile) : ""));
            return;
        }
        boolean items = a[2].equalsIgnoreCase("items");
        if (!items && !a[2].equalsIgnoreCase("entities")) throw new IllegalArgumentException();
        StringBuilder sb = new StringBuilder(items ? "Dropped items in " : "Entities in ").append(w.getName())
                .append(':');
        for (Entity e : w.getEntities()) {
            if (items != e instanceof Item) continue;
            sb.append("\n  ").append(e instanceof StandInPlayer p ? p.getName() + " (player)" : "id " + id(e) + " "
                    + (e instanceof Item i ? text(i.getItemStack()) : e.getType()
                    + (e.getCustomName() != null ? " name=" + e.getCustomName() : "")
                    + (e instanceof Ageable ag ? ag.isAdult() ? " adult" : " baby" : "")));
        }
        server.log(sb.toString());
    }

    private void showPlayer(StandInPlayer p) {
        List<String> messages = p.getMessages();
        int from = Math.min(shown.getOrDefault(p.getName(), 0), messages.size());
        shown.put(p.getName(), messages.size());
        StringBuilder sb = new StringBuilder(p.getName() + (p.isOp() ? " (op)" : "") + " in " + p.getWorld().getName()
                + (p.isSneaking() ? ", sneaking" : "") + "\n  told:");
        for (String m : messages.subList(from, messages.size())) sb.append("\n    ").append(StandInConsole.strip(m));
        PlayerInventory inv = p.getInventory();
        String[] names = {"hand", "off hand", "helmet", "chest", "legs", "boots"};
        int[] slots = {inv.getHeldItemSlot(), 40, 39, 38, 37, 36};
        for (int i = 0; i < 6; i++) sb.append("\n  ").append(names[i]).append(": ").append(text(inv.getItem(slots[i])));
        InventoryView v = p.getOpenInventory();
        sb.append("\n  open: ").append(v.getTopInventory().getHolder() == p
                ? "own inventory (raw 0 result, 1-4 crafting, 5-31 storage, 32-40 hotbar)"
                : v.getTitle() + " (raw 0-" + (v.getTopInventory().getSize() - 1) + " top, then storage and hotbar)");
        for (int raw = 0; raw < v.countSlots(); raw++) {
            if (v.getItem(raw) != null) sb.append("\n    raw ").append(raw).append(": ").append(text(v.getItem(raw)));
        }
        sb.append("\n  cursor: ").append(text(v.getCursor()));
        server.log(sb.toString());
    }

    /** An item as "TYPE xN", then damage and the tag as SNBT; "-" for none. */
    private static String text(ItemStack item) {
        if (item == null || item.getType().isAir()) return "-";
        return item.getType() + " x" + item.getAmount()
                + (item.getDurability() != 0 ? " damage " + item.getDurability() : "")
                + (item.hasItemMeta() ? " " + new NBTContainer(item.standinTag()) : "");
    }
}
