/*
 * Shared base for the test classes. boot starts the headless emulator with in-memory record stores
 * and takes the MIDlet through getInstance. It takes the canvas from the Display, then records
 * each distinct start-up state until the menu (mode 1, screen 5) appears. The helpers send keys
 * straight to the canvas and synchronise with the loop thread only by polling canvas fields such
 * as queueSize, menuIndex, screen and loading through await.
 */
package PrilaLia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Boots the real MIDlet once in this JVM with MicroEmulator's headless host and drives its canvas
 * through keyPressed / keyReleased, as the emulator does. Each test class runs in a JVM of its own.
 */
public abstract class GameDriver {
    /**
     * Key codes as the canvas receives them: negative values for the arrows, fire and the soft
     * keys, and 48, the character code of '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            ZERO = 48;

    /**
     * Static, so every test of a class sees the one booted MIDlet and canvas, left in whatever
     * state the previous test reached.
     */
    static PrilaLia midlet;
    static PenguinCanvas canvas;
    /** Each mode, and each menu screen of mode 1, in the order the start-up showed them. */
    static List<String> startStates = new ArrayList<String>();

    @BeforeClass
    public static void boot() {
        // Returns at once if the MIDlet is already booted in this JVM, so the headless host is
        // never started twice.
        if (midlet != null) return;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "PrilaLia.PrilaLia" });
        midlet = PrilaLia.getInstance();
        await("the canvas shown", 10, () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (PenguinCanvas) Display.getDisplay(midlet).getCurrent();
        // Polls every 2 ms for up to 30 s and stores a state only when it differs from the last
        // one stored. A run of -2, -2, -1 is kept as "-2", "-1", and mode 1 is stored with its
        // screen, for example "1:3".
        long end = System.currentTimeMillis() + 30000;
        while (!(canvas.mode == 1 && canvas.screen == 5) && System.currentTimeMillis() < end) {
            String state = canvas.mode == 1 ? "1:" + canvas.screen : "" + canvas.mode;
            if (startStates.isEmpty() || !startStates.get(startStates.size() - 1).equals(state)) startStates.add(state);
            sleep(2);
        }
        // The loop stops as soon as screen 5 shows; awaitMenu also waits for loading to end.
        awaitMenu();
    }

    /** What the Sound stand-in was last handed: "data", "gain" or "state". */
    static Object sound(String name) {
        try {
            // Reads a private field of the object that SoundPlayer.sound holds. getDeclaredField
            // sees only fields declared by that exact class, so an unknown name ends as a
            // RuntimeException wrapping the lookup failure.
            Field field = SoundPlayer.sound.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(SoundPlayer.sound);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, failing after the given seconds. */
    static void await(String what, int seconds, Condition condition) {
        // The deadline is fixed once. The condition is then polled every 5 ms, and the test fails
        // on the first check that finds it still false past the deadline. A condition that already
        // holds returns without sleeping.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    /** The time that the "scores" store holds for a track, read as the store's own records. */
    static int storedScore(String track) throws Exception {
        // Opens the existing store without creating it. Each record is read as an int time
        // followed by a UTF track name, and the first record whose name matches gives the result.
        RecordStore store = RecordStore.openRecordStore("scores", false);
        RecordEnumeration all = store.enumerateRecords(null, null, false);
        while (all.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(all.nextRecord()));
            int score = in.readInt();
            if (in.readUTF().equals(track)) return score;
        }
        throw new AssertionError("no record for " + track);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One short press, released before the loop takes it from the queue. */
    static void press(int key) {
        canvas.keyPressed(key);
        sleep(30);
        canvas.keyReleased(key);
        // Waiting for the queue to empty matters: a key pressed while another is still queued and
        // held is dropped, so the next press would be lost.
        await("key " + key + " taken", 5, () -> canvas.queueSize == 0);
        sleep(30);
    }

    /** Holds a key for the given time; the loop repeats a held key on each pass. */
    static void hold(int key, long ms) {
        // Unlike press, this does not wait for the queue to drain, so the loop sees the key as
        // held for the whole time.
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
    }

    /** Picks the menu entry at index from the menu's input screen and waits until it acts. */
    static void pick(int index) {
        while (canvas.menuIndex != index) press(RIGHT);
        // The entry is reached by RIGHT presses alone, which wrap past entry 5, so index must lie
        // in 0 to 5. Screen 10 then marks the menu sliding out after the choice.
        press(FIRE);
        await("the menu to slide out", 10, () -> canvas.screen == 10);
    }

    static void awaitMenu() {
        // Also waits for loading to be false, so no test presses keys while the menu is still
        // loading.
        await("the menu", 30, () -> canvas.mode == 1 && canvas.screen == 5 && !canvas.loading);
    }
}
