package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Looping background music from /music/<track>.mid over MMAPI. enabled is true while the volume
 * is above 0. Any failure to make or drive a player leaves the game silent.
 */
public final class Music {
    public static boolean enabled;

    private static int volume;
    private static int track = -1;
    private static int loadedTrack = -1;
    private static Player player;
    private static boolean playing;

    private Music() {
    }

    /**
     * Makes track (0..6) the current one. A track that is already playing is not restarted; with
     * music off the track is only remembered.
     */
    public static synchronized void play(int t) {
        if (t == track && playing) {
            return;
        }
        track = t;
        if (enabled) {
            start();
        }
    }

    /**
     * Sets the volume, 0 (the game's off) or 100 (on). 0 turns music off and stops it; turning it
     * back on starts the current track.
     */
    public static synchronized void setVolume(int v) {
        volume = v;
        boolean wasEnabled = enabled;
        enabled = v > 0;
        if (!enabled) {
            stop();
            return;
        }
        applyVolume();
        if (!wasEnabled && track >= 0) {
            start();
        }
    }

    /**
     * The display was hidden or shown: the game is paused then, so playback stops. Resuming
     * goes through play() again.
     */
    public static synchronized void refresh() {
        stop();
    }

    private static void start() {
        if (track < 0) {
            return;
        }
        try {
            if (player == null || loadedTrack != track) {
                close();
                InputStream in = Music.class.getResourceAsStream("/music/" + track + ".mid");
                if (in == null) {
                    return;
                }
                player = Manager.createPlayer(in, "audio/midi");
                if (player == null) {
                    return;
                }
                loadedTrack = track;
                player.realize();
                player.prefetch();
                player.setLoopCount(-1);
            }
            applyVolume();
            player.start();
            playing = true;
        } catch (Throwable e) {
            System.out.println("Music: " + e);
            close();
        }
    }

    private static void applyVolume() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Throwable e) {
            System.out.println("Music: " + e);
        }
    }

    private static void stop() {
        playing = false;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
            close();
        }
    }

    private static void close() {
        playing = false;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
                System.out.println("Music: " + e);
            }
        }
        player = null;
        loadedTrack = -1;
    }
}
