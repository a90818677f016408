package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A failed race: a vehicle not steered into the curves falls into a gap; Retry starts it
 * again, and Quit in the pause menu leaves it for the main menu.
 */
public class RaceFailTest
{
    @Test
    public void anUnsteeredRaceFallsIntoAGapAndRetryStartsItAgain() throws Exception
    {
        toMenu();
        newGame();
        startLevel(0);
        // Neither steered nor spun, the vehicle falls, and menu 12 opens on the failure.
        race(false, false);
        waitFor(at(0, 12), 5000);
        assertEquals(string(32), title(12));
        assertEquals("Retry is picked", 2, menu(12).selected);
        assertEquals(string(24), label(12, 2));
        assertEquals("nothing is counted", 0, ((int[][])get(LevelScreen.class, "bestScores"))[0][0]);
        press(FIRE);
        waitFor(at(2, 0), 5000);
        assertFalse("no level hint on a retry", message());
        // Retry reset the race: its state is below 2 and its score is 0.
        assertTrue(Race.raceState < 2);
        assertEquals(0, Race.getScore());
        // Soft right pauses into menu 4; pressed again there, it takes Quit back to the main menu.
        press(SOFT_RIGHT);
        waitFor(at(0, 4), 5000);
        press(SOFT_RIGHT);
        waitFor(at(0, 2), 5000);
    }
}
