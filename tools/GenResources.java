/*
 * Builds each binary resource file from readable sources and writes it to the output directory.
 * The main method walks res/resources.txt and passes each entry line to entry, which picks a
 * builder (font, sprites, hex, flat PNG or string table); each builder reads its own source
 * through lines. Once every source has parsed, check tests the results against fixed entry counts
 * and the PNG size limit, and only then are files written. Static state is shared across the run:
 * res must be set before any source is read, where names the current source location for error
 * messages, strings caches the parsed string table, and expr/pos hold the expression parser's
 * position.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every /220_EN resource file from the readable sources under res/.
 *
 * Usage: java tools/GenResources.java RES_DIR OUT_DIR
 *
 * res/resources.txt lists the output files and their entries; it names the font, sprite and
 * sound sources. res/strings.txt is the string table. Formats:
 *
 * Common: '#' starts a comment. Numbers are integers or small expressions without spaces over
 * + - * / ( ) and the symbol H (the font height, below). Colours are 0xRRGGBB.
 *
 * resources.txt:
 *   archive NAME           following entry lines are the archive's entries, in order
 *   file NAME              the next entry line is the whole file
 *   entry lines:  empty | font PATH | sprites PATH | hex PATH | png W H COLOUR
 *                 | strings | stringends     (string data, string end offsets)
 *
 * Font source:  face N, style N, size N, spacing N, then one "colour C" line per layer.
 *
 * Sprite source:
 *   sheet W H                  one layer: a transparent W x H PNG
 *   module I X Y W H [COLOUR]  modules 0, 1, 2 ... in order; COLOUR fills the rect in every sheet
 *   frame F [LAST]             the parts below belong to frame F (or to each of F..LAST);
 *                              frames not listed are empty
 *   part M DX DY [FLAGS]       M = module index, or -1 for a bare point
 *   anim A [LAST]              the aframes below belong to anim A (or to each of A..LAST)
 *   aframe F DX DY TICKS [FLAGS]
 */
public class GenResources {
    /** Font height of Font.SIZE_SMALL on the emulator's default device; H in the sources. */
    static final int H = 12;
    /** PokerCanvas.streamBuffer's minimum size: every PNG read through it must fit. */
    static final int STREAM_BUFFER = 13312;
    /** Entry counts fixed by the code. */
    static final Map<String, Integer> ENTRY_COUNTS = Map.of("s0", 14, "s2", 1, "gb", 6, "snd", 12,
            "g1", 6, "g2", 6, "g3", 6, "g4", 6, "g5", 6);
    /**
     * These names must appear in resources.txt as single-entry files, not as archives.
     */
    static final List<String> PLAIN_FILES = List.of("gl", "b", "m", "0", "1", "2", "3", "4");

    /**
     * Set once in main before anything is read; lines and strings resolve every source path
     * against it.
     */
    static Path res;
    /**
     * Each parser sets this to "file:line" as it reads and resets it to the bare file name after
     * its loop, so checks made after parsing report the file rather than its last line.
     */
    static String where = "";
    /**
     * Null until strings() first runs; after that it holds the parsed table for both string
     * entries.
     */
    static List<byte[]> strings;

    public static void main(String[] args) {
        try {
            if (args.length != 2) {
                throw new IllegalArgumentException("usage: java tools/GenResources.java RES_DIR OUT_DIR");
            }
            res = Path.of(args[0]);
            Path out = Path.of(args[1]);
            // LinkedHashMap keeps the resources.txt order, so files are written and reported in
            // the order they are listed; isArchive is keyed the same way.
            Map<String, List<byte[]>> files = new LinkedHashMap<>();
            Map<String, Boolean> isArchive = new LinkedHashMap<>();
            // The file now collecting entry lines; it stays null until the first archive or file
            // line, so an entry before it is rejected.
            String current = null;
            for (Line l : lines("resources.txt")) {
                where = l.at();
                String[] t = l.t;
                if (t[0].equals("archive") || t[0].equals("file")) {
                    need(t, 2, 2);
                    if (files.containsKey(t[1])) {
                        fail("'" + t[1] + "' is listed twice");
                    }
                    current = t[1];
                    files.put(current, new ArrayList<>());
                    isArchive.put(current, t[0].equals("archive"));
                } else {
                    if (current == null) {
                        fail("entry before any 'archive' or 'file'");
                    }
                    // A plain file that already holds one entry refuses a second, which is why
                    // get(0) below is the whole file.
                    if (!isArchive.get(current) && !files.get(current).isEmpty()) {
                        fail("file '" + current + "' takes exactly one entry");
                    }
                    files.get(current).add(entry(t));
                }
            }
            where = "resources.txt";
            check(files, isArchive);
            Files.createDirectories(out);
            for (Map.Entry<String, List<byte[]>> f : files.entrySet()) {
                // An archive gets an offset table in front of its entries; a plain file is its
                // single entry's bytes unchanged.
                byte[] data = isArchive.get(f.getKey()) ? archive(f.getValue()) : f.getValue().get(0);
                Files.write(out.resolve(f.getKey()), data);
                System.out.println("GenResources: " + f.getKey() + " " + data.length + " bytes");
            }
        } catch (Exception e) {
            // fail, need and the argument check throw these two types, so their text is already
            // readable; any other exception, such as an I/O or image error, is shown with its
            // class name.
            String message = e instanceof IllegalStateException || e instanceof IllegalArgumentException
                    ? e.getMessage() : e.toString();
            System.err.println("GenResources: error: " + (where.isEmpty() ? "" : where + ": ") + message);
            // Any error ends the run with status 1; files already written before a write failure
            // stay in place.
            System.exit(1);
        }
    }

    /** Checks the entry counts, the required files and the PNG sizes. */
    static void check(Map<String, List<byte[]>> files, Map<String, Boolean> isArchive) {
        // Map.of has no fixed iteration order, so when several archives are wrong, which one is
        // reported first can vary.
        for (Map.Entry<String, Integer> e : ENTRY_COUNTS.entrySet()) {
            List<byte[]> entries = files.get(e.getKey());
            // The null test short-circuits first, so isArchive.get is only called for a name that
            // exists.
            if (entries == null || !isArchive.get(e.getKey())) {
                fail("archive '" + e.getKey() + "' is missing");
            }
            if (entries.size() != e.getValue()) {
                fail("archive '" + e.getKey() + "' has " + entries.size() + " entries, needs " + e.getValue());
            }
        }
        for (String name : PLAIN_FILES) {
            // files.get is tested first because isArchive.get on an unlisted name returns null,
            // which would fail when unboxed.
            if (files.get(name) == null || isArchive.get(name)) {
                fail("file '" + name + "' is missing");
            }
        }
        for (Map.Entry<String, List<byte[]>> f : files.entrySet()) {
            String name = f.getKey();
            if (!isArchive.get(name) && f.getValue().size() != 1) {
                fail("file '" + name + "' takes exactly one entry");
            }
            // gl is read by Image.createImage(String), not through streamBuffer.
            if (name.matches("[0-4bm]|g[1-5]")) {
                for (byte[] png : f.getValue()) {
                    if (png.length > STREAM_BUFFER) {
                        fail("'" + name + "': a PNG of " + png.length + " bytes exceeds " + STREAM_BUFFER);
                    }
                }
            }
        }
    }

    /**
     * need counts the keyword as a token, so need(t, 2, 2) means exactly one value. For example
     * "png 176 H*2 0x000000" has four tokens and yields an opaque 176 x 24 black PNG.
     */
    static byte[] entry(String[] t) throws IOException {
        switch (t[0]) {
            case "empty":
                need(t, 1, 1);
                return new byte[0];
            case "font":
                need(t, 2, 2);
                return font(t[1]);
            case "sprites":
                need(t, 2, 2);
                return sprites(t[1]);
            case "hex":
                need(t, 2, 2);
                return hex(t[1]);
            case "png":
                need(t, 4, 4);
                return png(flat(num(t[1]), num(t[2]), colour(t[3])));
            case "strings":
            case "stringends":
                need(t, 1, 1);
                // Both kinds read the same cached table, so their counts and offsets always agree.
                return t[0].equals("strings") ? stringData() : stringEnds();
            default:
                // fail throws by itself; the throw only gives the compiler a path that ends the
                // switch.
                throw fail("unknown entry kind '" + t[0] + "'");
        }
    }

    /** Archive layout: u16 LE N, N x u32 LE offsets, the entries. */
    static byte[] archive(List<byte[]> entries) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count is the number of offsets, one more than the entries, because each entry i
        // spans offsets i to i+1. For entries of 3 and 5 bytes the header is 03 00, then offsets
        // 0, 3 and 8, then the 8 data bytes.
        le(b, entries.size() + 1, 2);
        int offset = 0;
        le(b, 0, 4);
        for (byte[] e : entries) {
            offset += e.length;
            le(b, offset, 4);
        }
        for (byte[] e : entries) {
            b.writeBytes(e);
        }
        return b.toByteArray();
    }

    /**
     * Every line must be a keyword plus one value; a repeated face, style, size or spacing keeps
     * its last value, and colour lines add layers in order.
     */
    static byte[] font(String file) throws IOException {
        Map<String, Integer> v = new TreeMap<>();
        List<Integer> colours = new ArrayList<>();
        for (Line l : lines(file)) {
            where = l.at();
            String[] t = l.t;
            need(t, 2, 2);
            if (t[0].equals("colour")) {
                colours.add(colour(t[1]));
            } else if (List.of("face", "style", "size", "spacing").contains(t[0])) {
                v.put(t[0], num(t[1]));
            } else {
                fail("unknown keyword '" + t[0] + "'");
            }
        }
        where = file;
        // Only the four known keywords are ever stored in v, so a size of 4 means all of them are
        // present.
        if (v.size() != 4 || colours.isEmpty()) {
            fail("a font needs face, style, size, spacing and at least one colour");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Layout: two bytes of value 1, the layer count, spacing, face, style and size as single
        // bytes, then one 4-byte big-endian colour per layer.
        d.writeByte(1);
        d.writeByte(1);
        d.writeByte(u8(colours.size()));
        d.writeByte(u8(v.get("spacing")));
        d.writeByte(u8(v.get("face")));
        d.writeByte(u8(v.get("style")));
        d.writeByte(u8(v.get("size")));
        for (int c : colours) {
            // colour() sets the alpha byte to 0xFF; the mask clears it so each layer is stored as
            // 0x00RRGGBB.
            d.writeInt(c & 0xFFFFFF);
        }
        return b.toByteArray();
    }

    /**
     * Frames live in a TreeMap because their indices may skip numbers, while anims must be dense
     * and go in a list. targets holds every list that the following part or aframe lines add to,
     * and inFrame says whether those lists are frames or anims.
     */
    static byte[] sprites(String file) throws IOException {
        List<int[]> sheets = new ArrayList<>();
        List<int[]> modules = new ArrayList<>(); // x, y, w, h, argb (0 = transparent)
        TreeMap<Integer, List<int[]>> frames = new TreeMap<>();
        List<List<int[]>> anims = new ArrayList<>();
        List<List<int[]>> targets = null;
        boolean inFrame = false;
        for (Line l : lines(file)) {
            where = l.at();
            String[] t = l.t;
            switch (t[0]) {
                case "sheet":
                    need(t, 3, 3);
                    sheets.add(new int[]{num(t[1]), num(t[2])});
                    break;
                case "module": {
                    need(t, 6, 7);
                    // Modules must be declared as 0, 1, 2 ..., so a module's index is its position
                    // in the list.
                    if (num(t[1]) != modules.size()) {
                        fail("module " + modules.size() + " expected");
                    }
                    // A missing colour is stored as 0, which leaves the module's pixels
                    // transparent in every sheet.
                    modules.add(new int[]{u16(num(t[2])), u16(num(t[3])), u16(num(t[4])), u16(num(t[5])),
                            t.length > 6 ? colour(t[6]) : 0});
                    break;
                }
                case "frame":
                case "anim": {
                    need(t, 2, 3);
                    int first = num(t[1]);
                    int last = t.length > 2 ? num(t[2]) : first;
                    inFrame = t[0].equals("frame");
                    // Frame numbers may jump but must rise: after "frame 0 2" the next must be at
                    // least 3, and "frame 5" then leaves 3 and 4 empty. An anim must take exactly
                    // the next index.
                    int next = inFrame ? (frames.isEmpty() ? 0 : frames.lastKey() + 1) : anims.size();
                    if (inFrame ? first < next : first != next) {
                        fail(t[0] + " " + first + ": indices must " + (inFrame ? "increase" : "run 0, 1, 2 ..."));
                    }
                    if (last < first) {
                        fail("range " + first + ".." + last + " is empty");
                    }
                    // A range such as "frame 2 4" creates three lists, and every part that follows
                    // goes into each of them.
                    targets = new ArrayList<>();
                    for (int i = first; i <= last; i++) {
                        List<int[]> list = new ArrayList<>();
                        targets.add(list);
                        if (inFrame) {
                            frames.put(i, list);
                        } else {
                            anims.add(list);
                        }
                    }
                    break;
                }
                case "part":
                case "aframe": {
                    boolean part = t[0].equals("part");
                    // Parts are valid only under a frame header and aframes only under an anim
                    // header; a part after an anim header is rejected.
                    if (targets == null || part != inFrame) {
                        fail("'" + t[0] + "' outside " + (part ? "a frame" : "an anim"));
                    }
                    need(t, part ? 4 : 5, part ? 5 : 6);
                    // A part is module, dx, dy, flags; an aframe is frame, dx, dy, ticks, flags.
                    // Offsets are signed 16-bit, flags and ticks single bytes, and a missing flags
                    // value is 0.
                    int[] v = part
                            ? new int[]{num(t[1]), s16(num(t[2])), s16(num(t[3])), u8(t.length > 4 ? num(t[4]) : 0)}
                            : new int[]{num(t[1]), s16(num(t[2])), s16(num(t[3])), u8(num(t[4])), u8(t.length > 5 ? num(t[5]) : 0)};
                    // -1 is accepted for a bare point with no module.
                    if (part && (v[0] < -1 || v[0] >= modules.size())) {
                        fail("module " + v[0] + " is not declared");
                    }
                    if (!part && v[3] < 1) {
                        fail("an aframe lasts at least 1 tick");
                    }
                    // The same array is added to every list in the range, so those frames or anims
                    // hold identical rows.
                    for (List<int[]> list : targets) {
                        list.add(v);
                    }
                    break;
                }
                default:
                    fail("unknown keyword '" + t[0] + "'");
            }
        }
        where = file;
        // The highest frame index plus one, so gaps count as empty frames; aframes are checked
        // only here because an anim may name a frame declared later in the file.
        int frameCount = frames.isEmpty() ? 0 : frames.lastKey() + 1;
        for (List<int[]> a : anims) {
            for (int[] af : a) {
                if (af[0] < 0 || af[0] >= frameCount) {
                    fail("an aframe shows frame " + af[0] + ", which does not exist");
                }
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Big-endian header: bytes 1 and 0, the sheet count, a 0 byte, then the u16 module count.
        d.writeByte(1);
        d.writeByte(0);
        d.writeByte(u8(sheets.size()));
        d.writeByte(0);
        d.writeShort(u16(modules.size()));
        for (int[] m : modules) {
            for (int i = 0; i < 4; i++) {
                // Only x, y, w and h go into the table; a module's colour appears only as pixels
                // in the sheets.
                d.writeShort(m[i]);
            }
        }
        d.writeShort(u16(frameCount));
        for (int f = 0; f < frameCount; f++) {
            // An unlisted frame index is written as a zero part count.
            List<int[]> parts = frames.getOrDefault(f, List.of());
            d.writeByte(u8(parts.size()));
            for (int[] p : parts) {
                // writeShort keeps the low 16 bits, so module index -1 is written as FF FF.
                d.writeShort(p[0]);
                d.writeShort(p[1]);
                d.writeShort(p[2]);
                d.writeByte(p[3]);
            }
        }
        d.writeShort(u16(anims.size()));
        for (List<int[]> a : anims) {
            d.writeByte(u8(a.size()));
            for (int[] af : a) {
                d.writeShort(af[0]);
                d.writeShort(af[1]);
                d.writeShort(af[2]);
                d.writeByte(af[3]);
                d.writeByte(af[4]);
            }
        }
        // Each sheet is stored as a 4-byte big-endian length followed by its PNG. Every module is
        // tested against every sheet, so each sheet must hold all modules: a module at x 10 with
        // width 20 needs a sheet at least 30 wide.
        for (int[] s : sheets) {
            BufferedImage img = new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_ARGB);
            for (int[] m : modules) {
                if (m[0] + m[2] > s[0] || m[1] + m[3] > s[1]) {
                    fail("module " + modules.indexOf(m) + " lies outside the " + s[0] + "x" + s[1] + " sheet");
                }
                for (int y = m[1]; y < m[1] + m[3]; y++) {
                    for (int x = m[0]; x < m[0] + m[2]; x++) {
                        // A new TYPE_INT_ARGB image starts with every pixel at 0, so modules
                        // without a colour remain transparent.
                        if (m[4] != 0) {
                            img.setRGB(x, y, m[4]);
                        }
                    }
                }
            }
            byte[] p = png(img);
            d.writeInt(p.length);
            d.write(p);
        }
        return b.toByteArray();
    }

    /**
     * Every token must be exactly two hex digits, and lines are joined in order: "0a FF" gives the
     * bytes 0x0A, 0xFF.
     */
    static byte[] hex(String file) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Line l : lines(file)) {
            where = l.at();
            for (String s : l.t) {
                if (!s.matches("[0-9A-Fa-f]{2}")) {
                    fail("'" + s + "' is not a hex byte");
                }
                b.write(Integer.parseInt(s, 16));
            }
        }
        return b.toByteArray();
    }

    static BufferedImage flat(int w, int h, int argb) {
        // TYPE_INT_RGB has no alpha channel, so the image is opaque whatever alpha argb carries.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The encoded length depends on image content, which is why check tests the resulting byte
        // count rather than the dimensions.
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---- string table (s0 entries 4 and 5) ----

    static List<byte[]> strings() throws IOException {
        // Both string entries and stringEnds' two loops reuse this table, so strings.txt is parsed
        // once per run.
        if (strings != null) {
            return strings;
        }
        strings = new ArrayList<>();
        // Read directly rather than through lines because a '#' or a run of spaces inside a
        // string's text must be kept.
        List<String> text = Files.readAllLines(res.resolve("strings.txt"), StandardCharsets.UTF_8);
        for (int n = 0; n < text.size(); n++) {
            where = "strings.txt:" + (n + 1);
            String s = text.get(n);
            if (s.endsWith("\r")) {
                s = s.substring(0, s.length() - 1);
            }
            // Only a line that starts with '#' is a comment here; a '#' later in the text is part
            // of the string.
            if (s.isBlank() || s.startsWith("#")) {
                continue;
            }
            int colon = s.indexOf(':');
            // The id is the digits before the first colon; everything after it, spaces included,
            // is the text.
            if (colon < 0 || !s.substring(0, colon).matches("[0-9]+")) {
                fail("expected '<id>:<text>'");
            }
            // Ids must equal their position: "0:Deal" followed by "2:Fold" fails with id 1
            // expected.
            if (Integer.parseInt(s.substring(0, colon)) != strings.size()) {
                fail("id " + strings.size() + " expected: ids must run 0, 1, 2 ... without gaps");
            }
            StringBuilder u = new StringBuilder();
            for (int i = colon + 1; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    // A backslash at the end of the line reads as a space, which is then rejected
                    // as an unknown escape.
                    char e = ++i < s.length() ? s.charAt(i) : ' ';
                    if (e != 'n' && e != '\\') {
                        fail("unknown escape; only \\n and \\\\ are allowed");
                    }
                    c = e == 'n' ? '\n' : '\\';
                } else if (c > 127) {
                    fail("character '" + c + "' is not US-ASCII");
                }
                u.append(c);
            }
            strings.add(u.toString().getBytes(StandardCharsets.US_ASCII));
        }
        where = "strings.txt";
        if (strings.isEmpty()) {
            fail("no strings");
        }
        return strings;
    }

    static byte[] stringData() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each string is followed by a zero byte, so every string's end offset points just past
        // its terminator.
        for (byte[] s : strings()) {
            b.writeBytes(s);
            b.write(0);
        }
        // The end offsets are u16, so the data, terminators included, must fit in 65535 bytes.
        if (b.size() > 0xFFFF) {
            fail("string data is " + b.size() + " bytes; u16 end offsets reach 65535");
        }
        return b.toByteArray();
    }

    static byte[] stringEnds() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A u16 LE count, then one u16 LE end per string with no leading zero. For "Hi" and "Bet"
        // the data is 7 bytes and this table is 02 00, 03 00, 07 00; string i starts where string
        // i-1 ends, and the first starts at 0.
        le(b, strings().size(), 2);
        int end = 0;
        for (byte[] s : strings()) {
            end += s.length + 1;
            le(b, end, 2);
        }
        return b.toByteArray();
    }

    // ---- small helpers ----

    /** One source line, split on blanks; at is "file:line" for error messages. */
    record Line(String at, String[] t) {}

    /** The non-empty lines of a source file, with '#' comments removed. */
    static List<Line> lines(String file) throws IOException {
        List<Line> out = new ArrayList<>();
        List<String> text = Files.readAllLines(res.resolve(file), StandardCharsets.UTF_8);
        for (int n = 0; n < text.size(); n++) {
            String s = text.get(n);
            // A '#' anywhere ends the line, so values cannot contain '#'.
            int hash = s.indexOf('#');
            s = (hash >= 0 ? s.substring(0, hash) : s).trim();
            if (!s.isEmpty()) {
                // Trimming before splitting on runs of whitespace means no token is ever empty, so
                // t[0] always exists.
                out.add(new Line(file + ":" + (n + 1), s.split("\\s+")));
            }
        }
        return out;
    }

    /**
     * Always throws; the return type lets callers write "throw fail(...)" where the compiler needs
     * a statement that ends a path.
     */
    static RuntimeException fail(String message) {
        throw new IllegalStateException(message);
    }

    static void need(String[] t, int min, int max) {
        // The keyword counts toward min and max, so the message subtracts one: need(t, 6, 7)
        // reports "takes 5 to 6 values".
        if (t.length < min || t.length > max) {
            fail("'" + t[0] + "' takes " + (min == max ? "" + (min - 1) : (min - 1) + " to " + (max - 1)) + " values");
        }
    }

    static int colour(String s) {
        if (!s.matches("0x[0-9A-Fa-f]{6}")) {
            fail("colour '" + s + "' is not 0xRRGGBB");
        }
        // The alpha byte is forced to 0xFF, so 0x336699 becomes 0xFF336699.
        return 0xFF000000 | Integer.parseInt(s.substring(2), 16);
    }

    static int u8(int v) {
        return range(v, 0, 255);
    }

    static int u16(int v) {
        return range(v, 0, 0xFFFF);
    }

    static int s16(int v) {
        return range(v, -0x8000, 0x7FFF);
    }

    /**
     * Returns v unchanged when it lies in lo..hi inclusive, so calls can wrap values in place.
     */
    static int range(int v, int lo, int hi) {
        if (v < lo || v > hi) {
            fail(v + " is outside " + lo + ".." + hi);
        }
        return v;
    }

    static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Low byte first; write(int) keeps only the low 8 bits, so 0x1234 over two bytes gives
            // 34 12.
            b.write(v >>> (8 * i));
        }
    }

    // Numbers: integer expressions over + - * / ( ) and H.
    static String expr;
    /**
     * Shared cursor for the parser below; num resets expr and pos on every call.
     */
    static int pos;

    /**
     * Recursive descent: sum handles + and -, product handles * and /, and factor the rest, so *
     * and / bind tighter and equal-rank operators run left to right. "H*2+4" gives 28 and "2+3*H"
     * gives 38.
     */
    static int num(String s) {
        expr = s;
        pos = 0;
        int v = sum();
        // Input left unparsed fails the whole number, so "12px" is rejected instead of read as 12.
        if (pos != s.length()) {
            fail("bad number '" + s + "'");
        }
        return v;
    }

    static int sum() {
        int v = product();
        while (pos < expr.length() && (expr.charAt(pos) == '+' || expr.charAt(pos) == '-')) {
            v = expr.charAt(pos++) == '+' ? v + product() : v - product();
        }
        return v;
    }

    static int product() {
        int v = factor();
        while (pos < expr.length() && (expr.charAt(pos) == '*' || expr.charAt(pos) == '/')) {
            // Java integer division truncates toward zero, so "H/5" gives 2; dividing by zero
            // throws ArithmeticException, which main reports with its class name.
            v = expr.charAt(pos++) == '*' ? v * factor() : v / factor();
        }
        return v;
    }

    static int factor() {
        char c = pos < expr.length() ? expr.charAt(pos) : ' ';
        // Unary minus recurses, so "--3" gives 3 and "-(H)" gives -12.
        if (c == '-') {
            pos++;
            return -factor();
        }
        if (c == 'H') {
            pos++;
            return H;
        }
        if (c == '(') {
            pos++;
            int v = sum();
            // pos advances past the closing ')' only when one is present; otherwise the expression
            // fails.
            if (pos >= expr.length() || expr.charAt(pos++) != ')') {
                fail("missing ')' in '" + expr + "'");
            }
            return v;
        }
        int start = pos;
        while (pos < expr.length() && Character.isDigit(expr.charAt(pos))) {
            pos++;
        }
        // No digits here means an operator or parenthesis stands where a number belongs, as in
        // "3+" or "()".
        if (start == pos) {
            fail("bad number '" + expr + "'");
        }
        return Integer.parseInt(expr.substring(start, pos));
    }
}
