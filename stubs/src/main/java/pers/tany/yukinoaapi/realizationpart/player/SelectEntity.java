/*
 * Stand-in for YukinoaAPI's SelectEntity: from construction on, waits (no timeout) for the player's
 * next click on an entity (the event is cancelled), chat line or quit. The getters block the calling
 * (async) thread. A quit always ends the wait, whatever setQuitClose says.
 */
package pers.tany.yukinoaapi.realizationpart.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.YukinoaAPI;
import pers.tany.yukinoaapi.interfacepart.player.ISelectEntity;

public class SelectEntity implements ISelectEntity {
    public enum InteractSource {
        click, chat, quit;

        public boolean isClick() {
            return this == click;
        }
    }

    private final YukinoaAPI.Wait wait;

    public SelectEntity(Player player) {
        wait = new YukinoaAPI.Wait(player, YukinoaAPI.Input.ENTITY, YukinoaAPI.Input.CHAT);
    }

    @Override
    public void setQuitClose(boolean quitClose) {
    }

    @Override
    public InteractSource getInteractSource() {
        YukinoaAPI.Input in = wait.await();
        return in == YukinoaAPI.Input.ENTITY ? InteractSource.click : in == YukinoaAPI.Input.CHAT ? InteractSource.chat : InteractSource.quit;
    }

    @Override
    public Entity getSelect() {
        return wait.value() instanceof Entity e ? e : null;
    }
}
