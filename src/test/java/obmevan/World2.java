package obmevan;

import static Arcade.Emulator.*;

import Arcade.Emulator;

/**
 * Test helper: drives world 2 as a player does, from the shell's world list through obmevan's
 * menus, and steers a race into its curves.
 */
final class World2
{
    /** The keys the race is steered with: 4 and 6, or the arrows. */
    static int leftKey = digit(4), rightKey = digit(6);

    static int ls(String field) throws Exception
    {
        return getInt(LevelScreen.class, field);
    }

    static boolean message() throws Exception
    {
        return ((Boolean)get(LevelScreen.class, "messageOpen")).booleanValue();
    }

    /** LevelScreen in the state (and in state 0 on the screen), with nothing pending. */
    static Emulator.Condition at(final int state, final int screen)
    {
        return new Emulator.Condition() { public boolean holds() throws Exception {
            // A pendingState or pendingScreen of -1 means nothing is queued; the screen is only
            // checked in state 0.
            return ls("state") == state && ls("pendingState") == -1
                    && (state != 0 || ls("screenId") == screen && ls("pendingScreen") == -1);
        } };
    }

    /** A string of obmevan, read on the game's thread (the resource cache is the game's). */
    static String string(final int id) throws Exception
    {
        final String[] text = new String[1];
        // Read on the game's thread, since the resource cache is the game's.
        onUi(new Runnable() { public void run() { text[0] = Arcade.ArcadeCanvas.readString(id); } });
        return text[0];
    }

    static LoopMenu menu(int screen) throws Exception
    {
        return ((LoopMenu[])get(LevelScreen.class, "screens"))[screen];
    }

    /** The text of a menu item as laid out, its lines joined by blanks. */
    static String label(int screen, int item) throws Exception
    {
        java.lang.reflect.Field field = Arcade.MenuPanel.class.getDeclaredField("itemLines");
        field.setAccessible(true);
        // Items with no lines come back as an empty string.
        String[] lines = ((String[][])field.get(menu(screen)))[item];
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++)
            text.append(i > 0 ? " " : "").append(lines[i]);
        return text.toString();
    }

    /** Whether a menu item is locked (greyed out). */
    static boolean locked(int screen, int item) throws Exception
    {
        java.lang.reflect.Field field = Arcade.MenuPanel.class.getDeclaredField("itemDisabled");
        field.setAccessible(true);
        // An item is locked when its entry is 1.
        return ((int[])field.get(menu(screen)))[item] == 1;
    }

    /** The title of a menu as laid out. */
    static String title(int screen) throws Exception
    {
        java.lang.reflect.Field field = Arcade.MenuPanel.class.getDeclaredField("headerLines");
        field.setAccessible(true);
        return ((String[])field.get(menu(screen)))[0];
    }

    /** Whether a frame of the screen shows the colour somewhere in the rows from top to bottom. */
    static boolean shows(int rgb, int top, int bottom) throws Exception
    {
        int[] pixels = frame();
        // Rows run from top inclusive to bottom exclusive on a 240-wide frame; alpha is masked
        // off.
        for (int i = top * 240; i < bottom * 240; i++)
            if ((pixels[i] & 0xFFFFFF) == rgb)
                return true;
        return false;
    }

    /** Moves the selection of a menu down to the row and presses fire. */
    static void pick(int screen, int row) throws Exception
    {
        // At most 20 presses; if the row is not reached the pick fails rather than firing on
        // another row.
        for (int i = 0; i < 20 && menu(screen).selected != row; i++)
            press(DOWN);
        if (menu(screen).selected != row)
            throw new AssertionError("row " + row + " not reached on screen " + screen);
        press(FIRE);
    }

    /** From a new start to obmevan's main menu: the shell, the title, the demo ended by fire. */
    static void toMenu() throws Exception
    {
        toMainMenu();
        enterWorld(2);
        // State 9 is the demo, which fire ends and which leads to menu 2.
        waitFor(at(9, 0), 10000);
        press(FIRE);
        waitFor(at(0, 2), 5000);
    }

    /** Play, the trial overlay's start key, the intro and the world message: the world list. */
    static void newGame() throws Exception
    {
        pick(2, 1);
        waitFor(at(10, 0), 5000);
        press(SOFT_LEFT);
        waitFor(at(0, 25), 5000);
        press(SOFT_LEFT);
        waitFor(at(0, 27), 5000);
        press(FIRE);
        waitFor(at(0, 8), 5000);
    }

    /** From the world list: the first world, the level, its preview, OK: the race's level hint. */
    static void startLevel(int level) throws Exception
    {
        pick(8, 1);
        waitFor(at(0, 9), 5000);
        pick(9, level + 1);
        waitFor(at(0, 23), 5000);
        press(SOFT_LEFT);
        waitFor(at(2, 0), 5000);
    }

    /**
     * Plays the race until it is over (finished, failed or left), closing the hints as they come.
     * With steer it holds 4 or 6 into each curve; with spin it holds 4 in the air until the vehicle
     * has turned all the way round nose up, level with a flat landing. Otherwise it touches nothing.
     * The race runs in real time, so it is given the trial's whole 60 s.
     */
    static void race(boolean steer, boolean spin) throws Exception
    {
        int held = 0;
        // The loop ends after 60 s, when LevelScreen leaves state 2, or when the race's stats
        // show.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && ls("state") == 2 && !((Boolean)get(LevelScreen.class, "isRaceStats")).booleanValue(); ) {
            if (message()) {
                // A message clears the held keys; they are pressed again after it.
                if (held != 0)
                    release(held);
                held = 0;
                press(FIRE);
                continue;
            }
            int want = 0;
            if (((Boolean)get(Race.class, "airborne")).booleanValue()) {
                // Turned counts from the launch pitch: off a 25-degree ramp, left is held until
                // 335, so the nose lands level.
                if (spin && getInt(Race.class, "turned") < 360 - getInt(Race.class, "launchPitch"))
                    want = leftKey;
            } else if (steer) {
                int s = getInt(Race.class, "segment");
                int turn = Track.angles[s + 1] - Track.angles[s];
                if (turn == 0)
                    turn = Track.angles[s + 2] - Track.angles[s + 1];
                want = turn > 0 ? rightKey : turn < 0 ? leftKey : 0;
            }
            // Keys are pressed and let go only when the wanted key changes.
            if (want != held) {
                if (held != 0)
                    release(held);
                if (want != 0)
                    hold(want);
                held = want;
            }
            // A 1 ms sleep lets the game's thread run between the reads.
            Thread.sleep(1);
        }
        // No key is left held after the race.
        if (held != 0)
            release(held);
    }
}
