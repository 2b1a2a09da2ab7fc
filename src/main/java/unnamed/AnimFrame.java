/*
 * Reads a packed sprite description from a stream and uses it to draw frames, step animations and
 * report collision boxes. load fills every table and must run first, since the other methods only
 * index into those tables. A frame is a list of parts, each pointing at a source rectangle on one
 * of the image pages handed to drawSprite. An animation is a list of (frame, duration) steps that
 * advanceAnim walks one tick per call through a state array the caller owns. Hit and body boxes
 * are stored per frame, and getHitEdge and getBodyEdge mirror them on demand.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimFrame implements Constants {
    public int attributes;
    public int[] imageIds;
    public byte[] actionMotion;
    /**
     * Five shorts per part, in the order drawSprite reads them: page index into the pages array,
     * source x, source y, width, height.
     */
    private short[] partData;
    /**
     * Per frame, four shorts per placed part: flip bits, part index into partData (scaled by five
     * when read), x offset, y offset.
     */
    private short[][] frameParts;
    /**
     * Four values per frame, all zero when the stream marks the box absent; indices 0 and 2 are
     * the pair the edge getters swap when mirrored.
     */
    public short[][] hitBoxes;
    public short[][] bodyBoxes;
    /**
     * Per animation, pairs of (frame, duration in ticks), so step j sits at 2j and 2j+1.
     */
    private short[][] animSteps;
    private byte[] animLength;

    public final void load(DataInputStream in) throws Exception {
        this.attributes = in.readInt();
        // Each format value sets how later fields are read through readValue: 0 a byte, 1 a short,
        // anything else an int; counts are read unsigned.
        int partFormat = readValue(in, 0, true);
        int numParts = readValue(in, 1, true);
        int boxFormat = readValue(in, 0, true);
        int numFrames = readValue(in, 1, true);
        int framePartFormat = readValue(in, 0, true);
        int animFrameFormat = readValue(in, 0, true);
        int numAnims = readValue(in, 1, true);
        int motionFormat = readValue(in, 0, true);
        int numImages = readValue(in, 0, true);
        this.imageIds = new int[numImages];
        for (int i = 0; i < numImages; i++) {
            this.imageIds[i] = in.readUnsignedShort();
        }
        this.partData = new short[numParts * 5];
        for (int i = 0; i < numParts * 5; i++) {
            this.partData[i] = (short) readValue(in, partFormat, true);
        }
        this.frameParts = new short[numFrames][];
        this.hitBoxes = new short[numFrames][];
        this.bodyBoxes = new short[numFrames][];
        for (int i = 0; i < numFrames; i++) {
            // A nonzero high nibble means a four-value hit box follows, and a nonzero low nibble
            // means a body box follows, with the hit box first.
            int boxHeader = readValue(in, 0, false);
            this.hitBoxes[i] = new short[4];
            this.bodyBoxes[i] = new short[4];
            if (((boxHeader >> 4) & 255) > 0) {
                for (int j = 0; j < 4; j++) {
                    this.hitBoxes[i][j] = (short) readValue(in, boxFormat, false);
                }
            }
            if ((boxHeader & 15) > 0) {
                for (int j = 0; j < 4; j++) {
                    this.bodyBoxes[i][j] = (short) readValue(in, boxFormat, false);
                }
            }
            int count = readValue(in, 1, true);
            this.frameParts[i] = new short[count * 4];
            for (int j = 0; j < count * 4; j++) {
                if (j % 4 == 0) {
                    this.frameParts[i][j] = (short) readValue(in, 0, true);
                } else {
                    this.frameParts[i][j] = (short) readValue(in, framePartFormat, false);
                }
            }
        }
        this.animSteps = new short[numAnims][];
        this.animLength = new byte[numAnims];
        this.actionMotion = new byte[numAnims * 5];
        for (int i = 0; i < numAnims; i++) {
            int steps = readValue(in, 1, false);
            this.animLength[i] = (byte) steps;
            this.animSteps[i] = new short[steps * 2];
            for (int j = 0; j < steps; j++) {
                this.animSteps[i][j * 2] = (short) readValue(in, animFrameFormat, false);
                this.animSteps[i][(j * 2) + 1] = (short) readValue(in, 0, false);
            }
            // The high nibble is kept as slot 0 of this animation's five actionMotion bytes; the
            // low nibble only flags whether four more values follow, else slots 1 to 4 stay zero.
            int motionHeader = readValue(in, 0, false);
            this.actionMotion[i * 5] = (byte) ((motionHeader & 240) >> 4);
            if ((motionHeader & 15) != 0) {
                for (int j = 1; j < 5; j++) {
                    this.actionMotion[(i * 5) + j] = (byte) readValue(in, motionFormat, false);
                }
            }
        }
    }

    // type 0 reads a byte, type 1 a short, anything else an int
    private static int readValue(DataInputStream in, int type, boolean isShort) throws IOException {
        // isShort selects the unsigned read, so an all-ones byte gives 255 instead of -1.
        if (type == 0) {
            if (isShort) {
                return in.readUnsignedByte();
            }
            return in.readByte();
        } else if (type == 1) {
            if (isShort) {
                return in.readUnsignedShort();
            }
            return in.readShort();
        } else {
            return in.readInt();
        }
    }

    /**
     * Masks to 0..255, so a frame index stored as signed -56 comes back as 200.
     */
    public final int getAnimFrame(int animIndex, int step) {
        return this.animSteps[animIndex][step << 1] & 255;
    }

    // state: [0] frame, [1] animation, [2] step, [3] tick within step
    public final boolean advanceAnim(int[] state, boolean loop) {
        // Counts ticks in the current step; with a duration of 3, the calls that bring the tick to
        // 1 and 2 return false and the third moves to the next step.
        state[3] = state[3] + 1;
        if (state[3] < this.animSteps[state[1]][((state[2] << 1) + 1)]) {
            return false;
        }
        int nextStep = state[2] + 1;
        state[2] = nextStep;
        boolean wrapped = false;
        // Past the last step a looping animation restarts at step 0 and a non-looping one stays on
        // its last step; both return true, and a held non-looping one returns true again each time
        // its duration elapses.
        if (state[2] > this.animLength[state[1]] - 1) {
            if (loop) {
                state[2] = 0;
            } else {
                state[2] = nextStep - 1;
            }
            wrapped = true;
        }
        state[0] = getAnimFrame(state[1], state[2]);
        state[3] = 0;
        return wrapped;
    }

    /**
     * Draws each part of the frame at (x, y), mirroring part offsets around that point when
     * mirrorX or mirrorY is set, and skips parts lying wholly outside a rectangle at 0,0 sized to
     * the clip.
     */
    public final void drawSprite(Graphics g, Image[] pages, int x, int y, int frame, boolean mirrorX, boolean mirrorY, boolean toBuffer) {
        short[] parts = this.frameParts[frame];
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int pos = 0; pos < parts.length; pos += 4) {
            int dataIdx = parts[pos + 1] * 5;
            int flipBits = parts[pos] & 255;
            short page = this.partData[dataIdx];
            short srcX = this.partData[dataIdx + 1];
            short srcY = this.partData[dataIdx + 2];
            short srcW = this.partData[dataIdx + 3];
            short srcH = this.partData[dataIdx + 4];
            // Mirroring inverts each part's own flip, so a part already flipped horizontally draws
            // unflipped when mirrorX is set.
            boolean flipH = mirrorX ^ ((flipBits & 1) != 0);
            boolean flipV = mirrorY ^ ((flipBits & 2) != 0);
            boolean flipRot = (flipBits & 4) != 0;
            int rawX = mirrorX ? x - parts[pos + 2] : x + parts[pos + 2];
            int rawY = mirrorY ? y - parts[pos + 3] : y + parts[pos + 3];
            short boxW = flipRot ? srcH : srcW;
            short boxH = flipRot ? srcW : srcH;
            // The corner moves left by the box width when exactly one of flipH and rotation
            // applies, and up by the box height when flipped vertically; e.g. rawX 100 with a
            // 16-wide flipped part draws from 84.
            int finalX = rawX - ((flipH ^ flipRot) ? boxW : 0);
            int finalY = rawY - (flipV ? boxH : 0);
            if (Sprite.overlapsRect(finalX, finalY, boxW, boxH, 0, 0, clipW, clipH)) {
                // Combine the flip and rotation bits into a single transform value
                int xFlag;
                int yFlag;
                // Without rotation flipH gives 2 and flipV gives 1, so both give 3; with rotation
                // the base is 4, flipH adds 0 or else 1 and flipV adds 2, so a rotated part with
                // no flips yields 5.
                if (flipRot) {
                    xFlag = flipH ? 0 : 1;
                    yFlag = flipV ? 2 : 0;
                } else {
                    xFlag = flipH ? 2 : 0;
                    yFlag = flipV ? 1 : 0;
                }
                int transform = xFlag + yFlag + (flipRot ? 4 : 0);
                GameCanvas.drawRegion(g, pages[page], srcX, srcY, srcW, srcH, transform, finalX, finalY, 0, toBuffer, x, y);
            }
        }
    }

    /**
     * When mirrored, edges 0 and 2 swap and change sign while 1 and 3 pass through; e.g. edge 0 =
     * -10 and edge 2 = 6 become -6 and 10.
     */
    public final short getHitEdge(int frame, int edge, boolean mirrored) {
        if (mirrored) {
            if (edge == 0) {
                return (short) (-this.hitBoxes[frame][2]);
            }
            if (edge == 2) {
                return (short) (-this.hitBoxes[frame][0]);
            }
            return this.hitBoxes[frame][edge];
        }
        return this.hitBoxes[frame][edge];
    }

    /**
     * Same mirroring as getHitEdge, applied to the body box.
     */
    public final short getBodyEdge(int frame, int edge, boolean mirrored) {
        if (mirrored) {
            if (edge == 0) {
                return (short) (-this.bodyBoxes[frame][2]);
            }
            if (edge == 2) {
                return (short) (-this.bodyBoxes[frame][0]);
            }
            return this.bodyBoxes[frame][edge];
        }
        return this.bodyBoxes[frame][edge];
    }
}
