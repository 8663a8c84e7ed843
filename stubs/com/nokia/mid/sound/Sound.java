package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API (not served by any registry). It keeps its state and
 * plays nothing.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        // Plays no audio, unlike Nokia's Sound.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
