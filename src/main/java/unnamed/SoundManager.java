/*
 * Keeps up to 12 sound slots, each holding an MMAPI Player (kind 2, for .wav, .amr and .mid) or a
 * Nokia Sound (kind 1, for .ott), and tracks one playing sound at a time. getInstance must run
 * before load, because the constructor allocates the static slot arrays that load fills. load
 * gives out slot numbers in call order. play stops the tracked sound before starting another, and
 * with overrideLock it yields to a higher slot that is still playing.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
    private static SoundManager instance;
    public boolean enabled;
    /**
     * Percentage 0..100, given as is to VolumeControl and scaled to 0..255 for Sound gain.
     */
    public static int volume;
    private static Player[] players;
    private static Sound[] sounds;
    /**
     * 1 for a Nokia Sound, 2 for a Player, 0 for an empty slot.
     */
    private static int[] soundKinds;
    /**
     * Index of the last slot given out, -1 before any load.
     */
    private static int loadedCount;
    /**
     * Slot last started, or -1 when nothing is tracked.
     */
    private static int playingIndex;

    private SoundManager()
    {
        this.enabled = true;

        players = new Player[12];
        sounds = new Sound[12];
        soundKinds = new int[12];

        loadedCount = -1;
    }

    public static SoundManager getInstance()
    {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    public final void toggleEnabled() {
        this.enabled = !this.enabled;
        if (!this.enabled) {
            stopAll();
        }
    }

    public final void play(int idx, boolean loop, boolean overrideLock)
    {
        // Indices out of range, including the -1 that a failed load returns, are ignored.
        if ((idx >= 12) || (idx == -1) || (!this.enabled)) return;

        boolean ok;

        // A lower slot cannot interrupt a higher one still playing: with 5 playing, a request for
        // 3 is refused but 7 is allowed.
        if (overrideLock) {
            refreshPlaying();
            if (playingIndex > idx) {
                return;
            }
        }

        stopIndex(playingIndex);
        switch (soundKinds[idx]) {
            case 1:
                playingIndex = idx;
                // At volume 60 the gain is 60 * 255 / 100 = 153.
                sounds[idx].setGain(volume * 255 / 100);
                // For a Nokia Sound, a loop count of 0 repeats forever and 1 plays once.
                sounds[idx].play(!loop ? 1 : 0);
                break;
            case 2:
                VolumeControl vc;
                if ((vc = (VolumeControl)players[idx]
                        .getControl("VolumeControl")) != null) {
                    vc.setLevel(volume);
                }
                ok = false;
                // Retry starting the player up to five times
                for (int i = 0; (!ok) && (i < 5); i++)
                    try {
                        // A loop count of -1 repeats the player without end.
                        if (loop) players[idx].setLoopCount(-1);
                        players[idx].start();
                        playingIndex = idx;
                        ok = true;
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                    }
        }
    }

    /**
     * Any stop in range clears playingIndex, even when idx was not the tracked slot.
     */
    private static void stopIndex(int idx)
    {
        if ((idx >= 12) ||
                (idx == -1)) {
            return;
        }
        switch (soundKinds[idx]) {
            case 1:
                sounds[idx].stop();
                break;
            case 2:
                boolean ok = false;
                // Retries until stop returns without throwing.
                for (; !ok; )
                    try {
                        players[idx].stop();
                        ok = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        }
        playingIndex = -1;
    }

    /**
     * loadedCount is advanced before any check, so a failed load still uses up a slot number; once
     * 12 slots are used, every load returns -1.
     */
    public static int load(String path) {
        loadedCount += 1;
        if (path == null)
            return -1;
        if (loadedCount >= 12)
            return -1;
        String extension;
        byte[] data;
        if ((((extension = path.substring(path.lastIndexOf('.'))
                .toLowerCase()).equals(".wav")) || (extension
                .equals(".amr")) || (extension.equals(".mid"))) &&
                ((data = ResourceCache.getInstance().getBytes(path)) != null)) {
            try {
                // ".mid" maps to "audio/midi"; other extensions become "audio/" plus the
                // extension, e.g. "audio/amr".
                Player p =
                        Manager.createPlayer(
                                new ByteArrayInputStream(data),
                                ((extension.equals(".mid")) ?
                                        "audio/midi" : new StringBuffer()
                                        .append("audio/")
                                        .append(extension.substring(1)).toString()));

                p.realize();
                players[loadedCount] = p;
                soundKinds[loadedCount] = 2;
                return loadedCount;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // Also reached when Player creation failed, but then the extension is not .ott and -1 is
        // returned.
        byte[] ottData;
        if ((extension.equals(".ott")) &&
                ((ottData = ResourceCache.getInstance().getBytes(
                        path)) != null)) {
            // Type 1 is Sound.FORMAT_TONE, the Nokia tone format.
            sounds[loadedCount] = new Sound(ottData, 1);
            soundKinds[loadedCount] = 1;
            return loadedCount;
        }
        return -1;
    }

    /**
     * Clears playingIndex once the tracked sound has finished, so play's priority check only
     * counts sounds still running.
     */
    private static int refreshPlaying() {
        if (playingIndex != -1) {
            switch (soundKinds[playingIndex]) {
                case 1:
                    if (sounds[playingIndex].getState() != Sound.SOUND_PLAYING)
                        playingIndex = -1;
                    break;
                case 2:
                    if (players[playingIndex].getState() != Player.STARTED) {
                        playingIndex = -1;
                    }
            }

        }

        return playingIndex;
    }

    public final void stopAll()
    {
        // loadedCount can pass 11 after failed loads; stopIndex skips those indices.
        for (int i = 0; i <= loadedCount; i++)
            stopIndex(i);
    }

    static
    {
          volume = 60;
    }
}
