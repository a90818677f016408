package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A finished level keeps its best score, stars, objectives and pickups, and opens the next. */
public class ProgressTest
{
    @Test
    public void aGoodRunOfTheFirstLevelIsKeptAndOpensTheSecond() throws Exception
    {
        toMenu();
        newGame();
        startLevel(0);
        race(true, true);
        // Phase 3 is the count-up after the finish; the hint flags and scores are read before any
        // key is pressed.
        waitFor(new Condition() { public boolean holds() throws Exception { return RaceState.phase == 3; } }, 5000);
        boolean[] hints = (boolean[])get(LevelScreen.class, "hintsShown");
        assertTrue("the hints of spinning and of a landed spin were shown", hints[1] && hints[6]);
        int score = ls("lastScore");
        int collected = Race.getCollected();
        // Fire closes the hint of the count-up, then soft key 14 skips its replay.
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(at(0, 11), 5000);

        // Stars are fifths of the level's target, capped at 5, in integer division: a target of
        // 1000 and a score of 650 give 5 * 650 / 1000 = 3.
        int stars = Math.min(5, 5 * score / ValueTable.targetScores[0][0]);
        assertTrue("steered, with a spin, the run earns three stars or more", stars >= 3);
        assertEquals(stars, ls("resultStars"));
        // The first run of a fresh game is always its level's best.
        assertEquals(score, ((int[][])get(LevelScreen.class, "bestScores"))[0][0]);
        assertEquals(collected, ls("collectedTotal"));
        boolean[] objectives = ((boolean[][][])get(LevelScreen.class, "objectiveFlags"))[0][0];
        assertTrue("finished", objectives[0]);
        assertTrue("a spin landed", objectives[3]);
        // The second level of the first world is now open.
        assertTrue(((boolean[][])get(LevelScreen.class, "unlockedFlags"))[0][1]);

        // Continue: the notice names the new level, then what the next unlock needs, then the list.
        press(SOFT_LEFT);
        waitFor(at(0, 12), 5000);
        pick(12, 1);
        waitFor(at(0, 16), 5000);
        assertEquals(string(124), label(16, 1));
        assertEquals(string(56), label(16, 2));
        press(SOFT_LEFT);
        waitFor(at(0, 28), 5000);
        press(SOFT_LEFT);
        waitFor(at(0, 9), 5000);
        // Coming back from the notices, the level list picks the newly opened level.
        assertEquals(2, menu(9).selected);
        assertFalse(locked(9, 2));
        assertEquals(string(56), label(9, 2));
    }
}
