package Tuxedo;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.Emulator;

import org.junit.Test;

/**
 * Record "g" keeps the progress field by field; a trial play, whose writes the trial
 * blocks, saves nothing, and ends when the trial's time is up.
 */
public class SaveTest
{
    /**
     * Runs a no-argument TuxedoScene method by name on the UI thread. run() cannot throw checked
     * exceptions, so a reflection failure is rethrown wrapped.
     */
    static void run(final String method) throws Exception
    {
        Emulator.onUi(new Runnable() { public void run() {
            try {
                Emulator.call(TuxedoScene.class, method, new Class[0], new Object[0]);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } });
    }

    @Test
    public void recordGRoundTripsAndATrialPlaySavesNothing() throws Exception
    {
        Tux.toMenu();

        // A trial play: Play, the trial's start screen, the story and the map, which saves. When
        // the trial's time is up (cut to 2 s of play here) the trial's screen takes over.
        Tux.newGame();
        // The map saved, but the trial blocks writes, so record "g" is still absent.
        assertNull(ArcadeCanvas.readRecord("g"));
        // The private timeLimit on the helper is cut to 2000 ms, so state 18, the trial's screen,
        // comes within seconds.
        java.lang.reflect.Field limit = Arcade.GameScreen.class.getDeclaredField("timeLimit");
        limit.setAccessible(true);
        limit.setInt(ArcadeCanvas.getHelper(), 2000);
        Tux.walk(6);
        Tux.waitState(18, 10000);
        assertNull(ArcadeCanvas.readRecord("g"));

        // With writes on, every field comes back as it was saved.
        Emulator.set(TuxedoScene.class, "fromSavedGame", Boolean.FALSE);
        ArcadeCanvas.setWritesEnabled(true);
        TuxedoScene.difficulty = 2;
        TuxedoScene.starCount = 7;
        TuxedoScene.unlockCount = 1;
        TuxedoScene.unlockBits = 8;
        TuxedoScene.levelStates[1] = 3;
        TuxedoScene.levelStates[4] = 5;
        TuxedoScene.levelScores[1] = 42;
        TuxedoScene.levelScores[39] = 70000;
        TuxedoScene.unlockedFlags[12] = true;
        TuxedoScene.unlockedFlags[32] = true;
        TuxedoScene.currentLevel = 4;
        run("saveGame");
        // 1 + 1 + 4 + 4 + 40 + 160 + 33 + 1 = 244 bytes. levelScores[39] and unlockedFlags[32] are
        // the last of 40 scores of 4 bytes each and of 33 flags.
        assertEquals(1 + 1 + 4 + 4 + 40 + 40 * 4 + 33 + 1, ArcadeCanvas.readRecord("g").length);
        // With writes off, nothing resetSave does can replace the record before loadSave reads it.
        ArcadeCanvas.setWritesEnabled(false);
        run("resetSave");
        // resetSave leaves currentLevel at 39, so a 4 after loading can only have come from the
        // record.
        assertEquals(39, TuxedoScene.currentLevel);
        run("loadSave");
        assertEquals(2, TuxedoScene.difficulty);
        assertEquals(7, TuxedoScene.starCount);
        assertEquals(1, TuxedoScene.unlockCount);
        assertEquals(8, TuxedoScene.unlockBits);
        assertEquals(3, TuxedoScene.levelStates[1]);
        assertEquals(5, TuxedoScene.levelStates[4]);
        // Entries never set come back as 0 or false.
        assertEquals(0, TuxedoScene.levelStates[2]);
        assertEquals(42, TuxedoScene.levelScores[1]);
        assertEquals(70000, TuxedoScene.levelScores[39]);
        assertTrue(TuxedoScene.unlockedFlags[12]);
        assertTrue(TuxedoScene.unlockedFlags[32]);
        assertFalse(TuxedoScene.unlockedFlags[27]);
        assertEquals(4, TuxedoScene.currentLevel);

        // A record cut short starts a new game, which also replaces the record.
        ArcadeCanvas.setWritesEnabled(true);
        // Three bytes, far short of the 244 that saveGame writes.
        ArcadeCanvas.writeRecord("g", new byte[] { 2, 7, 0 });
        run("loadSave");
        assertEquals(1, TuxedoScene.difficulty);
        assertEquals(0, TuxedoScene.starCount);
        assertEquals(0, TuxedoScene.levelStates[1]);
        assertEquals(39, TuxedoScene.currentLevel);
        assertNull(ArcadeCanvas.readRecord("g"));
    }
}
