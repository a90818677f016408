import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: packs the plain-text sources under the source folder into the files the game reads,
 * in the format ArcadeCanvas reads them.
 *
 *   p.txt        -> /p              lines "index text": records of a byte index and a UTF string
 *   W/lL_N.txt   -> /W/lL_N.b       lines "id text": one UTF string an entry
 * A line "include FILE" in any source stands for the lines of FILE; later lines win.
 *   W/rN.txt     -> /W/rN.b         lines "entry kind args", a line that starts with a blank
 *                                   goes on the entry above:
 *       image W H [argb]     a blank PNG of that size, transparent or filled with argb
 *       midi                 an empty but valid MIDI file
 *       fontimage SIZE STYLE the glyph atlas of a font the JDK has (STYLE plain or bold)
 *       fontmetrics SIZE STYLE  its metrics, in FontRenderer's format
 *       data TYPE:VALUE...   big-endian values; TYPE b (byte), s (short), i (int), u (UTF
 *                            string, written without blanks, "_" standing for a blank)
 *
 * Ids and numbers may be decimal or 0x hex. An entry or string that no line gives is empty.
 * A bundle is: int total length, int entry count, int offset of each entry, then the entries.
 */
public class Pack
{
    static final char FIRST_CHAR = 32;
    static final char LAST_CHAR = 126;

    /**
     * args[0] is the source folder and args[1] the output folder; the folder layout under the
     * source is kept in the output.
     */
    public static void main(String[] args) throws IOException
    {
        pack(new File(args[0]), new File(args[1]), "");
    }

    static void pack(File dir, File out, String path) throws IOException
    {
        File[] files = dir.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                pack(file, out, path + "/" + name);
                continue;
            }
            if (!name.endsWith(".txt"))
                continue;
            String base = name.substring(0, name.length() - 4);
            List<String[]> lines = readLines(file);
            byte[] data;
            String target;
            // p is tested first, so any other base starting with l, in any folder, becomes a
            // string bundle and all the rest binary bundles.
            if (base.equals("p")) {
                data = packProperties(lines);
                target = path + "/p";
            } else if (base.startsWith("l")) {
                data = packBundle(lines, true);
                target = path + "/" + base + ".b";
            } else {
                data = packBundle(lines, false);
                target = path + "/" + base + ".b";
            }
            File dest = new File(out, target);
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), data);
        }
    }

    /** Each line as {first word, rest}; comments, blank lines and continuations are folded. */
    static List<String[]> readLines(File file) throws IOException
    {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Only a # in the first column marks a comment; an indented # line is taken as a
            // continuation.
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            // This is tested before include, so an indented line after an include joins the last
            // line of the included file. An indented line before any entry throws, as there is
            // nothing to join.
            if (Character.isWhitespace(line.charAt(0))) {
                String[] last = result.get(result.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            // Only a space splits the first word from the rest; with a tab the whole line is the
            // first word.
            int space = line.indexOf(' ');
            if (line.startsWith("include ")) {
                // The path is relative to the including file's folder. Includes nest with no
                // limit, so a file must not include itself, even indirectly.
                result.addAll(readLines(new File(file.getParentFile(), line.substring(space + 1).trim())));
                continue;
            }
            result.add(space < 0 ? new String[] { line, "" }
                                 : new String[] { line.substring(0, space), line.substring(space + 1) });
        }
        return result;
    }

    static int number(String s)
    {
        // Hex goes through long so that 8-digit values keep their bits: 0xFF0000FF gives
        // -16776961, an opaque blue as argb. Decimal must fit an int.
        return s.startsWith("0x") ? (int)Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static byte[] packProperties(List<String[]> lines) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String[] line : lines) {
            // Only the low 8 bits of the index are kept, so 256 is written as 0. Every line is
            // written in order; repeated indexes are not merged here.
            out.writeByte(number(line[0]));
            // writeUTF throws UTFDataFormatException past 65535 encoded bytes, here and wherever
            // this tool writes a string.
            out.writeUTF(line[1]);
        }
        return bytes.toByteArray();
    }

    static byte[] packBundle(List<String[]> lines, boolean strings) throws IOException
    {
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        // Keyed by id, a later line with the same id replaces the earlier one and entries come out
        // ascending. A binary line with nothing after the id fails as an unknown entry kind.
        for (String[] line : lines)
            entries.put(number(line[0]), strings ? utf(line[1]) : entry(line[1].trim().split("\\s+")));
        // Entries run from 0 to the highest id: ids 0 and 3 give 4 entries, with 1 and 2 empty.
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Offsets count from the start of the bundle, past the total, the count and the offset
        // table. Two entries of 3 and 5 bytes give offsets 16 and 19 and a total of 24.
        int offset = 8 + 4 * count;
        // A gap in a string bundle is a zero-length UTF string, so it still reads as a string; in
        // a binary bundle it has no bytes and its offset equals the next one.
        byte[] empty = strings ? utf("") : new byte[0];
        List<byte[]> ordered = new ArrayList<>();
        for (int i = 0; i < count; i++)
            ordered.add(entries.getOrDefault(i, empty));
        int total = offset;
        for (byte[] e : ordered)
            total += e.length;
        out.writeInt(total);
        out.writeInt(count);
        for (byte[] e : ordered) {
            out.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : ordered)
            out.write(e);
        return bytes.toByteArray();
    }

    static byte[] utf(String s) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return bytes.toByteArray();
    }

    static byte[] entry(String[] words) throws IOException
    {
        switch (words[0]) {
            case "image": {
                BufferedImage image = new BufferedImage(number(words[1]), number(words[2]), BufferedImage.TYPE_INT_ARGB);
                if (words.length > 3) {
                    Graphics2D g = image.createGraphics();
                    // The true flag takes the top byte of argb as alpha. Without argb the image
                    // stays fully transparent, as a new TYPE_INT_ARGB image starts at all zeros.
                    g.setColor(new Color(number(words[3]), true));
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                    g.dispose();
                }
                return png(image);
            }
            // The track length 4 covers the delta time 0 and the end-of-track event FF 2F 00.
            case "midi":
                // Header: format 0, one track, 96 ticks a beat; the track holds only its end.
                return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0 };
            case "fontimage":
                return png(new Glyphs(number(words[1]), words[2]).atlas());
            case "fontmetrics":
                return new Glyphs(number(words[1]), words[2]).metrics();
            case "data": {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 1; i < words.length; i++) {
                    // Every item needs a ':'; without one substring throws.
                    String type = words[i].substring(0, words[i].indexOf(':'));
                    String value = words[i].substring(type.length() + 1);
                    // b and s keep only the low 8 and 16 bits of the value.
                    switch (type) {
                        case "b": out.writeByte(number(value)); break;
                        case "s": out.writeShort(number(value)); break;
                        case "i": out.writeInt(number(value)); break;
                        // No literal underscore can be written, as every one becomes a blank.
                        case "u": out.writeUTF(value.replace('_', ' ')); break;
                        default: throw new IOException("unknown type " + words[i]);
                    }
                }
                return bytes.toByteArray();
            }
        }
        throw new IOException("unknown entry kind " + words[0]);
    }

    static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * The printable ASCII glyphs of a JDK font, laid out in rows whose cells start at x <= 255
     * (FontRenderer reads the cell x as an unsigned byte). Glyphs are white with a black outline,
     * so that text reads on any background.
     */
    static class Glyphs
    {
        final Font font;
        final FontMetrics fm;
        final int height;
        final int[] x = new int[LAST_CHAR - FIRST_CHAR + 1];
        final int[] y = new int[x.length];
        final int[] advance = new int[x.length];
        int atlasWidth, atlasHeight;

        Glyphs(int size, String style)
        {
            font = new Font(Font.SANS_SERIF, style.equals("bold") ? Font.BOLD : Font.PLAIN, size);
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            fm = probe.createGraphics().getFontMetrics(font);
            // The +2 here and on each advance leave one pixel on each side for the outline.
            height = fm.getAscent() + fm.getDescent() + 2;
            int cx = 0, cy = 0;
            for (int i = 0; i < x.length; i++) {
                advance[i] = fm.charWidth((char)(FIRST_CHAR + i)) + 2;
                // The wrap test comes before placing, so every cell starts at x <= 255 though it
                // may reach past it; atlasWidth keeps the widest right edge.
                if (cx > 255) {
                    cx = 0;
                    cy += height;
                }
                x[i] = cx;
                y[i] = cy;
                cx += advance[i];
                atlasWidth = Math.max(atlasWidth, cx);
            }
            atlasHeight = cy + height;
        }

        BufferedImage atlas()
        {
            BufferedImage image = new BufferedImage(atlasWidth, atlasHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setFont(font);
            // With antialiasing off, glyph pixels stay solid white or black over transparency.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            for (int i = 0; i < x.length; i++) {
                String s = String.valueOf((char)(FIRST_CHAR + i));
                // The +1 on each axis skips the outline pixel; by is the baseline, hence the
                // ascent.
                int bx = x[i] + 1, by = y[i] + 1 + fm.getAscent();
                g.setColor(Color.BLACK);
                // The black copies one pixel left, right, up and down come first, so the white
                // glyph drawn after covers their middle.
                for (int d = 0; d < 4; d++)
                    g.drawString(s, bx + (d == 0 ? -1 : d == 1 ? 1 : 0), by + (d == 2 ? -1 : d == 3 ? 1 : 0));
                g.setColor(Color.WHITE);
                g.drawString(s, bx, by);
            }
            g.dispose();
            return image;
        }

        byte[] metrics() throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // 95 glyphs (32 to 126): an 8-byte header, then 6 bytes each, 578 bytes in all.
            out.writeShort(x.length);
            out.writeByte(0);
            // The +1 on ascent and descent counts the outline row above and below.
            out.writeByte(fm.getAscent() + 1);
            out.writeByte(fm.getDescent() + 1);
            out.writeByte(x.length);
            out.writeChar(FIRST_CHAR);
            for (int i = 0; i < x.length; i++) {
                // writeByte keeps the low 8 bits, so advance and height must stay below 256, which
                // limits SIZE; y is a short.
                out.writeByte(x[i]);
                out.writeShort(y[i]);
                out.writeByte(advance[i]);
                out.writeByte(height);
                out.writeByte(fm.getAscent() + 1);
            }
            return bytes.toByteArray();
        }
    }
}
