package Tuxedo;

import static org.junit.Assert.*;

import Arcade.ArcadeCanvas;
import Arcade.Emulator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level tests rest on: the level file as Level.load reads it, the stars of a
 * result, the tiles the penguin breaks by the tables of GameValues and the power-ups that change
 * them.
 */
public class LevelRulesTest
{
    /**
     * Lets a task throw checked exceptions. onUi wraps them in a RuntimeException so the UI thread
     * reports them.
     */
    interface Task
    {
        void run() throws Exception;
    }

    /* Runs the task between two frames, as the game's own code runs */
    static void onUi(final Task task) throws Exception
    {
        Emulator.onUi(new Runnable() { public void run() {
            try {
                task.run();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } });
    }

    @BeforeClass
    public static void enterWorldWithAllSprites() throws Exception
    {
        // Loads sprites 1 to 127 and the HUD sprites once for the class, since level loads and
        // sweepMove use them. Index 0 is skipped.
        Tux.toMenu();
        onUi(new Task() { public void run() {
            for (int i = 1; i < 128; i++)
                TuxedoScene.spriteData[i] = Sprite.loadSprite(TuxedoScene.spriteOffsets[i]);
            GameDevice.loadHudSprites();
        } });
    }

    /**
     * unlockBits is set before Level.load because loading reads it, for example to decide whether
     * bombs are live (bit 64). Stats are reset so each load starts counting from zero.
     */
    static void load(final int entry) throws Exception
    {
        onUi(new Task() { public void run() throws Exception {
            TuxedoScene.unlockBits = unlockBits;
            Level.resetStats();
            Level.load(ArcadeCanvas.openStream(65538), entry, false, 1);
        } });
    }

    /**
     * Starts at 0. Every test that sets it puts it back to 0, since the other tests expect no
     * power-ups.
     */
    static int unlockBits;

    @Test
    public void theLevelFileHasTheMapAndANarrowLevelIsPaddedAroundItsSpawn() throws Exception
    {
        load(44);
        assertTrue(TuxedoScene.isometric);
        assertEquals(40, Level.tileWidth);
        assertEquals(5, TuxedoScene.levelStates[39]);
        int[] hut = Level.nodes[3];
        // The node's position is in pixels: column 3 × 40 = 120 and row 70 × 5 = 350.
        assertEquals(3 * 40, hut[0]);
        assertEquals(70 * 5, hut[1]);
        assertEquals("the hut's collect level", 40, hut[2]);
        assertEquals(2, hut[4]);
        assertEquals(4, hut[6]);
        assertEquals(2, hut[7]);

        // 10 columns are padded to 13 on the left, from the wall of the first column.
        load(40);
        assertTrue(TuxedoScene.collectMode);
        assertEquals(13, Level.mapWidth);
        // The three padded columns copy the first column's wall, so column 0 is solid.
        assertEquals(GameValues.tileSolid, Level.tileAt(0, 5));
        // Padding shifts every column by 3: the treasure in column 3 is now in column 6.
        assertEquals(GameValues.tileTreasure, Level.tileAt(3 + 3, 8));
        assertEquals(6, Level.getTreasureCount());
        // 16.16 fixed point: (3 + 3) × 20 = 120 px, shifted left 16 = 7864320.
        assertEquals("the spawn moves with the padding", (3 + 3) * 20 << 16, Level.spawnX);
        assertEquals(16 << 16, Level.spawnY);
    }

    @Test
    public void bombsLoadInactiveWithoutTheirPowerUp() throws Exception
    {
        unlockBits = 0;
        load(4);
        assertEquals(GameValues.tileBombInactive, Level.tileAt(5, 13));
        // The even stats add up to 4 + 1 = 5 for level 4.
        assertEquals(4 + 1, Level.sumEvenStats());
        assertTrue(TuxedoScene.hasBall);
        assertTrue("cloud background", TuxedoScene.freePlay);
        unlockBits = 64;
        load(4);
        assertEquals(GameValues.tileBomb, Level.tileAt(5, 13));
        unlockBits = 0;
    }

    @Test
    public void starsCountFromTheMinimumToTheMaximumAndACollectResultIsMeasuredByItsTreasures() throws Exception
    {
        // starCount(value, minimum, maximum): the minimum gives 1 star and the maximum 3. Anything
        // above the maximum gives 2, not 3.
        assertEquals(3, Level.starCount(6, 3, 6));
        assertEquals(2, Level.starCount(5, 3, 6));
        assertEquals(2, Level.starCount(4, 3, 6));
        assertEquals(1, Level.starCount(3, 3, 6));
        assertEquals(0, Level.starCount(2, 3, 6));
        assertEquals("above the maximum", 2, Level.starCount(7, 3, 6));

        // 3 of 6 treasures with a minimum of 3 is one star, and 5 points a treasure.
        load(40);
        onUi(new Task() { public void run() {
            // Stat 29 is the treasures taken. applyLevelResult then ends on the map, which the
            // last line waits for.
            Level.statCounts[29] = 3;
            TuxedoScene.currentLevel = 3;
            TuxedoScene.levelStates[3] = 1;
            TuxedoScene.starCount = 0;
            TuxedoScene.applyLevelResult(0);
        } });
        assertEquals(2, TuxedoScene.levelStates[3]);
        assertEquals(1, TuxedoScene.starCount);
        assertEquals(15, TuxedoScene.levelScores[3]);
        Tux.waitMap();
    }

    /* Moves a 10 x 10 penguin from its top left (x, y) px by (dx, dy) px through the level */
    static int sweep(final int x, final int y, final int dx, final int dy, final int loc) throws Exception
    {
        final int[] hit = new int[1];
        onUi(new Task() { public void run() {
            Level.player.x = x + 5 << 16;
            Level.player.y = y + 5 << 16;
            Level.pushX = 0;
            Level.pushY = 0;
            GameDevice.tileBroken = false;
            hit[0] = Level.sweepMove(x << 16, y << 16, 10, 10, dx << 16, dy << 16, loc);
        } });
        return hit[0];
    }

    @Test
    public void tilesBreakAndBounceByTheTablesAndThePowerUpsWidenTheBreak() throws Exception
    {
        onUi(new Task() { public void run() {
            Level.player = new Sprite(TuxedoScene.spriteData[41], true);
        } });

        // Level A's shelf of cracked ice (row 14, columns 6..11) breaks with a bounce up.
        load(1);
        // Box top 14 × 16 − 12 = 212, bottom 222; moving 8 down reaches 230, past row 14's top at
        // 224. x = 145 lies inside column 7.
        assertEquals(1, sweep(7 * 20 + 5, 14 * 16 - 12, 0, 8, 1));
        assertEquals(GameValues.tileEmpty, Level.tileAt(7, 14));
        assertTrue(GameDevice.tileBroken);
        assertEquals(1, Level.tileScoreOffset);
        assertEquals(-256, Level.pushY);
        assertEquals(160, Level.bounceY);
        assertEquals("the cell beside it stays", 20, Level.tileAt(8, 14));

        // The solid floor only bounces.
        assertEquals(1, sweep(3 * 20, 20 * 16 - 12, 0, 8, 1));
        assertEquals(GameValues.tileSolid, Level.tileAt(3, 20));
        // A bounce without a break leaves tileScoreOffset at 1.
        assertEquals(1, Level.tileScoreOffset);

        // With the cross break (bit 8), a hit also breaks the cells around the one it hit.
        unlockBits = 8;
        load(1);
        assertEquals(1, sweep(7 * 20 + 5, 14 * 16 - 12, 0, 8, 1));
        assertEquals(GameValues.tileEmpty, Level.tileAt(6, 14));
        assertEquals(GameValues.tileEmpty, Level.tileAt(8, 14));
        unlockBits = 0;

        // Collect mode takes a treasure without a hit and counts it.
        load(40);
        // Loc 2 is the collect case: it returns 0 (no hit) yet empties the treasure's cell.
        assertEquals(0, sweep(6 * 20 + 5, 8 * 16 - 12, 0, 8, 2));
        assertEquals(GameValues.tileEmpty, Level.tileAt(6, 8));
        assertEquals(1, Level.getTreasuresTaken());

        // A live bomb (bit 64) breaks its area, the bomb beside it and the ice under them.
        unlockBits = 64;
        load(4);
        // x = 105 is column 5, and the bottom goes from 210 to 218, past row 13's top at 208.
        assertEquals(1, sweep(5 * 20 + 5, 13 * 16 - 12, 0, 8, 1));
        assertEquals(GameValues.tileEmpty, Level.tileAt(5, 13));
        assertEquals(GameValues.tileEmpty, Level.tileAt(6, 13));
        assertEquals(GameValues.tileEmpty, Level.tileAt(5, 14));
        assertEquals(GameValues.tileEmpty, Level.tileAt(6, 14));
        assertEquals("outside the area", 19, Level.tileAt(12, 10));
        unlockBits = 0;
    }
}
