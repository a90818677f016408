package Arcade;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Pause and resume in the menus stop and restart the loop; the menus still paint after. */
public class PauseTest
{
    @Test
    public void pauseStopsTheLoopAndResumeRestartsItWithTheMenuArrowsKept() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.select(2, 1, Emulator.digit(6));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(0, 10), 5000);

        Emulator.pause();
        // blinkTimer advances with the frames, so it shows whether the loop runs.
        final int blink = Emulator.getInt(DCArcade.class, "blinkTimer");
        // 300 ms with no change shows that no frame ran.
        Thread.sleep(300);
        assertEquals("no frame runs while paused", blink, Emulator.getInt(DCArcade.class, "blinkTimer"));

        Emulator.resume();
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return Emulator.getInt(DCArcade.class, "blinkTimer") > blink; } }, 3000);
        Emulator.onUi(new Runnable() { public void run() {
            try {
                // Painting the world list after resume must not throw; onUi turns a throw into a
                // failure.
                Emulator.shellScreen(10).paint(Image.createImage(240, 320).getGraphics(), 0, 0);
            } catch (Exception ex) { throw new RuntimeException(ex); }
        } });

        // a pause and a resume that both come within one frame leave the loop running
        for (int i = 0; i < 5; i++) {
            Emulator.pause();
            Emulator.resume();
            Thread.sleep(10);
        }
        // Reaching a world's scene shows that the loop still takes keys.
        Emulator.press(Emulator.digit(6));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(Emulator.shellAt(3, -1), 10000);
    }
}
