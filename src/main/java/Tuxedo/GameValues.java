package Tuxedo;

/**
 * Tile codes and tables of the levels, and the catapult and penguin values the level file sets
 * (records 13 to 15) for GameDevice. Codes 0..11 are drawn from the front tile sheet and 12 and
 * up from the level's tile sheet (code - 12); 127 marks padding while a level loads.
 */
public final class GameValues {
    // A broken cell must not collide, so it is the passable code; it has a blank front cell.
    public static final byte tileEmpty = 0;
    public static final byte tilePassable = 0;
    /**
     * Drawn from cell 1 of the front tile sheet.
     */
    public static final byte tilePassableAlt = 1;

    /**
     * Codes from 12 come from the level's sheet at code - 12, so this is cell 0 and tileBomb is
     * cell 5. The slopes 30..49 are cells 18..37.
     */
    public static final byte tileSolid = 12;
    public static final byte tileFill = 13;
    public static final byte tileSwitch = 14;
    public static final byte tileTreasure = 15;
    public static final byte tileTreasureAlt = 16;
    public static final byte tileBomb = 17;
    public static final byte tileBombInactive = 18;

    /**
     * Four groups of five slopes, solid in the upper right, lower right, lower left and upper
     * left triangle.
     */
    public static final byte[] slopeTiles = {
        30, 31, 32, 33, 34,
        35, 36, 37, 38, 39,
        40, 41, 42, 43, 44,
        45, 46, 47, 48, 49
    };

    /**
     * {from, to, bounce}: ice cracks and then breaks, treasures are taken without a bounce, a bomb
     * breaks its area (never into a bomb), an inactive bomb is plain ice.
     */
    public static final byte[][] breakTable = {
        {19, 20, 1},
        {20, tileEmpty, 1},
        {tileTreasure, tileEmpty, 0},
        {tileTreasureAlt, tileEmpty, 0},
        {tileBomb, tileEmpty, 1},
        {tileBombInactive, tileEmpty, 1}
    };

    /* {tile, tuning index x, tuning index y}: the spring bounces higher than other tiles */
    public static final int[] bounceTable = {
        21, 9, 10
    };

    /* Points of each stat type: kills of types 4..13 and treasures (14) */
    public static final int[] entityScores = {
        0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0
    };

    /* Catapult (record 13): base in 16.16 px, angle in 1/256 turns, speeds in 1/256 turns a second */
    public static int catapultX;
    /**
     * The base is 16.16 while the goal is whole px; GameDevice shifts the base down by 16 before
     * using it.
     */
    public static int catapultY;
    public static int catapultStartAngle;
    /**
     * 0 means the level has no catapult. The arm is then neither swung nor drawn, and launch uses
     * the penguin values.
     */
    public static int catapultArmLength;
    /**
     * Worked: at 64 a second the arm crosses its 32-unit swing in half a second.
     */
    public static int catapultRotationSpeed;
    public static int catapultRotationSlow;
    public static int catapultPower;

    /* Goal (record 15) in px */
    public static int catapultGoalX;
    /**
     * A goal x below 0 means no goal; loadLevel sets it to -1 before each load.
     */
    public static int catapultGoalY;

    /* Penguin start (record 14) in px, the feet at the bottom of the cell */
    public static int penguinStartX;
    public static int penguinStartY;
    /**
     * The bound of the random sideways speed of a launch without a catapult.
     */
    public static int penguinRandomFactor;
    /**
     * launch negates it to send the penguin up.
     */
    public static int penguinStartSpeedY;
    /**
     * Other than 0, a level without a catapult launches at once when it starts.
     */
    public static int penguinStartMode;

    /* The camera eases after the penguin; otherwise it keeps to the level's bounds (record 16) */
    public static boolean cameraFollow;
}
