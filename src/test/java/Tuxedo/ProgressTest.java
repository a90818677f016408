package Tuxedo;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/**
 * Results open the nodes next to them, enough stars open the unlock screen and its
 * power-up, and a finished gate raises the world; the last one leads to the ending.
 */
public class ProgressTest
{
    @Test
    public void starsOpenNodesAndPowerUpsAndTheLastGateRaisesTheWorldToTheEnding() throws Exception
    {
        Tux.toMenu();
        // The later asserts read this same array after the scene has changed, so results written
        // here must reach the scene.
        byte[] states = Tux.levelStates();
        // Nodes 1 to 8 get result state 2, so that the map opens the nodes next to them.
        for (int node = 1; node <= 8; node++)
            states[node] = 2;
        // World 3 is set, so the gate at node 9 is the last gate before the fourth world.
        TuxedoScene.difficulty = 3;
        TuxedoScene.starCount = 4;
        TuxedoScene.currentLevel = 8;
        Tux.toMap();
        assertEquals("a path point next to a result is done", 2, states[11]);
        assertEquals("the gate next to a result opens", 1, states[9]);
        assertEquals("a node of the fourth world stays shut", 0, states[10]);

        // The last gate: the flight ends with the camera on the penguin, and one star more
        // reaches 5 stars, so the unlock screen offers the power-ups.
        Tux.walk(2);
        assertEquals(9, TuxedoScene.currentLevel);
        Tux.enter(1002);
        assertTrue(TuxedoScene.endingReached);
        // 6 is held from the start of the flight until phase 5 and released there.
        Emulator.hold(Emulator.digit(6));
        Emulator.press(Emulator.digit(5));
        Tux.waitPhase(5, 40000);
        Emulator.release(Emulator.digit(6));
        Tux.waitPhase(3, 10000);
        // The wait lets phase 3 settle before 5 is pressed.
        Thread.sleep(600);
        Emulator.press(Emulator.digit(5));
        Tux.waitState(20, 20000);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return ((Byte)Emulator.get(TuxedoScene.class, "endMode")).byteValue() == 1; } }, 5000);
        Tux.screenshot("/tmp/tuxedo-unlock.png");
        TuxedoMenu unlock = (TuxedoMenu)Emulator.get(TuxedoScene.class, "unlockMenu");
        // Row 3 is the cross break; as a bit, 1 << 3 = 8, the unlockBits checked below.
        while (unlock.selected != 3)
            Emulator.press(Emulator.digit(8));
        Emulator.press(Emulator.digit(5));

        // The cross break is taken, and the finished gate has raised the world to the fourth:
        // the ending, then the map with the gate done and the fourth world open.
        Tux.waitState(8, 20000);
        assertEquals(8, TuxedoScene.unlockBits);
        assertEquals(1, TuxedoScene.unlockCount);
        assertEquals(4, TuxedoScene.difficulty);
        Emulator.press(Emulator.digit(5));
        Tux.waitState(7, 20000);
        Emulator.press(Emulator.digit(5));
        Tux.waitMap();
        // 5 marks a finished gate and 1 a node just opened.
        assertEquals(5, states[9]);
        assertEquals(1, states[10]);

        // With every star the ending says so; any other key than 5 asks to erase the progress.
        TuxedoScene.starCount = 96;
        // Loading state 8 directly goes to the ending without playing the gate again.
        Emulator.onUi(new Runnable() { public void run() { TuxedoScene.startLevelLoad(8); } });
        Tux.waitState(8, 20000);
        Emulator.press(Emulator.digit(5));
        Tux.waitState(9, 20000);
        // SOFT_RIGHT stands for any key but 5; state 6 is the question about erasing the progress.
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitState(6, 5000);
        Emulator.press(Emulator.digit(5));
        Tux.waitMenu(2);
        // Once erased, the gate's state and the stars are back to 0.
        assertEquals(0, states[9]);
        assertEquals(0, TuxedoScene.starCount);
    }
}
