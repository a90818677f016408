package Wall;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.Emulator;

import org.junit.Test;

/**
 * Wall saves record "g" when a game is left, but while the trial runs a world its record
 * writes are blocked, so a trial play saves nothing. (RecordTest shows the record itself.)
 */
public class SaveGameTest
{
    @Test
    public void aTrialPlaySavesNothing() throws Exception
    {
        Player.enter();
        Player.startLimited(false);
        Player.clearWall();
        Emulator.waitFor(Player.at(1, 24), 5000);
        Player.continueTo(32);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Player.at(3, -1), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 4), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 2), 5000);
        assertTrue("the results were reached", GameData.perfectRounds > 0);
        assertNull(ArcadeCanvas.readRecord("g"));
    }
}
