/*
 * Runs the game's whole screen flow as a state machine. On each call, tick reads the clock and
 * applies any queued state in pendingState and any queued menu screen in pendingScreen. It then
 * hands the frame to one of: the loader, the menu Forms, the splash or credits countdown, the game
 * update, the platform helper or the intro. render and onKeyEvent dispatch on the same state. Menu
 * screens are Forms in one static array indexed by number. Their ticks return request or action
 * ids, which handleRequest and handleMenuAction turn into new screens, modes or states. Scores,
 * ranks, achievements and unlocked tiers are written to one record by saveGame and read back by
 * loadGame in the same field order.
 */
package Wall;

import Arcade.ArcadeCanvas;
import Arcade.DCArcade;
import Arcade.FontRenderer;
import Arcade.GameMidlet;
import Arcade.Scene;

import obmevan.AnimatedSprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene
{
  /**
   * Values of state. The menus run under MAIN, gameplay under GAME, the platform helper under
   * PLATFORM and the credits countdown under CREDITS. Other plain numbers are used directly: 0 is
   * the loader, 2 the splash, 7 the flow loader and 9 the intro.
   */
  private static final int MAIN = 1;

  private static final int GAME = 3;

  private static final int PLATFORM = 8;

  private static final int CREDITS = 10;

  /**
   * tick returns without doing anything until at least this many milliseconds have passed since
   * the last processed frame.
   */
  private static final int MIN_GAME_TICK = 25;

  /**
   * Upper bound on the delta handed to GameData.update, so one long frame moves the game at most
   * 50 ms.
   */
  private static final int MAX_GAME_TICK = 50;

  /**
   * Values of gameMode. It stays -1 until the player picks a mode from the title screen.
   */
  private static final int LIMITED_MODE = 1;

  private static final int PROGRESS_MODE = 2;

  private static final int TIME_TRIAL_MODE = 3;

  private static final int MILESTONE_MODE = 4;

  /**
   * Values of scoreState, the sub-state of the rank-bar animation on screen 24. updateScoreBar
   * advances it and paintScoreBar draws it.
   */
  private static final int ST_LEVEL_BAR_LEVEL = 0;

  private static final int ST_LEVEL_BAR_GAIN_SCORE = 1;

  private static final int ST_LEVEL_BAR_DRAIN_SESS_SCORE = 2;

  private static final int ST_LEVEL_BAR_NEW_RANK = 3;

  private static final int ST_LEVEL_BAR_ANIM_DOWN = 4;

  private static final int ST_LEVEL_BAR_ANIM_RIGHT = 5;

  private static final int ST_LEVEL_BAR_TO_NEXT = 6;

  /**
   * Milliseconds over which the session score drains into the rank bar.
   */
  private static final int SCORE_GAIN_TIME = 3000;

  /**
   * How long the gained session score is shown before draining starts.
   */
  private static final int SCORE_ADV_TIME = 500;

  /**
   * The three rank-up pauses that follow in sequence: hold, move down, then slide the next bar in
   * from the right.
   */
  private static final int SCORE_NEW_RANK_TIME = 2000;

  private static final int SCORE_NEW_RANK_ANIM_DOWN_TIME = 500;

  private static final int SCORE_NEW_RANK_ANIM_RIGHT_TIME = 1000;

  /**
   * State to enter on the next tick; -1 means none is queued. applyState copies it into state and
   * then clears it.
   */
  private static int pendingState;

  public static int state;

  /**
   * Selects which load sequence updateLoader runs while state is 0.
   */
  private static int subState;

  /**
   * Cleared by saveGame once a save has run.
   */
  private static boolean flushPending = false;

  /**
   * All menu Forms, indexed by screen number. buildCreditsScreen allocates 36 slots and
   * buildAllScreens fills most of them.
   */
  private static Form[] screens;

  /**
   * Screen that the back action (menu action 5) switches to from each screen. Slots that are never
   * set stay 0.
   */
  private static int[] screenReturn;

  /**
   * Background Form and title Form of the rank-bar screen 24. They are drawn by paintScoreBar
   * instead of screens[24].
   */
  private static Form scoreBar;

  private static Form scoreBarFront;

  /**
   * Screen to show once state is MAIN; -1 when nothing is queued. applyPendingScreen consumes it.
   */
  private static int pendingScreen;

  public static int currentScreen;

  /**
   * While messageShowing is true, tick only advances this panel and onKeyEvent only feeds it. Game
   * and menu logic is frozen until the panel is dismissed.
   */
  private static Form messagePanel;

  private static boolean messageShowing = false;

  private static int messageX = 0;

  private static int messageY = 0;

  public static FontRenderer titleFont = null;

  public static FontRenderer smallFont = null;

  public static final Font uiFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * One sprite per entry of spriteIds, built by loadSprites and used as menu item icons.
   */
  private static AnimatedSprite[] entryIcons;

  private static final int[] spriteIds =
    { 131102, 131154, 131144, 131106, 131133, 131135, 131118, 131088, 131124,
        131169, 131130, 131122, 131128, 131110, 131141, 131143, 131090, 131167,
        131086, 131132, 393227, 393227, 393224, 393233, 393222, 393229, 393231,
        131106 };

  private static Image[] images;

  /**
   * Bit set of held keys during GAME: 1 for key 4, 2 for 6, 4 for 2, 8 for 8 and 0x10 for 5. In
   * the splash, credits and intro states any non-zero value ends the wait early.
   */
  private static int keyMask;

  /**
   * Platform helper from ArcadeCanvas.getHelper. Its processState results can redirect a queued
   * state through PLATFORM.
   */
  private static Arcade.GameScreen platformMenu;

  private static boolean needsReload;

  /**
   * Milliseconds spent so far in the splash or credits countdown. applyState resets it.
   */
  private static int waitTicks;

  /**
   * Shared slots. Slot 0 drives music: 0 after a pause, 1 when music should start on the next menu
   * tick, 2 once it plays. Slot 1 is loader progress from 0 to 100. Slot 3 is set to 1 after an
   * option change and makes exits go through goToFlow. Slots 4 and 5 hold goToFlow's target state
   * and screen. Slots 6 and 7 hold the state and screen to restore after the platform helper.
   */
  private static int[] flags =
    new int[8];

  private static boolean lowRes = false;

  public static int gameMode = -1;

  /**
   * Milliseconds played in the current time-trial round. showResults prints it in whole seconds.
   */
  private static int timeElapsed = 0;

  /**
   * Milestone-mode counter. It starts at minus getBonusTarget, and the results add
   * GameData.roundScore and 1 to it.
   */
  public static int bonusPoints = 0;

  private static boolean firstTime = true;

  private static boolean firstRun = true;

  private static boolean hintsOn = false;

  private static boolean scoreShown = false;

  private static boolean gameLoaded;

  /**
   * Cleared by resetGameState and persisted by saveGame and loadGame.
   */
  public static int pendingLevel = 0;

  public static int pointsPerWall = 0;

  public static int currentLevel;

  /**
   * Continues left in progress mode. A new progress game starts with 4, and each pass through
   * showResults in that mode uses one.
   */
  private static int continuesLeft;

  /**
   * -1 until a difficulty is picked. Difficulties 1 to 4 come from requests 205 to 208; request
   * 204 reuses defaultDifficulty.
   */
  public static int difficulty = -1;

  public static int defaultDifficulty = 1;

  public static int prevDifficulty = -1;

  /**
   * Countdown before play resumes. render draws its seconds over the game, and GameData.update is
   * skipped while it is above zero.
   */
  private static int delayMs = 0;

  /**
   * Encyclopedia entry shown on screen 11. Keys 4 and 6 move it with wrap-around, skipping entries
   * without text or not yet discovered.
   */
  private static int entryIndex = 0;

  private static final int[] entryTextIds =
    { 19, 21, -1, 52, 16, 23, 18, 27, 31, 29, 37, 33, 25, -2, 35, 43, 45, 47,
        49, 54, 39, 41 };

  private static AnimatedSprite titleSprite;

  private static AnimatedSprite leftArrow;

  private static AnimatedSprite rightArrow;

  private static AnimatedSprite lockedSprite;

  private static AnimatedSprite unlockedSprite;

  private static boolean reloadRequested;

  /**
   * Must equal the length of messageIds (34), because messageShown is sized from it and every
   * entry is looked up by index.
   */
  private static int messageCount = 34;

  private static final int[] messageIds =
    { 2, 3, 4, 16, 18, 37, 27, 23, 19, 21, 31, 33, 12, 5, 52, 88, 89, 29, 25,
        -2, 35, 43, 45, 47, 49, 90, 54, 39, 41, 6, 7, 10, 13, 14 };

  private static boolean[] messageShown = new boolean[GameScreen.messageCount];

  /**
   * Rank thresholds: rank i covers scores from scoreSteps[i] up to, but not including,
   * scoreSteps[i + 1]. The final Integer.MAX_VALUE closes the last rank. For example, 2500 points
   * fall in rank 6 (2000 to 3999).
   */
  private static final int[] scoreSteps =
    { 0, 200, 400, 600, 800, 1000, 2000, 4000, 6000, 8000, 10000, 20000,
        40000, 60000, 80000, 100000, Integer.MAX_VALUE };

  private static final int[] rankTextIds =
    { 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87 };

  /**
   * Rank shown on screen 17. Browsing with keys 4 and 6 wraps it within 0 to 14, so the last text
   * id is never reached that way.
   */
  private static int rankIndex = 1;

  /**
   * Highest rank already shown on the rank bar. updateScoreBar raises it as banked points cross
   * thresholds, and saveGame stores it.
   */
  private static int maxRankReached;

  /**
   * Points earned since the last banking. For example, with a total of 12000 and 11400 already
   * banked in currentScore, it is 600, and screen 24 animates those 600 into the bar.
   */
  private static int sessionScore = 0;

  private static int currentScore = 0;

  /**
   * Number of rank-ups the bar has animated. It picks the bar graphic in paintScoreBar and is
   * reset from currentScore when screen 24 opens.
   */
  private static int rankUpCount = 0;

  private static int elapsedMs;

  private static int playTimeMs;

  public static int levelScore = 0;

  public static int lastScore = 0;

  public static int bestScore;

  public static int bestTotal;

  private static boolean highScoreAchieved = false;

  public static int savedLives = 5;

  public static int savedScore;

  public static int savedSlot = 5;

  public static int savedLimitedScore;

  /**
   * Limited-mode score at the last game over. Achievement types 1 to 3 count only points gained
   * above it.
   */
  private static int levelBase;

  public static boolean cheatUnlocked = false;

  /**
   * Last eight key presses, four bits each, with the newest in the low nibble.
   */
  private static int keyHistory;

  private static int[] particleX;

  private static int[] particleY;

  private static int[] particleVX;

  private static int[] particleVY;

  /**
   * Colour and height, in percent of screen height, of the six horizontal intro bands. initIntro
   * turns the heights into band tops in bandY.
   */
  private static final int[] bandColors =
    { 31904, 39110, 572917, 9233663, 572917, 39110 };

  private static final int[] bandHeights =
    { 16, 34, 13, 1, 24, 12 };

  private static int[] bandY;

  /**
   * Brightness added to the band colours inside the intro triangles. updateIntro ramps it up to 64
   * and back down.
   */
  private static int shadeAmount;

  private static int animTime;

  private static int phase;

  private static AnimatedSprite centerSprite;

  /**
   * Five flying intro shapes. Positions are 16.16 fixed point, and each timer counts down to the
   * shape's next respawn.
   */
  private static int[] objX =
    new int[5];

  private static int[] objY =
    new int[5];

  private static int[] objScale =
    new int[5];

  private static int[] objSize =
    new int[5];

  private static int[] objAngle =
    new int[5];

  private static int[] objTimer =
    new int[5];

  /**
   * Achievement points needed for each tier. Each of the 50 achievements is worth 20, so tier
   * costs of 20 to 180 mean 1 to 9 achievements. unlockStageBadges sets the matching unlockedTiers
   * entry once.
   */
  private static final int[] unlockCosts =
    { 20, 60, 100, 140, 180 };

  private static final int[] unlockTextIds =
    { 284, 285, 287, 286, 288 };

  private static boolean[] unlockedTiers =
    new boolean[5];

  private static boolean pausePending;

  public static long nowMs;

  public static long lastFrameMs;

  public static int scoreState;

  /**
   * Part of sessionScore already moved into the bar during the drain state.
   */
  private static int scoreBurst = 0;

  public static int stateTicks = 0;

  private static int rankPauseTicks = 0;

  /**
   * Numbers and fill that paintScoreBar draws. barFrom is the amount still to drain, barTo the
   * banked total, and barOffset out of barRange the fill within the current rank.
   */
  private static int barFrom = 0;

  private static int barTo = 0;

  private static int barRange = 0;

  private static int barOffset = 0;

  private static boolean titleShown;

  // { condition type, target value, title text id, description text id, points }
  private static final int[][] achievements =
    { { 0, 5, 91, 92, 20 }, { 1, 10, 93, 94, 20 }, { 2, 15, 95, 96, 20 },
        { 3, 20, 97, 98, 20 }, { 4, 10, 99, 100, 20 }, { 4, 30, 101, 102, 20 },
        { 4, 61, 103, 104, 20 }, { 5, 100000, 105, 106, 20 },
        { 5, 500000, 107, 108, 20 }, { 5, 1000000, 109, 110, 20 },
        { 6, 1, 111, 112, 20 }, { 7, 100, 113, 114, 20 }, { 8, 1, 115, 116, 20 },
        { 8, 10, 117, 118, 20 }, { 8, 50, 119, 120, 20 },
        { 8, 100, 121, 122, 20 }, { 9, 100, 123, 124, 20 },
        { 9, 500, 125, 126, 20 }, { 9, 999, 127, 128, 20 },
        { 10, 100, 129, 130, 20 }, { 11, 100000, 131, 132, 20 },
        { 11, 500000, 133, 134, 20 }, { 11, 1000000, 135, 136, 20 },
        { 11, 9999999, 137, 138, 20 }, { 12, 1, 139, 140, 20 },
        { 12, 2, 141, 142, 20 }, { 12, 3, 143, 144, 20 },
        { 12, 4, 145, 146, 20 }, { 12, 5, 147, 148, 20 },
        { 12, 6, 149, 150, 20 }, { 12, 7, 151, 152, 20 },
        { 12, 8, 153, 154, 20 }, { 12, 9, 155, 156, 20 },
        { 12, 10, 157, 158, 20 }, { 12, 11, 159, 160, 20 },
        { 12, 12, 161, 162, 20 }, { 12, 13, 163, 164, 20 },
        { 12, 14, 165, 166, 20 }, { 12, 15, 167, 168, 20 },
        { 19, 100, 169, 170, 20 }, { 6, 10, 171, 172, 20 },
        { 13, 1000, 173, 174, 20 }, { 14, 5000, 175, 176, 20 },
        { 15, 36000000, 177, 178, 20 }, { 15, 86400000, 179, 180, 20 },
        { 16, 100, 181, 182, 20 }, { 17, 500, 183, 184, 20 },
        { 18, 100, 185, 186, 20 }, { 6, 100, 187, 188, 20 },
        { 15, 172800000, 189, 190, 20 } };

  /**
   * Per achievement: 0 not earned, 1 earned but not yet shown on screen 29, 2 shown. Each entry is
   * saved as one byte.
   */
  private static int[] achieved =
    new int[GameScreen.achievements.length];

  /**
   * Achievement browsed on screen 16, and the next earned-unseen achievement to show on screen 29.
   */
  private static int achievementCursor = 0;

  private static int unseenCursor = 0;

  private static void createMessagePanel()
  {
    // One-item Form used for hint pop-ups. showMessage fills it, layoutMessage sizes it, and
    // render draws it above every state.
    messagePanel = new Form();
    messagePanel.setup(1, 1, 1);
    messagePanel.setActionKey(-1, 0);
  }

  private static void showMessage(String msg)
  {
    // Set first, so that from the next tick onward only the panel is ticked and all keys go to it
    // until it is dismissed.
    messageShowing = true;
    ArcadeCanvas.clearSoftKeys();
    messagePanel.setItem(0, 1, msg, (Image[])null, -1);
    layoutMessage();
    messagePanel.resetScroll();
    // Soft key 1 is the key that onKeyEvent accepts to close the panel.
    ArcadeCanvas.setSoftKey(1, 0);
  }

  private static final void layoutMessage()
  {
    // The panel takes 5/6 of the width and 3/5 of the height, centred. For example, on 176x208 it
    // is 146x124 at (15, 42).
    int backWidth = ArcadeCanvas.getScreenWidth(),
    backHeight = ArcadeCanvas.getScreenHeight(),
    width = backWidth * 5 / 6,
    height = backHeight * 3 / 5;
    GameScreen.messageX = (backWidth - width) >> 1;
    GameScreen.messageY = (backHeight - height) >> 1;
    messagePanel.layout(width, height);
  }

  /**
   * Each hint shows at most once, and only while hintsOn is set. A hint already on
   * screen blocks new ones.
   */
  public static void showMessageOnce(int index)
  {
    if (!messageShown[index] && !messageShowing && hintsOn)
    {
      // Input gathered so far is cleared before the hint takes over the keys.
      GameData.clearInput();
      GameScreen
          .showMessage(ArcadeCanvas.readString(GameScreen.messageIds[index]));
      // Stays set until request 111 or resetGameState clears all hints, so the hint does not come
      // back before then.
      messageShown[index] = true;
    }
  }

  public final void onKeyEvent(int key, int type)
  {
    // Key type 0 is a press, 1 a release, and 3 a soft-key command whose key value is a soft-key
    // id such as 1, 9 or 14.
    if (messageShowing)
    {
      // The panel closes on soft key 1 or a press of key 5. Any other key scrolls it.
      if (type == 3 && key == 1
          || type == 0
          && ArcadeCanvas.mapKeyToDigit(key) == Canvas.KEY_NUM5)
      {
        messageShowing = false;
        ArcadeCanvas.clearSoftKeys();
        // Puts back the in-game soft keys that showMessage cleared: 9 always, and 14 when skipping
        // is allowed outside progress mode.
        if (state == GAME)
        {
          ArcadeCanvas.setSoftKey(9, 0);
          if (GameData.skipEnabled && gameMode != PROGRESS_MODE)
          {
            ArcadeCanvas.setSoftKey(14, 0);
          }
        }
        else if (state == MAIN)
        {
          screens[GameScreen.currentScreen].resetScroll();
        }
        // Play resumes after a three-second countdown; a later press of 5 cuts it short. Resetting
        // the frame timer keeps the time spent reading from arriving as one huge delta.
        setDelay(3000);
        resetFrameTimer();
      }
      else
      {
        messagePanel.handleKey(key, type);
      }
    }
    else
    {
      switch (state)
      {
        case MAIN:
        {
          // The first key on a menu after a pause moves music from 0 to 1, so updateScreen starts
          // the music on its next tick.
          if (flags[0] == 0)
          {
            flags[0] = 1;
          }

          screens[GameScreen.currentScreen].handleKey(key, type);
          // On screen 17, keys 4 and 6 browse the rank titles. The title is set and laid out again
          // each time.
          if (currentScreen == 17)
          {
            if (type == 0)
            {
              int code = ArcadeCanvas.mapKeyToDigit(key);
              switch (code)
              {
                case Canvas.KEY_NUM4:
                  --rankIndex;
                  break;
                case Canvas.KEY_NUM6:
                  ++rankIndex;
                  break;
              }

              // Wraps the index within 0 to 14. Pressing 4 at rank 0 shows rank 14, and pressing 6
              // at rank 14 shows rank 0.
              if (rankIndex < 0)
              {
                rankIndex = rankTextIds.length - 2;
              }

              if (rankIndex >= rankTextIds.length - 1)
              {
                rankIndex = 0;
              }

              screens[17].setTitle(ArcadeCanvas.readString(rankTextIds[rankIndex]),
                  null);
              screens[17].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas
                  .getScreenHeight());
            }
          }

          // On screen 16, keys 4 and 6 step through all 50 achievements with wrap-around.
          // Requesting the same screen again makes applyPendingScreen redraw it through
          // showAchievement.
          if (currentScreen == 16)
          {
            if (type == 0)
            {
              int code = ArcadeCanvas.mapKeyToDigit(key);

              if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6)
              {
                if (code == Canvas.KEY_NUM4)
                {
                  --achievementCursor;
                  if (achievementCursor < 0)
                  {
                    achievementCursor = achievements.length - 1;
                  }
                }

                if (code == Canvas.KEY_NUM6)
                {
                  ++achievementCursor;
                  if (achievementCursor >= achievements.length)
                  {
                    achievementCursor = 0;
                  }
                }

                requestScreen(16);
              }
            }
          }

          // Screen 29 reuses screen 16's body Form, so keys are passed to it as well to scroll the
          // description.
          if (currentScreen == 29)
          {
            screens[16].handleKey(key, type);
          }

          if (currentScreen == 11)
          {
            if (type == 0)
            {
              int code = ArcadeCanvas.mapKeyToDigit(key);
              String text = null;

              // step over entries that have no text or are not discovered yet
              do
              {
                switch (code)
                {
                  case Canvas.KEY_NUM4:
                    --entryIndex;
                    break;
                  case Canvas.KEY_NUM6:
                    ++entryIndex;
                    break;
                }

                if (entryIndex < 0)
                {
                  entryIndex = entryTextIds.length - 1;
                }

                if (entryIndex > entryTextIds.length - 1)
                {
                  entryIndex = 0;
                }
              }
              // The step repeats in the same direction until it reaches an entry that has text and
              // is marked in GameData.discovered. With a key other than 4 or 6 the index does not
              // move.
              while ((text = ArcadeCanvas.readString(entryTextIds[entryIndex])) == null
                  || !GameData.discovered[entryIndex]);

              // The entry is rebuilt only when the index actually moved.
              if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6)
              {
                showEncyclopediaEntry();
              }
            }
          }

          if (currentScreen == 0)
          {
            // On the language screen, soft key 0 shows the name of the highlighted language from
            // column 1 of the language table.
            ArcadeCanvas.setLabel(0, ArcadeCanvas.getLangTable()[screens[currentScreen].selected][1]);
          }
        }
          break;

        case 2:
        case CREDITS:
        {
          // Any press ends the splash or credits wait: updateCountdown sees a non-zero keyMask,
          // even with a delta of 0.
          if (type == 0)
          {
            keyMask = 16;
          }
          updateCountdown(state, 0);
        }
          break;

        case GAME:
        {
          // Presses set and releases clear the matching keyMask bit. Both are also passed to
          // GameData with the mapped digit.
          if (type == 0)
          {
            int primeKey = ArcadeCanvas.mapKeyToDigit(key);
            switch (primeKey)
            {
              case Canvas.KEY_NUM2:
                keyMask |= 4;
                break;
              case Canvas.KEY_NUM4:
                keyMask |= 1;
                break;
              case Canvas.KEY_NUM5:
                // A press of 5 during the resume countdown only cancels the countdown and is not
                // passed to the game.
                if (delayMs > 0)
                {
                  delayMs = 0;
                  return;
                }
                keyMask |= 0x10;
                break;
              case Canvas.KEY_NUM6:
                keyMask |= 2;
                break;
              case Canvas.KEY_NUM8:
                keyMask |= 8;
                break;
            }
            GameData.handleKey(type, primeKey);
          }

          if (type == 1)
          {
            int primeKey = ArcadeCanvas.mapKeyToDigit(key);
            switch (primeKey)
            {
              case Canvas.KEY_NUM2:
                keyMask &= ~4;
                break;
              case Canvas.KEY_NUM4:
                keyMask &= ~1;
                break;
              case Canvas.KEY_NUM5:
                keyMask &= ~0x10;
                break;
              case Canvas.KEY_NUM6:
                keyMask &= ~2;
                break;
              case Canvas.KEY_NUM8:
                keyMask &= ~8;
                break;
            }
            GameData.handleKey(type, primeKey);
          }

          if (type == 3 || type == 0)
          {
            // Soft key 9 opens pause screen 4. Key 14 or a press of 5 asks GameData to skip when
            // that is allowed, and then only the pause key remains.
            if (key == 9)
            {
              requestScreen(4);
            }
            else if (key == 14
                || type == 0
                && ArcadeCanvas.mapKeyToDigit(key) == Canvas.KEY_NUM5)
            {
              if (GameData.skipEnabled)
              {
                GameData.skipRequested = true;
              }

              ArcadeCanvas.clearSoftKeys();
              ArcadeCanvas.setSoftKey(9, 0);
            }
          }
        }
          break;

        case PLATFORM:
          platformMenu.onKeyEvent(key, type);
          break;

        // In the intro, soft key 3 or a press of 5 sets keyMask, which updateIntro treats as a
        // request to skip to the title screen.
        case 9:
          if (type == 3
              || type == 0
              && ArcadeCanvas.mapKeyToDigit(key) == Canvas.KEY_NUM5)
          {
            keyMask |= 1;
          }
          break;
      }
    }

    if (type == 0)
    {
      // Each press shifts the history four bits left and adds the low nibble of the key code. The
      // int therefore keeps the last eight presses, and checkCheatCode compares it on the next
      // tick.
      keyHistory <<= 4;
      keyHistory |= key & 0xf;
    }

    // With the cheat active, key '0' acts like a pause/hide event (onAppEvent(0)).
    if (cheatUnlocked && key == '0')
    {
      onAppEvent(0);
    }
  }

  private static void checkCheatCode()
  {
    // Matched only once. After that, saveGame stops writing and recordHighScore stops recording.
    if (keyHistory == 1952740964 && !cheatUnlocked)
    {
      keyHistory = 0;
      cheatUnlocked = true;
      showMessage(ArcadeCanvas.readString(278));
    }
  }

  public final void onAppEvent(int statusCode)
  {
    // Status 2 restarts the first load sequence from the loader state.
    if (statusCode == 2)
    {
      resetFrameTimer();
      subState = 0;
      setPendingState(0);
      return;
    }

    // Status 0 pauses: it stops scrolling and the title music, puts music slot 0 back to 0 and
    // clears input. The pause menu itself opens from tick through pausePending.
    if (statusCode == 0)
    {
      if (state == 5 || state == 6)
      {
        screens[currentScreen].stopScroll();
      }
      flags[0] = 0;
      if (state == MAIN && GameScreen.currentScreen == 2)
      {
        ArcadeCanvas.stopMusicPlayer();
      }
      if (state == MAIN)
      {
        screens[currentScreen].stopScroll();
      }

      if (messageShowing)
      {
        messagePanel.stopScroll();
      }

      GameData.clearInput();
      pausePending = true;
      return;
    }

    // Status 1 resumes. On the title screen with music stopped by a pause, the music restarts at
    // once. Elsewhere it waits for a menu key to set slot 0 to 1.
    if (statusCode == 1)
    {
      if (platformMenu != null)
      {
        platformMenu.processState(7);
      }

      resetFrameTimer();
      if (flags[0] == 0 && state == MAIN && GameScreen.currentScreen == 2)
      {
        flags[0] = 2;
        ArcadeCanvas.playMusic(65554, -1);
        return;
      }
    }
    else if (statusCode == 5)
    {
      // Status 5 hands control to the platform helper. Slots 6 and 7 are set to 1 and 2 so tick
      // returns to menu screen 2 when it finishes.
      setPendingState(GameScreen.PLATFORM);
      flags[6] = 1;
      flags[7] = 2;
    }
  }

  private static final void showPauseMenu()
  {
    // Only opens during play with no hint on screen, so a pause during a menu or a hint changes
    // nothing.
    if (state == GameScreen.GAME && !messageShowing)
    {
      requestScreen(4);
    }
  }

  private static final void showResults()
  {
    new StringBuffer().append("sm_highscoreAchieved = ").append(highScoreAchieved).toString();
    // Fills result screen 23 and retry screen 25 for the mode that just ended. It also decides
    // which saved limited or progress data survives.
    if (gameMode != LIMITED_MODE && gameMode != PROGRESS_MODE)
    {
      // Time trial prints whole seconds. For example, a timeElapsed of 65432 ms shows as 65.
      if (gameMode == TIME_TRIAL_MODE)
      {
        screens[23].setTitle(ArcadeCanvas.readString(289), null);
        screens[23].setItem(0, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
            .readString(290), new String[]
          { "" + (timeElapsed / 1000) }), (Image[])null, -1);
      }
      else if (gameMode == MILESTONE_MODE)
      {
        screens[23].setTitle(ArcadeCanvas.readString(291), null);
        screens[23].setItem(0, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
            .readString(292), new String[]
          { "" + (bonusPoints + GameData.roundScore + 1) }), (Image[])null, -1);
      }
    }
    else
    {
      // Limited and progress results leave the body empty. paintHud draws the score over screen
      // 23, pulsing when highScoreAchieved is set.
      if (highScoreAchieved)
      {
        screens[23].setTitle(ArcadeCanvas.readString(248), null);
      }
      else
      {
        screens[23].setTitle(ArcadeCanvas.readString(247), null);
      }

      screens[23].setItem(0, 1, "", (Image[])null, -1);
    }

    screens[23].layout(ArcadeCanvas.getScreenWidth(),
        ArcadeCanvas.getScreenHeight());

    if (gameMode != MILESTONE_MODE && gameMode != TIME_TRIAL_MODE)
    {
      screens[25].setup(0, 2, 0);
      screens[25].setTitle(ArcadeCanvas.readString(212), null);
      // Entering results in progress mode uses up one continue. The retry item shows the count
      // that remains and sends request 211.
      if (gameMode == PROGRESS_MODE)
      {
        --continuesLeft;
        screens[25].setItem(0, 0, ArcadeCanvas.formatArgs(
            ArcadeCanvas.readString(213), new String[]
              { "" + continuesLeft }), entryIcons[1], 211);
      }
      else
      {
        screens[25].setItem(0, 0, ArcadeCanvas.readString(215),
            entryIcons[1], 211);
      }

      // Item 1 sends request 210, which saves and returns to the title. The low-resolution layout
      // uses a different label.
      if (lowRes)
      {
        screens[25].setItem(1, 0, ArcadeCanvas.readString(217),
            entryIcons[6], 210);
      }
      else
      {
        screens[25].setItem(1, 0, ArcadeCanvas.readString(216),
            entryIcons[6], 210);
      }
      screens[25].setActionKey(0, 0);
    }
    else
    {
      // Time trial and milestone get a yes/no screen instead. handleMenuAction maps action 2 to
      // restartRound and action 7 to save and title.
      screens[25].setup(1, 2, 1);
      screens[25].setTitle(gameMode == MILESTONE_MODE ? ArcadeCanvas.readString(197)
          : ArcadeCanvas.readString(196), null);
      screens[25].setItem(0, 1, ArcadeCanvas.readString(214), (Image[])null, -1);
      screens[25].setActionKey(2, 0);
      screens[25].setActionKey(7, 1);
    }
    screens[25].layout(ArcadeCanvas.getScreenWidth(),
        ArcadeCanvas.getScreenHeight());

    // In limited mode, scoreShown is true only when the round was cleared. Score and lives are
    // then kept for the next round. After a game over they go back to 0 and 5.
    if (gameMode == LIMITED_MODE)
    {
      if (scoreShown)
      {
        savedLimitedScore = GameData.score;
        savedSlot = GameData.lives;
        return;
      }
      savedLimitedScore = 0;
      savedSlot = 5;
      return;
    }

    if (gameMode == PROGRESS_MODE)
    {
      savedScore = 0;
      savedLives = 5;
    }
  }

  private static void setDelay(int ms)
  {
    delayMs = ms;
  }

  private static void updateLoader()
  {
    // Each tick does the work tied to the progress value it starts with, then raises flags[1] by
    // the sequence's step. Every heavy step thus gets its own frame, and the loading bar is
    // repainted between steps.
    int load = flags[1];

    switch (subState)
    {
      case 0:
        if (load != 0)
        {
          // At 20: splash image, sprites and fonts, soft-key texts, then GameData resources and
          // init.
          if (load == 20)
          {
            loadSplashImage();
            loadSprites();
            registerSoftKeys();
            GameData.loadResources();
            GameData.init();
          }
          else if (load == 40)
          {
            createMessagePanel();
            loadGame();
          }
          else if (load == 60)
          {
            GameRenderer.init(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
          }
          else if (load == 80)
          {
            buildCreditsScreen();
            buildAllScreens();
          }
          else if (load == 100)
          {
            requestScreen(2);
            if (platformMenu.processState(2))
            {
              flags[6] = 2;
              setPendingState(8);
              needsReload = true;
            }
            else
            {
              setPendingState(2);
            }
            keyMask = 0;
          }
        }

        flags[1] = Math.min(100, flags[1] + 20);
        return;

      // Game resources load in four slots out of five. load / 20 - 1 maps 20, 60 and 80 to parts
      // 0, 2 and 3, and 40 is skipped. At 100 GAME is queued again, now with gameLoaded set.
      case 2:
        if (load != 0)
        {
          if (load > 0 && load <= 80)
          {
            if (load != 40)
            {
              GameRenderer.load(load / 20 - 1);
            }
          }
          else if (load == 100)
          {
            gameLoaded = true;
            setPendingState(GAME);
          }
        }
        flags[1] = Math.min(100, flags[1] + 20);
        return;

      case 3:
        return;

      // The intro sequence steps by 10, so it takes eleven ticks. Its setup and renderer part 1
      // load at 40 and 60, and at 100 it enters the intro state with soft key 14.
      case 4:
        if (load != 20)
        {
          if (load == 40)
          {
            initIntro();
          }
          else if (load == 60)
          {
            GameRenderer.load(1);
          }
          else if (load == 100)
          {
            setPendingState(9);
            keyMask = 0;
            ArcadeCanvas.clearSoftKeys();
            ArcadeCanvas.setSoftKey(14, 0);
            if (flags[0] == 1)
            {
              ArcadeCanvas.playMusic(65554, 1);
            }
          }
        }
        flags[1] = Math.min(100, flags[1] + 10);
        return;

      // Steps of 25: the record is saved at 25, and at 100 the title screen is reached, through
      // goToFlow if an option was changed.
      case 5:
        if (load == 25)
        {
          saveGame();
        }
        else if (load == 100)
        {
          if (flags[3] == 1)
          {
            goToFlow(MAIN, 2);
          }
          else
          {
            requestScreen(2);
          }
        }
        flags[1] = Math.min(100, flags[1] + 25);
        break;
    }
  }

  public final void resetState()
  {
    // Releases renderer, game data, generator and sprite resources and drops every reference to
    // them. Flags and the hint record are replaced with fresh arrays. Score, rank and settings
    // fields keep their values.
    GameRenderer.release(true);
    GameData.release();
    WallGenerator.reset();
    AnimatedSprite.unloadAll();
    screens = null;
    state = 0;
    screenReturn = null;
    scoreBar = null;
    scoreBarFront = null;
    messagePanel = null;
    titleFont = null;
    smallFont = null;
    entryIcons = null;
    images = null;
    flags = new int[8];
    messageShown = new boolean[messageCount];
    gameLoaded = false;
    titleSprite = null;
    leftArrow = null;
    rightArrow = null;
    unlockedSprite = null;
    lockedSprite = null;
    particleX = null;
    particleY = null;
    particleVX = null;
    particleVY = null;
    centerSprite = null;
    phase = 0;
    animTime = 0;
  }

  private static final void recordHighScore()
  {
    // Only progress games without the cheat count. The comparison happens before bestTotal is
    // raised. For example, with bestTotal 5000 and score 6000, the flag becomes true and bestTotal
    // 6000; a second 6000 gives false.
    if (!cheatUnlocked && gameMode == PROGRESS_MODE)
    {
      if (GameData.score > bestTotal)
      {
        highScoreAchieved = true;
      }
      else
      {
        highScoreAchieved = false;
      }

      bestTotal = Math.max(bestTotal, GameData.score);
    }

    new StringBuffer().append("sm_highScoreAchieved = ").append(highScoreAchieved).toString();
  }

  public final void tick(int delta)
  {
    if (state != GAME)
    {
      GameMidlet.suppressTiming();
    }
    if (pausePending && state != 0 && !titleShown)
    {
      showPauseMenu();
      pausePending = false;
    }
    nowMs = System.currentTimeMillis();
    // The passed delta is replaced by the wall-clock time since the last processed frame.
    delta = (int)(nowMs - lastFrameMs);

    // lastFrameMs is not moved on an early return, so short calls add up. With calls every 10 ms,
    // every third call runs with a delta of 30.
    if (delta < MIN_GAME_TICK)
    {
      return;
    }

    lastFrameMs = nowMs;
    // One random value is drawn every processed frame, so the sequence moves even outside play.
    GameData.random.nextInt();
    // An open hint freezes the countdown, timers, state changes and game logic. Only the panel
    // animates.
    if (messageShowing)
    {
      messagePanel.tick(delta);
      return;
    }

    // delayMs may go below zero; every check against it uses > 0 or <= 0.
    delayMs -= delta;
    elapsedMs += delta;

    // The state is applied first. switchScreen also queues MAIN, and applyPendingScreen needs
    // state to be MAIN, so a requested screen appears in the same tick.
    applyState();
    applyPendingScreen();

    checkCheatCode();

    switch (state)
    {
      case 0:
        updateLoader();
        return;

      case MAIN:
        updateScreen(delta);
        if (currentScreen == 24)
        {
          updateScoreBar(delta);
        }

        if (currentScreen == 2)
        {
          titleSprite.update(delta);
        }

        // The achievement screens animate their header Form 30 and title Form 31. Screen 29 also
        // ticks the shared body Form 16.
        if (currentScreen == 16 || currentScreen == 29)
        {
          screens[30].tick(delta);
          screens[31].tick(delta);

          if (currentScreen == 29)
          {
            screens[16].tick(delta);
          }
        }
        break;

      case 2:
      case CREDITS:
        updateCountdown(state, delta);
        return;

      case GAME:
        // Play time grows even during the countdown. Mode timers and game logic advance only when
        // the countdown is over and no hint is open.
        playTimeMs += delta;
        if (delayMs <= 0 && !messageShowing)
        {
          if (gameMode == TIME_TRIAL_MODE)
          {
            timeElapsed += delta;
          }
          // Game logic never gets more than MAX_GAME_TICK. For example, a 120 ms stall advances
          // the game by 50 ms.
          GameData.update(Math.min(delta, MAX_GAME_TICK));
          // A skip ends when GameData reaches phase 4; only the pause soft key is put back.
          if (GameData.skipRequested && GameData.phase == 4)
          {
            GameData.skipRequested = false;
            ArcadeCanvas.clearSoftKeys();
            ArcadeCanvas.setSoftKey(9, 0);
          }
        }

        if (GameData.levelComplete)
        {
          // Progress mode moves to the next of 61 levels (0 to 60) and adds a 1000-point bonus.
          // Clearing level 60 ends the game.
          if (gameMode != LIMITED_MODE
              && gameMode != TIME_TRIAL_MODE
              && gameMode != MILESTONE_MODE)
          {
            ++currentLevel;
            ++GameData.levelsCompleted;
            GameData.addBonus(1000);
            if (currentLevel < 61)
            {
              setPendingState(GameScreen.GAME);
            }
            else
            {
              GameData.gameOver = true;
            }
          }
          else
          {
            // In the other modes a cleared round adds pointsPerWall to levelScore. The results
            // screen is shown only when GameData.phase is 1.
            levelScore += pointsPerWall;
            if (GameData.phase == 1)
            {
              lastScore = levelScore;
              if (bestScore < levelScore)
              {
                bestScore = levelScore;
              }
              scoreShown = true;
              // The points earned since the last banking; screen 24 animates them into the rank
              // bar.
              sessionScore = GameData.getTotalPoints() - currentScore;
              showResults();
              // The bar state machine must restart from its first state before screen 24 opens.
              resetScoreBar();
              requestScreen(24);
              GameData.skipEnabled = true;
              GameData.skipRequested = false;
            }
            else
            {
              GameData.levelComplete = false;
            }
          }
        }

        // Game over: the platform helper is told, then results for the mode are filled in. Limited
        // mode records levelBase first, so the next run's achievement checks count only new
        // points.
        if (GameData.gameOver)
        {
          platformMenu.processState(5);
          scoreShown = false;
          sessionScore = GameData.getTotalPoints() - currentScore;
          if (gameMode == LIMITED_MODE)
          {
            levelBase = levelScore;
          }

          recordHighScore();
          showResults();
          requestScreen(23);
          return;
        }
        break;

      case 7:
        updateLoading();
        return;

      case PLATFORM:
      {
        int result;
        // A non-zero result means the helper is done. A result of 4 switches to the low-resolution
        // layout.
        if ((result = platformMenu.processFrame(delta)) != 0)
        {
          lowRes = (result == 4);
          if (needsReload)
          {
            buildAllScreens();
          }
          needsReload = false;
          // Slot 6 holds the state to resume; the value 1 (MAIN) means switch to the menu screen
          // kept in slot 7. Both slots then go back to -1.
          if (flags[6] == 1)
          {
            requestScreen(flags[7]);
          }
          else
          {
            setPendingState(flags[6]);
          }

          flags[7] = -1;
          flags[6] = -1;
        }
        break;
      }

      case 9:
        updateIntro(delta);
        return;
    }
  }

  public static final void resetFrameTimer()
  {
    // Moves lastFrameMs to now, so time spent paused, loading or reading a hint does not reach the
    // next tick as one large delta.
    GameMidlet.getInstance().resetFrameTimes();
    lastFrameMs = System.currentTimeMillis();
  }

  private static final void setPendingState(int state)
  {
    pendingState = state;
  }

  private static final void requestScreen(int newScreen)
  {
    switchScreen(newScreen, true);
  }

  private static final void switchScreen(int newScreen, boolean flag)
  {
    // Any screen request also queues MAIN, so leaving GAME or another state for a menu needs only
    // this call.
    pendingState = MAIN;
    pendingScreen = newScreen;
    // requestScreen passes true, which scrolls the target back to its first item. Back navigation
    // passes false to keep the target's item position.
    if (pendingScreen != -1 && flag && screens != null
        && screens[pendingScreen] != null)
    {
      screens[pendingScreen].scrollToItem(0);
    }
  }

  private static final void applyPendingScreen()
  {
    if (pendingScreen != -1 && state == MAIN)
    {
      // Locked flags are refreshed before every screen change, so newly unlocked tiers show at
      // once.
      refreshMenuOptions();
      currentScreen = pendingScreen;
      screens[currentScreen].resetScroll();
      pendingScreen = -1;
      switch (currentScreen)
      {
        // The two options screens tell the helper and sync the hints toggle in slot 7 with
        // hintsOn.
        case 4:
        case 5:
          platformMenu.processState(6);
          if (hintsOn)
          {
            screens[currentScreen].setOptionIndex(7, 1);
          }
          else
          {
            screens[currentScreen].setOptionIndex(7, 0);
          }
          break;
        case 11:
          showEncyclopediaEntry();
          break;
        case 15:
          buildStatsScreen();
          break;
        case 16:
          showAchievement(achievementCursor);
          break;
        case 17:
          // Screen 17 opens on the rank the player's total points have reached.
          rankIndex = rankForScore(GameData.getTotalPoints());
          screens[17].setTitle(ArcadeCanvas.readString(rankTextIds[rankIndex]), null);
          screens[17].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas
              .getScreenHeight());
          break;
        case 20:
          buildDifficultyScreen();
          refreshMenuOptions();
          break;
        case 24:
          // rankUpCount is recomputed from banked points, so the bar starts on the graphic of the
          // current rank.
          rankUpCount = rankForScore(currentScore);
          showMessageOnce(16);
          break;
        case 28:
          buildContinueScreen();
          break;
        case 29:
          // Moves to the next earned-but-unseen achievement and marks it seen (2) before showing
          // it.
          unseenCursor = nextAchievement(unseenCursor);
          achieved[unseenCursor] = 2;
          showAchievement(unseenCursor);
          showMessageOnce(25);
          break;
      }

      // Screens 0 and 1 leave music alone. Options, language and confirmation screens stop the
      // music and set slot 0 to 1, so it starts again on the next other screen.
      if (currentScreen != 1 && currentScreen != 0)
      {
        if (currentScreen == 4 || currentScreen == 5 || currentScreen == 6
            || currentScreen == 18 || currentScreen == 35)
        {
          ArcadeCanvas.stopMusicPlayer();
          flags[0] = 1;
          return;
        }

        if (flags[0] == 1)
        {
          ArcadeCanvas.playMusic(65554, -1);
          flags[0] = 2;
        }
      }
    }
  }

  private static final void applyState()
  {
    switch (pendingState)
    {
      // With nothing queued, the method returns before the frame timer is reset.
      case -1:
        return;
      case GAME:
        // Resources are loaded, so play can start or resume now.
        if (gameLoaded)
        {
          // reloadRequested marks a return from the pause menu. Play resumes behind a three-second
          // countdown with the game's own music. A fresh start instead stops the music.
          if (reloadRequested)
          {
            setDelay(3000);
            GameData.clearInput();
          }

          scoreShown = false;

          new StringBuffer().append(".       difficulty = ").append(difficulty).toString();
          new StringBuffer().append(".       game mode = ").append(gameMode).toString();

          ArcadeCanvas.clearSoftKeys();
          flags[0] = 1;
          if (reloadRequested)
          {
            ArcadeCanvas.playMusic(GameData.music, -1);
          }
          else
          {
            ArcadeCanvas.stopMusicPlayer();
          }

          // A fresh progress level loads level currentLevel. It also stores the lives and score it
          // starts with, so request 214 can restore them for a retry.
          if (gameMode == PROGRESS_MODE && !reloadRequested)
          {
            GameData.setLevel(currentLevel);
            GameData.setScreenSize(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
            new StringBuffer().append(".       current level = ").append(currentLevel)
                .append("/").append(61).toString();
            savedLives = GameData.lives;
            savedScore = GameData.score;
          }
          ArcadeCanvas.setSoftKey(9, 0);

          if (GameData.skipEnabled && gameMode != PROGRESS_MODE)
          {
            ArcadeCanvas.setSoftKey(14, 0);
          }
          reloadRequested = false;
          break;
        }

        // resources are not ready yet: run the loader first
        subState = 2;
        // The loader runs the game-resource sequence; when it reaches 100 it sets gameLoaded and
        // queues GAME again. The cases below fall through, so this path also does their resets.
        pendingState = 0;
      // Splash and credits clear their countdown and keyMask. The loader also resets the progress
      // bar and soft keys, and every case down to PLATFORM stops music and sets slot 0 to 1.
      case 2:
      case CREDITS:
        waitTicks = 0;
        keyMask = 0;
      case 0:
        flags[1] = 0;
        ArcadeCanvas.clearSoftKeys();
      case PLATFORM:
        ArcadeCanvas.stopMusicPlayer();
        flags[0] = 1;
        break;
      // Leaving play for a menu saves progress.
      case MAIN:
        if (state == GAME)
        {
          saveGame();
        }
        break;
      default:
        break;
    }

    // On the language screen, soft key 0 is put back to the name of the current language.
    if (ArcadeCanvas.getLangTable().length > 1 && state == MAIN
        && currentScreen == 0)
    {
      new StringBuffer().append("restore sk to ")
          .append(ArcadeCanvas.getLangTable()[ArcadeCanvas.getLang()][1]).toString();
      ArcadeCanvas.setLabel(0,
          ArcadeCanvas.getLangTable()[ArcadeCanvas.getLang()][1]);
    }

    // The queued state is committed, then memory is collected and the frame timer reset, so time
    // spent in the change is not counted.
    state = pendingState;
    pendingState = -1;
    System.gc();

    resetFrameTimer();
  }

  private static final void updateDifficultyScore()
  {
    // Each listed difficulty sets 5 points per cleared wall. Any other value, such as -1, leaves
    // pointsPerWall unchanged.
    switch (difficulty)
    {
      case 1:
        pointsPerWall = 5;
        return;
      case 2:
        pointsPerWall = 5;
        return;
      case 3:
        pointsPerWall = 5;
        return;
      case 4:
        pointsPerWall = 5;
        break;
    }
  }

  private static final void handleRequest(int requestId)
  {
    // Ids 1 to 35 are plain screen numbers. Larger ids are actions handled below.
    if (requestId > 0 && requestId < 36)
    {
      requestScreen(requestId);
    }

    // Request 212 opens the platform helper and returns to title screen 2 when it finishes.
    if (requestId == 212)
    {
      flags[6] = 1;
      flags[7] = 2;
      platformMenu.processState(4);
      setPendingState(8);
    }

    // Requests 106, 110 and 111 read the toggles in option slots 4, 6 and 7. They set slot 3 so
    // later exits go through goToFlow, and sync both options screens.
    if (requestId == 106)
    {
      Form control = screens[currentScreen];
      ArcadeCanvas.setMusicState(control.getOptionIndex(4));
      flags[3] = 1;
      updateSoundToggles();
    }

    if (requestId == 110)
    {
      Form control = screens[currentScreen];
      ArcadeCanvas.setVibrateEnabled(control.getOptionIndex(6) == 1);
      flags[3] = 1;
      updateSoundToggles();
    }

    if (requestId == 111)
    {
      Form control = screens[currentScreen];
      hintsOn = (control.getOptionIndex(7) == 1);

      // Turning hints on or off makes every hint available again.
      for (int i = 0; i < messageCount; i++)
      {
        messageShown[i] = false;
      }

      flags[3] = 1;
      updateSoundToggles();
    }

    if (ArcadeCanvas.getLangTable().length > 1)
    {
      // Request 100 comes from the start-up language screen and request 101 from options screen 6.
      // Both rebuild every text-bearing screen and the renderer's text in the new language.
      if (requestId == 100)
      {
        ArcadeCanvas.clearSoftKeys();
        ArcadeCanvas.setLang(screens[0].selected);
        registerSoftKeys();
        buildCreditsScreen();
        buildAllScreens();
        GameRenderer.reloadText();

        // After the first language choice, the helper may take over before the sound prompt on
        // screen 1.
        if (platformMenu.processState(2))
        {
          flags[7] = 1;
          flags[6] = 1;
          needsReload = true;
          setPendingState(8);
        }
        else
        {
          requestScreen(1);
        }
      }

      if (requestId == 101)
      {
        ArcadeCanvas.clearSoftKeys();
        ArcadeCanvas.setLang(screens[6].selected);
        registerSoftKeys();
        buildAllScreens();
        GameRenderer.reloadText();
        goToFlow(MAIN, 5);
      }
    }

    // Requests 200 to 203 choose limited, progress, time trial or milestone. Each mode's round is
    // reset before a screen or a start is chosen.
    if (requestId == 201 || requestId == 200 || requestId == 202
        || requestId == 203)
    {
      if (requestId == 201)
      {
        gameMode = PROGRESS_MODE;
        startProgressMode(false);
      }
      else if (requestId == 200)
      {
        gameMode = LIMITED_MODE;
        if (lowRes)
        {
          resetFrameTimer();
        }
      }
      else if (requestId == 202)
      {
        gameMode = TIME_TRIAL_MODE;
      }
      else if (requestId == 203)
      {
        gameMode = MILESTONE_MODE;
      }

      GameData.setScreenSize(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
      GameData.resetRound();

      // The first limited or progress game shows hint prompt screen 19; its answer starts the
      // game.
      if (firstTime && (gameMode == LIMITED_MODE || gameMode == PROGRESS_MODE))
      {
        requestScreen(19);
      }
      else if (gameMode == LIMITED_MODE)
      {
        // Low resolution treats each limited game as a first run, which forces difficulty 1 and
        // skips the difficulty screen.
        if (lowRes)
        {
          firstRun = true;
        }

        if (!firstRun && !lowRes)
        {
          requestScreen(20);
        }
        else
        {
          startNewGame(true);
        }
      }
      else if (gameMode == TIME_TRIAL_MODE || gameMode == MILESTONE_MODE)
      {
        requestScreen(20);
      }

      // When the platform helper claims the start, the queued state is redirected through
      // PLATFORM. flags[6] saves that state and, for menu screens, flags[7] saves the screen, so
      // they are restored when the helper finishes.
      if (platformMenu.processState(3))
      {
        if (pendingState == 1)
        {
          flags[7] = pendingScreen;
        }

        flags[6] = pendingState;
        setPendingState(8);
      }
    }

    // Requests 204 to 208 pick a difficulty; 204 reuses defaultDifficulty and marks the choice as
    // continuing a saved game. The previous value is kept so screen 21 can undo the choice.
    if (requestId >= 204 && requestId <= 208)
    {
      boolean flag = false;
      prevDifficulty = difficulty;

      switch (requestId - 204)
      {
        case 0:
          flag = true;
          difficulty = defaultDifficulty;
          break;
        case 1:
          difficulty = 1;
          break;
        case 2:
          difficulty = 2;
          break;
        case 3:
          difficulty = 3;
          break;
        case 4:
          difficulty = 4;
          break;
      }

      if (gameMode == LIMITED_MODE)
      {
        // Continuing restores the saved limited score, lives and level score without clearing
        // them. A new choice with no lives saved starts fresh. Otherwise screen 21 asks before the
        // saved game is overwritten.
        if (flag)
        {
          GameData.score = savedLimitedScore;
          GameData.lives = savedSlot;
          levelScore = lastScore;
          startNewGame(false);
        }
        else if (savedSlot == 0)
        {
          startNewGame(true);
        }
        else
        {
          requestScreen(21);
        }
      }
      else if (gameMode == TIME_TRIAL_MODE)
      {
        updateDifficultyScore();
        startTimedMode(true);
      }
      else if (gameMode == MILESTONE_MODE)
      {
        updateDifficultyScore();
        startBonusMode(true);
      }
    }

    if (requestId == 210)
    {
      saveGame();
      requestScreen(2);
    }

    if (requestId == 211)
    {
      restartRound();
    }

    // Request 213 starts a new progress game with four continues. Request 214 continues with the
    // lives and score saved at the start of the level.
    if (requestId == 213 || requestId == 214)
    {
      if (requestId == 213)
      {
        currentLevel = 0;
        continuesLeft = 4;
        savedScore = 0;
        savedLives = 5;
        ++GameData.progressGamesStarted;
      }
      else
      {
        GameData.lives = savedLives;
        GameData.score = savedScore;
      }
      setPendingState(GameScreen.GAME);
    }

    // Request 108 resumes from the pause menu. After an option change it goes through the flow
    // loader.
    if (requestId == 108)
    {
      platformMenu.processState(7);
      reloadRequested = true;
      GameRenderer.clearBursts();

      if (flags[3] == 1)
      {
        goToFlow(GAME, -1);
        return;
      }

      setPendingState(GameScreen.GAME);
    }
  }

  /**
   * Linear search over the thresholds. For example, 2500 returns 6 and 100000 or more returns 15.
   * A negative score matches no range and returns Integer.MAX_VALUE.
   */
  private static final int rankForScore(int score)
  {
    for (int i = 0; i < scoreSteps.length; i++)
    {
      if (score >= scoreSteps[i] && score < scoreSteps[i + 1])
      {
        return i;
      }
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Action ids come from the screens' action keys. 5 is back and 13 quit; 1 continues, 2 is yes
   * and 7 is no on confirmation screens; 6 is the title screen's second key.
   */
  private static final void handleMenuAction(int menuItemIndex)
  {
    if (menuItemIndex == 5)
    {
      // Back goes straight to the return screen, except from an options screen after an option
      // change. That path goes through the flow loader.
      if (currentScreen != 4 && currentScreen != 5 || flags[3] != 1)
      {
        switchScreen(screenReturn[currentScreen], false);
      }
      else
      {
        goToFlow(MAIN, screenReturn[currentScreen]);
      }
    }

    if (menuItemIndex == 13)
    {
      // Limited and progress games quit at once. Time trial and milestone ask first on screen 35.
      if (gameMode != MILESTONE_MODE && gameMode != TIME_TRIAL_MODE)
      {
        exitToTitle();
      }
      else
      {
        requestScreen(35);
      }
    }

    switch (currentScreen)
    {
      case 1:
        // On the sound prompt, yes switches music and effects to state 3 if they were off. No
        // switches both off. Either way the splash follows through the flow loader.
        if (menuItemIndex == 2)
        {
          if (ArcadeCanvas.getMusicState() == 0)
          {
            ArcadeCanvas.setMusicState(3);
          }

          if (ArcadeCanvas.getSfxState() == 0)
          {
            ArcadeCanvas.setSfxState(3);
          }
          goToFlow(2, -1);
        }
        else
        {
          if (ArcadeCanvas.getMusicState() != 0
              || ArcadeCanvas.getSfxState() != 0)
          {
            ArcadeCanvas.setMusicState(0);
            ArcadeCanvas.setSfxState(0);
          }
          goToFlow(2, -1);
        }

        updateSoundToggles();

        return;
      case 2:
        if (menuItemIndex == 6)
        {
          requestScreen(3);
        }
        break;
      // Confirming on screen 3 asks DCArcade for a restart; any other action returns to the title
      // screen.
      case 3:
        if (menuItemIndex == 2)
        {
          DCArcade.requestRestart();
          return;
        }
        requestScreen(2);
        return;
      case 7:
        if (menuItemIndex == 1)
        {
          requestScreen(5);
        }
        break;
      case 18:
        // Confirming on screen 18 wipes all progress and saves the empty record.
        if (menuItemIndex == 2)
        {
          resetGameState();
          saveGame();
          requestScreen(5);
        }

        if (menuItemIndex == 7)
        {
          requestScreen(5);
        }
        break;
      case 19:
        if (menuItemIndex == 2)
        {
          hintsOn = true;
        }

        if (menuItemIndex == 7)
        {
          hintsOn = false;
        }

        // The answer on hint screen 19 starts the mode that was chosen. The prompt is then not
        // shown again until resetGameState.
        if (gameMode == LIMITED_MODE)
        {
          startNewGame(true);
        }
        else
        {
          startProgressMode(true);
        }
        firstTime = false;
        return;
      case 21:
        if (menuItemIndex == 2)
        {
          startNewGame(true);
        }

        if (menuItemIndex == 7)
        {
          difficulty = prevDifficulty;
          requestScreen(20);
        }
        break;
      case 23:
      case 24:
      case 29:
      case 32:
        // Continue leads through a chain: results 23, rank bar 24, each unseen achievement on 29,
        // new tiers on 32, then the next step for the mode.
        if (menuItemIndex == 1)
        {
          boolean forward = false;
          // Leaving the bar banks what remains of sessionScore. The drain sets it to 0 once done,
          // so points are not counted twice. Then every achievement is checked, and the unseen
          // search starts from 0.
          if (currentScreen == 24)
          {
            currentScore += sessionScore;
            findAchievement(-1);
            unseenCursor = 0;
          }

          if (currentScreen == 23)
          {
            highScoreAchieved = false;
            requestScreen(24);
            resetScoreBar();
          }
          else if (currentScreen != 24 && currentScreen != 29)
          {
            forward = true;
          }
          else if (nextAchievement(unseenCursor) < achievements.length)
          {
            requestScreen(29);
          }
          else if (unlockStageBadges())
          {
            requestScreen(32);
          }
          else
          {
            forward = true;
          }

          if (forward)
          {
            // A limited game over, time trial and milestone go to retry screen 25. A cleared
            // limited round starts the next round directly.
            if (gameMode == LIMITED_MODE && GameData.gameOver
                || gameMode == TIME_TRIAL_MODE
                || gameMode == MILESTONE_MODE)
            {
              requestScreen(25);
              return;
            }

            if (gameMode == LIMITED_MODE)
            {
              restartRound();
              return;
            }

            // In progress mode, retry is offered while continues and levels remain. Otherwise
            // screen 26 is shown, or 27 after all 61 levels, and progress is cleared and saved.
            if (continuesLeft > 0 && currentLevel < 61)
            {
              requestScreen(25);
              return;
            }

            if (currentLevel < 61)
            {
              requestScreen(26);
            }
            else
            {
              requestScreen(27);
            }
            currentLevel = 0;
            continuesLeft = 0;
            saveGame();
            return;
          }
        }
        break;
      case 25:
        if (menuItemIndex == 2)
        {
          restartRound();
          return;
        }

        if (menuItemIndex == 7)
        {
          saveGame();
          requestScreen(2);
        }
        break;
      case 26:
      case 27:
        if (menuItemIndex == 1)
        {
          requestScreen(2);
        }
        break;
      case 35:
        if (menuItemIndex == 2)
        {
          exitToTitle();
        }

        if (menuItemIndex == 7)
        {
          requestScreen(4);
        }
        break;
    }
  }

  private static final void updateScreen(int delta)
  {
    int[] reqId = null;
    // The first tick of any screen except 0, 1 and 4 starts the menu music when slot 0 is 1.
    if (currentScreen != 1 && currentScreen != 0 && currentScreen != 4
        && flags[0] == 1)
    {
      ArcadeCanvas.playMusic(65554, -1);
      flags[0] = 2;
    }

    // Form.tick returns null or a pair of kind and id. Kind 1 is a request id for handleRequest;
    // kind 0 is an action id for handleMenuAction.
    if ((reqId = screens[currentScreen]
        .tick(delta)) != null)
    {
      if (reqId[0] == 1)
      {
        handleRequest(reqId[1]);
      }

      if (reqId[0] == 0)
      {
        handleMenuAction(reqId[1]);
      }
    }
  }

  private static final void updateCountdown(int flow, int delta)
  {
    waitTicks += delta;

    // The splash waits 3000 ms and the credits 5000 ms, unless a key was pressed.
    if (waitTicks < (flow == 2 ? 3000 : 5000) && keyMask == 0)
    {
      return;
    }
    // When the splash ends, its image is dropped and the loader runs the intro sequence (subState
    // 4).
    if (flow == 2)
    {
      images[0] = null;
      subState = 4;
      setPendingState(0);
      return;
    }

    requestScreen(2);
  }

  private static final void goToFlow(int nextState, int nextScreenIndex)
  {
    // Goes to the target through state 7. updateLoading spends one tick on it and moves on the
    // next.
    flags[4] = nextState;
    flags[5] = nextScreenIndex;
    flags[1] = 0;
    setPendingState(7);
  }

  private static final void updateLoading()
  {
    // First tick in state 7: marks progress and returns, so the target state is applied one tick
    // later.
    if (flags[1] == 0)
    {
      flags[1] = 50;
      return;
    }

    if (flags[4] == MAIN)
    {
      requestScreen(flags[5]);
      return;
    }

    setPendingState(flags[4]);
  }

  private static final void updateSoundToggles()
  {
    // Copies the music state and vibration into option slots 4 and 6 of both options screens.
    int value = ArcadeCanvas.getMusicState() == 0 ? 0 : 1;
    Form f = screens[5];
    if (f != null)
    {
      f.setOptionIndex(4, value);
    }

    f = screens[4];
    f.setOptionIndex(4, value);
    f = screens[5];
    f.setOptionIndex(6, ArcadeCanvas.isVibrating() ? 1 : 0);
    f = screens[4];
    f.setOptionIndex(6, ArcadeCanvas.isVibrating() ? 1 : 0);
  }

  private static final void paintHud(Graphics g)
  {
    if (gameMode == PROGRESS_MODE || gameMode == LIMITED_MODE)
    {
      g.setColor(0);
      int fade = 256;
      if (highScoreAchieved)
      {
        // When a new best was set, the score pulses. The sine index changes every 16 ms and wraps
        // every 128 steps, a cycle of about 2 seconds.
        fade = 256 + (GameData.sin(elapsedMs >> 4 & 0x7f) >> 6);
      }

      GameRenderer.drawNumber(g, GameRenderer.smallDigits,
          ArcadeCanvas.getScreenWidth() / 2, ArcadeCanvas.getScreenHeight() / 2,
          GameData.score, fade, false, true);
    }
  }

  private static final void paintRankBar(Graphics g)
  {
    if (maxRankReached >= 0)
    {
      int x = ArcadeCanvas.getScreenWidth(),
      y = ArcadeCanvas.getScreenHeight();
      currentScore = GameData.getTotalPoints();
      // Fill percentage within the browsed rank. For example, rank 6 (2000 to 3999) with 2500
      // points gives (500 * 100) / 2000 = 25. Points above the rank give 100 and points below it
      // give 0.
      int width = 100;
      int next = scoreSteps[rankIndex + 1];
      int base = scoreSteps[rankIndex];

      if (currentScore < next)
      {
        if (currentScore >= base)
        {
          width = (currentScore - base) * 100 / (next - base);
        }
        else
        {
          width = 0;
        }
      }

      GameRenderer.drawRankBar(g, (x - GameRenderer.getRankBarWidth()) >> 1,
          (y - GameRenderer.getRankBarHeight() * 115 / 100) / 2, width, 100, rankIndex);

      g.setColor(0);
      int offset = y * 80 / 100;

      // Totals of 100000 and above use the small digits.
      if (currentScore < 100000)
      {
        GameRenderer.drawNumber(g, GameRenderer.bigDigits, x / 2, y / 7,
            currentScore, 256, false, true);
      }
      else
      {
        GameRenderer.drawNumber(g, GameRenderer.smallDigits, x / 2, y / 7,
            currentScore, 256, false, true);
      }
      // The next rank's threshold is printed at 80 % of the height.
      GameRenderer.drawNumber(g, GameRenderer.smallDigits, x / 2, offset,
          scoreSteps[rankIndex + 1], 256, false, true);

      int posY = ArcadeCanvas.getScreenHeight() >> 1;

      leftArrow.draw(g, leftArrow.getWidth(), posY);
      rightArrow.draw(g, ArcadeCanvas.getScreenWidth() - rightArrow.getWidth(), posY);
    }
  }

  private static final void resetScoreBar()
  {
    scoreState = ST_LEVEL_BAR_LEVEL;
    stateTicks = 0;
    rankPauseTicks = 0;
    scoreBurst = 0;
  }

  private static final void updateScoreBar(int dt)
  {
    // Advances the bar animation one step. GAIN, DRAIN and TO_NEXT time with stateTicks; the three
    // rank-up pauses time with rankPauseTicks. The drain keeps stateTicks while a rank-up plays,
    // so it picks up where it stopped.
    scoreBar.tick(dt);

    switch (scoreState)
    {
      case ST_LEVEL_BAR_GAIN_SCORE:
      case ST_LEVEL_BAR_DRAIN_SESS_SCORE:
      case ST_LEVEL_BAR_TO_NEXT:
        stateTicks += dt;
        break;
      case ST_LEVEL_BAR_NEW_RANK:
      case ST_LEVEL_BAR_ANIM_DOWN:
      case ST_LEVEL_BAR_ANIM_RIGHT:
        rankPauseTicks += dt;
        break;
    }

    int newRank;
    switch (scoreState)
    {
      // The first tick labels the bar with the current rank and measures the fill. If banked
      // points are already past the shown rank, the rank-up plays before any gain.
      case ST_LEVEL_BAR_LEVEL:
        scoreState = ST_LEVEL_BAR_GAIN_SCORE;
        barRange = scoreSteps[maxRankReached + 1] - scoreSteps[maxRankReached];
        barOffset = currentScore - scoreSteps[maxRankReached];
        stateTicks = 0;
        scoreBarFront.setTitle(ArcadeCanvas.readString(rankTextIds[maxRankReached]),
            null);
        scoreBarFront.layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas
            .getScreenHeight());
        if ((newRank = rankForScore(currentScore)) > maxRankReached)
        {
          maxRankReached = newRank;
          barTo = scoreSteps[newRank];
          scoreState = ST_LEVEL_BAR_NEW_RANK;
        }
        break;

      // The gained session score is shown for SCORE_ADV_TIME before it starts to drain.
      case ST_LEVEL_BAR_GAIN_SCORE:
        barTo = currentScore;
        barFrom = sessionScore;
        barRange = scoreSteps[maxRankReached + 1] - scoreSteps[maxRankReached];
        barOffset = currentScore - scoreSteps[maxRankReached];

        if (stateTicks >= SCORE_ADV_TIME)
        {
          scoreState = ST_LEVEL_BAR_DRAIN_SESS_SCORE;
          stateTicks = 0;
        }
        break;

      case ST_LEVEL_BAR_DRAIN_SESS_SCORE:
        // The drained part grows linearly. For example, with a sessionScore of 600, 1500 ms into
        // the drain, 300 have moved: barFrom shows 300 and barTo the banked total plus 300.
        scoreBurst = sessionScore * stateTicks / SCORE_GAIN_TIME;

        barFrom = sessionScore - scoreBurst;
        barTo = currentScore + scoreBurst;

        // Crossing a threshold mid-drain pauses the drain for a rank-up. barTo shows the threshold
        // that was reached.
        if ((newRank = rankForScore(scoreBurst + currentScore)) > maxRankReached)
        {
          maxRankReached = newRank;
          barTo = scoreSteps[newRank];
          scoreState = ST_LEVEL_BAR_NEW_RANK;
        }
        else if (stateTicks >= SCORE_GAIN_TIME)
        {
          stateTicks = 0;
          scoreState = ST_LEVEL_BAR_TO_NEXT;
          currentScore += sessionScore;
          sessionScore = 0;
        }

        if (scoreState == ST_LEVEL_BAR_TO_NEXT)
        {
          barRange = scoreSteps[maxRankReached + 1]
              - scoreSteps[maxRankReached];
          barOffset = currentScore - scoreSteps[maxRankReached];
        }
        else
        {
          barRange = scoreSteps[maxRankReached + 1]
              - scoreSteps[maxRankReached];
          barOffset = currentScore + scoreBurst - scoreSteps[maxRankReached];
        }
        break;

      case ST_LEVEL_BAR_NEW_RANK:
        if (rankPauseTicks >= SCORE_NEW_RANK_TIME)
        {
          rankPauseTicks = 0;
          scoreState = ST_LEVEL_BAR_ANIM_DOWN;
        }
        break;

      case ST_LEVEL_BAR_ANIM_DOWN:
        if (rankPauseTicks >= SCORE_NEW_RANK_ANIM_DOWN_TIME)
        {
          rankPauseTicks = 0;
          scoreState = ST_LEVEL_BAR_ANIM_RIGHT;
        }
        break;

      case ST_LEVEL_BAR_ANIM_RIGHT:
        // After the slide the drain resumes, and the rank counter and title move to the new rank.
        if (rankPauseTicks >= SCORE_NEW_RANK_ANIM_RIGHT_TIME)
        {
          rankPauseTicks = 0;
          scoreState = ST_LEVEL_BAR_DRAIN_SESS_SCORE;
          ++rankUpCount;
          scoreBarFront.setTitle(ArcadeCanvas
              .readString(rankTextIds[maxRankReached]), null);
          scoreBarFront.layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas
              .getScreenHeight());
        }
        break;

      case ST_LEVEL_BAR_TO_NEXT:
        barFrom = 0;
        barTo = currentScore;
        barRange = scoreSteps[maxRankReached + 1] - scoreSteps[maxRankReached];
        barOffset = currentScore - scoreSteps[maxRankReached];
        break;
    }

    scoreBarFront.tick(dt);
  }

  private static final void paintScoreBar(Graphics g)
  {
    int width = ArcadeCanvas.getScreenWidth(),
    height = ArcadeCanvas.getScreenHeight(),
    alpha = 256;
    scoreBar.drawBackground(g, 0, 0, width, height);
    g.setColor(0xffffff);
    // A white panel with side margins of 1/16 of the width.
    int margin = width >> 4;
    g.fillRect(margin, 0, width - margin * 2, height);

    int offset = (width - GameRenderer.getRankBarWidth()) >> 1;

    int yOffset = (height - GameRenderer.getRankBarHeight() * 125 / 100) / 2;
    switch (scoreState)
    {
      case ST_LEVEL_BAR_LEVEL:
      case ST_LEVEL_BAR_GAIN_SCORE:
        GameRenderer.drawRankBar(g, offset, yOffset, barOffset, barRange, rankUpCount);
        // While the gain is shown, the drawn session score's alpha falls from 768 to 256 over 500
        // ms.
        alpha = 256 * 3 - 256 * 2 * stateTicks / SCORE_ADV_TIME;
        break;

      case ST_LEVEL_BAR_DRAIN_SESS_SCORE:
        GameRenderer.drawRankBar(g, offset, yOffset, barOffset, barRange, rankUpCount);
        break;

      case ST_LEVEL_BAR_NEW_RANK:
        GameRenderer.drawRankBar(g, offset, yOffset, 100, 100, rankUpCount);
        break;

      case ST_LEVEL_BAR_ANIM_DOWN:
        GameRenderer.drawRankBar(g, offset, yOffset, 100, 100, rankUpCount);
        break;

      // The full bar slides left as the empty bar of the next rank slides in. For example, with a
      // width of 176, both have moved 88 px after 500 ms.
      case ST_LEVEL_BAR_ANIM_RIGHT:
      {
        int xOffset = width * rankPauseTicks / SCORE_NEW_RANK_ANIM_RIGHT_TIME;
        GameRenderer.drawRankBar(g, offset - xOffset, yOffset, 100, 100, rankUpCount);
        GameRenderer.drawRankBar(g, offset + width - xOffset, yOffset, 0, 100, rankUpCount + 1);
        break;
      }

      case ST_LEVEL_BAR_TO_NEXT:
        GameRenderer.drawRankBar(g, offset, yOffset, barOffset, barRange, rankUpCount);
        break;
    }

    g.setColor(0);
    // Negative values are drawn as 0.
    if (barFrom < 0)
    {
      barFrom = 0;
    }
    if (barTo < 0)
    {
      barTo = 0;
    }

    yOffset = height * 75 / 100 + 2;

    if (barFrom != 0)
    {
      GameRenderer.drawNumber(g, GameRenderer.bigDigits, width / 2, height / 7,
          barFrom, alpha, false, true);
    }

    GameRenderer.drawNumber(g, GameRenderer.smallDigits, width / 2, yOffset, barTo, 256, false, true);
    scoreBar.paint(g, 0, yOffset + GameRenderer.smallDigits.getHeight());

    // During the downward move, the banked total grows from 256 toward 4256 over 500 ms.
    if (scoreState == ST_LEVEL_BAR_ANIM_DOWN)
    {
      GameRenderer.drawNumber(g, GameRenderer.smallDigits, width / 2, height * 4 / 5,
          barTo, 256 + 4000 * rankPauseTicks / SCORE_NEW_RANK_ANIM_DOWN_TIME, false, true);
    }

    scoreBarFront.paint(g, 0, 0);
  }

  public final void render(Graphics g)
  {
    int w = ArcadeCanvas.getScreenWidth();
    int h = ArcadeCanvas.getScreenHeight();

    switch (state)
    {
      case 0:
        paintLoadingBar(g);
        break;
      case MAIN:
        if (currentScreen == 24)
        {
          paintScoreBar(g);
        }
        else
        {
          // Achievement screens are drawn from three Forms: header 30, title 31 between the
          // arrows, and body 16 below it. A locked or unlocked sprite marks whether the entry is
          // earned.
          if (currentScreen == 16 || currentScreen == 29)
          {
            screens[30].drawBackground(g, 0, 0, w, h);
            screens[30].paint(g, 0, 0);

            int offset = screens[30].contentHeight;
            int y = offset + titleFont.getHeight() - leftArrow.getHeight() / 2;
            int i = currentScreen == 16 ? achievementCursor : unseenCursor;
            (achieved[i] > 0 ? unlockedSprite : lockedSprite).draw(g, ArcadeCanvas.getScreenWidth() / 2, y);

            screens[31].paint(g, 2 * leftArrow.getWidth(), offset);
            int alignX;
            int posX;

            // Browsing screen 16 shows arrows and puts the points total on the left. Screen 29 has
            // no arrows and puts the total on the right.
            if (currentScreen == 16)
            {
              leftArrow.draw(g, leftArrow.getWidth(), y);
              rightArrow.draw(g, ArcadeCanvas.getScreenWidth() - rightArrow.getWidth(), y);
              posX = 8;
              alignX = Graphics.LEFT;
            }
            else
            {
              posX = ArcadeCanvas.getScreenWidth() - 8;
              alignX = Graphics.RIGHT;
            }

            offset += (screens[31].contentHeight - 4);

            screens[16].paint(g, 0, offset);
            // Earned points out of the 1000 that all 50 achievements give together.
            titleFont.drawString(g, "" + totalAchievementPoints() + "/" + 1000
                + ArcadeCanvas.readString(280), posX,
                ArcadeCanvas.getScreenHeight() - ArcadeCanvas.getLineHeight() / 2,
                Graphics.BOTTOM | alignX);
          }
          else
          {
            // The encyclopedia page is shifted right by one arrow width, leaving room for the
            // arrows on both sides.
            if (currentScreen == 11)
            {
              screens[currentScreen].paint(g, rightArrow.getWidth(), 0);
              int posY = ArcadeCanvas.getScreenHeight() >> 1;
              leftArrow.draw(g, leftArrow.getPivotX(), posY);
              rightArrow.draw(g, ArcadeCanvas.getScreenWidth() - rightArrow.getWidth()
                  + rightArrow.getPivotX(), posY);
            }
            else
            {
              screens[currentScreen].paint(g, 0, 0);
            }
          }
        }

        // Result screen 23 and rank screen 17 draw the score or rank bar over their Form.
        if (currentScreen == 23)
        {
          paintHud(g);
        }

        if (currentScreen == 17)
        {
          paintRankBar(g);
        }
        break;

      case 2:
        paintSplash(g);
        break;

      case GAME:
        GameRenderer.paintGame(g, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        // The resume countdown shows the seconds left, rounded up, and grows within each second.
        // For example, a delayMs of 2500 draws 3 with 500 added to the size value, and 300 draws
        // 1.
        if (delayMs > 0)
        {
          int digit = 1 + delayMs / 1000;
          int fade = delayMs % 1000;
          g.setColor(0xffffff);
          GameRenderer.bigDigits.prepare(digit);
          GameRenderer.drawNumber(g, GameRenderer.bigDigits, w >> 1, h >> 1, digit, 256 + fade, false, true);
        }
        break;

      case PLATFORM:
        platformMenu.paint(g);
        break;

      case 9:
        paintIntro(g);
        break;

      case CREDITS:
        paintCredits(g);
        break;
    }

    // A hint panel is drawn last, over whatever the state painted.
    if (messageShowing)
    {
      messagePanel.paint(g, messageX, messageY);
    }
  }

  private static void paintLoadingBar(Graphics g)
  {
    // A bar half the screen wide and at least 6 px high, centred. For example, on 176x208 it is
    // 88x6 at (44, 101), and at 60 % the fill is 50 px.
    int w = ArcadeCanvas.getScreenWidth(),
    h = ArcadeCanvas.getScreenHeight(),
    bw = w >> 1,
    bh = Math.max(h >> 5, 6),
    x = (w - bw) >> 1,
    y = (h - bh) >> 1, backColor, foreColor;

    // The first load has black on white. Later loads use a coloured background with white.
    if (subState == 0 && !titleShown)
    {
      backColor = 0xffffff;
      foreColor = 0x000000;
    }
    else
    {
      backColor = 0x00baeb;
      foreColor = 0xffffff;
    }

    g.setColor(backColor);
    g.fillRect(0, 0, w, h);

    g.setColor(foreColor);
    g.fillRect(x, y, bw, bh);
    g.setColor(backColor);
    g.fillRect(x + 1, y + 1, bw - 2, bh - 2);
    g.setColor(foreColor);
    g.fillRect(x + 2, y + 2, ((bw - 4) * flags[1]) / 100, bh - 4);
  }

  private static final void paintSplash(Graphics g)
  {
    int w = ArcadeCanvas.getScreenWidth(),
    h = ArcadeCanvas.getScreenHeight();

    g.setColor(0xffffff);
    g.fillRect(0, 0, w, h);

    if (images[0] != null)
    {
      g.drawImage(images[0], w >> 1, h >> 1, Graphics.HCENTER
          | Graphics.VCENTER);
    }
  }

  private static final void paintCredits(Graphics g)
  {
    screens[34].paint(g, 0, 0);
  }

  private static final void registerSoftKeys()
  {
    // Registers soft keys 0 to 14 with their text ids. Low resolution adds two more.
    ArcadeCanvas.putItem(0, 305, null, 0);
    ArcadeCanvas.putItem(1, 304, null, 0);
    ArcadeCanvas.putItem(2, 306, null, 0);
    ArcadeCanvas.putItem(3, 307, null, 1);
    ArcadeCanvas.putItem(4, 308, null, 1);
    ArcadeCanvas.putItem(5, 309, null, 2);
    ArcadeCanvas.putItem(6, 310, null, 3);
    ArcadeCanvas.putItem(7, 311, null, 2);
    ArcadeCanvas.putItem(8, 312, null, 4);
    ArcadeCanvas.putItem(9, 313, ArcadeCanvas.getImage(65543), 2);
    ArcadeCanvas.putItem(10, 314, null, 2);
    ArcadeCanvas.putItem(11, 315, null, 2);
    ArcadeCanvas.putItem(12, 317, null, 0);
    ArcadeCanvas.putItem(13, 293, null, 2);
    ArcadeCanvas.putItem(14, 318, null, 0);

    if (lowRes)
    {
      ArcadeCanvas.putItem(19, 294, null, 0);
      ArcadeCanvas.putItem(24, 295, null, 0);
    }
  }

  private static final void loadSplashImage()
  {
    images = new Image[2];
    images[0] = ArcadeCanvas.getImage(65540);
  }

  private static final void loadSprites()
  {
    // A failure to initialise sprites is ignored and loading goes on.
    try
    {
      AnimatedSprite.initialize();
    }
    catch (Exception e)
    {
    }

    titleSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 196787 }), true);

    ArcadeCanvas.getImage(65541);

    Form.panelSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 196807 }),
        false);
    Form.panelSelectedSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 196806 }),
        false);
    Form.panelTitleSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 196803 }),
        false);
    Form.panelFooterSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 196805 }),
        false);
    Form.arrowUpSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 327741 }),
        false);
    Form.arrowDownSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 327743 }),
        false);
    entryIcons = new AnimatedSprite[spriteIds.length];

    for (int i = 0; i < spriteIds.length; i++)
    {
      // Each icon gets three frames: its own image twice, then the image of spriteIds[5].
      entryIcons[i] = new AnimatedSprite(
          AnimatedSprite.load(new int[]
            { spriteIds[i], spriteIds[i], spriteIds[5] }), false);
    }

    lockedSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 327751 }), true);
    unlockedSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 327753 }), true);

    // If a font stream fails, the font stays null and is passed on to Form as null.
    try
    {
      DataInputStream db1 = ArcadeCanvas.openStream(65536);
      titleFont = new FontRenderer(ArcadeCanvas.getImage(65545), db1, uiFont, 0, 16777215);
      DataInputStream db2 = ArcadeCanvas.openStream(65537);
      smallFont = new FontRenderer(ArcadeCanvas.getImage(65546), db2, uiFont, 0, -1);
    }
    catch (IOException io)
    {
    }

    Form.setFonts(titleFont, smallFont);
  }

  private static final void buildContinueScreen()
  {
    // Item 0 continues with the remaining count (request 214). Item 1 starts a new progress game
    // (request 213).
    screens[28].setItem(0, 0, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(213), new String[]
      { "" + continuesLeft }), entryIcons[11], 214);
    screens[28].setItem(1, 0, ArcadeCanvas.readString(255), entryIcons[11],
        213);
    screens[28].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
  }

  private static final void buildDifficultyScreen()
  {
    screens[20].setup(0, 5, 0);
    screens[20].setTitle(ArcadeCanvas.readString(201), null);
    // The continue item (request 204) appears only in limited mode with lives saved, and not in
    // low resolution. Items 1 to 4 send requests 205 to 208 for difficulties 1 to 4.
    // refreshMenuOptions flags items 2 to 4 by tier.
    if (gameMode == LIMITED_MODE && savedSlot > 0 && !lowRes)
    {
      screens[20].setItem(0, 0, ArcadeCanvas.readString(202), entryIcons[1], 204);
    }

    screens[20].setItem(1, 0, ArcadeCanvas.readString(203),
        entryIcons[11], 205);

    screens[20].setItem(2, 0, ArcadeCanvas.readString(204),
        entryIcons[11], 206);

    screens[20].setItem(3, 0, ArcadeCanvas.readString(205),
        entryIcons[11], 207);

    screens[20].setItem(4, 0, ArcadeCanvas.readString(206),
        entryIcons[11], 208);

    screens[20].setActionKey(0, 0);
    screens[20].setActionKey(5, 1);
    screens[20].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
  }

  private static final void buildAllScreens()
  {
    // The helper's screen id decides low-resolution mode. That mode trims the title screen to the
    // limited mode only.
    platformMenu = ArcadeCanvas.getHelper();
    lowRes = (platformMenu.getScreenId() == 4);

    leftArrow = new AnimatedSprite(AnimatedSprite.load(131112), true);
    rightArrow = new AnimatedSprite(AnimatedSprite.load(131100), true);

    screens[2] = new Form();
    screens[2].setup(0, 13, 0);

    if (lowRes)
    {
      screens[2].setTitle(ArcadeCanvas.readString(191) + " - "
          + ArcadeCanvas.readString(319), null);
    }
    else
    {
      screens[2].setTitle(null, titleSprite, 1);
    }

    screens[2].setActionKey(0, 0);
    screens[2].setActionKey(6, 1);

    String levelName;

    // The helper's entry goes at the top or the bottom of the title screen, depending on
    // getDefaultLevel, and only when it has a label.
    if (platformMenu.getDefaultLevel() == 0
        && (levelName = platformMenu.getLabel()) != null)
    {
      screens[2].setItem(0, 0, levelName, entryIcons[2], 212);
    }

    if (lowRes)
    {
      screens[2].setItem(1, 0, ArcadeCanvas.readString(195), entryIcons[11], 200);
    }
    else
    {
      screens[2].setItem(1, 0, ArcadeCanvas.readString(193), entryIcons[11], 200);
      screens[2].setItem(2, 0, ArcadeCanvas.readString(194), entryIcons[22], 201);
      screens[2].setItem(3, 0, ArcadeCanvas.readString(196), entryIcons[23], 202);
      screens[2].setItem(4, 0, ArcadeCanvas.readString(197), entryIcons[24], 203);
    }

    screens[2].setItem(7, 0, ArcadeCanvas.readString(220), entryIcons[14], 5);
    screens[2].setItem(10, 0, ArcadeCanvas.readString(226), entryIcons[3], 8);
    screens[2].setItem(11, 0, ArcadeCanvas.readString(241), entryIcons[0], 13);

    if (platformMenu.getDefaultLevel() == 1
        && (levelName = platformMenu.getLabel()) != null)
    {
      screens[2].setItem(12, 0, levelName, entryIcons[2], 212);
    }
    screens[2].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    // Result 23, rank bar 24, retry 25 and achievement 29 screens are set up here. showResults,
    // updateScoreBar and showAchievement fill them in later.
    screens[23] = new Form();
    screenReturn[23] = 2;
    screens[23].setup(1, 1, 0);
    screens[23].setItem(0, 1, "", (Image[])null, -1);
    screens[23].setActionKey(1, 0);
    screens[23].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[24] = new Form();
    screenReturn[24] = 2;
    screens[24].setup(1, 1, 0);
    screens[24].setTitle(ArcadeCanvas.readString(210), null);
    screens[24].setItem(0, 1, "", (Image[])null, -1);
    screens[24].setActionKey(1, 0);
    screens[24].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    scoreBar = new Form();
    scoreBar.setup(0, 1, 0);
    scoreBar.setStyle(Form.PLAIN_STYLE);
    scoreBar.setTitle(ArcadeCanvas.readString(211), null);
    scoreBar.layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    scoreBarFront = new Form();
    scoreBarFront.setup(1, 1, 0);
    scoreBarFront.setStyle(Form.PLAIN_STYLE);

    screens[25] = new Form();
    screenReturn[25] = 2;
    screens[25].setup(1, 2, 1);

    screens[29] = new Form();
    screens[29].setup(1, 1, 1);
    screens[29].setItem(0, 1, "", (Image[])null, -1);
    screens[29].setActionKey(1, 0);
    screens[29].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    // The difficulty screen is built by buildDifficultyScreen, which is also called again whenever
    // it opens.
    screens[20] = new Form();
    screenReturn[20] = 2;

    buildDifficultyScreen();

    screens[21] = new Form();
    screenReturn[21] = 2;
    screens[21].setup(1, 1, 0);
    screens[21].setTitle(ArcadeCanvas.readString(207), null);
    screens[21].setItem(0, 1, ArcadeCanvas.readString(208),
        (Image[])null, -1);
    screens[21].setActionKey(2, 0);
    screens[21].setActionKey(7, 1);
    screens[21].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[19] = new Form();
    screenReturn[19] = 2;
    screens[19].setup(1, 1, 0);
    screens[19].setTitle(ArcadeCanvas.readString(199), null);
    screens[19].setItem(0, 1, ArcadeCanvas.readString(200), (Image[])null, -1);
    screens[19].setActionKey(2, 0);
    screens[19].setActionKey(7, 1);
    screens[19].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    // Screen 14 is the records hub; its items open statistics 15, achievements 16 and ranks 17,
    // and each of those returns to 14.
    screens[14] = new Form();
    screenReturn[14] = 2;
    screens[14].setup(0, 3, 0);
    screens[14].setTitle(ArcadeCanvas.readString(237), null);
    screens[14].setItem(0, 0, ArcadeCanvas.readString(238),
        entryIcons[20], 15);
    screens[14].setItem(1, 0, ArcadeCanvas.readString(239), entryIcons[25], 16);
    screens[14].setItem(2, 0, ArcadeCanvas.readString(240), entryIcons[26], 17);
    screens[14].setActionKey(0, 0);
    screens[14].setActionKey(5, 1);
    screens[14].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[15] = new Form();
    screenReturn[15] = 14;
    screens[15].setup(1, 15, 0);
    screens[15].setTitle(ArcadeCanvas.readString(238), null);
    screens[15].setItem(0, 1, "", (Image[])null, -1);
    screens[15].setActionKey(5, 1);
    screens[15].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    // Header and title Forms for the achievement screens. The header takes a sixth of the height;
    // the title is laid out by showAchievement.
    screens[30] = new Form();
    screens[30].setup(1, 1, 1);
    screens[30].setTitle(ArcadeCanvas.readString(239), null);
    screens[30].setItem(0, 1, "", (Image[])null, -1);
    screens[30].layout(ArcadeCanvas.getScreenWidth(),
        ArcadeCanvas.getScreenHeight() / 6);

    screens[31] = new Form();
    screens[31].setup(0, 1, 1);
    screens[31].setStyle(Form.PLAIN_STYLE);

    screens[16] = new Form();
    screenReturn[16] = 14;
    screens[16].setup(1, 1, 1);
    screens[16].setItem(0, 1, "", (Image[])null, -1);
    screens[16].setStyle(Form.PLAIN_STYLE);
    screens[16].setActionKey(5, 1);

    screens[17] = new Form();
    screenReturn[17] = 14;
    screens[17].setup(1, 1, 0);
    screens[17].setTitle(ArcadeCanvas.readString(240), null);
    screens[17].setActionKey(5, 1);
    screens[17].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    // Screen 8 is a help menu whose items open screens 9, 10, 11, 12 and 33. Each of those returns
    // to 8.
    screens[8] = new Form();
    screenReturn[8] = 2;
    screens[8].setup(0, 5, 0);
    screens[8].setTitle(ArcadeCanvas.readString(226), null);
    screens[8].setItem(0, 0, ArcadeCanvas.readString(227), entryIcons[3], 9);
    screens[8].setItem(1, 0, ArcadeCanvas.readString(231), entryIcons[3], 10);
    screens[8].setItem(2, 0, ArcadeCanvas.readString(233), entryIcons[3], 11);
    screens[8].setItem(3, 0, ArcadeCanvas.readString(235), entryIcons[3], 12);
    screens[8].setItem(4, 0, ArcadeCanvas.readString(229), entryIcons[3], 33);
    screens[8].setActionKey(0, 0);
    screens[8].setActionKey(5, 1);
    screens[8].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[9] = new Form();
    screenReturn[9] = 8;
    screens[9].setup(1, 1, 0);
    screens[9].setTitle(ArcadeCanvas.readString(227), null);
    screens[9].setItem(0, 1, ArcadeCanvas.readString(228), (Image[])null, -1);
    screens[9].setActionKey(5, 1);
    screens[9].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[10] = new Form();
    screenReturn[10] = 8;
    screens[10].setup(1, 1, 0);
    screens[10].setTitle(ArcadeCanvas.readString(231), null);
    screens[10].setItem(0, 1, ArcadeCanvas.readString(232), (Image[])null, -1);
    screens[10].setActionKey(5, 1);
    screens[10].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[11] = new Form();
    screenReturn[11] = 8;
    screens[11].setup(1, 1, 0);
    screens[11].setTitle(ArcadeCanvas.readString(233), null);
    screens[11].setActionKey(5, 1);

    // Moves entryIndex forward to a discovered entry, so screen 11 opens on one.
    while (!GameData.discovered[entryIndex])
    {
      ++entryIndex;
    }

    screens[12] = new Form();
    screenReturn[12] = 8;
    screens[12].setup(1, 1, 0);
    screens[12].setTitle(ArcadeCanvas.readString(235), null);
    screens[12].setItem(0, 1, ArcadeCanvas.readString(236), (Image[])null, -1);
    screens[12].setActionKey(5, 1);
    screens[12].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[33] = new Form();
    screenReturn[33] = 8;
    screens[33].setup(1, 1, 0);
    screens[33].setTitle(ArcadeCanvas.readString(229), null);
    screens[33].setItem(0, 1, ArcadeCanvas.readString(230), (Image[])null, -1);
    screens[33].setActionKey(5, 1);
    screens[33].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[32] = new Form();
    screenReturn[32] = 2;
    screens[32].setup(1, 5, 1);

    screens[13] = new Form();
    screenReturn[13] = 2;
    screens[13].setup(1, 4, 0);
    screens[13].setTitle(ArcadeCanvas.readString(241), null);
    screens[13].setItem(0, 1, ArcadeCanvas.readString(243), (Image[])null, -1);

    Image arrow = ArcadeCanvas.getImage(65542);
    screens[13].setItem(2, 1, null, new Image[]
      { arrow, arrow, arrow }, -1);
    screens[13].setItem(3, 1, ArcadeCanvas.readString(244), (Image[])null, -1);
    screens[13].lineSpacing = 150;
    screens[13].setActionKey(5, 1);
    screens[13].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[3] = new Form();
    screens[3].setup(1, 1, 0);
    screens[3].setActionKey(2, 0);
    screens[3].setActionKey(7, 1);
    screens[3].setItem(0, 1, ArcadeCanvas.readString(246), (Image[])null, -1);
    screens[3].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    // Pause screen 4 adds a resume item (request 108) and a quit key (13) to the shared option
    // rows. Title options screen 5 adds a reset item that leads to confirmation 18.
    screens[4] = new Form();
    screenReturn[4] = 2;
    screens[4].setup(0, 9, 0);
    screens[4].setTitle(ArcadeCanvas.readString(218), null);
    screens[4].setActionKey(0, 0);
    screens[4].setActionKey(13, 1);
    screens[4].setItem(0, 0, ArcadeCanvas.readString(219), entryIcons[11], 108);
    buildOptionsScreen(screens[4]);
    screens[4].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[5] = new Form();
    screenReturn[5] = 2;
    screens[5].setup(0, 10, 0);
    screens[5].setTitle(ArcadeCanvas.readString(220), null);
    screens[5].setActionKey(0, 0);
    screens[5].setActionKey(5, 1);
    buildOptionsScreen(screens[5]);
    if (!lowRes)
    {
      screens[5].setItem(8, 0, ArcadeCanvas.readString(221), entryIcons[12], 18);
    }
    screens[5].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[18] = new Form();
    screens[18].setup(1, 1, 0);
    screens[18].setTitle(ArcadeCanvas.readString(221), null);
    screens[18].setActionKey(2, 0);
    screens[18].setActionKey(7, 1);
    screens[18].setItem(0, 1, ArcadeCanvas.readString(222), (Image[])null, -1);
    screens[18].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[26] = new Form();
    screens[26].setup(1, 1, 3);
    screens[26].setTitle(ArcadeCanvas.readString(251), null);
    screens[26].setItem(0, 1, ArcadeCanvas.readString(252),
        (Image[])null, -1);
    screens[26].setActionKey(1, 0);
    screens[26].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[27] = new Form();
    screens[27].setup(1, 1, 3);
    screens[27].setTitle(ArcadeCanvas.readString(253), null);
    screens[27].setItem(0, 1, ArcadeCanvas.readString(254),
        (Image[])null, -1);
    screens[27].setActionKey(1, 0);
    screens[27].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    screens[28] = new Form();
    screenReturn[28] = 2;
    screens[28].setup(0, 2, 0);
    screens[28].setTitle(ArcadeCanvas.readString(194), null);
    screens[28].setActionKey(0, 0);
    screens[28].setActionKey(5, 1);

    screens[35] = new Form();
    screens[35].setup(1, 1, 0);
    screens[35].setTitle(ArcadeCanvas.readString(223), null);
    screens[35].setActionKey(2, 0);
    screens[35].setActionKey(7, 1);
    screens[35].setItem(0, 1, ArcadeCanvas.readString(224), (Image[])null, -1);
    screens[35].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    ArcadeCanvas.clearSoftKeys();
  }

  private static void resetGameState()
  {
    // Clears all progress, scores, rank data, achievements and tiers back to a new player's
    // values. Hints are also turned off and every hint made available again. The cheat, the
    // language and the sound options are not touched.
    GameData.resetStats();
    playTimeMs = 0;
    bestScore = 0;

    firstTime = true;
    difficulty = -1;
    defaultDifficulty = 1;
    pendingLevel = 0;
    maxRankReached = 0;
    currentScore = 0;
    rankUpCount = 0;
    levelScore = 0;
    lastScore = 0;
    bonusPoints = 0;
    hintsOn = false;

    for (int i = 0; i < messageCount; i++)
    {
      messageShown[i] = false;
    }

    currentLevel = 0;
    continuesLeft = 0;
    savedScore = 0;
    savedLives = 5;
    savedLimitedScore = 0;
    savedSlot = 5;
    firstRun = true;

    bestTotal = 0;
    levelBase = 0;

    for (int i = 0; i < achievements.length; ++i)
    {
      achieved[i] = 0;
    }

    for (int i = 0; i < 5; i++)
    {
      unlockedTiers[i] = false;
    }
  }

  private static void saveGame()
  {
    // The cheat stops all saving, so the stored record keeps its last value.
    if (cheatUnlocked)
    {
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);

    // Field order must match loadGame exactly: 30 ints and 2 flag bytes, then one byte per
    // achievement and five tier bytes. That is 120 + 2 + 50 + 5 = 177 bytes.
    try
    {
      data.writeInt(GameData.gamesPlayed);
      data.writeInt(GameData.smallCombos);
      data.writeInt(GameData.mediumCombos);
      data.writeInt(GameData.largeCombos);
      data.writeInt(GameData.hugeCombos);
      data.writeInt(GameData.bonusesCollected);
      data.writeInt(GameData.bombsUsed);
      data.writeInt(GameData.perfectRounds);
      data.writeInt(GameData.linesCleared);
      data.writeInt(GameData.itemsCollected);
      data.writeInt(GameData.specialsUsed);
      data.writeInt(GameData.itemsMissed);
      data.writeInt(maxRankReached);
      data.writeInt(currentScore);
      data.writeInt(rankUpCount);
      data.writeInt(pendingLevel);
      data.writeInt(levelBase);
      data.writeInt(GameData.levelsCompleted);
      data.writeInt(GameData.progressGamesStarted);
      data.writeInt(playTimeMs);
      data.writeInt(bestTotal);
      data.writeByte(firstTime ? 1 : 0);
      data.writeInt(defaultDifficulty);
      data.writeInt(currentLevel);
      data.writeInt(continuesLeft);
      data.writeInt(savedScore);
      data.writeInt(savedLives);
      data.writeInt(savedLimitedScore);
      data.writeInt(savedSlot);
      data.writeByte(firstRun ? 1 : 0);
      data.writeInt(levelScore);
      data.writeInt(bestScore);

      for (int i = 0; i < achievements.length; i++)
      {
        data.writeByte(achieved[i]);
      }

      for (int i = 0; i < 5; i++)
      {
        data.writeByte(unlockedTiers[i] ? 1 : 0);
      }
    }
    catch (IOException io)
    {
    }

    // The record is written even if a write above failed, holding whatever had been buffered.
    ArcadeCanvas.writeRecord("g", bytes.toByteArray());

    if (!flushPending)
    {
      return;
    }
    flushPending = false;
  }

  private static void loadGame()
  {
    byte[] bytes;
    // With no record saved, every field keeps its default.
    if ((bytes = ArcadeCanvas.readRecord("g")) == null)
    {
      return;
    }

    try
    {
      ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
      DataInputStream data = new DataInputStream(bs);
      GameData.gamesPlayed = data.readInt();
      GameData.smallCombos = data.readInt();
      GameData.mediumCombos = data.readInt();
      GameData.largeCombos = data.readInt();
      GameData.hugeCombos = data.readInt();
      GameData.bonusesCollected = data.readInt();
      GameData.bombsUsed = data.readInt();
      GameData.perfectRounds = data.readInt();
      GameData.linesCleared = data.readInt();
      GameData.itemsCollected = data.readInt();
      GameData.specialsUsed = data.readInt();
      GameData.itemsMissed = data.readInt();
      maxRankReached = data.readInt();
      currentScore = data.readInt();
      rankUpCount = data.readInt();
      pendingLevel = data.readInt();
      levelBase = data.readInt();
      GameData.levelsCompleted = data.readInt();
      GameData.progressGamesStarted = data.readInt();
      playTimeMs = data.readInt();
      bestTotal = data.readInt();
      firstTime = data.readByte() == 1;
      defaultDifficulty = data.readInt();
      currentLevel = data.readInt();
      continuesLeft = data.readInt();
      savedScore = data.readInt();
      savedLives = data.readInt();
      savedLimitedScore = data.readInt();
      savedSlot = data.readInt();
      firstRun = data.readByte() == 1;
      levelScore = data.readInt();
      // lastScore starts equal to the saved level score.
      lastScore = levelScore;
      bestScore = data.readInt();

      for (int i = 0; i < achievements.length; i++)
      {
        achieved[i] = data.readByte();
      }

      for (int i = 0; i < 5; i++)
      {
        unlockedTiers[i] = data.readByte() == 1;
      }
    }
    catch (IOException io)
    {
    }
  }

  private static final void buildStatsScreen()
  {
    // Splits play time into hours, minutes and seconds. For example, 3725000 ms gives 1 h, 2 min
    // and 5 s.
    int seconds = playTimeMs / 1000;
    int minutes = seconds / 60;
    int hours = minutes / 60;
    minutes -= hours * 60;
    seconds -= (hours * 60 + minutes) * 60;

    screens[15].setItem(0, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(263), new String[]
      { "" + hours, "" + minutes, "" + seconds }), (Image[])null, -1);
    screens[15].setItem(1, 1, ArcadeCanvas.formatArgs(
        ArcadeCanvas.readString(262),
        new String[]
          { "" + GameData.gamesPlayed }),
        (Image[])null,
        -1);
    screens[15].setItem(2, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(264), new String[]
      { "" + (bestScore + 1) }), (Image[])null, -1);
    screens[15].setItem(3, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(265), new String[]
      { "" + bestTotal }), (Image[])null, -1);
    screens[15].setItem(4, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(266), new String[]
      { "" + 0 }), (Image[])null, -1);
    screens[15].setItem(5, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(275), new String[]
      { "" + 0 }), (Image[])null, -1);
    screens[15].setItem(6, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(276), new String[]
      { "" + 0 }), (Image[])null, -1);
    screens[15].setItem(7, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(272), new String[]
      { "" + GameData.itemsCollected }), (Image[])null, -1);
    screens[15].setItem(8, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(273), new String[]
      { "" + GameData.itemsMissed }), (Image[])null, -1);
    screens[15].setItem(9, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(274), new String[]
      { "" + GameData.levelsCompleted }), (Image[])null, -1);
    screens[15].setItem(10, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(268), new String[]
      { "" + GameData.smallCombos, "" + GameData.mediumCombos,
          "" + GameData.largeCombos, "" + GameData.hugeCombos }), (Image[])null, -1);
    screens[15].setItem(11, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(269), new String[]
      { "" + GameData.bonusesCollected }), (Image[])null, -1);
    screens[15].setItem(12, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(270), new String[]
      { "" + GameData.bombsUsed }), (Image[])null, -1);
    screens[15].setItem(13, 1, ArcadeCanvas.formatArgs(ArcadeCanvas
        .readString(271), new String[]
      { "" + GameData.perfectRounds }), (Image[])null, -1);
    screens[15].setItem(14, 1, ArcadeCanvas
        .formatArgs(ArcadeCanvas.readString(277), new String[]
          { "" + countAchievements() }), (Image[])null, -1);

    screens[15].lineSpacing = 150;

    screens[15].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
  }

  private static final void buildOptionsScreen(Form control)
  {
    // Slot 4 is the music toggle (request 106) and slot 7 the hints toggle (request 111). Choice 0
    // means off.
    control.setOption(4, ArcadeCanvas.readString(300),
        entryIcons[9], new String[]
          { ArcadeCanvas.readString(298), ArcadeCanvas.readString(297) }, null, 106);
    control.setOptionIndex(4,
        ArcadeCanvas.getMusicState() == 0 ? 0 : 1);

    control.setOption(7, ArcadeCanvas.readString(256), entryIcons[27],
        new String[]
          { ArcadeCanvas.readString(298), ArcadeCanvas.readString(297) }, null, 111);

    if (hintsOn)
    {
      control.setOptionIndex(7, 1);
      return;
    }

    control.setOptionIndex(7, 0);
  }

  private static final void buildCreditsScreen()
  {
    // Allocates the screen arrays the first time, so this must run before buildAllScreens. The
    // credits screen is rebuilt on every call for the current language.
    if (screens == null)
    {
      screens = new Form[36];
    }

    if (screenReturn == null)
    {
      screenReturn = new int[36];
    }

    screens[34] = new Form();
    screens[34].setup(1, 1, 3);
    screens[34].setItem(0, 1, ArcadeCanvas.readString(191), (Image[])null, -1);
    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    screens[34].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
  }

  private static final void startProgressMode(boolean gameEnd)
  {
    new StringBuffer().append("sm_currentLevel = ").append(currentLevel).toString();
    new StringBuffer().append("sm_numOfContinues = ").append(continuesLeft).toString();
    new StringBuffer().append("sm_firstTime = ").append(firstTime).toString();

    GameData.mode = 0;
    GameData.phase = 1;

    // Running out of lives uses one continue and refills lives to 5.
    if (savedLives == 0)
    {
      --continuesLeft;
      savedLives = 5;
    }
    // With continues left, a normal start offers continue or restart on screen 28. A start from
    // the hint prompt, or in low resolution, always begins a new progress game.
    if (continuesLeft > 0 && !gameEnd && !lowRes)
    {
      requestScreen(28);
      return;
    }

    currentLevel = 0;
    continuesLeft = 4;
    savedScore = 0;
    savedLives = 5;
    ++GameData.progressGamesStarted;
    setPendingState(GAME);
  }

  private static final void startNewGame(boolean flag)
  {
    // The first limited game always uses difficulty 1.
    if (firstRun)
    {
      GameData.firstPlay = false;
      firstRun = false;
      difficulty = 1;
    }

    // A new game clears the saved limited progress. Continuing keeps the score and lives restored
    // by handleRequest.
    if (flag)
    {
      savedLimitedScore = 0;
      savedSlot = 5;
      levelBase = 0;
      lastScore = 0;
      levelScore = 0;
    }

    // The difficulty is remembered for the continue choice (request 204). The flag also decides
    // whether skipping is allowed.
    defaultDifficulty = difficulty;
    updateDifficultyScore();
    GameData.skipEnabled = flag;
    GameData.skipRequested = false;
    GameData.mode = 1;
    GameData.phase = 1;
    setPendingState(GAME);
  }

  private static final void startTimedMode(boolean flag)
  {
    GameData.skipEnabled = flag;
    GameData.skipRequested = false;
    GameData.mode = 2;
    GameData.phase = 1;
    setPendingState(GAME);
    timeElapsed = 0;
  }

  private static final void startBonusMode(boolean reset)
  {
    GameData.skipEnabled = reset;
    GameData.skipRequested = false;
    GameData.mode = 3;
    GameData.phase = 1;
    setPendingState(GAME);
    // The counter starts at minus the target, so it reaches 0 once the target is met.
    bonusPoints = -getBonusTarget();
    // Ten random swaps among the first 17 entries of the renderer's bonus order. Math.abs keeps
    // each index between 0 and 16.
    for (int i = 0; i < 10; ++i)
    {
      int j = Math.abs(GameData.random.nextInt() % 17);
      int k = Math.abs(GameData.random.nextInt() % 17);
      int w = GameRenderer.bonusOrder[j];
      GameRenderer.bonusOrder[j] = GameRenderer.bonusOrder[k];
      GameRenderer.bonusOrder[k] = w;
    }
  }

  public static final int getBonusTarget()
  {
    int bonusTarget = -1;
    // Every listed difficulty gives a target of 5; any other difficulty gives -1.
    switch (difficulty)
    {
      case 1:
        bonusTarget = 5;
        break;
      case 2:
        bonusTarget = 5;
        break;
      case 3:
        bonusTarget = 5;
        break;
      case 4:
        bonusTarget = 5;
        break;
    }
    return bonusTarget;
  }

  private static final void restartRound()
  {
    // Tells the helper, resets the round, and restores what the mode carries between rounds.
    // Limited keeps saved lives and score, time trial clears its timer, and milestone resets its
    // counter.
    platformMenu.processState(7);
    GameData.setScreenSize(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    GameData.resetRound();

    if (gameMode == LIMITED_MODE)
    {
      GameData.lives = savedSlot;
      GameData.score = savedLimitedScore;
    }
    else if (gameMode == TIME_TRIAL_MODE)
    {
      timeElapsed = 0;
    }
    else if (gameMode == MILESTONE_MODE)
    {
      bonusPoints = -getBonusTarget();
    }

    setPendingState(GAME);
  }

  private static final void exitToTitle()
  {
    platformMenu.processState(5);
    if (flags[3] == 1)
    {
      goToFlow(MAIN, 2);
      return;
    }

    requestScreen(2);
  }

  private static boolean checkAchievement(int a)
  {
    // Already earned entries return false, so findAchievement reports only new ones.
    if (achieved[a] > 0)
    {
      return false;
    }

    int targetVal = achievements[a][1];
    boolean determinant = false;

    // During play the check counts the running round's score as well.
    int score = (state == GAME) ? levelScore + GameData.roundScore : levelScore;

    switch (achievements[a][0])
    {
      case 0:
        // Types 0 to 3 need limited mode at difficulties 1 to 4. Type 0 uses the score plus 1;
        // types 1 to 3 count only points above levelBase, the score at the last limited game over.
        determinant = (gameMode == LIMITED_MODE && difficulty == 1 && (score + 1) >= targetVal);
        break;
      case 1:
        determinant = (gameMode == LIMITED_MODE && difficulty == 2 && (score - levelBase) >= targetVal);
        break;
      case 2:
        determinant = (gameMode == LIMITED_MODE && difficulty == 3 && (score - levelBase) >= targetVal);
        break;
      case 3:
        determinant = (gameMode == LIMITED_MODE && difficulty == 4 && (score - levelBase) >= targetVal);
        break;
      case 4:
        determinant = (currentLevel >= targetVal);
        break;
      case 5:
        determinant = (gameMode == PROGRESS_MODE && GameData.score >= targetVal);
        break;
      case 6:
        determinant = (GameData.specialsUsed >= targetVal);
        break;
      case 7:
        determinant = (GameData.linesCleared >= targetVal);
        break;
      case 8:
        determinant = (GameData.bombsUsed >= targetVal);
        break;
      case 9:
        determinant = ((score + 1) >= targetVal);
        break;
      case 10:
        determinant = (GameData.perfectRounds >= targetVal);
        break;
      case 11:
        determinant = (gameMode == LIMITED_MODE && GameData.score >= targetVal);
        break;
      // Type 12 compares the rank reached by the player's total points. For example, a target of 6
      // needs 2000 points.
      case 12:
        determinant = rankForScore(GameData.getTotalPoints()) >= targetVal;
        break;
      case 13:
        determinant = GameData.mediumCombos >= targetVal;
        break;
      case 14:
        determinant = GameData.smallCombos >= targetVal;
        break;
      // Type 15 compares total play time in milliseconds.
      case 15:
        determinant = (playTimeMs >= targetVal);
        break;
      case 16:
        determinant = (GameData.bonusesCollected >= targetVal);
        break;
      case 17:
        determinant = (GameData.largeCombos >= targetVal);
        break;
      case 18:
        determinant = (GameData.hugeCombos >= targetVal);
        break;
      case 19:
        determinant = (GameData.progressGamesStarted >= targetVal);
        break;
    }

    if (determinant)
    {
      // Marked as earned but not yet shown, so nextAchievement picks it up for screen 29.
      achieved[a] = 1;
      new StringBuffer().append("Completed achievement ").append(a).append(" ")
          .append(ArcadeCanvas.readString(achievements[a][3])).toString();
    }

    return determinant;
  }

  public static final int findAchievement(int type)
  {
    // Checks every entry of the given type, or all entries for -1. Returns the index of the last
    // newly earned one, or -1 if none. For example, earning entries 3 and 7 in one call returns 7.
    int lastId = -1;
    for (int i = 0; i < achievements.length; i++)
    {
      if (achievements[i][0] == type || type == -1)
      {
        if (checkAchievement(i))
        {
          lastId = i;
        }
      }
    }
    return lastId;
  }

  /**
   * Returns achievements.length when no earned-but-unseen entry remains at or after from.
   */
  private static int nextAchievement(int from)
  {
    int i = from;

    for (; i < achievements.length; i++)
    {
      // Only state 1 counts; entries already shown (2) are skipped.
      if (achieved[i] == 1)
      {
        return i;
      }
    }

    return i;
  }

  private static int totalAchievementPoints()
  {
    int total = 0;
    for (int i = 0; i < achievements.length; ++i)
    {
      // Counts every earned entry, whether shown yet or not.
      if (achieved[i] > 0)
      {
        total += achievements[i][4];
      }
    }

    return total;
  }

  private static int countAchievements()
  {
    int count = 0;
    for (int i = 0; i < achievements.length; ++i)
    {
      if (achieved[i] > 0)
      {
        ++count;
      }
    }
    return count;
  }

  private static final void showAchievement(int index)
  {
    // The title is narrowed by four arrow widths to leave room for the arrows. The body line shows
    // the description followed by its points.
    screens[31].setTitle(ArcadeCanvas.readString(achievements[index][2]), null);
    screens[16].setItem(0, 1, ArcadeCanvas
        .readString(achievements[index][3])
        + " ("
        + achievements[index][4] + " " + ArcadeCanvas.readString(280) + ")", (Image[])null, -1);
    screens[31].layout(ArcadeCanvas.getScreenWidth() - 4 * leftArrow.getWidth(),
        ArcadeCanvas.getScreenHeight() / 4);
    screens[16].layout(ArcadeCanvas.getScreenWidth(),
        ArcadeCanvas.getScreenHeight() / 2);
  }

  private static final void showEncyclopediaEntry()
  {
    // The entry's picture comes from the renderer's item images at the same index. The layout is
    // narrowed by two arrow widths.
    screens[11].setItem(0, 1, ArcadeCanvas
        .readString(entryTextIds[entryIndex]), GameRenderer.itemImages[entryIndex], -1);
    screens[11].layout(
        ArcadeCanvas.getScreenWidth() - (rightArrow.getWidth() << 1),
        ArcadeCanvas.getScreenHeight());
  }

  private static final boolean unlockStageBadges()
  {
    // Lists on screen 32 only the tiers newly within reach, marks them unlocked and saves. For
    // example, reaching 100 points with none unlocked lists tiers 0, 1 and 2.
    int totalPoints = totalAchievementPoints();
    boolean valid = false;

    screens[32].setup(1, 5, 1);
    screens[32].setTitle(ArcadeCanvas.readString(283), null);
    int index = 0;
    for (int i = 0; i < 5; i++)
    {
      if (!unlockedTiers[i] && totalPoints >= unlockCosts[i])
      {
        screens[32].setItem(index++, 1, ArcadeCanvas
            .readString(unlockTextIds[i]),
            (Image[])null, -1);
        valid = true;
        unlockedTiers[i] = true;
      }
    }

    screens[32].setActionKey(1, 0);
    screens[32].layout(ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());

    if (valid)
    {
      saveGame();
    }

    return valid;
  }

  private static final void refreshMenuOptions()
  {
    // Each item gets flag 0 when its tier is unlocked and 1 otherwise. Tiers 0, 1 and 3 go to
    // difficulty items 2 to 4; tiers 2 and 4 go to the time-trial and milestone items of the title
    // screen.
    screens[20].setItemFlag(2, unlockedTiers[0] ? 0 : 1);
    screens[20].setItemFlag(3, unlockedTiers[1] ? 0 : 1);
    screens[20].setItemFlag(4, unlockedTiers[3] ? 0 : 1);

    screens[2].setItemFlag(3, unlockedTiers[2] ? 0 : 1);
    screens[2].setItemFlag(4, unlockedTiers[4] ? 0 : 1);
  }

  private static void paintIntro(Graphics g)
  {
    int w = ArcadeCanvas.getScreenWidth(),
    h = ArcadeCanvas.getScreenHeight();
    // During the first second a white background shows and whiteSlice grows from 0 to 256. Bands
    // slide in as ghostX shrinks from half the width to 0 over 500 ms. For example, at 250 ms with
    // a width of 176, ghostX and the band width are both 44.
    int whiteSlice = Math.min(256, animTime * 256 / 1000);
    if (whiteSlice < 256)
    {
      g.setColor(0xffffff);
      g.fillRect(0, 0, w, h);
    }
    int grayW = w * whiteSlice >> 8;
    int ghostX = Math.max(0, (w >> 1) - animTime * (w >> 1) / 500);
    int bottomGap;
    for (int i = 0; i < bandHeights.length; i++)
    {
      g.setColor(bandColors[i]);
      if (i == bandHeights.length - 1)
      {
        bottomGap = h - bandY[i];
      }
      else
      {
        bottomGap = bandY[i + 1] - bandY[i];
      }
      // Even bands enter from the right and odd bands from the left. Until 1000 ms, each has a
      // pointed tip drawn as stacked one-pixel rows that get shorter away from the middle.
      if ((i & 1) == 0)
      {
        g.fillRect((ghostX + w) - grayW, bandY[i], grayW, bottomGap);
        if (animTime < 1000)
        {
          int d = bottomGap * 3 / 2;
          for (int x = 0; x < d; x++)
          {
            int y1 = bandY[i] + (d >> 1) + x;
            int y2 = bandY[i] + (d >> 1) - x;
            g.fillRect((ghostX + w) - grayW - (d - x), y1, d - x, 1);
            g.fillRect((ghostX + w) - grayW - (d - x), y2, d - x, 1);
          }
        }
      }
      else
      {
        g.fillRect(-ghostX, bandY[i], grayW, bottomGap);
        if (animTime < 1000)
        {
          int d = bottomGap * 3 / 2;
          for (int x = 0; x < d; x++)
          {
            int y1 = bandY[i] + (d >> 1) + x;
            int y2 = bandY[i] + (d >> 1) - x;
            g.fillRect(-ghostX + grayW, y1, d - x, 1);
            g.fillRect(-ghostX + grayW, y2, d - x, 1);
          }
        }
      }
    }
    int logoX = (w >> 1) - 12;
    int shakeY = 0;
    // Wobble amplitude of the brick grid, falling to 0 at 7000 ms. For example, at 1500 ms it is
    // 13.
    int dissolve = Math.max((7000 - animTime) * 24 / 10000, 0);
    // From 1500 ms until the end of phase 1, each of the five shapes is drawn as three triangles
    // around its 16.16 position, sized by its scale and size.
    if ((phase == 0 || phase == 1) && animTime >= 1500)
    {
      for (int i = 0; i < 5; i++)
      {
        int xPos = objX[i] >> 16;
        int yPos = objY[i] >> 16;
        int dx = ((GameData.sin(objAngle[i]) * objScale[i]) >> 16);
        int dy = ((-GameData.sin(objAngle[i] + 64) * objScale[i]) >> 16);
        int dx2 = xPos - ((GameData.sin(objAngle[i] + 64) * objSize[i]) >> 16);
        int dy2 = yPos - ((GameData.sin(objAngle[i]) * objSize[i]) >> 16);
        fillGradientTriangle(g, xPos + dx, yPos + dy, xPos - dx, yPos - dy, dx2
            + dx, dy2 + dy, 1);
        fillGradientTriangle(g, xPos - dx, yPos - dy, dx2 - dx, dy2 - dy, dx2
            + dx, dy2 + dy, 1);
        fillGradientTriangle(g, xPos + (dx * 3 / 2), yPos + (dy * 3 / 2), xPos
            - (dx * 3 / 2), yPos - (dy * 3 / 2), xPos - (dy * 3 / 2), yPos
            + (dx * 3 / 2), 1);
      }
    }

    // While the countdown runs, the grid shakes by a random offset. The offset shrinks within each
    // second; for example, 200 ms into a second it is scaled by 300 / 1000.
    if (phase == 1 || phase == 2 && animTime < 11000)
    {
      int flowX = 500 - ((animTime - 7000) % 1000);
      if (flowX < 0)
      {
        flowX = 0;
      }
      shakeY = GameData.nextRandom() % 32 * flowX / 1000;
    }

    int particlesIndex = 0;

    if (phase != 3 && animTime >= 1500)
    {
      // A 4-row by 9-column grid of bricks flies in from the sides; outer columns arrive later.
      // For example, column -4 is still 2816 px to the left at 3000 ms on a 176-wide screen, and
      // column 0 lands at 3000 ms.
      for (int y = -2; y < 2; y++)
      {
        for (int x = -4; x < 5; x++)
        {
          int xx = logoX + (x * 26);
          int yy = (h >> 1) + (y * 32);
          int offset = Math.max(0, 1500 + Math.abs(x * 400)
              - (animTime >> 1));
          int spread = Math.max(0, offset * offset * w / 160000);
          if (x < 0)
          {
            spread = -spread;
          }
          xx += spread;
          yy += shakeY;
          // In phase 2 each brick is offset by one particle in 16.16 fixed point, so the grid
          // scatters as the particles fall.
          if (phase == 2)
          {
            xx = (xx << 16) + particleX[particlesIndex];
            yy = (yy << 16) + particleY[particlesIndex];
            xx >>= 16;
            yy >>= 16;
            particlesIndex++;
          }
          else
          {
            xx += GameData.sin((animTime >> 2) + (x << 4) + (y << 4)) * dissolve >> 16;
            yy += GameData.sin((animTime >> 2) + (x << 4) + (y << 4) + 64) * dissolve >> 16;
          }
          // Columns beyond the middle three draw two stacked bricks of the second kind.
          if (Math.abs(x) > 1)
          {
            GameRenderer.brickSprites[1].draw(g, xx, yy);
            GameRenderer.brickSprites[1].draw(g, xx, yy + 17);
          }
          else
          {
            GameRenderer.brickSprites[0].draw(g, xx, yy);
          }
        }
      }
    }
    if (phase == 2)
    {
      centerSprite.draw(g, w >> 1, h >> 1);
    }
    // During phase 1 a countdown of 3, 2, 1 is drawn, one digit per second from 7000 ms, each
    // growing over its second.
    if (phase == 1)
    {
      int dim = 3 - (animTime - 7000) / 1000;
      int grow = 256 + animTime % 1000 * 256 * 2 / 1000;
      g.setColor(0xffffff);
      GameRenderer.bigDigits.prepare(dim);
      GameRenderer.drawNumber(g, GameRenderer.bigDigits, w >> 1, h >> 1, dim, grow, false, true);
    }
  }

  private static final int bandShade(int yPos)
  {
    // Finds the last band whose top is at or above yPos, taking band 0 for positions above the
    // first band. The band colour is then brightened on each channel by shadeAmount plus a sine
    // wave of the same size, capped at 255.
    int band = 0;
    while (band < bandY.length && yPos >= bandY[band])
    {
      ++band;
    }
    if (--band < 0)
    {
      band = 0;
    }
    int color = bandColors[band];
    int red = color >> 16;
    int green = (color & 0xff00) >> 8;
    int blue = color & 0xff;
    red += ((GameData.sin(yPos + (animTime >> 3)) * shadeAmount) >> 16) + shadeAmount;
    green += ((GameData.sin(yPos + (animTime >> 3)) * shadeAmount) >> 16) + shadeAmount;
    blue += ((GameData.sin(yPos + (animTime >> 3)) * shadeAmount) >> 16) + shadeAmount;
    return Math.min(255, red) << 16
        | Math.min(255, green) << 8 | Math.min(255, blue);
  }

  private static void fillGradientTriangle(Graphics g, int px1, int py1, int px2,
      int py2, int px3, int py3, int step)
  {
    int tmp;
    // Three compare-and-swap steps sort the vertices by y, so that py1 <= py2 <= py3.
    if (py1 > py3)
    {
      tmp = py1;
      py1 = py3;
      py3 = tmp;
      tmp = px1;
      px1 = px3;
      px3 = tmp;
    }
    if (py1 > py2)
    {
      tmp = py2;
      py2 = py1;
      py1 = tmp;
      tmp = px2;
      px2 = px1;
      px1 = tmp;
    }
    if (py2 > py3)
    {
      tmp = py2;
      py2 = py3;
      py3 = tmp;
      tmp = px2;
      px2 = px3;
      px3 = tmp;
    }
    // Edges are traced in 16.16 fixed point. The long edge runs from vertex 1 to 3; the short
    // edges run from 1 to 2 and from 2 to 3. Math.max with 1 avoids a divide by zero on flat
    // edges.
    int leftX = px1 << 16;
    int rightX = px2 << 16;
    int rx3 = px3 << 16;
    int leftXStep = (rx3 - leftX) * step / Math.max(py3 - py1, 1);
    int rightXStep = (rightX - leftX) * step / Math.max(py2 - py1, 1);
    int rightX3Step = (rx3 - rightX) * step / Math.max(py3 - py2, 1);
    int left = leftX;
    int right = leftX;
    int py = py1;
    // The slope order tells which edge is on the left in the top half. Each row is filled in the
    // band colour for its y.
    if (leftXStep <= rightXStep)
    {
      for (; py < py2; py += step)
      {
        g.setColor(bandShade(py));
        g.fillRect(left >> 16, py, (right >> 16) - (left >> 16), step);
        left += leftXStep;
        right += rightXStep;
      }
    }
    else
    {
      for (; py < py2; py += step)
      {
        g.setColor(bandShade(py));
        g.fillRect(right >> 16, py, (left >> 16) - (right >> 16), step);
        left += leftXStep;
        right += rightXStep;
      }
    }
    // The bottom half restarts the short edge at vertex 2 and keeps the long edge where it was.
    right = rightX;
    if (rightX >= left)
    {
      for (; py < py3; py += step)
      {
        g.setColor(bandShade(py));
        g.fillRect(left >> 16, py, (right >> 16) - (left >> 16), step);
        left += leftXStep;
        right += rightX3Step;
      }
    }
    else
    {
      for (; py < py3; py += step)
      {
        g.setColor(bandShade(py));
        g.fillRect(right >> 16, py, (left >> 16) - (right >> 16), step);
        left += leftXStep;
        right += rightX3Step;
      }
    }
  }

  private static final void updateIntro(int dt)
  {
    animTime += dt;
    // Timeline: phase 0 until 7000 ms, with shading ramping to 64 between 1500 and 3500 ms. Phase
    // 1 until 10000 ms, with the countdown as shading fades to 0. Phase 2 until 16000 ms with the
    // centre sprite, then phase 3.
    switch (phase)
    {
      case 0:
        if (animTime >= 7000)
        {
          phase = 1;
        }
        if (animTime >= 1500)
        {
          shadeAmount = Math.min(64, ((animTime - 1500) * 64) / 2000);
        }
        else
        {
          shadeAmount = 0;
        }
        break;
      case 1:
        shadeAmount = 64 - ((animTime - 7000) * 64) / 3000;
        if (animTime >= 10000)
        {
          phase = 2;
        }
        break;
      case 2:
        centerSprite.update(dt);
        if (animTime >= 16000)
        {
          phase = 3;
        }
        break;
    }
    if (phase == 0 || phase == 1)
    {
      // Shapes move along their angle at a speed scaled from a 176x208 layout. The x step uses
      // sin(angle + 64) and the y step sin(angle), so 64 units act as a quarter turn. The last two
      // shapes move twice as fast.
      for (int i = 0; i < 5; i++)
      {
        objTimer[i] -= dt << 1;
        objX[i] += (GameData.sin(objAngle[i] + 64) * dt * (1 + i * 2 / 5) >> 3)
            * ArcadeCanvas.getScreenWidth()
            / 176;
        objY[i] += (GameData.sin(objAngle[i]) * dt * (1 + i * 2 / 5) >> 3)
            * ArcadeCanvas.getScreenHeight()
            / 208;
        // Timers fall by 2 per millisecond. On respawn, even shapes start half a screen off the
        // left edge heading right, and odd shapes off the right edge heading the other way, at
        // random heights. On a 208-high screen the scale is 10 to 19 and the size 41 to 122.
        if (objTimer[i] < 0)
        {
          objTimer[i] = 4000 + Math.abs(GameData.nextRandom() % 4000);
          if ((i & 1) == 0)
          {
            objX[i] = -(ArcadeCanvas.getScreenWidth() / 2) << 16;
            objAngle[i] = GameData.nextRandom() % 24;
          }
          else
          {
            objX[i] = ArcadeCanvas.getScreenWidth() * 3 / 2 << 16;
            objAngle[i] = 128 + GameData.nextRandom() % 24;
          }
          objY[i] = (ArcadeCanvas.getScreenHeight() << 15)
              + GameData.nextRandom() % (ArcadeCanvas.getScreenHeight() << 14);
          int iMax1 = ArcadeCanvas.getScreenHeight() / 20;
          int iMax2 = iMax1 * 2;
          int iMax3 = ArcadeCanvas.getScreenHeight() / 5;
          int iMax4 = iMax3 * 3;
          objScale[i] = iMax1 + Math.abs(GameData.nextRandom() % (iMax2 - iMax1));
          objSize[i] = iMax3 + Math.abs(GameData.nextRandom() % (iMax4 - iMax3));
        }
      }
    }
    else if (phase == 2)
    {
      // Particles move by their velocity times the elapsed milliseconds. Gravity adds 13 per
      // millisecond to the vertical speed.
      for (int i = 0; i < particleX.length; i++)
      {
        particleX[i] += particleVX[i] * dt;
        particleY[i] += particleVY[i] * dt;
        particleVY[i] += 13 * dt;
      }
    }
    // A key or the 17000 ms mark ends the intro and opens the title screen.
    if (keyMask != 0 || animTime >= 17000)
    {
      ArcadeCanvas.stopMusicPlayer();
      setPendingState(MAIN);
      requestScreen(2);
    }
  }

  private static final void initIntro()
  {
    centerSprite = new AnimatedSprite(AnimatedSprite.load(new int[] { 393219 }),
        false);
    // Band tops are accumulated from the percentage heights. For example, on a 208-high screen
    // they are 0, 33, 103, 130, 132 and 181.
    bandY = new int[bandHeights.length];
    int lastY = 0;
    for (int i = 0; i < bandHeights.length; i++)
    {
      bandY[i] = lastY;
      lastY += ArcadeCanvas.getScreenHeight() * bandHeights[i] / 100;
    }
    particleX = new int[54];
    particleY = new int[54];
    particleVX = new int[54];
    particleVY = new int[54];
    // Particles start at the origin with random velocities scaled to the screen size from a
    // 176x208 layout.
    for (int i = 0; i < 27; i++)
    {
      particleY[i] = particleX[i] = 0;
      particleVX[i] = GameData.nextRandom() % 6553 * ArcadeCanvas.getScreenWidth() / 176;
      particleVY[i] = GameData.nextRandom() % 6553 * ArcadeCanvas.getScreenHeight() / 208;
    }
  }
}
