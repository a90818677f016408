package Wall;

import Arcade.FontRenderer;
import Arcade.MenuPanel;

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

  public static SpriteSet panelSprite;

  public static SpriteSet panelSelectedSprite;

  public static SpriteSet panelTitleSprite;

  public static SpriteSet panelFooterSprite;

  public static SpriteSet arrowUpSprite;

  public static SpriteSet arrowDownSprite;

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
    if (titleFont != null)
    {
      setDefaultFonts(titleFont, textFont, titleFont);
    }
    if (panelSprite != null)
    {
      background = panelSprite.images()[0];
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
      listFontHeight = textFont.getHeight() * lineSpacing / 100;
    }
    if (arrowUpSprite != null)
    {
      arrowImages[2] = arrowUpSprite.images()[0];
      arrowImages[3] = arrowDownSprite.images()[0];
    }
    super.layout(width, height);
  }

  public void setTitle(String title, Image icon)
  {
    hasHeader = title != null || icon != null;
    headerText = title;
    headerIcon = icon;
  }

  /**
   * A title drawn as a sprite; align 1 centres it.
   */
  public void setTitle(String title, SpriteSet sprite, int align)
  {
    setTitle(title, sprite.images()[0]);
    alignFlags |= align;
  }

  public void setItem(int index, int type, String label, SpriteSet icon, int action)
  {
    setItem(index, type, label, icon.images(), action);
  }

  /**
   * An item that steps through `values`; 4 or 6 or select change it.
   */
  public void setOption(int index, String label, SpriteSet icon, String[] values, Image[] valueImages,
      int action)
  {
    setValueItem(index, label, icon.images(), values, valueImages, action);
  }

  /**
   * Flag 1 greys the item out and makes it unselectable by the select key.
   */
  public void setItemFlag(int index, int flag)
  {
    itemDisabled[index] = flag;
  }
}
