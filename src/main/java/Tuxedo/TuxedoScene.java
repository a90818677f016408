/*
 * Runs the game through one scene. Loads are spread over ticks: startLevelLoad marks the sprite
 * slots a target state needs as queued, state 1000 reads one slot per tick while paint draws a
 * progress bar, and loadStep then builds the objects for loadContext before the switch to it. On
 * the world map (states 13 and 22) a walker moves between the nodes in Level.nodes under a 16.16
 * fixed-point camera. Level results update levelStates, starCount and the unlock screen. Progress
 * is written to record "g" by saveGame each time the map is entered, and loadSave reads it back
 * during startup.
 */
package Tuxedo;

import Arcade.ArcadeCanvas;
import Arcade.DCArcade;
import Arcade.Scene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene that runs the whole game as one integer state machine in static fields. The value of state
 * picks what tick(), paint() and onKeyEvent() do. Switches are requested through nextState, which
 * is applied at the start of the next tick. Menus are requested through pendingState and opened
 * only once state 0 is active. Each menu id indexes menus[] and menuTargets[], both sized 26.
 */
public final class TuxedoScene extends Scene {
    /**
     * Screen size in pixels, read from ArcadeCanvas in init step 0 of runInitStep. Layout,
     * centring and the camera bounds all derive from these two values.
     */
    public static int screenHeight;
    public static int screenWidth;

    /**
     * Image loaded in buildMenus and shown as the middle item of menu 22.
     */
    private static Image menuImage;

    /**
     * Text read in step 25 of updateLoading. State 2 draws it, wrapped, only when neither
     * images[1] nor images[3] is available. clearState nulls it.
     */
    private static String titleText;

    /**
     * Four slots created in initMenuImages. Slot 2 holds the picture for menu 1, and slots 0, 1
     * and 3 come from loadHudImages. The tick for state 2 drops slots 0 and 2 when that screen
     * ends.
     */
    private static Image[] images;

    /**
     * Set when the key sequence in cheatCode is completed in state 0. It enables the star and 7
     * shortcuts on the map and in both play states. saveGame writes nothing while it is set.
     */
    public static boolean cheatUnlocked = false;
    /**
     * Position in cheatCode of the next expected key. It resets to 0 on any mismatch and after a
     * full match.
     */
    private static int cheatIndex;
    /**
     * Compared element by element with the raw keyCode of press events in state 0, not with the
     * mapped digit.
     */
    private static byte[] cheatCode = {0x32, 0x36, 0x38, 0x32, 0x37, 0x32, 0x38, 0x34, 0x32};

    /**
     * Nine sprites built once in loadStep for context 3 from slots 101..109. State 3 plays them in
     * order through splashIndex.
     */
    private static Sprite[] splashFrames;

    /**
     * Rebuilt from slot 126 each time loadStep runs for contexts 6..9, and drawn centred behind
     * the result dialogs.
     */
    private static Sprite loadingAnim;

    /* Index of the current splash frame being displayed */
    private static int splashIndex;

    /* Word-wrapped lines shown on the result screens */
    private static String[] loadingLines;

    /* Next high-level state to switch to (-1 = none) */
    private static int nextState;

    /* Current high-level game state */
    public static int state;

    /* Previous high-level state (used for back-navigation) */
    private static int prevState;

    /**
     * State to come back to from menus 24 and 25. It is set when the pause menu's act 13 fires
     * while a play state (1001 or 1002) was active, and rebuildPauseMenu copies it into prevState
     * whenever prevState is 0.
     */
    private static int savedState;

    /* Index into the sprite table while loading */
    private static int loadIndex;

    /* Number of sprites loaded so far in current load batch */
    private static int loadedCount;

    /* Total number of sprites to load in current batch */
    private static int loadTotal;

    /* Set once the loading screen has been painted */
    private static boolean loadDone;

    /* State the current load is for */
    private static int loadContext;

    /**
     * Counts loadStep calls after all queued sprites are loaded. The load ends when it reaches 12.
     * paint adds it to loadedCount, so the bar keeps moving during these final steps.
     */
    private static int loadTick;

    /**
     * Set when a new game lets the session run first. When the session then finishes, tick loads
     * the stored target state through startLevelLoad instead of switching to it directly.
     */
    private static boolean pendingResume;

    /**
     * Menus indexed by menu id; the same ids are used as targets in menuTargets, by scheduleState
     * and as item ids 1..25 in handleMenuResult.
     */
    private static TuxedoMenu[] menus;

    /* Default "back target" menu for each menu */
    private static int[] menuTargets;

    /* Menu to open on the next tick */
    private static int pendingState;

    /* Which menu is currently open (-1 = none) */
    private static int currentMenu = -1;

    /**
     * Raw data for four particle looks, loaded once in updateLoading. updateParticles picks an
     * entry with Level.nextRandom(3).
     */
    private static short[][] particleSprites;

    /**
     * Fixed pool of five particle slots, where null marks a free slot. updateParticles fills it
     * and drawMenuBackground draws it.
     */
    private static Sprite[] particles;

    /* Number of currently active particles */
    private static int particleCount;

    /**
     * Twenty icon sprites for menu items, built once in updateLoading through createSprite.
     * buildMenus and applyMenuButtons index them directly, so they must exist before menus are
     * built.
     */
    private static Sprite[] labelSprites;

    /* Bitmask of pressed actions set by key callbacks */
    public static int inputFlags;

    /**
     * Helper obtained in init step 10. In state 18 it receives frames, keys and paint calls. Its
     * processState results decide whether it runs before a new game or at startup.
     */
    private static Arcade.GameScreen session;

    /**
     * Milliseconds spent in the current state. State 2 uses it for the 3000 and 6000 ms marks, and
     * state 3 uses it to place the sliding splash frames.
     */
    private static int stateTimer;

    /**
     * Shared slots: [0] music request (0 none, 1 requested, 2 started); [1] step counter for
     * multi-tick states (init, startup loading, transition, setup); [3] set to 1 after a sound or
     * vibration change; [4] and [5] the target state and menu of a transition; [6] and [7] where
     * state 18 goes when the session ends; [8] the last language selection in menu 0.
     */
    public static int[] stateFlags = new int[9];

    /**
     * True when the session ended with result 4, or accepted processState(2) at startup. saveGame
     * writes nothing while it is set.
     */
    private static boolean fromSavedGame;

    /* Set when the screen needs a repaint */
    private boolean needsRedraw;

    /* Accumulated milliseconds since last update (throttled to ~20ms) */
    private static int frameTick;

    /**
     * Milliseconds of play in state 1002, counted only in freePlay or on nodes whose tier (column
     * 5) is 2.
     */
    public static int driftTime;

    /**
     * Millisecond counter that drives the scrolling strips in drawMenuBackground. It grows in
     * updateParticles and in state 1002.
     */
    public static int scrollOffset;

    /* Font definitions: {face, style, size} */
    private static final int[][] fontSpecs = {
        {0x20, 0, 0x10},
        {0x20, 0, 0},
        {0x20, 0, 8}
    };

    /**
     * Three system fonts built from fontSpecs in init step 30. The bitmap fonts fall back to them.
     */
    public static Font[] fonts;

    /**
     * Four slots filled in init step 60: [0] from the title image and stream, [1] from the small
     * image and stream, [3] with no image, and [2] left empty. Most text here uses [0], and the
     * notice panel uses [1].
     */
    public static BitmapFontRenderer[] bitmapFonts;

    /**
     * Raw sprite data for slots 0..127, indexed by the ids used throughout this class. The loading
     * state fills a slot from spriteOffsets when spriteLoaded marks it as queued.
     */
    public static short[][] spriteData;

    /* State of each sprite slot (0=unloaded, 1=queued, 2=loaded) */
    public static byte[] spriteLoaded;

    /**
     * Resource id for each sprite slot, read in step 75 of updateLoading. Slot 0 stays 0 because
     * the read loop starts at 1.
     */
    public static int[] spriteOffsets;

    /* Camera position (16.16 fixed point) */
    private static int cameraX;
    private static int cameraY;

    /* Camera velocity (16.16 fixed point) */
    private static int cameraVelX;
    private static int cameraVelY;

    /* Remaining milliseconds for the current camera pan */
    private static int cameraTimer;

    /* Camera pan destination (16.16 fixed point) */
    private static int targetCameraX;
    private static int targetCameraY;

    /**
     * Index into Level.nodes; node 39 is the starting node set by resetSave.
     */
    public static int currentLevel;

    /**
     * Four marker sprites built once in loadStep and not dropped by clearSprites. drawWorld picks
     * one with the kind value in zIndexArray minus 1.
     */
    public static Sprite[] markerSprites;

    /**
     * Map sprites rebuilt in loadStep for each map load, because clearSprites nulls this array
     * before every load.
     */
    public static Sprite[] levelSprites;

    /* Entry transition progress (0-512) */
    public static int introProgress;

    /* Walker position on the map (16.16 fixed point) */
    private static int cursorX;
    private static int cursorY;

    /* Walker destination (16.16 fixed point) */
    private static int destX;
    private static int destY;

    /* Current walk direction (0=up, 1=right, 2=down, 3=left, -1=idle) */
    private static int moveDir;

    /**
     * Walker shown on the map. Animations 0 and 1 are used while walking, animation 2 loops while
     * idle, and 2 plus Level.nextRandom(4) plays once as an idle variation.
     */
    private static Sprite walkerSprite;

    /**
     * Idle cycle of the walker. A positive value counts down in milliseconds. Once it drops below
     * 0, one random idle animation plays and the value becomes 0. When that animation is done the
     * loop restarts and a new delay of 1000 plus Level.nextRandom(3000) begins.
     */
    private static int walkerIdleTimer;

    /**
     * While set, the star shortcut in states 1001 and 1002 does nothing.
     */
    public static boolean inputLocked;

    public static boolean paused;

    /**
     * Tested by the star shortcut in state 1002. When set, play switches to GameDevice phase 5
     * with a camera move instead of phase 2.
     */
    public static boolean endingReached;

    public static boolean soundMuted;

    /**
     * When set, driftTime grows in state 1002 whatever the tier of the node.
     */
    public static boolean freePlay;

    /* Set by Level.load from the level header: layout 3 is a collect level, layout 2 the map, and
     * direction bit 1 mirrors the level */
    public static boolean collectMode;
    public static boolean isometric;
    public static boolean flipped;

    /* Set by Level.load when the level has a ball */
    public static boolean hasBall;

    /* Colours of Level's result panels: header bar and text */
    public static int[] menuColors = {0x1A4F8B, 0x0B2545};

    /**
     * Per-node progress indexed like Level.nodes. Values 0 and 1 are not finished, and drawWorld
     * gives them their own sprites. Values 2..5 are finished, as encoded by applyLevelResult.
     * moveBetweenNodes lets the walker leave a node only when that node or its target is at 2 or
     * more.
     */
    public static byte[] levelStates;

    /**
     * Best score for each node. applyLevelResult replaces an entry only with a higher score.
     */
    public static int[] levelScores;

    /**
     * Stars held now, compared with unlockThreshold. It is saved with writeByte, so only its low 8
     * bits are stored.
     */
    public static int starCount;

    /**
     * Running total of every result applied, including replays that did not improve a node. It is
     * not saved.
     */
    public static int totalStars;

    /**
     * Saved difficulty, set to 1 by resetSave. Nodes with a tier (column 5) below it are drawn.
     * loadThemeSprites uses it minus 1, clamped to 0..2. A value of 4 sends a level change to
     * result screen 8.
     */
    public static byte difficulty;

    /**
     * Milliseconds since entering a result, dialog or intro state. It is passed to Level.drawPanel
     * as the panel's timer.
     */
    private static int screenTimer;

    /**
     * Number of unlocks taken. It selects the star threshold in unlockThreshold and is capped by
     * hasUnlocksLeft.
     */
    public static int unlockCount;

    /**
     * Bit set of the unlocks taken. Entry n of the unlock list sets bit 1 << n through
     * recordUnlock. showUnlockMenu reads it to hide entries already chosen.
     */
    public static int unlockBits;

    /**
     * When set, the next entry into state 0 rebuilds every menu once and clears the flag.
     */
    public static boolean resetOnLoad;

    /**
     * While true, paint first covers the screen with the info text from drawInfoScreen. App event
     * 1 clears it.
     */
    private boolean showNotice;

    /**
     * Wrapped lines of the info text, built on the first draw and then reused.
     */
    private static String[] infoLines;

    private static Font textFont;

    /**
     * List of available unlocks shown in state 20, rebuilt by showUnlockMenu for each visit.
     */
    private static TuxedoMenu unlockMenu;

    /**
     * Phase of the unlock screen: 0 waits, 1 shows unlockMenu, 2 to 4 show altMenu with timed
     * changes, and 5 leaves for the map. updateEnding advances it and drawEnding draws it.
     */
    private static byte endMode;

    /**
     * Milliseconds in the current end mode. setEndMode resets it.
     */
    private static int modeTimer;

    /* Last selected entry in the unlock menu */
    private static int lastSelection;

    /**
     * Panel drawn in end modes 2 to 4 in place of unlockMenu.
     */
    private static TuxedoMenu altMenu;

    /* Blink timer for the star counter; -1 = off */
    public static int hintTimer = -1;

    /* State machine for the notice panel
     * 0=hidden, 1=fadeIn, 2=visible, 3=fadeOut */
    public static int noticeState;

    /**
     * Height of the notice bar: the small font height plus 12. createNoticePanel sets it, and
     * noticeY uses it.
     */
    public static int noticeHeight = 0;

    /**
     * Marks that the notice on show is the start hint for node 1. While it shows, walking left or
     * right swaps the hint text.
     */
    public static boolean noticePending;

    /**
     * Timer of the notice animation. During fade-in it counts 0..1020, and shifting right by 2
     * gives an alpha of 0..255. While fully shown, a nonzero value is a pulse that runs up to 256.
     * During fade-out it counts down to below 0.
     */
    public static int noticeAlpha;

    /**
     * Single panel for all notices, created in init step 90. showNoticeText changes its text and
     * position.
     */
    public static TuxedoMenu noticePanel;

    /**
     * Thirty-three flags saved with the progress. Slots 12 and 27 record that showRewardMessage
     * has already shown its one-time hints.
     */
    public static boolean[] unlockedFlags;

    /**
     * Up to four pictures for the loading screen, created lazily. One is picked at random per
     * load.
     */
    private static Sprite[] flashSprites;

    /**
     * Picture drawn on the current loading screen. It is null for context 3, and is cleared when
     * the load finishes so the next load picks again.
     */
    private static Sprite flashSprite;

    /* Returns the number of stars required for the next unlock */
    private static int unlockThreshold() {
        switch (unlockCount) {
            case 0: return 5;
            case 1: return 10;
            case 2: return 20;
            case 3: return 30;
            case 4: return 40;
            case 5: return 50;
            case 6: return 65;
            case 7: return 80;
            // From the ninth unlock on, the threshold stays at 96, the same total that
            // advanceAfterRound tests for the final result screen.
            default: return 96;
        }
    }

    /* Returns true while fewer than 9 unlocks have been taken */
    private static boolean hasUnlocksLeft() {
        // Counts 0..8 allow nine unlocks, one for each bit that recordUnlock can set.
        if (unlockCount > 8) return false;
        return true;
    }

    /**
     * Routes one key event by the current state. Event 0 is a press of a key that mapKeyToDigit
     * turns into a character, event 1 clears what that press set, and event 3 is a command whose
     * id arrives in keyCode (see registerCommands). Most states only set bits in inputFlags: keys
     * 4, 6, 2, 8 and 5 give bits 1, 2, 4, 8 and 16, and tick reads and clears them.
     */
    public final void onKeyEvent(int keyCode, int event)  {
        // ci is compared with characters such as '5' and '*', so digits are matched as character
        // codes and keyCode is kept for raw and command checks.
        int ci = ArcadeCanvas.mapKeyToDigit(keyCode);
        switch (state) {
            case 0:
                if (event == 0) {
                    // The match uses the raw keyCode. On a mismatch the index restarts at 0
                    // without testing the same key again as a first element.
                    if (keyCode == cheatCode[cheatIndex]) {
                        cheatIndex++;
                        if (cheatIndex == cheatCode.length) {
                            cheatIndex = 0;
                            cheatUnlocked = true;
                            // A completed sequence also opens menu 9 through scheduleState.
                            scheduleState(9);
                        }
                    } else {
                        cheatIndex = 0;
                    }
                }
                // Any key in state 0 requests the music, unless it has already started (2).
                if (stateFlags[0] == 0) stateFlags[0] = 1;
                // While a menu is open it receives every key, and nothing below runs for state 0.
                if (currentMenu != -1) {
                    menus[currentMenu].handleKey(keyCode, event);
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                if (event == 0 && (ci == '5' || ci == '*')) {
                    inputFlags |= 16;
                    return;
                }
                break;
            case 3:
                if (event == 3 && keyCode == 14) {
                    inputFlags |= 16;
                }
                if (event == 0 && ci == '5') {
                    inputFlags |= 16;
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // On the result screens, command 7 sets bit 1 and commands 1 and 2 set bit 16.
                // tick treats bit 16 as confirm and any other bit as the other choice.
                if (event == 3 && keyCode == 7) { inputFlags |= 1; return; }
                if (event == 3 && keyCode == 2) { inputFlags |= 16; return; }
                if (event == 3 && keyCode == 1) { inputFlags |= 16; return; }

                // The dialog of the screen on show also gets the key. States 6, 7, 8 and 9 map to
                // menus 16, 17, 18 and 19, the same pairing tick and paint use.
                if (state == 6) {
                    menus[16].handleKey(keyCode, event);
                } else if (state == 7) {
                    menus[17].handleKey(keyCode, event);
                } else if (state == 9) {
                    menus[19].handleKey(keyCode, event);
                } else {
                    menus[18].handleKey(keyCode, event);
                }
                if (event == 0 && ci == '5') {
                    inputFlags |= 16;
                    return;
                }
                break;
            case 13:
                if (event == 0) {
                    switch (ci) {
                        case '*':
                            // Shortcut for an unfinished node: it is marked finished without play.
                            // Type-3 nodes get state 5 and no stars. Other nodes get state 4 with
                            // 3 stars added to both counters. The map then reloads.
                            if (cheatUnlocked && levelStates[currentLevel] < 2) {
                                if (Level.nodes[currentLevel][4] == 3) {
                                    levelStates[currentLevel] = 5;
                                } else {
                                    levelStates[currentLevel] = 4;
                                    starCount += 3;
                                    totalStars += 3;
                                }
                                startLevelLoad(13);
                            }
                            break;
                        case '2':
                            // moveBetweenNodes buttons 2, 0, 1 and 3 follow links 6, 9, 7 and 8,
                            // and 4 enters the node.
                            moveBetweenNodes(2);
                            break;
                        case '4':
                            moveBetweenNodes(0);
                            break;
                        case '5':
                            moveBetweenNodes(4);
                            break;
                        case '6':
                            moveBetweenNodes(1);
                            break;
                        case '7':
                            if (cheatUnlocked) {
                                // clearState nulls Level.statCounts, so it is recreated before loading
                                // state 8.
                                if (Level.statCounts == null) {
                                    Level.statCounts = new short[32];
                                    Level.resetStats();
                                }
                                startLevelLoad(8);
                            }
                            break;
                        case '8':
                            moveBetweenNodes(3);
                            break;
                        default:
                            break;
                    }
                }
                if (event == 3) {
                    // Command 9 opens menu 4, which rebuildPauseMenu keeps up to date.
                    if (keyCode == 9) scheduleState(4);
                    // Command 205 enters the node under the same checks as moveBetweenNodes(4):
                    // the walker is idle, the node index is below 39 and the node type is above 0.
                    // A finished node goes to dialog state 21 first, and an unfinished one loads
                    // the minigame state 1001 directly.
                    if (keyCode == 205 && moveDir == -1
                        && currentLevel < 39
                        && Level.nodes[currentLevel][4] > 0) {
                        noticeState = 0;
                        noticeAlpha = 0;
                        noticePending = false;
                        if (levelStates[currentLevel] >= 2) {
                            Level.flagRender = true;
                            setNextState(21);
                            return;
                        }
                        startLevelLoad(1001);
                        return;
                    }
                }
                break;
            case 14:
                return;
            case 15:
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                session.onKeyEvent(keyCode, event);
                break;
            case 20:
                // Only end mode 1 passes keys to the unlock list. Keys in the other modes only
                // reach the checks below.
                if (endMode == 1) unlockMenu.handleKey(keyCode, event);

                if (event == 0) {
                    switch (ci) {
                        case '5':
                            noticeAlpha = 0;
                            noticeState = 0;
                            ArcadeCanvas.clearSoftKeys();
                            // Confirm records the highlighted unlock and shows the reward notice
                            // as for a 3-star result. It then returns to the map through
                            // setNextState, without a reload. Command 201 below records the unlock
                            // and reloads the map instead.
                            recordUnlock(unlockMenu.selected);
                            showRewardMessage(3);
                            setNextState(13);
                            break;
                        default:
                            break;
                    }
                }

                if (event == 3 && keyCode != 0) {
                    if (keyCode == 201) {
                        noticeAlpha = 0;
                        noticeState = 0;
                        ArcadeCanvas.clearSoftKeys();
                        recordUnlock(unlockMenu.selected);
                        startLevelLoad(13);
                    } else if (keyCode == 5 && endMode == 1) {
                        noticeAlpha = 0;
                        noticeState = 0;
                        // Command 5 in mode 1 switches to end mode 5, which updateEnding turns
                        // into the map after 500 ms.
                        setEndMode(5);
                    }
                }

                // When the highlight has moved, the notice shows the new entry's description.
                // Setting noticeAlpha to 1 starts the pulse that updateNotice runs while the
                // notice is fully shown.
                int sel2 = unlockMenu.selected;
                if (lastSelection != sel2) {
                    showNoticeText(ArcadeCanvas.readString(unlockTextId(sel2)));
                    noticeAlpha = 1;
                    lastSelection = sel2;
                    return;
                }
                break;
            case 21:
                // In dialog state 21, command 2 or key 5 sets bit 16, which tick uses to start the
                // level. Command 7 sets bit 8, which returns to the map.
                if (event == 3 && keyCode == 2) {
                    inputFlags |= 16;
                    return;
                }

                if (event == 3 && keyCode == 7) {
                    inputFlags |= 8;
                    return;
                }
                if (event == 0) {
                    if (ci == '5') {
                        inputFlags |= 16;
                        inputFlags |= 16;
                    }
                }
                // The dialog still receives the key after the flags above are set.
                menus[21].handleKey(keyCode, event);
                return;
            case 22:
                if (event == 3 && keyCode == 14) {
                    inputFlags |= 16;
                }
                if (event == 0 && ci == '5') {
                    inputFlags |= 16;
                }
                if (event == 3 && keyCode == 9) {
                    scheduleState(4);
                    return;
                }
                break;
            case 24:
                return;
            case 1001:
                // Panel keys follow Minigame.mode: mode 2 has its own screen, mode 5 the menu
                // panel of Level and mode 6 its result panel.
                if (Minigame.mode == 2) {
                    Minigame.screen.handleKey(keyCode, event);
                } else if (Level.menuPanel != null) {
                    if (Minigame.mode == 5) {
                        Level.menuPanel.handleKey(keyCode, event);
                    } else if (Minigame.mode == 6) {
                        Level.resultPanel.handleKey(keyCode, event);
                    }
                }

                if (event == 0) {
                    switch (ci) {
                        case '*':
                            // Shortcut that ends the round at once. The notice is dismissed first
                            // so it starts fading before mode 3 begins.
                            if (cheatUnlocked && !inputLocked) {
                                dismissNotice();
                                GameDevice.score = Level.spawnCount = Minigame.maxDrops;
                                Minigame.mode = 3;
                            }
                            break;
                        case '2':
                            inputFlags |= 4;
                            break;
                        case '4':
                            inputFlags |= 1;
                            break;
                        case '5':
                            inputFlags |= 16;
                            Minigame.fireHeld = true;
                            break;
                        case '6':
                            inputFlags |= 2;
                            break;
                        case '8':
                            inputFlags |= 8;
                            break;
                        default:
                            break;
                    }
                }
                // Event 1 clears the bit its press set, so a direction stays held between press
                // and release. Key 5 also clears fireHeld.
                if (event == 1) {
                    switch (ci) {
                        case '2':
                            inputFlags &= ~4;
                            break;
                        case '4':
                            inputFlags &= ~1;
                            break;
                        case '5':
                            inputFlags &= ~16;
                            Minigame.fireHeld = false;
                            break;
                        case '6':
                            inputFlags &= ~2;
                            break;
                        case '8':
                            inputFlags &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                // In mode 2, command 202 restarts the minigame and command 203 loads the map. Both
                // leave only command 9 on the soft keys.
                if (Minigame.mode == 2) {
                    if (event == 3 && keyCode == 202) {
                        ArcadeCanvas.clearSoftKeys();
                        ArcadeCanvas.setSoftKey(9, 0);
                        Minigame.reset();
                        inputFlags &= ~16;
                        return;
                    }
                    if (event == 3 && keyCode == 203) {
                        ArcadeCanvas.clearSoftKeys();
                        ArcadeCanvas.setSoftKey(9, 0);
                        startLevelLoad(13);
                        return;
                    }
                } else if (Minigame.mode != 5 && Minigame.mode != 6) {
                    if (event == 3 && keyCode == 9) {
                        scheduleState(4);
                        return;
                    }
                } else {
                    // In modes 5 and 6, command 200 shows the result panel. Command 5 recomputes
                    // countUpEnd and reopens the menu panel.
                    if (keyCode == 1) Minigame.fireHeld = true;
                    if (keyCode == 200) {
                        Level.menuTimer = 0;
                        Level.resultPanel.resetScroll();
                        Minigame.mode = 6;
                    }
                    if (keyCode == 5) {
                        Level.countUpEnd = Level.drawResult(
                            Level.getTreasuresTaken(), Level.minStarPoints,
                            Level.getTreasureCount(), 0, true);
                        Level.menuTimer = 0;
                        Level.menuPanel.resetScroll();
                        Minigame.mode = 5;
                        return;
                    }
                }
                break;
            case 1002:
                // Panel keys follow GameDevice.phase: phase 3 uses the menu panel and phase 4 the
                // result panel.
                if (Level.menuPanel != null) {
                    if (GameDevice.phase == 3) {
                        Level.menuPanel.handleKey(keyCode, event);
                    } else if (GameDevice.phase == 4) {
                        Level.resultPanel.handleKey(keyCode, event);
                    }
                }

                if (event == 3) {
                    if (keyCode == 9) scheduleState(4);
                    // Same panel commands as modes 5 and 6 of state 1001. Here the result counts
                    // come from the odd and even stat sums instead of treasures.
                    if (GameDevice.phase == 3 || GameDevice.phase == 4) {
                        if (keyCode == 1) GameDevice.fireHeld = true;
                        if (keyCode == 200) {
                            Level.menuTimer = 0;
                            Level.resultPanel.resetScroll();
                            GameDevice.phase = 4;
                        }
                        if (keyCode == 5) {
                            Level.countUpEnd = Level.drawResult(
                                Level.sumOddStats(), Level.minStarPoints,
                                Level.sumEvenStats(), 0, true);
                            Level.menuTimer = 0;
                            Level.menuPanel.resetScroll();
                            GameDevice.phase = 3;
                        }
                    }
                }

                if (event == 0) {
                    switch (ci) {
                        case '*':
                            // Shortcut: stat 7 is counted once per unit of Level.sumEvenStats().
                            // With endingReached set, the device enters phase 5 and the camera
                            // moves over 3500 ms to centre the player, whose 16.16 position is
                            // shifted down to pixels. Otherwise play ends in phase 2.
                            if (cheatUnlocked && !inputLocked) {
                                dismissNotice();
                                int bonus = Level.sumEvenStats();
                                for (int i = 0; i < bonus; ++i)
                                    Level.countStat(7, 1);
                                if (endingReached) {
                                    GameDevice.timer = 0;
                                    GameDevice.phase = 5;
                                    int tx = Level.player.x >> 16;
                                    int ty = Level.player.y >> 16;
                                    Level.startCameraAnim(
                                        tx - (screenWidth >> 1),
                                        ty - (screenHeight >> 1),
                                        3500);
                                    break;
                                }
                                GameDevice.phase = 2;
                            }
                            break;
                        case '2':
                            inputFlags |= 4;
                            break;
                        case '4':
                            inputFlags |= 1;
                            break;
                        case '5':
                            inputFlags |= 16;
                            GameDevice.fireHeld = true;
                            break;
                        case '6':
                            inputFlags |= 2;
                            break;
                        case '8':
                            inputFlags |= 8;
                            break;
                        default:
                            break;
                    }
                }
                if (event == 1) {
                    switch (ci) {
                        case '2':
                            inputFlags &= ~4;
                            break;
                        case '4':
                            inputFlags &= ~1;
                            break;
                        case '5':
                            inputFlags &= ~16;
                            GameDevice.fireHeld = false;
                            break;
                        case '6':
                            inputFlags &= ~2;
                            break;
                        case '8':
                            inputFlags &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1004:
                return;
            default:
                break;
        }
    }

    /**
     * Reached from result screen 8 on any key. With 96 or more stars, final result screen 9 loads,
     * otherwise screen 7.
     */
    private static void advanceAfterRound() {
        if (starCount >= 96) {
            startLevelLoad(9);
        } else {
            startLevelLoad(7);
        }
    }

    /**
     * Puts the walker at (x, y), given in 16.16, and the camera so that point is centred.
     * screenWidth << 15 equals half the width in 16.16, so a width of 176 subtracts 88 << 16. A
     * 1024 ms pan toward the current node then starts.
     */
    private static void centerCameraOn(int x, int y) {
        cursorX = x;
        cursorY = y;
        targetCameraX = Level.nodes[currentLevel][0] - (screenWidth >> 1) << 16;
        targetCameraY = Level.nodes[currentLevel][1] - (screenHeight >> 1) << 16;
        destX = Level.nodes[currentLevel][0] << 16;
        destY = Level.nodes[currentLevel][1] << 16;

        cameraX = cursorX - (screenWidth << 15);
        cameraY = cursorY - (screenHeight << 15);
        // The pan velocity is computed from the position before the clamp below.
        beginCameraPan(1024);

        // Camera bounds used everywhere in this class: x is never below 0, y is never above
        // Level.tileHeight. The far edge is clamped only when the world is larger than the screen on
        // that axis.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (Level.levelWidth > screenWidth && (cameraX >> 16) > (Level.levelWidth - screenWidth)) {
            cameraX = Level.levelWidth - screenWidth << 16;
        }

        if ((cameraY >> 16) < Level.tileHeight) {
            cameraY = Level.tileHeight << 16;
        } else if (Level.levelHeight > screenHeight && (cameraY >> 16) > (Level.levelHeight - screenHeight)) {
            cameraY = Level.levelHeight - screenHeight << 16;
        }
    }

    /**
     * Aims the camera so the current node is centred and sets the walker's destination to that
     * node. The velocity covers the gap in `frames` milliseconds, because updateCamera multiplies
     * it by elapsed ms. Example: a gap of 64 px is 4194304 units, giving 4096 per ms over 1024 ms.
     * Integer division drops the remainder, and updateCamera stops moving when the timer runs out.
     */
    private static final void beginCameraPan(int frames) {
        targetCameraX = Level.nodes[currentLevel][0] - (screenWidth >> 1) << 16;
        targetCameraY = Level.nodes[currentLevel][1] - (screenHeight >> 1) << 16;
        destX = Level.nodes[currentLevel][0] << 16;
        destY = Level.nodes[currentLevel][1] << 16;

        cameraVelX = (targetCameraX - cameraX) / frames;
        cameraVelY = (targetCameraY - cameraY) / frames;
        cameraTimer = frames;
    }

    /**
     * Handles host events by type. Type 2 starts init state 24. Type 0 clears the music request,
     * deactivates TextRenderer and opens menu 4 for most states. Type 1 clears the info screen,
     * may restart the music and clears input. Type 5 drops loaded sprites and hands over to the
     * session in state 18.
     */
    public final void onAppEvent(int eventType) {
        if (eventType == 2) {
            setNextState(24);
        }

        if (eventType == 0) {
            stateFlags[0] = 0;
            TuxedoMenu.lastAction = 0;
            // States 1, 1000 and 24 are multi-tick loading or init states and keep running. In the
            // second group only state 2 is rescheduled, as menu 2. Every other state opens menu 4.
            if (state == 1 || state == 1000 || state == 24) {
                // Intentionally empty
            } else if (state == 0 || state == 16 || state == 14
                    || state == 15 || state == 1 || state == 24
                    || state == 18 || state == 2) {
                if (state == 2) {
                    scheduleState(2);
                }
            } else {
                scheduleState(4);
            }
            TextRenderer.setActive(false);
        }

        if (eventType == 1) {
            showNotice = false;
            if (state == 0 && currentMenu != 4 && currentMenu != 5
                    && currentMenu != 1 && currentMenu != 0
                    && currentMenu != 3) {
                // A true result from playSound records 2, so tick does not request the music
                // again. Menus 0, 1, 3, 4 and 5 are skipped.
                if (TextRenderer.playSound(0x20000, -1, false)) {
                    stateFlags[0] = 2;
                }
            }
            TuxedoMenu.lastAction = 0;
            // Clearing inputFlags keeps a key pressed before the event from staying held until a
            // release arrives.
            inputFlags = 0;
        }

        if (eventType == 5) {
            clearSprites();
            setNextState(18);
            // stateFlags[6] 0 and [7] 2 make the end of state 18 open menu 2.
            stateFlags[6] = 0;
            stateFlags[7] = 2;
        }
    }

    public final void resetFrameTimes() {
        System.currentTimeMillis();
    }

    /**
     * Advances the game by elapsed ms. Most states gather time in frameTick and act only once it
     * passes 20 ms, capped at 200 ms, so a long stall moves the game by at most 200 ms in one
     * step. Any exception is printed and ends this tick, and the next tick runs normally.
     */
    public final void tick(int elapsed) {
        // The map and the two play states are the only ones that skip suppressTiming.
        if (state != 1002 && state != 13 && state != 1004 && state != 1001) {
            Arcade.GameMidlet.suppressTiming();
        }

        try {
            // Order matters. applyPendingState may enter state 0, and applyStateChange can then
            // open the menu requested by scheduleState in the same tick.
            applyPendingState();
            applyStateChange();

            if (state == 0 && currentMenu != 4 && currentMenu != 5
                    && currentMenu != 1 && currentMenu != 0
                    && currentMenu != 3 && stateFlags[0] == 1) {
                if (TextRenderer.playSound(0x20000, -1, false)) {
                    stateFlags[0] = 2;
                }
            }

            switch (state) {
                case 0:
                    // Menus 0 and 1 update every tick without throttling or particles. Other menus
                    // share the 20 ms step with the particles and the scrolling background.
                    if (currentMenu < 2) {
                        handleMenuResult();
                        needsRedraw = true;
                    } else {
                        frameTick += elapsed;
                        if (frameTick > 20) {
                            if (frameTick > 200) frameTick = 200;
                            handleMenuResult();
                            updateParticles(frameTick);
                            needsRedraw = true;
                            frameTick = 0;
                        }
                    }
                    return;

                case 1:
                    updateLoading(elapsed);
                    return;

                case 2:
                    stateTimer += elapsed;
                    // A 5 or star press skips ahead. Before 3000 ms it jumps to the second
                    // picture, which paint switches to at 3000 ms. After that it jumps to 6000 ms,
                    // which ends the screen.
                    if (inputFlags != 0) {
                        if (stateTimer < 3000) {
                            stateTimer = 3000;
                        } else {
                            stateTimer = 6000;
                        }
                        inputFlags = 0;
                    }
                    if (stateTimer >= 6000) {
                        // The two images are dropped before menu 2 opens.
                        images[0] = null;
                        images[2] = null;
                        scheduleState(2);
                    }
                    return;

                case 3:
                    stateTimer += elapsed;
                    splashFrames[splashIndex].tick(elapsed);
                    boolean splashDone = false;
                    if (splashFrames[splashIndex].isDone()) {
                        // A frame advances when its animation is done. Frame 6 also resets
                        // stateTimer so the slide of frame 7 in paint starts from 0. Frame 7
                        // finishing ends the sequence.
                        switch (splashIndex) {
                            case 6:
                                stateTimer = 0;
                                splashIndex++;
                                break;
                            case 7:
                                splashDone = true;
                                break;
                            default:
                                splashIndex += 1;
                                break;
                        }
                    }
                    // Any key skips the rest of the splash and loads the map intro.
                    if (inputFlags != 0) splashDone = true;
                    if (splashDone) startLevelLoad(22);
                    return;

                case 5: return;
                case 14: return;
                case 15: return;
                case 16: return;
                case 1004: return;

                case 6:
                case 7:
                case 8:
                case 9:
                    frameTick += elapsed;
                    if (frameTick > 20) {
                        if (frameTick > 200) frameTick = 200;
                        loadingAnim.tick(frameTick);
                        if (state == 6) {
                            menus[16].tick(frameTick);
                        } else if (state == 9) {
                            menus[19].tick(frameTick);
                        } else if (state == 8) {
                            menus[18].tick(frameTick);
                        } else {
                            menus[17].tick(frameTick);
                        }
                        updateCamera(frameTick);
                        screenTimer += frameTick;

                        // Any key leaves these screens. State 8 continues to the next round. In 7
                        // and 9, confirm scores the level and other keys go to state 6. In 6,
                        // confirm wipes the save, then menu 2 opens.
                        if (inputFlags != 0) {
                            if (state == 8) {
                                advanceAfterRound();
                            } else if (state == 7 || state == 9) {
                                if ((inputFlags & 16) != 0) {
                                    applyLevelResult(2);
                                } else {
                                    setNextState(6);
                                }
                            } else if (state == 6) {
                                if ((inputFlags & 16) != 0) {
                                    resetSave();
                                }
                                scheduleState(2);
                            } else {
                                startLevelLoad(22);
                            }
                        }
                        needsRedraw = true;
                        frameTick = 0;
                    }
                    return;

                case 13:
                    break;

                case 17:
                    updateTransition();
                    return;

                case 18:
                    // processFrame returns 0 while the session runs. Result 4 marks fromSavedGame.
                    // The next step depends on stateFlags[6]. With 13 and result 3, menu 2 opens.
                    // With 17, menu 2 opens after a transition. With 0, menu stateFlags[7] opens.
                    // Any other value is a state, loaded first when pendingResume was set by a new
                    // game.
                    int result = session.processFrame(elapsed);
                    if (result != 0) {
                        fromSavedGame = result == 4;
                        if (result == 3 && stateFlags[6] == 13) {
                            scheduleState(2);
                        } else if (stateFlags[6] == 17) {
                            scheduleTransition(0, 2);
                        } else if (stateFlags[6] == 0) {
                            scheduleState(stateFlags[7]);
                        } else if (pendingResume) {
                            startLevelLoad(stateFlags[6]);
                            pendingResume = false;
                        } else {
                            setNextState(stateFlags[6]);
                        }
                    }
                    return;

                case 20:
                    // State 20 never calls updateCamera, so the bounds are applied here instead.
                    if (cameraX < 0) {
                        cameraX = 0;
                    } else if (Level.levelWidth > screenWidth
                            && (cameraX >> 16) > (Level.levelWidth - screenWidth)) {
                        cameraX = Level.levelWidth - screenWidth << 16;
                    }

                    if ((cameraY >> 16) < Level.tileHeight) {
                        cameraY = Level.tileHeight << 16;
                    } else if (Level.levelHeight > screenHeight
                            && (cameraY >> 16) > (Level.levelHeight - screenHeight)) {
                        cameraY = Level.levelHeight - screenHeight << 16;
                    }

                    updateEnding(elapsed);
                    return;

                case 21:
                    screenTimer += elapsed;
                    menus[21].tick(elapsed);
                    // Bit 16 starts the level through the minigame load. Any other key returns to
                    // the map, with the start hint shown first while node 1 is unfinished.
                    if (inputFlags != 0) {
                        if ((inputFlags & 16) != 0) {
                            startLevelLoad(1001);
                        } else {
                            // The hint text depends on whether the walker is on node 39, the
                            // starting node set by resetSave.
                            if (levelStates[1] < 2) {
                                if (currentLevel != 39) {
                                    showNoticeText(ArcadeCanvas.readString(83));
                                } else {
                                    showNoticeText(ArcadeCanvas.readString(82));
                                }
                                startNoticeFadeIn();
                                noticePending = true;
                            }
                            Level.flagRender = true;
                            setNextState(13);
                        }
                    }
                    return;

                case 22:
                    // State 22 shows no entry wipe: introProgress at 512 counts as finished.
                    introProgress = 512;
                    break;

                case 23:
                    // Setup over four ticks: 0 → 25, then commands are registered, then menus are
                    // built, then a transition to menu 5. paint draws stateFlags[1] as a
                    // percentage.
                    if (stateFlags[1] == 100) {
                        scheduleTransition(0, 5);
                    } else if (stateFlags[1] == 75) {
                        buildMenus(true);
                        stateFlags[1] = 100;
                    } else if (stateFlags[1] == 25) {
                        registerCommands();
                        stateFlags[1] = 75;
                    } else {
                        stateFlags[1] = 25;
                    }
                    return;

                case 24:
                    runInitStep();
                    return;

                case 1000:
                    // Loading starts only after paint has drawn the loading screen once and set
                    // loadDone. Each tick loads at most one sprite. Index 0 is a first step that
                    // picks a random flash picture and returns. On the next tick flashSprite is
                    // set, and loadIndex moves on to 1.
                    if (loadDone) {
                        // Once every queued slot is loaded, or the scan reaches 128, loadStep runs
                        // the setup for the context, possibly over several ticks.
                        if (loadedCount < loadTotal && loadIndex < 128) {
                            if (loadIndex == 0) {
                                int randomId;
                                if (flashSprites == null) {
                                    flashSprites = new Sprite[4];
                                }
                                if (loadContext == 3) {
                                    flashSprite = null;
                                } else if (flashSprite == null) {
                                    randomId = Level.nextRandom(4);
                                    switch (randomId) {
                                        case 0:
                                            flashSprites[randomId] = new Sprite(
                                                Sprite.loadSprite(spriteOffsets[117]), false);
                                            break;
                                        case 1:
                                            flashSprites[randomId] = new Sprite(
                                                Sprite.loadSprite(spriteOffsets[118]), false);
                                            break;
                                        case 2:
                                            flashSprites[randomId] = new Sprite(
                                                Sprite.loadSprite(spriteOffsets[119]), false);
                                            break;
                                        case 3:
                                            flashSprites[randomId] = new Sprite(
                                                Sprite.loadSprite(spriteOffsets[120]), false);
                                            break;
                                        default:
                                            break;
                                    }
                                    flashSprite = flashSprites[randomId];
                                    return;
                                }
                                loadIndex++;
                            } else {
                                // A slot that still holds data counts as loaded without being read
                                // again.
                                if (spriteLoaded[loadIndex] == 1) {
                                    if (spriteData[loadIndex] == null) {
                                        spriteData[loadIndex] = Sprite.loadSprite(spriteOffsets[loadIndex]);
                                    }
                                    loadedCount++;
                                    spriteLoaded[loadIndex] = 2;
                                }
                                if (loadedCount < loadTotal) {
                                    /* skip to the next queued sprite */
                                    for (; loadIndex < 128 && spriteLoaded[loadIndex] != 1; loadIndex++) {
                                    }
                                }
                            }
                        } else {
                            loadStep(loadTick);
                        }
                        return;
                    }
                    return;

                case 1001:
                    // driftTime grows only in freePlay or on tier-2 nodes; scrollOffset always
                    // grows.
                    frameTick += elapsed;
                    if (frameTick > 20) {
                        if (frameTick > 200) frameTick = 200;
                        // Minigame.tick receives the clamped step, not the raw elapsed time.
                        Minigame.tick(frameTick);
                        needsRedraw = true;
                        frameTick = 0;
                    }
                    return;

                case 1002:
                    frameTick += elapsed;
                    if (frameTick > 20) {
                        if (frameTick > 200) frameTick = 200;
                        GameDevice.tick(frameTick);
                        if (freePlay || Level.nodes[currentLevel][5] == 2) {
                            driftTime += frameTick;
                        }
                        scrollOffset += frameTick;
                        needsRedraw = true;
                        frameTick = 0;
                    }
                    return;

                default:
                    return;
            }

            // Shared by map states 13 and 22 after their switch cases break out.
            frameTick += elapsed;
            if (frameTick > 20) {
                if (frameTick > 200) frameTick = 200;
                // introProgress counts milliseconds of the entry wipe up to 512. The map below is
                // frozen while it runs.
                if (introProgress < 512) {
                    introProgress += frameTick;
                } else {
                    // The intro ends after 5000 ms or on any key. The camera snaps to the current
                    // node with no pan, and the map opens.
                    if (state == 22) {
                        screenTimer += frameTick;
                        if (screenTimer > 5000 || inputFlags != 0) {
                            cameraX = Level.nodes[currentLevel][0] - (screenWidth >> 1) << 16;
                            cameraY = Level.nodes[currentLevel][1] - (screenHeight >> 1) << 16;
                            cameraVelX = 0;
                            cameraVelY = 0;
                            cameraTimer = 0;
                            setNextState(13);
                        }
                    }
                    if (state == 13) {
                        updateNotice(frameTick);
                        // While positive, hintTimer makes drawHud blink the star counter. It
                        // switches off after 15000 ms. It advances by the raw elapsed time, not
                        // the clamped step.
                        if (hintTimer > 0) {
                            if (hintTimer > 15000) {
                                hintTimer = -1;
                            } else {
                                hintTimer += elapsed;
                            }
                        }
                    }
                    levelSprites[2].tick(frameTick);
                    levelSprites[13].tick(frameTick);
                    levelSprites[14].tick(frameTick);
                    levelSprites[15].tick(frameTick);
                    levelSprites[12].tick(frameTick);
                    if (markerSprites != null && markerSprites[3] != null) {
                        markerSprites[3].tick(frameTick);
                    }
                    updateCamera(frameTick);
                    // The walker moves 4500 units of 16.16 per ms, so 100 px take about 1456 ms.
                    // On passing the destination it snaps onto it, goes idle, refreshes the soft
                    // keys (command 205 may now apply) and plays one random idle animation.
                    switch (moveDir) {
                        case -1:
                            // Idle cycle: when the one-shot animation is done and the delay is 0,
                            // the loop restarts with a new delay. When the delay drops below 0, a
                            // variation plays once.
                            if (walkerSprite.isDone() && walkerIdleTimer == 0) {
                                walkerSprite.playAnimation(2, -1, false);
                                walkerIdleTimer = 1000 + Level.nextRandom(3000);
                            } else if (walkerIdleTimer < 0) {
                                walkerSprite.playAnimation(
                                    2 + Level.nextRandom(4), 1, false);
                                walkerIdleTimer = 0;
                            } else if (walkerIdleTimer > 0) {
                                walkerIdleTimer -= elapsed;
                            }
                            break;
                        case 0:
                            cursorY -= 4500 * frameTick;
                            if (cursorY < destY) {
                                cursorY = destY;
                                moveDir = -1;
                                resetInput();
                                walkerSprite.playAnimation(
                                    2 + Level.nextRandom(4), 1, false);
                            }
                            break;
                        case 1:
                            cursorX += 4500 * frameTick;
                            if (cursorX > destX) {
                                cursorX = destX;
                                moveDir = -1;
                                resetInput();
                                walkerSprite.playAnimation(
                                    2 + Level.nextRandom(4), 1, false);
                            }
                            break;
                        case 2:
                            cursorY += 4500 * frameTick;
                            if (cursorY > destY) {
                                cursorY = destY;
                                moveDir = -1;
                                resetInput();
                                walkerSprite.playAnimation(
                                    2 + Level.nextRandom(4), 1, false);
                            }
                            break;
                        case 3:
                            cursorX -= 4500 * frameTick;
                            if (cursorX < destX) {
                                cursorX = destX;
                                moveDir = -1;
                                resetInput();
                                walkerSprite.playAnimation(
                                    2 + Level.nextRandom(4), 1, false);
                            }
                            break;
                        default:
                            break;
                    }
                    walkerSprite.tick(frameTick);
                }
                needsRedraw = true;
                frameTick = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes a load for loadContext after its sprites are in spriteData. The load ends when
     * loadTick reaches 12, because nextState is then set to loadContext. Contexts built in one
     * call jump loadTick to 12 at once. Contexts 1001 and 1002 keep continueLoading false, so
     * Minigame.loadStep or GameDevice.loadStep runs with steps 0 to 11 over twelve ticks.
     */
    private static void loadStep(int step) {
        boolean continueLoading = true;

        switch (loadContext) {
            case 3:
                // Built once and reused. Entering state 3 only resets their animations.
                if (splashFrames == null) {
                    splashFrames = new Sprite[9];
                    splashFrames[0] = new Sprite(spriteData[101], false);
                    splashFrames[1] = new Sprite(spriteData[102], false);
                    splashFrames[2] = new Sprite(spriteData[103], false);
                    splashFrames[3] = new Sprite(spriteData[104], false);
                    splashFrames[4] = new Sprite(spriteData[105], false);
                    splashFrames[5] = new Sprite(spriteData[106], false);
                    splashFrames[6] = new Sprite(spriteData[107], false);
                    splashFrames[7] = new Sprite(spriteData[108], false);
                    splashFrames[8] = new Sprite(spriteData[109], false);
                }
                break;

            case 6:
            case 7:
            case 8:
            case 9:
                // Rebuilt for each result screen. Text 68 is wrapped to three quarters of the
                // screen width.
                loadingAnim = new Sprite(spriteData[126], true);
                loadingLines = TuxedoMenu.wrapText(
                    ArcadeCanvas.readString(68),
                    bitmapFonts[0],
                    screenWidth - (screenWidth >> 2));
                break;

            case 13:
            case 20:
            case 22:
                // The hint is queued here for map contexts, which then fall through so they also
                // load the level in step 0.
                if (levelStates[1] < 2) {
                    if (currentLevel != 39) {
                        showNoticeText(ArcadeCanvas.readString(83));
                    } else {
                        showNoticeText(ArcadeCanvas.readString(82));
                    }
                    startNoticeFadeIn();
                    noticePending = true;
                }
                // fall through
            case 1001:
                if (step == 0) {
                    try {
                        // Any exception from the level load is swallowed, and the setup below
                        // still runs.
                        Level.load(ArcadeCanvas.openStream(65538), 44, false, 4);
                        ArcadeCanvas.clearCacheMask(ArcadeCanvas.cacheMask);
                    } catch (Exception ex) {
                    }
                    // Only map contexts build the walker and the map sprites. clearSprites nulls
                    // levelSprites and walkerSprite before every load, so the null checks rebuild
                    // them each time. markerSprites survive and are built once.
                    if (loadContext != 1001) {
                        if (walkerSprite == null) {
                            walkerSprite = new Sprite(new short[][] {
                                spriteData[74], spriteData[75], spriteData[52], spriteData[56],
                                spriteData[57], spriteData[54], spriteData[55], spriteData[53]}, true);
                        }
                        // A null node entry skips centring, and the camera keeps its old position.
                        if (Level.nodes[currentLevel] != null) {
                            centerCameraOn(Level.nodes[currentLevel][0] << 16,
                                Level.nodes[currentLevel][1] << 16);
                        }
                        moveDir = -1;
                        walkerSprite.playAnimation(2, -1, false);
                        if (levelSprites == null) {
                            levelSprites = new Sprite[16];
                            levelSprites[0] = new Sprite(spriteData[83], false);
                            levelSprites[1] = new Sprite(spriteData[84], false);
                            levelSprites[2] = new Sprite(spriteData[86], true);
                            levelSprites[3] = new Sprite(spriteData[85], false);
                            levelSprites[4] = new Sprite(spriteData[87], false);
                            levelSprites[6] = new Sprite(spriteData[91], false);
                            levelSprites[7] = new Sprite(spriteData[121], false);
                            levelSprites[8] = new Sprite(spriteData[122], false);
                            levelSprites[9] = new Sprite(spriteData[123], false);
                            levelSprites[10] = new Sprite(spriteData[124], false);
                            levelSprites[13] = new Sprite(spriteData[88], true);
                            levelSprites[14] = new Sprite(spriteData[12], true);
                            levelSprites[11] = new Sprite(spriteData[92], false);
                            levelSprites[12] = new Sprite(spriteData[89], true);
                            levelSprites[15] = new Sprite(spriteData[90], true);
                        }
                        if (markerSprites == null) {
                            markerSprites = new Sprite[4];
                            markerSprites[0] = new Sprite(spriteData[93], false);
                            markerSprites[1] = new Sprite(spriteData[94], false);
                            markerSprites[2] = new Sprite(spriteData[95], false);
                            markerSprites[3] = new Sprite(spriteData[96], true);
                        }
                        new Sprite(spriteData[29], false);
                        Level.hudIconA = new Sprite(spriteData[127], false);
                        if (Level.digitSpriteB == null || Level.digitSpriteA == null) {
                            Level.digitSpriteB = new Sprite(spriteData[80], false);
                            Level.digitSpriteA = new Sprite(spriteData[35], false);
                        }
                    }
                }
                if (loadContext == 1001) {
                    continueLoading = false;
                    if (step == 0) {
                        ArcadeCanvas.clearCacheMask(ArcadeCanvas.cacheMask);
                    }
                    Minigame.loadStep(step);
                } else if (loadContext == 20) {
                    // Context 20 builds the unlock list, which also enters end mode 1 and starts
                    // its notice.
                    showUnlockMenu();
                } else if (loadContext == 22) {
                    // Starts the camera on the first type-3 node (objects[i][4] == 3) whose state
                    // is still 0 or 1. It then pans to the current node over 5000 ms. Index 0 of
                    // Level.nodes is never used as a node.
                    screenTimer = 0;
                    for (int i = 1; i < Level.maxObjects; i++) {
                        if (Level.nodes[i] != null && (levelStates[i] == 1 || levelStates[i] == 0)
                                && Level.nodes[i][4] == 3) {
                            cameraX = Level.nodes[i][0] - (screenWidth >> 1) << 16;
                            cameraY = Level.nodes[i][1] - (screenHeight >> 1) << 16;
                            if (cameraX < 0) {
                                cameraX = 0;
                            } else if (Level.levelWidth > screenWidth
                                    && (cameraX >> 16) > (Level.levelWidth - screenWidth)) {
                                cameraX = Level.levelWidth - screenWidth << 16;
                            }
                            if ((cameraY >> 16) < Level.tileHeight) {
                                cameraY = Level.tileHeight << 16;
                            } else if (Level.levelHeight > screenHeight
                                    && (cameraY >> 16) > (Level.levelHeight - screenHeight)) {
                                cameraY = Level.levelHeight - screenHeight << 16;
                            }
                            beginCameraPan(5000);
                            break;
                        }
                    }
                }
                break;

            case 1002:
                continueLoading = false;
                GameDevice.loadStep(step);
                break;

            default:
                break;
        }

        if (continueLoading) {
            loadTick = 12;
        } else {
            loadTick++;
        }
        if (loadTick >= 12) {
            ArcadeCanvas.clearCache();
            // The switch goes through nextState, so applyPendingState enters the context on the
            // next tick. Clearing flashSprite makes the next load pick a new picture.
            nextState = loadContext;
            flashSprite = null;
        }
    }

    /**
     * Keeps two particles alive in the pool of five. A call that spawns does not move anything,
     * because moving only happens when the count is already 2. Movement scales with screen size.
     * For width 176, auxX 2500 and 20 ms, x grows by 176·2500·20 >> 7 = 68750 units, about 1 px.
     * auxY starts at -24500, so particles rise, and it grows by 25 per ms.
     */
    private static void updateParticles(int elapsed) {
        int width = screenWidth;
        int height = screenHeight;
        // scrollOffset drives the scrolling strips of drawMenuBackground, which runs in the same
        // menu states.
        scrollOffset += elapsed;

        if (particleCount < 2) {
            int want = 2 - particleCount;
            particleCount += want;
            for (int i = 0; i < want; ++i) {
                for (int j = 0; j < particles.length; ++j) {
                    // Each new particle takes the first free slot and starts just below the bottom
                    // edge at a random x.
                    if (particles[j] == null) {
                        particles[j] = new Sprite(particleSprites[Level.nextRandom(3)], true);
                        particles[j].life = 3000 + Level.nextRandom(2000);
                        particles[j].x = Level.nextRandom(screenWidth) << 16;
                        particles[j].y = screenHeight + Level.nextRandom(30) << 16;
                        particles[j].auxX = Level.nextRandom(5000) - 2500;
                        particles[j].auxY = -24500;
                        break;
                    }
                }
            }
        } else if (particleCount > 0) {
            for (int k = 0; k < particles.length; ++k) {
                if (particles[k] != null) {
                    particles[k].life -= elapsed;
                    if (particles[k].life > 0) {
                        particles[k].x += width * particles[k].auxX * elapsed >> 7;
                        particles[k].y += height * particles[k].auxY * elapsed >> 8;
                        particles[k].auxY += 25 * elapsed;
                        particles[k].tick(elapsed);
                    } else {
                        particleCount--;
                        particles[k] = null;
                    }
                }
            }
        }
    }

    /**
     * Moves the camera by velocity times elapsed ms until the pan timer runs out, then clamps it
     * to the bounds used throughout this class.
     */
    private static void updateCamera(int elapsed){
        if (cameraTimer > 0) {
            cameraTimer -= elapsed;
            if (cameraTimer <= 0) {
                cameraVelX = 0;
                cameraVelY = 0;
                cameraTimer = 0;
            }
        }

        cameraX += cameraVelX * elapsed;
        cameraY += cameraVelY * elapsed;

        if (cameraX < 0) {
            cameraX = 0;
        } else if (Level.levelWidth > screenWidth
                && (cameraX >> 16) > (Level.levelWidth - screenWidth)) {
            cameraX = Level.levelWidth - screenWidth << 16;
        }

        if ((cameraY >> 16) < Level.tileHeight) {
            cameraY = Level.tileHeight << 16;
        } else if (Level.levelHeight > screenHeight
                && (cameraY >> 16) > (Level.levelHeight - screenHeight)) {
            cameraY = Level.levelHeight - screenHeight << 16;
        }
    }

    /**
     * Applied by applyPendingState at the start of the next tick. A later request in the same tick
     * replaces this one.
     */
    private static void setNextState(int state) {
        nextState = state;
    }

    /* Switches to the menu state and opens the given menu */
    private static void scheduleState(int state) {
        // Both parts are needed, because applyStateChange opens the menu only once state is 0.
        nextState = 0;
        pendingState = state;
    }

    /**
     * Opens the menu in pendingState once state 0 is active. If state is not 0 yet, the request
     * waits.
     */
    private static final void applyStateChange() {
        if (pendingState == -1 || state != 0) {
            return;
        }
        currentMenu = pendingState;
        menus[currentMenu].resetScroll();
        pendingState = -1;

        // Menu 0 keeps its current selection so handleMenuResult only relabels when it changes.
        if (currentMenu == 0) {
            stateFlags[8] = menus[currentMenu].selected;
        }
        if (currentMenu != 1 && currentMenu != 0) {
            if (currentMenu == 4 || currentMenu == 5) {
                TextRenderer.setActive(false);
                stateFlags[0] = 1;
            }
        }
        inputFlags = 0;
        TuxedoMenu.lastAction = 0;
    }

    /**
     * Enters nextState. The old state goes to prevState, and menu 4 is rebuilt because its first
     * item depends on prevState. The entry work for the new state then runs. frameTick is reset at
     * the end so the first throttled step starts from zero.
     */
    private static final void applyPendingState() {
        if (nextState == -1) {
            return;
        }
        inputFlags = 0;
        prevState = state;
        state = nextState;
        nextState = -1;
        rebuildPauseMenu();

        switch (state) {
            case 0:
                stateTimer = 0;
                inputFlags = 0;
                if (resetOnLoad) {
                    buildMenus(true);
                    resetOnLoad = false;
                }
                // Coming back from state 16 restarts the menu music.
                if (prevState == 16) {
                    TextRenderer.playSound(0x20000, -1, false);
                }
                // For menus 2, 4 and 21, the theme sprites for the current difficulty are loaded
                // again.
                if (currentMenu == 2 || currentMenu == 4
                        || currentMenu == 21) {
                    loadThemeSprites();
                }
                break;

            case 23:
                TextRenderer.setActive(false);
                // fall through
            case 1:
                stateFlags[1] = 0;
                stateTimer = 0;
                inputFlags = 0;
                Arcade.GameMidlet.getInstance().resetFrameTimes();
                ArcadeCanvas.clearSoftKeys();
                break;

            case 2:
                TextRenderer.playSound(0x20000, -1, false);
                stateTimer = 0;
                inputFlags = 0;
                break;

            case 3:
                ArcadeCanvas.clearSoftKeys();
                ArcadeCanvas.setSoftKey(14, 0);
                stateTimer = 0;
                inputFlags = 0;
                // Every splash frame restarts at animation 0, so a replay starts from its
                // beginning.
                for (int i = 0; i < 9; ++i) {
                    splashFrames[i].setAnimation(0);
                }
                splashIndex = 0;
                TextRenderer.playSound(0x20000, -1, false);
                break;

            case 5:
                stateFlags[1] = 0;
                // fall through
            case 1000:
                inputFlags = 0;
                ArcadeCanvas.clearSoftKeys();
                TextRenderer.setActive(false);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
                stateTimer = 0;
                inputFlags = 0;
                screenTimer = 0;
                if (state == 8) {
                    menus[18].resetScroll();
                } else if (state == 6) {
                    menus[16].resetScroll();
                } else if (state == 7) {
                    menus[17].resetScroll();
                } else if (state == 9) {
                    menus[19].resetScroll();
                }
                break;

            // Entering the map saves the progress. If Level.levelChanged is set, the map is not
            // shown yet: a load for result screen 8 (difficulty 4) or intro 22 follows instead.
            case 13:
                Level.menuPanel = null;
                Level.resultPanel = null;
                saveGame();
                if (Level.levelChanged) {
                    Level.levelChanged = false;
                    if (difficulty == 4) {
                        startLevelLoad(8);
                    } else {
                        startLevelLoad(22);
                    }
                } else {
                    TextRenderer.playSound(0x20002, -1, false);
                    resetInput();
                }
                break;

            case 18:
                TextRenderer.setActive(true);
                ArcadeCanvas.clearSoftKeys();
                break;

            case 20:
                if (endMode == 1) {
                    unlockMenu.resetScroll();
                }
                break;

            case 21:
                screenTimer = 0;
                inputFlags = 0;
                menus[21].resetScroll();
                break;

            case 22:
                ArcadeCanvas.clearSoftKeys();
                ArcadeCanvas.setSoftKey(14, 0);
                stateTimer = 0;
                inputFlags = 0;
                screenTimer = 0;
                break;

            case 24:
                stateFlags[1] = 0;
                break;

            case 1001:
                // After a load, prevState is 1000, so Level.setTheme is not called here in that
                // case.
                if (prevState == 0 || prevState == 17 || prevState == 1001) {
                    Level.setTheme(3);
                }
                // The soft keys follow the mode the minigame resumes in, and only plain play gets
                // command 9.
                if (Minigame.mode == 2) {
                    Minigame.screen.resetScroll();
                } else if (Minigame.mode == 4 || Minigame.mode == 5) {
                    Level.menuPanel.resetScroll();
                } else if (Minigame.mode == 6) {
                    Level.resultPanel.resetScroll();
                } else {
                    ArcadeCanvas.clearSoftKeys();
                    ArcadeCanvas.setSoftKey(9, 0);
                }
                TextRenderer.playSound(0x20003, -1, false);
                break;

            case 1002:
                // The theme comes from the tier of the node, column 5 of Level.nodes.
                if (prevState == 0 || prevState == 17 || prevState == 1002) {
                    Level.setTheme(Level.nodes[currentLevel][5]);
                }
                if (GameDevice.phase == 2 || GameDevice.phase == 3) {
                    Level.menuPanel.resetScroll();
                } else if (GameDevice.phase == 4) {
                    Level.resultPanel.resetScroll();
                } else {
                    ArcadeCanvas.clearSoftKeys();
                    ArcadeCanvas.setSoftKey(9, 0);
                }
                TextRenderer.playSound(0x20000, -1, false);
                break;

            default:
                break;
        }

        frameTick = 0;
        Arcade.GameMidlet.getInstance().resetFrameTimes();
    }

    /**
     * Writes record "g" in this order: difficulty byte, starCount byte, unlockCount int,
     * unlockBits int, one byte per levelStates entry, one int per levelScores entry, one boolean
     * per unlockedFlags entry, and currentLevel as a byte. loadSave reads the same order, so both
     * must change together. Any write error stores null in place of the record.
     */
    private static void saveGame() {
        if (!cheatUnlocked && !fromSavedGame) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            try {
                dos.writeByte(difficulty);
                dos.writeByte(starCount);
                dos.writeInt(unlockCount);
                dos.writeInt(unlockBits);
                for (int i = 0; i < levelStates.length; ++i) {
                    dos.writeByte(levelStates[i]);
                }
                for (int i = 0; i < levelScores.length; ++i) {
                    dos.writeInt(levelScores[i]);
                }
                for (int i = 0; i < unlockedFlags.length; ++i) {
                    dos.writeBoolean(unlockedFlags[i]);
                }
                dos.writeByte(currentLevel);
                ArcadeCanvas.writeRecord("g", stream.toByteArray());
            } catch (Exception ex) {
                ArcadeCanvas.writeRecord("g", null);
            }
        }

        // The cache is cleared whether or not a record was written.
        ArcadeCanvas.clearCacheMask(ArcadeCanvas.cacheMask);
    }

    /**
     * Restores a new game: every node at state 0 with score 0, all flags cleared, difficulty 1, no
     * stars or unlocks, the walker on node 39, and record "g" removed. The arrays must already
     * exist, so loadSave allocates them first.
     */
    private static void resetSave() {
        for (int i = 0; i < levelStates.length; ++i) {
            levelStates[i] = 0;
            levelScores[i] = 0;
        }
        for (int i = 0; i < unlockedFlags.length; ++i) {
            unlockedFlags[i] = false;
        }
        difficulty = 1;
        starCount = 0;
        unlockCount = 0;
        unlockBits = 0;
        currentLevel = 39;

        ArcadeCanvas.writeRecord("g", null);
    }

    /**
     * Allocates the progress arrays, sized by Level.maxObjects and 33, then reads record "g" in
     * saveGame's order. A missing record or any read error falls back to resetSave, so a partly
     * read record does not survive.
     */
    private static void loadSave() {
        levelStates = new byte[Level.maxObjects];
        levelScores = new int[Level.maxObjects];
        unlockedFlags = new boolean[33];
        boolean loaded = false;
        byte[] data = ArcadeCanvas.readRecord("g");
        if (data != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(stream);
                difficulty = dis.readByte();
                starCount = dis.readByte();
                unlockCount = dis.readInt();
                unlockBits = dis.readInt();
                for (int i = 0; i < levelStates.length; ++i) {
                    levelStates[i] = dis.readByte();
                }
                for (int i = 0; i < levelScores.length; ++i) {
                    levelScores[i] = dis.readInt();
                }
                for (int i = 0; i < unlockedFlags.length; ++i) {
                    unlockedFlags[i] = dis.readBoolean();
                }
                currentLevel = dis.readByte();
                loaded = true;
            } catch (Exception ex) {
                /* fall through to resetSave */
            }
        }
        if (!loaded) {
            resetSave();
        }
        ArcadeCanvas.clearCacheMask(ArcadeCanvas.cacheMask);
    }

    /**
     * Ticks the open menu and acts on its result. When result[0] is 1, result[1] is an item id:
     * 1..25 open that menu, and 102, 106, 108..111 and 113 are actions. When result[0] is 0,
     * result[1] is a key action, such as 5 to go back or 13 from the pause menu.
     */
    private static final void handleMenuResult() {
        int[] result = menus[currentMenu].tick(Arcade.GameMidlet.getInstance().previousSample());

        if (currentMenu == 0) {
            // In menu 0, label 0 follows the language table as soon as the highlight changes.
            int language = menus[0].selected;
            if (language != stateFlags[8]) {
                ArcadeCanvas.setLabel(0, ArcadeCanvas.getLangTable()[language][1]);
                stateFlags[8] = language;
            }
        }

        if (result != null) {
            if (result[0] == 1) {
                int i = result[1];
                // Ids between 1 and 25 open that menu, scrolled to its first item.
                if (i > 0 && i < 26) {
                    scheduleState(i);
                    if (menus[i] != null) {
                        menus[i].scrollToItem(0);
                    }
                }

                // Item 111 hands over to the session, which then returns to menu 2 (stateFlags[6]
                // 0, [7] 2).
                if (i == 111) {
                    stateFlags[6] = 0;
                    stateFlags[7] = 2;
                    session.processState(4);
                    setNextState(18);
                }

                if (i == 109) {
                    setNextState(1);
                }

                // Items 106 and 110 apply option 3 or 5 of the open menu and set stateFlags[3].
                // syncSoundMenus then copies the settings into menus 4 and 5.
                if (i == 106) {
                    TuxedoMenu menu = menus[currentMenu];
                    ArcadeCanvas.setSfxState(menu.getOptionIndex(3));
                    ArcadeCanvas.setMusicState(menu.getOptionIndex(3));
                    stateFlags[3] = 1;
                    syncSoundMenus();
                }

                if (i == 110) {
                    TuxedoMenu menu = menus[currentMenu];
                    ArcadeCanvas.setVibrateEnabled(menu.getOptionIndex(5) == 1);
                    stateFlags[3] = 1;
                    syncSoundMenus();
                }

                // Item 102 starts a new game after resetSave. The target is splash 3 while node 1
                // is at 0, the unlock screen 20 when stars reach the next threshold, and the map
                // otherwise. If the session accepts processState(3), it runs first. The target is
                // then kept in stateFlags[6] with pendingResume, and tick loads it afterwards.
                if (i == 102) {
                    resetSave();
                    if (session.processState(3)) {
                        pendingResume = true;
                        if (levelStates[1] == 0) {
                            stateFlags[6] = 3;
                        } else if (hasUnlocksLeft()
                                && unlockThreshold() <= starCount) {
                            stateFlags[6] = 20;
                        } else {
                            stateFlags[6] = 13;
                        }
                        setNextState(18);
                    } else {
                        if (levelStates[1] == 0) {
                            startLevelLoad(3);
                        } else if (hasUnlocksLeft()
                                && unlockThreshold() <= starCount) {
                            startLevelLoad(20);
                        } else {
                            startLevelLoad(13);
                        }
                    }
                }

                if (i == 113) {
                    if (stateFlags[3] == 1) {
                        stateFlags[4] = 1001;
                        scheduleTransition(prevState, -1);
                    }
                    startLevelLoad(1001);
                }

                // Item 108 returns to prevState, through transition state 17 when a sound setting
                // has changed.
                if (i == 108) {
                    if (stateFlags[3] == 1) {
                        scheduleTransition(prevState, -1);
                    } else {
                        setNextState(prevState);
                    }
                }
            }

            if (result[0] == 0) {
                int act = result[1];

                if (act == 5) {
                    // Back action 5 opens the menu in menuTargets. From menus 4 and 5 after a
                    // settings change, it goes through the transition state. Leaving menu 5 also
                    // restarts the music.
                    if (currentMenu != 4 && currentMenu != 5 || stateFlags[3] != 1) {
                        scheduleState(menuTargets[currentMenu]);
                    } else {
                        scheduleTransition(0, menuTargets[currentMenu]);
                    }

                    if (currentMenu == 5) {
                        TextRenderer.playSound(0x20000, -1, false);
                        stateFlags[0] = 2;
                    }
                }

                // Act 13 closes any notice. From a play state it remembers that state in
                // savedState and opens menu 24. From anywhere else it returns to menu 2 through
                // the transition.
                if (act == 13) {
                    noticeState = 0;
                    noticeAlpha = 0;
                    noticePending = false;
                    if (prevState == 1001 || prevState == 1002) {
                        savedState = prevState;
                        scheduleState(24);
                    } else {
                        TextRenderer.playSound(0x20000, -1, false);
                        scheduleTransition(0, 2);
                    }
                }

                switch (currentMenu) {
                    case 1:
                        // In menu 1, act 2 turns music on at level 3 if it was off, and any other
                        // act turns it off. The transition then enters state 1 directly, because
                        // its target state is not 0 and the menu argument is unused.
                        if (act == 2) {
                            if (ArcadeCanvas.getMusicState() == 0)
                                ArcadeCanvas.setMusicState(3);
                        } else {
                            ArcadeCanvas.setMusicState(0);
                        }
                        scheduleTransition(1, 0);
                        return;
                    case 2:
                        if (act == 6) {
                            scheduleState(3);
                            return;
                        }
                        break;
                    case 3:
                        // In menu 3, act 2 asks DCArcade for a restart. Any other act returns to
                        // menu 2.
                        if (act == 2) {
                            DCArcade.requestRestart();
                            return;
                        }
                        scheduleState(2);
                        return;
                    case 7:
                        if (act == 1) scheduleState(5);
                        break;
                    case 9:
                        if (act == 5) {
                            scheduleState(menuTargets[currentMenu]);
                            return;
                        }
                        break;
                    case 20:
                        if (act == 7) {
                            scheduleState(menuTargets[currentMenu]);
                            return;
                        }
                        if (act == 2) {
                            resetSave();
                            scheduleState(2);
                            return;
                        }
                        break;
                    // In menus 24 and 25, act 7 returns to menu 4 and restores prevState from
                    // savedState, so rebuildPauseMenu adds the return item again. Act 2 goes back
                    // to menu 2 through a transition.
                    case 24:
                    case 25:
                        if (act == 7) {
                            scheduleState(menuTargets[currentMenu]);
                            prevState = savedState;
                            rebuildPauseMenu();
                            return;
                        }
                        if (act == 2) {
                            TextRenderer.playSound(0x20000, -1, false);
                            scheduleTransition(0, 2);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Startup loading for state 1. Each tick does one step keyed by stateFlags[1] (0, 25, 50, 75,
     * 80), so the bar in drawProgressBar repaints between steps. It ends at 100 by entering state
     * 2.
     */
    private static final void updateLoading(int elapsed) {
        if (elapsed > 0) {
            stateTimer += elapsed;
        }
        if (stateFlags[1] == 0) {
            stateFlags[1] = 25;
            return;
        }
        if (stateFlags[1] == 25) {
            titleText = ArcadeCanvas.readString(4);
            loadHudImages();
            stateFlags[0] = 1;
            // particleSprites is guarded by particles being null, and particles is created later
            // in this step, so both are built together once.
            if (particles == null) {
                particleSprites = new short[4][];
                particleSprites[0] = Sprite.loadSprite(131157);
                particleSprites[1] = Sprite.loadSprite(131089);
                particleSprites[2] = Sprite.loadSprite(196664);
                particleSprites[3] = Sprite.loadSprite(196634);
            }
            if (labelSprites == null) {
                labelSprites = new Sprite[20];
                labelSprites[0] = createSprite(131087);
                labelSprites[1] = createSprite(196642);
                labelSprites[2] = createSprite(131077);
                labelSprites[3] = createSprite(196660);
                labelSprites[4] = createSprite(196658);
                labelSprites[5] = createSprite(131142);
                labelSprites[6] = createSprite(131161);
                labelSprites[7] = createSprite(196653);
                labelSprites[8] = createSprite(131179);
                labelSprites[9] = createSprite(131106);
                labelSprites[10] = createSprite(131219);
                labelSprites[11] = createSprite(131182);
                labelSprites[12] = createSprite(131198);
                labelSprites[13] = createSprite(131231);
                labelSprites[14] = createSprite(196652);
                labelSprites[15] = createSprite(131140);
                labelSprites[16] = createSprite(196644);
                labelSprites[17] = createSprite(131233);
                labelSprites[18] = createSprite(196687);
                labelSprites[19] = createSprite(196689);
            }
            if (particles == null) {
                particles = new Sprite[5];
            }
            stateFlags[1] = 50;
            return;
        }
        if (stateFlags[1] == 50) {
            // buildMenus uses labelSprites from the previous step, and the stored progress must be
            // loaded first.
            loadSave();
            buildMenus(false);
            Level.prepare();
            inputFlags = 0;
            stateFlags[1] = 75;
            return;
        }
        if (stateFlags[1] == 75) {
            buildMainMenus();
            spriteData = new short[128][];
            spriteLoaded = new byte[128];
            spriteOffsets = new int[128];
            // Slot ids 1..127 are read in order. A read error leaves the remaining ids at 0.
            DataInputStream stream = ArcadeCanvas.openStream(393380);
            try {
                for (int i = 1; i < 128; i++) {
                    spriteOffsets[i] = stream.readInt();
                }
                stream.close();
            } catch (IOException ex) {
            }
            ArcadeCanvas.clearCacheMask(ArcadeCanvas.cacheMask);
            Level.init();
            Level.setFocus(new Sprite(new short[][] {Sprite.loadSprite(131146)}, false));
            loadThemeSprites();
            stateFlags[1] = 80;
            return;
        }
        if (stateFlags[1] == 80) {
            stateFlags[1] = 100;
            setNextState(2);
        }
    }

    /**
     * Loads the background sprites for theme difficulty - 1, clamped to 0..2, into fixed slots
     * marked as loaded, then applies the theme. Difficulty 1 gives theme 0 and slots 110 and 111.
     * Difficulty 4 gives theme 2 and slot 114 only.
     */
    private static void loadThemeSprites() {
        int theme;
        if ((theme = difficulty - 1) < 0) {
            theme = 0;
        }
        if (theme > 2) {
            theme = 2;
        }
        switch (theme) {
            case 0:
                spriteData[111] = Sprite.loadSprite(196786);
                spriteData[110] = Sprite.loadSprite(262146);
                spriteLoaded[111] = 2;
                spriteLoaded[110] = 2;
                break;
            case 1:
                spriteData[113] = Sprite.loadSprite(262192);
                spriteData[112] = Sprite.loadSprite(262189);
                spriteLoaded[113] = 2;
                spriteLoaded[112] = 2;
                break;
            default:
                spriteData[114] = Sprite.loadSprite(327691);
                spriteLoaded[114] = 2;
                break;
        }
        Level.setTheme(theme);
    }

    /**
     * Goes through state 17. A targetState of 0 opens menu targetMenu, and any other value is the
     * state to enter, with targetMenu unused. Resetting stateFlags[1] gives updateTransition its
     * one tick of delay.
     */
    private static final void scheduleTransition(int targetState, int targetMenu) {
        stateFlags[4] = targetState;
        stateFlags[5] = targetMenu;
        stateFlags[1] = 0;
        setNextState(17);
    }

    /**
     * The first tick in state 17 only moves stateFlags[1] from 0 to 50. The next tick performs the
     * switch stored by scheduleTransition.
     */
    private static final void updateTransition() {
        if (stateFlags[1] == 0) {
            stateFlags[1] = 50;
            return;
        }
        if (stateFlags[4] == 0) {
            scheduleState(stateFlags[5]);
            return;
        }
        setNextState(stateFlags[4]);
    }

    /**
     * Copies the music and vibration settings into options 3 and 5 of menus 4 and 5. Music is
     * clamped to 1, so any nonzero level shows as on.
     */
    private static final void syncSoundMenus() {
        if (menus != null && menus[5] != null) {
            int music = Math.min(ArcadeCanvas.getMusicState(), 1);
            menus[5].setOptionIndex(3, music);
            menus[4].setOptionIndex(3, music);
            menus[5].setOptionIndex(5, ArcadeCanvas.isVibrating() ? 1 : 0);
            menus[4].setOptionIndex(5, ArcadeCanvas.isVibrating() ? 1 : 0);
        }
    }

    /**
     * White full-screen notice of text -2, formatted with the title string. It is wrapped once to
     * seven eighths of the width and centred as a block.
     */
    private static void drawInfoScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        graphics.setColor(0);
        graphics.setFont(textFont);
        if (infoLines == null) {
            infoLines = wrapLines(ArcadeCanvas.formatArgs(ArcadeCanvas.readString(-2),
                    new String[] {ArcadeCanvas.readString(4)}),
                    ArcadeCanvas.getScreenWidth() - ArcadeCanvas.getScreenWidth() / 8, textFont);
        }
        int y = ArcadeCanvas.getScreenHeight() / 2 - infoLines.length * textFont.getHeight() / 2;
        for (int i = 0; i < infoLines.length; i++) {
            int x = ArcadeCanvas.getScreenWidth() / 2 - textFont.stringWidth(infoLines[i]) / 2;
            graphics.drawString(infoLines[i], x, y, 20);
            y += textFont.getHeight();
        }
    }

    /* Splits text at literal "\n" markers and wraps it to maxWidth */
    private static String[] wrapLines(String text, int maxWidth, Font font) {
        int start = 0;
        int lineEnd = 0;
        int length = text.length();
        Vector lines = new Vector();
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (lineEnd < length) {
            // The marker is the two characters backslash and n, as in the text built for menu 11,
            // not a newline.
            if ((lineEnd = text.indexOf("\\n", start)) == -1) {
                lineEnd = length;
            }
            boolean lastPiece = false;
            while (!lastPiece) {
                int pos = start;
                int width = 0;
                int breakPos = -1;
                // Characters are added until the width reaches maxWidth, remembering the position
                // just after the last space.
                while (width < maxWidth && pos < lineEnd) {
                    char ch = text.charAt(pos);
                    width += font.charWidth(ch);
                    pos++;
                    if (ch == ' ') {
                        breakPos = pos;
                    }
                }
                // The rest of the paragraph fits, or the line is cut before the last space, or the
                // character that overflowed is dropped. Example with one pixel per character and
                // maxWidth 4: "ab cd" yields "ab", skips the space, then yields "cd".
                if (pos == lineEnd && width <= maxWidth) {
                    lastPiece = true;
                } else if (breakPos != -1) {
                    pos = breakPos - 1;
                } else {
                    pos--;
                }
                lines.addElement(text.substring(start, pos));
                // After a paragraph's last piece the two marker characters are skipped. After a
                // cut at a space the space is skipped.
                if (lastPiece && pos < length) {
                    pos += 2;
                } else if (breakPos != -1) {
                    pos++;
                }
                start = pos;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /** The scene's frame is drawn by paint. */
    public final void render(Graphics graphics) {
        paint(graphics);
    }

    /**
     * Draws the current state. States 6..9, 13, 22, 1001 and 1002 draw only when tick has set
     * needsRedraw, and clear it afterwards. State 0 leaves it set. Exceptions are printed and the
     * frame ends.
     */
    public final void paint(Graphics graphics) {
        try {
            if (showNotice) {
                drawInfoScreen(graphics);
            }
            switch (state) {
                case 0:
                    if (needsRedraw) {
                        if (currentMenu >= 2) {
                            drawMenuBackground(graphics);
                        }
                        menus[currentMenu].paint(graphics, 0, 0);
                        return;
                    }
                    break;
                case 1:
                    drawProgressBar(graphics);
                    return;
                case 2:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // After 3000 ms it draws the second picture, or images[3], or the wrapped
                    // title text when neither image is loaded. Before that it draws the first
                    // picture.
                    if (stateTimer > 3000) {
                        if (images[1] != null) {
                            graphics.drawImage(images[1], screenWidth >> 1, screenHeight >> 1, 3);
                            return;
                        }
                        if (images[3] != null) {
                            graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, 3);
                            return;
                        }
                        String[] lines = TuxedoMenu.wrapText(titleText, bitmapFonts[0], screenWidth);
                        int y = (screenHeight >> 1) - (lines.length * bitmapFonts[0].getHeight() >> 1);
                        for (int i = 0; i < lines.length; i++) {
                            bitmapFonts[0].drawString(graphics, lines[i], screenWidth >> 1, y, 17);
                            y += bitmapFonts[0].getHeight();
                        }
                        break;
                    }
                    if (images != null && images[0] != null) {
                        graphics.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
                        return;
                    }
                    break;
                case 3:
                    graphics.setColor(5226992);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashIndex == 7) {
                        // Frame 7 slides left from the centre by screenWidth every 3300 ms, over
                        // frame 8. With width 176 at 1650 ms, x = 88 - 88 = 0.
                        int x = (screenWidth >> 1) - stateTimer * screenWidth / 3300;
                        splashFrames[8].draw(graphics, screenWidth >> 1, screenHeight >> 1);
                        splashFrames[7].draw(graphics, x, screenHeight >> 1);
                        return;
                    }
                    if (splashIndex == 0) {
                        int y;
                        // Frame 0 rises from one screen height below the centre to the centre over
                        // 3300 ms, then stays there.
                        if (stateTimer < 3300) {
                            y = (screenHeight >> 1) + (3300 - stateTimer) * screenHeight / 3300;
                        } else {
                            y = screenHeight >> 1;
                        }
                        splashFrames[0].draw(graphics, screenWidth >> 1, y);
                        return;
                    }
                    splashFrames[splashIndex].draw(graphics, screenWidth >> 1, screenHeight >> 1);
                    break;
                case 5:
                case 23:
                case 1000:
                    {
                        // Progress counts loaded sprites plus loadStep calls, out of loadTotal +
                        // 12. Example: 10 of 20 sprites and no steps fill 10/32 of the bar. State
                        // 23 shows its setup percentage instead.
                        int progress = loadedCount + loadTick;
                        int total = loadTotal + 12;
                        if (state == 23) {
                            progress = stateFlags[1];
                            total = 100;
                        }
                        graphics.setColor(5226992);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (loadContext == 3) {
                            graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, 3);
                        } else if (flashSprite != null) {
                            flashSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1);
                        }
                        int barY = screenHeight - (screenHeight >> 3) - 4;
                        graphics.setColor(16777215);
                        graphics.drawRect(25, barY, screenWidth - 50, 4);
                        graphics.setColor(16552004);
                        graphics.fillRect(26, barY + 1, (screenWidth - 50 - 1) * progress / total, 3);
                        // Setting loadDone lets tick start reading sprites only after this screen
                        // has been drawn once.
                        loadDone = true;
                        return;
                    }
                case 6:
                case 7:
                case 8:
                case 9:
                    if (needsRedraw) {
                        graphics.setColor(5226992);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        loadingAnim.draw(graphics, screenWidth >> 1, screenHeight >> 1);
                        int centerX = screenWidth >> 1;
                        int centerY = screenHeight >> 1;
                        int count = loadingLines.length;
                        int lineHeight = bitmapFonts[0].getHeight() + 2;
                        int y = centerY - lineHeight * (count >> 1);
                        for (int i = 0; i < count; i++) {
                            bitmapFonts[0].drawString(graphics, loadingLines[i], centerX, y, 65);
                            y += lineHeight;
                        }
                        if (state == 7) {
                            Level.drawPanel(graphics, menus[17], screenTimer);
                        } else if (state == 6) {
                            Level.drawPanel(graphics, menus[16], screenTimer);
                        } else if (state == 9) {
                            Level.drawPanel(graphics, menus[19], screenTimer);
                        }
                        needsRedraw = false;
                        return;
                    }
                    break;
                case 13:
                case 22:
                    if (needsRedraw) {
                        // During the entry wipe the map is drawn into Level.buffer only when
                        // flagRender is set, and then reused. The wipe eases in: progress squared
                        // << 8 >> 18 maps 256 to 64 and 512 to 256.
                        if (introProgress < 512) {
                            if (Level.flagRender) {
                                drawWorld(Level.buffer.getGraphics());
                                drawHud(Level.buffer.getGraphics());
                                Level.flagRender = false;
                            }
                            graphics.drawImage(Level.buffer, 0, 0, 20);
                            drawTransition(graphics, introProgress * introProgress << 8 >> 18, 0);
                        } else {
                            // After the wipe the map is drawn directly, with the notice between
                            // the world and the HUD, so the star counter stays on top.
                            drawWorld(graphics);
                            if (state == 13) {
                                drawMessageScreenNotice(graphics);
                            }
                            drawHud(graphics);
                        }
                        needsRedraw = false;
                        return;
                    }
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                case 1004:
                    return;
                case 18:
                    drawSessionBackground(graphics);
                    session.paint(graphics);
                    return;
                case 20:
                    drawEnding(graphics);
                    return;
                case 21:
                    // The menu background is drawn once into Level.buffer, and the dialog is drawn
                    // over it each frame.
                    if (Level.flagRender) {
                        drawMenuBackground(Level.buffer.getGraphics());
                        Level.flagRender = false;
                    }
                    graphics.drawImage(Level.buffer, 0, 0, 20);
                    Level.drawPanel(graphics, menus[21], screenTimer);
                    return;
                case 24:
                    drawProgressBar(graphics);
                    return;
                case 1001:
                    if (needsRedraw) {
                        Minigame.paint(graphics);
                        needsRedraw = false;
                        return;
                    }
                    break;
                case 1002:
                    if (needsRedraw) {
                        GameDevice.paint(graphics);
                        needsRedraw = false;
                        return;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Node records in Level.nodes[n]: [0] x and [1] y in world pixels, [4] type, [5] tier,
     * [6..9] neighbour node for up, right, down, left. A node is drawn only when its tier is below
     * difficulty. Paths are drawn only from links 7 and 8, so each edge is drawn once, from its
     * left or top end.
     */
    private static void drawWorld(Graphics graphics) {
        if (levelSprites == null) {
            graphics.setColor(5232383);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        int viewX = cameraX >> 16;
        int viewY = cameraY >> 16;
        Level.drawScreenBackdrop(graphics, 0, screenWidth, screenHeight, viewX, viewY);
        // Sprite 9 tiles vertical paths and sprite 7 horizontal ones. The spans are twice the tile
        // size and form the boxes used for the visibility tests.
        int vPathWidth = levelSprites[9].getWidth();
        int vPathSpan = vPathWidth << 1;
        int vPathHeight = levelSprites[9].getHeight();
        int hPathWidth = levelSprites[7].getWidth();
        int hPathHeight = levelSprites[7].getHeight();
        int hPathSpan = hPathHeight << 1;

        /* paths between nodes (links 7 = right, 8 = down) */
        for (int node = 1; node < Level.maxObjects; node++) {
            if (Level.nodes[node] != null && Level.nodes[node][5] < difficulty) {
                int x = Level.nodes[node][0] - viewX;
                int y = Level.nodes[node][1] - viewY;
                for (int link = 7; link <= 8; link++) {
                    if (Level.nodes[node][link] > 0 && Level.nodes[Level.nodes[node][link]] != null) {
                        // A path is drawn when a box around either of its end nodes touches the
                        // screen.
                        boolean visible = Level.collisionRectToRect(0, 0, screenWidth, screenHeight,
                                x - vPathWidth, y - hPathHeight, vPathSpan, hPathSpan);
                        int spanX;
                        int spanY;
                        boolean anyVisible;
                        if (link == 8) {
                            spanX = 1;
                            // The gap to the target node in world pixels, because y + viewY is
                            // this node's world y.
                            spanY = Level.nodes[Level.nodes[node][link]][1] - y - viewY;
                            anyVisible = visible | Level.collisionRectToRect(0, 0, screenWidth, screenHeight,
                                    x - vPathWidth, y + spanY - hPathHeight, vPathSpan, hPathSpan);
                        } else {
                            spanX = Level.nodes[Level.nodes[node][link]][0] - x - viewX;
                            spanY = 1;
                            anyVisible = visible | Level.collisionRectToRect(0, 0, screenWidth, screenHeight,
                                    x + spanX - vPathWidth, y - hPathHeight, vPathSpan, hPathSpan);
                        }
                        if (anyVisible) {
                            // Sprites 7 and 9 are used when both ends have a nonzero state, 8 and
                            // 10 otherwise. The clip cuts the last tile at the far node.
                            if (levelStates[node] != 0 && levelStates[Level.nodes[node][link]] != 0) {
                                if (link != 6 && link != 8) {
                                    graphics.setClip(x, 0, spanX, screenHeight);
                                    for (int px = x; px < x + spanX; px += hPathWidth) {
                                        levelSprites[7].draw(graphics, px, y);
                                    }
                                } else {
                                    graphics.setClip(0, y, screenWidth, spanY);
                                    for (int py = y; py < y + spanY; py += vPathHeight) {
                                        levelSprites[9].draw(graphics, x, py);
                                    }
                                }
                            } else if (link != 6 && link != 8) {
                                graphics.setClip(x, 0, spanX, screenHeight);
                                for (int px = x; px < x + spanX; px += hPathWidth) {
                                    levelSprites[8].draw(graphics, px, y);
                                }
                            } else {
                                graphics.setClip(0, y, screenWidth, spanY);
                                for (int py = y; py < y + spanY; py += vPathHeight) {
                                    levelSprites[10].draw(graphics, x, py);
                                }
                            }
                        }
                    }
                }
            }
        }

        // drawOrder is read for entries 1 to maxObjects + 19. Values below 256 are node ids, and
        // 256 and above index triples (kind, x, y) in zIndexArray.
        int count = Level.maxObjects;
        count += 20;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The first pass draws sprite 0 under type-0 nodes that have a nonzero state. The depth
        // pass below skips type 0.
        for (int i = 1; i < count; i++) {
            int node;
            if ((node = Level.drawOrder[i]) < 256 && Level.nodes[node] != null
                    && Level.nodes[node][5] < difficulty && levelStates[node] != 0) {
                int x = Level.nodes[node][0] - viewX;
                int y = Level.nodes[node][1] - viewY;
                if (Level.nodes[node][4] == 0
                        && Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[0])) {
                    levelSprites[0].draw(graphics, x, y);
                }
            }
        }

        // Walker screen position with a fixed offset of 11 and 5 pixels from its 16.16 cursor.
        int walkerX = (cursorX - cameraX >> 16) + 11;
        int walkerY = (cursorY - cameraY >> 16) + 1 + 4;
        boolean walkerDrawn = false;
        int lastY = 0;
        for (int i = 1; i < count; i++) {
            int entry;
            if ((entry = Level.drawOrder[i]) >= 256) {
                int base = (entry - 256) * 3;
                if (Level.zIndexArray[base + 0] != 0) {
                    int x = Level.zIndexArray[base + 1] - viewX;
                    int y = Level.zIndexArray[base + 2] - viewY;
                    // The walker is drawn at the first entry lying below it in depth order, so
                    // objects lower on the screen cover it. If no entry does, it is drawn last.
                    if (!walkerDrawn && walkerSprite != null && lastY <= walkerY && y > walkerY) {
                        walkerSprite.draw(graphics, walkerX, walkerY);
                        walkerDrawn = true;
                    }
                    lastY = y;
                    if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y,
                            markerSprites[Level.zIndexArray[base + 0] - 1])) {
                        markerSprites[Level.zIndexArray[base + 0] - 1].draw(graphics, x, y);
                    }
                }
            } else if (Level.nodes[entry] != null && Level.nodes[entry][5] < difficulty
                    && Level.nodes[entry][4] != 0) {
                int x = Level.nodes[entry][0] - viewX;
                int y = Level.nodes[entry][1] - viewY;
                // State 0 shows sprite 3 (13 for type 3). State 1 shows sprite 2 (13 for types 2
                // and 3). States 2..5 show sprite 4, or 15 on node 39, and type-2 nodes add
                // sprites 13 and 11.
                switch (levelStates[entry]) {
                    case 0:
                        if (Level.nodes[entry][4] == 3) {
                            if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(graphics, x, y);
                            }
                            break;
                        }
                        if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[3])) {
                            levelSprites[3].draw(graphics, x, y);
                        }
                        break;
                    case 1:
                        if (Level.nodes[entry][4] == 2) {
                            if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(graphics, x, y);
                            }
                            break;
                        }
                        if (Level.nodes[entry][4] == 3) {
                            if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(graphics, x, y);
                            }
                            break;
                        }
                        if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[2])) {
                            levelSprites[2].draw(graphics, x, y);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (entry == 39) {
                            if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[15])) {
                                levelSprites[15].draw(graphics, x, y);
                            }
                            break;
                        }
                        if (Level.nodes[entry][4] == 2) {
                            if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(graphics, x, y);
                            }
                            if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[11])) {
                                levelSprites[11].draw(graphics, x, y);
                            }
                        } else if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[4])) {
                            levelSprites[4].draw(graphics, x, y);
                        }
                        if (Level.nodes[entry][4] != 3 && levelStates[entry] >= 2 && levelStates[entry] <= 4) {
                            // Finished non-type-3 nodes in states 2, 3 and 4 show animation 1, 2
                            // or 3 of sprite 6.
                            levelSprites[6].setAnimation(levelStates[entry] - 2 + 1);
                            if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[6])) {
                                levelSprites[6].draw(graphics, x, y);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Type-3 nodes also get sprite 12 once finished, and sprite 14 before that.
                if (Level.nodes[entry][4] == 3) {
                    if (levelStates[entry] != 1 && levelStates[entry] != 0) {
                        if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[12])) {
                            levelSprites[12].draw(graphics, x, y);
                        }
                    } else if (Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[14])) {
                        levelSprites[14].draw(graphics, x, y);
                    }
                }
                if (entry != 39 && Level.nodes[entry][4] == 2
                        && Level.hitsAny(0, 0, screenWidth, screenHeight, x, y, levelSprites[11])) {
                    levelSprites[11].draw(graphics, x, y);
                }
                if (!walkerDrawn && walkerSprite != null && lastY <= walkerY && y > walkerY) {
                    walkerSprite.draw(graphics, walkerX, walkerY);
                    walkerDrawn = true;
                }
                lastY = y;
            }
        }
        if (!walkerDrawn && walkerSprite != null) {
            walkerSprite.draw(graphics, walkerX, walkerY);
        }
    }

    private static void drawSessionBackground(Graphics graphics) {
        TuxedoMenu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
    }

    /**
     * Sky and ground fills around a horizon at four fifths of the height, two 137 px gradients,
     * and two scrolling strips of hudIcons. For height 208 the horizon is 167, the sky fill ends
     * at 57, and the ground fill (from 277) is skipped.
     */
    private static void drawMenuBackground(Graphics graphics) {
        int horizon;
        int skyBottom;
        if ((skyBottom = (horizon = screenHeight - screenHeight / 5) - 110) > 0) {
            graphics.setColor(Level.hudColors[0]);
            graphics.fillRect(0, 0, screenWidth, skyBottom);
        }
        int groundTop;
        if ((groundTop = horizon + 110) < screenHeight) {
            graphics.setColor(Level.hudColors[3]);
            graphics.fillRect(0, groundTop, screenWidth, screenHeight - groundTop);
        }
        TuxedoMenu.fillGradient(graphics, 0, skyBottom, screenWidth, 137, Level.hudColors[0], Level.hudColors[1], 5);
        TuxedoMenu.fillGradient(graphics, 0, horizon, screenWidth, 137, Level.hudColors[2], Level.hudColors[3], 5);
        int width = Level.hudIcons[0].getWidth();
        int anchor = Level.hudIcons[0].getOriginX();
        int x;
        // The strip starts left of 0 by the scroll phase. A 32 px icon at scrollOffset 2000 starts
        // at -16, and the loop repeats every 4000 ms (10000 for the second strip).
        for (x = -width * (scrollOffset % 4000) / 4000; x + width < 0; x += width) {
        }
        for (; x - anchor < screenWidth; x += width) {
            Level.hudIcons[0].draw(graphics, x, horizon);
        }
        if (Level.hudIcons[1] != null) {
            int x2;
            for (x2 = -width * (scrollOffset % 10000) / 10000; x2 + width < 0; x2 += width) {
            }
            for (; x2 - anchor < screenWidth; x2 += width) {
                Level.hudIcons[1].draw(graphics, x2, horizon);
            }
        }
        // Particles are drawn last, over both strips.
        if (particleCount > 0) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i] != null) {
                    particles[i].draw(graphics, particles[i].x >> 16, particles[i].y >> 16);
                }
            }
        }
    }

    /**
     * Frame of 42×6 near the bottom centre, filled 39 × stateFlags[1] / 100 pixels. Step 50 fills
     * 19. Values above 100 draw only the white screen.
     */
    private static final void drawProgressBar(Graphics graphics) {
        int x = (screenWidth >> 1) - 21;
        int y = screenHeight - 12;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (stateFlags[1] <= 100) {
            graphics.setColor(0);
            graphics.drawRect(x, y, 42, 6);
            graphics.fillRect(x + 2, y + 2, 39 * stateFlags[1] / 100, 3);
        }
    }

    /**
     * First arguments are the command ids tested as keyCode with event 3 in onKeyEvent (1, 2, 5, 7,
     * 9, 13, 14, 200..205).
     */
    private static void registerCommands() {
        ArcadeCanvas.putItem(1, 38, null, 0);
        ArcadeCanvas.putItem(0, 40, null, 0);
        ArcadeCanvas.putItem(2, 41, null, 0);
        ArcadeCanvas.putItem(5, 42, null, 2);
        ArcadeCanvas.putItem(6, 43, null, 3);
        ArcadeCanvas.putItem(14, 17, null, 0);
        ArcadeCanvas.putItem(7, 44, null, 2);
        ArcadeCanvas.putItem(9, 45, ArcadeCanvas.getImage(65542), 2);
        ArcadeCanvas.putItem(13, 46, null, 2);
        ArcadeCanvas.putItem(200, 19, null, 0);
        ArcadeCanvas.putItem(201, 3, null, 0);
        ArcadeCanvas.putItem(202, 36, null, 0);
        ArcadeCanvas.putItem(203, 97, null, 2);
        ArcadeCanvas.putItem(205, 20, null, 0);
    }

    /**
     * Needs the array made by initMenuImages in init step 80. Slot 2 is left as that method set
     * it.
     */
    private static final void loadHudImages() {
        images[0] = ArcadeCanvas.getImage(65539);
        images[1] = ArcadeCanvas.getImage(65540);
        images[3] = ArcadeCanvas.getImage(65541);
    }

    /**
     * Builds menu 2, whose items open the session (111), a new game (102) and menus 10, 5 and 22.
     * It also builds menus 3 and 5, menu 4 through rebuildPauseMenu, and menu 22. With build true
     * it builds the rest through buildMainMenus. Needs labelSprites and session.
     */
    private static final void buildMenus(boolean build) {
        String title;

        if (menus == null) {
            menus = new TuxedoMenu[26];
        }

        menus[2] = new TuxedoMenu();
        menus[2].setup(0, 9, 0);

        // When the session's screen id is 4, the title and the text of item 102 differ.
        if (session.getScreenId() == 4) {
            menus[2].setTitle(
                ArcadeCanvas.readString(4) + " " + "-" + " " + ArcadeCanvas.readString(27),
                null, 1);
        } else if (images[3] != null) {
            menus[2].setTitle(null, images[3], 1);
        } else {
            menus[2].setTitle(ArcadeCanvas.readString(4), images[3], 1);
        }

        menus[2].setActionKey(0, 0);
        menus[2].setActionKey(6, 1);

        // The session item appears only when the session supplies a label.
        if ((title = session.getLabel()) != null) {
            menus[2].addSpriteItem(0, 0, title, labelSprites[2], 111);
        }

        if (session.getScreenId() == 4) {
            menus[2].addSpriteItem(1, 0, ArcadeCanvas.readString(28), labelSprites[10], 102);
        } else {
            menus[2].addSpriteItem(1, 0, ArcadeCanvas.readString(5), labelSprites[10], 102);
        }

        menus[2].addSpriteItem(3, 0, ArcadeCanvas.readString(7), labelSprites[3], 0xa);
        menus[2].addSpriteItem(5, 0, ArcadeCanvas.readString(8), labelSprites[13], 5);
        menus[2].addSpriteItem(8, 0, ArcadeCanvas.readString(14), labelSprites[0], 22);
        menus[2].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        menus[2].scrollToItem(0);

        menus[3] = new TuxedoMenu();
        menus[3].setup(1, 1, 3);
        menus[3].setActionKey(2, 0);
        menus[3].setActionKey(7, 1);
        menus[3].setItem(0, 1, ArcadeCanvas.readString(13), null, -1);
        menus[3].setTitle(ArcadeCanvas.readString(43), null, 1);
        menus[3].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        // Menu 4 is created only when missing, because rebuildPauseMenu returns early while
        // menus[4] is null.
        if (menus[4] == null) {
            menus[4] = new TuxedoMenu();
        }
        rebuildPauseMenu();

        menus[5] = new TuxedoMenu();
        menuTargets[5] = 2;
        menus[5].setup(0, 8, 0);
        menus[5].setActionKey(0, 0);
        menus[5].setActionKey(5, 1);
        menus[5].setTitle(ArcadeCanvas.readString(8), null, 1);
        applyMenuButtons(menus[5]);
        menus[5].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        menus[22] = new TuxedoMenu();
        menus[22].setup(1, 3, 0);
        menus[22].setTitle(ArcadeCanvas.readString(14), null, 1);
        session.getLabel();

        menus[22].setItem(0, 1, ArcadeCanvas.readString(23), null, -1);
        // Menu 22 shows text, an image and text again. Its back key returns to menu 2.
        menuImage = Sprite.loadImage(131238, 0, 1);
        menus[22].setItem(1, 1, null, new Image[] { menuImage }, -1);
        menus[22].setItem(2, 1, ArcadeCanvas.readString(24), null, -1);

        menus[22].setActionKey(5, 1);
        menuTargets[22] = 2;
        menus[22].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        if (build) {
            buildMainMenus();
        }
    }

    /**
     * Builds the result dialogs and menus 9 to 14, 20, 21 and 24 with their back targets: 11..14
     * return to 10, menus 9 and 10 to 2, 20 to 5 and 24 to 4. Ends by syncing the sound options
     * and clearing the soft keys.
     */
    private static final void buildMainMenus() {
        String text;

        buildSideMenus();
        menus[10] = new TuxedoMenu();
        menus[10].setup(0, 5, 0);
        menus[10].setTitle(ArcadeCanvas.readString(7), null, 1);

        menus[10].setItem(0, 0, ArcadeCanvas.readString(74), null, 0xb);
        menus[10].setItem(1, 0, ArcadeCanvas.readString(77), null, 0xc);
        menus[10].setItem(2, 0, ArcadeCanvas.readString(75), null, 0xd);
        menus[10].setItem(3, 0, ArcadeCanvas.readString(76), null, 0xe);

        menus[10].setActionKey(0, 0);
        menus[10].setActionKey(5, 1);
        menuTargets[10] = 2;
        menus[10].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        menus[10].scrollToItem(0);

        menus[11] = new TuxedoMenu();
        menus[11].setup(1, 1, 0);
        menus[11].setTitle(ArcadeCanvas.readString(74), null, 1);
        text = ArcadeCanvas.readString(69);
        // The two texts are joined by two literal backslash-n sequences.
        text = text + "\\n\\n" + ArcadeCanvas.readString(70);
        menus[11].setItem(0, 1, text, null, 0);
        menuTargets[11] = 0xa;
        menus[11].setActionKey(5, 1);
        menus[11].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        menus[12] = new TuxedoMenu();
        menus[12].setup(1, 1, 0);
        menus[12].setTitle(ArcadeCanvas.readString(77), null, 1);
        menus[12].setItem(0, 1, ArcadeCanvas.readString(71), null, 0);
        menuTargets[12] = 0xa;
        menus[12].setActionKey(5, 1);
        menus[12].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        menus[13] = new TuxedoMenu();
        menus[13].setup(1, 1, 0);
        menus[13].setTitle(ArcadeCanvas.readString(75), null, 1);
        menus[13].setItem(0, 1, ArcadeCanvas.readString(72), null, 0);
        menuTargets[13] = 0xa;
        menus[13].setActionKey(5, 1);
        menus[13].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        menus[14] = new TuxedoMenu();
        menus[14].setup(1, 1, 0);
        menus[14].setTitle(ArcadeCanvas.readString(76), null, 1);
        menus[14].setItem(0, 1, ArcadeCanvas.readString(73), null, 0);
        menuTargets[14] = 0xa;
        menus[14].setActionKey(5, 1);
        menus[14].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        menus[20] = new TuxedoMenu();
        menus[20].setup(1, 1, 3);
        menus[20].setTitle(ArcadeCanvas.readString(15), null, 1);
        menus[20].setItem(0, 1, ArcadeCanvas.readString(16), null, 0);
        menuTargets[20] = 5;
        menus[20].setActionKey(2, 0);
        menus[20].setActionKey(7, 1);
        menus[20].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        menus[21] = buildDialog(null, ArcadeCanvas.readString(78));
        menus[21].setActionKey(2, 0);
        menus[21].setActionKey(7, 1);

        menus[9] = new TuxedoMenu();
        menus[9].setup(1, 3, 3);
        menus[9].setItem(0, 1, ArcadeCanvas.readString(108), null, -1);
        menus[9].setActionKey(5, 1);
        menuTargets[9] = 2;
        menus[9].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        menus[24] = new TuxedoMenu();
        menus[24].setup(1, 1, 3);
        menus[24].setTitle(ArcadeCanvas.readString(10), null, 1);
        menus[24].setItem(0, 1, ArcadeCanvas.readString(105), null, 0);
        menuTargets[24] = 4;
        menus[24].setActionKey(2, 0);
        menus[24].setActionKey(7, 1);
        menus[24].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        syncSoundMenus();
        ArcadeCanvas.clearSoftKeys();
    }

    /**
     * Dialogs for result screens 6 to 9 (menus 16 to 19). Menu 18 has empty text and no second
     * action key.
     */
    private static void buildSideMenus() {
        menus[18] = buildDialog(null, "");
        menus[17] = buildDialog(null, ArcadeCanvas.readString(67));
        menus[17].setActionKey(2, 0);
        menus[17].setActionKey(7, 1);
        menus[19] = buildDialog(null, ArcadeCanvas.readString(106));
        menus[19].setActionKey(2, 0);
        menus[19].setActionKey(7, 1);
        menus[16] = buildDialog(null, ArcadeCanvas.readString(16));
        menus[16].setActionKey(2, 0);
        menus[16].setActionKey(7, 1);
    }

    /**
     * Adds the music option (3, item 106) and the vibration option (5, item 110) with the same two
     * value texts, set from the current settings. Menus other than 4 also get an item that opens
     * menu 20.
     */
    private static final void applyMenuButtons(Arcade.Marker marker) {
        String[] values;

        if (marker == null) {
            return;
        }

        TuxedoMenu menu = (TuxedoMenu) marker;
        values = new String[] {ArcadeCanvas.readString(30), ArcadeCanvas.readString(29)};
        menu.addOption(3, ArcadeCanvas.readString(33), labelSprites[8], values, null, 106);
        menu.setOptionIndex(3, ArcadeCanvas.getMusicState() == 0 ? 0 : 1);
        menu.addOption(5, ArcadeCanvas.readString(34), labelSprites[18], values, null, 110);

        if (ArcadeCanvas.isVibrating()) {
            menu.setOptionIndex(5, 1);
        } else {
            menu.setOptionIndex(5, 0);
        }

        if (menus[4] != menu) {
            menu.addSpriteItem(6, 0, ArcadeCanvas.readString(15), labelSprites[11], 20);
        }
    }

    /**
     * Recreates menu 4 on every state change so it reflects prevState. The return item (108) is
     * added only when there is a state to return to. A prevState of 0 is first replaced by
     * savedState.
     */
    public static final void rebuildPauseMenu() {
        if (menus == null || menus[4] == null) {
            return;
        }
        if (prevState == 0) {
            prevState = savedState;
        }

        menus[4] = new TuxedoMenu();
        menuTargets[4] = 2;
        menus[4].setup(0, 8, 0);
        menus[4].setActionKey(0, 0);
        menus[4].setActionKey(13, 1);
        menus[4].setTitle(ArcadeCanvas.readString(45), null, 1);
        if (prevState != 0) {
            menus[4].addSpriteItem(0, 0, ArcadeCanvas.readString(6), labelSprites[1], 108);
        }

        applyMenuButtons(menus[4]);
        menus[4].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        syncSoundMenus();
    }

    /**
     * Creates images, the menus and menuTargets arrays, and menu 1 with the picture from
     * images[2]. Needs bitmapFonts from init step 60.
     */
    private static final void initMenuImages() {
        images = new Image[4];
        images[2] = Sprite.loadImage(131229, 0, 1);

        menus = new TuxedoMenu[26];
        menuTargets = new int[26];

        menus[1] = new TuxedoMenu();
        menus[1].setup(1, 2, 3);
        menus[1].setActionKey(2, 0);
        menus[1].setActionKey(7, 1);
        menus[1].setItem(0, 1, null, new Image[]{images[2]}, -1);
        menus[1].setItem(1, 1, ArcadeCanvas.readString(35), null, -1);
        menus[1].setStyle(1);
        menus[1].setFonts(bitmapFonts[0], bitmapFonts[1], bitmapFonts[1]);
        menus[1].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Drops images, sprites and caches held by Minigame, GameDevice and Level. resetState calls it
     * near the end.
     */
    private static final void clearCaches() {
        Minigame.panelImage = null;
        Minigame.hudImage = null;
        Minigame.iceImage = null;
        if (Minigame.sprites != null) {
            for (int i = 0; i < Minigame.sprites.length; ++i) {
                Minigame.sprites[i] = null;
            }
        }
        if (GameDevice.cache != null) {
            for (int i = 0; i < GameDevice.cache.length; ++i) {
                GameDevice.cache[i] = null;
            }
        }
        Level.tileset = null;
        Level.unload();
        GameDevice.backBuffer = null;
    }

    /**
     * Drops map and level data. Level.statCounts becomes null, and onKeyEvent recreates it before
     * result screen 8.
     */
    private static final void clearState() {
        unlockMenu = null;
        altMenu = null;
        Minigame.screen = null;
        levelSprites = null;
        walkerSprite = null;
        Level.nodes = null;
        Level.lvl_tiles = null;
        Level.zIndexArray = null;
        Level.resetStats();
        Level.statCounts = null;
        Level.entities = null;
        Level.lvl_tiles = null;
        titleText = null;
    }

    /* Drops all fully loaded sprites */
    private static final void clearSprites() {
        for (int i = 0; i < 128; ++i) {
            // Queued slots (1) keep their mark, while loaded slots (2) are freed together with
            // their data.
            if (spriteLoaded[i] != 0 && spriteLoaded[i] != 1) {
                spriteLoaded[i] = 0;
                spriteData[i] = null;
            }
        }

        levelSprites = null;
        walkerSprite = null;
        Level.hudIconA = null;
    }

    /**
     * Starts a load for a context. It frees loaded sprites, clears all marks, queues the slots the
     * context needs and counts them into loadTotal. It then enters state 1000, or the context
     * itself when nothing is queued. A slot marked twice, such as 80, 35 or 63, counts once.
     */
    public static void startLevelLoad(int context) {
        TextRenderer.setActive(false);
        clearSprites();

        for (int i = 0; i < 128; ++i) {
            // After clearSprites no slot is at 2, so every slot returns to 0 before queuing.
            if (spriteLoaded[i] != 2) {
                spriteLoaded[i] = 0;
            }
        }

        switch (context) {
            case 3:
                spriteLoaded[101] = 1;
                spriteLoaded[102] = 1;
                spriteLoaded[103] = 1;
                spriteLoaded[104] = 1;
                spriteLoaded[105] = 1;
                spriteLoaded[106] = 1;
                spriteLoaded[107] = 1;
                spriteLoaded[108] = 1;
                spriteLoaded[109] = 1;
                break;

            case 8:
                spriteLoaded[126] = 1;
                break;

            case 13:
            case 20:
            case 22:
                introProgress = 0;
                Level.flagRender = true;
                spriteLoaded[74] = 1;
                spriteLoaded[75] = 1;
                spriteLoaded[52] = 1;
                spriteLoaded[80] = 1;
                spriteLoaded[35] = 1;
                spriteLoaded[127] = 1;
                spriteLoaded[29] = 1;
                spriteLoaded[80] = 1;
                spriteLoaded[35] = 1;
                spriteLoaded[83] = 1;
                spriteLoaded[84] = 1;
                spriteLoaded[86] = 1;
                spriteLoaded[87] = 1;
                spriteLoaded[91] = 1;
                spriteLoaded[85] = 1;
                spriteLoaded[88] = 1;
                spriteLoaded[92] = 1;
                spriteLoaded[12] = 1;
                spriteLoaded[89] = 1;
                spriteLoaded[90] = 1;
                spriteLoaded[121] = 1;
                spriteLoaded[122] = 1;
                spriteLoaded[123] = 1;
                spriteLoaded[124] = 1;
                spriteLoaded[93] = 1;
                spriteLoaded[94] = 1;
                spriteLoaded[95] = 1;
                spriteLoaded[96] = 1;
                spriteLoaded[55] = 1;
                spriteLoaded[54] = 1;
                spriteLoaded[53] = 1;
                spriteLoaded[57] = 1;
                spriteLoaded[56] = 1;
                spriteLoaded[97] = 1;
                break;

            case 1001:
                spriteLoaded[21] = 1;
                spriteLoaded[80] = 1;
                spriteLoaded[35] = 1;
                spriteLoaded[25] = 1;
                spriteLoaded[24] = 1;
                spriteLoaded[83] = 1;
                spriteLoaded[84] = 1;
                spriteLoaded[75] = 1;
                spriteLoaded[58] = 1;
                spriteLoaded[59] = 1;
                spriteLoaded[63] = 1;
                spriteLoaded[47] = 1;
                spriteLoaded[71] = 1;
                spriteLoaded[77] = 1;
                spriteLoaded[78] = 1;
                spriteLoaded[61] = 1;
                spriteLoaded[63] = 1;
                spriteLoaded[64] = 1;
                spriteLoaded[60] = 1;
                spriteLoaded[52] = 1;
                spriteLoaded[81] = 1;
                spriteLoaded[82] = 1;
                spriteLoaded[72] = 1;
                spriteLoaded[73] = 1;
                spriteLoaded[74] = 1;
                spriteLoaded[98] = 1;
                spriteLoaded[100] = 1;
                spriteLoaded[99] = 1;
                spriteLoaded[39] = 1;
                spriteLoaded[70] = 1;
                spriteLoaded[65] = 1;
                spriteLoaded[69] = 1;
                spriteLoaded[50] = 1;
                spriteLoaded[33] = 1;
                spriteLoaded[22] = 1;
                spriteLoaded[36] = 1;
                spriteLoaded[1] = 1;
                spriteLoaded[32] = 1;
                spriteLoaded[31] = 1;
                spriteLoaded[30] = 1;
                spriteLoaded[26] = 1;
                spriteLoaded[76] = 1;
                spriteLoaded[115] = 1;
                spriteLoaded[116] = 1;
                spriteLoaded[127] = 1;
                spriteLoaded[34] = 1;
                spriteLoaded[55] = 1;
                spriteLoaded[54] = 1;
                spriteLoaded[53] = 1;
                spriteLoaded[57] = 1;
                spriteLoaded[56] = 1;
                break;

            case 1002:
                spriteLoaded[4] = 1;
                spriteLoaded[3] = 1;
                spriteLoaded[7] = 1;
                spriteLoaded[6] = 1;
                spriteLoaded[10] = 1;
                spriteLoaded[9] = 1;
                spriteLoaded[40] = 1;
                spriteLoaded[125] = 1;
                spriteLoaded[41] = 1;
                spriteLoaded[42] = 1;
                spriteLoaded[43] = 1;
                spriteLoaded[44] = 1;
                spriteLoaded[45] = 1;
                spriteLoaded[46] = 1;
                spriteLoaded[2] = 1;
                spriteLoaded[47] = 1;
                spriteLoaded[79] = 1;
                spriteLoaded[48] = 1;
                spriteLoaded[49] = 1;
                spriteLoaded[37] = 1;
                spriteLoaded[38] = 1;
                spriteLoaded[51] = 1;
                spriteLoaded[69] = 1;
                spriteLoaded[62] = 1;
                spriteLoaded[80] = 1;
                spriteLoaded[127] = 1;
                spriteLoaded[28] = 1;
                spriteLoaded[21] = 1;
                spriteLoaded[34] = 1;
                spriteLoaded[81] = 1;
                spriteLoaded[82] = 1;
                spriteLoaded[67] = 1;
                spriteLoaded[36] = 1;
                spriteLoaded[66] = 1;
                spriteLoaded[68] = 1;
                spriteLoaded[13] = 1;
                spriteLoaded[14] = 1;
                spriteLoaded[15] = 1;
                spriteLoaded[16] = 1;
                spriteLoaded[17] = 1;
                spriteLoaded[50] = 1;
                spriteLoaded[65] = 1;
                spriteLoaded[24] = 1;
                spriteLoaded[32] = 1;
                spriteLoaded[31] = 1;
                spriteLoaded[30] = 1;
                spriteLoaded[70] = 1;
                spriteLoaded[27] = 1;
                spriteLoaded[23] = 1;

                // The theme slots follow the node's tier with the same mapping as
                // loadThemeSprites: tier 0 uses slots 110 and 111, tier 1 uses 112 and 113, and
                // any other tier uses 114.
                if (Level.nodes[currentLevel][5] == 0) {
                    spriteLoaded[111] = 1;
                    spriteLoaded[110] = 1;
                } else if (Level.nodes[currentLevel][5] == 1) {
                    spriteLoaded[113] = 1;
                    spriteLoaded[112] = 1;
                } else {
                    spriteLoaded[114] = 1;
                }

                spriteLoaded[18] = 1;
                spriteLoaded[19] = 1;
                spriteLoaded[20] = 1;
                spriteLoaded[5] = 1;
                spriteLoaded[8] = 1;
                spriteLoaded[11] = 1;
                break;

            default:
                break;
        }

        loadTotal = 0;
        for (int i = 0; i < 128; ++i) {
            if (spriteLoaded[i] == 1) loadTotal++;
        }

        loadTick = 0;
        loadedCount = 0;
        loadIndex = 0;

        loadDone = false;
        loadContext = context;
        // With nothing queued, the load screen and loadStep are both skipped.
        if (loadTotal == 0) {
            setNextState(loadContext);
            return;
        }
        setNextState(1000);
    }

    /**
     * For load context 1001 returns column 2 of the current node, and for 1002 column 3. Node 1 is
     * used when currentLevel is 0. Other contexts give -1.
     */
    public static int getLevel() {
        switch (loadContext) {
            case 1001:
                if (currentLevel > 0) return Level.nodes[currentLevel][2];
                return Level.nodes[1][2];
            case 1002:
                if (currentLevel > 0) return Level.nodes[currentLevel][3];
                return Level.nodes[1][3];
            default:
                return -1;
        }
    }

    /**
     * A dialog with one text in item 1 of 2 and an optional title, placed in the middle half of
     * the screen with 5 px side margins.
     */
    public static TuxedoMenu buildDialog(String title, String text) {
        TuxedoMenu menu = new TuxedoMenu();
        menu.setup(1, 2, 0);
        if (title != null) menu.setTitle(title, null, 1);
        menu.setItem(1, 1, text, null, -1);
        menu.setStyle(2);
        menu.setActionKey(1, 0);
        menu.setFonts(bitmapFonts[0], bitmapFonts[1], bitmapFonts[1]);
        layoutMenu(menu, 5, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);
        return menu;
    }

    /**
     * Created in init step 90. noticeHeight is set after setBounds, so showNoticeText recomputes
     * the position once the height is known.
     */
    private static void createNoticePanel() {
        noticePanel = new TuxedoMenu();
        noticePanel.setup(1, 0, 0);
        noticePanel.setTitle("", null, 1);
        noticePanel.setStyle(8);
        noticePanel.setBounds(0, noticeY(), screenWidth, screenHeight);
        noticePanel.setFonts(bitmapFonts[1], null, null);
        noticeHeight = bitmapFonts[1].getHeight() + 10 + 2;
        noticePanel.scrollY = 0;
        noticeState = 0;
        noticeAlpha = 0;
    }

    /**
     * Sets the text and moves the panel above the soft-key line. It does not start showing it.
     */
    public static void showNoticeText(String text) {
        noticePanel.setTitle(text, null, 1);
        noticePanel.setBounds(0, noticeY(), screenWidth, screenHeight);
        noticePanel.scrollY = 0;
    }

    public static final void startNoticeFadeIn() {
        noticeAlpha = 0;
        noticeState = 1;
    }

    /**
     * Only a notice that is appearing or fully shown starts to fade out.
     */
    public static final void dismissNotice() {
        if (noticeState == 1 || noticeState == 2) {
            noticeState = 3;
        }
    }

    public static final void drawMessageScreenNotice(Graphics g) {
        if (noticeState == 0) return;

        int alpha;
        if (noticeState != 2) {
            alpha = noticeAlpha >> 2;    // 0~255 during fade
        } else {
            alpha = 255;                  // fully opaque
        }
        drawNoticeBox(g, noticePanel, alpha);
    }

    /**
     * Top of the notice: above the soft-key line height and the notice's own height.
     */
    private static int noticeY() {
        return screenHeight - ArcadeCanvas.getLineHeight() - noticeHeight;
    }

    /**
     * Advances the notice by elapsed ms. Fade-in lasts just over 1020 ms and then sets the fully
     * shown state with noticeAlpha 0. There, a nonzero value is a pulse that runs to 256 and
     * stops. Fade-out counts down to below 0 and hides the notice. From the fully shown state this
     * ends on the first update, since noticeAlpha is 0.
     */
    public static final void updateNotice(int elapsed) {
        switch (noticeState) {
            case 0:
                return;

            case 1:
                noticeAlpha += elapsed;
                if (noticeAlpha > 1020) {
                    noticeAlpha = 0;
                    noticeState = 2;
                }
                break;

            case 2:
                if (noticeAlpha != 0) {
                    noticeAlpha += elapsed;
                    if (noticeAlpha > 256) noticeAlpha = 0;
                }
                break;

            case 3:
                noticeAlpha -= elapsed;
                if (noticeAlpha < 0) {
                    noticeAlpha = 0;
                    noticeState = 0;
                }
                break;

            default:
                break;
        }
        noticePanel.tick(elapsed);
    }

    /**
     * Draws the bar: a white fill and top and bottom edges tiled from Level.focus animations 0 and
     * 4. While fading it slides in from the right (state 1) or out to the left (state 3) by
     * screenWidth × (1 - alpha / 256). The text is painted only at alpha 255.
     */
    private static void drawNoticeBox(Graphics g, TuxedoMenu menu, int alpha) {
        if (alpha == 0) return;

        int width = menu.width;
        int height = noticeHeight;
        int posX = menu.x;
        int posY = menu.y - 5;
        int frameIndex = 0;
        int frameHeight = 0;
        int i;

        Level.focus.playAnimation(0, 0, false);
        Level.focus.setAnimation(0);
        // A value from the focus sprite's current frame data is used as the tile step.
        frameHeight = Level.focus.getData()[Level.focus.getFrameOffset() + 4];
        g.setClip(0, 0, screenWidth, screenHeight);

        if (alpha != 255) {
            switch (noticeState) {
                case 1:
                    frameIndex = screenWidth - ((screenWidth * alpha) >> 8);
                    break;
                case 3:
                    frameIndex = -screenWidth + ((screenWidth * alpha) >> 8);
                    break;
                default:
                    break;
            }
        }

        if (noticeState == 2 && noticeAlpha != 0) {
            // The pulse shrinks the height toward half at noticeAlpha 128. With a height of 24 and
            // noticeAlpha 64 it is 12 + 6 = 18. Setting alpha to 254 hides the text while the
            // pulse runs.
            height = (height >> 1) + (Math.abs(noticeAlpha - 128) * height >> 8);
            alpha = 254;
        }

        g.setColor(0xffffff);
        g.fillRect(frameIndex + posX, posY + 1, width, height - 1);

        int limit = posX + width;
        for (i = posX; i < limit; i += frameHeight) {
            // The last tile is pulled back so it ends exactly at the right edge, overlapping the
            // tile before it.
            if (i + frameHeight > limit) {
                i = limit - frameHeight;
            }
            Level.focus.setAnimation(0);
            Level.focus.draw(g, frameIndex + i, posY);
            Level.focus.setAnimation(4);
            Level.focus.draw(g, frameIndex + i, posY + height);
        }

        if (alpha == 255) {
            g.setClip(0, 0, screenWidth, screenHeight);
            menu.paint(g);
        }
    }

    /**
     * Runs the unlock screen by endMode. Mode 0 waits 500 ms and then enters mode 1. Mode 2 turns
     * into 3 after 1000 ms, mode 4 returns to 1 after 1000 ms, and mode 5 opens the map after 500
     * ms. updateNotice runs twice per tick, so the notice animates at double speed here.
     */
    private static void updateEnding(int elapsed) {
        updateNotice(elapsed);

        switch (endMode) {
            case 0:
                modeTimer += elapsed;
                if (modeTimer > 500) setEndMode(1);
                break;

            case 1:
                modeTimer += elapsed;
                unlockMenu.tick(elapsed);
                break;

            case 2:
                modeTimer += elapsed;
                if (modeTimer > 1000) setEndMode(3);
                altMenu.tick(elapsed);
                break;

            case 3:
                modeTimer += elapsed;
                altMenu.tick(elapsed);
                break;

            case 4:
                modeTimer += elapsed;
                if (modeTimer > 1000) setEndMode(1);
                altMenu.tick(elapsed);
                break;

            case 5:
                modeTimer += elapsed;
                if (modeTimer > 500) setNextState(13);
                break;

            default:
                unlockMenu.tick(elapsed);
                break;
        }
        updateNotice(elapsed);
    }

    /**
     * The map is taken from Level.buffer, redrawn only when flagRender is set, and the panel for
     * the mode is drawn over it. Modes 2 and the default pass 1001 as the panel timer, mode 3
     * passes modeTimer and mode 4 passes 10001 - modeTimer.
     */
    private static final void drawEnding(Graphics g) {
        if (Level.flagRender) {
            drawWorld(Level.buffer.getGraphics());
            Level.flagRender = false;
        }

        g.drawImage(Level.buffer, 0, 0, 20);
        switch (endMode) {
            case 2:
                Level.drawPanel(g, altMenu, 1001);
                break;
            case 3:
                Level.drawPanel(g, altMenu, modeTimer);
                break;
            case 4:
                Level.drawPanel(g, altMenu, 10001 - modeTimer);
                break;
            default:
                Level.drawPanel(g, unlockMenu, 1001);
                break;
        }
        drawMessageScreenNotice(g);
    }

    /**
     * Every mode change restarts the notice fade with the description of the entry now selected
     * and resets modeTimer.
     */
    private static final void setEndMode(int mode) {
        startNoticeFadeIn();
        showNoticeText(ArcadeCanvas.readString(unlockTextId(unlockMenu.selected)));
        if (mode == 3) {
            altMenu.resetScroll();
        } else if (mode == 1) {
            unlockMenu.resetScroll();
        }
        modeTimer = 0;
        endMode = (byte) mode;
    }

    /**
     * Entry n sets bit 1 << n in unlockBits, so entry 0 sets 1 and entry 8 sets 0x100, and counts
     * one more unlock.
     */
    private static void recordUnlock(int selection) {
        switch (selection) {
            case 0:
                unlockBits = GameDevice.setBit(unlockBits, 1);
                break;
            case 1:
                unlockBits = GameDevice.setBit(unlockBits, 2);
                break;
            case 2:
                unlockBits = GameDevice.setBit(unlockBits, 4);
                break;
            case 3:
                unlockBits = GameDevice.setBit(unlockBits, 8);
                break;
            case 4:
                unlockBits = GameDevice.setBit(unlockBits, 0x10);
                break;
            case 5:
                unlockBits = GameDevice.setBit(unlockBits, 0x20);
                break;
            case 6:
                unlockBits = GameDevice.setBit(unlockBits, 0x40);
                break;
            case 7:
                unlockBits = GameDevice.setBit(unlockBits, 0x80);
                break;
            case 8:
                unlockBits = GameDevice.setBit(unlockBits, 0x100);
                break;
            default:
                break;
        }
        unlockCount++;
    }

    /* Maps an unlock entry to the id of its description text */
    private static final int unlockTextId(int selection) {
        // Each id is the entry's title string in showUnlockMenu plus one. For example, entry 3 has
        // title 57 and text 58.
        switch (selection) {
            case 0: return 50;
            case 1: return 52;
            case 2: return 54;
            case 3: return 58;
            case 4: return 56;
            case 5: return 60;
            case 6: return 62;
            case 7: return 66;
            case 8: return 64;
            default: return 0;
        }
    }

   /**
    * Lists the unlocks not taken yet, each with an id equal to its entry number in recordUnlock.
    * Some entries replace others: 7 appears once 0 is taken and difficulty is at least 2, 2 once 1
    * is taken, 6 once 4 is taken, and 8 once 5 is taken with difficulty at least 3. Entry 5 needs
    * difficulty at least 2.
    */
   private static void showUnlockMenu() {
        Level.flagRender = true;
        unlockMenu = new TuxedoMenu();
        unlockMenu.menuTarget = 9688060;
        unlockMenu.setup(0, 9, 0);
        unlockMenu.setTitle(ArcadeCanvas.readString(48), null, 1);
        unlockMenu.setFonts(bitmapFonts[0], null, null);

        if (!GameDevice.hasBit(unlockBits, 1)) {
            unlockMenu.addSpriteItem(0, 0, ArcadeCanvas.readString(49), createSprite(393346), 0);
        } else if (difficulty >= 2 && !GameDevice.hasBit(unlockBits, 0x80)) {
            unlockMenu.addSpriteItem(7, 0, ArcadeCanvas.readString(65), createSprite(393352), 7);
        }

        if (!GameDevice.hasBit(unlockBits, 2)) {
            unlockMenu.addSpriteItem(1, 0, ArcadeCanvas.readString(51), createSprite(393348), 1);
        } else if (!GameDevice.hasBit(unlockBits, 4)) {
            unlockMenu.addSpriteItem(2, 0, ArcadeCanvas.readString(53), createSprite(393340), 2);
        }

        if (!GameDevice.hasBit(unlockBits, 8)) {
            unlockMenu.addSpriteItem(3, 0, ArcadeCanvas.readString(57), createSprite(393344), 3);
        }

        if (!GameDevice.hasBit(unlockBits, 0x10)) {
            unlockMenu.addSpriteItem(4, 0, ArcadeCanvas.readString(55), createSprite(393350), 4);
        } else if (!GameDevice.hasBit(unlockBits, 0x40)) {
            unlockMenu.addSpriteItem(6, 0, ArcadeCanvas.readString(61), createSprite(393338), 6);
        }

        if (difficulty >= 2) {
            if (!GameDevice.hasBit(unlockBits, 0x20)) {
                unlockMenu.addSpriteItem(5, 0, ArcadeCanvas.readString(59), createSprite(393354), 5);
            } else if (difficulty >= 3 && !GameDevice.hasBit(unlockBits, 0x100)) {
                unlockMenu.addSpriteItem(8, 0, ArcadeCanvas.readString(63), createSprite(393342), 8);
            }
        }

        unlockMenu.setStyle(2);
        unlockMenu.scrollToItem(0);
        lastSelection = unlockMenu.selected;
        showNoticeText(ArcadeCanvas.readString(unlockTextId(lastSelection)));

        // The box is at most half the screen high and fits above the notice. When shorter than the
        // space, it is centred in it: with 155 px of space and a 104 px box, topY is 25.
        int maxHeight = screenHeight >> 1;
        int topY = 0;
        int bottomMargin = noticeY();
        int remaining = bottomMargin - 5;
        System.out.println("remainingSpaceforUnlockBox = " + remaining);

        if (remaining < maxHeight) {
            maxHeight = remaining;
        }

        if (remaining != maxHeight) {
            topY = remaining - maxHeight >> 1;
        }

        layoutMenu(unlockMenu, 5, topY, screenWidth - 10, maxHeight);
        unlockMenu.setActionKey(201, 0);
        unlockMenu.setActionKey(-1, 1);
        // Entering end mode 1 also starts the notice fade with the first entry's text.
        setEndMode(1);
    }

    /**
     * Draws the star counter against the next threshold. While hintTimer runs, the counter is
     * hidden for the first 1000 ms of every 2000 ms.
     */
    private static void drawHud(Graphics g) {
        int threshold = unlockThreshold();
        if (hintTimer == -1 || hintTimer % 2000 > 1000) {
            Level.drawHud(g, starCount, threshold, false, Level.hudIconA);
        }
    }

    /**
     * levelStates encodes a result as 1 + stars: 2, 3 and 4 mean 1, 2 and 3 stars, and 5 is set
     * without stars. previousStars is therefore state - 1, floored at 0. Only an improvement
     * changes starCount; for example, state 3 with a new result of 3 gives starCount - 2 + 3 and
     * state 4. totalStars always adds the new result. Type 0 scores from Level.getTreasuresTaken(), type 1
     * from Level stats, and type 2 only marks state 5 when any star is earned.
     */
    public static void applyLevelResult(int type) {
        int previousStars = levelStates[currentLevel] - 2 + 1;
        if (previousStars < 0) {
            previousStars = 0;
        }

        byte result = 0;
        if (type == 0) {
            result = Level.starCount(Level.getTreasuresTaken(), Level.minStarPoints, Level.getTreasureCount());
            if (result > previousStars) {
                starCount -= previousStars;
                starCount += result;
                levelStates[currentLevel] = (byte) (((2 + result) - 1));
            }
            totalStars += result;

            // The minigame score is 5 points per treasure, kept only if it beats the saved best.
            int minigameScore = 0 + Level.getTreasuresTaken() * 5;
            if (minigameScore > levelScores[currentLevel]) {
                levelScores[currentLevel] = minigameScore;
                for (int i = 0; i < levelScores.length; ++i) {
                }
            }
        } else if (type == 1) {
            result = Level.starCount(Level.sumOddStats(), Level.minStarPoints, Level.sumEvenStats());
            if (result > previousStars) {
                starCount -= previousStars;
                starCount += result;
                levelStates[currentLevel] = (byte) (((2 + result) - 1));
            }
            totalStars += result;

            // Play score: tile offset, plus 5 per odd stat, plus 10, 15 and 20 per tier count,
            // plus 10 per device point.
            int score = 0 + Level.tileScoreOffset * 1;
            score += Level.sumOddStats() * 5;
            score += Level.scoreTierA * 10;
            score += Level.scoreTierB * 15;
            score += Level.scoreTierC * 20;
            score += GameDevice.score * 10;
            if (score > levelScores[currentLevel]) {
                levelScores[currentLevel] = score;
                for (int i = 0; i < levelScores.length; ++i) {
                }
            }
        } else if (type == 2
                && (result = Level.starCount(Level.sumOddStats(), Level.minStarPoints, Level.sumEvenStats())) > 0) {
            levelStates[currentLevel] = 5;
        }

        hintTimer = -1;
        noticeAlpha = 0;
        noticeState = 0;

        // After any result, enough stars for the next unlock opens the unlock screen. Otherwise
        // the reward notice is shown and the map reloads.
        if (hasUnlocksLeft() && unlockThreshold() <= starCount) {
            startLevelLoad(20);
        } else {
            showRewardMessage(result);
            startLevelLoad(13);
        }

        // The walker is set idle so the reloaded map starts with it standing.
        if (walkerSprite != null) {
            walkerSprite.playAnimation(2, -1, false);
        }
        moveDir = -1;
    }

    /**
     * Shows at most one notice. The one-time notice (flag 27) appears when stars were earned and
     * the link-9 neighbour is a type-2 node other than 39. Failing that, the start hint shows
     * while node 1 is unfinished. Failing that, the one-time hint (flag 12) shows while starCount
     * is 1..4, with the stars still needed (3 stars against 5 gives 2), and starts the counter
     * blink.
     */
    private static final void showRewardMessage(int result) {
        if (!unlockedFlags[27] && result != 0 && Level.nodes[currentLevel][9] != 0
                && Level.nodes[Level.nodes[currentLevel][9]][4] == 2
                && Level.nodes[currentLevel][9] != 39) {
            showNoticeText(ArcadeCanvas.readString(93));
            startNoticeFadeIn();
            unlockedFlags[27] = true;
        } else if (levelStates[1] < 2) {
            if (currentLevel != 39) {
                showNoticeText(ArcadeCanvas.readString(83));
            } else {
                showNoticeText(ArcadeCanvas.readString(82));
            }
            startNoticeFadeIn();
            noticePending = true;
        } else if (!unlockedFlags[12] && starCount >= 1
                && starCount < 5) {
            String text = ArcadeCanvas.formatArgs(
                ArcadeCanvas.readString(84),
                new String[] {
                    Integer.toString(unlockThreshold() - starCount)
                });
            showNoticeText(text);
            startNoticeFadeIn();
            unlockedFlags[12] = true;
            hintTimer = 1;
        }
    }

    /**
     * Builds a sprite from four ids: the given id three times, then a fourth id that equals it
     * except for three ids mapped to others. An id of -1 gives null.
     */
    private static Sprite createSprite(int spriteId) {
        int paletteId;
        if (spriteId == -1) {
            return null;
        }

        paletteId = spriteId;
        if (spriteId == 131179) {
            paletteId = 131106;
        } else if (spriteId == 196687) {
            paletteId = 196689;
        } else if (spriteId == 196652) {
            paletteId = 131140;
        }

        return new Sprite(Sprite.loadSprites(new int[] {spriteId, spriteId, spriteId, paletteId}), false);
    }

    /**
     * Covers the screen with bars in one colour whose length shrinks as progress goes from 0 to
     * 256. Type 0, used by the map intro, draws 5 px rows of width width - progress × (width +
     * wobble) / 256, where wobble is sinFixed × max >> 10: full rows at 0, close to none at 256.
     * Type 3 draws 4 px columns from y = progress × (height + wobble) / 256 downward. The types
     * differ in phase step, amplitude and start angle.
     */
    public static final void drawTransition(Graphics g, int progress, int type) {
        int offset;
        int amount;
        int max;
        int bias;
        int horizontal;

        horizontal = 0;
        amount = 0;
        max = 20;
        bias = 3;
        if (type == 1) {
            bias = 2;
            max = 40;
            amount = 256;
        } else if (type == 2) {
            bias = 10;
            max = 10;
            amount = 24;
        } else if (type == 3) {
            amount = 43;
            horizontal = 1;
        } else if (type == 4) {
            bias = 2;
            max = 14;
            amount = 18;
        }

        int angle;
        int width = screenWidth;
        int height = screenHeight;
        angle = amount;

        g.setColor(5226992);
        switch (horizontal) {
            case 0:
                for (offset = 0; offset < screenHeight; offset += 5) {
                    angle += bias;
                    amount = Level.sinFixed(angle) * max;
                    amount = width + (amount >> 10);
                    amount = width - (progress * amount >> 8);
                    g.fillRect(0, offset, amount, 5);
                }
                break;

            case 1:
                for (offset = 0; offset < screenWidth; offset += 4) {
                    angle++;
                    amount = height + (Level.sinFixed(angle) * 60 >> 10);
                    max = progress * amount >> 8;
                    g.fillRect(offset, max, 4, height - max);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The map gets command 9, plus command 205 only under the same idle-and-enterable rule that
     * onKeyEvent checks.
     */
    private static final void resetInput() {
        ArcadeCanvas.clearSoftKeys();
        // In the intro only command 14 is offered, and onKeyEvent turns it into the bit that ends
        // the intro.
        if (state == 22) {
            ArcadeCanvas.setSoftKey(14, 0);
            return;
        }
        ArcadeCanvas.setSoftKey(9, 0);
        if (moveDir == -1 && currentLevel < 39
                && Level.nodes[currentLevel][4] > 0) {
            ArcadeCanvas.setSoftKey(205, 0);
        }
    }

    /**
     * Buttons 0 to 3 walk along links 9, 7, 6 and 8, with moveDir 3, 1, 0 and 2. A step needs an
     * idle walker and a finished current node or target (state 2 or more). The walker starts at
     * the old node, currentLevel becomes the target at once, and the camera pans over 1024 ms.
     * Button 4 enters the node.
     */
    private static final void moveBetweenNodes(int button) {
        int target;
        switch (button) {
            case 0:
                target = Level.nodes[currentLevel][9];
                if (moveDir == -1 && target > 0
                        && (levelStates[currentLevel] >= 2
                            || levelStates[currentLevel] < 2 && levelStates[target] >= 2)) {
                    cursorX = Level.nodes[currentLevel][0] << 16;
                    cursorY = Level.nodes[currentLevel][1] << 16;
                    currentLevel = target;
                    walkerSprite.playAnimation(1, -1, false);
                    moveDir = 3;
                    resetInput();
                    beginCameraPan(1024);
                    // While the start hint shows, walking left or right swaps its text between 82
                    // and 83.
                    if (noticeState != 0 && noticePending) {
                        showNoticeText(ArcadeCanvas.readString(82));
                        return;
                    }
                }
                break;

            case 1:
                target = Level.nodes[currentLevel][7];
                if (moveDir == -1 && target > 0
                        && (levelStates[currentLevel] >= 2
                            || levelStates[currentLevel] < 2 && levelStates[target] >= 2)) {
                    cursorX = Level.nodes[currentLevel][0] << 16;
                    cursorY = Level.nodes[currentLevel][1] << 16;
                    currentLevel = target;
                    walkerSprite.playAnimation(0, -1, false);
                    moveDir = 1;
                    resetInput();
                    beginCameraPan(1024);
                    if (noticeState != 0 && noticePending) {
                        showNoticeText(ArcadeCanvas.readString(83));
                        return;
                    }
                }
                break;

            case 2:
                target = Level.nodes[currentLevel][6];
                if (moveDir == -1 && target > 0
                        && (levelStates[currentLevel] >= 2
                            || levelStates[currentLevel] < 2 && levelStates[target] >= 2)) {
                    cursorX = Level.nodes[currentLevel][0] << 16;
                    cursorY = Level.nodes[currentLevel][1] << 16;
                    currentLevel = target;
                    walkerSprite.playAnimation(0, -1, false);
                    moveDir = 0;
                    resetInput();
                    beginCameraPan(1024);
                    return;
                }
                break;

            case 3:
                target = Level.nodes[currentLevel][8];
                if (moveDir == -1 && target > 0
                        && (levelStates[currentLevel] >= 2
                            || levelStates[currentLevel] < 2 && levelStates[target] >= 2)) {
                    cursorX = Level.nodes[currentLevel][0] << 16;
                    cursorY = Level.nodes[currentLevel][1] << 16;
                    currentLevel = target;
                    walkerSprite.playAnimation(1, -1, false);
                    moveDir = 2;
                    resetInput();
                    beginCameraPan(1024);
                    return;
                }
                break;

            case 4:
                if (moveDir == -1 && currentLevel < 39
                        && Level.nodes[currentLevel][4] > 0) {
                    noticeState = 0;
                    noticeAlpha = 0;
                    noticePending = false;
                    if (levelStates[currentLevel] >= 2) {
                        Level.flagRender = true;
                        setNextState(21);
                        return;
                    }
                    startLevelLoad(1001);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Init for state 24, one step per tick, with stateFlags[1] counting in tens. Step 0 reads the
     * screen size, 10 registers commands and the session, 20 initialises Sprite, 30 builds fonts,
     * 40 menu sprites, 60 bitmap fonts, 80 menu 1 and 90 the notice panel. At 100, if
     * session.processState(2) accepts, the session runs in state 18 and then returns to menu 2.
     * Otherwise startup loading (state 1) begins.
     */
    private static final void runInitStep() {
        int step = stateFlags[1];

        if (step == 0) {
            screenWidth = ArcadeCanvas.getScreenWidth();
            screenHeight = ArcadeCanvas.getScreenHeight();
        } else if (step == 10) {
            registerCommands();
            session = ArcadeCanvas.getHelper();
        } else if (step == 20) {
            try {
                Sprite.initialize();
            } catch (Exception ex) {
            }
        } else if (step == 30) {
            ArcadeCanvas.getImage(65543);
            fonts = new Font[3];
            fonts[0] = Font.getFont(fontSpecs[0][0], fontSpecs[0][1], fontSpecs[0][2]);
            fonts[1] = Font.getFont(fontSpecs[1][0], fontSpecs[1][1], fontSpecs[1][2]);
            fonts[2] = Font.getFont(fontSpecs[2][0], fontSpecs[2][1], fontSpecs[2][2]);
        } else if (step == 40) {
            short[] cursor2 = Sprite.loadSprite(196640);
            short[] cursor1 = Sprite.loadSprite(131163);
            Sprite cursor = new Sprite(new short[][] { cursor2, cursor1, null }, false);

            short[] prompt = Sprite.loadSprite(196678);
            short[] theme = Sprite.loadSprite(196700);
            TuxedoMenu.setSprites(cursor, new Sprite(new short[][] { prompt, theme, null }, false));
        } else if (step != 50) {
            if (step == 60) {
                bitmapFonts = new BitmapFontRenderer[4];

                Image titleFont = ArcadeCanvas.getImage(65544);
                Image smallFont = ArcadeCanvas.getImage(65545);
                try {
                    // An exception here leaves the bitmap fonts not yet built as null.
                    bitmapFonts[0] = new BitmapFontRenderer(
                        titleFont, ArcadeCanvas.openStream(65536), fonts[0], 0, 0);
                    bitmapFonts[1] = new BitmapFontRenderer(
                        smallFont, ArcadeCanvas.openStream(65537), fonts[1], 0, 0);
                    bitmapFonts[3] = new BitmapFontRenderer(
                        null, null, fonts[1], 0, -1);
                } catch (Exception ex) {
                }
                TuxedoMenu.setDefaultFonts(bitmapFonts[0], bitmapFonts[0], bitmapFonts[0]);
            } else if (step != 70) {
                if (step == 80) {
                    initMenuImages();
                } else if (step == 90) {
                    createNoticePanel();
                }
            }
        }

        stateFlags[1] += 10;
        if (stateFlags[1] >= 100) {
            if (session.processState(2)) {
                fromSavedGame = true;
                setNextState(18);
                stateFlags[6] = 0;
                stateFlags[7] = 2;
                return;
            }
            setNextState(1);
        }
    }

    public static void layoutMenu(TuxedoMenu m, int x, int y, int w, int h) {
        m.setBounds(x, y, w, h);
    }

    /**
     * Releases sprites before Sprite.releaseAll. clearSprites runs last and uses spriteLoaded,
     * which is never nulled here.
     */
    public final void resetState() {
        Level.unload();
        Minigame.releaseAll();
        Level.releaseSprite(loadingAnim);
        loadingAnim = null;
        Level.releaseSprite(walkerSprite);
        walkerSprite = null;
        Level.releaseSprite(flashSprite);
        flashSprite = null;
        int i;
        if (splashFrames != null) {
            for (i = 0; i < splashFrames.length; ++i) {
                Level.releaseSprite(splashFrames[i]);
                splashFrames[i] = null;
            }
            splashFrames = null;
        }
        if (particles != null) {
            for (i = 0; i < particles.length; ++i) {
                Level.releaseSprite(particles[i]);
                particles[i] = null;
            }
            particles = null;
        }
        if (labelSprites != null) {
            for (i = 0; i < labelSprites.length; ++i) {
                Level.releaseSprite(labelSprites[i]);
                labelSprites[i] = null;
            }
            labelSprites = null;
        }
        if (markerSprites != null) {
            for (i = 0; i < markerSprites.length; ++i) {
                Level.releaseSprite(markerSprites[i]);
                markerSprites[i] = null;
            }
            markerSprites = null;
        }
        if (levelSprites != null) {
            for (i = 0; i < levelSprites.length; ++i) {
                Level.releaseSprite(levelSprites[i]);
                levelSprites[i] = null;
            }
            levelSprites = null;
        }
        if (flashSprites != null) {
            for (i = 0; i < flashSprites.length; ++i) {
                Level.releaseSprite(flashSprites[i]);
                flashSprites[i] = null;
            }
            flashSprites = null;
        }
        // Sprite.releaseAll runs after every Level.releaseSprite call above, and before the menus
        // that hold sprites are dropped.
        Sprite.releaseAll();
        if (menus != null) {
            for (i = 0; i < menus.length; ++i) {
                menus[i] = null;
            }
            menus = null;
        }
        unlockMenu = null;
        altMenu = null;
        noticePanel = null;
        menuTargets = null;
        if (images != null) {
            for (i = 0; i < images.length; ++i) {
                images[i] = null;
            }
            images = null;
        }
        menuImage = null;
        fonts = null;

        clearCaches();
        clearState();
        clearSprites();
    }
} /* end of class TuxedoScene */
