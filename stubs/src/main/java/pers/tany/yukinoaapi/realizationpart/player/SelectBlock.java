/*
 * Stand-in for YukinoaAPI's SelectBlock: from construction on, waits (no timeout) for the player's
 * next left or right click on a block (the click event is cancelled), chat line or quit. The getters
 * block the calling (async) thread. A quit always ends the wait, whatever setQuitClose says.
 */
package pers.tany.yukinoaapi.realizationpart.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.YukinoaAPI;
import pers.tany.yukinoaapi.interfacepart.player.ISelectBlock;

public class SelectBlock implements ISelectBlock {
    public enum ClickSource {
        click, chat, quit;

        public boolean isClick() {
            return this == click;
        }
    }

    private final YukinoaAPI.Wait wait;

    public SelectBlock(Player player) {
        wait = new YukinoaAPI.Wait(player, YukinoaAPI.Input.BLOCK, YukinoaAPI.Input.CHAT);
    }

    @Override
    public void setQuitClose(boolean quitClose) {
    }

    @Override
    public ClickSource getClickSource() {
        YukinoaAPI.Input in = wait.await();
        return in == YukinoaAPI.Input.BLOCK ? ClickSource.click : in == YukinoaAPI.Input.CHAT ? ClickSource.chat : ClickSource.quit;
    }

    @Override
    public Block getSelect() {
        return wait.value() instanceof Block b ? b : null;
    }
}
