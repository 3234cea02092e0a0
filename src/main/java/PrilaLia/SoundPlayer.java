/*
 * Plays short Nokia tone sequences through one shared Sound object, so starting any clip cuts off
 * the one already playing. Each play call stops the current sound, loads a byte table as
 * FORMAT_TONE data, sets a gain derived from the static volume and plays the clip once. Within
 * this class playLevel alone changes volume, and the new value stays in effect for every later
 * clip.
 */
package PrilaLia;

import com.nokia.mid.sound.Sound;

/**
 * 播放游戏音效
 */
class SoundPlayer {
    /**
     * play re-initialises this object with each clip's tone data, so the tone it is built with is
     * replaced before any clip plays.
     */
    static Sound sound=new Sound(440,1L); 
    static int currentTrack=0;
    /**
     * Multiplied by 20 to give the gain, so 1 gives 20 and 3 gives 60.
     */
    static int volume=1;

    /**
     * Tone tables in Sound.FORMAT_TONE form, passed unchanged to Sound.init.
     */
    static byte[] clickTrack={
        2,74,58,97,-43,-71,-47,-91,-47,-79,-107,-112,4,0,
        11,28,-59,-106,-127,-102,0,0,0
    };
    static byte[] winTrack={
        2,74,58,97,-43,-71,-47,-91,-47,-79,
        -107,-112,4,0,29,24,-59,-102,-95,-86,
        25,-95,-118,23,-95,106,21,-95,74,19,
        -95,42,17,-88,0,0
    };
    static byte[] loseTrack={
        2,74,58,101,57,-107,-36,-127,81,-55,
        -123,-115,-84,4,0,47,28,-59,20,-95,
        90,23,-95,-54,44,-107,9,-48,-91,11,
        80,-67,12,80,-43,13,-48,-27,16,78,
        -123,40,86,-123,-88,93,-128,0,0
    };
    static byte[] bgmTrack={
        2,74,58,97,-43,-71,-47,-91,-47,-79,
        -107,-112,4,0,111,24,-60,27,97,-72,
        27,-126,75,
        49,6,-40,109,-122,-40,-110,-116,65,-74,
        27,97,-72,27,-126,
        73,49,6,-40,109,-122,-40,-110,44,65,-74,
        27,97,-72,27,-126,
        75,49,6,-40,109,-122,-40,-110,-116,65,-74,
        27,97,-72,
        27,-118,73,49,6,-40,109,-122,-40,-110,
        44,65,-74,0,0,0
    };
    static byte[] startTrack={
        2,74,58,119,83,46,-38,-65,82,-58,
        -9,-29,67,67,31,-24,-60,4,0,-77,
        28,-59,24,105,104,20,97,22,36,-37,
        20,70,9,55,3,12,54,-59,20,97,72,
        20,-127,70,20,97,68,20,-127,104,24,
        -127,-104,27,65,-122,-106,-127,70,24,
        97,-74,44,-93,12,32,-77,76,64,-95,
        11,32,-77,76,64,-77,10,48,-101,8,
        -79,70,-48,-78,45,39,5,
        27,33,-122,24,-127,-120,22,97,-122,27,
        97,-120,27,-126,-56,-79,70,-40,-78,
        -120,44,-125,9,39,2,-112,44,-46,-112,38,
        -62,44,81,-74,44,-116,
        20,110,6,24,109,-117,40,-62,-112,41,
        2,-116,40,-62,-120,0,0
    };
    static byte[] levelTrack={
        2,74,58,97,-43,-71,-47,-91,-47,-79,-107,-112,4,0,
        11,24,-59,-104,-127,-54,0,0,0
    };
    public static void play(byte[] b) {
        // Stops a clip that is still playing before the same Sound object is re-initialised with
        // new data.
        if (SoundPlayer.sound.getState()==Sound.SOUND_PLAYING) sound.stop();
        sound.init(b,Sound.FORMAT_TONE);
        sound.setGain(volume*20);
        // play(1) plays the clip a single time, with no looping.
        sound.play(1);
    }
    public static void playClick() {
        SoundPlayer.play(clickTrack);
    }

    public static void playWin() {
        SoundPlayer.play(winTrack);
    }

    public static void playLose() {
        SoundPlayer.play(loseTrack);
    }

    public static void playStart() {
        SoundPlayer.play(startTrack);
    }
    public static void stop() {
        // Stops only when the state is SOUND_PLAYING; in any other state nothing happens.
        if (SoundPlayer.sound.getState()==Sound.SOUND_PLAYING) {
			SoundPlayer.sound.stop();
		}
    }
    //设置音量并播放一段提示音
    public static void playLevel(int level) {
        // Stops first, then stores the level before playing, so the preview clip already uses the
        // new gain: playLevel(4) plays levelTrack at gain 80.
        stop();
        volume=level;
        play(levelTrack);
    }
    /**
     * Returns the level last stored, which is 1 until playLevel changes it.
     */
    public static int getVolume() {
        return volume;
    }
}
