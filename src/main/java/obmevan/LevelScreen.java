/*
 * Runs the game's front end as one Arcade.Scene: intro, menus, level loading, races, the demo and
 * the helper screen are states of one static state machine. Progress is kept in per-world,
 * per-level arrays and saved to the record "c". Key events, app events and menu actions never
 * change state or screen directly; they call switchState and scheduleScreenChange, which only
 * store pending values. The next tick commits them through applyPendingState and then
 * switchScreen, before running the update for the committed state. A race result flows from
 * updateGameplay through computeResult, which turns the rise in a world's star total into level
 * and world unlocks. Action 140 then picks the unlock, progress or celebration screen to show.
 */
package obmevan;

import Arcade.DCArcade;
import Arcade.ArcadeCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper is static, so the instance methods inherited from Arcade.Scene
 * (onKeyEvent, onAppEvent, tick, render, resetState) only forward into shared state; resetState
 * nulls the screens and images that onAppEvent(2) and updateIntro create.
 */
public final class LevelScreen extends Arcade.Scene {
    /**
     * Next state requested through switchState; applyPendingState commits it at the start of the
     * next tick and then sets it to -1, meaning nothing is pending. Two requests before a tick
     * keep only the last one.
     */
    private static int pendingState;
    /**
     * Committed state. Values used here: 0 menu screens, 1 intro and asset loading, 2 race, 4
     * waiting on audioPlayer, 6 busy screen before a deferred switch, 7 level loading, 8 demo
     * loading, 9 demo playback, 10 helper screen driven by updateScreen; tick does nothing for 3
     * and 5.
     */
    private static int state;
    /**
     * State captured by app event 0; on app event 1 the message box is reopened only if this was
     * 0.
     */
    private static int savedState;
    /**
     * Menus indexed by screen id 0 to 28, the same ids used by screenId, pendingScreen and
     * parentScreens; screen 12 only gets content from layoutResultMenu.
     */
    private static LoopMenu[] screens;
    /**
     * Back target per screen id, read when a screen reports command type 5; -1 means none, and
     * scheduling -1 is the same as scheduling nothing.
     */
    private static int[] parentScreens;
    /**
     * Screen id waiting for switchScreen, or -1. It is applied only while state is 0, so a screen
     * scheduled together with a non-menu state waits until the state returns to 0.
     */
    private static int pendingScreen;
    private static int screenId;
    private static LoopMenu messageBox;
    /**
     * While true, key events go only to the message box, and tick freezes the race update.
     */
    private static boolean messageOpen = false;
    /**
     * Keeps messageOpen across app event 0, which closes the box; app event 1 or action 108
     * reopens it.
     */
    private static boolean messageWasOpen = false;
    /**
     * Set when action 108 reopens a message; entering state 2 then offers soft key 1, so the box
     * can be closed, instead of the race keys.
     */
    private static boolean resumedFromMenu = false;
    /**
     * Selects the larger layout in layoutMessage, used for the world-unlock and first-play
     * messages.
     */
    private static boolean wideMessage = false;
    private static String messageString = "";
    private static Image[] titleImages;
    private static final int[] buttonImageIds = {65574, 65575, 65576, 65577, 65578, 65579, 65580, 65581, 65582, 65583,
            65584, 65585, 65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597};
    private static final int[][] bandImageIds = {{65548, 65547, 65549}, {65550, 65551, 65552}, {65555, 65553, 65554}};
    /**
     * Per-world upward shift of the front band layer; drawBackground also subtracts it from the
     * sky height.
     */
    private static final int[] bandOffsets = {30, 0, 10};
    /**
     * Per-world fill color for the sky area above the bands.
     */
    private static final int[] skyColors = {8565749, 3355494, 10012152};
    private static final int[] arrowImageIds = {65563, 65564, 65565, 65566};
    private static Image logoImage;
    private static Image[] buttonImages;
    private static Image[] arrowImages;
    private static Image[][] bandImages;
    private static Image lockImage;
    private static Image demoImage;
    private static Image backgroundTile;
    private static Image verticalRuler;
    private static Image horizontalRuler;
    private static Image starImage;
    private static Image emptyStarImage;
    private static Image partialStarImage;
    /**
     * Whether left and right arrow hints are drawn in single-player races; reset to true with
     * progress, cleared after a completed race, and saved.
     */
    private static boolean showControlHints;
    private static final int[] cursorImageIds = {65571, 65572, 65573};
    private static Image[] cursorImages;
    /**
     * Milliseconds spent boosting in the current race; reset by actions 151 and 102.
     */
    private static int boostTime;
    /**
     * Milliseconds since the demo started; demoImage is drawn once this passes 5000.
     */
    private static int demoTime;
    /**
     * Set when checkCheatCode matches; from then on saveProgress writes nothing, and in
     * single-player races the keys on bits 4 and 8 set cheatPartial and cheatFull.
     */
    private static boolean cheatsEnabled = false;
    /**
     * Low four bits of each pressed key code, newest in the lowest nibble; a 32-bit int keeps the
     * last eight presses and older ones shift out.
     */
    private static int keyHistory;
    /**
     * Both force the race to end as finished; finishLevel then replaces the score with 3/5 of the
     * target (partial) or the full target and clears the flag.
     */
    private static boolean cheatPartial = false;
    private static boolean cheatFull = false;
    private static String[][] levelNames;
    private static String[][] levelHints;
    private static final int[][] levelNameIds = {{54, 56, 58, 60, 62, 64, 66, 68, 70, 72},
            {74, 76, 78, 80, 82, 84, 86, 88, 90, 92}, {94, 96, 98, 100, 102, 104, 106, 108, 110, 112}};
    private static final int[][] levelHintIds = {{55, 57, 59, 61, 63, 65, 67, 69, 71, 73},
            {75, 77, 79, 81, 83, 85, 87, 89, 91, 93}, {95, 97, 99, 101, 103, 105, 107, 109, 111, 113}};
    /**
     * Key bits from digit keys: 1 is '4' (left), 2 is '6' (right), 4 is '2', 8 is '8', 0x10 is
     * '5'; mapKeyToDigit returns their character codes 52, 54, 50, 56 and 53. In a race presses
     * set bits and releases clear them; in the intro and the demo any set bit counts as a skip.
     */
    private static int keyState;
    /**
     * MIDP system face, plain style, small size; also passed to both FontRenderer instances.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 8);
    public static Arcade.FontRenderer mainFont = null;
    public static Arcade.FontRenderer boldFont = null;
    private static Arcade.ZeroProvider audioPlayer;
    private static Arcade.GameScreen updateScreen;
    public static int introTime;
    /**
     * Flag slots: 0 menu music (0 after app event 0, 1 means start it on the next menu screen, 2
     * started), 1 step counter of updateIntro and updateSaveScreen, 2 set at start-up when string
     * 7 exists and more than one language is listed, 3 settings changed, 4 and 7 state and screen
     * to apply after the busy screen, 5 and 6 where to go when the helper screen finishes.
     */
    private static int[] stateFlags = new int[8];
    private static int maxPlayers = 4;
    /**
     * One score per player, indexed by currentPlayer - 1; actions 130 to 132 give 2 to 4 players.
     */
    private static int[] playerScores = new int[LevelScreen.maxPlayers];
    /**
     * Progress is indexed [world][level] over 3 worlds of 10 levels; bestScores drives every star
     * count through starsForScore.
     */
    private static int[][] bestScores = new int[3][10];
    private static int[][] playCounts = new int[3][10];
    private static boolean[][] unlockedFlags = new boolean[3][10];
    /**
     * Five objective flags per level, copied from Race.objectivesDone and only ever set, never
     * cleared here except by resetProgress.
     */
    private static boolean[][][] objectiveFlags = new boolean[3][10][5];
    private static int collectedTotal = 0;
    /**
     * Levels opened by the last result. Two slots are enough: one level raises its world's total
     * by at most 5 stars, and 5 consecutive totals contain at most two multiples of 3.
     */
    private static int[] newLevels = new int[2];
    private static int newLevelCount;
    private static int lastScore;
    /**
     * Stars for lastScore, not for the best score, drawn on the level results screen.
     */
    private static int resultStars = 0;
    /**
     * Best score from before finishLevel stored the new one, so showLevelResult can tell whether
     * the record was beaten.
     */
    private static int previousBest;
    private static boolean levelUnlocked;
    private static boolean worldUnlocked;
    /**
     * computeResult sets powerNotice at 6, 18 and 30 stars and pieceNotice at 12 and 24, the same
     * thresholds pickPower and pickPieces use.
     */
    private static boolean pieceNotice;
    private static boolean powerNotice;
    /**
     * allThreeStars and allFiveStars are recomputed for each result, while bonusShown,
     * allFiveShown and finalShown are saved so each celebration shows once.
     */
    private static boolean allThreeStars = false;
    private static boolean bonusShown = false;
    private static boolean allFiveShown = false;
    private static boolean allFiveStars = false;
    private static boolean finalUnlocked = false;
    private static boolean finalShown = false;
    /**
     * True while a finished race is shown again with the score count-up; the next finish report
     * then leads to the results screens.
     */
    private static boolean isRaceStats = false;
    /**
     * Set by soft key 14 during the count-up; updateGameplay treats it as an immediate finish.
     */
    private static boolean skipRequested = false;
    /**
     * Saved; true until the first Play, which goes through intro screen 25 instead of world
     * selection.
     */
    private static boolean isNewGame = true;
    private static boolean skipLevelHint = false;
    /**
     * Sticky failure flag: once a race reports failure, a later finish report, such as the end of
     * the replay, is still handled as a failure until actions 140 or 141, quitting, or app event 5
     * clear it.
     */
    private static boolean levelFailed = false;
    /**
     * True for a replay started from the result menu (action 144); render then hides the score
     * bar.
     */
    private static boolean watchingReplay = false;
    /**
     * True for a replay started from the result menu, so its end does not run computeResult a
     * second time.
     */
    private static boolean resultsCounted = false;
    private static int loadingStep = 0;
    /**
     * Track index passed to Race.loadStep: 10 * world + level, so regular levels use 0 to 29 and
     * the demo uses 30.
     */
    private static int loadingLevel = 0;
    public static int currentLevel;
    public static int currentWorldId;
    public static int totalPlayers;
    private static int currentPlayer;
    /**
     * World opened by the last world unlock (0 after the first-play intro); also picks the
     * background of screens 22 and 27.
     */
    private static int unlockedWorld;
    private static int unlockedLevel;
    private static int hintCount = 10;
    /**
     * Saved flags, so each hint message is shown at most once per progress.
     */
    private static boolean[] hintsShown = new boolean[LevelScreen.hintCount];
    /**
     * String ids of the hints, indexed by the hint numbers used in checkHints and updateGameplay.
     */
    private static int[] hintIds = {148, 149, 150, 151, 152, 153, 154, 155, 156, 157};
    private static int messageX;
    private static int messageY;
    /**
     * Layout positions set in buildScreens and refreshWorldScreen: star row and menu top on screen
     * 9, star counter on screens 8 and 9.
     */
    private static int starsY = 0;
    private static int resultStarsY = 0;
    private static int counterY = 0;
    private static int levelMenuY = 0;
    private static LoopMenu titleBox;
    private static LoopMenu mainHeader;
    /**
     * Title height of mainHeader; the main menu is painted one pixel above its bottom edge.
     */
    private static int headerHeight = 0;
    /**
     * Fireworks: 4 bursts of 40 particles. Slot 2i of burstX and burstY holds particle i's
     * position in 1/256 pixel and slot 2i+1 its velocity; burstTimers counts down to the next
     * respawn.
     */
    private static int[][] burstX;
    private static int[][] burstY;
    private static boolean[] burstActive;
    private static int[] burstTimers;
    private static int[] burstColors;
    private static String[][] languageNames;
    /**
     * Starts at -1 so the first tick on screen 0 always sets the label.
     */
    private static int lastLanguage = -1;
    /**
     * Grows by every frame time; drives band scrolling, fireworks drift and the preview cursor
     * frames.
     */
    private static int animTime = 0;
    private static int playTime = 0;
    /**
     * Preview cursor clock, reset when screen 23 is entered and wrapped to one lap of the track.
     */
    private static int previewTime = 0;
    /**
     * Count-up clock for the score bar, advancing only while isRaceStats and capped at 5000 by
     * drawScoreBar.
     */
    private static int countTime = 0;
    /**
     * The music helpers play only while this is negative.
     */
    private static long soundDelay = -1000L;
    /**
     * Copied from keyState bits 2 and 1 on each race update; render uses them to swap the arrow
     * images.
     */
    public static boolean rightPressed = false;
    public static boolean leftPressed = false;

    /**
     * Single-item box used by showMessage; layoutMessage sizes it for each message.
     */
    private static void initMessageBox() {
        messageBox = new LoopMenu();
        messageBox.setup(11, 1, 1);
        messageBox.drawFrame = false;
        messageBox.backgroundColor = 394758;
    }

    /**
     * Clearing the soft keys first lets layoutMessage offer only soft key 1, which onKeyEvent
     * uses, together with '5', to close the box.
     */
    private static void showMessage(String text, boolean wide) {
        ArcadeCanvas.clearSoftKeys();
        wideMessage = wide;
        messageOpen = true;
        messageString = text;
        layoutMessage(messageString);
    }

    /**
     * Needs screens[27] built, since both layouts place the box under its title. Example on a 176
     * by 208 screen: wide gives margin 22 and a 132 by 124 box at x 22; narrow gives a 140 by 104
     * box at x (176 - 140) >> 1 = 18, four pixels higher than the wide one.
     */
    private static void layoutMessage(String text) {
        messageBox.setItem(0, 1, text, null, -1);
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        int boxW;
        int boxH;
        if (wideMessage) {
            int margin = w >> 3;
            messageY = screens[27].getTitleHeight() + 5 + 4;
            messageX = margin;
            boxW = w - (margin << 1);
            boxH = h * 3 / 5;
        } else {
            boxW = w * 4 / 5;
            boxH = h * 1 / 2;
            messageX = w - boxW >> 1;
            messageY = screens[27].getTitleHeight() + 5;
        }
        messageBox.layout(boxW, boxH);
        messageBox.resetScroll();
        ArcadeCanvas.setSoftKey(1, 0);
    }

    /**
     * Only in single player; the flag is set as soon as the text is shown and is saved with
     * progress.
     */
    private static void giveHint(int hintIdx) {
        if (!hintsShown[hintIdx] && totalPlayers == 1) {
            showMessage(ArcadeCanvas.readString(hintIds[hintIdx]), false);
            hintsShown[hintIdx] = true;
        }
    }

    /**
     * Event types seen here: 0 press, 1 release, 3 soft-key command whose id arrives in keyCode
     * (1, 9 and 14 are the ids set with setSoftKey). Presses feed the cheat history at the end,
     * except a press that closes a message outside a race, which returns early.
     */
    public final void onKeyEvent(int keyCode, int eventType) {
        if (messageOpen) {
            keyState = 0;
            // A message closes on soft key 1 or a press of '5'; any other key scrolls it.
            if (eventType == 3 && keyCode == 1 || eventType == 0 && ArcadeCanvas.mapKeyToDigit(keyCode) == 53) {
                messageOpen = false;
                // Outside a race the close returns early; on a menu screen the closing key is also
                // sent as soft key 1, so the screen underneath moves on too.
                if (state != 2) {
                    if (state == 0) {
                        screens[screenId].handleKey(1, 3);
                    }
                    return;
                }
                // Back in the race the soft keys cleared by showMessage are restored: 14 during
                // the count-up, 9 otherwise.
                ArcadeCanvas.clearSoftKeys();
                if (isRaceStats) {
                    ArcadeCanvas.setSoftKey(14, 0);
                } else {
                    ArcadeCanvas.setSoftKey(9, 0);
                }
            } else {
                messageBox.handleKey(keyCode, eventType);
            }
        } else {
            switch (state) {
                case 0:
                    // The first key after app event 0 re-arms the menu music, which the next menu
                    // tick or screen switch starts.
                    if (stateFlags[0] == 0) {
                        stateFlags[0] = 1;
                    }
                    // On these information screens '5' is sent as soft key 1 first and then also
                    // as the raw key below.
                    if (eventType == 0 && ArcadeCanvas.mapKeyToDigit(keyCode) == 53) {
                        switch (screenId) {
                            case 11:
                            case 16:
                            case 22:
                            case 23:
                            case 25:
                            case 28:
                                screens[screenId].handleKey(1, 3);
                                break;
                            default:
                                break;
                        }
                    }
                    screens[screenId].handleKey(keyCode, eventType);
                    break;
                case 1:
                    if (eventType == 0) {
                        // Any press in the intro sets keyState, which lets updateIntro end the
                        // 3000 ms wait early.
                        keyState |= 0x10;
                    }
                    updateIntro();
                    break;
                case 2:
                    // Bits are set on press and cleared on release, so a held key steers until it
                    // is let go.
                    if (eventType == 0) {
                        switch (ArcadeCanvas.mapKeyToDigit(keyCode)) {
                            case 50:
                                keyState |= 4;
                                break;
                            case 52:
                                keyState |= 1;
                                break;
                            case 53:
                                keyState |= 0x10;
                                break;
                            case 54:
                                keyState |= 2;
                                break;
                            case 56:
                                keyState |= 8;
                                break;
                            default:
                                break;
                        }
                    }
                    if (eventType == 1) {
                        switch (ArcadeCanvas.mapKeyToDigit(keyCode)) {
                            case 50:
                                keyState &= ~4;
                                break;
                            case 52:
                                keyState &= ~1;
                                break;
                            case 53:
                                keyState &= ~0x10;
                                break;
                            case 54:
                                keyState &= ~2;
                                break;
                            case 56:
                                keyState &= ~8;
                                break;
                            default:
                                break;
                        }
                    }
                    if (eventType == 3) {
                        // Soft key 9 leaves the race for the in-game menu (screen 4); soft key 14
                        // skips the count-up, but only while it is showing.
                        if (keyCode == 9) {
                            switchState(0);
                            scheduleScreenChange(4);
                        }
                        if (keyCode == 14 && isRaceStats) {
                            skipRequested = true;
                        }
                    }
                    break;
                case 9:
                    // In the demo, '5' or soft key 14 sets a key bit, which updateDemo takes as a
                    // request to leave.
                    if (eventType == 0 && ArcadeCanvas.mapKeyToDigit(keyCode) == 53 || eventType == 3 && keyCode == 14) {
                        keyState |= 0x10;
                    }
                    break;
                case 10:
                    updateScreen.onKeyEvent(keyCode, eventType);
                    break;
                default:
                    break;
            }
        }
        // remember the last pressed keys for the cheat code
        if (eventType == 0) {
            // Shifting by four before OR-ing keeps exactly eight nibbles; checkCheatCode compares
            // the whole int.
            keyHistory <<= 4;
            keyHistory |= keyCode & 0xf;
        }
    }

    /**
     * Event 2 loads the start-up assets and enters the intro, event 0 stores what was open and
     * leaves a race, event 1 restores it, and event 5 switches to the helper screen.
     */
    public final void onAppEvent(int event) {
        if (event == 2) {
            if (stateFlags[2] == 0 && ArcadeCanvas.getString(7) != null && ArcadeCanvas.getLangTable().length > 1) {
                stateFlags[2] = 1;
            }
            loadTitleAssets();
            loadFonts();
            registerCommands();
            // Both arrays are created here because buildScreens writes parentScreens entries
            // without allocating it and only allocates screens when it is null.
            screens = new LoopMenu[29];
            parentScreens = new int[29];
            switchState(1);
        }
        if (event == 0) {
            LoopMenu.clearInput();
            stateFlags[0] = 0;
            // A race in progress is left for the in-game menu, so play does not carry on by itself
            // after event 1.
            if (state == 2) {
                switchState(0);
                scheduleScreenChange(4);
            } else if (state == 0 && screens != null && screens[screenId] != null) {
                screens[screenId].stopScroll();
            }
            // The message is closed now and remembered, so it can be reopened later over the right
            // state.
            messageWasOpen = messageOpen;
            savedState = state;
            messageOpen = false;
        }
        if (event == 1) {
            if (updateScreen != null) {
                updateScreen.processState(7);
            }
            LoopMenu.clearInput();
            // Only a message shown over a menu reopens here; one shown in a race waits for action
            // 108 from the in-game menu.
            if (messageWasOpen && savedState == 0) {
                messageOpen = true;
                messageWasOpen = false;
            }
        }
        if (event == 5) {
            messageOpen = false;
            // All race-result flags are cleared so no count-up or replay state carries past the
            // helper screen.
            watchingReplay = isRaceStats = resultsCounted = levelFailed = false;
            switchState(10);
            // With flag 5 at 0, tick returns to menu state 0 and shows screen 2 (flag 6) once the
            // helper finishes.
            stateFlags[5] = 0;
            stateFlags[6] = 2;
        }
    }

    /**
     * Rows: 0 spacer, 1 continue (140), retry (141) at row 2 when showRetry, then replay (144) at
     * the next row. Without retry the replay item sits at row 2 and row 3 is left unset; with it,
     * replay is row 3. The title is string 32 after a failure, 31 otherwise.
     */
    private static void layoutResultMenu(boolean showRetry) {
        int row = 0;
        screens[12].setup(0, 4, 0);
        if (levelFailed) {
            screens[12].setTitle(ArcadeCanvas.readString(32), null, 0);
        } else {
            screens[12].setTitle(ArcadeCanvas.readString(31), null, 0);
        }
        row++;
        screens[12].setItem(0, 6, null, null, -1);
        row++;
        screens[12].setItem(1, 0, ArcadeCanvas.readString(34), new Image[]{buttonImages[4], buttonImages[4], buttonImages[9]}, 140);
        if (showRetry) {
            row++;
            screens[12].setItem(2, 0, ArcadeCanvas.readString(24), new Image[]{buttonImages[13], buttonImages[13], buttonImages[9]}, 141);
        }
        screens[12].setItem(row, 0, ArcadeCanvas.readString(36), new Image[]{buttonImages[22], buttonImages[22], buttonImages[9]}, 144);
        screens[12].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[12].setActionKey(0, 0);
    }

    /**
     * Blanks rows 0 to 4 of screen 16 so a shorter unlock list keeps no names from the previous
     * one.
     */
    private static final void clearNewLevelMarks() {
        int row = 0;
        for (int i = 0; i < 5; i++) {
            screens[16].setItem(row++, 1, null, null, -1);
        }
    }

    /**
     * Compares the world's star total before and after finishLevel stores the new score; each
     * total reached that is a multiple of 3 unlocks one level. Example: 7 stars before, 11 after:
     * totals 8 to 11 are walked, 9 unlocks a level and its index goes to newLevels. Totals are
     * capped at 30, so stars beyond 30 never unlock anything.
     */
    private static final void computeResult() {
        int beforeStars = totalStars(currentWorldId);
        finishLevel();
        int afterStars;
        if ((afterStars = totalStars(currentWorldId)) > 30) {
            afterStars = 30;
        }
        newLevelCount = 0;
        for (int stars = beforeStars + 1; stars <= afterStars; stars++) {
            // every third star unlocks a level
            if (stars % 3 == 0) {
                unlockNextLevel();
                // When a world was opened instead, unlockedLevel keeps its previous value;
                // showUnlockNews lists no levels in that case.
                newLevels[newLevelCount++] = unlockedLevel;
            }
            if (stars == 6) {
                powerNotice = true;
            }
            if (stars == 12) {
                pieceNotice = true;
            }
            if (stars == 18) {
                powerNotice = true;
            }
            if (stars == 24) {
                pieceNotice = true;
            }
            if (stars == 30) {
                powerNotice = true;
            }
        }
        // The three-star check runs only until the bonus has been shown once and needs all 30
        // levels at 3 stars or more.
        if (!bonusShown) {
            allThreeStars = true;
            for (int world = 0; world < 3; world++) {
                for (int level = 0; level < 10; level++) {
                    if (levelStars(world, level) < 3) {
                        allThreeStars = false;
                    }
                }
            }
        } else {
            allThreeStars = false;
        }
        // finalUnlocked mirrors whether the last level of the last world is open, but only while
        // no three-star bonus is pending and the final message has not been shown.
        if (!allThreeStars && !finalShown) {
            if (unlockedFlags[2][9]) {
                finalUnlocked = true;
            } else {
                finalUnlocked = false;
            }
        }
        // allFiveStars ends true only when this result opened no level or world and all 30 levels
        // have 5 stars; the loop returns at the first level below 5.
        allFiveStars = true;
        if (!levelUnlocked) {
            for (int world = 0; world < 3; world++) {
                for (int level = 0; level < 10; level++) {
                    if (levelStars(world, level) < 5) {
                        allFiveStars = false;
                        return;
                    }
                }
            }
            return;
        }
        allFiveStars = false;
    }

    /**
     * Keeps a frame time within 20 to 120 ms so the race moves by a bounded step: 5 becomes 20,
     * 300 becomes 120.
     */
    private static int clampDelta(int dt) {
        return Math.min(Math.max(dt, 20), 120);
    }

    /**
     * Any non-zero race result or any key leaves the demo for the main menu, with the first world
     * item preselected on world selection.
     */
    private static void updateDemo(int dt) {
        int step = clampDelta(dt);
        demoTime += step;
        if (Race.update(step) != 0 || keyState != 0) {
            switchState(0);
            scheduleScreenChange(2);
            screens[8].scrollToItem(1);
        }
    }

    /**
     * Called while currentPlayer still names the player who just raced, so recordPlayerScore
     * stores that score before the counter moves on. After the last player the results table
     * (screen 14) follows; otherwise the waiting screen 13 names the next player.
     */
    private static final void advancePlayer() {
        if (currentPlayer == totalPlayers) {
            recordPlayerScore();
            showPlayerScores();
            switchState(0);
            scheduleScreenChange(14);
            return;
        }
        recordPlayerScore();
        currentPlayer++;
        showPlayerScores();
        switchState(0);
        scheduleScreenChange(13);
    }

    /**
     * The table is filled only after the last player: all four rows are blanked first so a game
     * with fewer players shows no stale lines, then one formatted line per player is written.
     */
    private static void showPlayerScores() {
        if (currentPlayer == totalPlayers) {
            for (int i = 0; i < 4; i++) {
                screens[14].setItem(i + 1, 1, "", null, -1);
            }
            for (int i = 0; i < totalPlayers; i++) {
                String line = ArcadeCanvas.formatArgs(ArcadeCanvas.readString(138),
                        new String[]{"" + (i + 1), "" + playerScores[i]});
                screens[14].setItem(i + 1, 1, line, null, -1);
            }
            screens[14].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        }
        showNextPlayer();
    }

    /**
     * Replaces row 1 of the waiting screen, set in buildScreens, with string 139 formatted with
     * currentPlayer.
     */
    private static void showNextPlayer() {
        String line = ArcadeCanvas.formatArgs(ArcadeCanvas.readString(139), new String[]{"" + currentPlayer});
        screens[13].setItem(1, 1, line, null, -1);
        screens[13].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Result codes of Race.update used here: 1 finished, 2 failed, anything else keeps racing.
     */
    private static void updateGameplay(int dt) {
        int step = clampDelta(dt);
        rightPressed = (keyState & 2) != 0;
        leftPressed = (keyState & 1) != 0;
        // With cheats on, a single player holding the key on bit 4 or 8 ends the race as finished
        // with a forced score.
        if (cheatsEnabled) {
            if (totalPlayers == 1 && (keyState & 4) != 0) {
                cheatPartial = true;
            }
            if (totalPlayers == 1 && (keyState & 8) != 0) {
                cheatFull = true;
            }
        }
        int result = Race.update(step);
        // A skip or cheat overrides whatever the race returned.
        if (cheatPartial || cheatFull || skipRequested) {
            skipRequested = false;
            result = 1;
        }
        if (result == 2) {
            levelFailed = true;
        }
        // A finish after a recorded failure is handled as a failure, so the replay of a failed run
        // cannot reach the results path.
        if (result == 1 && levelFailed) {
            result = 2;
        }
        switch (result) {
            case 1:
                // Single player finishes in two passes. The first keeps the score, restarts the
                // run as a replay and shows the count-up with soft key 14; the second, at the end
                // of the replay or on skip, clears the race flags and opens the results.
                if (totalPlayers == 1) {
                    if (!isRaceStats) {
                        isRaceStats = true;
                        lastScore = Race.getScore();
                        Race.startReplay();
                        watchingReplay = false;
                        ArcadeCanvas.clearSoftKeys();
                        ArcadeCanvas.setSoftKey(14, 0);
                        giveHint(8);
                        countTime = 0;
                        return;
                    }
                    watchingReplay = false;
                    isRaceStats = false;
                    skipLevelHint = false;
                    showControlHints = false;
                    powerNotice = false;
                    // resultsCounted is true for replays started from the result menu, so progress
                    // and unlocks are not applied twice.
                    if (!resultsCounted) {
                        computeResult();
                    }
                    switchState(0);
                    scheduleScreenChange(11);
                    // Screen 11 is scheduled, but screen 12, which follows it on soft key 1, is
                    // prepared now without retry and with continue (item 1) preselected.
                    layoutResultMenu(false);
                    screens[12].scrollToItem(1);
                    showLevelResult();
                    resultStars = starsForScore(currentWorldId, currentLevel, lastScore);
                    return;
                }
                // In multiplayer both outcomes just hand over to the next player.
                advancePlayer();
                break;
            case 2:
                // A failed single-player run goes straight to the result menu with retry (item 2)
                // preselected.
                if (totalPlayers == 1) {
                    switchState(0);
                    scheduleScreenChange(12);
                    layoutResultMenu(true);
                    screens[12].scrollToItem(2);
                    return;
                }
                advancePlayer();
                return;
            default:
                break;
        }
    }

    /**
     * Row 1 gets the score and row 2 either string 130 when the previous best was beaten or the
     * stored best. previousBest is compared because finishLevel has already written the new best.
     * The star row sits one star height below row 3's y.
     */
    private static void showLevelResult() {
        screens[16].setTitle(ArcadeCanvas.readString(31), null, 0);
        screens[16].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[11].setItem(1, 1, ArcadeCanvas.readString(128) + " " + lastScore, null, -1);
        if (lastScore > previousBest) {
            screens[11].setItem(2, 1, ArcadeCanvas.readString(130), null, -1);
        } else {
            screens[11].setItem(2, 1, ArcadeCanvas.readString(129) + " " + bestScores[currentWorldId][currentLevel], null,
                    -1);
        }
        screens[11].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        resultStarsY = screens[11].getItemY(3) + starImage.getHeight();
    }

    /**
     * Compares the last eight key nibbles with a fixed value; a match clears the history and
     * enables cheats.
     */
    private static void checkCheatCode() {
        if (keyHistory == 1449621620) {
            keyHistory = 0;
            cheatsEnabled = true;
        }
    }

    /**
     * Gives each burst a fresh countdown, so they fire at staggered times once screen 22 starts
     * updating them.
     */
    private static void resetBursts() {
        for (int t = 0; t < 4; t++) {
            burstActive[t] = false;
            burstTimers[t] = 300 + MathUtil.random() % 300;
        }
    }

    /**
     * Restarts burst index at (x, y) with a lifetime of 1400 to 2299 ms. Pattern 0 is a ring with
     * a random speed per particle, 1 a ring whose particles share a base speed with small
     * variation, 2 random angles. Ring particles sit 9 degrees apart (360 * i / 40), and the
     * vertical component uses the same lookup a quarter turn later. Positions are shifted left by
     * 8 to match the >> 8 in drawBursts.
     */
    private static void spawnBurst(int index, int x, int y) {
        burstTimers[index] = 1400 + Math.abs(MathUtil.random() % 900);
        int pattern;
        if ((pattern = Math.abs(MathUtil.random() % 3)) == 0) {
            for (int i = 0; i < 40; i++) {
                int slot = i << 1;
                int angle = 360 * i / 40;
                int speed = 1024 + MathUtil.random() % 700;
                int dx = MathUtil.lookupSin(angle, 16) * speed;
                int dy = MathUtil.lookupSin(angle + 90, 16) * speed;
                burstX[index][slot] = x << 8;
                burstY[index][slot] = y << 8;
                burstX[index][slot + 1] = dx;
                burstY[index][slot + 1] = dy;
            }
        }
        if (pattern == 1) {
            int baseSpeed = 1500 + MathUtil.random() % 200;
            for (int i = 0; i < 40; i++) {
                int slot = i << 1;
                int angle = 360 * i / 40;
                int speed = baseSpeed + MathUtil.random() % 100;
                int dx = MathUtil.lookupSin(angle, 16) * speed;
                int dy = MathUtil.lookupSin(angle + 90, 16) * speed;
                burstX[index][slot] = x << 8;
                burstY[index][slot] = y << 8;
                burstX[index][slot + 1] = dx;
                burstY[index][slot + 1] = dy;
            }
        }
        if (pattern == 2) {
            for (int i = 0; i < 40; i++) {
                int slot = i << 1;
                int angle = MathUtil.random() % 360;
                int speed = 1024 + MathUtil.random() % 700;
                int dx = MathUtil.lookupSin(angle, 16) * speed;
                int dy = MathUtil.lookupSin(angle + 90, 16) * speed;
                burstX[index][slot] = x << 8;
                burstY[index][slot] = y << 8;
                burstX[index][slot + 1] = dx;
                burstY[index][slot + 1] = dy;
            }
        }
        // One of four fixed colors is picked at random.
        switch (Math.abs(MathUtil.random() % 4)) {
            case 0:
                burstColors[index] = 16729139;
                break;
            case 1:
                burstColors[index] = 16772642;
                break;
            case 2:
                burstColors[index] = 4513279;
                break;
            case 3:
                burstColors[index] = 8978312;
                break;
            default:
                break;
        }
        burstActive[index] = true;
    }

    /**
     * Runs only on screen 22 while bonusShown. A burst whose timer runs out is respawned at once,
     * offset from the center by up to a quarter screen width and placed in the upper half. Each
     * update adds velocity * dt >> 16 << 4 (velocity 65536 over 40 ms adds 640, that is 2.5 px)
     * and a fixed fall of 150 (about 0.6 px) that does not depend on dt.
     */
    private static void updateBursts(int dt) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        for (int t = 0; t < 4; t++) {
            burstTimers[t] -= dt;
            if (burstTimers[t] <= 0) {
                spawnBurst(t, (w >> 1) + MathUtil.random() % (w >> 2), (h >> 1) - Math.abs(MathUtil.random() % (h >> 1)));
            }
            if (burstActive[t]) {
                for (int i = 0; i < 40; i++) {
                    int slot = i << 1;
                    burstX[t][slot] += burstX[t][slot + 1] * dt >> 16 << 4;
                    burstY[t][slot] += (burstY[t][slot + 1] * dt >> 16 << 4) + 150;
                }
            }
        }
    }

    /**
     * Particles shrink as the burst ages: 2 by 2, then 1 wide under 700 ms left, then 1 by 1 under
     * 350 ms. xOffset is added and wrapped by the screen width, so the fireworks drift sideways
     * with animTime.
     */
    private static void drawBursts(Graphics g, int xOffset) {
        int w = ArcadeCanvas.getScreenWidth();
        for (int t = 0; t < 4; t++) {
            if (burstActive[t]) {
                g.setColor(burstColors[t]);
                int sizeY = 2;
                int sizeX = 2;
                if (burstTimers[t] < 700) {
                    sizeX = 1;
                }
                if (burstTimers[t] < 350) {
                    sizeY = 1;
                }
                for (int i = 0; i < 40; i++) {
                    int slot = i << 1;
                    int x = burstX[t][slot] >> 8;
                    int y = burstY[t][slot] >> 8;
                    g.fillRect((x + xOffset) % w, y, sizeX, sizeY);
                }
            }
        }
    }

    /**
     * Maps race conditions to hint slots: 0 on race state 1, 9 on race state 1 after a power
     * notice, 4 to 6 for last trick types 1 to 3, then looping, flipping, boosting and spinning.
     * Runs on each race tick, also while a message is open; giveHint keeps each to one showing.
     */
    private static void checkHints() {
        if (Race.raceState == 1) {
            giveHint(0);
        }
        if (Race.raceState == 1 && powerNotice) {
            giveHint(9);
        }
        if (Race.lastTrick == 1) {
            giveHint(4);
        }
        if (Race.lastTrick == 2) {
            giveHint(5);
        }
        if (Race.lastTrick == 3) {
            giveHint(6);
        }
        if (Race.isLooping()) {
            giveHint(2);
        }
        if (Race.isFlipping()) {
            giveHint(3);
        }
        if (Race.isBoosting()) {
            giveHint(7);
        }
        if (Race.isSpinning()) {
            giveHint(1);
        }
    }

    /**
     * Order per tick: advance the timers, commit a pending state, then a pending screen, tick the
     * message box, and run the update for the committed state. A state or screen requested during
     * that update is only committed on the next tick.
     */
    public final void tick(int dt) {
        // suppressTiming is called whenever the game is outside a race and the current screen is
        // none of the listed ones.
        if (state != 2 && (state == 2 || screenId != 8 && screenId != 23 && screenId != 9 && screenId != 25
                && screenId != 27 && screenId != 22 && screenId != 10 && screenId != 13 && screenId != 14
                && screenId != 15 && screenId != 16 && screenId != 28 && screenId != 12 && screenId != 11
                && screenId != 24 && screenId != 11)) {
            Arcade.GameMidlet.suppressTiming();
        }
        try {
            animTime += dt;
            if (state == 0 && screenId == 23) {
                previewTime += dt;
            }
            if (isRaceStats) {
                countTime += dt;
            }
            if (state == 0 && screenId == 22 && bonusShown) {
                updateBursts(dt);
            }
            // The state goes first, so a request for state 0 plus a screen lets switchScreen apply
            // the screen in this same tick.
            applyPendingState();
            switchScreen();
            if (messageOpen) {
                messageBox.tick(dt);
            }
            switch (state) {
                case 0:
                    if (screenId == 2) {
                        mainHeader.tick(dt);
                    }
                    updateScreenInput();
                    return;
                case 1:
                    updateIntro();
                    break;
                case 2:
                    // While a message is open the race, play time and cheat check are frozen;
                    // hints are still checked.
                    if (!messageOpen) {
                        checkCheatCode();
                        playTime += dt;
                        updateGameplay(dt);
                        if (Race.isBoosting()) {
                            boostTime += dt;
                        }
                    }
                    checkHints();
                    return;
                case 3:
                case 5:
                    return;
                case 4:
                    // Entered through action 103; waits until audioPlayer reports 1, then restarts
                    // music and returns to the main menu.
                    if (audioPlayer.value() == 1) {
                        ArcadeCanvas.resumeMusic();
                        switchState(0);
                        scheduleScreenChange(2);
                        return;
                    }
                    break;
                case 6:
                    updateSaveScreen();
                    return;
                case 7:
                    // Level loading takes one step per tick over six steps, letting the progress
                    // bar redraw between steps; the vehicle grows with the stars already earned in
                    // the world.
                    Race.loadStep(loadingLevel, loadingStep, currentWorldId, pickPieces(currentWorldId),
                            pickPower(currentWorldId));
                    // After the sixth step the menu state returns, which lets preview screen 23,
                    // scheduled together with the load, appear.
                    loadingStep++;
                    if (loadingStep >= 6) {
                        switchState(0);
                        return;
                    }
                    break;
                case 8:
                    // The demo loads fixed track 30 with 4 pieces and power 6, then starts playing
                    // in state 9.
                    Race.loadStep(30, loadingStep, 0, 4, 6);
                    loadingStep++;
                    if (loadingStep >= 6) {
                        Race.startDemo();
                        switchState(9);
                        // demoTime restarts so the overlay image waits another 5000 ms.
                        demoTime = 0;
                        return;
                    }
                    break;
                case 9:
                    updateDemo(dt);
                    return;
                case 10:
                    {
                        resetProgress();
                        int result;
                        // A non-zero frame result ends the helper screen; flag 5 chooses the exit:
                        // 2 with result 3 returns to the main menu, 6 goes through the busy screen
                        // to the main menu, 0 shows the screen in flag 6, and any other value
                        // becomes the next state (8 after the intro starts demo loading).
                        if ((result = updateScreen.processFrame(dt)) != 0) {
                            if (result == 3 && stateFlags[5] == 2) {
                                switchState(0);
                                scheduleScreenChange(2);
                            } else if (stateFlags[5] == 6) {
                                saveAndSwitch(0, 2);
                            } else if (stateFlags[5] == 0) {
                                switchState(0);
                                scheduleScreenChange(stateFlags[6]);
                            } else {
                                switchState(stateFlags[5]);
                            }
                            ArcadeCanvas.resumeMusic();
                            return;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Only records the request; applyPendingState commits it on the next tick, and a second call
     * before then replaces the first.
     */
    private static final void switchState(int newState) {
        pendingState = newState;
    }

    /**
     * Only records the screen; switchScreen applies it on a tick where state is 0, and -1 keeps
     * the current screen.
     */
    private static final void scheduleScreenChange(int newScreen) {
        pendingScreen = newScreen;
    }

    /**
     * Runs per-screen preparation, resets the menu's scroll, clears the request and updates the
     * menu music.
     */
    private static final void switchScreen() {
        if (pendingScreen != -1 && state == 0) {
            screenId = pendingScreen;
            switch (screenId) {
                case 4:
                    {
                        // Entering screen 4 also calls processState(6) on the helper.
                        updateScreen.processState(6);
                        break;
                    }
                case 9:
                    {
                        boolean selectCurrent = true;
                        boolean found = false;
                        // preselect the first unlocked level without a score
                        for (int level = 0; level < 10; level++) {
                            // Preselects the first open level with no score yet; if every open
                            // level has one, currentLevel stays selected. Menu items are level +
                            // 1.
                            if (unlockedFlags[currentWorldId][level] && bestScores[currentWorldId][level] == 0) {
                                screens[9].scrollToItem(level + 1);
                                selectCurrent = false;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            if (selectCurrent) {
                                screens[9].scrollToItem(currentLevel + 1);
                                break;
                            }
                            screens[9].scrollToItem(1);
                        }
                        break;
                    }
                case 12:
                    // Screen 12 is rebuilt on each entry so the retry item matches levelFailed.
                    if (levelFailed) {
                        layoutResultMenu(true);
                        screens[12].scrollToItem(2);
                        break;
                    }
                    layoutResultMenu(false);
                    screens[12].scrollToItem(1);
                    break;
                case 23:
                    // The preview title follows the chosen level, and previewTime restarts so the
                    // cursor starts again at the track start.
                    screens[23].setTitle(levelNames[currentWorldId][currentLevel], null, 0);
                    screens[23].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
                    previewTime = 0;
                    break;
                default:
                    break;
            }
            screens[screenId].resetScroll();
            pendingScreen = -1;
            // Screens 4 and 5 stop the music and re-arm flag 0, so a later menu screen starts the
            // menu music again; screens 0 and 1 leave music alone.
            if (screenId != 1 && screenId != 0) {
                if (screenId == 4 || screenId == 5) {
                    ArcadeCanvas.stopMusicPlayer();
                    stateFlags[0] = 1;
                    return;
                }
                if (stateFlags[0] == 1) {
                    ArcadeCanvas.playMusic(131075, -1);
                    stateFlags[0] = 2;
                }
            }
            return;
        }
    }

    private static final void playMenuMusic() {
        // Both menu helpers stay silent during intro state 1 and while soundDelay is not negative;
        // they differ only in the second playMusic argument.
        if (state != 1 && soundDelay < 0L) {
            ArcadeCanvas.playMusic(131075, -1);
        }
    }

    private static final void playDemoMusic() {
        if (state != 1 && soundDelay < 0L) {
            ArcadeCanvas.playMusic(131075, 1);
        }
    }

    private static final void playWorldMusic(int world) {
        // One music resource per world; other world ids play nothing.
        if (soundDelay < 0L) {
            switch (world) {
                case 0:
                    ArcadeCanvas.playMusic(131072, -1);
                    return;
                case 1:
                    ArcadeCanvas.playMusic(131073, -1);
                    return;
                case 2:
                    ArcadeCanvas.playMusic(131074, -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the entry work for the requested state, then commits it; -1 means nothing is pending
     * and the state is kept.
     */
    private static final void applyPendingState() {
        switch (pendingState) {
            case -1:
                return;
            case 0:
                // Leaving the demo stops the race view; menu music resumes after the demo, a race,
                // loading or state 4, unless the in-game menu (screen 4) is the target, whose
                // entry stops the music anyway.
                if (state == 9) {
                    Race.view.stop();
                }
                if (pendingScreen != 4 && (state == 9 || state == 2 || state == 7 || state == 4)) {
                    playMenuMusic();
                }
                break;
            case 1:
                stateFlags[1] = 0;
                introTime = 0;
                keyState = 0;
                Arcade.GameMidlet.getInstance().resetFrameTimes();
                ArcadeCanvas.clearSoftKeys();
                break;
            case 2:
                // Entering a race starts the world music and clears stale keys. The level hint
                // shows unless skipLevelHint is set, the race is in state 2, or the race is
                // entered from screen 4; otherwise soft keys are set: 1 to close a message
                // reopened by action 108, 14 during the count-up, 9 normally.
                playWorldMusic(currentWorldId);
                keyState = 0;
                if (!skipLevelHint && Race.raceState != 2 && screenId != 4) {
                    showMessage(levelHints[currentWorldId][currentLevel], false);
                    break;
                }
                if (resumedFromMenu) {
                    resumedFromMenu = false;
                    ArcadeCanvas.clearSoftKeys();
                    ArcadeCanvas.setSoftKey(1, 0);
                    break;
                }
                if (isRaceStats) {
                    ArcadeCanvas.clearSoftKeys();
                    ArcadeCanvas.setSoftKey(14, 0);
                    break;
                }
                ArcadeCanvas.clearSoftKeys();
                ArcadeCanvas.setSoftKey(9, 0);
                break;
            case 4:
                ArcadeCanvas.stopMusic();
                ArcadeCanvas.clearSoftKeys();
                break;
            case 7:
                ArcadeCanvas.clearSoftKeys();
                ArcadeCanvas.stopMusicPlayer();
                // Loading restarts at step 0; world 1 level 3 loads track 13.
                loadingStep = 0;
                loadingLevel = 10 * currentWorldId + currentLevel;
                break;
            case 8:
                ArcadeCanvas.clearSoftKeys();
                loadingStep = 0;
                break;
            case 9:
                keyState = 0;
                ArcadeCanvas.clearSoftKeys();
                ArcadeCanvas.setSoftKey(14, 0);
                playDemoMusic();
                break;
            case 10:
                ArcadeCanvas.stopMusic();
                ArcadeCanvas.clearSoftKeys();
                break;
            default:
                break;
        }
        // Committed only after the entry work, so the checks above still see the previous state,
        // such as state == 9.
        state = pendingState;
        pendingState = -1;
    }

    /**
     * Counts down to the next unlock. Example: 7 stars give 3 - 1 = 2 to the next level and 30 - 7
     * = 23 to the next world; at exactly 9 stars the next level is 3 away, never 0. One-star cases
     * use strings 141 and 143, and world 2 gets no next-world row.
     */
    private static final void refreshLevelMenu(int menuIdx) {
        int stars = totalStars(currentWorldId);
        int toNextLevel = 3 - stars % 3;
        int toNextWorld = 30 - stars % 30;
        screens[menuIdx].setTitle(ArcadeCanvas.readString(47), null, 0);
        if (toNextLevel == 1) {
            screens[menuIdx].setItem(0, 1, ArcadeCanvas.readString(141), null, -1);
        } else {
            String line = ArcadeCanvas.formatArgs(ArcadeCanvas.readString(140), new String[]{"" + toNextLevel});
            screens[menuIdx].setItem(0, 1, line, null, -1);
        }
        if (currentWorldId != 2) {
            if (toNextWorld == 1) {
                screens[menuIdx].setItem(1, 1, ArcadeCanvas.readString(143), null, -1);
            } else {
                screens[menuIdx].setItem(1, 1,
                        ArcadeCanvas.formatArgs(ArcadeCanvas.readString(142), new String[]{"" + toNextWorld}),
                        null, -1);
            }
        } else {
            screens[menuIdx].setItem(1, 1, null, null, -1);
        }
        screens[menuIdx].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Ticks the current menu with the last frame time. A result of {1, id} is a menu action for
     * handleAction and {0, type} a screen command for handleScreenAction; exceptions end the call
     * without output.
     */
    private static final void updateScreenInput() {
        try {
            int[] result = screens[screenId].tick(Arcade.GameMidlet.getInstance().previousSample());
            int selected;
            // On language screen 0 the soft-key label follows the highlighted language.
            if (screenId == 0 && (selected = screens[screenId].selected) != lastLanguage) {
                lastLanguage = selected;
                ArcadeCanvas.setLabel(0, languageNames[lastLanguage][1]);
            }
            // Starts the menu music when flag 0 asks for it, except on screens 0, 1 and 4.
            if (screenId != 1 && screenId != 0 && screenId != 4 && stateFlags[0] == 1) {
                ArcadeCanvas.playMusic(131075, -1);
                stateFlags[0] = 2;
            }
            if (result != null) {
                if (result[0] == 1) {
                    handleAction(result[1]);
                }
                if (result[0] == 0) {
                    handleScreenAction(result[1]);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Dispatches a menu action id through independent ifs over disjoint ranges: 1 to 28 open that
     * screen, 100 and up are commands.
     */
    private static final void handleAction(int id) {
        if (id > 0 && id < 29) {
            scheduleScreenChange(id);
            // World selection needs fresh lock states; coming from the player-count screen (10)
            // also preselects the first world.
            if (id == 8) {
                refreshWorldScreen();
            }
            if (id == 10) {
                refreshWorldScreen();
                screens[8].scrollToItem(1);
            }
            if (id == 24) {
                showStatistics();
            }
        }
        // 103 waits on audioPlayer in state 4, 152 opens the helper screen that returns to the
        // main menu, and 109 restarts the intro.
        if (id == 103) {
            switchState(4);
        }
        if (id == 152) {
            stateFlags[5] = 0;
            stateFlags[6] = 2;
            updateScreen.processState(4);
            switchState(10);
        }
        if (id == 109) {
            switchState(1);
        }
        if (id == 106) {
            // Sets music from the option on the current menu and marks settings changed, so
            // leaving screen 4 or 5 goes through saveAndSwitch.
            ArcadeCanvas.setMusicState(screens[screenId].getOptionIndex(5));
            stateFlags[3] = 1;
            refreshSoundToggles();
        }
        // 200 to 210 pick a language directly: 200 is language 0.
        if (id >= 200 && id <= 210) {
            ArcadeCanvas.setLang(id - 200);
            saveAndSwitch(0, 2);
        }
        // 101 takes the language highlighted on screen 6, then reloads, in order, the commands,
        // the level texts and the menus that read them.
        if (id == 101) {
            ArcadeCanvas.setLang(screens[6].selected);
            registerCommands();
            loadLevelTexts();
            buildScreens();
            saveAndSwitch(0, 5);
        }
        // Play refreshes the lock states first. If processState(3) reports true, the helper runs
        // first and then returns to screen 25 on the very first play or to world selection 8
        // later; otherwise those screens open directly. Play always starts a single-player game.
        if (id == 150) {
            refreshWorldScreen();
            if (updateScreen.processState(3)) {
                if (isNewGame) {
                    isNewGame = false;
                    stateFlags[5] = 0;
                    stateFlags[6] = 25;
                    switchState(10);
                } else {
                    stateFlags[5] = 0;
                    stateFlags[6] = 8;
                    switchState(10);
                }
            } else if (isNewGame) {
                isNewGame = false;
                scheduleScreenChange(25);
            } else {
                scheduleScreenChange(8);
            }
            totalPlayers = 1;
            currentPlayer = 1;
        }
        if (id == 151) {
            // 151 restarts the current level without the level hint.
            boostTime = 0;
            skipLevelHint = true;
            Race.restart();
            switchState(2);
            isRaceStats = false;
        }
        // 102 starts the waiting player's turn; every player after the first gets a restarted
        // track.
        if (id == 102) {
            boostTime = 0;
            if (currentPlayer == 1) {
                switchState(2);
            } else {
                Race.restart();
                switchState(2);
            }
            isRaceStats = false;
        }
        // Resume from the in-game menu. Changed settings go through the busy screen with no screen
        // change (-1); otherwise the race resumes without repeating the hint. A message open
        // before app event 0 reopens, and resumedFromMenu makes state 2 offer soft key 1.
        if (id == 108) {
            updateScreen.processState(7);
            LoopMenu.clearInput();
            if (stateFlags[3] == 1) {
                saveAndSwitch(2, -1);
            } else {
                skipLevelHint = true;
                switchState(2);
            }
            if (messageWasOpen) {
                messageOpen = true;
                messageWasOpen = false;
                resumedFromMenu = true;
            }
        }
        if (id >= 130 && id < 134) {
            // 130 gives 2 players and 132 gives 4.
            totalPlayers = id - 130 + 2;
            currentPlayer = 1;
            scheduleScreenChange(8);
        }
        // 111 to 113 choose worlds 0 to 2, but only once their first level is open.
        if (id >= 111 && id < 114) {
            int world = id - 111;
            if (unlockedFlags[world][0]) {
                currentWorldId = world;
                refreshWorldScreen();
                scheduleScreenChange(9);
            }
        }
        // 120 to 129 choose a level of the current world if it is open. The preview screen and
        // loading state are requested together; the screen waits until loading returns to state 0.
        if (id >= 120 && id < 130) {
            currentLevel = id - 120;
            if (unlockedFlags[currentWorldId][currentLevel]) {
                if (totalPlayers == 1) {
                    scheduleScreenChange(23);
                    switchState(7);
                } else {
                    scheduleScreenChange(23);
                    switchState(7);
                    showNextPlayer();
                }
            }
        }
        if (id == 142) {
            // 142 returns to the player count; 143 below replays the same level for all players
            // from player 1.
            scheduleScreenChange(10);
        }
        if (id == 143) {
            currentPlayer = 1;
            isRaceStats = false;
            Race.restart();
            scheduleScreenChange(13);
            showNextPlayer();
        }
        // Continue after results, in priority order: a three-star bonus (unless all five stars are
        // reached too) or the first all-five-star result shows celebration screen 22 with
        // fireworks; an already shown five-star result goes to the level list.
        if (id == 140) {
            resultsCounted = false;
            levelFailed = false;
            Race.view.stop();
            refreshWorldScreen();
            isRaceStats = false;
            if (allThreeStars && !allFiveStars) {
                bonusShown = true;
                screens[22].setItem(0, 1, ArcadeCanvas.readString(115), null, -1);
                screens[22].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
                scheduleScreenChange(22);
                saveProgress();
                resetBursts();
                allThreeStars = false;
            } else if (allFiveStars) {
                bonusShown = true;
                if (!allFiveShown) {
                    allFiveShown = true;
                    screens[22].setItem(0, 1, ArcadeCanvas.readString(117), null, -1);
                    screens[22].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
                    scheduleScreenChange(22);
                    resetBursts();
                    saveProgress();
                } else {
                    scheduleScreenChange(9);
                }
            } else if (!unlockedFlags[2][9]) {
                // While the last level of the last world is locked: unlock news if this result
                // opened something, star progress if the current world still has locked levels,
                // else the level list. Once it is open the final message shows once over screen
                // 22.
                if (levelUnlocked) {
                    scheduleScreenChange(16);
                    showUnlockNews();
                } else if (!unlockedFlags[currentWorldId][9]) {
                    refreshLevelMenu(28);
                    scheduleScreenChange(28);
                } else {
                    scheduleScreenChange(9);
                }
            } else if (finalUnlocked && !finalShown && !bonusShown) {
                finalShown = true;
                scheduleScreenChange(22);
                screens[22].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
                showMessage(ArcadeCanvas.readString(116), false);
            } else {
                scheduleScreenChange(9);
            }
        }
        if (id == 141) {
            // Retry after a failure clears the sticky failure flag and restarts without the hint.
            levelFailed = false;
            skipLevelHint = true;
            Race.restart();
            switchState(2);
            isRaceStats = false;
        }
        if (id == 144) {
            // Replay from the result menu: resultsCounted and isRaceStats make its end go straight
            // back to the results without counting again.
            Race.startReplay();
            switchState(2);
            watchingReplay = true;
            resultsCounted = true;
            isRaceStats = true;
        }
    }

    /**
     * Row 1 is the header (world opened, one level, or several levels), followed by the new level
     * names, then one notice row: power, else pieces. Example with two new levels and no notice:
     * rows 1 to 3 hold text and row 4 is blank. pieceNotice is cleared here; powerNotice is
     * cleared on the next results pass.
     */
    private static void showUnlockNews() {
        int row = 1;
        clearNewLevelMarks();
        screens[16].setTitle(ArcadeCanvas.readString(46), null, 0);
        if (worldUnlocked) {
            row++;
            screens[16].setItem(1, 1, ArcadeCanvas.readString(123), null, -1);
        } else {
            if (newLevelCount == 1) {
                row++;
                screens[16].setItem(1, 1, ArcadeCanvas.readString(124), null, -1);
            } else {
                row++;
                screens[16].setItem(1, 1, ArcadeCanvas.readString(125), null, -1);
            }
            for (int t = 0; t < newLevelCount; t++) {
                screens[16].setItem(row++, 1, levelNames[currentWorldId][newLevels[t]], null, -1);
            }
        }
        if (powerNotice) {
            screens[16].setItem(row, 1, ArcadeCanvas.readString(126), null, -1);
        } else if (pieceNotice) {
            screens[16].setItem(row, 1, ArcadeCanvas.readString(127), null, -1);
            pieceNotice = false;
        } else {
            screens[16].setItem(row, 1, null, null, -1);
        }
        screens[16].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        // Screen 28 is prepared as well, since it follows screen 16 when only a level was opened.
        refreshLevelMenu(28);
    }

    /**
     * Handles screen commands. Type 5 (back) goes to the screen stored in parentScreens, saving
     * first from the pause or options menu if settings changed.
     */
    private static final void handleScreenAction(int type) {
        if (type == 5) {
            // Back saves first only from screens 4 or 5 with changed settings; going back to the
            // main menu also stops the race view.
            if (screenId != 4 && screenId != 5 || stateFlags[3] != 1) {
                scheduleScreenChange(parentScreens[screenId]);
                if (parentScreens[screenId] == 2) {
                    Race.view.stop();
                }
            } else {
                saveAndSwitch(0, parentScreens[screenId]);
            }
        }
        // Type 13 quits the race from the in-game menu or the waiting screen: all result flags are
        // cleared and the main menu follows, through the busy screen if settings changed.
        if (type == 13) {
            updateScreen.processState(5);
            Race.view.stop();
            watchingReplay = false;
            isRaceStats = false;
            resultsCounted = false;
            levelFailed = false;
            if (stateFlags[3] == 1) {
                saveAndSwitch(0, 2);
            } else {
                switchState(0);
                scheduleScreenChange(2);
            }
        }
        switch (screenId) {
            case 1:
                // Screen 1: type 2 enables music (state 3) if it was off and goes through the busy
                // screen into the intro; any other type turns music and effects off, using the
                // busy screen only if something changed.
                if (type == 2) {
                    if (ArcadeCanvas.getMusicState() == 0) {
                        ArcadeCanvas.setMusicState(3);
                        saveAndSwitch(1, 2);
                        return;
                    }
                    switchState(1);
                    return;
                }
                if (ArcadeCanvas.getMusicState() == 0 && ArcadeCanvas.getSfxState() == 0) {
                    switchState(1);
                    return;
                }
                ArcadeCanvas.setMusicState(0);
                ArcadeCanvas.setSfxState(0);
                saveAndSwitch(1, 2);
                return;
            case 2:
                if (type == 6) {
                    scheduleScreenChange(3);
                    return;
                }
                break;
            case 3:
                // Screen 3: type 2 calls DCArcade.requestRestart; any other type returns to the
                // main menu.
                if (type == 2) {
                    DCArcade.requestRestart();
                    return;
                }
                scheduleScreenChange(2);
                return;
            case 7:
                if (type == 1) {
                    scheduleScreenChange(5);
                    return;
                }
                break;
            case 11:
                if (type == 1) {
                    scheduleScreenChange(12);
                    return;
                }
                break;
            case 14:
                if (type == 1) {
                    scheduleScreenChange(15);
                    return;
                }
                break;
            case 16:
                if (type == 1) {
                    // Continue from unlock news. A world unlock opens screen 27 with a wide
                    // message and preselects the new world (item unlockedWorld * 2 + 1, so world 1
                    // is item 3) and its first level; a level unlock preselects that level and
                    // shows screen 28; otherwise the level list.
                    if (levelUnlocked) {
                        levelUnlocked = false;
                        if (worldUnlocked) {
                            if (unlockedWorld == 1) {
                                screens[27].setItem(1, 1, ArcadeCanvas.readString(146), null, -1);
                                showMessage(ArcadeCanvas.readString(146), true);
                            } else {
                                screens[27].setItem(1, 1, ArcadeCanvas.readString(147), null, -1);
                                showMessage(ArcadeCanvas.readString(147), true);
                            }
                            screens[27].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
                            scheduleScreenChange(27);
                            animTime = 0;
                            screens[8].scrollToItem(unlockedWorld * 2 + 1);
                            screens[9].scrollToItem(1);
                            return;
                        }
                        screens[9].scrollToItem(unlockedLevel + 1);
                        scheduleScreenChange(28);
                        return;
                    }
                    scheduleScreenChange(9);
                    return;
                }
                break;
            case 22:
                if (type == 1) {
                    scheduleScreenChange(8);
                    return;
                }
                break;
            case 23:
                if (type == 1) {
                    // Starting from the preview counts one play for the favourite-level statistic,
                    // in single player and multiplayer alike.
                    if (totalPlayers == 1) {
                        switchState(2);
                    } else {
                        scheduleScreenChange(13);
                        showNextPlayer();
                    }
                    playCounts[currentWorldId][currentLevel]++;
                }
                break;
            case 25:
                // The first-play intro leads to screen 27 with string 145 for world 0.
                if (type == 1) {
                    unlockedWorld = 0;
                    screens[8].scrollToItem(1);
                    scheduleScreenChange(27);
                    showMessage(ArcadeCanvas.readString(145), true);
                    return;
                }
                break;
            case 26:
                // Type 2 wipes and saves progress; both type 2 and type 7 then return to the
                // options menu.
                if (type == 2) {
                    resetProgress();
                    saveProgress();
                    scheduleScreenChange(5);
                }
                if (type == 7) {
                    scheduleScreenChange(5);
                    return;
                }
                break;
            case 27:
                if (type == 1) {
                    scheduleScreenChange(8);
                    return;
                }
                break;
            case 28:
                if (type == 1) {
                    scheduleScreenChange(9);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads both bitmap fonts; an IOException is ignored, leaving the failed font, and any after
     * it, null, and LoopMenu still receives them.
     */
    private static final void loadFonts() {
        try {
            DataInputStream stream = ArcadeCanvas.openStream(65604);
            mainFont = new Arcade.FontRenderer(ArcadeCanvas.getImage(65602), stream, defaultFont, 0xffffff, Arcade.FontRenderer.noColor);
            DataInputStream boldStream = ArcadeCanvas.openStream(65605);
            boldFont = new Arcade.FontRenderer(ArcadeCanvas.getImage(65603), boldStream, defaultFont, 0xffffff, Arcade.FontRenderer.noColor);
        } catch (IOException e) {}
        LoopMenu.setFonts(mainFont, boldFont);
    }

    /**
     * Spreads start-up over ticks: step 0 only moves to 25, so one frame of the title is drawn
     * before the heavy load, 25 loads everything, and 50 waits for 3000 ms or a key. introTime
     * grows by the frame time on every call, including calls from key presses.
     */
    private static final void updateIntro() {
        introTime += Arcade.GameMidlet.getInstance().previousSample();
        if (stateFlags[1] == 0) {
            stateFlags[1] = 25;
            return;
        }
        if (stateFlags[1] == 25) {
            // Order matters: texts and images must exist before buildScreens, which reads
            // levelNames, buttonImages and the star height, and resetProgress runs before
            // loadProgress so a missing or short record leaves defaults.
            MathUtil.init();
            Track.load();
            Race.init();
            loadLevelTexts();
            loadImages();
            buildScreens();
            initMessageBox();
            resetProgress();
            loadProgress();
            burstX = new int[4][80];
            burstY = new int[4][80];
            burstActive = new boolean[4];
            burstTimers = new int[4];
            burstColors = new int[4];
            // Arms the menu music for the first menu screen.
            stateFlags[0] = 1;
            stateFlags[1] = 50;
            return;
        }
        if (stateFlags[1] == 50 && (introTime >= 3000 || keyState != 0)) {
            // If the helper asks to run first, state 10 takes over and, through flag 5 set to 8,
            // continues with demo loading; otherwise demo loading starts now.
            if (updateScreen.processState(2)) {
                switchState(10);
                stateFlags[5] = 8;
                return;
            }
            switchState(8);
            keyState = 0;
        }
    }

    /**
     * Defers a switch through state 6: the busy screen shows for two ticks, then updateSaveScreen
     * applies toState and toScreen, where -1 keeps the screen.
     */
    private static final void saveAndSwitch(int toState, int toScreen) {
        stateFlags[4] = toState;
        stateFlags[7] = toScreen;
        stateFlags[1] = 0;
        switchState(6);
    }

    /**
     * The first call sets the step to 50 so drawBusy renders one frame with it; the next call
     * switches and clears the settings-changed flag.
     */
    private static final void updateSaveScreen() {
        if (stateFlags[1] == 0) {
            stateFlags[1] = 50;
            return;
        }
        switchState(stateFlags[4]);
        scheduleScreenChange(stateFlags[7]);
        clearSettingsChanged();
    }

    private static final void refreshSoundToggles() {
        // Keeps the music option on both menus in step with the music state: 0 when it is 0, 1
        // otherwise.
        screens[5].setOptionIndex(5, ArcadeCanvas.getMusicState() == 0 ? 0 : 1);
        screens[4].setOptionIndex(5, ArcadeCanvas.getMusicState() == 0 ? 0 : 1);
    }

    /**
     * Record "c" layout, world-major then level: int best score, int play count, unlocked byte,
     * five objective bytes (14 bytes each, 420 for 30 levels), then int play time, five flag
     * bytes, int collected total and ten hint bytes, 443 bytes in all. loadProgress reads the same
     * order, so the two must change together. Nothing is written while cheats are enabled.
     */
    private static final void saveProgress() {
        if (cheatsEnabled) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    dos.writeInt(bestScores[i][j]);
                    dos.writeInt(playCounts[i][j]);
                    dos.writeByte(unlockedFlags[i][j] ? 1 : 0);
                    for (int k = 0; k < 5; k++) {
                        dos.writeByte(objectiveFlags[i][j][k] ? 1 : 0);
                    }
                }
            }
            dos.writeInt(playTime);
            dos.writeByte(bonusShown ? 1 : 0);
            dos.writeByte(isNewGame ? 1 : 0);
            dos.writeByte(showControlHints ? 1 : 0);
            dos.writeByte(allFiveShown ? 1 : 0);
            dos.writeByte(finalShown ? 1 : 0);
            dos.writeInt(collectedTotal);
            for (int i = 0; i < hintCount; i++) {
                dos.writeByte(hintsShown[i] ? 1 : 0);
            }
        } catch (IOException e) {}
        ArcadeCanvas.writeRecord("c", baos.toByteArray());
    }

    private static final void loadProgress() {
        byte[] data;
        // A short record stops at the end-of-file exception: fields already read keep the loaded
        // values and the rest keep what resetProgress set. Level 0 of world 0 is made playable
        // either way.
        if ((data = ArcadeCanvas.readRecord("c")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 10; j++) {
                        bestScores[i][j] = dis.readInt();
                        playCounts[i][j] = dis.readInt();
                        unlockedFlags[i][j] = dis.readByte() == 1;
                        for (int k = 0; k < 5; k++) {
                            objectiveFlags[i][j][k] = dis.readByte() == 1;
                        }
                    }
                }
                playTime = dis.readInt();
                bonusShown = dis.readByte() == 1;
                isNewGame = dis.readByte() == 1;
                showControlHints = dis.readByte() == 1;
                allFiveShown = dis.readByte() == 1;
                finalShown = dis.readByte() == 1;
                collectedTotal = dis.readInt();
                for (int i = 0; i < hintCount; i++) {
                    hintsShown[i] = dis.readByte() == 1;
                }
            } catch (IOException e) {}
        }
        unlockedFlags[0][0] = true;
    }

    /**
     * Also clears finalUnlocked, allFiveStars and powerNotice, which are not saved but depend on
     * progress.
     */
    private static final void resetProgress() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                bestScores[i][j] = 0;
                playCounts[i][j] = 0;
                unlockedFlags[i][j] = false;
                for (int k = 0; k < 5; k++) {
                    objectiveFlags[i][j][k] = false;
                }
            }
        }
        unlockedFlags[0][0] = true;
        playTime = 0;
        bonusShown = false;
        isNewGame = true;
        // showControlHints and isNewGame return to true, so a reset game shows the arrows and the
        // first-play intro again.
        showControlHints = true;
        allFiveShown = false;
        allFiveStars = false;
        finalShown = false;
        finalUnlocked = false;
        powerNotice = false;
        collectedTotal = 0;
        unlockedFlags[0][0] = true;
        for (int i = 0; i < hintCount; i++) {
            hintsShown[i] = false;
        }
    }

    private static final void clearSettingsChanged() {
        stateFlags[3] = 0;
    }

    /**
     * Clears the screen and draws the bar at half height with w/8 margins. Example: width 176
     * gives a 132 px bar, and loading step 3 of 6 fills 66 px.
     */
    private static void drawProgressBar(Graphics g, int percent) {
        int h = ArcadeCanvas.getScreenHeight();
        int w = ArcadeCanvas.getScreenWidth();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int barY = h >> 1;
        int barX = w >> 3;
        int barWidth = w - barX * 2;
        g.setColor(16777215);
        g.drawRect(barX - 2, barY - 2, barWidth + 3, 6);
        g.fillRect(barX, barY, barWidth * percent / 100, 3);
    }

    /**
     * Three bottom-aligned band layers, each scrolling at animTime >> (7 - layer): at animTime
     * 12800, layers 0, 1 and 2 have moved 100, 200 and 400 px. The sky is filled afterwards over
     * the height above the top edge of layer 0.
     */
    private static final void drawBackground(Graphics g, int world) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        int tileWidth = bandImages[world][0].getWidth();
        for (int layer = 0; layer < 3; layer++) {
            int height = bandImages[world][layer].getHeight();
            int offsetY = 0;
            if (layer == 0) {
                offsetY = -bandOffsets[world];
            }
            // deeper layers scroll slower
            int scrolled = animTime >> 7 - layer;
            // Tiles start at -(scrolled % w) and step by the width of layer 0; anchor 20 is TOP |
            // LEFT.
            int x = -(scrolled % w);
            g.setClip(0, 0, w, h);
            for (; x < w; x += tileWidth) {
                g.drawImage(bandImages[world][layer], x, h - height + offsetY, 20);
            }
        }
        g.setColor(skyColors[world]);
        g.fillRect(0, 0, w, h - bandImages[world][0].getHeight() - bandOffsets[world]);
    }

    /**
     * Draws screen 23: tiled background, the menu, best score and stars, then a scrolling mini map
     * of the track with a cursor running along it.
     */
    private static void drawLevelPreview(Graphics g) {
        int h = ArcadeCanvas.getScreenHeight();
        int w = ArcadeCanvas.getScreenWidth();
        int tileWidth = backgroundTile.getWidth();
        int tileHeight = backgroundTile.getHeight();
        int cols = w / tileWidth + 1;
        int rows = h / tileHeight + 1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                g.drawImage(backgroundTile, col * tileWidth, row * tileHeight, 20);
            }
        }
        screens[screenId].paint(g, 0, 0);
        int top = h / 4;
        int fontHeight = mainFont.getHeight();
        int textY = top + (fontHeight >> 1);
        mainFont.drawString(g, ArcadeCanvas.readString(128) + " " + bestScores[currentWorldId][currentLevel], w >> 1,
                textY, 17);
        int starRowY = textY + fontHeight * 5 / 4;
        drawStars(g, levelStars(currentWorldId, currentLevel), starRowY);
        g.setClip(0, top, w, rows * tileHeight);
        int centerY = top + rows / 2 * tileHeight;
        // The cursor advances one track point every 30 ms: with 200 points a lap is 6000 ms and
        // previewTime 900 puts it on point 30. previewTime is wrapped to one lap after use.
        int cycle = Track.pointCount * 30;
        int marker = previewTime * Track.pointCount / cycle % Track.pointCount;
        previewTime %= cycle;
        // Points within 45 of the cursor are candidates, clamped to the track.
        int first = marker - 45;
        int last;
        if ((last = marker + 45) >= Track.pointCount) {
            last = Track.pointCount - 1;
        }
        if (first < 0) {
            first = 0;
        }
        // The camera averages x over points first - 80 to first + 80 and y over first to first +
        // 30, scaled by >> 12 then / 9 like every drawn point. When the x window starts before
        // point 0, sumX starts at 132 times that negative overshoot.
        int fromX = first - 80;
        int toX = first + 80;
        int fromY = first;
        int toY = first + 30;
        int underflow = 0;
        if (fromX < 0) {
            underflow = fromX;
            fromX = 0;
        }
        if (fromY < 0) {
            fromY = 0;
        }
        if (toX > Track.pointCount - 1) {
            toX = Track.pointCount - 1;
        }
        if (toY > Track.pointCount - 1) {
            toY = Track.pointCount - 1;
        }
        int countX = toX - fromX;
        int countY = toY - fromY;
        int sumX = 132 * underflow;
        int sumY = 0;
        for (int i = fromX; i < toX; i++) {
            sumX += (Track.pointX[i] >> 12) / 9;
        }
        for (int i = fromY; i < toY; i++) {
            sumY += (Track.pointY[i] >> 12) / 9;
        }
        int averageX = sumX / countX;
        int averageY = sumY / countY;
        int scrollX = averageX - w / 8;
        int scrollY = averageY + h / 8;
        int rulerHeight = verticalRuler.getHeight();
        int rulerCount = h / rulerHeight + 1;
        int groundStep = horizontalRuler.getHeight();
        int groundCount = w / groundStep + 2;
        int leftEdge = w / 9;
        int bottomEdge = h * 6 / 7;
        // Rulers scroll with the camera, wrapped by their own size; the left ruler (anchor 24, TOP
        // | RIGHT) sits at w/9 and the ground ruler at 6/7 of the height.
        for (int i = 0; i < rulerCount; i++) {
            g.drawImage(verticalRuler, leftEdge, i * rulerHeight - scrollY % rulerHeight, 24);
        }
        for (int i = 0; i < groundCount; i++) {
            g.drawImage(horizontalRuler, i * groundStep - scrollX % groundStep, bottomEdge, 20);
        }
        int offsetY = centerY - scrollY;
        g.setColor(16777215);
        int endX = (Track.pointX[Track.pointCount - 1] >> 12) / 9 - scrollX;
        int startX;
        // Start and end posts are 2 by 8 bars, drawn only when on screen: the start right of the
        // left ruler, the end left of the right edge.
        if ((startX = (Track.pointX[0] >> 12) / 9 - scrollX) > leftEdge) {
            g.fillRect(startX - 1, (Track.pointY[0] >> 12) / 9 + offsetY - 4, 2, 8);
        }
        if (endX < w) {
            g.fillRect(endX, (Track.pointY[Track.pointCount - 1] >> 12) / 9 + offsetY - 4, 2, 8);
        }
        // The drawn range reaches 15 points beyond the candidate window on each side.
        first -= 15;
        last += 15;
        if (first < 0) {
            first = 0;
        }
        if (last > Track.pointCount - 1) {
            last = Track.pointCount - 1;
        }
        for (int i = first; i < last; i++) {
            // Gap points are skipped, but the cursor point is always drawn; its image cycles
            // through three frames of 100 ms each.
            if (!Track.isGap(i) || i == marker) {
                int x = (Track.pointX[i] >> 12) / 9 - scrollX;
                int y = (Track.pointY[i] >> 12) / 9;
                if (i == marker) {
                    int markerY = y + offsetY - 4;
                    int phase;
                    int frame;
                    if ((phase = animTime % 300) < 100) {
                        frame = 0;
                    } else if (phase < 200) {
                        frame = 1;
                    } else {
                        frame = 2;
                    }
                    g.drawImage(cursorImages[frame], x, markerY, 3);
                } else {
                    int nextX;
                    int nextY;
                    // A segment is drawn two pixels thick, and only when its far end lies right of
                    // the left ruler and above the ground ruler plus one step.
                    if ((nextX = (Track.pointX[i + 1] >> 12) / 9) - scrollX > leftEdge
                            && (nextY = (Track.pointY[i + 1] >> 12) / 9 + offsetY) < bottomEdge + groundStep) {
                        g.drawLine(x, y + offsetY, nextX - scrollX, nextY);
                        g.drawLine(x, y + offsetY + 1, nextX - scrollX, nextY + 1);
                    }
                }
            }
        }
        g.setClip(0, 0, w, h);
    }

    /**
     * Centers a star icon, half an icon of space and the "N / 50" text (10 levels of 5 stars),
     * with the icon centered vertically on the text line.
     */
    private static void drawLevelCounter(Graphics g, int y, int world) {
        String text = "" + totalStars(world) + " / 50";
        int iconWidth = starImage.getWidth();
        int iconHeight = starImage.getHeight();
        int space = iconWidth >> 1;
        int textWidth = mainFont.stringWidth(text);
        int iconOffset = iconHeight - mainFont.getHeight() >> 1;
        int x = ArcadeCanvas.getScreenWidth() - iconWidth - space - textWidth >> 1;
        g.drawImage(starImage, x, y - iconOffset, 20);
        mainFont.drawString(g, text, x + (iconWidth + space), y, 20);
    }

    private static void drawScoreBar(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        // Score count-up over 5000 ms: lastScore 8000 at countTime 2500 shows 4000. countTime is
        // capped after use, so the bar stops at the full score.
        int shownPoints;
        // count the score up over five seconds
        if ((shownPoints = countTime * lastScore / 5000) > lastScore) {
            shownPoints = lastScore;
        }
        if (countTime > 5000) {
            countTime = 5000;
        }
        String points = "" + shownPoints;
        int plateY = h / 4;
        // Race.hudImage holds three icons side by side; clipping to the first third shows only the
        // first.
        int iconWidth = Race.hudImage.getWidth() / 3;
        int iconHeight = Race.hudImage.getHeight();
        int textOffset = iconWidth * 3 / 2;
        int plateX = w - textOffset - mainFont.stringWidth(points) >> 1;
        g.setClip(plateX, plateY, iconWidth, iconHeight);
        g.drawImage(Race.hudImage, plateX, plateY, 20);
        g.setClip(0, 0, w, h);
        mainFont.drawString(g, points, plateX + textOffset, plateY, 20);
        int starWidth = starImage.getWidth();
        int starHeight = starImage.getHeight();
        int startX = w - 5 * starWidth >> 1;
        // Stars are drawn in three layers: empty outlines, a partial image clipped to the share of
        // the target reached, then whole stars. Example: target 10000, shown 5000, star width 12:
        // fill width 30 px, two and a half stars, while starsForScore gives 2.
        int fillWidth = shownPoints * starWidth * 5 / ValueTable.targetScores[currentWorldId][currentLevel];
        int stars = starsForScore(currentWorldId, currentLevel, shownPoints);
        int rowY = plateY + starHeight * 2;
        int x = startX;
        for (int t = 0; t < 5; t++) {
            g.drawImage(emptyStarImage, x, rowY, 20);
            x += starWidth;
        }
        g.setClip(startX, 0, fillWidth, h);
        x = startX;
        for (int t = 0; t < 5; t++) {
            g.drawImage(partialStarImage, x, rowY, 20);
            x += starWidth;
        }
        g.setClip(0, 0, w, h);
        x = startX;
        for (int t = 0; t < stars; t++) {
            g.drawImage(starImage, x, rowY, 20);
            x += starWidth;
        }
    }

    /**
     * Per screen: a background (world bands, gradient with race view, or plain white), then the
     * menu, then star overlays.
     */
    private static final void drawCurrentScreen(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        // Screen 1 shows the logo centered with string 170 below it, or only the text if the logo
        // did not load.
        if (screenId == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);
            Font font = defaultFont;
            g.setFont(font);
            g.setColor(0);
            if (logoImage != null) {
                int centerX = w >> 1;
                int centerY = h >> 1;
                g.drawImage(logoImage, centerX, centerY, 3);
                int textY = centerY + ((logoImage.getHeight() >> 1) + 3);
                String text = ArcadeCanvas.readString(170);
                g.drawString(text, centerX - (font.stringWidth(text) >> 1), textY, 20);
            } else {
                g.drawString(ArcadeCanvas.readString(170), 10, 10, 20);
            }
        } else if (screenId == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);
        } else if (screenId == 22) {
            drawBackground(g, unlockedWorld);
            if (bonusShown) {
                drawBursts(g, (animTime >> 6) % w);
            }
        } else if (screenId == 8) {
            // World items sit at rows 1, 3 and 5, so (selected - 1) >> 1 gives worlds 0, 1 and 2;
            // a locked world gets the gradient and no counter.
            int world = screens[screenId].selected - 1 >> 1;
            if (unlockedFlags[world][0]) {
                drawBackground(g, world);
            } else {
                LoopMenu.fillGradient(g, 0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight(), 23958, 7126744, 4);
            }
            if (unlockedFlags[world][0]) {
                drawLevelCounter(g, counterY, world);
            }
        } else if (screenId == 9) {
            drawBackground(g, currentWorldId);
            drawLevelCounter(g, counterY, currentWorldId);
        } else {
            LoopMenu.fillGradient(g, 0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight(), 23958, 7126744, 4);
            Race.view.paint(g);
        }
        if (screenId == 27) {
            drawBackground(g, unlockedWorld);
        }
        if (screenId == 9) {
            titleBox.paint(g, 0, 0);
            screens[9].paint(g, 0, levelMenuY);
        } else if (screenId == 2) {
            mainHeader.paint(g, 0, 0);
            screens[2].paint(g, 0, headerHeight - 1);
        } else if (screenId != 23) {
            screens[screenId].paint(g, 0, 0);
        }
        if (screenId == 11) {
            drawStars(g, resultStars, resultStarsY);
        }
        if (screenId == 23) {
            drawLevelPreview(g);
        }
        if (screenId == 9) {
            // Stars for the highlighted level, whose item is level + 1.
            int level = screens[9].selected - 1;
            drawStars(g, levelStars(currentWorldId, level), starsY);
        }
    }

    /**
     * Draws by committed state; the message box is painted last, over any state.
     */
    public final void render(Graphics g) {
        try {
            int w = ArcadeCanvas.getScreenWidth();
            int h = ArcadeCanvas.getScreenHeight();
            switch (state) {
                case 0:
                    drawCurrentScreen(g);
                    break;
                case 1:
                    drawTitleScreen(g);
                    break;
                case 2:
                    Race.draw(g);
                    if (isRaceStats && !watchingReplay) {
                        drawScoreBar(g);
                    }
                    if (showControlHints && !isRaceStats && totalPlayers == 1) {
                        // Arrows are anchored BOTTOM | LEFT (36) at y = (h + arrowHeight) / 2,
                        // which centers them vertically; images 1 and 3 are the pressed left and
                        // right.
                        int arrowHeight = arrowImages[1].getHeight();
                        int arrowWidth;
                        int margin = (arrowWidth = arrowImages[1].getWidth()) >> 2;
                        if (leftPressed) {
                            g.drawImage(arrowImages[1], margin, h + arrowHeight >> 1, 36);
                        } else {
                            g.drawImage(arrowImages[0], margin, h + arrowHeight >> 1, 36);
                        }
                        if (rightPressed) {
                            g.drawImage(arrowImages[3], w - arrowWidth - margin, h + arrowHeight >> 1, 36);
                            break;
                        }
                        g.drawImage(arrowImages[2], w - arrowWidth - margin, h + arrowHeight >> 1, 36);
                    }
                    break;
                case 4:
                    LoopMenu.fillGradient(g, 0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight(), 23958, 7126744, 4);
                    break;
                case 6:
                    {
                        // A new LoopMenu draws the busy indicator for the current step of
                        // updateSaveScreen.
                        new LoopMenu().drawBusy(g, null, stateFlags[1]);
                        break;
                    }
                case 7:
                case 8:
                    // Percent of the six loading steps: step 3 shows 50.
                    drawProgressBar(g, 100 * loadingStep / 6);
                    break;
                case 9:
                    Race.draw(g);
                    // The demo overlay appears after 5000 ms, centered at 3/10 of the height.
                    if (demoImage != null && demoTime > 5000) {
                        g.drawImage(demoImage, ArcadeCanvas.getScreenWidth() >> 1, ArcadeCanvas.getScreenHeight() * 3 / 10, 3);
                    }
                    break;
                case 10:
                    LoopMenu.fillGradient(g, 0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight(), 23958, 7126744, 4);
                    updateScreen.paint(g);
                    break;
                default:
                    break;
            }
            if (messageOpen) {
                messageBox.paint(g, messageX, messageY);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Five stars spaced by half a star width and centered: width 12 on a 176 px screen gives a 90
     * px row starting at x 43. Slots below stars get the full image.
     */
    private static final void drawStars(Graphics g, int stars, int y) {
        int width = starImage.getWidth();
        int space = width >> 1;
        int x = ArcadeCanvas.getScreenWidth() - 5 * (width + space) >> 1;
        for (int t = 0; t < 5; t++) {
            if (t < stars) {
                g.drawImage(starImage, x, y, 20);
            } else {
                g.drawImage(emptyStarImage, x, y, 20);
            }
            x += width + space;
        }
    }

    private static final void drawTitleScreen(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);
        g.drawImage(titleImages[0], w >> 1, h >> 1, 3);
    }

    /**
     * Reads names and hints in the current language; buildScreens depends on it, and action 101
     * runs it again after a language change.
     */
    private static final void loadLevelTexts() {
        levelNames = new String[3][10];
        levelHints = new String[3][10];
        for (int world = 0; world < 3; world++) {
            for (int level = 0; level < 10; level++) {
                levelNames[world][level] = ArcadeCanvas.readString(levelNameIds[world][level]);
                levelHints[world][level] = ArcadeCanvas.readString(levelHintIds[world][level]);
            }
        }
    }

    /**
     * Loads every image except the title ones; buildScreens needs these before it runs.
     */
    private static final void loadImages() {
        buttonImages = new Image[buttonImageIds.length];
        for (int t = 0; t < buttonImageIds.length; t++) {
            buttonImages[t] = ArcadeCanvas.getImage(buttonImageIds[t]);
        }
        lockImage = ArcadeCanvas.getImage(65541);
        bandImages = new Image[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                bandImages[i][j] = ArcadeCanvas.getImage(bandImageIds[i][j]);
            }
        }
        backgroundTile = ArcadeCanvas.getImage(65556);
        verticalRuler = ArcadeCanvas.getImage(65557);
        horizontalRuler = ArcadeCanvas.getImage(65558);
        cursorImages = new Image[cursorImageIds.length];
        for (int t = 0; t < cursorImageIds.length; t++) {
            cursorImages[t] = ArcadeCanvas.getImage(cursorImageIds[t]);
        }
        starImage = ArcadeCanvas.getImage(65560);
        emptyStarImage = ArcadeCanvas.getImage(65561);
        partialStarImage = ArcadeCanvas.getImage(65562);
        arrowImages = new Image[arrowImageIds.length];
        for (int t = 0; t < arrowImageIds.length; t++) {
            arrowImages[t] = ArcadeCanvas.getImage(arrowImageIds[t]);
        }
        demoImage = ArcadeCanvas.getImage(65568);
    }

    /**
     * Registers soft-key commands 0 to 14 with their string ids; action 101 calls it again after
     * setLang.
     */
    private static final void registerCommands() {
        ArcadeCanvas.putItem(0, 174, null, 0);
        ArcadeCanvas.putItem(1, 173, null, 0);
        ArcadeCanvas.putItem(2, 175, null, 0);
        ArcadeCanvas.putItem(3, 176, null, 1);
        ArcadeCanvas.putItem(4, 177, null, 1);
        ArcadeCanvas.putItem(5, 178, null, 2);
        ArcadeCanvas.putItem(6, 179, null, 3);
        ArcadeCanvas.putItem(7, 180, null, 2);
        ArcadeCanvas.putItem(8, 181, null, 4);
        ArcadeCanvas.putItem(9, 182, ArcadeCanvas.getImage(65600), 2);
        ArcadeCanvas.putItem(10, 183, null, 2);
        ArcadeCanvas.putItem(11, 184, null, 2);
        ArcadeCanvas.putItem(12, 186, null, 0);
        ArcadeCanvas.putItem(13, 163, null, 2);
        ArcadeCanvas.putItem(14, 172, null, 0);
    }

    /**
     * Only what the intro needs, loaded at app event 2 before the remaining assets.
     */
    private static final void loadTitleAssets() {
        titleImages = new Image[2];
        titleImages[0] = ArcadeCanvas.getImage(65540);
        logoImage = ArcadeCanvas.getImage(65598);
    }

    /**
     * Builds all menu screens. parentScreens records each screen's back target; -1 has none.
     */
    private static final void buildScreens() {
        // Both helper objects are replaced on every rebuild, also after a language change.
        audioPlayer = ArcadeCanvas.createZeroProvider();
        updateScreen = ArcadeCanvas.getHelper();
        if (screens == null) {
            screens = new LoopMenu[29];
        }
        mainHeader = new LoopMenu();
        mainHeader.setup(1, 1, 1);
        mainHeader.setTitle(ArcadeCanvas.readString(2) + " - " + ArcadeCanvas.readString(187), null, 1);
        mainHeader.titleOnly = true;
        mainHeader.drawFrame = true;
        mainHeader.layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        // The main menu below is laid out for the height left under the header, minus 20.
        headerHeight = mainHeader.getTitleHeight();

        // main menu
        screens[2] = new LoopMenu();
        screens[2].setup(0, 10, 0);
        screens[2].drawFrame = false;
        screens[2].setActionKey(0, 0);
        screens[2].setActionKey(6, 1);
        String label;
        if ((label = updateScreen.getLabel()) != null) {
            // The helper item (action 152) is added only when the helper provides a label.
            screens[2].setItem(0, 0, label, new Image[]{buttonImages[5], buttonImages[5], buttonImages[5]}, 152);
        }
        screens[2].setItem(1, 0, ArcadeCanvas.readString(188), new Image[]{buttonImages[15], buttonImages[15], buttonImages[15]}, 150);
        screens[2].setItem(5, 0, ArcadeCanvas.readString(7), new Image[]{buttonImages[14], buttonImages[14], buttonImages[14]}, 5);
        screens[2].setItem(6, 0, ArcadeCanvas.readString(5), new Image[]{buttonImages[7], buttonImages[7], buttonImages[7]}, 24);
        screens[2].setItem(8, 0, ArcadeCanvas.readString(9), new Image[]{buttonImages[7], buttonImages[7], buttonImages[7]}, 17);
        screens[2].setItem(9, 0, ArcadeCanvas.readString(17), new Image[]{buttonImages[0], buttonImages[0], buttonImages[0]}, 21);
        screens[2].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight() + 1 - headerHeight - 20);

        // exit confirmation
        screens[3] = new LoopMenu();
        screens[3].setup(1, 1, 0);
        screens[3].setActionKey(2, 0);
        screens[3].setActionKey(7, 1);
        screens[3].setItem(0, 1, ArcadeCanvas.readString(23), null, -1);
        screens[3].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        // in-game menu
        screens[4] = new LoopMenu();
        // Screen 4 is the in-game menu; its back command returns to the main menu, saving first
        // when settings changed.
        parentScreens[4] = 2;
        screens[4].setup(0, 13, 0);
        screens[4].setTitle(ArcadeCanvas.readString(13), null, 0);
        screens[4].setActionKey(0, 0);
        screens[4].setActionKey(13, 1);
        screens[4].setItem(0, 6, null, null, -1);
        screens[4].setItem(1, 0, ArcadeCanvas.readString(27), new Image[]{buttonImages[4], buttonImages[4], buttonImages[4]}, 108);
        addMusicToggle(screens[4]);
        screens[4].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        // options menu
        screens[5] = new LoopMenu();
        parentScreens[5] = 2;
        screens[5].setup(0, 10, 0);
        screens[5].setItem(0, 6, null, null, -1);
        screens[5].setTitle(ArcadeCanvas.readString(7), null, 0);
        screens[5].setActionKey(0, 0);
        screens[5].setActionKey(5, 1);
        addMusicToggle(screens[5]);
        screens[5].setItem(8, 0, ArcadeCanvas.readString(37), new Image[]{buttonImages[12], buttonImages[12], buttonImages[12]}, 26);
        screens[5].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

        // help menu
        screens[17] = new LoopMenu();
        parentScreens[17] = 2;
        screens[17].setup(0, 4, 0);
        screens[17].setTitle(ArcadeCanvas.readString(9), null, 0);
        screens[17].setItem(0, 6, null, null, -1);
        screens[17].setItem(1, 0, ArcadeCanvas.readString(10), new Image[]{buttonImages[7], buttonImages[7], buttonImages[7]}, 18);
        screens[17].setItem(2, 0, ArcadeCanvas.readString(15), new Image[]{buttonImages[7], buttonImages[7], buttonImages[7]}, 19);
        screens[17].setItem(3, 0, ArcadeCanvas.readString(12), new Image[]{buttonImages[7], buttonImages[7], buttonImages[7]}, 20);
        screens[17].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[17].setActionKey(0, 0);
        screens[17].setActionKey(5, 1);

        screens[18] = new LoopMenu();
        parentScreens[18] = 17;
        screens[18].setup(1, 1, 0);
        screens[18].setTitle(ArcadeCanvas.readString(10), null, 0);
        screens[18].setItem(0, 1, ArcadeCanvas.readString(11), null, 146);
        screens[18].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[18].setActionKey(5, 1);

        screens[19] = new LoopMenu();
        parentScreens[19] = 17;
        screens[19].setup(1, 2, 0);
        screens[19].setTitle(ArcadeCanvas.readString(15), null, 0);
        screens[19].setItem(1, 1, ArcadeCanvas.readString(16), null, 147);
        screens[19].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[19].setActionKey(5, 1);

        screens[20] = new LoopMenu();
        parentScreens[20] = 17;
        screens[20].setup(1, 2, 0);
        screens[20].setTitle(ArcadeCanvas.readString(12), null, 0);
        screens[20].setItem(1, 1, ArcadeCanvas.readString(14), null, 148);
        screens[20].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[20].setActionKey(5, 1);

        // about screen
        screens[21] = new LoopMenu();
        parentScreens[21] = 2;
        screens[21].setup(1, 4, 0);
        screens[21].setTitle(ArcadeCanvas.readString(17), null, 0);
        screens[21].setItem(0, 6, null, null, -1);
        screens[21].setItem(1, 1, ArcadeCanvas.readString(19), null, -1);
        screens[21].setItem(2, 1, null, new Image[]{lockImage, lockImage, lockImage}, -1);
        screens[21].setItem(3, 1, ArcadeCanvas.readString(20), null, -1);
        screens[21].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[21].setActionKey(5, 1);

        // celebration screen
        screens[22] = new LoopMenu();
        parentScreens[22] = 2;
        screens[22].setup(1, 1, 0);
        screens[22].setTitle(ArcadeCanvas.readString(38), null, 0);
        screens[22].drawFrame = false;
        screens[22].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[22].setActionKey(1, 0);

        // number of players menu
        screens[10] = new LoopMenu();
        parentScreens[10] = 2;
        screens[10].setup(0, 4, 0);
        screens[10].setTitle(ArcadeCanvas.readString(39), null, 0);
        screens[10].setItem(0, 6, null, null, -1);
        screens[10].setItem(1, 0, ArcadeCanvas.readString(40), new Image[]{buttonImages[11], buttonImages[11], buttonImages[11]}, 130);
        screens[10].setItem(2, 0, ArcadeCanvas.readString(41), new Image[]{buttonImages[11], buttonImages[11], buttonImages[11]}, 131);
        screens[10].setItem(3, 0, ArcadeCanvas.readString(42), new Image[]{buttonImages[11], buttonImages[11], buttonImages[11]}, 132);
        screens[10].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[10].setActionKey(0, 0);
        screens[10].setActionKey(5, 1);

        // waiting for player menu
        screens[13] = new LoopMenu();
        parentScreens[13] = 2;
        screens[13].setup(0, 3, 1);
        screens[13].setTitle(ArcadeCanvas.readString(43), null, 0);
        screens[13].setItem(0, 6, null, null, -1);
        // Placeholder text; showNextPlayer rewrites row 1 with formatted string 139.
        screens[13].setItem(1, 1, ArcadeCanvas.readString(44) + currentPlayer, null, -1);
        screens[13].setItem(2, 0, ArcadeCanvas.readString(45), null, 102);
        screens[13].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[13].setActionKey(1, 0);
        screens[13].setActionKey(13, 1);

        // multiplayer results
        screens[14] = new LoopMenu();
        parentScreens[14] = 2;
        screens[14].setup(1, 6, 1);
        screens[14].setTitle(ArcadeCanvas.readString(21), null, 0);
        screens[14].setItem(0, 6, null, null, -1);
        screens[14].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[14].setActionKey(1, 0);

        screens[15] = new LoopMenu();
        parentScreens[15] = 11;
        screens[15].setup(0, 3, 1);
        screens[15].setTitle(ArcadeCanvas.readString(33), null, 0);
        screens[15].setItem(0, 6, null, null, -1);
        screens[15].setItem(1, 0, ArcadeCanvas.readString(34), null, 142);
        screens[15].setItem(2, 0, ArcadeCanvas.readString(35), null, 143);
        screens[15].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[15].setActionKey(0, 0);

        // new level unlocked
        screens[16] = new LoopMenu();
        parentScreens[16] = 2;
        screens[16].setup(1, 5, 1);
        screens[16].setTitle(ArcadeCanvas.readString(46), null, 0);
        screens[16].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[16].setActionKey(1, 0);

        screens[28] = new LoopMenu();
        parentScreens[28] = 2;
        screens[28].setup(1, 2, 0);
        screens[28].setTitle(ArcadeCanvas.readString(46), null, 0);
        screens[28].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[28].setActionKey(1, 0);

        // world selection
        screens[8] = new LoopMenu();
        parentScreens[8] = 2;
        screens[8].setup(0, 6, 0);
        screens[8].wrapAround = true;
        screens[8].setTitle(ArcadeCanvas.readString(28), null, 0);
        screens[8].setItem(0, 6, null, null, -1);
        screens[8].setItem(4, 6, null, null, -1);
        screens[8].setItem(5, 0, ArcadeCanvas.readString(53), new Image[]{buttonImages[4], buttonImages[4], buttonImages[9]}, 113);
        screens[8].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight() * 2 / 3);
        screens[8].setActionKey(0, 0);
        screens[8].setActionKey(5, 1);

        // race result menu, filled in by layoutResultMenu
        screens[12] = new LoopMenu();
        // Only allocated here; layoutResultMenu sets it up, and back from it goes to screen 11.
        parentScreens[12] = 11;

        // level results
        screens[11] = new LoopMenu();
        parentScreens[11] = 2;
        screens[11].setup(1, 5, 1);
        screens[11].setTitle(ArcadeCanvas.readString(21), null, 0);
        screens[11].setItem(0, 6, null, null, -1);
        screens[11].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[11].setActionKey(1, 0);

        // statistics
        screens[24] = new LoopMenu();
        parentScreens[24] = 2;
        screens[24].setup(1, 8, 0);
        screens[24].setTitle(ArcadeCanvas.readString(5), null, 0);
        screens[24].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[24].drawFrame = false;
        screens[24].setActionKey(5, 1);

        // level preview
        screens[23] = new LoopMenu();
        parentScreens[23] = 9;
        screens[23].setup(1, 3, 1);
        // Title for the level current at build time; switchScreen replaces it on each entry.
        screens[23].setTitle(levelNames[currentWorldId][currentLevel], null, 0);
        screens[23].setItem(0, 6, null, null, -1);
        screens[23].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[23].setActionKey(1, 0);
        screens[23].setActionKey(5, 1);

        screens[25] = new LoopMenu();
        parentScreens[25] = 2;
        screens[25].setup(1, 1, 1);
        screens[25].setTitle(ArcadeCanvas.readString(30), null, 0);
        screens[25].setItem(0, 1, ArcadeCanvas.readString(114), null, -1);
        screens[25].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[25].setActionKey(1, 0);

        // reset progress confirmation
        screens[26] = new LoopMenu();
        parentScreens[26] = 5;
        screens[26].setup(1, 2, 1);
        screens[26].setTitle(ArcadeCanvas.readString(25), null, 0);
        screens[26].setItem(0, 6, null, null, -1);
        screens[26].setItem(1, 1, ArcadeCanvas.readString(26), null, -1);
        screens[26].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[26].setActionKey(2, 0);
        screens[26].setActionKey(7, 1);

        // new world unlocked
        screens[27] = new LoopMenu();
        // No back target: -1 scheduled as a screen means no change.
        parentScreens[27] = -1;
        screens[27].setup(1, 2, 1);
        screens[27].setTitle(ArcadeCanvas.readString(144), null, 0);
        screens[27].setItem(0, 6, null, null, -1);
        screens[27].setItem(1, 1, ArcadeCanvas.readString(145), null, -1);
        screens[27].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        screens[27].setActionKey(1, 0);
        ArcadeCanvas.clearSoftKeys();

        titleBox = new LoopMenu();
        titleBox.setup(1, 1, 1);
        titleBox.drawFrame = false;
        titleBox.setTitle(ArcadeCanvas.readString(29), null, 0);
        titleBox.layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        int starHeight = starImage.getHeight();
        // The level list's stars sit a quarter star below titleBox's title and the menu starts
        // 1.25 star heights lower: title 20 and star 16 give 24 and 44.
        starsY = titleBox.getTitleHeight() + (starHeight >> 2);
        levelMenuY = starsY + starHeight * 5 / 4;

        // level selection
        screens[9] = new LoopMenu();
        parentScreens[9] = 8;
        screens[9].setup(0, 11, 0);
        screens[9].drawFrame = false;
        // refreshWorldScreen lays this menu out again at 7/10 of the height minus levelMenuY.
        screens[9].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight() - levelMenuY);
        screens[9].setActionKey(0, 0);
        screens[9].setActionKey(5, 1);
    }

    /**
     * The favourite is the first level with the strictly highest play count; no favourite is
     * listed until something has been played. Example time: 3725000 ms is 3725 s, shown as 1 h, 2
     * min, 5 s. Completion is stars out of 150 (3 worlds of 50): 45 stars give 30.
     */
    private static final void showStatistics() {
        int mostPlays = 0;
        int favouriteWorld = 0;
        int favouriteLevel = 0;
        int totalScore = 0;
        int objectivesDone = 0;
        boolean hasFavourite = false;
        for (int w = 0; w < 3; w++) {
            for (int l = 0; l < 10; l++) {
                if (playCounts[w][l] > mostPlays) {
                    mostPlays = playCounts[w][l];
                    favouriteWorld = w;
                    favouriteLevel = l;
                    hasFavourite = true;
                }
                totalScore += bestScores[w][l];
                for (int o = 0; o < 5; o++) {
                    if (objectiveFlags[w][l][o]) {
                        objectivesDone++;
                    }
                }
            }
        }
        int totalSeconds = playTime / 1000;
        int hours = totalSeconds / 3600;
        int remainder = totalSeconds - hours * 3600;
        int minutes = remainder / 60;
        int seconds = remainder - minutes * 60;
        int stars = 0;
        for (int w = 0; w < 3; w++) {
            stars += totalStars(w);
        }
        String timeText = ArcadeCanvas.formatArgs(ArcadeCanvas.readString(131),
                new String[]{"" + hours, "" + minutes, "" + seconds});
        int percent = 100 * stars / 150;
        screens[24].setItem(0, 1,
                ArcadeCanvas.formatArgs(ArcadeCanvas.readString(132), new String[]{"" + totalScore}), null, -1);
        screens[24].setItem(1, 1, timeText, null, -1);
        screens[24].setItem(2, 1,
                ArcadeCanvas.formatArgs(ArcadeCanvas.readString(133), new String[]{"" + stars}), null, -1);
        screens[24].setItem(3, 1,
                ArcadeCanvas.formatArgs(ArcadeCanvas.readString(134), new String[]{"" + percent}), null, -1);
        if (hasFavourite) {
            screens[24].setItem(4, 1, ArcadeCanvas.formatArgs(ArcadeCanvas.readString(135),
                    new String[]{levelNames[favouriteWorld][favouriteLevel]}), null, -1);
        } else {
            screens[24].setItem(4, 1, null, null, -1);
        }
        screens[24].setItem(5, 1,
                ArcadeCanvas.formatArgs(ArcadeCanvas.readString(136), new String[]{"" + collectedTotal}), null, -1);
        screens[24].setItem(6, 1,
                ArcadeCanvas.formatArgs(ArcadeCanvas.readString(137), new String[]{"" + objectivesDone}), null, -1);
        screens[24].setItem(7, 1, "", null, -1);
        screens[24].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    /**
     * Rebuilds level items 1 to 10 of the current world: a locked level shows string 159 with i *
     * 3, the world total it needs, so level 4 needs 12, one unlock per three stars. World items
     * sit at rows 1, 3 and 5 with spacers between; the previous selection is restored after
     * relayout and locked entries get item state 1.
     */
    private static final void refreshWorldScreen() {
        for (int i = 0; i < 10; i++) {
            screens[9].setItem(i + 1, 0,
                    unlockedFlags[currentWorldId][i] ? levelNames[currentWorldId][i]
                    : ArcadeCanvas.formatArgs(ArcadeCanvas.readString(159), new String[]{"" + i * 3}),
                    new Image[]{buttonImages[4], buttonImages[4], buttonImages[9]}, 120 + i);
        }
        int current = screens[8].selected;
        screens[8].setItem(1, 0, ArcadeCanvas.readString(51), new Image[]{buttonImages[4], buttonImages[4], buttonImages[9]}, 111);
        screens[8].setItem(2, 6, null, null, -1);
        screens[8].setItem(3, 0, unlockedFlags[1][0] ? ArcadeCanvas.readString(52) : ArcadeCanvas.readString(160),
                new Image[]{buttonImages[4], buttonImages[4], buttonImages[9]}, 112);
        screens[8].setItem(4, 6, null, null, -1);
        screens[8].setItem(5, 0, unlockedFlags[2][0] ? ArcadeCanvas.readString(53) : ArcadeCanvas.readString(161),
                new Image[]{buttonImages[4], buttonImages[4], buttonImages[9]}, 113);
        screens[8].drawFrame = false;
        screens[8].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight() * 2 / 3);
        screens[8].setActionKey(0, 0);
        screens[8].setActionKey(5, 1);
        screens[8].scrollToItem(current);
        for (int w = 0; w < 3; w++) {
            if (unlockedFlags[w][0]) {
                screens[8].setItemState(w * 2 + 1, 0);
            } else {
                screens[8].setItemState(w * 2 + 1, 1);
            }
        }
        for (int l = 0; l < 10; l++) {
            if (unlockedFlags[currentWorldId][l]) {
                screens[9].setItemState(l + 1, 0);
            } else {
                screens[9].setItemState(l + 1, 1);
            }
        }
        screens[9].drawFrame = false;
        screens[9].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight() * 7 / 10 - levelMenuY);
        // The star counter sits 6/10 of the screen height below the level menu top.
        counterY = levelMenuY + ArcadeCanvas.getScreenHeight() * 6 / 10;
    }

    private static final void addMusicToggle(Arcade.Marker marker) {
        // Row 5 of the given menu becomes a two-option value item (strings 166 and 165) firing
        // action 106; its option starts at 0 when the music state is 0, else 1.
        LoopMenu menu;
        (menu = (LoopMenu) marker)
                .setValueItem(5, ArcadeCanvas.readString(168), new Image[]{buttonImages[16], buttonImages[16], buttonImages[16], buttonImages[16]},
                new String[]{ArcadeCanvas.readString(166), ArcadeCanvas.readString(165)}, null, 106);
        menu.setOptionIndex(5, ArcadeCanvas.getMusicState() == 0 ? 0 : 1);
    }

    private static int levelStars(int world, int level) {
        return starsForScore(world, level, bestScores[world][level]);
    }

    /**
     * Works out to score * 5 / target in whole steps, capped at 5: with target 10000, 5999 gives 2
     * and 6000 gives 3; scores above the target still give 5.
     */
    private static int starsForScore(int world, int level, int score) {
        return Math.min(5, score * 2500 / ValueTable.targetScores[world][level] / 500);
    }

    /**
     * Sum over the ten levels, 0 to 50 for one world.
     */
    private static int totalStars(int world) {
        int total = 0;
        for (int level = 0; level < 10; level++) {
            total += levelStars(world, level);
        }
        return total;
    }

    /**
     * Pieces of the vehicle grow with stars: 2 below 12, 3 below 24, else 4.
     */
    private static int pickPieces(int world) {
        int stars;
        if ((stars = totalStars(world)) < 12) {
            return 2;
        }
        if (stars < 24) {
            return 3;
        }
        return 4;
    }

    /**
     * Engine power grows with stars: 2 below 6, 4 below 18, 6 below 30, else 8.
     */
    private static int pickPower(int world) {
        int stars;
        if ((stars = totalStars(world)) < 6) {
            return 2;
        }
        if (stars < 18) {
            return 4;
        }
        if (stars < 30) {
            return 6;
        }
        return 8;
    }

    /**
     * Opens the first locked level of the current world. If all ten are open, it opens the next
     * world's first level instead; when that is open too, or this is world 2, levelUnlocked stays
     * false and worldUnlocked keeps its old value. Each call refreshes the menus and saves.
     */
    private static void unlockNextLevel() {
        levelUnlocked = false;
        int level = 0;
        while (level < 10) {
            if (unlockedFlags[currentWorldId][level]) {
                level++;
                continue;
            }
            unlockedFlags[currentWorldId][level] = true;
            unlockedLevel = level;
            levelUnlocked = true;
            worldUnlocked = false;
            break;
        }
        // all levels open: unlock the next world instead
        if (!levelUnlocked && currentWorldId < 2 && !unlockedFlags[currentWorldId + 1][0]) {
            unlockedFlags[currentWorldId + 1][0] = true;
            unlockedWorld = currentWorldId + 1;
            levelUnlocked = true;
            worldUnlocked = true;
        }
        refreshWorldScreen();
        saveProgress();
    }

    /**
     * Adds the items collected, applies a cheat score (3/5 of the target gives 3 stars, the full
     * target 5), keeps the higher of the old best and lastScore, sets objectives just met and
     * saves. previousBest is taken before the best is replaced.
     */
    private static void finishLevel() {
        collectedTotal += Race.getCollected();
        if (cheatPartial) {
            lastScore = ValueTable.targetScores[currentWorldId][currentLevel] * 3 / 5;
            cheatPartial = false;
        }
        if (cheatFull) {
            lastScore = ValueTable.targetScores[currentWorldId][currentLevel];
            cheatFull = false;
        }
        previousBest = bestScores[currentWorldId][currentLevel];
        if (lastScore > bestScores[currentWorldId][currentLevel]) {
            bestScores[currentWorldId][currentLevel] = lastScore;
        }
        for (int o = 0; o < 5; o++) {
            if (!objectiveFlags[currentWorldId][currentLevel][o] && Race.objectivesDone[o]) {
                objectiveFlags[currentWorldId][currentLevel][o] = true;
            }
        }
        saveProgress();
    }

    private static void recordPlayerScore() {
        // currentPlayer is 1-based, so player 1 writes slot 0.
        playerScores[currentPlayer - 1] = Race.getScore();
    }

    /**
     * Releases assets and nulls the images, texts, menus and fireworks arrays; progress arrays and
     * every flag except stateFlags keep their values.
     */
    public final void resetState() {
        AnimatedSprite.unloadAll();
        Race.view.release();
        Race.view = null;
        screens = null;
        parentScreens = null;
        messageBox = null;
        mainFont = null;
        boldFont = null;
        stateFlags = new int[8];
        titleImages = null;
        logoImage = null;
        buttonImages = null;
        arrowImages = null;
        bandImages = null;
        lockImage = null;
        demoImage = null;
        backgroundTile = null;
        verticalRuler = null;
        horizontalRuler = null;
        starImage = null;
        emptyStarImage = null;
        partialStarImage = null;
        cursorImages = null;
        levelNames = null;
        levelHints = null;
        burstX = null;
        burstY = null;
        burstActive = null;
        burstTimers = null;
        burstColors = null;
        languageNames = null;
        Scene3D.release();
        Track.release();
        Race.release();
    }
}
