/* Stand-in for YukinoaAPI's IAsk: waits for a player's next chat line (see realizationpart.player.Ask). */
package pers.tany.yukinoaapi.interfacepart.player;

import pers.tany.yukinoaapi.realizationpart.player.Ask;

public interface IAsk {
    void setQuitClose(boolean quitClose);

    /** Blocks until the player's next chat line (answer) or quit. */
    Ask.Reason getReason();

    /** Blocks like getReason; the chat line, or null after a quit. */
    String getAnswer();
}
