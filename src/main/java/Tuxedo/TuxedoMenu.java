package Tuxedo;

import Arcade.FontRenderer;
import Arcade.MenuPanel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tuxedo's menus and panels: the shell's MenuPanel with sprite icons, a title, the world's own
 * default fonts, a place on screen for panels, and the sprite cursor and prompt of the panels.
 */
public final class TuxedoMenu extends MenuPanel {
    /* Cleared by the scene on every menu switch */
    public static int lastAction;

    /**
     * Kept so that every new panel can put them back after MenuPanel resets them.
     */
    private static FontRenderer[] defaultFonts;
    private static Sprite cursor;
    private static Sprite prompt;

    /* Place of a panel, set by setBounds */
    public int x;
    public int y;
    public int width;
    public int height;

    /* Panels are drawn this far up */
    public int scrollY;

    /* A panel that waits for its confirm key shows the prompt */
    public boolean selectable;

    /* Highlight colour asked for by the unlock menu */
    public int menuTarget;

    public TuxedoMenu() {
        // MenuPanel has just put the shell's font back as the default.
        if (defaultFonts != null) {
            MenuPanel.setDefaultFonts(defaultFonts[0], defaultFonts[1], defaultFonts[2]);
        }
    }

    public static void setDefaultFonts(FontRenderer header, FontRenderer list, FontRenderer button) {
        // Stored for later panels and applied to the current default at once.
        defaultFonts = new FontRenderer[] { header, list, button };
        MenuPanel.setDefaultFonts(header, list, button);
    }

    public static void setSprites(Sprite cursor, Sprite prompt) {
        TuxedoMenu.cursor = cursor;
        TuxedoMenu.prompt = prompt;
    }

    /* A null font keeps the current one */
    public final void setFonts(FontRenderer header, FontRenderer list, FontRenderer button) {
        super.setFonts(header, list, button);
    }

    /* Align 1 centres the title */
    public final void setTitle(String text, Image icon, int align) {
        hasHeader = true;
        headerText = text;
        headerIcon = icon;
        alignFlags = align;
    }

    /**
     * Tuxedo's menus lie over the scene's own background, so MenuPanel's default style 3, which
     * fills the shell's gradient, and the notice's style 8 (text over the box the scene draws)
     * draw none, as style 2.
     */
    public final void setStyle(int style) {
        super.setStyle(style == 3 || style == 8 ? 2 : style);
    }

    public final void setColors(int barStart, int barEnd, int text) {
        gradientStart = barStart;
        gradientEnd = barEnd;
        textColor = text;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The view is laid out anew with each move or resize.
        setViewBounds(x, y, width, height, 0);
        layout(width, height);
    }

    public final void addSpriteItem(int index, int type, String label, Sprite icon, int action) {
        setItem(index, type, label, icons(icon), action);
    }

    public final void addOption(int index, String label, Sprite icon, String[] values, Image[] imageValues, int action) {
        setValueItem(index, label, icons(icon), values, imageValues, action);
    }

    /* Draws a panel at its own place */
    public final void paint(Graphics g) {
        // Drawn scrollY px above its place; the cursor follows, the prompt does not.
        paint(g, x, y - scrollY);
        // itemRect holds four values per item. The cursor's y is +1 plus half of +3, and the
        // length check keeps the reads inside the array.
        if (cursor != null && selected >= 0 && itemRect != null && itemRect.length > selected << 2) {
            cursor.draw(g, x + contentX, y - scrollY + contentY + itemRect[(selected << 2) + 1] - scrollOffset
                    + (itemRect[(selected << 2) + 3] >> 1));
        }
        if (selectable && prompt != null) {
            // Drawn 4 px inside the panel's lower right corner.
            prompt.draw(g, x + width - 4, y + height - 4);
        }
    }

    public static String[] wrapText(String text, FontRenderer font, int width) {
        return wrapWithFont(text, font, width);
    }

    /**
     * The four looks of an icon (normal, selected, disabled, off) are the sprite's first four
     * animations, drawn on transparent images.
     */
    private static Image[] icons(Sprite sprite) {
        if (sprite == null) {
            return null;
        }
        Image[] images = new Image[4];
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        int[] rgb = new int[w * h];
        for (int i = 0; i < images.length; i++) {
            // Times 0 holds the first step of animation i, so one frame is captured.
            sprite.playAnimation(i, 0, false);
            Image image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            // Magenta fills the image as a key colour and becomes transparent below.
            g.setColor(0xff00ff);
            g.fillRect(0, 0, w, h);
            // Drawing at the anchor puts the frame's top left at 0, 0.
            sprite.draw(g, sprite.getOriginX(), sprite.getOriginY());
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            // The key colour becomes transparent.
            for (int p = 0; p < rgb.length; p++) {
                // Alpha is masked off, so only the colour is compared.
                if ((rgb[p] & 0xffffff) == 0xff00ff) {
                    rgb[p] = 0;
                }
            }
            images[i] = Image.createRGBImage(rgb, w, h, true);
        }
        return images;
    }
}
