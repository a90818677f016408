package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import Arcade.DCArcade;

import org.junit.Test;

/** Entering obmevan: title, trial check, demo race, main menu; Exit asks and goes back. */
public class EnterTest
{
    @Test
    public void theTitleLeadsThroughTheDemoToTheMenuAndExitReturnsToTheShell() throws Exception
    {
        toMainMenu();
        enterWorld(2);
        waitFor(at(1, 0), 5000);
        // The title picture is drawn in the middle of a white screen.
        assertEquals(0x2E5A9C, frame()[160 * 240 + 120] & 0xFFFFFF);
        press(FIRE);
        waitFor(at(9, 0), 5000);
        assertTrue("the trial check blocks record writes", ((Boolean)get(Arcade.ArcadeCanvas.class, "writesBlocked")).booleanValue());
        // The demo drives itself to its finish, then the main menu comes.
        assertEquals(4, RaceState.phase);
        waitFor(at(0, 2), 20000);
        assertEquals(1, getInt(Race.class, "result"));

        // Exit asks first, then the shell takes over again.
        press(SOFT_RIGHT);
        waitFor(at(0, 3), 5000);
        press(SOFT_LEFT);
        waitFor(new Condition() { public boolean holds() throws Exception { return DCArcade.currentWorld == 0; } }, 10000);
        waitFor(shellAt(0, 14), 10000);

        // Back in from the world list, the title waits its 3 s, and fire ends the demo.
        press(SOFT_LEFT);
        waitFor(shellAt(0, 10), 5000);
        select(10, 1, digit(6));
        press(FIRE);
        waitFor(at(9, 0), 8000);
        // After 5 s the demo shows its picture over the race.
        waitFor(new Condition() { public boolean holds() throws Exception { return ls("demoTime") > 5000; } }, 8000);
        assertTrue("the picture, lighter than the grey of the race", (frame()[96 * 240 + 120] & 0xFF) > 0xC0);
        press(FIRE);
        waitFor(at(0, 2), 5000);
        assertEquals(0, getInt(Race.class, "result"));
    }
}
