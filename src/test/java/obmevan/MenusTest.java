package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;

import org.junit.Test;

/** Options (music, reset progress), help, about and the link item through the trial overlay. */
public class MenusTest
{
    @Test
    public void optionsHelpAboutAndTheLinkWork() throws Exception
    {
        toMenu();

        // Music off, in the options and the pause menu alike; leaving saves it on the way.
        pick(2, 5);
        waitFor(at(0, 5), 5000);
        assertEquals(string(165), ((String[][])field(menu(5), "optionLabels"))[5][menu(5).getOptionIndex(5)]);
        pick(5, 5);
        waitFor(new Condition() { public boolean holds() { return ArcadeCanvas.getMusicState() == 0; } }, 5000);
        assertEquals(0, menu(4).getOptionIndex(5));
        assertTrue("with music off the options show their items' icons", shows(0xE0E0E0, 0, 320));

        // Reset progress asks; yes wipes the scores.
        ((int[][])get(LevelScreen.class, "bestScores"))[0][0] = 999;
        pick(5, 8);
        waitFor(at(0, 26), 5000);
        press(SOFT_RIGHT);
        waitFor(at(0, 5), 5000);
        assertEquals("no keeps them", 999, ((int[][])get(LevelScreen.class, "bestScores"))[0][0]);
        pick(5, 8);
        waitFor(at(0, 26), 5000);
        press(SOFT_LEFT);
        waitFor(at(0, 5), 5000);
        assertEquals(0, ((int[][])get(LevelScreen.class, "bestScores"))[0][0]);
        press(SOFT_RIGHT);
        waitFor(at(0, 2), 5000);

        // Help and its three pages, each back to the help list.
        pick(2, 8);
        waitFor(at(0, 17), 5000);
        int[] pages = { 18, 19, 20 };
        int[] titles = { 10, 15, 12 };
        for (int i = 0; i < 3; i++) {
            pick(17, i + 1);
            waitFor(at(0, pages[i]), 5000);
            assertEquals(string(titles[i]), title(pages[i]));
            press(SOFT_RIGHT);
            waitFor(at(0, 17), 5000);
        }
        press(SOFT_RIGHT);
        waitFor(at(0, 2), 5000);

        // Statistics, from its main menu item, filled with the totals.
        pick(2, 6);
        waitFor(at(0, 24), 5000);
        assertEquals(string(5), label(2, 6));
        assertEquals(string(132).replace("%U", "0"), label(24, 0));
        press(SOFT_RIGHT);
        waitFor(at(0, 2), 5000);

        pick(2, 9);
        waitFor(at(0, 21), 5000);
        assertEquals(string(19), label(21, 1));
        press(SOFT_RIGHT);
        waitFor(at(0, 2), 5000);

        // The link item opens the world's link through the trial overlay, which pauses the game
        // for the browser; back from it, the main menu is there again.
        pick(2, 0);
        waitFor(new Condition() { public boolean holds() throws Exception {
            return "http://localhost/obmevan".equals(field(ArcadeCanvas.getHelper(), "url"));
        } }, 5000);
        Thread.sleep(500);
        resume();
        waitFor(at(0, 2), 5000);
    }

    private static Object field(Object object, String name) throws Exception
    {
        Class type = object.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ex) {
                type = type.getSuperclass();
            }
        }
    }
}
