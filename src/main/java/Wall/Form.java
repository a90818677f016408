package Wall;

import Arcade.FontRenderer;
import Arcade.MenuPanel;

import obmevan.AnimatedSprite;

import javax.microedition.lcdui.Image;

/**
 * Wall's menu panel: the shell's MenuPanel with Wall's fonts, skins, sprite icons and titles. It
 * adds only what MenuPanel lacks; everything else is MenuPanel's own.
 */
public final class Form extends MenuPanel
{
  /**
   * MenuPanel's style 7, for a panel drawn over other content: no body fill, a frame, and its
   * title in a bar at the top of the panel rather than of the screen.
   */
  public static final int PLAIN_STYLE = 7;

  public static AnimatedSprite panelSprite;

  public static AnimatedSprite panelSelectedSprite;

  public static AnimatedSprite panelTitleSprite;

  public static AnimatedSprite panelFooterSprite;

  public static AnimatedSprite arrowUpSprite;

  public static AnimatedSprite arrowDownSprite;

  private static FontRenderer titleFont;

  private static FontRenderer textFont;

  /**
   * The height the panel was last laid out in, where the next panel below it may start.
   */
  public int contentHeight;

  /**
   * Distance between the lines of a text page, in percent of the font height.
   */
  public int lineSpacing = 100;

  /**
   * MenuPanel's constructor puts the shell's font back as the default, so Wall's fonts are put in
   * again for every new panel.
   */
  public Form()
  {
    // Until setFonts has run there are no Wall fonts, and the panel keeps MenuPanel's defaults.
    // The title font also serves as the third default.
    if (titleFont != null)
    {
      setDefaultFonts(titleFont, textFont, titleFont);
    }
    if (panelSprite != null)
    {
      background = panelSprite.getImage(0);
    }
  }

  public static void setFonts(FontRenderer title, FontRenderer text)
  {
    titleFont = title;
    textFont = text;
  }

  /**
   * MenuPanel takes its scroll arrows from the current world's r1 entries 8 and 10, where Wall
   * keeps other pictures, so Wall's own arrows are put in their place before each layout.
   */
  public void layout(int width, int height)
  {
    contentHeight = height;
    if (textFont != null)
    {
      // The line height is scaled from the text font. For example, a 10 pixel font at lineSpacing
      // 120 gives 12.
      listFontHeight = textFont.getHeight() * lineSpacing / 100;
    }
    // Only the up arrow is tested, so arrowDownSprite must be set whenever arrowUpSprite is.
    if (arrowUpSprite != null)
    {
      arrowImages[2] = arrowUpSprite.getImage(0);
      arrowImages[3] = arrowDownSprite.getImage(0);
    }
    super.layout(width, height);
  }

  public void setTitle(String title, Image icon)
  {
    // The header shows when there is a title, an icon or both.
    hasHeader = title != null || icon != null;
    headerText = title;
    headerIcon = icon;
  }

  /**
   * A title drawn as a sprite; align 1 centres it.
   */
  public void setTitle(String title, AnimatedSprite sprite, int align)
  {
    setTitle(title, sprite.getImage(0));
    // align is added to the flags already set, not put in their place.
    alignFlags |= align;
  }

  public void setItem(int index, int type, String label, AnimatedSprite icon, int action)
  {
    setItem(index, type, label, images(icon), action);
  }

  /**
   * An item that steps through `values`; 4 or 6 or select change it.
   */
  public void setOption(int index, String label, AnimatedSprite icon, String[] values, Image[] valueImages,
      int action)
  {
    setValueItem(index, label, images(icon), values, valueImages, action);
  }

  /**
   * The first picture of the sprite's normal, focused and disabled sequences, as the image list of
   * a menu item: a sprite with fewer sequences repeats its last one, and the fourth image (a
   * switched off option) is the disabled one.
   */
  private static Image[] images(AnimatedSprite sprite)
  {
    Image[] list = new Image[4];
    for (int i = 0; i < 4; i++)
    {
      // A sprite with two sequences gives images 0, 1, 1, 1. One with a single sequence gives 0
      // for all four.
      list[i] = sprite.getImage(Math.min(Math.min(i, 2), sprite.getFrameCount() - 1));
    }
    return list;
  }

  /**
   * Flag 1 greys the item out and makes it unselectable by the select key.
   */
  public void setItemFlag(int index, int flag)
  {
    itemDisabled[index] = flag;
  }
}
