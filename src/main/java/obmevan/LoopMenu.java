package obmevan;

import Arcade.ArcadeCanvas;
import Arcade.FontRenderer;
import Arcade.MenuPanel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * obmevan's menu panel: the shell's MenuPanel with obmevan's fonts, titles, frames and spacer rows.
 * It adds only what MenuPanel lacks; everything else is MenuPanel's own.
 */
public final class LoopMenu extends MenuPanel {
    private static FontRenderer textFont;
    private static FontRenderer titleFont;

    /** Draws a frame and a title bar around the panel; off for panels over a picture. */
    public boolean drawFrame = true;

    /** Fill colour of a message box (a panel set up as MenuPanel's filled list, type 11). */
    public int backgroundColor;

    /** A panel that shows only its title, as a bar across the top of the screen. */
    public boolean titleOnly;

    /** Asks that the selection wraps around at the ends, which MenuPanel's selection always does. */
    public boolean wrapAround;

    /**
     * MenuPanel's constructor puts the shell's font back as the default, so obmevan's fonts are put
     * in again for every new panel.
     */
    public LoopMenu() {
        // Until setFonts is called, the shell's fonts stay.
        if (textFont != null) {
            setDefaultFonts(titleFont, textFont, titleFont);
        }
    }

    /** Titles and buttons use the bold font, text lines the plain one. */
    public static void setFonts(FontRenderer text, FontRenderer title) {
        textFont = text;
        titleFont = title;
    }

    /** Held keys are reported released, so none of them acts after a pause or on the resumed race. */
    public static void clearInput() {
        ArcadeCanvas.handleMediaEvent(0);
    }

    /** Align 1 centres the title. */
    public void setTitle(String title, Image icon, int align) {
        hasHeader = title != null || icon != null;
        headerText = title;
        headerIcon = icon;
        // Alignment is OR-ed in, so a later call cannot clear a flag set by an earlier one.
        alignFlags |= align;
    }

    public int getTitleHeight() {
        return headerHeight;
    }

    /** The top of an item as laid out, from the top of the panel. */
    public int getItemY(int index) {
        // itemRect holds four ints an item, the second being its top within the content; item 2
        // reads itemRect[9].
        return contentY + itemRect[(index << 2) + 1];
    }

    /** State 1 shows the item locked: greyed out and not activated by select. */
    public void setItemState(int index, int state) {
        itemDisabled[index] = state;
    }

    /** Type 6 is a spacer here (a table in MenuPanel): one empty row that cannot be selected. */
    public void setItem(int index, int type, String label, Image[] images, int action) {
        if (type == 6) {
            // Shown as a plain text row of one space.
            type = 1;
            label = " ";
        }
        super.setItem(index, type, label, images, action);
    }

    /** The style follows the fields, which callers set between setup and layout. */
    public void layout(int width, int height) {
        // Style 6 for a title bar, 7 with a frame, 2 without; titleOnly wins over drawFrame.
        setStyle(titleOnly ? 6 : drawFrame ? 7 : 2);
        super.layout(width, height);
    }

    public void paint(Graphics g, int x, int y) {
        // A message box (type 11) fills its body with the current colour.
        g.setColor(backgroundColor);
        super.paint(g, x, y);
    }

    /** The screen shown while progress is saved: the menu gradient and a bar filled to percent. */
    public void drawBusy(Graphics g, Object label, int percent) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        g.setClip(0, 0, w, h);
        fillGradient(g, 0, 0, w, h, 23958, 7126744, 4);
        g.setColor(16777215);
        // Outline across the middle half of the width, at half the height; the fill sits 2 pixels
        // inside it.
        g.drawRect(w >> 2, h >> 1, w >> 1, 6);
        // The fill width scales with percent: on a 240 wide screen, 50 percent is 117 * 50 / 100 =
        // 58 pixels.
        g.fillRect((w >> 2) + 2, (h >> 1) + 2, ((w >> 1) - 3) * percent / 100, 3);
    }
}
