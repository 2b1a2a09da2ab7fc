package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws one glyph of the bitmap font through GlyphRenderer, under the name drawText calls. */
public final class GlyphDrawer {
    public static void draw(byte[] glyph, Graphics g, int size, int sx, int sy, int colorId) {
        GlyphRenderer.drawGlyph(glyph, g, size, sx, sy, colorId);
    }
}
