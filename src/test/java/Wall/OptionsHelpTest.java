/*
 * Opens the title menu's Options, Help and About entries, selecting with key 8 and opening with 5,
 * and checks each screen by state 1 and its screen number. Options is screen 5, where music
 * switches and the trial has no reset item, so the reset question on screen 18 is reached through
 * request 18. Help is screen 8: four pages, then the encyclopedia on screen 11, browsed over the
 * entries marked discovered. About is screen 13, and SOFT_RIGHT backs out of each screen.
 */
package Wall;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.Emulator;

import org.junit.Test;

/** Options (music, hints, reset with its question), Help with its pages and encyclopedia, About. */
public class OptionsHelpTest
{
    @Test
    public void optionsSwitchAndResetHelpPagesAndTheEncyclopediaBrowseAndAboutShows() throws Exception
    {
        Player.enter();

        Player.select(2, 7);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 5), 5000);
        // Music is compared only as zero or non-zero, so the wait passes on a switch in either
        // direction.
        int music = ArcadeCanvas.getMusicState();
        Player.select(5, 4);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return (ArcadeCanvas.getMusicState() == 0) != (music == 0); } }, 3000);
        // Item 8 of screen 5 having type -1 is how the trial's missing reset shows.
        assertEquals("the trial offers no reset", -1, Player.itemType(Player.form(5), 8));
        // The reset (screen 18) is offered only outside the trial; its question is asked as there.
        GameData.linesCleared = 7;
        Player.request(18);
        Emulator.waitFor(Player.at(1, 18), 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Player.at(1, 5), 5000);
        assertEquals("the reset wipes the statistics", 0, GameData.linesCleared);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 2), 5000);

        Player.select(2, 10);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 8), 5000);
        // pages[i] is the screen expected from Help item items[i]; item 2, the encyclopedia, is
        // tested on its own below.
        int[] pages = { 9, 10, 12, 33 };
        int[] items = { 0, 1, 3, 4 };
        for (int i = 0; i < pages.length; i++) {
            Player.select(8, items[i]);
            Emulator.press(Emulator.digit(5));
            Emulator.waitFor(Player.at(1, pages[i]), 5000);
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor(Player.at(1, 8), 5000);
        }
        // The waits expect 6 to go from entry 0 to 3 and then to 7, and 4 to go back to 3, so
        // browsing passes over the entries in between.
        GameData.discovered[3] = true;
        GameData.discovered[7] = true;
        Player.select(8, 2);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 11), 5000);
        assertEquals("the encyclopedia opens on the brick", 0, Emulator.getInt(GameScreen.class, "entryIndex"));
        Emulator.press(Emulator.digit(6));
        Emulator.waitFor(indexIs(3), 3000);
        Emulator.press(Emulator.digit(6));
        Emulator.waitFor(indexIs(7), 3000);
        Emulator.screenshot("/tmp/wall-encyclopedia.png");
        Emulator.press(Emulator.digit(4));
        Emulator.waitFor(indexIs(3), 3000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 8), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 2), 5000);

        Player.select(2, 11);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(1, 13), 5000);
        Emulator.screenshot("/tmp/wall-about.png");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 2), 5000);
    }

    /**
     * The condition reads entryIndex by reflection each time it is polled.
     */
    static Emulator.Condition indexIs(final int index)
    {
        return new Emulator.Condition() { public boolean holds() throws Exception {
            return Emulator.getInt(GameScreen.class, "entryIndex") == index; } };
    }
}
