/*
 * Generates three fixed-size slot archives and a set of MIDI tunes from tab-separated text sources
 * in a data directory. For each archive, main reads the slot offset table from a compiled class by
 * reflection, builds one byte array per slot, and has write copy each array to its offset in a
 * zero-filled array of the given total size. Pictures are drawn with java.awt into ARGB images and
 * turned into indexed PNG bytes by encode or png. Text, team, player and colour tables are packed
 * into little-endian binary layouts. The static data path must be set in main before any source
 * reader runs, and the tunes are written last as standard MIDI files.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;
import javax.sound.midi.*;

/**
 * Builds /anims.mrg, /data.mrg, /images.mrg and /1.mid, /2.mid, /3.mid from the readable sources
 * in src/build/data. Usage: java -cp target/classes ArchiveBuilder.java DATA_DIR OUT_DIR.
 * The slot tables (TableOffsets, ResourceOffsets, ImageOffsets) and the font metrics (TextRenderer)
 * are read from the compiled classes; every entry must fit its slot and is padded with zeros.
 * All art is placeholder art: flat shapes and DejaVu text drawn with java.awt.
 */
public class ArchiveBuilder {
    /**
     * Set once by main from the first argument; rows and page resolve every source file against
     * it, so calling them before main sets it throws a NullPointerException.
     */
    static Path data;
    /**
     * Fonts are loaded from this fixed directory, so the named font files must exist there or font
     * throws.
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    /**
     * One sprite cell. animEntries draws in cells of this size and frameBoxes writes boxes from
     * the same constants, so box n describes drawn cell n only while both use these values.
     */
    static final int CELL_W = 20, CELL_H = 40;

    public static void main(String[] args) throws Throwable {
        data = Path.of(args[0]);
        Path out = Path.of(args[1]);
        // Each call pairs an offset table with a total archive size and the entry list; write
        // matches entries to slots by index, so the order of each builder's array must follow its
        // table.
        write(out.resolve("anims.mrg"), field("TableOffsets", "offsets", int[].class), 18069, animEntries());
        write(out.resolve("data.mrg"), field("ResourceOffsets", "resourceOffsets", int[].class), 41618, dataEntries());
        write(out.resolve("images.mrg"), field("ImageOffsets", "imageOffsets", int[].class), 56425, imageEntries());
        tunes(out);
    }

    /** A static field of a compiled game class, looked up alone (MIDP classes are not on the path). */
    static <T> T field(String cls, String name, Class<T> type) throws Throwable {
        // publicLookup reaches only public static fields of public classes. Class.forName also
        // runs the class's static initialiser, and a field whose declared type differs from type
        // makes the lookup throw.
        return type.cast(MethodHandles.publicLookup().findStaticGetter(Class.forName(cls), name, type).invoke());
    }

    /** Lays the entries into their slots; entry i runs from table[i] to table[i + 1] or size. */
    static void write(Path file, int[] table, int size, byte[][] entries) throws IOException {
        // Slot and entry counts must match exactly, so every builder must return one array for
        // each offset in its table.
        if (table.length != entries.length) throw new IllegalStateException(file + ": " + table.length + " slots, " + entries.length + " entries");
        byte[] archive = new byte[size];
        for (int i = 0; i < entries.length; i++) {
            // The slot ends at the next offset, or at the archive size for the last entry.
            // Example: table {0, 100, 250} with size 300 gives slots of 100, 150 and 50 bytes.
            int slot = (i + 1 < table.length ? table[i + 1] : size) - table[i];
            if (entries[i].length > slot) throw new IllegalStateException(file.getFileName() + " entry " + i + " is " + entries[i].length + " bytes, its slot " + slot);
            // The archive starts zeroed, so the bytes after a short entry stay zero. Every entry
            // must be non-null because its length is read; dataEntries starts from empty arrays,
            // so its unlisted slots stay all zeros.
            System.arraycopy(entries[i], 0, archive, table[i], entries[i].length);
        }
        Files.write(file, archive);
    }

    // ---- sources --------------------------------------------------------------------------------

    /** Non-comment lines of a data file, split at tabs. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    static byte[] latin1(String s) {
        // ISO-8859-1 gives exactly one byte per character, so byte lengths equal character counts;
        // characters outside that set are replaced by '?'.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static int hex(String rgb) {
        // Expects bare hex digits such as RRGGBB with no prefix, giving 0xRRGGBB.
        return Integer.parseInt(rgb, 16);
    }

    // ---- data.mrg -------------------------------------------------------------------------------

    static byte[][] dataEntries() throws Throwable {
        // Thirty-two slots, each starting as an empty array; only the indices assigned below get
        // content.
        byte[][] e = new byte[32][0];
        e[0] = colours();
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        // Each markers.tsv row holds four hex colours and becomes one complete 24-byte PLTE chunk
        // (4 length, 4 type, 12 RGB, 4 CRC). The chunks are stored back to back, one per row, for
        // the four-colour marker pictures.
        for (String[] r : rows("markers.tsv")) {
            int[] rgb = new int[4];
            for (int i = 0; i < 4; i++) rgb[i] = hex(r[i]);
            plte.write(plte(rgb));
        }
        e[1] = plte.toByteArray();
        e[2] = frameBoxes();
        e[5] = strings();
        e[10] = teams();
        e[11] = page("startup.txt");
        e[16] = players();
        e[17] = page("about.txt");
        e[22] = page("rules.txt");
        e[27] = page("keys.txt");
        return e;
    }

    /** Entry 0: 480 colours as B, G, R, 0, filled by gradients. */
    static byte[] colours() throws IOException {
        // 480 colours of 4 bytes each; byte 3 of every colour is never written and stays 0.
        byte[] out = new byte[1920];
        for (String[] r : rows("colours.tsv")) {
            int first = Integer.parseInt(r[0]), count = Integer.parseInt(r[1]), from = hex(r[2]), to = hex(r[3]);
            for (int i = 0; i < count; i++)
                for (int c = 0; c < 3; c++) {
                    // c = 0 takes the lowest byte (blue) of 0xRRGGBB and stores it first, which
                    // yields the B, G, R byte order. The step uses integer division: count 3 from
                    // 0 to 255 gives 0, 127, 255.
                    int a = from >> (8 * c) & 255, b = to >> (8 * c) & 255;
                    // With count 1 the colour is just from. Later rows overwrite earlier ones
                    // where ranges overlap, and first + count beyond 480 throws an index error.
                    out[(first + i) * 4 + c] = (byte) (a + (count > 1 ? (b - a) * i / (count - 1) : 0));
                }
        }
        return out;
    }

    /** A complete PLTE chunk: length, type, RGB triples, CRC. */
    static byte[] plte(int[] rgb) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // Writes the low three bytes of 0xRRGGBB in R, G, B order, as PLTE requires.
        for (int c : rgb) d.writeBytes(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        return chunk("PLTE", d.toByteArray());
    }

    /** Entry 5: string table. Bytes 0-1 count, then count + 1 LE offsets, then the strings. */
    static byte[] strings() throws IOException {
        // Fixed table of 123 strings; indices missing from strings.tsv stay empty, and an index of
        // 123 or more throws.
        String[] text = new String[123];
        Arrays.fill(text, "");
        // Turns the two-character escapes backslash-n, -t, -r and -b in the source into the
        // matching control characters; a row with only an index yields an empty string.
        for (String[] r : rows("strings.tsv"))
            text[Integer.parseInt(r[0])] = r.length > 1 ? r[1].replace("\\n", "\n").replace("\\t", "\t").replace("\\r", "\r").replace("\\b", "\b") : "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Header is the 2-byte count plus 124 offsets (one extra marks the end), so 2 * 123 + 4 =
        // 250 bytes. Offsets count from the start of the entry, so string 0 begins at 250. Length
        // of string i is offset i + 1 minus offset i.
        byte[] head = new byte[2 * text.length + 4];
        le(head, 0, text.length);
        for (int i = 0; i <= text.length; i++) {
            // The final pass (i == count) writes only the end offset. With at most 99 bytes per
            // string the largest end is 250 + 123 * 99 = 12427, so the 16-bit offsets cannot wrap.
            le(head, 2 * i + 2, head.length + body.size());
            if (i < text.length) {
                byte[] s = latin1(text[i]);
                if (s.length > 99) throw new IllegalStateException("string " + i + " is longer than 99 bytes");
                body.writeBytes(s);
            }
        }
        return concat(head, body.toByteArray());
    }

    static byte[] page(String name) throws IOException {
        // Surrounding whitespace, including a trailing newline, is stripped; only the slot size in
        // write limits the length.
        return latin1(Files.readString(data.resolve(name), StandardCharsets.UTF_8).strip());
    }

    /** Entry 10: count, then 24 bytes a team: name, short name, trim sets xs, jersey sets ys. */
    static byte[] teams() throws IOException {
        List<String[]> rows = rows("teams.tsv");
        // Two-byte count, then 24 bytes per team.
        byte[] out = new byte[2 + 24 * rows.size()];
        le(out, 0, rows.size());
        for (int t = 0; t < rows.size(); t++) {
            String[] r = rows.get(t);
            int o = 2 + 24 * t;
            // Name fills bytes 0-12 at most, so byte 13 stays zero. The short name fills 14-16,
            // leaving byte 17 zero.
            put(out, o, r[0], 13);
            put(out, o + 14, r[1], 3);
            // Columns land out of order: column 5 to byte 18, columns 3 and 4 to 19 and 20, column
            // 2 to 21. Bytes 22-23 stay zero, and each value keeps only its low 8 bits.
            out[o + 18] = (byte) Integer.parseInt(r[5]);
            out[o + 19] = (byte) Integer.parseInt(r[3]);
            out[o + 20] = (byte) Integer.parseInt(r[4]);
            out[o + 21] = (byte) Integer.parseInt(r[2]);
        }
        return out;
    }

    /** Entry 16: count, then 25 bytes a player: name, team, seven ratings, unused, own index. */
    static byte[] players() throws IOException {
        List<String[]> rows = rows("players.tsv");
        // Two-byte count, then 25 bytes per player.
        byte[] out = new byte[2 + 25 * rows.size()];
        le(out, 0, rows.size());
        for (int k = 0; k < rows.size(); k++) {
            String[] r = rows.get(k);
            int o = 2 + 25 * k;
            // Name in bytes 0-12, byte 13 left zero. Column 0 goes to byte 14, columns 2-8 to
            // bytes 15-21, and byte 22 stays zero.
            put(out, o, r[1], 13);
            out[o + 14] = (byte) Integer.parseInt(r[0]);
            for (int i = 0; i < 7; i++) out[o + 15 + i] = (byte) Integer.parseInt(r[2 + i]);
            // The stored index is the player's position in the file, not a column value, so
            // reordering rows renumbers players.
            le(out, o + 23, k);
        }
        return out;
    }

    static void put(byte[] out, int at, String s, int max) {
        byte[] b = latin1(s);
        // No terminator is written; the target must already be zero after the string, which holds
        // for the freshly allocated arrays of teams and players.
        if (b.length > max) throw new IllegalStateException("'" + s + "' is longer than " + max);
        System.arraycopy(b, 0, out, at, b.length);
    }

    static void le(byte[] b, int at, int v) {
        // Low byte first; only the low 16 bits of v are kept.
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    // ---- anims.mrg: player sprite sheets --------------------------------------------------------

    /** Palette indices of a player (see colours.tsv): skin 1-7, hair 8-14, kit 16-31 and 32-47. */
    static final int SKIN = 5, SKIN_SHADE = 3, HAIR = 11, JERSEY = 26, JERSEY_SHADE = 22, SHORTS = 24,
            TRIM = 42, OUTLINE = 48, WHITE = 49;

    static byte[][] animEntries() throws IOException {
        Map<String, int[]> poses = new HashMap<>();
        for (String[] r : rows("poses.tsv")) {
            // Columns 3 and 4 each hold a "dx,dy" pair for the front and back hand.
            String[] f = r[3].split(","), b = r[4].split(",");
            // Stored in the order figure reads p: crouch, stride, front dx, front dy, back dx,
            // back dy.
            poses.put(r[0], new int[] {Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(f[0]),
                    Integer.parseInt(f[1]), Integer.parseInt(b[0]), Integer.parseInt(b[1])});
        }
        List<String[]> seqs = rows("sprites.tsv");
        // Entries are placed by column 0, not file order, so the rows must cover each index from 0
        // to count - 1 once for every slot to be filled.
        byte[][] e = new byte[seqs.size()][];
        for (String[] r : seqs) {
            int frames = Integer.parseInt(r[1]), subs = Integer.parseInt(r[2]);
            // Column 4 names one pose per sub-frame row and column 3 gives one facing letter per
            // frame; every pose name must exist in poses.tsv, because figure reads the array
            // returned by get.
            String[] pose = r[4].split(",");
            BufferedImage im = canvas(frames * CELL_W, subs * CELL_H);
            Graphics2D g = draw(im);
            for (int f = 0; f < frames; f++)
                for (int s = 0; s < subs; s++) {
                    char facing = r[3].charAt(f);
                    // Feet sit on the cell's bottom row, centred horizontally. R faces right, L
                    // faces left, and any other letter draws the front view.
                    figure(g, f * CELL_W + CELL_W / 2, s * CELL_H + CELL_H - 1, facing == 'R' ? 1 : facing == 'L' ? -1 : 0, poses.get(pose[s]));
                }
            // Red channels become palette indices and transparent pixels become 0. The outline is
            // added, and the sheet is stored at depth 8 without PLTE, with index 0 transparent.
            byte[] idx = indices(im);
            outline(idx, im.getWidth(), im.getHeight());
            e[Integer.parseInt(r[0])] = png(im.getWidth(), im.getHeight(), 8, idx, null, true);
        }
        return e;
    }

    /** Entry 2 of data.mrg: per sequence, frame and sub-frame x0, y0, x1, y1, anchor x, anchor y. */
    static byte[] frameBoxes() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Boxes follow sprites.tsv row order, then frame, then sub-frame: six bytes per cell.
        // Example: a row with 2 frames and 1 sub-frame adds (0,0,20,40,10,39) and
        // (20,0,40,40,10,39).
        for (String[] r : rows("sprites.tsv")) {
            int frames = Integer.parseInt(r[1]), subs = Integer.parseInt(r[2]);
            for (int f = 0; f < frames; f++)
                for (int s = 0; s < subs; s++)
                    o.writeBytes(new byte[] {(byte) (f * CELL_W), (byte) (s * CELL_H), (byte) (f * CELL_W + CELL_W),
                            (byte) (s * CELL_H + CELL_H), CELL_W / 2, CELL_H - 1});
        }
        return o.toByteArray();
    }

    /**
     * A player figure, feet at (cx, feet). dir 1 faces right, -1 left, 0 the viewer. p is a pose:
     * crouch, stride, front hand dx, dy, back hand dx, dy (from the shoulder).
     */
    static void figure(Graphics2D g, int cx, int feet, int dir, int[] p) {
        // Screen y grows downward, so a positive crouch lowers the hip. Example: feet 39, crouch 0
        // gives hip 27, shoulder 14 and a head oval starting at row 7.
        int hip = feet - 12 + p[0], shoulder = hip - 13, head = shoulder - 7;
        // s mirrors every x offset. The front view uses s = 1 and a fixed stride of 2 instead of
        // the pose's stride.
        int s = dir == 0 ? 1 : dir, stride = dir == 0 ? 2 : p[1];
        // Shoulder x and hand x. In side view the hand sits 1 + dx ahead of the body. In the front
        // view the arms start 3 or 4 pixels out and spread by half the absolute dx, so both sides
        // splay symmetrically.
        int[] front = {cx + s * (dir == 0 ? 3 : 1), cx + s * (dir == 0 ? 3 + Math.abs(p[2]) / 2 : 1 + p[2])};
        int[] back = {cx - s * (dir == 0 ? 4 : 1), cx - s * (dir == 0 ? 4 + Math.abs(p[4]) / 2 : 1 - p[4])};
        // Painter's order gives depth: back arm and back leg use the shade index and go first,
        // then shoes, front leg, body and head, and the front arm last.
        limb(g, SKIN_SHADE, 2, back[0], shoulder + 1, back[1], shoulder + 1 + p[5]);
        limb(g, SKIN_SHADE, 3, cx - s, hip, cx - s * stride, feet - 2);
        // Shifting by 2 when facing left keeps the 4-pixel shoe reaching in the facing direction:
        // with s = 1 it covers foot - 1 to foot + 2, and with s = -1 foot - 2 to foot + 1.
        paint(g, WHITE).fillRect(cx - s * stride - (s < 0 ? 2 : 1), feet - 1, 4, 2);
        limb(g, SKIN, 3, cx + (dir == 0 ? 1 : 0), hip, cx + s * stride, feet - 2);
        paint(g, WHITE).fillRect(cx + s * stride - (s < 0 ? 2 : 1), feet - 1, 4, 2);
        int half = dir == 0 ? 4 : 3;
        paint(g, SHORTS).fillRect(cx - half, hip - 4, 2 * half, 6);
        paint(g, JERSEY).fillRect(cx - half, shoulder, 2 * half, 10);
        // Shading strip sits on the back edge of the torso: the left edge when facing right or
        // front, the right edge when facing left.
        paint(g, JERSEY_SHADE).fillRect(dir >= 0 ? cx - half : cx + half - 2, shoulder, 2, 10);
        paint(g, TRIM).fillRect(cx - half, hip - 4, 2 * half, 1);
        paint(g, TRIM).fillRect(cx - 1, shoulder, 2, 1);
        paint(g, SKIN).fillOval(cx - 3, head, 7, 7);
        paint(g, HAIR).fillRect(cx - 3, head, 7, 2);
        // In side view hair also covers the back of the head.
        if (dir != 0) paint(g, HAIR).fillRect(dir > 0 ? cx - 3 : cx + 2, head + 1, 2, 3);
        // Side view draws one eye 2 pixels toward the facing side. The front view draws the left
        // eye here and the right eye below, reusing the colour this call sets.
        paint(g, OUTLINE).fillRect(dir == 0 ? cx - 2 : cx + 2 * s, head + 3, 1, 1);
        if (dir == 0) g.fillRect(cx + 2, head + 3, 1, 1);
        limb(g, SKIN, 2, front[0], shoulder + 1, front[1], shoulder + 1 + p[3]);
    }

    static void limb(Graphics2D g, int index, int width, int x0, int y0, int x1, int y1) {
        paint(g, index).setStroke(new BasicStroke(width));
        // Stroke width sets limb thickness; antialiasing is off in draw, so the line keeps a
        // single exact index colour.
        g.drawLine(x0, y0, x1, y1);
    }

    /** Sprite sheets are drawn with colour (index, 0, 0) and read back as palette indices. */
    static Graphics2D paint(Graphics2D g, int index) {
        // The index travels in the red channel of an opaque colour; indices reads it back, so 0
        // must not be painted, as it means transparent.
        g.setColor(new Color(index, 0, 0));
        return g;
    }

    static byte[] indices(BufferedImage im) {
        byte[] idx = new byte[im.getWidth() * im.getHeight()];
        for (int i = 0; i < idx.length; i++) {
            int argb = im.getRGB(i % im.getWidth(), i / im.getWidth());
            // Only fully transparent pixels (alpha 0) become index 0; any other pixel yields its
            // red channel.
            idx[i] = (byte) (argb >>> 24 == 0 ? 0 : argb >> 16 & 255);
        }
        return idx;
    }

    /** Transparent pixels next to the figure become the outline colour. */
    static void outline(byte[] idx, int w, int h) {
        // Neighbours are tested on the unmodified copy so new outline pixels do not spread: the
        // result is a one-pixel ring. Pixels already at OUTLINE, such as eyes, do not trigger it,
        // and diagonal corners stay empty.
        byte[] copy = idx.clone();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (copy[y * w + x] == 0)
                    for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        int nx = x + d[0], ny = y + d[1];
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && copy[ny * w + nx] != 0 && copy[ny * w + nx] != OUTLINE)
                            idx[y * w + x] = (byte) OUTLINE;
                    }
    }

    // ---- images.mrg -----------------------------------------------------------------------------

    static final Color FLOOR = new Color(196, 140, 84), PAINT = new Color(164, 98, 52), LINE = Color.WHITE,
            NAVY = new Color(16, 24, 56), ORANGE = new Color(240, 120, 24), DARK = new Color(24, 24, 24),
            GOLD = new Color(255, 208, 64), GREY = new Color(112, 112, 112);

    static byte[][] imageEntries() throws Throwable {
        byte[][] e = new byte[29][];
        e[0] = encode(stanchions());
        e[1] = encode(ball(6));
        e[2] = encode(crowd());
        e[3] = encode(cursors());
        e[4] = encode(court());
        e[5] = encode(lamps());
        e[6] = encode(meter());
        // Each metrics array holds the line height at 0 and a value at 1, then x and width pairs
        // for codes from 33. Entries 7 and 9 use the bold font and primary metrics, 8 and 10 the
        // regular font and secondary metrics.
        short[][] metrics = {field("TextRenderer", "primaryGlyphMetrics", short[].class), field("TextRenderer", "secondaryGlyphMetrics", short[].class)};
        Font[] fonts = {font("DejaVuSans-Bold.ttf", 9), font("DejaVuSans.ttf", 9)};
        Color[] inks = {Color.WHITE, Color.WHITE, GOLD, new Color(160, 224, 255)};
        for (int i = 0; i < 4; i++) e[7 + i] = encode(glyphs(fonts[i % 2], metrics[i % 2], i % 2, inks[i]));
        e[11] = marker(2);
        e[12] = marker(3);
        e[13] = encode(flames());
        e[14] = encode(logoFrames());
        e[15] = encode(label("HOMEBREW", font("DejaVuSans-Bold.ttf", 14), new Color(200, 80, 16), 105, 22));
        e[16] = encode(title());
        byte[] keys = encode(keyLegend());
        // The same byte array fills five slots, so each of them must be at least that large.
        for (int i = 17; i <= 21; i++) e[i] = keys;
        // A fully transparent 8 x 8 picture, encoded with a single colour at depth 1.
        e[22] = encode(canvas(8, 8));
        e[23] = encode(menuBackground());
        e[24] = encode(result("PLAYOFFS", GOLD, false));
        e[25] = encode(result("OUT", GREY, false));
        e[26] = encode(result("CHAMPIONS", GOLD, true));
        e[27] = encode(softKey(false));
        e[28] = encode(softKey(true));
        return e;
    }

    static BufferedImage canvas(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D draw(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        // Both antialiasing hints are off so edges get no blended colours. That keeps the
        // index-in-red trick exact and keeps encode under its 256-colour limit.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static Font font(String file, float size) throws Throwable {
        return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont(size);
    }

    static void centred(Graphics2D g, String s, int cx, int baseline) {
        // Horizontal centring by measured width; an odd remainder is dropped by integer division.
        g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, baseline);
    }

    /** 0: two 8 x 31 basket stanchion pads, left and right. */
    static BufferedImage stanchions() {
        BufferedImage im = canvas(16, 31);
        Graphics2D g = draw(im);
        for (int c = 0; c < 2; c++) {
            g.setColor(GREY);
            // Each 8-pixel half gets a 2-pixel pole at x 3-4, with a padded block from row 14
            // down; the drawRect width of 7 spans 8 pixels.
            g.fillRect(c * 8 + 3, 0, 2, 31);
            g.setColor(new Color(32, 64, 160));
            g.fillRect(c * 8, 14, 8, 17);
            g.setColor(LINE);
            g.drawRect(c * 8, 14, 7, 16);
        }
        return im;
    }

    static BufferedImage ball(int d) {
        BufferedImage im = canvas(d, d);
        Graphics2D g = draw(im);
        g.setColor(ORANGE);
        g.fillOval(0, 0, d, d);
        g.setColor(DARK);
        // Seams cross at the centre; for d = 6 they lie on x 3 and y 3.
        g.drawLine(d / 2, 0, d / 2, d - 1);
        g.drawLine(0, d / 2, d - 1, d / 2);
        return im;
    }

    /** 2: crowd tile, two rows of spectators. */
    static BufferedImage crowd() {
        BufferedImage im = canvas(24, 20);
        Graphics2D g = draw(im);
        g.setColor(new Color(40, 32, 56));
        g.fillRect(0, 0, 24, 20);
        Color[] shirts = {new Color(200, 40, 40), new Color(40, 90, 200), new Color(230, 200, 60), new Color(60, 160, 80)};
        Color[] skins = {new Color(240, 200, 160), new Color(150, 100, 60)};
        for (int i = 0; i < 8; i++) {
            // Four figures per row, 6 pixels apart; the second row is shifted 3 right and 10 down,
            // so x runs 0, 6, 12, 18 and then 3, 9, 15, 21.
            int x = (i % 4) * 6 + (i / 4) * 3, y = (i / 4) * 10;
            // (i * 3) % 4 cycles shirts 0, 3, 2, 1 so neighbours differ.
            g.setColor(shirts[(i * 3) % 4]);
            g.fillRect(x, y + 6, 5, 4);
            g.setColor(skins[i % 2]);
            g.fillOval(x + 1, y + 2, 4, 4);
        }
        return im;
    }

    /** 3: edge marker left (x 0-5), pointer/marker right (6-11), cursor and down arrow (12-22), up arrow (23-33). */
    static BufferedImage cursors() {
        BufferedImage im = canvas(34, 9);
        Graphics2D g = draw(im);
        g.setColor(GOLD);
        g.fillPolygon(new int[] {5, 0, 5}, new int[] {0, 4, 8}, 3);
        g.fillPolygon(new int[] {6, 11, 6}, new int[] {0, 4, 8}, 3);
        g.fillPolygon(new int[] {12, 21, 16}, new int[] {0, 0, 5}, 3);
        g.fillPolygon(new int[] {23, 34, 28}, new int[] {9, 9, 3}, 3);
        return im;
    }

    /**
     * 4: the court, 240 x 150 from screen row 70 down (GameLogic.projectPoint puts the feet on
     * rows 85-135, z = 0 on row 110, the rims 54 rows up at x 9 and 231): boards, floor, lines.
     */
    static BufferedImage court() {
        BufferedImage im = canvas(240, 150);
        Graphics2D g = draw(im);
        g.setColor(NAVY);
        g.fillRect(0, 0, 240, 30);
        g.setColor(new Color(48, 72, 150));
        g.fillRect(0, 10, 240, 10);
        g.setColor(new Color(150, 100, 60));
        g.fillRect(0, 30, 240, 120);
        g.setColor(FLOOR);
        // The floor covers rows 85-135 and x 0-236, the same area the white lines and the clip
        // below bound.
        g.fillRect(0, 85, 237, 51);
        for (int side = 0; side < 2; side++) {
            // base is the baseline x, dir points toward the court centre, and rim is the hoop
            // centre x for that end.
            int base = side == 0 ? 0 : 236, dir = side == 0 ? 1 : -1, rim = side == 0 ? 9 : 231;
            g.setColor(PAINT);
            g.fillRect(side == 0 ? 0 : base - 49, 102, 49, 16);
            g.setColor(LINE);
            // On the left the rectangle starts at x -1, so its outer edge falls off the canvas.
            g.drawRect(side == 0 ? -1 : base - 49, 102, 50, 16);
            // A 180-degree arc at the key's inner end opens toward midcourt: starting at -90 gives
            // the right half on the left side, and 90 gives the left half on the right side.
            g.drawArc(base + dir * 49 - 15, 104, 30, 12, side == 0 ? -90 : 90, 180);
            // The clip keeps the large oval's parts outside the floor from drawing. The oval is
            // centred 13 pixels in from each baseline, and the clip must be cleared before the
            // backboard, which lies outside the floor.
            g.setClip(0, 85, 237, 51);
            g.drawOval(base + dir * 13 - 68, 83, 136, 54);
            g.setClip(null);
            g.setColor(DARK);
            // Dark support post at the outer two columns, then the white board, the orange rim at
            // row 55, and three net strands hanging from row 58 to 64.
            g.fillRect(side == 0 ? 0 : 238, 44, 2, 68);
            g.setColor(LINE);
            g.fillRect(side == 0 ? 2 : 236, 42, 2, 17);
            g.setColor(ORANGE);
            g.drawOval(rim - 5, 55, 10, 2);
            g.setColor(LINE);
            g.drawLine(rim - 4, 58, rim - 2, 64);
            g.drawLine(rim + 4, 58, rim + 2, 64);
            g.drawLine(rim, 58, rim, 64);
        }
        g.setColor(LINE);
        g.drawLine(0, 85, 236, 85);
        g.drawLine(0, 135, 236, 135);
        g.drawLine(236, 85, 236, 135);
        // Midcourt line at x 117, with the centre circle spanning 102-132 around it.
        g.drawLine(117, 85, 117, 135);
        g.drawOval(102, 104, 30, 12);
        return im;
    }

    /** 5: score lamps: 12 x 3 caps at y 0 (x 0 and 60), ten 12 x 10 frames at y 3 (0 and 5 unlit). */
    static BufferedImage lamps() {
        BufferedImage im = canvas(120, 13);
        Graphics2D g = draw(im);
        g.setColor(GREY);
        g.fillRect(0, 0, 120, 3);
        for (int f = 0; f < 10; f++) {
            // Frames 0 and 5 are dim; odd glow values (frames 1, 3, 6, 8) are gold and even ones
            // (2, 4, 7, 9) orange.
            int glow = f % 5;
            g.setColor(DARK);
            g.fillRect(f * 12, 3, 12, 10);
            g.setColor(glow == 0 ? new Color(72, 56, 24) : glow % 2 == 1 ? GOLD : ORANGE);
            g.fillOval(f * 12 + 2, 4, 8, 8);
        }
        return im;
    }

    /** 6: special meter, empty ball at x 0-18, full ball at x 19-36. */
    static BufferedImage meter() {
        BufferedImage im = canvas(37, 18);
        Graphics2D g = draw(im);
        g.setColor(DARK);
        g.fillOval(0, 0, 18, 18);
        g.setColor(GREY);
        g.drawOval(0, 0, 17, 17);
        // The full ball reuses ball at diameter 18, placed after a one-pixel gap.
        g.drawImage(ball(18), 19, 0, null);
        return im;
    }

    /** 7-10: a glyph sheet laid out by the metrics (line height, space, then x and width from 33). */
    static BufferedImage glyphs(Font font, short[] m, int set, Color ink) throws Throwable {
        int[] extraX = field("TextRenderer", "offsetTables", int[][].class)[set];
        int[] extraW = field("TextRenderer", "advanceTables", int[][].class)[set];
        byte[] codes = field("TextRenderer", "charCodes", byte[].class);
        // The sheet width starts at the right end of extra glyph 24 and grows to cover every ASCII
        // cell in the metrics.
        int width = extraX[24] + extraW[24];
        for (int i = 2; i < m.length; i += 2) width = Math.max(width, m[i] + m[i + 1]);
        BufferedImage im = canvas(width, m[0]);
        Graphics2D g = draw(im);
        // Pair i describes character 32 + i / 2, so i = 2 is '!'.
        for (int i = 2; i < m.length; i += 2) glyph(g, font, (char) (32 + i / 2), m[i], m[i + 1], m[0], ink);
        // The byte is masked with 255 so codes above 127 give characters 128-255 instead of
        // negative values.
        for (int i = 0; i < codes.length; i++) glyph(g, font, (char) (codes[i] & 255), extraX[i], extraW[i], m[0], ink);
        return im;
    }

    /**
     * Draws c into the cell x..x+w with its baseline at row 8, centred; a glyph wider than the cell
     * or reaching above the sheet (accented capitals) is squeezed to fit.
     */
    static void glyph(Graphics2D g, Font font, char c, int x, int w, int h, Color ink) {
        // Each glyph is rendered alone on a scratch image at baseline 12, and its inked bounding
        // box is measured.
        BufferedImage one = canvas(32, 24);
        Graphics2D t = draw(one);
        t.setFont(font);
        t.setColor(ink);
        t.drawString(String.valueOf(c), 8, 12);
        int x0 = 32, x1 = -1, y0 = 24, y1 = -1;
        for (int y = 0; y < 24; y++)
            for (int xx = 0; xx < 32; xx++)
                if (one.getRGB(xx, y) >>> 24 != 0) {
                    x0 = Math.min(x0, xx);
                    x1 = Math.max(x1, xx);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
        if (x1 < 0) return;
        // Ink wider than the cell is scaled to w; narrower ink is centred. Example: w 6 with ink 4
        // wide gives dx = x + 1.
        int dw = Math.min(w, x1 - x0 + 1), dx = x + (w - dw) / 2;
        // Subtracting 4 moves baseline 12 to row 8. Clamping the top to 0 and the bottom to h
        // squeezes tall glyphs vertically, because the source box is still drawn whole.
        g.drawImage(one, dx, Math.max(0, y0 - 4), dx + dw, Math.min(h, y1 - 3), x0, y0, x1 + 1, y1 + 1, null);
    }

    /** 11, 12: the 25 x 10 marker ring, PLTE-less at depth 2; data.mrg entry 1 gives the colours. */
    static byte[] marker(int ring) {
        BufferedImage im = canvas(25, 10);
        Graphics2D g = draw(im);
        // Index 1 forms the outer edge, ring (2 or 3) the band inside it; depth 2 holds indices
        // 0-3.
        paint(g, 1).fillOval(0, 0, 25, 10);
        paint(g, ring).fillOval(1, 1, 23, 8);
        // Clear sets the centre pixels to alpha 0, which indices maps to transparent index 0.
        g.setComposite(AlphaComposite.Clear);
        g.fillOval(5, 3, 15, 4);
        return png(25, 10, 2, indices(im), null, true);
    }

    /** 13: five 25 x 10 cells of a flickering ring of fire. */
    static BufferedImage flames() {
        BufferedImage im = canvas(125, 10);
        Graphics2D g = draw(im);
        for (int f = 0; f < 5; f++) {
            g.setColor(new Color(255, 80, 0));
            g.fillOval(f * 25, 0, 25, 10);
            g.setColor(GOLD);
            // Spark x offsets shift by 2 per frame: frame 0 gives 2, 8, 14, 20 and frame 1 gives
            // 4, 10, 16, 22, with rows 1-3 cycling, so the frames flicker.
            for (int k = 0; k < 4; k++) g.fillRect(f * 25 + 2 + (k * 6 + f * 2) % 21, 1 + (k + f) % 3, 2, 3);
            g.setComposite(AlphaComposite.Clear);
            g.fillOval(f * 25 + 5, 3, 15, 4);
            // SrcOver is restored so the next frame's fills paint instead of clearing.
            g.setComposite(AlphaComposite.SrcOver);
        }
        return im;
    }

    /** 14: start-up logo, three 37 x 54 frames of a ball dropping through a hoop. */
    static BufferedImage logoFrames() {
        BufferedImage im = canvas(111, 54);
        Graphics2D g = draw(im);
        for (int f = 0; f < 3; f++) {
            int x = f * 37;
            g.setColor(ORANGE);
            // The ball drops 16 rows per frame (y 4, 20, 36), passing the rim at row 30.
            g.fillOval(x + 12, 4 + f * 16, 13, 13);
            g.setColor(new Color(200, 40, 24));
            g.fillRect(x + 6, 30, 25, 3);
            g.setColor(GREY);
            // Four net strands converge from the rim to row 46.
            for (int k = 0; k < 4; k++) g.drawLine(x + 8 + k * 7, 33, x + 12 + k * 4, 46);
        }
        return im;
    }

    static BufferedImage label(String text, Font font, Color ink, int w, int h) {
        BufferedImage im = canvas(w, h);
        Graphics2D g = draw(im);
        g.setFont(font);
        g.setColor(ink);
        // Baseline 4 rows above the bottom leaves room for descenders.
        centred(g, text, w / 2, h - 4);
        return im;
    }

    /** 16: title splash. */
    static BufferedImage title() throws Throwable {
        BufferedImage im = canvas(176, 220);
        Graphics2D g = draw(im);
        g.setColor(NAVY);
        g.fillRect(0, 0, 176, 220);
        g.setColor(new Color(40, 56, 112));
        g.drawOval(28, 100, 120, 60);
        g.drawLine(0, 130, 176, 130);
        g.drawImage(ball(56), 60, 40, null);
        g.setFont(font("DejaVuSans-Bold.ttf", 22));
        g.setColor(ORANGE);
        centred(g, "BASKETBALL", 88, 140);
        g.setFont(font("DejaVuSans-Bold.ttf", 16));
        g.setColor(Color.WHITE);
        centred(g, "2 ON 2", 88, 164);
        return im;
    }

    /** 17-21: the key legend shown before a match (state 7), centred on (88, 120). */
    static BufferedImage keyLegend() throws Throwable {
        String[][] keys = {{"2 4 6 8", "move"}, {"1 3 7 9", "diagonals"}, {"5", "shoot / block"}, {"*", "pass / switch"},
                {"0", "steal"}, {"#", "special dunk"}, {"Left soft", "pause"}};
        // One 16-pixel row per key below a 20-pixel heading: 7 keys give 132 rows, and baselines
        // run from 32 to 128.
        BufferedImage im = canvas(150, 20 + 16 * keys.length);
        Graphics2D g = draw(im);
        g.setFont(font("DejaVuSans-Bold.ttf", 11));
        g.setColor(GOLD);
        centred(g, "KEYS", 75, 12);
        g.setFont(font("DejaVuSans-Bold.ttf", 9));
        for (int i = 0; i < keys.length; i++) {
            g.setColor(GOLD);
            g.drawString(keys[i][0], 4, 32 + 16 * i);
            g.setColor(Color.WHITE);
            g.drawString(keys[i][1], 66, 32 + 16 * i);
        }
        return im;
    }

    /** 23: menu background; the menu rows start at y 52. */
    static BufferedImage menuBackground() throws Throwable {
        BufferedImage im = canvas(176, 220);
        Graphics2D g = draw(im);
        g.setColor(NAVY);
        g.fillRect(0, 0, 176, 220);
        g.setColor(new Color(32, 44, 92));
        g.drawOval(38, 90, 100, 70);
        g.drawLine(0, 125, 176, 125);
        g.drawRect(8, 46, 159, 150);
        g.setFont(font("DejaVuSans-Bold.ttf", 14));
        g.setColor(ORANGE);
        centred(g, "BASKETBALL 2 ON 2", 88, 30);
        return im;
    }

    /** 24-26: season result pictures, drawn under the message. */
    static BufferedImage result(String text, Color colour, boolean cup) throws Throwable {
        BufferedImage im = canvas(64, 36);
        Graphics2D g = draw(im);
        g.setColor(colour);
        if (cup) {
            // The cup is a block, a rounded bowl and a stem; the other results show a small ball.
            g.fillRect(24, 2, 16, 10);
            g.fillOval(24, 6, 16, 12);
            g.fillRect(30, 16, 4, 6);
        } else {
            g.drawImage(ball(18), 23, 2, null);
        }
        g.setFont(font("DejaVuSans-Bold.ttf", 9));
        centred(g, text, 32, 33);
        return im;
    }

    /** 27, 28: soft-key backgrounds, 60 x 14 at the bottom corners. */
    static BufferedImage softKey(boolean right) {
        BufferedImage im = canvas(60, 14);
        Graphics2D g = draw(im);
        g.setColor(new Color(48, 48, 64));
        // The shape is drawn larger than the 60 x 14 canvas and shifted 8 left for the left key,
        // so only the corner toward the screen centre shows rounding.
        g.fillRoundRect(right ? 0 : -8, 0, 68, 20, 8, 8);
        g.setColor(GREY);
        g.drawRoundRect(right ? 0 : -8, 0, 67, 20, 8, 8);
        return im;
    }

    // ---- PNG ------------------------------------------------------------------------------------

    /** An indexed PNG of a full-colour picture: its own colours, a transparent one first. */
    static byte[] encode(BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        Map<Integer, Integer> colours = new LinkedHashMap<>();
        boolean clear = false;
        // Any pixel with alpha below 128 counts as transparent; if one exists, index 0 is reserved
        // for it before other colours.
        for (int i = 0; i < w * h; i++) clear |= im.getRGB(i % w, i / w) >>> 24 < 128;
        if (clear) colours.put(-1, 0);
        byte[] idx = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            int argb = im.getRGB(i % w, i / w);
            // Semi-transparent pixels merge into the transparent entry, and opaque ones are keyed
            // by RGB alone; the insertion order of the LinkedHashMap fixes each index.
            int key = argb >>> 24 < 128 ? -1 : argb & 0xffffff;
            colours.putIfAbsent(key, colours.size());
            idx[i] = (byte) (int) colours.get(key);
        }
        int n = colours.size();
        if (n > 256) throw new IllegalStateException("picture has " + n + " colours");
        int[] plte = new int[n];
        // The transparent key -1 becomes black in the palette; tRNS makes it invisible anyway.
        colours.forEach((rgb, i) -> plte[i] = Math.max(rgb, 0));
        // Smallest depth that holds n: 2 colours give depth 1, up to 4 give 2, up to 16 give 4,
        // otherwise 8.
        return png(w, h, n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8, idx, plte, clear);
    }

    /** PNG colour type 3; plte may be null (the reader splices it in); clear makes index 0 transparent. */
    static byte[] png(int w, int h, int depth, byte[] idx, int[] plte, boolean clear) {
        // Bytes per row. Example: 25 pixels at depth 2 need (50 + 7) / 8 = 7 bytes.
        int stride = (w * depth + 7) / 8;
        // Each row carries a leading filter byte left at 0 (no filter).
        byte[] raw = new byte[h * (stride + 1)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int bit = x * depth, at = y * (stride + 1) + 1 + bit / 8;
                // Packs pixels most significant bits first. At depth 2, x = 1 lands at bit 2 and
                // is shifted 8 - 2 - 2 = 4; the mask drops bits above the depth.
                raw[at] |= (idx[y * w + x] & (1 << depth) - 1) << (8 - depth - bit % 8);
            }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // The default Deflater writes the zlib wrapper PNG expects; closing the stream finishes
        // the data before z is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z, deflater)) {
            d.write(raw);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Width and height as big-endian 32-bit values with the top two bytes zero, then depth,
        // colour type 3, and zero compression, filter and interlace.
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, (byte) depth, 3, 0, 0, 0};
        // Standard PNG signature, then chunks in the order PNG requires: PLTE before tRNS, both
        // before IDAT. A one-byte tRNS makes only index 0 fully transparent.
        return concat(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, chunk("IHDR", ihdr), plte == null ? new byte[0] : plte(plte),
                clear ? chunk("tRNS", new byte[1]) : new byte[0], chunk("IDAT", z.toByteArray()), chunk("IEND", new byte[0]));
    }

    static byte[] chunk(String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(latin1(type));
        crc.update(body);
        // The CRC covers type and body, while the length counts only the body; both are written
        // big-endian.
        int n = body.length, c = (int) crc.getValue();
        return concat(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, latin1(type), body,
                new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---- tunes ----------------------------------------------------------------------------------

    static void tunes(Path out) throws Throwable {
        // Each row: file name, beats per minute, channel, program and a space-separated list of
        // note/length pairs.
        for (String[] r : rows("tunes.txt")) {
            // Four ticks per quarter note, so a length of 1 is a sixteenth.
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track track = seq.createTrack();
            // Microseconds per quarter note; 120 bpm gives 500000.
            int channel = Integer.parseInt(r[2]), tick = 0, tempo = 60000000 / Integer.parseInt(r[1]);
            // Meta event 0x51 sets the tempo from three big-endian bytes at tick 0.
            track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo}, 3), 0));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, channel, Integer.parseInt(r[3]), 0), 0));
            for (String note : r[4].split(" ")) {
                String[] nl = note.split("/");
                int len = Integer.parseInt(nl[1]);
                if (!nl[0].equals("R")) {
                    // The octave comes from the last character and the pitch letter from the
                    // first, using the semitone positions in "C D EF G A B". Example: A4 gives 12
                    // * 5 + 9 = 69 and C4 gives 60.
                    int key = 12 * (nl[0].charAt(nl[0].length() - 1) - '0' + 1) + "C D EF G A B".indexOf(nl[0].charAt(0));
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, key, 100), tick));
                    // Note-off falls at the end of the note's length; a rest (R) only advances the
                    // tick.
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), tick + len));
                }
                tick += len;
            }
            // Written as a type-0 MIDI file holding the single track.
            MidiSystem.write(seq, 0, out.resolve(r[0] + ".mid").toFile());
        }
    }
}
