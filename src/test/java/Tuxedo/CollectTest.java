package Tuxedo;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/**
 * The collect levels (state 1001): the hut of node 3 won by falling through its treasures
 * and lost by steering away from them, the loss ending on the retry screen.
 */
public class CollectTest
{
    @Test
    public void winAndLoseTheHutWithTheRetryScreen() throws Exception
    {
        Tux.toMenu();
        // Set before toMap so the map opens on the hut (node 3) as an open node without a result.
        TuxedoScene.currentLevel = 3;
        Tux.levelStates()[3] = 1;
        Tux.toMap();
        Tux.enter(1001);
        assertEquals(6, Level.getTreasureCount());
        Tux.screenshot("/tmp/tuxedo-collect.png");

        // Three drops straight down take the three treasures under the spawn: 3 of 6, one star.
        Tux.waitMode(5, 60000);
        assertEquals(3, Level.spawnCount);
        assertEquals(3, Level.getTreasuresTaken());
        Thread.sleep(200);
        Emulator.press(Emulator.digit(5));
        Tux.waitMap();
        // One star gives state 1 + 1 = 2, and 3 treasures at 5 points give 15.
        assertEquals(2, Tux.levelStates()[3]);
        assertEquals(15, TuxedoScene.levelScores[3]);

        // Steered right all the time, the drops take nothing: no star, and the retry screen. Retry
        // plays the level again from its start; Map goes back to the map without a result.
        Emulator.press(Emulator.digit(5));
        Tux.waitState(21, 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Tux.waitMode(1, 20000);
        loseToTheRetryScreen();
        Tux.screenshot("/tmp/tuxedo-retry.png");
        Emulator.press(Emulator.SOFT_LEFT);
        Tux.waitMode(1, 5000);
        // Retry starts the level from scratch: no drops and no treasures taken, with all 6 back.
        assertEquals(0, Level.spawnCount);
        assertEquals(0, Level.getTreasuresTaken());
        assertEquals(6, Level.getTreasureCount());
        loseToTheRetryScreen();
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMap();
        // Leaving through Map keeps the earlier win's state and score.
        assertEquals(2, Tux.levelStates()[3]);
        assertEquals(15, TuxedoScene.levelScores[3]);
    }

    /**
     * Holds 6 through every drop so none falls on a treasure. After 5, mode 2 is the retry screen.
     */
    static void loseToTheRetryScreen() throws Exception
    {
        Emulator.hold(Emulator.digit(6));
        Tux.waitMode(5, 60000);
        Emulator.release(Emulator.digit(6));
        assertEquals(0, Level.getTreasuresTaken());
        Emulator.press(Emulator.digit(5));
        Tux.waitMode(2, 5000);
    }
}
