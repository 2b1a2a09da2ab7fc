package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints the pet item panel and the shop or inventory lists. The cursor and selection
 * state lives in static fields that the paint methods read and also assign.
 */
public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {

    public static GameObject statusBar;
    public static GameObject dialogPanel;
    public static ItemList itemList;
    public static ItemList armors;
    public static ItemList equipmentList;
    public static int gold;
    public static GameObject petSprite;
    public static ItemSlot selectedItem;
    public static byte listCursor;
    public static byte itemTab;
    public static Coord selectedItem2;
    public static byte cursorIndex;

    /**
     * Paints the pet item panel. Up to four equipped-style slots are drawn at a 30 px pitch, and
     * the slot under cursorIndex shows its level, exp bar, animated sprite and description.
     */
    public final void drawMountList(Graphics g) {
        drawBevel(1, g, 72, 16, 176, 208, skillColors[0], skillColors[0], skillColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, skillColors[2], skillColors[2], skillColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, skillColors[5], skillColors[3], skillColors[4], -1, -1);
        drawBevel(1, g, 88, 32, 73, 73, skillColors[1], skillColors[1], skillColors[5], -1, -1);
        drawBevel(5, g, 89, 33, 71, 71, skillColors[2], skillColors[2], skillColors[5], -1, -1);
        drawBevel(3, g, 86, 141, 146, 68, skillColors[3], skillColors[3], skillColors[8], skillColors[5], skillColors[5]);
        drawBevel(2, g, 171, 38, 60, 14, skillColors[6], skillColors[5], skillColors[9], -1, -1);
        drawText(g, Labels.menuText[1], 173, 58, 11, 2);
        drawText(g, Labels.menuText[2], 173, 74, 11, 2);
        fillBox(g, 170, 96, 62, 5, skillColors[11]);
        for (int i = 0; i < 4; i++)
            g.drawImage(getCachedImage(25), 102 + i * 30, 117, 0);
        for (int i = 0; i < itemList.size; i++) {
            ItemSlot item = (ItemSlot) itemList.get(i);
            // Icons sit 2 px right of and 1 px below each slot frame. The frame id comes from
            // frameSizes by item id.
            g.drawImage(getCachedImage(frameSizes[item.id]), 104 + i * 30, 118, 0);
            if (item.selected)
                g.drawImage(getCachedImage(36), 104 + i * 30, 124, 0);
        }
        drawFrame(g, 0, getCachedImage(4), 218, 121, 0, 0, 7, 11);
        drawFrame(g, 0, getCachedImage(4), 89, 121, 2, 0, 7, 11);
        selectedItem = (ItemSlot) itemList.get(cursorIndex);
        // Everything below depends on a slot being under the cursor. When get returns null, only
        // the slot row and the selection box are painted.
        if (selectedItem != null) {
            // name layout depends on its length
            switch (Labels.slotNames[selectedItem.id].length()) {
                case 2:
                    drawText(g, Labels.slotNames[selectedItem.id], 178, 40, 11, 1);
                    break;
                case 3:
                    drawText(g, Labels.slotNames[selectedItem.id], 178, 40, 11, 0);
                    break;
                case 4:
                    drawText(g, Labels.slotNames[selectedItem.id], 178, 40, 11, 2);
                    break;
            }
            String lvStr = String.valueOf(selectedItem.level);
            // Digit glyphs are 72 / 12 = 6 px wide, one cell for each character of "0123456789/X".
            // Every numeric draw here assumes the strings hold only those characters.
            drawDigits(g, getCachedImage(31), lvStr, "0123456789/X", 203, 59, 72 / "0123456789/X".length(), 9, 0, 0, lvStr.length());
            // Fill width is scaled to the 62 px track drawn above. For example, 20 / 40 gives 31
            // px. maxExp must be nonzero, and exp is multiplied before dividing so integer
            // division does not truncate the width to 0.
            drawBevel(2, g, 170, 96, selectedItem.exp * 62 / selectedItem.cost, 5, yellowPalette[0], yellowPalette[2], yellowPalette[1], -1, -1);
            String expStr = new StringBuffer().append(String.valueOf(selectedItem.exp)).append("/").append(String.valueOf(selectedItem.cost)).toString();
            // Centres the "exp/max" text in the 62 px bar that starts at x 170. For example,
            // "15/40" is 5 * 6 = 30 px, so it starts at 170 + (62 - 30) / 2 = 186.
            drawDigits(g, getCachedImage(31), expStr, "0123456789/X", 170 + (62 - expStr.length() * (72 / "0123456789/X".length())) / 2, 92, 72 / "0123456789/X".length(), 9, 0, 0, expStr.length());
            petSprite.draw(g, 125, 91, false, false, false);
            // Advances the pet animation once per paint, so its speed follows the repaint rate.
            petSprite.advanceFrame();
            drawPagedText(g, 90, 146, 120, 64, formatText(Config.slotDescriptions[selectedItem.id], selectedItem, 2), false);
        }
        // Uses the same 30 px pitch as the slot row, so cursorIndex maps directly to a slot.
        drawSelectionBox(g, 103, 117, cursorIndex, 30, 25);
    }

    /**
     * Paints a scrollable list of four visible rows. Tab 0 shows only armors. Tab 1 has sub-tabs
     * chosen by selectedTab: 0 is armors with counts, 1 is equipmentList with prices. Any other
     * tab value paints only the status bar and gold.
     */
    public final void drawItemList(Graphics g, int tab)
    {
        drawBevel(1, g, 72, 16, 176, 208, skillColors[0], skillColors[0], skillColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, skillColors[2], skillColors[2], skillColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, skillColors[5], skillColors[3], skillColors[4], -1, -1);
        drawBevel(3, g, 86, 133, 146, 67, skillColors[3], skillColors[3], skillColors[8], skillColors[5], skillColors[5]);
        drawBevel(1, g, 88, 48, 138, 74, skillColors[3], skillColors[3], skillColors[4], -1, -1);
        // highlighted row stays on the last visible row once the list scrolls
        byte cursorRow;
        // Keeps the highlight on row 3 once the cursor passes the fourth entry. The list window
        // then starts at selectedSlot - 3, so the selected entry is always drawn on the
        // highlighted row. For example, selectedSlot 6 shows entries 3 to 6 with row 3 lit.
        if((cursorRow = listCursor) > 3)
            cursorRow = 3;
        switch(tab) {
            case 0:
                if(!armors.isEmpty()) {
                    // Read before any rows are drawn because the description below uses it.
                    // selectedSlot must index an existing entry.
                    selectedItem2 = (Coord)armors.get(listCursor);
                    for(int i = 0; i < 4; i++)
                    {
                        if(i == cursorRow)
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[6], skillColors[5], skillColors[8], -1, -1);
                        else
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
                    }
                    // Lists shorter than four draw only their own entries. The remaining row
                    // bevels stay empty.
                    if(armors.size < 4)
                    {
                        for(int i = 0; i < armors.size; i++)
                        {
                            Coord weapon = (Coord)armors.get(i);
                            drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                            String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                            // Right-aligns "X<count>" against x 223. For example, "X12" is 3 * 6 =
                            // 18 px wide and starts at 205.
                            drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else
                    if(listCursor < 4)
                    {
                        for(int i = 0; i < 4; i++)
                        {
                            Coord weapon = (Coord)armors.get(i);
                            drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                            String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                            drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }

                    } else
                    {
                        for(int i = 0; i < 4; i++)
                        {
                            // This branch is reached only when the list has at least four entries
                            // and selectedSlot is 4 or more. With selectedSlot below the list
                            // size, indices selectedSlot-3 to selectedSlot stay in range.
                            Coord weapon = (Coord)armors.get(listCursor - 3 + i);
                            drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                            String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                            drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedItem2.id], true);
                    // The scroll bar covers the 76 px list height and is driven by the absolute
                    // selectedSlot, not the row.
                    drawScrollBar(g, 231, 48, 76, listCursor, armors.size);
                } else
                {
                    for(int i = 0; i < 4; i++)
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);

                    // An empty list still draws four plain row bevels and shows a fixed message in
                    // the description box.
                    drawPagedText(g, 90, 137, 120, 54, "\u65E0\u7269\u54C1", true);
                }
                drawBevel(2, g, 88, 31, 30, 15, skillColors[6], skillColors[5], skillColors[8], -1, -1);
                drawText(g, Labels.menuText[17], 90, 33, 11, 2);
                break;

            case 1:
                switch (itemTab){
                    case 0:
                        if (!armors.isEmpty()) {
                            selectedItem2 = (Coord)armors.get(listCursor);

                            for(int i = 0; i < 4; i++)
                            {
                                if(i == cursorRow)
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[6], skillColors[5], skillColors[8], -1, -1);
                                else
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
                            }

                            if(armors.size < 4)
                            {
                                for(int i = 0; i < armors.size; i++)
                                {
                                    Coord weapon = (Coord)armors.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                                    drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }
                            } else
                            if(listCursor < 4)
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)armors.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                                    drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            } else
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)armors.get(listCursor - 3 + i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                                    drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }
                            }
                            drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedItem2.id], true);
                            drawScrollBar(g, 231, 48, 76, listCursor, armors.size);
                        } else {
                            for (int i = 0; i < 4; i++)
                                drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
                            drawPagedText(g, 90, 137, 120, 54, "\u65E0\u7269\u54C1", true);
                        }
                        break;
                    case 1:
                        if (!equipmentList.isEmpty()) {
                            selectedItem2 = (Coord)equipmentList.get(listCursor);
                            for(int i = 0; i < 4; i++)
                            {
                                if(i == cursorRow)
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[6], skillColors[5], skillColors[8], -1, -1);
                                else
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
                            }
                            if(equipmentList.size < 4)
                            {
                                for(int i = 0; i < equipmentList.size; i++)
                                {
                                    Coord weapon = (Coord)equipmentList.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    // The shown price is the item's first stat times 10, not a
                                    // stored price.
                                    String price = String.valueOf(GameData.slotData[weapon.id][0] * 10);
                                    // The coin icon sits at a fixed x of 223 - (19 + 24) = 180,
                                    // whatever the digit count. Prices wider than about 7 glyphs
                                    // would overlap it.
                                    int pos = 19 + 4 * (72 / "0123456789/X".length());
                                    g.drawImage(getCachedImage(48), 223 - pos,53 + i * 17,0);
                                    drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            } else
                            if(listCursor < 4)
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)equipmentList.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = String.valueOf(GameData.slotData[weapon.id][0] * 10);
                                    int pos = 19 + 4 * (72 / "0123456789/X".length());
                                    g.drawImage(getCachedImage(48), 223 - pos,53 + i * 17,0);
                                    drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            } else
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)equipmentList.get(listCursor - 3 + i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = String.valueOf(GameData.slotData[weapon.id][0] * 10);
                                    int pos = 19 + 4 * (72 / "0123456789/X".length());
                                    g.drawImage(getCachedImage(48), 223 - pos,53 + i * 17,0);
                                    drawDigits(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            }
                            drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedItem2.id], true);
                            drawScrollBar(g, 231, 48, 76, listCursor, equipmentList.size);
                        } else {
                            for (int i = 0; i < 4; i++)
                                drawBevel(2, g, 91, 50 + i * 17, 132, 14, skillColors[1], skillColors[5], skillColors[5], -1, -1);
                            drawPagedText(g, 90, 137, 120, 54, "\u65E0\u7269\u54C1", true);
                        }
                        break;
                }

                // Both sub-tab headers are drawn, and the one matching selectedTab is highlighted.
                // A selectedTab outside 0 and 1 highlights neither and draws no list.
                for(int i = 0; i < 2; i++)
                {
                    if(i == itemTab)
                        drawBevel(2, g, 88 + i * 30, 31, 30, 15, skillColors[6], skillColors[5], skillColors[8], -1, -1);
                    else
                        drawBevel(2, g, 88 + i * 30, 31, 30, 15, skillColors[1], skillColors[5], skillColors[5], -1, -1);
                }
                drawText(g, Labels.menuText[17], 90, 33, 11, 2);
                drawText(g, "\u5546\u5E97", 120, 33, 14, 2);
                break;
        }
        statusBar.draw(g, 148, 208, false, false, false);
        String goldStr = String.valueOf(gold);
        // Centres gold in a 42 px field at x 175. For example, 1234 is 24 px wide and starts at
        // 184.
        drawDigits(g, getCachedImage(31), goldStr, "0123456789/X", 175 + (42 - goldStr.length() * (72 / "0123456789/X".length())) / 2, 204, 72 / "0123456789/X".length(), 9, 0, 0, goldStr.length());
    }
}
