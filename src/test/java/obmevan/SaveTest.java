/*
 * Plays the first level through the menus with a steered race, then checks that the trial keeps
 * record "c" from being written. It then fills LevelScreen's progress fields with marked values,
 * saves them with writes let through, resets and loads, and checks that each field comes back. The
 * order is needed: the save must come before the reset, and the reset before the load, or the
 * loaded values could simply be the ones still in memory.
 */
package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;

import org.junit.Test;

/** Record "c" keeps the progress field by field; in a trial play no write gets through. */
public class SaveTest
{
    /**
     * Calls a LevelScreen method that takes no arguments on the game's thread; a checked exception
     * is wrapped so it leaves the Runnable and fails the test.
     */
    private static void run(final String method) throws Exception
    {
        onUi(new Runnable() { public void run() {
            try { call(LevelScreen.class, method, new Class[0], new Object[0]); } catch (Exception ex) { throw new RuntimeException(ex); }
        } });
    }

    @Test
    public void theProgressRecordRoundTripsAndATrialPlaySavesNothing() throws Exception
    {
        toMenu();
        newGame();
        startLevel(0);
        // These are static fields of World2, so from here on every race played in this JVM steers
        // with the arrow keys instead of 4 and 6.
        leftKey = LEFT;
        rightKey = RIGHT;
        race(true, false);
        waitFor(new Condition() { public boolean holds() throws Exception { return RaceState.phase == 3; } }, 5000);
        // Fire closes the hint of the count-up, then soft key 14 skips its replay.
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(at(0, 11), 5000);
        assertTrue(((int[][])get(LevelScreen.class, "bestScores"))[0][0] > 0);
        assertNull("the trial blocks the save of the result", ArcadeCanvas.readRecord("c"));

        // With writes let through, every field comes back as it was saved.
        int[][] best = (int[][])get(LevelScreen.class, "bestScores");
        int[][] plays = (int[][])get(LevelScreen.class, "playCounts");
        boolean[][] unlocked = (boolean[][])get(LevelScreen.class, "unlockedFlags");
        boolean[][][] objectives = (boolean[][][])get(LevelScreen.class, "objectiveFlags");
        boolean[] hints = (boolean[])get(LevelScreen.class, "hintsShown");
        best[2][9] = 4321;
        plays[1][3] = 7;
        unlocked[1][0] = true;
        objectives[2][4][4] = true;
        hints[9] = true;
        set(LevelScreen.class, "playTime", new Integer(123456));
        set(LevelScreen.class, "collectedTotal", new Integer(42));
        set(LevelScreen.class, "bonusShown", Boolean.TRUE);
        set(LevelScreen.class, "isNewGame", Boolean.FALSE);
        set(LevelScreen.class, "showControlHints", Boolean.FALSE);
        set(LevelScreen.class, "allFiveShown", Boolean.TRUE);
        set(LevelScreen.class, "finalShown", Boolean.TRUE);
        // Keeps the raced score so it can be compared after the reset has cleared it.
        int firstBest = best[0][0];
        ArcadeCanvas.setWritesEnabled(true);
        run("saveProgress");
        ArcadeCanvas.setWritesEnabled(false);
        // The record is 30 * 14 + 4 + 5 + 4 + 10 = 443 bytes long.
        assertEquals(30 * 14 + 4 + 5 + 4 + 10, ArcadeCanvas.readRecord("c").length);

        run("resetProgress");
        // The mark is gone after the reset, so the 4321 read after the load can only come from the
        // record.
        assertEquals(0, best[2][9]);
        run("loadProgress");
        assertEquals(firstBest, best[0][0]);
        assertEquals(4321, best[2][9]);
        assertEquals(7, plays[1][3]);
        // The one race played above counts as a play of the first level, and the save keeps that
        // count.
        assertEquals(1, plays[0][0]);
        assertTrue(unlocked[0][1] && unlocked[1][0]);
        assertFalse(unlocked[2][0]);
        assertTrue(objectives[2][4][4] && objectives[0][0][0]);
        assertTrue(hints[9]);
        assertEquals(123456, ls("playTime"));
        assertEquals(42, ls("collectedTotal"));
        assertTrue(((Boolean)get(LevelScreen.class, "bonusShown")).booleanValue());
        assertFalse(((Boolean)get(LevelScreen.class, "isNewGame")).booleanValue());
        assertFalse(((Boolean)get(LevelScreen.class, "showControlHints")).booleanValue());
        assertTrue(((Boolean)get(LevelScreen.class, "allFiveShown")).booleanValue());
        assertTrue(((Boolean)get(LevelScreen.class, "finalShown")).booleanValue());
    }
}
