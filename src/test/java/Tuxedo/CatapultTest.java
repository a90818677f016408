package Tuxedo;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/**
 * The catapult levels (state 1002): a win and a loss on node 1, with the star panel, the
 * stats panel and the best score the node keeps.
 */
public class CatapultTest
{
    /* Launches with 5 while the key steers, and waits for the star panel */
    static void fly(int steer) throws Exception
    {
        // The steering key is held before the launch, so it acts from the start of the flight. It
        // is released only after the star panel, phase 3.
        Emulator.hold(Emulator.digit(steer));
        Emulator.press(Emulator.digit(5));
        Tux.waitPhase(3, 40000);
        Emulator.release(Emulator.digit(steer));
    }

    @Test
    public void winAndLoseNodeOneWithTheStarAndStatsPanels() throws Exception
    {
        Tux.toMenu();
        Tux.toMap();
        Tux.walk(6);
        Tux.enter(1002);

        // Steered right, the penguin breaks the shelf and lands on the creatures.
        fly(6);
        // Kills are the sum of the odd stats and must reach the minimum for at least one star.
        int kills = Level.sumOddStats();
        assertTrue(kills >= Level.minStarPoints);
        int stars = Level.starCount(kills, Level.minStarPoints, Level.sumEvenStats());
        // countUpEnd turns non-zero once the star count-up is done, so the screenshot shows the
        // final panel.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Level.countUpEnd != 0; } }, 10000);
        Tux.screenshot("/tmp/tuxedo-stars.png");
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitPhase(4, 5000);
        Tux.screenshot("/tmp/tuxedo-stats.png");
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitPhase(3, 5000);
        Thread.sleep(600);
        Emulator.press(Emulator.SOFT_LEFT);
        Tux.waitMap();
        // A won node's state is 1 plus its stars.
        assertEquals(1 + stars, Tux.levelStates()[1]);
        assertEquals(stars, TuxedoScene.starCount);
        int best = TuxedoScene.levelScores[1];
        // The best score is tileScoreOffset plus 5 a kill, for example an offset of 1 with 3 kills
        // gives 16.
        assertEquals(Level.tileScoreOffset + kills * 5, best);

        // Steered left, it comes down far from the creatures: no star, and the best score stays.
        Emulator.press(Emulator.digit(5));
        Tux.waitState(21, 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Tux.waitPhase(0, 20000);
        fly(4);
        assertEquals(0, Level.sumOddStats());
        // The loss panel's title is string 99.
        assertEquals(Arcade.ArcadeCanvas.readString(99), ((String[])itemLines(Level.menuPanel))[0]);
        Thread.sleep(600);
        Emulator.press(Emulator.digit(5));
        Tux.waitMap();
        // A loss changes neither the node's state nor its best score.
        assertEquals(1 + stars, Tux.levelStates()[1]);
        assertEquals(best, TuxedoScene.levelScores[1]);
    }

    /* The wrapped lines of the star panel's first item, its title */
    static Object itemLines(TuxedoMenu panel) throws Exception
    {
        // TuxedoMenu panels keep their wrapped lines in MenuPanel's private itemLines, one entry
        // per item.
        java.lang.reflect.Field field = Arcade.MenuPanel.class.getDeclaredField("itemLines");
        field.setAccessible(true);
        return ((Object[])field.get(panel))[0];
    }
}
