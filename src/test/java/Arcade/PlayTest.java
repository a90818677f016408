/*
 * Drives the emulator from the main menu into each of the three worlds in turn. For each world it
 * records the states the canvas passes through on the way in, checks the world number and scene
 * class, and then leaves through DCArcade.requestRestart. Each loop pass starts where the last one
 * ended, on shell screen 10, so the worlds are entered in order 1 to 3.
 */
package Arcade;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The world list launches each world through its fade, and leaving a world rebuilds the menus. */
public class PlayTest
{
    @Test
    public void eachWorldRunsAfterItsFadeAndLeavingRebuildsTheMenus() throws Exception
    {
        // Indexed by world - 1, so world 1 expects a Wall.GameScreen, world 2 an
        // obmevan.LevelScreen and world 3 a Tuxedo.TuxedoScene.
        Class[] scenes = { Wall.GameScreen.class, obmevan.LevelScreen.class, Tuxedo.TuxedoScene.class };
        Emulator.toMainMenu();
        // Item 1 of screen 2 is the item the main menu opens on (Play, as ShellMenusTest checks),
        // and FIRE opens the world list the loop waits for.
        Emulator.select(2, 1, Emulator.digit(6));
        Emulator.press(Emulator.FIRE);
        for (int world = 1; world <= 3; world++) {
            Emulator.waitFor(Emulator.shellAt(0, 10), 10000);
            Emulator.select(10, world - 1, Emulator.digit(6));
            final Vector states = new Vector();
            Emulator.press(Emulator.FIRE);
            // Samples Emulator.state() on the UI thread until 3 is seen or 10 s pass, storing a
            // state only when it differs from the last one, so samples 13, 13, 3 are kept as [13,
            // 3].
            for (long end = System.currentTimeMillis() + 10000; !states.contains(new Integer(3)) && System.currentTimeMillis() < end; )
                Emulator.onUi(new Runnable() { public void run() {
                    try {
                        Integer state = new Integer(Emulator.state());
                        if (states.isEmpty() || !states.lastElement().equals(state))
                            states.addElement(state);
                    } catch (Exception ex) { throw new RuntimeException(ex); }
                } });
            // indexOf returns -1 for a missing state, so if 3 never appeared, 13's index cannot be
            // below it and the assertion fails; the list is the failure message.
            assertTrue(states.toString(), states.indexOf(new Integer(13)) >= 0 && states.indexOf(new Integer(13)) < states.indexOf(new Integer(3)));
            assertEquals(world, DCArcade.currentWorld);
            assertTrue(scenes[world - 1].isInstance(Emulator.get(DCArcade.class, "currentScene")));
            // A second later the world must still be in state 3, not just passing through it.
            Thread.sleep(1000);
            assertEquals("the world's scene keeps running", 3, Emulator.state());

            // the world leaves as its own Exit does; the shell rebuilds its menus (state 10)
            Emulator.onUi(new Runnable() { public void run() { DCArcade.requestRestart(); } });
            Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
                return DCArcade.currentWorld == 0 && Emulator.get(DCArcade.class, "currentScene") == null; } }, 10000);
            // Leaving shows shell screen 14 first, and SOFT_LEFT moves on from it, so the next
            // pass (or the final wait) finds screen 10.
            Emulator.waitFor(Emulator.shellAt(0, 14), 20000);
            Emulator.press(Emulator.SOFT_LEFT);
        }
        Emulator.waitFor(Emulator.shellAt(0, 10), 10000);
    }
}
