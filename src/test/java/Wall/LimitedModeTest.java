/*
 * Plays one limited-mode game with keys and a few direct writes to GameData: moving the paddle,
 * launching, clearing a wall, the results screens 24, 29 and 32, and the next wall. It then loses
 * the last ball, passes screens 23, 24 and 25, plays again, and continues a saved run through
 * request 204. Each step waits on Player.at or on GameData fields, so every check runs only after
 * the game's own thread has moved on.
 */
package Wall;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/**
 * Limited mode, the trial's only mode: play with the keys until the wall is cleared, the
 * results chain (rank bar, new achievement, unlocked tier), the next wall, the last life, and
 * play again.
 */
public class LimitedModeTest
{
    @Test
    public void aClearedWallLeadsThroughResultsToTheNextWallAndLosingTheLastBallOffersPlayAgain() throws Exception
    {
        Player.enter();
        Player.startLimited(false);
        assertEquals(1, GameData.mode);
        assertEquals("the first game is on Easy", 1, GameScreen.difficulty);

        // The paddle's x is read before the 300 ms hold of 6, so the move can be compared.
        int x = GameData.paddleX;
        Emulator.hold(Emulator.digit(6));
        Thread.sleep(300);
        Emulator.release(Emulator.digit(6));
        assertTrue("6 moves the paddle right", GameData.paddleX > x);
        Emulator.press(Emulator.digit(2));
        assertFalse("2 launches the ball", GameData.ballHeld);

        Player.breakLastBlock();
        Emulator.waitFor(Player.at(1, 24), 5000);
        assertEquals("a cleared wall gives 5 points", 5, GameScreen.levelScore);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Player.at(1, 29), 5000);
        // Each pixel is compared with its alpha masked off; any pixel still 0xFF00FF, the colour
        // passed to Emulator.frame, fails the test.
        int[] pixels = Emulator.frame(0xFF00FF);
        for (int i = 0; i < pixels.length; i++)
            assertNotEquals("the achievement covers the rank screen at " + i, 0xFF00FF, pixels[i] & 0xFFFFFF);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Player.at(1, 32), 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Player.at(3, -1), 5000);
        // The next wall counts as ready once play is in phase 1 with the ball held and layer 0 has
        // blocks again.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameData.phase == 1 && GameData.ballHeld && GameData.layerInfo[0][1] > 0; } }, 5000);
        assertEquals("lives carry over to the next wall", 5, GameData.lives);
        assertTrue("after results a wall may be skipped", GameData.skipEnabled);
        // After 5, the wait needs phase 1 with skipRequested and skipEnabled both false, so the
        // skip offer is used up.
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameData.phase == 1 && !GameData.skipRequested && !GameData.skipEnabled; } }, 5000);

        Player.loseLastBall();
        Emulator.waitFor(Player.at(1, 23), 10000);
        assertTrue(GameData.gameOver);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Player.at(1, 24), 5000);
        // continueTo presses SOFT_LEFT up to 12 times, 200 ms apart, until screen 25 shows, so the
        // test does not rely on how many results screens come in between.
        Player.continueTo(25);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(3, -1), 5000);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            // Play again must restart with 5 lives and score 0, unlike the saved run below.
            return GameData.phase == 1 && GameData.lives == 5 && GameData.score == 0 && !GameData.gameOver; } }, 5000);

        // Continuing a saved run (offered outside the trial) keeps its score and lives, with no skip.
        GameScreen.savedLimitedScore = 777;
        GameScreen.savedSlot = 2;
        // The request runs on the game's thread as a menu item would, and the run it starts must
        // show score 777, 2 lives and no skip.
        Player.request(204);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameData.score == 777 && GameData.lives == 2 && !GameData.skipEnabled; } }, 5000);
    }
}
