/*
 * Plays races through the booted canvas. startLevel raises the saved gameLevel if it is lower,
 * picks the level from settings and waits until racing() holds. The tests then move the penguin
 * directly with placeAt, feed keys, and watch the Player and LevelData fields that the loop thread
 * updates. backToMenu runs after every test to wait out any card or message and quit, so the next
 * test starts from the menu.
 */
package PrilaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A new game and the race, driven by keys from the menu. */
public class RaceTest extends GameDriver {

    static boolean racing() {
        // Racing means mode 2 with the race running and no message, card or push-back showing.
        // Tests use it as the point where keys move the penguin again.
        return canvas.mode == 2 && canvas.raceRunning && !canvas.player.showMessage && !canvas.gameState.yellowCard
                && !canvas.gameState.redCard && !canvas.player.pushedBack;
    }

    /** Puts the penguin at a column, standing, with the camera on it. */
    static void placeAt(int column) {
        Player player = canvas.player;
        player.speed = 0;
        // Columns are 16 pixels wide, so column 6 is x 96.
        player.xPos = column * 16;
        // The camera sits 32 px behind the penguin and never below 0: column 1 gives 0, and column
        // 80 gives 1248.
        canvas.gameState.scrollX = Math.max(0, player.xPos - 32);
    }

    /** From the settings' level row, as a player who has reached that level. */
    static void startLevel(int n) {
        RecordStoreHelper save = new RecordStoreHelper();
        // saveEntry returns false when the store holds no record at all, and addEntry then creates
        // one. A saved level at or above n is left as it is.
        if (save.getIntByKey("gameLevel") < n && !save.saveEntry(n, "gameLevel")) save.addEntry(n, "gameLevel");
        awaitMenu();
        pick(1);
        // DOWN moves to the level row, where RIGHT cycles through the levels up to the saved one.
        press(DOWN);
        while (canvas.selectedLevel != n) press(RIGHT);
        press(FIRE);
        await("the race", 20, RaceTest::racing);
        assertEquals(n, canvas.gameState.currentLevel);
    }

    /** Runs into the map end and waits for the result's last stage. */
    static void finish() {
        // Four columns before the map end; holding RIGHT until mode 100, the result, runs the
        // penguin across it.
        placeAt(canvas.gameState.mapSize - 4);
        canvas.keyPressed(RIGHT);
        await("the result", 5, () -> canvas.mode == 100);
        canvas.keyReleased(RIGHT);
        // Stage 3 is the result stage every finish reaches; after the last level, stage 4 follows
        // it.
        await("the last stage", 15, () -> canvas.stage == 3);
    }

    /** Leaves the race for the menu, once the race runs again if a card or a message is up. */
    @After
    public void backToMenu() {
        // Releases RIGHT in case a test left it held, then allows up to 40 s for cards and
        // messages to pass. If the race has resumed, RIGHT_SOFT quits it to the menu.
        canvas.keyReleased(RIGHT);
        await("the race or the menu", 40, () -> racing() || canvas.mode == 1);
        if (racing()) press(RIGHT_SOFT);
        awaitMenu();
    }

    @Test
    public void newGameShowsTheIntroCardAndTheTipThenRaces() {
        awaitMenu();
        // A new game starts at lastLevel.
        int level = canvas.gameState.lastLevel;
        pick(0);
        await("the intro card", 10, () -> canvas.mode == 2 && canvas.showResult);
        assertEquals(level, canvas.gameState.currentLevel);
        assertTrue("the level's map is loaded", canvas.gameState.mapSize > 0);
        // messageType 1 is the tip shown before the race. FIRE dismisses it, and the penguin then
        // starts at x 0.
        await("the tip", 10, () -> canvas.player.showMessage && canvas.player.messageType == 1);
        press(FIRE);
        await("the race", 10, RaceTest::racing);
        assertEquals(0, canvas.player.xPos);
    }

    @Test
    public void raceKeysSpeedUpTurnCrouchAndJump() {
        startLevel(1);
        Player player = canvas.player;
        placeAt(64);
        int clock = canvas.gameState.raceTime;
        // A 150 ms hold builds speed. After release, friction brings speed back to 0 while the
        // race clock keeps running.
        hold(RIGHT, 150);
        assertTrue(player.speed > 0);
        assertFalse(player.facingLeft);
        int x = player.xPos;
        assertTrue(x > 0);
        await("friction to stop the penguin", 5, () -> player.speed == 0);
        assertTrue(player.xPos > x);
        assertTrue(canvas.gameState.raceTime > clock);
        // From a stop LEFT turns the penguin round; while it is moving right, the LEFT press below
        // only brakes.
        hold(LEFT, 200);
        assertTrue("turned round from a stop", player.facingLeft);
        await("a stop", 5, () -> player.speed == 0);
        press(RIGHT);
        assertFalse(player.facingLeft);
        hold(RIGHT, 150);
        press(LEFT);
        assertFalse("the key against the motion slows down", player.facingLeft);
        await("a stop", 5, () -> player.speed == 0);
        // A jump made from the crouch reaches a smaller yPos, which is higher on screen, than a
        // plain jump. Both jumps start from the ground at 96.
        press(DOWN);
        assertTrue(player.crouching);
        canvas.keyPressed(UP);
        await("a jump", 5, () -> player.jumping);
        canvas.keyReleased(UP);
        int top = 96;
        // Sampling every 1 ms catches the lowest yPos reached during the jump.
        while (player.jumping) { top = Math.min(top, player.yPos); sleep(1); }
        int plain = 96;
        press(UP);
        await("a jump", 5, () -> player.jumping);
        while (player.jumping) { plain = Math.min(plain, player.yPos); sleep(1); }
        assertTrue(top < plain);
    }

    @Test
    public void onABoardTheKeyAgainstTheMotionDoesNotTurnRound() {
        startLevel(2);
        // Level 2 starts the penguin on a board.
        assertTrue(canvas.player.boosted);
        int x = canvas.player.xPos;
        hold(LEFT, 200);
        assertFalse(canvas.player.facingLeft);
        assertTrue("the board keeps going", canvas.player.xPos > x);
        assertEquals("at no speed the board shows its idle frame", 8, canvas.player.state);
    }

    @Test
    public void floesCarryTheCameraFollowsSnowmenThrowAndCloudsDrift() {
        startLevel(1);
        Player player = canvas.player;
        LevelData level = canvas.gameState;
        // Column 6 holds level 1's first floe, platform 0.
        placeAt(6);
        await("the floe to catch the penguin", 5, () -> player.onPlatform);
        int x = player.xPos;
        sleep(100);
        assertTrue("the floe carries the penguin", player.xPos > x);
        assertTrue(racing());

        // From column 80, a short run moves the camera. The test then waits for a snowball, an
        // active sprite whose first slot is above 1, and a cloud, a hazard whose first slot is not
        // 0.
        placeAt(80);
        int camera = level.scrollX;
        hold(RIGHT, 80);
        await("a stop", 5, () -> player.speed == 0);
        assertTrue("the camera follows", level.scrollX > camera);
        await("a snowball", 10, () -> {
            for (int[] sprite : level.activeSprites) if (sprite[0] > 1) return true;
            return false;
        });
        await("a cloud", 10, () -> {
            for (int[] cloud : player.hazards) if (cloud[0] != 0) return true;
            return false;
        });
    }

    @Test
    public void faultsGiveAYellowCardAndReturnToTheLastFlag() {
        startLevel(1);
        // water with no floe in reach
        placeAt(19);
        assertYellowCard(1, 1, 1);
        // the ice hole at column 37, run into from the flag at 25
        placeAt(34);
        hold(RIGHT, 300);
        assertYellowCard(0, 25, 2);
        // the snowman at column 85
        placeAt(85);
        assertYellowCard(3, 73, 3);
        // key 0 asks for help past x 64
        press(ZERO);
        assertYellowCard(4, 48, 4);
    }

    /** The card for a fault of the given kind, then the race again from the flag, cards used. */
    static void assertYellowCard(int action, int flag, int cards) {
        // Waits for the card and checks the fault kind, then waits for racing() again before
        // reading xPos. xPos is then the flag column times 16, so flag 25 gives 400.
        await("the yellow card", 5, () -> canvas.gameState.yellowCard);
        assertEquals(action, canvas.player.nextAction);
        await("the race again", 10, RaceTest::racing);
        assertEquals(flag * 16, canvas.player.xPos);
        assertEquals(cards, canvas.gameState.cardsUsed);
    }

    @Test
    public void aFaultPastTheAllowedCardsIsARedCardAndEndsTheRace() {
        startLevel(1);
        LevelData level = canvas.gameState;
        // Level 1 allows five cards: four faults give yellow cards 1 to 4, and the fifth is red,
        // ends the race and leaves none to resume (ready false).
        assertEquals(5, level.cardsAllowed[0]);
        for (int card = 1; card <= 4; card++) {
            // Column 10 is x 160, past 64, so key 0 counts as a fault; the flag behind it is
            // column 1.
            placeAt(10);
            press(ZERO);
            assertYellowCard(4, 1, card);
        }
        placeAt(10);
        press(ZERO);
        await("the red card", 5, () -> level.redCard);
        assertFalse(level.yellowCard);
        awaitMenu();
        assertFalse(canvas.ready);
    }

    @Test
    public void allFloesOfASeaBrokenEndsTheRace() {
        startLevel(1);
        Player player = canvas.player;
        placeAt(6);
        // pushing the floe on into the next one breaks both
        canvas.keyPressed(RIGHT);
        // Pushing right from the floe at column 6 drives it into the next floe, and both are
        // marked 99.
        await("the floes to break", 5, () -> canvas.gameState.yellowCard);
        canvas.keyReleased(RIGHT);
        assertEquals(99, canvas.gameState.platforms[0][0]);
        assertEquals(99, canvas.gameState.platforms[1][0]);
        await("the race again", 10, RaceTest::racing);
        // With that sea's floes gone, running on shows messageType 2 and the race ends at the
        // menu.
        canvas.keyPressed(RIGHT);
        await("the message", 5, () -> player.showMessage);
        canvas.keyReleased(RIGHT);
        assertEquals(2, player.messageType);
        awaitMenu();
    }

    @Test
    public void quitMidRaceAndResumeTheSameRace() {
        startLevel(1);
        placeAt(40);
        hold(RIGHT, 60);
        await("a stop", 5, () -> canvas.player.speed == 0);
        int x = canvas.player.xPos;
        int clock = canvas.gameState.raceTime;
        // RIGHT_SOFT quits to the menu with ready true. LEFT_SOFT there resumes the same level at
        // the same x, with the clock not reset.
        press(RIGHT_SOFT);
        awaitMenu();
        assertTrue(canvas.ready);
        press(LEFT_SOFT);
        await("the race again", 10, () -> canvas.mode == 2 && racing());
        assertEquals(x, canvas.player.xPos);
        assertTrue(canvas.gameState.raceTime >= clock);
        assertEquals(1, canvas.gameState.currentLevel);
    }

    @Test
    public void theMapEndShowsTheResultAndTheTrialNotice() throws Exception {
        startLevel(1);
        // The trial saves nothing: neither gameLevel nor the track's stored time changes after the
        // result.
        int saved = new RecordStoreHelper().getIntByKey("gameLevel");
        int record = storedScore("第一赛道");
        finish();
        assertTrue(canvas.gameState.reachedEnd);
        assertFalse(canvas.gameState.lastTrackDone);
        awaitMenu();
        assertEquals(1, canvas.gameState.currentLevel);
        assertEquals(saved, new RecordStoreHelper().getIntByKey("gameLevel"));
        assertEquals(record, storedScore("第一赛道"));
    }

    @Test
    public void stuckBetweenObstaclesShowsTheMessageThenPlayGoesOn() {
        // On level 6, running right from column 65 gets the penguin stuck and shows messageType 0.
        // Play then goes on, and key 0 still gives a yellow card.
        startLevel(6);
        placeAt(65);
        canvas.keyPressed(RIGHT);
        await("the message", 10, () -> canvas.player.showMessage);
        canvas.keyReleased(RIGHT);
        assertEquals(0, canvas.player.messageType);
        await("the race again", 15, RaceTest::racing);
        press(ZERO);
        await("the yellow card", 5, () -> canvas.gameState.yellowCard);
    }

    @Test
    public void afterTheLastLevelTheFinishStageComesFirst() {
        // On level 9, lastTrackDone is set and stage 4 follows, while the saved level stays the
        // same.
        startLevel(9);
        int saved = new RecordStoreHelper().getIntByKey("gameLevel");
        finish();
        assertTrue(canvas.gameState.lastTrackDone);
        await("the finish stage", 10, () -> canvas.stage == 4);
        awaitMenu();
        assertEquals(saved, new RecordStoreHelper().getIntByKey("gameLevel"));
    }

    @Test
    public void fullVersionSavesTheTimeAndOpensTheNextLevel() throws Exception {
        startLevel(1);
        int saved = new RecordStoreHelper().getIntByKey("gameLevel");
        finish();
        int time = canvas.gameState.raceTime;
        // what the full version does where this trial shows its notice
        canvas.mode = 3;
        await("the next level's intro card", 10, () -> canvas.mode == 2 && canvas.showResult);
        assertEquals(2, canvas.gameState.currentLevel);
        assertEquals(192, canvas.gameState.mapSize);
        assertEquals(time, storedScore("第一赛道"));
        assertEquals(Math.max(saved, 2), new RecordStoreHelper().getIntByKey("gameLevel"));
        await("the race", 20, RaceTest::racing);
        assertTrue("the wet track starts on a board", canvas.player.boosted);
        backToMenu();

        // After level 9, the same step stores the time under the final track's name, and
        // lastTrackDone is cleared again.
        startLevel(9);
        finish();
        time = canvas.gameState.raceTime;
        canvas.mode = 3;
        await("the finish stage", 10, () -> canvas.stage == 4);
        awaitMenu();
        assertEquals(time, storedScore("最终赛道"));
        assertFalse(canvas.gameState.lastTrackDone);
    }
}
