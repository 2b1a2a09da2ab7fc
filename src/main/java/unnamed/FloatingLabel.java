/*
 * Draws a short-lived number label using one of three digit images chosen by kind, skipping two
 * fixed strings, and counts down its own timer on each paint call. Paint is meant to run once per
 * frame, and finished turns true when the timer runs out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingLabel {
	public int x, y;
	public int offsetY = 0;
	public int ticks = 8;
	public int bounceStep = 5;
	public int kind;
	public String label;
	public boolean finished;

	public FloatingLabel(BattleScreen screen, String label, int x, int y, int startTicks, int kind) {
		super();
		this.label = label;
		this.x = x;
		this.y = y;
		// The label lasts 8 paint calls plus startTicks, so a startTicks of 4 gives 12 calls
		// before finished is set.
		ticks = ticks + startTicks;
		finished = false;
		this.kind = kind;
	}

	public final void paint(Graphics g) {
		if (!(this.label.equals("未击中") || this.label.equals("免疫"))) {
			// Any kind other than 1, 2 or 3 draws nothing but still counts down.
			if (this.kind == 1) {
				GameCanvas.drawDigitText(g, GameCanvas.getCachedImage(62), this.label, this.x, this.y + this.offsetY, 10, 0);
			} else if (this.kind == 2) {
				GameCanvas.drawDigitText(g, GameCanvas.getCachedImage(44), this.label, this.x, this.y + this.offsetY, 17, 0);
			} else if (this.kind == 3) {
				GameCanvas.drawDigitText(g, GameCanvas.getCachedImage(16), this.label, this.x, this.y + this.offsetY, 7, 0);
			}
		}
		// During the last ticks the label shakes up and down with shrinking amplitude
		if (this.ticks > 0) {
			// The offset is set after drawing, so it shows on the next frame. For ticks 6 down to
			// 1, the offsets run -5, +4, -3, +2, -1, +1.
			if (this.ticks < 7) {
				if (this.ticks % 2 == 0) {
					this.offsetY = -this.bounceStep;
				} else {
					this.offsetY = this.bounceStep;
				}
				if (this.bounceStep > 1) {
					this.bounceStep--;
				}
			}
			this.ticks--;
			return;
		}
		this.finished = true;
	}
}
