package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu canvas for the stored-item list and the hero roster. The hero roster is gemList, holds at
 * most 3 heroes and is fed from equipList. Cursors and flags are static, so their values persist
 * across redraws and key presses.
 */
public final class GameCanvas extends Canvas implements Runnable, PaletteConstants
{

    public static Font font;
    public static BattleScreen battleScreen;
    public static ItemList gemList;
    public static ItemList equipList;
    public static byte equipCursor;
    public static Attribute selectedEquip;
    public static int[] imageIds;
    public byte  itemCursor;
    public static boolean storageEmpty;
    public static boolean inSubmenu;
    public static byte subCursor;
    public static byte heroCursor;
    public static boolean confirmingHero;
    public byte detailRow;
    public static byte battleIndex;
    public static boolean inItemMenu;
    public static Hero equipHero;
    public static String[] messageLines;
    public static boolean actionLocked;
    public static byte detailCursor;
    public static byte detailMode;


    /**
     * Draws a four-row scrolling window over the list, the selected entry's description and, when
     * actionLocked is set, the action popup beside the highlighted row.
     */
    public final void drawSkillList(Graphics g, ItemList list)
    {
        drawBevel(1, g, 72, 16, 176, 208, skillColors[0], skillColors[0], skillColors[1], 0xffffffff, 0xffffffff);
        drawBevel(0, g, 77, 20, 166, 200, skillColors[2], skillColors[2], skillColors[2], 0xffffffff, 0xffffffff);
        drawBevel(0, g, 82, 24, 156, 192, skillColors[5], skillColors[3], skillColors[4], 0xffffffff, 0xffffffff);



        // Hero名, 简洁信息及是否锁住表
        selectedEquip = (Attribute)list.get(equipCursor);
        // Row of the highlight within the four-row window, capped at 3. Up to index 3 the window
        // starts at 0; past that the cursor stays on the bottom row.
        int printstart;
        if (equipCursor <= 3)
            printstart = equipCursor;
        else
            printstart = 3;

        // Backgrounds are drawn for all four rows even when the list holds fewer entries.
        int j = 0;
        // Hero条背景
        while (j < 4)
        {
            if (j == printstart)
            {
                drawBevel(2, g, 88, 37 + j * 18, 126, 14, skillColors[1], skillColors[5], skillColors[5], 0xffffffff, 0xffffffff);
                drawBevel(2, g, 103, 37 + j * 18, 112, 14, skillColors[6], skillColors[5], skillColors[9], 0xffffffff, 0xffffffff);
                g.setColor(skillColors[1]);
                g.drawLine(103, 37 + j * 18, 103, 37 + j * 18 + 14);
            }
            else
            {
                drawBevel(2, g, 88, 37 + j * 18, 126, 14, skillColors[1], skillColors[5], skillColors[5], 0xffffffff, 0xffffffff);
                g.setColor(skillColors[1]);
                g.drawLine(103, 37 + j * 18, 103, 37 + j * 18 + 14);
            }
            j++;
        }



        // Short lists are drawn from index 0 without scrolling.
        if (list.size < 4)
        {
            for (int i = 0; i < list.size; i++)
            {
                Attribute e = (Attribute)list.get(i);
                // Column 16 of itemTable indexes imageIds for the icon; -1 means the entry has no
                // icon.
                if (GameData.itemData[e.typeId][16] != -1)
                    g.drawImage(getCachedImage(imageIds[GameData.itemData[e.typeId][16]]), 89, 38 + i * 18, 0);
                drawText(g, Labels.skillNames[e.typeId], 104, 38 + i * 18, 11, 2);
                // Only types whose column 17 is 0 show their level after the name.
                if (GameData.itemData[e.typeId][17] == 0)
                    drawText(g, "(" + e.level + "级)", 162, 38 + i * 18, 11, 2);
            }
        }
        else
        {
            if (equipCursor < 4)
            {
                for (int i = 0; i < 4; i++)
                {
                    Attribute e = (Attribute)list.get(i);

                    if (GameData.itemData[e.typeId][16] != -1)
                        g.drawImage(getCachedImage(imageIds[GameData.itemData[e.typeId][16]]), 89, 38 + i * 18, 0);
                    drawText(g, Labels.skillNames[e.typeId], 104, 38 + i * 18, 11, 2);
                    if (GameData.itemData[e.typeId][17] == 0)
                        drawText(g, "(" + e.level + "级)", 162, 38 + i * 18, 11, 2);


                }
            }
            else
            {
                // Window start is equipCursor - 3, so the cursor entry is the fourth row. For
                // example, equipCursor = 6 shows entries 3 to 6 and highlights row 3.
                for (int i = 0; i < 4; i++)
                {
                    Attribute e = (Attribute)list.get(equipCursor - 3 + i);

                    if (GameData.itemData[e.typeId][16] != -1)
                        g.drawImage(getCachedImage(imageIds[GameData.itemData[e.typeId][16]]), 89, 38 + i * 18, 0);
                    drawText(g, Labels.skillNames[e.typeId], 104, 38 + i * 18, 11, 2);
                    if (GameData.itemData[e.typeId][17] == 0)
                        drawText(g, "(" + e.level + "级)", 162, 38 + i * 18, 11, 2);

                }
            }
        }



        drawBevel(3, g, 88, 119, 144, 90, skillColors[3], skillColors[3], skillColors[8], skillColors[5], skillColors[5]);
        // 绘制滚动条
        drawScrollBar(g,  231,  26, 78, equipCursor, list.size);
        // Hero页数
        String pageStr = String.valueOf(equipCursor + 1) + "/" + String.valueOf(list.size);
        // Each glyph cell is 72 / 12 = 6 pixels wide, one cell per character of "0123456789/X".
        // The page string is 1-based, so cursor 0 of 5 shows "1/5".
        drawDigits(g, getCachedImage(31),  pageStr, "0123456789/X", 207, 106, 72 / "0123456789/X".length(), 9, 0, 0, pageStr.length());

        // 绘制Hero描述
        drawPagedText(g, 90, 121, 120, 80, formatText(Config.skillDescriptions[selectedEquip.typeId], selectedEquip, 7), false);

        if (actionLocked)
        {
            // Column 7 of itemTable picks how many actions the popup offers: 0 gives three, 1
            // gives two, 2 gives one, and anything else draws no popup.
            switch (GameData.itemData[selectedEquip.typeId][7])
            {
                case 0   :
                    // Popup height is 17 per option: 51 for three, 34 for two, 17 for one.
                    // detailCursor must stay below the option count for a highlight to appear.
                    drawBevel(4, g, 144, (46 + printstart * 17), 38,  51, skillColors[0], skillColors[0], skillColors[4], 0xffffffff, 0xffffffff);
                    for (int i = 0; i < 3; i++)
                    {
                        if (i == detailCursor)
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, skillColors[6], skillColors[5], skillColors[8], 0xffffffff, 0xffffffff);
                        else
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, skillColors[1], skillColors[5], skillColors[5], 0xffffffff, 0xffffffff);
                    }
                    drawText(g, Labels.menuText[16], 149, 50 + printstart * 17, 11, 2);
                    drawText(g, Labels.menuText[29], 149, 50 + 16 + printstart * 17, 11, 2);
                    drawText(g, Labels.menuText[8], 149, 50 + 16 + 16 + printstart * 17, 11, 2);
                    break;
                case 1:
                    drawBevel(4, g, 144, (46 + printstart * 17), 38,  34, skillColors[0], skillColors[0], skillColors[4], 0xffffffff, 0xffffffff);
                    for (int i = 0; i < 2; i++)
                    {
                        if (i == detailCursor)
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, skillColors[6], skillColors[5], skillColors[8], 0xffffffff, 0xffffffff);
                        else
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, skillColors[1], skillColors[5], skillColors[5], 0xffffffff, 0xffffffff);
                    }

                    drawText(g, Labels.menuText[16], 149, 50 + printstart * 17, 11, 2);
                    drawText(g, Labels.menuText[8], 149, 50 + 16 + printstart * 17, 11, 2);
                    break;
                case 2   :
                    drawBevel(4, g, 144, (46 + printstart * 17), 38,  17, skillColors[0], skillColors[0], skillColors[4], 0xffffffff, 0xffffffff);
                    for (int i = 0; i < 1; i++)
                    {
                        if (i == detailCursor)
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, skillColors[6], skillColors[5], skillColors[8], 0xffffffff, 0xffffffff);
                        else
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, skillColors[1], skillColors[5], skillColors[5], 0xffffffff, 0xffffffff);
                    }


                    drawText(g, Labels.menuText[8], 149, 50 + printstart * 17, 11, 2);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Opens the transfer screen (state 27) only when storage holds something; otherwise it flags
     * storageEmpty and shows a message instead.
     */
    private void openTransfer()
    {
        if (equipList.isEmpty())
        {
            markEmpty();
            showInfo("仓库无宠物.");
            return;
        }
        storageEmpty = false;
        setState((byte) 27, 4);
        clearKeyState();
    }

    /**
     * Resets the submenu so the list opens in browsing mode next time, then switches to state 10.
     */
    private void enterMainMenu()
    {
        subCursor = 0;
        inSubmenu = false;
        markEmpty();
        setState((byte) 10, 2);
        clearKeyState();
    }

    private static void markEmpty()
    {
        storageEmpty = true;
    }



    /**
     * Keys for the storage list. Outside the submenu they move itemCursor; inside they move
     * subCursor over four options (0 to 3).
     */
    private void handleListKeys()
    {
        // Key 64 leaves to the main menu only from browsing. Inside the submenu it falls through
        // to the reset at the end.
        if (isKeyPressed(64))
        {
            if (!inSubmenu)
            {
                enterMainMenu();
                return;
            }
        }
        else if ((isKeyPressed(260) ))
        {
            if (!inSubmenu)
            {
                // Moving up from the first entry wraps to the last.
                if (--itemCursor < 0)
                {
                    itemCursor = (byte)(equipList.size - 1);
                }

            } else
            {
                // The submenu cursor is clamped to 0..3 and does not wrap.
                if (subCursor > 0){
                    subCursor--;
                }
            }
            return;
        }
        else if ((isKeyPressed(2056) ))
        {
            if (!inSubmenu)
            {
                // Moving down from the last entry wraps to the first.
                itemCursor = (byte)((itemCursor + 1) % equipList.size);
            } else
            {
                if (subCursor < 3)
                {
                    subCursor++;
                }

            }
            return;
        }
        // 确认键
        else if ((isKeyPressed(176) ))
        {
            if (!inSubmenu)
            {
                // The submenu opens only when there is an entry to act on.
                if (!equipList.isEmpty())
                {
                    subCursor = 0;
                    inSubmenu = true;
                }
            } else
            {

                if (subCursor == 0)
                {
                    // 编制
                    if (gemList.size < 3 )
                    {
                        // Moves the selected hero from storage into the roster, which is capped at
                        // 3.
                        final Hero e = (Hero)equipList.get(itemCursor);
                        gemList.add(e);

                        equipList.removeAt(itemCursor);
                        // After removal the cursor is clamped to the new last entry, then to 0.
                        // Once storage is empty the list closes to the main menu.
                        if(itemCursor>=equipList.size){
                            itemCursor=(byte)(equipList.size-1);}

                        if(itemCursor<0){
                            itemCursor=0;
                        }
                        if(equipList.isEmpty()){
                            enterMainMenu();return;
                        }
                    }
                    else
                        showInfo(Config.messages[15]);
                }
                else if (subCursor == 1)
                {
                    final Hero e = (Hero)equipList.get(itemCursor);
                    Object str=null;

                    showHelp(e.star);
                }
                else if (subCursor == 2)
                {
                    // inItemMenu makes the wrapped text the active view; the text is wrapped at
                    // width 310, with '~' as the split character.
                    inItemMenu = true;
                    messageLines = wrapText(Config.messages[3], font, 310, '~');
                    return;
                }else if (subCursor == 3)
                {

                    // The fourth option closes the submenu without leaving the list.
                    subCursor =0;
                    inSubmenu=false;

                }
            }
            return;
        }
        else
        {
            return;
        }
        // Reached only by key 64 while the submenu is open; it closes the submenu.
        subCursor = 0;
        inSubmenu = false;
    }




    /**
     * Keys for the roster. In browsing mode they move heroCursor; while confirmingHero is set they
     * move detailRow over the action rows and run the chosen action.
     */
    public final void handlePetKey()
    {

        if (confirmingHero)
        {
            if (isKeyPressed(64))
            {
                confirmingHero = false;
                detailRow=0;
                return;
            }

            if (isKeyPressed(260))
            {
                // Mode 24 offers three action rows (0 to 2), other modes offer six (0 to 5). Both
                // directions wrap around.
                if (detailMode == 24)
                {
                    if (--detailRow < 0)
                    {
                        detailRow = 2;
                        return;
                    }
                }
                else if (--detailRow < 0)
                {
                    detailRow = 5;
                    return;
                }
                return;
            }

            if (isKeyPressed(2056))
            {
                if (detailMode == 24)
                {
                    if (++detailRow > 2)
                    {
                        detailRow = 0;
                        return;
                    }
                }
                else if (++detailRow > 5)
                {
                    detailRow = 0;
                    return;
                }
                return;
            }

            if (isKeyPressed(176))
            {
                // Which action set applies depends on whether the hero under the cursor is already
                // deployed.
                if (!((Hero)gemList.get(heroCursor)).deployed)//true为出战
                {
                    switch (detailRow)
                    {
                        case 0: // enter battle
                            if (detailMode == 24)
                            {
                                // The battle screen mode is set before the hp check, so it changes
                                // even when the hero is refused.
                                battleScreen.clearStatus(1);

                                Hero e = (Hero)gemList.get(heroCursor);
                                if (e.hp > 0)
                                {
                                    // All deployed flags are cleared before the chosen hero is
                                    // set, so at most one hero is deployed. battleIndex records
                                    // that hero's roster index.
                                    for (int i = 0; i < gemList.size; i++)
                                    {
                                        if (((Hero)gemList.get(i)).deployed)
                                        {
                                            ((Hero)gemList.get(i)).deployed = false;
                                        }
                                    }
                                    ((Hero)gemList.get(heroCursor)).deployed = true;
                                    // Marks the battle screen so it picks up the new active hero.
                                    BattleScreen.listPicked = true;
                                    battleIndex = heroCursor;
                                }
                                else
                                    showInfo("血量不足无法出战。");
                            }
                            else
                            {
                                for (int i = 0; i < gemList.size; i++)
                                {
                                    if (((Hero)gemList.get(i)).deployed)
                                    {
                                        ((Hero)gemList.get(i)).deployed = false;
                                    }
                                }
                                ((Hero)gemList.get(heroCursor)).deployed = true;
                                battleIndex = heroCursor;
                            }
                            confirmingHero = false;
                            detailRow=0;
                            break;
                        case 1: // utilities
                            if (detailMode == 24)
                            {
                                showHelp(equipHero.star);
                            }
                            else
                            {

                                equipCursor =0;
                                setState((byte) 17, 2);

                            }
                            // Returns without clearing confirmingHero, so the action rows are
                            // still open afterwards.
                            return;

                        case 2: // deregister
                            if (detailMode == 24)
                            {
                                confirmingHero = false;
                            }
                            else
                            {
                                // Removing a hero clears its deployed flag and returns it to
                                // storage. heroCursor is then clamped to the shorter roster, and
                                // an empty roster switches to state 15.
                                equipHero.deployed = false;
                                equipList.add(equipHero);
                                gemList.removeAt(heroCursor);
                                if (heroCursor >= gemList.size)
                                    heroCursor = (byte)(gemList.size - 1);
                                if (heroCursor < 0)
                                    heroCursor = 0;
                                confirmingHero = false;
                                if (gemList.isEmpty())
                                {
                                    setState((byte) 15, 2);
                                }
                                showInfo(Config.messages[2]);
                                return;
                            }
                            break;
                        case 3: // show info text
                            inItemMenu = true;
                            messageLines = wrapText(Config.messages[3], font, 310, '~');
                            return;
                        case 4: // help
                            showHelp(equipHero.star);
                            break;
                        case 5: // back
                            confirmingHero = false;
                            break;
                    }
                }
                else
                {
                    switch (detailRow)
                    {
                        case 0: // leave battle
                            if (detailMode == 24)
                            {
                                battleScreen.clearStatus(1);
                                for (int i = 0; i < gemList.size; i++)
                                {
                                    if (((Hero)gemList.get(i)).deployed)
                                    {
                                        ((Hero)gemList.get(i)).deployed = false;
                                    }
                                }
                                BattleScreen.listPicked = true;
                            }
                            else
                            {
                                for (int i = 0; i < gemList.size; i++)
                                {
                                    if (((Hero)gemList.get(i)).deployed)
                                    {
                                        ((Hero)gemList.get(i)).deployed = false;
                                    }
                                }
                            }
                            // -1 means no roster hero is deployed.
                            battleIndex = -1;
                            confirmingHero = false;
                            detailRow=0;
                            break;

                        case 1: // utilities
                            if (detailMode == 24)
                            {
                                showHelp(equipHero.star);
                            }
                            else
                            {

                                equipCursor =0;
                                setState((byte) 17, 2);

                            }
                            return;

                        case 2: // deregister
                            if (detailMode == 24)
                            {
                                confirmingHero = false;
                            }
                            else
                            {
                                equipHero.deployed = false;
                                equipList.add(equipHero);
                                gemList.removeAt(heroCursor);
                                if (heroCursor >= gemList.size)
                                    heroCursor = (byte)(gemList.size - 1);
                                if (heroCursor < 0)
                                    heroCursor = 0;
                                confirmingHero = false;
                                if (gemList.isEmpty())
                                {
                                    setState((byte) 15, 2);
                                }
                                showInfo(Config.messages[2]);
                                return;
                            }
                            break;
                        case 3: // show info text
                            inItemMenu = true;
                            messageLines = wrapText(Config.messages[3], font, 310, '~');
                            return;
                        case 4: // help
                            showHelp(equipHero.star);
                            break;
                        case 5: // back
                            confirmingHero = false;
                            break;
                    }
                }
                return;
            }
            return;
        }
        else
        {
            // Hero list browsing mode
            if (isKeyPressed(64))
            {
                // In mode 24, key 64 does nothing in browsing mode, so the roster cannot be left
                // from there.
                if (detailMode != 24)
                    setState((byte) 15, 2);
                return;
            }

            // Roster browsing clamps at both ends rather than wrapping.
            if (isKeyPressed(260))
            {
                if (heroCursor > 0)
                 heroCursor--;
                return;
            }

            if (isKeyPressed(2056))
            {   if (heroCursor < gemList.size - 1)
                    heroCursor++;
                return;
            }

            if (isKeyPressed(176))
            {
                // Guards against an empty roster; heroCursor 0 is not below size 0, so the action
                // rows stay closed.
                if (heroCursor < gemList.size)
                {
                    detailRow = 0;
                    confirmingHero = true;
                }
                return;
            }

            return;
        }
    }

    /**
     * Shows contextual help for a Hero item.
     */
    private static void showHelp(final int equipType)
    {
        // equipType indexes Config.helpTexts directly.
        showInfo(Config.helpTexts[equipType]);
    }
}
