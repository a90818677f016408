package Tuxedo;

import Arcade.ArcadeCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The collect levels of state 1001. A node whose column 2 names a collect level plays it here;
 * any other node hands its load over to GameDevice's level. The penguin drops from the level's
 * spawn, steered with 4 and 6, and takes the treasures it breaks through; a drop ends when it
 * bounces without taking or breaking anything, and after maxDrops drops, or with every
 * treasure taken, the results open. Mode 1 plays, 2 shows the retry screen after a result
 * without stars, 3 opens the results, 4 grows the star panel, 5 shows it and 6 the stats panel.
 */
public final class Minigame {
    public static int mode;

    /* Drops of a try */
    public static int maxDrops;

    public static boolean fireHeld;

    /* Retry screen: try again (202) or back to the map (203) */
    public static TuxedoMenu screen;

    /* Picture of the retry screen, the HUD mark of a drop left, the ice block at the spawn */
    public static Image panelImage;
    public static Image hudImage;
    public static Image iceImage;

    /* The minigame's sprites: the penguin and the HUD sprites */
    public static Sprite[] sprites;

    public static void loadStep(int step) {
        // Level 0 is not a collect level. The load goes to state 1002, whose loadStep begins at
        // step 1, and nothing of this game is loaded.
        if (step == 0) {
            if (TuxedoScene.getLevel() == 0) {
                TuxedoScene.startLevelLoad(1002);
                return;
            }
            GameDevice.loadLevel();
        } else if (step == 1) {
            short[][] data = TuxedoScene.spriteData;
            // Collect levels always use theme 3.
            Level.setTheme(3);
            Level.loadTileset();
            Level.player = new Sprite(new short[][] {
                data[74], data[75], data[52], data[56], data[57], data[54], data[55], data[53]}, true);
            GameDevice.loadHudSprites();
            Level.loadHud();
            // The list releaseAll goes through; it also holds the HUD sprites loadHudSprites made.
            sprites = new Sprite[] { Level.player, Level.starSprite, Level.pulseSprite, Level.digitFont, Level.hudIconA };
            panelImage = ArcadeCanvas.getImage(131242);
            hudImage = ArcadeCanvas.getImage(131243);
            iceImage = ArcadeCanvas.getImage(131244);
        } else if (step == 2) {
            screen = TuxedoScene.buildDialog(null, ArcadeCanvas.readString(37));
            screen.setItem(0, 1, null, new Image[] { panelImage }, -1);
            screen.setActionKey(202, 0);
            screen.setActionKey(203, 1);
            TuxedoScene.layoutMenu(screen, 5, TuxedoScene.screenHeight >> 2, TuxedoScene.screenWidth - 10,
                    TuxedoScene.screenHeight >> 1);
            // Three drops per try; the retry reloads the level but keeps this number.
            maxDrops = 3;
            GameDevice.score = 0;
            start();
        }
    }

    private static void start() {
        // The number of drops used so far in this try.
        Level.spawnCount = 0;
        Level.camera_mode = 0;
        mode = 1;
        drop();
    }

    /* The penguin appears at the centre of the spawn cell */
    private static void drop() {
        // The spawn is 16.16 and the tile size is px. Worked: with 16 px tiles the centre is 8 px
        // right of and below the spawn cell's corner.
        GameDevice.startPenguin((Level.spawnX >> 16) + (Level.tileWidth >> 1), (Level.spawnY >> 16) + (Level.tileHeight >> 1));
    }

    /* Retry: the level again as it was loaded */
    public static void reset() {
        // Reloading restores the broken tiles, the treasures and the stats.
        GameDevice.loadLevel();
        start();
    }

    public static void tick(int ms) {
        Level.pulseSprite.tick(ms);
        Level.updateParticles(ms);
        switch (mode) {
            case 1:
                // Loc 2 collects instead of breaking and bouncing.
                GameDevice.move(ms, 2);
                Level.player.tick(ms);
                if (GameDevice.idle()) {
                    Level.spawnCount++;
                    if (Level.spawnCount < maxDrops) {
                        // startPenguin also clears the idle count, so each drop gets fresh
                        // bounces. After the last drop the penguin stays, and the check below ends
                        // the play.
                        drop();
                    }
                }
                // This also ends the play when both counts are 0.
                if (Level.spawnCount >= maxDrops || Level.getTreasuresTaken() == Level.getTreasureCount()) {
                    mode = 3;
                }
                Level.updateCamera(ms, (Level.player.x >> 16) - (TuxedoScene.screenWidth >> 1),
                        (Level.player.y >> 16) - (TuxedoScene.screenHeight >> 1));
                break;
            case 3:
                GameDevice.openResults(Level.getTreasuresTaken(), Level.minStarPoints, Level.getTreasureCount());
                // A press made during play must not skip the panels.
                fireHeld = false;
                mode = 4;
                break;
            case 4:
            case 5:
            case 6:
                GameDevice.tickResults(ms, mode == 6 ? Level.resultPanel : Level.menuPanel,
                        Level.getTreasuresTaken(), Level.minStarPoints, Level.getTreasureCount());
                // Presses during the 512 ms growth are kept and act once mode 5 starts.
                if (mode == 4 && Level.menuTimer > 512) {
                    mode = 5;
                }
                if (mode != 4 && fireHeld) {
                    fireHeld = false;
                    if (Level.starCount(Level.getTreasuresTaken(), Level.minStarPoints, Level.getTreasureCount()) > 0) {
                        TuxedoScene.applyLevelResult(0);
                    } else {
                        mode = 2;
                        // Restarting the timer makes the retry screen grow anew.
                        Level.menuTimer = 0;
                        screen.resetScroll();
                    }
                }
                break;
            case 2:
                Level.menuTimer += ms;
                screen.tick(ms);
                break;
        }
    }

    public static void paint(Graphics g) {
        switch (mode) {
            case 2:
                GameDevice.paintResults(g, screen);
                break;
            case 4:
            case 5:
                GameDevice.paintResults(g, Level.menuPanel);
                break;
            case 6:
                GameDevice.paintResults(g, Level.resultPanel);
                break;
            default:
                GameDevice.paintLevel(g);
                g.drawImage(iceImage, (Level.spawnX >> 16) - Level.cameraX, (Level.spawnY >> 16) - Level.cameraY,
                        Graphics.TOP | Graphics.HCENTER);
                // Marks show the drops left after the current one. Worked: with 3 drops and 0
                // used, 2 marks are drawn 2 px apart.
                for (int i = Level.spawnCount; i < maxDrops - 1; i++)
                    g.drawImage(hudImage, 5 + (i - Level.spawnCount) * (hudImage.getWidth() + 2), 5,
                            Graphics.TOP | Graphics.LEFT);
                Level.drawHud(g, Level.getTreasuresTaken(), Level.getTreasureCount(), true, Level.hudIconA);
                break;
        }
    }

    public static void releaseAll() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                Level.releaseSprite(sprites[i]);
                sprites[i] = null;
            }
            sprites = null;
        }
        screen = null;
        panelImage = null;
        hudImage = null;
        iceImage = null;
    }
}
