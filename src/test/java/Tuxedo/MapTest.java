package Tuxedo;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/** A new game, from the story and the overview to walking and entering the map's nodes. */
public class MapTest
{
    @Test
    public void newGameStoryOverviewWalkEnterAndReplay() throws Exception
    {
        Tux.toMenu();
        Tux.newGame();
        assertEquals(39, TuxedoScene.currentLevel);
        Tux.screenshot("/tmp/tuxedo-map.png");

        // Only the open node to the right of the start can be walked to; 4 walks back.
        Tux.walk(8);
        assertEquals(39, TuxedoScene.currentLevel);
        Tux.walk(6);
        assertEquals(1, TuxedoScene.currentLevel);
        Tux.walk(6);
        assertEquals("node 1 has no result yet, so the path on stays shut", 1, TuxedoScene.currentLevel);
        Tux.walk(4);
        assertEquals(39, TuxedoScene.currentLevel);
        // Back on node 1, ready to enter it.
        Tux.walk(6);

        // 5 enters node 1: its catapult level loads.
        Tux.enter(1002);
        assertEquals(0, GameDevice.phase);

        // A finished node asks first whether to play it again.
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(4);
        // Marks node 1 as finished, so 5 on it asks first (state 21). SOFT_RIGHT answers no and
        // stays on the map.
        Tux.levelStates()[1] = 4;
        Tux.toMap();
        Emulator.press(Emulator.digit(5));
        Tux.waitState(21, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMap();
        Emulator.press(Emulator.digit(5));
        Tux.waitState(21, 5000);
        Tux.enter(1002);
    }
}
