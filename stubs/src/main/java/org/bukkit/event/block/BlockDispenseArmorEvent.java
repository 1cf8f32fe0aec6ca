/* Stand-in for the Bukkit API's BlockDispenseArmorEvent: a dispenser puts armor onto an entity. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockDispenseArmorEvent extends BlockEvent implements Cancellable {
    /**
     * The item is fixed here with no setItem, unlike Bukkit, where this event extends
     * BlockDispenseEvent.
     */
    private final ItemStack item;
    private final LivingEntity target;
    private boolean cancel;

    public BlockDispenseArmorEvent(Block block, ItemStack dispensed, LivingEntity target) {
        super(block);
        this.item = dispensed;
        this.target = target;
    }

    public ItemStack getItem() {
        return item;
    }

    public LivingEntity getTargetEntity() {
        return target;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
