/*
 * Keeps one level's whole state in static fields and runs it. load reads a level record into the
 * byte grid lvl_tiles plus the entity, node and path arrays; then each frame updateEntities,
 * updateParticles and updateCamera move things, and render, drawEntities and drawParticles paint
 * them. Player, entity and particle positions are 16.16 fixed point, while the ball uses plain
 * pixels. sweepMove walks a move pixel by pixel through tryTile and tryBreakable, which break
 * tiles and leave bounceX/Y, pushX/Y and lastHit for the caller. prepare must run before load,
 * because load counts stats into statCounts, and init builds the sine and root tables used by the
 * math helpers.
 */
package Tuxedo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{
	/**
	 * Back tile image chosen by loadTileset from the current node's theme; drawBackTiles cuts
	 * cells of tileWidth by tileHeight from it.
	 */
	public static Image tileset;
	/**
	 * Front tile image with 20 by 20 cells, used by drawFrontTiles for tile values of 11 and
	 * below.
	 */
	private static Image tilesetAlt;
	/**
	 * Sheet of 28 by 15 cells that drawCell cuts from for drawScreenBackdrop; init loads it when
	 * it is missing and unload drops it.
	 */
	private static Image effectSheet;
	/**
	 * The player sprite. Its x and y are 16.16 fixed point and mark the center of a playerWidth by
	 * playerHeight box, so code shifts right by 16 and subtracts half the size to get the top-left
	 * corner.
	 */
	public static Sprite player;
	/**
	 * Position before the current move, in 16.16. Bounces put the player back here and take the
	 * reflection normal from it.
	 */
	public static int playerOldX;
	public static int playerOldY;
	/**
	 * Player box size in pixels, used for tile sweeps and for ball and entity hits.
	 */
	public static int playerWidth = 10;
	public static int playerHeight = 10;
	/**
	 * Player velocity, which ballFall and the round-entity bounce in updateEntities reflect and
	 * damp.
	 */
	public static int playerVelX;
	public static int playerVelY;
	/**
	 * Hits in a row. Each kill or ball hit adds one, and from the second hit on, a score particle
	 * of kind 8 shows the value.
	 */
	public static int combo;
	public static int counter;
	/**
	 * When this is 1, the next bounce off an entity or ball sets it to 2 and spawns particle kind
	 * 2 at the player.
	 */
	public static int itemState;
	public static int status;
	public static boolean enabled;
	/**
	 * Bounces off entities and balls; both bounce paths raise it.
	 */
	public static int bounceCount;
	/**
	 * While nonzero, breakable tiles hit with loc 1 are cleared outright and give no bounce. A
	 * bounce off an entity or ball resets a value of 1 to 0.
	 */
	public static int stickyFlag;
	/**
	 * Start camera values: twelve tiles scaled by 512. For example, 20-pixel tiles give 20 * 12 <<
	 * 9 = 122880.
	 */
	public static int startCameraX;
	public static int startCameraY;
	/**
	 * Player start from the header record, in 16.16 pixels.
	 */
	public static int spawnX;
	public static int spawnY;
	/**
	 * Top-left corner of the view in level pixels. updateCamera writes it, and drawing subtracts
	 * it from world positions.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int lastX;
	public static int lastY;
	/**
	 * Sprite data table indexed by sprite id, taken from TuxedoScene.spriteData in init; every
	 * Sprite here is built from one of its rows.
	 */
	public static short[][] sprites;
	/**
	 * Set by advanceStage when it raises TuxedoScene.difficulty.
	 */
	public static boolean levelChanged;
	public static Sprite skyLayerA;
	public static Sprite skyLayerB;
	public static Sprite fieldSprite;
	/**
	 * Chooses the ring picture: 0 draws ringSprite, and any other value draws ringSpriteAlt at
	 * ringSprite's position.
	 */
	public static byte mode;
	public static Sprite ringSpriteAlt;
	public static Sprite ringSprite;
	/**
	 * The line under the ring runs at x = lineX from lineY up to lineTopY, all in level pixels.
	 */
	public static int lineX;
	public static int lineY;
	public static int lineTopY;
	/**
	 * Ball type read from the level, plus one. When the last stop is used, it picks particle kind
	 * 20, 21 or 22.
	 */
	public static int ballKind;
	/**
	 * ballTotal and ballsLeft both start at one plus the number of usable stops; ballsLeft drops
	 * at each fall.
	 */
	public static int ballTotal;
	public static int ballsLeft;
	/**
	 * The resting ball, in plain level pixels rather than 16.16.
	 */
	public static Sprite ball;
	/**
	 * Flight helper. x and y hold the target and are both nonzero while a flight runs; auxX is the
	 * time flown and auxY the flight duration.
	 */
	public static Sprite ballFlight;
	/**
	 * Six x, y pixel pairs of further ball stops. A pair with a zero coordinate is skipped, and
	 * ballFall zeroes a pair once it is used.
	 */
	private static int[] ballTargets;
	/**
	 * Seed of nextRandom, taken from the clock.
	 */
	private static int random_x = (int) System.currentTimeMillis();
	/**
	 * One full turn in 256 steps, with values scaled by 1024.
	 */
	private static short[] sineTable;
	/**
	 * Entry n holds the largest r with r * r <= n * 256, which is about 16 times the root of n.
	 */
	private static short[] sqrtTable;
	private static boolean tablesReady = false;
	/**
	 * The two horizontal sky strips chosen by setTheme; the second may be null.
	 */
	public static Sprite[] hudIcons;
	/**
	 * Sky colors. Entry 0 is the top fill and top gradient start, 1 the top gradient end, 2 the
	 * bottom gradient start, and 3 the bottom gradient end and bottom fill.
	 */
	public static int[] hudColors;
	/**
	 * Size of nodes, and the point in drawOrder where node ids end and path ids begin.
	 */
	public static int maxObjects = 40;
	/**
	 * Control points for spline, which reads the first four.
	 */
	public static int[] splinePoints = new int[6];
	/**
	 * Tile size in pixels: 20 by 16, or 40 by 5 for isometric levels.
	 */
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * Map size in tiles, including any padding added in load.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Level size in pixels; the camera is clamped against it.
	 */
	public static int levelWidth;
	public static int levelHeight;
	/**
	 * Tiles row by row at index y * mapWidth + x. During load the value 127 marks padding cells
	 * that are still to be filled.
	 */
	public static byte[] lvl_tiles;
	/**
	 * Map nodes by object index, each ten ints: pixel x, pixel y, style, index, kind, theme and
	 * four linked node indices.
	 */
	public static int[][] nodes;
	/**
	 * Path points as triples: the read value plus one, pixel x and pixel y. A zero first value
	 * marks an empty triple.
	 */
	public static int[] zIndexArray;
	/**
	 * Draw order ids: a value below 256 is a node index, and a value from 256 up is a path triple
	 * number. sortObjects sorts them by y.
	 */
	public static int[] drawOrder;
	/**
	 * Shorts from the level header. Entry 6 is the entity bounce damping in percent, and entries 7
	 * and 8 are the default bounce.
	 */
	public static short[] tuningParameters;
	/**
	 * Frame sprite for panels; its animations 0 to 7 are the edges and corners that drawPanelFull
	 * draws.
	 */
	public static Sprite focus;
	/**
	 * Forty entity slots; a null slot is free.
	 */
	public static Sprite[] entities;

	/**
	 * Maps an entity type to the row of sprites used when spawning it.
	 */
	private static final int[] sprite_ids = {
		0, 0, 0, 62, 66, 67, 14, 68, 15, 13,
		0, 0, 0, 0, 0, 2
	};

	public static int index;
	public static boolean[] swapTouching;
	/**
	 * Counters weighted 10, 15 and 20 points in showResults.
	 */
	public static int scoreTierA;
	public static int scoreTierB;
	public static int scoreTierC;
	/**
	 * Tiles broken to empty, worth one point each in showResults.
	 */
	public static int tileScoreOffset;
	/**
	 * Set when the map holds a switch tile.
	 */
	public static boolean hasFly = false;
	/**
	 * Sum of entityScores for destroyed things, fed by countStat kind 1.
	 */
	public static int earnedScore;
	/**
	 * Star threshold read from the header.
	 */
	public static int minStarPoints;
	/**
	 * Sum of entityScores for spawned things, fed by countStat kind 0.
	 */
	public static int possibleScore;
	/**
	 * Two counters per type: index type * 2 counts spawns and type * 2 + 1 counts kills. The 32
	 * entries cover types 0 to 15.
	 */
	public static short[] statCounts;
	/**
	 * Pixel point and tile value of the last solid tile found by tryBreakable. sideTest and the
	 * loc 1 breaking in sweepMove read them.
	 */
	public static int lastHitX;
	public static int lastHitY;
	public static int lastHit;
	/**
	 * Push direction chosen by sweepMove and sideTest, mostly ±256 per axis. sweepMove only writes
	 * these, so values left from an earlier move stop its fallback branch from running.
	 */
	public static int pushX;
	public static int pushY;
	/**
	 * Bounce strengths from the last sweepMove: 0 when nothing was hit, 125 at the map border, and
	 * otherwise values from tuningParameters.
	 */
	public static int bounceX;
	public static int bounceY;
	/**
	 * Set by sweepMove: the whole move delta when the move is free, or else the 16.16 offset of
	 * the last free step.
	 */
	public static int playerNormalX;
	public static int playerNormalY;
	/**
	 * Mode 0 follows the target directly, 1 runs a timed move, 2 keeps the view inside the
	 * bounding box, and 3 eases toward the target or falls back to 2.
	 */
	public static int camera_mode;
	/**
	 * Start and end of the camera animation, with its progress and length, in updateCamera's time
	 * units.
	 */
	private static int camera_anim_oldx;
	private static int camera_anim_oldy;
	private static int camera_anim_newx;
	private static int camera_anim_newy;
	private static int anim_duration;
	private static int anim_progress;
	/**
	 * Camera box in pixels from record type 16, used by camera modes 2 and 3.
	 */
	private static int boundingx;
	private static int boundingy;
	private static int boundingwidth;
	private static int boundingheight;
	/**
	 * Fifty particle slots; null means free.
	 */
	private static Sprite[] i_overlayobj = new Sprite[50];

	/**
	 * One row per particle kind: the sprites row, the starting life, and whether the Sprite is
	 * built with its flag set (1).
	 */
	private static final int[][] overlayObjDetails = {
		{
			0, 0, 0},
		{
			70, 750, 0},
		{
			51, 2000, 1},
		{
			65, 900, 0},
		{
			0, 1500, 1},
		{
			69, 1500, 1},
		{
			50, 1500, 0},
		{
			0, 900, 0},
		{
			36, 1500, 0},
		{
			33, 600, 0},
		{
			32, 600, 0},
		{
			31, 800, 0},
		{
			30, 800, 0},
		{
			27, 500, 0},
		{
			23, 800, 0},
		{
			24, 700, 0},
		{
			26, 1400, 0},
		{
			16, 1500, 0},
		{
			17, 1500, 0},
		{
			70, 750, 0},
		{
			5, 1500,  0},
		{
			8, 1500,  0},
		{
			11,1500,  0}
	};

	/**
	 * Where spawnParticle starts looking; updateParticles stores the last slot it freed here.
	 */
	private static int freeSlot;
	private static Sprite[] extraSprites;
	public static Sprite[] decor;
	public static Image buffer;
	public static boolean visible;
	/** Set when the map picture in buffer must be drawn again before it is shown. */
	public static boolean flagRender;
	/** Drops of the penguin used so far in a collect level. */
	public static int spawnCount;
	/**
	 * drawScore takes glyph rectangles from this sprite's data.
	 */
	public static Sprite digitFont;
	public static Sprite starSprite;
	/**
	 * Offscreen images that drawResult paints each frame and showResults puts into menuPanel.
	 */
	public static Image hudSprite;
	public static Image menuSprite;
	public static TuxedoMenu menuPanel;
	public static TuxedoMenu resultPanel;
	public static int countUpEnd;
	/**
	 * Set in loadHud when the level was already cleared (state 2 or more). drawResult then shows
	 * maxPoints instead of minPoints.
	 */
	private static boolean isReplay;
	public static int menuTimer;
	public static String textResult;
	public static String textPerfect;
	public static String textFailed;
	public static String textStatsTitle;
	public static String textStatsFormat;
	public static Sprite hudIconA;
	public static Sprite digitSpriteA;
	public static Sprite digitSpriteB;
	public static Sprite pulseSprite;
	private static Sprite spareA;
	private static Sprite spareB;
	private static Sprite spareC;

	static {
		int[] values = {0, 2500, 125, 0, 1000, 2500, 300, 400, 0, 0, 2500, 900, 0, 0, 0, 600};
	}

	/**
	 * Draws the black line first and then the ring sprite chosen by mode on top of it, both at
	 * world positions minus the camera.
	 */
	private static void drawRing(Graphics g) {
		g.setColor(0);
		g.drawLine(lineX - cameraX, lineY - cameraY, lineX - cameraX, lineTopY - cameraY);
		if (mode == 0){
			ringSprite.draw(g, ringSprite.x - cameraX, ringSprite.y - cameraY);
		}
		else{
			ringSpriteAlt.draw(g, ringSprite.x - cameraX, ringSprite.y - cameraY);
		}
	}

	/**
	 * Advances only the ring sprite that drawRing shows for the current mode.
	 */
	private static void animateRing(int time) {
		if (mode == 0){
			ringSprite.tick(time);
		}
		else{
			ringSpriteAlt.tick(time);
		}
	}

	/**
	 * While a flight runs, draws ballFlight between the ball and its target on a raised arc;
	 * otherwise draws the resting ball.
	 */
	private static final void drawBallPath(Graphics g) {
		if (ball != null) {
			if(ballFlight.x != 0 && ballFlight.y != 0){
				// Linear part: the start plus the fraction auxX / auxY of the way to the target.
				// For example, ball at 100, target at 200, and 300 of 600 flown gives 150.
				int posx = ball.x
						+ (((ballFlight.x - ball.x) * ballFlight.auxX)
								   / ballFlight.auxY);
				// The angle (auxX << 7) / auxY runs from 0 to 128, half of the 256-step table. The
				// sine lift therefore goes from 0 to about -64 pixels at mid flight and back, and
				// negative y moves the ball up the screen.
				int posy = ball.y
						+ (((ballFlight.y - ball.y) * ballFlight.auxX)
								   / ballFlight.auxY);
				// arc of the flight
				posy += sinFixed(((ballFlight.auxX << 7) / ballFlight.auxY))
						* -64 >> 10;
				ballFlight.draw(g, posx - cameraX, posy - cameraY);
			}
			else{
				ball.draw(g, ball.x - cameraX, ball.y - cameraY);
			}
		}
	}

	/**
	 * Advances a flight until its time passes the duration, then lands the ball on the target. A
	 * resting ball falls when the tile below it is empty, or is knocked when the player box
	 * touches one of its hit boxes.
	 */
	private static final void updateBall(int time) {
		if (ball != null) {
			ball.tick(time);
			ballFlight.tick(time);
			if(ballFlight.x != 0 && ballFlight.y != 0){
				ballFlight.auxX += time;
				// Landing clears x, y, auxX and auxY together, which marks the ball as resting for
				// drawBallPath and for the next call.
				if (ballFlight.auxX > ballFlight.auxY) {
					ball.x = ballFlight.x;
					ball.y = ballFlight.y;
					ballFlight.x = ballFlight.y
							= ballFlight.auxX
							= ballFlight.auxY = 0;
				}
			}
			else{
				int ballx = ball.x;
				int bally = ball.y;
				int width = playerWidth;
				int height = playerHeight;
				// Top-left corner of the player box, from the 16.16 center.
				int playerx = (player.x >> 16) - (width >> 1);
				int playery = (player.y >> 16) - (height >> 1);
				// Checks the row below the ball's tile; an empty tile there drops the ball without
				// a player hit.
				if (tileAt(ballx / tileWidth,
						bally / tileHeight + 1)
						== GameValues.tileEmpty) {
					ballFall(false);
				} else if (hitsAny(playerx, playery, width,
						height, ballx, bally,
						ball)) {
					ballFall(true);
				}
			}
		}
	}

	/**
	 * Handles a ball knock (hit true) or a lost support (hit false), then sends the ball to its
	 * next stop or removes it.
	 */
	private static final void ballFall(boolean hit) {
		if (hit) {
			// reflect the player's velocity off the ball
			int halfW = playerWidth >> 1;
			int halfH = playerHeight >> 1;
			// Normal from the ball to the player's previous center. The reflection v - 2(v·n)n
			// uses n scaled to 256 and then keeps 75 percent. For example, velocity (0, 1000) with
			// normal (0, 256) gives dot 1000 and new y = -1000, then -1000 / 100 * 75 = -750.
			int dx = (playerOldX >> 16) + halfW - ball.x;
			int dy = (playerOldY >> 16) + halfH - ball.y;
			// Or-ing in 1 keeps the divisor nonzero when both centers coincide.
			int len = sqrt(dx * dx + dy * dy) | 1;
			int nx = (dx << 8) / len;
			int ny = (dy << 8) / len;
			int velX = playerVelX;
			int velY = playerVelY;
			int dot = (playerVelX * nx >> 8) + (playerVelY * ny >> 8);
			playerVelX = (-2 * (dot * nx >> 8) + velX) / 100 * 75;
			playerVelY = (-2 * (dot * ny >> 8) + velY) / 100 * 75;
			// Putting the player back at its previous position keeps it out of the ball for the
			// next step.
			player.x = playerOldX;
			player.y = playerOldY;
		}
		// Counts every fall, including the last one.
		ballsLeft--;
		// The position is copied now because ball can be set to null below, and the effects still
		// need it.
		int ballx = ball.x;
		int bally = ball.y;
		boolean moved = false;
		for (int i = 0; i < 6; i++) {
			int idx = i * 2;
			// Zero coordinates mark stops that are absent or already used.
			if (ballTargets[idx + 0] == 0 || ballTargets[idx + 1] == 0) {
				continue;
			}
			ballFlight.x = ballTargets[idx + 0];
			ballFlight.y = ballTargets[idx + 1];
			ballFlight.auxX = 0;
			// Flight time is eight per distance unit, so a 100-pixel hop gets a duration of 800.
			int dist = distance(ballFlight.x - ball.x, ballFlight.y - ball.y);
			ballFlight.auxY = dist << 3;
			// Clearing the pair makes each stop usable once.
			ballTargets[idx + 0] = 0;
			ballTargets[idx + 1] = 0;
			moved = true;
			break;
		}
		// No stop is left: the ball counts as destroyed, shows its type's burst and debris, and is
		// removed.
		if (!moved) {
			countStat(10, 1);
			switch (ballKind) {
				case 1:
					spawnParticle(ballx, bally, 20);
					break;
				case 2:
					spawnParticle(ballx, bally, 21);
					break;
				default:
					spawnParticle(ballx, bally, 22);
					break;
			}
			spawnDebris(ballx, bally);
			ball = null;
		}
		// Same player side effects as a bounce off a round entity in updateEntities.
		if (hit) {
			if (itemState == 1) {
				itemState = 2;
				spawnParticle(player.x >> 16, player.y >> 16, 2);
			}
			if (stickyFlag == 1) {
				stickyFlag = 0;
			}
			bounceCount++;
		}
		spawnParticle(ballx, bally, 3);
		spawnParticle(ballx, bally, 1);
		pulseHud();
		// combo is raised before the check, so the first hit in a row shows no number and the
		// second shows 2.
		combo++;
		if (combo > 1) {
			spawnParticle(ballx, bally, 8 | combo << 8);
		}
		// Picks animation 3, 4 or 5 at random.
		player.playAnimation(3 + nextRandom(3), -1, false);
		Arcade.ArcadeCanvas.vibrate(350);
	}

	/**
	 * Prepares data shared by all levels. The tables and the effect sheet are built only when
	 * missing, so repeated calls are cheap. The default camera start set here is replaced when
	 * load reads a non-isometric header.
	 */
	public static final void init() {
		startCameraX = tileWidth * 12 << 9;
		startCameraY = tileHeight * 12 << 9;
		sprites = TuxedoScene.spriteData;
		ball = null;
		if (effectSheet == null) {
			effectSheet = Sprite.loadImage(196617, 0, 1);
		}
		if (!tablesReady) {
			initTables();
		}
		new Random();
	}

	/** Linear congruential generator; returns a value in [0, max). */
	public static final int nextRandom(int max) {
		// A multiply-add step on the seed, with int overflow wrapping. The low 16 bits times max,
		// shifted down by 16, fall in 0 to max - 1. For example, low bits 0x8000 and max 3 give 3
		// * 32768 >>> 16 = 1.
		random_x = -1644122275 * random_x - 1644122275;
		return max * (random_x & 0xffff) >>> 16;
	}

	/** Approximate length of the vector (dx, dy). */
	public static int distance(int dx, int dy) {
		int absY = Math.abs(dy);
		int absX = Math.abs(dx);
		return Math.max(absX, absY) + (Math.min(absX, absY) * 53 >> 7);
	}

	/** Builds the 256-step sine table (scaled by 1024) and the square root lookup table. */
	private static final void initTables() {
		// Guard so the tables are built only once.
		if (tablesReady) {
			return;
		}
		tablesReady = true;
		sineTable = new short[256];
		int sin = 0;
		int cos = 1024;
		int i;
		// Builds the first quarter by rotating the point (cos, sin) in 64 small steps of 25 / 1024
		// radians, close to a quarter turn in total.
		for (i = 0; i < 64; i++) {
			sineTable[i] = (short) sin;
			cos -= sin * 25 >> 10;
			sin += cos * 25 >> 10;
		}
		for (; i < 256; i++) {
			// The second quarter mirrors the first (entry i takes entry 127 - i), and the second
			// half negates the first half.
			if (i < 128) {
				sineTable[i] = sineTable[63 - (i - 64)];
			} else {
				sineTable[i] = (short) -sineTable[i - 128];
			}
		}
		sqrtTable = new short[256];
		for (int n = 0; n < 256; n++) {
			// Builds the root bit by bit from 256 down; a bit stays set only while root squared is
			// still no more than target. For example, n = 100 gives target 25600 and root 160.
			int target = n << 8;
			int root = 0;
			for (int bit = 256; bit != 0; bit >>= 1) {
				if ((root ^= bit) * root > target) {
					root ^= bit;
				}
			}
			sqrtTable[n] = (short) root;
		}
	}

	/**
	 * Masking to 0..255 wraps any angle, negative ones included. 64 is a quarter turn, and the
	 * result is scaled by 1024.
	 */
	public static final int sinFixed(int angle) {
		return sineTable[angle & 0xff];
	}

	/**
	 * Cosine is the sine a quarter turn (64 steps) ahead.
	 */
	public static final int cosFixed(int angle) {
		return sineTable[angle + 64 & 0xff];
	}

	/** Integer square root using the lookup table and Newton steps. */
	public static int sqrt(int value) {
		// Negative input gives 0.
		if (value < 0) {
			return 0;
		}
		short[] table = sqrtTable;
		// Large values are shifted right by an even amount so the index lands in the table. The
		// table root is then shifted back by half that amount, and one or two Newton steps (guess
		// + value / guess) / 2 refine it. For example, 1000000: table[244] is 249, times 4 is 996,
		// and one step gives (997 + 1004) >> 1 = 1000.
		if (value >= 65536) {
			if (value >= 16777216) {
				int guess;
				if (value >= 268435456) {
					if (value >= 1073741824) {
						guess = table[value >> 24] << 8;
					} else {
						guess = table[value >> 22] << 7;
					}
				} else if (value >= 67108864) {
					guess = table[value >> 20] << 6;
				} else {
					guess = table[value >> 18] << 5;
				}
				int step = guess + 1 + value / guess >> 1;
				int root = step + 1 + value / step >> 1;
				// A Newton step can land one above the floor root; this lowers it.
				if (root * root > value) {
					root--;
				}
				return root;
			}
			int guess;
			if (value >= 1048576) {
				if (value >= 4194304) {
					guess = table[value >> 16] << 4;
				} else {
					guess = table[value >> 14] << 3;
				}
			} else if (value >= 262144) {
				guess = table[value >> 12] << 2;
			} else {
				guess = table[value >> 10] << 1;
			}
			int root = guess + 1 + value / guess >> 1;
			if (root * root > value) {
				root--;
			}
			return root;
		}
		// For middle values the table entry is shifted to undo its 16-times scale, one is added,
		// and the result is corrected down. For example, 300: table[75] is 138, 138 >> 3 is 17,
		// plus one is 18, and since 324 > 300 the result is 17.
		if (value >= 256) {
			int root;
			if (value >= 4096) {
				if (value >= 16384) {
					root = table[value >> 8] + 1;
				} else {
					root = (table[value >> 6] >> 1) + 1;
				}
			} else if (value >= 1024) {
				root = (table[value >> 4] >> 2) + 1;
			} else {
				root = (table[value >> 2] >> 3) + 1;
			}
			if (root * root > value) {
				root--;
			}
			return root;
		}
		// Below 256 the table entry divided by 16 is already the floor root; for example, 200
		// gives 226 >> 4 = 14.
		return table[value] >> 4;
	}

	/** Catmull-Rom interpolation between splinePoints[1] and splinePoints[2], t in 1/4096 units. */
	public static final int spline(int t) {
		// t2 and t3 are t squared and cubed in the same 1/4096 scale. The polynomial gives p1 at t
		// = 0 and p2 at t = 4096, because at t = 4096 the bracketed terms sum to 2(p2 - p1) before
		// the halving.
		int t2 = t * t >> 12;
		int t3 = t2 * t >> 12;
		int[] p = splinePoints;
		return (((-p[0] + p[2]) * t >> 12) + (((p[0] << 1) - 5 * p[1] + (p[2] << 2) - p[3]) * t2 >> 12)
				+ ((-p[0] + 3 * (p[1] - p[2]) + p[3]) * t3 >> 12) >> 1) + p[1];
	}

	/** Copies the first real tile found in direction step back over the padding tiles. */
	private static final void setTileRun(int index, int step) {
		// Precondition: a tile other than 127 lies along the walk before it leaves the array.
		int start = index;
		for (; lvl_tiles[index] == 127; index += step) {}
		byte tile = lvl_tiles[index];
		// Horizontal runs copy a slope as tileFill instead; vertical runs copy the tile unchanged.
		if ((step == -1 || step == 1) && isSlope(tile)) {
			tile = GameValues.tileFill;
		}
		// Steps back toward the start, writing each padding cell including the start. For example,
		// a start at column 0 with two padding columns copies from column 2 into columns 1 and 0.
		do {
			index -= step;
			lvl_tiles[index] = tile;
		} while (index != start);
	}

	/**
	 * Fills the padding tiles that were added around the map.
	 */
	private static final void fillPadding(int left, int right, int top, int bottom, boolean emptyTop) {
		if (left == 0 && right == 0 && top == 0 && bottom == 0) {
			return;
		}

		// Tile coordinates of index i, advanced at the end of each pass.
		int tile_x = 0;
		int tile_y = 0;

		// First padding row at the bottom and first padding column at the right.
		int ymin = mapHeight - bottom;
		int xmin = mapWidth - right;

		int mapsize = mapWidth * mapHeight;

		for (int i = 0; i < mapsize; i++) {
			if (lvl_tiles[i] == 127) {
				// Corner cells, which lie in both a horizontal and a vertical padding band, have
				// no real tile to copy. They become solid, or empty above the map when emptyTop is
				// set.
				if (tile_x < left && tile_y < top || tile_x < left && tile_y >= ymin
						|| tile_x >= xmin && tile_y < top || tile_x >= xmin && tile_y >= ymin) {
					if (emptyTop) {
						if (tile_y < top)
							lvl_tiles[i] = GameValues.tileEmpty;
						else
							lvl_tiles[i] = GameValues.tileSolid;
					} else {
						lvl_tiles[i] = GameValues.tileSolid;
					}
				}
				else if (tile_y < top) {
					// Other padding copies the nearest real tile inward: top padding looks down,
					// bottom padding up, left padding to the right and right padding to the left.
					// Cells filled by one run are no longer 127 when the loop reaches them.
					setTileRun(i, mapWidth);
				}
				else if (tile_y >= ymin) {
					setTileRun(i, -mapWidth);
				}
				else if (tile_x < left) {
					setTileRun(i, 1);
				}
				else if (tile_x >= xmin) {
					setTileRun(i, -1);
				}
			}
			tile_x++;
			if (tile_x >= mapWidth) {
				tile_x = 0;
				tile_y++;
			}
		}
	}

	/**
	 * Loads the map from the data file
	 * @param file
	 *            The inputstream for the data file
	 * @param entry
	 *            The number of the level
	 * @throws IOException
	 *             if an IO operation fails
	 */
	public static void load(DataInputStream file, int entry, boolean small, int limited) throws IOException {
		// pathCount numbers the path records from zero in each load.
		int pathCount = 0;
		// Ball, ring and switch state is cleared first, because only records in this level set
		// them again.
		ballFlight = null;
		ball = null;
		ringSpriteAlt = null;
		ringSprite = null;
		hasFly = false;

		// Layout: one byte, then a four-byte slot per entry. The int in the entry's slot is how
		// many bytes to skip, from just after it, to reach the level, which starts with a width
		// byte and a height byte.
		file.read();
		file.skip(entry * 4);
		file.skip(file.readInt());

		mapWidth = file.read();
		mapHeight = file.read();

		int xoffset = 0;
		int yoffset = 0;
		int ybottom = 0;

		// Modes 1 and 2 grow a small map to cover the screen at 20 by 16 pixels per tile, plus one
		// tile. Extra columns go on the left in both modes; extra rows go at the bottom in mode 1
		// and at the top in mode 2. For example, a 240 by 320 screen and a 10 by 12 map give 13 by
		// 21, with xoffset 3 and, in mode 1, ybottom 9.
		if (limited == 1 || limited == 2) {
			int portableWidth = TuxedoScene.screenWidth / 20 + 1;
			int portableHeight = TuxedoScene.screenHeight / 16 + 1;
			if (portableWidth > mapWidth) {
				if (limited == 1) {
					xoffset = portableWidth - mapWidth;
				}
				else if (limited == 2) {
					xoffset = portableWidth - mapWidth;
				}
				mapWidth = portableWidth;
			}
			if (portableHeight > mapHeight) {
				if (limited == 1)
					ybottom = portableHeight - mapHeight;
				else if (limited == 2)
					yoffset = portableHeight - mapHeight;
				mapHeight = portableHeight;
			}
		}

		int mapsize = mapWidth * mapHeight;
		lvl_tiles = null;
		lvl_tiles = new byte[mapsize];
		int current_column = 0;
		int current_row = 0;
		// Cells inside the window of stored data consume a byte; the rest are marked 127 for
		// fillPadding.
		for (int i = 0; i < mapsize; i++) {
			if (current_column >= xoffset && current_column < mapWidth && current_row >= yoffset
					&& current_row < mapHeight - ybottom) {
				byte collision_byte = file.readByte();
				// Entry 44 keeps its bytes as stored. In other entries, bombs in entries before 44
				// are made inactive unless unlock bit 64 is set, each treasure counts as a spawned
				// stat 14, and a switch tile sets hasFly.
				if (entry != 44) {
					if (collision_byte == GameValues.tileBomb && (entry < 44) && !(GameDevice.hasBit(
							TuxedoScene.unlockBits, 64))) {
						collision_byte = GameValues.tileBombInactive;
					}

					if (collision_byte == GameValues.tileTreasure || collision_byte
							== GameValues.tileTreasureAlt) {
						countStat(14, 0);
					}
					if (collision_byte == GameValues.tileSwitch) {
						hasFly = true;
					}
				}

				lvl_tiles[i] = collision_byte;
			}
			else {
				// padding tile, filled in by fillPadding
				lvl_tiles[i] = 127;
			}

			current_column++;
			if (current_column >= mapWidth) {
				current_column = 0;
				current_row++;
			}
		}

		// Only mode 2 adds rows above the map, so only it asks for empty sky in the top corners.
		fillPadding(xoffset, 0, yoffset, ybottom, limited == 2);

		// Entity slots are new for every level. nodes, zIndexArray and drawOrder are made on the
		// first load only, so node entries persist until a record 18 overwrites them.
		short entityCount = file.readShort();
		entities = null;
		entities = new Sprite[40];
		if (nodes == null) {
			nodes = new int[maxObjects][];
			zIndexArray = new int[60];
			drawOrder = null;
			drawOrder = new int[maxObjects + 20];
		}

		// Each record starts with a type byte followed by its fields; a type not listed here
		// consumes nothing more.
		for (int i = 0; i < entityCount; i++) {
			int entityType = file.read();
			switch (entityType) {
				// Level header record: start cell, direction bits, layout, star minimum and tuning
				// parameters.
				case 0: {
					int startX = file.read();
					int startY = file.read();
					int direction = file.read();
					int flipBit = direction >> 1 & 1;
					int layout = file.read();
					short starPoints = file.readShort();
					// Bit 1 of direction flips the scene, and a direction of exactly 1 means free
					// play. Layout 2 is isometric and layout 3 is collect mode.
					TuxedoScene.flipped = flipBit == 1;
					TuxedoScene.isometric = layout == 2;
					TuxedoScene.freePlay = direction == 1;
					TuxedoScene.collectMode = layout == 3;
					minStarPoints = starPoints;

					short tuningCount = file.readShort();
					file.read();
					// With a count of zero, the previous tuningParameters stay in place.
					if (tuningCount > 0) {
						tuningParameters = null;
						tuningParameters = new short[tuningCount];
					}
					for(int i2=0; i2 < tuningCount; i2++){
						tuningParameters[i2] = file.readShort();
					}

					// A small load returns here, before the tile sizes, the spawn point and the
					// remaining records are set.
					if (small){
						return;
					}
					// Tile sizes are set here, so records that turn tile positions into pixels
					// rely on the header coming before them.
					if (TuxedoScene.isometric) {
						tileWidth = 40;
						tileHeight = 5;
						levelWidth = tileWidth * mapWidth - 10;
						levelHeight = tileHeight * mapHeight - 8;
					} 
					else {
						tileWidth = 20;
						tileHeight = 16;

						startCameraX = tileWidth * 12 << 9;
						startCameraY = tileHeight * 12 << 9;
						levelWidth = tileWidth * mapWidth;
						levelHeight = tileHeight * mapHeight;
					}

					// Spawn is in 16.16 pixels, shifted by the padding like every other position.
					spawnX = (startX + xoffset) * tileWidth << 16;
					// For example, startY 5 with yoffset 0 and 16-pixel tiles gives 80 << 16.
					spawnY = (startY + yoffset) * tileHeight << 16;
					break;
				}
				case 7: {
					// Spawns an entity of type 3, then adds its extra pixel shift in 16.16.
					int posX = file.read() + xoffset;
					int posY = file.read() + yoffset;
					int shiftX = file.read();
					int shiftY = file.read();
					int val1 = spawnEntity(posX, posY, 3);
					if (val1 != -1) {
						entities[val1].x += shiftX << 16;
						entities[val1].y += shiftY << 16;
					}
					break;
				}
				case 8: {
					// Java evaluates arguments left to right, so the x byte is read before the y
					// byte.
					int kind = file.read();
					spawnEntity(file.read() + xoffset,
									file.read() + yoffset,
									4 + kind);
					break;
				}
				case 10: {
					// Centers the view on the given tile, then clamps it to the level. The right
					// and bottom clamps come last, so a level smaller than the screen ends with a
					// negative value.
					GameDevice.cameraX = (file.read() + xoffset) * tileWidth - (TuxedoScene.screenWidth >> 1);
					GameDevice.cameraY = (file.read() + yoffset) * tileHeight - (TuxedoScene.screenHeight >> 1);
					if (GameDevice.cameraX < 0) {
						GameDevice.cameraX = 0;
					}
					if (GameDevice.cameraY < 0) {
						GameDevice.cameraY = 0;
					}
					if (GameDevice.cameraX > levelWidth - TuxedoScene.screenWidth) {
						GameDevice.cameraX = levelWidth - TuxedoScene.screenWidth;
					}
					if (GameDevice.cameraY > levelHeight - TuxedoScene.screenHeight) {
						GameDevice.cameraY = levelHeight - TuxedoScene.screenHeight;
					}

					new StringBuffer().append("Camera; x:").append(GameDevice.cameraX).append(" y:").append(GameDevice.cameraY).toString();
					break;
				}
				case 11: {
					int timerX = file.read() + xoffset;
					int timerY = file.read() + yoffset;
					int positionX = file.read() + xoffset;
					int positionY = file.read() + yoffset;
					int sizeX = file.read();
					int sizeY = file.read();
					// The switch entity packs its target area as auxX = tile x << 16 | width and
					// auxY = tile y << 16 | height. read returns 0 to 255, so the sizes fit the
					// low byte that updateEntities masks out.
					int switchSpawn = spawnEntity(timerX, timerY, 15);
					if (switchSpawn != -1) {
						entities[switchSpawn].auxX
							= positionX << 16 | sizeX;
						entities[switchSpawn].auxY
							= positionY << 16 | sizeY;
					}
					break;
				}
				case 12: {
					// Each ball type has a resting sprite row and a flight sprite row; ballKind is
					// stored one higher than the type.
					int ballType = file.read();
					ballKind = ballType + 1;
					int ballSprite;
					int flightSprite;
					if (ballType == 0) {
						ballSprite = 4;
						flightSprite = 3;
					} else if (ballType == 1) {
						ballSprite = 7;
						flightSprite = 6;
					} else {
						ballSprite = 10;
						flightSprite = 9;
					}
					countStat(10, 0);
					ball = new Sprite(sprites[ballSprite], true);
					ballFlight = new Sprite(sprites[flightSprite], true);
					// A zero target marks the ball as resting.
					ballFlight.x = 0;
					ballFlight.y = 0;
					ballTargets = new int[12];
					// The ball and its six stops are tile positions turned into pixels, with the
					// padding offset applied.
					ball.x = (file.read() + xoffset) * tileWidth;
					ball.y = (file.read() + yoffset) * tileHeight;
					ballTargets[0] = (file.read() + xoffset) * tileWidth;
					ballTargets[1] = (file.read() + yoffset) * tileHeight;
					ballTargets[2] = (file.read() + xoffset) * tileWidth;
					ballTargets[3] = (file.read() + yoffset) * tileHeight;
					ballTargets[4] = (file.read() + xoffset) * tileWidth;
					ballTargets[5] = (file.read() + yoffset) * tileHeight;
					ballTargets[6] = (file.read() + xoffset) * tileWidth;
					ballTargets[7] = (file.read() + yoffset) * tileHeight;
					ballTargets[8] = (file.read() + xoffset) * tileWidth;
					ballTargets[9] = (file.read() + yoffset) * tileHeight;
					ballTargets[10] = (file.read() + xoffset) * tileWidth;
					ballTargets[11] = (file.read() + yoffset) * tileHeight;
					ballsLeft = 1;
					ballTotal = 1;

					// Every stop with two nonzero coordinates adds one ball.
					for (int i2 = 0; i2 < 6; i2++){
						if (ballTargets[0 + i2 * 2] != 0
								&& ballTargets[1 + i2 * 2] != 0){
							ballsLeft++;
							ballTotal++;
						}
					}

					int ringX = file.read() + xoffset;
					int ringY = file.read() + yoffset;

					int ringSize = Math.abs(file.read());
					ringSprite = new Sprite(sprites[40], true);
					ringSpriteAlt = new Sprite(sprites[125], false);
					mode = 0;
					ringSprite.x = ringX * tileWidth;
					ringSprite.y = ringY * tileHeight;
					// The line starts at the first point of the ring's hit data: two entries past
					// the collision offset come its x and y offsets.
					short[] ringHitbox = ringSprite.getData();
					int ringHitboxPosition = ringSprite.getCollisionOffset();
					ringHitboxPosition += 2;
					lineX = ringSprite.x
							+ ringHitbox[ringHitboxPosition++];
					lineY = ringSprite.y
							+ ringHitbox[ringHitboxPosition];
					ringSprite.auxX = lineX;
					ringSprite.auxY = lineY + (tileHeight << 1);
					lineTopY = lineY;

					// A size of 1 lifts the top to the top edge of its tile row, and each step
					// above 1 adds a whole tile. For example, tileHeight 16, lineY 50 and size 3
					// give 50 - 2 = 48, then 48 - 32 = 16.
					if (ringSize > 0){
						lineTopY -= (lineY % tileHeight);
					}

					if (ringSize > 1) {
						lineTopY -= (tileHeight
							* (ringSize - 1));
					}

					break;
				}
				case 13: {
					// The catapult base tile in pixels, plus byte offsets; its point is stored as
					// 16.16.
					int catapultBaseX = (file.read() + xoffset) * tileWidth;
					int catapultBaseY = (file.read() + yoffset) * tileHeight;

					GameValues.catapultStartAngle = file.readShort();
					GameValues.catapultArmLength = file.read();
					GameValues.catapultRotationSpeed = file.readShort();
					GameValues.catapultRotationSlow = file.readShort();

					int catapultPositionX = catapultBaseX + file.read();
					int catapultPositionY = catapultBaseY + file.read();
					GameValues.catapultX = catapultPositionX << 16;
					GameValues.catapultY = catapultPositionY << 16;
					GameValues.catapultPower = file.readShort();

					new StringBuffer().append("Catapult: ").append(catapultPositionX).append(" ").append(catapultPositionY)
							.append(" startangle").append(GameValues.catapultStartAngle).toString();
					new StringBuffer().append("Catapultarmlen: ").append(GameValues.catapultArmLength).append(" rot spd ").append(GameValues.catapultRotationSpeed)
							.append(" rotslow ").append(GameValues.catapultRotationSlow).toString();
					break;
				}
				case 14: {
					int penguinTileX = file.read() + xoffset;
					int penguinTileY = file.read() + yoffset;
					short randomFactor = file.readShort();
					short startSpeedY = file.readShort();
					short startMode = file.readShort();
					GameValues.penguinStartX = penguinTileX * tileWidth;
					// The start y is the bottom edge of the given tile row.
					GameValues.penguinStartY = (penguinTileY + 1) * tileHeight;
					GameValues.penguinRandomFactor = randomFactor;
					GameValues.penguinStartSpeedY = startSpeedY;
					GameValues.penguinStartMode = startMode;
					new StringBuffer().append("PenguinStartMode: ").append(GameValues.penguinStartMode).toString();
					new StringBuffer().append("PenguinStartPos: ").append(GameValues.penguinStartX).append(" ").append(GameValues.penguinStartY).toString();
					new StringBuffer().append("PenguinRandomFactor: ").append(GameValues.penguinRandomFactor).append(" PenguinStartSpeedY: ")
							.append(GameValues.penguinStartSpeedY).toString();
					break;
				}
				case 15: {
					int goalTileX = file.read() + xoffset;
					int goalTileY = file.read() + yoffset;
					int goalOffsetX = file.read();
					file.read();
					// Goal x uses the byte offset and goal y the middle of the tile row; the
					// fourth byte is read and dropped.
					GameValues.catapultGoalX = goalTileX * tileWidth + goalOffsetX;
					GameValues.catapultGoalY = goalTileY * tileHeight + (tileHeight >> 1);
					new StringBuffer().append("Catapult goal: ").append(GameValues.catapultGoalX).append(" ").append(GameValues.catapultGoalY).toString();
					break;
				}
				case 16: {
					int boundTileX = file.read() + xoffset;
					int boundTileY = file.read() + yoffset;
					int boundTilesW = file.read();
					int boundTilesH = file.read();
					// Camera bounding box for camera mode 2, in pixels.
					boundingx = boundTileX * tileWidth;
					boundingy = boundTileY * tileHeight;
					boundingwidth = boundTilesW * tileWidth;
					boundingheight = boundTilesH * tileHeight;
					new StringBuffer().append("Catapult camera: ").append(boundingx).append(" ").append(boundingy).append(" ")
							.append(boundingwidth).append(" ").append(boundingheight).toString();
					break;
				}
				case 17: {
					file.read();
					break;
				}
				case 18: {
					// Map node record. Unlike the other records it gets no padding offset, and
					// objIndex must be below maxObjects.
					int objIndex = file.read();
					int creationx = file.read();
					int creationy = file.read();
					int kind = file.read();
					int theme = file.read();
					int style = file.read();
					file.read();
					int link0 = file.read();
					int link1 = file.read();
					int link2 = file.read();
					int link3 = file.read();

					nodes[objIndex] = new int[10];
					nodes[objIndex][0] = creationx * tileWidth;
					nodes[objIndex][1] = creationy * tileHeight;
					nodes[objIndex][2] = style;
					nodes[objIndex][3] = objIndex;
					nodes[objIndex][4] = kind;
					nodes[objIndex][5] = theme;
					nodes[objIndex][6] = link0;
					nodes[objIndex][7] = link1;
					nodes[objIndex][8] = link2;
					nodes[objIndex][9] = link3;
					// Odd rows move 20 pixels right, which gives the staggered map layout.
					if (creationy % 2 == 1) {
						nodes[objIndex][0] += 20;
					}
					break;
				}
				case 19: {
					// The path point is stored as the triple (value + 1, x, y). The + 1 keeps a
					// read value of 0 apart from an empty triple. At most 20 triples fit.
					zIndexArray[(pathCount * 3) + 1] = file.read() * tileWidth;
					zIndexArray[(pathCount * 3) + 2] = file.read() * tileHeight;
					zIndexArray[(pathCount * 3) + 0] = file.read() + 1;
					pathCount++;
					break;
				}
				default:
					break;
			}
		}

		// For isometric levels, level state 39 is set to 5 when the array is long enough. Unlocks
		// and difficulty are then updated, and nodes and path points are put in draw order.
		if (TuxedoScene.isometric) {
			if (TuxedoScene.levelStates.length >= 39) {
				TuxedoScene.levelStates[39] = 5;
			}
			advanceStage();
			sortObjects();
		}
		file.close();
		Arcade.ArcadeCanvas.clearCacheMask(
								   Arcade.ArcadeCanvas.cacheMask);
		// hasBall decides whether the ring and ball are drawn and updated, and how the result
		// screen looks.
		TuxedoScene.hasBall = ball != null;
	}

	/**
	 * Sort key for drawOrder: a node's pixel y, or for ids from 256 up, the y of path triple id -
	 * 256. Empty entries get Integer.MAX_VALUE and so sink to the end.
	 */
	private static int getObjCost(int id) {
		if (id < 256) {
			if (nodes[id] != null) {
				return nodes[id][1];  //y
			}
		} else {
			id = (id - 256) * 3;
			if (zIndexArray[id + 0] != 0) {
				return zIndexArray[id + 2];
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Fills drawOrder from index 1, leaving slot 0 as it was, then bubble-sorts by ascending y
	 * until a pass makes no swap. With maxObjects at 40 there are 59 ids: nodes 1 to 39 and path
	 * ids 256 to 275.
	 */
	private static void sortObjects() {
		boolean sorted;
		int count = maxObjects;
		count += 20;
		for (int i = 1; i < count; i++) {
			if (i < maxObjects)
				drawOrder[i] = i;
			else
				drawOrder[i] = 256 + (i - maxObjects);
		}

		do {
			sorted = true;
			for (int i = 1; i < count - 1; i++) {
				if (getObjCost(drawOrder[i])
						>   getObjCost(drawOrder[i + 1])) {
					int j = drawOrder[i];
					drawOrder[i] = drawOrder[i + 1];
					drawOrder[i + 1] = j;
					sorted = false;
				}
			}
		}
		while (!sorted);
	}

	/**
	 * A node counts as unlocked when any of its four links (fields 6 to 9, where 0 means none)
	 * points to a level with state 2 or more. Kind 0 nodes become 2 at once; other kinds only move
	 * from 0 to 1.
	 */
	private static void unlockLevels() {
		for (int i = 0; i < maxObjects; i++) {
			if (nodes[i] != null) {
				boolean unlocked = false;
				for (int j = 6; j <= 9; j++) {
					if (nodes[i][j] > 0 && TuxedoScene.levelStates[nodes[i][j]] >= 2) {
						unlocked = true;
					}
				}
				if (unlocked && nodes[i][4] == 0) {
					TuxedoScene.levelStates[i] = 2;
				} else if (unlocked && nodes[i][4] > 0 && TuxedoScene.levelStates[i] == 0) {
					TuxedoScene.levelStates[i] = 1;
				}
			}
		}
	}

	private static void advanceStage() {
		// Runs twice because a kind 0 node set to 2 in one pass can unlock nodes that were checked
		// before it in that pass.
		unlockLevels();
		unlockLevels();
		boolean finished = false;
		// The stage is done when a kind 3 node whose theme is difficulty - 1 has state 2 or more.
		// Difficulty 1, 2 or 3 then steps up by one.
		for (int i = 0; i < maxObjects; i++) {
			if (nodes[i] != null && nodes[i][4] == 3 && TuxedoScene.levelStates[i] >= 2
					&& nodes[i][5] == TuxedoScene.difficulty - 1) {
				finished = true;
				break;
			}
		}
		if (finished) {
			switch (TuxedoScene.difficulty) {
				case 1:
					TuxedoScene.difficulty = 2;
					levelChanged = true;
					return;
				case 2:
					TuxedoScene.difficulty = 3;
					levelChanged = true;
					return;
				case 3:
					TuxedoScene.difficulty = 4;
					levelChanged = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Themes 0 to 3 set the two sky strips and the four sky colors; any other value leaves the
	 * previous ones. Theme 2 has no second strip.
	 */
	public static void setTheme(int levelTheme) {
		if (hudIcons == null) {
			hudIcons = new Sprite[2];
		}
		if (hudColors == null) {
			hudColors = new int[4];
		}

		if (levelTheme == 0) {
			hudIcons[0] = new Sprite(sprites[111], false);
			hudIcons[1] = new Sprite(sprites[110], false);
			hudColors[0] = 0xffa055;
			hudColors[1] = 0xfffd7d;
			hudColors[2] = 0x99e6ff;
			hudColors[3] = 0x8d7e7f;
			return;
		}
		if (levelTheme == 1) {
			hudIcons[0] = new Sprite(sprites[113], false);
			hudIcons[1] = new Sprite(sprites[112], false);
			hudColors[0] = 0x8bcaff;
			hudColors[1] = 0xfef001;
			hudColors[2] = 0xa9dcea;
			hudColors[3] = 0xfcffff;
			return;
		}
		if (levelTheme == 2) {
			hudIcons[0] = new Sprite(sprites[114], false);
			hudIcons[1] = null;
			hudColors[0] = 0x5596b1;
			hudColors[1] = 0x846d51;
			hudColors[2] = 0x846d51;
			hudColors[3] = 0xc4641d;
			return;
		}
		if (levelTheme == 3) {
			hudIcons[0] = new Sprite(sprites[115], false);
			hudIcons[1] = new Sprite(sprites[116], false);
			hudColors[0] = 0x45C4ED;
			hudColors[1] = 0xf2d4d8;
			hudColors[2] = 0xFFFFFF;
			hudColors[3] = 0xB6DBF3;
		}
	}

	/**
	 * Paint order matters: the sky first, then grass for theme 2 nodes or far hills in free play,
	 * then back tiles and front tiles on top. The current node must exist.
	 */
	public static void render(Graphics g) {
		//Render background below the tiles depending on the type.
		drawSky(g, false);
		if (nodes[TuxedoScene.currentLevel][5] == 2)
			drawGrass(g);
		else
		if (TuxedoScene.freePlay)
			drawHills(g, true);

		drawBackTiles(g, 0, TuxedoScene.screenWidth, TuxedoScene.screenHeight, cameraX, cameraY);
		drawFrontTiles(g, 0, TuxedoScene.screenWidth, TuxedoScene.screenHeight, cameraX, cameraY);
	}

	private static void drawSky(Graphics g, boolean baseLayer) {
		// The sky picture is 300 pixels wide and at least 300 tall, or the screen height if that
		// is larger.
		int h = 300;
		if (300 < TuxedoScene.screenHeight) {
			h = TuxedoScene.screenHeight;
		}
		int tmpW = 300 - TuxedoScene.screenWidth;
		int tmpH = h - TuxedoScene.screenHeight;
		int percX;
		int percY;

		if (baseLayer) {
			percX = -hudIcons[0].getOriginX();
			percY = 0;
		} else {
			// Parallax: the camera's percentage through the scrollable range moves the sky over
			// its own spare range. The divisor is negative for a level wider than the screen, and
			// | 1 keeps it nonzero. For example, screen 240, level 1240 and camera 500 give
			// divisor -999, percent -50 and shift (300 - 240) * -50 / 100 = -30.
			int tmpBgW = TuxedoScene.screenWidth - levelWidth | 1;
			int tmpBgH = TuxedoScene.screenHeight - levelHeight | 1;
			int pctX = (100 * cameraX) / tmpBgW;
			int pctY = (100 * cameraY) / tmpBgH;
			percX = (tmpW * pctX) / 100;
			percY = (tmpH * pctY) / 100;
		}
		// fillY is the horizon. A 110-pixel gradient sits above it and another below it, with
		// solid color beyond both.
		int fillY = percY + 150;

		int gradRy;
		int gradRh;

		//Fill paddings if not large enough
		if ((gradRh = fillY - 110) > 0) {
			g.setColor(hudColors[0]);
			g.fillRect(0, 0, TuxedoScene.screenWidth, gradRh);
		}

		if ((gradRy = fillY + 110) < TuxedoScene.screenHeight) {
			g.setColor(hudColors[3]);
			g.fillRect(0, gradRy, TuxedoScene.screenWidth, TuxedoScene.screenHeight - gradRy);
		}

		TuxedoMenu.fillGradient(g, 0, gradRh, TuxedoScene.screenWidth, 110,
									   hudColors[0],
									   hudColors[1], 5);
		TuxedoMenu.fillGradient(g, 0, fillY, TuxedoScene.screenWidth, 110,
									   hudColors[2],
									   hudColors[3], 5);
		int xad;
		int h0 = hudIcons[0].getWidth();
		int h1 = hudIcons[0].getOriginX();

		// Moves the first strip copy right until it reaches the screen, then repeats copies across
		// the width.
		for (xad = (150 - h0) + (percX); (xad + h0) <= 0; ) {
			xad += h0;
		}

		for (; (xad - h1) < TuxedoScene.screenWidth; ) {
			hudIcons[0].draw(g, xad, fillY);
			xad += h0;
		}

		if (hudIcons[1] != null) {
			h0 = hudIcons[1].getWidth();
			// The second strip also scrolls on its own, by one strip width per 4000 units of
			// scrollOffset.
			int offsetX = h0 * (TuxedoScene.scrollOffset % 4000) / 4000;
			xad = (150 - h0) + (percX) - offsetX;
			while (xad < -h0) {
				xad += h0;
			}
			for (; xad < (TuxedoScene.screenWidth + 150); ) {
				hudIcons[1].draw(g, xad, fillY);
				xad += h0;
			}
		}
	}

	/**
	 * Theme 2 levels use one field sprite; the others load the two hill layers.
	 */
	public static final void loadBackground() {
		if (nodes[TuxedoScene.currentLevel][5] == 2) {
			fieldSprite = new Sprite(sprites[20], true);
			return;
		}
		skyLayerA = new Sprite(sprites[18], false);
		skyLayerB = new Sprite(sprites[19], false);
	}

	private static void drawGrass(Graphics g) {
		// Drawn only in scene state 1002.
		if (TuxedoScene.state != 1002) return;
		g.setClip(0, 0, TuxedoScene.screenWidth, TuxedoScene.screenHeight);

		int x = cameraX;
		int y = cameraY;

		Sprite field;
		int w = (field = fieldSprite).getWidth();
		int h = field.getHeight();

		int drift = TuxedoScene.driftTime >> 6;
		int wave = TuxedoScene.driftTime >> 10;
		// The offsets combine the camera, the drift and a slow cosine sway, and bit 1 of the level
		// number picks the drift direction. Java's % keeps the sign, so the start lies between -2w
		// and 0, and the do loops tile past the screen edge.
		int fx = -w + ((17 * cosFixed(wave + wave) >> 10) - x
				+ ((TuxedoScene.currentLevel & 2) == 0 ? -drift : drift)) % w;
		int oy = -h + (-drift - y) % h;
		int btw = TuxedoScene.screenWidth;
		int bth = TuxedoScene.screenHeight;
		int xd = fx;
		do {
			int yd = oy;
			do {
				field.draw(g, xd, yd);
			} while ((yd += h) < bth);
		} while ((xd += w) < btw);
	}

	public static final void drawHills(Graphics g, boolean farlayer) {
		g.setClip(0, 0, TuxedoScene.screenWidth, TuxedoScene.screenHeight);
		int x = cameraX;
		int y = cameraY;
		Sprite layer;
		int hills_w;
		int hills_h;
		int offx;
		int offy;

		// The far layer moves with a quarter of the camera and the near layer with half, which
		// gives depth.
		if (farlayer) {
			hills_w = (layer = skyLayerA).getWidth();
			hills_h = layer.getHeight();
			int b = TuxedoScene.driftTime >> 7;
			int xd = b >> 6;
			offx = -hills_w + ((7 * cosFixed(xd + xd) >> 10) - (x >> 2)) % hills_w;
			offy = -hills_h - (-b + (y >> 2)) % hills_h;
		} else {
			hills_w = (layer = skyLayerB).getWidth();
			hills_h = layer.getHeight();
			int b = TuxedoScene.driftTime >> 6;
			int xd = b >> 5;
			int drift = (TuxedoScene.currentLevel & 2) == 0
					 ? -(TuxedoScene.driftTime >> 6)
					 : TuxedoScene.driftTime >> 6;
			offx = -hills_w + ((15 * sinFixed(xd) >> 10) - (x >> 1) + drift) % hills_w;
			offy = -hills_h - (-b + (y >> 1)) % hills_h;
		}

		int btw = TuxedoScene.screenWidth;
		int bth = TuxedoScene.screenHeight;
		int xd = offx;
		do {
			int yd = offy;
			do {
				layer.draw(g, xd, yd);
			} while ((yd += hills_h) < bth);
		} while ((xd += hills_w) < btw);
	}

	/**
	 * Takes the first free slot of 40 and returns its index, or -1 when all are in use. The tile
	 * position becomes 16.16 pixels; for example, tile 3 with 20-pixel tiles gives 60 << 16. auxX
	 * and auxY keep the tile below, which updateEntities checks for support.
	 */
	private static int spawnEntity(int x, int y, int id) {
		for (int i = 0; i < 40; i++) {
			if (entities[i] == null) {
				entities[i] = new Sprite(
										  sprites[sprite_ids[id]], true);
				entities[i].type = id;
				entities[i].x
						= ((x << 16) * tileWidth);
				entities[i].y
						= ((y << 16) * tileHeight);

				entities[i].auxX = x;
				entities[i].auxY = (y + 1);

				// Types 4 to 9 get a random timer of 0 to 2499.
				if (id == 4 || id == 5 || id == 6
						|| id == 7 || id == 8 || id == 9) {
					entities[i].timer
							= nextRandom(2500);
				}

				countStat(id, 0);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Plays the effects for the type, counts the entity as destroyed and frees the slot. Types 4
	 * to 9 and 11 to 13 get a burst (17 for type 8, 18 for type 6, 5 otherwise), particle 1, a HUD
	 * pulse, a combo step and vibration. Type 14 gets particle 1 or 16 at random.
	 */
	private static void killEntity(int id) {
		int i2 = entities[id].type;
		switch (i2) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13: {
			// Effects appear at the middle of the entity's tile.
			int x = (entities[id].x >> 16) + (tileWidth >> 1);
			int y = (entities[id].y >> 16) + (tileHeight >> 1);
			if (i2 == 8) {
				spawnParticle(x, y, 17);
			} else if (i2 == 6) {
				spawnParticle(x, y, 18);
			} else {
				spawnParticle(x, y, 5);
			}
			spawnParticle(x, y, 1);
			pulseHud();
			combo++;
			Arcade.ArcadeCanvas.vibrate(350);
			if (combo > 1) {
				spawnParticle(x, y, 8 | combo << 8);
			}
			break;
		}
		case 14:
			if (nextRandom(2)
					== 0) {
				spawnParticle(
					(entities[id].x >> 16)
							+ (tileWidth >> 1),
					(entities[id].y >> 16)
							+ (tileHeight >> 1),
					1);
			} else {
				spawnParticle(
					(entities[id].x >> 16)
							+ (tileWidth >> 1),
					(entities[id].y >> 16)
							+ (tileHeight >> 1),
					16);
			}
			pulseHud();
			break;
		default:
			break;
		}

		countStat(i2, 1);
		entities[id] = null;
	}

	/**
	 * Types 0 and 2 are not drawn. Others are drawn when a box twice their size around the draw
	 * point overlaps the screen.
	 */
	public static final void drawEntities(Graphics g) {
		int i1;
		int j1;

		for (int i = 0; i < 40; i++) {
			if (entities[i] != null) {
				int j2 = entities[i].type;
				i1 = (entities[i].x >> 16) - cameraX;
				j1 = (entities[i].y >> 16) - cameraY;
				switch (j2) {
				case 0:
				case 2:
					break;

				default:
					if (collisionRectToRect(i1 - entities[i].getWidth(), j1
							- entities[i].getHeight(),
							entities[i].getWidth() << 1,
							entities[i].getHeight() << 1, 0, 0,
							TuxedoScene.screenWidth, TuxedoScene.screenHeight)) {
						entities[i].draw(g, i1, j1);
					}
					break;
				}
			}
		}

		// The ring and ball are drawn after the entities, on top of them.
		if (TuxedoScene.hasBall) {
			drawRing(g);
			drawBallPath(g);
		}
	}

	/**
	 * Runs entity logic for one frame: the support check, round bounces and switches, then the
	 * ring and ball.
	 */
	public static final void updateEntities(int time) {
		int width = playerWidth;
		int height = playerHeight;
		int playerx = (player.x >> 16) - (width >> 1);
		int playery = (player.y >> 16) - (height >> 1);
		for (int i = 0; i < 40; i++) {
			if (entities[i] != null) {
				int type = entities[i].type;
				int ex = entities[i].x >> 16;
				int ey = entities[i].y >> 16;
				if (type != 0) {
					// Entities other than types 2, 3 and 15 die when the tile below them (auxX,
					// auxY) is empty.
					if (type != 2 && type != 3 && type != 15
							&& tileAt(entities[i].auxX, entities[i].auxY) == GameValues.tileEmpty) {
						killEntity(i);
					} else {
						switch (type) {
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 11:
							case 12:
							case 13: {
								entities[i].tick(time);
								// Round hit area from the sprite data: two entries past the
								// collision offset come center x, center y and radius, relative to
								// the entity.
								short[] data = entities[i].getData();
								int offset = entities[i].getCollisionOffset();
								offset += 2;
								int cx = ex + data[offset++];
								int cy = ey + data[offset++];
								short radius = data[offset];
								int diameter = radius << 1;
								int halfW = playerWidth >> 1;
								int halfH = playerHeight >> 1;
								int playerRadius = halfW < halfH ? halfW : halfH;
								int pcx = playerx + halfW;
								int pcy = playery + halfH;
								int reach = playerRadius + radius;
								int dx = pcx - cx;
								int dy = pcy - cy;
								int oldX = playerOldX;
								int oldY = playerOldY;
								// A cheap box test comes first, then an exact circle test that
								// treats the player as a circle with the smaller of its half sizes
								// as radius.
								if (collisionRectToRect(pcx - playerRadius, pcy - playerRadius, playerRadius << 1,
										playerRadius << 1, cx - radius, cy - radius, diameter, diameter)
										&& dx * dx + dy * dy < reach * reach) {
									// reflect the player's velocity off the circle
									int nx0 = (playerOldX >> 16) + halfW - cx;
									int ny0 = (playerOldY >> 16) + halfH - cy;
									int len = sqrt(nx0 * nx0 + ny0 * ny0) | 1;
									int nx = (nx0 << 8) / len;
									int ny = (ny0 << 8) / len;
									int velX = playerVelX;
									int velY = playerVelY;
									int dot = (playerVelX * nx >> 8) + (playerVelY * ny >> 8);
									// Reflects as in ballFall but keeps tuningParameters[6]
									// percent; with 80, a reflected 1000 becomes 1000 / 100 * 80 =
									// 800.
									short damping = tuningParameters[6];
									playerVelX = (-2 * (dot * nx >> 8) + velX) / 100 * damping;
									playerVelY = (-2 * (dot * ny >> 8) + velY) / 100 * damping;
									// Restoring the previous position keeps the player outside the
									// circle.
									player.x = oldX;
									player.y = oldY;
									// Type 3 stays and gives particle 1; the other round types are
									// destroyed on contact.
									if (type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 9
											|| type == 11 || type == 12 || type == 13) {
										killEntity(i);
									}
									if (itemState == 1) {
										itemState = 2;
										spawnParticle(player.x >> 16, player.y >> 16, 2);
									}
									if (stickyFlag == 1) {
										stickyFlag = 0;
									}
									bounceCount++;
									if (type == 3) {
										spawnParticle(player.x >> 16, player.y >> 16, 1);
									}
									// With unlock bit 1, each bounce turns on a 900-unit effect
									// timer.
									if (GameDevice.hasBit(TuxedoScene.unlockBits, 1)) {
										GameDevice.effectTimer = 900;
									}
									player.playAnimation(3 + nextRandom(3), -1, false);
								}
								break;
							}
							case 15:
								// A switch fires only while its animation is 0, and setting
								// animation 1 at the end keeps it from firing again while it stays
								// at 1. It swaps switch tiles and empty tiles in its area, with a
								// particle on each cell whose x and y share parity.
								if (entities[i].animation == 0
										&& hitsAny(playerx, playery, width, height, ex, ey, entities[i])) {
									// toggle the tiles of the linked area
									int startX = entities[i].auxX >> 16;
									int startY = entities[i].auxY >> 16;
									int endX = startX + (entities[i].auxX & 0xff);
									int endY = startY + (entities[i].auxY & 0xff);
									for (int tx = entities[i].auxX >> 16; tx < endX; tx++) {
										for (int ty = entities[i].auxY >> 16; ty < endY; ty++) {
											int tile;
											if ((tile = tileAt(tx, ty)) == GameValues.tileSwitch) {
												setTile(tx, ty, GameValues.tileEmpty);
												if ((tx & 1) == (ty & 1)) {
													spawnParticle(tx * tileWidth, ty * tileHeight, 3);
												}
											} else if (tile == GameValues.tileEmpty) {
												setTile(tx, ty, GameValues.tileSwitch);
												if ((tx & 1) == (ty & 1)) {
													spawnParticle(tx * tileWidth, ty * tileHeight, 3);
												}
											}
										}
									}
									entities[i].setAnimation(1);
								}
								break;
							default:
								break;
						}
					}
				}
			}
		}
		if (TuxedoScene.hasBall) {
			animateRing(time);
			updateBall(time);
		}
	}

	/**
	 * Kind 0 records a spawn and adds the type's score to possibleScore; kind 1 records a kill and
	 * adds it to earnedScore. Types must be below 16 to fit statCounts.
	 */
	public static final void countStat(int type, int kind) {
		statCounts[type * 2 + kind]++;
		if (kind == 0) {
			possibleScore += GameValues.entityScores[type];
			return;
		}
		if (kind == 1) {
			earnedScore += GameValues.entityScores[type];
		}
	}

	/**
	 * statCounts is cleared only once prepare has allocated it.
	 */
	public static final void resetStats() {
		scoreTierA = 0;
		scoreTierB = 0;
		scoreTierC = 0;
		tileScoreOffset = 0;
		earnedScore = 0;
		possibleScore = 0;
		if (statCounts != null) {
			for (int i = 0; i < 32; i++) {
				statCounts[i] = 0;
			}
		}
	}

	/**
	 * Spawn counters of types 4 to 13.
	 */
	public static final int sumEvenStats() {
		return statCounts[8] + statCounts[10] + statCounts[12] + statCounts[14] + statCounts[16]
				+ statCounts[18] + statCounts[20] + statCounts[22] + statCounts[24] + statCounts[26];
	}

	/**
	 * Kill counters of types 4 to 13; showResults gives 5 points for each.
	 */
	public static final int sumOddStats() {
		return statCounts[9] + statCounts[11] + statCounts[13] + statCounts[15] + statCounts[17]
				+ statCounts[19] + statCounts[21] + statCounts[23] + statCounts[25] + statCounts[27];
	}

	/**
	 * Treasures placed (type 14 spawned).
	 */
	public static final int getTreasureCount() {
		return statCounts[28];
	}

	/**
	 * Treasures taken (type 14 destroyed).
	 */
	public static final int getTreasuresTaken() {
		return statCounts[29];
	}

	/**
	 * A pixel outside the map counts as blocked. Inside the map, any tile other than the two
	 * passable tiles blocks.
	 */
	private static boolean isBlocked(int playerRemainderX, int playerRemainderY){
		if(playerRemainderX >= 0 && playerRemainderX <= (mapWidth * tileWidth) - 1
				&& playerRemainderY >= 0 && playerRemainderY <= (mapHeight * tileHeight) - 1){
			int state = tileAt(playerRemainderX / tileWidth, playerRemainderY / tileHeight);
			if(GameValues.tilePassable != state && GameValues.tilePassableAlt != state) return true;
			return false;
		}
		return true;
	}

	/**
	 * Moves the box from the 16.16 top-left (x, y) by (collX, collY) in whole-pixel steps along
	 * the longer axis, and stops at the first step whose corners hit something. Returns 0 for
	 * free, 1 for solid, 2 for slope and 3 for the map border. For example, a move of 5 by 2
	 * pixels tests offsets (1,0), (2,0), (3,1), (4,1) and (5,2).
	 */
	public static int sweepMove(int x, int y, int width, int height, int collX, int collY, int loc) {
		int collisionReturn = 0;

		int playerX = x >> 16;
		int playerY = y >> 16;
		// The whole-pixel delta is taken after adding, so fractions carried in x and y count.
		int gridX = (((x + collX) >> 16));
		int gridY = (((y + collY) >> 16));
		gridX -= playerX;
		gridY -= playerY;
		
		bounceX = 0;
		bounceY = 0;

		playerNormalX = collX;
		playerNormalY = collY;

		int wholeAmountSteps = Math.max(Math.abs(gridX), Math.abs(gridY));
		// A move shorter than a pixel still tests the current position once.
		if(wholeAmountSteps == 0) wholeAmountSteps = 1;
		for(int step = 1; step <= wholeAmountSteps; step++){
			int amountX = gridX * step / wholeAmountSteps;
			int amountY = gridY * step / wholeAmountSteps;
			collisionReturn = tryTile(playerX + amountX, playerY + amountY, width, height, loc);
			if (collisionReturn != 0){
				// The normal becomes the last free offset, or 0 when the first step already hits.
				playerNormalX = ((gridX * (step - 1) / wholeAmountSteps) << 16);
				playerNormalY = ((gridY * (step - 1) / wholeAmountSteps) << 16);
				// A slope hit whose side test already set a diagonal push skips the axis push
				// below.
				if (collisionReturn != 2 || (collisionReturn == 2 && !sideTest(playerX + (width >> 1),
						playerY + (height >> 1)))) {
					// Other slope hits bounce with the default strength.
					if (collisionReturn == 2) {
						bounceX = tuningParameters[7];
						bounceY = tuningParameters[8];
					}
					// For solid tiles, the push goes against the movement on each axis whose
					// leading edge is blocked; for example, moving right into a wall gives pushX =
					// -256.
					if (collisionReturn != 2) {
						if (collX > 0) {
							if (isBlocked(playerX + width + amountX, playerY) || isBlocked(playerX + width + amountX, playerY + height)) {
								pushX = -256;
							}
						}
						else if (collX < 0) {
							if (isBlocked(playerX + amountX, playerY) || isBlocked(playerX + amountX, playerY + height)) {
								pushX = 256;
							}
						}
						
						if (collY > 0) {
							if (isBlocked(playerX, playerY + height + amountY) || isBlocked(playerX + width, playerY + height + amountY)) {
								pushY = -256;
							}
						}
						else if (collY < 0) {
							if (isBlocked(playerX, playerY + amountY) || isBlocked(playerX + width, playerY + amountY)) {
								pushY = 256;
							}
						}
					}

					// Fallback when nothing set a push: push against vertical movement first, or
					// else against horizontal movement.
					if(pushX == 0 && pushY == 0)
					{
						if (collY > 0) {
							pushY = -256;
						} else if (collY < 0) {
							pushY = 256;
						} else if (collX > 0) {
							pushX = -256;
						} else {
							pushX = 256;
						}
					}
				}

				// With unlock bit 8, a loc 1 hit that is not the border breaks the last hit tile
				// and its four neighbors.
				if (loc == 1 && collisionReturn != 3
						&& GameDevice.hasBit(
						TuxedoScene.unlockBits,
						8)) {
					breakNeighbors(lastHitX
										   / tileWidth, lastHitY / tileHeight);
				}
				break;
			}
		}

		return collisionReturn;
	}

	/**
	 * Returns 3 with a bounce of 125 when the box leaves the map. In state 1002 the top is open,
	 * so a box above the map returns 0 without any tile checks. Otherwise the bottom corners are
	 * tested before the top corners, and the first nonzero result wins.
	 */
	private static int tryTile(int playerX, int playerY, int width, int height, int loc) {
		if (TuxedoScene.state == 1002) {
			if (playerX < 0 || playerX + width > (mapWidth * tileWidth) - 1
					|| playerY + height > (mapHeight * tileHeight) - 1) {
				bounceX = 125;
				bounceY = 125;
				return 3;
			}
			if (playerY < 0){
				return 0;
			}
		} else if (playerX < 0 || playerX + width > (mapWidth * tileWidth) - 1
				|| playerY < 0 || playerY + height > (mapHeight * tileHeight) - 1) {
			bounceX = 125;
			bounceY = 125;
			return 3;
		}

		int result = 0;
		if((result = tryBreakable(playerX, playerY + height, loc)) != 0) return result;
		if((result = tryBreakable(playerX + width, playerY + height, loc)) != 0) return result;

		if((result = tryBreakable(playerX, playerY, loc)) != 0) return result;
		if((result = tryBreakable(playerX + width, playerY, loc)) != 0) return result;

		return 0;
	}

	/**
	 * Checks whether the tile at the point is solid and also breaks the tile.
	 */
	private static int tryBreakable(int playerX, int playerY, int loc){
		int tileX = playerX / tileWidth;
		int tileY = playerY / tileHeight;

		// result starts as solid. Passable tiles clear it, and slope tiles count (as 2) only when
		// the point is inside their solid triangle.
		int result = 1;
		int type = tileAt(tileX, tileY);

		if(GameValues.tilePassable == type || GameValues.tilePassableAlt == type) result = 0;

		if(isSlope(type)){
			result = hitsSlope(playerX - (tileX * tileWidth), playerY - (tileY * tileHeight), type) ? 2 : 0;
		}

		if (result != 0) {
			// loc 1 and loc 2 look the tile up in breakTable rows of {tile, replacement, bounce
			// flag}. loc 1 honors stickyFlag and loc 2 scores treasures; other loc values only
			// report the hit.
			switch (loc) {
			case 1: {
				boolean bounceState = result != 0;
				for (int i2 = 0; i2 < GameValues.breakTable.length; i2++) {
					if (type == GameValues.breakTable[i2][0]) {
						// Sticky: the tile is removed and the hit gives no bounce.
						if (stickyFlag != 0){
							tileScoreOffset++;
							setTile(tileX, tileY, GameValues.tileEmpty);
							GameDevice.tileBroken = true;
							spawnParticle(player.x >> 16,
										  player.y >> 16,
										  12);
							bounceState = false;
							result = 0;
						} else {
							setTile(tileX, tileY, GameValues.breakTable[i2][1]);

							if (GameValues.breakTable[i2][1] == GameValues.tileEmpty) {
								tileScoreOffset++;
							}
							GameDevice.tileBroken = true;
							spawnParticle(player.x >> 16,
										  player.y >> 16,
										  12);

							// Flag 0 lets the move pass through the broken tile.
							if (GameValues.breakTable[i2][2] == 0) {
								//Prevents bounce
								bounceState = false;
								result = 0;
							}
						}

						// A bomb also breaks the area around it.
						if (type == GameValues.tileBomb) {
							breakNeighborsAt(tileX, tileY);
						}
						break;
					}
				}

				if (bounceState) {
					setBounce(type);
				}
				break;
			}
			case 2: {
				boolean bounceState2 = result != 0;
				for (int i2 = 0; i2 < GameValues.breakTable.length; i2++) {
					if (type == GameValues.breakTable[i2][0]) {
						setTile(tileX, tileY, GameValues.breakTable[i2][1]);
						if (GameValues.breakTable[i2][2] == 0) {
							//Prevents bounce
							bounceState2 = false;
							result = 0;
						}
						if (type == GameValues.tileTreasure
								|| type == GameValues.tileTreasureAlt) {
							if ((nextRandom(2) & 1) == 0) {
								spawnParticle(
										playerX + (tileWidth >> 1),
										playerY + (tileHeight >> 1),
										1);
							} else {
								spawnParticle(
										playerX + (tileWidth >> 1),
										playerY + (tileHeight >> 1),
										16);
							}
							pulseHud();
							countStat(14, 1);
						}

						if (type == GameValues.tileBomb) {
							breakNeighborsAt(tileX, tileY);
						}
						break;
					}
				}

				if (bounceState2) {
					setBounce(type);
				}
				break;
			}
			default:
				break;
			}
			
			// Recorded whenever the tile was first found solid, even if breaking it later cleared
			// result.
			lastHit = type;
			lastHitX = playerX;
			lastHitY = playerY;
		}

		return result;
	}

	/**
	 * Breaks a rough disc around a bomb: rows 4 away span 3 tiles, rows 3 away span 5, and rows 0
	 * to 2 away span 7. Inner cells get breakTile twice, so a tile whose replacement is breakable
	 * goes through two stages. Particles mark the center and four points 20 pixels out diagonally.
	 */
	private static void breakNeighborsAt(int gridX, int gridY){
		int basex = gridX * tileWidth;
		int basey = gridY * tileHeight;
		spawnParticle(basex, basey, 3);
		spawnParticle(basex - 20, basey + 20, 3);
		spawnParticle(basex - 20, basey - 20, 3);
		spawnParticle(basex + 20, basey - 20, 3);
		spawnParticle(basex + 20, basey + 20, 3);

		for (int i = 0; i < 3; i++) {
			breakTile(gridX - 1 + i, gridY - 4);
			breakTile(gridX - 1 + i, gridY + 4);
		}

		int particleMode = 0;
		for (int i = 0; i < 5; i++) {
			breakTile(gridX - 2 + i, gridY - 3);
			breakTile(gridX - 2 + i, gridY + 3);
			if (particleMode == 2) {
				breakTile(gridX - 2 + i, gridY - 3);
				breakTile(gridX - 2 + i, gridY + 3);
			}
			particleMode++;
		}

		particleMode = 0;
		for (int i = 0; i < 7; i++) {
			breakTile(gridX - 3 + i, gridY - 2);
			breakTile(gridX - 3 + i, gridY - 1);
			breakTile(gridX - 3 + i, gridY);
			breakTile(gridX - 3 + i, gridY + 1);
			breakTile(gridX - 3 + i, gridY + 2);
			if (particleMode > 1 && particleMode < 5) {
				breakTile(gridX - 3 + i, gridY - 2);
				breakTile(gridX - 3 + i, gridY + 2);
			}
			if (particleMode > 0 && particleMode < 6) {
				breakTile(gridX - 3 + i, gridY - 1);
				breakTile(gridX - 3 + i, gridY);
				breakTile(gridX - 3 + i, gridY + 1);
			}
			particleMode++;
		}
	}

	/**
	 * Breaks a plus shape of five tiles.
	 */
	private static void breakNeighbors(int gridX, int gridY){
		breakTile(gridX, gridY);
		breakTile(gridX, gridY - 1);
		breakTile(gridX, gridY + 1);
		breakTile(gridX - 1, gridY);
		breakTile(gridX + 1, gridY);
	}

	/**
	 * Tiles outside the map are ignored. The first breakTable row for the tile replaces it, and in
	 * collect mode treasures score. The bomb is replaced before its blast, so the blast does not
	 * set it off again unless the replacement is also a bomb.
	 */
	private static void breakTile(int gridX, int gridY){
		if(gridX < 0) return;
		if(gridY < 0) return;
		if(gridX > mapWidth - 1) return;
		if(gridY > mapHeight - 1) return;
		int tileType = tileAt(gridX, gridY);
		for(int i = 0; i < GameValues.breakTable.length; i++){
			if(tileType == GameValues.breakTable[i][0]){
				if(TuxedoScene.collectMode && (tileType == GameValues.tileTreasure || tileType == GameValues.tileTreasureAlt)){
					if((nextRandom(2) & 1) == 0) spawnParticle(gridX * tileWidth + (tileWidth >> 1), gridY * tileHeight + (tileHeight >> 1), 1);
					else spawnParticle(gridX * tileWidth + (tileWidth >> 1), gridY * tileHeight + (tileHeight >> 1), 16);
					pulseHud();
					countStat(14, 1);
				}
				byte state = GameValues.breakTable[i][1];
				setTile(gridX, gridY, state);
				if(state == GameValues.tileEmpty){
					tileScoreOffset++;
				}
				if(tileType == GameValues.tileBomb){
					breakNeighborsAt(gridX, gridY);
					return;
				}
				break;
			}
		}
	}

	/**
	 * bounceTable holds flat triples {tile, x index, y index} into tuningParameters; tiles not
	 * listed use entries 7 and 8.
	 */
	private static void setBounce(int tileType){
		boolean nohit = true;
		int len = GameValues.bounceTable.length / 3;
		for(int i = 0; i < len; i++){
			int off = i * 3;
			if(GameValues.bounceTable[off + 0] == tileType){
				bounceX = tuningParameters[GameValues.bounceTable[off + 1]];
				bounceY = tuningParameters[GameValues.bounceTable[off + 2]];
				nohit = false;
				break;
			}
		}
		if(nohit){
			bounceX = tuningParameters[7];
			bounceY = tuningParameters[8];
		}
	}

	/**
	 * True when tileType is listed in slopeTiles.
	 */
	private static boolean isSlope(int tileType){
		for(int ii = 0; ii < GameValues.slopeTiles.length; ii++){
			if(GameValues.slopeTiles[ii] == tileType) return true;
		}
		return false;
	}

	/** Tests whether the point inside the tile lies in the solid half of the slope tile. */
	private static boolean hitsSlope(int playerX, int playerY, int type){
		int tilew = tileWidth;
		int tileh = tileHeight;
		// The index in slopeTiles picks the shape: each group of five shares one of four triangle
		// orientations. Corners sit a pixel or two outside the tile so that points on its edges
		// count. A type not in the list gives false.
		int i2 = 10000;
		for (int ii = 0; ii < GameValues.slopeTiles.length; ii++) {
			if (GameValues.slopeTiles[ii] == type) {
				i2 = ii;
			}
		}

		if (i2 < 5) {
			return insideTriangle(playerX, playerY, -2, -1, tilew, -1, tilew, tileh);
		}
		if (i2 < 10) {
			return insideTriangle(playerX, playerY, tilew, -1, tilew, tileh, -2, tileh);
		}
		if (i2 < 15) {
			return insideTriangle(playerX, playerY, -1, -1, tilew + 1, tileh, -1, tileh);
		}
		if (i2 < 20) {
			return insideTriangle(playerX, playerY, -1, -1, tilew + 1, -1, -1, tileh);
		}
		return false;
	}

	/**
	 * Tests the point against the diagonal of the last hit slope tile and sets the push direction
	 * when it is on the open side.
	 */
	private static boolean sideTest(int playerNormalX, int playerNormalY) {
		int tilew = tileWidth;
		int tileh = tileHeight;
		int hitTile_x = lastHitX / tilew;
		int hitTile_y = lastHitY / tileh;
		int type = lastHit;

		int ii = 0;
		for (int i2 = 0; i2 < GameValues.slopeTiles.length; i2++) {
			if (GameValues.slopeTiles[i2] == type) {
				ii = i2;
			}
		}

		int localX = playerNormalX - (hitTile_x * tilew);
		int localY = playerNormalY - (hitTile_y * tileh);

		if (ii < 5) {
			if (sideCheck(0, tileh, localX, localY, 5, 0, tilew, tileh - 5)) {
				pushX = -160;
				pushY = 200;
				return true;
			}
		}
		else if (ii < 10) {
			if (sideCheck(0, 0, localX, localY, tilew, 5, 5, tileh)){
				pushX = -160;
				pushY = -200;
				return true;
			}
		}
		else if (ii < 15) {
			if (sideCheck(tilew, 0, localX, localY, -5, 5, tilew - 5, tileh + 5)) {
				pushX = 160;
				pushY = -200;
				return true;
			}
		}
		else if (ii < 20 && sideCheck(tilew, tileh, localX, localY, tilew - 5, 0, 0, tileh - 5)) {
			pushX = 160;
			pushY = 200;
			return true;
		}
		return false;
	}

	/**
	 * Frame data starts with a box count. Each box is five shorts: the first is skipped, then x,
	 * y, width and height relative to (ox, oy). Returns true at the first overlap.
	 */
	public static boolean hitsAny(int x, int y, int w, int h, int ox, int oy, Sprite sprite) {
		short[] data = sprite.getData();
		int offset = sprite.getFrameOffset();
		short count = data[offset++];
		for (int i = 0; i < count; i++) {
			offset++;
			if (collisionRectToRect(x, y, w, h, ox + data[offset++], oy + data[offset++], data[offset++], data[offset++])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests whether the point (px, py) lies strictly inside the triangle
	 * (x1, y1), (x2, y2), (x3, y3).
	 */
	private static final boolean insideTriangle(int px, int py, int x1, int y1,
							   int x2, int y2, int x3, int y3) {
		// side1, side2 and the third product are edge cross products, and all three share a sign
		// when the point is inside, for either winding. A point on an edge gives 0 and fails.
		int side1 = (py - y1) * (x2 - x1) - (px - x1) * (y2 - y1);
		int side2 = (py - y2) * (x3 - x2) - (px - x2) * (y3 - y2);
		return side1 * side2 > 0
				&& side2 * ((py - y3) * (x1 - x3) - (px - x3) * (y1 - y3)) > 0;
	}

	/**
	 * Measures the reference point (x2, y2) and the tested point from (nsx0, nsy0). For each axis
	 * it multiplies the two offsets by the square of the line's extent on the other axis, and the
	 * test passes when the sum is zero or more.
	 */
	private static boolean sideCheck(int x2, int y2, int playerNormalX, int playerNormalY, int nsx0, int nsy0, int nsx1, int nsy1){
		int m_x = nsx1 - nsx0;
		int m_y = nsy1 - nsy0;

		int side_a_x = x2 - nsx0;
		int side_a_y = y2 - nsy0;
		int side_b_x = playerNormalX - nsx0;
		int side_b_y = playerNormalY - nsy0;

		int side_1 = m_x * side_a_y * (m_x * side_b_y);
		int side_2 = m_y * side_a_x * (m_y * side_b_x);

		return ((side_1 + side_2) >= 0);
	}

	/**
	 * Test if an object overlaps a bounding rectangle.
	 *
	 * @param sx
	 *            The x coordinate of the object top-left corner
	 * @param sy
	 *            The y coordinate of the object top-left corner
	 * @param sw
	 *            The object width
	 * @param sh
	 *            The object height
	 * @param x
	 *            The x coordinate of the rectangle
	 * @param y
	 *            The y coordinate of the rectangle
	 * @param width
	 *            The rectangle width
	 * @param height
	 *            The rectangle height
	 * @return true if the object overlaps the rectangle
	 */
	public static final boolean collisionRectToRect(
			int sx, int sy, int sw, int sh,
			int x, int y, int width, int height) {
		// Comparisons are strict, so boxes that only touch edges do not overlap; for example, (0,
		// 0, 10, 10) and (10, 0, 5, 5) give false.
		if (sy + sh > y && sy < y + height
				&& sx + sw > x
				&& sx < x + width) {
			return true;
		}
		return false;
	}

	//------------------ CAMERA ------------------------------------------
	public static final void resetCamera() {
		camera_mode=0;
		anim_progress=0;
		anim_duration=0;
	}

	/**
	 * Starts mode 1: a straight move from the current camera to (newx, newy) over duration.
	 */
	public static final void startCameraAnim(int newx, int newy, int duration) {
		camera_mode = 1;
		camera_anim_oldx = cameraX;
		camera_anim_oldy = cameraY;
		camera_anim_newx = newx;
		camera_anim_newy = newy;
		anim_duration = duration;
		anim_progress = 0;
	}

	public static final void updateCamera(int time, int targetx, int targety) {
		switch (camera_mode) {
			case 0: {
				cameraX = targetx;
				cameraY = targety;
				break;
			} //static camera

			case 1: {
				// Progress is capped at the duration. At the end the camera lands exactly and
				// returns to mode 0. For example, a move from 0 to 100 over 400 with progress 100
				// gives 25.
				anim_progress
						= Math.min(anim_progress + time, anim_duration);
				if (anim_progress == anim_duration) {
					cameraX = camera_anim_newx;
					cameraY = camera_anim_newy;
					camera_mode = 0; //static camera
				} else {
					cameraX = camera_anim_oldx
							+ (((camera_anim_newx
								 - camera_anim_oldx)
								* anim_progress)
							   / anim_duration);
					cameraY = camera_anim_oldy
							+ (((camera_anim_newy
								 - camera_anim_oldy)
								* anim_progress)
							   / anim_duration);
				}
				break;
			} //moving camera
			// Mode 3 eases from where the camera stood toward a moving target over 512 units, then
			// follows it directly. Without cameraFollow it resets the easing and falls through to
			// mode 2.
			case 3: {
				if(GameValues.cameraFollow){
					// Progress 0 means the easing has not begun, and setting it to 1 marks the
					// start.
					if(anim_progress == 0){
						camera_anim_oldx = cameraX;
						camera_anim_oldy = cameraY;
						anim_progress = 1;
					}

					camera_anim_newx = targetx;
					camera_anim_newy = targety;

					anim_progress = Math.min(anim_progress + time, 512);
					if(anim_progress == 512){
						cameraX = targetx;
						cameraY = targety;
					}
					else{
						cameraX = camera_anim_oldx + ((camera_anim_newx - camera_anim_oldx)
													  * anim_progress >> 9);
						cameraY = camera_anim_oldy + ((camera_anim_newy - camera_anim_oldy)
													  * anim_progress >> 9);
					}
					break;
				}
				anim_progress = 0;
			}
			case 2:
				// A box narrower than the screen centers the view on it; otherwise the target is
				// clamped inside the box. Height works the same way.
				if (boundingwidth < TuxedoScene.screenWidth){ //if bounding rectangle < screen width: set cameraX to center of the bounding rectangle
					cameraX = boundingx
							+ (boundingwidth >> 1)
							- (TuxedoScene.screenWidth >> 1);
				}else{
					cameraX = targetx;
					if (cameraX < boundingx){
						cameraX = boundingx;
					}
					if (cameraX > boundingx + boundingwidth
							- TuxedoScene.screenWidth){
						cameraX = boundingx + boundingwidth
								- TuxedoScene.screenWidth;
					}
				}
				if (boundingheight < TuxedoScene.screenHeight){ //if bounding rectangle < screen height: set cameraY to center of the bounding rectangle
					cameraY = boundingy + (boundingheight >> 1)
							- (TuxedoScene.screenHeight >> 1);
				}else{
					cameraY = targety;
					if (cameraY < boundingy){
						cameraY = boundingy;
					}
					if (cameraY > boundingy + boundingheight
							- TuxedoScene.screenHeight){
						cameraY = boundingy + boundingheight
								- TuxedoScene.screenHeight;
					}
				}
				break; //bounding rectangle mode
			default:
				break;
		}
		// Final clamps to the level; in state 1004 the top stays one tile down. The far-edge
		// clamps come last, so they win for a level smaller than the screen.
		if(cameraX < 0){
			cameraX = 0;
		}
		
		if(TuxedoScene.state == 1004){
			if(cameraY < tileHeight){
				cameraY = tileHeight;
			}
		}
		else if(cameraY < 0){
			cameraY = 0;
		}
		
		final int maxw = levelWidth - TuxedoScene.screenWidth; 
		if(cameraX > maxw){
			cameraX = maxw;
		}
		final int maxh = levelHeight - TuxedoScene.screenHeight; 
		if(cameraY > maxh){
			cameraY = maxh;
		}
	}

	/**
	 * Frees all 50 slots and resets the slot hint.
	 */
	public static final void clearParticles(){
		for(int i = 0; i < 50; i++){
			i_overlayobj[i] = null;
		}
		freeSlot = 0;
	}

	/**
	 * Moves particles by velocity times time in 16.16, adds per-kind gravity, runs their animation
	 * and frees those whose life runs out. For example, kind 2 starts with auxY = -7250 and
	 * gravity 25, so it rises for 290 time units.
	 */
	public static final void updateParticles(int time){
		for(int i = 0; i < 50; i++){
			if (i_overlayobj[i] != null){
				switch (i_overlayobj[i].type){
					case 2:
					case 5:
					case 6:
						i_overlayobj[i].x
								+= i_overlayobj[i].auxX * time;
						i_overlayobj[i].y
								+= i_overlayobj[i].auxY * time;
						i_overlayobj[i].auxY += 25 * time;
						break;
					// Score numbers rise and slow down; auxY is capped at 0 so they stop rather
					// than fall.
					case 8:
						i_overlayobj[i].y
								+= i_overlayobj[i].auxY * time;
						i_overlayobj[i].auxY += 20 * time;
						if (i_overlayobj[i].auxY > 0) {
							i_overlayobj[i].auxY = 0;
						}
						break;
					case 11:
					case 19:
						i_overlayobj[i].x
								+= i_overlayobj[i].auxX * time;
						i_overlayobj[i].y
								+= i_overlayobj[i].auxY * time;
						break;
					case 17:
					case 18:
					case 20:
					case 21:
					case 22:
						i_overlayobj[i].x
								+= i_overlayobj[i].auxX * time;
						i_overlayobj[i].y
								+= i_overlayobj[i].auxY * time;
						i_overlayobj[i].auxY += 15 * time;
						break;
					default:
						break;
				}

				i_overlayobj[i].tick(time);
				i_overlayobj[i].life -= time;

				// The freed slot becomes the hint for the next spawn.
				if (i_overlayobj[i].life <= 0){
					i_overlayobj[i] = null;
					freeSlot = i;
				}

			}
		}
	}

	/**
	 * Kind 8 is drawn as a score number with auxX as its value; other kinds draw their sprite.
	 */
	public static final void drawParticles(Graphics g){
		for(int i = 0; i < 50; i++){
			if (i_overlayobj[i] != null){
				int kind = i_overlayobj[i].type;
				int vx = (i_overlayobj[i].x >> 16) -cameraX;
				int vy = (i_overlayobj[i].y >> 16) -cameraY;
				switch (kind) {
					case 8:
						drawScore(g, vx, vy, i_overlayobj[i].life,
								i_overlayobj[i].auxX);
						break;
					case 11:
					case 19:
						i_overlayobj[i].draw(g, vx, vy);
						break;
					default:
						i_overlayobj[i].draw(g, vx, vy);
						break;
				}
			}
		}
	}

	/**
	 * Spawns a particle. The low byte of type is the particle kind, the higher bits carry
	 * extra data (velocity or score value).
	 */
	public static final void spawnParticle(int x, int y, int type) {
		int spawnmode = type >> 8;
		type = type & 0xFF;

		// The search starts at the hint when it is a free slot below 49, or else at 0. Slots
		// before the start are not searched.
		int loopstart = 0;
		if (freeSlot < 49 && i_overlayobj[freeSlot] == null){
			loopstart = freeSlot;
		}

		// These kinds take the first slot that is free or holds a kind 11 particle; other kinds
		// need a free slot. If no slot is found, nothing spawns.
		boolean replaceable = false;
		if (type == 20 || type == 21 || type == 22 || type == 5
				|| type == 17 || type == 18 || type == 6 || type == 8) {
			replaceable = true;
		}
		for (int i = loopstart; i < 50; i++) {
			if (i_overlayobj[i] != null && (!replaceable
					|| i_overlayobj[i].type != 11)) {
				continue;
			}
			if (i_overlayobj[i] != null) {
				i_overlayobj[i] = null;
			}

			// The details row gives the sprite, life and flag; the kind must be below 23.
			i_overlayobj[i] = new Sprite(
									  sprites[overlayObjDetails[type][0]],
									  overlayObjDetails[type][2] == 1);
			i_overlayobj[i].x = x << 16;
			i_overlayobj[i].y = y << 16;
			i_overlayobj[i].auxX = 0;
			i_overlayobj[i].auxY = 0;
			i_overlayobj[i].type = type;
			i_overlayobj[i].life = overlayObjDetails[type][1];

			switch (type) {
				case 2:
				case 5:
				case 6:
					// These kinds fly up with a random sideways speed of -2500 to 2499.
					i_overlayobj[i].auxX = nextRandom(5000) - 2500;
					i_overlayobj[i].auxY = -7250;
					return;
				case 8:
					i_overlayobj[i].auxX = spawnmode;
					i_overlayobj[i].auxY = -10000;
					return;
				case 11:
				case 19:
					// Kinds 11 and 19 read two bytes from the high bits, each offset by 128 and
					// scaled by 32. For example, a low byte of 160 gives (160 - 128) << 5 = 1024
					// on x.
					i_overlayobj[i].auxX
							= (spawnmode & 0xFF) - 128 << 5;
					i_overlayobj[i].auxY
							= (spawnmode >> 8) - 128 << 5;
					return;
				case 17:
				case 18:
					i_overlayobj[i].auxX = nextRandom(5000) - 2500;
					i_overlayobj[i].auxY = -1250;
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Spawns four kind 19 particles a quarter turn apart (angles 0, 64, 128 and 192). Their speeds
	 * are sine and cosine divided by 8, packed as offset bytes.
	 */
	public static final void spawnBurst(int x, int y) {
		for (int i = 0; i < 255; i += 64) {
			spawnParticle(x, y, 0x13 | (128 + (sinFixed(i) >> 3) | 128 + (cosFixed(i) >> 3) << 8) << 8);
		}
	}

	/**
	 * Normalizes the push to length 256, then shoots eight kind 11 puffs at right angles to it,
	 * four to each side. Each starts up to 7 pixels along the push with a random speed of 64 to
	 * 127 out of 256. A kind 10 particle marks the center.
	 */
	public static final void spawnSmoke(int x, int y){
		int pushXValue = pushX;
		int pushYValue = pushY;
		// | 1 keeps the divisor nonzero when there is no push.
		int len = distance(pushXValue, pushYValue) | 1;
		int dirX = (pushXValue << 8) / len;
		int dirY = (pushYValue << 8) / len;
		int velX = -dirY;
		int velY = dirX;
		for (int i = 0; i < 8; i++) {
			if (i == 4) {
				velX = dirY;
				velY = -dirX;
			}
			spawnParticle(x + (dirX * nextRandom(8) >> 8), y + (dirY * nextRandom(8) >> 8),
					0xb | (128 + (velX * (64 + nextRandom(64)) >> 8) | 128 + (velY * (64 + nextRandom(64)) >> 8) << 8) << 8);
		}
		spawnParticle(x, y, 10);
	}

	/**
	 * Twenty-six kind 11 particles at random angles, with strengths of 50 to 127 in the same
	 * offset-byte packing.
	 */
	private static void spawnDebris(int x, int y){
		for(int i = 0; i < 26; i++){
			int angle = nextRandom(255);
			int strength = 50 + nextRandom(78);
			spawnParticle(x, y, 0xb | (128 + (strength * sinFixed(angle) >> 10) | 128 + (strength * cosFixed(angle) >> 10) << 8) << 8);
		}
	}

	/**
	 * Clears the screen to a flat color and draws the map as a staggered grid from effectSheet:
	 * cells 40 pixels apart, rows 5 pixels apart, and every other row shifted 20 pixels. It starts
	 * one row above the view and runs four rows beyond it; cells are 15 pixels tall but rows are
	 * only 5 apart.
	 */
	public static void drawScreenBackdrop(
			Graphics g, final int initx, final int width,
			final int height, int offsetX, int offsetY){
		g.setColor(0x4FD6FF);
		g.fillRect(0, 0, TuxedoScene.screenWidth, TuxedoScene.screenHeight);

		boolean odd = false;
		int x = offsetX / tileWidth;
		int y = offsetY / tileHeight - 1;

		int xd = x + ((width) / tileWidth) + 2;
		int yd = y + ((height) / tileHeight) + 4;

		int bx = x * tileWidth - offsetX;
		int by = y * tileHeight - offsetY;

		int rowp = -bx;
		// Rows alternate the 20-pixel shift, starting with the shift on even rows.
		if (y % 2 == 0) {
			odd = true;
		}

		for (int j = y; j < yd; j++) {
			int n = j * mapWidth + x;

			for (int i = x; i < xd; i++) {
				if (odd) {
					drawCell(g, bx + 20 - 8 - rowp, by - 10, n);
				} else {
					drawCell(g, bx - 8 - rowp, by - 10, n);
				}
				bx += 40;
				++n;
			}
			by += 5;
			bx = initx;

			odd = !odd;
		}

		g.setClip(0, 0, Arcade.ArcadeCanvas.getScreenWidth(),
							Arcade.ArcadeCanvas.getScreenHeight());
	}

	/**
	 * Out-of-range indices are skipped, and tile value 22 is not drawn. The cell is cut from a
	 * sheet of 28 by 15 cells through a clip; anchor 0x14 is TOP | LEFT.
	 */
	private static void drawCell(Graphics g, int x , int y, int index) {
		if (index >= 0 && index < lvl_tiles.length) {
			byte l = lvl_tiles[index];

			if(l == 22) return;
			int cols = effectSheet.getWidth() / 28;
			int tx = (l % cols) * 28;
			int ty = (l / cols) * 15;
			
			g.setClip(x, y, 28, 15);
			g.drawImage(effectSheet, x - tx, y - ty, 0x14);
		}
	}

	/**
	 * Draws the background tile layer
	 * @param g
	 *            The graphics object
	 * @param initx
	 *            The x coordinate of the map
	 * @param width
	 *            The width of the visible map
	 * @param height
	 *            The height of the visible map
	 * @param offsetX
	 *            Horizontal offset of the visible map
	 * @param offsetY
	 *            Vertical offset of the visible map
	 */
	private static void drawBackTiles(Graphics g, final int initx,
			final int width, final int height, int offsetX, int offsetY) {

		// Draws tiles above 11 from tileset, where the value minus 12 is the cell index, read row
		// by row across the image. Two extra columns and rows cover partly visible tiles.
		int x = offsetX / tileWidth;
		int y = offsetY / tileHeight;

		int xd = x + ((width) / tileWidth) + 2;
		int yd = y + ((height) / tileHeight) + 2;

		int rowp = -(x * tileWidth - offsetX);
		int by = y * tileHeight - offsetY;
		int bx = initx;

		int cols = tileset.getWidth() / tileWidth;
		for (int j = y; j < yd; j++) {
			int n = j * mapWidth + x;
			for (int i = x; i < xd; i++) {
				if(n >= 0 && n < lvl_tiles.length) {
					int l = lvl_tiles[n];
					boolean collCond = false;
					if(l > 11){
						collCond = true;
						l = l - 11 - 1;
					}

					if (collCond) {
						int tx = l % cols * tileWidth;
						int ty = l / cols * tileHeight;
						g.setClip(bx - rowp, by, tileWidth, tileHeight);
						g.drawImage(tileset, bx - tx - rowp, by
								- ty, 0x14);
					}
				}

				bx += tileWidth;
				++n;
			}
			by += tileHeight;
			bx = initx;
		}
		g.setClip(0, 0, Arcade.ArcadeCanvas.getScreenWidth(),
							Arcade.ArcadeCanvas.getScreenHeight());
	}

	private static void drawFrontTiles(Graphics g, final int initx,
			final int width, final int height, int offsetX, int offsetY) {

		// Draws tile values up to 11 from tilesetAlt in 20 by 20 cells, with columns 20 pixels
		// apart. Rows go from the bottom up: a cell is 20 tall but rows step by tileHeight, so
		// with 16 each cell reaches 4 pixels into the row below, and that overhang is drawn over
		// the lower row.
		int x = offsetX / 20;
		int y = offsetY / tileHeight;

		int xd = x + ((width) / 20) + 2;
		int yd = y + ((height) / tileHeight) + 2;

		int rowp = -(x * 20 - offsetX);
		int by = (yd - 1) * tileHeight - offsetY;
		int bx = initx;

		int cols = tilesetAlt.getWidth() / 20;
		for (int j = yd-1; j >= y; j--) {
			int n = j * mapWidth + x;
			for (int i = x; i < xd; i++) {
				byte l;
				if(n >= 0 && n < lvl_tiles.length && (l = lvl_tiles[n]) <= 11){
					int tx = l % cols * 20;
					int ty = l / cols * 20;

					g.setClip(bx - rowp, by, 20, 20);
					g.drawImage(tilesetAlt, bx - tx - rowp, by - ty, 0x14);
				}

				bx += tileWidth;
				++n;
			}
			by -= tileHeight;
			bx = initx;
		}
		g.setClip(0, 0, Arcade.ArcadeCanvas.getScreenWidth(),
							Arcade.ArcadeCanvas.getScreenHeight());
	}

	/**
	 * Unsigned value of the tile at (x, y). There is no bounds check, so callers keep x and y
	 * inside the map.
	 */
	public static int tileAt(int x, int y) {
		return (lvl_tiles[y * mapWidth + x]&0xFF);
	}

	/**
	 * Writes without a bounds check.
	 */
	private static void setTile(int x, int y, byte tile){
		lvl_tiles[y * mapWidth + x] = tile;
	}

	public static void setFocus(Sprite frame) {
		focus = frame;
	}

	/**
	 * Draws a panel
	 * @param g
	 *            The graphics object
	 * @param panel
	 *            The panel
	 * @param scale
	 *            The opening scale of the panel, 512 and above is fully open
	 */
	public static void drawPanel(Graphics g, TuxedoMenu panel, int scale) {
		drawPanelAt(g, panel, scale, true, true);
	}

	public static void drawPanelAt(Graphics g, TuxedoMenu panel, int scale, boolean hClip, boolean vClip) {
		// Draws with the border gradient on.
		drawPanelFull(g, panel, scale, vClip, true);
	}

	/**
	 * Up to 512 the panel grows from the screen center, with its size scaled by scale / 512 (256
	 * gives half size); above 512 it uses its own position and size. Edge and corner sizes come
	 * from the focus sprite's frames. Edges are tiled under clips that stop at the corners, the
	 * corners go on last, and the contents paint only when the panel is fully open and vClip is
	 * set.
	 */
	public static void drawPanelFull(Graphics g, TuxedoMenu panel, int scale, boolean vClip, boolean withBorder) {
		g.setClip(0, 0, TuxedoScene.screenWidth, TuxedoScene.screenHeight);

		int px = panel.x;
		int py = panel.y;
		int pw;
		int ph;

		if (scale > 512) {
			pw = panel.width;
			ph = panel.height;
		}
		else {
			pw = (panel.width * scale) / 512;
			ph = (panel.height * scale) / 512;
			px = (TuxedoScene.screenWidth >> 1) - (pw >> 1);
			py = (TuxedoScene.screenHeight >> 1) - (ph >> 1);
		}

		focus.setAnimation(0);
		short fw = focus.getData()[focus.getFrameOffset() + 4];

		focus.setAnimation(1);
		short fh = focus.getData()[focus.getFrameOffset() + 4];

		focus.setAnimation(2);
		short fh2 = focus.getData()[focus.getFrameOffset() + 5];

		if (withBorder) {
			// The gradient is skipped when fewer than two pixels remain between the borders.
			if (ph - (fh << 1) > 1) {
				TuxedoMenu.fillGradient(g, px + fh, py + fh, pw - (fh<<1), ph - (fh<<1), 0xD1EDFF, 0xEFEFEF, 5);
			}
		}
		else {
			g.setColor(0xD1EDFF);
			g.fillRect(px + fh, py + fh, pw - (fh<<1), ph - (fh<<1));
		}

		g.setClip(px + fh, py, pw - (fh<<1), ph);
		for (int i = px; i < px + pw; i += fw) {
			focus.setAnimation(0);
			focus.draw(g, i, py);
			focus.setAnimation(4);
			focus.draw(g, i, py + ph);
		}

		g.setClip(px, py + fh, pw, ph - (fh<<1));
		for (int i = py; i < py + ph; i += fh2) {
			focus.setAnimation(6);
			focus.draw(g, px, i);
			focus.setAnimation(2);
			focus.draw(g, px + pw, i);
		}

		g.setClip(0, 0, TuxedoScene.screenWidth, TuxedoScene.screenHeight);
		focus.setAnimation(7); // TL
		focus.draw(g, px, py);
		focus.setAnimation(1); // TR
		focus.draw(g, px + pw, py);
		focus.setAnimation(3); // BR
		focus.draw(g, px + pw, py + ph);
		focus.setAnimation(5); // BL
		focus.draw(g, px, py + ph);

		if (vClip && scale > 512) {
			panel.paint(g);
		}
	}

	/**
	 * Allocates the stat counters and the screen buffer, before any level is loaded.
	 */
	public static final void prepare() {
		// Must run before load, because load counts spawned treasures and entities into
		// statCounts.
		statCounts = new short[32];
		ensureBuffer();
	}

	/**
	 * Ensures the buffer is allocated by allocating a buffer (if it is
	 * currently null).
	 */
	public static final void ensureBuffer() {
		// A screen-sized image, made once and kept until unload.
		if (buffer == null) {
			buffer = Image.createImage(TuxedoScene.screenWidth, TuxedoScene.screenHeight);
			System.gc();
		}
	}

	/**
	 * Draws a floating score number, or only measures it when g is null.
	 * @param g
	 *            The graphics object, or null
	 * @param x
	 *            The x coordinate
	 * @param y
	 *            The y coordinate
	 * @param life
	 *            The remaining lifetime of the particle
	 * @param value
	 *            The digit to show
	 * @return the width
	 */
	private static final int drawScore(
			Graphics g, int x, int y, int life, int value) {
		int w = 0;
		Sprite font = digitFont;
		int c = 10;
		// Particle kind 8 starts with life 1500. The number grows over the first 375, holds, and
		// shrinks back after 1125. alpha 0 to 255 maps to a scale f of 256 to 766 (1 to about 3
		// times); for example, at 750 elapsed, f = 256 + (255 * 512 >> 8) = 766.
		int elapsed = 1500 - life;

		int alpha;

		if (elapsed > 375) {
			if (elapsed > 1125) {
				alpha = 255 - ((elapsed - 1125 << 8) / 375);
			} else {
				alpha = 255;
			}
		} else {
			alpha = (elapsed << 8) / 375;
		}

		int f = 256 + (alpha * 512 >> 8);

		if (g != null) {
			// The color blends from one RGB value to another as elapsed goes from 0 to 1500.
			g.setColor((255 * elapsed + 95 * life) / 1500 << 16 | (252 * elapsed + 32 * life) / 1500 << 8
					| (126 * elapsed + 0 * life) / 1500);
			// A measuring call with g null gives the width, so the number centers on x; y centers
			// on the scaled glyph height.
			x -= drawScore(null, 0, 0, life, value) >> 1;
			y -= font.getHeight() * f >> 8 >> 1;
		}

		boolean first = true;

		// The loop runs twice, since c goes 10, 1, 0: first the glyph of frame 10, then the digit
		// value.
		do {
			int j2 = 0;
			int frame = value;
			if (first) {
				frame = 10;
			}
			font.setAnimation(frame);

			short[] data = font.getData();
			int y_f = y - font.getOriginY();
			// The glyph's rectangles are read from the sprite data and scaled by f / 256. The
			// widest right edge is the glyph's advance, plus one scaled pixel after the first
			// glyph.
			int i = font.frameIndex + data[font.frameIndex] * 5;
			i++;
			int count = data[i];
			while (--count >= 0) {
				i += 3;
				i++;
				short left = data[i];
				i++;
				short top = data[i];
				i++;
				int right = (left + data[i]) * f >> 8;
				i++;
				int bottom = (top + data[i]) * f >> 8;
				int scaledLeft = left * f >> 8;
				j2 = Math.max(j2, right);

				if (g != null) {
					int scaledTop = top * f >> 8;
					g.fillRect(x + scaledLeft, y_f + scaledTop, right - scaledLeft, bottom - scaledTop);
				}
			}
			if (first) {
				first = false;
				j2 += f >> 8;
			}
			x += j2;
			w += j2;
		} while ((c /= 10) > 0);

		return w;
	}

	/**
	 * Loads the tile images for the current level.
	 */
	public static final void loadTileset() {
		// The tile images depend on the current node's theme; the resource numbers are passed to
		// Sprite.loadImage as they are.
		if (nodes != null) {
			switch (nodes[TuxedoScene.currentLevel][5]) {
			case 0:
				tileset = Sprite.loadImage(196777, 0, 1);
				break;
			case 1:
				tileset = Sprite.loadImage(196782, 0, 1);
				break;
			default:
				tileset = Sprite.loadImage(196773, 0, 1);
				break;
			}
			tilesetAlt = Sprite.loadImage(196775, 0, 1);
		}
	}

	/**
	 * hudSprite is sized for two digit pairs, a separator, five pixels of margin and the icon
	 * origin; menuSprite for three stars plus 4 pixels. The method also reads the result texts and
	 * records whether this is a replay.
	 */
	public static final void loadHud() {
		int it = 0;
		int iff = 0;
		if (hudIconA != null) {
			it = hudIconA.getHeight();
			iff = hudIconA.getOriginX();
		}

		int w_h = (starSprite.getWidth() * 3) + 4;
		int h_h = Math.max(it, starSprite.getHeight());

		hudSprite = Image.createImage(
				5 + (digitSpriteA.getWidth() - 1 << 1)
				+ (digitSpriteB.getWidth() - 1)
				+ (digitSpriteB.getWidth() - 1 << 1)
				+ (digitSpriteB.getWidth() - 1)
				+ iff, h_h);
		menuSprite = Image.createImage(w_h, h_h);

		textResult = Arcade.ArcadeCanvas.readString(98);
		textPerfect = Arcade.ArcadeCanvas.readString(100);
		textFailed = Arcade.ArcadeCanvas.readString(99);
		
		if(TuxedoScene.collectMode) Arcade.ArcadeCanvas.readString(103);
		else if(!TuxedoScene.hasBall) Arcade.ArcadeCanvas.readString(-2);
		else Arcade.ArcadeCanvas.readString(-2);
		Arcade.ArcadeCanvas.readString(-2);
		textStatsTitle = Arcade.ArcadeCanvas.readString(104);
		if(!TuxedoScene.collectMode) textStatsFormat = Arcade.ArcadeCanvas.readString(101);
		else textStatsFormat = Arcade.ArcadeCanvas.readString(102);

		isReplay = TuxedoScene.levelStates[TuxedoScene.currentLevel] >= 2;
	}

	/**
	 * Draws frame value of the result animation into hudSprite and menuSprite and returns the
	 * animation's total length. The score counts up by one every 128 units after 255, the empty
	 * stars show after s1 + 200, and star i pops at s3 + 400i. For example, score 10 gives a
	 * count-up end of 1535, s1 1735, s2 2635, s3 2835 and a length of 4935.
	 */
	public static final int drawResult(int score, int minPoints, int maxPoints, int value, boolean skipAnimation) {
		byte stars = starCount(score, minPoints, maxPoints);
		int y, s1, s2, s3, stone;
		y = 255 + score * 128;
		s1 = y + 200;
		s2 = s1 + 900;
		s3 = s2 + 200;
		stone = s3 + 1200 + 500 + 400;
		
		// skipAnimation draws the final frame; values outside 0 to the length draw nothing.
		if(skipAnimation) value = stone;
		else if(value < 0) return stone;
		else if(value > stone) return stone;
		
		Graphics g = hudSprite.getGraphics();
		
		g.setClip(0, 0, hudSprite.getWidth(), hudSprite.getHeight());
		g.setColor(0xD1EDFF);
		g.fillRect(0, 0, hudSprite.getWidth(), hudSprite.getHeight());
		int y_o = hudSprite.getHeight() >> 1;
		int x_o = hudSprite.getWidth() - 5;
		// The left pair shows the star minimum, or the maximum on a replay.
		int h = minPoints;
		if (isReplay) {
			h = maxPoints;
		}
		
		// count the score up during the first part of the animation
		if(value > 255 && value < y){
			score = (value - 255) / 128;
		}

		// From right to left: the points pair, separator frame 11, the score pair and the icon,
		// each stepped by the sprite width minus one.
		x_o -= (digitSpriteA.getWidth() - 1) << 1;
		if(value > 255 ) drawDigits(g, digitSpriteA, h, x_o, y_o);
		digitSpriteB.setAnimation(11);
		x_o -= (digitSpriteB.getWidth() - 1);
		if(value > 255 ) digitSpriteB.draw(g, x_o, y_o);
		x_o -= (digitSpriteB.getWidth() - 1) << 1;
		if(value > 255 ) drawDigits(g, digitSpriteB, score, x_o, y_o);
		x_o -= (digitSpriteB.getWidth() - 1);
		if(hudIconA != null && value > 255 ) hudIconA.draw(g, x_o, y_o);
		
		//Stars
		g = menuSprite.getGraphics();
		g.setClip(0, 0, menuSprite.getWidth(), menuSprite.getHeight());
		g.setColor(0xD1EDFF);
		g.fillRect(0, 0, menuSprite.getWidth(), menuSprite.getHeight());

		// Stars are drawn only for levels without a ball.
		if(!TuxedoScene.hasBall){
			int starTileWidth = starSprite.getWidth();
			int w_h = (starTileWidth * 3) + 4;
			int i_starX = (menuSprite.getWidth() >> 1)
						  - (w_h >> 1) + (starTileWidth >> 1);
			int i_starY = menuSprite.getHeight() >> 1;
			if(value > s1 + 200) {
				starSprite.setAnimation(0);
				for (int i = 0; i < 3; i++) {
					starSprite.draw(g, i_starX, i_starY);
					i_starX += starTileWidth;
				}
			}
			for(int i = 0 ; i < stars; i++){
				final int starTime = s3 + (i * 400);
				int baseX = (menuSprite.getWidth() >> 1) - (w_h >> 1) + (starTileWidth >> 1);
				if(value > starTime + 350 ) {
					starSprite.setAnimation(1);
					starSprite.draw(g, baseX + (starTileWidth * i), i_starY);
				}
				baseX = (menuSprite.getWidth() >> 1) - (w_h >> 1) + (starTileWidth >> 1);
				if(value > starTime && value < starTime + 500) {
					int starX = baseX + starTileWidth * i;
					// Pulse frames advance every 71 units and stop at 6 during the 500 units after
					// the star's time; the filled star shows from 350 after it.
					pulseSprite.setAnimation(Math.min(6, (value - starTime) / 71));
					pulseSprite.draw(g, starX, i_starY);
				}
			}
		}

		return stone;
	}

	/**
	 * Draws a two digit number
	 * @param g
	 *            The graphics object
	 * @param digitSprite
	 *            The sprite holding the digits
	 * @param value
	 *            The digits' value
	 * @param x
	 *            The x coordinate
	 * @param y
	 *            The y coordinate
	 * @return the height of the digits
	 */
	private static int drawDigits(Graphics g, Sprite digitSprite, int value, int x, int y) {
		// Values above 99 show as 99, and values below 10 get a leading 0. For example, 47 draws
		// frames 4 and 7, and 5 draws 0 and 5.
		if(value > 99) value = 99;
		
		if(value > 99) value = 99;
		final int w = digitSprite.getWidth() - 1;
		int ret = digitSprite.getHeight();
		
		if(value > 9){
			int num = (value / 10);
			value %= 10;
			digitSprite.setAnimation(num);
			digitSprite.draw(g, x, y);
		}
		else {
			digitSprite.setAnimation(0);
			digitSprite.draw(g, x, y);
		}

		digitSprite.setAnimation(value);
		digitSprite.draw(g, x + w, y);
		
		return ret;
	}

	/**
	 * Shows the results
	 * @param score
	 *            Current score value
	 * @param minPoints
	 *            The minimum coins necessary to get one star
	 * @param maxPoints
	 *            The maximum coins possible to get
	 *            the highest amount of stars
	 */
	public static final void showResults(int score, int minPoints, int maxPoints) {
		// Builds menuPanel once and fills it with a title chosen by star count, hudSprite and, for
		// levels without a ball, menuSprite. resultPanel is rebuilt each time with the stats text.
		countUpEnd = 0;
		byte stars = starCount(score, minPoints, maxPoints);

		if (menuPanel == null) {
			menuPanel = new TuxedoMenu();
			menuPanel.setup(1, 4, 1);
			menuPanel.selectable = true;
			menuPanel.setStyle(2);
		}

		if (stars == 3)
			menuPanel.setItem(0, 1, textPerfect,
										null, -1);
		else if (stars == 0)
			menuPanel.setItem(0, 1, textFailed, null, -1);
		else
			menuPanel.setItem(0, 1, textResult, null, -1);

		menuPanel.setItem(1, 1, null,
										new Image[]{hudSprite}, -1);
		if (!TuxedoScene.hasBall)
			menuPanel.setItem(2, 1, null,
										new Image[]{menuSprite},
										-1);
		else
			menuPanel.setItem(2, -1, null,
										null, -1);
		menuPanel.setActionKey(1, 0);
		menuPanel.setActionKey(200, 1);
		menuPanel.setColors(TuxedoScene.menuColors
										[0], TuxedoScene.menuColors
										[1], TuxedoScene.menuColors
										[1]);
		TuxedoScene.layoutMenu(menuPanel,
										5, TuxedoScene.screenHeight >> 2, TuxedoScene.screenWidth - 10,
										TuxedoScene.screenHeight >> 1);

		int points;

		if(TuxedoScene.collectMode) {
			// Collect mode scores 5 per treasure; otherwise broken tiles, earned kills, tiers and
			// bonuses are weighted.
			points = 0 + getTreasuresTaken() * 5;
		} else {
			// For example, 12 tiles, 3 kills, one tier A and GameDevice.score 2 give 12 + 15 + 10
			// + 20 = 57.
			points = 0 + tileScoreOffset * 1;
			points += (sumOddStats()) * 5;
			points += (scoreTierA) * 10;
			points += (scoreTierB) * 15;
			points += (scoreTierC) * 20;
			points += GameDevice.score * 10;
		}
		// The total sums levelScores from index 1. A new best replaces the old one only in the
		// displayed totals; levelScores itself is left unchanged here.
		int total = 0;
		for (int i = 1; i < TuxedoScene.levelScores.length; i++) {
			total += TuxedoScene.levelScores[i];
		}
		int best = TuxedoScene.levelScores[TuxedoScene.currentLevel];
		if (points > best) {
			total = total - best + points;
			best = points;
		}

		String[] values = {TuxedoScene.collectMode?Integer.toString(getTreasuresTaken()):Integer.toString(sumOddStats()),
				Integer.toString(scoreTierA),
				Integer.toString(scoreTierB),
				Integer.toString(scoreTierC),
						Integer.toString(tileScoreOffset),
						Integer.toString(GameDevice.score),
						Integer.toString(points),
						Integer.toString(best),
						Integer.toString(total)};
		resultPanel = new TuxedoMenu();
		resultPanel.setup(1, 2, 1);
		resultPanel.setStyle(2);
		resultPanel.setActionKey(1, 0);
		resultPanel.setActionKey(5, 1);
		resultPanel.setItem(0, 1, textStatsTitle, null, -1);
		resultPanel.setItem(1, 1, Arcade.ArcadeCanvas
										.formatArgs(textStatsFormat, values),
										null, -1);
		resultPanel.setColors(TuxedoScene.menuColors
										[0], TuxedoScene.menuColors
										[1], TuxedoScene.menuColors
										[1]);
		TuxedoScene.layoutMenu(resultPanel,
										5, TuxedoScene.screenHeight >> 2, TuxedoScene.screenWidth - 10,
										TuxedoScene.screenHeight >> 1);
	}

	/**
	 * Restarts the pulse at frame 0; drawHud shows it until it is done.
	 */
	private final static void pulseHud(){
		pulseSprite.setAnimation(0);
	}

	/**
	 * Draws the HUD in the upper right corner of the screen.
	 * @param g
	 *            The graphics object
	 * @param count
	 *            The value shown left of the separator
	 * @param score
	 *            The value shown right of the separator
	 * @param isLevel
	 *            true to also draw the pulse effect
	 * @param sprite
	 *            The HUD sprite to show
	 */
	public static final void drawHud(
			Graphics g, int count, int score,
			boolean isLevel, Sprite sprite) {
		// The digit sprites are created on first use.
		if (digitSpriteB == null || digitSpriteA == null) {
			digitSpriteB = new Sprite(sprites[80], false);
			digitSpriteA = new Sprite(sprites[35], false);
		}

		// The score pair sits at the right edge, followed leftward by the separator, the count
		// pair and the icon. The y line is two thirds of the digit height plus 7.
		int y_o = (digitSpriteB.getHeight() << 1) / 3 + 7;
		int x_o = TuxedoScene.screenWidth - 5;

		x_o -= (digitSpriteA.getWidth() - 1) << 1;

		drawDigits(g, digitSpriteA, score, x_o, y_o);
		digitSpriteB.setAnimation(11);

		x_o -= (digitSpriteB.getWidth() - 1);
		digitSpriteB.draw(g, x_o, y_o);
		x_o -= (digitSpriteB.getWidth() - 1) << 1;

		drawDigits(g, digitSpriteB, count, x_o, y_o);
		x_o -= (digitSpriteB.getWidth() - 1);

		if (sprite != null) {
			sprite.draw(g, x_o, y_o);
		}

		// The pulse sits at the packed position from hudPosition.
		if (isLevel && !pulseSprite.isDone()) {
			int pos;
			pulseSprite.draw(g, (pos = hudPosition()) >> 16, pos & 0xFF);
		}
	}

	/** Returns the pulse position packed as x << 16 | y. */
	private static int hudPosition() {
		// y is unpacked with & 0xFF, so it must stay below 256. For example, a 240-pixel screen
		// and digits 9 wide give x = 240 - 5 - 32 = 203.
		return TuxedoScene.screenWidth - 5 - (digitSpriteB.getWidth() - 1 << 2) << 16
				| (digitSpriteB.getHeight() << 1) / 3 + 7;
	}

	/**
	 * Returns the count of stars: <code>3</code> when the maximum is reached.
	 *
	 * @param score
	 *            Score of the level
	 * @param minStars
	 *            minimum points to be achieved by a level
	 * @param maxStars
	 *            maximum points possible for the level
	 * @return the count of stars
	 */
	public static final byte starCount(int score, int minStars, int maxStars) {
		// Halfway between the bounds gives 2 stars, and only an exact maximum gives 3. For
		// example, with min 10 and max 30 halfway is 20, so 15 gives 1, 25 gives 2, 30 gives 3 and
		// anything below 10 gives 0.
		int stars = 0;
		final int halfway = minStars + (maxStars - minStars) / 2;
		if(score == maxStars) stars = 3;
		else
		if(score >= halfway) stars = 2;
		else
		if(score >= minStars && score < halfway) stars = 1;
		return (byte) stars;
	}

	/**
	 * Releases every sprite this class holds and drops its images and panels; tables, tiles, nodes
	 * and stats stay. Afterwards tileset, tilesetAlt, effectSheet and buffer are null until
	 * loadTileset, init and ensureBuffer create them again.
	 */
	public static void unload() {
		releaseSprite(player);
		player = null;
		releaseSprite(skyLayerA);
		skyLayerA = null;
		releaseSprite(skyLayerB);
		skyLayerB = null;
		releaseSprite(fieldSprite);
		fieldSprite = null;
		releaseSprite(ringSpriteAlt);
		ringSpriteAlt = null;
		releaseSprite(ringSprite);
		ringSprite = null;
		releaseSprite(ball);
		ball = null;
		releaseSprite(ballFlight);
		ballFlight = null;
		releaseSprite(focus);
		focus = null;
		releaseSprite(digitFont);
		digitFont = null;
		releaseSprite(starSprite);
		starSprite = null;
		releaseSprite(hudIconA);
		hudIconA = null;
		releaseSprite(digitSpriteA);
		digitSpriteA = null;
		releaseSprite(digitSpriteB);
		digitSpriteB = null;
		releaseSprite(pulseSprite);
		pulseSprite = null;
		releaseSprite(spareA);
		spareA = null;
		releaseSprite(spareB);
		spareB = null;
		releaseSprite(spareC);
		spareC = null;
		if (hudIcons != null) {
			for (int i = 0; i < hudIcons.length; i++) {
				releaseSprite(hudIcons[i]);
				hudIcons[i] = null;
			}
			hudIcons = null;
		}
		if (entities != null) {
			for (int i = 0; i < entities.length; i++) {
				releaseSprite(entities[i]);
				entities[i] = null;
			}
			entities = null;
		}
		if (extraSprites != null) {
			for (int i = 0; i < extraSprites.length; i++) {
				releaseSprite(extraSprites[i]);
				extraSprites[i] = null;
			}
			extraSprites = null;
		}
		if (decor != null) {
			for (int i = 0; i < decor.length; i++) {
				releaseSprite(decor[i]);
				decor[i] = null;
			}
			decor = null;
		}
		tileset = null;
		tilesetAlt = null;
		effectSheet = null;
		buffer = null;
		hudSprite = null;
		menuSprite = null;
		menuPanel = null;
		resultPanel = null;
	}

	/**
	 * A release call that accepts null.
	 */
	public static void releaseSprite(Sprite sprite) {
		if (sprite != null) {
			sprite.release();
		}
	}
}
