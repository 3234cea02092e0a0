/*
 * Drives the real menu by key presses on the booted canvas. It covers the start-up sequence and
 * its sound, the six-entry carousel, and the settings, help, credits and records screens. Each
 * screen is entered with pick and left with a soft key or FIRE back to the menu. The tests share
 * one canvas and one record store, so each begins by waiting for the menu. Pause and resume go
 * through the emulator's MIDlet access.
 */
package PrilaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

public class MenuTest extends GameDriver {

    @Test
    public void startShowsTheLogosTheIntroThenSlidesTheMenuIn() {
        // Modes -2, -1 and 0, then mode 1 screens 0 to 4, as boot recorded them before screen 5.
        assertEquals(Arrays.asList("-2", "-1", "0", "1:0", "1:1", "1:2", "1:3", "1:4"), startStates);
        assertSame(SoundPlayer.startTrack, sound("data"));
        // Gain is the volume times 20, so volume 3 gives 60.
        assertEquals(SoundPlayer.getVolume() * 20, sound("gain"));
    }

    @Test
    public void leftAndRightCycleTheSixEntriesWrappingAtBothEnds() {
        awaitMenu();
        while (canvas.menuIndex != 0) press(RIGHT);
        // From entry 0, LEFT wraps to entry 5, and RIGHT from entry 5 wraps back to 0.
        press(LEFT);
        assertEquals(5, canvas.menuIndex);
        press(RIGHT);
        assertEquals(0, canvas.menuIndex);
        for (int i = 1; i <= 5; i++) {
            press(RIGHT);
            assertEquals(i, canvas.menuIndex);
        }
        press(RIGHT);
        assertEquals(0, canvas.menuIndex);
    }

    @Test
    public void settingsChangeTheVolumeWithATone() {
        awaitMenu();
        pick(1);
        assertEquals(1, canvas.subState);
        assertEquals(SoundPlayer.getVolume(), canvas.volumeLevel);
        // Steps from the current volume up to 6. Each step plays levelTrack at gain v * 20 and
        // leaves it playing.
        for (int v = canvas.volumeLevel + 1; v <= 6; v++) {
            press(RIGHT);
            assertEquals(v, canvas.volumeLevel);
            assertEquals(v, SoundPlayer.getVolume());
            assertSame(SoundPlayer.levelTrack, sound("data"));
            assertEquals(v * 20, sound("gain"));
            assertEquals(Sound.SOUND_PLAYING, sound("state"));
        }
        // 6 is the top, so another RIGHT changes nothing, just as LEFT does nothing at 0.
        press(RIGHT);
        assertEquals(6, canvas.volumeLevel);
        while (canvas.volumeLevel > 0) press(LEFT);
        press(LEFT);
        assertEquals(0, canvas.volumeLevel);
        // Two RIGHT presses from 0 and then FIRE confirm volume 2, so the start track comes back
        // at gain 40.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        awaitMenu();
        assertEquals(0, canvas.subState);
        assertEquals(2, SoundPlayer.getVolume());
        // the menu slid in again and its start track sounds at the new volume
        assertSame(SoundPlayer.startTrack, sound("data"));
        assertEquals(40, sound("gain"));
    }

    @Test
    public void settingsLevelRowWrapsUpToTheSavedLevel() {
        awaitMenu();
        pick(1);
        // With no saved level, maxLevel is 1 and RIGHT on the level row keeps selectedLevel at 1.
        assertEquals(1, canvas.gameState.maxLevel);
        press(DOWN);
        assertEquals(1, canvas.highlightRow);
        press(RIGHT);
        assertEquals(1, canvas.selectedLevel);
        // LEFT_SOFT leaves the settings without starting a race.
        press(LEFT_SOFT);
        awaitMenu();

        // A saved level of 3 lets the row cycle 1, 2, 3 and wrap both ways. UP from the first row
        // also reaches row 1, so the rows wrap as well.
        new RecordStoreHelper().addEntry(3, "gameLevel");
        pick(1);
        assertEquals(3, canvas.gameState.maxLevel);
        press(UP);
        assertEquals(1, canvas.highlightRow);
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, canvas.selectedLevel);
        press(RIGHT);
        assertEquals(1, canvas.selectedLevel);
        press(LEFT);
        assertEquals(3, canvas.selectedLevel);
        press(LEFT_SOFT);
        awaitMenu();
    }

    @Test
    public void helpPagesRunFromZeroToEight() {
        awaitMenu();
        pick(2);
        assertEquals(0, canvas.rulesPage);
        // UP on page 0 stays there, and ten DOWN presses stop at page 8.
        press(UP);
        assertEquals(0, canvas.rulesPage);
        for (int i = 0; i < 10; i++) press(DOWN);
        assertEquals(8, canvas.rulesPage);
        press(UP);
        assertEquals(7, canvas.rulesPage);
        press(RIGHT_SOFT);
        awaitMenu();
        assertEquals(0, canvas.subState);
    }

    @Test
    public void creditsPagesRunFromZeroToFour() {
        awaitMenu();
        pick(3);
        assertEquals(0, canvas.creditsPage);
        for (int i = 0; i < 6; i++) press(DOWN);
        assertEquals(4, canvas.creditsPage);
        press(UP);
        assertEquals(3, canvas.creditsPage);
        press(FIRE);
        awaitMenu();
        assertEquals(0, canvas.subState);
    }

    @Test
    public void recordsListTheNineTracksOnTwoPages() {
        awaitMenu();
        pick(4);
        // The track names come from the scores store, and the record pages reuse rulesPage as
        // their page counter.
        assertEquals(9, canvas.scoreStore.stageNames.length);
        assertEquals("第一赛道", canvas.scoreStore.stageNames[0]);
        assertEquals(0, canvas.rulesPage);
        press(DOWN);
        press(DOWN);
        assertEquals(1, canvas.rulesPage);
        press(UP);
        assertEquals(0, canvas.rulesPage);
        press(FIRE);
        awaitMenu();
        assertEquals(0, canvas.subState);
    }

    @Test
    public void pauseAndResumeKeepTheGameWhereItWas() throws Exception {
        awaitMenu();
        while (canvas.menuIndex != 2) press(RIGHT);
        // Pause and resume are called as the host would call them. The canvas stays current and
        // the loop keeps taking keys, so the menu position survives.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        sleep(100);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(2, canvas.menuIndex);
        press(RIGHT);
        assertEquals(3, canvas.menuIndex);
    }
}
