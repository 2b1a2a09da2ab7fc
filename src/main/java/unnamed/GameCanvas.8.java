package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen and shop state lives in static fields, so every GameCanvas instance reads and writes the
 * same values.
 */
public final class GameCanvas extends Canvas implements Runnable, GameCallback {
    public static GameObject statusBar;
    public static GameObject dialogPanel;
    public static Hero2 player2;
    public static ItemList bag;
    public static ItemList armors;
    public static int gold;
    public static boolean[] flags;
    public static byte frameTick;
    public static boolean submenuOpen;
    public static int rowA;
    public static byte filterKind;
    public static Actor firstNpc;
    public static Actor armorItem;
    public static byte currentMap;
    public static String lastText2;
    public static byte tabIndex;
    public static byte filterC;
    public static GameObject detailPanel;

    // Dominant direction of (x, y) seen from the sprite: 0 up, 1 down, 2 left, 3 right.
    public static int getDirection(int x, int y, GameObject target) {
        int dir = -1;
        // The four tests use >= and <=, so every point falls into some branch and -1 is never
        // returned. A tie in |dy| and |dx| goes to the horizontal direction. For example, with the
        // target at (10,10), the point (13,15) gives 1 because dy 5 > dx 3, while (15,15) gives 3.
        // The target's own position also gives 3.
        if (y >= target.posY && x >= target.posX) {
            if (y - target.posY > x - target.posX) dir = 1; else dir = 3;
        } else if (y <= target.posY && x <= target.posX) {
            if (target.posY - y > target.posX - x) dir = 0; else dir = 2;
        } else if (y <= target.posY && x >= target.posX) {
            if (target.posY - y > x - target.posX) dir = 0; else dir = 3;
        } else if (y >= target.posY && x <= target.posX) {
            if (y - target.posY > target.posX - x) dir = 1; else dir = 2;
        }
        return dir;
    }

    // Dominant direction of (x, y) seen from (targetX, targetY): 0 up, 1 down, 2 left, 3 right.
    public static int getQuadrant(int x, int y, int targetX, int targetY) {
        int dir = -1;
        // Same rules as directionToSprite: ties resolve horizontally, and the point equal to the
        // target yields 3.
        if (y >= targetY && x >= targetX) {
            if (y - targetY > x - targetX) dir = 1; else dir = 3;
        } else if (y <= targetY && x <= targetX) {
            if (targetY - y > targetX - x) dir = 0; else dir = 2;
        } else if (y <= targetY && x >= targetX) {
            if (targetY - y > x - targetX) dir = 0; else dir = 3;
        } else if (y >= targetY && x <= targetX) {
            if (y - targetY > targetX - x) dir = 1; else dir = 2;
        }
        return dir;
    }

    /**
     * Draws the status panel: level, two named slots, exp/hp/mp bars, attack, defense and gold.
     * When submenuOpen is set it also draws a two-row popup beside the row picked by filterKind.
     */
    private static void drawShop(Graphics g) {
        drawBevel(1, g, 72, 16, 176, 208, skillColors[0], skillColors[0], skillColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, skillColors[2], skillColors[2], skillColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, skillColors[5], skillColors[3], skillColors[4], -1, -1);
        drawBevel(1, g, 88, 32, 73, 73, skillColors[1], skillColors[1], skillColors[5], -1, -1);
        drawBevel(5, g, 89, 33, 71, 71, skillColors[2], skillColors[2], skillColors[5], -1, -1);
        drawBevel(3, g, 88, 113, 144, 79, skillColors[3], skillColors[3], skillColors[8], skillColors[5], skillColors[5]);
        drawBevel(2, g, 88, 113, 143, 20, -1, -1, skillColors[9], skillColors[6], skillColors[7]);
        drawBevel(2, g, 171, 38, 60, 14, skillColors[6], skillColors[5], skillColors[9], -1, -1);
        g.drawImage(getCachedImage(1), 88, 32, 0);
        drawText(g, Labels.menuText[0], 185, 40, 11, 1);
        drawText(g, Labels.menuText[1], 175, 57, 11, 2);
        // The digit strip holds the 12 glyphs of "0123456789/X" across 72 px, so each glyph is 72
        // / 12 = 6 px wide. Only characters from that set can be drawn.
        drawDigits(g, getCachedImage(31), String.valueOf(player2.level), "0123456789/X", 209, 59, 72 / "0123456789/X".length(), 9, 0, 0, String.valueOf(player2.level).length());
        switch (filterKind) {
        case 0:
            // filterKind 0 highlights the upper row at y 70; filterKind 1 highlights the lower row
            // at y 87.
            drawBevel(2, g, 171, 70, 60, 14, skillColors[6], skillColors[5], skillColors[8], -1, -1);
            drawFrame(g, 0, getCachedImage(22), 171, 70, 0, 0, 16, 15);
            // Names of length 2 or 3 get different last arguments to drawText. Names of any other
            // length are not drawn at all.
            if (armorItem != null) switch (Labels.equipmentNames[armorItem.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[armorItem.itemId], 190, 72, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[armorItem.itemId], 190, 72, 11, 2);
                break;
            default:
                break;
            }
            drawBevel(2, g, 171, 87, 60, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
            drawFrame(g, 1, getCachedImage(22), 171, 87, 0, 0, 16, 15);
            if (firstNpc != null) switch (Labels.equipmentNames[firstNpc.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[firstNpc.itemId], 190, 89, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[firstNpc.itemId], 190, 89, 11, 2);
                break;
            default:
                break;
            }
            break;
        case 1:
            drawBevel(2, g, 171, 70, 60, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
            drawFrame(g, 0, getCachedImage(22), 171, 70, 0, 0, 16, 15);
            if (armorItem != null) switch (Labels.equipmentNames[armorItem.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[armorItem.itemId], 190, 72, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[armorItem.itemId], 190, 72, 11, 2);
                break;
            default:
                break;
            }
            drawBevel(2, g, 171, 87, 60, 14, skillColors[6], skillColors[5], skillColors[8], -1, -1);
            drawFrame(g, 1, getCachedImage(22), 171, 87, 0, 0, 16, 15);
            if (firstNpc != null) switch (Labels.equipmentNames[firstNpc.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[firstNpc.itemId], 190, 89, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[firstNpc.itemId], 190, 89, 11, 2);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        drawText(g, Labels.menuText[2], 89, 120, 11, 2);
        drawText(g, Labels.menuText[3], 88, 148, 11, 2);
        drawText(g, Labels.menuText[4], 88, 172, 11, 2);
        drawText(g, Labels.menuText[5], 182, 148, 11, 2);
        String life = String.valueOf(player2.getAttack());
        // This centres the number in a 24 px field: 207 + (24 - len * 6) / 2. For "150" that is
        // 207 + 3 = 210. Strings longer than four digits start left of 207.
        drawDigits(g, getCachedImage(31), life, "0123456789/X", 207 + (24 - life.length() * (72 / "0123456789/X".length())) / 2, 151, 72 / "0123456789/X".length(), 9, 0, 0, life.length());
        String mana = String.valueOf(player2.getDefense());
        drawDigits(g, getCachedImage(31), mana, "0123456789/X", 207 + (24 - mana.length() * (72 / "0123456789/X".length())) / 2, 173, 72 / "0123456789/X".length(), 9, 0, 0, mana.length());
        drawText(g, Labels.menuText[6], 182, 172, 11, 2);
        fillBox(g, 123, 124, 97, 5, skillColors[11]);
        // The bar is scaled to 97 px. For example, exp 50 of maxExp 200 gives 24 px. A maxExp of 0
        // throws ArithmeticException.
        drawBevel(2, g, 123, 124, player2.exp * 97 / player2.expToNext, 5, yellowPalette[0], yellowPalette[2], yellowPalette[1], -1, -1);
        String hp = new StringBuffer().append(String.valueOf(player2.exp)).append("/").append(String.valueOf(player2.expToNext)).toString();
        drawDigits(g, getCachedImage(31), hp, "0123456789/X", 123 + (97 - hp.length() * (72 / "0123456789/X".length())) / 2, 120, 72 / "0123456789/X".length(), 9, 0, 0, hp.length());
        fillBox(g, 114, 153, 66, 5, skillColors[3]);
        // hp 30 of maxHp 120 scales to 16 px of the 66 px bar. The same scaling applies to mp
        // below, and a zero maximum divides by zero.
        drawBevel(2, g, 114, 153, player2.hp * 66 / player2.getMaxHp(), 5, redPalette[0], redPalette[2], redPalette[1], -1, -1);
        String maxhp = new StringBuffer().append(String.valueOf(player2.hp)).append("/").append(String.valueOf(player2.getMaxHp())).toString();
        drawDigits(g, getCachedImage(31), maxhp, "0123456789/X", 114 + (66 - maxhp.length() * (72 / "0123456789/X".length())) / 2, 147, 72 / "0123456789/X".length(), 9, 0, 0, maxhp.length());
        fillBox(g, 114, 177, 66, 5, skillColors[3]);
        drawBevel(2, g, 114, 177, player2.mp * 66 / player2.getMaxMp(), 5, bluePalette[0], bluePalette[2], bluePalette[1], -1, -1);
        String maxmp = new StringBuffer().append(String.valueOf(player2.mp)).append("/").append(String.valueOf(player2.getMaxMp())).toString();
        drawDigits(g, getCachedImage(31), maxmp, "0123456789/X", 114 + (66 - maxmp.length() * (72 / "0123456789/X".length())) / 2, 171, 72 / "0123456789/X".length(), 9, 0, 0, maxmp.length());
        statusBar.draw(g, 148, 204, false, false, false);
        String goldstr = String.valueOf(gold);
        drawDigits(g, getCachedImage(31), goldstr, "0123456789/X", 175 + (42 - goldstr.length() * (72 / "0123456789/X".length())) / 2, 200, 72 / "0123456789/X".length(), 9, 0, 0, goldstr.length());
        if (submenuOpen) {
            // The popup is anchored 17 px lower for filterKind 1, so it sits next to the selected
            // row. Its two options sit 17 px apart.
            drawBevel(4, g, 200, 78 + filterKind * 17, 38, 38, skillColors[0], skillColors[0], skillColors[4], -1, -1);
            for (int i = 0; i < 2; i++) if (i == rowA) {
                drawBevel(2, g, 203, 81 + filterKind * 17 + i * 17, 32, 14, skillColors[6], skillColors[5], skillColors[8], -1, -1);
            } else {
                drawBevel(2, g, 203, 81 + filterKind * 17 + i * 17, 32, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
            }
            drawText(g, Labels.menuText[7], 206, 82 + filterKind * 17 + 0, 11, 2);
            drawText(g, Labels.menuText[8], 206, 82 + filterKind * 17 + 16, 11, 2);
            drawIcon(g, 231, 90 + filterKind * 18 + rowA * 18);
        } else {
            drawIcon(g, 224, 80 + filterKind * 18);
        }
    }

    /**
     * Labels are always drawn. Mode 5 shows player2's hp/mp bars, and mode 6 shows those of obj,
     * which must then be a Hero. Any other mode draws only the labels.
     */
    private static void drawStats(Graphics g, int mode, Object obj) {
        drawText(g, Labels.menuText[3], 89, 137, 11, 2);
        drawText(g, Labels.menuText[4], 89, 168, 11, 2);
        switch (mode) {
        case 5: {
            fillBox(g, 88, 158, 55, 5, skillColors[3]);
            drawBevel(2, g, 88, 158, player2.hp * 55 / player2.getMaxHp(), 5, redPalette[0], redPalette[2], redPalette[1], -1, -1);
            String hp = new StringBuffer().append(String.valueOf(player2.hp)).append("/").append(String.valueOf(player2.getMaxHp())).toString();
            drawDigits(g, getCachedImage(31), hp, "0123456789/X", 87 + (55 - hp.length() * (72 / "0123456789/X".length())) / 2, 152, 72 / "0123456789/X".length(), 9, 0, 0, hp.length());
            fillBox(g, 88, 187, 55, 5, skillColors[3]);
            drawBevel(2, g, 88, 187, player2.mp * 55 / player2.getMaxMp(), 5, bluePalette[0], bluePalette[2], bluePalette[1], -1, -1);
            String mp = new StringBuffer().append(String.valueOf(player2.mp)).append("/").append(String.valueOf(player2.getMaxMp())).toString();
            drawDigits(g, getCachedImage(31), mp, "0123456789/X", 87 + (55 - mp.length() * (72 / "0123456789/X".length())) / 2, 181, 72 / "0123456789/X".length(), 9, 0, 0, mp.length());
            break;
        }
        case 6: {
            fillBox(g, 88, 158, 55, 5, skillColors[3]);
            drawBevel(2, g, 88, 158, ((Hero) obj).hp * 55 / ((Hero) obj).getMaxHp(), 5, redPalette[0], redPalette[2], redPalette[1], -1, -1);
            String hp = new StringBuffer().append(String.valueOf(((Hero) obj).hp)).append("/").append(String.valueOf(((Hero) obj).getMaxHp())).toString();
            drawDigits(g, getCachedImage(31), hp, "0123456789/X", 87 + (55 - hp.length() * (72 / "0123456789/X".length())) / 2, 152, 72 / "0123456789/X".length(), 9, 0, 0, hp.length());
            fillBox(g, 88, 187, 55, 5, skillColors[3]);
            drawBevel(2, g, 88, 187, ((Hero) obj).mp * 55 / ((Hero) obj).getMaxMp(), 5, bluePalette[0], bluePalette[2], bluePalette[1], -1, -1);
            String mp = new StringBuffer().append(String.valueOf(((Hero) obj).mp)).append("/").append(String.valueOf(((Hero) obj).getMaxMp())).toString();
            drawDigits(g, getCachedImage(31), mp, "0123456789/X", 87 + (55 - mp.length() * (72 / "0123456789/X".length())) / 2, 181, 72 / "0123456789/X".length(), 9, 0, 0, mp.length());
            break;
        }
        default:
            break;
        }
    }

    private static void drawIcon(Graphics g, int x, int y) {
        g.drawImage(getCachedImage(40), x, y, 0);
    }

    private static void drawBlinkingIcon(Graphics g, int x, int y) {
        // The icon alternates between y - 2 and y - 1 every 4 ticks, giving a bob period of 8
        // frameTick steps.
        if (frameTick % 8 < 4) g.drawImage(getCachedImage(33), x, y - 2, 0); else g.drawImage(getCachedImage(33), x, y - 1, 0);
    }

    /**
     * Handles one key per call; the checks run in order and each matched branch returns.
     */
    private void scrollMenuC() {
        // Back closes the popup first. Only when no popup is open does it leave the shop for state
        // 15.
        if (isKeyPressed(64)) {
            if (submenuOpen) {
                submenuOpen = false;
                return;
            }
            setState((byte) 15, 2);
            return;
        }
        // There are only two positions, so this key and the next one both just toggle. Within the
        // popup they move rowA, otherwise filterKind.
        if (isKeyPressed(260)) {
            if (submenuOpen) {
                if (rowA == 1) rowA = 0; else rowA = 1;
            } else {
                if (filterKind == 1) filterKind = 0; else filterKind = 1;
            }
            return;
        }
        if (isKeyPressed(2056)) {
            if (submenuOpen) {
                if (rowA == 0) rowA = 1; else rowA = 0;
            } else {
                if (filterKind == 0) filterKind = 1; else filterKind = 0;
            }
            return;
        }
        // Confirm opens the popup with its cursor on row 0. A second confirm acts on the chosen
        // row.
        if (isKeyPressed(176)) {
            if (submenuOpen) {
                switch (rowA) {
                case 0: {
                    // The list is rebuilt on every confirm so entries from an earlier filter do
                    // not remain. Only unequipped bag items whose itemTable kind equals filterKind
                    // are collected.
                    armors.clear();
                    for (int i = 0; i < bag.size; i++) {
                        Actor item = (Actor) bag.get(i);
                        if (GameData.skillData[item.itemId][0] == filterKind && !item.equipped) armors.add(item);
                    }
                    if (!armors.isEmpty()) {
                        // Reset the cursor and close the popup before switching to state 20, so
                        // returning to the shop starts from a closed popup.
                        filterC = 0;
                        tabIndex = 1;
                        rowA = 0;
                        submenuOpen = false;
                        setState((byte) 20, 4);
                    } else {
                        // With nothing to show, only a message appears and the popup stays open.
                        showInfo(Config.messages[0]);
                    }
                    break;
                }
                case 1:
                    rowA = 0;
                    submenuOpen = false;
                    break;
                default:
                    break;
                }
                return;
            }
            rowA = 0;
            submenuOpen = true;
        }
    }

    private static void fillBox(Graphics g, int x, int y, int w, int h, int c) {
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }

    /**
     * Shows a three-row window of entries plus the detail of entry currentMap. The page indicator
     * reads currentMap + 1 over totalPages.
     */
    private void drawItemPage(Graphics g, int totalPages) {
        drawBevel(1, g, 72, 16, 176, 208, skillColors[0], skillColors[0], skillColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, skillColors[2], skillColors[2], skillColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, skillColors[5], skillColors[3], skillColors[4], -1, -1);
        drawBevel(1, g, 88, 32, 73, 73, skillColors[1], skillColors[1], skillColors[5], -1, -1);
        drawBevel(5, g, 89, 33, 71, 71, skillColors[2], skillColors[2], skillColors[5], -1, -1);
        drawBevel(3, g, 88, 114, 144, 94, skillColors[3], skillColors[3], skillColors[8], skillColors[5], skillColors[5]);
        int selIdx = currentMap;
        // The highlight sits on row currentMap until row 2, then stays on the last row while the
        // window scrolls.
        if (selIdx > 2) selIdx = 2;
        for (int i = 0; i < 3; i++) if (i == selIdx) drawBevel(2, g, 169, 42 + i * 21, 60, 14, skillColors[6], skillColors[5], skillColors[9], -1, -1); else drawBevel(2, g, 169, 42 + i * 21, 60, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
        if (currentMap < 3) {
            for (int i = 0; i < 3; i++) {
                // Entries whose flag is false show the uiText[24] placeholder instead of their
                // name.
                if (flags[i]) {
                    switch (Labels.entryNames[i].length()) {
                    case 2:
                        drawText(g, Labels.entryNames[i], 176, 44 + i * 21, 11, 1);
                        break;
                    case 3:
                        drawText(g, Labels.entryNames[i], 176, 44 + i * 21, 11, 0);
                        break;
                    case 4:
                        drawText(g, Labels.entryNames[i], 174, 44 + i * 21, 11, 2);
                        break;
                    default:
                        break;
                    }
                } else drawText(g, Labels.menuText[24], 176, 44 + i * 21, 11, 0);
            }
            if (flags[currentMap]) {
                if (detailPanel.frames != null) {
                    detailPanel.draw(g, 126, 82, false, false, false);
                    // The frame advances once per draw, so animation speed follows the repaint
                    // rate.
                    detailPanel.advanceFrame();
                }
                drawPagedText(g, 90, 117, 120, 90, Config.descriptions[currentMap], false);
            } else {
                // An entry that is not flagged shows image 2 and messages[8] in place of its
                // animation and description.
                g.drawImage(getCachedImage(2), 110, 47, 0);
                drawPagedText(g, 90, 117, 120, 90, Config.messages[8], true);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                // The window ends at the selected entry. For example, currentMap 5 lists entries
                // 3, 4 and 5.
                int idx = currentMap - 2 + i;
                if (flags[idx]) {
                    switch (Labels.entryNames[idx].length()) {
                    case 2:
                        drawText(g, Labels.entryNames[idx], 176, 44 + i * 21, 11, 1);
                        break;
                    case 3:
                        drawText(g, Labels.entryNames[idx], 176, 44 + i * 21, 11, 0);
                        break;
                    case 4:
                        drawText(g, Labels.entryNames[idx], 174, 44 + i * 21, 11, 2);
                        break;
                    default:
                        break;
                    }
                } else drawText(g, Labels.menuText[24], 176, 44 + i * 21, 11, 0);
            }
            if (flags[currentMap]) {
                if (detailPanel.frames != null) {
                    detailPanel.draw(g, 126, 82, false, false, false);
                    detailPanel.advanceFrame();
                }
                drawPagedText(g, 90, 117, 120, 90, Config.descriptions[currentMap], false);
            } else {
                g.drawImage(getCachedImage(2), 110, 47, 0);
                drawPagedText(g, 90, 117, 120, 90, Config.messages[8], true);
            }
        }
        drawScrollBar(g, 231, 26, 76, currentMap, totalPages);
        // currentMap is 0-based, so the indicator shows currentMap + 1.
        String pageInfo = new StringBuffer().append(String.valueOf(currentMap + 1)).append("/").append(String.valueOf(totalPages)).toString();
        drawDigits(g, getCachedImage(31), pageInfo, "0123456789/X", 198, 102, 72 / "0123456789/X".length(), 9, 0, 0, pageInfo.length());
    }

    /**
     * Substitutes computed numbers for placeholder words in text. Type 2 expects an ItemSlot and
     * type 7 an Attribute. Other types return text unchanged. The result is also kept in
     * lastText2.
     */
    private static String formatText(String text, Object obj, int type) {
        // Seeding lastText2 with text lets each later replacement work on the previous result. A
        // placeholder that is absent leaves it untouched.
        lastText2 = text;
        switch (type) {
        case 2:
            if (text.indexOf("number03") != -1)
                lastText2 = replaceAll(text, "number03", String.valueOf(computeStat((ItemSlot)obj, 2, GameData.bonusTable[((ItemSlot)obj).id])));
            break;
        case 7:
            if (text.indexOf("Hit") != -1)
                lastText2 = replaceAll(text, "Hit", String.valueOf(((Attribute)obj).getPrimaryValue()));
            // The buff value is substituted only when skillTable column 6 is at most 17, because
            // that column indexes buffEffects. Otherwise "buff" stays in the text.
            if (text.indexOf("buff") != -1 && GameData.itemData[((Attribute)obj).typeId][6] <= 17)
                lastText2 = replaceAll(lastText2, "buff", String.valueOf(computeStat((Attribute)obj, 7, GameData.paramTable[GameData.itemData[((Attribute)obj).typeId][6]])));
            // Presence is tested on the original text, but replacement chains on lastText2. That
            // way all placeholders found in text end up replaced in the one result.
            if (text.indexOf("number01") != -1)
                lastText2 = replaceAll(lastText2, "number01", String.valueOf(computeStat((Attribute)obj, 7, GameData.skillEffects[0])));
            if (text.indexOf("number02") != -1)
                lastText2 = replaceAll(lastText2, "number02", String.valueOf(computeStat((Attribute)obj, 7, GameData.skillEffects[1])));
            if (text.indexOf("mp") != -1)
                lastText2 = replaceAll(lastText2, "mp", String.valueOf(((Attribute)obj).getManaCost()));
            break;
        default:
            break;
        }
        return lastText2;
    }
}
