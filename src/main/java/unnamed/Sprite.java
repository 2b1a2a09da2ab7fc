/*
 * Animates and draws a frame set through an AnimFrame renderer. The int array frameState is passed
 * to renderer.advanceAnim, which updates it in place. After setAction, one advanceFrame call is
 * skipped so that the new action's first frame is shown for a full tick. Hit and body rectangles
 * come from the renderer's edge offsets for the current frame, shifted by posX and posY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public Image frames[];
    public AnimFrame renderer;
    public boolean loopAnimation = true;
    public boolean disabled;
    private int frameOverride = -1;
    // [0] current frame, [1] action, [2] and [3] animation counters
    private int frameState[] = new int[4];
    public int posX;
    public int posY;
    public int flashPeriod;
    public int flashTick;
    public int groundY;
    public int flashLength;
    public int hitBoxWidth;
    private boolean hidden;
    private short[] hitBounds = new short[4];
    private short[] bodyBounds = new short[4];
    private boolean pendingReset;
    public boolean flashing;
    public boolean finished;

    /**
     * A restart happens only when the action changes or forceReset is true. Calling this every
     * tick with the same action leaves the running animation alone and does not apply the new loop
     * flag.
     */
    public final void setAction(int action, boolean forceReset, boolean loop) {
        if (forceReset | action != (frameState[1])) {
            frameState[1] = action;
            frameState[2] = frameState[3] = 0;
            frameState[0] = renderer.getAnimFrame(frameState[1], frameState[2]);
            finished = false;
            frameOverride = -1;
            this.loopAnimation = loop;
            // Makes the next advanceFrame a no-op, so the frame read from step 0 above stays on
            // screen for one tick.
            pendingReset = true;
        }
    }

    public final void advanceFrame() {
        if (pendingReset) {
            pendingReset = false;
            return;
        }
        // The renderer moves the step and tick counters and the frame index inside frameState, and
        // its boolean result becomes finished.
        finished = renderer.advanceAnim(frameState, loopAnimation);
    }

    public final void draw(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, boolean toBuffer) {
        if (hidden) {
            return;
        }
        // A frameOverride other than -1 takes the place of the animated frame.
        int frame = frameOverride != -1 ? frameOverride : frameState[0];
        drawFrame(g, x, y, frame, mirrorX, mirrorY, toBuffer);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, boolean mirrorX, boolean mirrorY, boolean toBuffer) {
        if (hidden) {
            return;
        }
        renderer.drawSprite(g, frames, x, y, frame, mirrorX, mirrorY, toBuffer);
    }

    public final int getAction() {
        return frameState[1];
    }

    public final int getStep() {
        return frameState[2];
    }

    public final int getTick() {
        return frameState[3];
    }

    public final int getFrame() {
        return frameState[0];
    }

    public final int getHitEdge(int edge, boolean mirror) {
        return renderer.getHitEdge(frameState[0], edge, mirror);
    }

    public final int getBodyEdge(int edge, boolean mirror) {
        return renderer.getBodyEdge(frameState[0], edge, mirror);
    }

    /**
     * Returns the shared hitBounds array, which the next call overwrites, so a caller that keeps
     * the result must copy it. Edges 0 and 2 are added to posX and edges 1 and 3 to posY; for
     * example, posX 100 with an edge-0 offset of -12 gives 88.
     */
    public final short[] getHitBounds(boolean mirror) {
        int frame = frameState[0];
        hitBounds[0] = (short) (posX + renderer.getHitEdge(frame, 0, mirror));
        hitBounds[1] = (short) (posY + renderer.getHitEdge(frame, 1, mirror));
        hitBounds[2] = (short) (posX + renderer.getHitEdge(frame, 2, mirror));
        hitBounds[3] = (short) (posY + renderer.getHitEdge(frame, 3, mirror));
        return hitBounds;
    }

    /**
     * Unlike getHitBounds, this allocates a new array on every call and returns raw offsets that
     * are not shifted by position.
     */
    public final short[] getHitEdges(boolean mirror) {
        int frame = frameState[0];
        short[] offsets = new short[4];
        offsets[0] = renderer.getHitEdge(frame, 0, mirror);
        offsets[1] = renderer.getHitEdge(frame, 1, mirror);
        offsets[2] = renderer.getHitEdge(frame, 2, mirror);
        offsets[3] = renderer.getHitEdge(frame, 3, mirror);
        return offsets;
    }

    public final short[] getBodyBounds(boolean mirror) {
        int frame = frameState[0];
        bodyBounds[0] = (short) (posX + renderer.getBodyEdge(frame, 0, mirror));
        bodyBounds[1] = (short) (posY + renderer.getBodyEdge(frame, 1, mirror));
        bodyBounds[2] = (short) (posX + renderer.getBodyEdge(frame, 2, mirror));
        bodyBounds[3] = (short) (posY + renderer.getBodyEdge(frame, 3, mirror));
        return bodyBounds;
    }

    /**
     * Returns false when the sprite is disabled or hidden, and when either rectangle has zero
     * width and zero height. The overlap test is strict, so rectangles that only touch edges do
     * not count: with rightA 10 and leftB 10, the check 10 < 10 fails.
     */
    public final boolean canHit(int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int rightB, int bottomB) {
        if (disabled | hidden) {
            return false;
        }
        if (leftA == rightA && topA == bottomA || leftB == rightB && topB == bottomB) {
            return false;
        }
        if (!(leftB < rightA && topB < bottomA && rightB > leftA && bottomB > topA)) {
            return false;
        }
        return true;
    }

    /**
     * Works on position plus width and height, and the test is inclusive. A at left 0 with width
     * 10 and B at left 10 overlap, because 10 > 0 + 10 is false.
     */
    public static boolean overlapsRect(int leftA, int topA, int wA, int hA, int leftB, int topB, int wB, int hB) {
        if (topB + hB < topA || topB > topA + hA || leftB + wB < leftA || leftB > leftA + wA) {
            return false;
        }
        return true;
    }

    /**
     * Clears frameState and pendingReset, but finished, loopAnimation and frameOverride keep their
     * values.
     */
    public final void reset() {
        frameState[0] = 0;
        frameState[1] = 0;
        frameState[2] = 0;
        frameState[3] = 0;
        pendingReset = false;
    }
}
