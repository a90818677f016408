/*
 * Implements a keypad-driven menu widget for MIDP screens: a column of buttons, a scrolling text
 * list, a cover view with one large image per item, or sub-menu pages flipped sideways. A caller
 * runs setup, which sizes every per-item array, then fills slots through the setItem family, then
 * calls layout, which wraps labels and computes itemRect, row heights and the visible window.
 * After that, tick advances marquees, scrolling, blinking and page slides and hands back any
 * result handleKey recorded, while paint draws everything. Arrow images, default fonts, background
 * colours and the wrap font are static and shared by every panel.
 */
package Arcade;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel implements Marker
{
   // Common
   private static int           padTop;
   private static int           padBottom;
   /**
    * Continuous list scrolling requested by handleKey: 0 stopped, 1 moves content up (offset
    * grows, NUM8), 2 moves it down (offset shrinks, NUM2); tick applies it only when content is
    * taller than the view.
    */
   private int                  scrollDir;
   /**
    * Pixel distance the items are shifted up; tick clamps it to the range 0 to contentHeight -
    * viewHeight, and scrollToItem sets it to a whole number of rows.
    */
   protected int                scrollOffset;
   /**
    * Milliseconds of held scrolling not yet turned into whole pixels, carried between ticks so
    * slow frame rates still scroll at a steady speed.
    */
   private int                  scrollAccum;
   private int                  contentHeight;
   /**
    * Tracks a scroll key press: 0 pressed, 1 at least one tick has scrolled, 2 released before any
    * tick ran; with 2 the next tick scrolls one step and then stops, so a short tap still moves
    * the list.
    */
   private int                  scrollPhase;
   private static AnimationPlayer arrowLeft;
   private static AnimationPlayer arrowRight;
   private static int           arrowPadLeft;
   private static int           arrowPadRight;
   /**
    * Pixel gap used by the marquee: how far text overshoots past either end before turning, and
    * the space between the two copies drawn in the cover view.
    */
   private static int           itemGap = 25;
   private int                  textOffsetX;
   private int                  textScrollDir;
   private int                  textScrollTimer;
   /**
    * Page-slide state read by tick and drawSubMenus: 0 idle, 2 running; any other non-zero value
    * makes the next tick capture pixels and start the slide.
    */
   private int                  transition = 0;
   /**
    * Shared arrow bob offset in pixels, cycling 0, 1, 2, 1 as tick advances; drawArrow nudges
    * every arrow outward by it.
    */
   private static int           arrowFrame;
   private int                  transitionPos;
   private int                  transitionDir = 0;
   protected static Image[]     arrowImages;

   private int[]                anchor;
   private static Image         tileImage;
   public Image                 background = null;
   private static FontRenderer  defaultHeaderFont;
   private static FontRenderer  defaultListFont;
   private static FontRenderer  defaultButtonFont;
   private FontRenderer         headerFont;
   private int                  headerFontHeight;
   private FontRenderer         listFont;
   protected int                listFontHeight;
   private FontRenderer         buttonFont;
   private int                  buttonFontHeight;
   private static Font          textFont;

   private static FontRenderer  wrapFont;
   private boolean              drawsBackground;
   private boolean              framed;
   private boolean              headerInline;
   private boolean              headerBar;
   private static int           bgColor;
   private static int           bgColorEnd;
   protected int                gradientStart;
   protected int                gradientEnd;
   protected int                textColor;
   private int                  itemPadX;
   private int                  itemPadY;
   private int                  areaX;
   private int                  areaY;
   private int                  screenWidth;
   private int                  screenHeight;
   private int                  bottomReserve;
   private int                  menuType; // 0: buttons, 1: scrolling list, 3: pages of sub-menus, 10: cover view
   /**
    * Set to 11 by setup for the filled-background variant; paint then fills the body with the
    * current colour instead of drawing a gradient or tiles.
    */
   private int                  state;
   private int                  top;
   private int                  width;
   private int                  height;
   private int                  itemCount;
   private boolean              hasResult;
   /**
    * Reused result record returned by tick: [0] is 1 when an item was activated or changed and 0
    * when a key is being reported, [1] is the item's action or the key, [2] is the item index.
    */
   private final int[]          result = new int[3];
   /**
    * Soft-key ids: slot 0 confirms the selected item, slot 1 is reported straight back as a key;
    * -1 means the slot is unset and no soft key is registered for it.
    */
   private final int[]          actionKeys = new int[2];
   protected boolean            hasHeader;
   protected int                alignFlags;
   private int                  savedTextX;
   private int                  savedTextDir;
   private int                  savedTextTimer;

   // Header
   protected String             headerText;
   private String[]             headerLines;
   protected Image              headerIcon;
   private int                  headerX;
   protected int                headerHeight;
   private int                  headerTextWidth;
   private int                  headerIconWidth;
   private String[]             descriptions;
   private String[][]           descriptionLines;

   // Items
   protected int                contentX;
   protected int                contentY;
   private int                  contentWidth;
   private int                  viewHeight;
   private int                  flags;
   // -1: none, 0: basic, 3: text input, 4: stepper, 5: value, 6: table, 7: sub-menu, 8: choice, 9: animated icon
   private int[]                itemType;
   /**
    * Four ints per item, found at index i << 2: x within the content area, y within the scrolled
    * content, width and height.
    */
   protected int[]              itemRect;
   /**
    * For list menus, how many text lines each item's image covers; those lines are shortened by
    * the image width when wrapping and drawn shifted right.
    */
   private int[]                itemRows;
   private int[]                itemTextWidth;
   private int[]                itemIconWidth;
   private Image[][]            itemImages;
   private String[]             itemLabels;
   private String[]             itemTitles;
   /**
    * Wrapped text per item, built by layoutRows from itemLabels; layoutRows then nulls the label,
    * so a later layout reuses these lines instead of rewrapping.
    */
   private String[][]           itemLines;
   private int[]                itemAlign;
   private int[]                itemPadding;
   public int                   selected;
   private int                  previousSubMenu;

   // Options
   protected int[]              itemDisabled;
   private int[]                itemAction;
   private int                  visibleRows;
   private int                  rowHeight;
   /**
    * Marquee state of the selected item (offset, direction, timer); scrollItem copies it into the
    * shared textOffsetX, textScrollDir and textScrollTimer, runs advanceTextScroll and copies it
    * back, so header and item marquees do not disturb each other.
    */
   private int                  textScrollX;
   private int                  textScrollRunning;
   private int                  savedScrollY;
   private Image[]              stepperImages;
   private int[]                valueWidths;
   private int[]                arrowWidths;
   private int[]                optionIndex;
   private int[]                optionCount;
   private String[][]           optionLabels;
   private Image[][]            optionImages;
   private int                  arrowGap = 0;
   /**
    * Extra row height reserved under each text-input item for its edit box; drawItem removes it
    * before laying out icon and label, then draws the box in that strip.
    */
   private int                  rowPadExtra;
   /**
    * Per-item character set passed to ArcadeCanvas.getCharMap; value 3 also shows a '+' before the
    * text in drawTextBox.
    */
   private int[]                inputMode;
   private StringBuffer[]       inputBuffers;
   /**
    * Scratch buffer shared by all text items of this panel; setTextItem grows it to the largest
    * maxLength so drawTextBox can copy any buffer into it.
    */
   private char[]               charBuffer;
   private int                  caretPos;
   private boolean              editing;
   /**
    * Multi-tap window in milliseconds: handleKey sets it to 750 on each character key, a repeat of
    * the same key inside the window cycles the last character, and the caret stays hidden until it
    * runs out.
    */
   private int                  blinkTimer;
   private boolean              blinkOn;
   private int                  charCycle;
   private int                  lastInputKey;
   private int                  animTime;

   // Columns
   private int[][]              columnWidthSpec;
   private int[][]              columnAligns;
   private String[][]           cellTexts;
   private String[][][]         cellLines;
   private Image[][]            cellImages;
   private int[][]              columnWidths;
   private int[][]              columnRowHeights;
   private MenuPanel[]          subMenus;
   private boolean              hasSideArrows;
   private boolean              embedded;
   /**
    * ARGB pixels of the neighbouring and current cover images, captured when a slide starts and
    * released by tick when it ends.
    */
   private int[]                bgPixels;
   private int[]                bgPixelsAlt;

   public MenuPanel()
   {
      // The defaults are static, so this resets them for every panel that calls setup afterwards,
      // not only this one.
      setDefaultFonts(DCArcade.textFont, DCArcade.textFont, DCArcade.textFont);
   }

   protected static void setDefaultFonts(FontRenderer headerFont, FontRenderer listFont, FontRenderer buttonFont)
   {
      defaultHeaderFont = headerFont;
      defaultListFont = listFont;
      defaultButtonFont = buttonFont;
   }

   /**
    * Must be called before any item setter or layout, since it allocates every per-item array at
    * itemCount entries and discards earlier items; type 11 is laid out as a list (type 1) but
    * paints a solid fill and skips reloading the arrow images.
    */
   public final void setup(int menuType, int itemCount, int flags)
   {
      if (menuType == 11) // filled background, laid out as a list
      {
         state = 11;
         this.menuType = 1;
      }
      else
      {
         // A fresh array is allocated here, so each of the eight slots is fetched again on every
         // setup of a type other than 11; drawArrow reads slots 0-3 as the idle left, right, up,
         // down arrows and 4-7 as the active ones.
         arrowImages = new Image[8];
         if (arrowImages[0] == null) arrowImages[0] = ArcadeCanvas.getImage(65540);
         if (arrowImages[1] == null) arrowImages[1] = ArcadeCanvas.getImage(65542);
         if (arrowImages[2] == null) arrowImages[2] = ArcadeCanvas.getImage(65544);
         if (arrowImages[3] == null) arrowImages[3] = ArcadeCanvas.getImage(65546);
         if (arrowImages[4] == null) arrowImages[4] = ArcadeCanvas.getImage(65541);
         if (arrowImages[5] == null) arrowImages[5] = ArcadeCanvas.getImage(65543);
         if (arrowImages[6] == null) arrowImages[6] = ArcadeCanvas.getImage(65545);
         if (arrowImages[7] == null) arrowImages[7] = ArcadeCanvas.getImage(65547);
         if (tileImage == null) tileImage = ArcadeCanvas.getImage(262151);

         this.menuType = menuType;
      }
      // -1 lets layout choose the first selectable item later.
      selected = -1;
      scrollOffset = 0;
      scrollDir = 0;
      this.flags = flags;
      scrollAccum = 0;
      alignFlags = flags;
      editing = false;

      // -1 marks an empty slot: isSelectable skips it and setItem only clears slots that hold
      // something.
      itemType = new int[itemCount];
      for (int i = 0; i < itemCount; i++)
         itemType[i] = -1;

      itemLabels = new String[itemCount];
      itemTitles = new String[itemCount];
      itemLines = new String[itemCount][];
      itemAction = new int[itemCount];
      itemDisabled = new int[itemCount];
      itemImages = new Image[itemCount][];

      this.itemCount = itemCount;
      savedTextDir = 1;
      hasHeader = false;
      textScrollRunning = 1;

      // Only page menus get a sub-menu array, so setSubMenu and layout for type 3 depend on this.
      if (menuType == 3)
         subMenus = new MenuPanel[itemCount];

      actionKeys[0] = -1;
      actionKeys[1] = -1;
      // Fonts and style are reset here, so calls to setFonts or setStyle must come after setup to
      // take effect.
      setFonts(defaultHeaderFont, defaultListFont, defaultButtonFont);
      setStyle(3);
      // Full-screen defaults; a parent page menu replaces them through setViewBounds during its
      // own layout.
      screenWidth = ArcadeCanvas.getScreenWidth();
      screenHeight = ArcadeCanvas.getScreenHeight();
      bottomReserve = ArcadeCanvas.getLineHeight();
   }

   public final void setAnchor(int x, int y)
   {
      anchor = new int[] { x, y };
   }

   public final void setActionKey(int key, int slot)
   {
      actionKeys[slot] = key;
   }

   /**
    * bgColor and bgColorEnd are static, so a style that sets them changes the gradient and frame
    * colour of every panel; values not listed keep the previous colours but still reset the
    * padding from the current framed flag.
    */
   public void setStyle(int style)
   {
      switch (style)
      {
         default:
            break;
         case 1:
            drawsBackground = true;
            bgColor = 0xffffff;
            bgColorEnd = 0xffffff;
            headerInline = false;
            headerBar = false;
            textColor = 0x000000;
            framed = false;
            break;
         case 2:
            drawsBackground = false;
            headerInline = true;
            textColor = 0xffffff;
            framed = false;
            break;
         case 3:
            drawsBackground = true;
            bgColor = 0x6EEC;
            bgColorEnd = 0x93C6FF;
            headerInline = true;
            headerBar = false;
            textColor = 0xffffff;
            framed = false;
            break;
         case 4:
            drawsBackground = true;
            bgColor = 0x6EEC;
            bgColorEnd = 0x93C6FF;
            headerInline = true;
            headerBar = true;
            gradientStart = 0xb0b0c0;
            gradientEnd = 0x101020;
            textColor = 0xffffff;
            framed = true;
            break;
         case 5:
            drawsBackground = true;
            bgColor = 0x6EEC;
            bgColorEnd = 0x93C6FF;
            headerInline = false;
            headerBar = true;
            textColor = 0xffffff;
            framed = true;
            break;
         case 6:
            drawsBackground = false;
            headerInline = true;
            headerBar = true;
            gradientStart = 0xb0b0c0;
            gradientEnd = 0x101020;
            textColor = 0xffffff;
            framed = false;
            break;
         case 7:
            drawsBackground = false;
            headerInline = false;
            headerBar = true;
            gradientStart = 0xb0b0c0;
            gradientEnd = 0x101020;
            textColor = 0xffffff;
            framed = true;
            break;
      }

      // Framed styles use 1 pixel of padding because the frame itself already takes 4 pixels per
      // side; unframed ones use 6 across and 8 down.
      if (framed)
      {
         itemPadX = 1;
         itemPadY = 1;
      }
      else
      {
         itemPadX = 6;
         itemPadY = 8;
      }
   }

   /**
    * Clearing first drops any option, cell or sub-menu data left by the slot's previous type and
    * moves the selection off it if needed.
    */
   public void setItem(int index, int type, String label, Image[] images, int action)
   {
      if (itemType[index] != -1)
         clearItem(index);
      itemType[index] = type;
      itemAction[index] = action;
      itemImages[index] = images;
      itemLabels[index] = label;
   }

   /**
    * The title is drawn centred above the content area only in cover view (type 10).
    */
   public final void setItemWithTitle(int index, int type, String title, String label, Image[] images, int action)
   {
      itemTitles[index] = title;
      setItem(index, type, label, images, action);
   }

   /**
    * Creates a type 3 editable field whose buffer capacity is maxLength; handleKey refuses
    * insertions once length reaches capacity, so maxLength is the character limit.
    */
   public final void setTextItem(int index, int mode, String text, String label, Image[] images, int maxLength, int action)
   {
      setItem(index, 3, label, images, action);

      if (inputMode == null)
      {
         inputMode = new int[itemCount];
         inputBuffers = new StringBuffer[itemCount];
      }
      if (charBuffer == null || maxLength > charBuffer.length)
         charBuffer = new char[maxLength];
      inputBuffers[index] = new StringBuffer(maxLength);

      // Caller modes 2 and 3 are swapped into internal modes 3 and 2; internal mode 3 is the one
      // drawn with a '+' prefix, and unlisted modes leave the slot at 0.
      switch (mode)
      {
         case 0:
            inputMode[index] = 0;
            break;
         case 1:
            inputMode[index] = 1;
            break;
         case 2:
            inputMode[index] = 3;
            break;
         case 3:
            inputMode[index] = 2;
            break;
      }
      if (text != null)
         inputBuffers[index].append(text);
   }

   /**
    * Type 5 shows one value at a time from labels, images or both; the count is the longer array,
    * e.g. 3 labels and 2 images give 3 options.
    */
   public final void setValueItem(int index, String label, Image[] images, String[] values, Image[] imageValues, int action)
   {
      setItem(index, 5, label, images, action);

      if (optionIndex == null)
      {
         optionIndex = new int[itemCount];
         optionCount = new int[itemCount];
      }
      optionIndex[index] = 0;
      optionCount[index] = Math.max(values != null ? values.length : 0, imageValues != null ? imageValues.length : 0);

      // Both option arrays are created together on the first value or choice item, so checking
      // optionImages alone covers both.
      if (optionImages == null)
         optionLabels = new String[itemCount][];
      optionLabels[index] = values;

      if (optionImages == null)
         optionImages = new Image[itemCount][];
      optionImages[index] = imageValues;
   }

   /**
    * Type 8 differs from type 5 only in drawing two stepper images around the value; their widths
    * are added to the value column in layoutRows.
    */
   public final void setChoiceItem(int index, String label, Image[] images, String[] values, Image[] imageValues, int action)
   {
      setItem(index, 8, label, images, action);

      if (optionIndex == null)
      {
         optionIndex = new int[itemCount];
         optionCount = new int[itemCount];
      }
      optionIndex[index] = 0;
      optionCount[index] = Math.max(values != null ? values.length : 0, imageValues != null ? imageValues.length : 0);

      if (optionImages == null)
         optionLabels = new String[itemCount][];
      optionLabels[index] = values;

      if (optionImages == null)
         optionImages = new Image[itemCount][];
      optionImages[index] = imageValues;
      stepperImages = new Image[2];
      stepperImages[0] = ArcadeCanvas.getImage(65548);
      stepperImages[1] = ArcadeCanvas.getImage(65549);
   }

   /**
    * Only valid for page menus (type 3) since subMenus is allocated there; the embedded flag makes
    * the child paint its own boxed background and wrap text narrower, and null empties the slot.
    */
   public final void setSubMenu(int index, MenuPanel subMenu)
   {
      if (itemType[index] != -1)
         clearItem(index);

      if (subMenu != null)
      {
         itemType[index] = 7;
         subMenu.embedded = true;
      }
      else
         itemType[index] = -1;
      subMenus[index] = subMenu;
   }

   /**
    * -1 for either argument means use the panel default (flags bit 1 for centring, 4 pixels for
    * padding); each override array is created only when a real value first arrives.
    */
   public final void setItemAlign(int index, int align, int padding)
   {
      if (itemAlign == null && align != -1)
      {
         itemAlign = new int[itemCount];
         for (int i = 0; i < itemCount; i++)
            itemAlign[i] = -1;
      }
      if (itemAlign != null)
         itemAlign[index] = align;
      if (itemPadding == null && padding != -1)
      {
         itemPadding = new int[itemCount];
         for (int i = 0; i < itemCount; i++)
            itemPadding[i] = -1;
      }
      if (itemPadding != null)
         itemPadding[index] = padding;
   }

   /**
    * Wipes every per-item store for one slot so a later setter starts clean.
    */
   private void clearItem(int index)
   {
      int type;

      // Selection moves before the type is reset: nextSelectable wraps, so a result below index
      // means it wrapped past the end and the previous item is taken instead, e.g. clearing item 4
      // of 0..4 gives next 0, so prev 3 is used; if index is the only selectable item it stays
      // selected.
      if ((type = itemType[index]) != -1 && selected == index)
      {
         selected = nextSelectable(index);
         if (selected < index)
            selected = prevSelectable(index);
      }
      if (itemImages != null)
         itemImages[index] = null;
      if (optionImages != null)
         optionImages[index] = null;
      if (cellImages != null)
         cellImages[index] = null;
      itemLabels[index] = null;
      itemLines[index] = null;
      itemType[index] = -1;
      if (optionLabels != null)
         optionLabels[index] = null;
      if (columnWidthSpec != null)
      {
         columnWidthSpec[index] = null;
         columnAligns[index] = null;
         cellTexts[index] = null;
      }
      if (columnWidths != null)
      {
         columnWidths[index] = null;
         columnRowHeights[index] = null;
         cellLines[index] = null;
      }
      if (subMenus != null)
         subMenus[index] = null;
   }

   /**
    * Gives a child page its position and the screen area it may use; inline headers, drawFrame's
    * clip and layoutItems' bottom limit all read these.
    */
   protected void setViewBounds(int areaX, int areaY, int screenWidth, int screenHeight, int bottomReserve)
   {
      this.areaX = areaX;
      this.areaY = areaY;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      this.bottomReserve = bottomReserve;
   }

   /**
    * A null argument keeps the current font; heights are cached because layout and drawing use
    * them on every row.
    */
   protected void setFonts(FontRenderer headerFont, FontRenderer listFont, FontRenderer buttonFont)
   {
      if (headerFont != null)
      {
         this.headerFont = headerFont;
         headerFontHeight = headerFont.getHeight();
      }
      if (listFont != null)
      {
         this.listFont = listFont;
         listFontHeight = listFont.getHeight();
      }
      if (buttonFont != null)
      {
         this.buttonFont = buttonFont;
         buttonFontHeight = buttonFont.getHeight();
      }
   }

   /**
    * Computes all geometry; must run after items are set and again whenever they change. Framed
    * panels lose 4 pixels per side here, matching the +4 shift in paint and drawFrame's -4/+8.
    */
   public void layout(int width, int height)
   {
      int count;

      if (framed)
      {
         width -= 8;
         height -= 8;
      }
      this.width = width;
      this.height = height;
      // Side arrows are shown only when more than one page is present, and they take arrowPadLeft
      // and arrowPadRight out of the content width.
      if (menuType == 3)
      {
         count = 0;
         for (int i = 0; i < subMenus.length; i++)
            count += subMenus[i] != null ? 1 : 0;
         hasSideArrows = count > 1;
      }
      contentX = itemPadX;
      contentWidth = width - (itemPadX << 1);
      if (menuType == 3 && hasSideArrows)
      {
         contentWidth -= arrowPadLeft + arrowPadRight;
         contentX += arrowPadLeft;
      }
      // The header goes first because layoutItems starts the items below headerHeight.
      layoutHeader();
      layoutItems();
      // e.g. a 200 pixel view with 40 pixel rows gives 5 visible rows, which scrollToItem uses to
      // centre the selection.
      if (menuType == 0 || menuType == 1)
         visibleRows = viewHeight / rowHeight;
      if (menuType == 10)
         visibleRows = 1;
      if (selected == -1)
         selected = 0;
      // The first selectable item at or after the selection, as scrollToItem finds it.
      selected = nextSelectable(selected - 1);
      // Clearing the offset first lets scrollToItem compute the window from the top.
      scrollOffset = 0;
      if (selected != -1)
         scrollToItem(selected);
   }

   /**
    * Re-registers soft keys for the current item and stops any held scroll; called on a page when
    * it becomes the visible one.
    */
   public final void resetScroll()
   {
      notifySelection();
      scrollDir = 0;
      savedTextTimer = 0;
   }

   private void resetAnim()
   {
      animTime = 0;
   }

   /**
    * Advances every time-driven effect by delta milliseconds and returns the pending result once,
    * or null. The returned array is this panel's own result field, overwritten by the next
    * handleKey result, so callers should read it before then. Page menus return whatever the
    * visible page's tick returns.
    */
   public final int[] tick(int delta)
   {
      animTime += delta;

      // 800 ms cycle in four 200 ms steps, with step 3 folded back to 1 to bounce, e.g. animTime
      // 650 gives 3, shown as 1.
      arrowFrame = (animTime % 800) / 200;
      if (arrowFrame == 3)
         arrowFrame = 1;

      if (transition != 0)
      {
         if (transition == 2)
         {
            // The slide runs to 500: half speed below 100 and above 400, normal speed in 100-200
            // and 300-400, double speed at 100, from 200 to 300 and at 400, so it eases in and
            // out.
            if (transitionPos >= 100 && transitionPos <= 400)
            {
               if ((transitionPos > 100 && transitionPos < 200) || (transitionPos > 300 && transitionPos < 400))
                  transitionPos += delta;
               else
                  transitionPos += delta * 2;
            }
            else
               transitionPos += delta / 2;

            if (transitionPos > 500)
            {
               transition = 0;
               transitionDir = 0;
               bgPixelsAlt = null;
               bgPixels = null;
            }
         }
         else
         {
            // First tick of a slide snapshots the neighbouring and current images, then later
            // ticks advance the position.
            loadBackgroundPixels();
            transitionPos = delta;
            transition = 2;
         }
      }

      // handleKey sets blinkOn false on a character key, so the tick straight after that key does
      // not shorten the fresh 750 ms window.
      if (blinkOn && blinkTimer > 0)
         blinkTimer -= delta;
      blinkOn = true;

      if (scrollDir != 0 && contentHeight > viewHeight)
      {
         int step;

         scrollAccum += delta;
         // One font line per 300 ms; the pixels spent are taken back out of the accumulator, e.g.
         // font 15, delta 50: step 50*15/300 = 2, accumulator 50 - 2*300/15 = 10 kept for the next
         // tick.
         step = scrollAccum * (listFontHeight + 0) / 300;
         scrollAccum -= step * 300 / (listFontHeight + 0);
         if (scrollDir == 2)
            scrollOffset -= step;
         else
         if (scrollDir == 1)
            scrollOffset += step;
         // A release seen before this tick (phase 2) stops after this single step; otherwise
         // marking phase 1 lets the release stop it immediately.
         if (scrollPhase == 2)
            scrollDir = 0;
         else
            scrollPhase = 1;
         scrollOffset = Math.max(scrollOffset, 0);
         scrollOffset = Math.min(scrollOffset, contentHeight - viewHeight);
      }

      if (hasHeader)
         scrollHeader(delta);

      // scrollItem acts only on the selected item.
      for (int i = 0; i < itemCount; i++)
         scrollItem(i, delta);

      if (menuType == 3 && hasSideArrows && arrowLeft != null)
      {
         arrowLeft.advance(delta);
         // Side-arrow animations are restarted whenever they finish, so they loop while the page
         // menu is shown.
         if (arrowLeft.isDone())
            arrowLeft.play(0, -1, true);
         arrowRight.advance(delta);
         if (arrowRight.isDone())
            arrowRight.play(0, -1, true);
      }
      if (menuType == 3)
      {
         return subMenus[selected].tick(delta);
      }
      if (hasResult)
      {
         hasResult = false;
         return result;
      }
      return null;
   }

   /**
    * Drops shared resources; setDefaultFonts must be called again (the constructor does) before
    * new panels get fonts, and setup for types other than 11 reloads the arrows.
    */
   public static void releaseResources()
   {
      arrowImages = null;
      defaultHeaderFont = null;
      defaultListFont = null;
      defaultButtonFont = null;
      wrapFont = null;
   }

   /**
    * Draws the panel with its top-left at x, y; the caller's clip is saved first and restored at
    * the end, since every section sets its own clip.
    */
   public void paint(Graphics g, int x, int y)
   {
      int clipX;
      int clipY;
      int clipWidth;
      int clipHeight;
      int hx; int hy; int hw; int hh;
      int bodyX;
      int bodyY;
      int bodyWidth;
      int bodyHeight;
      int itemsY;

      if (framed)
      {
         x += 4;
         y += 4;
      }

      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
      hx = 0;
      hy = 0;
      hw = 0;
      hh = 0;
      bodyX = x;
      bodyY = y;
      bodyWidth = width;
      bodyHeight = height;

      if (hasHeader)
      {
         // An inline header spans the whole screen area from areaX, areaY; otherwise it spans only
         // this panel at x, y.
         if (headerInline)
         {
            hx = areaX;
            hy = areaY;
            hw = screenWidth;
         }
         else
         {
            hx = x;
            hy = y;
            hw = width;
         }
         hh = headerHeight;
      }

      if (hasHeader)
      {
         if (headerBar)
         {
            g.setClip(hx, hy, hw, hh);
            drawHeaderBar(g, hx, hy, hw, hh);
            // With a bar the body background starts below the header.
            bodyY += hh;
            bodyHeight -= hh;
         }
      }

      if (state == 11)
      {
         g.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
         g.fillRect(bodyX, bodyY, bodyWidth, bodyHeight);
      }
      else if (drawsBackground)
      {
         g.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
         drawBackground(g, bodyX, bodyY, bodyWidth, bodyHeight);
      }

      if (framed)
      {
         // A frame around a non-inline header bar must enclose the bar, so the body rectangle is
         // stretched back up by the header height.
         if (!headerInline && headerBar)
         {
            bodyY -= hh;
            bodyHeight += hh;
         }
         drawFrame(g, bodyX - 4, bodyY - 4, bodyWidth + 8, bodyHeight + 8);
      }

      itemsY = y;
      if (hasHeader)
      {
         hx += headerX;
         g.setClip(hx, hy, hw, headerHeight);
         drawHeader(g, hx, hy, hh);
         itemsY += headerHeight;
      }

      g.setClip(x, itemsY, width, height - headerHeight);
      // Flag bit 2 centres short content vertically, e.g. view 200 and content 120 move items down
      // 40; pages are excluded.
      if ((flags & 2) != 0 && contentHeight < viewHeight)
      {
         if (menuType != 3)
            y += (viewHeight - contentHeight) >> 1;
      }

      if (menuType == 0)
      {
         for (int i = 0; i < itemCount; i++)
         {
            int iX;
            int iY;
            int iWidth;
            int iHeight;

            iX = x + contentX + itemRect[(i << 2) + 0];
            iY = itemRect[(i << 2) + 1] - scrollOffset;
            iWidth = itemRect[(i << 2) + 2];
            iHeight = itemRect[(i << 2) + 3];

            // Buttons are drawn only when the whole row fits inside the view, so half-scrolled
            // rows are left out rather than clipped.
            if (iY >= 0 && iY + iHeight <= viewHeight)
            {
               iY += y + contentY;
               g.setClip(x + contentX, y + contentY, contentWidth, viewHeight);
               drawItem(g, i, iX, iY, iWidth, iHeight, x);
            }
         }
      }
      else if (menuType == 10)
      {
         Image image = null;
         if (itemImages[selected] != null)
            image = itemImages[selected][0];
         g.setClip(contentX, contentY, contentWidth, viewHeight);
         // The cover image is centred horizontally and placed by contentY and viewHeight; the
         // label strip is drawn only while no slide is running.
         g.drawImage(image, (width - image.getWidth()) / 2, (contentY + viewHeight - image.getHeight()) / 2, 0);

         if (transition == 0)
         {
            int bgWidth = itemTextWidth[selected];
            int bgHeight = itemLines[selected].length * (listFontHeight + 0);
            int tileY;
            int textY;

            g.setClip(0, g.getClipY(), screenWidth, g.getClipHeight());

            // The strip is tiled along the bottom of the view and the text is centred vertically
            // inside one tile height.
            textY = (tileY = contentY + viewHeight - tileImage.getHeight()) + ((tileImage.getHeight() - bgHeight) / 2);
            for (int tileX = 0; tileX < width; tileX += tileImage.getWidth())
               g.drawImage(tileImage, tileX, tileY, 0);

            drawLabel(g, selected, contentX + (contentWidth / 2) - (bgWidth / 2) - 4, textY, bgWidth + 8, bgHeight);
         }

         // During a slide only the arrow in the slide direction is drawn, with its active sprite.
         if (transitionDir == 1)
            drawArrow(g, contentX + 1, contentY + (viewHeight / 2), 0, true);
         else if (transitionDir == -1)
            drawArrow(g, contentX + contentWidth - 1, contentY + (viewHeight / 2), 1, true);
         else
         {
            drawArrow(g, contentX, contentY + (viewHeight / 2), 0, false);
            drawArrow(g, contentX + contentWidth, contentY + (viewHeight / 2), 1, false);
         }
      }
      else if (menuType == 1)
      {
         int topArrowOffset;
         int subPadding;

         subPadding = topArrowOffset = 0;
         // An embedded list draws its own box and insets every item by 4 pixels; a top-level list
         // that is scrolled shrinks its clip by half the up-arrow height so text does not run
         // under the arrow.
         if (embedded)
         {
            g.setClip(x + contentX, y + contentY, contentWidth, viewHeight);
            g.setColor(0x6EEC);
            g.fillRect(x + contentX, y + contentY, contentWidth, viewHeight);
            g.setColor(0x93C6FF);
            g.drawRect(x + contentX + 2, y + contentY + 2, contentWidth - 5, viewHeight - 5);
            subPadding = 4;
         }
         else
         if (scrollOffset > 0)
            topArrowOffset = arrowImages[2].getHeight() / 2;
         for (int i = 0; i < itemCount; i++)
         {
            int iX;
            int iY;
            int iWidth;
            int iHeight;

            iX = contentX + itemRect[(i << 2) + 0];
            iY = (contentY + itemRect[(i << 2) + 1] - scrollOffset) + subPadding;
            iWidth = itemRect[(i << 2) + 2] - subPadding * 2;
            iHeight = itemRect[(i << 2) + 3] - subPadding * 2;

            // Partly visible list items are still drawn; the clip trims them.
            if (iY + iHeight >= contentY && iY < contentY + viewHeight)
            {
               g.setClip(x + contentX + subPadding, y + contentY + subPadding + topArrowOffset, contentWidth - subPadding * 2, viewHeight - subPadding * 2 - topArrowOffset);
               // Embedded items with an image are centred in the box; all others are indented by
               // twice the inset.
               if (embedded && itemImages[i] != null)
                  drawItem(g, i, x + iX + (contentWidth / 2) - (iWidth / 2) - subPadding, y + iY, iWidth, iHeight, x);
               else
                  drawItem(g, i, x + iX + (subPadding * 2), y + iY, iWidth - (subPadding * 4), iHeight, x);
            }
         }
      }
      else if (menuType == 3)
         drawSubMenus(g, x, y);

      // Up and down arrows show whether there is more content above or below; cover view uses side
      // arrows instead.
      boolean canScrollUp = scrollOffset > 0;
      boolean canScrollDown = scrollOffset + viewHeight < contentHeight;

      if (menuType != 10)
      {
         if (canScrollUp)
         {
            g.setClip(contentX, 0, contentWidth, screenHeight);
            drawArrow(g, ArcadeCanvas.getScreenWidth() / 2, itemPadY >> 1, 2, false);
         }
         if (canScrollDown)
         {
            g.setClip(contentX, 0, contentWidth, screenHeight);
            drawArrow(g, ArcadeCanvas.getScreenWidth() / 2, height - (itemPadY << 1), 3, false);
         }
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * action 0 is a key press, 1 a release, and 3 a soft-key press whose id is in key (the ids
    * registered through ArcadeCanvas.setSoftKey). Nothing is recorded while an earlier result is
    * still unread by tick.
    */
   public final void handleKey(int key, int action)
   {
      int prevSelected;
      int digit;

      // Page menus use 4 and 6 to flip pages when side arrows are shown, then always pass the key
      // to the visible page, whose results surface through tick.
      if (menuType == 3)
      {
         if (hasSideArrows && action == 0)
         {
            if ((digit = ArcadeCanvas.mapKeyToDigit(key)) == Canvas.KEY_NUM4)
            {
               if ((prevSelected = prevSelectable(selected)) != -1)
               {
                  scrollToItem(prevSelected);
                  notifySelection();
               }
            }
            else
            if (digit == Canvas.KEY_NUM6)
            {
               if ((prevSelected = nextSelectable(selected)) != -1)
               {
                  scrollToItem(prevSelected);
                  notifySelection();
               }
            }
         }
         subMenus[selected].handleKey(key, action);
         return;
      }

      int outcome = -1;
      if (!hasResult)
      {
         switch (action)
         {
            case 0:
               digit = ArcadeCanvas.mapKeyToDigit(key);
               // While editing, every press is consumed here so navigation and option keys below
               // never run.
               if (editing)
               {
                  char[] tempArray;

                  if ((tempArray = ArcadeCanvas.getCharMap(key, inputMode[selected])) != null)
                  {
                     // Multi-tap: the same key again inside the 750 ms window replaces the
                     // character before the caret with the next one in the map, e.g. a map of a,
                     // b, c pressed twice gives 'b'; otherwise a new character is inserted at the
                     // caret if capacity allows.
                     if (key == lastInputKey && blinkTimer > 0 && tempArray.length > 1)
                     {
                        charCycle++;
                        if (charCycle >= tempArray.length)
                           charCycle = 0;
                        inputBuffers[selected].setCharAt(caretPos - 1, tempArray[charCycle]);
                     }
                     else
                     {
                        if (inputBuffers[selected].length() < inputBuffers[selected].capacity())
                        {
                           charCycle = 0;
                           inputBuffers[selected].insert(caretPos, tempArray[charCycle]);
                           caretPos++;
                        }
                     }
                     blinkTimer = 750;
                     blinkOn = false;
                     lastInputKey = key;
                     break;
                  }
                  else
                  if (digit == Canvas.KEY_NUM4)
                  {
                     if (editing)
                        caretPos = Math.max(caretPos - 1, 0);
                     break;
                  }
                  else
                  if (digit == Canvas.KEY_NUM6)
                  {
                     if (editing)
                        caretPos = Math.min(caretPos + 1, inputBuffers[selected].length());
                     break;
                  }
                  else
                  if (digit == Canvas.KEY_NUM5)
                  {
                     setEditing(!editing);
                     break;
                  }
                  else
                  if (key == -8 && caretPos > 0)
                  {
                     inputBuffers[selected].deleteCharAt(--caretPos);
                     break;
                  }
                  break;
               }
               // Option adjustment on button and cover menus: steppers (4) stop at the ends, value
               // and choice items (5, 8) wrap, e.g. 3 options at 0 moved left give (-1+3)%3 = 2; a
               // change is reported as an activation.
               if ((menuType == 0 || menuType == 10) &&
                     (itemType[selected] == 4 || itemType[selected] == 5 || itemType[selected] == 8)
                     && itemDisabled[selected] != 1)
               {
                  int temp;

                  temp = optionIndex[selected];
                  if (digit == Canvas.KEY_NUM4)
                     optionIndex[selected]--;
                  else
                  if (digit == Canvas.KEY_NUM6)
                     optionIndex[selected]++;
                  if (itemType[selected] == 4)
                     optionIndex[selected] = Math.max(Math.min(optionIndex[selected], optionCount[selected] - 1), 0);
                  else
                     optionIndex[selected] = (optionIndex[selected] + optionCount[selected]) % optionCount[selected];
                  if (optionIndex[selected] != temp)
                     outcome = 1;
               }

               if (digit == Canvas.KEY_NUM5)
               {
                  // In list and page menus centre reports the confirm soft key as a plain key
                  // result rather than activating an item.
                  if (menuType != 0 && menuType != 10)
                  {
                     key = actionKeys[0];
                     outcome = 0;
                  }
                  else
                  if (itemDisabled[selected] != 1)
                  {
                     // Centre on a basic item activates it, on an option item advances it with
                     // wrap-around, and on a text item toggles editing, reporting only when
                     // editing ends.
                     if (itemType[selected] == 0)
                        outcome = 1;
                     else
                     if (itemType[selected] == 5 || itemType[selected] == 8 || itemType[selected] == 4)
                     {
                        optionIndex[selected] = (optionIndex[selected] + 1) % optionCount[selected];
                        outcome = 1;
                     }
                     else
                     if (itemType[selected] == 3)
                     {
                        setEditing(!editing);
                        if (!editing)
                           outcome = 1;
                     }
                  }
               }
               else if (digit == Canvas.KEY_NUM2)
               {
                  // Up and down move the selection on button menus but start continuous scrolling
                  // on lists, which tick then applies.
                  if (menuType == 0)
                  {
                     if ((prevSelected = prevSelectable(selected)) != -1)
                     {
                        scrollToItem(prevSelected);
                        notifySelection();
                     }
                  }
                  else
                  if (menuType == 1)
                  {
                     scrollDir = 2;
                     scrollPhase = 0;
                  }
               }
               else
               if (digit == Canvas.KEY_NUM8)
               {
                  if (menuType == 0)
                  {
                     if ((prevSelected = nextSelectable(selected)) != -1)
                     {
                        scrollToItem(prevSelected);
                        notifySelection();
                     }
                  }
                  else
                  if (menuType == 1)
                  {
                     scrollDir = 1;
                     scrollPhase = 0;
                  }
               }
               else
               if (digit == Canvas.KEY_NUM4 && menuType == 10)
               {
                  if ((prevSelected = prevSelectable(selected)) != -1)
                  {
                     scrollToItem(prevSelected);
                     notifySelection();
                  }
               }
               else
               if (digit == Canvas.KEY_NUM6 && menuType == 10)
               {
                  if ((prevSelected = nextSelectable(selected)) != -1)
                  {
                     scrollToItem(prevSelected);
                     notifySelection();
                  }
               }
               break;
            case 1:
               // Release stops scrolling if a tick has already scrolled; otherwise phase 2 makes
               // the next tick scroll once first.
               if (scrollPhase == 1)
               {
                  scrollDir = 0;
                  break;
               }
               scrollPhase = 2;
               break;
            case 3:
               // Soft keys: slot 1's key is reported as a key; for enabled items id 3 starts
               // editing, id 1 ends it with a result, id 8 deletes before the caret, and slot 0's
               // key activates, advancing option items first. Other menu types report every soft
               // key as a key.
               if (menuType == 0 || menuType == 10)
               {
                  if (key == actionKeys[1])
                     outcome = 0;
                  if (itemDisabled[selected] != 1)
                  {
                     if (key == 3 && itemType[selected] == 3)
                        setEditing(true);
                     else
                     if (key == 1 && editing)
                     {
                        setEditing(false);
                        outcome = 1;
                     }
                     else
                     if (key == 8 && editing && caretPos > 0)
                        inputBuffers[selected].deleteCharAt(--caretPos);
                     if (key == actionKeys[0])
                     {
                        if (itemType[selected] == 4 || itemType[selected] == 5 || itemType[selected] == 8)
                            optionIndex[selected] = (optionIndex[selected] + 1) % optionCount[selected];
                        outcome = 1;
                     }
                  }
               }
               else
                  outcome = 0;
               break;
         }
      }
      // Packs the result for tick: outcome 1 stores the item's action and index, outcome 0 stores
      // the key, e.g. selecting item 2 with action 7 gives {1, 7, 2}.
      if (outcome != -1)
      {
         hasResult = true;
         result[0] = outcome;
         if (outcome == 1)
         {
            result[1] = itemAction[selected];
            result[2] = selected;
         }
         else
            result[1] = key;
      }
   }

   /**
    * Copies the current cover image and its neighbour in the slide direction (1 next, otherwise
    * previous) into ARGB int arrays.
    */
   private void loadBackgroundPixels()
   {
      Image relImage;
      Image curImage;
      int index;

      index = 0;
      relImage = curImage = null;

      if (transitionDir == 1)
      {
         index = nextSelectable(selected);
         if (itemImages[index] != null)
            relImage = itemImages[index][0];
      }
      else
      {
         index = prevSelectable(selected);
         if (itemImages[index] != null)
            relImage = itemImages[index][0];
      }

      if (itemImages[selected] != null)
         curImage = itemImages[selected][0];

      if (relImage != null)
      {
         bgPixels = new int[relImage.getWidth() * relImage.getHeight()];
         relImage.getRGB(bgPixels, 0, relImage.getWidth(), 0, 0, relImage.getWidth(), relImage.getHeight());
      }
      if (curImage != null)
      {
         bgPixelsAlt = new int[curImage.getWidth() * curImage.getHeight()];
         curImage.getRGB(bgPixelsAlt, 0, curImage.getWidth(), 0, 0, curImage.getWidth(), curImage.getHeight());
      }
   }

   /**
    * Selects the first selectable item at or after index and scrolls it into view; if none exists,
    * selected becomes -1 and nothing else changes.
    */
   public final void scrollToItem(int index)
   {
      if ((selected = nextSelectable(index - 1)) == -1)
         return;

      savedScrollY = 0;
      if (menuType == 10)
         textScrollX = itemGap * 2;
      else
         textScrollX = 0;
      textScrollRunning = 0;

      if (contentHeight > viewHeight)
      {
         int curOffs;
         int height;
         int itemRow;

         // Works in whole rows: the top row is kept if it already shows the item near the middle,
         // otherwise pulled so the item is centred, then clamped to the content, e.g. 5 visible
         // rows, item row 7, top 0: max(0, 5) = 5, min(5, 5) = 5, so the view starts at row 5.
         curOffs = scrollOffset / rowHeight;
         height = contentHeight / rowHeight;
         itemRow = itemRect[(index << 2) + 1] / rowHeight;

         scrollOffset = Math.min(Math.max(Math.min(Math.max(curOffs, itemRow - (visibleRows >> 1)), itemRow - ((visibleRows - 1) >> 1)), 0), height - visibleRows) * rowHeight;
      }
      else
         scrollOffset = 0;

      textScrollRunning = 0;
      // Cover view restarts its marquee at -itemGap, which drawLabel turns into a shift to the
      // right, so the text starts one gap over before sliding.
      if (menuType == 10)
         textScrollX = -itemGap;
      else
         textScrollX = 0;
   }

   /**
    * No range check: option must be below optionCount, since drawing indexes the option arrays
    * with it.
    */
   public final void setOptionIndex(int index, int option)
   {
      optionIndex[index] = option;
   }

   public final int getOptionIndex(int index)
   {
      return optionIndex[index];
   }

   /**
    * Returns null for every item that is not a text field.
    */
   public final String getText(int index)
   {
      if (itemType[index] == 3)
         return inputBuffers[index].toString();
      return null;
   }

   /**
    * Paints horizontal bands inc pixels tall, interpolating each channel by p / (height - 1), e.g.
    * black to 0xff0000 over height 5 with inc 2 gives red 0, 127 and 255, the last band cut to 1
    * pixel; equal colours take a single fill.
    */
   public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int inc)
   {
      int startR;
      int startG;
      int startB;
      int endR;
      int endG;
      int endB;
      int p = 0;

      if (startColor != endColor)
      {
         startR = (startColor & 0xff0000) >> 16;
         startG = (startColor & 0xff00) >> 8;
         startB = (startColor & 0xff);
         endR = ((endColor & 0xff0000) >> 16) - startR;
         endG = ((endColor & 0xff00) >> 8) - startG;
         endB = (endColor & 0xff) - startB;
         while (p < height)
         {
            if (p + inc > height)
               inc = height - p;
            g.setColor(startR + p * endR / (height - 1), startG + p * endG / (height - 1), startB + p * endB / (height - 1));
            g.fillRect(x, y + p, width, inc);
            p += inc;
         }
      }
      else
      {
         g.setColor(startColor);
         g.fillRect(x, y, width, height);
      }
   }

   /**
    * The font is passed through the static textFont, which wrapLines clears when done.
    */
   public static String[] wrapText(String text, Font font, int width)
   {
      textFont = font;
      return wrapLines(text, width, 0, 0, false);
   }

   protected static String[] wrapWithFont(String text, FontRenderer font, int width)
   {
      wrapFont = font;
      return wrapLines(text, width, 0, 0, true);
   }

   /**
    * Header height is the taller of font and icon plus 8; text width is capped at what the icon
    * leaves, e.g. screen 240, icon 24 (32 with margin), text 250: min(250, 240-32-8) + 8 = 208.
    */
   private void layoutHeader()
   {
      if (hasHeader)
      {
         int iconWidth;
         int iconHeight;
         int areaWidth;

         iconWidth = iconHeight = 0;
         if (headerIcon != null)
         {
            iconWidth = headerIcon.getWidth() + 8; // icon + margin
            iconHeight = headerIcon.getHeight();
         }
         headerIconWidth = iconWidth;
         headerHeight = Math.max(headerFontHeight, iconHeight) + 8;

         areaWidth = iconWidth;
         int totalWidth = headerInline ? screenWidth : width;

         // headerText and descriptions are consumed into line arrays and then nulled, so later
         // layouts keep the lines already built; a missing description falls back to the header
         // lines.
         if (headerText != null && headerText.length() > 0)
            headerLines = new String[] { headerText };
         if (descriptions != null && descriptions.length > 0)
         {
            for (int j = 0; j < descriptions.length; j++)
            {
               if (descriptions[j] != null)
                  descriptionLines[j] = new String[] { descriptions[j] };
               else
                  descriptionLines[j] = headerLines;
            }
         }

         int textWidth = 0;
         boolean hasText = false;

         if (headerLines != null)
         {
            for (int j = 0; j < headerLines.length; j++)
            {
               String h = headerLines[j];
               textWidth = Math.max(textWidth, headerFont.stringWidth(h));
            }
            hasText = true;
            headerText = null;
         }
         if (descriptionLines != null)
         {
            for (int j = 0; j < descriptionLines.length; j++)
            {
               if (descriptionLines[j] != null)
               {
                  for (int k = 0; k < descriptionLines[j].length; k++)
                  {
                     String line = descriptionLines[j][k];
                     textWidth = Math.max(textWidth, headerFont.stringWidth(line));
                  }
                  hasText = true;
               }
            }
            descriptions = null;
         }

         if (hasText)
         {
            textWidth = Math.min(textWidth, totalWidth - areaWidth - 8) + 8;
            headerTextWidth = textWidth;
            areaWidth += headerTextWidth;
         }
         else
            headerTextWidth = 0;

         headerX = 0;
         // alignFlags bit 1 centres the icon and text block within the header width.
         if ((alignFlags & 1) != 0)
            headerX = (totalWidth - areaWidth) >> 1;
      }
      else
         headerHeight = 0;
   }

   /**
    * Sizes and stacks all items. The do-while runs at most twice: first with arrowsSpaceHeight,
    * and if the content overflows or at least three rows would fit in noArrowsSpaceHeight, once
    * more with that height and contentY lowered by padTop.
    */
   private void layoutItems()
   {
      int i;

      int startY = hasHeader ? headerHeight : itemPadY;
      contentY = startY;
      // Bottom limit is the screen bottom minus the reserved soft-key line.
      int spaceAboveLimit = areaY + screenHeight - bottomReserve;
      int totalScreenSpace = top + height;
      int arrowsSpaceHeight = Math.min(totalScreenSpace - contentY - itemPadY, spaceAboveLimit - contentY);
      int noArrowsSpaceHeight = Math.min(totalScreenSpace - itemPadY - padBottom, spaceAboveLimit) - contentY - padTop;

      int maxIconWidth = 0;
      int maxIconHeight = 0;
      boolean hasInputItem = false;
      boolean hasOption = false;
      boolean hasCellGrid = false;

      // Buttons share one icon column, so the widest and tallest image over all items (with
      // padding) sizes every row.
      if (menuType == 0 || menuType == 10)
      {
         for (i = 0; i < itemCount; i++)
         {
            int padding = 4;
            if (itemPadding != null && itemPadding[i] != -1)
               padding = itemPadding[i];

            Image[] images;
            if ((images = itemImages[i]) != null)
            {
               for (int j = 0; j < images.length; j++)
               {
                  if (images[j] != null)
                  {
                     maxIconWidth = Math.max(maxIconWidth, images[j].getWidth() + (padding << 1));
                     maxIconHeight = Math.max(maxIconHeight, images[j].getHeight() + 8);
                  }
               }
            }
            hasInputItem |= itemType[i] == 3;
            hasOption |= itemType[i] == 4 || itemType[i] == 5 || itemType[i] == 8;

            if ((itemType[i] == 5 || itemType[i] == 8) && (images = optionImages[i]) != null)
            {
               for (int j = 0; j < images.length; j++)
               {
                  if (images[j] != null)
                     maxIconHeight = Math.max(maxIconHeight, images[j].getHeight() + 8);
               }
            }
         }
      }
      else if (menuType == 1)
      {
         for (i = 0; i < itemCount; i++)
            hasCellGrid |= itemType[i] == 6;
      }

      itemRect = new int[itemCount << 2];
      itemIconWidth = new int[itemCount];
      itemTextWidth = new int[itemCount];
      if (menuType == 1)
         itemRows = new int[itemCount];
      if (hasOption)
      {
         arrowWidths = new int[itemCount];
         valueWidths = new int[itemCount];
      }
      if (hasCellGrid)
      {
         columnWidths = new int[itemCount][];
         columnRowHeights = new int[itemCount][];
         cellLines = new String[itemCount][][];
      }

      if (menuType == 0 || menuType == 10)
      {
         // e.g. button font 16 gives 24, an icon of 32 gives 40 and wins; a text item with list
         // font 14 adds 23 more.
         rowHeight = Math.max(maxIconHeight, buttonFontHeight + 8); // item height + space around it
         if (hasInputItem)
         {
            // Extra height for the input box drawn below text items.
            rowPadExtra = listFontHeight + 4 + 5;
            rowHeight += rowPadExtra;
         }
      }
      else if (menuType == 1)
         rowHeight = listFontHeight; // a list scrolls by lines of its font

      // Page menus size no rows of their own: each page gets the area below the header and lays
      // itself out there.
      if (menuType == 3)
      {
         contentY = headerHeight;
         viewHeight = height - headerHeight;
         for (i = 0; i < itemCount; i++)
         {
            MenuPanel subMenu;

            if ((subMenu = subMenus[i]) != null)
            {
               int X;
               int Y;
               int width;
               int height;

               X = 0;
               Y = contentY;
               width = this.width;
               height = viewHeight;

               if (framed)
               {
                  X += 4;
                  Y += 4;
               }

               subMenu.setViewBounds(X, Y, width, height, bottomReserve);
               subMenu.layout(contentWidth, height);
            }
         }
         return;
      }

      layoutRows(maxIconWidth, maxIconHeight);
      for (i = 0; i < itemCount; i++)
      {
         boolean overrideFlags = itemAlign != null && itemAlign[i] != -1;
         // A per-item alignment overrides the panel flags; bit 1 centres the item horizontally in
         // the content width.
         if ((overrideFlags && (itemAlign[i] & 1) != 0) || (!overrideFlags && (flags & 1) != 0))
            itemRect[(i << 2) + 0] = (contentWidth - itemRect[(i << 2) + 2]) >> 1;
      }

      boolean useArrows = false;
      do
      {
         if (useArrows)
         {
            contentY = startY + padTop;
            viewHeight = noArrowsSpaceHeight;
         }
         else
            viewHeight = arrowsSpaceHeight;

         // Lists use whole lines only: after a 4 pixel inset, leftover pixels are split above,
         // e.g. 192 with font 15 leaves 12, so contentY moves down 6 and the view becomes 180.
         if (menuType == 1)
         {
            contentY += 4;
            viewHeight -= 8;
            int itemHeight = listFontHeight + 0; // font height + leading
            contentY += (viewHeight % itemHeight) >> 1;
            viewHeight = (viewHeight / itemHeight) * itemHeight;
         }

         int y = 0;
         for (i = 0; i < itemCount; i++)
         {
            itemRect[(i << 2) + 1] = y;
            y += itemRect[(i << 2) + 3];
            // List items start on a line boundary, e.g. y 40 with font 15 rounds up to 45.
            if (menuType == 1 && y != 0)
               y = (((y - 1) / (listFontHeight + 0)) + 1) * (listFontHeight + 0);
         }
         if (itemCount > 0)
            contentHeight = itemRect[((itemCount - 1) << 2) + 1] + itemRect[((itemCount - 1) << 2) + 3];

         if (useArrows)
            useArrows = false;
         else if (contentHeight > viewHeight)
            useArrows = true;
         else if ((menuType == 0 || menuType == 10) && noArrowsSpaceHeight / rowHeight >= 3)
            useArrows = true;
         else if (menuType == 1 && (noArrowsSpaceHeight / (listFontHeight + 0)) >= 3)
            useArrows = true;
      }
      while (useArrows);
   }

   /**
    * Fills itemRect width and height for each item and wraps labels into itemLines; tables go to
    * layoutColumns instead.
    */
   private void layoutRows(int maxIconWidth, int maxIconHeight)
   {
      for (int i = 0; i < itemCount; i++)
      {
         int x;
         int y;
         int width;
         int height;
         x = 0;

         int padding = 4;
         if (itemPadding != null && itemPadding[i] != -1)
            padding = itemPadding[i];

         if (itemType[i] != 6)
         {
            y = width = height = 0;

            if (menuType == 0 || menuType == 10)
            {
               width = maxIconWidth;
               height = maxIconHeight;
            }
            else if (itemImages[i] != null)
            {
               width = itemImages[i][0].getWidth() + (padding << 1);
               height = itemImages[i][0].getHeight();
            }

            itemIconWidth[i] = width;

            // Value and choice items get an image column as wide as their widest option image and
            // a value column as wide as their widest label (plus both stepper images for choices)
            // plus padding.
            if (itemType[i] == 5 || itemType[i] == 8)
            {
               int maxWidth = 0;
               int temp, temp2;
               Image[] images;

               if ((images = optionImages[i]) != null)
               {
                  for (temp = 0; temp < images.length; temp++)
                  {
                     if (images[temp] != null)
                        maxWidth = Math.max(maxWidth, images[temp].getWidth() + (padding << 1));
                  }
               }
               arrowWidths[i] = maxWidth;

               maxWidth = 0;
               if (optionLabels[i] != null)
               {
                  for (temp2 = 0; temp2 < optionLabels[i].length; temp2++)
                  {
                     String label;

                     if ((label = optionLabels[i][temp2]) == null)
                        continue;

                     if (itemType[i] == 8)
                        maxWidth = Math.max(maxWidth, buttonFont.stringWidth(label) + stepperImages[0].getWidth() + stepperImages[1].getWidth());
                     else
                        maxWidth = Math.max(maxWidth, buttonFont.stringWidth(label));
                  }
                  maxWidth += (padding << 1);
               }
               valueWidths[i] = maxWidth;
               x = maxWidth + arrowWidths[i];
            }
            if (itemType[i] == 4)
            {
               // Fits count-1 bars, each 6 pixels wide and 7 apart, as drawStepper draws them,
               // e.g. 5 options with padding 4 give 6 + 21 + 8 = 35.
               int length = 6 + ((optionCount[i] - 2) * 7) + (padding << 1);
               arrowWidths[i] = length;
               valueWidths[i] = 0;
               x += length;
            }

            int neededRows = 0;
            int barWidth = 0;
            if (menuType == 1)
            {
               if (itemImages[i] != null)
               {
                  barWidth = itemImages[i][0].getWidth() + (padding << 1);
                  // Rows covered by the image, rounded up, e.g. height 40 with font 15 gives 3;
                  // the first lines are then wrapped narrower by the image width.
                  neededRows = (itemImages[i][0].getHeight() - 1) / (listFontHeight + 0) + 1;
               }
               itemRows[i] = neededRows;
            }
            if (menuType == 0 || menuType == 10)
               x += width;
            String[] strings = itemLines[i];

            String label;
            if ((label = itemLabels[i]) != null && label.length() > 0)
            {
               int wrapWidth;

               // Buttons keep their label on one line; lists wrap it to the space left after
               // padding and any option columns.
               if (menuType == 0 || menuType == 10)
                  strings = new String[] { label };
               else
               {
                  if (menuType == 10)
                     wrapWidth = contentWidth - (padding << 1);
                  else
                  if (embedded)
                     wrapWidth = (contentWidth - (padding << 1) - x) - 16;
                  else
                     wrapWidth = (contentWidth - (padding << 1) - x);

                  wrapFont = (menuType == 0 || menuType == 10) ? buttonFont : listFont;

                  strings = wrapLines(label, wrapWidth, barWidth, neededRows, true);
               }
            }
            if (strings != null && strings.length > 0)
            {
               int textWidthRequired = 0;
               for (int j = 0; j < strings.length; j++)
               {
                  String line = strings[j];
                  int lineWidth = (menuType == 0 || menuType == 10) ? buttonFont.stringWidth(line) : listFont.stringWidth(line);

                  if (j < neededRows)
                     lineWidth += barWidth;
                  textWidthRequired = Math.max(textWidthRequired, lineWidth);
               }

               if (menuType == 10)
                  textWidthRequired = Math.min(textWidthRequired, contentWidth - (padding << 1));
               else
                  textWidthRequired = Math.min(textWidthRequired, contentWidth - x - (padding << 1));
               itemTextWidth[i] = textWidthRequired + (padding << 1);
               x += itemTextWidth[i];

               if (menuType == 0 || menuType == 10)
                  y = buttonFontHeight + 8; // text size + space around it
               else
                  y = (listFontHeight * strings.length) + (0 * strings.length); // text size + space between lines
               height = Math.max(height, y);

               itemLabels[i] = null;
               itemLines[i] = strings;
            }
            else if (itemImages[i] == null)
               height = 0;
            if (menuType == 1 && strings == null)
               x += width;
            // Option items take the full width so their value columns line up at the right edge of
            // the row.
            if (itemType[i] == 5 || itemType[i] == 8 || itemType[i] == 4)
               x = contentWidth;
            // All non-empty buttons share the same row height so selection steps evenly.
            if ((menuType == 0 || menuType == 10) && height > 0)
               height = rowHeight;
            itemRect[(i << 2) + 2] = x;
            itemRect[(i << 2) + 3] = height;
         }
         else
            layoutColumns(i);
      }
   }

   /**
    * Lays out a table item whose cells are stored row by row, columns per row; rows is cells /
    * columns.
    */
   private void layoutColumns(int index)
   {
      int totalHeight = 0;
      int[] cWidthSpec;
      int columns;
      int innerWidth;
      int cells;
      int rows;

      int padding = 4;
      if (itemPadding != null && itemPadding[index] != -1)
         padding = itemPadding[index];
      innerWidth = contentWidth - (padding << 1);
      cWidthSpec = columnWidthSpec[index];
      columns = cWidthSpec.length;
      cells = 0;
      if (cellTexts[index] != null)
         cells = cellTexts[index].length;
      else
         if (cellImages[index] != null)
            cells = cellImages[index].length;

      rows = cells / columns;
      int[] cWidths = new int[columns];
      int[] cHeights = new int[rows];
      String[][] cLines = new String[cells][];
      columnWidths[index] = cWidths;
      columnRowHeights[index] = cHeights;
      cellLines[index] = cLines;

      int totalW = innerWidth;
      for (int i = 0; i < columns; i++)
      {
         // Fitted columns take their widest cell plus 4 and keep it on one line; the rest share
         // what remains by percentage and any rounding remainder goes to the last column, e.g.
         // width 200, spec -1/33/33 with content 36: 40, 52, then 52 + 56 = 108.
         if (cWidthSpec[i] == -1) // fit to content
         {
            int size = 0;
            for (int j = i; j < cells; j += columns)
            {
               if (cellTexts[index] != null && cellTexts[index][j] != null)
               {
                  String text = cellTexts[index][j];

                  size = Math.max(size, listFont.stringWidth(text));
                  cLines[j] = new String[] { text };
               }
               if (cellImages[index] != null && cellImages[index][j] != null)
                  size = Math.max(size, cellImages[index][j].getWidth());
            }
            size += 4;
            cWidths[i] = size;
            totalW -= size;
         }
      }

      for (int i = 0; i < columns; i++)
      {
         if (cWidthSpec[i] != -1) // percentage of the remaining width
            cWidths[i] = (totalW * cWidthSpec[i] / 100);
      }

      totalW = innerWidth;
      for (int i = 0; i < columns; i++)
         totalW -= cWidths[i];
      cWidths[columns - 1] += totalW;

      for (int i = 0, cellIndex = 0; i < rows; i++)
      {
         int rowHeight = 0;
         for (int j = 0; j < columns; j++)
         {
            // Only percentage columns wrap, to their width minus the 4 pixel margin.
            if (cWidthSpec[j] != -1)
            {
               int tempW = cWidths[j] - 4;

               if (cellTexts[index] != null && cellTexts[index][cellIndex] != null)
               {
                  cLines[cellIndex] = wrapWithFont(cellTexts[index][cellIndex], listFont, tempW);
               }
            }
            // An image cell sets the row height by its image, a text cell by its line count; the
            // row is then rounded up to whole list lines.
            if (cellImages[index] != null && cellImages[index][cellIndex] != null)
               rowHeight = Math.max(rowHeight, cellImages[index][cellIndex].getHeight());
            else
            if (cellTexts[index] != null && cellTexts[index][cellIndex] != null)
            {
               rowHeight = Math.max(rowHeight, cLines[cellIndex].length * listFontHeight);
            }
            cellIndex++;
         }
         rowHeight += 0;
         rowHeight = (((rowHeight - 1) / (listFontHeight + 0)) + 1) * (listFontHeight + 0);

         cHeights[i] = rowHeight;
         totalHeight += rowHeight;
      }

      itemRect[(index << 2) + 2] = innerWidth + (padding << 1);
      itemRect[(index << 2) + 3] = totalHeight;
   }

   /**
    * Runs the marquee for whichever text the header shows: the selected item's description if it
    * has one, else the header lines.
    */
   private void scrollHeader(int delta)
   {
      String[] strings = null;

      if (headerLines != null)
         strings = headerLines;
      if (descriptionLines != null && selected != -1 && descriptionLines[selected] != null)
         strings = descriptionLines[selected];

      if (strings != null)
      {
         textScrollTimer = savedTextTimer;
         textOffsetX = savedTextX;
         textScrollDir = savedTextDir;
         // The box is the header text width minus the 8 pixels layoutHeader added around it.
         advanceTextScroll(delta, headerFont.stringWidth(strings[0]), headerTextWidth - 8); // space around (-8)
         savedTextX = textOffsetX;
         savedTextDir = textScrollDir;
         savedTextTimer = textScrollTimer;
      }
   }

   private void scrollItem(int index, int delta)
   {
      // Only the selected item scrolls; its marquee timer lives in savedScrollY between ticks.
      if (index == selected && itemLines[index] != null)
      {
         textScrollTimer = savedScrollY;

         String[] strings;

         if ((strings = itemLines[index]) != null)
         {
            textOffsetX = textScrollX;
            textScrollDir = textScrollRunning;

            int textWidth = buttonFont.stringWidth(strings[0]);

            int padding = 4;
            if (itemPadding != null && itemPadding[index] != -1)
               padding = itemPadding[index];
            advanceTextScroll(delta, textWidth, itemTextWidth[index] - (padding << 1));
            textScrollX = textOffsetX;
            textScrollRunning = textScrollDir;
         }
         savedScrollY = textScrollTimer;
      }
   }

   /**
    * Moves textOffsetX one pixel per 40 ms of delta, e.g. delta 100 from timer 0 gives 3 steps and
    * leaves 20. Text that fits stays at 0.
    */
   private void advanceTextScroll(int delta, int textW, int boxW)
   {
      int dx;
      int scrollMax;
      int scrollMin;

      if (menuType == 10)
         dx = textW;
      else
         dx = (textW - boxW);

      if (dx <= 0)
      {
         textOffsetX = 0;
         return;
      }
      // Normal items bounce between -itemGap and the overflow plus itemGap; cover view runs one
      // way and wraps back to minus the text width minus the gap.
      if (menuType == 10)
      {
         scrollMin = -textW - itemGap;
         scrollMax = dx + itemGap;
      }
      else
      {
         scrollMin = -itemGap;
         scrollMax = dx + itemGap;
      }

      for (textScrollTimer -= delta; textScrollTimer < 0; textScrollTimer += 40)
      {
         if (menuType == 10)
            textOffsetX++;
         else
         if (textScrollDir == 1)
            textOffsetX++;
         else
            textOffsetX--;
         if (menuType == 10)
         {
            if (textOffsetX > scrollMax)
               textOffsetX = scrollMin;
         }
         else
         {
            if (textOffsetX > scrollMax)
            {
               textOffsetX = scrollMax;
               textScrollDir = 0;
            }
            else
            if (textOffsetX < scrollMin)
            {
               textOffsetX = scrollMin;
               textScrollDir = 1;
            }
         }
      }
   }

   private void drawHeaderBar(Graphics g, int x, int y, int width, int height)
   {
      fillGradient(g, x, y, width, height, gradientStart, gradientEnd, 2);
   }

   /**
    * Without an image this draws a gradient in 4 pixel bands; with one it tiles from the screen
    * origin over the whole screen plus one tile, and the caller's clip limits it to the body.
    */
   public final void drawBackground(Graphics g, int x, int y, int width, int height)
   {
      if (background == null)
         fillGradient(g, x, y, width, height, bgColor, bgColorEnd, 4);
      else
      {
         for (int tileY = 0; tileY < ArcadeCanvas.getScreenHeight() + background.getHeight(); tileY += background.getHeight())
         {
            for (int tileX = 0; tileX < ArcadeCanvas.getScreenWidth() + background.getWidth(); tileX += background.getWidth())
               g.drawImage(background, tileX, tileY, 0);
         }
      }
   }

   /**
    * Draws three nested rectangles in one colour with the background colour on the ring between,
    * clipped to the panel's screen area, then restores the caller's clip.
    */
   private void drawFrame(Graphics g, int x, int y, int width, int height)
   {
      int clipX;
      int clipY;
      int clipWidth;
      int clipHeight;

      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
      g.setClip(areaX, areaY, screenWidth, screenHeight);
      g.setColor(255);
      g.drawRect(x, y, width - 1, height - 1); // outer
      g.drawRect(x + 1, y + 1, width - 3, height - 3); // outer
      g.drawRect(x + 3, y + 3, width - 7, height - 7); // inner
      g.setColor(bgColor);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void drawHeader(Graphics g, int x, int y, int height)
   {
      int textWidth;
      int iconWidth;

      textWidth = headerTextWidth;
      iconWidth = headerIconWidth;

      // Index -2 tells drawIcon and drawLabel to use the header icon and text.
      drawIcon(g, -2, x, y, iconWidth, height);
      drawLabel(g, -2, x + iconWidth, y, textWidth, height);
   }

   /**
    * Draws one row: the highlight for the selected button, then icon, label, and the widget for
    * its type.
    */
   private void drawItem(Graphics g, int index, int x, int y, int width, int height, int originX)
   {
      int textWidth;

      int padding = 4;
      if (itemPadding != null && itemPadding[index] != -1)
         padding = itemPadding[index];
      textWidth = itemTextWidth[index];
      int iconWidth = itemIconWidth[index];
      // List items with text do not shift the label by the icon width here; drawLabel offsets only
      // the lines beside the image.
      if (menuType == 1 && textWidth > 0)
         iconWidth = 0;

      if (index == selected && (menuType == 0 || menuType == 10))
      {
         g.setColor(0xffff00);
         g.fillRect(originX + contentX, y, contentWidth, height); // selected item fill
      }

      if (itemType[index] == 3)
         height -= rowPadExtra;

      if (itemType[index] == 6)
      {
         drawCells(g, index, x, y);
         return;
      }

      drawIcon(g, index, x, y, itemIconWidth[index], height);
      drawLabel(g, index, x + iconWidth, y, textWidth, height);

      if (itemType[index] == 5)
         drawOption(g, index, x, y, width, height);
      if (itemType[index] == 8)
         drawChoice(g, index, x, y, width, height);
      if (itemType[index] == 4)
         drawStepper(g, index, x, y, width, height);
      if (itemType[index] == 3)
         drawTextBox(g, index, x + padding, y + height, contentWidth - (padding << 1), rowPadExtra - 4);
   }

   private void drawIcon(Graphics g, int index, int x, int y, int width, int height)
   {
      Image image;
      int frame;
      boolean isHeader;

      isHeader = index == -2;
      // Button icon frames: 0 normal, 1 selected, 2 disabled, 3 for option items showing option 0;
      // list and header icons use frame 0.
      if (!isHeader && menuType != 1)
      {
         if (itemDisabled[index] == 0)
            frame = selected == index ? 1 : 0;
         else
            frame = 2;
         if (itemType[index] == 5 || itemType[index] == 8 || itemType[index] == 4)
         {
            if (optionIndex[index] == 0)
               frame = 3;
         }
      }
      else
      {
         frame = 0;
         // Animated icons cycle every 8 s: 0-2 s frame 0, then frames 1, 2, 3 for 2 s each,
         // falling back to an earlier frame when a later image is null.
         if (!isHeader && itemType[index] == 9)
         {
            int timer;

            if ((timer = animTime % 8000) >= 2000 && itemImages[index][1] != null)
            {
               if ((timer > 2000 && timer < 4000) || itemImages[index][2] == null)
                  frame = 1;
               else if ((timer > 4000 && timer < 6000) || itemImages[index][3] == null)
                  frame = 2;
               else
                  frame = 3;
            }
            else
               frame = 0;
         }
      }

      image = null;
      if (isHeader)
         image = headerIcon;
      else if (itemImages[index] != null)
         image = itemImages[index][frame];

      if (image != null)
      {
         int iX;
         int iY;

         iX = x + ((width - image.getWidth()) >> 1);
         iY = y;
         if (!isHeader && menuType != 0 && menuType != 10)
         {
            // List images are centred against their covered lines only when the text runs past
            // them; otherwise they stay top-aligned.
            if (itemLines[index] != null && itemLines[index].length > itemRows[index])
            {
               int rowsHeight = itemRows[index] * (listFontHeight + 0) - 0;
               if (image.getHeight() > rowsHeight)
                  rowsHeight += 0;
               iY += (rowsHeight - image.getHeight()) >> 1;
            }
         }
         else
            iY += (height - image.getHeight()) >> 1;
         g.drawImage(image, iX, iY, Graphics.TOP | Graphics.LEFT);
      }
   }

   private void drawLabel(Graphics g, int index, int x, int y, int width, int height)
   {
      String[] strings;

      int padding = 4;

      if (index == -2)
      {
         strings = headerLines;
         if (descriptionLines != null && selected != -1 && descriptionLines[selected] != null)
            strings = descriptionLines[selected];
      }
      else
      {
         if (itemPadding != null && itemPadding[index] != -1)
            padding = itemPadding[index];
         strings = itemLines[index];
      }

      if (strings != null)
      {
         int startX;
         int lineHeight;
         FontRenderer font;

         startX = x + padding;
         if (index == -2)
         {
            lineHeight = headerFontHeight;
            font = headerFont;
         }
         else if (menuType == 0 || menuType == 10)
         {
            lineHeight = buttonFontHeight;
            font = buttonFont;
         }
         else
         {
            lineHeight = listFontHeight;
            font = listFont;
         }

         if (index == selected)
            g.setColor(0); // selected item text
         else
         {
            if (index == -2)
               g.setColor(0xffffff); // header text
            else if (itemDisabled[index] == 0)
               g.setColor(textColor); // item text
            else if (itemDisabled[index] == 1)
               g.setColor(0x7f7f7f); // disabled item text
         }

         if (index != -2 && menuType == 1) // list item area
         {
            int tempHeight;
            int skip = lineHeight + 0;
            int currentY = y;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int line = 0;
            int lastLine;
            int iconWidth = 0;
            int iconRows = 0;

            if (currentY < clipY)
               line = (clipY - currentY) / skip;

            if ((tempHeight = clipY + clipHeight - (currentY + line * skip)) == 0)
               lastLine = 0;
            else
               lastLine = ((tempHeight - 1) / skip) + 1;
            lastLine = Math.min(line + lastLine, itemLines[index].length);

            if (menuType == 1)
            {
               iconWidth = itemIconWidth[index]; // width of the item image
               iconRows = itemRows[index]; // number of rows that the item image skips
            }

            for (; line < lastLine; line++)
            {
               int X = startX;
               int Y = currentY + skip * line;

               if (line < iconRows)
                  X += iconWidth;
               else
               {
                  boolean isCustomFlags = itemAlign != null && itemAlign[index] != -1;
                  // Alignment bit 1 centres lines past the image rows; lines beside the image are
                  // shifted by its width.
                  if ((isCustomFlags && (itemAlign[index] & 1) != 0) || (!isCustomFlags && (flags & 1) != 0))
                     X += ((width - font.stringWidth(itemLines[index][line])) >> 1) - padding;
               }
               font.drawString(g, itemLines[index][line], X, Y, Graphics.TOP | Graphics.LEFT);
            }
         }
         else
         {
            int textY;

            if (menuType == 10)
               textY = y; // top aligned
            else
               textY = y + ((height - lineHeight) >> 1); // centered

            int textWidth = font.stringWidth(strings[0]);
            boolean fits = textWidth <= width - (padding * 2); // no need to scroll
            int textCX = g.getClipX();
            int textCY = g.getClipY();
            int textCWidth = g.getClipWidth();
            int textCHeight = g.getClipHeight();

            // Overflowing text is clipped to its box and shifted by its marquee; the shift is
            // capped at the overflow and negative offsets keep it at the start, which makes the
            // pause at each end.
            if (!fits)
            {
               int rightMost = textCX + textCWidth;
               int bottomMost = textCY + textCHeight;
               int left = Math.max(textCX, startX);
               int upper = Math.max(textCY, y);

               // Clip to the intersection of the current clip and the text area
               g.setClip(left, upper, Math.max(left, Math.min(rightMost, startX + (width - (padding * 2)))) - left,
                     Math.max(upper, Math.min(bottomMost, y + height)) - upper);
               if (index == -2)
               {
                  if (savedTextX >= 0)
                     startX -= Math.min(textWidth - (headerTextWidth - (padding << 1)), savedTextX);
               }
               else if (index == selected)
               {
                  if (menuType == 10)
                     startX -= textScrollX;
                  else
                  {
                     if (textScrollX >= 0)
                        startX -= Math.min(textWidth - (itemTextWidth[index] - (padding << 1)), textScrollX);
                  }
               }
            }

            int lineStep = lineHeight + 0; // font height + leading

            g.setClip(0, g.getClipY(), screenWidth, g.getClipHeight());
            if (menuType == 10)
            {
               String title;

               if ((title = itemTitles[index]) != null)
               {
                  int savedX = g.getClipX();
                  int savedY = g.getClipY();
                  int savedWidth = g.getClipWidth();
                  int savedHeight = g.getClipHeight();
                  g.setClip(0, 0, this.width, this.height);
                  font.drawString(g, title, (this.width - font.stringWidth(title)) / 2, contentY, Graphics.TOP | Graphics.LEFT);
                  g.setClip(savedX, savedY, savedWidth, savedHeight);
               }

               for (int k = 0; k < strings.length; k++)
               {
                  font.drawString(g, strings[k], startX, textY + (k * lineStep), Graphics.TOP | Graphics.LEFT);
                  // A second copy offset by the text width plus the gap follows the first, so the
                  // cover view marquee wraps without a blank run.
                  if (!fits)
                  {
                     // Draw a second copy so the text wraps around while scrolling
                     startX = (startX >= 0) ? startX - (textWidth + itemGap) : startX + (textWidth + itemGap);
                     font.drawString(g, strings[k], startX, textY + (k * lineStep), Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
            else
               font.drawString(g, strings[0], startX, textY, Graphics.TOP | Graphics.LEFT);
            g.setClip(textCX, textCY, textCWidth, textCHeight);
         }
      }
   }

   /**
    * Draws count-1 bars of rising height, red up to the current value, e.g. 5 options and font 16
    * give heights 4, 8, 12, 16 and value 2 fills the first two.
    */
   private void drawStepper(Graphics g, int index, int x, int y, int width, int height)
   {
      int startX;
      int steps;
      int value;

      int padding = 4;
      if (itemPadding != null && itemPadding[index] != -1)
         padding = itemPadding[index];
      startX = x + width - valueWidths[index] - arrowWidths[index];
      steps = optionCount[index] - 1;
      value = optionIndex[index];
      for (int i = 1; i <= steps; i++)
      {
         int barX = startX + (i - 1) * 7 + padding;
         int baseY = y + ((height + buttonFontHeight) >> 1);
         int barHeight = buttonFontHeight / steps * i;
         if (value >= i)
            g.setColor(0xff0000);
         else
            g.setColor(0);
         g.fillRect(barX, baseY - barHeight, 6, barHeight);
      }
   }

   private void drawOption(Graphics g, int index, int x, int y, int width, int height)
   {
      int padding;
      int startX;
      int valueW, arrowW;
      int valueIndex;

      padding = 4;
      if (itemPadding != null && itemPadding[index] != -1)
         padding = itemPadding[index];
      valueW = valueWidths[index];
      arrowW = arrowWidths[index];
      // Columns are measured back from the right edge: image column first, then the label after
      // padding.
      startX = x + width - valueW - arrowW;
      valueIndex = optionIndex[index];

      Image image;
      if (optionImages[index] != null && (image = optionImages[index][valueIndex]) != null)
         g.drawImage(image, startX + (arrowW >> 1), y + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);

      String label;
      if (optionLabels[index] != null && (label = optionLabels[index][valueIndex]) != null)
      {
         int X = startX + arrowW + padding;
         int Y = y + ((height - buttonFontHeight) >> 1);
         buttonFont.drawString(g, label, X, Y, Graphics.TOP | Graphics.LEFT);
      }
   }

   private void drawChoice(Graphics g, int index, int x, int y, int width, int height)
   {
      int dX1;
      int valueW, arrowW;
      int valueIndex;

      valueW = valueWidths[index];
      arrowW = arrowWidths[index];
      dX1 = x + width - valueW - arrowW;
      valueIndex = optionIndex[index];

      Image image;
      if (optionImages[index] != null && (image = optionImages[index][valueIndex]) != null)
         g.drawImage(image, dX1 + (arrowW >> 1), y + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);

      String label;
      if (optionLabels[index] != null && (label = optionLabels[index][valueIndex]) != null)
      {
         // Stepper images sit at both ends of the value column and the label is centred between
         // them.
         int dX2 = dX1 + arrowW + arrowGap;
         int dY1 = y + ((height - buttonFontHeight) >> 1);
         int dY2 = dY1 + ((buttonFontHeight - stepperImages[0].getHeight()) / 2);
         g.drawImage(stepperImages[0], dX2, dY2, 0);
         dX2 = (dX1 + arrowW + valueW) - stepperImages[1].getWidth() - arrowGap;
         g.drawImage(stepperImages[1], dX2, dY2, 0);

         dX2 = dX1 + arrowW + ((valueW - buttonFont.stringWidth(label)) / 2);
         buttonFont.drawString(g, label, dX2, dY1, Graphics.TOP | Graphics.LEFT);
      }
   }

   private void drawTextBox(Graphics g, int index, int x, int y, int width, int height)
   {
      int profileStroke;
      int outlineStroke;
      int shapeFill;
      int textFill;
      int caretBlink;

      int charWidth = 0;

      // Active colours while this field is being edited, muted colours otherwise.
      if (editing && selected == index)
      {
         profileStroke = 0xa40200;
         outlineStroke = 0xff8a00;
         shapeFill = 0xffffff;
         textFill = 0x8f0200;
      }
      else
      {
         profileStroke = 0xffffff;
         outlineStroke = 0x333333;
         shapeFill = 0xb2b2b2;
         textFill = 0x420100;
      }

      g.setColor(profileStroke);
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(outlineStroke);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.setColor(shapeFill);
      g.fillRect(x + 2, y + 2, width - 4, height - 4);

      g.setColor(textFill);
      caretBlink = animTime % 1000 > 500 ? 1 : 0;

      int startX = x + 4;
      int p = y + 3;
      int boxWidth = width - 8;

      int textWidth = boxWidth - listFont.getShadowSize();
      int length = inputBuffers[index].length();
      if (length == 0)
         charBuffer[0] = 0;
      else
         inputBuffers[index].getChars(0, length, charBuffer, 0);
      int X = 0;

      // X becomes the full text width including the '+' prefix and, while editing, room for a '_';
      // charWidth records the width up to the caret.
      if (inputMode[index] == 3) // '+' prefix
         X += listFont.charWidth('+');
      for (int j = 0; j < length; j++)
      {
         X += listFont.charWidth(charBuffer[j]);
         if (j == caretPos - 1)
            charWidth = X;
      }
      if (editing && index == selected)
         X += listFont.charWidth('_');

      boolean fits = X <= textWidth;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipCWidth = g.getClipWidth();
      int clipCHeight = g.getClipHeight();
      if (!fits)
      {
         int left = Math.max(clipX, startX);

         g.setClip(left, clipY, Math.max(left, Math.min(clipX + clipCWidth, startX + textWidth)) - left, clipCHeight);
         // Overflowing text is shifted so the caret sits near the box centre but never past the
         // text end, e.g. box 100, caret at 130, text 180: min(80, 80) = 80.
         if (editing && index == selected)
         {
            // Keep the caret near the middle of the box
            int xOffset = (charWidth + (textWidth >> 1)) - textWidth;
            startX -= Math.max(Math.min(xOffset, X - textWidth), 0);
         }
      }
      int caretX = startX;
      // The caret blinks on a one-second cycle and stays hidden during the multi-tap window.
      if (editing && index == selected && caretBlink != 0 && blinkTimer <= 0 && caretPos < inputBuffers[index].capacity())
      {
         for (int j = 0; j < caretPos; j++)
            caretX += listFont.charWidth(charBuffer[j]);
         g.setColor(0x777777);
         g.fillRect(caretX, p, 2, listFont.getHeight() - 1); // caret fill
      }

      if (inputMode[index] == 3)
      {
         listFont.drawChar(g, '+', startX, p, Graphics.TOP | Graphics.LEFT);
         startX += listFont.charWidth('+');
      }
      int charX = startX;
      for (int j = 0; j < length; j++)
      {
         listFont.drawChar(g, charBuffer[j], charX, p, Graphics.TOP | Graphics.LEFT);
         charX += listFont.charWidth(charBuffer[j]);
      }
      g.setClip(clipX, clipY, clipCWidth, clipCHeight);
   }

   private void drawCells(Graphics g, int index, int xPos, int yPos)
   {
      int padding;
      int[] cWidths;
      int[] cHeights;
      int[] cAligns;
      int columns;
      int rows;

      padding = 4;
      if (itemPadding != null && itemPadding[index] != -1)
         padding = itemPadding[index];
      cWidths = columnWidths[index];
      cHeights = columnRowHeights[index];
      cAligns = columnAligns[index];
      columns = cWidths.length;
      rows = cHeights.length;

      // Alignment bits: 1 horizontal center, 4 right, 2 vertical center, 8 bottom
      g.setColor(0xffffff);
      for (int i = 0, cellIndex = 0, rowY = yPos; i < rows; i++)
      {
         int rowHeight = cHeights[i] - 0;
         int xLeft = xPos + padding;

         for (int j = 0; j < columns; j++)
         {
            int cellW = cWidths[j] - 4;
            int align = cAligns[j];

            int texX = xLeft + 2;

            int texY = rowY;
            Image image;
            // Image cells take precedence over text; alignment bits apply to both.
            if (cellImages[index] != null && (image = cellImages[index][cellIndex]) != null)
            {
               if ((align & 1) != 0)
                  texX += (cellW - image.getWidth()) >> 1;
               else
                  if ((align & 4) != 0)
                     texX += cellW - image.getWidth();
               if ((align & 2) != 0)
                  texY += (rowHeight - image.getHeight()) >> 1;
               else
                  if ((align & 8) != 0)
                     texY += rowHeight - image.getHeight();
               g.drawImage(image, texX, texY, Graphics.TOP | Graphics.LEFT);
            }
            else if (cellLines[index] != null && cellLines[index][cellIndex] != null)
            {
               String[] textLines = cellLines[index][cellIndex];
               int textHeight = textLines.length * listFontHeight;
               if ((align & 2) != 0)
                  texY += (rowHeight - textHeight) >> 1;
               else
                  if ((align & 8) != 0)
                     texY += rowHeight - textHeight;
               int lineY = texY;
               for (int k = 0; k < textLines.length; k++)
               {
                  String line = textLines[k];
                  int lineX = texX;

                  if ((align & 5) != 0)
                  {
                     int lineWidth = listFont.stringWidth(line);
                     if ((align & 1) != 0)
                        lineX += (cellW - lineWidth) >> 1;
                     else
                        if ((align & 4) != 0)
                           lineX += cellW - lineWidth;
                  }
                  listFont.drawString(g, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                  lineY += listFontHeight;
               }
            }
            xLeft += cWidths[j];
            cellIndex++;
         }
         rowY += cHeights[i];
      }
   }

   /**
    * Shows the visible page, or both pages during a slide, moved by transitionPos * clip width /
    * 500 so a full slide covers the whole clip.
    */
   private void drawSubMenus(Graphics g, int X, int Y)
   {
      MenuPanel subMenu;
      MenuPanel relMenu;

      subMenu = subMenus[selected];
      relMenu = subMenus[previousSubMenu];
      if (transition == 0)
         subMenu.paint(g, X + contentX, Y + contentY);
      else
      {
         int q;

         q = transitionPos * g.getClipWidth() / 500;
         // The outgoing page's animation clock is held at 0 while it slides away.
         relMenu.resetAnim();
         if (transitionDir == 1)
         {
            relMenu.paint(g, X + contentX + q, Y + contentY);
            subMenu.paint(g, (X + contentX) + q - width, Y + contentY);
         }
         else
         {
            relMenu.paint(g, X + contentX - q, Y + contentY);
            subMenu.paint(g, (X + contentX) - q + width, Y + contentY);
         }
      }
      if (hasSideArrows)
      {
         g.setClip(0, 0, screenWidth, screenHeight);
         if (transition == 0)
         {
            drawArrow(g, 0, (viewHeight / 2) + contentY, 0, false);
            drawArrow(g, width, (viewHeight / 2) + contentY, 1, false);
         }
         else if (transitionDir == 1)
         {
            drawArrow(g, 0, (viewHeight / 2) + contentY, 0, true);
         }
         else
         {
            drawArrow(g, width, (viewHeight / 2) + contentY, 1, true);
         }
      }
   }

   /**
    * Idle arrows use images 0-3 and active ones 4-7, each pushed outward by arrowFrame so they
    * bob.
    */
   private void drawArrow(Graphics g, int x, int y, int direction, boolean active)
   {
      g.setClip(0, 0, screenWidth, screenHeight);

      if (!active)
      {
         // Inactive sprite
         if (direction == 0)
         {
            if (arrowImages[0] != null) // left
               g.drawImage(arrowImages[0], x - arrowFrame, y, Graphics.VCENTER | Graphics.LEFT);
         }
         else if (direction == 1)
         {
            if (arrowImages[1] != null) // right
               g.drawImage(arrowImages[1], x + arrowFrame, y, Graphics.VCENTER | Graphics.RIGHT);
         }
         else if (direction == 2)
         {
            if (arrowImages[2] != null) // up
               g.drawImage(arrowImages[2], x, y - arrowFrame, Graphics.TOP | Graphics.HCENTER);
         }
         else if (direction == 3)
         {
            if (arrowImages[3] != null) // down
               g.drawImage(arrowImages[3], x, y + arrowFrame, Graphics.BOTTOM | Graphics.HCENTER);
         }
      }
      else
      {
         // Active sprite
         if (direction == 0)
         {
            if (arrowImages[4] != null) // left
               g.drawImage(arrowImages[4], x - arrowFrame, y, Graphics.VCENTER | Graphics.LEFT);
         }
         else if (direction == 1)
         {
            if (arrowImages[5] != null) // right
               g.drawImage(arrowImages[5], x + arrowFrame, y, Graphics.VCENTER | Graphics.RIGHT);
         }
         else if (direction == 2)
         {
            if (arrowImages[6] != null) // up
               g.drawImage(arrowImages[6], x, y - arrowFrame, 0);
         }
         else if (direction == 3)
         {
            if (arrowImages[7] != null) // down
               g.drawImage(arrowImages[7], x, y + arrowFrame, 0);
         }
      }
   }

   /**
    * Rebuilds the soft keys for the current selection: key 3 for text items, otherwise the confirm
    * key unless the item is disabled, plus slot 1's key if set; lists also return to the top.
    */
   private void notifySelection()
   {
      int s, t;

      ArcadeCanvas.clearSoftKeys();

      s = -1;
      t = 0;
      if (menuType == 3)
      {
         // For page menus the newly visible page re-registers its own keys first, then this panel
         // adds its own.
         subMenus[selected].resetScroll();
         if (itemType != null && selected < itemType.length && selected != -1)
            s = itemType[selected];
         if (s == 3)
            ArcadeCanvas.setSoftKey(3, 0);
         else
         {
            if (itemDisabled != null && selected < itemDisabled.length && selected != -1)
               t = itemDisabled[selected];
            if (actionKeys[0] != -1 && t != 1)
               ArcadeCanvas.setSoftKey(actionKeys[0], 0);
         }
         if (actionKeys[1] != -1)
            ArcadeCanvas.setSoftKey(actionKeys[1], 0);
         if (menuType == 1)
            scrollOffset = 0;
         savedScrollY = 0;
         return;
      }
      if (itemType != null && selected < itemType.length && selected != -1)
         s = itemType[selected];
      if (s == 3)
         ArcadeCanvas.setSoftKey(3, 0);
      else
      {
         if (itemDisabled != null && selected < itemDisabled.length && selected != -1)
            t = itemDisabled[selected];
         if (actionKeys[0] != -1 && t != 1)
            ArcadeCanvas.setSoftKey(actionKeys[0], 0);
      }
      if (actionKeys[1] != -1)
         ArcadeCanvas.setSoftKey(actionKeys[1], 0);
      if (menuType == 1)
         scrollOffset = 0;
      savedScrollY = 0;
   }

   /**
    * Returns the next selectable item after index, wrapping, or -1; each item is checked once, and
    * index -1 starts at 0, e.g. index 3 of 4 items checks 0 first.
    */
   private int nextSelectable(int index)
   {
      int i;

      if (itemCount == 0)
         return -1;
      for (i = itemCount; i > 0; i--)
      {
         index = (index + 1) % itemCount;
         if (isSelectable(index))
            return index;
      }
      return -1;
   }

   private int prevSelectable(int index)
   {
      int i;

      if (itemCount == 0)
         return -1;
      // Treating -1 as 0 makes the search start at the last item.
      if (index == -1)
         index = 0;
      for (i = itemCount; i > 0; i--)
      {
         index = (index + itemCount - 1) % itemCount;
         if (isSelectable(index))
            return index;
      }
      return -1;
   }

   private void setEditing(boolean on)
   {
      if (on)
      {
         // Editing offers soft keys 1 (finish) and 8 (delete) and puts the caret at the end of the
         // text.
         editing = true;
         ArcadeCanvas.clearSoftKeys();
         ArcadeCanvas.setSoftKey(1, 0);
         ArcadeCanvas.setSoftKey(8, 0);
         caretPos = inputBuffers[selected].length();
      }
      else
      {
         editing = false;
         // Leaving edit mode re-scrolls to the item and restores its normal soft keys.
         scrollToItem(selected);
         notifySelection();
      }
   }

   private boolean isSelectable(int index)
   {
      if (index >= itemType.length)
         return false;
      // Empty slots, tables (6) and animated icons (9) cannot be selected; buttons, text fields,
      // steppers, values, choices and sub-menus can.
      if (itemType[index] != 0 && itemType[index] != 3 && itemType[index] != 4 && itemType[index] != 5 && itemType[index] != 8 && itemType[index] != 7)
         return false;
      return true;
   }

   /**
    * Splits text at each backslash-n pair, then breaks each segment greedily: at the last space,
    * else after the last '.' or '/', else before the character that overflowed. The first barRows
    * lines are narrower by barWidth, and empty text gives one empty line.
    */
   private static String[] wrapLines(String text, int width, int barWidth, int barRows, boolean useWrapFont)
   {
      char[] chars = { '.', '/' };
      int lineStart = 0;
      int index = 0;
      int charLen;
      int lineWidth;
      int lineCount = 0;
      String[] lines;
      int maxWidth;

      if (useWrapFont)
         width -= wrapFont.getShadowSize();
      int length = text.length();
      Vector vec = new Vector();
      if (text.length() == 0)
         vec.addElement(text);
      while (index < length)
      {
         if ((index = text.indexOf("\\n", lineStart)) == -1)
            index = length;
         boolean ok = false;
         while (!ok)
         {
            charLen = lineStart;
            lineWidth = 0;

            int lastSpace = -1;
            maxWidth = width;
            if (lineCount < barRows)
               maxWidth = width - barWidth;
            while (lineWidth < maxWidth && charLen < index)
            {
               char c = text.charAt(charLen);
               if (useWrapFont)
                  lineWidth += wrapFont.charWidth(c);
               else
                  lineWidth += textFont.charWidth(c);
               charLen++;
               if (c == ' ')
                  lastSpace = charLen;
            }
            if (charLen == index && lineWidth <= maxWidth)
               ok = true;
            else if (lastSpace != -1)
               charLen = lastSpace - 1;
            else
            {
               // No space: break after the last '.' or '/' if there is one
               boolean ok2 = false;
               charLen--;
               for (int k = charLen; k > lineStart && !ok2; k--)
               {
                  char c = text.charAt(k);
                  int n = chars.length;
                  while (--n >= 0 && !ok2)
                  {
                     if (c == chars[n])
                     {
                        charLen = k + 1;
                        ok2 = true;
                     }
                  }
               }
            }
            vec.addElement(text.substring(lineStart, charLen));
            lineCount++;
            // Skips the two-character separator after a finished segment, or the space a line
            // broke on.
            if (ok && charLen < length)
               charLen += 2;
            else if (lastSpace != -1)
               charLen++;
            lineStart = charLen;
         }
      }
      lines = new String[vec.size()];
      for (int k = 0; k < lines.length; k++)
         lines[k] = (String)vec.elementAt(k);
      // The static font is cleared, so callers must set it again before each wrap.
      if (useWrapFont)
         wrapFont = null;
      else
         textFont = null;
      return lines;
   }

   /**
    * Page menus stop the visible page's scrolling as well as their own.
    */
   public final void stopScroll()
   {
      if (menuType == 3)
         subMenus[selected].stopScroll();
      scrollDir = 0;
   }
}
