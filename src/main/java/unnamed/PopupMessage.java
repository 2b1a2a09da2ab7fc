/*
 * Splits a popup text into per-character PopupChar animations spaced left to right with staggered
 * starts, and treats the whole message as finished once its last character is.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PopupMessage {
    public int spacing;
    public boolean finished;
    public PopupChar[] chars;

    public PopupMessage(BattleScreen ownerRef, String text, int startX, int y, boolean rightAligned, int kind) {
        // Kind 2 uses 12-pixel spacing, and every other kind uses 7.
        this.spacing = 7;
        if (kind == 1) {
            this.spacing = 7;
        } else if (kind == 2) {
            this.spacing = 12;
        }
        if (text.equals("\u672a\u51fb\u4e2d")) {
            this.chars = new PopupChar[1];
            this.chars[0] = new PopupChar(ownerRef, text, startX, y, 0, kind);
        } else if (text.equals("\u514d\u75ab")) {
            this.chars = new PopupChar[1];
            this.chars[0] = new PopupChar(ownerRef, text, startX, y, 0, kind);
        } else {
            // One popup per character, each starting slightly later
            this.chars = new PopupChar[text.length()];
            for (int i = 0; i < this.chars.length; i++) {
                // Character i sits at startX plus i times spacing and gets 2i extra frames: for
                // "12" at kind 2, the '2' is 12 pixels right and 2 frames later.
                this.chars[i] = new PopupChar(ownerRef, new String(new char[]{text.charAt(i)}), startX + i * this.spacing, y, i * 2, kind);
            }
        }
        this.finished = false;
    }

    public final void render(Graphics graphics) {
        if (this.finished) {
            return;
        }
        int i = 0;
        while (i < this.chars.length) {
            this.chars[i].render(graphics);
            // The last character has the longest lifetime, so its finish marks the end of all of
            // them.
            if (i == this.chars.length - 1 && this.chars[i].finished) {
                this.finished = true;
            }
            i++;
        }
    }
}
