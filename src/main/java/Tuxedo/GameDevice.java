package Tuxedo;

import Arcade.ArcadeCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level play of state 1002: the catapult of the level file launches the penguin, Level's
 * physics moves it through the tiles, the entities and the ball, and the kills give the stars.
 * Phase 0 aims, 1 flies, 2 opens the results, 3 shows the star panel, 4 the stats panel and 5
 * pans the camera to the penguin before the results of the level that reaches the ending. The
 * penguin's move, the level picture and the result panels also serve Minigame.
 */
public final class GameDevice {
    /* Gravity and steering in 16.16 px per ms each ms; the speed limit in 16.16 px per ms */
    private static final int GRAVITY = 25;
    private static final int STEER = 12;
    private static final int MAX_SPEED = 40000;

    /* A flight ends after this many bounces off the ground in a row that break nothing */
    private static final int IDLE_BOUNCES = 3;

    /* cache slots */
    private static final int CATAPULT = 0;
    private static final int GOAL = 1;

    public static int phase;

    /* Bonus count: reaching the goal */
    public static int score;

    /* Time in the current phase, ms */
    public static int timer;

    /**
     * Tick clears it whenever it acts on it, so one press acts once. A press made before the
     * panels accept it stays set and acts once they do.
     */
    public static boolean fireHeld;

    /* The level's own sprites */
    public static Sprite[] cache;

    /* The level as it was when the results opened, drawn under the panels */
    public static Image backBuffer;

    /* Start camera of the level file (record 10), px */
    public static int cameraX;
    public static int cameraY;

    /* While it runs after a bumper hit (power-up 1), gravity does not act */
    public static int effectTimer;

    /* Set by Level when the penguin breaks a tile */
    public static boolean tileBroken;

    /* Catapult arm angle in 1/256 turns << 8, and the direction it swings */
    private static int angle;
    private static int swing;

    /**
     * Counted by move, reset by startPenguin and by any step that breaks a tile or takes a
     * treasure.
     */
    private static int idleBounces;

    public static int setBit(int bits, int mask) {
        return bits | mask;
    }

    public static boolean hasBit(int bits, int mask) {
        return (bits & mask) != 0;
    }

    /**
     * Step 0 is the step in which the minigame's load hands over to this one (Minigame.loadStep),
     * so the work starts at step 1.
     */
    public static void loadStep(int step) {
        if (step == 1) {
            loadLevel();
            int[] node = Level.nodes[TuxedoScene.currentLevel];
            Level.setTheme(node[5]);
            Level.loadTileset();
            Level.loadBackground();
            // Finishing the gate of the third world opens the ending.
            TuxedoScene.endingReached = node[4] == 3 && node[5] == 2;
        } else if (step == 2) {
            short[][] sprites = TuxedoScene.spriteData;
            // Six animations: startPenguin plays 0 (still), launch plays 1 (flight) and move plays
            // 2 once on each hit.
            Level.player = new Sprite(new short[][] {
                sprites[41], sprites[42], sprites[43], sprites[44], sprites[45], sprites[46]}, true);
            // The order must match the CATAPULT and GOAL slot numbers.
            cache = new Sprite[] { new Sprite(sprites[48], false), new Sprite(sprites[37], true) };
            loadHudSprites();
            Level.loadHud();
        } else if (step == 3) {
            score = 0;
            timer = 0;
            phase = 0;
            fireHeld = false;
            effectTimer = 0;
            // Kept shifted by 8 so that small per-tick steps add up. Worked: at 64 a second and 16
            // ms a tick, 64 * 16 * 256 / 1000 = 262, about one whole unit.
            angle = GameValues.catapultStartAngle << 8;
            // The start angle is the upper end of the swing, so the arm first moves toward start -
            // 32.
            swing = -1;
            Level.camera_mode = 3;
            GameValues.cameraFollow = false;
            Level.cameraX = cameraX;
            Level.cameraY = cameraY;
            // The start record gives the feet; half the penguin's height up gives the centre
            // startPenguin expects.
            startPenguin(GameValues.penguinStartX, GameValues.penguinStartY - (Level.playerHeight >> 1));
            // Without a catapult and with mode 0, the penguin waits in phase 0 for fire, since aim
            // does nothing then.
            if (GameValues.catapultArmLength == 0 && GameValues.penguinStartMode != 0) {
                launch();
            }
        }
    }

    /**
     * Loads the level of the current node, padded to the screen, and counts its stats anew. The
     * values of records a level may lack are set first: no catapult, no goal, the camera at the
     * top.
     */
    static void loadLevel() {
        GameValues.catapultArmLength = 0;
        GameValues.catapultGoalX = -1;
        GameValues.penguinStartMode = 0;
        cameraX = 0;
        cameraY = 0;
        Level.resetStats();
        Level.clearParticles();
        try {
            Level.load(ArcadeCanvas.openStream(65538), TuxedoScene.getLevel(), false, 1);
        } catch (Exception ex) {
        }
    }

    /* HUD and result sprites shared with Minigame */
    static void loadHudSprites() {
        short[][] sprites = TuxedoScene.spriteData;
        Level.starSprite = new Sprite(sprites[81], false);
        Level.pulseSprite = new Sprite(sprites[82], false);
        Level.digitFont = new Sprite(sprites[34], false);
        Level.hudIconA = new Sprite(sprites[127], false);
    }

    /* Puts the penguin, still, with its centre at (x, y) px */
    static void startPenguin(int x, int y) {
        // The position is kept in 16.16; the argument is whole px.
        Level.player.x = x << 16;
        Level.player.y = y << 16;
        Level.playerVelX = 0;
        Level.playerVelY = 0;
        Level.combo = 0;
        Level.stickyFlag = 0;
        idleBounces = 0;
        Level.player.playAnimation(0, -1, false);
    }

    public static void tick(int ms) {
        timer += ms;
        Level.pulseSprite.tick(ms);
        Level.updateParticles(ms);
        switch (phase) {
            case 0:
                aim(ms);
                if (fireHeld) {
                    fireHeld = false;
                    launch();
                }
                break;
            case 1:
                aim(ms);
                move(ms, 1);
                Level.updateEntities(ms);
                // The goal is in whole px and the penguin in 16.16, hence the shifts.
                int goalX = GameValues.catapultGoalX - (Level.player.x >> 16);
                int goalY = GameValues.catapultGoalY - (Level.player.y >> 16);
                // A goal x below 0 means the level has no goal (loadLevel sets -1), so the flight
                // can only end by idle bounces.
                boolean atGoal = GameValues.catapultGoalX >= 0 && Level.distance(goalX, goalY) < 12;
                if (atGoal) {
                    // The phase leaves 1 in this same tick, so score grows at most once per
                    // flight.
                    score++;
                }
                if (atGoal || idleBounces >= IDLE_BOUNCES) {
                    // Phase 5 measures its 3500 ms pan from here.
                    timer = 0;
                    if (TuxedoScene.endingReached) {
                        phase = 5;
                        // The pan lasts 3500 ms, the same time phase 5 waits before opening the
                        // results.
                        Level.startCameraAnim((Level.player.x >> 16) - (TuxedoScene.screenWidth >> 1),
                                (Level.player.y >> 16) - (TuxedoScene.screenHeight >> 1), 3500);
                    } else {
                        phase = 2;
                    }
                }
                break;
            case 2:
                // Phase 2 lasts exactly one tick.
                openResults(Level.sumOddStats(), Level.minStarPoints, Level.sumEvenStats());
                phase = 3;
                // This drops a press made during the flight or the pan, so it cannot skip the
                // panels.
                fireHeld = false;
                break;
            case 3:
            case 4:
                tickResults(ms, phase == 3 ? Level.menuPanel : Level.resultPanel,
                        Level.sumOddStats(), Level.minStarPoints, Level.sumEvenStats());
                // A press during the 512 ms growth is kept and acts as soon as the growth ends.
                if (fireHeld && Level.menuTimer > 512) {
                    fireHeld = false;
                    TuxedoScene.applyLevelResult(1);
                }
                break;
            case 5:
                if (timer > 3500) {
                    phase = 2;
                }
                break;
        }
        // During the panels the level is a still picture in backBuffer, so the penguin and the
        // camera stop.
        if (phase < 2 || phase == 5) {
            Level.player.tick(ms);
            Level.updateCamera(ms, (Level.player.x >> 16) - (TuxedoScene.screenWidth >> 1),
                    (Level.player.y >> 16) - (TuxedoScene.screenHeight >> 1));
        }
    }

    /**
     * The arm swings a quarter of a half turn up from its start angle and back; the penguin sits
     * at its tip until the launch, after which the empty arm returns at the slow speed.
     */
    private static void aim(int ms) {
        // With no arm there is nothing to swing, and the penguin keeps its start place.
        if (GameValues.catapultArmLength == 0) {
            return;
        }
        int start = GameValues.catapultStartAngle << 8;
        if (phase == 0) {
            angle += swing * GameValues.catapultRotationSpeed * ms * 256 / 1000;
            // Hitting either end clamps the angle there and reverses the swing.
            if (angle < start - (32 << 8) || angle > start) {
                angle = Math.max(start - (32 << 8), Math.min(start, angle));
                swing = -swing;
            }
            Level.player.x = armX() << 16;
            Level.player.y = armY() << 16;
        } else {
            // The empty arm only moves back toward the start angle and stops there.
            angle = Math.min(start, angle + GameValues.catapultRotationSlow * ms * 256 / 1000);
        }
    }

    /* Arm angle in 1/256 turns, mirrored in a flipped level */
    private static int armAngle() {
        // 128 is half a turn, so the angle mirrors across the vertical. Worked: 16 becomes 112.
        return TuxedoScene.flipped ? 128 - (angle >> 8) : angle >> 8;
    }

    private static int armX() {
        return (GameValues.catapultX >> 16) + (Level.cosFixed(armAngle()) * GameValues.catapultArmLength >> 10);
    }

    private static int armY() {
        return (GameValues.catapultY >> 16) + (Level.sinFixed(armAngle()) * GameValues.catapultArmLength >> 10);
    }

    /* Off the catapult along the arm, or without one up from the start with a random sideways speed */
    private static void launch() {
        if (GameValues.catapultArmLength > 0) {
            Level.playerVelX = Level.cosFixed(armAngle()) * GameValues.catapultPower;
            Level.playerVelY = Level.sinFixed(armAngle()) * GameValues.catapultPower;
        } else {
            int random = GameValues.penguinRandomFactor;
            Level.playerVelX = Level.nextRandom((random << 1) + 1) - random;
            // Negative is up, since y grows downward.
            Level.playerVelY = -GameValues.penguinStartSpeedY;
        }
        GameValues.cameraFollow = true;
        Level.player.playAnimation(1, -1, false);
        Level.spawnBurst(Level.player.x >> 16, Level.player.y >> 16);
        phase = 1;
    }

    /**
     * One step of the penguin: gravity, steering with 4 and 6, and the sweep through the tiles
     * (loc 1 breaks and bounces, loc 2 collects). A hit sets the speed along the push from the
     * tile's bounce and slows the other way; bounces off the ground that break or take nothing are
     * counted.
     */
    static int move(int ms, int loc) {
        Sprite player = Level.player;
        Level.playerOldX = player.x;
        Level.playerOldY = player.y;
        // Bit 1 steers left and bit 2 steers right; both pressed together cancel.
        if ((TuxedoScene.inputFlags & 1) != 0) {
            Level.playerVelX -= STEER * ms;
        }
        if ((TuxedoScene.inputFlags & 2) != 0) {
            Level.playerVelX += STEER * ms;
        }
        // Gravity is off while the timer runs; the timer may end a step below 0.
        if (effectTimer > 0) {
            effectTimer -= ms;
        } else {
            Level.playerVelY += GRAVITY * ms;
        }
        Level.playerVelX = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, Level.playerVelX));
        Level.playerVelY = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, Level.playerVelY));

        // Cleared first because the sweep only sets them on a hit, and the checks below read them.
        Level.pushX = 0;
        Level.pushY = 0;
        tileBroken = false;
        // Counted before the sweep, so a change afterwards shows that this step took a treasure.
        int collected = Level.getTreasuresTaken();
        // The box starts at the centre minus half the size. Worked: width 16 gives 16 << 15 = 8 <<
        // 16.
        int hit = Level.sweepMove(player.x - (Level.playerWidth << 15), player.y - (Level.playerHeight << 15),
                Level.playerWidth, Level.playerHeight, Level.playerVelX * ms, Level.playerVelY * ms, loc);
        player.x += Level.playerNormalX;
        player.y += Level.playerNormalY;
        if (hit != 0) {
            if (Level.pushX != 0) {
                // On the pushed axis the speed comes from the tile's bounce; on the other axis it
                // keeps 3/4. Worked: 20000 becomes 15000.
                Level.playerVelX = Level.pushX * Level.bounceX >> 2;
            } else {
                Level.playerVelX = Level.playerVelX * 3 >> 2;
            }
            if (Level.pushY != 0) {
                Level.playerVelY = Level.pushY * Level.bounceY >> 2;
            } else {
                Level.playerVelY = Level.playerVelY * 3 >> 2;
            }
            Level.combo = 0;
            if (tileBroken) {
                Level.spawnSmoke(player.x >> 16, player.y >> 16);
            }
            player.playAnimation(2, 1, false);
        }
        // A push with y below 0 is a landing from above. Only landings that break or take nothing
        // count toward the end of a flight.
        if (tileBroken || Level.getTreasuresTaken() != collected) {
            idleBounces = 0;
        } else if (hit != 0 && Level.pushY < 0) {
            idleBounces++;
        }
        return hit;
    }

    static boolean idle() {
        return idleBounces >= IDLE_BOUNCES;
    }

    /* Opens the star panel over a picture of the level as it is now */
    static void openResults(int score, int minPoints, int maxPoints) {
        Level.showResults(score, minPoints, maxPoints);
        Level.menuTimer = 0;
        Level.countUpEnd = 0;
        Level.drawResult(score, minPoints, maxPoints, 0, false);
        // Made once and reused by every later result.
        if (backBuffer == null) {
            backBuffer = Image.createImage(TuxedoScene.screenWidth, TuxedoScene.screenHeight);
        }
        // The picture is taken once, so the panels lie over a still level.
        paintLevel(backBuffer.getGraphics());
        Level.menuPanel.resetScroll();
    }

    /**
     * The panel grows for 512 ms, then the star panel counts the score up once; countUpEnd keeps
     * the end of that count, 0 while it has not run.
     */
    static void tickResults(int ms, TuxedoMenu panel, int score, int minPoints, int maxPoints) {
        Level.menuTimer += ms;
        panel.tick(ms);
        int time = Level.menuTimer - 512;
        // After the grow, once the time passes what drawResult reports for the count-up, the
        // count's end is stored. From then on countUpEnd is not 0, so this runs once.
        if (panel == Level.menuPanel && Level.countUpEnd == 0 && time > 0
                && time > Level.drawResult(score, minPoints, maxPoints, time, false)) {
            Level.countUpEnd = Level.drawResult(score, minPoints, maxPoints, 0, true);
        }
    }

    /* The level under the camera: backdrop, tiles, catapult, goal, entities, penguin, particles */
    static void paintLevel(Graphics g) {
        int x = Level.cameraX;
        int y = Level.cameraY;
        Level.render(g);
        if (GameValues.catapultArmLength > 0) {
            // The arm is a line from the base to the tip, drawn under the catapult sprite.
            g.setColor(0x4a2c10);
            g.drawLine((GameValues.catapultX >> 16) - x, (GameValues.catapultY >> 16) - y, armX() - x, armY() - y);
            cache[CATAPULT].draw(g, (GameValues.catapultX >> 16) - x, (GameValues.catapultY >> 16) - y);
        }
        if (GameValues.catapultGoalX >= 0) {
            cache[GOAL].draw(g, GameValues.catapultGoalX - x, GameValues.catapultGoalY - y);
        }
        Level.drawEntities(g);
        Level.player.draw(g, (Level.player.x >> 16) - x, (Level.player.y >> 16) - y);
        Level.drawParticles(g);
    }

    static void paintResults(Graphics g, TuxedoMenu panel) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        Level.drawPanel(g, panel, Level.menuTimer);
    }

    public static void paint(Graphics g) {
        switch (phase) {
            case 3:
                paintResults(g, Level.menuPanel);
                break;
            case 4:
                paintResults(g, Level.resultPanel);
                break;
            default:
                paintLevel(g);
                Level.drawHud(g, Level.sumOddStats(), Level.sumEvenStats(), true, Level.hudIconA);
                break;
        }
    }
}
