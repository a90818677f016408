/*
 * Walks the shell's extras, catalogue and quit paths in the emulator, one test method per path.
 * NAME_ASCENDING runs them as a, b, c, ca, d ('_' sorts before 'a'), and they share one emulator.
 * Each test starts on the screen the previous one left: a ends on extras screen 12, where b
 * begins, and d ends the MIDlet, so it must run last. A static listener collects the text of every
 * message the emulator shows, and the catalogue test reads the opened URL from it.
 */
package Arcade;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The extras (settings, help, about), more games with the link dialog, and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellMenusTest
{
    /**
     * Static so the anonymous Condition in c_ can read it; it is never cleared, so checks use its
     * last element.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void toMainMenu() throws Exception
    {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
        Emulator.toMainMenu();
    }

    @Test
    public void a_settingsAreSavedInSaAndGdAndReadBack() throws Exception
    {
        Emulator.select(2, 3, Emulator.digit(6));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 12), 5000);
        // Item 0 of the extras opens the settings screen, 5, with key 4 stepping the selection.
        Emulator.select(12, 0, Emulator.digit(4));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 5), 5000);
        // name: Edit, type "B" (key 2 twice), OK
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.digit(2));
        Emulator.press(Emulator.digit(2));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return "B".equals(Emulator.get(DCArcade.class, "playerName")); } }, 3000);
        // music track 2, the second language (the menus are rebuilt on leaving), music off,
        // vibration off
        Emulator.select(5, 1, Emulator.digit(8));
        Emulator.press(Emulator.digit(6));
        Emulator.select(5, 2, Emulator.digit(8));
        Emulator.press(Emulator.digit(6));
        // Waits for the language to switch before selecting the next row, because the menus are
        // rebuilt when it changes.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return ArcadeCanvas.getLang() == 1; } }, 3000);
        Emulator.select(5, 3, Emulator.digit(8));
        Emulator.press(Emulator.FIRE);
        Emulator.select(5, 5, Emulator.digit(8));
        Emulator.press(Emulator.FIRE);
        // The music, vibration and flags[9] checks are joined so the wait ends only after both
        // FIRE presses have taken effect.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return ArcadeCanvas.getMusicState() == 0 && !ArcadeCanvas.isVibrating()
                && ((int[])Emulator.get(DCArcade.class, "flags"))[9] == 1; } }, 3000);
        // back: leaving with changes goes through the saving fade to the extras
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Emulator.shellAt(0, 12), 5000);

        // The sa record is read as three big-endian ints, expected 0, 0 and 1 after these
        // settings.
        DataInputStream sa = new DataInputStream(new ByteArrayInputStream(ArcadeCanvas.readRecord("sa")));
        assertEquals(0, sa.readInt());
        assertEquals(0, sa.readInt());
        assertEquals(1, sa.readInt());
        DataInputStream gd = new DataInputStream(new ByteArrayInputStream(ArcadeCanvas.readRecord("gd")));
        // Skips three ints, three bytes and one more byte (16 bytes in all) to reach the name,
        // stored as a 2-byte length plus modified UTF-8, then an int expected to be 1.
        gd.skipBytes(3 * 4 + 3 + 1);
        assertEquals("B", gd.readUTF());
        assertEquals(1, gd.readInt());

        // the next start reads them back
        Emulator.onUi(new Runnable() { public void run() {
            // Clears the name, language and flags[9] in memory before calling loadSettings, so the
            // values asserted after it can only come from the saved records.
            try {
                Emulator.set(DCArcade.class, "playerName", "");
                ArcadeCanvas.setLang(0);
                ((int[])Emulator.get(DCArcade.class, "flags"))[9] = 0;
                Emulator.call(DCArcade.class, "loadSettings", new Class[0], new Object[0]);
                assertEquals("B", Emulator.get(DCArcade.class, "playerName"));
                assertEquals(1, ((int[])Emulator.get(DCArcade.class, "flags"))[9]);
                assertEquals(0, ArcadeCanvas.getMusicState());
                assertFalse(ArcadeCanvas.isVibrating());
                assertEquals(1, ArcadeCanvas.getLang());
            } catch (Exception ex) { throw new RuntimeException(ex); }
        } });
    }

    @Test
    public void b_helpAndAboutOpenFromTheExtrasAndGoBack() throws Exception
    {
        // Item 1 of the extras opens screen 6 and item 2 screen 7; SOFT_RIGHT goes back from each
        // to 12, and a last SOFT_RIGHT goes to main menu 2, where c_ begins.
        Emulator.select(12, 1, Emulator.digit(6));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 6), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Emulator.shellAt(0, 12), 5000);
        Emulator.select(12, 2, Emulator.digit(6));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 7), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Emulator.shellAt(0, 12), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Emulator.shellAt(0, 2), 5000);
    }

    @Test
    public void c_catalogueLinkDialogOpensTheEntrysUrl() throws Exception
    {
        // Item 0 of the main menu opens the catalogue, screen 11; one key 6 press moves to the
        // entry whose URL must end in catalogue/2, and SOFT_LEFT opens its link dialog, screen 15.
        Emulator.select(2, 0, Emulator.digit(4));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 11), 10000);
        Emulator.press(Emulator.digit(6));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(Emulator.shellAt(0, 15), 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        // The second SOFT_LEFT confirms the dialog, and the link request arrives as a message
        // whose text ends with the URL.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return requests.size() > 0; } }, 5000);
        assertTrue((String)requests.lastElement(), ((String)requests.lastElement()).endsWith("http://localhost/catalogue/2"));
        // opening the link pauses the MIDlet; coming back resumes it on the catalogue
        Emulator.resume();
        Emulator.waitFor(Emulator.shellAt(0, 11), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Emulator.shellAt(0, 2), 10000);
    }

    @Test
    public void ca_catalogueHasARowForEachEntryWithAButtonAndWithoutItsTextTheMainMenuOpensOnPlay() throws Exception
    {
        // eight links, as many as the text may name; only the first six have buttons
        final String[] strings = (String[])Emulator.get(ArcadeCanvas.class, "strings");
        // Entries are separated by "!.!". catalogueLinks is cleared too before the catalogue
        // opens; six non-null rows are then expected from these eight links.
        strings[4] = "http://localhost/1!.!http://localhost/2!.!http://localhost/3!.!http://localhost/4"
            + "!.!http://localhost/5!.!http://localhost/6!.!http://localhost/7!.!http://localhost/8";
        Emulator.set(DCArcade.class, "catalogueLinks", null);
        Emulator.select(2, 0, Emulator.digit(4));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 11), 10000);
        // subMenus is private, so it is read by reflection from the screen 11 panel.
        java.lang.reflect.Field subMenus = MenuPanel.class.getDeclaredField("subMenus");
        subMenus.setAccessible(true);
        MenuPanel[] rows = (MenuPanel[])subMenus.get(Emulator.shellScreen(11));
        assertEquals(6, rows.length);
        for (int i = 0; i < rows.length; i++)
            assertNotNull("row " + i, rows[i]);

        // the menus are built again as at the start: without the text there is no catalogue, and
        // the main menu opens on Play
        strings[4] = null;
        Emulator.set(DCArcade.class, "catalogueLinks", null);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Emulator.shellAt(0, 2), 10000);
        assertEquals(1, Emulator.shellScreen(2).selected);
    }

    @Test
    public void d_quitAsksAndYesEndsTheMidlet() throws Exception
    {
        // From the main menu SOFT_RIGHT opens the quit question, screen 3, and holding SOFT_LEFT
        // answers it.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Emulator.shellAt(0, 3), 5000);
        Emulator.hold(Emulator.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 s until MIDletBridge has no context left for the MIDlet,
        // then asserts both the quitting flag and the missing context.
        while (MIDletBridge.getMIDletContext(GameMidlet.getInstance()) != null && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(GameMidlet.getInstance().quitting);
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(GameMidlet.getInstance()));
    }
}
