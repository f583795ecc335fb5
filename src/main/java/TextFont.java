import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* A font (text drawn with a device font, one colour per layer) or a sprite set (PNG sheets cut
 * into modules, frames and animations). The loaded data says which one it is.
 */
public final class TextFont
{
    /* Set before any load; only stored. */
    public static byte[] sharedData;
    /* The result of the last measureWidth. */
    public static int lastWidth;
    /* Number of layers: colours of a font, PNG sheets of a sprite set. */
    public int itemCount;
    /* Font height. */
    public int height;
    /* Extra pixels between wrapped lines. */
    public int spacing;
    /* Colour layer of the text: 0 emphasised, 1 normal. */
    public int highlight;
    /* Variant image used instead of layer 0 while it is >= 0. */
    public int paletteIndex = -1;
    /* While set, drawSprite draws nothing. */
    public boolean skipDraw;
    /* Flip bits of the last drawSprite call. */
    public boolean flipX;
    public boolean flipY;

    private Font deviceFont;
    private int[] colours;
    private int savedSpacing;
    /* {x, y, w, h} per module. */
    private int[][] modules;
    /* Per frame, {module, dx, dy, flags} per part. */
    private int[][][] frameParts;
    /* Per animation, {frame, dx, dy, ticks, flags} per aframe. */
    private int[][][] anims;
    private byte[][] sheetData;
    private Image[] sheets;
    private Image[] variants;
    private Hashtable scaled;

    /* Drawing transforms for the flip bits (bit 0 x, bit 1 y). */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    public TextFont() {
    }

    public void load(byte[] data, int offset) {
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            itemCount = in.readUnsignedByte();
            spacing = in.readUnsignedByte();
            if ((flags & 1) != 0) {
                int face = in.readUnsignedByte();
                int style = in.readUnsignedByte();
                int size = in.readUnsignedByte();
                deviceFont = Font.getFont(face, style, size);
                height = deviceFont.getHeight();
                colours = new int[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    colours[i] = in.readInt();
                }
                return;
            }
            modules = new int[in.readUnsignedShort()][];
            for (int i = 0; i < modules.length; i++) {
                modules[i] = new int[]{in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()};
            }
            frameParts = new int[in.readUnsignedShort()][][];
            for (int i = 0; i < frameParts.length; i++) {
                frameParts[i] = new int[in.readUnsignedByte()][];
                for (int j = 0; j < frameParts[i].length; j++) {
                    frameParts[i][j] = new int[]{in.readShort(), in.readShort(), in.readShort(), in.readUnsignedByte()};
                }
            }
            anims = new int[in.readUnsignedShort()][][];
            for (int i = 0; i < anims.length; i++) {
                anims[i] = new int[in.readUnsignedByte()][];
                for (int j = 0; j < anims[i].length; j++) {
                    anims[i][j] = new int[]{in.readUnsignedShort(), in.readShort(), in.readShort(), in.readUnsignedByte(), in.readUnsignedByte()};
                }
            }
            sheetData = new byte[itemCount][];
            sheets = new Image[itemCount];
            for (int i = 0; i < itemCount; i++) {
                sheetData[i] = new byte[in.readInt()];
                in.readFully(sheetData[i]);
            }
        } catch (IOException e) {
        }
    }

    public void addLayer(int layer, int first, int last, int copy) {
        getSheet(layer);
    }

    public void finish() {
        savedSpacing = spacing;
    }

    public void resetSpacing() {
        spacing = savedSpacing;
    }

    public void compact() {
        for (int i = 0; i < itemCount && sheets != null; i++) {
            if (sheets[i] != null) {
                sheetData[i] = null;
            }
        }
    }

    /* Each pixel's RGB becomes the average of itself and (p[1], p[2], p[3]); alpha is kept. */
    public void setPalette(int slot, byte[] p) {
        Image base = getSheet(0);
        if (base == null) {
            return;
        }
        int w = base.getWidth();
        int h = base.getHeight();
        int[] rgb = new int[w * h];
        base.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            rgb[i] = (c & 0xff000000)
                    | ((((c >> 16) & 0xff) + (p[1] & 0xff)) >> 1) << 16
                    | ((((c >> 8) & 0xff) + (p[2] & 0xff)) >> 1) << 8
                    | (((c & 0xff) + (p[3] & 0xff)) >> 1);
        }
        if (variants == null || variants.length <= slot) {
            Image[] grown = new Image[slot + 1];
            if (variants != null) {
                System.arraycopy(variants, 0, grown, 0, variants.length);
            }
            variants = grown;
        }
        variants[slot] = Image.createRGBImage(rgb, w, h, true);
    }

    /* Decodes a sheet on first use. */
    private Image getSheet(int layer) {
        if (sheets == null || layer < 0 || layer >= itemCount) {
            return null;
        }
        if (sheets[layer] == null && sheetData[layer] != null) {
            sheets[layer] = Image.createImage(sheetData[layer], 0, sheetData[layer].length);
        }
        return sheets[layer];
    }

    /* The image modules are drawn from: variant paletteIndex if it exists, else layer 0. */
    private Image getDrawSheet() {
        if (paletteIndex >= 0 && variants != null && paletteIndex < variants.length && variants[paletteIndex] != null) {
            return variants[paletteIndex];
        }
        return getSheet(0);
    }

    private int[] getModule(int m) {
        return modules != null && m >= 0 && m < modules.length ? modules[m] : null;
    }

    private int[][] getParts(int f) {
        return frameParts != null && f >= 0 && f < frameParts.length ? frameParts[f] : null;
    }

    /* {frame, dx, dy, ticks, flags} of an aframe, or null. */
    int[] getAframe(int anim, int aframe) {
        if (anims == null || anim < 0 || anim >= anims.length || aframe < 0 || aframe >= anims[anim].length) {
            return null;
        }
        return anims[anim][aframe];
    }

    /* {left, right, top, bottom} of frame f's parts, mirrored about the origin by the flags. */
    private int[] getBox(int f, int flags) {
        int[] box = new int[4];
        int[][] parts = getParts(f);
        if (parts == null) {
            return box;
        }
        for (int i = 0; i < parts.length; i++) {
            int[] m = getModule(parts[i][0]);
            int left = parts[i][1];
            int top = parts[i][2];
            int right = left + (m == null ? 0 : m[2]);
            int bottom = top + (m == null ? 0 : m[3]);
            if ((flags & 1) != 0) {
                int t = left;
                left = -right;
                right = -t;
            }
            if ((flags & 2) != 0) {
                int t = top;
                top = -bottom;
                bottom = -t;
            }
            if (i == 0 || left < box[0]) {
                box[0] = left;
            }
            if (i == 0 || right > box[1]) {
                box[1] = right;
            }
            if (i == 0 || top < box[2]) {
                box[2] = top;
            }
            if (i == 0 || bottom > box[3]) {
                box[3] = bottom;
            }
        }
        return box;
    }

    /* Width of module m. */
    public int getWidthAt(int m) {
        int[] module = getModule(m);
        return module == null ? 0 : module[2];
    }

    /* Height of module m; on a font, the font height. */
    public int getHeightAt(int m) {
        if (deviceFont != null) {
            return height;
        }
        int[] module = getModule(m);
        return module == null ? 0 : module[3];
    }

    /* Width of frame f's bounding box. */
    public int getImageWidth(int f) {
        int[] box = getBox(f, 0);
        return box[1] - box[0];
    }

    /* Height of frame f's bounding box. */
    public int getImageHeight(int f) {
        int[] box = getBox(f, 0);
        return box[3] - box[2];
    }

    public int getOffsetX(int f, int part) {
        int[][] parts = getParts(f);
        return parts == null || part < 0 || part >= parts.length ? 0 : parts[part][1];
    }

    public int getOffsetY(int f, int part) {
        int[][] parts = getParts(f);
        return parts == null || part < 0 || part >= parts.length ? 0 : parts[part][2];
    }

    public int getSize(int anim) {
        return anims == null || anim < 0 || anim >= anims.length ? 0 : anims[anim].length;
    }

    public int getFrameIndex(int anim, int aframe) {
        int[] a = getAframe(anim, aframe);
        return a == null ? -1 : a[0];
    }

    /* {left, right, top, bottom} of the aframe's frame box, moved by the aframe offset. */
    public int[] getBounds(int anim, int aframe) {
        int[] a = getAframe(anim, aframe);
        if (a == null) {
            return new int[4];
        }
        int[] box = getBox(a[0], a[4]);
        box[0] += a[1];
        box[1] += a[1];
        box[2] += a[2];
        box[3] += a[2];
        return box;
    }

    private void drawModule(Graphics g, int[] m, int x, int y, int flags) {
        Image sheet = getDrawSheet();
        if (m != null && sheet != null) {
            g.drawRegion(sheet, m[0], m[1], m[2], m[3], TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* Draws frame f. Anchor 0 puts the frame's origin at (x, y); otherwise the bounding box is
     * aligned on the axes that have an anchor bit. */
    public void drawSprite(Graphics g, int f, int x, int y, int flags, int reserved, int anchor) {
        flipX = (flags & 1) != 0;
        flipY = (flags & 2) != 0;
        if (skipDraw) {
            return;
        }
        int[][] parts = getParts(f);
        if (parts == null) {
            return;
        }
        if (anchor != 0) {
            int[] box = getBox(f, flags);
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= (box[0] + box[1]) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= box[1];
            } else if ((anchor & Graphics.LEFT) != 0) {
                x -= box[0];
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= (box[2] + box[3]) >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= box[3];
            } else if ((anchor & Graphics.TOP) != 0) {
                y -= box[2];
            }
        }
        for (int i = 0; i < parts.length; i++) {
            int[] m = getModule(parts[i][0]);
            if (m == null) {
                continue;
            }
            int px = flipX ? x - parts[i][1] - m[2] : x + parts[i][1];
            int py = flipY ? y - parts[i][2] - m[3] : y + parts[i][2];
            drawModule(g, m, px, py, flags ^ parts[i][3]);
        }
    }

    /* Draws module m with its top-left at (x, y). */
    public void drawFrameAt(Graphics g, int m, int x, int y, int flags) {
        drawModule(g, getModule(m), x, y, flags);
    }

    /* Draws the frame of an aframe at (x, y) plus the aframe offset. */
    public void drawFrameStep(Graphics g, int anim, int aframe, int x, int y, int flags, int reserved, int anchor) {
        int[] a = getAframe(anim, aframe);
        if (a != null) {
            drawSprite(g, a[0], x + a[1], y + a[2], flags ^ a[4], reserved, anchor);
        }
    }

    /* A handle for module m scaled by num/den. */
    public byte[] getFrame(int m, int num, int den) {
        return new byte[]{(byte) m, (byte) num, (byte) den};
    }

    /* Draws a scaled module (a getFrame handle) with its top-left at (x, y). */
    public void drawFrame(Graphics g, byte[] data, int x, int y, boolean flipX, boolean flipY) {
        if (data == null) {
            return;
        }
        if (scaled == null) {
            scaled = new Hashtable();
        }
        Integer key = new Integer(((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff));
        Image img = (Image) scaled.get(key);
        if (img == null) {
            int[] m = getModule(data[0]);
            Image sheet = getDrawSheet();
            if (m == null || sheet == null || data[2] == 0) {
                return;
            }
            int w = m[2] * data[1] / data[2];
            int h = m[3] * data[1] / data[2];
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] src = new int[m[2] * m[3]];
            sheet.getRGB(src, 0, m[2], m[0], m[1], m[2], m[3]);
            int[] dst = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    dst[j * w + i] = src[(j * m[3] / h) * m[2] + i * m[2] / w];
                }
            }
            img = Image.createRGBImage(dst, w, h, true);
            scaled.put(key, img);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[(flipX ? 1 : 0) | (flipY ? 2 : 0)], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /* Width of the widest '\n'-separated line; also stored in lastWidth. */
    public int measureWidth(String s) {
        int width = 0;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            int w = deviceFont.stringWidth(s.substring(start, end < 0 ? s.length() : end));
            if (w > width) {
                width = w;
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        lastWidth = width;
        return width;
    }

    public int measure(String s, TextFont f) {
        return f.measureWidth(s);
    }

    /* The font height, whatever s is. */
    public int measureHeight(String s) {
        return height;
    }

    public int getLineCount(String s) {
        int count = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            count++;
        }
        return count;
    }

    /* Replaces spaces by '\n' so that no line is wider than width, keeping the '\n' of s. Sets
     * PokerCanvas.wrappedLines to the number of '\n' in the result. */
    public String wrap(String s, int x, int y, int width, int height, int lineHeight, int mode) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int lineStart = start;
            int lastBreak = -1;
            int pos = start;
            while (pos < end) {
                int space = s.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }
                if (lastBreak >= 0 && deviceFont.stringWidth(s.substring(lineStart, space)) > width) {
                    out.append(s.substring(lineStart, lastBreak)).append('\n');
                    lineStart = lastBreak + 1;
                    lastBreak = -1;
                } else {
                    lastBreak = space;
                    pos = space + 1;
                }
            }
            out.append(s.substring(lineStart, end));
            if (end >= s.length()) {
                break;
            }
            out.append('\n');
            start = end + 1;
        }
        String result = out.toString();
        PokerCanvas.wrappedLines = getLineCount(result) - 1;
        return result;
    }

    /* Draws s as one line; the anchor is normalised for Graphics.drawString. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        int color = g.getColor();
        Font font = g.getFont();
        g.setColor(colours[highlight >= 0 && highlight < itemCount ? highlight : 0]);
        g.setFont(deviceFont);
        int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        int v = Graphics.TOP;
        if ((anchor & Graphics.BOTTOM) != 0) {
            v = Graphics.BOTTOM;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            v = Graphics.BASELINE;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        g.drawString(s, x, y, h | v);
        g.setColor(color);
        g.setFont(font);
    }

    /* Draws lines firstLine .. firstLine + lineCount - 1 of s (split on '\n'), one every
     * lineHeight + spacing pixels. The vertical anchor places the whole text. */
    public void drawWrapped(Graphics g, String s, int x, int y, int firstLine, int lineCount, int lineHeight, int anchor) {
        int n = getLineCount(s);
        int total = n * lineHeight + (n - 1) * spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= total / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= total;
        }
        anchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        int start = 0;
        for (int i = 0; i < n && i < firstLine + lineCount; i++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            if (i >= firstLine) {
                drawText(g, s.substring(start, end), x, y + (i - firstLine) * (lineHeight + spacing), anchor);
            }
            start = end + 1;
        }
    }
}
