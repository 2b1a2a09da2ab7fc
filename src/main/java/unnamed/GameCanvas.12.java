package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas; the menu part draws a three-tab list (tab 0 buildingList, 1 armors, 2 bonusList)
 * with a description box, option popups, a tab bar and the gold total.
 */
public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {

    public static Font font;
    public static GameObject statusBar;
    public static boolean stateFlag;
    public static GameObject dialogPanel;
    public static Hero2 player2;
    public static ItemList gemList;
    public static ItemList buildingList;
    public static ItemList bonusList;
    public static ItemList armors;
    public static int gold;
    public static boolean pendingAction2;
    public static byte selectionLimit;
    public static byte selectionOffset;
    public static byte actionType;
    public static byte frameTick;
    public String[] lines;
    public String lastText;
    /**
     * Number of pages of the current paged text, recomputed on each draw.
     */
    public static byte menuCount;
    public byte linesPerPage;
    /**
     * Current page of the text shown by drawPagedText; reset to 0 whenever new text is wrapped.
     */
    public static byte actionState;
    public static boolean inAction;
    public static byte tabIndex;
    public static byte filterC;
    /**
     * Highlighted row in the item option popup.
     */
    public static byte cursor;
    public static Coord selectedItem2;
    public static Actor selectedArmor;
    public static byte detailMode;

    /**
     * Draws the inventory menu for the tab in tabIndex. It keeps filterC as the selected entry
     * and, while inAction, overlays either the hero picker (pendingAction2) or the option popup
     * for the selection.
     */
    private void drawMenu2(Graphics g) {
        drawBevel(1, g, 72, 16, 176, 208, skillColors[0], skillColors[0], skillColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, skillColors[2], skillColors[2], skillColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, skillColors[5], skillColors[3], skillColors[4], -1, -1);
        drawBevel(3, g, 86, 133, 146, 67, skillColors[3], skillColors[3], skillColors[8], skillColors[5],
                skillColors[5]);
        drawBevel(1, g, 88, 48, 138, 74, skillColors[3], skillColors[3], skillColors[4], -1, -1);
        // Row of the highlighted entry among the four visible rows
        byte index;
        // filterC indexes the whole list; index is the row it lands on among the four visible
        // rows. Once filterC passes 3 the window scrolls so the selection stays on the last row,
        // e.g. filterC 6 shows entries 3..6 with row 3 highlighted.
        if ((index = filterC) > 3) {
            index = 3;
        }
        switch (tabIndex) {
            case 0:
                if (!buildingList.isEmpty()) {
                    // Recorded on every paint from filterC, so filterC must stay below
                    // buildingList.size or get throws.
                    selectedItem2 = (Coord) buildingList.get(filterC);
                    for (int i = 0; i < 4; i++) {
                        if (i == index) {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[6], skillColors[5],
                                    skillColors[8], -1, -1);
                        } else {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5],
                                    skillColors[5], -1, -1);
                        }
                    }
                    // With fewer than four entries every entry is drawn from the top; rows left
                    // over stay as empty bevels.
                    if (buildingList.size < 4) {
                        for (int i = 0; i < buildingList.size; i++) {
                            Coord item = (Coord) buildingList.get(i);
                            drawText(g, Labels.itemNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            // Glyph width is 72 / 12 = 6 px, one per character of the digit strip,
                            // so counts are right-aligned to x 223; "X12" starts at 223 - 3 * 6 =
                            // 205.
                            drawDigits(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else if (filterC < 4) {
                        for (int i = 0; i < 4; i++) {
                            Coord item = (Coord) buildingList.get(i);
                            drawText(g, Labels.itemNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawDigits(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            // Scrolled window ending at filterC, e.g. filterC 5 draws entries 2,
                            // 3, 4, 5.
                            Coord item = (Coord) buildingList.get(filterC - 3 + i);
                            drawText(g, Labels.itemNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawDigits(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    }
                    drawScrollBar(g, 231, 48, 78, filterC, buildingList.size);
                    // The description is hidden while a hero is being chosen, because the stats
                    // panel uses the same area.
                    if (!pendingAction2) {
                        drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedItem2.id],
                                false);
                    }
                    if (inAction) {
                        if (pendingAction2) {
                            switch (actionType) {
                                case 0:
                                    // For actionType 0 the picker's first row is player2 and gem
                                    // heroes follow, so offset 1..3 maps to gemList index offset -
                                    // 1.
                                    switch (selectionOffset) {
                                        case 0:
                                            drawStats(g, 5, player2);
                                            break;
                                        case 1:
                                        case 2:
                                        case 3:
                                            drawStats(g, 6,
                                                    (Hero) gemList.get(selectionOffset - 1));
                                            break;
                                    }
                                    break;
                                case 1:
                                    // For actionType 1 there is no player2 row, so selectionOffset
                                    // indexes gemList directly.
                                    switch (selectionOffset) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            drawStats(g, 6,
                                                    (Hero) gemList.get(selectionOffset));
                                            break;
                                    }
                                    break;
                            }
                            // The picker is anchored beside the highlighted row and sized to
                            // selectionLimit rows at 17 px each plus a 1 px border.
                            drawBevel(4, g, 143, 57 + index * 17, 45,
                                    selectionLimit * 17 + 1, skillColors[0],
                                    skillColors[0], skillColors[4], -1, -1);
                            for (int i = 0; i < selectionLimit; i++) {
                                if (i == selectionOffset) {
                                    drawBevel(2, g, 146, 60 + i * 16 + index * 17, 39, 14,
                                            skillColors[6], skillColors[5],
                                            skillColors[8], -1, -1);
                                } else {
                                    drawBevel(2, g, 146, 60 + i * 16 + index * 17, 39, 14,
                                            skillColors[1], skillColors[5],
                                            skillColors[5], -1, -1);
                                }
                            }
                            switch (actionType) {
                                case 0:
                                    drawText(g, Labels.menuText[0], 146, 62 + index * 17, 11,
                                            1);
                                    for (int i = 0; i < gemList.size; i++) {
                                        Hero hero = (Hero) gemList.get(i);
                                        drawText(g, Labels.entryNames[hero.typeId], 146,
                                                62 + (i + 1) * 16 + index * 17, 11, 2);
                                    }
                                    break;
                                case 1:
                                    for (int i = 0; i < gemList.size; i++) {
                                        Hero hero = (Hero) gemList.get(i);
                                        drawText(g, Labels.entryNames[hero.typeId], 146,
                                                62 + i * 16 + index * 17, 11, 2);
                                    }
                                    break;
                            }
                            // This break leaves the tab switch, so while the hero picker is open
                            // the item option popup below is never drawn. The tab bar and gold are
                            // still drawn after the switch.
                            break;
                        }
                        // Column 7 of the item's table row sets how many options the popup offers:
                        // 0 gives three, 1 gives two, 2 gives only the last. Box heights 52, 35
                        // and 18 follow the row count.
                        switch (GameData.slotData[selectedItem2.id][7]) {
                            case 0:
                                drawBevel(4, g, 143, 57 + index * 17, 38, 52, skillColors[0],
                                        skillColors[0], skillColors[4], -1, -1);
                                for (int i = 0; i < 3; i++) {
                                    if (i == cursor) {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                skillColors[6], skillColors[5],
                                                skillColors[8], -1, -1);
                                    } else {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                skillColors[1], skillColors[5],
                                                skillColors[5], -1, -1);
                                    }
                                }
                                drawText(g, Labels.menuText[20], 149, 63 + index * 17, 11, 2);
                                drawText(g, Labels.menuText[23], 149, 79 + index * 17, 11, 2);
                                drawText(g, Labels.menuText[8], 149, 95 + index * 17, 11, 2);
                                break;
                            case 1:
                                drawBevel(4, g, 143, 57 + index * 17, 38, 35, skillColors[0],
                                        skillColors[0], skillColors[4], -1, -1);
                                for (int i = 0; i < 2; i++) {
                                    if (i == cursor) {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                skillColors[6], skillColors[5],
                                                skillColors[8], -1, -1);
                                    } else {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                skillColors[1], skillColors[5],
                                                skillColors[5], -1, -1);
                                    }
                                }
                                drawText(g, Labels.menuText[23], 149, 63 + index * 17, 11, 2);
                                drawText(g, Labels.menuText[8], 149, 79 + index * 17, 11, 2);
                                break;
                            case 2:
                                drawBevel(4, g, 143, 57 + index * 17, 38, 18, skillColors[0],
                                        skillColors[0], skillColors[4], -1, -1);
                                for (int i = 0; i < 1; i++) {
                                    if (i == cursor) {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                skillColors[6], skillColors[5],
                                                skillColors[8], -1, -1);
                                    } else {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                skillColors[1], skillColors[5],
                                                skillColors[5], -1, -1);
                                    }
                                }
                                drawText(g, Labels.menuText[8], 149, 63 + index * 17, 11, 2);
                                break;
                        }
                    }
                    break;
                } else {
                    // Empty list: four blank rows and a centred placeholder message; no scroll bar
                    // is drawn.
                    for (int i = 0; i < 4; i++) {
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5],
                                skillColors[5], -1, -1);
                    }
                    drawPagedText(g, 90, 137, 120, 54, "无物品", true);
                }
                break;
            case 1:
                if (!armors.isEmpty()) {
                    // Same rule as the item tab: filterC must be a valid index into armors.
                    selectedArmor = (Actor) armors.get(filterC);
                    for (int i = 0; i < 4; i++) {
                        if (i == index) {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[6], skillColors[5],
                                    skillColors[8], -1, -1);
                        } else {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5],
                                    skillColors[5], -1, -1);
                        }
                    }
                    // Armor rows carry no count, only the name.
                    if (armors.size < 4) {
                        for (int i = 0; i < armors.size; i++) {
                            Actor armor = (Actor) armors.get(i);
                            drawText(g, Labels.equipmentNames[armor.itemId], 100, 53 + i * 17, 11, 2);
                        }
                    } else if (filterC < 4) {
                        for (int i = 0; i < 4; i++) {
                            Actor armor = (Actor) armors.get(i);
                            drawText(g, Labels.equipmentNames[armor.itemId], 100, 53 + i * 17, 11, 2);
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            // Same scrolled window as the item tab.
                            Actor armor = (Actor) armors.get(filterC - 3 + i);
                            drawText(g, Labels.equipmentNames[armor.itemId], 100, 53 + i * 17, 11, 2);
                        }
                    }
                    drawScrollBar(g, 231, 48, 78, filterC, armors.size);
                    drawPagedText(g, 90, 137, 120, 54, Config.equipDescriptions[selectedArmor.itemId],
                            false);
                    // Armors always get the three-option popup; no table lookup decides the count.
                    if (inAction) {
                        drawBevel(4, g, 143, 57 + index * 17, 38, 52, skillColors[0], skillColors[0],
                                skillColors[4], -1, -1);
                        for (int i = 0; i < 3; i++) {
                            if (i == cursor) {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, skillColors[6], skillColors[5],
                                        skillColors[8], -1, -1);
                            } else {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, skillColors[1], skillColors[5],
                                        skillColors[5], -1, -1);
                            }
                        }
                        drawText(g, Labels.menuText[20], 149, 63 + index * 17, 11, 2);
                        drawText(g, Labels.menuText[23], 149, 79 + index * 17, 11, 2);
                        drawText(g, Labels.menuText[8], 149, 95 + index * 17, 11, 2);
                    }
                    break;
                } else {
                    for (int i = 0; i < 4; i++) {
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5],
                                skillColors[5], -1, -1);
                    }
                    drawPagedText(g, 90, 137, 120, 54, "无装备", true);
                }
                break;
            case 2:
                if (!bonusList.isEmpty()) {
                    // filterC must be a valid index into bonusList.
                    selectedItem2 = (Coord) bonusList.get(filterC);
                    for (int i = 0; i < 4; i++) {
                        if (i == index) {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[6], skillColors[5],
                                    skillColors[8], -1, -1);
                        } else {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5],
                                    skillColors[5], -1, -1);
                        }
                    }
                    if (bonusList.size < 4) {
                        for (int i = 0; i < bonusList.size; i++) {
                            Coord item = (Coord) bonusList.get(i);
                            drawText(g, Labels.materialNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawDigits(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else if (filterC < 4) {
                        for (int i = 0; i < 4; i++) {
                            Coord item = (Coord) bonusList.get(i);
                            drawText(g, Labels.materialNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawDigits(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            Coord item = (Coord) bonusList.get(filterC - 3 + i);
                            drawText(g, Labels.materialNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawDigits(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    }
                    drawScrollBar(g, 231, 48, 78, filterC, bonusList.size);
                    drawPagedText(g, 90, 137, 120, 54, Config.materialDescriptions[selectedItem2.id],
                            false);
                    // Materials always get the two-option popup.
                    if (inAction) {
                        drawBevel(4, g, 143, 57 + index * 17, 38, 34, skillColors[0], skillColors[0],
                                skillColors[4], -1, -1);
                        for (int i = 0; i < 2; i++) {
                            if (i == cursor) {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, skillColors[6], skillColors[5],
                                        skillColors[8], -1, -1);
                            } else {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, skillColors[1], skillColors[5],
                                        skillColors[5], -1, -1);
                            }
                        }
                        drawText(g, Labels.menuText[23], 149, 63 + index * 17, 11, 2);
                        drawText(g, Labels.menuText[8], 149, 79 + index * 17, 11, 2);
                        break;
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5],
                                skillColors[5], -1, -1);
                    }
                    drawPagedText(g, 90, 137, 120, 54, "无材料", true);
                }
                break;
            default:
        }
        // Tab headers are 30 px wide side by side from x 88; the one in tabIndex is highlighted.
        for (int i = 0; i < 3; i++) {
            if (i == tabIndex) {
                drawBevel(2, g, 88 + i * 30, 31, 30, 15, skillColors[6], skillColors[5],
                        skillColors[8], -1, -1);
            } else {
                drawBevel(2, g, 88 + i * 30, 31, 30, 15, skillColors[1], skillColors[5],
                        skillColors[5], -1, -1);
            }
        }
        drawText(g, Labels.menuText[17], 90, 33, 11, 2);
        drawText(g, Labels.menuText[18], 120, 33, 11, 2);
        drawText(g, Labels.menuText[19], 150, 33, 11, 2);

        statusBar.draw(g, 148, 208, false, false, false);
        String goldText=String.valueOf(gold);
        // Centres the gold digits in a 42 px slot starting at x 175, e.g. gold 1500 gives 175 +
        // (42 - 24) / 2 = 184.
        drawDigits(g, getCachedImage(31), goldText, "0123456789/X", 175+(42-goldText.length()*(72/"0123456789/X".length()))/2, 204, 72/"0123456789/X".length(), 9, 0, 0, goldText.length());

    }

    // Draws wrapped text one page at a time, with a page counter or scroll arrows when it spans several pages
    private void drawPagedText(Graphics g, int x, int y, int width, int height, String text, boolean center) {
        // Modes 6 and 5 show fixed text and bypass the cache, so lastText and the current page are
        // left as they were. Otherwise the text is rewrapped only when it changes, and the page is
        // reset to the first. lastText must be non-null before the first call.
        if (detailMode == 6) {
            this.lines = Config.modeSixText;
        } else if (detailMode == 5) {
            this.lines = Config.modeFiveText;
        } else if (!this.lastText.equals(text)) {
            this.lastText = text;
            this.lines = wrapText(text, font, width, '^');
            actionState = 0;
        }
        g.setColor(8866340);
        // Lines per page is how many font lines fit in height, rounded down.
        this.linesPerPage = (byte) (height / font.getHeight());
        // Page count is the ceiling of lines / linesPerPage, e.g. 7 lines at 3 per page give 3
        // pages.
        menuCount = (byte) (this.lines.length / this.linesPerPage);
        if (this.lines.length % this.linesPerPage != 0) {
            menuCount = (byte) (menuCount + 1);
        }
        // Draws only the lines of page actionState; line % linesPerPage gives the row within the
        // box.
        for (int line = actionState * this.linesPerPage; line < (actionState + 1) * this.linesPerPage; line++) {
            if (line < this.lines.length) {
                if (center) {
                    g.drawString(this.lines[line], x + (width - font.stringWidth(this.lines[line])) / 2, y + (line % this.linesPerPage) * font.getHeight(), 0);
                } else {
                    g.drawString(this.lines[line], x, y + (line % this.linesPerPage) * font.getHeight(), 0);
                }
            }
        }
        // Resets the clip to the full 320x240 screen before the page indicators are drawn.
        g.setClip(0, 0, 320, 240);
        // Page indicators only appear when the text spans more than one page.
        if (menuCount > 1) {
            if (detailMode == 6 || detailMode == 5) {
                String pageText = new StringBuffer().append(String.valueOf(actionState + 1)).append("/").append(String.valueOf(menuCount)).toString();
                // Centres the "page/total" counter on the 320 px screen, e.g. "2/3" gives (320 -
                // 18) / 2 = 151.
                int pageX = (320 - (72 / "0123456789/X".length()) * pageText.length()) / 2;
                drawDigits(g, getCachedImage(31), pageText, "0123456789/X", pageX, y + height, 72 / "0123456789/X".length(), 9, 0, 0, pageText.length());
                // frameTick wraps after 100. With frameTick % 6 the arrows alternate every three
                // frames between 8 px and 4 px from the counter, so they pulse.
                frameTick = (byte) (frameTick + 1);
                if (frameTick > 100) {
                    frameTick = 0;
                }
                if (frameTick % 6 < 3) {
                    drawFrame(g, 0, getCachedImage(4), (pageX - 8) - 7, y + height, 2, 0, 7, 11);
                    drawFrame(g, 0, getCachedImage(4), pageX + 8 + (72 / "0123456789/X".length()) * pageText.length(), y + height, 0, 0, 7, 11);
                    // Ends the method here so only the wide arrow pair is drawn this frame.
                    return;
                }
                drawFrame(g, 0, getCachedImage(4), (pageX - 4) - 7, y + height, 2, 0, 7, 11);
                drawFrame(g, 0, getCachedImage(4), pageX + 4 + (72 / "0123456789/X".length()) * pageText.length(), y + height, 0, 0, 7, 11);
            } else if (height > 64) {
                // Taller boxes place the label (height - 48) / 2 below the top, e.g. height 80
                // gives 16.
                int arrowOffset = (height - 48) / 2;
                g.drawImage(getCachedImage(35), x + width + 10, y - 2, 0);
                drawTextColored(g, Labels.menuText[26], (x + width) + 8, y + arrowOffset, 11, 2);
                drawFrame(g, 0, getCachedImage(35), x + width + 10, (y + height) + 2, 3, 0, 9, 6);
            } else {
                // Short boxes place the label at a fixed offset and the lower arrow 48 px below
                // it.
                g.drawImage(getCachedImage(35), x + width + 10, y - 2, 0);
                drawTextColored(g, Labels.menuText[26], (x + width) + 8, (y + 6) - 2, 11, 2);
                drawFrame(g, 0, getCachedImage(35), x + width + 10, ((y + 6) + 48) + 2, 3, 0, 9, 6);
            }
        }
    }

    /**
     * Draws a vertical scroll bar: end caps 6 px tall at top and bottom and a track between them,
     * with a thumb whose position follows offset. total must be at least 1; the callers only draw
     * it for a non-empty list.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int h, int offset, int total) {
        int midH = h - 12;
        // Thumb height is the track length divided by the entry count, rounded down, e.g. h 78
        // leaves a 66 px track, and 10 entries give a 6 px thumb.
        int scrollY = midH / total;
        g.drawImage(getCachedImage(53), x, y, 0);
        g.setColor(skillColors[6]);
        g.drawLine(x + 2, y + 6, x + 2, (y + 6) + midH);
        g.drawImage(getCachedImage(53), x, (y + 6) + midH, 0);
        g.setColor(16750935);
        // The thumb for entry offset starts offset thumb-heights below the top cap, e.g. offset 9
        // with a 6 px thumb starts at y + 60.
        g.fillRect(x, y + 6 + offset * scrollY, 5, scrollY);
    }
}
