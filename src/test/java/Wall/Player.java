package Wall;

import Arcade.Emulator;

/**
 * Test helper: takes Wall from the shell's world list to its menus and plays it with the device's
 * keys, as a player does.
 */
final class Player
{
    static int state() throws Exception
    {
        return Emulator.getInt(GameScreen.class, "state");
    }

    static int screen() throws Exception
    {
        return Emulator.getInt(GameScreen.class, "currentScreen");
    }

    static Emulator.Condition at(final int state, final int screen)
    {
        return new Emulator.Condition() { public boolean holds() throws Exception {
            // The screen is only compared in state 1, the menus; other states pass -1 and ignore
            // it.
            return state() == state && (state != 1 || screen() == screen);
        } };
    }

    static Form form(int screen) throws Exception
    {
        return ((Form[])Emulator.get(GameScreen.class, "screens"))[screen];
    }

    /** Shell, world list, Wall's loader, splash and intro (a key ends it): the title menu. */
    static void enter() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.enterWorld(1);
        Emulator.waitFor(at(9, -1), 20000);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(at(1, 2), 5000);
    }

    /** Moves the selection of a Wall menu with key 8 until it is on the item. */
    static void select(int screen, int item) throws Exception
    {
        // The loop gives up after 20 presses, so a missing item fails instead of looping.
        for (int i = 0; i < 20 && form(screen).selected != item; i++)
            Emulator.press(Emulator.digit(8));
        if (form(screen).selected != item)
            throw new AssertionError("item " + item + " not reached on screen " + screen);
    }

    /** Title menu: Play, the trial's start screen, and the first-play hints question. */
    static void startLimited(boolean hints) throws Exception
    {
        select(2, 1);
        Emulator.press(Emulator.digit(5));
        Emulator.waitFor(at(8, -1), 5000);
        Emulator.press(Emulator.digit(5));
        // Screen 19 is the hints question: SOFT_LEFT turns hints on, SOFT_RIGHT leaves them off.
        Emulator.waitFor(at(1, 19), 5000);
        Emulator.press(hints ? Emulator.SOFT_LEFT : Emulator.SOFT_RIGHT);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() throws Exception {
            return state() == 3 && GameData.phase == 1 && GameData.ballHeld;
        } }, 10000);
    }

    /** Leaves only the given breakable block of the wall standing (the others broken by play). */
    static int leaveOneBlock() throws Exception
    {
        // Of layer 0's blocks, the first with a nonzero code whose stateOf is not 2 is kept. Later
        // ones like it are zeroed, and blocks in state 2 are left as they are. Returns -1 if none
        // is found.
        final int[] kept = { -1 };
        Emulator.onUi(new Runnable() { public void run() {
            for (int i = 0; i < GameData.layerInfo[0][1]; i++) {
                int code = GameData.blockData[i];
                if (code == 0 || GameData.stateOf(code) == 2)
                    continue;
                if (kept[0] < 0)
                    kept[0] = i;
                else
                    GameData.blockData[i] = 0;
            }
            GameData.selectLayer(0);
        } });
        return kept[0];
    }

    /** Puts the ball just below a block, flying straight up at it. */
    static void aimAt(final int index) throws Exception
    {
        Emulator.onUi(new Runnable() { public void run() {
            int code = GameData.blockData[index];
            GameData.ballHeld = false;
            // Ball coordinates are fixed point with 16 fraction bits. X is 4 pixels into the
            // block's cell.
            GameData.ballX = (GameData.xOf(code) * GameData.cellWidth + 4) << 16;
            // Y is one row below a block of type 1 or 2 and two rows below any other, plus 6
            // pixels.
            GameData.ballY = ((GameData.yOf(code) + (GameData.typeOf(code) == 1 || GameData.typeOf(code) == 2 ? 1 : 2))
                * GameData.cellHeight + 6) << 16;
            try {
                Emulator.set(GameData.class, "ballVX", new Integer(0));
                // -9830 / 65536 is about -0.15 per step, straight up.
                Emulator.set(GameData.class, "ballVY", new Integer(-9830));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } });
    }

    /** Calls a request of Wall's menus on the game's thread, as a menu item would. */
    static void request(final int id) throws Exception
    {
        Emulator.onUi(new Runnable() { public void run() {
            try {
                Emulator.call(GameScreen.class, "handleRequest", new Class[] { int.class }, new Object[] { new Integer(id) });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } });
    }

    /** Clears the wall in play: the last block standing is hit by the ball until it breaks. */
    static void clearWall() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameData.phase == 1 && GameData.ballHeld && GameData.layerInfo[0][1] > 0; } }, 10000);
        Emulator.press(Emulator.digit(2));
        breakLastBlock();
    }

    /** The ball in flight breaks the last block standing. */
    static void breakLastBlock() throws Exception
    {
        // The count at the start lets the loop stop once a new wall has been built.
        int wall = Emulator.getInt(GameData.class, "wallsBuilt");
        int kept = leaveOneBlock();
        // a strong block takes up to four hits
        for (int i = 0; i < 8 && GameData.blockData[kept] != 0 && !GameData.levelComplete && !GameData.gameOver
                && Emulator.getInt(GameData.class, "wallsBuilt") == wall; i++) {
            // Up to 8 aims 150 ms apart; the loop ends early once the block is gone, the wall is
            // complete or the game is over.
            aimAt(kept);
            Thread.sleep(150);
        }
    }

    /**
     * Launches the ball with one life left and lets it fall past the paddle. It is put just below
     * the paddle, falling: at the game's real pace a ball left to itself may bounce off the still
     * paddle for longer than a test waits.
     */
    static void loseLastBall() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() {
            return GameData.phase == 1 && GameData.ballHeld; } }, 10000);
        // Lives are set on the game's thread before the launch.
        Emulator.onUi(new Runnable() { public void run() { GameData.lives = 1; } });
        Emulator.press(Emulator.digit(2));
        // + binds tighter than <<, so this is (PADDLE_Y + 2) << 16, 2 pixels below the paddle.
        final int below = Emulator.getInt(GameData.class, "PADDLE_Y") + 2 << 16;
        Emulator.onUi(new Runnable() { public void run() {
            GameData.ballY = below;
            try {
                Emulator.set(GameData.class, "ballVY", new Integer(9830));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } });
    }

    static int itemType(Form form, int item) throws Exception
    {
        java.lang.reflect.Field types = Arcade.MenuPanel.class.getDeclaredField("itemType");
        types.setAccessible(true);
        return ((int[])types.get(form))[item];
    }

    /** Presses Continue through the results chain (rank bar, achievements, tiers) up to a screen. */
    static void continueTo(int screen) throws Exception
    {
        // Up to 12 presses of SOFT_LEFT, 200 ms apart, then up to 3 s more for the screen.
        for (int i = 0; i < 12 && !(state() == 1 && screen() == screen); i++) {
            Emulator.press(Emulator.SOFT_LEFT);
            Thread.sleep(200);
        }
        Emulator.waitFor(at(1, screen), 3000);
    }
}
