/*
 * Pauses a limited game with SOFT_RIGHT, which opens screen 4, switches music and hints there with
 * key 6, and resumes through a countdown in state 3. It then holds 6 down into the pause menu,
 * releases it there, quits, and checks that a new game started from the title menu has no key
 * held.
 */
package Wall;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.Emulator;

import org.junit.Test;

/** The pause menu of a game: music, hints, resume with a countdown, and quit. */
public class PauseMenuTest
{
    @Test
    public void pauseSwitchesMusicAndHintsResumesAfterACountdownAndQuitsToTheTitleMenu() throws Exception
    {
        Player.enter();
        Player.startLimited(false);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 4), 5000);
        Emulator.screenshot("/tmp/wall-pause.png");
        int music = ArcadeCanvas.getMusicState();
        // Items 4 and 7 of screen 4 are switched with key 6; the waits after them prove that music
        // and hints changed.
        Player.select(4, 4);
        Emulator.press(Emulator.digit(6));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return (ArcadeCanvas.getMusicState() == 0) != (music == 0); } }, 3000);
        Player.select(4, 7);
        Emulator.press(Emulator.digit(6));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return ((Boolean)Emulator.get(GameScreen.class, "hintsOn")).booleanValue(); } }, 3000);

        Player.select(4, 0);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(3, -1), 5000);
        // delayMs above 1000 right after state 3 returns shows that the countdown is running
        // before play moves.
        assertTrue("play resumes after a countdown", Emulator.getInt(GameScreen.class, "delayMs") > 1000);
        Emulator.screenshot("/tmp/wall-countdown.png");

        // 6 held into the pause menu and let go there: the next game starts with no key held.
        Emulator.hold(Emulator.digit(6));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 4), 5000);
        // The release comes while the pause menu, not play, is on screen; the new game must still
        // start with keys at 0.
        Emulator.release(Emulator.digit(6));
        // SOFT_RIGHT on the pause menu quits to the title menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(Player.at(1, 2), 5000);
        Player.select(2, 1);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(Player.at(8, -1), 5000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return Player.state() == 3 && GameData.phase == 1 && GameData.ballHeld; } }, 10000);
        assertEquals("no key is held", 0, Emulator.getInt(GameData.class, "keys"));
    }
}
