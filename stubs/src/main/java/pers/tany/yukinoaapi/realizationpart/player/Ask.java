/*
 * Stand-in for YukinoaAPI's Ask: from construction on, waits (no timeout) for the player's next chat
 * line, which is kept from the chat, or quit. The getters block the calling (async) thread. The
 * stand-in always ends the wait on a quit, whatever setQuitClose says.
 */
package pers.tany.yukinoaapi.realizationpart.player;

import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.YukinoaAPI;
import pers.tany.yukinoaapi.interfacepart.player.IAsk;

public class Ask implements IAsk {
    public enum Reason {
        answer, quit;

        public boolean isAnswer() {
            return this == answer;
        }
    }

    private final YukinoaAPI.Wait wait;

    public Ask(Player player) {
        wait = new YukinoaAPI.Wait(player, YukinoaAPI.Input.CHAT);
    }

    @Override
    public void setQuitClose(boolean quitClose) {
    }

    @Override
    public Reason getReason() {
        return wait.await() == YukinoaAPI.Input.CHAT ? Reason.answer : Reason.quit;
    }

    @Override
    public String getAnswer() {
        return (String) wait.value();
    }
}
