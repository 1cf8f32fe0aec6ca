/*
 * Stand-in server's implementation of the Bukkit API's Player: name, op flag, explicitly set
 * permissions, the messages it was sent (each also printed as "[Name] text"), a sneaking flag,
 * its PlayerInventory and the open inventory view (its own crafting view when nothing is open).
 * Opening, closing and changing worlds fire their events, so they must run on the main thread.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer extends StandInLivingEntity implements Player {
    private final StandInServer server;
    private final String name;
    private final PlayerInventory inventory = new StandInPlayerInventory(this);
    private final InventoryView craftingView;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private volatile InventoryView openView;
    private final boolean op;
    private volatile boolean online = true;
    private volatile boolean sneaking;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.op = op;
        this.craftingView = new InventoryView(new StandInInventory(this, 5, "Crafting"), inventory, this, "Crafting");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("[" + name + "] " + StandInConsole.strip(message));
    }

    /** Every message the player got so far, as a copy. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    /** An explicit value wins; else plugin.yml's default for a declared permission; else isOp(). */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String def = server.permissionDefault(permission);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    /** Stand-in setter: gives (true) or takes (false) a permission explicitly. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    @Deprecated
    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : craftingView;
    }

    /** Closes an open view first (InventoryCloseEvent), then opens the inventory over the player's own. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        String title = top instanceof StandInInventory s ? s.getTitle() : "";
        InventoryView view = new InventoryView(top, inventory, this, title);
        openView = view;
        return view;
    }

    /** Fires InventoryCloseEvent for the open view (if any), then falls back to the crafting view. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
    }

    @Override
    public void updateInventory() {
    }

    /** Moves the player; a change of world fires PlayerChangedWorldEvent afterwards. */
    @Override
    public boolean teleport(Location location) {
        World from = getWorld();
        super.teleport(location);
        if (from != location.getWorld()) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }
}
