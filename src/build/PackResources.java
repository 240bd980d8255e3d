/*
 * Generates the game's binary resources at build time from two text sources and from code-drawn
 * shapes and notes. main sets the output directory in the static field out first, because write
 * resolves every file name against it, and then writes each resource in turn. The little- and
 * big-endian writers are shared by all formats. The PNG helpers serve both the font strip and the
 * sprite sheets. table builds the indexed container behind levels.dat and the two sheet archives,
 * and archive turns Sheet objects (frames, sequences and palette sets) into table entries.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources at build time, in the formats the game reads: it packs the text and
 * level sources of src/main/data, draws the font from a standard Java font, draws flat-colour
 * placeholder images and sprite sheets (no drawn art) and writes short MIDI tunes.
 * Run as: java src/build/PackResources.java src/main/data target/classes
 */
public class PackResources {
    /**
     * Null until main assigns it, so write must not be called before main has run.
     */
    static File out;

    /**
     * args[0] is the data directory and args[1] the output directory; with fewer than two
     * arguments this throws before anything is written.
     */
    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        write("Text.English.bin", packText(new File(data, "English.txt")));
        write("levels.dat", packLevels(new File(data, "levels.txt")));
        write("font.bin", font());
        write("i", images());
        write("s", archive(spriteSheets()));
        write("ss", archive(stageSheets()));
        // Six tunes are written, one for each row of TUNES, named 0.mid to 5.mid.
        for (int i = 0; i < 6; i++) {
            write(i + ".mid", tune(i));
        }
    }

    /**
     * Replaces any existing file of the same name in out.
     */
    static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(bytes);
        }
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so no masking is needed; for
     * example 0x1234 becomes the bytes 34 12.
     */
    static void le16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    /**
     * Low half first, then the high half; for example 0x01020304 becomes 04 03 02 01.
     */
    static void le32(ByteArrayOutputStream b, int v) {
        le16(b, v);
        le16(b, v >> 16);
    }

    /**
     * Most significant byte first, as PNG chunk lengths and CRCs and MIDI lengths require.
     */
    static void be32(ByteArrayOutputStream b, int v) {
        b.write(v >> 24);
        b.write(v >> 16);
        b.write(v >> 8);
        b.write(v);
    }

    // ---- text: count, the end offset (in chars) of each string, then the UTF-8 text

    static byte[] packText(File source) throws IOException {
        // Ids must lie in 0..307, or the store throws; a repeated id overwrites the earlier line,
        // and an id never given is packed as an empty string.
        String[] strings = new String[308];
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A line without a tab gives indexOf -1, so substring(0, -1) throws.
            int tab = line.indexOf('\t');
            // Turns the two characters backslash and n into a real line break.
            strings[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1).replace("\\n", "\n");
        }
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The ends are cumulative, so string n runs from the end of string n-1 (or 0) to its own
        // end; for example "Hi", a missing id and "Yo" give the ends 2, 2 and 4. They count Java
        // chars, while the text after them is UTF-8, so they match byte positions only for ASCII.
        le32(b, strings.length);
        for (String s : strings) {
            text.append(s == null ? "" : s);
            le32(b, text.length());
        }
        b.write(text.toString().getBytes(StandardCharsets.UTF_8));
        return b.toByteArray();
    }

    // ---- levels: a table (see table) of originX, originY, width, height, 0, tiles, items

    static byte[] packLevels(File source) throws IOException {
        // A block is a line "level n originX originY", then rows of tiles and an optional "items"
        // line, ending at a blank line or at the end of the file.
        List<byte[]> levels = new ArrayList<>();
        List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String[] head = lines.get(i).trim().split("\\s+");
            if (!head[0].equals("level")) {
                continue;
            }
            // Level numbers must run 0, 1, 2 and so on, because each level's table index is its
            // position in the list.
            if (Integer.parseInt(head[1]) != levels.size()) {
                throw new IOException("levels must come in order: " + lines.get(i));
            }
            List<String> rows = new ArrayList<>();
            String items = "";
            // This loop advances the outer index i itself, so after a block the outer loop resumes
            // at the line after its blank line.
            while (++i < lines.size() && !lines.get(i).trim().isEmpty()) {
                String row = lines.get(i).trim();
                if (row.startsWith("items")) {
                    items = row.substring(5);
                } else {
                    rows.add(row);
                }
            }
            // The width comes from the first row: a shorter later row makes charAt throw, and a
            // longer one is cut off. A block with no rows throws here.
            int w = rows.get(0).length(), h = rows.size();
            // A 5-byte header (byte 4 stays 0), then w*h tile bytes, then w*h item bytes that stay
            // 0 unless an item is set.
            byte[] level = new byte[5 + 2 * w * h];
            level[0] = (byte) Integer.parseInt(head[2]);
            level[1] = (byte) Integer.parseInt(head[3]);
            level[2] = (byte) w;
            level[3] = (byte) h;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    char c = rows.get(y).charAt(x);
                    // '.' is tile 0, and base-36 digits give 1-9 and a=10 up to z=35. Any other
                    // character gives -1, stored as the byte 0xFF.
                    level[5 + x + y * w] = (byte) (c == '.' ? 0 : Character.digit(c, 36));
                }
            }
            // Each item is written as x,y=value; for example "3,2=5" splits into 3, 2 and 5 and
            // sets item byte 3 + 2*w to 5.
            for (String item : items.trim().split("\\s+")) {
                if (item.isEmpty()) {
                    continue;
                }
                String[] p = item.split("[,=]");
                level[5 + w * h + Integer.parseInt(p[0]) + Integer.parseInt(p[1]) * w] = (byte) Integer.parseInt(p[2]);
            }
            levels.add(level);
        }
        return table(levels);
    }

    // ---- PNG pieces

    static byte[] chunk(String type, byte[] data) {
        // Per PNG, the length counts only the data, while the CRC covers the type and the data.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        be32(b, data.length);
        byte[] typeAndData = concat(type.getBytes(StandardCharsets.US_ASCII), data);
        b.write(typeAndData, 0, typeAndData.length);
        be32(b, crc(typeAndData));
        return b.toByteArray();
    }

    static int crc(byte[] bytes) {
        CRC32 c = new CRC32();
        c.update(bytes);
        // getValue is an unsigned 32-bit value in a long, and the cast keeps its low 32 bits, so
        // be32 writes the same four bytes.
        return (int) c.getValue();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * The 13-byte IHDR body, whose last three bytes are 0 for compression, filter method and no
     * interlace.
     */
    static byte[] ihdr(int w, int h) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        be32(b, w);
        be32(b, h);
        b.write(8); // bit depth
        b.write(3); // indexed colour
        b.write(0);
        b.write(0);
        b.write(0);
        return b.toByteArray();
    }

    /**
     * Each 0xRRGGBB entry becomes three bytes, so the PLTE holds rgb.length colours.
     */
    static byte[] palette(int[] rgb) {
        byte[] p = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            p[3 * i] = (byte) (rgb[i] >> 16);
            p[3 * i + 1] = (byte) (rgb[i] >> 8);
            p[3 * i + 2] = (byte) rgb[i];
        }
        return p;
    }

    /**
     * Rows of palette indices, each after a filter byte of 0.
     */
    static byte[] raw(byte[] pixels, int w, int h) {
        // Each row is one byte longer than w. The leading byte is never written and stays 0, which
        // is PNG filter type None; for example w=3, h=2 gives 8 bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        return raw;
    }

    /**
     * A default Deflater compresses all rows in a single deflate call, and the n bytes it produced
     * are copied out as the IDAT data. alpha gives the tRNS opacity per palette index.
     */
    static byte[] indexedPng(int w, int h, byte[] pixels, int[] rgb, byte[] alpha) {
        Deflater d = new Deflater();
        d.setInput(raw(pixels, w, h));
        d.finish();
        byte[] buf = new byte[(w + 1) * h + 1024];
        int n = d.deflate(buf);
        byte[] z = new byte[n];
        System.arraycopy(buf, 0, z, 0, n);
        return concat(SIGNATURE, chunk("IHDR", ihdr(w, h)), chunk("PLTE", palette(rgb)), chunk("tRNS", alpha),
            chunk("IDAT", z), chunk("IEND", new byte[0]));
    }

    // ---- font: height, glyph count from char 32, glyph widths, PNG length, PNG strip

    static byte[] font() {
        // The 1x1 probe image is used only to get FontMetrics, whose ascent places each glyph's
        // baseline.
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        int height = 11;
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.getGraphics().getFontMetrics(f);
        // Covers 95 glyphs, characters 32 to 126.
        int count = 127 - 32;
        byte[] widths = new byte[count];
        boolean[][] ink = new boolean[count][];
        for (int c = 0; c < count; c++) {
            // Each glyph is drawn alone, in white on black, without antialiasing, at x=2 of a
            // 20-pixel cell, so that pixels can be read back as on or off.
            BufferedImage g = new BufferedImage(20, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D gg = g.createGraphics();
            gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            gg.setFont(f);
            gg.setColor(Color.WHITE);
            gg.drawString(String.valueOf((char) (c + 32)), 2, fm.getAscent() - 1);
            // Finds the leftmost and rightmost inked columns, testing the low (blue) channel
            // against 127; ink in columns 3 to 7, for example, gives a width of 5.
            int min = 20, max = -1;
            for (int x = 0; x < 20; x++) {
                for (int y = 0; y < height; y++) {
                    if ((g.getRGB(x, y) & 0xFF) > 127) {
                        min = Math.min(min, x);
                        max = Math.max(max, x);
                    }
                }
            }
            // No inked column means a blank glyph, given three empty columns.
            if (max < 0) {
                widths[c] = 3; // the space
                ink[c] = new boolean[3 * height];
                continue;
            }
            int w = max - min + 1;
            widths[c] = (byte) w;
            ink[c] = new boolean[w * height];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < height; y++) {
                    ink[c][x + y * w] = (g.getRGB(min + x, y) & 0xFF) > 127;
                }
            }
        }
        // Each glyph gets its own width plus 2 gap columns in the strip.
        int total = 0;
        for (byte w : widths) {
            total += w + 2;
        }
        byte[] pixels = new byte[total * height];
        int x0 = 0;
        for (int c = 0; c < count; c++) {
            int w = widths[c];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < height; y++) {
                    if (ink[c][x + y * w]) {
                        // The shadow goes one pixel right and one down as index 1, and only where
                        // nothing is set yet. Columns are walked left to right, so body pixels
                        // drawn later overwrite shadows, and the last column's shadow falls into
                        // the gap.
                        if (y + 1 < height && pixels[x0 + x + 1 + (y + 1) * total] == 0) {
                            pixels[x0 + x + 1 + (y + 1) * total] = 1; // shadow, body colour 2 on top
                        }
                        pixels[x0 + x + y * total] = 2;
                    }
                }
            }
            x0 += w + 2;
        }
        // GameCanvas.loadFont recolours palette entries 1 and 2 and sets the three tRNS values
        byte[] png = indexedPng(total, height, pixels, new int[] {0, 0x808080, 0xFFFFFF}, new byte[] {0, -1, -1});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Height and widths are one byte each, and count and the PNG length are 32-bit
        // little-endian.
        b.write(height);
        le32(b, count);
        b.write(widths, 0, count);
        le32(b, png.length);
        b.write(png, 0, png.length);
        return b.toByteArray();
    }

    // ---- images: a byte, then 16-bit absolute offsets (entry n starts at 1 + 2n), then PNGs

    static final int[][] THEMES = {{0xFF00DE, 0x3A0A40}, {0x0030FF, 0x0A1A48}, {0x21C302, 0x0C3A10}, {0xEE2801, 0x481408},
        {0xB68B00, 0x3C3008}};

    /**
     * Encodes through ImageIO; the TYPE_INT_RGB images used here have no alpha.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /**
     * Fills the whole image with border, then all but a 1-pixel edge with fill.
     */
    static BufferedImage box(int w, int h, int fill, int border) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(border));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(fill));
        g.fillRect(1, 1, w - 2, h - 2);
        return image;
    }

    static byte[] images() throws IOException {
        List<byte[]> list = new ArrayList<>();
        for (int t = 0; t < 5; t++) { // 0-4 portraits
            BufferedImage p = box(40, 64, THEMES[t][0], 0xFFFFFF);
            Graphics2D g = p.createGraphics();
            g.setColor(new Color(THEMES[t][1]));
            g.fillRect(12, 6, 16, 18);
            g.fillRect(6, 30, 28, 34);
            list.add(png(p));
        }
        for (int t = 0; t < 5; t++) { // 5-9 field frames
            BufferedImage p = box(110, 115, THEMES[t][1], THEMES[t][0]);
            Graphics2D g = p.createGraphics();
            g.setColor(new Color(THEMES[t][1]).brighter());
            // Lighter horizontal lines every 10 pixels, inside the 1-pixel border.
            for (int y = 10; y < 115; y += 10) {
                g.drawLine(1, y, 108, y);
            }
            list.add(png(p));
        }
        list.add(png(box(96, 24, 0x2060C0, 0xFFFFFF))); // 10 loading logo
        list.add(png(box(126, 38, 0x3050A0, 0x80C0FF))); // 11 header band
        list.add(png(box(7, 7, 0xFF3030, 0xFFFFFF))); // 12 lives icon
        BufferedImage map = box(128, 70, 0x1C5AA0, 0x1C5AA0); // 13 world map
        Graphics2D g = map.createGraphics();
        g.setColor(new Color(0x3A9A3A));
        // An inset green rounded shape on the blue field.
        g.fillRoundRect(4, 4, 120, 62, 30, 30);
        list.add(png(map));
        BufferedImage menu = box(128, 128, 0x102040, 0x102040); // 14 menu background
        g = menu.createGraphics();
        g.setColor(new Color(0x2A4A8A));
        g.fillRect(0, 0, 128, 60);
        g.setColor(new Color(0x203870));
        g.fillRect(40, 66, 84, 56);
        list.add(png(menu));
        list.add(png(box(9, 9, 0xFFD020, 0x805000))); // 15 hit icon
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(list.size());
        // 16 images need 17 offsets after the count byte, so the first PNG starts at 1 + 2*17 =
        // 35. The extra final offset marks the end of the data, so image n is offset[n+1] -
        // offset[n] bytes long. le16 keeps 16 bits, so the file must stay under 65536 bytes for
        // the offsets to hold.
        int offset = 1 + 2 * (list.size() + 1);
        for (byte[] p : list) {
            le16(b, offset);
            offset += p.length;
        }
        le16(b, offset);
        for (byte[] p : list) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    // ---- sprite sheets

    /**
     * The 16 colours of every sheet's first palette.
     */
    static final int[] COLOURS = {0x000000, 0xFFFFFF, 0x101010, 0xE02020, 0xF08020, 0xF0E020, 0x20C040, 0x20E0E0, 0x2050F0,
        0xD030D0, 0x909090, 0x505050, 0x906030, 0xF090B0, 0x90C0FF, 0x602090};
    /**
     * Indices into COLOURS and into every palette set; CLEAR, index 0, is the one the sheets'
     * 1-entry tRNS makes transparent.
     */
    static final int CLEAR = 0, WHITE = 1, BLACK = 2, RED = 3, ORANGE = 4, YELLOW = 5, GREEN = 6, CYAN = 7, BLUE = 8,
        MAGENTA = 9, GREY = 10, DARK = 11, BROWN = 12, PINK = 13, LIGHT = 14, PURPLE = 15;

    /**
     * A frame of palette indices stored row by row, with anchor (ax, ay). description writes each
     * of these values as one byte, so a negative anchor such as -2 becomes 254.
     */
    static class Frame {
        int w, h, ax, ay;
        byte[] pixels;

        Frame(int w, int h, int ax, int ay) {
            this.w = w;
            this.h = h;
            this.ax = ax;
            this.ay = ay;
            pixels = new byte[w * h];
        }

        /**
         * Clips only at the right and bottom edges; a negative x or y would index outside pixels.
         */
        Frame fill(int x, int y, int fw, int fh, int c) {
            for (int j = y; j < y + fh && j < h; j++) {
                for (int i = x; i < x + fw && i < w; i++) {
                    pixels[i + j * w] = (byte) c;
                }
            }
            return this;
        }
    }

    /**
     * A Frame version of the image box: border everywhere, then fill inside a 1-pixel edge.
     */
    static Frame box(int w, int h, int ax, int ay, int fill, int border) {
        return new Frame(w, h, ax, ay).fill(0, 0, w, h, border).fill(1, 1, w - 2, h - 2, fill);
    }

    static class Sheet {
        List<Frame> frames = new ArrayList<>();
        List<int[]> sequences = new ArrayList<>(); // frame, duration pairs; duration 0 holds
        List<int[]> palettes = new ArrayList<>();

        /**
         * Palette set 0 is COLOURS itself, and each set call adds one more set after it.
         */
        Sheet() {
            palettes.add(COLOURS);
        }

        Sheet add(Frame f) {
            frames.add(f);
            return this;
        }

        /**
         * Keeps the varargs array itself as (frame, duration) pairs.
         */
        Sheet sequence(int... frameAndDuration) {
            sequences.add(frameAndDuration);
            return this;
        }

        /**
         * One held sequence per frame.
         */
        Sheet stills() {
            // Sequence i shows frame i with duration 0, so the frame is held.
            for (int i = 0; i < frames.size(); i++) {
                sequence(i, 0);
            }
            return this;
        }

        /**
         * A palette set that swaps colour from for colour to.
         */
        Sheet set(int... fromTo) {
            // Starts from COLOURS on every call, so swaps do not carry over between sets; set(RED,
            // YELLOW), for example, makes entry 3 show yellow.
            int[] p = COLOURS.clone();
            for (int i = 0; i < fromTo.length; i += 2) {
                p[fromTo[i]] = COLOURS[fromTo[i + 1]];
            }
            palettes.add(p);
            return this;
        }

        byte[] description() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Frame count is 16-bit, then 4 bytes for each frame.
            le16(b, frames.size());
            for (Frame f : frames) {
                b.write(f.w);
                b.write(f.h);
                b.write(f.ax);
                b.write(f.ay);
            }
            // Sequence and cell counts are single bytes, so each must stay below 256.
            b.write(sequences.size());
            int cells = 0;
            for (int[] s : sequences) {
                cells += s.length / 2;
            }
            b.write(cells);
            for (int[] s : sequences) {
                b.write(s.length / 2);
                for (int i = 0; i < s.length; i += 2) {
                    b.write(s[i]);
                    b.write(0);
                    // Each cell is 5 bytes, with the duration scaled by 6; a duration of 1 is
                    // stored as 6, and 0 stays 0, which means held.
                    b.write(s[i + 1] * 6); // Sprite.load keeps it divided by 6, rounded up
                    b.write(0);
                    b.write(0);
                }
            }
            return b.toByteArray();
        }

        /**
         * A PNG header with the first frame's size and palette and a 1-entry tRNS, the extra
         * palettes with their CRCs, then per frame the IHDR CRC, Adler-32 and IDAT CRC and the
         * pixels as 4-bit values, two to a byte, each row after a filter value of 0.
         */
        byte[] imageBlock() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Only the first frame's size goes into this shared header; each frame's own IHDR
            // appears below only as a CRC.
            byte[] header = concat(SIGNATURE, chunk("IHDR", ihdr(frames.get(0).w, frames.get(0).h)),
                chunk("PLTE", palette(palettes.get(0))), chunk("tRNS", new byte[] {0}));
            b.write(header, 0, header.length);
            // The number of extra palette sets, followed by each set's 48 colour bytes and the CRC
            // its PLTE chunk would carry.
            b.write(palettes.size() - 1);
            for (int i = 1; i < palettes.size(); i++) {
                byte[] p = palette(palettes.get(i));
                b.write(p, 0, p.length);
                be32(b, crc(concat("PLTE".getBytes(StandardCharsets.US_ASCII), p)));
            }
            for (Frame f : frames) {
                byte[] raw = raw(f.pixels, f.w, f.h);
                Adler32 adler = new Adler32();
                adler.update(raw);
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                // A zlib stream holding one final stored block: LEN and its complement NLEN, then
                // the raw rows, then the Adler-32. A stored block caps LEN at 65535; a 16x12
                // frame, for example, gives 17*12 = 204.
                z.write(120);
                z.write(156);
                z.write(1);
                le16(z, raw.length);
                le16(z, ~raw.length);
                z.write(raw, 0, raw.length);
                be32(z, (int) adler.getValue());
                // Stores the CRCs and the Adler-32 that this frame's own IHDR and IDAT chunks
                // would carry.
                be32(b, crc(concat("IHDR".getBytes(StandardCharsets.US_ASCII), ihdr(f.w, f.h))));
                be32(b, (int) adler.getValue());
                be32(b, crc(concat("IDAT".getBytes(StandardCharsets.US_ASCII), z.toByteArray())));
                // Packs two raw bytes into one, high nibble first, including the 0 filter bytes;
                // values must stay in 0..15. For example 0, 3, 5 gives 0x03 and then 0x50, with an
                // odd end padded by 0.
                for (int i = 0; i < raw.length; i += 2) {
                    b.write(raw[i] << 4 | (i + 1 < raw.length ? raw[i + 1] : 0));
                }
            }
            return b.toByteArray();
        }
    }

    /**
     * The description and image block of each sheet, and an empty end entry, as a table.
     */
    static byte[] archive(List<Sheet> sheets) {
        // Sheet n takes entries 2n (description) and 2n+1 (image block), and the list ends with
        // one empty entry.
        List<byte[]> entries = new ArrayList<>();
        for (Sheet s : sheets) {
            entries.add(s.description());
            entries.add(s.imageBlock());
        }
        entries.add(new byte[0]);
        return table(entries);
    }

    /**
     * A 16-bit count of entries, their 32-bit offsets from the end of this header, then the
     * entries (little-endian, as levels.dat, /s and /ss are read).
     */
    static byte[] table(List<byte[]> entries) {
        // Offsets count from the end of the 2 + 4n byte header, so the first is 0; entries of 10
        // and 4 bytes, for example, give offsets 0 and 10. Nothing records the final length, so a
        // reader can size an entry only from the next offset, hence the empty end entry.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, entries.size());
        int offset = 0;
        for (byte[] e : entries) {
            le32(b, offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            b.write(e, 0, e.length);
        }
        return b.toByteArray();
    }

    /**
     * Sprite's applyPose maps fill frame i of a sheet from the next frame of the sheet k places on
     * (k = map[i], 0 keeps the frame): gives each source sheet the frames it must lend.
     */
    static Sheet lent(Sheet target, int[] map, int k) {
        // Copies, in order, the frames whose map value is k, each held in its own sequence. POSE2
        // with k=1, for example, picks frames 2, 3 and 4.
        Sheet s = new Sheet();
        for (int i = 0; i < map.length; i++) {
            if (map[i] == k) {
                s.add(target.frames.get(i));
            }
        }
        return s.stills();
    }

    /**
     * Each POSE array is as long as its target sheet's frame count (20, 10, 10, 10, 16, 27, 14),
     * because lent looks up every index of the map in target.frames.
     */
    static final int[] POSE0 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static final int[] POSE2 = {0, 3, 1, 1, 1, 2, 3, 0, 2, 3};
    static final int[] POSE7 = {0, 1, 0, 1, 1, 1, 2, 2, 2, 0};
    static final int[] POSE10 = {0, 1, 2, 1, 0, 1, 2, 3, 3, 2};
    static final int[] POSE15 = {1, 0, 0, 0, 1, 1, 1, 2, 2, 0, 0, 0, 0, 0, 0, 2};
    static final int[] POSE18 = {1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 3, 1, 0, 0, 0, 0, 2, 2, 2, 3, 0, 3, 2};
    static final int[] POSE23 = {0, 1, 0, 2, 1, 0, 0, 1, 1, 0, 0, 2, 2, 2};

    /**
     * Ten stage pictures of a world: two colour bands in a frame, each picture its own pair.
     */
    static Sheet pictures(int world) {
        // Pairs of colours chosen by index; world 0, picture 0 gets c[0], red, on top and
        // c[(0+0+4)%13], cyan, as the lower band in rows 6 to 10.
        Sheet s = new Sheet();
        int[] c = {RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, MAGENTA, PINK, BROWN, LIGHT, PURPLE, WHITE, GREY};
        for (int i = 0; i < 10; i++) {
            Frame f = box(16, 12, 0, 0, c[(i + world * 3) % c.length], WHITE);
            f.fill(1, 6, 14, 5, c[(i * 7 + world * 5 + 4) % c.length]);
            s.add(f);
        }
        return s.stills();
    }

    static Sheet small(int colour) {
        // One 4x4 frame anchored at its centre, held.
        return new Sheet().add(box(4, 4, 2, 2, colour, WHITE)).stills();
    }

    static List<Sheet> spriteSheets() {
        // Every slot starts as the same single grey sheet. Slots 26, 27, 36 and 38 are never
        // replaced, so the archive writes that sheet's data once for each of them.
        Sheet[] s = new Sheet[39];
        Sheet unused = small(GREY);
        for (int i = 0; i < 39; i++) {
            s[i] = unused;
        }
        // 0-1: a spare sheet of 20 small frames, 10 of them lent by sheet 1
        Sheet spare = new Sheet();
        for (int i = 0; i < 20; i++) {
            // 3 + i % 13 cycles the colours through indices 3 to 15.
            spare.add(box(4, 4, 2, 2, 3 + i % 13, WHITE));
        }
        s[0] = spare.stills();
        s[1] = lent(spare, POSE0, 1);
        // stage pictures: world 1 in 2 (lent by 3-5), 2 in 6, 3 in 7 (8-9), 4 in 10 (11-13), 5 in 14
        s[2] = pictures(0);
        for (int k = 1; k <= 3; k++) {
            s[2 + k] = lent(s[2], POSE2, k);
        }
        s[6] = pictures(1);
        s[7] = pictures(2);
        for (int k = 1; k <= 2; k++) {
            s[7 + k] = lent(s[7], POSE7, k);
        }
        s[10] = pictures(3);
        for (int k = 1; k <= 3; k++) {
            s[10 + k] = lent(s[10], POSE10, k);
        }
        s[14] = pictures(4);
        // 15 (16, 17): the paddles, see GameTables.draw
        Sheet paddle = new Sheet();
        int[] widths = {19, 24, 31, 35, 39};
        for (int w : widths) {
            // Frames 0-4, then red 5-9 and blue-marked 10-14 in the same widths, then an 8-pixel
            // frame 15.
            paddle.add(box(w, 4, 0, 0, LIGHT, WHITE).fill(2, 1, w - 4, 2, CYAN));
        }
        for (int w : widths) {
            paddle.add(box(w, 4, 0, 0, RED, ORANGE));
        }
        for (int w : widths) {
            paddle.add(box(w, 4, 0, 0, LIGHT, WHITE).fill(1, 1, 3, 2, BLUE));
        }
        paddle.add(box(8, 4, 0, 0, LIGHT, WHITE));
        s[15] = paddle.stills();
        // POSE15 sends frames 0, 4, 5 and 6 to sheet 16, and frames 7, 8 and 15 to sheet 17.
        s[16] = lent(paddle, POSE15, 1);
        s[17] = lent(paddle, POSE15, 2);
        // 18 (19-21): tiles; sequence id - 1 draws tile id, 6 is the spark of a hard hit and 22 the
        // mark of a bonus tile
        Sheet tiles = new Sheet();
        int[][] look = { // fill, border for tiles 1..22
            {LIGHT, WHITE}, {YELLOW, ORANGE}, {BLACK, RED}, {GREY, DARK}, {MAGENTA, WHITE}, {ORANGE, RED},
            {WHITE, WHITE}, {PINK, WHITE}, {PURPLE, MAGENTA}, {CYAN, BLUE}, {GREEN, DARK}, {BLUE, WHITE},
            {BLUE, WHITE}, {BLUE, WHITE}, {BLUE, WHITE}, {WHITE, GREY}, {PINK, RED}, {YELLOW, BROWN},
            {BROWN, YELLOW}, {RED, BLACK}, {GREEN, BLACK}, {YELLOW, BLACK}};
        for (int id = 1; id <= 22; id++) {
            // Tile frame id - 1 is 10x5 with anchor (0, 1); several ids get extra marks drawn over
            // the box below.
            Frame f = box(10, 5, 0, 1, look[id - 1][0], look[id - 1][1]);
            if (id == 3) {
                f.fill(4, 1, 2, 3, RED);
            } else if (id == 9) {
                f.fill(4, 1, 2, 3, WHITE);
            } else if (id == 10) {
                f.fill(3, 1, 1, 3, WHITE).fill(6, 1, 1, 3, WHITE);
            } else if (id == 12) {
                f.fill(0, 0, 2, 5, YELLOW);
            } else if (id == 13) {
                f.fill(8, 0, 2, 5, YELLOW);
            } else if (id == 14) {
                f.fill(0, 0, 10, 2, YELLOW);
            } else if (id == 15) {
                f.fill(0, 3, 10, 2, YELLOW);
            } else if (id >= 20) {
                f.fill(4, 1, 2, 3, WHITE);
            }
            tiles.add(f);
        }
        // Frames 22 to 24 are the spark's three steps, and 25 and 26 the two looks of the bonus
        // mark.
        tiles.add(box(10, 5, 0, 1, WHITE, YELLOW)).add(box(10, 5, 0, 1, YELLOW, WHITE)).add(box(10, 5, 0, 1, ORANGE, WHITE));
        tiles.add(box(10, 5, 0, 1, WHITE, YELLOW)).add(box(10, 5, 0, 1, ORANGE, YELLOW));
        // Sequences 0 to 22 match the 23 cells of the 27-frame sheet, with sequence 6 and sequence
        // 22 animated instead of a still.
        for (int i = 0; i < 22; i++) {
            if (i == 6) {
                tiles.sequence(22, 1, 23, 1, 24, 1);
            } else {
                tiles.sequence(i, 0);
            }
        }
        // Alternates frames 25 and 26 for two ticks each, four cells in all.
        tiles.sequence(25, 2, 26, 2, 25, 2, 26, 2);
        s[18] = tiles;
        for (int k = 1; k <= 3; k++) {
            s[18 + k] = lent(tiles, POSE18, k);
        }
        // 22: explosion; 37: a broken brick's puff
        s[22] = new Sheet().add(box(8, 8, 0, 2, YELLOW, ORANGE)).add(box(12, 10, 1, 3, ORANGE, RED))
            .add(box(12, 10, 1, 3, RED, DARK)).add(box(6, 6, -2, 1, DARK, GREY)).sequence(0, 1, 1, 1, 2, 2, 3, 1);
        s[37] = new Sheet().add(box(6, 4, 3, 2, WHITE, LIGHT)).add(box(8, 4, 4, 2, LIGHT, GREY)).add(box(4, 2, 2, 1, GREY, GREY))
            .sequence(0, 1, 1, 1, 2, 1);
        // 23 (24, 25): the 14 pickups, one sequence whose cell n is pickup n
        Sheet pickups = new Sheet();
        int[][] pick = {{RED, WHITE}, {ORANGE, RED}, {LIGHT, BLUE}, {GREEN, WHITE}, {GREY, BLACK}, {WHITE, CYAN},
            {BLUE, WHITE}, {YELLOW, WHITE}, {MAGENTA, WHITE}, {BLACK, YELLOW}, {CYAN, WHITE}, {YELLOW, BROWN},
            {PURPLE, WHITE}, {PINK, RED}};
        // 14 (frame, duration) pairs whose durations stay 0, so every cell is held and cell n
        // shows frame n.
        int[] cells = new int[28];
        for (int i = 0; i < 14; i++) {
            pickups.add(box(8, 6, 4, 3, pick[i][0], pick[i][1]).fill(3, 2, 2, 2, pick[i][1]));
            cells[2 * i] = i;
        }
        s[23] = pickups.sequence(cells);
        s[24] = lent(pickups, POSE23, 1);
        s[25] = lent(pickups, POSE23, 2);
        // 28-35: the world map icons; set 1 is the blink of the focus, 2 locked, 3 the locked focus
        int[] icon = {MAGENTA, YELLOW, BLUE, PINK, GREEN, RED, BROWN, WHITE};
        for (int i = 0; i < 8; i++) {
            // Set 1 swaps the icon colour and white; for magenta, the magenta entry shows white
            // and the white entry magenta. Sets 2 and 3 change white to grey and the icon colour
            // to dark or red.
            s[28 + i] = new Sheet().add(box(12, 12, 0, 0, icon[i], BLACK).fill(4, 4, 4, 4, WHITE)).stills()
                .set(icon[i], WHITE, WHITE, icon[i]).set(icon[i], DARK, WHITE, GREY).set(icon[i], RED, WHITE, GREY);
        }
        // A fixed-size list view of the array, in slot order.
        return java.util.Arrays.asList(s);
    }

    /**
     * The sheets of the world-end stages, read by Sprite.loadSprite.
     */
    static List<Sheet> stageSheets() {
        // Seven sheets, indexed 0 to 6 in the order they are added.
        List<Sheet> s = new ArrayList<>();
        // 0: the walker of mode 0: walking, building, hit
        Sheet walker = new Sheet();
        walker.add(box(16, 24, 8, 24, GREEN, WHITE).fill(4, 18, 3, 6, DARK)).add(box(16, 24, 8, 24, GREEN, WHITE).fill(9, 18, 3, 6, DARK))
            .add(box(16, 24, 8, 24, GREEN, YELLOW)).add(box(16, 24, 8, 24, RED, WHITE)).add(box(16, 24, 8, 24, WHITE, RED));
        // Sequence 0 alternates frames 0 and 1 every 3 ticks, sequence 1 holds frame 2, and
        // sequence 2 alternates frames 3 and 4 every 2 ticks.
        s.add(walker.sequence(0, 3, 1, 3).sequence(2, 0).sequence(3, 2, 4, 2));
        // 1: the target of mode 1, in four sets; 2: its beam emitter; 3: its shadow
        s.add(new Sheet().add(box(28, 28, 14, 14, RED, WHITE).fill(9, 9, 10, 10, WHITE).fill(12, 12, 4, 4, RED)).stills()
            .set(RED, YELLOW).set(RED, GREEN).set(RED, GREY));
        s.add(new Sheet().add(box(12, 8, 6, 4, GREY, WHITE)).add(box(12, 8, 6, 4, YELLOW, WHITE)).stills());
        s.add(new Sheet().add(box(24, 4, 12, 2, DARK, DARK)).stills());
        // 4: the reels of mode 3, in four sets; 5: their three symbols; 6: the lever
        s.add(new Sheet().add(box(30, 36, 15, 18, PURPLE, YELLOW).fill(4, 16, 22, 12, BLACK)).stills()
            .set(PURPLE, BLUE).set(PURPLE, GREEN).set(PURPLE, GREY));
        s.add(new Sheet().add(box(5, 7, 2, 3, RED, WHITE)).add(box(5, 7, 2, 3, YELLOW, WHITE)).add(box(5, 7, 2, 3, GREEN, WHITE)).stills());
        Sheet lever = new Sheet();
        for (int i = 0; i < 4; i++) {
            // In frame i the 3-row red knob starts at row 3i above a grey shaft reaching the
            // bottom; frame 0 has the knob at the top and frame 3 at rows 9 to 11.
            lever.add(new Frame(4, 12, 2, 6).fill(1, 3 * i, 2, 12 - 3 * i, GREY).fill(0, 3 * i, 4, 3, RED));
        }
        s.add(lever.stills());
        return s;
    }

    // ---- sounds: format 0 MIDI files of a few notes

    static final int[][] TUNES = {
        {60, 64, 67, 72}, // 0 stage start
        {72, 76, 79, 84, 79, 84}, // 1 won
        {76}, // 2 cursor
        {60, 62, 64, 65, 67, 65, 64, 62}, // 3 title music, looped
        {67, 64, 60, 55}, // 4 ball lost
        {72, 79}, // 5 confirm
    };

    static byte[] tune(int n) {
        // Each note is a note-on at velocity 100 with delta 0, then a note-off after 24 ticks (48
        // for tune 3). Both deltas are under 128, so each fits one variable-length byte.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = TUNES[n];
        for (int note : notes) {
            track.write(0);
            track.write(0x90);
            track.write(note);
            track.write(100);
            track.write(n == 3 ? 48 : 24);
            track.write(0x80);
            track.write(note);
            track.write(0);
        }
        // The end-of-track meta event, required to close the track.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("MThd".getBytes(StandardCharsets.US_ASCII), 0, 4);
        be32(b, 6);
        // Format 0, one track, and 96 ticks per quarter note, as 16-bit big-endian values; at that
        // rate 24 ticks is a sixteenth note.
        b.write(new byte[] {0, 0, 0, 1, 0, 96}, 0, 6);
        b.write("MTrk".getBytes(StandardCharsets.US_ASCII), 0, 4);
        // The track length counts only the event bytes after this field.
        be32(b, track.size());
        b.write(track.toByteArray(), 0, track.size());
        return b.toByteArray();
    }
}
