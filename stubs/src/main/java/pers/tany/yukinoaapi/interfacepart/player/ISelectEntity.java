/* Stand-in for YukinoaAPI's ISelectEntity: waits for a player's next entity click (see realizationpart.player.SelectEntity). */
package pers.tany.yukinoaapi.interfacepart.player;

import org.bukkit.entity.Entity;

import pers.tany.yukinoaapi.realizationpart.player.SelectEntity;

public interface ISelectEntity {
    void setQuitClose(boolean quitClose);

    /** Blocks until the player's next entity click, chat line or quit. */
    SelectEntity.InteractSource getInteractSource();

    /** Blocks like getInteractSource; the clicked entity, or null when it was no click. */
    Entity getSelect();
}
