/*
 * Stand-in for the game clients at the stand-in server's console (no Bukkit counterpart): the
 * console lines that stand for a player's actions, plus a few lines that set up and show the
 * world. Each action fires the events the game would fire, through the server (synchronous ones
 * on the main thread, chat on a worker), then applies the vanilla effect unless the event was
 * cancelled. Cancellable events report "* <Event> passed" or "* <Event> cancelled". Entity ids are
 * the console's own numbers, given out by spawn and show. "help" lists the lines.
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

final class PlayerLines {
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        String[] lines = {
                "join <player> [op] [world]", "leave <player>", "world <player> <world>",
                "hold <player> <hand|off|helmet|chest|legs|boots> <material|air> [amount] [ench=<name>:<lvl>,...]"
                        + " [name=<text_with_underscores>] [nbt=<SNBT, to the end of the line>]",
                "as <player> <command line>", "say <player> <text>", "sneak <player> <on|off>",
                "click <player> <left|right> air | block <x> <y> <z> | entity <id>",
                "place <player> <x> <y> <z>", "break <player> <x> <y> <z>", "drop <player>",
                "craft <player> <material> [amount]", "slot <player> <raw slot> [left|right|shift]",
                "drag <player> <raw slot>", "close <player>", "dispense <player> <armor material>",
                "setblock <world> <x> <y> <z> <material> [<SNBT tile data>]",
                "spawn <world> <type> [name=<text_with_underscores>] [baby|adult]", "chunk <world> <x> <z>",
                "show <player> | show <world> <x> <y> <z> | show <world> items|entities", "help"};
        for (String line : lines) USAGE.put(line.substring(0, line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ')), line);
    }

    /** A wrong line; only its text is printed. */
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

    /** Runs a player line and waits two ticks for what it scheduled; false when the line is no player line. */
    boolean run(String line) {
        String[] a = line.split("\\s+");
        String word = a[0].toLowerCase();
        if (!USAGE.containsKey(word)) return false;
        try {
            run(word, line, a);
            server.waitTicks(2);
        } catch (Bad e) {
            server.log(e.getMessage());
        } catch (RuntimeException e) {
            if (!(e instanceof IndexOutOfBoundsException) && !(e instanceof NumberFormatException) && e.getMessage() != null) {
                server.log(e.getMessage());
            }
            server.log("Usage: " + USAGE.get(word));
        }
        return true;
    }

    private void run(String word, String line, String[] a) {
        switch (word) {
            case "help" -> server.log("Player lines:\n  " + String.join("\n  ", USAGE.values())
                    + "\nAny other line runs as a console command (banit ...); stop ends the server.");
            case "join" -> {
                boolean op = false;
                String world = "world";
                for (int i = 2; i < a.length; i++) {
                    if (a[i].equalsIgnoreCase("op")) op = true;
                    else world = world(a[i]).getName();
                }
                server.join(a[1], op, world);
            }
            case "leave" -> server.quit(player(a[1]));
            case "world" -> {
                StandInPlayer p = player(a[1]);
                StandInWorld w = world(a[2]);
                Location l = p.getLocation();
                server.sync(() -> p.teleport(new Location(w, l.getX(), l.getY(), l.getZ())));
            }
            case "hold" -> hold(line, a);
            case "as" -> {
                try {
                    server.dispatch(player(a[1]), rest(line, 2));
                } catch (RuntimeException e) {
                    // logged by dispatch
                }
            }
            case "say" -> server.chat(player(a[1]), rest(line, 2));
            case "sneak" -> player(a[1]).setSneaking(onOff(a[2]));
            case "click" -> click(a);
            case "place" -> place(player(a[1]), a);
            case "break" -> breakBlock(player(a[1]), a);
            case "drop" -> drop(player(a[1]));
            case "craft" -> craft(player(a[1]), item(a[2], a.length > 3 ? a[3] : "1"));
            case "slot" -> slot(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3].toLowerCase() : "left");
            case "drag" -> drag(player(a[1]), Integer.parseInt(a[2]));
            case "close" -> close(player(a[1]));
            case "dispense" -> dispense(player(a[1]), item(a[2], "1"));
            case "setblock" -> setblock(line, a);
            case "spawn" -> spawn(a);
            case "chunk" -> {
                StandInWorld w = world(a[1]);
                StandInChunk chunk = w.getChunkAt(Integer.parseInt(a[2]) >> 4, Integer.parseInt(a[3]) >> 4);
                server.callEvent(new ChunkLoadEvent(chunk, false));
                server.log("Loaded chunk " + chunk.getX() + " " + chunk.getZ() + " of " + w.getName());
            }
            default -> show(a);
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

    private static Block block(org.bukkit.World w, String[] a, int i) {
        return w.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static ItemStack item(String material, String amount) {
        Material m = Material.matchMaterial(material);
        if (m == null) throw new Bad("Unknown material " + material);
        return m.isAir() ? null : new ItemStack(m, Integer.parseInt(amount));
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

    private static boolean onOff(String s) {
        if (!s.equalsIgnoreCase("on") && !s.equalsIgnoreCase("off")) throw new IllegalArgumentException();
        return s.equalsIgnoreCase("on");
    }

    /** The armor slot (36 boots .. 39 helmet) a material is worn in, or -1. */
    private static int armorSlot(ItemStack item) {
        String n = item == null ? "" : item.getType().name();
        return n.endsWith("_HELMET") ? 39 : n.endsWith("_CHESTPLATE") || n.equals("ELYTRA") ? 38
                : n.endsWith("_LEGGINGS") ? 37 : n.endsWith("_BOOTS") ? 36 : -1;
    }

    /** Fires a synchronous cancellable event on the main thread and reports its outcome. */
    private <T extends Event> T fire(T event) {
        server.callEvent(event);
        server.log("* " + event.getEventName() + (((Cancellable) event).isCancelled() ? " cancelled" : " passed"));
        return event;
    }

    private static boolean passed(Event event) {
        return !((Cancellable) event).isCancelled();
    }

    /** Gives an item to the player's inventory; what does not fit falls at their feet. */
    private static void give(StandInPlayer p, ItemStack item) {
        if (item == null) return;
        for (ItemStack left : p.getInventory().addItem(item).values()) p.getWorld().dropItem(p.getLocation(), left);
    }

    // ---- the player's actions ----

    private void hold(String line, String[] a) {
        StandInPlayer p = player(a[1]);
        int slot = switch (a[2].toLowerCase()) {
            case "hand" -> -1;
            case "off" -> 40;
            case "helmet" -> 39;
            case "chest" -> 38;
            case "legs" -> 37;
            case "boots" -> 36;
            default -> throw new IllegalArgumentException();
        };
        boolean counted = a.length > 4 && a[4].matches("\\d+");
        ItemStack item = item(a[3], counted ? a[4] : "1");
        for (int i = counted ? 5 : 4; i < a.length && item != null; i++) {
            if (a[i].startsWith("ench=")) {
                for (String e : a[i].substring(5).split(",")) {
                    int colon = e.lastIndexOf(':');
                    item.addUnsafeEnchantment(enchantment(e.substring(0, colon)), Integer.parseInt(e.substring(colon + 1)));
                }
            } else if (a[i].startsWith("name=")) {
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(a[i].substring(5).replace('_', ' '));
                item.setItemMeta(meta);
            } else if (a[i].startsWith("nbt=")) {
                merge(item.standinTag(), (Map<?, ?>) new NBTContainer(line.substring(line.indexOf(" nbt=") + 5)).getCompound());
                break;
            } else {
                throw new IllegalArgumentException();
            }
        }
        if (item != null && item.getType() == Material.ENCHANTED_BOOK && item.standinTag().containsKey("Enchantments")) {
            item.standinTag().put("StoredEnchantments", item.standinTag().remove("Enchantments"));
        }
        server.sync(() -> {
            if (slot < 0) p.getInventory().setItemInMainHand(item);
            else p.getInventory().setItem(slot, item);
        });
    }

    private static Enchantment enchantment(String name) {
        Enchantment e = Enchantment.getByName(name.toUpperCase());
        int colon = name.indexOf(':');
        if (e == null) e = Enchantment.getByKey(colon < 0 ? NamespacedKey.minecraft(name.toLowerCase())
                : new NamespacedKey(name.substring(0, colon), name.substring(colon + 1).toLowerCase()));
        if (e == null) throw new Bad("Unknown enchantment " + name);
        return e;
    }

    /** Merges compound from into compound into, as NBT-API's mergeCompound does. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<?, ?> from) {
        for (Map.Entry<?, ?> e : from.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m && into.get(key) instanceof Map<?, ?> old) merge((Map<String, Object>) old, m);
            else into.put(key, Tags.deepCopy(e.getValue()));
        }
    }

    private void click(String[] a) {
        StandInPlayer p = player(a[1]);
        boolean right = switch (a[2].toLowerCase()) {
            case "left" -> false;
            case "right" -> true;
            default -> throw new IllegalArgumentException();
        };
        switch (a[3].toLowerCase()) {
            case "air" -> interact(p, right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR, null);
            case "block" -> interact(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, block(p.getWorld(), a, 4));
            case "entity" -> {
                if (!right) throw new Bad("Only a right click on an entity is an interaction");
                fire(new PlayerInteractEntityEvent(p, entity(a[4])));
            }
            default -> throw new IllegalArgumentException();
        }
    }

    /** PlayerInteractEvent with the main hand's item; a right click with armor not cancelled wears it in its empty slot. */
    private boolean interact(StandInPlayer p, Action action, Block block) {
        return server.sync(() -> {
            PlayerInventory inv = p.getInventory();
            ItemStack hand = inv.getItem(inv.getHeldItemSlot());
            PlayerInteractEvent e = fire(new PlayerInteractEvent(p, action, hand, block, block == null ? null : BlockFace.UP));
            int slot = armorSlot(hand);
            boolean rightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
            if (passed(e) && rightClick && slot >= 0 && inv.getItem(slot) == null && hand == inv.getItemInMainHand()) {
                inv.setItem(slot, hand);
                inv.setItemInMainHand(null);
            }
            return passed(e);
        });
    }

    /** A right click on the block below, then the held block appears (BlockPlaceEvent) and one is used up. */
    private void place(StandInPlayer p, String[] a) {
        Block b = block(p.getWorld(), a, 2);
        server.sync(() -> {
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (!hand.getType().isBlock() || hand.getType().isAir()) throw new Bad(p.getName() + " holds no block");
            if (!b.getType().isAir()) throw new Bad("There is " + b.getType() + " at " + a[2] + " " + a[3] + " " + a[4]);
            Block against = b.getWorld().getBlockAt(b.getX(), b.getY() - 1, b.getZ());
            if (!interact(p, Action.RIGHT_CLICK_BLOCK, against)) return;
            org.bukkit.block.BlockState replaced = b.getState();
            b.setType(hand.getType());
            if (!passed(fire(new BlockPlaceEvent(b, replaced, against, hand, p, true, EquipmentSlot.HAND)))) {
                b.setType(Material.AIR);
            } else if (hand == p.getInventory().getItemInMainHand()) {
                hand.setAmount(hand.getAmount() - 1);
                if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
            }
        });
    }

    /** A left click on the block, then BlockBreakEvent; the block becomes AIR. */
    private void breakBlock(StandInPlayer p, String[] a) {
        Block b = block(p.getWorld(), a, 2);
        server.sync(() -> {
            if (b.getType().isAir()) throw new Bad("There is no block at " + a[2] + " " + a[3] + " " + a[4]);
            if (interact(p, Action.LEFT_CLICK_BLOCK, b) && passed(fire(new BlockBreakEvent(b, p)))) b.setType(Material.AIR);
        });
    }

    /** The whole held stack leaves the hand and lies at the player's feet; a cancelled drop gives it back. */
    private void drop(StandInPlayer p) {
        server.sync(() -> {
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) throw new Bad(p.getName() + " holds nothing");
            p.getInventory().setItemInMainHand(null);
            Item drop = p.getWorld().dropItem(p.getLocation(), hand);
            if (!passed(fire(new PlayerDropItemEvent(p, drop)))) {
                drop.remove();
                give(p, drop.getItemStack());
            } else if (drop.isValid()) {
                server.log("Dropped item id " + id(drop));
            }
        });
    }

    /** A shift-click on the own crafting view's result slot; not cancelled, the result goes into the inventory. */
    private void craft(StandInPlayer p, ItemStack result) {
        if (result == null) throw new IllegalArgumentException();
        server.sync(() -> {
            InventoryView v = p.getOpenInventory();
            if (v.getTopInventory().getHolder() != p) throw new Bad(p.getName() + " has a screen open; close it first");
            v.setItem(0, result);
            boolean ok = passed(fire(new CraftItemEvent(result::clone, v, SlotType.RESULT, 0, ClickType.SHIFT_LEFT,
                    InventoryAction.MOVE_TO_OTHER_INVENTORY)));
            ItemStack made = v.getItem(0);
            v.setItem(0, null);
            if (ok) give(p, made);
        });
    }

    private static int checkRaw(InventoryView v, int raw) {
        if (raw < 0 || raw >= v.countSlots()) throw new Bad("Raw slots of this view: 0-" + (v.countSlots() - 1));
        return raw;
    }

    /** InventoryClickEvent on the open view, then Bukkit's cursor semantics. */
    private void slot(StandInPlayer p, int raw, String how) {
        ClickType click = switch (how) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException();
        };
        server.sync(() -> {
            InventoryView v = p.getOpenInventory();
            Inventory top = v.getTopInventory();
            boolean own = top.getHolder() == p;
            boolean inTop = checkRaw(v, raw) < top.getSize();
            ItemStack cur = v.getItem(raw);
            ItemStack cursor = v.getCursor();
            SlotType type = inTop ? (own ? (raw == 0 ? SlotType.RESULT : SlotType.CRAFTING) : SlotType.CONTAINER)
                    : v.convertSlot(raw) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
            boolean similar = cur != null && cur.isSimilar(cursor);
            InventoryAction action = cur == null && cursor == null ? InventoryAction.NOTHING
                    : click == ClickType.SHIFT_LEFT ? (cur == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY)
                    : cursor == null ? (click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF)
                    : cur == null || similar ? (click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE)
                    : InventoryAction.SWAP_WITH_CURSOR;
            if (!passed(fire(new InventoryClickEvent(v, type, raw, click, action)))) return;
            cur = v.getItem(raw);
            cursor = v.getCursor();
            if (click == ClickType.SHIFT_LEFT) {
                if (cur == null) return;
                if (!own || inTop) {
                    v.setItem(raw, (inTop ? p.getInventory() : top).addItem(cur.clone()).get(0));
                    return;
                }
                int slot = v.convertSlot(raw);
                int target = armorSlot(cur) >= 0 && p.getInventory().getItem(armorSlot(cur)) == null ? armorSlot(cur) : -1;
                for (int s = slot < 9 ? 9 : 0; target < 0 && s < (slot < 9 ? 36 : 9); s++) {
                    if (p.getInventory().getItem(s) == null) target = s;
                }
                if (target >= 0) {
                    p.getInventory().setItem(target, cur);
                    v.setItem(raw, null);
                }
            } else if (cursor == null && cur != null && click == ClickType.RIGHT) {
                int half = (cur.getAmount() + 1) / 2;
                ItemStack taken = cur.clone();
                taken.setAmount(half);
                v.setCursor(taken);
                cur.setAmount(cur.getAmount() - half);
                if (cur.getAmount() == 0) v.setItem(raw, null);
            } else if (cursor != null && (cur == null || cur.isSimilar(cursor))) {
                int have = cur == null ? 0 : cur.getAmount();
                int moved = Math.min(click == ClickType.RIGHT ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
                ItemStack placed = cursor.clone();
                placed.setAmount(have + moved);
                v.setItem(raw, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                if (cursor.getAmount() <= 0) v.setCursor(null);
            } else {
                v.setItem(raw, cursor);
                v.setCursor(cur);
            }
        });
    }

    /** InventoryDragEvent putting the cursor stack into one raw slot (empty or holding the same item). */
    private void drag(StandInPlayer p, int raw) {
        server.sync(() -> {
            InventoryView v = p.getOpenInventory();
            ItemStack cursor = v.getCursor();
            ItemStack cur = v.getItem(checkRaw(v, raw));
            if (cursor == null) throw new Bad(p.getName() + " has nothing on the cursor");
            if (cur != null && !cur.isSimilar(cursor)) throw new Bad("Raw slot " + raw + " holds " + cur.getType());
            int total = cursor.getAmount() + (cur == null ? 0 : cur.getAmount());
            ItemStack placed = cursor.clone();
            placed.setAmount(Math.min(total, cursor.getMaxStackSize()));
            ItemStack left = cursor.clone();
            left.setAmount(total - placed.getAmount());
            if (passed(fire(new InventoryDragEvent(v, left.getAmount() > 0 ? left : null, cursor, false, Map.of(raw, placed))))) {
                v.setItem(raw, placed);
                v.setCursor(left.getAmount() > 0 ? left : null);
            }
        });
    }

    /** InventoryCloseEvent for the open view (the own inventory too); the cursor goes back into the inventory. */
    private void close(StandInPlayer p) {
        server.sync(() -> {
            InventoryView v = p.getOpenInventory();
            if (v.getTopInventory().getHolder() == p) server.callEvent(new InventoryCloseEvent(v));
            else p.closeInventory();
            ItemStack cursor = v.getCursor();
            v.setCursor(null);
            give(p, cursor);
        });
    }

    /** BlockDispenseArmorEvent from the block east of the player; not cancelled, the armor is worn. */
    private void dispense(StandInPlayer p, ItemStack item) {
        int slot = armorSlot(item);
        if (slot < 0) throw new Bad(item == null ? "AIR is no armor" : item.getType() + " is no armor");
        server.sync(() -> {
            if (p.getInventory().getItem(slot) != null) throw new Bad(p.getName() + " already wears " + p.getInventory().getItem(slot).getType());
            Location l = p.getLocation();
            Block dispenser = p.getWorld().getBlockAt(l.getBlockX() + 1, l.getBlockY(), l.getBlockZ());
            BlockDispenseArmorEvent e = fire(new BlockDispenseArmorEvent(dispenser, item, p));
            if (passed(e)) p.getInventory().setItem(slot, e.getItem());
        });
    }

    // ---- the world ----

    private void setblock(String line, String[] a) {
        Block b = block(world(a[1]), a, 2);
        ItemStack type = item(a[5], "1");
        if (type != null && !type.getType().isBlock()) throw new Bad(type.getType() + " is no block");
        Map<String, Object> tile = a.length > 6 ? castTile((Map<?, ?>) new NBTContainer(rest(line, 6)).getCompound()) : null;
        if (type == null && tile != null) throw new Bad("AIR has no tile data");
        server.sync(() -> {
            b.setType(type == null ? Material.AIR : type.getType());
            if (tile != null) ((StandInBlock) b).setTile(tile);
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castTile(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    private void spawn(String[] a) {
        StandInWorld w = world(a[1]);
        EntityType type;
        try {
            type = EntityType.valueOf(a[2].toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new Bad("Unknown entity type " + a[2]);
        }
        Entity e = server.sync(() -> w.spawnEntity(new Location(w, 2.5, 64, 2.5), type));
        for (int i = 3; i < a.length; i++) {
            if (a[i].startsWith("name=")) e.setCustomName(a[i].substring(5).replace('_', ' '));
            else if (e instanceof Ageable ag && a[i].equalsIgnoreCase("baby")) ag.setBaby();
            else if (!(e instanceof Ageable) || !a[i].equalsIgnoreCase("adult")) {
                server.sync(e::remove);
                throw new IllegalArgumentException(a[i].equalsIgnoreCase("baby") ? type + " has no baby form" : null);
            }
        }
        server.log("Spawned " + type + " id " + id(e));
    }

    // ---- show ----

    private void show(String[] a) {
        if (a.length == 2) {
            showPlayer(player(a[1]));
            return;
        }
        StandInWorld w = world(a[1]);
        if (a.length == 5) {
            server.sync(() -> {
                StandInWorld.BlockData d = w.data(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                server.log(a[2] + " " + a[3] + " " + a[4] + " in " + w.getName() + ": " + (d == null ? "AIR"
                        : d.type + (d.data != 0 ? " data " + d.data : "") + (d.tile != null ? " " + new NBTContainer(d.tile) : "")));
            });
            return;
        }
        boolean items = a[2].equalsIgnoreCase("items");
        if (!items && !a[2].equalsIgnoreCase("entities")) throw new IllegalArgumentException();
        StringBuilder sb = new StringBuilder(items ? "Dropped items in " : "Entities in ").append(w.getName()).append(':');
        for (Entity e : w.getEntities()) {
            if (items != e instanceof Item) continue;
            Location l = e.getLocation();
            sb.append("\n  ").append(e instanceof StandInPlayer p ? p.getName() + " (player)"
                    : "id " + id(e) + " " + (e instanceof Item i ? text(i.getItemStack()) : e.getType()
                    + (e.getCustomName() != null ? " name=" + e.getCustomName() : "")
                    + (e instanceof Ageable ag ? ag.isAdult() ? " adult" : " baby" : "")))
                    .append(" at ").append(l.getX()).append(' ').append(l.getY()).append(' ').append(l.getZ());
        }
        server.log(sb.toString());
    }

    private void showPlayer(StandInPlayer p) {
        List<String> messages = p.getMessages();
        int from = Math.min(shown.getOrDefault(p.getName(), 0), messages.size());
        shown.put(p.getName(), messages.size());
        server.sync(() -> {
            PlayerInventory inv = p.getInventory();
            InventoryView v = p.getOpenInventory();
            StringBuilder sb = new StringBuilder(p.getName() + (p.isOp() ? " (op)" : "") + " in " + p.getWorld().getName()
                    + (p.isSneaking() ? ", sneaking" : "") + "\n  told:");
            for (String m : messages.subList(from, messages.size())) sb.append("\n    ").append(m);
            sb.append("\n  hand: ").append(text(inv.getItemInMainHand())).append("\n  off hand: ")
                    .append(text(inv.getItemInOffHand())).append("\n  helmet: ").append(text(inv.getHelmet()))
                    .append("\n  chest: ").append(text(inv.getChestplate())).append("\n  legs: ")
                    .append(text(inv.getLeggings())).append("\n  boots: ").append(text(inv.getBoots()));
            sb.append("\n  open: ").append(v.getTopInventory().getHolder() == p
                    ? "own inventory (raw 0 result, 1-4 crafting, 5-31 storage, 32-40 hotbar)"
                    : v.getTitle() + " (raw 0-" + (v.getTopInventory().getSize() - 1) + " top, then storage and hotbar)");
            for (int raw = 0; raw < v.countSlots(); raw++) {
                if (v.getItem(raw) != null) sb.append("\n    raw ").append(raw).append(": ").append(text(v.getItem(raw)));
            }
            sb.append("\n  cursor: ").append(text(v.getCursor()));
            server.log(sb.toString());
        });
    }

    /** "TYPE xN" plus damage and the tag as SNBT; "-" for nothing. */
    private static String text(ItemStack item) {
        if (item == null || item.getType().isAir()) return "-";
        return item.getType() + " x" + item.getAmount() + (item.getDurability() != 0 ? " damage " + item.getDurability() : "")
                + (item.hasItemMeta() ? " " + new NBTContainer(item.standinTag()) : "");
    }
}
