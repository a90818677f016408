package Tuxedo;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.Emulator;

import org.junit.Test;

/** The pause menu of a level, soft key 9: resume, sound, and quit with its question. */
public class PauseTest
{
    @Test
    public void pauseResumesSwitchesSoundAndQuitsAfterAsking() throws Exception
    {
        Tux.toMenu();
        Tux.toMap();
        Tux.walk(6);
        Tux.enter(1002);

        // Soft key 9 pauses; Resume goes back to the level where it was.
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(4);
        Tux.screenshot("/tmp/tuxedo-pause.png");
        Emulator.press(Emulator.digit(5));
        Tux.waitState(1002, 5000);
        // Phase 0 is unchanged, so Resume returned to the level before the launch.
        assertEquals(0, GameDevice.phase);

        // The sound item switches the music off and on.
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(4);
        // Item 3 of the pause menu is the sound switch. Each 5 toggles it, and the test waits for
        // the music state to follow.
        Tux.select(4, 3);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return ArcadeCanvas.getMusicState() == 0; } }, 2000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return ArcadeCanvas.getMusicState() != 0; } }, 2000);

        // Quit asks first: No comes back to the pause menu, whose Resume still returns to the level.
        Emulator.press(Emulator.SOFT_RIGHT);
        // Menu 24 is the quit question. SOFT_RIGHT answers no and returns to the pause menu (4),
        // where item 0 is Resume.
        Tux.waitMenu(24);
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(4);
        Tux.select(4, 0);
        Emulator.press(Emulator.digit(5));
        Tux.waitState(1002, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(4);
        Emulator.press(Emulator.SOFT_RIGHT);
        Tux.waitMenu(24);
        // SOFT_LEFT answers yes and ends on menu 2.
        Emulator.press(Emulator.SOFT_LEFT);
        Tux.waitMenu(2);
    }
}
