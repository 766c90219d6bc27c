import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's data from the plain sources in src/data:
 * init.dat (archive 0: the slot index and every entry, stored unpacked), mixes.bin (the default
 * mix list), costs.bin (the track cost table) and settings (the default settings).
 *
 * Usage: java -Djava.awt.headless=true src/build/Packer.java src/data target/classes
 *
 * Sources: text/*.txt ("id TAB text", escapes \n \xNN \\) and images/*.txt ("id width height
 * [frames] [pal8]"); in both, "# ..." is a comment, "@group id size" sets a slot's group size
 * (default 1) and "@runtime id ..." marks text that the game formats at run time (slot bit 0x80).
 * Everything else (fonts, placeholder images, music, palettes, textures) is generated here.
 */
public class Packer {
    static final int SLOTS = 1197;
    static final byte[][] entry = new byte[SLOTS][];
    static final int[] group = new int[SLOTS];
    static final boolean[] runtime = new boolean[SLOTS];
    static final int[][] costs = new int[4][40];

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        for (int part = 0; part < 4; part++)
            for (int track = 0; track < 40; track++)
                costs[part][track] = 1 + (track + part) % 3;   // 1 = owned once its bucket opens, 2..3 = shop
        readList(src.resolve("text"), Packer::text);
        readList(src.resolve("images"), Packer::image);
        for (int id = 0; id < 130; id++)
            if (entry[id] == null)
                entry[id] = placeholder(id, 16, 16, 1, false);
        fonts();
        sounds();
        palettesAndScenes();
        Files.createDirectories(out);
        Files.write(out.resolve("init.dat"), archive());
        Files.write(out.resolve("mixes.bin"), mixes());
        byte[] table = new byte[160];
        for (int track = 0; track < 40; track++)
            for (int part = 0; part < 4; part++)
                table[track * 4 + part] = (byte) costs[part][track];
        Files.write(out.resolve("costs.bin"), table);
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(src.resolve("settings.txt")))
            if (!line.startsWith("#"))
                le(settings, Integer.parseInt(line.split("\\s")[0]), 4);
        Files.write(out.resolve("settings"), settings.toByteArray());
    }

    // ---- sources ----

    interface Line { void take(int id, String rest); }

    static void readList(Path dir, Line handler) throws IOException {
        if (!Files.isDirectory(dir))
            return;
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().toList();
        }
        for (Path file : files) {
            int n = 0;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                n++;
                try {
                    if (line.isBlank() || line.startsWith("#"))
                        continue;
                    String[] w = line.trim().split("\\s+");
                    if (w[0].equals("@group")) {
                        int id = Integer.parseInt(w[1]);
                        check(group[id] == 0, "group of " + id + " set twice");
                        group[id] = Integer.parseInt(w[2]);
                        check(group[id] >= 1 && group[id] <= 255, "bad group size");
                    } else if (w[0].equals("@runtime")) {
                        for (int i = 1; i < w.length; i++)
                            runtime[Integer.parseInt(w[i])] = true;
                    } else {
                        int cut = line.indexOf('\t') < 0 ? line.indexOf(' ') : line.indexOf('\t');
                        int id = Integer.parseInt(line.substring(0, cut).trim());
                        check(entry[id] == null, "id " + id + " defined twice");
                        handler.take(id, line.substring(cut + 1));
                    }
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage(), e);
                }
            }
        }
    }

    static void check(boolean ok, String message) {
        if (!ok)
            throw new IllegalArgumentException(message);
    }

    /** A text block: UTF-8 with escapes, NUL-terminated. 140/141 are written per column below. */
    static void text(int id, String s) {
        check(id >= 142 && id <= 903, "text id out of 142..903");
        entry[id] = cString(s);
    }

    static byte[] cString(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'n') {
                    b.write(10);
                } else if (c == 'x') {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    check(c == '\\', "bad escape \\" + c);
                    b.write(c);
                }
            } else {
                int end = i + Character.charCount(s.codePointAt(i));
                b.writeBytes(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
                i = end - 1;
            }
        }
        b.write(0);
        return b.toByteArray();
    }

    static void image(int id, String rest) {
        check(id >= 0 && id <= 129, "image id out of 0..129");
        String[] w = rest.trim().split("\\s+");
        int frames = w.length > 2 && !w[2].equals("pal8") ? Integer.parseInt(w[2]) : 1;
        boolean pal8 = w[w.length - 1].equals("pal8");
        entry[id] = placeholder(id, Integer.parseInt(w[0]), Integer.parseInt(w[1]), frames, pal8);
    }

    // ---- images ----

    /**
     * A plain fill in the id's own colour with a 1-pixel outline around each frame of the strip:
     * an 8-bit PNG with PLTE right after IHDR (index 0 fill, index 1 outline). pal8 images get all
     * 256 entries, as loadPalette/scalePalette rewrite them in place.
     */
    static byte[] placeholder(int id, int width, int height, int frames, boolean pal8) {
        byte[] pixels = new byte[width * height];
        int cell = width / frames;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (y == 0 || y == height - 1 || x % cell == 0 || x % cell == cell - 1)
                    pixels[y * width + x] = 1;
        int fill = Color.HSBtoRGB(id * 0.618034f % 1, 0.6f, 0.6f);
        byte[] plte = new byte[pal8 ? 768 : 6];
        for (int i = 0; i < plte.length / 3; i++)
            rgb(plte, i * 3, i == 0 ? fill : i == 1 ? 0xE0E0E0 : 0x404040);
        return png(width, height, 3, plte, pixels);
    }

    static void rgb(byte[] b, int at, int rgb) {
        b[at] = (byte) (rgb >> 16);
        b[at + 1] = (byte) (rgb >> 8);
        b[at + 2] = (byte) rgb;
    }

    /** A PNG of bit depth 8: colour type 3 (palette, 1 byte per pixel) or 6 (RGBA, 4 bytes). */
    static byte[] png(int width, int height, int colorType, byte[] plte, byte[] pixels) {
        int bpp = colorType == 6 ? 4 : 1, row = width * bpp;
        byte[] raw = new byte[(row + 1) * height];
        for (int y = 0; y < height; y++)
            System.arraycopy(pixels, y * row, raw, y * (row + 1) + 1, row);
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished())
            z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        byte[] ihdr = new byte[13];
        be(ihdr, 0, width, 4);
        be(ihdr, 4, height, 4);
        ihdr[8] = 8;
        ihdr[9] = (byte) colorType;
        chunk(b, "IHDR", ihdr);
        if (plte != null)
            chunk(b, "PLTE", plte);
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] body) {
        byte[] head = new byte[8];
        be(head, 0, body.length, 4);
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(body);
        byte[] tail = new byte[4];
        be(tail, 0, (int) crc.getValue(), 4);
        b.writeBytes(head);
        b.writeBytes(body);
        b.writeBytes(tail);
    }

    static void be(byte[] b, int at, int value, int size) {
        for (int i = 0; i < size; i++)
            b[at + i] = (byte) (value >> 8 * (size - 1 - i));
    }

    static void le(ByteArrayOutputStream b, int value, int size) {
        for (int i = 0; i < size; i++)
            b.write(value >> 8 * i);
    }

    // ---- bitmap fonts 130..135 and sprite sheets 136..139 (MenuItem block format) ----

    /**
     * Glyphs are drawn as they are (the game does not tint them), so each font has its colour:
     * 130 small white, 131 small yellow (labels), 132 normal white, 133 green (headings, affordable
     * prices), 134 red (prices out of reach), 135 large white.
     */
    static void fonts() {
        int[][] spec = {{10, Font.PLAIN, 0xFFFFFF}, {10, Font.BOLD, 0xFFFF00}, {11, Font.PLAIN, 0xFFFFFF},
                {12, Font.BOLD, 0x00FF00}, {12, Font.BOLD, 0xFF4040}, {16, Font.BOLD, 0xFFFFFF}};
        for (int i = 0; i < 6; i++)
            entry[130 + i] = font(spec[i][0], spec[i][1], spec[i][2]);
        for (int id = 136; id < 140; id++) {
            // 4 frames of 16x16, anchored at their centre; AnimationPool plays them as a cycle
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(new byte[] {4, 0, 0, 0, 0});
            for (int f = 0; f < 4; f++) {
                le(b, f * 16, 2);
                le(b, 0, 2);
                b.writeBytes(new byte[] {16, 16, 8, 8, 0, 0});
            }
            b.writeBytes(placeholder(id, 64, 16, 4, false));
            entry[id] = b.toByteArray();
        }
    }

    /** Chars 32..126 as cells one line high (trimY = baseline, so a glyph's top is the line's top). */
    static byte[] font(int size, int style, int color) {
        Font font = new Font(Font.SANS_SERIF, style, size);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        int ascent = fm.getAscent(), span = ascent + fm.getDescent();
        int[] x = new int[95], y = new int[95];
        int cx = 0, cy = 0;
        for (int c = 0; c < 95; c++) {
            int w = fm.charWidth(32 + c);
            if (cx + w > 256) {
                cx = 0;
                cy += span;
            }
            x[c] = cx;
            y[c] = cy;
            cx += w;
        }
        BufferedImage img = new BufferedImage(256, cy + span, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(new Color(color));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {95, (byte) span, (byte) ascent, 0, 0});
        for (int c = 0; c < 95; c++) {
            g.drawString(String.valueOf((char) (32 + c)), x[c], y[c] + ascent);
            le(b, x[c], 2);
            le(b, y[c], 2);
            b.writeBytes(new byte[] {(byte) fm.charWidth(32 + c), (byte) span, 0, (byte) ascent, 0, (byte) ascent});
        }
        byte[] pixels = new byte[img.getWidth() * img.getHeight() * 4];
        int[] argb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        for (int i = 0; i < argb.length; i++) {
            rgb(pixels, i * 4, argb[i]);
            pixels[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        b.writeBytes(png(img.getWidth(), img.getHeight(), 6, null, pixels));
        return b.toByteArray();
    }

    // ---- sounds 965..976 and MIDI parts 977..1136 ----

    /**
     * Standard MIDI files with the 3 tracks writeSong reads: 1 conductor (time signature), 2 a
     * Text event with the patterns of blocks 902/903 ("skip:" count and excluded notes, "gap:"
     * minimum gap in ms), 3 the notes. The tempo event sits in track 3, because writeSong copies
     * track 1 as it is but rewrites track 3's tempo events to the mix's tempo.
     */
    static void sounds() {
        int[][] sfx = {{76}, {72, 79}, {84}, {67, 60}, {60, 64, 67}, {62, 66, 69}, {64, 67, 71},
                {65, 69, 72}, {67, 71, 74}, {69, 72, 76}, {67, 63, 60, 55}, {60, 64, 67, 72}};
        for (int i = 0; i < 12; i++) {
            List<int[]> notes = new ArrayList<>();
            for (int n = 0; n < sfx[i].length; n++)
                notes.add(new int[] {n * 25, sfx[i][n], 22});
            entry[965 + i] = smf(120, "skip:0 gap:50", 0, 80, notes);
        }
        int[] programs = {33, 4, 81, 0};
        for (int part = 0; part < 4; part++)
            for (int track = 0; track < 40; track++)
                entry[977 + part * 40 + track] = smf(115, part == 3 ? "skip:1,42 gap:100" : "skip:0 gap:100",
                        part == 3 ? 9 : part, programs[part], pattern(part, track));
    }

    /** 8 bars of 4/4 at 100 ticks a quarter, a short riff repeated over a 4-chord loop. */
    static List<int[]> pattern(int part, int track) {
        Random r = new Random(part * 40 + track);
        int[] scale = {0, 3, 5, 7, 10, 12, 15};
        int[] chords = {0, 5, 3, 7};
        int key = 40 + track * 7 % 12, rhythm = r.nextInt(256) | 1;
        int[] riff = new int[8];
        for (int i = 0; i < 8; i++)
            riff[i] = scale[r.nextInt(scale.length)];
        List<int[]> notes = new ArrayList<>();
        for (int bar = 0; bar < 8; bar++) {
            int t = bar * 400, root = key + chords[bar % 4];
            for (int step = 0; step < 8; step++) {
                int at = t + step * 50;
                if (part == 0 && (rhythm >> step & 1) == 1)
                    notes.add(new int[] {at, root, 45});
                if (part == 1 && step % 4 == 0)
                    notes.add(new int[] {at, root + 12 + (step == 0 ? 0 : 7), 190});
                if (part == 2 && (rhythm >> step & 1) == 1 && step % 2 == bar % 2)
                    notes.add(new int[] {at, key + 24 + riff[(step + bar) % 8], 90});
                if (part == 3) {
                    notes.add(new int[] {at, 42, 20});
                    if (step % 4 == 0 || step == 7 && (rhythm & 2) != 0)
                        notes.add(new int[] {at, 36, 40});
                    if (step % 4 == 2)
                        notes.add(new int[] {at, 38, 40});
                }
            }
        }
        return notes;
    }

    static byte[] smf(int bpm, String text, int channel, int program, List<int[]> notes) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(new byte[] {0, 0, 0, 6, 0, 1, 0, 3, 0, 100});
        track(b, new byte[] {0, -1, 0x58, 4, 4, 2, 24, 8});
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[] {0, -1, 1, (byte) text.length()});
        t.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
        track(b, t.toByteArray());
        // events as {tick, order, status, data1, data2}: offs sort before ons at the same tick
        List<int[]> events = new ArrayList<>();
        for (int[] n : notes) {
            events.add(new int[] {n[0], 1, 0x90 | channel, n[1], 100});
            events.add(new int[] {n[0] + n[2], 0, 0x80 | channel, n[1], 0});
        }
        events.sort((p, q) -> p[0] != q[0] ? p[0] - q[0] : p[1] - q[1]);
        t.reset();
        int tempo = 60000000 / bpm;
        t.writeBytes(new byte[] {0, -1, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        t.writeBytes(new byte[] {0, (byte) (0xC0 | channel), (byte) program});
        int last = 0;
        for (int[] e : events) {
            varLength(t, e[0] - last);
            last = e[0];
            t.writeBytes(new byte[] {(byte) e[2], (byte) e[3], (byte) e[4]});
        }
        track(b, t.toByteArray());
        return b.toByteArray();
    }

    static void track(ByteArrayOutputStream b, byte[] events) {
        byte[] head = new byte[8];
        System.arraycopy("MTrk".getBytes(StandardCharsets.US_ASCII), 0, head, 0, 4);
        be(head, 4, events.length + 4, 4);
        b.writeBytes(head);
        b.writeBytes(events);
        b.writeBytes(new byte[] {0, -1, 0x2F, 0});
    }

    static void varLength(ByteArrayOutputStream b, int value) {
        int shift = 21;
        while (shift > 0 && value >> shift == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            b.write(value >> shift & 0x7F | 0x80);
        b.write(value & 0x7F);
    }

    // ---- palettes 1137..1184, textures 1191/1192, scenes ----

    /**
     * Palette files carry the look editor's own swatch colours (ThemePalette rowColors for
     * 1137+row*4+col, colColors for 1161+row*4+theme) in entry 0 and a darker outline in entry 1.
     */
    static void palettesAndScenes() {
        int[] rowColors = {6225920, 7500288, 7480320, 3421236, 16721703, 13265664, 4013373, 12171705,
                16631954, 5681919, 16767314, 9772572, 16776081, 9263942, 16753464, 12788512, 7032832, 5374464,
                10439680, 3815994, 6888220, 1782364, 1793336, 9175137};
        int[] colColors = {16764456, 16724004, 4240383, 12069119, 11213600, 1419543, 1776555, 10775496,
                11600643, 223409, 242019, 11636995, 6140619, 12283218, 6047660, 5421934, 5185820, 1527380,
                1192281, 6160491, 14197673, 11381723, 13148021, 7327853};
        for (int i = 0; i < 24; i++) {
            entry[1137 + i] = bmp(4, 1, rowColors[i], new byte[4]);
            entry[1161 + i] = bmp(4, 1, colColors[i], new byte[4]);
        }
        byte[] checker = new byte[128 * 128];
        for (int i = 0; i < checker.length; i++)
            checker[i] = (byte) ((i / 16 + i / 128 / 16) % 2);
        entry[1191] = bmp(128, 128, 0xC08040, checker);
        entry[1192] = bmp(128, 128, 0x406080, checker);
        // The M3G stand-in's Loader reads nothing; the files only hold the M3G file identifier.
        byte[] m3g = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
        for (int id : new int[] {1185, 1186, 1187, 1188, 1189, 1190, 1193, 1194, 1195})
            entry[id] = m3g;
    }

    /** An 8-bit BMP (width a multiple of 4, rows bottom-up): palette entry 0 colour, 1 darker, rest grey. */
    static byte[] bmp(int width, int height, int color, byte[] pixels) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("BM".getBytes(StandardCharsets.US_ASCII));
        int[] header = {1078 + pixels.length, 0, 1078, 40, width, height};
        for (int v : header)
            le(b, v, 4);
        le(b, 1, 2);
        le(b, 8, 2);
        int[] info = {0, pixels.length, 2835, 2835, 256, 0};
        for (int v : info)
            le(b, v, 4);
        for (int i = 0; i < 256; i++) {
            int c = i == 0 ? color : i == 1 ? (color >> 1 & 0x7F7F7F) : i * 0x010101;
            le(b, c, 4);
        }
        b.writeBytes(pixels);
        return b.toByteArray();
    }

    // ---- stores ----

    /** Two default mixes (Roster.readSlots layout) made of the cheapest owned tracks, as assignSlots picks them. */
    static byte[] mixes() {
        String[] names = {"Warm Up", "First Night"};
        int[][] tracks = new int[2][4];
        for (int part = 0; part < 4; part++) {
            tracks[0][part] = cheapest(part, 0, 8, -1);
            tracks[1][part] = part % 2 == 0 ? cheapest(part, 8, 17, -1) : cheapest(part, 0, 8, tracks[0][part]);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, 0x4D58, 2);
        b.write(2);
        for (int m = 0; m < 2; m++) {
            byte[] name = cString(names[m]);
            b.write(name.length);
            b.writeBytes(name);
            for (int part = 0; part < 4; part++)
                b.write(tracks[m][part]);
            b.write(2);                              // tempo index: 115 bpm
            le(b, 50, 4);                            // average
            le(b, 50, 4);                            // score
            b.writeBytes(new byte[] {50, 50, 50, 50}); // part weights
        }
        le(b, 0x4D58, 2);
        return b.toByteArray();
    }

    static int cheapest(int part, int from, int to, int exclude) {
        int best = 0, bestCost = 4;
        for (int track = from; track < to; track++)
            if (costs[part][track] < bestCost && track != exclude) {
                bestCost = costs[part][track];
                best = track;
            }
        return best;
    }

    // ---- init.dat ----

    /**
     * Layout: the pointer tables of language columns 0 and 1 (one LE int per entry: the entry's
     * offset), then the entries (LE int size, bytes, and for slots 965..1136 the trailing byte 1,
     * the player's loop count). Entry 0 is the slot index (slot 1196). Both columns share every
     * entry except blocks 140 and 141, whose column-1 pointers lead to the English blocks.
     */
    static byte[] archive() {
        for (int id = 140; id < 904; id += group[id] == 0 ? 1 : group[id])
            check(id + (group[id] == 0 ? 1 : group[id]) <= 904, "group at " + id + " runs past 903");
        List<byte[]> entries = new ArrayList<>();
        List<Boolean> trailing = new ArrayList<>(List.of(false, false));
        entries.add(null);                           // the index, filled in below
        entries.add(new byte[] {0});                 // shared empty text
        int[] slotInfo = new int[SLOTS];
        entry[140] = cString("zh");
        entry[141] = cString("中文");
        // A load reads the file from its start up to the entry, so small, frequent loads come first.
        int[][] order = {{140, 904}, {130, 140}, {0, 130}, {965, 977}, {1137, 1196}, {977, 1137}};
        for (int[] range : order)
            for (int id = range[0]; id < range[1]; id++) {
                int e = entry[id] != null ? entries.size() : id < 904 && id >= 140 ? 1 : -1;
                if (e < 0)
                    continue;
                if (e > 1) {
                    entries.add(entry[id]);
                    trailing.add(id >= 965 && id <= 1136);
                }
                slotInfo[id] = e << 16 | Math.max(group[id], 1) << 8 | (runtime[id] ? 0x80 : 0);
            }
        entries.add(cString("en"));
        entries.add(cString("English"));
        trailing.addAll(List.of(false, false));
        int count = entries.size();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        for (int v : slotInfo)
            le(index, v, 4);
        le(index, 0, 4);                             // archive 0, column 0: pointer table at 0
        le(index, count * 4, 4);                     // archive 0, column 1
        index.writeBytes(new byte[46 * 2 * 4]);
        entries.set(0, index.toByteArray());
        int[] offset = new int[count];
        int at = count * 8;
        for (int e = 0; e < count; e++) {
            offset[e] = at;
            at += 4 + entries.get(e).length + (trailing.get(e) ? 1 : 0);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int column = 0; column < 2; column++)
            for (int e = 0; e < count; e++) {
                int target = e;
                if (column == 1 && e == slotInfo[140] >>> 16)
                    target = count - 2;
                if (column == 1 && e == slotInfo[141] >>> 16)
                    target = count - 1;
                le(b, offset[target], 4);
            }
        for (int e = 0; e < count; e++) {
            le(b, entries.get(e).length, 4);
            b.writeBytes(entries.get(e));
            if (trailing.get(e))
                b.write(1);                          // times: the player's loop count
        }
        return b.toByteArray();
    }
}
