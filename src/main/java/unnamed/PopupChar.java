/*
 * Animates one floating text fragment: each render draws it from a digit image chosen by kind,
 * then counts lifetime down, shaking it vertically near the end and finally setting finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PopupChar {
    public String text;
    public int x;
    public int y;
    public int shakeOffset;
    public int lifetime;
    public boolean finished;
    public int shakeAmplitude;
    public int kind;

    public PopupChar(BattleScreen ownerRef, String text, int x, int y, int offset, int kind) {
        this.shakeOffset = 0;
        this.lifetime = 8;
        this.shakeAmplitude = 5;
        this.text = text;
        this.x = x;
        this.y = y;
        // offset delays both the shake and the finish: with offset 4 the shake starts on call 7
        // and finished is set on call 13.
        this.lifetime += offset;
        this.finished = false;
        this.kind = kind;
    }

    public final void render(Graphics g) {
        // The two special texts are never drawn here, but they still count down and finish.
        if (!this.text.equals("\u672a\u51fb\u4e2d") && !this.text.equals("\u514d\u75ab")) {
            if (this.kind == 1) {
                GameCanvas.drawDigitText(g, GameCanvas.getCachedImage(62), this.text, this.x, this.y + this.shakeOffset, 10, 0);
            } else if (this.kind == 2) {
                GameCanvas.drawDigitText(g, GameCanvas.getCachedImage(44), this.text, this.x, this.y + this.shakeOffset, 17, 0);
            } else if (this.kind == 3) {
                GameCanvas.drawDigitText(g, GameCanvas.getImage(54), this.text, this.x, this.y + this.shakeOffset, 7, 0);
            }
        }
        if (this.lifetime > 0) {
            // Shake up and down with decreasing amplitude during the last frames
            if (this.lifetime < 7) {
                if (this.lifetime % 2 == 0) {
                    // From amplitude 5 the offsets run -5, +4, -3, +2, -1, +1 as lifetime goes
                    // from 6 down to 1, each one showing on the following draw.
                    this.shakeOffset = -this.shakeAmplitude;
                } else {
                    this.shakeOffset = this.shakeAmplitude;
                }
                if (this.shakeAmplitude > 1) {
                    this.shakeAmplitude--;
                }
            }
            this.lifetime--;
        } else {
            this.finished = true;
        }
    }
}
