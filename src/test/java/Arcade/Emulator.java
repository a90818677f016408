package Arcade;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts Arcade.DCArcade in MicroEmulator's headless host as a 240x320 device, with
 * the system class loader so that tests see the MIDlet's own classes, and drives it through the
 * device's keys. The MIDlet keeps its state in statics, so each test class runs in its own JVM.
 */
public final class Emulator
{
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /**
     * Device key codes; digit keys are sent as their characters, see digit.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet once and waits until its first frames have run. */
    public static synchronized void start() throws Exception
    {
        if (started)
            return;
        // Set before launching, so a failed start is not retried in the same JVM.
        started = true;
        // System class loader: the MIDlet's statics are the same ones the tests read through
        // reflection.
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "Arcade.DCArcade" });
        waitFor(new Condition() { public boolean holds() { return GameMidlet.getInstance() != null && DCArcade.getArcade() != null; } }, 10000);
    }

    /** Waits until the condition holds, checking it on the game loop's own thread. */
    public static void waitFor(final Condition condition, long timeoutMs) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMs;
        // An array, so that the task posted to the UI thread can hand the result back.
        final boolean[] holds = new boolean[1];
        while (System.currentTimeMillis() < end) {
            onUi(new Runnable() { public void run() {
                // A condition that throws, for example before the game's objects exist, counts as
                // not yet held.
                try { holds[0] = condition.holds(); } catch (Exception ex) { holds[0] = false; }
            } });
            if (holds[0])
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in " + timeoutMs + " ms");
    }

    /** Runs the task between two frames of the game loop and waits for it. */
    public static void onUi(final Runnable task) throws Exception
    {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        final Throwable[] failure = new Throwable[1];
        // callSerially runs the task on the display's thread, so it does not run in the middle of
        // a paint or key event.
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() { public void run() {
            try { task.run(); } catch (Throwable t) { failure[0] = t; }
            synchronized (done) { ran[0] = true; done.notifyAll(); }
        } });
        synchronized (done) {
            // Waits at most 10 seconds; if the task has not run by then, onUi returns without
            // failing.
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end)
                done.wait(100);
        }
        // A throwable from the task is rethrown on the test thread, wrapped as an AssertionError.
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
    }

    /** Presses and releases a device key, letting a few frames run in between. */
    public static void press(int keyCode) throws Exception
    {
        display().keyPressed(keyCode);
        Thread.sleep(60);
        display().keyReleased(keyCode);
        Thread.sleep(60);
    }

    /**
     * The key stays down until release is called with the same code.
     */
    public static void hold(int keyCode) { display().keyPressed(keyCode); }

    public static void release(int keyCode) { display().keyReleased(keyCode); }

    /** The digit key '0'..'9'. */
    public static int digit(int d) { return '0' + d; }

    public static void pause() { MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).pauseApp(); }

    public static void resume() throws Exception { MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).startApp(); }

    /** A static field of a class of the program, read through reflection. */
    public static Object get(Class cls, String name) throws Exception
    {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static int getInt(Class cls, String name) throws Exception
    {
        // Fails with ClassCastException unless the field is an int, which reflection boxes as
        // Integer.
        return ((Integer)get(cls, name)).intValue();
    }

    public static void set(Class cls, String name, Object value) throws Exception
    {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls a static method of a class of the program. */
    public static Object call(Class cls, String name, Class[] types, Object[] args) throws Exception
    {
        Method method = cls.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** The shell's state and screen. */
    public static int state() throws Exception { return getInt(DCArcade.class, "state"); }

    public static int screen() throws Exception { return getInt(DCArcade.class, "screen"); }

    public static Condition shellAt(final int state, final int screen)
    {
        return new Condition() { public boolean holds() throws Exception {
            // Outside state 0 the screen is not checked, and callers pass -1; in state 0
            // pendingScreen must also be -1.
            return state() == state && (state != 0 || screen() == screen && getInt(DCArcade.class, "pendingScreen") == -1);
        } };
    }

    /** The menu panel the shell shows as the given screen. */
    public static MenuPanel shellScreen(int screen) throws Exception
    {
        return ((MenuPanel[])get(DCArcade.class, "screens"))[screen];
    }

    /** Moves the selection of a shell screen with key 6 (or 8 for lists) until it is on the row. */
    public static void select(int screen, int row, int key) throws Exception
    {
        // Gives up after 20 presses; the check below then fails.
        for (int i = 0; i < 20 && shellScreen(screen).selected != row; i++)
            press(key);
        if (shellScreen(screen).selected != row)
            throw new AssertionError("row " + row + " not reached on screen " + screen);
    }

    /** From a new start, as a player goes: language 0, sound on, logos, welcome, main menu. */
    public static void toMainMenu() throws Exception
    {
        start();
        // The waits run longer where the shell loads: up to 20 s before screens 0 and 14.
        waitFor(shellAt(0, 0), 20000);
        press(FIRE);
        waitFor(shellAt(0, 1), 5000);
        press(SOFT_LEFT);
        waitFor(shellAt(1, -1), 5000);
        press(digit(5));
        waitFor(shellAt(2, -1), 5000);
        press(digit(5));
        waitFor(shellAt(0, 14), 20000);
        press(SOFT_LEFT);
        waitFor(shellAt(0, 2), 5000);
    }

    /** From the main menu, Play and the world's row of the world list: the world's scene runs. */
    public static void enterWorld(int world) throws Exception
    {
        select(2, 1, digit(6));
        press(FIRE);
        waitFor(shellAt(0, 10), 5000);
        // Worlds count from 1, rows from 0.
        select(10, world - 1, digit(6));
        press(FIRE);
        waitFor(shellAt(3, -1), 10000);
    }

    /** Paints a frame as the canvas does, into a 240x320 image, and returns its pixels. */
    public static int[] frame() throws Exception
    {
        return frame(0xFFFFFF);
    }

    /** A frame painted over an image first filled with the colour: what it leaves, nothing drew. */
    public static int[] frame(final int background) throws Exception
    {
        final int[] rgb = new int[240 * 320];
        onUi(new Runnable() { public void run() {
            Image image = Image.createImage(240, 320);
            Graphics g = image.getGraphics();
            g.setColor(background);
            g.fillRect(0, 0, 240, 320);
            // Painting on the UI thread keeps the game's state from changing mid-paint.
            GameMidlet.getInstance().paint(g);
            // Scanline 240: the pixels come row by row, top left first.
            image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        } });
        return rgb;
    }

    /** Writes a frame to a PNG file, for a person to look at. */
    public static void screenshot(String path) throws Exception
    {
        int[] rgb = frame();
        // TYPE_INT_RGB drops the alpha the frame's pixels carry.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 240, 320, rgb, 0, 240);
        javax.imageio.ImageIO.write(image, "png", new java.io.File(path));
    }
}
