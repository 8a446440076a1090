package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public boolean enabled;
    // the last file played; stop keeps it, so the resume key can play it again
    public String currentFile = "";
    private Player player;

    // music loops until stopped
    public final void play(String file, String type) {
        play(file, type, -1);
    }

    public final void play(String file, String type, int loops) {
        stop();
        currentFile = file;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(file), type);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception exception) {
            // a phone with no sound device goes on in silence
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // plays music when it is not the track playing; "" stops
    public final void update(String music) {
        if (music.length() == 0) {
            stop();
        } else if (player == null || !music.equals(currentFile)) {
            play(music, "audio/midi");
        }
    }
}
