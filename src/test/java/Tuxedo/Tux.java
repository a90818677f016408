package Tuxedo;

import Arcade.DCArcade;
import Arcade.Emulator;
import Arcade.GameMidlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper for Tuxedo: waits on the scene's state, walks a player through the world with the
 * device's keys, and takes screenshots of a scene that draws most states only once a tick asks.
 */
public final class Tux
{
    public static int state() throws Exception { return Emulator.getInt(TuxedoScene.class, "state"); }

    public static int menu() throws Exception { return Emulator.getInt(TuxedoScene.class, "currentMenu"); }

    public static void waitState(final int state, int ms) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception { return state() == state; } }, ms);
    }

    public static void waitMenu(final int menu) throws Exception
    {
        // pendingState -1 excludes a state change that is queued but not yet made.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return state() == 0 && menu() == menu && Emulator.getInt(TuxedoScene.class, "pendingState") == -1;
        } }, 5000);
    }

    public static void waitPhase(final int phase, int ms) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            // Phases are only checked while the scene is in state 1002.
            return state() == 1002 && GameDevice.phase == phase;
        } }, ms);
    }

    public static void waitMode(final int mode, int ms) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            // Minigame modes are only checked while the scene is in state 1001.
            return state() == 1001 && Minigame.mode == mode;
        } }, ms);
    }

    /** From a new start to Tuxedo's menu 2: the world list, the loading bar, the splash skipped. */
    public static void toMenu() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.enterWorld(3);
        waitState(2, 10000);
        // The two presses of 5 skip the loader and the splash.
        Emulator.press(Emulator.digit(5));
        Emulator.press(Emulator.digit(5));
        waitMenu(2);
    }

    /** Menu 2's Play, through the trial's start screen, the story and the overview to the map. */
    public static void newGame() throws Exception
    {
        select(2, 1);
        Emulator.press(Emulator.digit(5));
        waitState(18, 5000);
        Emulator.press(Emulator.digit(5));
        waitState(3, 10000);
        Emulator.press(Emulator.digit(5));
        waitState(22, 10000);
        Emulator.press(Emulator.digit(5));
        waitMap();
    }

    /** Starts the map the way Play's load does, behind the trial's start screen. */
    public static void toMap() throws Exception
    {
        Emulator.onUi(new Runnable() { public void run() { TuxedoScene.startLevelLoad(13); } });
        waitMap();
    }

    public static void waitMap() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            // The map is ready once its intro reaches 512 and the walker has stopped (moveDir -1).
            return state() == 13 && TuxedoScene.introProgress >= 512 && Emulator.getInt(TuxedoScene.class, "moveDir") == -1;
        } }, 20000);
    }

    /** Moves the selection of a Tuxedo menu with 8 until it is on the row. */
    public static void select(int menu, int row) throws Exception
    {
        TuxedoMenu m = ((TuxedoMenu[])Emulator.get(TuxedoScene.class, "menus"))[menu];
        // The loop gives up after 10 presses, so a missing row fails instead of looping.
        for (int i = 0; i < 10 && m.selected != row; i++)
            Emulator.press(Emulator.digit(8));
        if (m.selected != row)
            throw new AssertionError("row " + row + " not reached in menu " + menu);
    }

    /** Walks the map with a key and waits until the walker stands on the next node. */
    public static void walk(int key) throws Exception
    {
        Emulator.press(Emulator.digit(key));
        waitMap();
    }

    /** Enters the node the walker stands on and waits until its level plays. */
    public static void enter(final int state) throws Exception
    {
        Emulator.press(Emulator.digit(5));
        waitState(state, 20000);
    }

    public static byte[] levelStates() throws Exception { return (byte[])Emulator.get(TuxedoScene.class, "levelStates"); }

    public static void screenshot(final String path) throws Exception
    {
        // 240 x 320 is the screen image painted below, packed row by row.
        final int[] rgb = new int[240 * 320];
        Emulator.onUi(new Runnable() { public void run() {
            try {
                Field scene = DCArcade.class.getDeclaredField("currentScene");
                scene.setAccessible(true);
                Field redraw = TuxedoScene.class.getDeclaredField("needsRedraw");
                redraw.setAccessible(true);
                // Forcing needsRedraw makes paint draw a full frame, including states the scene
                // draws only when asked.
                redraw.setBoolean(scene.get(null), true);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            Image image = Image.createImage(240, 320);
            Graphics g = image.getGraphics();
            GameMidlet.getInstance().paint(g);
            // Scanlength 240 is one screen row, so the pixels are packed without gaps.
            image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        } });
        // TYPE_INT_RGB ignores the alpha byte of the painted pixels.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 240, 320, rgb, 0, 240);
        javax.imageio.ImageIO.write(image, "png", new java.io.File(path));
    }
}
