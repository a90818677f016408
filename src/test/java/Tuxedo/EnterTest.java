package Tuxedo;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.DCArcade;
import Arcade.Emulator;

import org.junit.Test;

/** Entering Tuxedo from the shell, its menu 2 and the way back to the shell. */
public class EnterTest
{
    @Test
    public void splashMenuInfoOptionsAboutAndExitBackToTheShell() throws Exception
    {
        Tux.toMenu();
        assertEquals(3, DCArcade.currentWorld);
        Tux.screenshot("/tmp/tuxedo-menu2.png");

        // Info: its list opens a page, and back goes to the list and then to menu 2.
        Tux.select(2, 3);
        Emulator.press(Emulator.digit(5));
        Tux.waitMenu(10);
        Emulator.press(Emulator.digit(5));
        Tux.waitMenu(11);
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(10);
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(2);

        // Options: music and vibration switch off, reset asks before it wipes the progress.
        Tux.select(2, 5);
        Emulator.press(Emulator.digit(5));
        Tux.waitMenu(5);
        Emulator.press(Emulator.digit(5));
        // Music and vibration change on the UI thread, so the test waits for each rather than
        // asserting at once.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return ArcadeCanvas.getMusicState() == 0; } }, 2000);
        Emulator.press(Emulator.digit(8));
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return !ArcadeCanvas.isVibrating(); } }, 2000);
        // Gives reset some progress to wipe. Menu 20 is its question, and SOFT_LEFT answers yes.
        Tux.levelStates()[1] = 4;
        Emulator.press(Emulator.digit(8));
        Emulator.press(Emulator.digit(5));
        Tux.waitMenu(20);
        Emulator.press(Emulator.SOFT_LEFT);
        Tux.waitMenu(2);
        assertEquals(0, Tux.levelStates()[1]);
        // After the reset the current node is back at 39, the node a new game starts on.
        assertEquals(39, TuxedoScene.currentLevel);

        // About, then Exit and yes: the shell rebuilds its menus and Tuxedo's scene is gone.
        Tux.select(2, 8);
        Emulator.press(Emulator.digit(5));
        Tux.waitMenu(22);
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(2);
        // SOFT_RIGHT on menu 2 opens the exit question (menu 3), and SOFT_LEFT says yes.
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(3);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Emulator.shellAt(0, 14), 20000);
        assertEquals(0, DCArcade.currentWorld);
        assertNull(Emulator.get(DCArcade.class, "currentScene"));
    }
}
