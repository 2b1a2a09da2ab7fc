/*
 * Plots a square one-bit glyph dot by dot onto LCDUI Graphics, leaving the pixels of cleared bits
 * untouched.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GlyphRenderer implements Constants {
    // Each glyph row is stored as two bytes; the high bit is the leftmost pixel.
    public static void drawGlyph(byte[] glyph, Graphics g, int size, int sx, int sy, int colorId) {
        for (int row = 0; row < size; row++) {
            // A colorId above the uiColors length is used as a raw RGB value; otherwise it indexes
            // uiColors, but only for sizes 12 and 16.
            if (colorId > uiColors.length) {
                g.setColor(colorId);
            } else if (size == 12) {
                g.setColor(uiColors[colorId]);
            } else if (size == 16) {
                g.setColor(uiColors[colorId]);
            }
            // Bytes 0xC0 and 0x01 give 0xC001, which lights columns 0, 1 and 15.
            int rowBits = (glyph[row << 1] & 255) << 8 | glyph[(row << 1) + 1] & 255;
            for (int col = 0; col < size; col++) {
                if ((rowBits & 32768 >> col) != 0) {
                    g.drawLine(sx + col, sy + row, sx + col, sy + row);
                }
            }
        }
    }
}
