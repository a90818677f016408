/*
 * Drives Wall from the shell's world list through state 2 and state 9 to the title menu, which is
 * state 1 on screen 2, and checks the timing of each step and the menu's entry count. It then
 * shows that SOFT_RIGHT on the title menu opens screen 3. From screen 3, SOFT_RIGHT goes back to
 * screen 2 and SOFT_LEFT returns to the shell, with no current scene and world 0.
 */
package Wall;

import static org.junit.Assert.*;

import Arcade.DCArcade;
import Arcade.Emulator;

import org.junit.Test;

/** Wall from the world list, through its loader, splash and intro to its title menu, and back. */
public class EnterExitTest
{
    @Test
    public void wallLoadsShowsSplashAndIntroThenTheTitleMenuAndExitAsksBeforeReturningToTheShell() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.enterWorld(1);
        Emulator.waitFor(Player.at(2, -1), 10000);
        // The clock starts only once state 2 has been seen, so the measured time can fall short of
        // the splash's real time by a poll.
        long splash = System.currentTimeMillis();
        Emulator.waitFor(Player.at(9, -1), 10000);
        assertTrue("the splash stays about 3 s", System.currentTimeMillis() - splash > 2000);
        // Half a second on, the intro must still be up, so it is the key pressed next that ends
        // it.
        Thread.sleep(500);
        assertTrue("the intro is still on", Player.state() == 9);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 2), 5000);
        assertEquals("the trial offers its entry, Play, Options, Help and About", 5, countItems(Player.form(2)));

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 3), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 2), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 3), 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return Emulator.get(DCArcade.class, "currentScene") == null && DCArcade.currentWorld == 0; } }, 10000);
    }

    static int countItems(Form form) throws Exception
    {
        java.lang.reflect.Field types = Arcade.MenuPanel.class.getDeclaredField("itemType");
        types.setAccessible(true);
        int count = 0;
        // Only items whose type is 0 are counted; other item types on the form are left out.
        for (int type : (int[])types.get(form))
            if (type == 0)
                count++;
        return count;
    }
}
