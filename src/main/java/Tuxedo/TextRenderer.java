package Tuxedo;

import Arcade.ArcadeCanvas;

/**
 * The world's music: starts a track through the shell's player and holds or resumes it around
 * loads, menus and the trial screen.
 */
public final class TextRenderer {
    /**
     * Returns whether the track started, which it does only while music is on. The flag is
     * always false in the callers: the track starts at once.
     */
    public static boolean playSound(int id, int loops, boolean queued) {
        ArcadeCanvas.playMusic(id, loops);
        // True when the music state is not 0 after the call.
        return ArcadeCanvas.getMusicState() != 0;
    }

    /**
     * False stops the music; true resumes it.
     */
    public static void setActive(boolean active) {
        if (active) {
            ArcadeCanvas.resumeMusic();
        } else {
            ArcadeCanvas.stopMusic();
        }
    }
}
