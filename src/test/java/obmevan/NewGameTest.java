package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A new game: intro, world message, world list, level list and the level's preview. */
public class NewGameTest
{
    @Test
    public void playLeadsThroughTheIntroAndTheListsToTheLevelPreview() throws Exception
    {
        // Each step waits for LevelScreen to settle in the expected state and screen before the
        // next key, so no press lands in the middle of a transition.
        toMenu();
        pick(2, 1);
        waitFor(at(10, 0), 5000);
        press(SOFT_LEFT);
        waitFor(at(0, 25), 5000);
        // The string's literal "\n" escapes become blanks, and doubled blanks are folded to one,
        // so it compares with the label's lines joined by single blanks.
        assertEquals(string(114).replace("\\n", " "), label(25, 0).replace("  ", " "));
        press(SOFT_LEFT);
        waitFor(at(0, 27), 5000);
        assertTrue(message());
        assertEquals(string(145), get(LevelScreen.class, "messageString"));
        // The title bar is drawn over the landscape, not under it.
        int pixel = frame()[12 * 240 + 10];
        // The frame is 240 pixels wide, so this is row 12, column 10; a grey has equal red and
        // green channels.
        assertEquals("grey of the title bar", (pixel >> 16) & 0xFF, (pixel >> 8) & 0xFF);
        press(FIRE);
        waitFor(at(0, 8), 5000);

        // Only the first world is open; the list shows the world's stars out of 50.
        assertEquals(1, menu(8).selected);
        assertEquals(string(51), label(8, 1));
        assertEquals(string(160), label(8, 3));
        assertTrue(locked(8, 3));
        assertTrue("the star of the counter", shows(0xFFD700, 160, 320));
        pick(8, 1);
        waitFor(at(0, 9), 5000);

        // Level 1 is open and picked; the others tell the stars they need.
        assertEquals(1, menu(9).selected);
        assertEquals(string(54), label(9, 1));
        assertEquals("Needs 3 stars", label(9, 2));
        assertEquals("Needs 27 stars", label(9, 10));
        assertTrue(locked(9, 2));
        pick(9, 1);
        waitFor(at(0, 23), 5000);

        // The preview: the level's name, its stars (none yet) and its map with the cursor on it.
        assertEquals(string(54), title(23));
        assertTrue("empty stars", shows(0x505050, 80, 160));
        assertTrue("the track's line", shows(0xFFFFFF, 160, 300));
        // Any of the three reds counts as the cursor.
        assertTrue("the cursor", shows(0xFF3030, 80, 320) || shows(0xFF6060, 80, 320) || shows(0xFF9090, 80, 320));
    }
}
