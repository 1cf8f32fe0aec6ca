/*
 * Stand-in server's implementation of the Bukkit API's Inventory: an array of slots with a holder
 * and a title (as Bukkit.createInventory makes them). Stacks are stored as copies; getItem returns
 * the stored (live) stack. Adding, removing and searching use the storage slots only.
 */
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    private static final int MAX_STACK = 64;

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** How many leading slots addItem, remove and contains use (all, by default). */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null element is skipped here, while Bukkit's Inventory.addItem is documented to
            // throw IllegalArgumentException when any element is null.
            if (item == null || item.getType().isAir()) continue;
            int max = Math.min(item.getMaxStackSize(), MAX_STACK);
            int left = item.getAmount();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack stack = slots[s];
                if (stack != null && stack.getAmount() < max && stack.isSimilar(item)) {
                    int moved = Math.min(left, max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(left, max));
                    slots[s] = stack;
                    left -= stack.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack stack = slots[s];
                if (stack == null || !stack.isSimilar(items[i])) continue;
                int taken = Math.min(left, stack.getAmount());
                left -= taken;
                if (taken == stack.getAmount()) slots[s] = null;
                else stack.setAmount(stack.getAmount() - taken);
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public void remove(ItemStack item) {
        for (int s = 0; s < storageSize(); s++) {
            if (slots[s] != null && slots[s].equals(item)) slots[s] = null;
        }
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public boolean contains(Material material) {
        // A null material returns false here, while Bukkit's Inventory.contains(Material) is
        // documented to throw IllegalArgumentException for null.
        for (int s = 0; s < storageSize(); s++) {
            if (slots[s] != null && slots[s].getType() == material) return true;
        }
        return false;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
