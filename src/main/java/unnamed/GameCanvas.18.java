package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {
    // ── class fields ──
    public static Font font;
    public static final int charWidth;
    public static GameObject player;
    public static GameObject statusBar;
    public static GameObject promptSprite;
    public static byte currentScreen;
    public static int cameraMode;
    public static GameObject dialogPanel;
    public static ItemList equipmentList;
    public static ItemList equipList2;
    public static ItemList fangList;
    public static int gold; // displayed in the menu's status bar
    public static Graphics backGraphics;
    public static byte[][] frameData;
    public static int bonusPoints;
    public static int fadeAlpha;
    public static boolean loadingDone;
    public static int fadeDirection;
    public static String[] messageLines; // word-wrapped message text
    public static byte menuCount;
    public static byte actionState;
    public static byte tabIndex;
    public static Coord selectedItem2; // item whose description is shown
    public static Actor selectedArmor;
    public static byte detailMode;
    public static int selectedRow;
    public static boolean menuOpen;

    public int optionCount;
    public String[] optionLabels;
    public int optionIndex;
    public static boolean hasCameraBounds;
    public static short[] cameraBounds;
    public static int cameraX2;
    public static int cameraY2;
    public static int focusX2;
    public static int baseY;
    public static int shakeFrames; // remaining screen-shake frames
    public static GameObject focusSprite;
    public static boolean canTalk;
    public static short[][][] tileLayers;
    public static byte[] levelData;
    public static boolean actionDone;
    public static boolean battleMode;
    public static short mapLayer;
    public static int layerCount; // number of tile map layers
    public static short[] layerWidths;
    public static short[] colCounts;
    public static byte[] layerScrollX;
    public static byte[] layerScrollY;
    public static byte[] layerFlags;
    public static int mapWidth2;
    public static int mapHeight2;

    // ── menu rendering ──
    private void drawMenu(Graphics graphics) {
        drawBevel(1, graphics, 72, 16, 176, 208, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0], PaletteConstants.skillColors[1], -1, -1);
        drawBevel(0, graphics, 77, 20, 166, 200, PaletteConstants.skillColors[2], PaletteConstants.skillColors[2], PaletteConstants.skillColors[2], -1, -1);
        drawBevel(0, graphics, 82, 24, 156, 192, PaletteConstants.skillColors[5], PaletteConstants.skillColors[3], PaletteConstants.skillColors[4], -1, -1);
        drawBevel(3, graphics, 86, 133, 146, 67, PaletteConstants.skillColors[3], PaletteConstants.skillColors[3], PaletteConstants.skillColors[8], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5]);
        drawBevel(1, graphics, 88, 48, 138, 74, PaletteConstants.skillColors[3], PaletteConstants.skillColors[3], PaletteConstants.skillColors[4], -1, -1);
        // highlighted slot among the four visible rows
        int highlightRow;
        // Past the fourth entry the highlight stays on the bottom slot while the list scrolls
        // under it.
        if ((highlightRow = selectedRow) > 3) {
            highlightRow = 3;
        }
        switch (tabIndex) {
            case 0:
                if (!equipmentList.isEmpty()) {
                    selectedItem2 = (Coord) equipmentList.get(selectedRow);
                    // All four slot frames are drawn even when the list holds fewer entries.
                    for (int row = 0; row < 4; row++) {
                        if (row == highlightRow) {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
                        } else {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                        }
                    }
                    // With fewer than four entries only the existing ones are listed, since
                    // fetching rows up to 3 would run past the list.
                    if (equipmentList.size < 4) {
                        for (int row = 0; row < equipmentList.size; row++) {
                            Coord item = (Coord) equipmentList.get(row);
                            drawText(graphics, Labels.itemNames[item.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.slotData[item.id][0] * 10);
                            // Digits are 72 / 12 = 6 pixels wide, so the icon sits 19 + 4 * 6 = 43
                            // pixels left of 223. The price is right-aligned at 223: "150" starts
                            // at 223 - 18 = 205.
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else if (selectedRow < 4) {
                        for (int row = 0; row < 4; row++) {
                            Coord item = (Coord) equipmentList.get(row);
                            drawText(graphics, Labels.itemNames[item.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.slotData[item.id][0] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else {
                        // Once the selection passes the fourth entry the window scrolls: the rows
                        // show entries selectedRow - 3 to selectedRow. For example, selectedRow 6
                        // shows entries 3 to 6 with the highlight on the bottom row.
                        for (int row = 0; row < 4; row++) {
                            Coord item = (Coord) equipmentList.get(selectedRow - 3 + row);
                            drawText(graphics, Labels.itemNames[item.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.slotData[item.id][0] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, Config.itemDescriptions[selectedItem2.id], true);
                    drawScrollBar(graphics, 231, 48, 76, selectedRow, equipmentList.size);
                } else {
                    for (int row = 0; row < 4; row++) {
                        drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, "无物品", true);
                }
                break;
            case 1:
                if (!equipList2.isEmpty()) {
                    // handleInput2 reads selectedArmor for the purchase check, so the check
                    // uses the entry set by the last drawn frame.
                    selectedArmor = (Actor) equipList2.get(selectedRow);
                    for (int row = 0; row < 4; row++) {
                        if (row == highlightRow) {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
                        } else {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                        }
                    }
                    if (equipList2.size < 4) {
                        for (int row = 0; row < equipList2.size; row++) {
                            Actor armor = (Actor) equipList2.get(row);
                            drawText(graphics, Labels.equipmentNames[armor.itemId], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.skillData[armor.itemId][5] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else if (selectedRow < 4) {
                        for (int row = 0; row < 4; row++) {
                            Actor armor = (Actor) equipList2.get(row);
                            drawText(graphics, Labels.equipmentNames[armor.itemId], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.skillData[armor.itemId][5] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else {
                        for (int row = 0; row < 4; row++) {
                            Actor armor = (Actor) equipList2.get(selectedRow - 3 + row);
                            drawText(graphics, Labels.equipmentNames[armor.itemId], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.skillData[armor.itemId][5] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, Config.equipDescriptions[selectedArmor.itemId], true);
                    drawScrollBar(graphics, 231, 48, 76, selectedRow, equipList2.size);
                } else {
                    for (int row = 0; row < 4; row++) {
                        drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, "无装备", true);
                }
                break;
            case 2:
                if (!fangList.isEmpty()) {
                    selectedItem2 = (Coord) fangList.get(selectedRow);
                    for (int row = 0; row < 4; row++) {
                        if (row == highlightRow) {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
                        } else {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                        }
                    }
                    if (fangList.size < 4) {
                        for (int row = 0; row < fangList.size; row++) {
                            Coord material = (Coord) fangList.get(row);
                            drawText(graphics, Labels.materialNames[material.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.prices[material.id] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else if (selectedRow < 4) {
                        for (int row = 0; row < 4; row++) {
                            Coord material = (Coord) fangList.get(row);
                            drawText(graphics, Labels.materialNames[material.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.prices[material.id] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else {
                        for (int row = 0; row < 4; row++) {
                            Coord material = (Coord) fangList.get(selectedRow - 3 + row);
                            drawText(graphics, Labels.materialNames[material.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.prices[material.id] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawDigits(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, Config.materialDescriptions[selectedItem2.id], true);
                    drawScrollBar(graphics, 231, 48, 76, selectedRow, fangList.size);
                } else {
                    for (int row = 0; row < 4; row++) {
                        drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, "无材料", true);
                }
                break;
            default:
                break;
        }

        // tab headers
        for (int tab = 0; tab < 3; tab++) {
            // Tab frames sit 30 pixels apart from x 88, lining up with the header labels at 90,
            // 120 and 150.
            if (tab == tabIndex) {
                drawBevel(2, graphics, 88 + tab * 30, 31, 30, 15, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
            } else {
                drawBevel(2, graphics, 88 + tab * 30, 31, 30, 15, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
            }
        }

        drawText(graphics, Labels.menuText[17], 90, 33, 11, 2);
        drawText(graphics, Labels.menuText[18], 120, 33, 11, 2);
        drawText(graphics, Labels.menuText[19], 150, 33, 11, 2);
        statusBar.draw(graphics, 148, 208, false, false, false);
        String goldText = String.valueOf(gold);
        // Gold is centred in a 42-pixel box starting at 175. For example, 4 digits take 24 pixels,
        // so drawing starts at 175 + 9 = 184.
        drawDigits(graphics, getCachedImage(31), goldText, "0123456789/X", 175 + (42 - goldText.length() * (72 / "0123456789/X".length())) / 2, 204,
                72 / "0123456789/X".length(), 9, 0, 0, goldText.length());
    }

    // shop menu input handler
    private void handleInput2() {
        if (isKeyPressed(64)) {
            finishStage();
            clearKeyState();
        } else if (isKeyPressed(513)) {
            if (tabIndex > 0) {
                --tabIndex;
                // Changing tab resets the row so it cannot point past a shorter list.
                selectedRow = 0;
            }

        } else if (isKeyPressed(1026)) {
            if (tabIndex < 2) {
                ++tabIndex;
                selectedRow = 0;
            }
        } else if (isKeyPressed(260)) {
            switch (tabIndex) {
                case 0:
                    --selectedRow;
                    if (selectedRow >= 0) {
                        return;
                    }

                    // Moving up from the first row wraps to the last entry of the current tab.
                    selectedRow = (byte) (equipmentList.size - 1);
                    return;
                case 1:
                    --selectedRow;
                    if (selectedRow >= 0) {
                        return;
                    }

                    selectedRow = (byte) (equipList2.size - 1);
                    return;
                case 2:
                    --selectedRow;
                    if (selectedRow >= 0) {
                        return;
                    }

                    selectedRow = (byte) (fangList.size - 1);
            }
        } else if (isKeyPressed(2056)) {
            switch (tabIndex) {
                case 0:
                    // Moving down past the last entry wraps to row 0.
                    selectedRow = (byte) ((selectedRow + 1) % equipmentList.size);
                    return;
                case 1:
                    selectedRow = (byte) ((selectedRow + 1) % equipList2.size);
                    return;
                case 2:
                    selectedRow = (byte) ((selectedRow + 1) % fangList.size);
            }
        } else if (isKeyPressed(176)) {
            switch (tabIndex) {
                case 0:
                    queueMove(0, 0);
                    return;
                case 1:
                    // The amount checked is the same actorStats[...][5] * 10 price shown in the
                    // list.
                    if (gold >= GameData.skillData[selectedArmor.itemId][5] * 10) {
                        queueAction(0, 2);
                        // The '^' in the text is the line separator passed as (char) 94, and 310
                        // is the wrap width.
                        messageLines = wrapText("确认买入？^买入价：" + GameData.skillData[selectedArmor.itemId][5] * 10, font, 310, (char) 94);
                    } else {
                        showInfo("金钱不足");
                    }
                    break;
                case 2:
                    queueMove(0, 1);
                    return;
            }

        } else if (isKeyPressed(65536)) {
            // Cycles actionState through 0 to menuCount - 1.
            actionState = (byte) ((actionState + 1) % menuCount);
            clearKeyState();
        }
    }

    // show an option menu with up to four labels
    public final void showOptions(int count, String label1, String label2, String label3, String label4) {
        optionCount = count;
        // The array is sized by count, and a label is stored only when its index is below count.
        // Extra labels are ignored, and any slots past the fourth stay null.
        optionLabels = new String[optionCount];
        if ((!label1.equals("") || label1 != null) && count >= 1) {
            optionLabels[0] = label1;
        }

        if ((!label2.equals("") || label2 != null) && count >= 2) {
            optionLabels[1] = label2;
        }

        if ((!label3.equals("") || label3 != null) && count >= 3) {
            optionLabels[2] = label3;
        }

        if ((!label4.equals("") || label4 != null) && count >= 4) {
            optionLabels[3] = label4;
        }

        // Opening always starts on the first option.
        optionIndex = 0;
        menuOpen = true;
        setState((byte) 22, 4);
    }

    // close the option menu
    private void closeMenu() {
        // Labels are dropped on close; the next showOptions builds a new array.
        optionLabels = null;
        menuOpen = false;
        setState((byte) 10, 2);
    }

    // option menu painter (state 22): one 20-pixel row per label, centred, the selected row framed
    private void drawOptions(Graphics graphics) {
        int height = optionCount * 20 + 16;
        int top = (240 - height) / 2;
        drawBevel(1, graphics, 107, top, 106, height, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0], PaletteConstants.skillColors[1], -1, -1);
        drawBevel(0, graphics, 112, top + 4, 96, height - 8, PaletteConstants.skillColors[5], PaletteConstants.skillColors[3], PaletteConstants.skillColors[4], -1, -1);
        for (int row = 0; row < optionCount; row++) {
            if (row == optionIndex) {
                drawBevel(2, graphics, 117, top + 8 + row * 20, 86, 16, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
            }
            if (optionLabels[row] != null) {
                drawText(graphics, optionLabels[row], 160 - optionLabels[row].length() * 13 / 2, top + 10 + row * 20, 11, 2);
            }
        }
    }

    // option menu input handler
    private void handleMenuInput() {
        if (isKeyPressed(176)) {
            this.closeMenu();
        } else if (isKeyPressed(260)) {
            // Up and down wrap around the option list in both directions.
            --this.optionIndex;
            if (this.optionIndex < 0) {
                this.optionIndex = this.optionCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            ++this.optionIndex;
            if (this.optionIndex > this.optionCount - 1) {
                this.optionIndex = 0;
            }
        }

    }

    // evaluate an expression with a ScriptEvaluator
    private static int evaluate(Object context, int index, String expression) throws ScriptException {
        // The evaluator's result is narrowed by the int cast.
        return (int) new ScriptEvaluator(context, index).evaluate(expression);
    }

    // reset camera to origin
    private static void resetCamera() {
        cameraX2 = 0;
        cameraY2 = 0;
        // With focusSprite null, updateCamera works from focusX2 and baseY as they stand unless
        // its battle branch applies.
        focusSprite = null;
    }

    // set camera focus
    public static void setFocus(GameObject sprite, boolean immediate) {
        // In battle mode the focus sprite is left unchanged, but the flags and the camera update
        // still apply.
        if (!battleMode) {
            focusSprite = sprite;
        }

        // A smooth move clears actionDone and canTalk. updateCamera sets canTalk again once the
        // camera is within range of its target.
        actionDone = immediate;
        canTalk = immediate;
        updateCamera(immediate);
    }

    // move the camera toward the focus point, or jump there when immediate is set
    private static void updateCamera(boolean immediate) {
        if (focusSprite != null) {
            focusX2 = focusSprite.posX;
            baseY = focusSprite.posY;
        } else if (battleMode && detailMode == 10 && player.hp > 0) {
            focusX2 = player.posX;
            if (baseY > 120) {
                baseY -= mapLayer;
                if (player.posY > baseY + 120) {
                    player.posY = baseY + 120;
                } else {
                    player.posY -= mapLayer;
                }

                if (player.posY < baseY - 120) {
                    player.posY = baseY - 120;
                }

                // lastY is set to the clamped y so both fields agree.
                player.baseWidth = player.posY;
            } else if (baseY == 120) {
                if (player.posY > baseY + 120) {
                    player.posY = baseY + 120;
                }

                if (player.posY < baseY - 120) {
                    player.posY = baseY - 120;
                }

                player.baseWidth = player.posY;
            }
        }

        // The target is the top-left corner that puts the focus at the centre of a 320 by 240
        // view, hence 160 and 120.
        int targetX = focusX2 - 160;
        short minX = hasCameraBounds ? cameraBounds[0] : 0;
        // The upper limit is exclusive. With no bounds and a map 800 pixels wide, maxX is 480 and
        // targetX stops at 479.
        int maxX = hasCameraBounds ? cameraBounds[2] : mapWidth2 - 320;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX) {
            targetX = maxX - 1;
        }

        int targetY = baseY - 120;
        short minY = hasCameraBounds ? cameraBounds[1] : 0;
        int maxY = hasCameraBounds ? cameraBounds[3] : mapHeight2 - 240;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY) {
            targetY = maxY - 1;
            // Keeps a map shorter than 240 pixels from giving a negative targetY.
            if (targetY < 0) {
                targetY = 0;
            }
        }

        // Shake alternates 4 pixels per frame. Starting from 4 frames it applies -4, +4, -4, +4
        // and nets zero; an odd count leaves a 4-pixel offset for the smoothing to pull back. It
        // runs before the immediate jump, which overwrites cameraY2, so only smooth moves show it.
        if (shakeFrames > 0) {
            cameraY2 += shakeFrames % 2 == 1 ? 4 : -4;
            --shakeFrames;
        }

        if (immediate) {
            cameraX2 = targetX;
            cameraY2 = targetY;
            // Focus is rewritten from the clamped target so the next call starts from the position
            // actually shown.
            focusX2 = targetX + 160;
            baseY = targetY + 120;
        } else {
            int dx = targetX - cameraX2;
            int dy = targetY - cameraY2;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            // limit the larger axis to 30 pixels, scaling the other one in 8.8 fixed point
            if (absDx > absDy) {
                if (absDx > 30) {
                    // Worked example: dx 100 and dy 50 give slope (50 << 8) / 100 = 128, so dx is
                    // capped to 30 and dy becomes 30 * 128 >> 8 = 15.
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (absDx < absDy && absDy > 30) {
                int slope = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
            }

            // Only half of the capped step is applied each frame, so the camera moves at most 15
            // pixels per axis. In battle mode with cameraMode 7 the horizontal position stays
            // fixed.
            if (cameraMode != 7 || !battleMode) {
                cameraX2 += dx / 2;
            }

            cameraY2 += dy / 2;
        }

        // Positions are compared in 4-pixel units, allowing one unit either way. The halved step
        // below stops short once the gap is 1 pixel (1 / 2 == 0), so without this tolerance
        // canTalk would never become true after a smooth move.
        if (targetX >> 2 == cameraX2 >> 2 || (targetX >> 2) - 1 == cameraX2 >> 2 || targetX >> 2 == (cameraX2 >> 2) - 1) {
            canTalk = true;
        }

    }

    // release all tile layer data
    private static void clearLevelData() {
        // layerFlags and layerCount are not reset here.
        levelData = null;
        layerWidths = null;
        colCounts = null;
        layerScrollX = null;
        layerScrollY = null;
        tileLayers = (short[][][]) null;
    }

    // load the tile layers of the given resource entry; the last layer stores bytes, the others shorts
    private static void loadLevel(int entry) {
        DataInputStream stream = null;

        try {
            // Entry layout is a layer count byte, then for each layer a flags byte, two shorts,
            // two scroll bytes and the cells. Reads must stay in this order to keep the stream
            // aligned.
            layerCount = (stream = openResourceEntry(ImagePaths.imagePaths[68], entry)).readUnsignedByte();
            layerFlags = new byte[layerCount];
            layerWidths = new short[layerCount];
            colCounts = new short[layerCount];
            layerScrollX = new byte[layerCount];
            layerScrollY = new byte[layerCount];
            tileLayers = new short[layerCount][][];

            for (int layer = 0; layer < layerCount; ++layer) {
                layerFlags[layer] = stream.readByte();
                colCounts[layer] = stream.readShort();
                layerWidths[layer] = stream.readShort();
                layerScrollX[layer] = stream.readByte();
                layerScrollY[layer] = stream.readByte();
                // Cells are indexed [layerWidths][colCounts], matching the outer and inner read
                // loops.
                tileLayers[layer] = new short[layerWidths[layer]][colCounts[layer]];
                if (layer + 1 == layerCount) {
                    for (int outer = 0; outer < layerWidths[layer]; ++outer) {
                        for (int inner = 0; inner < colCounts[layer]; ++inner) {
                            // The last layer stores one signed byte per cell, so stored values
                            // above 127 come back negative after widening to short.
                            tileLayers[layer][outer][inner] = (short) stream.readByte();
                        }
                    }
                } else {
                    for (int outer = 0; outer < layerWidths[layer]; ++outer) {
                        for (int inner = 0; inner < colCounts[layer]; ++inner) {
                            tileLayers[layer][outer][inner] = stream.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On a read error only the message is logged. Arrays stay as far as they were filled,
            // so later layers can be null.
            logError("plfd");
        } finally {
            // close sits in finally so the stream is released on both success and failure; a
            // failing close is ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
