package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds the one MMAPI player of the game. Sounds and songs are Standard MIDI files. On a host
 * without sound every call fails quietly and the game goes on silent.
 */
final class AudioPlayer {
    Player player;

    AudioPlayer() {}

    /**
     * Closes the previous player, then makes and prefetches a player for the first len bytes of
     * data, to be played times times (1 when times is not positive). The data is read here, so
     * the caller may reuse its buffer. The flag is not needed to set up the player.
     */
    final boolean play(byte[] data, int len, boolean flag, int times) {
        this.close();
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(data, 0, len), "audio/midi");
            // some hosts return null rather than throw for a type they cannot play
            if (this.player == null) {
                return false;
            }
            this.player.realize();
            this.player.setLoopCount(times > 0 ? times : 1);
            this.player.prefetch();
            return true;
        } catch (Exception e) {
            this.close();
            return false;
        }
    }

    final boolean start() {
        try {
            if (this.player == null) {
                return false;
            }
            this.player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
