/*
 * Runs the arcade shell as a frame-driven state machine: it loads assets in stages, shows splash
 * and menu screens, and launches one of three game worlds as a Scene. The host calls setState for
 * lifecycle events, onKeyEvent for input, update every frame and paint to draw. Each update first
 * applies any queued state (enterState), then any queued menu screen (applyPendingScreen), then
 * runs the work for the current state. Long loads are spread over frames by the step counter
 * flags[1] in states 9, 10 and 11, one step per update call. Menu panels return action codes from
 * tick, which processActions maps to screens, states and settings; the settings are kept in the
 * "sa" and "gd" records.
 */
package Arcade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCArcade extends GameMidlet {

    /**
     * The single instance, stored by the constructor and returned by getArcade.
     */
    private static DCArcade arcade;
    /**
     * Index 0 is the menu shell and indices 1 to 3 are the worlds built by createSceneByType. The
     * length sizes worldPlays and worldUnlocked, and the world picker gets length minus one rows.
     */
    public static final String[] worldNames = { "Arcade", "Wall", "obmevan", "Tuxedo" };
    /**
     * 0 while the menu runs. It is set to the picked row plus one before a world is launched, and
     * reset to 0 when a world is torn down in state 12.
     */
    public static int currentWorld = 0;
    /**
     * Non-null only while a world is running; while it is set, frame timing and key events are
     * routed to it.
     */
    private static Scene currentScene = null;

    /*  live gameplay tracking  */
    private static int[] worldPlays;
    /**
     * Both arrays are allocated in setState(2). Entering state 3 counts a play and marks that
     * world unlocked; only entries from index 1 up are saved.
     */
    private static boolean[] worldUnlocked;

    /*  link outcome tracking  */
    private static int resultKind = -1;
    /**
     * Set by buildResultScreen. A resultKind of 1 makes the result dialog use world text 10 for
     * resultWorld; any other value uses the link-mode text.
     */
    private static int resultWorld = -1;
    /**
     * Decides whether result screen 14 is built at step 70 of state 10 and shown when that load
     * ends; when false, screen 2 is shown instead.
     */
    private static boolean linkEnabled = true;
    /**
     * Chooses between the two message sets in buildResultScreen, and with them whether a link can
     * be offered.
     */
    private static boolean linkRandom = false;
    /**
     * When true, leaving the result screen or the link dialog sets quitting instead of returning
     * to screen 2.
     */
    private static boolean linkSkip = false;

    /*  application state machine  */
    private static int nextState;
    /**
     * A nextState of -1 means nothing is queued; enterState copies nextState into state at the
     * start of the next update and runs its entry actions.
     */
    private static int state;
    private static MenuPanel[] screens;
    /**
     * screen indexes the panel shown in state 0. screenReturn records, for each screen, the screen
     * shown before it; the back action and the dialog use it.
     */
    private static int[] screenReturn;
    /**
     * The screen queued by gotoScreen, or -1 when none is queued; applyPendingScreen applies it
     * only while state is 0.
     */
    private static int pendingScreen;
    private static int screen;
    /**
     * Number of slots loadIntro gives the logos array.
     */
    private static final int logoCount = 2;

    /**
     * sprites is only ever cleared, in releaseScreens. previews holds one image per world picker
     * row, filled at steps 26 to 35 of state 10.
     */
    private static Image[][]  sprites = new Image[4][1];
    private static Image[][]  previews = new Image[10][1];
    private static Image[] logos;
    /**
     * A key press on a splash state sets bit 0x10; any nonzero value ends the splash before its
     * 3000 ms timeout.
     */
    private static int      inputFlag;
    /**
     * Milliseconds spent on the current splash state, reset on entering states 1, 2 and 14.
     */
    private static int      idleTimer;
    /**
     * Milliseconds since state 13 was entered. It drives the fade alpha in drawFade and hands over
     * to the world after 750 ms.
     */
    private static int      fadeTimer;
    /**
     * Grows only while screen 10 is shown. The blink text is drawn while blinkTimer % 500 is below
     * 250, so it is on for 250 ms and off for 250 ms.
     */
    private static int      blinkTimer;

    /*  general purpose counters / toggles  */
    private static int[] flags = new int[13];

    /**
     * Built from the first font in loadFonts. It stays null if that load throws, which is why
     * paint and drawTransition check it.
     */
    public static FontRenderer textFont;
    /**
     * Created in setState(2). shuffleTiles and buildResultScreen use it, so that setState call
     * must come before states 9, 10 or 11 are entered.
     */
    private static Random      random = null;

    /**
     * Edited on the settings screen (row 0, code 0x70) and stored in the "gd" record.
     */
    private static String  playerName = "";
    /**
     * True until the first result screen is built. It is saved in "gd", so after a restart that
     * reads that record the first-run message is not shown again.
     */
    private static boolean firstRun = true;
    /**
     * True when the result screen offers a link; it decides whether action 1 on screens 13 and 14
     * opens the dialog or leaves.
     */
    private static boolean randomLinkShown;

    /*  fade / transition bookkeeping  */
    private static Vector pendingTiles;
    private static Vector shownTiles;
    /**
     * One 32x32 ARGB block (1024 ints), allocated on entering state 13 and dropped on entering
     * state 3.
     */
    private static int[]  fadeBuffer = null;
    /**
     * Divisor for the cubic fade, level = t^3 / 490196: t = 250 ms gives 15,625,000 / 490196 = 31,
     * and t = 500 ms gives 125,000,000 / 490196 = 255, the cap.
     */
    private static int    fadeDivisor = 490196;

    /*  catalogue of more games  */
    private static String   dialogText = "";
    /**
     * catalogueLinks holds text 5 split and padded to 10 entries. catalogueRows holds the built
     * rows, catalogueCount the entries that will get a row, catalogueBuilt the rows made so far,
     * and catalogueIndex the text index behind each row.
     */
    private static String[] catalogueLinks = null;
    private static MenuPanel[] catalogueRows = null;
    private static int      catalogueCount;
    private static int      catalogueBuilt;
    private static int[]    catalogueIndex;

    /**
     * Drawn centred over the tile transition in states 10 and 11; it is set on entry and cleared
     * when the phase reaches step 100.
     */
    private static String overlayText = null;
    /**
     * Text drawn blinking over screen 10; it is read at step 25 of state 10.
     */
    private static String blinkText = null;
    /**
     * Set when the language is changed in settings. Leaving settings then rebuilds every screen
     * through a fade into state 10 instead of a plain return.
     */
    private static boolean langChanged = false;
    /**
     * Set by the back and home actions, so that applyPendingScreen scrolls the screen being left
     * back to its first item before switching.
     */
    private static boolean rewindOnLeave = false;

    // Per-entry ids: {image, label text, image, image, image, side image}; entries whose first id is -1 are skipped
    private static final int[][] catalogueIds = {
        {0x40009, 0x22,   0x50000, -1,     -1,     0x4000A},
        {0x60000, 0x23,   0x60002, -1,     -1,     0x60001},
        {0x70000, 0x24,   0x70002, -1,     -1,     0x70001},
        {0x70003, 0x25,   0x80001, -1,     -1,     0x80000},
        {0x90000, 0x26,   0xA0000, -1,     -1,     0x90001},
        {0xB0000, 0x27,   0xC0000, -1,     -1,     0xB0001},
        {-1,      0x28,   -1,      -1,     -1,     -1},
    {-1,     0x29,   -1,     -1,     -1,     -1},
        {-1,     -2,     -1,     -1,     -1,     -1},
        {-1,     -2,     -1,     -1,     -1,     -1}
    };

    /**
     * setState(0) sets wasPaused, and setState(1) turns it into justResumed. processActions
     * consumes justResumed on the next menu frame to restart the music.
     */
    private static boolean justResumed = false;
    private static boolean wasPaused = false;

    /**
     * Returns the title for a world index through getStringInLang, passing the index as second
     * argument; indices outside 0 to 3 give an empty string.
     */
    public static String getTitle(int index) {
        switch (index) {
            case 0: return ArcadeCanvas.getStringInLang(2, 0);
            case 1: return ArcadeCanvas.getStringInLang(0xBF, 1);
            case 2: return ArcadeCanvas.getStringInLang(2, 2);
            case 3: return ArcadeCanvas.getStringInLang(4, 3);
        }
        return "";
    }

    /**
     * Works like getTitle but for subtitles, except that index 0 also gives an empty string; the
     * world picker rows use it.
     */
    public static String getSubtitle(int index) {
        switch (index) {
            case 1: return ArcadeCanvas.getStringInLang(0x145, 1);
            case 2: return ArcadeCanvas.getStringInLang(0xC2, 2);
            case 3: return ArcadeCanvas.getStringInLang(0x6D, 3);
        }
        return "";
    }

    /**
     * Splits text textId on delim and picks one part. Text 5 is indexed directly by rawIdx. For
     * other texts, rawIdx -1 uses currentWorld, both 0 and 1 select parts[0], and higher values
     * shift down by one: for "a%%b%%c", world 2 gives "b" and rawIdx 3 gives "c". A text without
     * the delimiter returns itself for any index, and a missing text returns null.
     */
    public static String pickText(int textId, int rawIdx, String delim) {
        String[] parts = splitText(textId, delim);
        if (parts == null)
            return null;

        if (parts.length > 1) {
            if (textId != 5) {
                // -1 => current world (0 -> parts[0], else parts[world-1]); 0 => parts[0]; else parts[idx-1]
                if (rawIdx == -1) {
                    return (currentWorld == 0) ? parts[0] : parts[currentWorld - 1];
                }
                return (rawIdx == 0) ? parts[0] : parts[rawIdx - 1];
            }
            return parts[rawIdx];
        }
        return parts[0];
    }

    public static String getText(int textId, int rawIdx) {
        return pickText(textId, rawIdx, "%%");
    }

    /**
     * Splits by walking indexOf matches: "a%%b%%c" gives {"a","b","c"} and "a%%" gives {"a"}.
     * Splitting stops at the first empty segment, so "a%%%%b" also gives {"a"}. A text without the
     * delimiter comes back as a one-element array, and a missing text gives null.
     */
    public static String[] splitText(int id, String delim) {
        String full = ArcadeCanvas.getString(id);
        Vector segs = new Vector(16);
        if (full == null)
            return null;

        int from = 0;
        int pos = full.indexOf(delim);

        if (pos != -1) {
            int sLen = delim.length();
            boolean stop = false;

            while (!stop) {
                segs.addElement(full.substring(from, pos));
                from = pos + sLen;
                int next = full.indexOf(delim, from);
                // When no further delimiter exists, the end of the string closes the last segment.
                pos = (next == -1) ? full.length() : next;
                if (from >= pos)
                    stop = true;
            }

            String[] arr = new String[segs.size()];
            for (int i = 0; i < arr.length; i++)
                arr[i] = (String) segs.elementAt(i);
            return arr;
        }
        return new String[] { full };
    }

    /**
     * The current world's part of a %%-separated text.
     */
    public static String getStringResource(int id) {
        return pickText(id, -1, "%%");
    }

    /**
     * World 0 and unknown types give null. enterState(3) calls onAppEvent on the result straight
     * away, so state 3 must only be entered with currentWorld between 1 and 3.
     */
    private static Scene createSceneByType(int type) {
        switch (type) {
            case 1: return new Wall.GameScreen();
            case 2: return new obmevan.LevelScreen();
            case 3: return new Tuxedo.TuxedoScene();
        }
        return null;
    }

    /**
     * Stores the instance so static code can reach it through getArcade.
     */
    public DCArcade() {
        arcade = this;
    }

    public static DCArcade getArcade() {
        return arcade;
    }

    /**
     * Picks the menu handler class for the current world; the menu builders cast the result to
     * MenuPanel.
     */
    public final Marker createHandler() {
        switch (currentWorld) {
            case 0: return new MenuPanel();
            case 1: return new Wall.Form();
            case 2: return new obmevan.LoopMenu();
            case 3: return new Tuxedo.TuxedoMenu();
        }
        return null;
    }

    /**
     * Routes a key by state: to the shown menu panel in state 0, to the current scene in state 3,
     * and to the skip flag on splash states 1, 2 and 14. Keys in any other state are dropped.
     */
    public final void onKeyEvent(int key, int type) {
        switch (state) {
            case 0:
                // A key while the menu is paused (flags[0] is 0) marks the music as stopped, so
                // the next screen change can start it again.
                if (flags[0] == 0)
                    flags[0] = 1;
                screens[screen].handleKey(key, type);
                break;
            case 1:
            case 2:
            case 14:
                // any key press skips the splash screens
                if (type == 0)
                    inputFlag |= 0x10;
                break;
            case 3:
                currentScene.onKeyEvent(key, type);
                break;
        }
    }

    /**
     * Entry point for host lifecycle events: 2 sets up session data and queues loading state 9, 0
     * pauses and 1 resumes. A running world receives every event first through onAppEvent.
     */
    public final void setState(int s) {
        if (currentWorld != 0 && currentScene != null) {
            currentScene.onAppEvent(s);
        }

        switch (s) {
            case 2: {
                random = new Random();
                worldPlays = new int[worldNames.length];
                worldUnlocked = new boolean[worldNames.length];
                for (int i = 0; i < worldUnlocked.length; i++)
                    worldUnlocked[i] = false;
                flags[9] = 0;
                flags[10] = -1;
                flags[11] = -1;
                // Link-mode text 14 of the current world: "none" turns the result screen off, null
                // or "nolink" keep it without random messages, and anything else enables random
                // messages. While linkEnabled is already true the text is not consulted.
                String linkMode = getStringResource(0xE);
                if (linkEnabled) {
                    linkEnabled = true;
                    linkRandom = false;
                } else if (linkMode == null) {
                    linkEnabled = true;
                    linkRandom = false;
                } else if (linkMode.equals("none")) {
                    linkEnabled = false;
                    linkRandom = false;
                } else if (linkMode.equals("nolink")) {
                    linkEnabled = true;
                    linkRandom = false;
                } else {
                    linkEnabled = true;
                    linkRandom = true;
                }
                setNextState(9);
            }
            break;

            case 0:
                // Pausing stops menu scrolling only while the menu shell is active.
                if (currentWorld == 0 && screens != null && screens[screen] != null) {
                    screens[screen].stopScroll();
                }
                wasPaused = true;
                flags[0] = 0;
                break;

            case 1:
                // A resume counts only after a pause was seen, so a resume on its own does not
                // restart music.
                if (wasPaused) {
                    wasPaused = false;
                    justResumed = true;
                }
                break;
        }
    }

    /**
     * On the next update, state 12 tears down the running world and rebuilds the menus through
     * state 10.
     */
    public static void requestRestart() {
        setNextState(12);
    }

    /**
     * Draws the loading transition for states 10 and 11: a black screen, one tile revealed every
     * 10 steps with the next tile fading in, and overlayText in the middle.
     */
    private void drawTransition(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        g.setColor(0);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);

        int[] shades = {0, 110, 236};

        // After step 90 the whole screen fades toward (0, 110, 236) in ninths of step % 10: step
        // 95 gives (0, 61, 131), and from step 100 on the full colour is used.
        if (flags[1] > 90) {
            int[] tmp;
            if (flags[1] >= 100) {
                tmp = shades;
            } else {
                tmp = new int[] {
                    flags[1] % 10 * shades[0] / 9,
                    flags[1] % 10 * shades[1] / 9,
                    flags[1] % 10 * shades[2] / 9
                };
            }
            g.setColor(tmp[0], tmp[1], tmp[2]);
            g.fillRect(0, 0, w, h);
        }

        // This runs before drawing, so at steps 0, 10, ... 80 a new tile appears at full colour
        // while the next head starts at level 0; all nine tiles are shown by step 80.
        if (flags[1] % 10 == 0 && pendingTiles.size() != 0) {
            shownTiles.addElement(pendingTiles.firstElement());
            pendingTiles.removeElementAt(0);
        }

        for (int i = 0; i < shownTiles.size(); i++) {
            drawCell(g, ((Integer) shownTiles.elementAt(i)).intValue(), shades);
        }

        if (pendingTiles.size() != 0) {
            int cell = ((Integer) pendingTiles.firstElement()).intValue();
            int[] fade = {
                flags[1] % 10 * shades[0] / 9,
                flags[1] % 10 * shades[1] / 9,
                flags[1] % 10 * shades[2] / 9
            };
            drawCell(g, cell, fade);
        }

        if (textFont != null && overlayText != null) {
            g.setColor(0xFFFFFF);
            textFont.drawString(g, overlayText,
                (w - textFont.stringWidth(overlayText)) / 2,
                (h - textFont.getHeight()) / 2, 20);
        }
    }

    /**
     * The bar fill is (w - 24) * flags[1] / 100: on a 176 px screen, step 50 fills 76 px and step
     * 100 fills 152 px.
     */
    private static void drawProgressBar(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        g.drawRect(10, h / 2, w - 20, 6);
        g.setColor(0);
        g.fillRect(12, h / 2 + 2, (w - 20 - 4) * flags[1] / 100, 3);
    }

    /**
     * Fills one cell (id 0-8, row by row) of a 3x3 screen grid with the given colour, leaving a 2px margin.
     */
    private static void drawCell(Graphics g, int cell, int[] rgb) {
        // Ids outside 0 to 8 fall through with x and y at 0, so cell 0 is drawn.
        int x = 0;
        int y = 0;
        switch (cell) {
            case 0:
                x = 0;
                y = 0;
                break;
            case 1:
                x = ArcadeCanvas.getScreenWidth() / 3;
                y = 0;
                break;
            case 2:
                x = ArcadeCanvas.getScreenWidth() / 3 * 2;
                y = 0;
                break;
            case 3:
                x = 0;
                y = ArcadeCanvas.getScreenHeight() / 3;
                break;
            case 4:
                x = ArcadeCanvas.getScreenWidth() / 3;
                y = ArcadeCanvas.getScreenHeight() / 3;
                break;
            case 5:
                x = ArcadeCanvas.getScreenWidth() / 3 * 2;
                y = ArcadeCanvas.getScreenHeight() / 3;
                break;
            case 6:
                x = 0;
                y = ArcadeCanvas.getScreenHeight() / 3 * 2;
                break;
            case 7:
                x = ArcadeCanvas.getScreenWidth() / 3;
                y = ArcadeCanvas.getScreenHeight() / 3 * 2;
                break;
            case 8:
                x = ArcadeCanvas.getScreenWidth() / 3 * 2;
                y = ArcadeCanvas.getScreenHeight() / 3 * 2;
                break;
            default:
                break;
        }
        g.setColor(rgb[0], rgb[1], rgb[2]);
        // Cells use integer thirds: a 176 px width gives 58 px per column, so cell 2 starts at x =
        // 116 and is filled 54 px wide.
        g.fillRect(x + 2, y + 2, ArcadeCanvas.getScreenWidth() / 3 - 4, ArcadeCanvas.getScreenHeight() / 3 - 4);
    }

    /**
     * Builds what the first menus need at step 90 of state 9. That is the fonts, and screen 16,
     * which holds only the background drawn behind the title image. It also builds language picker
     * screen 0 when several languages exist, and screen 1, an image plus text whose answer
     * processActions uses to switch sound on or off.
     */
    private static final void buildMainMenu() {
        loadFonts();
        screens = new MenuPanel[17];
        screenReturn = new int[17];
        screens[16] = new MenuPanel();
        screens[16].background = ArcadeCanvas.getImage(0x40000);
        // Screen 0 lists the language names, and every row carries code 100 (0x64), which applies
        // the picked language.
        if (ArcadeCanvas.getLangTable().length > 1) {
            String[][] lang = ArcadeCanvas.getLangTable();
            screens[0] = new MenuPanel();
            screens[0].setup(0, lang.length, 3);
            screens[0].setActionKey(0, 0);
            for (int i = 0; i < lang.length; i++) {
                screens[0].setItem(i, 0, lang[i][0], null, 100);
            }
            screens[0].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        }
        screens[1] = (MenuPanel) GameMidlet.getInstance().createHandler();
        screens[1].setup(1, 2, 3);
        screens[1].setActionKey(2, 0);
        screens[1].setActionKey(7, 1);
        screens[1].setItem(0, 1, null, new Image[] { ArcadeCanvas.getImage(0x40008) }, -1);
        screens[1].setItemAlign(0, 1, -1);
        screens[1].setItem(1, 1, ArcadeCanvas.readString(0x59), null, -1);
        screens[1].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Builds three bitmap fonts from image and stream pairs but keeps only the first, in textFont.
     * An exception stops the remaining loads, so textFont is left unset only when the first load
     * failed.
     */
    private static void loadFonts()
    {
        Font f0 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font f1 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        try {
            Image img;
            img = ArcadeCanvas.getImage(0xC0003);
            textFont = new FontRenderer(img,ArcadeCanvas.openStream(0xC0004),f0,0x00FFFFFF,0x00FF);
            img = ArcadeCanvas.getImage(0xD0000);
            new FontRenderer(img,ArcadeCanvas.openStream(0xD0001),f0,0x00FFFFFF,0x00FF);
            img = ArcadeCanvas.getImage(0xC0001);
            new FontRenderer(img,ArcadeCanvas.openStream(0xC0002),f1,0x00FFFFFF,0x00FF);
        }catch (Exception ex){
            return;
        }
    }

    /*  engine event routing  */
    public final void resetFrameTimes()        {
        // Frame timing follows the running scene when there is one, and the midlet's own timer
        // otherwise; the Base variants below always use the midlet's timer.
        if (currentScene != null)
            currentScene.resetFrameTimes();
        else
            super.resetFrameTimes();
    }

    public final void pollBaseFrameTime()      { super.measureFrameTime(); }
    public final int  getFrameTime()      {
        return currentScene != null ? Scene.getFrameTime() : super.measureFrameTime();
    }
    public final int  getBaseFrameTime()      { return super.measureFrameTime(); }
    /**
     * The splash timers, the state 13 fade and the menu ticks in update read previousSample,
     * through GameMidlet.getInstance(), as elapsed milliseconds.
     */
    public final int  previousSample()      {
        return currentScene != null ? Scene.getLastFrameTime() : super.previousSample();
    }
    public final int  getBasePreviousSample()      { return super.previousSample(); }
    public final void resetBaseFrameTimes()      { super.resetFrameTimes(); }

    /**
     * Entries named "none", or whose first image id is -1, add no button. catalogueBuilt counts only
     * the buttons actually created and must stay below catalogueCount.
     */
    public static void buildCatalogueEntry(int i)
    {
        if (catalogueLinks != null && catalogueLinks[i] != null && !catalogueLinks[i].equals("none"))
        {
            if (catalogueIds[i][0] == -1)
                return;

            // The four strip images come from columns 0, 2, 3 and 4 of catalogueIds and the side
            // image from column 5; column 1 is the text id of the row's own label.
            Image images[] =
                {
                ArcadeCanvas.getImage(catalogueIds[i][0]), ArcadeCanvas.getImage(catalogueIds[i][2]),
                    ArcadeCanvas.getImage(catalogueIds[i][3]), ArcadeCanvas.getImage(catalogueIds[i][4])
                };
            Image lockImg[] =
                {
                ArcadeCanvas.getImage(catalogueIds[i][5])
                };
            // Each row is a one-line panel holding the image strip, label 0x21, the side image and
            // the entry text. Its action keys 24 (0x18) and 13 (0x0D) are the codes that screen 11
            // handles as open link and return home.
            catalogueRows[catalogueBuilt] = new MenuPanel();
            catalogueRows[catalogueBuilt].setup(1, 4, 0);
            catalogueRows[catalogueBuilt].setStyle(6);
            catalogueRows[catalogueBuilt].setItem(0, 9, "", images, -1);
            catalogueRows[catalogueBuilt].setItem(1, 1, ArcadeCanvas.readString(0x21), null, -1);
            catalogueRows[catalogueBuilt].setItem(2, 1, "", lockImg, -1);
            catalogueRows[catalogueBuilt].setItem(3, 1, ArcadeCanvas.readString(catalogueIds[i][1]), null, -1);
            catalogueRows[catalogueBuilt].setActionKey(24, 0);
            catalogueRows[catalogueBuilt].setActionKey(13, 1);
            catalogueBuilt++;
        }
    }

    /**
     * Advances the staged loads of states 9, 10 and 11 by one step per frame. Each step value does
     * one piece of work, and step 100 ends the phase with a screen change.
     */
    private static void updateSequence()
    {
        switch (state)
        {
        case 9:
            if (flags[1] == 100)
            {
                // The language picker is shown only when several languages exist and flags[2] was
                // not set by a saved "sa" record or by text 7.
                if (ArcadeCanvas.getLangTable().length > 1 && flags[2] == 0)
                    gotoScreen(0);
                else
                    gotoScreen(1);
                return;
            }
            // State 9 schedule: steps 11 to 49 call loadIntro (only steps 25 and 45 load images),
            // step 50 reads settings and assets, and step 90 builds the first menus.
            if (flags[1] == 90)
                buildMainMenu();
            else if (flags[1] == 50)
            {
                loadSettings();
                loadAssets();
            }
            else if (flags[1] > 10 && flags[1] < 50)
                loadIntro();
            break;

        case 10:
            if (flags[1] == 100)
            {
                overlayText = null;
                if (linkEnabled)
                    gotoScreen(14);
                else
                    gotoScreen(2);
                return;
            }
            // clearSlots runs on every step of state 10, so logo 0 and screen 16 are dropped as
            // soon as the rebuild starts.
            clearSlots();
            buildScreens();
            break;

        // Rebuilds only the catalogue screen, then lands on screen 11 through the flags[10]
        // redirect.
        case 11:
            if (flags[1] == 100)
            {
                overlayText = null;
                flags[10] = 2;
                setNextState(0);
                gotoScreen(11);
                return;
            }
            updateCatalogue();
            break;

        default:
            return;
        }
        // Only unfinished steps reach this line, so a phase starting at 0 lasts 101 update calls
        // whatever the frame time.
        flags[1]++;
    }

    /**
     * One frame runs the queued state first, then the queued screen, then the per-state work, so a
     * change requested during this frame takes effect on the next one.
     */
    public final void update(int dt)
    {
        enterState();
        applyPendingScreen();
        switch (state)
        {
        case 0:
            // The blink timer runs only while the world picker (screen 10) is shown.
            if (screen == 0xA)
                blinkTimer += GameMidlet.getInstance().previousSample();
            processActions();
            break;

        // Splash chain: state 1 moves to 2 and state 2 moves to the rebuild state 10, each after
        // 3000 ms or a key press; state 14 leads to state 1.
        case 1:
            idleTimer += GameMidlet.getInstance().previousSample();
            if (idleTimer < 3000 && inputFlag == 0)
                break;
            setNextState(2);
            inputFlag = 0;
            break;

        case 2:
            idleTimer += GameMidlet.getInstance().previousSample();
            if (idleTimer < 3000 && inputFlag == 0)
                break;
            setNextState(10);
            inputFlag = 0;
            break;

        case 3:
            currentScene.tick(dt);
            break;

        case 7:
            onFadeComplete();
            break;

        case 9:
        case 10:
        case 11:
            updateSequence();
            break;

        // State 13 shows the cubic fade over the current menu for 750 ms, then fades into state 3,
        // which creates the world.
        case 13:
            fadeTimer += GameMidlet.getInstance().previousSample();
            if (fadeTimer > 750) {
                requestFade(3, -1);
                fadeTimer = 0;
            }
            break;

        // Leaves a world: it resets and drops the scene, returns to world 0, clears the cache,
        // enables record writes and fades into the full menu rebuild.
        case 12:
            currentScene.resetState();
            currentScene = null;
            currentWorld = 0;
            ArcadeCanvas.clearCache();
            System.gc();
            flags[0] = 1;
            ArcadeCanvas.setWritesEnabled(true);
            requestFade(10, -1);
            break;

        case 14:
            idleTimer += GameMidlet.getInstance().previousSample();
            if (idleTimer < 3000 && inputFlag == 0)
                break;
            setNextState(1);
            inputFlag = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Queues a state for the next update; a later call in the same frame replaces it.
     */
    private static final void setNextState(int id)
    {
        nextState = id;
    }

    /**
     * Queues a menu screen together with the state 0 that shows it; the switch itself happens in
     * applyPendingScreen.
     */
    private static final void gotoScreen(int id)
    {
        nextState = 0;
        pendingScreen = id;
    }

    /**
     * Drops logo 0 and screen 16, which only the splash and title states draw.
     */
    private static void clearSlots()
    {
        logos[0] = null;
        screens[16] = null;
    }

    /**
     * Carries out a queued screen switch in state 0: it follows redirects, records where back
     * should lead, restores the picker row, and starts or stops the music.
     */
    private static final void applyPendingScreen()
    {
        if (pendingScreen != -1 && state == 0)
        {
            if (rewindOnLeave)
            {
                screens[screen].scrollToItem(0);
                rewindOnLeave = false;
            }

            // After a full rebuild, flags[10] replaces the result or main screen as the landing
            // screen. For example, flags[10] = 2 after code 0x0D on screen 11 lands on screen 2.
            // In the redirect branches, screenReturn is recorded under the queued screen.
            if ((pendingScreen == 14 || pendingScreen == 2 && !linkEnabled) && flags[10] != -1)
            {
                screenReturn[pendingScreen] = screen;
                screen = flags[10];
                flags[10] = -1;
            }
            else if (screen == 15)
            {
                // Leaving the link dialog (screen 15) stops the music and goes straight to the
                // target, with no redirect.
                flags[0] = 1;
                ArcadeCanvas.stopMusicPlayer();
                screen = pendingScreen;
            }
            else if (screen == 14 && flags[11] != -1)
            {
                // Leaving the result screen while flags[11] is set goes to flags[11] instead.
                // After a world launched from the picker, flags[11] is 10, so the player comes
                // back to the picker.
                screenReturn[pendingScreen] = screen;
                screen = flags[11];
                flags[11] = -1;
            }
            else
            {
                screenReturn[pendingScreen] = screen;
                screen = pendingScreen;
            }

            // Restores the picker row that code 0x66 saved before the world was launched.
            if (screen == 10 && flags[12] != 0)
            {
                screens[screen].scrollToItem(flags[12]);
                flags[12] = 0;
            }

            screens[screen].resetScroll();
            pendingScreen = -1;

            // Screens 0 and 1 leave the music alone, screens 4 and 15 stop it, and any other
            // screen starts the chosen track when the music is stopped.
            if (screen == 0)
                flags[8] = screens[screen].selected;
            else if (screen != 1 && screen != 0)
            {
                if (screen == 4 || screen == 15)
                {
                    ArcadeCanvas.stopMusicPlayer();
                    flags[0] = 1;
                }
                else if (flags[0] == 1)
                {
                    ArcadeCanvas.playMusic(getMusicId(), -1);
                    flags[0] = 2;
                }
            }
        }
    }

    /**
     * Applies the queued state with its entry actions; -1 means nothing is queued, and the method
     * returns before state changes.
     */
    private static final void enterState()
    {
        switch (nextState)
        {
        case -1:
            return;

        // Splash states start with a zero timer, no pending key and fresh frame times.
        case 1:
        case 2:
        case 14:
            idleTimer = 0;
            inputFlag = 0;
            GameMidlet.getInstance().resetFrameTimes();
            ArcadeCanvas.clearSoftKeys();
            break;

        case 9:
            shuffleTiles();
            break;

        // States 10 and 11 restart the step counter and reshuffle the tiles. State 11 also
        // releases every menu screen, so after it only the catalogue exists.
        case 10:
            overlayText = ArcadeCanvas.readString(0x1D);
            shuffleTiles();
            flags[1] = 0;
            ArcadeCanvas.clearSoftKeys();
            break;

        case 11:
            overlayText = ArcadeCanvas.readString(0x1D);
            shuffleTiles();
            releaseScreens();
            flags[1] = 0;
            ArcadeCanvas.clearSoftKeys();
            break;

        case 12:
            ArcadeCanvas.stopMusicPlayer();
            ArcadeCanvas.clearSoftKeys();
            break;

        case 13:
            ArcadeCanvas.stopMusicPlayer();
            ArcadeCanvas.clearSoftKeys();
            fadeBuffer = new int[1024];
            fadeTimer = 0;
            break;

         // Before a world starts, all menus and cached resources are released. The scene is then
         // created for currentWorld and sent event 2, and the world's play count and unlocked flag
         // are updated.
         case 3:
             ArcadeCanvas.clearSoftKeys();
             releaseScreens();
             ArcadeCanvas.clearCache();
             currentScene = createSceneByType(currentWorld);
             currentScene.onAppEvent(2);
             worldPlays[currentWorld]++;
             worldUnlocked[currentWorld] = true;
             fadeBuffer = null;
             ArcadeCanvas.stopMusicPlayer();
             break;
        }
        state = nextState;
        nextState = -1;
    }

    /**
     * Fills the list with cells 0 to 8, then makes 20 random remove-and-insert moves;
     * Math.abs(nextInt() % 9) keeps both indices within 0 to 8.
     */
    private static void shuffleTiles()
    {
        pendingTiles = new Vector(9);
        shownTiles = new Vector(9);

        for (int i = 0; i < pendingTiles.capacity(); i++)
            pendingTiles.addElement(new Integer(i));

        for (int i = 0; i < 20; i++)
        {
            int from = Math.abs(random.nextInt() % 9);
            Object obj = pendingTiles.elementAt(from);
            pendingTiles.removeElementAt(from);
            pendingTiles.insertElementAt(obj, Math.abs(random.nextInt() % 9));
        }
    }

    /**
     * Ticks the shown panel and handles what it returns. With action[0] 1, action[1] is a code
     * given to setItem or setItemWithTitle; with action[0] 0, it is a code given to setActionKey.
     * For code 0x66, action[2] holds the picked row.
     */
    private static final void processActions()
    {
        int[] action = screens[screen].tick(GameMidlet.getInstance().previousSample());
        // On the language picker the soft-key label follows the highlighted row, and it is updated
        // only when the row changes.
        if (screen == 0)
        {
            int sel = screens[0].selected;
            if (sel != flags[8])
            {
                ArcadeCanvas.setLabel(0, ArcadeCanvas.getLangTable()[sel][1]);
                flags[8] = sel;
            }
        }

        // Music is restarted once after a resume (justResumed) when a screen other than 0, 1 or
        // 15 is showing. The flag is cleared every frame whether or not the music is played.
        if (flags[0] == 0 || flags[0] == 1)
        {
            if (justResumed && screen != 1 && screen != 0 && screen != 15)
            {
                ArcadeCanvas.playMusic(getMusicId(), -1);
                flags[0] = 2;
            }
        }
        justResumed = false;

        if (action == null)
            return;

        if (action[0] == 1)
        {
            int code = action[1];

            // Item codes 1 to 16 open the screen with that index: code 5 on screen 12 opens
            // settings, and 0x0A on screen 2 opens the world picker.
            if (code > 0 && code < 0x11)
                gotoScreen(code);

            if (code == 0x6D)
                setNextState(1);
            // The music toggle stores the option index itself as the music state, then plays track
            // 0xD0009.
            if (code == 0x6A)
            {
                ArcadeCanvas.setMusicState(screens[screen].getOptionIndex(3));
                ArcadeCanvas.playMusic(0xD0009, 1);
                flags[0] = 1;
                flags[3] = 1;
            }
            if (code == 0x6E)
            {
                ArcadeCanvas.setVibrateEnabled(screens[screen].getOptionIndex(5) == 1);
                flags[3] = 1;
            }
            if (ArcadeCanvas.getLangTable().length > 1)
            {
                // Code 0x64 comes from the start-up language picker and rebuilds the first menus
                // in the new language. Code 0x65 comes from settings and rebuilds only that
                // screen, keeping it scrolled to the language row.
                if (code == 0x64)
                {
                    ArcadeCanvas.setLang(screens[0].selected);
                    loadAssets();
                    buildMainMenu();
                    buildScreens();
                    gotoScreen(1);
                }
                if (code == 0x65)
                {
                    ArcadeCanvas.setLang(screens[5].getOptionIndex(2));
                    ArcadeCanvas.setLabel(0, ArcadeCanvas.readString(0x5B));
                    ArcadeCanvas.setLabel(5, ArcadeCanvas.readString(0x5D));
                    loadAssets();
                    buildSettingsScreen();
                    screens[5].scrollToItem(2);
                    flags[3] = 1;
                    langChanged = true;
                }
            }
            // Launching a world remembers the picker as the return screen along with its row, sets
            // the world (row 0 is world 1), and fades out through state 13.
            if (code == 0x66)
            {
                // action[2] is the picked entry; world ids start at 1
                int localIndex = action[2];
                flags[11] = 10;
                flags[12] = screens[screen].selected;
                currentWorld = localIndex + 1;
                setNextState(13);
            }
            // Goes to the world directly, or through a fade that first saves settings when
            // something changed.
            if (code == 0x6C)
            {
                if (flags[3] == 1)
                    requestFade(3, -1);
                else
                    setNextState(3);
            }
            // Rebuilds the catalogue through the staged state 11.
            if (code == 0x71)
            {
                setNextState(11);
            }
            if (code == 0x70)
            {
                playerName = screens[5].getText(0);
                flags[3] = 1;
            }
            if (code == 0x72)
            {
                flags[9] = screens[5].getOptionIndex(1);
                flags[3] = 1;
                ArcadeCanvas.playMusic(getMusicId(), -1);
                flags[0] = 2;
            }
        }

        if (action[0] == 0)
        {
            int code = action[1];

            // Back action: leaving settings or screen 4 with unsaved changes fades so the settings
            // are saved. After a language change it instead rebuilds everything and returns
            // through flags[10].
            if (code == 0x05)
            {
                if ((screen == 4 || screen == 5) && flags[3] == 1)
                {
                    if (langChanged)
                    {
                        flags[10] = screenReturn[screen];
                        requestFade(10, -1);
                    }
                    else
                    {
                        requestFade(0, screenReturn[screen]);
                    }
                }
                else
                    gotoScreen(screenReturn[screen]);
                rewindOnLeave = true;
            }

            // Home action to screen 2, with a saving fade when settings changed.
            if (code == 0x0D)
            {
                if (flags[3] == 1)
                    requestFade(0, 2);
                else
                {
                    rewindOnLeave = true;
                    gotoScreen(2);
                }
            }

            switch (screen)
            {
            // Answer on screen 1: code 2 switches music and effects on (to 3 where they were 0),
            // and any other code switches both off. A change fades into state 1 so it gets saved;
            // otherwise state 1 is queued directly.
            case 1:
                if (code == 2)
                {
                    flags[0] = 1;
                    if (ArcadeCanvas.getMusicState() == 0 || ArcadeCanvas.getSfxState() == 0)
                    {
                        if (ArcadeCanvas.getMusicState() == 0)
                            ArcadeCanvas.setMusicState(3);
                        if (ArcadeCanvas.getSfxState() == 0)
                            ArcadeCanvas.setSfxState(3);
                        requestFade(1, -1);
                    }
                    else
                        setNextState(1);
                }
                else if (ArcadeCanvas.getMusicState() != 0 || ArcadeCanvas.getSfxState() != 0)
                {
                    ArcadeCanvas.setMusicState(0);
                    ArcadeCanvas.setSfxState(0);
                    requestFade(1, -1);
                }
                else
                    setNextState(1);
                break;

            case 2:
                if (code == 6)
                    gotoScreen(3);
                break;

            // Screen 3: code 2 quits, and any other action returns to screen 2.
            case 3:
                if (code == 2)
                    GameMidlet.getInstance().quitting = true;
                else
                    gotoScreen(2);
                break;

            case 9:
                if (code == 1)
                    gotoScreen(5);
                break;

            case 11:
                if (code == 0x18)
                {
                    dialogText = getLinkFor(0xB);
                    buildDialog();
                    gotoScreen(0xF);
                }
                else if (code == 0x0D)
                {
                    // The generic 0x0D handling above already queued screen 2. This replaces the
                    // queued state with the full rebuild 10, because state 11 left only the
                    // catalogue; flags[10] then lands on screen 2.
                    flags[10] = 2;
                    setNextState(10);
                }
                break;

            case 13:
            case 14:
                // With a link offered, action 0x18 or 1 opens the link dialog; without one, 1,
                // 0x0E, 6 or 7 leave. flags[11] is cleared so the switch into the dialog is not
                // redirected.
                if (code == 0x18 || code == 1 && randomLinkShown)
                {
                    if (resultKind == 1)
                        dialogText = getText(10, resultWorld);
                    else
                        dialogText = getLinkFor(0xE);
                    buildDialog();
                    flags[11] = -1;
                    gotoScreen(0xF);
                }
                else if (code == 0xE || code == 1 && !randomLinkShown || code == 6 || code == 7)
                {
                    if (linkSkip)
                        GameMidlet.getInstance().quitting = true;
                    else
                        gotoScreen(2);
                }
                break;

            // Link dialog: 2 opens dialogText and returns, 7 returns (or quits with linkSkip), 1
            // returns, and 0x18 and 0x0D act as they do on the catalogue.
            case 15:
                if (code == 2)
                {
                    openUrl(dialogText);
                    gotoScreen(screenReturn[screen]);
                }
                else if (code == 7)
                {
                    if (linkSkip)
                        GameMidlet.getInstance().quitting = true;
                    else
                        gotoScreen(screenReturn[screen]);
                }
                else if (code == 1)
                    gotoScreen(screenReturn[screen]);
                else if (code == 0x18)
                {
                    dialogText = getLinkFor(0xB);
                    buildDialog();
                    gotoScreen(0xF);
                }
                else if (code == 0x0D)
                {
                    flags[10] = 2;
                    setNextState(10);
                }
                break;
            }
        }
    }

    /**
     * Returns the link for a dialog opened from screen 11 (the highlighted catalogue entry) or
     * screen 14 (the link-mode text). Other screens give null, which buildDialog treats as no
     * link.
     */
    private static String getLinkFor(int screenId)
    {
        String str = null;
        switch (screenId)
        {
        case 11:
            // Text 5 is indexed directly (see pickText), so the compacted menu row is mapped back
            // through catalogueIndex.
            str = pickText(5, catalogueIndex[screens[11].selected], "!.!");
            break;

        case 14:
            str = getStringResource(0xE);
            break;
        }
        return str;
    }

    /**
     * Maps music choice 0 to 4 from settings to a track id; any other value gives -1.
     */
    private static int getMusicId()
    {
        switch (flags[9])
        {
        case 0: return 0xE0000;
        case 1: return 0xE0001;
        case 2: return 0xE0002;
        case 3: return 0xE0003;
        case 4: return 0xE0004;
        default: return -1;
        }
    }

    /**
     * Queues state 7 with its target, where flags[4] is a state and flags[5] a screen. For
     * example, (3, -1) ends in state 3 and (0, 2) ends on screen 2.
     */
    private static final void requestFade(int nextFade, int nextScreen)
    {
        flags[4] = nextFade;
        flags[5] = nextScreen;
        flags[1] = 0;
        setNextState(7);
    }

    /**
     * Takes two frames: the first only moves the step off 0, and the second switches to the target
     * and saves settings. paint draws nothing in state 7.
     */
    private static final void onFadeComplete()
    {
        if (flags[1] == 0)
        {
            flags[1] = 50;
            return;
        }

        if (flags[5] != -1 || flags[4] == 0)
            gotoScreen(flags[5]);
        else
            setNextState(flags[4]);

        saveSettings();
    }

    /**
     * Writes two records. "sa" holds the music state, vibration as 0 or 1, and the language only
     * when several exist. "gd" holds the plays and unlocked flags for worlds 1 upward, then
     * firstRun, playerName and flags[9]. Write errors are swallowed and whatever was written is
     * still stored; writes are enabled only around each record.
     */
    private static final void saveSettings()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try
        {
            data.writeInt(ArcadeCanvas.getMusicState());
            data.writeInt(ArcadeCanvas.isVibrating() ? 1 : 0);
            if (ArcadeCanvas.getLangTable().length > 1)
                data.writeInt(ArcadeCanvas.getLang());
        }
        catch (Exception exception)
        {
        }
        ArcadeCanvas.setWritesEnabled(true);
        ArcadeCanvas.writeRecord("sa", out.toByteArray());
        ArcadeCanvas.setWritesEnabled(false);

        out = new ByteArrayOutputStream();
        data = new DataOutputStream(out);
        try
        {
            for (int i = 1; i < worldPlays.length; i++)
                data.writeInt(worldPlays[i]);

            for (int i = 1; i < worldUnlocked.length; i++)
                data.writeBoolean(worldUnlocked[i]);

            data.writeBoolean(firstRun);
            data.writeUTF(playerName);
            data.writeInt(flags[9]);
        }
        catch (Exception exception)
        {
        }
        ArcadeCanvas.setWritesEnabled(true);
        ArcadeCanvas.writeRecord("gd", out.toByteArray());
        ArcadeCanvas.setWritesEnabled(false);

        // Clearing this flag stops later back and home actions from fading only to save.
        flags[3] = 0;
    }

    /**
     * Sets defaults first (music and effects 3, vibration on), then overrides them from "sa" and
     * fills world data from "gd". worldPlays must already exist, so setState(2) must have run. A
     * read error keeps the values read so far. The effects state is not stored and always starts
     * at 3.
     */
    private static final void loadSettings()
    {
        byte[] bytes = ArcadeCanvas.readRecord("sa");
        boolean wasNull = bytes == null;

        ArcadeCanvas.setMusicState(3);
        ArcadeCanvas.setSfxState(3);
        ArcadeCanvas.setVibrateEnabled(true);

        if (!wasNull)
        {
            try
            {
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                DataInputStream data = new DataInputStream(in);
                ArcadeCanvas.setMusicState(data.readInt());
                ArcadeCanvas.setVibrateEnabled(data.readInt() == 1);
                if (ArcadeCanvas.getLangTable().length > 1)
                    ArcadeCanvas.setLang(data.readInt());
            }
            catch (Exception exception)
            {
            }
            // Any saved "sa" record, or the presence of text 7, skips the start-up language
            // picker.
            flags[2] = 1;
        }

        if (ArcadeCanvas.getString(7) != null)
            flags[2] = 1;

        // The "gd" record must be read in exactly the order saveSettings writes it: plays for
        // worlds 1.., unlocked flags for worlds 1.., firstRun, playerName, then flags[9]. If
        // the world count changes, older records will misalign.
        bytes = ArcadeCanvas.readRecord("gd");
        if (bytes == null)
            return;

        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(in);
            for (int i = 1; i < worldPlays.length; i++)
                worldPlays[i] = data.readInt();

            for (int i = 1; i < worldUnlocked.length; i++)
                worldUnlocked[i] = data.readBoolean();

            firstRun = data.readBoolean();
            playerName = data.readUTF();
            flags[9] = data.readInt();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Draws by state. State 0 draws the shown panel plus the blink text on the picker, states 1, 2
     * and 14 draw splash images, and states 4, 5, 7 and 12 draw nothing. Unlisted states such as
     * 13 draw the panel under the block fade. Any exception silently ends that frame's drawing.
     */
    public final void paint(Graphics g) {
        try {
            switch (state) {
                case 0:
                    screens[screen].paint(g, 0, 0);
                    if (screen == 0xA && blinkTimer % 500 < 250) {
                        int canvasW = ArcadeCanvas.getScreenWidth();
                        int canvasH = ArcadeCanvas.getScreenHeight();
                        if (textFont != null) {
                            g.setColor(0x00FFFFFF);
                            // Anchor 0x14 is TOP | LEFT, so x and y give the text's top-left
                            // corner.
                            textFont.drawString(g, blinkText,
                                (canvasW - textFont.stringWidth(blinkText)) / 2,
                                (canvasH - textFont.getHeight()) / 2, 0x14);
                        }
                    }
                    break;
                case 1:
                    drawLogoOne(g);
                    break;
                case 2:
                    drawTitleImage(g);
                    break;
                case 9:
                    drawProgressBar(g);
                    break;
                case 3:
                    if (currentScene != null) currentScene.render(g);
                    break;
                case 4: case 5: case 7: case 12:
                    break;
                case 10: case 11:
                    drawTransition(g);
                    break;
                case 14:
                    drawLogoTwo(g);
                    break;
                default:
                    screens[screen].paint(g, 0, 0);
                    drawFade(g, true);
                    break;
            }
        } catch (Exception e) {
            // drawing errors are ignored
        }
    }

    /**
     * Fade overlay: with blockFade, tiles the screen with a 32x32 white ARGB block whose alpha
     * grows with the cube of fadeTimer; otherwise fills the screen with a grey level.
     */
    private static final void drawFade(Graphics g, boolean blockFade)
    {
        int canvasW = ArcadeCanvas.getScreenWidth();
        int canvasH = ArcadeCanvas.getScreenHeight();
        int overlayInt = 0;
        if (blockFade)
        {
            // The cubic growth keeps the fade slow at first: at 250 ms the alpha is 31, at 400 ms
            // it is 130, and from about 500 ms it stays at 255.
            int level = Math.min(fadeTimer * fadeTimer * fadeTimer / fadeDivisor, 255);
            for (int i = 0; i < fadeBuffer.length; i++)
                fadeBuffer[i] = level << 24 | 0xFFFFFF;

            // The block is stamped in 32px steps; the last row and column are cut to the screen
            // edge, since a host may refuse pixels outside the screen instead of clipping them.
            for (int y = 0; y < canvasH; y += 32)
            {
                for (int x = 0; x < canvasW; x += 32)
                    g.drawRGB(fadeBuffer, 0, 32, x, y, Math.min(32, canvasW - x), Math.min(32, canvasH - y), true);
            }
        }
        else
        {
            // Linear grey: 375 ms gives 375 * 255 / 750 = 127.
            int level = Math.min(fadeTimer * 255 / 750, 255);
            g.setColor(level, level, level);
            g.fillRect(0, 0, canvasW, canvasH);
        }
    }

    /**
     * Centres logo 0 on white; anchor 3 is HCENTER | VCENTER.
     */
    private static final void drawLogoOne(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.drawImage(logos[0], w >> 1, h >> 1, 3);
    }

    /**
     * Same as drawLogoOne, but with logos[2].
     */
    private static final void drawLogoTwo(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.drawImage(logos[2], w >> 1, h >> 1, 3);
    }

    /**
     * Draws logo 1 centred over screen 16's background; clearSlots drops screen 16 once state 10
     * runs.
     */
    private static final void drawTitleImage(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        screens[16].drawBackground(g, 0, 0, w, h);
        g.drawImage(logos[1], w >> 1, h >> 1, 3);
    }

    /**
     * Replaces the canvas items with ones built from text ids, so their labels are read in the
     * current language. It runs at step 50 and after each language change.
     */
    private static final void loadAssets() {
        ArcadeCanvas.removeItem(1);
        ArcadeCanvas.removeItem(0);
        ArcadeCanvas.removeItem(2);
        ArcadeCanvas.removeItem(5);
        ArcadeCanvas.removeItem(6);
        ArcadeCanvas.removeItem(9);
        ArcadeCanvas.removeItem(0xD);
        ArcadeCanvas.removeItem(0x18);
        ArcadeCanvas.removeItem(0xE);
        ArcadeCanvas.removeItem(0x20);
        ArcadeCanvas.removeItem(3);
        ArcadeCanvas.removeItem(8);
        ArcadeCanvas.removeItem(0xB);
        ArcadeCanvas.removeItem(0xC);
        ArcadeCanvas.removeItem(0x13);
        ArcadeCanvas.putItem(1, 0x5A, null, 0);
        ArcadeCanvas.putItem(0, 0x5B, null, 0);
        ArcadeCanvas.putItem(2, 0x5C, null, 0);
        ArcadeCanvas.putItem(5, 0x5D, null, 2);
        ArcadeCanvas.putItem(6, 0x5E, null, 3);
        ArcadeCanvas.putItem(7, 0x5F, null, 2);
        ArcadeCanvas.putItem(9, 0x60, ArcadeCanvas.getImage(0x10002), 2);
        ArcadeCanvas.putItem(0xD, 0x61, null, 2);
        ArcadeCanvas.putItem(0x18, 0x66, null, 0);
        ArcadeCanvas.putItem(0xE, 0x65, null, 2);
        ArcadeCanvas.putItem(0x20, 0x04, null, 0);
        ArcadeCanvas.putItem(0x13, 0x62, null, 0);
        ArcadeCanvas.putItem(3, 0x63, null, 1);
        ArcadeCanvas.putItem(8, 0x64, null, 4);
    }

    /**
     * Loads the splash logos at fixed steps of state 9: step 25 allocates the array and loads logo
     * 0, and step 45 loads logo 1.
     */
    private static final void loadIntro() {
        if (flags[1] == 25) {
            logos = new Image[logoCount];
            logos[0] = ArcadeCanvas.getImage(0x10000);
        } else if (flags[1] == 45) {
            logos[1] = ArcadeCanvas.getImage(0x30000);
        }
    }

    /**
     * Builds the menu screens one piece per step of state 10; unlisted steps do nothing. Step 2
     * reloads logo 1 (released by releaseScreens), 10 builds settings, 15 to 23 main screen 2, 25
     * to 39 world picker 10, and 40 to 47 screen 12. Step 50 builds quit prompt 3, 70 the result
     * screen, and 80 and 85 screens 6 and 7.
     */
    private static final void buildScreens() {
        if (flags[1] == 2)
        {
            logos[1] = ArcadeCanvas.getImage(0x30000);
            return;
        }
        if (flags[1] == 7)
            return;

        if (flags[1] == 10)
        {
            buildSettingsScreen();
            return;
        }
        if (flags[1] == 15) {
            screens[2] = (MenuPanel) GameMidlet.getInstance().createHandler();
            // Main screen rows: 0 is the catalogue (code 0x71), 1 the world picker (0x0A) and 3
            // screen 12 (0x0C). The panel is laid out only once row 3 is set, at step 23.
            screens[2].setup(10, 4, 2);
            screens[2].background = ArcadeCanvas.getImage(0x40000);
            screens[2].setAnchor(0x7DBBFF, 0x70EC);
            screens[2].setActionKey(0, 0);
            screens[2].setActionKey(6, 1);
            return;
        }
        if (flags[1] == 17) {
            buildCatalogue(true);
            // The catalogue row is added only when at least one entry will get a row.
            if (catalogueCount > 0) {
                Image[] wallImg = { ArcadeCanvas.getImage(0x1000E) };
                screens[2].setItemWithTitle(0, 0, ArcadeCanvas.readString(0x10),
                    ArcadeCanvas.readString(0xF), wallImg, 0x71);
            }
            return;
        } else if (flags[1] == 19) {
            Image[] loopImg = { ArcadeCanvas.getImage(0x10010) };
            screens[2].setItemWithTitle(1, 0, ArcadeCanvas.readString(0xE),
                ArcadeCanvas.readString(0xD), loopImg, 0x0A);
            return;
        } else if (flags[1] == 21) {
            // no-op
        } else if (flags[1] == 23) {
            Image[] tuxedoImg = { ArcadeCanvas.getImage(0x10011) };
            screens[2].setItemWithTitle(3, 0, ArcadeCanvas.readString(0x13),
                ArcadeCanvas.readString(0x12), tuxedoImg, 0x0C);
            screens[2].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
            return;
        } else if (flags[1] == 25) {
            screens[10] = (MenuPanel) GameMidlet.getInstance().createHandler();
            // One row per world from index 1 up, each carrying code 0x66 so that processActions
            // can launch it.
            screens[10].setup(10, worldNames.length - 1, 2);
            screens[10].background = ArcadeCanvas.getImage(0x40002);
            screens[10].setAnchor(0x55B400, 0xACFF63);
            screens[10].setStyle(8);
            screens[10].setActionKey(0x20, 0);
            screens[10].setActionKey(0x0D, 1);
            blinkText = ArcadeCanvas.readString(3);
            return;
        } else if (flags[1] > 25 && flags[1] < 40) {
            // Steps 26 to 35 fill preview slots 0 to 9 with world previews 1 to 10, of which only
            // 1 to 3 are non-null. Step 36 sets the rows, and every one of these steps lays the
            // panel out again.
            int step = flags[1];
            if (step < 36) {
                previews[step - 26][0] = getPreviewImage(step - 25);
            } else if (step == 36) {
                // World link texts come from text 10. A missing text gives "nolink" for every
                // world, and a single entry is copied to every world. A world marked "none" gets a
                // row of kind -1 with no title.
                String[] worldLinks = splitText(10, "%%");
                if (worldLinks == null) {
                    worldLinks = new String[worldNames.length];
                    for (int j = 0; j < worldLinks.length; j++)
                        worldLinks[j] = "nolink";
                } else if (worldLinks.length == 1) {
                    // a single entry applies to every world
                    String single = worldLinks[0];
                    worldLinks = new String[worldNames.length];
                    for (int j = 0; j < worldLinks.length; j++)
                        worldLinks[j] = single;
                }
                for (int j = 1; j < worldNames.length; j++) {
                    if (worldLinks[j - 1].equals("none")) {
                        screens[10].setItem(j - 1, -1, "", previews[j - 1], 0x66);
                    } else {
                        screens[10].setItemWithTitle(j - 1, 0, ArcadeCanvas.readString(0xE),
                            getSubtitle(j), previews[j - 1], 0x66);
                    }
                }
            }
            screens[10].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
            return;
        } else if (flags[1] == 40) {
            // Screen 12 rows carry codes 5, 6 and 7, which open screens 5 (settings), 6 and 7.
            screens[12] = (MenuPanel) GameMidlet.getInstance().createHandler();
            screens[12].setup(10, 3, 2);
            screens[12].background = ArcadeCanvas.getImage(0x40003);
            screens[12].setAnchor(0xD100E9, 0xE57DFF);
            screens[12].setActionKey(0, 0);
            screens[12].setActionKey(0x0D, 1);
            return;
        } else if (flags[1] == 45) {
            Image[] iconImg = { ArcadeCanvas.getImage(0x1000F) };
            screens[12].setItemWithTitle(0, 0, ArcadeCanvas.readString(0x13),
                ArcadeCanvas.readString(5), iconImg, 5);
            return;
        } else if (flags[1] == 46) {
            Image[] iconImg = { ArcadeCanvas.getImage(0x20000) };
            screens[12].setItemWithTitle(1, 0, ArcadeCanvas.readString(0x13),
                ArcadeCanvas.readString(0x18), iconImg, 6);
            return;
        } else if (flags[1] == 47) {
            Image[] iconImg = { ArcadeCanvas.getImage(0x20001) };
            screens[12].setItemWithTitle(2, 0, ArcadeCanvas.readString(0x13),
                ArcadeCanvas.readString(0x1A), iconImg, 7);
            screens[12].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
            return;
        } else if (flags[1] == 50) {
            // Screen 3 is a one-line prompt: its action 2 quits and any other action returns to
            // screen 2.
            screens[3] = (MenuPanel) GameMidlet.getInstance().createHandler();
            screens[3].setup(1, 1, 0);
            screens[3].background = ArcadeCanvas.getImage(0x40000);
            screens[3].setActionKey(2, 0);
            screens[3].setActionKey(7, 1);
            screens[3].setItem(0, 1, ArcadeCanvas.readString(8), null, -1);
            screens[3].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
            return;
        } else if (flags[1] == 60) {
            // no-op
        } else if (flags[1] == 70) {
            // The result screen exists only when the link screen is enabled, which matches the
            // landing choice at step 100.
            if (linkEnabled)
                buildResultScreen();
        } else if (flags[1] == 80) {
            // Screens 6 and 7 show logo 1 with text and have only back action 5.
            screens[6] = new MenuPanel();
            screens[6].setup(1, 2, 2);
            screens[6].background = ArcadeCanvas.getImage(0x40003);
            screens[6].setItem(0, 1, null, new Image[] { logos[1] }, -1);
            screens[6].setItemAlign(0, 1, -1);
            screens[6].setItem(1, 1, ArcadeCanvas.readString(0x19), null, -1);
            screens[6].setActionKey(5, 1);
            screens[6].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        } else if (flags[1] == 85) {
            screens[7] = new MenuPanel();
            screens[7].setup(1, 4, 2);
            screens[7].background = ArcadeCanvas.getImage(0x40003);
            screens[7].setItem(0, 1, null, new Image[] { logos[1] }, -1);
            screens[7].setItemAlign(0, 1, -1);
            screens[7].setItem(1, 1, ArcadeCanvas.readString(0x1B), null, -1);
            screens[7].setItem(2, 1, null, new Image[] { ArcadeCanvas.getImage(0x40006) }, -1);
            screens[7].setItem(3, 1, ArcadeCanvas.readString(0x1C), null, -1);
            screens[7].setActionKey(5, 1);
            screens[7].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        } else if (flags[1] == 100) {
            ArcadeCanvas.clearSoftKeys();
        }
    }

    /**
     * Settings rows: 0 player name (0x70), 1 music track choice (0x72), 2 language (0x65, only
     * with several languages), 3 music on/off (0x6A) and 5 vibration (0x6E). processActions reads
     * these same row indices back with getOptionIndex and getText.
     */
    private static final void buildSettingsScreen()
    {
        screens[5] = (MenuPanel) GameMidlet.getInstance().createHandler();
        screens[5].setup(0, 7, 2);
        screens[5].background = ArcadeCanvas.getImage(0x40003);
        screens[5].setTextItem(0, 0, playerName, ArcadeCanvas.readString(0x3D), null, 16, 0x70);
        String choice[] =
            {
            ArcadeCanvas.readString(0x46), ArcadeCanvas.readString(0x47), ArcadeCanvas.readString(0x48),
                ArcadeCanvas.readString(0x49), ArcadeCanvas.readString(0x4A)
            };
        screens[5].setChoiceItem(1, ArcadeCanvas.readString(0x44), null, choice, null, 0x72);
        screens[5].setOptionIndex(1, flags[9]);
        if (ArcadeCanvas.getLangTable().length > 1)
        {
            String lang[][] = ArcadeCanvas.getLangTable();
            String langNames[] = new String[lang.length];
            for (int i = 0; i < lang.length; i++)
                langNames[i] = lang[i][0];
            screens[5].setChoiceItem(2, ArcadeCanvas.readString(6), null, langNames, null, 0x65);
            screens[5].setOptionIndex(2, ArcadeCanvas.getLang());
        }
        screens[5].setValueItem(3, ArcadeCanvas.readString(0x43), null,
            new String[] {ArcadeCanvas.readString(0x41), ArcadeCanvas.readString(0x40)}, null, 0x6A);
        screens[5].setOptionIndex(3, ArcadeCanvas.getMusicState() == 0 ? 0 : 1);
        screens[5].setValueItem(5, ArcadeCanvas.readString(0x45), null,
            new String[] {ArcadeCanvas.readString(0x41), ArcadeCanvas.readString(0x40)}, null, 0x6E);
        screens[5].setOptionIndex(5, !ArcadeCanvas.isVibrating() ? 0 : 1);
        screens[5].setActionKey(0, 0);
        screens[5].setActionKey(5, 1);
        screens[5].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Builds the link dialog for the screen that opens it, so it must run before gotoScreen(0xF)
     * changes screen. With a link it offers actions 2 (open) and 7 (leave). Without one it offers
     * only action 1 (back), with text 0xC for the catalogue and 0xB for the result screen.
     */
    private static final void buildDialog()
    {
        screens[15] = (MenuPanel) GameMidlet.getInstance().createHandler();
        screens[15].setup(1, 1, 0);

        switch (screen)
        {
        case 11:
            if (dialogText != null && !dialogText.equals("nolink"))
            {
                screens[15].setActionKey(2, 0);
                screens[15].setActionKey(7, 1);
                screens[15].setItem(0, 1, ArcadeCanvas.readString(0xA), null, -1);
            }
            else
            {
                screens[15].setActionKey(1, 0);
                screens[15].setItem(0, 1, ArcadeCanvas.readString(0xC), null, -1);
            }
            break;

        case 13:
        case 14:
            if (dialogText != null && !dialogText.equals("nolink"))
            {
                screens[15].setActionKey(2, 0);
                screens[15].setActionKey(7, 1);
                screens[15].setItem(0, 1, ArcadeCanvas.readString(0xA), null, -1);
            }
            else
            {
                screens[15].setActionKey(1, 0);
                screens[15].setItem(0, 1, ArcadeCanvas.readString(0xB), null, -1);
            }
            break;

        }
        screens[15].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Entry point called on each step of state 11.
     */
    private static final void updateCatalogue()
    {
        buildCatalogue(false);
    }

    /**
     * With countOnly, the first call after catalogueLinks was cleared only splits and counts.
     * Otherwise state 11 builds in stages: step 10 creates screen 11 and the row array. Steps 20,
     * 27, ... 83 build table entry (step - 20) / 7, so step 34 builds entry 2, and step 90
     * attaches the rows and lays out. In state 10 every stage runs in the same call.
     */
    private static final void buildCatalogue(boolean countOnly)
    {
        if (catalogueLinks == null)
        {
            catalogueLinks = splitText(5, "!.!");
            if (catalogueLinks == null)
                catalogueLinks = new String[0];
            // Shorter lists are padded to 10 with "none", so index i always matches row i of
            // catalogueIds.
            if (catalogueLinks != null && catalogueLinks.length < 10)
            {
                String old[] = catalogueLinks;
                catalogueLinks = new String[10];
                for (int i = 0; i < old.length; i++)
                    catalogueLinks[i] = old[i];

                for (int i = old.length; i < 10; i++)
                    catalogueLinks[i] = "none";
            }

            catalogueCount = 0;
            catalogueBuilt = 0;
            catalogueIndex = new int[catalogueLinks.length];
            // catalogueIndex packs the indices of real entries that get a button to the front, so
            // catalogueIndex[selected] maps a menu row back to its text index. Unused tail slots stay -1.
            for (int i = 0; i < catalogueLinks.length; i++)
            {
                catalogueIndex[i] = -1;
                // Text parts beyond the 10 rows of catalogueIds are never counted, because of the
                // length check.
                if (catalogueLinks[i] != null && !catalogueLinks[i].equals("none") && i < catalogueIds.length && catalogueIds[i][0] != -1)
                    catalogueIndex[catalogueCount++] = i;
            }

            // The first call during buildScreens only counts entries; the panel is built later in
            // state 11.
            if (countOnly)
                return;
        }

        if (flags[1] == 10 && state == 11 || state == 10)
        {
            screens[11] = new MenuPanel();
            screens[11].setup(3, catalogueCount, 2);
            screens[11].background = ArcadeCanvas.getImage(0x40001);
            catalogueRows = new MenuPanel[catalogueCount];
        }

        // while loading, one entry is built every 7 steps; on a direct rebuild all at once
        int step = flags[1];
        if (state == 11 && step >= 20 && step <= 83 && (step - 20) % 7 == 0)
        {
            int count = (step - 20) / 7;
            // Table entries 0 to 9 map to steps 20 to 83, one every 7 steps. The count check stops
            // building once every counted entry has its row.
            if (count >= 0 && catalogueBuilt < catalogueCount)
                buildCatalogueEntry(count);
        }
        else if (state == 10)
        {
            for (int i = 0; i < 10 && catalogueBuilt < catalogueCount; i++)
                buildCatalogueEntry(i);
        }

        // catalogueLinks is cleared after the panel is finished, so the next call re-reads and
        // re-splits the text.
        if (flags[1] == 90 && state == 11 || state == 10)
        {
            for (int i = 0; i < catalogueCount; i++)
                screens[11].setSubMenu(i, catalogueRows[i]);

            screens[11].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
            catalogueLinks = null;
        }
    }

    /**
     * Builds result screen 14. The message is an optional greeting with the player name, followed
     * by a first-run text or one of seven random texts; the action keys decide whether a link
     * dialog can be opened.
     */
    private static final void buildResultScreen()
    {
        resultKind = -1;
        resultWorld = -1;
        screens[14] = new MenuPanel();
        screens[14].setup(1, 2, 2);
        screens[14].background = ArcadeCanvas.getImage(0x40005);
        screens[14].setItem(0, 1, null, new Image[] { logos[1]}, -1);
        String message = "";
        // The saved player name, when set, is formatted into the opening line of the message.
        if (!playerName.equals("")) {
            message = message + ArcadeCanvas.formatArgs(ArcadeCanvas.readString(0x2A), new String[] { playerName });
        }

        // The first run always shows text 0x2B or 0x2C with action 1, and clears firstRun so that
        // the next result screen draws a random text.
        if (firstRun) {
            randomLinkShown = false;
            firstRun = false;
            if (linkRandom) {
                message = message + ArcadeCanvas.readString(0x2B);
            } else {
                message = message + ArcadeCanvas.readString(0x2C);
            }
            screens[14].setActionKey(1, 0);
            resultKind = 0;
        } else {
            Vector qualified = new Vector(worldPlays.length);
            for (int j = 1; j < worldPlays.length; j++) {
                if (worldPlays[j] > 5 && worldUnlocked[j])
                    qualified.addElement(new Integer(j));
            }
            if (linkRandom) {
                boolean rollFailed = false;
                randomLinkShown = true;
                // Rolls 2 and 6 offer no link: the soft keys are reset and only a leave action is
                // given. Any other roll keeps action 1 for the link and adds 7 (or 6 with
                // linkSkip) to leave.
                switch (Math.abs(random.nextInt() % 7)) {
                    case 0: message = message + ArcadeCanvas.readString(0x2D); break;
                    case 1: message = message + ArcadeCanvas.readString(0x2F); break;
                    case 2: message = message + ArcadeCanvas.readString(0x31); rollFailed = true; break;
                    case 3: message = message + ArcadeCanvas.readString(0x33); break;
                    case 4: message = message + ArcadeCanvas.readString(0x35); break;
                    case 5: message = message + ArcadeCanvas.readString(0x37); break;
                    case 6: message = message + ArcadeCanvas.readString(0x3A); rollFailed = true; break;
                }
                if (rollFailed) {
                    randomLinkShown = false;
                    ArcadeCanvas.clearSoftKeys();
                    if (linkSkip) {
                        screens[14].setActionKey(6, 0);
                    } else {
                        screens[14].setActionKey(1, 0);
                    }
                } else {
                    randomLinkShown = true;
                    screens[14].setActionKey(1, 0);
                    if (linkSkip) {
                        screens[14].setActionKey(6, 1);
                    } else {
                        screens[14].setActionKey(7, 1);
                    }
                }
                resultKind = 2;
            } else {
                randomLinkShown = false;
                // Without random links a random text is shown and only one leave action is
                // offered.
                switch (Math.abs(random.nextInt() % 7)) {
                    case 0: message = message + ArcadeCanvas.readString(0x2E); break;
                    case 1: message = message + ArcadeCanvas.readString(0x30); break;
                    case 2: message = message + ArcadeCanvas.readString(0x32); break;
                    case 3: message = message + ArcadeCanvas.readString(0x34); break;
                    case 4: message = message + ArcadeCanvas.readString(0x36); break;
                    case 5: message = message + ArcadeCanvas.readString(0x38); break;
                    case 6: message = message + ArcadeCanvas.readString(0x3A); break;
                }
                ArcadeCanvas.clearSoftKeys();
                if (linkSkip) {
                    screens[14].setActionKey(6, 0);
                } else {
                    screens[14].setActionKey(1, 0);
                }
                resultKind = 2;
            }
        }
        screens[14].setItemAlign(0, 1, -1);
        screens[14].setItem(1, 1, message, null, -1);
        screens[14].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Drops all menu panels, catalogue rows, sprites, the blink text and logo 1, then MenuPanel's
     * shared resources. logos must already have been allocated by loadIntro.
     */
    private static final void releaseScreens() {
        if (catalogueRows != null) {
            for (int i = 0; i < catalogueRows.length; i++)
                catalogueRows[i] = null;
        }
        if (screens != null) {
            for (int i = 0; i < screens.length; i++)
                screens[i] = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++)
                sprites[i][0] = null;
        }
        blinkText = null;
        logos[1] = null;
        MenuPanel.releaseResources();
    }

    /**
     * Returns the preview image for worlds 1 to 3; every other index gives null, which leaves
     * those picker preview slots empty.
     */
    private static final Image getPreviewImage(int index) {
        if (index > 0 && index < worldNames.length) {
            switch (index) {
                case 1:
                    return ArcadeCanvas.getImageInLang(0x10010, 1);
                case 2:
                    return ArcadeCanvas.getImageInLang(0x10046, 2);
                case 3:
                    return ArcadeCanvas.getImageInLang(0x1000F, 3);
            }
        }
        return null;
    }
}
