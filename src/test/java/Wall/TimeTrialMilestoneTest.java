/*
 * Plays time trial, then milestone, as a player would: Player helpers enter Wall, request each
 * mode as its menu item would and clear walls, while Emulator.waitFor polls the static state of
 * GameData and GameScreen. Each part ends on the results screen and goes back to the shell before
 * the next request, so the milestone part starts where the time trial left off. The end of the
 * milestone game is forced by setting a bonus item onto the paddle from the UI thread.
 */
package Wall;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/**
 * Time trial and Milestone: walls follow each other without results between them; the
 * trial keeps both modes off its menu, so they are started as their menu items would.
 */
public class TimeTrialMilestoneTest
{
    @Test
    public void aTimeTrialEndsAfterThreeWallsWithTheTimeAndAMilestoneGameWithItsScore() throws Exception
    {
        Player.enter();
        Player.request(202);
        Emulator.waitFor(Player.at(8, -1), 5000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 20), 5000);
        Player.select(20, 1);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(3, -1), 5000);
        assertEquals(2, GameData.mode);
        for (int wall = 1; wall <= 3; wall++) {
            Player.clearWall();
            // After walls 1 and 2 the next wall must come in; the third ends the game, so there is
            // nothing to wait for.
            if (wall < 3)
                Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
                    return GameData.phase == 3 && !GameData.levelComplete; } }, 5000);
        }
        Emulator.waitFor(Player.at(1, 23), 5000);
        assertTrue("the time trial counted time", Emulator.getInt(GameScreen.class, "timeElapsed") > 0);
        Emulator.screenshot("/tmp/wall-timetrial.png");
        Player.continueTo(25);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 2), 5000);

        Player.request(203);
        Emulator.waitFor(Player.at(8, -1), 5000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 20), 5000);
        Player.select(20, 1);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(3, -1), 5000);
        assertEquals(3, GameData.mode);
        // The bonus target counts up from -5 toward 0.
        assertEquals("five bonuses to catch", -5, GameScreen.bonusPoints);
        Player.clearWall();
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameData.phase == 3 && GameData.roundScore == 1; } }, 5000);
        Emulator.screenshot("/tmp/wall-nextwall.png");
        Player.loseLastBall();
        Emulator.waitFor(Player.at(1, 23), 10000);
        Player.continueTo(25);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return Player.state() == 3 && GameScreen.bonusPoints == -5 && GameData.lives == 5; } }, 5000);

        // The last bonus to the target, caught with the paddle, ends the game with its result.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return GameData.phase == 1; } }, 5000);
        // Shifted left 16 bits, the units in which item positions are kept.
        final int paddleY = Emulator.getInt(GameData.class, "PADDLE_Y") << 16;
        Emulator.onUi(new Runnable() { public void run() {
            // At -1 one more bonus reaches the target; an item of kind 5 placed on the paddle is
            // caught on the next frame.
            GameScreen.bonusPoints = -1;
            GameData.itemKind[0] = 5;
            GameData.itemX[0] = GameData.paddleX;
            GameData.itemY[0] = paddleY;
        } });
        Emulator.waitFor(Player.at(1, 23), 5000);
        assertEquals(0, GameScreen.bonusPoints);
    }
}
