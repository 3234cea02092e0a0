/*
 * Checks the canvas's key queue on a second PenguinCanvas that no loop drains, calling processKeys
 * by hand. It also checks the two record stores: RecordStoreHelper's key and value save, and
 * ScoreStore's time per track. The store tests share the boot's in-memory stores, so the save test
 * expects a store that no earlier test in this JVM has written.
 */
package PrilaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The key queue and the two record stores that the menu and the race rest on. */
public class RulesTest extends GameDriver {

    @Test
    public void keyQueueHoldsThreeKeysAndRepeatsTheHeldOne() throws Exception {
        // a canvas of its own, so the running loop does not take its keys
        PenguinCanvas keys = new PenguinCanvas(Display.getDisplay(midlet));
        // -4 (RIGHT) is queued; -3, pressed while RIGHT is still held, is dropped.
        keys.keyPressed(-4);
        keys.keyPressed(-3);
        assertEquals("a second key while the first is held is dropped", 1, keys.queueSize);
        // Over two passes the held key stays at the head of the queue and repeats. After its
        // release, the next pass removes it.
        keys.processKeys();
        keys.processKeys();
        assertTrue(keys.rightPressed);
        assertEquals("a held key stays queued and repeats", 1, keys.queueSize);
        keys.keyReleased(-4);
        keys.processKeys();
        assertEquals(0, keys.queueSize);

        // Four press and release pairs: the queue takes three and drops the fourth, -1 (UP). That
        // is why upPressed stays false even on a pass over the empty queue.
        for (int code : new int[] { -7, -6, 48, -1 }) {
            keys.keyPressed(code);
            keys.keyReleased(code);
        }
        assertEquals(3, keys.queueSize);
        keys.resetFlags();
        keys.processKeys();
        assertTrue(keys.rightSoftPressed);
        keys.processKeys();
        assertTrue(keys.leftSoftPressed);
        keys.processKeys();
        assertTrue(keys.giveUpPressed);
        assertFalse("'0' and the soft keys set no direction", keys.upPressed || keys.leftPressed);
        assertEquals(0, keys.queueSize);
        keys.processKeys();
        assertFalse(keys.upPressed);
    }

    @Test
    public void saveStoreKeepsOneValuePerKey() {
        RecordStoreHelper save = new RecordStoreHelper();
        // On an empty store saveEntry returns false and a missing key reads 0. Once a record
        // exists, saveEntry overwrites its own key or adds a new one.
        assertFalse(save.hasRecords());
        assertFalse("nothing to overwrite in an empty store", save.saveEntry(2, "gameLevel"));
        assertEquals(0, save.getIntByKey("gameLevel"));
        assertTrue(save.addEntry(2, "gameLevel"));
        assertTrue(save.hasRecords());
        assertEquals(2, save.getIntByKey("gameLevel"));
        assertTrue(save.saveEntry(5, "gameLevel"));
        assertEquals(5, save.getIntByKey("gameLevel"));
        assertEquals(0, save.getIntByKey("other"));
        assertTrue("a new key is added", save.saveEntry(7, "other"));
        assertEquals(7, save.getIntByKey("other"));
        assertEquals("the first key's record is kept", 5, save.getIntByKey("gameLevel"));
    }

    @Test
    public void saveScoreOverwritesTheTracksOwnRecord() throws Exception {
        ScoreStore scores = canvas.scoreStore;
        // The scores store starts with nine records, one per stage. The untouched tracks read 0
        // below.
        assertTrue(scores.hasScores());
        assertTrue(scores.saveScore(1234, "第三赛道"));
        assertTrue(scores.saveScore(999, "第三赛道"));
        assertEquals("the nine stages, no record added", 9,
                RecordStore.openRecordStore("scores", false).getNumRecords());
        assertEquals(999, storedScore("第三赛道"));
        assertEquals(0, storedScore("第二赛道"));
        // A name outside the nine stages still gets a record of its own.
        assertTrue("a track with no record gets one", scores.saveScore(500, "第十赛道"));
        assertEquals(500, storedScore("第十赛道"));
        assertEquals("the first track's record is kept", 0, storedScore("第一赛道"));
    }
}
