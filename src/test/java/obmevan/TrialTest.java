package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.DCArcade;

import org.junit.Test;

/** The trial's restrictions stay: each Play starts from no progress, and the time limit ends it. */
public class TrialTest
{
    @Test
    public void eachPlayStartsAfreshAndTheTimeLimitEndsThePlay() throws Exception
    {
        toMenu();
        ((int[][])get(LevelScreen.class, "bestScores"))[0][0] = 500;
        set(LevelScreen.class, "isNewGame", Boolean.FALSE);
        pick(2, 1);
        waitFor(at(10, 0), 5000);
        // A moment for the overlay's reset to land before it is checked.
        Thread.sleep(100);
        assertEquals(0, ((int[][])get(LevelScreen.class, "bestScores"))[0][0]);
        press(SOFT_LEFT);
        waitFor(at(0, 8), 5000);
        assertTrue("the next Play is a new game again", ((Boolean)get(LevelScreen.class, "isNewGame")).booleanValue());

        // The limit (60 s, here made short) runs out: the overlay takes over; its key 6 goes back
        // to the shell.
        java.lang.reflect.Field limit = Arcade.GameScreen.class.getDeclaredField("timeLimit");
        limit.setAccessible(true);
        // All set first, so the test sees the time-up clear each one.
        String[] results = { "levelFailed", "resultsCounted", "isRaceStats", "watchingReplay" };
        for (int i = 0; i < results.length; i++)
            set(LevelScreen.class, results[i], Boolean.TRUE);
        // The field is declared on GameScreen and set on the helper instance.
        limit.setInt(ArcadeCanvas.getHelper(), 300);
        waitFor(at(10, 0), 5000);
        for (int i = 0; i < results.length; i++)
            assertFalse("the time-up leaves " + results[i] + " as Quit does", ((Boolean)get(LevelScreen.class, results[i])).booleanValue());
        press(SOFT_RIGHT);
        // World 0 is the shell.
        waitFor(new Condition() { public boolean holds() { return DCArcade.currentWorld == 0; } }, 10000);
    }
}
