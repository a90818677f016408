package Arcade;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The trial overlay. A world's play starts behind its start screen, ends when the time limit
 * (60 s without /p 11) has run, and the expired screen's link and restart keys work.
 */
public class TrialTest
{
    /**
     * Condition on the static state of Wall's own GameScreen, not the overlay's.
     */
    static Emulator.Condition wallAt(final int state)
    {
        return new Emulator.Condition() { public boolean holds() throws Exception {
            return Emulator.getInt(Wall.GameScreen.class, "state") == state; } };
    }

    /**
     * Unqualified GameScreen here is the Arcade package's overlay, read from the helper instance.
     * 3 is its start screen and 1 its expired screen.
     */
    static int overlayState() throws Exception
    {
        java.lang.reflect.Field state = GameScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(ArcadeCanvas.getHelper());
    }

    @Test
    public void playEndsAfterTheTimeLimitAndTheExpiredScreenLinksAndRestarts() throws Exception
    {
        final Vector requests = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) { requests.addElement(text); }
        });
        Emulator.toMainMenu();
        Emulator.enterWorld(1);
        Emulator.waitFor(wallAt(9), 20000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(wallAt(1), 5000);
        // Wall's title menu: Play goes to the trial's start screen; 5 starts the timed play
        for (int i = 0; i < 10 && ((MenuPanel[])Emulator.get(Wall.GameScreen.class, "screens"))[2].selected != 1; i++)
            Emulator.press(Emulator.digit(8));
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(wallAt(8), 5000);
        assertEquals("the start screen", 3, overlayState());
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            // Wall leaving state 8 means the timed play has begun.
            return Emulator.getInt(Wall.GameScreen.class, "state") != 8; } }, 5000);

        // the frame loop reports each frame's time to the overlay; a minute of play passes
        Emulator.onUi(new Runnable() { public void run() { ArcadeCanvas.getHelper().addElapsed(59000); } });
        Thread.sleep(200);
        assertTrue("the play goes on inside the limit", Emulator.getInt(Wall.GameScreen.class, "state") != 8);
        Emulator.onUi(new Runnable() { public void run() { ArcadeCanvas.getHelper().addElapsed(2000); } });
        Emulator.waitFor(wallAt(8), 5000);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception { return overlayState() == 1; } }, 5000);

        // 5 on the expired screen opens Wall's link. The link pauses the MIDlet, so resume()
        // brings it back before SOFT_RIGHT restarts.
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return requests.size() > 0; } }, 5000);
        assertTrue(((String)requests.lastElement()).endsWith("http://localhost/wall"));
        Emulator.resume();
        Emulator.press(Emulator.SOFT_RIGHT);
        // Restarting leaves the world (currentWorld 0) and goes through the shell's screen 14.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return DCArcade.currentWorld == 0; } }, 10000);
        Emulator.waitFor(Emulator.shellAt(0, 14), 20000);
    }
}
