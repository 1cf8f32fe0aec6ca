/* Stand-in for YukinoaAPI's ISelectBlock: waits for a player's next block click (see realizationpart.player.SelectBlock). */
package pers.tany.yukinoaapi.interfacepart.player;

import org.bukkit.block.Block;

import pers.tany.yukinoaapi.realizationpart.player.SelectBlock;

public interface ISelectBlock {
    void setQuitClose(boolean quitClose);

    /** Blocks until the player's next block click, chat line or quit. */
    SelectBlock.ClickSource getClickSource();

    /** Blocks like getClickSource; the clicked block, or null when it was no click. */
    Block getSelect();
}
