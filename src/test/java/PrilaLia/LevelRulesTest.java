/*
 * Exercises LevelData and Player directly, without the loop thread. Each test builds its own
 * LevelData, sets the level number and calls reset to load that map. It checks every map of levels
 * 1 to 9 for flags on ground, floes in each sea, every obstacle kind and a snowman. It then drives
 * Player's fault, card, floe and restart rules by calling its methods in turn.
 */
package PrilaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level data and the penguin's rules that the race rests on, on a level of their own. */
public class LevelRulesTest extends GameDriver {

    static LevelData load(int n) {
        LevelData level = new LevelData();
        // Borrowed from the running canvas, so this LevelData is separate from the race's own but
        // reads the same sea zones.
        level.zones = canvas.platformTable;
        level.currentLevel = n;
        level.reset();
        return level;
    }

    @Test
    public void everyShippedMapLoadsWithItsFlagsSeasFloesAndSnowman() {
        for (int n = 1; n <= 9; n++) {
            LevelData level = load(n);
            // Rows are indexed from 0, so level n reads row n - 1; entries of -1 are unused slots
            // and are skipped.
            int[] flags = level.checkpoints[n - 1];
            int last = 0;
            for (int flag : flags) {
                if (flag == -1) continue;
                // A value of -1 in tiles[column][0] means there is no ground at that column.
                assertNotEquals("flag " + flag + " of level " + n + " on ground", -1, level.tiles[flag][0]);
                last = flag;
            }
            // last ends as the last flag read, so the map must reach past it while staying within
            // tileCount columns.
            assertTrue(level.mapSize > last && level.mapSize <= level.tileCount);
            // After reset, a drift above zero marks exactly levels 2, 5, 6, 8 and 9.
            assertEquals("a board on the wet tracks", n == 2 || n == 5 || n == 6 || n >= 8, level.drift > 0);

            int floes = 0;
            boolean[] kinds = new boolean[6];
            for (int i = 0; i < level.mapSize; i++) {
                int kind = level.tiles[i][1];
                // Kinds 3 and 4 are floes. The k-th floe found must sit in platforms[k] at x =
                // column * 16, so a floe at column 6 has x 96.
                if (kind == 3 || kind == 4) {
                    assertEquals(i * 16, level.platforms[floes][2]);
                    floes++;
                } else if (kind >= 0) {
                    kinds[kind] = true;
                }
            }
            // The row after the last floe has 0 in its first slot, which ends the floe list.
            assertEquals(0, level.platforms[floes][0]);
            assertTrue("every obstacle kind on level " + n, kinds[0] && kinds[1] && kinds[2] && kinds[5]);
            for (int[] zone : level.zones) {
                if (zone[0] != n) continue;
                boolean floe = false;
                // zone[0] is the level, and zone[1] to zone[2] is the inclusive column range of
                // one sea.
                for (int c = zone[1]; c <= zone[2]; c++) floe |= level.tiles[c][1] == 3 || level.tiles[c][1] == 4;
                assertTrue("a floe in the sea at " + zone[1] + " of level " + n, floe);
            }
            assertNotEquals("a snowman on level " + n, -1, level.enemies[0][0]);
        }
    }

    @Test
    public void aFaultSendsThePenguinBackToTheFlagBehindIt() {
        LevelData level = load(1);
        Player player = new Player(level);
        player.reset();
        // Column 30 is x 480. The faults then return the penguin to the flag at column 25 (x 400),
        // then to column 1 (x 16), the lowest flag, where a further call leaves it. yPos 96 is the
        // standing height.
        player.xPos = 30 * 16;
        player.die(3);
        assertTrue(level.yellowCard);
        // nextAction keeps the fault kind that was passed to die.
        assertEquals(3, player.nextAction);
        player.resetAtCheckpoint(player.xPos);
        assertEquals(25 * 16, player.xPos);
        player.resetAtCheckpoint(player.xPos);
        assertEquals("a flag counts only once the penguin is past it", 16, player.xPos);
        player.resetAtCheckpoint(player.xPos);
        assertEquals(16, player.xPos);
        assertEquals(96, player.yPos);
    }

    @Test
    public void theLastAllowedCardIsRed() {
        LevelData level = load(3);
        Player player = new Player(level);
        // Two below the level's allowance: this die gives a yellow card, and the next, one below
        // the allowance, gives a red one.
        level.cardsUsed = (byte) (level.cardsAllowed[2] - 2);
        player.die(1);
        assertTrue(level.yellowCard);
        assertFalse(level.redCard);
        level.yellowCard = false;
        level.cardsUsed++;
        player.die(1);
        assertTrue(level.redCard);
        assertFalse(level.yellowCard);
    }

    @Test
    public void aFloeCatchesThePenguinAndTwoFloesCloseTogetherBreak() {
        LevelData level = load(1);
        Player player = new Player(level);
        player.reset();
        // No floe is in reach at column 19, so landing faults with action 1 and raises a card.
        player.xPos = 19 * 16;
        player.landOnPlatform();
        assertFalse("no floe in reach", player.onPlatform);
        assertEquals(1, player.nextAction);

        // The card from that fault is cleared here so that only a new card can satisfy the last
        // assert.
        level.yellowCard = false;
        player.xPos = 6 * 16;
        player.landOnPlatform();
        assertTrue(player.onPlatform);
        assertEquals(0, player.platformIndex);
        assertEquals("the floe carries the penguin", 1, level.drift);
        player.bounceCount = 1;
        player.speed = 8;
        // At most ten camera-and-motion passes at speed 8. The loop ends early once floe 0 is
        // marked 99, which the test expects for both floes.
        for (int i = 0; i < 10 && level.platforms[0][0] != 99; i++) {
            player.moveCamera();
            player.updateMotion();
        }
        assertEquals(99, level.platforms[0][0]);
        assertEquals(99, level.platforms[1][0]);
        assertTrue(level.yellowCard);
    }

    @Test
    public void restartRaisesTheLevelUpToNine() {
        LevelData level = load(8);
        // From level 8, restart loads level 9 and raises lastLevel with it; a second restart stays
        // at 9.
        level.restart();
        assertEquals(9, level.currentLevel);
        assertEquals(9, level.lastLevel);
        assertEquals(load(9).mapSize, level.mapSize);
        level.restart();
        assertEquals(9, level.currentLevel);
    }
}
