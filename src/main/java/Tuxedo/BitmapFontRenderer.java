/*
 * A final FontRenderer subclass that carries its own copy of every field and final versions of all
 * six public methods, writing the shadow size as 2 and the no-shadow colour as -1. It either reads
 * glyph metrics from a stream into parallel arrays and a private character hash table and blits
 * glyphs out of one image under a per-glyph clip, or draws with a system Font and an optional
 * one-pixel outline. It reaches FontRenderer's code only through the empty constructor.
 */
package Tuxedo;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Arcade.FontRenderer;

public final class BitmapFontRenderer extends FontRenderer
{   
    /**
     * Separate from FontRenderer's private fields of the same names; only this class's code reads
     * these.
     */
    private Image        image;
    private javax.microedition.lcdui.Font font;
    private int          color;
    private int          shadowColor;
    private boolean      shadowed;
    private int          spacing;
    private byte         ascent;
    private byte         descent;
    /**
     * Indexed by glyph index: the glyph's column and row in the image, its pen advance, its cell
     * height and its rise above the baseline.
     */
    private byte[]       bearings;
    private short[]      yOffsets;
    private byte[]       advances;
    private byte[]       heights;
    private byte[]       tops;
    
    /**
     * Power-of-two open-addressed table in which 0 marks a free slot.
     */
    private int[] table;
    
    public BitmapFontRenderer(Image image, DataInputStream stream, javax.microedition.lcdui.Font font, int color, int shadowColor) throws IOException
    {
        if (image != null)
        {
            // graphics font
            
            this.image = image;
            
            // read in the glyph information
            
            int totalGlyphs = stream.readShort();
            // The header after the glyph count is spacing, ascent and descent, one byte each.
            spacing = stream.readByte();
            ascent = stream.readByte();
            descent = stream.readByte();
            
            int size;
            
            // Sized to the next power of two at or above four thirds of the glyph count: 10 glyphs
            // give 13, so 16 slots.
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
                // Run header: an unsigned byte count and the first character, followed by that
                // many six-byte records for consecutive characters.
                int integer = stream.read();
                char ch = stream.readChar();
                
                while (integer-- > 0)
                {
                    // Indexes run downward, so the last record read becomes glyph 0.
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
            this.font = font;
            this.color = color;
            this.shadowColor = shadowColor;
            
            // -1 means no shadow, the same value as FontRenderer.noColor.
            shadowed = (this.shadowColor != -1);
        }
    }
    
    /**
     * Gives -1 only when neither ch nor a space is in the table.
     */
    private int indexOf(char ch)
    {
        int index = find(ch);
        
        if (index == -1)
        {   // character not in the font, use a space in its place
            index = find(' ');
        }
        
        return index;
    }
    
    /**
     * Sums advance plus spacing for each character and keeps the trailing gap unless spacing is
     * negative: three advances of 4 with spacing 2 give 18, while with spacing -1 they give 9,
     * then 10.
     */
    public final int stringWidth(String s)
    {
        if (image != null)
        {   // graphics font
            int width = 0;
            
            for (int index = 0; index < s.length(); index++)
            {
                int glyph = indexOf(s.charAt(index));
                
                width += advances[glyph] + spacing;
            }
            
            if (spacing < 0)
            {
                width -= spacing;
            }
            
            return width;
        }
        // 2 covers the one-pixel outline on both sides.
        return font.stringWidth(s) + (shadowed ? 2 : 0);
    }
    
    public final int charWidth(char ch)
    {
        if (image != null)
        {
            int index = indexOf(ch);
            
            return advances[index] + spacing;
        }
        return font.charWidth(ch);
    }
    
    public final int getShadowSize()
    {
        // Bitmap fonts have no shadow; system fonts report 2 when outlined.
        return image != null ? 0 : shadowed ? 2: 0;
    }
    
    public final int getHeight()
    {
        if (image != null)
        {   // graphics font
            return ascent + descent;
        }
        // system font
        return font.getHeight() + (shadowed ? 2 : 0);
    }
    
    public final void drawString(Graphics graphics, String s, int x, int y, int anchor)
    {
        if (image != null)
        {   // graphics font
            // Anchoring leaves x at the left edge and y on the baseline: TOP adds the ascent and
            // BOTTOM subtracts the descent.
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= stringWidth (s) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= stringWidth (s);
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
            
            // Saved so that each glyph can narrow the clip and the caller's clip can be restored
            // after the loop.
            int clipX = graphics.getClipX(), clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
            
            for (int index = 0; index < s.length(); index++)
            {
                char ch = s.charAt(index);
                int glyph = indexOf(ch);
                
                byte advance = advances[glyph];
                
                // Spaces only move the pen.
                if (ch != ' ')
                {
                    byte top = tops[glyph];
                    byte height = heights[glyph];
                    
                    int clipXE = clipX + clipW;
                    int clipYE = clipY + clipH;
                    
                    // The clip becomes the saved clip intersected with the glyph cell, from x to x
                    // + advance and from y - top to y - top + height; taking the max with newX and
                    // newY floors width and height at 0.
                    int newX = Math.max(clipX, x);
                    int newY = Math.max(clipY, y - top);
                    
                    graphics.setClip(
                                     newX,
                                     newY,
                                     Math.max(newX, Math.min(clipXE, x + advance)) - newX,
                                     Math.max(newY, Math.min(clipYE, y - top + height)) - newY
                                    );
                    
                    // Shifts the whole image so the glyph's pixel at (bearing, yOffset) sits at
                    // the cell corner; the mask makes the bearing unsigned.
                    graphics.drawImage(image, x - (bearings[glyph] & 0xff), y - yOffsets[glyph] - top, Graphics.TOP | Graphics.LEFT);
                }
                
                // Matches the per-character sum in stringWidth.
                x += advance + spacing;
            }
            
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {
            // system font
            
            graphics.setFont(font);
            // Kept so the caller's colour is put back at the end.
            int temp = graphics.getColor();
            if (shadowed)
            {   // add drop shadow
                // The text moves inward by one unit so its outline fits the reported width.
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
                    y ++;
                }
                else if ((anchor & Graphics.BOTTOM) != 0)
                {
                    y--;
                }
                // The outline is four shadow-coloured copies offset one pixel in each direction,
                // with the main text drawn on top.
                graphics.setColor(shadowColor);
                graphics.drawString(s, x, y - 1, anchor);
                graphics.drawString(s, x - 1, y, anchor);
                graphics.drawString(s, x + 1, y, anchor);
                graphics.drawString(s, x, y + 1, anchor);
            }
            graphics.setColor(color);
            graphics.drawString(s, x, y, anchor);
            graphics.setColor(temp);
        }
    }
    
    /**
     * Applies drawString's steps to one character, anchored with charWidth, which includes
     * spacing.
     */
    public final void drawChar (Graphics graphics, char ch, int x, int y, int anchor)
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
            // A space skips the blit, but the clip is still restored below.
            if (ch != ' ')
            {
                byte top = tops[glyph];
                byte height = heights[glyph];
                int clipXE = clipX + clipW;
                int clipYE = clipY + clipH;
                int newX = Math.max(clipX, x);
                int newY = Math.max(clipY, y - top);
                graphics.setClip(newX, newY,
                                 Math.max(newX, Math.min(clipXE, x + advance)) - newX,
                                 Math.max(newY, Math.min(clipYE, y - top + height)) - newY);
                graphics.drawImage(image, x - (bearings[glyph] & 0xff), y - yOffsets[glyph] - top, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {   // system font
            graphics.setFont(font);
            int temp = graphics.getColor();
            // Same inward one-pixel shift and four-way outline as drawString.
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

    private void allocateTable(int size)
    {    // hash table of packed (char << 16 | glyph index) values
        table = new int[size];
    }
    
    /**
     * Linear probing: tries at most table.length slots from the hash slot, wrapping through the
     * mask.
     */
    private void insert(char key, short value)
    {
        int hash = hash(key);
        
        for (int n = 0; n < table.length; n++)
        {
            if (table[hash & (table.length - 1)] == 0)
            {
                // The mask keeps a negative short from filling the high half that holds the
                // character.
                table[hash & (table.length - 1)] = ((key << 16) | (value & 0xffff));
                return;
            }
            
            hash++;
        }
    }
    
    /**
     * Walks the same probe sequence as insert; a free slot means the character was never stored.
     */
    private int find(char key)
    {
        int hash = hash(key);
        
        for (int n = 0; n < table.length; n++)
        {   
            int value = table[hash & (table.length - 1)];
            
            if (value == 0)
                break;
            
            if (value >>> 16 == key)
                return value & 0xffff;
            
            hash += 1;
        }
        
        return -1;
    }
    
    /**
     * Overflow does not matter because callers mask the result. 'A' (65) gives 4725 * 17250, which
     * lands in slot 10 of a 16-slot table.
     */
    private static int hash(char key)
    {
        final int c1 = 0x1234;
        final int c2 = 0x4321;
        int number = key;
        return (number + c1) * (number + c2);
    }
}
