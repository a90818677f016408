/*
 * With hints chosen at the first-play question, waits for a hint message to show and checks that
 * key 2 then leaves the ball held. It then checks that 5 closes the message and starts a countdown
 * of over 2000 ms, that a second 5 ends the countdown, and that hint 1 is marked as shown.
 */
package Wall;

import static org.junit.Assert.*;

import Arcade.Emulator;

import org.junit.Test;

/** Hints: with hints on, a hint stops the play; 5 closes it and a countdown, which 5 skips, resumes play. */
public class HintsTest
{
    @Test
    public void aHintPopsUpOnceAndPlayResumesAfterACountdown() throws Exception
    {
        Player.enter();
        Player.startLimited(true);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return ((Boolean)Emulator.get(GameScreen.class, "messageShowing")).booleanValue(); } }, 5000);
        Emulator.screenshot("/tmp/wall-hint.png");
        Emulator.press(Emulator.digit(2));
        assertTrue("the hint holds the play", GameData.ballHeld);
        Emulator.press(Emulator.digit(5));
        assertFalse(((Boolean)Emulator.get(GameScreen.class, "messageShowing")).booleanValue());
        assertTrue(Emulator.getInt(GameScreen.class, "delayMs") > 2000);
        Emulator.press(Emulator.digit(5));
        assertTrue("5 ends the countdown", Emulator.getInt(GameScreen.class, "delayMs") <= 0);
        assertTrue(((boolean[])Emulator.get(GameScreen.class, "messageShown"))[1]);
    }
}
