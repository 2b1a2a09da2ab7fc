package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single canvas with static state shared by all screens. Every layout assumes a fixed 320x240
 * screen.
 */
public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {

    public static Font font;

    public static final int charWidth;

    public static final int lineHeight;

    public static boolean active;

    public static Main midlet;

    public static GameObject dialogPanel;

    public static ItemList bag;

    public static ItemList itemList;

    public static ItemList gemList;

    public static ItemList equipList;

    public static ItemList buildingList;

    public static ItemList bonusList;

    public static ItemList armors;

    public static ItemList equipmentList;

    public static ItemList equipList2;

    public static ItemList fangList;

    public static ItemList fangTypes;

    public static byte infoType;

    public static String dialogTitle;

    public static boolean autoPaging;

    public static byte detailMode;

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

    public static int charDelay;

    public static int charTimer;

    public static boolean pagesFinished;

    public static int flags8;

    public static int flags9;

    public static boolean flags13;

    public static int[] colorPalette;

    public static final int dialogHeight;

    public static final int dialogTop;

    public static int messageWidth;

    public static final int titleBoxHeight;

    public static final int titleBoxTop;

    public static final int dialogTitleY;

    public static final int textStartY;

    public static int dialogTitleX;

    public static Image iconImage;

    public static int animFrame;

    public static int animY;

    public static int animFrameHeight;

    public static int animTick3;

    public static int animFrames;

    public static int animOffset;

    public static int transitionSpeedX;

    public static int animStep;

    public static int stripeCountV;

    public static int stripeCountH;

    public static String titleText;

    public static int titleTextX;

    public static final int bannerTextY;

    public static boolean inSettings;

    public static String[] textBoxLines;

    public static boolean bannerOpen;

    public static String bannerText;

    public static int bannerTimer;

    public static boolean bannerHidden;

    public static int bannerX;

    public static final int bannerBoxHeight;

    public static final int bannerBoxTop;

    public static final int bannerTextY;

    public static boolean noticeOpen;

    public static String noticeText;

    public static int noticeTimer;

    public static int noticeX;

    public static boolean scrollOpen;

    public static boolean canRest;

    public static int scrollPosition;

    public static String[] scrollLines;

    public static int scrollLineCount;

    public static int scrollHeight;

    public static int scrollTop;

    public static int[] flags2;

    // Outlined box: one rectangle per border color, then the last color fills the inside
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        for (int i = 0; i < PaletteConstants.rarityColors.length - 1; i++) {
            graphics.setColor(PaletteConstants.rarityColors[i]);
            graphics.drawRect(x + i, y + i, width - i * 2, height - i * 2);
        }
        graphics.setColor(PaletteConstants.rarityColors[PaletteConstants.rarityColors.length - 1]);
        // The +1 matches drawRect, which covers width + 1 pixels, so the fill reaches the
        // innermost border without covering it.
        graphics.fillRect(x + PaletteConstants.rarityColors.length - 1, y + PaletteConstants.rarityColors.length - 1,
                width - (PaletteConstants.rarityColors.length - 1) * 2 + 1,
                height - (PaletteConstants.rarityColors.length - 1) * 2 + 1);
    }

    private static void drawPopup(Graphics graphics, boolean slideIn) {
        if (dialogActive) {
            if (slideIn) {
                // Mode 0 widens the band 40 px per frame from the left and mode 1 raises it 10 px
                // per frame from the bottom. Text starts only once flags13 is set, and nothing
                // here clears it again.
                if (flags8 == 0) {
                    fillRectAlpha(graphics, 0, dialogTop, flags9, dialogHeight, 1342987002);
                    if (flags9 < 320) {
                        flags9 += 40;
                    } else if (flags9 >= 320) {
                        flags13 = true;
                    }
                } else if (flags8 == 1) {
                    fillRectAlpha(graphics, 0, 240 - flags9, 320, flags9, 1342987002);
                    if (flags9 < dialogHeight) {
                        flags9 += 10;
                    } else if (flags9 >= dialogHeight) {
                        flags13 = true;
                    }
                }
                if (flags13) {
                    if (dialogIconId != 0) {
                        drawReveal(graphics, iconImage, 320 - iconImage.getWidth(),
                                dialogTop - iconImage.getHeight() + 5);
                    }
                    drawOutlinedString(graphics, dialogTitle2, dialogTitleX, dialogTitleY);
                    for (int j = 0; j < textLength; j++) {
                        // '&' in the first row marks a colored char: the glyph comes from the
                        // second row and the palette index from the digit at the same position in
                        // colorCodes.
                        if (pageChars[0][j] == '&') {
                            drawColoredChar(graphics, pageChars[1][j],
                                    10 + j % columnCount * charWidth,
                                    textStartY + j / columnCount * lineHeight + 2,
                                    colorPalette[Integer.parseInt(colorCodes.substring(j, j + 1))]);
                        } else {
                            drawColoredChar(graphics, pageChars[0][j], 10 + j % columnCount * charWidth,
                                    textStartY + j / columnCount * lineHeight + 2, 16777215);
                        }
                    }
                    // Post-increment means a char is revealed once every charDelay + 2 frames.
                    // With charDelay 2 the timer runs 0, 1, 2, 3 and the fourth frame adds a char.
                    if (charTimer++ > charDelay && textLength < (pageChars[0]).length) {
                        textLength++;
                        charTimer = 0;
                        return;
                    }
                }
            } else {
                if (dialogIconId != 0)
                    drawReveal(graphics, iconImage, 320 - iconImage.getWidth(),
                            dialogTop - iconImage.getHeight() + 5);
                drawFrame(graphics, 0, dialogTop, 320, dialogHeight);
                // The dialog with this fixed title is drawn without a title box.
                if (!dialogTitle2.equals("提示")) {
                    drawFrame(graphics, 5, titleBoxTop, messageWidth, titleBoxHeight);
                    drawOutlinedString(graphics, dialogTitle2, dialogTitleX, dialogTitleY + 2);
                }
                for (int j = 0; j < textLength; j++) {
                    if (pageChars[0][j] == '&') {
                        drawColoredChar(graphics, pageChars[1][j],
                                10 + j % columnCount * charWidth,
                                textStartY + j / columnCount * lineHeight + 2,
                                colorPalette[Integer.parseInt(colorCodes.substring(j, j + 1))]);
                    } else {
                        drawColoredChar(graphics, pageChars[0][j], 10 + j % columnCount * charWidth,
                                textStartY + j / columnCount * lineHeight + 2, 0);
                    }
                }
                if (charTimer++ > charDelay && textLength < (pageChars[0]).length) {
                    textLength++;
                    charTimer = 0;
                }
            }
        }
    }

    private void paintScene(Graphics graphics) {
        paintState(graphics);
    }

    // Reveals the scene through the clip pattern chosen by animFrame; -1 paints it directly
    private void paintTransition(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        switch (animFrame) {
            case -1:
                paintState(graphics);
                break;
            case 1:
                // While a dialog is open this transition is held in place and the scene is painted
                // unclipped.
                if (!dialogActive) {
                    if (animOffset < animFrames) {
                        // The step grows by one each frame, so the reveal accelerates. With
                        // animStep starting at 1, animOffset runs 1, 3, 6, 10 and so on.
                        animOffset += animStep++;
                        int j;
                        for (j = animFrameHeight; --j >= 0;) {
                            graphics.setClip(0, j * animFrames, 320, animOffset);
                            paintScene(graphics);
                            graphics.setClip(0, 0, 320, 240);
                        }
                    } else {
                        // The frame that ends a transition only switches to -1 and paints nothing;
                        // the plain scene is drawn from the next call.
                        animFrame = -1;
                    }
                } else {
                    paintScene(graphics);
                }
                break;
            case 2:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    int j;
                    for (j = animFrameHeight; --j >= 0;) {
                        int k = animFrameHeight;
                        for (; --k >= 0;) {
                            graphics.setClip(k * animY, j * animFrames, animTick3, animOffset);
                            paintScene(graphics);
                            graphics.setClip(0, 0, 320, 240);
                        }
                    }
                } else {
                    animFrame = -1;
                }
                break;
            case 3:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    // The box is centered on (160, 120) and grows in both directions, so its width
                    // and height are twice the offsets.
                    graphics.setClip(160 - animTick3, 120 - animOffset, animTick3 << 1,
                            animOffset << 1);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 4:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(0, 0, 320, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(0, 240 - animOffset, 320, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    // The four strips close in from every edge toward the center at the same time.
                    graphics.setClip(0, animOffset, animTick3, (120 - animOffset) << 1);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(320 - animTick3, animOffset, animTick3, (120 - animOffset) << 1);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 7:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    graphics.setClip(0, 0, 320, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 8:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    graphics.setClip(0, 240 - animOffset, 320, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 9:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    graphics.setClip(0, 0, 320, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(0, 240 - animOffset, 320, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 10:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    graphics.setClip(0, animFrames - animOffset, 320, animOffset << 1);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 0:
                if (animTick3 < animY) {
                    animTick3 += transitionSpeedX++;
                    int j;
                    for (j = animFrameHeight; --j >= 0;) {
                        graphics.setClip(j * animY, 0, animTick3, 240);
                        paintScene(graphics);
                        graphics.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                break;
            case 5:
                if (animTick3 < animY) {
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(0, 0, animTick3, 240);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 6:
                if (animTick3 < animY) {
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(320 - animTick3, 0, animTick3, 240);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 11:
                if (animTick3 < animY) {
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(0, 0, animTick3, 240);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(320 - animTick3, 0, animTick3, 240);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 12:
                if (animTick3 < animY) {
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(animY - animTick3, 0, animTick3 << 1, 240);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 13:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(0, animFrames - animOffset, 320, animOffset << 1);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(animY - animTick3, 0, animTick3 << 1, animFrames - animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(animY - animTick3, animFrames + animOffset, animTick3 << 1,
                            animFrames - animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 14:
                if (animTick3 < animY) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(0, 0, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(0, 240 - animOffset, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(320 - animTick3, 0, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 320);
                    graphics.setClip(320 - animTick3, 240 - animOffset, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 15:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(0, 240 - animOffset, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 16:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(animY - animTick3, animFrames - animOffset, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 17:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(0, 0, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 18:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    animTick3 += transitionSpeedX++;
                    graphics.setClip(320 - animTick3, 0, animTick3, animOffset);
                    paintScene(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                break;
            case 19:
                if (animTick3 < animY) {
                    animTick3 += transitionSpeedX++;
                    int j;
                    for (j = stripeCountV; --j >= 0;) {
                        // Even rows grow from the left and odd rows from the right.
                        if ((j & 0x1) == 0) {
                            graphics.setClip(0, j * animFrames, animTick3, animFrames);
                        } else {
                            graphics.setClip(320 - animTick3, j * animFrames, animTick3, animFrames);
                        }
                        paintScene(graphics);
                        graphics.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                break;
            case 20:
                if (animOffset < animFrames) {
                    animOffset += animStep++;
                    int j;
                    for (j = stripeCountH; --j >= 0;) {
                        // Even columns open downward from the top and odd columns upward from
                        // animFrames.
                        if ((j & 0x1) == 0) {
                            graphics.setClip(j * animY, 0, animY, animOffset);
                        } else {
                            graphics.setClip(j * animY, animFrames - animOffset, animY, animOffset);
                        }
                        paintScene(graphics);
                        graphics.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                break;
        }
    }

    private static void updatePopup() {
        // The first confirm press completes the current page. Only a press on a fully shown page
        // advances or ends the dialog.
        if (isKeyPressed(144)) {
            if (animFrame != -1)
                animFrame = -1;
            if (textLength < (pageChars[0]).length) {
                textLength = (pageChars[0]).length;
            } else if (pagesFinished) {
                dialogDone = true;
                // Mode 24 closes and drops the title even when autoPaging would otherwise keep the
                // message open.
                if (detailMode == 24) {
                    closeMessage();
                    dialogTitle = null;
                }
                if (!autoPaging)
                    closeMessage();
            } else {
                loadDialogPage();
            }
            // Clearing the key state keeps the same press from being read again on the next
            // update.
            clearKeyState();
        }
    }

    // Text between '@' marks is colored: it becomes '&' placeholders plus a color index per char
    private static void parseDialogText(String text) {
        StringBuffer source = new StringBuffer(text);
        StringBuffer plainText = new StringBuffer();
        StringBuffer charText = new StringBuffer();
        StringBuffer colorText = new StringBuffer();
        StringBuffer colorIndexText = new StringBuffer();
        boolean colorSet = false;
        boolean inTag = false;
        int tagIndex = 0;
        for (int k = 0; k < source.length(); k++) {
            char c = source.charAt(k);
            if (inTag) {
                if (c == '@') {
                    inTag = false;
                    colorSet = false;
                    tagIndex++;
                    continue;
                }
            } else if (c == '@') {
                inTag = true;
                continue;
            }
            // Only the first char inside a tag decides the color: a leading '0' starts an explicit
            // 8-char color. Any other first char appends the default 8 chars and is itself shown
            // colored.
            if (inTag) {
                if (c == '0')
                    colorSet = true;
                if (colorSet) {
                    // colorText holds exactly 8 chars per tag, so length/8 equals tagIndex only
                    // while this tag's color code is still being copied.
                    if (colorText.length() / 8 == tagIndex) {
                        colorText.append(c);
                    } else {
                        // tagIndex is appended in decimal, so a tenth tag adds two chars and
                        // shifts every later position. drawDialog reads one digit per char.
                        colorIndexText.append(tagIndex);
                        plainText.append('&');
                        charText.append(c);
                    }
                } else {
                    colorText.append("0xff0000");
                    colorIndexText.append(tagIndex);
                    plainText.append('&');
                    charText.append(c);
                    colorSet = true;
                }
                continue;
            }
            plainText.append(c);
            // Plain chars copy themselves here only to keep positions aligned. They are never
            // parsed, because only '&' positions are read as color digits. A literal '&' outside a
            // tag would be parsed as one.
            colorIndexText.append(c);
            charText.append('我');
        }
        pageTexts[0] = plainText.toString();
        pageTexts[1] = charText.toString();
        pageTexts[2] = colorText.toString();
        pageTexts[3] = colorIndexText.toString();
    }

    private static void loadDialogPage() {
        textLength = 0;
        (pageChars[0]) = new char[columnCount * lineCount];
        pageStart = pageEnd;
        pageEnd += (pageChars[0]).length;
        // The last page is clamped to the text end and marks pagesFinished, so the next confirm
        // closes the dialog instead of loading another page.
        if (pageEnd >= pageTexts[0].length()) {
            pageEnd = pageTexts[0].length();
            pagesFinished = true;
        }
        (pageChars[0]) = pageTexts[0].substring(pageStart, pageEnd).toCharArray();
        (pageChars[1]) = pageTexts[1].substring(pageStart, pageEnd).toCharArray();
        colorCodes = pageTexts[3].substring(pageStart, pageEnd);
    }

    private static void drawColoredChar(Graphics graphics, char ch, int x, int y,
            int color) {
        graphics.setColor(color);
        // Anchor 20 is TOP | LEFT, so (x, y) is the glyph's top-left corner.
        graphics.drawChar(ch, x, y, 20);
    }

    /**
     * The white copies offset by one pixel form a halo. The black text must be drawn last so it
     * sits on top of it.
     */
    public static void drawOutlinedString(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0);
        graphics.drawString(text, x, y, 20);
    }

    private static void drawTitle(Graphics graphics) {
        drawOutlinedString(graphics, titleText, titleTextX, bannerTextY);
    }

    private static void showWrappedText(String text) {
        inSettings = true;
        textBoxLines = wrapText(text, font, 310, '~');
        clearKeyState();
    }

    public final boolean confirmPurchase(int code, String text, int amount) {
        String str = null;
        // Single-digit codes are zero-padded to two chars: 2 becomes "02", while 12 stays "12".
        if (String.valueOf(code).length() == 1) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("0");
            stringBuffer.append(String.valueOf(code));
            str = stringBuffer.toString();
        } else {
            str = String.valueOf(code);
        }
        return Network.submit(midlet, this, text, "204", "05", str, "01", amount);
    }

    private static void handleServerCode(int code) {
        String str = null;
        if (String.valueOf(code).length() == 1) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("0");
            stringBuffer.append(String.valueOf(code));
            str = stringBuffer.toString();
        } else {
            str = String.valueOf(code);
        }
        // Only codes 2, 3, 6, 7 and 8 are recorded; 1 and 5 are accepted and ignored.
        switch (code) {
            case 2:
                Network.record(str, 0);
                break;
            case 3:
                Network.record(str, 0);
                break;
            case 5:
                break;
            case 6:
                Network.record(str, 0);
                break;
            case 7:
                Network.record(str, 0);
                break;
            case 1:
                break;
            case 8:
                Network.record(str, 0);
                break;
        }
    }

    private static void dismissTextBox() {
        inSettings = false;
        // A one-line box with this exact text, with flags2[1] set to 1, turns into a purchase
        // offer for code 2. Its result goes to onMenuAction.
        if (textBoxLines.length == 1
                && textBoxLines[0].equals("金钱不足")
                && flags2[1] == 1)
            if (getUi().confirmPurchase(2, Config.shopItemNames[2], 20)) {
                onMenuAction(true, 2);
            } else {
                onMenuAction(false, 2);
            }
        textBoxLines = null;
        // Leaves fangTypes with a selection, defaulting to the first entry.
        if (!fangTypes.isEmpty())
            fangTypes.removeAt(0);
    }

    private static void drawTextBox(Graphics graphics) {
        // One extra line is reserved for the prompt, plus 10 px of padding. With lineHeight 16 and
        // two lines the box is 58 px high, and it is centered at y = 91.
        int i = lineHeight * (textBoxLines.length + 1) + 10;
        int j = 120 - i / 2;
        if (infoType == 1) {
            graphics.setColor(PaletteConstants.skillColors[4]);
            // Info type 1 uses a fixed band from y 65 to 175. Its edges are 16 tiles of 20 px,
            // exactly 320 px.
            graphics.fillRect(0, 65, 320, 110);
            for (int k = 0; k < 16; k++){
                drawFrame(graphics, 0, getCachedImage(27), k * 20, 65, 0, 0, 20, 11);
                drawFrame(graphics, 1, getCachedImage(27), k * 20, 164, 0, 0, 20, 11);
            }
        } else {
            drawFrame(graphics, 0, j, 320, i);
        }
        for (int k = 0; k < textBoxLines.length; k++) {
            // Subtraction binds tighter than the shift, so this is (320 - width) / 2.
            int m = 320 - font.stringWidth(textBoxLines[k]) >> 1;
            drawOutlinedString(graphics, textBoxLines[k], m, j + 5 + k * lineHeight);
        }
        drawOutlinedString(graphics, "按确认键继续",
                320 - font.stringWidth("按确认键继续") >> 1,
                j + 5 + textBoxLines.length * lineHeight);
    }

    private static void updateTextBox() {
        if (isKeyPressed(144)) {
            dismissTextBox();
            clearKeyState();
        }
    }

    public static void showBanner(String text) {
        bannerOpen = true;
        bannerText = text;
        bannerHidden = false;
        bannerTimer = 0;
        bannerX = (320 - font.stringWidth(text)) / 2;
        clearKeyState();
    }

    private static void hideBanner() {
        bannerOpen = false;
        bannerText = null;
        bannerHidden = true;
        bannerTimer = 0;
    }

    private static void drawBanner(Graphics graphics) {
        drawFrame(graphics, 0, bannerBoxTop, 320, bannerBoxHeight);
        drawOutlinedString(graphics, bannerText, bannerX, bannerTextY);
    }

    private static void updateBanner() {
        if (isKeyPressed(144)) {
            clearKeyState();
            hideBanner();
            return;
        }
        // Without a key press the banner hides on its 32nd update.
        if (bannerTimer++ > 30)
            hideBanner();
    }

    public static void showNotice(String text) {
        noticeOpen = true;
        noticeText = text;
        noticeTimer = 0;
        noticeX = (320 - font.stringWidth(text)) / 2;
        clearKeyState();
    }

    private static void hideNotice() {
        noticeOpen = false;
        noticeText = null;
        noticeTimer = 0;
    }

    private static void drawToast(Graphics graphics) {
        drawFrame(graphics, noticeX - 10, 0, font.stringWidth(noticeText) + 20, titleBoxHeight);
        drawOutlinedString(graphics, noticeText, noticeX, 5);
        // The notice timer advances on paint, not on update, so the notice hides after its 47th
        // painted frame.
        if (noticeTimer++ > 45)
            hideNotice();
    }

    private static void showScrollText(String text) {
        scrollLines = wrapText(text, font, 294, '^');
        // Centers the block vertically. Text taller than 240 px gives a negative top.
        scrollTop = 240 - scrollLines.length * (lineHeight + 2) >> 1;
        scrollHeight = scrollLines.length * (lineHeight + 2);
        scrollLineCount = scrollLines.length;
        scrollPosition = 0;
        scrollOpen = true;
        canRest = false;
        clearKeyState();
    }

    private static void hideScrollText() {
        scrollOpen = false;
        canRest = true;
        scrollPosition = 0;
        scrollLines = null;
        scrollTop = 0;
    }

    private static void drawScrollText(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        // The clip height is the revealed part, so lines appear top-down as scrollPosition grows
        // by one pixel per update.
        graphics.setClip(0, scrollTop, 320, scrollPosition);
        for (int j = 0; j < scrollLineCount; j++)
            graphics.drawString(scrollLines[j], 12, scrollTop + (lineHeight + 2) * j, 0);
        graphics.setClip(0, 0, 320, 240);
    }

    private static void updateScrollText() {
        if (isKeyPressed(144)) {
            // The first press shows everything at once. A press on fully shown text only sets
            // canRest and leaves the text open.
            if (scrollPosition < scrollHeight) {
                scrollPosition = scrollHeight;
            } else {
                canRest = true;
            }
            clearKeyState();
            return;
        }
        if (scrollPosition < scrollHeight)
            scrollPosition++;
    }
}
