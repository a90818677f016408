package Wall;

import Arcade.ArcadeCanvas;
import Arcade.FontRenderer;

import obmevan.AnimatedSprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws Wall's play from GameData: the score line at the top, the board below it with its
 * blocks, paddle, ball and falling items, plus the numbers and rank bar of the menus. The art of
 * the play is drawn once into images by load and init, so a frame only copies images.
 */
public final class GameRenderer
{
  public static final int HUD_HEIGHT = 32;

  public static Digits bigDigits;

  public static Digits smallDigits;

  /**
   * Picture of each thing in the encyclopedia, as GameData.discovered counts them.
   */
  public static Image[][] itemImages;

  public static AnimatedSprite[] brickSprites;

  /**
   * The order in which the 17 items (things 5 to 21) drop.
   */
  public static int[] bonusOrder;

  // Block colours by variant: three ordinary, medium, strong, fixed, first and end edge
  private static final int[] blockColors =
    { 0xd04040, 0x40b040, 0x4060d0, 0xa0a0b0, 0x606070, 0x906820, 0xff9020, 0xa040e0 };

  // Item colours: bonus points, life, bomb, wide paddle
  private static final int[] itemColors = { 0xffe040, 0xff70a0, 0x303030, 0x40e0e0 };

  private static Image[][] blockImages;

  private static Image backdrop;

  private static Image[] paddleImages;

  private static Image ballImage;

  private static Image[] capsules;

  private static String levelText;

  private static String wallText;

  private static int rankBarWidth;

  private static int rankBarHeight;

  // Blocks broken lately, with the time they still flash
  private static final int[] bursts = new int[8];

  private static final int[] burstTime = new int[8];

  private static long lastPaint;

  public static void init(int w, int h)
  {
    rankBarWidth = w * 3 / 4;
    rankBarHeight = 24;
    try
    {
      // If the stream fails, bigDigits stays null.
      bigDigits = new Digits(new FontRenderer(ArcadeCanvas.getImage(458754),
          ArcadeCanvas.openStream(458753), GameScreen.uiFont, 0, -1));
    }
    catch (IOException e)
    {
    }
    smallDigits = new Digits(GameScreen.titleFont);
    bonusOrder = new int[17];
    for (int i = 0; i < 17; i++)
    {
      bonusOrder[i] = 5 + i;
    }
    capsules = new Image[4];
    for (int i = 0; i < 4; i++)
    {
      Image img = Image.createImage(16, 8);
      Graphics g = img.getGraphics();
      // Magenta becomes see-through in transparent.
      g.setColor(0xff00ff);
      g.fillRect(0, 0, 16, 8);
      g.setColor(itemColors[i]);
      g.fillRoundRect(0, 0, 16, 8, 8, 8);
      g.setColor(0xffffff);
      g.drawLine(4, 2, 11, 2);
      capsules[i] = transparent(img);
    }
    itemImages = new Image[22][];
    // Colour variant of encyclopedia blocks 0 to 4. Thing 2 has none, so its picture is null.
    int[] blockThings = { 0, 3, -1, 4, 5 };
    for (int i = 0; i < 22; i++)
    {
      Image img = i < 5 ? blockThings[i] < 0 ? null : block(blockThings[i], 1, 1) : capsules[category(i)];
      itemImages[i] = new Image[] { img, img, img, img };
    }
    reloadText();
  }

  /**
   * Part 1 is the intro's bricks; parts 0, 2 and 3 the play's blocks, board and paddle and ball.
   */
  public static void load(int part)
  {
    switch (part)
    {
      case 0:
        blockImages = new Image[8][];
        for (int v = 0; v < 8; v++)
        {
          // Indexed by block type: edge 2x2, 1x1, 2x1, 2x2.
          blockImages[v] = new Image[] { block(v, 2, 2), block(v, 1, 1), block(v, 2, 1), block(v, 2, 2) };
        }
        break;
      case 1:
        brickSprites = new AnimatedSprite[] { new AnimatedSprite(AnimatedSprite.load(393220), true),
            new AnimatedSprite(AnimatedSprite.load(393221), true) };
        break;
      case 2:
      {
        int w = GameData.boardWidth * GameData.cellWidth;
        int h = GameData.boardHeight * GameData.cellHeight;
        backdrop = Image.createImage(w, h);
        Graphics g = backdrop.getGraphics();
        for (int y = 0; y < h; y += 4)
        {
          g.setColor(0x10 + y * 0x30 / h, 0x18 + y * 0x30 / h, 0x40 + y * 0x50 / h);
          g.fillRect(0, y, w, 4);
        }
        g.setColor(0x304070);
        for (int x = 0; x <= w; x += GameData.cellWidth)
        {
          g.drawLine(x, 0, x, h);
        }
        break;
      }
      case 3:
      {
        paddleImages = new Image[2];
        for (int i = 0; i < 2; i++)
        {
          // 36 and 60 pixels, the two paddle widths in GameData.
          int w = (3 + 2 * i) * GameData.cellWidth;
          Image img = Image.createImage(w, 6);
          Graphics g = img.getGraphics();
          g.setColor(0xff00ff);
          g.fillRect(0, 0, w, 6);
          g.setColor(0xe0e0e0);
          g.fillRoundRect(0, 0, w, 6, 6, 6);
          g.setColor(0x808080);
          g.drawLine(3, 5, w - 4, 5);
          paddleImages[i] = transparent(img);
        }
        Image img = Image.createImage(7, 7);
        Graphics g = img.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 7, 7);
        g.setColor(0xffffff);
        g.fillArc(0, 0, 7, 7, 0, 360);
        ballImage = transparent(img);
        break;
      }
    }
  }

  /**
   * `all` also drops what init made for the menus.
   */
  public static void release(boolean all)
  {
    blockImages = null;
    backdrop = null;
    paddleImages = null;
    ballImage = null;
    brickSprites = null;
    if (all)
    {
      itemImages = null;
      capsules = null;
      bigDigits = null;
      smallDigits = null;
    }
  }

  public static void reloadText()
  {
    levelText = ArcadeCanvas.readString(320);
    wallText = ArcadeCanvas.readString(321);
  }

  /**
   * Back from the pause menu the board is shown still: the flashes of blocks broken before the
   * pause are over.
   */
  public static void clearBursts()
  {
    for (int i = 0; i < bursts.length; i++)
    {
      burstTime[i] = 0;
    }
  }

  /**
   * A broken block flashes for 300 ms where it stood.
   */
  public static void addBurst(int code)
  {
    int oldest = 0;
    // The flash with least time left, an ended one first, gives way to the new block.
    for (int i = 1; i < bursts.length; i++)
    {
      if (burstTime[i] < burstTime[oldest])
      {
        oldest = i;
      }
    }
    bursts[oldest] = code;
    burstTime[oldest] = 300;
  }

  private static int category(int thing)
  {
    return thing <= 11 ? 0 : thing == 12 ? 1 : thing <= 16 ? 2 : 3;
  }

  public static void paintGame(Graphics g, int w, int h)
  {
    long now = System.currentTimeMillis();
    // Capped at 100 ms, so the first frame, with lastPaint 0, or a long pause does not end every
    // flash at once.
    int dt = (int)Math.min(100, now - lastPaint);
    lastPaint = now;
    FontRenderer font = GameScreen.smallFont;
    // The board starts viewRange above the screen's bottom, so rows below viewRange lie off
    // screen.
    int top = h - GameData.viewRange;

    g.setClip(0, 0, w, h);
    g.setColor(0);
    g.fillRect(0, 0, w, top);
    g.drawImage(backdrop, 0, top, Graphics.TOP | Graphics.LEFT);

    // score line: score, lives, bombs, and the level, the walls or the bonuses to go by mode
    font.drawString(g, "" + GameData.score, 4, 2, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < GameData.lives && i < 8; i++)
    {
      g.drawImage(ballImage, w - 10 - 10 * i, 4, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0; i < GameData.bombs && i < 8; i++)
    {
      g.drawImage(capsules[2], w - 18 - 18 * i, 18, Graphics.TOP | Graphics.LEFT);
    }
    String info = null;
    if (GameData.mode == 0)
    {
      info = ArcadeCanvas.formatArgs(levelText, new String[] { "" + (GameScreen.currentLevel + 1) });
    }
    else if (GameData.mode == 2)
    {
      info = ArcadeCanvas.formatArgs(wallText, new String[] { "" + (GameData.roundScore + 1),
          "" + GameData.TIME_TRIAL_WALLS });
    }
    else if (GameData.mode == 3)
    {
      // The bonuses still to catch, in the order they drop
      for (int i = 0; i < -GameScreen.bonusPoints && i < 8; i++)
      {
        g.drawImage(capsules[category(bonusOrder[i])], 4 + 18 * i, 20, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (info != null)
    {
      font.drawString(g, info, 4, 16, Graphics.TOP | Graphics.LEFT);
    }

    g.setClip(0, top, w, h - top);
    // A new wall comes down from above while it moves in.
    int shift = GameData.phase >= 3 ? -GameData.phaseTime * GameData.viewRange / 1000 : 0;
    int start = GameData.layerInfo[0][7];
    for (int i = start; i < start + GameData.layerInfo[0][1]; i++)
    {
      int code = GameData.blockData[i];
      if (code == 0)
      {
        continue;
      }
      int x = GameData.xOf(code) * GameData.cellWidth;
      int y = top + shift + GameData.yOf(code) * GameData.cellHeight;
      Image img = blockImages[GameData.variantOf(code)][GameData.typeOf(code)];
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
      // each hit taken shows as a crack
      g.setColor(0);
      // One line a hit taken, each inset 2 more pixels.
      for (int k = code >> 15 & 31; k > 0; k--)
      {
        g.drawLine(x + 2 * k, y + 1, x + img.getWidth() - 2 * k, y + img.getHeight() - 2);
      }
    }
    for (int i = 0; i < bursts.length; i++)
    {
      if (burstTime[i] > 0)
      {
        burstTime[i] -= dt;
        int code = bursts[i];
        // Variant 0's image of the block's type only gives the outline its size.
        Image img = blockImages[0][GameData.typeOf(code)];
        g.setColor(0xffffff);
        g.drawRect(GameData.xOf(code) * GameData.cellWidth, top + GameData.yOf(code) * GameData.cellHeight,
            img.getWidth() - 1, img.getHeight() - 1);
      }
    }
    for (int i = 0; i < GameData.itemKind.length; i++)
    {
      if (GameData.itemKind[i] != 0)
      {
        g.drawImage(capsules[category(GameData.itemKind[i])], GameData.itemX[i] >> 16,
            top + (GameData.itemY[i] >> 16), Graphics.HCENTER | Graphics.TOP);
      }
    }
    // Wider than 3 squares means the wide paddle.
    Image paddle = paddleImages[GameData.paddleWidth > 3 * GameData.cellWidth << 16 ? 1 : 0];
    g.drawImage(paddle, GameData.paddleX >> 16, top + 21 * GameData.cellHeight, Graphics.HCENTER | Graphics.TOP);
    if (GameData.phase == 1)
    {
      g.drawImage(ballImage, GameData.ballX >> 16, top + (GameData.ballY >> 16),
          Graphics.HCENTER | Graphics.VCENTER);
    }
    g.setClip(0, 0, w, h);
  }

  public static int getRankBarWidth()
  {
    return rankBarWidth;
  }

  public static int getRankBarHeight()
  {
    return rankBarHeight;
  }

  /**
   * The bar of a rank, filled value/max; each rank has its own colour. value may lie outside
   * 0..max and max may be close to Integer.MAX_VALUE.
   */
  public static void drawRankBar(Graphics g, int x, int y, int value, int max, int rank)
  {
    int inner = rankBarWidth - 4;
    // Taken in long so that value times inner cannot overflow, and max is at least 1. For example,
    // 50 of 200 with inner 140 fills 35 pixels.
    int fill = (int)(Math.max(0, Math.min((long)value, max)) * inner / Math.max(1, max));
    g.setColor(0);
    g.fillRect(x, y, rankBarWidth, rankBarHeight);
    g.setColor(0xffffff);
    g.drawRect(x, y, rankBarWidth - 1, rankBarHeight - 1);
    // & 0xff wraps each colour part for high ranks.
    g.setColor(0x40 + rank * 11 & 0xff, 0xc0 - rank * 7 & 0xff, 0x30 + rank * 13 & 0xff);
    g.fillRect(x + 2, y + 2, fill, rankBarHeight - 4);
    // one notch a rank reached
    g.setColor(0xffffff);
    for (int i = 0; i < rank; i++)
    {
      g.fillRect(x + 4 + 6 * i, y + rankBarHeight + 2, 4, 4);
    }
  }

  /**
   * Draws value in the given digits, zoomed by zoom/256, centred on (x, y) or with its top left
   * corner there; signed puts a + before positive numbers.
   */
  public static void drawNumber(Graphics g, Digits digits, int x, int y, int value, int zoom,
      boolean signed, boolean centred)
  {
    String text = (signed && value > 0 ? "+" : "") + value;
    // At zoom 256 the font draws straight, and no pixels are kept.
    if (zoom == 256)
    {
      digits.font.drawString(g, text, centred ? x - digits.font.stringWidth(text) / 2 : x,
          centred ? y - digits.font.getHeight() / 2 : y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    // The pixels are rendered again only when the number changes.
    if (!text.equals(digits.text))
    {
      digits.render(text);
    }
    int w = digits.width * zoom >> 8;
    int h = digits.height * zoom >> 8;
    if (centred)
    {
      x -= w / 2;
      y -= h / 2;
    }
    // Only the part on screen is scaled, by nearest pixel.
    int x0 = Math.max(0, x);
    int y0 = Math.max(0, y);
    int x1 = Math.min(ArcadeCanvas.getScreenWidth(), x + w);
    int y1 = Math.min(ArcadeCanvas.getScreenHeight(), y + h);
    if (x1 <= x0 || y1 <= y0)
    {
      return;
    }
    int[] out = new int[(x1 - x0) * (y1 - y0)];
    for (int j = y0; j < y1; j++)
    {
      // Nearest row. At zoom 512, screen row 5 of the number reads source row 2.
      int row = (j - y) * digits.height / h * digits.width;
      for (int i = x0; i < x1; i++)
      {
        out[(j - y0) * (x1 - x0) + i - x0] = digits.pixels[row + (i - x) * digits.width / w];
      }
    }
    // processAlpha lets the magenta, made see-through, show what lies below.
    g.drawRGB(out, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0, true);
  }

  private static Image block(int variant, int cols, int rows)
  {
    int w = cols * GameData.cellWidth;
    int h = rows * GameData.cellHeight;
    Image img = Image.createImage(w, h);
    Graphics g = img.getGraphics();
    int c = blockColors[variant];
    g.setColor(c);
    g.fillRect(0, 0, w, h);
    g.setColor(c >> 1 & 0x7f7f7f);
    g.drawRect(0, 0, w - 1, h - 1);
    g.setColor(c | 0x404040);
    g.drawLine(1, 1, w - 2, 1);
    g.drawLine(1, 1, 1, h - 2);
    return img;
  }

  /**
   * Mutable images are opaque; magenta marks what should be see-through.
   */
  private static Image transparent(Image img)
  {
    int w = img.getWidth();
    int h = img.getHeight();
    int[] rgb = new int[w * h];
    img.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++)
    {
      // Every other pixel is made fully opaque.
      rgb[i] = (rgb[i] & 0xffffff) == 0xff00ff ? 0 : rgb[i] | 0xff000000;
    }
    return Image.createRGBImage(rgb, w, h, true);
  }

  /**
   * A set of digits in one font. A zoomed number is drawn from pixels of the number at its own
   * size; prepare makes them ahead of the frames that zoom it.
   */
  public static final class Digits
  {
    final FontRenderer font;

    String text;

    int[] pixels;

    int width;

    int height;

    Digits(FontRenderer font)
    {
      this.font = font;
    }

    public int getHeight()
    {
      return font.getHeight();
    }

    public void prepare(int value)
    {
      String s = "" + value;
      if (!s.equals(text))
      {
        render(s);
      }
    }

    void render(String s)
    {
      // At least 1 wide, since Image.createImage rejects a width of 0.
      width = Math.max(1, font.stringWidth(s));
      height = font.getHeight();
      Image img = Image.createImage(width, height);
      Graphics g = img.getGraphics();
      g.setColor(0xff00ff);
      g.fillRect(0, 0, width, height);
      font.drawString(g, s, 0, 0, Graphics.TOP | Graphics.LEFT);
      pixels = new int[width * height];
      transparent(img).getRGB(pixels, 0, width, 0, 0, width, height);
      text = s;
    }
  }
}
