import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Assembles the screen programs (src/data/screens/*.txt) into screens.bin, the store named by block
 * 894 that GlyphHinter.readProgram reads. Usage: java src/build/Screens.java DATA_DIR OUT_DIR
 *
 * Source syntax: one statement per line, '#' starts a comment, tokens are split by blanks.
 *   screen ID [next=N] [flags=F]   starts program ID (0..30). F: 1 go to N after the entry animation,
 *                                  2 clear the screen, 4 show the soft keys (types 1 and 2)
 *   style clear=C select=M back=M down=M up=M right=M left=M arrows=R icons=L,R [spacing=N]
 *                                  style block (flag 8): clear colour, key masks, scroll-arrow image
 *                                  and soft-key icons (-1 none)
 *   fonts F:C F:C F:C F:C F:C      font block (flag 16): font and colour for default, title, focus,
 *                                  disabled and soft-key text
 *   defaults                       the style and fonts of program 30 (for the first programs read)
 *   template TYPE MASK FROMX FROMY DURATION DELAYIN DELAYOUT
 *   TYPE RESOURCE [state=S] [anchor=A] [at=X,Y] [margin=X,Y] [frames=FRAME,COUNT,LAYOUT,PARAM]
 *        [font=F,C] [anim=MASK,FROMX,FROMY,DURATION,DELAYIN,DELAYOUT]
 *        [do=BEHAVIOR,ACTION,VARIABLE,VALUE]          an item; RESOURCE is an image (0..129),
 *                                  a text (140..954) or -1. Values left off at the end are 0
 *                                  (PARAM -1, its default)
 * TYPE is title lsk rsk entry header body bg panel text (0..7, 10) or a number.
 * Numbers are decimal or 0x hex and may be joined with '|'; names stand for key bits (UP DOWN RIGHT
 * LEFT FIRE K0..K9 STAR POUND CLEAR LSK RSK) and behaviour bits (ACT BACK NEXT PREV FWD REV FROMVAR
 * STORE CYCLE SHOWIF SEPARATE). Coordinates relative to the screen size: R-5 is 5 pixels left of the
 * last one (0x2000), M+3 the middle plus 3 (0x4000), Q a quarter (0x5000), T three quarters
 * (0x6000), A alternate ends (0x3000).
 * Output: 31 index ints (offset | length << 16), then the programs. The select and back masks are
 * stored XORed with 0x06000000, which readProgram undoes.
 */
public class Screens {
    static final Map<String, Integer> NAMES = Map.ofEntries(
        Map.entry("UP", 1), Map.entry("DOWN", 2), Map.entry("RIGHT", 4), Map.entry("LEFT", 8),
        Map.entry("FIRE", 16), Map.entry("STAR", 32768), Map.entry("POUND", 65536),
        Map.entry("CLEAR", 0x1000000), Map.entry("LSK", 0x2000000), Map.entry("RSK", 0x4000000),
        Map.entry("ACT", 1), Map.entry("BACK", 2), Map.entry("NEXT", 4), Map.entry("PREV", 8),
        Map.entry("FWD", 16), Map.entry("REV", 32), Map.entry("FROMVAR", 64), Map.entry("STORE", 128),
        Map.entry("CYCLE", 2049), Map.entry("SHOWIF", 4096), Map.entry("SEPARATE", 16384));
    static final List<String> TYPES = List.of("title", "lsk", "rsk", "entry", "header", "body", "bg", "panel", "", "", "text");
    static final String[] GROUPS = {"at", "margin", "frames", "font", "anim", "do"};
    static final int[] GROUP_BITS = {2, 8, 32, 4, 1, 16};

    static class Program {
        int next, flags;
        byte[] style, fonts;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int items, templates;
        boolean defaults;
    }

    static String where;

    public static void main(String[] args) throws IOException {
        Program[] programs = new Program[31];
        List<Path> files;
        try (Stream<Path> s = Files.walk(Path.of(args[0], "screens"))) {
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().toList();
        }
        for (Path file : files) {
            List<String> lines = Files.readAllLines(file);
            Program p = null;
            for (int n = 0; n < lines.size(); n++) {
                where = file.getFileName() + ":" + (n + 1);
                String line = lines.get(n).replaceAll("#.*", "").trim();
                if (line.isEmpty()) continue;
                String[] t = line.split("\\s+");
                if (t[0].equals("screen")) {
                    int id = num(t[1]);
                    if (id < 0 || id > 30 || programs[id] != null) fail("bad or repeated screen " + id);
                    p = programs[id] = new Program();
                    for (int i = 2; i < t.length; i++) {
                        String[] kv = t[i].split("=");
                        if (kv[0].equals("next")) p.next = num(kv[1]);
                        else if (kv[0].equals("flags")) p.flags = num(kv[1]);
                        else fail("unknown " + t[i]);
                    }
                } else if (p == null) {
                    fail("statement before screen");
                } else if (t[0].equals("style")) {
                    p.style = style(t);
                } else if (t[0].equals("fonts")) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    for (int i = 1; i < 6; i++) {
                        String[] fc = t[i].split(":");
                        le(b, num(fc[0]), 2);
                        le(b, num(fc[1]), 4);
                    }
                    p.fonts = b.toByteArray();
                } else if (t[0].equals("defaults")) {
                    p.defaults = true;
                } else if (t[0].equals("template")) {
                    if (p.items > 0) fail("template after items");
                    p.body.write(type(t[1]));
                    p.body.write(num(t[2]));
                    for (int i = 3; i < 8; i++) le(p.body, num(t[i]), 2);
                    p.templates++;
                } else {
                    item(p.body, t);
                    p.items++;
                }
            }
        }
        byte[][] bytes = new byte[31][];
        for (int id = 0; id < 31; id++) {
            Program p = programs[id];
            if (p == null) continue;
            if (p.defaults) {
                p.style = programs[30].style;
                p.fonts = programs[30].fonts;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(p.items);
            b.write(p.templates);
            b.write(id);
            b.write(p.next);
            b.write(p.flags | (p.style != null ? 8 : 0) | (p.fonts != null ? 16 : 0));
            if (p.style != null) b.write(p.style);
            if (p.fonts != null) b.write(p.fonts);
            p.body.writeTo(b);
            bytes[id] = b.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 31 * 4;
        for (int id = 0; id < 31; id++) {
            int length = bytes[id] == null ? 0 : bytes[id].length;
            le(out, offset | length << 16, 4);
            offset += length;
        }
        if (offset > 65535) fail("store longer than 64 KiB");
        for (byte[] b : bytes) if (b != null) out.write(b);
        Files.createDirectories(Path.of(args[1]));
        Files.write(Path.of(args[1], "screens.bin"), out.toByteArray());
    }

    static byte[] style(String[] t) throws IOException {
        String[] keys = {"clear", "select", "back", "down", "up", "right", "left"};
        int[] v = new int[7];
        int spacing = 0, arrows = -1, left = -1, right = -1;
        for (int i = 1; i < t.length; i++) {
            String[] kv = t[i].split("=");
            int k = List.of(keys).indexOf(kv[0]);
            if (k >= 0) v[k] = num(kv[1]);
            else if (kv[0].equals("spacing")) spacing = num(kv[1]);
            else if (kv[0].equals("arrows")) arrows = num(kv[1]);
            else if (kv[0].equals("icons")) {
                left = num(kv[1].split(",")[0]);
                right = num(kv[1].split(",")[1]);
            } else fail("unknown " + t[i]);
        }
        v[1] ^= 0x06000000;
        v[2] ^= 0x06000000;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(spacing);
        for (int x : v) le(b, x, 4);
        le(b, arrows, 2);
        le(b, left, 2);
        le(b, right, 2);
        return b.toByteArray();
    }

    static void item(ByteArrayOutputStream b, String[] t) throws IOException {
        int state = 0, anchor = 0, fields = 0;
        ByteArrayOutputStream[] groups = new ByteArrayOutputStream[6];
        for (int i = 2; i < t.length; i++) {
            String[] kv = t[i].split("=");
            if (kv[0].equals("state")) {
                state = num(kv[1]);
                if ((state & 16) != 0) fail("state bit 16 is set by the assembler");
                continue;
            }
            if (kv[0].equals("anchor")) {
                anchor = num(kv[1]);
                continue;
            }
            int g = List.of(GROUPS).indexOf(kv[0]);
            if (g < 0) fail("unknown " + t[i]);
            String[] v = kv[1].split(",");
            int[] sizes = switch (g) {
                case 0 -> new int[] {2, 2};
                case 1 -> new int[] {1, 1};
                case 2 -> new int[] {1, 1, 1, 1};
                case 3 -> new int[] {2, 4};
                case 4 -> new int[] {1, 2, 2, 2, 2, 2};
                default -> new int[] {2, 1, 1, 4};
            };
            if (v.length > sizes.length) fail(kv[0] + " takes " + sizes.length + " values");
            groups[g] = new ByteArrayOutputStream();
            for (int k = 0; k < sizes.length; k++) le(groups[g], k < v.length ? num(v[k]) : g == 2 && k == 3 ? -1 : 0, sizes[k]);
            fields |= GROUP_BITS[g];
        }
        b.write(type(t[0]));
        b.write(state | (fields != 0 ? 16 : 0));
        le(b, num(t[1]), 2);
        b.write(anchor);
        if (fields != 0) {
            b.write(fields);
            for (ByteArrayOutputStream g : groups) if (g != null) g.writeTo(b);
        }
    }

    static int type(String s) {
        int i = TYPES.indexOf(s);
        return i >= 0 && !s.isEmpty() ? i : num(s);
    }

    static int num(String s) {
        int v = 0;
        for (String part : s.split("\\|")) {
            char c = part.charAt(0);
            int base = c == 'R' ? 0x2000 : c == 'M' ? 0x4000 : c == 'Q' ? 0x5000 : c == 'T' ? 0x6000 : c == 'A' ? 0x3000 : -1;
            if (base >= 0 && (part.length() == 1 || "+-".indexOf(part.charAt(1)) >= 0)) {
                v |= base + (part.length() == 1 ? 0 : Integer.parseInt(part.substring(part.charAt(1) == '+' ? 2 : 1)));
            } else if (part.matches("K[0-9]")) {
                v |= 32 << (part.charAt(1) - '0');
            } else if (NAMES.containsKey(part)) {
                v |= NAMES.get(part);
            } else {
                try {
                    v |= part.startsWith("0x") ? (int) Long.parseLong(part.substring(2), 16) : Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    fail("bad number " + part);
                }
            }
        }
        return v;
    }

    static void le(ByteArrayOutputStream b, int v, int n) {
        for (int i = 0; i < n; i++) b.write(v >> 8 * i);
    }

    static void fail(String message) {
        throw new IllegalArgumentException(where + ": " + message);
    }
}
