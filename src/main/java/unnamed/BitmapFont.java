package unnamed;

import com.veldator.commandos.Co;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawn from the glyph sheet goldfont.png. The glyph table has the record layout of the
 * sprites' frame tables, one frame for each character from ' ' on; lines are Co.fontSize apart.
 */
public final class BitmapFont {

    private Animation glyphs;

    public static BitmapFont parse(byte[] data) {
        BitmapFont font = new BitmapFont();
        font.glyphs = new Animation(ResourceCache.getInstance().getImageData("goldfont.png"), data, 0, 100, 1);
        return font;
    }

    private int glyph(char c) {
        int index = c - ' ';
        // Characters before ' ' or past the glyph table draw as '?'.
        return index >= 0 && index < glyphs.frameInfo.length ? index : '?' - ' ';
    }

    private int advance(char c) {
        // One pixel of spacing follows every glyph.
        return glyphs.getWidth(glyph(c)) + 1;
    }

    private int width(char[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += advance(text[i]);
        }
        return width;
    }

    /**
     * Breaks the text at line feeds, and at spaces where a line would grow wider than width; each
     * line is {start, end} in text.
     */
    public final short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            while (end < text.length && text[end] != '\n') {
                lineWidth += advance(text[end]);
                // A line always takes at least its first character, even one wider than width, so
                // wrapping always moves on.
                if (lineWidth > width && end > start) {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Back up to the last space only when the line stopped for width. A space at start is
            // not used, so the line never comes out empty.
            if (end < text.length && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // Offsets are kept as shorts, so text must stay under 32768 chars.
            lines.addElement(new short[] {(short) start, (short) end});
            // The line feed or space the line broke at is skipped. After a break inside a word,
            // the next line starts at the character that did not fit.
            start = end < text.length && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private void drawLine(Graphics g, char[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            glyphs.drawAt(g, glyph(text[i]), x, y);
            x += advance(text[i]);
        }
    }

    /**
     * One line at a point, placed by a Graphics anchor.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int width = width(chars, 0, chars.length);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Integer halving; a text 61 wide moves x left by 30.
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= Co.fontSize / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= Co.fontSize;
        }
        drawLine(g, chars, 0, chars.length, x, y);
    }

    /**
     * The text wrapped to a box, as many lines as fit its height.
     */
    public final void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        char[] chars = text.toCharArray();
        // Lines that do not fit whole are dropped; a height under Co.fontSize draws none.
        drawText(g, chars, wrap(chars, width), x, y, width, anchor, 0, height / Co.fontSize);
    }

    /**
     * count wrapped lines from first on, each placed across width by the anchor.
     */
    public final void drawText(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
        // Asking for more lines than exist stops at the last one.
        int last = Math.min(lines.length, first + count);
        for (int i = first; i < last; i++) {
            int lineWidth = width(text, lines[i][0], lines[i][1]);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // For example, box width 150 and line width 41 move the line right by 54.
                left += (width - lineWidth) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left += width - lineWidth;
            }
            drawLine(g, text, lines[i][0], lines[i][1], left, y + (i - first) * Co.fontSize);
        }
    }
}
