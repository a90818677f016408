/*
 * Checks LevelScreen's result rules without racing: fields are set and private methods are called
 * reflectively on the game's thread. finish sets the world, level and score, then runs
 * computeResult. The tests then read best scores, unlock flags and notice flags, and some follow
 * action 140 to the screens it leads to. Every test shares LevelScreen's static state and the
 * emulator reached once in inTheWorld, so each test that changes progress begins with fresh().
 */
package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a result rests on: stars, best scores, objectives, pickups, unlocks and notices. */
public class UnlockRulesTest
{
    @BeforeClass
    public static void inTheWorld() throws Exception
    {
        toMenu();
    }

    private static int[][] best() throws Exception
    {
        return (int[][])get(LevelScreen.class, "bestScores");
    }

    private static boolean[][] unlocked() throws Exception
    {
        return (boolean[][])get(LevelScreen.class, "unlockedFlags");
    }

    private static boolean flag(String name) throws Exception
    {
        return ((Boolean)get(LevelScreen.class, name)).booleanValue();
    }

    /**
     * The Runnable can only write to a final array, so the one-element array carries the method's
     * return value back; exceptions are rethrown unchecked so they fail the test.
     */
    private static Object run(final String method, final Class[] types, final Object[] args) throws Exception
    {
        final Object[] result = new Object[1];
        onUi(new Runnable() { public void run() {
            try { result[0] = call(LevelScreen.class, method, types, args); } catch (Exception ex) { throw new RuntimeException(ex); }
        } });
        return result[0];
    }

    /** A fresh progress, then a finished run of the level with the score (Race's outcome given). */
    private static void finish(int world, int level, int score) throws Exception
    {
        set(LevelScreen.class, "currentWorldId", new Integer(world));
        set(LevelScreen.class, "currentLevel", new Integer(level));
        set(LevelScreen.class, "lastScore", new Integer(score));
        // As a finished race does, the notice of the last result is cleared first.
        set(LevelScreen.class, "powerNotice", Boolean.FALSE);
        // Race's outcome is not set here: whatever collected count and objectivesDone Race holds
        // at that moment are taken as the run's own, and the second test relies on this.
        run("computeResult", new Class[0], new Object[0]);
    }

    private static void fresh() throws Exception
    {
        run("resetProgress", new Class[0], new Object[0]);
    }

    /**
     * Asks starsForScore for the first world's first level, whose target is targetScores[0][0].
     */
    private static int stars(int score) throws Exception
    {
        return ((Integer)run("starsForScore", new Class[] { int.class, int.class, int.class },
                new Object[] { new Integer(0), new Integer(0), new Integer(score) })).intValue();
    }

    @Test
    public void starsAreFifthsOfTheTargetUpToFive() throws Exception
    {
        // With a target of 1000, for instance, 599 gives 5 * 599 / 1000 = 2 stars, 600 gives 3,
        // and 3000 gives 15, which is held to 5.
        int target = ValueTable.targetScores[0][0];
        assertEquals(0, stars(0));
        assertEquals(2, stars(target * 3 / 5 - 1));
        assertEquals(3, stars(target * 3 / 5));
        assertEquals(5, stars(target));
        assertEquals(5, stars(target * 3));
    }

    @Test
    public void theBestScoreStaysAndObjectivesAndPickupsAddUp() throws Exception
    {
        // Objective 1 was already won and Race reports it as not done now, while Race reports
        // objective 0 done and 4 pickups. The flags must add up by or, and the pickups must add up
        // by sum.
        fresh();
        ((boolean[][][])get(LevelScreen.class, "objectiveFlags"))[0][0][1] = true;
        set(Race.class, "collected", new Integer(4));
        Race.objectivesDone[0] = true;
        Race.objectivesDone[1] = false;
        finish(0, 0, 900);
        // The second run scores 500, which is below 900, so the best score stays at 900 and
        // previousBest reports 900.
        finish(0, 0, 500);
        assertEquals(900, best()[0][0]);
        assertEquals("the lower run is no record", 900, ls("previousBest"));
        boolean[] objectives = ((boolean[][][])get(LevelScreen.class, "objectiveFlags"))[0][0];
        assertTrue(objectives[0] && objectives[1]);
        assertFalse(objectives[2]);
        assertEquals(8, ls("collectedTotal"));
    }

    @Test
    public void everyThirdStarOpensALevelWithNoticesAtSixAndTwelve() throws Exception
    {
        fresh();
        // Five stars bring the total to 5. The 3-star mark opens level 1, but 6 is not reached, so
        // there is no power notice yet.
        finish(0, 0, ValueTable.targetScores[0][0]);
        assertTrue(unlocked()[0][1]);
        assertFalse(unlocked()[0][2]);
        assertEquals(1, ls("newLevelCount"));
        assertFalse(flag("powerNotice"));
        // A score of target / 5 earns 1 star, so 5 + 1 = 6 opens level 2 and raises the power
        // notice. The next two finishes add 5 and then 1 more, reaching 12, which opens level 4
        // and raises the piece notice.
        finish(0, 1, ValueTable.targetScores[0][1] / 5);
        assertTrue("6 stars", unlocked()[0][2] && flag("powerNotice"));
        finish(0, 2, ValueTable.targetScores[0][2]);
        finish(0, 3, ValueTable.targetScores[0][3] / 5);
        assertTrue("12 stars", unlocked()[0][4] && flag("pieceNotice"));

        // Continue shows the notice with the new level, then the level list picks it.
        run("handleAction", new Class[] { int.class }, new Object[] { new Integer(140) });
        // Action 140 leads to the notice screen 16, whose rows are checked by their string ids.
        waitFor(at(0, 16), 5000);
        assertEquals(string(124), label(16, 1));
        assertEquals(string(62), label(16, 2));
        assertEquals(string(127), label(16, 3));
    }

    @Test
    public void thirtyStarsOpenTheNextWorld() throws Exception
    {
        fresh();
        // Each level at 3/5 of its target earns 3 stars, 30 in all. Level 9 is then cleared, so
        // its finish lifts the total from 27 to 30 inside computeResult.
        for (int level = 0; level < 10; level++) {
            unlocked()[0][level] = true;
            best()[0][level] = ValueTable.targetScores[0][level] * 3 / 5;
        }
        best()[0][9] = 0;
        finish(0, 9, ValueTable.targetScores[0][9] * 3 / 5);
        assertTrue(unlocked()[1][0]);
        assertTrue(flag("worldUnlocked"));
        run("handleAction", new Class[] { int.class }, new Object[] { new Integer(140) });
        waitFor(at(0, 16), 5000);
        assertEquals(string(123), label(16, 1));
        press(SOFT_LEFT);
        // Soft left on the notice opens the world's message; beneath it, the world list has
        // already moved its selection to the new world's row.
        waitFor(at(0, 27), 5000);
        assertEquals(string(146), get(LevelScreen.class, "messageString"));
        assertEquals("the new world is picked", 3, menu(8).selected);
        // Closing the message also confirms the screen.
        press(FIRE);
        waitFor(at(0, 8), 5000);
        assertFalse(locked(8, 3));
    }

    @Test
    public void threeStarsEverywhereBringTheCelebration() throws Exception
    {
        // All 30 levels of the three worlds are set to 3 stars and the last one is cleared, so
        // finishing that level completes the set.
        fresh();
        for (int world = 0; world < 3; world++)
            for (int level = 0; level < 10; level++) {
                unlocked()[world][level] = true;
                best()[world][level] = ValueTable.targetScores[world][level] * 3 / 5;
            }
        best()[2][9] = 0;
        finish(2, 9, ValueTable.targetScores[2][9] * 3 / 5);
        assertTrue(flag("allThreeStars"));
        run("handleAction", new Class[] { int.class }, new Object[] { new Integer(140) });
        // Here action 140 leads to screen 22 instead of the notice, and showing it sets
        // bonusShown; soft left then goes on to the world list.
        waitFor(at(0, 22), 5000);
        assertEquals(string(115), label(22, 0));
        assertTrue(flag("bonusShown"));
        press(SOFT_LEFT);
        waitFor(at(0, 8), 5000);
    }
}
