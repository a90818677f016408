package Wall;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/**
 * Progress: 61 levels with a bonus each, continues, the continue menu, and the screens for
 * no continue left and for all levels done. The trial keeps the mode off its menu, so it is
 * started as its menu item would.
 */
public class ProgressModeTest
{
    @Test
    public void levelsFollowEachOtherAndTheContinuesRunOutIntoGameOverOrTheEnd() throws Exception
    {
        Player.enter();
        Player.request(201);
        Emulator.waitFor(Player.at(8, -1), 5000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 19), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(3, -1), 5000);
        assertEquals(0, GameData.mode);
        assertEquals(4, Emulator.getInt(GameScreen.class, "continuesLeft"));

        Player.clearWall();
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameScreen.currentLevel == 1 && !GameData.levelComplete; } }, 5000);
        assertTrue("a level gives 1000 points", GameData.score >= 1000);
        assertEquals(1, GameData.levelsCompleted);

        Player.loseLastBall();
        Emulator.waitFor(Player.at(1, 23), 10000);
        Player.continueTo(25);
        assertEquals(3, Emulator.getInt(GameScreen.class, "continuesLeft"));
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(3, -1), 5000);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameData.phase == 1 && GameData.lives == 5 && GameScreen.currentLevel == 1; } }, 5000);

        // The continue menu, shown outside the trial when Progress is chosen with continues left.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 4), 5000);
        Emulator.onUi(new Runnable() { public void run() {
            try {
                Emulator.call(GameScreen.class, "requestScreen", new Class[] { int.class }, new Object[] { new Integer(28) });
            } catch (Exception e) { throw new RuntimeException(e); }
        } });
        Emulator.waitFor(Player.at(1, 28), 5000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(3, -1), 5000);
        assertEquals(1, GameScreen.currentLevel);

        Emulator.set(GameScreen.class, "continuesLeft", new Integer(1));
        Player.loseLastBall();
        Emulator.waitFor(Player.at(1, 23), 10000);
        Player.continueTo(26);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Player.at(1, 2), 5000);

        // The last level.
        Player.request(201);
        Emulator.waitFor(Player.at(8, -1), 5000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(3, -1), 5000);
        Emulator.set(GameScreen.class, "currentLevel", new Integer(60));
        Player.clearWall();
        Emulator.waitFor(Player.at(1, 23), 10000);
        Player.continueTo(27);
    }
}
