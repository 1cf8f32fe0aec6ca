/*
 * Stand-in for YukinoaAPI's main class, here only the Listener behind Ask, SelectBlock and
 * SelectEntity. The stand-in server registers one instance at start. Each of those objects holds a
 * Wait; the handlers below hand a player's next chat line, block click, entity click or quit to that
 * player's pending waits (matched by name). Waits have no timeout: a quit, the player found offline,
 * releaseAll() (server stop) or an interrupt of the waiting thread ends them as a quit.
 */
package pers.tany.yukinoaapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class YukinoaAPI implements Listener {
    /** The kinds of input a wait can end with. */
    public enum Input { CHAT, BLOCK, ENTITY, QUIT }

    private static final List<Wait> WAITS = new CopyOnWriteArrayList<>();

    /** One pending wait of a player for the next input of the accepted kinds (a quit always ends it). */
    public static final class Wait {
        private final Player player;
        private final List<Input> accepts;
        private Input input;
        private Object value;

        /** Starts waiting at once; a player who is not online ends it as a quit. */
        public Wait(Player player, Input... accepts) {
            this.player = player;
            this.accepts = List.of(accepts);
            WAITS.add(this);
            if (!player.isOnline()) offer(Input.QUIT, null);
        }

        private synchronized boolean offer(Input in, Object v) {
            if (input != null || (in != Input.QUIT && !accepts.contains(in))) return false;
            input = in;
            value = v;
            WAITS.remove(this);
            notifyAll();
            return true;
        }

        /** Blocks until the wait ended; returns how. A player found offline meanwhile counts as a quit. */
        public synchronized Input await() {
            while (input == null) {
                try {
                    wait(500);
                    if (input == null && !player.isOnline()) offer(Input.QUIT, null);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    offer(Input.QUIT, null);
                }
            }
            return input;
        }

        /** Blocks until the wait ended; returns the chat line, Block or Entity (null after a quit). */
        public synchronized Object value() {
            await();
            return value;
        }
    }

    /** Hands an input to the player's pending waits; returns whether any took it. */
    private static boolean offer(Player player, Input in, Object value) {
        boolean taken = false;
        for (Wait w : WAITS) {
            if (w.player.getName().equals(player.getName()) && w.offer(in, value)) taken = true;
        }
        return taken;
    }

    /** Ends every pending wait as a quit (server stop). */
    public static void releaseAll() {
        for (Wait w : WAITS) w.offer(Input.QUIT, null);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        for (Wait w : WAITS) {
            // only a line answering an Ask (a wait for chat alone) is kept from the chat
            if (w.player.getName().equals(event.getPlayer().getName()) && w.offer(Input.CHAT, event.getMessage())
                    && w.accepts.equals(List.of(Input.CHAT))) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null || (event.getAction() != Action.LEFT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_BLOCK)) return;
        if (offer(event.getPlayer(), Input.BLOCK, block)) event.setCancelled(true);
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (offer(event.getPlayer(), Input.ENTITY, event.getRightClicked())) event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        offer(event.getPlayer(), Input.QUIT, null);
    }
}
