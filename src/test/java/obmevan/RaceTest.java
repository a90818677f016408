package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A race, from its level hint through steering and pauses to the count-up, results and replay. */
public class RaceTest
{
    @Test
    public void aSteeredRaceFinishesCountsUpOverItsReplayAndEndsInResults() throws Exception
    {
        toMenu();
        newGame();
        startLevel(0);
        assertTrue("the level hint comes first", message());
        assertEquals(string(55), get(LevelScreen.class, "messageString"));
        press(FIRE);
        // Closing the level hint opens the start hint.
        waitFor(new Condition() { public boolean holds() throws Exception { return message(); } }, 5000);
        assertEquals("the start hint", string(148), get(LevelScreen.class, "messageString"));
        press(FIRE);

        // Soft key 9 pauses into menu 4; Continue goes back to the race.
        press(SOFT_RIGHT);
        waitFor(at(0, 4), 5000);
        pick(4, 1);
        waitFor(at(2, 0), 5000);
        // A pause of the device does the same.
        pause();
        resume();
        waitFor(at(0, 4), 5000);
        pick(4, 1);
        waitFor(at(2, 0), 5000);

        race(true, false);
        waitFor(new Condition() { public boolean holds() throws Exception { return RaceState.phase == 3; } }, 5000);
        int score = ls("lastScore");
        assertTrue("steered into the curves, the race finishes with points", score > 0);
        assertFalse(((Boolean)get(LevelScreen.class, "watchingReplay")).booleanValue());
        // The replay runs while the score counts up; its hint comes first, then soft key 14 skips it.
        Thread.sleep(100);
        assertEquals(3, RaceState.phase);
        assertTrue(message());
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(at(0, 11), 5000);
        assertEquals("the run is the level's best", score, ((int[][])get(LevelScreen.class, "bestScores"))[0][0]);
        press(SOFT_LEFT);
        waitFor(at(0, 12), 5000);
        assertEquals("Continue is selected", 1, menu(12).selected);
        pick(12, 2);
        waitFor(at(2, 0), 5000);
        assertTrue(((Boolean)get(LevelScreen.class, "watchingReplay")).booleanValue());
        assertFalse("the replay shows no level hint", message());
        // The replay runs in real time, so it is given 40 s to reach the results.
        waitFor(at(0, 11), 40000);
        assertEquals("the replay scores as the run did", score, Race.getScore());
        press(SOFT_LEFT);
        waitFor(at(0, 12), 5000);
        pick(12, 1);
        // Three stars or more open the next level, which a notice tells; fewer show what is needed.
        int stars = Math.min(5, 5 * score / ValueTable.targetScores[0][0]);
        waitFor(at(0, stars >= 3 ? 16 : 28), 5000);
    }
}
