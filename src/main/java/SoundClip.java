import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One AMR sound clip, read from its resource (at most size bytes) and played through the phone's
 * media player. Where the phone gives no player for the clip, play() does nothing.
 */
public final class SoundClip {

    private Player player;

    public SoundClip(String path, int size) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            byte[] data = new byte[size];
            int length = 0;
            for (int n; length < size && (n = in.read(data, length, size - length)) > 0; length += n) {
            }
            in.close();
            player = Manager.createPlayer(new ByteArrayInputStream(data, 0, length), "audio/amr");
            if (player != null) {
                player.realize();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    /** Plays the clip from its start. */
    public final void play() {
        if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0);
                player.start();
            } catch (Exception e) {
            }
        }
    }
}
