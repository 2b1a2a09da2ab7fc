package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public static GameObject player;
    public boolean paused;
    public static boolean inBattle;
    public static int cameraMode;
    public static BattleScreen battleScreen;
    public static GameObject dialogPanel;
    public static Hero2 player2;
    public static ItemList bag;
    public static ItemList gemList;
    public static int focusY;
    public int cameraX;
    public static byte currentScreen2;
    public static final short[] eventValues;
    public static int scriptCount;
    public static int scriptIndex;
    public static int stepIndex;
    public static short[][][] scripts;
    public static short[] scriptIds;
    public static boolean autoPaging;
    public static boolean firstStep;
    public static int scriptArg;
    public static boolean hidden;
    public static byte detailMode;
    public static byte mapType;
    public static byte nextState;
    public static int phase;
    public int transitionFlags;
    public boolean loadingDone2;
    public boolean introActive;
    public boolean hasIntro;
    public int progress;
    public int progressStep;
    public GameObject introSprite;
    public String[] wrappedLines;
    public static Image backBuffer;
    public static boolean dialogActive;
    public static String dialogTitle2;
    public static int dialogIconId;
    public static boolean dialogDone;
    public static String[] pageTexts;
    public static char[][] pageChars;
    public static String colorCodes;
    public static int lineCount;
    public static final int columnCount;
    public static int pageStart;
    public static int pageEnd;
    public static int textLength;
    public static boolean pagesFinished;
    public static int slideOffset;
    public static int slideDirection;
    public static boolean slideDone;
    public static int[] colorPalette;
    public static int messageWidth;
    public static int dialogTitleX;
    public static Image iconImage;
    public static GameObject messagePanel;
    public static int[] chapterIds;
    public static int animFrame;
    public static int animY;
    public static int animFrameHeight;
    public static int animTick3;
    public static int animFrames;
    public static int animOffset;
    public static int animStep;
    public static byte[] sceneData;
    public static GameObject[] sprites;
    public static int currentTrack;
    public static int currentLoops;

    /**
     * Offset 0 means the scene has no script block; the method then returns 1. Block layout: a
     * count byte, then per script a short id and a short step count, then per step a type byte, a
     * length byte and that many shorts. The return value is the offset just past the block.
     */
    private static int parseScripts(int offset) {
        if (offset == 0) {
            return offset + 1;
        } else {
            scriptCount = readByte(sceneData, offset++);
            scripts = new short[scriptCount][][];
            scriptIds = new short[scriptCount];

            for (int i = 0; i < scripts.length; ++i) {
                scriptIds[i] = readShort2(sceneData, offset);
                offset += 2;
                short stepCount = readShort2(sceneData, offset);
                offset += 2;
                scripts[i] = new short[stepCount][];

                for (int j = 0; j < stepCount; ++j) {
                    byte type = readByte(sceneData, offset++);
                    // The +1 reserves slot 0 for the type, so a length byte of n reads n shorts.
                    // For example, type 2 with length 1 gives {2, target} and consumes 4 bytes.
                    int length = readByte(sceneData, offset++) + 1;
                    scripts[i][j] = new short[length];
                    scripts[i][j][0] = (short) type;

                    for (int k = 1; k < length; ++k) {
                        scripts[i][j][k] = readShort2(sceneData, offset);
                        offset += 2;
                    }
                }
            }

            return offset;
        }
    }

    /**
     * Only arms the script; runScript performs the first step.
     */
    public static void startScript(int index, int arg) {
        autoPaging = true;
        scriptIndex = index;
        stepIndex = 0;
        firstStep = true;
        scriptArg = arg;
    }

    /**
     * The -1 indices mean no script is running. runScript checks autoPaging first, so they are
     * never used as indexes.
     */
    private static void stopScript() {
        autoPaging = false;
        stepIndex = -1;
        scriptIndex = -1;
        firstStep = false;
        scriptArg = -1;
    }

    public static void runScript() {
        if (autoPaging) {
            executeCommand(scripts[scriptIndex][stepIndex]);
        }

    }

    // command[0] is the opcode: 0 assigns a variable, 1 tests one, 2 jumps, 4 sets the sprite's action
    private static void executeCommand(short[] command) {
        switch (command[0]) {
            case -1:
                nextCommand();
                return;
            case 0: {
                short index = command[1];
                short op = command[2];
                // command[3] picks the operand source: 0 uses the literal command[4], 1 uses the
                // variable indexed by command[5]. Any other value leaves the variable unchanged
                // but still advances.
                switch (command[3]) {
                    case 0:
                        eventValues[index] = applyOperation(eventValues[index], op, command[4]);
                        break;
                    case 1:
                        eventValues[index] = applyOperation(eventValues[index], op, eventValues[command[5]]);
                        break;
                    default:
                        break;
                }
                nextCommand();
                return;
            }
            case 1: {
                boolean passed = false;
                short index = command[1];
                short test = command[2];
                switch (command[3]) {
                    case 0:
                        // variable 9 is rolled anew before each test
                        if (index == 9) {
                            eventValues[index] = (short) randomInRange(0, 0, 99);
                        }
                        passed = compare(eventValues[index], test, command[4]);
                        break;
                    case 1:
                        passed = compare(eventValues[index], test, eventValues[command[5]]);
                        break;
                    default:
                        break;
                }
                if (passed) {
                    nextCommand();
                    return;
                }
                // failed test jumps to the step stored last
                stepIndex = command[command.length - 1];
                nextCommand();
                return;
            }
            case 2:
                // Same rule as the failed test: the target plus one is the step that runs next.
                stepIndex = command[1];
                nextCommand();
                return;
            case 3:
                nextCommand();
                return;
            case 4:
                // This step does not advance here, so stepIndex stays on it and the next runScript
                // call runs it again.
                findSprite(scriptArg).setAction(command[1], false);
                return;
            default:
                runScriptCommand(command);
                return;
        }
    }

    private static void nextCommand() {
        firstStep = true;
        ++stepIndex;
        // A script's final entry is never executed: the run stops once stepIndex reaches length -
        // 1. For example, a script with 4 steps runs steps 0 to 2 and then calls stopScript.
        if (stepIndex < scripts[scriptIndex].length - 1) {
            // Steps that advance call straight back in here, so a chain of them runs inside a
            // single runScript call and nests one stack frame per step. Only a step that returns
            // without advancing ends the chain.
            executeCommand(scripts[scriptIndex][stepIndex]);
        } else {
            stopScript();
        }

    }

    /**
     * Test codes 0 to 5 are <, <=, >, >=, == and !=. An unknown code returns false, which sends
     * opcode 1 to its jump target.
     */
    private static boolean compare(int left, int test, int right) {
        switch (test) {
            case 0:
                if (left < right) {
                    return true;
                }
                break;
            case 1:
                if (left <= right) {
                    return true;
                }
                break;
            case 2:
                if (left > right) {
                    return true;
                }
                break;
            case 3:
                if (left >= right) {
                    return true;
                }
                break;
            case 4:
                if (left == right) {
                    return true;
                }
                break;
            case 5:
                if (left != right) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Ops 7 and 11 ignore the current value, and op 6 adds just as op 1 does. Ops 4 and 5 throw
     * ArithmeticException when the operand is 0. Shifts use only the low 5 bits of the operand.
     */
    private static short applyOperation(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 0:
                result = operand;
                break;
            case 1:
                result = value + operand;
                break;
            case 2:
                result = value - operand;
                break;
            case 3:
                result = value * operand;
                break;
            case 4:
                result = value / operand;
                break;
            case 5:
                result = value % operand;
                break;
            case 6:
                result = value + operand;
                break;
            case 7:
                result = Math.abs(operand);
                break;
            case 8:
                result = value & operand;
                break;
            case 9:
                result = value | operand;
                break;
            case 10:
                result = value ^ operand;
                break;
            case 11:
                result = ~operand;
                break;
            case 12:
                result = value << operand;
                break;
            case 13:
                result = value >> operand;
        }

        // Only the upper bound is checked. A result below -32768 wraps in the cast; for example,
        // -40000 becomes 25536.
        if (result > 32767) {
            throw new NumberFormatException("数据溢出");
        } else {
            return (short) result;
        }
    }

    /**
     * paused and the key clearing are set only on the first hide. The music is stopped every time,
     * and showNotify clears only hidden, leaving paused set.
     */
    public final void hideNotify() {
        hidden = true;
        if (!this.paused) {
            this.paused = true;
            clearKeyState();
        }

        stopSound(currentTrack, false);
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * Flag bits: 8 stops the music now, 1 shows the intro, and 2, 4 and 16 are applied in
     * finishTransition. mapType records the mode being left before detailMode changes.
     */
    public final void setState(byte state, int flags) {
        clearKeyState();
        this.transitionFlags = flags;
        if ((flags & 8) != 0) {
            stopCurrentMusic();
        }

        phase = 0;
        nextState = state;
        mapType = detailMode;
        this.hasIntro = (flags & 1) != 0;
        this.startIntro();
    }

    private void startIntro() {
        this.loadingDone2 = false;
        this.introActive = true;
        this.progress = 0;
        this.progressStep = 1;
        if (this.hasIntro) {
            this.introSprite = createSprite(currentScreen2, 0, false);
            this.introSprite.setFlag(7, true);
            this.loadText(Labels.loadingTexts[randomInRange(0, 0, Labels.loadingTexts.length)]);
            (new Thread() {
                public final void run() {
                    // The intro sprite is drawn at x = progress, so this thread slides it to 336
                    // and repaints every 30 ms. Before loading is done it moves 1 per tick;
                    // afterwards it moves 10 per tick, because 1 + 10 is clamped to 10.
                    while (progress != 336) {
                        progress += progressStep;
                        if (loadingDone2) {
                            if (hasIntro) {
                                progressStep += 10;
                                if (progressStep > 10) {
                                    progressStep = 10;
                                }
                            } else {
                                // Reached only if hasIntro turns false while the thread runs,
                                // since the thread is started only when an intro is shown.
                                progress = 336;
                            }
                        }

                        // The clamp lets the != 336 test end the loop even when a step of 10 would
                        // overshoot.
                        if (progress > 336) {
                            progress = 336;
                        }

                        try {
                            GameCanvas.this.repaint();
                            GameCanvas.this.serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
        }

    }

    private void loadText(String text) {
        pageTexts = null;
        pageChars = (char[][]) null;
        pageTexts = new String[4];
        pageChars = new char[2][];
        pageStart = 0;
        pageEnd = 0;
        pagesFinished = false;
        // Lines wrap at 310 pixels, with '^' as the break character passed to wrapText.
        this.wrappedLines = wrapText(text, font, 310, '^');
        lineCount = this.wrappedLines.length;
        parseDialogText(text);
        loadDialogPage();
        if (!pageTexts[2].equals("")) {
            // pageTexts[2] holds the palette as 8-character chunks, and a trailing partial chunk
            // is dropped. Each entry parses the chunk's last six characters as hex; for example,
            // FF0000 becomes 0xFF0000.
            colorPalette = new int[pageTexts[2].length() / 8];

            for (int i = 0; i < colorPalette.length; ++i) {
                colorPalette[i] = Integer.parseInt(pageTexts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }

        textLength = pageChars[0].length;
    }

    private void clearIntro() {
        this.introSprite = null;
    }

    /**
     * The loading work runs once, guarded by loadingDone2. Bit 2 runs the action for the mode
     * being left, and bit 4 enters the next state.
     */
    private void finishTransition() {
        if (!this.loadingDone2) {
            if ((this.transitionFlags & 2) != 0) {
                runAction(mapType);
            }

            if ((this.transitionFlags & 4) != 0) {
                runCommand(nextState);
            }

            if (!this.hasIntro) {
                this.progress = 334;
            }

            this.loadingDone2 = true;
        }

        // This reads as (loadingDone2 && progress >= 336) || !hasIntro, so a transition without an
        // intro completes on its first call.
        if (this.loadingDone2 && this.progress >= 336 || !this.hasIntro) {
            this.introActive = false;
            clearKeyState();
            detailMode = nextState;
            this.progress = 336;
            resetTransition();
            clearIntro();
            if ((this.transitionFlags & 16) != 0) {
                playMusic(currentTrack, currentLoops);
            }
        }

    }

    private void paintIntro2(Graphics g) {
        if (this.hasIntro) {
            this.fillBackground(g, 0);
            this.introSprite.draw(g, this.progress, 190, false, false, false);
            this.introSprite.advanceFrame();

            for (int i = 0; i < textLength; ++i) {
                // An '&' in the first layer means the second layer's character is drawn in the
                // palette colour chosen by the digit at the same position in colorCodes. A single
                // digit can address at most 10 palette entries. All other characters are drawn in
                // white.
                if (pageChars[0][i] == '&') {
                    // Characters sit on a grid columnCount wide, starting at (10, 7). For example,
                    // i = columnCount + 3 is drawn at column 3 of row 1.
                    drawColoredChar(g, pageChars[1][i], 10 + i % columnCount * charWidth, 5 + i / columnCount * lineHeight + 2, colorPalette[Integer.parseInt(colorCodes.substring(i, i + 1))]);
                } else {
                    drawColoredChar(g, pageChars[0][i], 10 + i % columnCount * charWidth, 5 + i / columnCount * lineHeight + 2, 16777215);
                }
            }

        }
    }

    private static void disposeImage() {
        releaseImage(backBuffer);
        backBuffer = null;
    }

    public static void showMessage(String title, String text, int iconId) {
        // iconId is 1-based into chapterIds, and 0 means no icon. closeMessage releases the image
        // through the same index.
        if (iconId != 0) {
            iconImage = getCachedImage(chapterIds[iconId - 1]);
        }

        // The guard keeps the flag index getCount() - 4 from going negative.
        if (player != null && player.getAction() >= 4) {
            player.setAction(player.getAction() - 4, true);
        }

        lineCount = 2;
        slideOffset = 0;
        slideDirection = randomInRange(0, 1, 2);
        slideDone = false;
        if (iconImage != null) {
            animFrame = 1;
            animFrames = 6;
            // The icon image holds 6 frames stacked vertically.
            animFrameHeight = iconImage.getHeight() / 6;
            animOffset = 0;
            animTick3 = 0;
            animY = 0;
            animStep = 1;
        }

        dialogActive = true;
        dialogDone = false;
        // The sprite lookup is skipped in mode 24 and for the two generic titles listed here.
        if (detailMode != 24 && !title.equals("提示") && !title.equals("？？？")) {
            try {
                if (findSprite(title) != null) {
                    messagePanel = findSprite(title);
                    // Flag 16 is swapped for flag 0 while the message shows. closeMessage sets bit
                    // 16 again.
                    if (messagePanel.effect.hasFlag(16)) {
                        messagePanel.effect.setAction(0, true);
                        messagePanel.effect.setFlag(16, false);
                    }
                }
            } catch (Exception e) {
                logError(e.toString() + "无" + title + "标识");
                e.printStackTrace();
            }
        }

        dialogTitle2 = title;
        dialogIconId = iconId;
        // The panel is 20 pixels wider than the title's character cells, and the title is centred
        // inside it.
        messageWidth = charWidth * title.length() + 20;
        dialogTitleX = 5 + (messageWidth - font.stringWidth(title)) / 2;
        pageTexts = new String[4];
        pageChars = new char[2][];
        pageStart = 0;
        pageEnd = 0;
        pagesFinished = false;
        parseDialogText(text);
        loadDialogPage();
        if (!pageTexts[2].equals("")) {
            colorPalette = new int[pageTexts[2].length() / 8];

            for (int i = 0; i < colorPalette.length; ++i) {
                colorPalette[i] = Integer.parseInt(pageTexts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }

        clearKeyState();
    }

    /**
     * Player kinds 6 and 20 to 23 match by params[0]. Other sprites match by params[2] when their
     * kind is in KindTable.ids, or by params[0] for kinds 4, 24 and 32. Returns null when nothing
     * matches.
     */
    private static GameObject findSprite(String name) {
        switch (player.type) {
            case 6:
            case 20:
            case 21:
            case 22:
            case 23:
                if (GameText.names[player.hitBox[0]].equals(name)) {
                    return findSpriteByType(player.type);
                }
                break;
            default:
                break;
        }

        for (int i = 0; i < sprites.length; ++i) {
            try {
                if (containsId(sprites[i].type)) {
                    if (GameText.names[sprites[i].hitBox[2]].equals(name)) {
                        return sprites[i];
                    }
                    continue;
                }

                switch (sprites[i].type) {
                    case 4:
                    case 24:
                    case 32:
                        if (GameText.names[sprites[i].hitBox[0]].equals(name)) {
                            return sprites[i];
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A sprite whose lookup throws, for example on an index out of range, is reported
                // and the search moves on to the next sprite.
                e.printStackTrace();
            }
        }

        return null;
    }

    public static boolean containsId(int id) {
        for (int i = 0; i < KindTable.ids.length; ++i) {
            if (KindTable.ids[i] == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Must run while dialogIconId still holds the id used in showMessage, so the same cached image
     * is released.
     */
    private static void closeMessage() {
        dialogActive = false;
        dialogDone = true;
        dialogTitle2 = null;
        iconImage = null;
        if (dialogIconId != 0) {
            clearCachedImage(chapterIds[dialogIconId - 1]);
        }

        if (messagePanel != null && messagePanel.effect != null) {
            messagePanel.effect.setFlag(16, true);
        }

        pageTexts = null;
        pageChars = (char[][]) null;
        colorCodes = null;
    }

    public static final void fillRectAlpha(Graphics g, int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) {
            // Alpha 0xFF uses a plain fillRect, alpha 0 draws nothing, and any other alpha is
            // blended through drawRGB.
            if ((color & -16777216) == -16777216) {
                g.setColor(color);
                g.fillRect(x, y, w, h);
            } else if ((color & -16777216) != 0) {
                int[] pixels = new int[w * h];
                pixels[0] = color;

                int count;
                // Fills the buffer by doubling the copied run: 1, 2, 4 and so on. For example, 10
                // pixels take copies of 1, 2, 4 and then 3.
                for (int filled = 1; filled < pixels.length; filled += count) {
                    count = filled;
                    if (filled + count > pixels.length) {
                        count = pixels.length - filled;
                    }

                    System.arraycopy(pixels, 0, pixels, filled, count);
                }

                g.drawRGB(pixels, 0, w, x, y, w, h, true);
            }
        }

    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, x, y, w, h);
    }

    /**
     * A colour of -1 for c4 or c5 skips that line. Each fill covers w + 1 by h + 1 because
     * drawLine endpoints are inclusive. The outline lines at x - 1 and x + w + 1 therefore sit
     * just outside the fill.
     */
    private static void drawBevel(int style, Graphics g, int x, int y, int w, int h, int c1, int c2, int bgColor, int c4, int c5) {
        switch (style) {
            case 0:
                g.setColor(c1);
                g.drawLine(x, y - 1, x + w, y - 1);
                g.drawLine(x - 1, y, x - 1, y + h);
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(c2);
                g.drawLine(x + w + 1, y, x + w + 1, y + h);
                g.drawLine(x, y + h + 1, x + w, y + h + 1);
                if (c4 != -1) {
                    g.setColor(c4);
                    g.drawLine(x, y + h, x + w, y + h);
                }

                if (c5 != -1) {
                    g.setColor(c5);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
                break;
            case 1:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(c1);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y + 1, x - 1, y + h - 1);
                g.drawLine(x + 1, y - 1, x + w - 1, y - 1);
                g.setColor(c2);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
                g.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
                if (c4 != -1) {
                    g.setColor(c4);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }

                if (c5 != -1) {
                    g.setColor(c5);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
                break;
            case 2:
                // Style 2 draws nothing at zero width or height.
                if (w == 0 || h == 0) {
                    return;
                }

                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                if (c1 != -1) {
                    g.setColor(c1);
                    g.drawLine(x, y, x, y + h);
                    g.drawLine(x, y, x + w, y);
                }

                if (c2 != -1) {
                    g.setColor(c2);
                    g.drawLine(x, y + h, x + w, y + h);
                    g.drawLine(x + w, y, x + w, y + h);
                }

                if (c4 != -1) {
                    g.setColor(c4);
                    g.drawLine(x, y + h, x + w, y + h);
                }

                if (c5 != -1) {
                    g.setColor(c5);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
                break;
            case 3:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(c1);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y + 1, x - 1, y + h - 1);
                g.drawLine(x + 1, y - 1, x + w - 1, y - 1);
                g.setColor(c2);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
                g.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
                if (c4 != -1) {
                    g.setColor(c4);
                    g.drawLine(x + w, y + 1, x + w, y + h - 1);
                }

                if (c5 != -1) {
                    g.setColor(c5);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }
                break;
            case 4:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(c1);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y, x - 1, y + h);
                g.drawLine(x, y - 1, x + w, y - 1);
                g.setColor(c2);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x, y + h + 1, x + w, y + h + 1);
                g.drawLine(x + w + 1, y, x + w + 1, y + h);
                if (c4 != -1) {
                    g.setColor(c4);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }

                if (c5 != -1) {
                    g.setColor(c5);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }

                // Only style 4 adds this inner rectangle.
                g.setColor(PaletteConstants.skillColors[1]);
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 5:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(c1);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y, x - 1, y + h);
                g.drawLine(x, y - 1, x + w, y - 1);
                g.setColor(c2);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x, y + h + 1, x + w, y + h + 1);
                g.drawLine(x + w + 1, y, x + w + 1, y + h);
                if (c4 != -1) {
                    g.setColor(c4);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }

                if (c5 != -1) {
                    g.setColor(c5);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
        }

    }

    public static void drawSimplePanel(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, x, y, w, h);
    }
}
