/*
 * Measures and draws text in one of two modes chosen at construction. In the bitmap mode, glyph
 * metrics are read from a stream into parallel arrays and a character-to-glyph hash table, and
 * each glyph is clipped out of one shared image. In the other mode, a system Font draws the text
 * with an optional one-pixel drop shadow in a second colour. Every public method checks image
 * first and takes the matching path. stringWidth and charWidth drive the horizontal anchoring in
 * drawString and drawChar, and each draw leaves the caller's clip and colour as it found them.
 */
package Arcade;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer
{   
    /**
     * Passing this as shadowColor turns the drop shadow off.
     */
    public static int noColor = -1;
    
    private Image        image;
    private javax.microedition.lcdui.Font font;
    private int          color;
    private int          shadowColor;
    private boolean      shadowed;
    private int          spacing;
    private byte         ascent;
    private byte         descent;
    /**
     * Indexed by glyph index: bearings and yOffsets give the glyph's column and row in the image,
     * advances the pen step, tops the rise above the baseline and heights the cell height.
     */
    private byte[]       bearings;
    private short[]      yOffsets;
    private byte[]       advances;
    private byte[]       heights;
    private byte[]       tops;
    
    private static int   notFound     = -1;
    /**
     * The outline reaches this many pixels past each side, so system-font widths and heights grow
     * by twice this.
     */
    private static int   shadowUnit   = 1;
    /**
     * Open-addressed table of packed entries whose length is a power of two, so masking with
     * length - 1 picks a slot; a zero entry marks a free slot.
     */
    private int[] table;
    
    
    public FontRenderer(Image image, DataInputStream stream,
                        javax.microedition.lcdui.Font font, int color, int shadowColor)
              throws IOException
    {
        if (image != null)
        {
            this.image = image;
            
            // read in the glyph information
            
            int totalGlyphs = stream.readShort();
            // The header is the short glyph count read just above, then one byte each for spacing,
            // ascent and descent; glyph runs follow.
            spacing = stream.readByte();
            ascent = stream.readByte();
            descent = stream.readByte();
            
            int size;
            
            // Smallest power of two at least four thirds of the glyph count, so the table is at
            // most three quarters full: 96 glyphs give 128, and 50 glyphs (66) also give 128.
            for (size = 1; size < totalGlyphs * 4 / 3; size <<= 1)
            {   // ;
            }
            
            allocateTable(size);
            
            // allocate glyph information
            
            bearings = new byte[totalGlyphs];
            yOffsets = new short[totalGlyphs];
            advances = new byte[totalGlyphs];
            heights = new byte[totalGlyphs];
            tops = new byte[totalGlyphs];
            
            while (totalGlyphs > 0)
            {
                // Each run is an unsigned byte count and a starting character, followed by that
                // many six-byte records for consecutive characters.
                int runLength = stream.read();
                char ch = stream.readChar();
                
                while (runLength-- > 0)
                {
                    // Indexes are handed out downward, so the first record read gets totalGlyphs -
                    // 1 and the last gets 0.
                    totalGlyphs--;
                    
                    bearings[totalGlyphs] = stream.readByte();
                    yOffsets[totalGlyphs] = stream.readShort();
                    advances[totalGlyphs] = stream.readByte();
                    heights[totalGlyphs] = stream.readByte();
                    tops[totalGlyphs] = stream.readByte();
                    
                    insert(ch, (short) totalGlyphs);
                    ch++;
                }
            }
        }
        else
        {
            // System-font mode builds no glyph data; the methods below use the Font's own metrics
            // and drawing.
            this.font = font;
            this.color = color;
            this.shadowColor = shadowColor;
            
            shadowed = (this.shadowColor != noColor);
        }
    }
    
    /**
     * Leaves every field at its default; BitmapFontRenderer's constructor reaches it through its
     * implicit super call.
     */
    public FontRenderer() {
	}

	/**
	 * Returns notFound only when neither the character nor a space is in the table.
	 */
	private int indexOf(char ch)
    {
        int index = find(ch);
        
        if (index == notFound)
        {   // character not in the font, use a space in its place
            index = find(' ');
        }
        
        return index;
    }
    
    /**
     * Adds advance plus spacing for each character, then drops the gap after the last one only
     * when spacing is negative: advances 5 and 6 with spacing -1 give 9, then 10.
     */
    public int stringWidth(String text)
    {
        if (image != null)
        {   // graphics font
        
            int width = 0;
            
            for (int index = 0; index < text.length(); index++)
            {
                int glyph = indexOf(text.charAt(index));
                
                width += advances[glyph] + spacing;
            }
            
            if (spacing < 0)
            {
                width -= spacing;
            }
            
            return width;
        }
        
        // The shadow adds shadowUnit on both sides.
        return font.stringWidth(text) + (shadowed ? shadowUnit << 1 : 0);
    }
    
    public int charWidth(char ch)
    {
        if (image != null)
        {
            int index = indexOf(ch);
            
            return advances[index] + spacing;
        }
        
        return font.charWidth(ch);
    }
    
    /**
     * Only the system-font path draws a shadow, so a bitmap font reports 0.
     */
    public int getShadowSize()
    {
        if (image != null)
        {
            return 0;
        }
        else if (shadowed)
        {
            return shadowUnit << 1;
        }
        else
        {
            return 0;
        }
    }
    
    public int getHeight()
    {
        if (image != null)
        {   // graphics font
        
            return ascent + descent;
        }
        else
        {   // system font
        
            return font.getHeight() + (shadowed ? shadowUnit << 1 : 0);
        }
    }
    
    public void drawString (Graphics graphics, String text, int x, int y,
                            int anchor)
    {
        if (image != null)
        {   // graphics font
        
            // Moves x to the text's left edge and y to the baseline: TOP adds the ascent, BOTTOM
            // takes off the descent, and with neither, y is taken as the baseline.
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= stringWidth(text) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= stringWidth(text);
            }
            
            if ((anchor & Graphics.TOP) != 0)
            {
                y += ascent;
            }
            else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= descent;
            }
            
            if ((anchor & Graphics.VCENTER) != 0)
                return;
            
            // The caller's clip is saved, narrowed for each glyph and restored after the loop.
            int clipX = graphics.getClipX(), clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
            
            for (int index = 0; index < text.length(); index++)
            {
                char ch = text.charAt(index);
                int glyph = indexOf(ch);
                
                byte advance = advances[glyph];
                
                // A space draws nothing but still moves the pen.
                if (ch != ' ')
                {
                    byte top = tops[glyph];
                    byte height = heights[glyph];
                    
                    int clipXE = clipX + clipW, clipYE = clipY + clipH;
                    
                    // Clips to the overlap of the saved clip and the glyph cell, which runs from x
                    // to x + advance across and from y - top down by height; the outer max keeps
                    // width and height at 0, not negative, when the cell falls outside.
                    int newX = Math.max(clipX, x);
                    int newY = Math.max(clipY, y - top);
                    
                    graphics.setClip(newX, newY,
                              Math.max(newX, Math.min(clipXE, x + advance)) - newX,
                              Math.max(newY, Math.min(clipYE, y - top + height)) - newY);
                    
                    // Draws the whole image shifted so that its pixel at (bearing, yOffset) lands
                    // on the cell's top-left corner, and the clip hides every other glyph. The
                    // mask reads the bearing as 0 to 255.
                    graphics.drawImage(image, x - (bearings[glyph] & 0xff),
                              y - yOffsets[glyph] - top,
                              Graphics.TOP | Graphics.LEFT);
                }
                
                // Same per-character step as stringWidth, so anchoring and drawing agree.
                x += advance + spacing;
            }
            
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {   // system font
        
            graphics.setFont(font);
            
            // Saved so the caller's colour comes back after drawing.
            int temp = graphics.getColor();
            
            if (shadowed)
            {   // add drop shadow
              // The anchor moves one pixel inward so that the outline, which spreads one pixel
              // past the text, stays inside the width and height that stringWidth and getHeight
              // report.
              if ((anchor & Graphics.LEFT) != 0)
              {
                  x++;    
              }
              else if ((anchor & Graphics.RIGHT) != 0)
              {
                  x--;
              }
              
              if ((anchor & Graphics.TOP) != 0)
              {
                  y++;    
              }
              else if ((anchor & Graphics.BOTTOM) != 0)
              {
                  y--;
              }
              
              graphics.setColor(shadowColor);
             
              // Four copies one pixel up, left, right and down form the outline beneath the main
              // text.
              graphics.drawString(text, x, y - 1, anchor);
              graphics.drawString(text, x - 1, y, anchor);
              graphics.drawString(text, x + 1, y, anchor);
              graphics.drawString(text, x, y + 1, anchor);
            }
            
            graphics.setColor(color);
            
            graphics.drawString(text, x, y, anchor);
            graphics.setColor(temp);
        }
    }
    
    /**
     * Single-character form of drawString, with horizontal anchoring driven by charWidth, which
     * includes spacing.
     */
    public void drawChar (Graphics graphics, char ch, int x, int y, int anchor)
    {
        if (image != null)
        {   // graphics font
        
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= charWidth(ch) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= charWidth(ch);
            }
            
            if ((anchor & Graphics.TOP) != 0)
            {
                y += ascent;
            }
            else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= descent;
            }
            
            if ((anchor & Graphics.VCENTER) != 0)
                return;
            
            int clipX = graphics.getClipX(), clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
            
            int glyph = indexOf(ch);
            
            byte advance = advances[glyph];
            
            if (ch != ' ')
            {
                byte top = tops[glyph];
                byte height = heights[glyph];
                
                int clipXE = clipX + clipW, clipYE = clipY + clipH;
                
                int newX = Math.max(clipX, x);
                int newY = Math.max(clipY, y - top);
                
                graphics.setClip(newX, newY,
                          Math.max(newX, Math.min(clipXE, x + advance)) - newX,
                          Math.max(newY, Math.min(clipYE, y - top + height)) - newY);
                
                graphics.drawImage(image, x - (bearings[glyph] & 0xff),
                          y - yOffsets[glyph] - top,
                          Graphics.TOP | Graphics.LEFT);
            }
            
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {   // system font
        
            graphics.setFont(font);
            
            int temp = graphics.getColor();
            
            if (shadowed)
            {   // add drop shadow
              if ((anchor & Graphics.LEFT) != 0)
              {
                  x++;    
              }
              else if ((anchor & Graphics.RIGHT) != 0)
              {
                  x--;
              }
              
              if ((anchor & Graphics.TOP) != 0)
              {
                  y++;    
              }
              else if ((anchor & Graphics.BOTTOM) != 0)
              {
                  y--;
              }
              
              graphics.setColor(shadowColor);
             
              graphics.drawChar(ch, x, y - 1, anchor);
              graphics.drawChar(ch, x - 1, y, anchor);
              graphics.drawChar(ch, x + 1, y, anchor);
              graphics.drawChar(ch, x, y + 1, anchor);
            }
            
            graphics.setColor(color);
            
            graphics.drawChar(ch, x, y, anchor);
            graphics.setColor(temp);
        }
    }
    
    // private methods
    
    private void allocateTable(int size)
    {    // hash table of packed (char << 16 | glyph index) values
        table = new int[size];
    }
    
    private void insert(char key, short value)
    {
        // Linear probing from the hash slot, trying at most table.length slots.
        int hash = hash(key);
        
        for (int n = 0; n < table.length; n++)
        {
            int number;
            
            if ((number = table[hash & (table.length - 1)]) == 0)
            {
                // Puts the character in the high 16 bits and the glyph index in the low 16; the
                // mask keeps a short's sign bits out of the high half.
                table[hash & (table.length - 1)] = ((key << 16) | (value & 0xffff));
                return;
            }
            
            hash++;
        }
    }
    
    private int find(char key)
    {
        int hash = hash(key);
        
        for (int n = 0; n < table.length; n++)
        {
            int number;
            
            // A free slot ends the probe chain, so the character is absent.
            if ((number = table[hash & (table.length - 1)]) == 0)
            {
                return notFound;
            }
            else if ((number >>> 16) == key)
            {
                return (number & 0xffff);
            }
            
            hash++;
        }
        
        return notFound;
    }
    
    /**
     * Overflow is harmless because callers mask the result. A space (32) gives 4692 * 17217, which
     * lands in slot 84 of a 128-slot table.
     */
    private static int hash(char key)
    {
        int c1 = 0x1234;
        int c2 = 0x4321;
        int number = key;
        
        return (number + c1) * (number + c2);
    }
}
