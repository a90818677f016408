package Wall;

import Arcade.ArcadeCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Wall's game model and rules. The wall is a layer of blocks that WallGenerator builds on a board
 * 20 squares wide; the player moves a paddle along the bottom (4 and 6), launches the ball (2)
 * and fires a stocked bomb (8). A block breaks after as many hits as its strength; fixed blocks
 * never break. Clearing every breakable block clears the wall, a ball that falls past the paddle
 * costs a life, and the last life ends the game. Broken blocks sometimes drop items; blocks
 * broken in one flight of the ball make a combo. Everything the player achieves is counted in
 * the lifetime counters that GameScreen saves in record "g".
 */
public final class GameData
{
  public static final int boardWidth = 20;

  public static final int boardHeight = 24;

  /**
   * Layers share the board: each starts (layerHeight - boardHeight) rows below the one before, so
   * every layer lies on the same rows.
   */
  public static final int layerHeight = 24;

  public static final int cellWidth = 12;

  public static final int cellHeight = 12;

  // Block code: type 29-31, state 23-25, variant 20-22, hits taken 15-19, hits left 10-14, x 5-9,
  // y 0-4. Types: 0 edge (2x2), 1 1x1, 2 2x1, 3 2x2. States: 1 first edge, 2 fixed, 3 ordinary,
  // 4 medium, 5 strong, 6 end edge.

  public static int[] blockData;

  public static int[][] layerInfo;

  public static int currentLayer;

  /**
   * Occupancy of the selected layer, one entry a square: the block's index in blockData plus 1.
   */
  private static int[] tiles;

  /**
   * The board view in pixels: viewScale pixels a row, viewRange pixels shown.
   */
  public static int viewScale = cellHeight;

  public static int viewRange = boardHeight * cellHeight;

  public static Random random = new Random();

  private static int[] sineTable;

  // Game state
  public static int score;

  public static int lives;

  /**
   * Walls cleared in the current round.
   */
  public static int roundScore;

  public static boolean levelComplete;

  public static boolean gameOver;

  public static boolean skipEnabled;

  public static boolean skipRequested;

  /**
   * 1 play, 2 ball lost, 3 the next wall comes in after a cleared one, 4 the same after a skip.
   */
  public static int phase;

  /**
   * 0 progress, 1 limited, 2 time trial, 3 milestone.
   */
  public static int mode;

  public static boolean firstPlay = true;

  public static int music;

  /**
   * Things the player has met, in the order of the encyclopedia: blocks 0 to 4 (ordinary,
   * medium, -, strong, fixed), items 5 to 21.
   */
  public static boolean[] discovered;

  // Lifetime counters
  public static int levelsCompleted;

  public static int progressGamesStarted;

  public static int gamesPlayed;

  public static int smallCombos;

  public static int mediumCombos;

  public static int largeCombos;

  public static int hugeCombos;

  public static int bonusesCollected;

  public static int bombsUsed;

  public static int perfectRounds;

  public static int linesCleared;

  public static int itemsCollected;

  public static int specialsUsed;

  public static int itemsMissed;

  /**
   * Hint (GameScreen.showMessageOnce index) telling of each thing, -1 for none.
   */
  private static final int[] thingHints =
    { 8, 9, -1, 14, 3, 7, 4, 6, 10, 17, 5, 11, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28 };

  public static final int TIME_TRIAL_WALLS = 3;

  private static final int PADDLE_Y = 21 * cellHeight;

  private static final int PADDLE_HEIGHT = 6;

  private static final int MAX_ITEMS = 8;

  /**
   * Generator budget of each progress level, negative for a layer with both edge blocks.
   */
  private static int[] levelBudgets;

  private static int level;

  private static boolean wallReady;

  private static int wallsBuilt;

  public static int phaseTime;

  private static int keys;

  private static int livesLostThisWall;

  private static int combo;

  private static int clearedRows;

  private static int rowsWithBlocks;

  private static int itemDrops;

  // Paddle and ball, in 16.16 board pixels
  public static int paddleX;

  public static int paddleWidth;

  public static int ballX;

  public static int ballY;

  private static int ballVX;

  private static int ballVY;

  private static int ballSpeed;

  public static boolean ballHeld;

  public static int bombs;

  private static int wideTime;

  // Falling items: kind (0 for a free slot), x and y in 16.16 board pixels
  public static int[] itemKind;

  public static int[] itemX;

  public static int[] itemY;

  private static final int[] hit = new int[2];

  public static void loadResources()
  {
    // One budget per progress level, 0 to 60. If the read fails part way, the remaining levels
    // keep budget 0.
    levelBudgets = new int[61];
    try
    {
      DataInputStream in = ArcadeCanvas.openStream(458752);
      for (int i = 0; i < levelBudgets.length; i++)
      {
        levelBudgets[i] = in.readInt();
      }
      in.close();
    }
    catch (IOException e)
    {
    }
  }

  public static void init()
  {
    blockData = new int[680];
    layerInfo = new int[12][8];
    tiles = new int[boardWidth * boardHeight];
    sineTable = new int[256];
    for (int i = 0; i < 256; i++)
    {
      // 16.16 fixed point, so sineTable[64] is 65536 and sineTable[192] is -65536.
      sineTable[i] = (int)(Math.sin(i * Math.PI / 128) * 65536);
    }
    discovered = new boolean[22];
    // Ordinary blocks count as met from the start.
    discovered[0] = true;
    itemKind = new int[MAX_ITEMS];
    itemX = new int[MAX_ITEMS];
    itemY = new int[MAX_ITEMS];
  }

  public static void release()
  {
    blockData = null;
    layerInfo = null;
    tiles = null;
    levelBudgets = null;
    itemKind = null;
    itemX = null;
    itemY = null;
  }

  public static void resetStats()
  {
    gamesPlayed = smallCombos = mediumCombos = largeCombos = hugeCombos = 0;
    bonusesCollected = bombsUsed = perfectRounds = linesCleared = 0;
    itemsCollected = specialsUsed = itemsMissed = 0;
    levelsCompleted = progressGamesStarted = 0;
  }

  /**
   * Lifetime points, worked out from the lifetime counters so that they need no record of their
   * own; ranks are reached on them.
   */
  public static int getTotalPoints()
  {
    // For example, 3 lines, 2 small combos and 1 game played give 30 + 10 + 10 = 50 points.
    return 10 * linesCleared + 5 * smallCombos + 10 * mediumCombos + 25 * largeCombos
        + 50 * hugeCombos + 20 * bonusesCollected + 10 * bombsUsed + 100 * perfectRounds
        + 5 * itemsCollected + 10 * specialsUsed + 50 * levelsCompleted + 10 * gamesPlayed;
  }

  /**
   * Angles take 256 steps a turn (64 is a right angle); results are 16.16 fixed point.
   */
  public static int sin(int angle)
  {
    return sineTable[angle & 255];
  }

  public static int cosine(int angle)
  {
    // + binds before &, so this is (angle + 64) & 255, which also wraps negative angles into 0 to
    // 255.
    return sineTable[angle + 64 & 255];
  }

  public static int nextRandom()
  {
    return random.nextInt();
  }

  public static void setScreenSize(int width, int height)
  {
    viewScale = cellHeight;
    // The board shows at most its 288 pixels. A 240 pixel high screen shows 208 of them, and balls
    // and items are lost at that depth.
    viewRange = Math.min(height - GameRenderer.HUD_HEIGHT, boardHeight * cellHeight);
  }

  /**
   * A new round: full lives, no score and a wall still to be built.
   */
  public static void resetRound()
  {
    score = 0;
    lives = 5;
    roundScore = 0;
    levelComplete = false;
    gameOver = false;
    wallReady = false;
    bombs = 0;
    clearInput();
  }

  /**
   * The progress level to play next; lives and score carry over from the level before.
   */
  public static void setLevel(int n)
  {
    level = n;
    levelComplete = false;
    gameOver = false;
    wallReady = false;
    clearInput();
  }

  public static void addBonus(int points)
  {
    score += points;
  }

  public static void clearInput()
  {
    keys = 0;
  }

  public static void handleKey(int type, int key)
  {
    // Only 4 and 6 are held. Any other key has bit 0, so its release changes nothing.
    int bit = key == '4' ? 1 : key == '6' ? 2 : 0;
    if (type == 1)
    {
      keys &= ~bit;
      return;
    }
    keys |= bit;
    if (key == '2' && phase == 1 && ballHeld)
    {
      ballHeld = false;
      // nextInt may be negative, so the remainder lies in -15 to 15 and the ball leaves within 15
      // steps either side of straight up.
      launch(64 + (nextRandom() % 16));
    }
    else if (key == '8' && bombs > 0 && phase == 1 && !ballHeld)
    {
      --bombs;
      ++bombsUsed;
      // The bomb goes off at the ball's pixel position, not at the paddle.
      explode(ballX >> 16, ballY >> 16);
    }
  }

  /**
   * One step of play, at most 50 ms.
   */
  public static void update(int ms)
  {
    if (!wallReady)
    {
      buildWall();
      phase = 1;
    }
    WallGenerator.updateState(0);

    if (skipRequested && skipEnabled && mode != 0 && phase == 1)
    {
      skipEnabled = false;
      changeWall(4);
    }

    wideTime -= ms;
    // 36 pixels, or 60 while wide, in 16.16.
    paddleWidth = (wideTime > 0 ? 5 : 3) * cellWidth << 16;
    int move = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
    // 16384 is a quarter pixel in 16.16, so a 50 ms step moves the paddle 12.5 pixels. The clamp
    // keeps the whole paddle on the board.
    paddleX = Math.max(paddleWidth / 2,
        Math.min((boardWidth * cellWidth << 16) - paddleWidth / 2, paddleX + move * 16384 * ms));

    switch (phase)
    {
      case 1:
        if (ballHeld)
        {
          ballX = paddleX;
          // - binds before <<, so this is 248 pixels in 16.16, just above the paddle.
          ballY = PADDLE_Y - 4 << 16;
        }
        else
        {
          moveBall(ms);
        }
        moveItems(ms);
        break;
      case 2:
      case 3:
      case 4:
        if ((phaseTime -= ms) <= 0)
        {
          phase = 1;
          serve();
        }
        break;
    }
  }

  /**
   * Builds the wall of the round: a level's budget in progress mode, otherwise the budget the
   * generator works out from the player's past performance.
   */
  private static void buildWall()
  {
    // Outside progress mode, walls alternate between one and both edge blocks.
    boolean both = (wallsBuilt & 1) == 1;
    int budget;
    if (mode == 0)
    {
      budget = Math.abs(levelBudgets[level]);
      both = levelBudgets[level] < 0;
      music = 65555 + (level & 1);
    }
    else
    {
      budget = WallGenerator.getDifficulty();
      music = 65555 + (mode & 1);
    }
    ++wallsBuilt;
    int count = WallGenerator.generate(0, 0, budget, both);
    rowsWithBlocks = 0;
    for (int i = 0; i < count; i++)
    {
      int code = blockData[i];
      int state = stateOf(code);
      // Blocks placed at random carry no hit count; a block takes as many hits as its cost
      // multiplier (1, 2 or 4).
      blockData[i] = code & ~(0x3ff << 10) | (state == 4 ? 1 : state == 5 ? 3 : 0) << 10;
      if (state != 2)
      {
        // One bit a row: 1x1 and 2x1 blocks fill row y, the 2x2 types rows y and y + 1. The 24
        // rows fit in an int.
        rowsWithBlocks |= (typeOf(code) == 1 || typeOf(code) == 2 ? 1 : 3) << yOf(code);
      }
      discover(state == 2 ? 4 : state == 4 ? 1 : state == 5 ? 3 : 0);
    }
    clearedRows = 0;
    livesLostThisWall = 0;
    WallGenerator.resetPerformance();
    selectLayer(0);
    for (int i = 0; i < MAX_ITEMS; i++)
    {
      itemKind[i] = 0;
    }
    wallReady = true;
    // << 15 is half the board width in 16.16, so the paddle starts in the middle.
    paddleX = boardWidth * cellWidth << 15;
    serve();
    if (firstPlay)
    {
      GameScreen.showMessageOnce(0);
    }
  }

  private static void serve()
  {
    ballHeld = true;
    combo = 0;
    // 16.16 pixels a millisecond. A difficulty below 1 counts as 1, giving 11140, about 0.17
    // pixels a millisecond.
    ballSpeed = 9830 + 1310 * Math.max(1, GameScreen.difficulty);
    GameScreen.showMessageOnce(1);
  }

  /**
   * `angle` in sine-table steps, 64 straight up.
   */
  private static void launch(int angle)
  {
    ballVX = (int)((long)cosine(angle) * ballSpeed >> 16);
    // Minus, because board y grows downward and the ball leaves upward.
    ballVY = -(int)((long)sin(angle) * ballSpeed >> 16);
  }

  /**
   * Moves the ball in steps of at most 3 pixels, bouncing off the board's sides and top, the
   * paddle and the blocks it hits.
   */
  private static void moveBall(int ms)
  {
    int width = boardWidth * cellWidth << 16;
    int dx = ballVX * ms;
    int dy = ballVY * ms;
    // For example, the top speed 26214 over 50 ms is about 20 pixels, so 1 + 1310700 / 196608 = 7
    // steps of under 3 pixels.
    int steps = 1 + Math.max(Math.abs(dx), Math.abs(dy)) / (3 << 16);
    // Stops as soon as the ball is lost or the wall is cleared, since either changes the board.
    for (int s = 0; s < steps && phase == 1 && !levelComplete; s++)
    {
      int nx = ballX + dx / steps;
      int ny = ballY + dy / steps;
      // A bounce off a side takes the step without moving, and the next step goes the other way.
      if (nx < 3 << 16 || nx > width - (3 << 16))
      {
        ballVX = -ballVX;
        dx = -dx;
        continue;
      }
      if (ny < 3 << 16)
      {
        ballVY = -ballVY;
        dy = -dy;
        continue;
      }
      if (isPathBlocked(hit, ballX >> 16, ballY >> 16, nx >> 16, ny >> 16, true))
      {
        // The side that blocks tells how the ball turns: a block beside it turns it back, one
        // above or below turns it over, a corner does both.
        boolean side = tileAt(tileIndex((nx >> 16) / cellWidth, (ballY >> 16) / cellHeight)) != 0;
        boolean over = tileAt(tileIndex((ballX >> 16) / cellWidth, (ny >> 16) / cellHeight)) != 0;
        // With neither side blocking (a diagonal corner), both directions turn.
        if (side || !over)
        {
          ballVX = -ballVX;
          dx = -dx;
        }
        if (over || !side)
        {
          ballVY = -ballVY;
          dy = -dy;
        }
        // Tile entries are the block index plus 1.
        hitBlock(tiles[tileIndex(hit[0], hit[1])] - 1);
        continue;
      }
      // The paddle is met only by a falling ball that crosses its top in this very step.
      if (ballVY > 0 && ny >= PADDLE_Y << 16 && ballY < PADDLE_Y << 16
          && Math.abs(nx - paddleX) <= paddleWidth / 2 + (3 << 16))
      {
        // The further from the middle the ball meets the paddle, the flatter it leaves.
        int offset = (int)((long)(nx - paddleX) * 40 / (paddleWidth / 2));
        ballSpeed = Math.min(ballSpeed + 200, 26214);
        launch(64 - Math.max(-40, Math.min(40, offset)));
        // The remaining steps of this call use the new velocity, while the step count stays as it
        // was.
        dx = ballVX * ms;
        dy = ballVY * ms;
        endCombo();
        continue;
      }
      ballX = nx;
      ballY = ny;
      if (ny > viewRange << 16)
      {
        loseBall();
      }
    }
  }

  private static void loseBall()
  {
    endCombo();
    phase = 2;
    phaseTime = 1000;
    if (mode == 2)
    {
      // A time trial has no lives: a lost ball only costs time.
      phaseTime = 3000;
      return;
    }
    --lives;
    ++livesLostThisWall;
    WallGenerator.recordSample();
    GameScreen.showMessageOnce(12);
    if (lives <= 0)
    {
      lives = 0;
      gameOver = true;
      ++gamesPlayed;
    }
    else if (lives == 1)
    {
      GameScreen.showMessageOnce(33);
    }
  }

  private static void endCombo()
  {
    if (combo >= 3)
    {
      GameScreen.showMessageOnce(13);
      // For example, a combo of 5 scores 125.
      score += combo * combo * 5;
      if (combo >= 15)
      {
        ++hugeCombos;
      }
      else if (combo >= 10)
      {
        ++largeCombos;
      }
      else if (combo >= 6)
      {
        ++mediumCombos;
      }
      else
      {
        ++smallCombos;
      }
    }
    combo = 0;
  }

  /**
   * A hit takes one of the block's hits; the last one breaks it. Fixed blocks take none.
   */
  private static void hitBlock(int index)
  {
    int code = blockData[index];
    int state = stateOf(code);
    if (state == 2)
    {
      return;
    }
    // Hits left, bits 10 to 14. A hit moves one into hits taken, bits 15 to 19.
    int left = code >> 10 & 31;
    if (left > 0)
    {
      blockData[index] = code & ~(0x3ff << 10) | (left - 1) << 10 | ((code >> 15 & 31) + 1) << 15;
      score += 2;
      return;
    }
    breakBlock(index);
  }

  private static void breakBlock(int index)
  {
    int code = blockData[index];
    int state = stateOf(code);
    blockData[index] = 0;
    // The board is rebuilt so that the broken block no longer stops the ball.
    selectLayer(0);
    WallGenerator.accumulateCost(layerInfo[0][5], typeOf(code), state, xOf(code), yOf(code));
    ++combo;
    score += 10 * (state == 4 ? 2 : state == 5 ? 4 : 1);
    GameRenderer.addBurst(code);

    // An edge block always holds an item, other blocks one time in eight.
    if (state == 1 || state == 6 || Math.abs(nextRandom() % 8) == 0)
    {
      dropItem(code);
    }

    int rows = 0;
    int breakable = 0;
    for (int i = 0; i < layerInfo[0][1]; i++)
    {
      int other = blockData[i];
      if (other != 0 && stateOf(other) != 2)
      {
        ++breakable;
        rows |= (typeOf(other) == 1 || typeOf(other) == 2 ? 1 : 3) << yOf(other);
      }
    }
    // A row that had breakable blocks and has none left is a cleared line.
    int newRows = rowsWithBlocks & ~rows & ~clearedRows;
    // Each pass clears the lowest set bit, so there is one count per row.
    for (; newRows != 0; newRows &= newRows - 1)
    {
      ++linesCleared;
      GameScreen.showMessageOnce(31);
    }
    // Rows stay cleared, so none counts twice.
    clearedRows |= rowsWithBlocks & ~rows;
    if (breakable == 0)
    {
      wallCleared();
    }
  }

  private static void wallCleared()
  {
    endCombo();
    ++roundScore;
    if (livesLostThisWall == 0)
    {
      ++perfectRounds;
      GameScreen.showMessageOnce(32);
    }
    WallGenerator.adjustDifficulty();
    // A finished time trial ends here, without levelComplete.
    if (mode == 2 && roundScore >= TIME_TRIAL_WALLS)
    {
      gameOver = true;
      ++gamesPlayed;
      return;
    }
    levelComplete = true;
    // In modes 0 and 1 play waits at levelComplete.
    if (mode >= 2)
    {
      // Time trial and milestone go on with the next wall straight away.
      GameScreen.showMessageOnce(30);
      changeWall(3);
    }
  }

  private static void changeWall(int newPhase)
  {
    phase = newPhase;
    phaseTime = 1000;
    buildWall();
    ballHeld = true;
  }

  /**
   * Breaks every breakable block within two squares of (x, y).
   */
  private static void explode(int x, int y)
  {
    // The loop stops once a break clears the wall, because the next wall is then already in
    // blockData.
    for (int i = 0; i < layerInfo[0][1] && !levelComplete && phase == 1; i++)
    {
      int code = blockData[i];
      if (code != 0 && stateOf(code) != 2
          && Math.abs(xOf(code) * cellWidth + cellWidth - x) <= 3 * cellWidth
          && Math.abs(yOf(code) * cellHeight + cellHeight - y) <= 3 * cellHeight)
      {
        breakBlock(i);
      }
    }
  }

  /**
   * Items come in the order of GameRenderer.bonusOrder.
   */
  private static void dropItem(int code)
  {
    for (int i = 0; i < MAX_ITEMS; i++)
    {
      if (itemKind[i] == 0)
      {
        // With all 8 slots taken nothing drops, and the place in bonusOrder does not advance.
        itemKind[i] = GameRenderer.bonusOrder[itemDrops++ % GameRenderer.bonusOrder.length];
        itemX[i] = xOf(code) * cellWidth + cellWidth / 2 << 16;
        itemY[i] = yOf(code) * cellHeight << 16;
        return;
      }
    }
  }

  private static void moveItems(int ms)
  {
    for (int i = 0; i < MAX_ITEMS; i++)
    {
      if (itemKind[i] == 0)
      {
        continue;
      }
      // About 3 pixels every 50 ms.
      int y = itemY[i] += 4000 * ms;
      if (y >= PADDLE_Y << 16 && y < PADDLE_Y + PADDLE_HEIGHT << 16
          && Math.abs(itemX[i] - paddleX) <= paddleWidth / 2 + (4 << 16))
      {
        collect(itemKind[i]);
        itemKind[i] = 0;
      }
      else if (y > viewRange << 16)
      {
        ++itemsMissed;
        itemKind[i] = 0;
      }
    }
  }

  /**
   * Items 5 to 11 are bonus points, 12 a life, 13 to 16 a bomb for key 8, 17 to 21 a wide paddle.
   */
  private static void collect(int kind)
  {
    ++itemsCollected;
    discover(kind);
    if (kind <= 11)
    {
      ++bonusesCollected;
      // Item 5 gives 50 points and item 11 gives 350.
      score += 50 * (kind - 4);
      // bonusPoints counts up from below 0 and is raised only in milestone mode. The game ends as
      // it reaches 0.
      if (mode == 3 && ++GameScreen.bonusPoints >= 0)
      {
        // The milestone's target is reached: the game ends as a time trial does at its walls.
        gameOver = true;
        ++gamesPlayed;
      }
    }
    else if (kind == 12)
    {
      ++lives;
    }
    else if (kind <= 16)
    {
      ++bombs;
      GameScreen.showMessageOnce(29);
    }
    else
    {
      ++specialsUsed;
      wideTime = 10000;
    }
  }

  private static void discover(int thing)
  {
    if (!discovered[thing])
    {
      discovered[thing] = true;
      if (thingHints[thing] >= 0)
      {
        GameScreen.showMessageOnce(thingHints[thing]);
      }
    }
  }

  // Block codes

  public static int packBlock(int type, int state, int variant, int taken, int left, int x, int y)
  {
    // Fields are not masked, so each value must fit its width or it spills into the field above.
    // For example, x 32 would set bit 10.
    return type << 29 | state << 23 | variant << 20 | taken << 15 | left << 10 | x << 5 | y;
  }

  public static int typeOf(int code)
  {
    // Unsigned shift, so types 4 to 7 come back positive despite the sign bit.
    return code >>> 29;
  }

  public static int stateOf(int code)
  {
    return code >> 23 & 7;
  }

  public static int variantOf(int code)
  {
    return code >> 20 & 7;
  }

  public static int xOf(int code)
  {
    return code >> 5 & 31;
  }

  public static int yOf(int code)
  {
    return code & 31;
  }

  public static int withType(int code, int type)
  {
    return code & ~(7 << 29) | type << 29;
  }

  public static int withState(int code, int state)
  {
    return code & ~(7 << 23) | state << 23;
  }

  public static int withVariant(int code, int variant)
  {
    return code & ~(7 << 20) | variant << 20;
  }

  public static int withX(int code, int x)
  {
    return code & ~(31 << 5) | x << 5;
  }

  public static int withY(int code, int y)
  {
    return code & ~31 | y;
  }

  // Board

  /**
   * Makes a layer the one that tileAt and isPathBlocked see.
   */
  public static void selectLayer(int slot)
  {
    currentLayer = slot;
    // Clearing first leaves no trace of broken blocks, whose code is 0.
    for (int i = 0; i < tiles.length; i++)
    {
      tiles[i] = 0;
    }
    int start = layerInfo[slot][7];
    for (int i = start; i < start + layerInfo[slot][1]; i++)
    {
      int code = blockData[i];
      if (code == 0)
      {
        continue;
      }
      int type = typeOf(code);
      // Type 1 is 1x1 and type 2 is 2x1; types 0 and 3 are 2x2. Squares off the board are dropped.
      int w = type == 1 ? 1 : 2;
      int h = type == 1 || type == 2 ? 1 : 2;
      for (int r = yOf(code); r < yOf(code) + h; r++)
      {
        for (int c = xOf(code); c < xOf(code) + w; c++)
        {
          int t = tileIndex(c, r);
          if (t >= 0)
          {
            tiles[t] = i + 1;
          }
        }
      }
    }
  }

  /**
   * -1 off the board.
   */
  public static int tileIndex(int col, int row)
  {
    return col < 0 || col >= boardWidth || row < 0 || row >= boardHeight ? -1
        : row * boardWidth + col;
  }

  public static int tileAt(int index)
  {
    return index < 0 ? 0 : tiles[index];
  }

  /**
   * Whether a square of the selected layer lies on the line between two points in pixels. y is
   * counted from the top of the first layer, or from the selected layer's own top when
   * `relative`. `hit`, when not null, receives the column and row of the first such square.
   */
  public static boolean isPathBlocked(int[] hit, int x1, int y1, int x2, int y2, boolean relative)
  {
    if (!relative)
    {
      // Entry 4 is the layer's top in pixels.
      y1 -= layerInfo[currentLayer][4];
      y2 -= layerInfo[currentLayer][4];
    }
    // One sample every 2 pixels at most, both end points included.
    int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 2 + 1;
    for (int s = 0; s <= steps; s++)
    {
      int x = x1 + (x2 - x1) * s / steps;
      int y = y1 + (y2 - y1) * s / steps;
      // Division rounds toward zero, so without this skip -5 would fall in column 0.
      if (x < 0 || y < 0)
      {
        continue;
      }
      int col = x / cellWidth;
      int row = y / cellHeight;
      if (tileAt(tileIndex(col, row)) != 0)
      {
        if (hit != null)
        {
          hit[0] = col;
          hit[1] = row;
        }
        return true;
      }
    }
    return false;
  }
}
