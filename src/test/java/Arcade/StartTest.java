/*
 * Starts the MIDlet in the emulator and walks the first screens up to the main menu, checking the
 * language table, the sound states and the number of main menu items along the way.
 */
package Arcade;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start, from the loading bar to the main menu. */
public class StartTest
{
    @Test
    public void startGoesFromTheLoadingBarThroughLanguageSoundLogosAndWelcomeToTheMainMenu() throws Exception
    {
        Emulator.start();
        Emulator.waitFor(Emulator.shellAt(0, 0), 20000);
        // The table has two rows; key 8 and FIRE pick one, and column 0 of the chosen row must
        // read English (UK).
        assertEquals(2, ArcadeCanvas.getLangTable().length);
        Emulator.press(Emulator.digit(8));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 1), 5000);
        assertEquals("English (UK)", ArcadeCanvas.getLangTable()[ArcadeCanvas.getLang()][0]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Emulator.shellAt(1, -1), 5000);
        // After the sound screen is answered with SOFT_LEFT, both the music and effect states must
        // be nonzero.
        assertTrue(ArcadeCanvas.getMusicState() != 0 && ArcadeCanvas.getSfxState() != 0);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Emulator.shellAt(2, -1), 5000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Emulator.shellAt(0, 14), 20000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Emulator.shellAt(0, 2), 5000);
        assertEquals("the main menu offers the catalogue, play and the extras", 3, countItems(Emulator.shellScreen(2)));
    }

    private static int countItems(MenuPanel menu) throws Exception
    {
        // itemType is private, so it is read by reflection; only entries equal to 0 are counted,
        // and three are expected on the main menu.
        java.lang.reflect.Field types = MenuPanel.class.getDeclaredField("itemType");
        types.setAccessible(true);
        int count = 0;
        for (int type : (int[])types.get(menu))
            if (type == 0)
                count++;
        return count;
    }
}
