/*
 * STAND-IN. The game's own sprite and font renderer is missing from the sources, and so is its art and
 * its binary format. This class is a plain stand-in that lets the game run: it reads a small format of
 * its own (below), keeps the frame boxes and animation timings that the game lays out and times its
 * effects by, draws every frame as a blank placeholder, and draws text with the device font in the
 * colour of the current palette.
 *
 * Sprite entry format (bytes; u8 unsigned, s8 signed):
 *   u8 moduleCount, then per module: u8 width, u8 height
 *   u8 frameCount, then per frame: s8 x, s8 y, u8 width, u8 height (box relative to the draw point)
 *   u8 animationCount, then per animation: u8 length, then per step: u8 frame, u8 duration (ticks)
 * Palette bytes (shared by the fonts): u8 count, then per palette: u8 red, u8 green, u8 blue (ink).
 * In strings, a byte 1 or 2 escapes the character after it (a format code): both are skipped.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {

    /** Width and height of the text last given to measureString. */
    public static int textWidth;
    public static int textHeight;

    /** The line table of the last wrapText: [0] the line count, then start and end of each line. */
    public static short[] wrapLines;

    /** Extra gap between text lines, in pixels. */
    public int lineSpacing;

    public byte[] moduleWidths;
    public byte[] moduleHeights;

    /** Per animation: frame and duration of each step. */
    public byte[][] frames;

    /** Raw palette bytes, and the colours built from them: colorTable[p][1] is palette p's ink. */
    public byte[] palette;
    public int[][] colorTable;

    private byte[] frameBoxes;
    private int currentPalette;

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public void load(byte[] data, int offset) {
        int p = offset;
        int modules = data[p++] & 0xFF;
        moduleWidths = new byte[modules];
        moduleHeights = new byte[modules];
        for (int i = 0; i < modules; i++) {
            moduleWidths[i] = data[p++];
            moduleHeights[i] = data[p++];
        }
        int count = data[p++] & 0xFF;
        frameBoxes = new byte[count * 4];
        System.arraycopy(data, p, frameBoxes, 0, count * 4);
        p += count * 4;
        frames = new byte[data[p++] & 0xFF][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new byte[(data[p++] & 0xFF) * 2];
            System.arraycopy(data, p, frames[i], 0, frames[i].length);
            p += frames[i].length;
        }
    }

    public void buildCache(int palette, int a, int b, int c) {
        if (colorTable == null && this.palette != null) {
            colorTable = new int[this.palette[0] & 0xFF][2];
            for (int i = 0; i < colorTable.length; i++) {
                colorTable[i][1] = (this.palette[1 + 3 * i] & 0xFF) << 16
                        | (this.palette[2 + 3 * i] & 0xFF) << 8 | (this.palette[3 + 3 * i] & 0xFF);
            }
        }
    }

    public void clearCache() {
        colorTable = null;
    }

    public void releaseData() {
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
    }

    public void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
    }

    public void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
    }

    public void drawModule(Graphics g, int module, int x, int y, int flags) {
    }

    /** Fills rect with the frame's box drawn at x, y: left, top, right, bottom, in 1/256 pixel. */
    public void getFrameRect(int[] rect, int frame, int x, int y, int flags, int dx, int dy) {
        int left = x + dx + frameBoxes[frame * 4];
        int top = y + dy + frameBoxes[frame * 4 + 1];
        rect[0] = left << 8;
        rect[1] = top << 8;
        rect[2] = left + (frameBoxes[frame * 4 + 2] & 0xFF) << 8;
        rect[3] = top + (frameBoxes[frame * 4 + 3] & 0xFF) << 8;
    }

    public int getFrameCount(int anim) {
        return frames[anim].length / 2;
    }

    public int getFrameDuration(int anim, int frame) {
        return frames[anim][frame * 2 + 1] & 0xFF;
    }

    public void setPalette(int pal) {
        currentPalette = pal;
    }

    /** Sets textWidth to the widest line of s and textHeight to the height of all its lines. */
    public void measureString(String s) {
        int lines = 1;
        int width = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                width = Math.max(width, lineWidth(s, start, i));
                if (i < s.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        textWidth = width;
        textHeight = lines * lineHeight() - lineSpacing;
    }

    /** Breaks s at '\n' and wherever a line would pass maxWidth; returns the line table. */
    public short[] wrapText(String s, int maxWidth) {
        short[] table = new short[2 * s.length() + 3];
        int count = 0;
        int start = 0;
        while (start <= s.length()) {
            int end = start;
            int breakAt = -1;
            while (end < s.length() && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    breakAt = end;
                }
                if (lineWidth(s, start, end + 1) > maxWidth && breakAt > start) {
                    end = breakAt;
                    break;
                }
                end++;
            }
            table[1 + 2 * count] = (short) start;
            table[2 + 2 * count] = (short) end;
            count++;
            start = end + 1;
        }
        table[0] = (short) count;
        wrapLines = table;
        return table;
    }

    /** Splits s[from, to) at sep, puts the end of each part into ends and returns the part count. */
    public static int wrapText(String s, int from, int to, char sep, int[] ends) {
        int count = 0;
        for (int i = from; i <= to; i++) {
            if (i == to || s.charAt(i) == sep) {
                ends[count++] = i;
            }
        }
        return count;
    }

    /** Draws s, whose lines are separated by '\n', as a block placed by the Graphics anchor. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        short[] table = new short[2 * s.length() + 3];
        int count = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                table[1 + 2 * count] = (short) start;
                table[2 + 2 * count] = (short) i;
                count++;
                start = i + 1;
            }
        }
        table[0] = (short) count;
        drawWrapped(g, s, table, x, y, 0, -1, anchor);
    }

    /** Draws lines firstLine..lastLine (-1: up to the last) of a wrapText table as one block. */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lastLine,
            int anchor) {
        if (lastLine < 0 || lastLine >= lines[0]) {
            lastLine = lines[0] - 1;
        }
        int height = (lastLine - firstLine + 1) * lineHeight() - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        g.setFont(FONT);
        if (colorTable != null) {
            g.setColor(currentPalette < colorTable.length ? colorTable[currentPalette][1] : 0);
        } else if (palette != null && currentPalette < (palette[0] & 0xFF)) {
            g.setColor((palette[1 + 3 * currentPalette] & 0xFF) << 16
                    | (palette[2 + 3 * currentPalette] & 0xFF) << 8 | (palette[3 + 3 * currentPalette] & 0xFF));
        } else {
            g.setColor(0);
        }
        for (int i = firstLine; i <= lastLine; i++, y += lineHeight()) {
            String line = plain(s, lines[1 + 2 * i], lines[2 + 2 * i]);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= FONT.stringWidth(line) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= FONT.stringWidth(line);
            }
            g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a dashed line: dash pixels on, dash pixels off, shifted along it by phase. */
    public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int color, int dash, int phase) {
        g.setColor(color);
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            if ((i + phase) / dash % 2 == 0) {
                int px = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
                int py = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
                g.fillRect(px, py, 1, 1);
            }
        }
    }

    private int lineHeight() {
        return FONT.getHeight() + lineSpacing;
    }

    private static int lineWidth(String s, int from, int to) {
        return FONT.stringWidth(plain(s, from, to));
    }

    /** The text of s[from, to) without the escape codes. */
    private static String plain(String s, int from, int to) {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == 1 || c == 2) {
                i++;
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
