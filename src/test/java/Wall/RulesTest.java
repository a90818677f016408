/*
 * Checks Wall's game rules by calling GameData, WallGenerator and GameRenderer directly, with the
 * emulator started once for the class. Most tests build a wall with newWall, reach GameData
 * methods by name through the call helpers, and read or build blocks with GameData's pack and
 * unpack accessors. breakable and firstBreakable scan the first layer's block slots and skip empty
 * codes and state 2, the fixed block. All tests share static game state, so several compare
 * counters against values read first, and tests that swap shared values restore them in finally.
 */
package Wall;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.Emulator;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: record "g", block codes, hits, lines, combos, items, lives, the end
 * of a wall in each mode, the skip, the board's path checks and sine, and the renderer's rank bar
 * and zoomed numbers. Wall is not entered; its classes run beside the shell's menus.
 */
public class RulesTest
{
    /**
     * Runs once before every test of the class and fills GameRenderer.bonusOrder with the 17
     * values 5 through 21, so drawing has an order to use without Wall being entered.
     */
    @BeforeClass
    public static void startDevice() throws Exception
    {
        Emulator.start();
        GameRenderer.bonusOrder = new int[17];
        for (int i = 0; i < 17; i++)
            GameRenderer.bonusOrder[i] = 5 + i;
    }

    /** A fresh wall of the given mode, built as the first frame of play builds it. */
    static void newWall(int mode) throws Exception
    {
        // Clears the game data first, so nothing left by an earlier test reaches the new wall.
        GameData.init();
        // Difficulty is pinned to 1 so the generated wall does not depend on what another test
        // set.
        GameScreen.difficulty = 1;
        // Mode is set before resetRound and the zero-time update, so both see the mode under test.
        GameData.mode = mode;
        GameData.resetRound();
        GameData.phase = 1;
        // Phase 1 with an elapsed time of 0 lets update build the wall without moving anything
        // yet.
        GameData.update(0);
    }

    /**
     * Invokes the named GameData method that takes one int, through Emulator.call, for methods the
     * test does not call directly.
     */
    static void call(String name, int arg) throws Exception
    {
        Emulator.call(GameData.class, name, new Class[] { int.class }, new Object[] { new Integer(arg) });
    }

    /**
     * Same as above for a named GameData method with no parameters.
     */
    static void call(String name) throws Exception
    {
        Emulator.call(GameData.class, name, new Class[0], new Object[0]);
    }

    /**
     * Counts the used slots of layer 0, from 0 up to layerInfo[0][1], whose code is nonzero and
     * whose state is not 2; state 2 is the block that hitBlock never breaks in
     * aBlockTakesAsManyHits.
     */
    static int breakable() throws Exception
    {
        int count = 0;
        for (int i = 0; i < GameData.layerInfo[0][1]; i++)
            if (GameData.blockData[i] != 0 && GameData.stateOf(GameData.blockData[i]) != 2)
                count++;
        return count;
    }

    /**
     * Returns the first slot that breakable would count, or -1 when there is none; callers test
     * breakable() first, so -1 never reaches breakBlock.
     */
    static int firstBreakable() throws Exception
    {
        for (int i = 0; i < GameData.layerInfo[0][1]; i++)
            if (GameData.blockData[i] != 0 && GameData.stateOf(GameData.blockData[i]) != 2)
                return i;
        return -1;
    }

    @Test
    public void recordGKeepsEveryFieldThroughSaveAndLoad() throws Exception
    {
        // Slot 0 holds a counter read between reset and load, slot 1 the raw record bytes, both
        // handed from the UI thread to the asserts below.
        final Object[] loaded = new Object[3];
        Emulator.onUi(new Runnable() { public void run() {
            try {
                // Each counter gets a different value, 1 to 14 in the order checked below, so two
                // fields swapped in the record would fail the loop at the end.
                GameData.gamesPlayed = 1; GameData.smallCombos = 2; GameData.mediumCombos = 3;
                GameData.largeCombos = 4; GameData.hugeCombos = 5; GameData.bonusesCollected = 6;
                GameData.bombsUsed = 7; GameData.perfectRounds = 8; GameData.linesCleared = 9;
                GameData.itemsCollected = 10; GameData.specialsUsed = 11; GameData.itemsMissed = 12;
                GameData.levelsCompleted = 13; GameData.progressGamesStarted = 14;
                Emulator.set(GameScreen.class, "maxRankReached", new Integer(3));
                Emulator.set(GameScreen.class, "continuesLeft", new Integer(2));
                Emulator.set(GameScreen.class, "firstTime", Boolean.FALSE);
                GameScreen.currentLevel = 17; GameScreen.levelScore = 45; GameScreen.bestTotal = 99999;
                GameScreen.savedLimitedScore = 1234; GameScreen.savedSlot = 3; GameScreen.defaultDifficulty = 2;
                ((int[])Emulator.get(GameScreen.class, "achieved"))[49] = 2;
                ((boolean[])Emulator.get(GameScreen.class, "unlockedTiers"))[4] = true;
                // A test may enable writes, which the trial keeps blocked during play.
                ArcadeCanvas.setWritesEnabled(true);
                // The order is save, reset, load: the reset proves the values are not simply left
                // in memory, and the load must bring them back from record "g".
                Emulator.call(GameScreen.class, "saveGame", new Class[0], new Object[0]);
                Emulator.call(GameScreen.class, "resetGameState", new Class[0], new Object[0]);
                loaded[0] = new Integer(GameData.linesCleared);
                Emulator.call(GameScreen.class, "loadGame", new Class[0], new Object[0]);
                // Read after loading, so the length check sees the record exactly as saveGame
                // wrote it.
                loaded[1] = ArcadeCanvas.readRecord("g");
                // Null is written over record "g" and writes are blocked again before leaving the
                // UI thread.
                ArcadeCanvas.writeRecord("g", null);
                ArcadeCanvas.setWritesEnabled(false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } });
        assertEquals("the reset cleared the counters", 0, ((Integer)loaded[0]).intValue());
        // 21 ints give 84 bytes, a byte makes 85, 7 ints 113, a byte 114, 2 ints 122, and 50 + 5
        // bytes 177.
        assertEquals("12 + 9 ints, a byte, 7 ints, a byte, 2 ints, 50 + 5 bytes", 177, ((byte[])loaded[1]).length);
        int[] counters = { GameData.gamesPlayed, GameData.smallCombos, GameData.mediumCombos, GameData.largeCombos,
            GameData.hugeCombos, GameData.bonusesCollected, GameData.bombsUsed, GameData.perfectRounds,
            GameData.linesCleared, GameData.itemsCollected, GameData.specialsUsed, GameData.itemsMissed,
            GameData.levelsCompleted, GameData.progressGamesStarted };
        for (int i = 0; i < counters.length; i++)
            assertEquals(i + 1, counters[i]);
        assertEquals(3, Emulator.getInt(GameScreen.class, "maxRankReached"));
        assertEquals(2, Emulator.getInt(GameScreen.class, "continuesLeft"));
        assertFalse(((Boolean)Emulator.get(GameScreen.class, "firstTime")).booleanValue());
        assertEquals(17, GameScreen.currentLevel);
        assertEquals(45, GameScreen.levelScore);
        // lastScore is never set above; it must come back equal to the loaded level score.
        assertEquals(45, GameScreen.lastScore);
        assertEquals(99999, GameScreen.bestTotal);
        assertEquals(1234, GameScreen.savedLimitedScore);
        assertEquals(3, GameScreen.savedSlot);
        assertEquals(2, GameScreen.defaultDifficulty);
        assertEquals(2, ((int[])Emulator.get(GameScreen.class, "achieved"))[49]);
        assertTrue(((boolean[])Emulator.get(GameScreen.class, "unlockedTiers"))[4]);
    }

    @Test
    public void everyTemplateCodeDecodesToABlockInsideItsCellWithHitsByItsStrength() throws Exception
    {
        String[] names = { "template2x4", "template4x2", "template4x4", "template6x6", "template6x2", "template4x6", "template4x8" };
        int[][] sizes = { { 2, 4 }, { 4, 2 }, { 4, 4 }, { 6, 6 }, { 6, 2 }, { 4, 6 }, { 4, 8 } };
        int codes = 0;
        for (int t = 0; t < names.length; t++) {
            int[] list = (int[])Emulator.get(WallGenerator.class, names[t]);
            // Each template list starts with its entry count in list[0]; an entry at index e holds
            // its code count in list[e], the index of the next entry in list[e + 2], and its codes
            // from list[e + 3] on.
            int entry = 1;
            for (int n = 0; n < list[0]; n++, entry = list[entry + 2]) {
                for (int h = 0; h < list[entry]; h++, codes++) {
                    int code = list[entry + 3 + h];
                    int type = GameData.typeOf(code), state = GameData.stateOf(code), variant = GameData.variantOf(code);
                    assertTrue(type >= 1 && type <= 3 && state >= 3 && state <= 5);
                    assertTrue(state == 3 ? variant <= 2 : variant == state - 1);
                    // Bits 10 to 14 follow the state: 0 for state 3, 1 for state 4, 3 for state 5.
                    assertEquals(state == 3 ? 0 : state == 4 ? 1 : 3, code >> 10 & 31);
                    // A type 1 block is one cell wide and the others two; only type 3 is two cells
                    // tall, so the block must fit inside the template's width and height.
                    assertTrue(GameData.xOf(code) + (type == 1 ? 1 : 2) <= sizes[t][0]);
                    assertTrue(GameData.yOf(code) + (type == 3 ? 2 : 1) <= sizes[t][1]);
                    assertEquals(code, GameData.packBlock(type, state, variant, 0, code >> 10 & 31, GameData.xOf(code), GameData.yOf(code)));
                }
            }
        }
        assertEquals("all 659 template codes", 659, codes);
        // Values beyond the templates' range (state 6, variant 7, x 18) check that the with
        // setters compose to the same code as packBlock.
        int code = GameData.withY(GameData.withX(GameData.withVariant(GameData.withState(GameData.withType(0, 3), 6), 7), 18), 10);
        assertEquals(GameData.packBlock(3, 6, 7, 0, 0, 18, 10), code);
    }

    @Test
    public void aBlockTakesAsManyHitsAsItsStrengthAndAFixedBlockNone() throws Exception
    {
        newWall(1);
        // Only the first two slots count as the layer's blocks, so the generated wall plays no
        // part.
        GameData.layerInfo[0][1] = 2;
        GameData.blockData[0] = GameData.packBlock(1, 5, 4, 0, 3, 4, 5);
        GameData.blockData[1] = GameData.packBlock(2, 2, 5, 0, 0, 8, 5);
        // Hits and tile lookups act on the selected layer, so layer 0 is selected after its blocks
        // are replaced.
        GameData.selectLayer(0);
        for (int i = 0; i < 3; i++) {
            call("hitBlock", 0);
            assertTrue("a steel block stands three hits", GameData.blockData[0] != 0);
        }
        // Bits 15 to 19 count the hits taken: after three hits they read 3 while the block still
        // stands.
        assertEquals("each hit shows", 3, GameData.blockData[0] >> 15 & 31);
        call("hitBlock", 1);
        call("hitBlock", 1);
        assertTrue("a fixed block never breaks", GameData.blockData[1] != 0);
        call("hitBlock", 0);
        assertEquals(0, GameData.blockData[0]);
        // Breaking the block also clears the tile at its cell (4, 5).
        assertEquals(0, GameData.tileAt(GameData.tileIndex(4, 5)));
        assertTrue("the wall is clear: the fixed block does not count", GameData.levelComplete);
        assertEquals(6 + 40, GameData.score);
    }

    @Test
    public void aClearedWallEndsALimitedRoundGoesOnInMilestoneAndEndsATimeTrialAfterThree() throws Exception
    {
        // Modes 1, 3 and 2 are checked in turn: a limited round, milestone and time trial.
        int[] modes = { 1, 3, 2 };
        for (int m = 0; m < modes.length; m++) {
            newWall(modes[m]);
            int perfect = GameData.perfectRounds;
            int lines = GameData.linesCleared;
            // A bit mask of rows holding blocks; its bit count is how many lines a full clear must
            // record.
            int rows = Emulator.getInt(GameData.class, "rowsWithBlocks");
            // With the round counter at 2, clearing this wall in time trial counts as the third
            // wall and ends the game.
            if (modes[m] == 2)
                GameData.roundScore = 2;
            // Breaks the first breakable block until none is left or the mode ends the wall or the
            // game.
            while (breakable() > 0 && !GameData.levelComplete && !GameData.gameOver)
                call("breakBlock", firstBreakable());
            assertEquals("every row once a line", Integer.bitCount(rows), GameData.linesCleared - lines);
            assertEquals(perfect + 1, GameData.perfectRounds);
            if (modes[m] == 1) {
                assertTrue(GameData.levelComplete && GameData.phase == 1 && GameData.roundScore == 1);
            } else if (modes[m] == 3) {
                assertTrue("the next wall comes in", GameData.levelComplete && GameData.phase == 3 && breakable() > 0);
            } else {
                assertTrue(GameData.gameOver && !GameData.levelComplete);
            }
        }
    }

    @Test
    public void lostBallsCostLivesUntilTheGameIsOverButOnlyTimeInATimeTrial() throws Exception
    {
        newWall(1);
        int played = GameData.gamesPlayed;
        // Lives start at 5, so the first loss leaves 4 and the fifth leaves 0 with the game over;
        // each update of 1000 lets the lost-ball pause pass.
        for (int lives = 4; lives >= 0; lives--) {
            call("loseBall");
            assertEquals(lives, GameData.lives);
            assertEquals(lives == 0, GameData.gameOver);
            GameData.update(1000);
        }
        assertEquals(played + 1, GameData.gamesPlayed);
        newWall(2);
        call("loseBall");
        assertEquals(5, GameData.lives);
        // In time trial a lost ball keeps lives at 5 and costs time: after 1000 ms phase 2 still
        // holds, and after 1000 + 50 + 2000 = 3050 ms play is back in phase 1 with the ball held.
        GameData.update(1000);
        assertEquals("three seconds lost", 2, GameData.phase);
        GameData.update(50);
        GameData.update(2000);
        assertTrue(GameData.phase == 1 && GameData.ballHeld);
    }

    @Test
    public void combosCountBySizeAndItemsFeedTheirCounters() throws Exception
    {
        newWall(3);
        // The bonus target starts at -5 and collecting item 7 moves it one step, to -4.
        GameScreen.bonusPoints = -5;
        int[] combos = { GameData.smallCombos, GameData.mediumCombos, GameData.largeCombos, GameData.hugeCombos };
        // Sizes 3, 6, 10 and 15 each raise one combo counter by one, and a combo of 2 raises none.
        int[] sizes = { 3, 6, 10, 15, 2 };
        for (int i = 0; i < sizes.length; i++) {
            Emulator.set(GameData.class, "combo", new Integer(sizes[i]));
            call("endCombo");
        }
        assertEquals(combos[0] + 1, GameData.smallCombos);
        assertEquals(combos[1] + 1, GameData.mediumCombos);
        assertEquals(combos[2] + 1, GameData.largeCombos);
        assertEquals(combos[3] + 1, GameData.hugeCombos);

        int score = GameData.score;
        int bonuses = GameData.bonusesCollected, items = GameData.itemsCollected, specials = GameData.specialsUsed;
        call("collect", 7);
        assertEquals(score + 150, GameData.score);
        assertEquals(-4, GameScreen.bonusPoints);
        assertTrue(GameData.discovered[7]);
        call("collect", 12);
        assertEquals(6, GameData.lives);
        call("collect", 20);
        GameData.update(20);
        // Paddle width is kept shifted left 16 bits, so a wide paddle is five cells: 5 * cellWidth
        // << 16.
        assertEquals("a wide paddle", 5 * GameData.cellWidth << 16, GameData.paddleWidth);
        call("collect", 14);
        assertEquals(1, GameData.bombs);
        assertEquals(bonuses + 1, GameData.bonusesCollected);
        assertEquals(items + 4, GameData.itemsCollected);
        assertEquals(specials + 1, GameData.specialsUsed);

        // The bomb, key 8 with the ball in flight, breaks what lies around the ball.
        int index = firstBreakable();
        int code = GameData.blockData[index];
        GameData.ballHeld = false;
        // The shift applies after the addition, placing the ball 6 pixels into the cell one row
        // below the block, in the same shifted units.
        GameData.ballX = GameData.xOf(code) * GameData.cellWidth + 6 << 16;
        GameData.ballY = (GameData.yOf(code) + 1) * GameData.cellHeight + 6 << 16;
        int used = GameData.bombsUsed;
        GameData.handleKey(0, '8');
        assertEquals(0, GameData.blockData[index]);
        assertEquals(used + 1, GameData.bombsUsed);
        assertEquals(0, GameData.bombs);

        int missed = GameData.itemsMissed;
        // Emptying every item slot makes dropItem's item the only one falling.
        java.util.Arrays.fill(GameData.itemKind, 0);
        call("dropItem", GameData.packBlock(1, 3, 0, 0, 0, 0, 10));
        GameData.ballHeld = true;
        // With the ball held, 100 updates of 50 ms give 5 s for the item to fall past the paddle
        // without the ball acting on it.
        for (int i = 0; i < 100; i++)
            GameData.update(50);
        assertEquals("an item that falls past the paddle is missed", missed + 1, GameData.itemsMissed);
    }

    @Test
    public void theSkipSwapsTheWallOnceAndNeverInProgress() throws Exception
    {
        newWall(1);
        int[] before = (int[])GameData.blockData.clone();
        GameData.skipEnabled = true;
        GameData.skipRequested = true;
        GameData.update(20);
        // Phase 4 is the swap; the flag is cleared so a second skip needs it enabled again.
        assertEquals(4, GameData.phase);
        assertFalse(GameData.skipEnabled);
        assertFalse("a new wall", java.util.Arrays.equals(before, GameData.blockData));
        GameData.update(1000);
        assertEquals(1, GameData.phase);

        // Progress builds its wall from levelBudgets, so 61 budgets of 30000 are given before
        // newWall(0).
        int[] budgets = new int[61];
        java.util.Arrays.fill(budgets, 30000);
        Emulator.set(GameData.class, "levelBudgets", budgets);
        newWall(0);
        GameData.skipEnabled = true;
        GameData.skipRequested = true;
        GameData.update(20);
        // In Progress the request is ignored and play stays in phase 1.
        assertEquals(1, GameData.phase);
    }

    @Test
    public void pathChecksSeeTheSelectedLayersBlocksAndTheSineTakes256StepsATurn() throws Exception
    {
        GameData.init();
        GameData.layerInfo[0][1] = 1;
        // A type 3 block covers 2 x 2 cells with its top left at (4, 5).
        GameData.blockData[0] = GameData.packBlock(3, 3, 0, 0, 0, 4, 5);
        GameData.selectLayer(0);
        int[] hit = new int[2];
        // The horizontal path at y 66 meets the block and reports its cell (4, 5) in hit; the path
        // at y 90 passes clear.
        assertTrue(GameData.isPathBlocked(hit, 0, 66, 100, 66, false));
        assertEquals(4, hit[0]);
        assertEquals(5, hit[1]);
        assertFalse(GameData.isPathBlocked(null, 0, 90, 100, 90, false));
        assertTrue("the 2x2 block covers row 6", GameData.tileAt(GameData.tileIndex(5, 6)) != 0);
        assertEquals(0, GameData.tileAt(GameData.tileIndex(20, 6)));

        // A turn is 256 steps and 65536 stands for 1, so a quarter turn, 64, gives 65536.
        assertEquals(0, GameData.sin(0));
        assertEquals(65536, GameData.sin(64));
        assertEquals(-65536, GameData.sin(-64));
        // Half a turn later the sine changes sign: sin(10 + 128) = -sin(10); cosine is the sine a
        // quarter turn on, cosine(10) = sin(74).
        assertEquals(-GameData.sin(10), GameData.sin(138));
        assertEquals(GameData.sin(74), GameData.cosine(10));
    }

    @Test
    public void theWallBudgetFollowsTheEstimateOnTheHardDifficulties() throws Exception
    {
        int estimate = WallGenerator.performanceEstimate;
        int difficulty = GameScreen.difficulty;
        try {
            // On difficulty 4 an estimate of 30000 gives 80000, and 200000 gives 2920000 * 120 /
            // 240 + 80000 = 1540000.
            GameScreen.difficulty = 4;
            WallGenerator.performanceEstimate = 30000;
            assertEquals("the default estimate, below the range", 80000, WallGenerator.getDifficulty());
            WallGenerator.performanceEstimate = 200000;
            assertEquals(2920000 * 120 / 240 + 80000, WallGenerator.getDifficulty());
            // On difficulty 3 an estimate of 100000 gives 100000 itself.
            GameScreen.difficulty = 3;
            WallGenerator.performanceEstimate = 100000;
            assertEquals("the top of the range", 100000, WallGenerator.getDifficulty());
        } finally {
            WallGenerator.performanceEstimate = estimate;
            GameScreen.difficulty = difficulty;
        }
    }

    @Test
    public void aMergedBottomRowIsAsStrongAndCostsAsMuchAsItsOwnBlocks() throws Exception
    {
        newWall(1);
        java.util.Random random = GameData.random;
        // Every roll is 1: squares fill while the cap allows, the quad merges row by row.
        GameData.random = new java.util.Random() { public int nextInt() { return 1; } };
        try {
            int[][] area = new int[8][20];
            for (int r = 0; r < 8; r++)
                java.util.Arrays.fill(area[r], 10);
            // Weight 0 makes the top left square fixed; the cap of 20 fills the top right and the
            // bottom left squares, so only the bottom row is merged.
            area[0][0] = 0;
            int[] difficulties = { 1, 3 };
            for (int d = 0; d < difficulties.length; d++) {
                GameScreen.difficulty = difficulties[d];
                ((int[])Emulator.get(WallGenerator.class, "cellIndices"))[0] = 2 << 8 | 2;
                // Both modes off leave placeCell to weigh the area's values against the fitness
                // limits set below.
                Emulator.set(WallGenerator.class, "fixedMode", Boolean.FALSE);
                Emulator.set(WallGenerator.class, "randomMode", Boolean.FALSE);
                WallGenerator.minFitness = 30000;
                WallGenerator.maxFitness = 60000;
                Emulator.call(WallGenerator.class, "placeCell", new Class[] { int[][].class, int.class, int.class,
                    int.class, int.class, int.class, int.class, boolean.class }, new Object[] { area, new Integer(0),
                    new Integer(1), new Integer(0), new Integer(20), new Integer(21), new Integer(30000), Boolean.FALSE });
                // Four pairs are emitted, and slot 3 holds the block of the merged bottom row.
                assertEquals(4, Emulator.getInt(WallGenerator.class, "emittedPairs"));
                int code = GameData.blockData[3];
                assertEquals("a 2x1 block on the bottom row", 2, GameData.typeOf(code));
                assertEquals(4, GameData.yOf(code));
                assertEquals("one ordinary block merged stays ordinary", 3, GameData.stateOf(code));
                // The merged block's cost is the two weights of 10 it replaces: 20.
                assertEquals("two blocks of weight 10", 20, Emulator.getInt(WallGenerator.class, "pendingCost"));
            }
        } finally {
            // The shared generator is put back so later walls draw from it again.
            GameData.random = random;
        }
    }

    @Test
    public void lifetimePointsComeFromTheCountersAndTheResetClearsThem() throws Exception
    {
        GameData.resetStats();
        assertEquals(0, GameData.getTotalPoints());
        GameData.linesCleared = 3;
        GameData.perfectRounds = 1;
        GameData.levelsCompleted = 2;
        // Three lines, one perfect round and two levels give 30 + 100 + 100 = 230 points;
        // resetStats brings the total back to 0.
        assertEquals(30 + 100 + 100, GameData.getTotalPoints());
        GameData.resetStats();
        assertEquals(0, GameData.getTotalPoints());
    }

    @Test
    public void theRankBarFillsWithoutOverflowAndNumbersZoomWithoutPreparing() throws Exception
    {
        // Wall's digits are read from Wall's own files, as while Wall runs.
        Emulator.onUi(new Runnable() { public void run() {
            // Renderer setup reads the files of the current world, so world 1 is set for init and
            // world 0 set back after it, all on the UI thread.
            Arcade.DCArcade.currentWorld = 1;
            GameRenderer.init(240, 320);
            Arcade.DCArcade.currentWorld = 0;
        } });
        GameRenderer.smallDigits = GameRenderer.bigDigits;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Values close to Integer.MAX_VALUE must still fill the bar almost to its right end, which
        // overflowing arithmetic would not.
        GameRenderer.drawRankBar(g, 0, 0, Integer.MAX_VALUE - 200000, Integer.MAX_VALUE - 100000, 16);
        int[] row = new int[240];
        image.getRGB(row, 0, 240, 0, GameRenderer.getRankBarHeight() / 2, 240, 1);
        assertTrue("almost full", (row[GameRenderer.getRankBarWidth() - 4] & 0xffffff) != 0);
        // A value of 50 out of 100 lights the bar left of the middle and leaves it dark just right
        // of it.
        GameRenderer.drawRankBar(g, 0, 100, 50, 100, 0);
        image.getRGB(row, 0, 240, 0, 100 + GameRenderer.getRankBarHeight() / 2, 240, 1);
        assertTrue((row[GameRenderer.getRankBarWidth() / 2 - 4] & 0xffffff) != 0);
        assertEquals("half", 0, row[GameRenderer.getRankBarWidth() / 2 + 4] & 0xffffff);

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The rows holding lit pixels after drawing one digit give its height, which must exceed
        // the whole digit image's height.
        GameRenderer.drawNumber(g, GameRenderer.bigDigits, 120, 200, 8, 768, false, true);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int top = 320, bottom = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xffffff) != 0) {
                top = Math.min(top, i / 240);
                bottom = Math.max(bottom, i / 240);
            }
        assertTrue("the digit is taller than a whole line of the digits", bottom - top > GameRenderer.bigDigits.getHeight());
    }
}
