/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. It keeps the data,
 * gain and state that the game hands it and plays nothing: SOUND_PLAYING from play until
 * stop or the next init, SOUND_STOPPED otherwise.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int gain;
    private int state = SOUND_STOPPED;

    /** A single tone of freq Hz for duration ms. */
    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * loop is ignored; Nokia's Sound repeats the sound loop times, 0 meaning forever.
     */
    public void play(int loop) {
        this.state = SOUND_PLAYING;
    }

    public void stop() {
        this.state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
