package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, PaletteConstants
{
    public static GameObject statusBar;
    public static boolean inShop;
    public static GameObject dialogPanel;
    public static ItemList gemList;
    public static ItemList equipList;
    public static int gold;
    public byte itemCursor;
    public static boolean inSubmenu;
    public static byte subCursor;
    public static byte heroCursor;
    public static boolean confirmingHero;
    public byte detailRow;
    public static Hero equipHero;
    public byte animTick2;
    public static byte detailMode;

    private void drawDeckScreen(Graphics graphics)
    {
        // The nested bevels are drawn before any text, so the labels and values end up on top of
        // the panel.
        drawBevel(1, graphics, 72, 16, 176, 208, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0], PaletteConstants.skillColors[1], -1, -1);
        drawBevel(0, graphics, 77, 20, 166, 200, PaletteConstants.skillColors[2], PaletteConstants.skillColors[2], PaletteConstants.skillColors[2], -1, -1);
        drawBevel(0, graphics, 82, 24, 156, 192, PaletteConstants.skillColors[5], PaletteConstants.skillColors[3], PaletteConstants.skillColors[4], -1, -1);
        drawBevel(3, graphics, 88, 113, 144, 79, PaletteConstants.skillColors[3], PaletteConstants.skillColors[3], PaletteConstants.skillColors[8], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5]);
        drawBevel(2, graphics, 88, 113, 143, 20, -1, -1, PaletteConstants.skillColors[9], PaletteConstants.skillColors[6], PaletteConstants.skillColors[7]);
        drawText(graphics, Labels.menuText[1], 98, 37, 11, 2);
        drawText(graphics, Labels.menuText[9], 98, 55, 11, 2);
        drawText(graphics, Labels.menuText[25], 98, 73, 11, 2);
        drawText(graphics, Labels.menuText[10], 98, 91, 11, 2);
        drawText(graphics, Labels.menuText[2], 89, 120, 11, 2);
        drawText(graphics, Labels.menuText[3], 89, 148, 11, 2);
        drawText(graphics, Labels.menuText[4], 89, 172, 11, 2);
        drawText(graphics, Labels.menuText[5], 176, 148, 11, 2);
        drawText(graphics, Labels.menuText[6], 176, 172, 11, 2);
        // Row of the cursor inside the three visible list slots
        byte visibleRow = itemCursor;
        // The list shows three rows. When the cursor is past row 2, the list scrolls and the
        // highlight stays on the bottom row. The submenu and cursor icon are placed with this
        // clamped row, not with itemCursor.
        if (visibleRow > 2)
        {
            visibleRow = 2;
        }
        // With an empty list, or a cursor at or past the end, the detail fields stay blank.
        // equipHero then keeps whatever value it last held.
        if (itemCursor < equipList.size)
        {
            // equipHero is static and is reassigned on every paint, so it always tracks the entry
            // under the cursor as last drawn.
            equipHero = (Hero)equipList.get(itemCursor);
            String string = String.valueOf(equipHero.level);
            // Digits come from image 31 with the symbol set "0123456789/X". Each glyph is 72 / 12
            // = 6 pixels wide, and this width is used in every centering sum below.
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 127, 38, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            drawText(graphics, Labels.elementNames[GameData.heroData[equipHero.typeId][0]], 127, 55, PaletteConstants.qualityColors[GameData.heroData[equipHero.typeId][0]], 2);
            drawText(graphics, Labels.kindNames[equipHero.star], 127, 73, 11, 2);
            drawText(graphics, Labels.elementNames[mapDirection(GameData.heroData[equipHero.typeId][0])], 127, 91, PaletteConstants.qualityColors[mapDirection(GameData.heroData[equipHero.typeId][0])], 2);
            string = String.valueOf(equipHero.getAttack());
            // Centres the number in a 24-pixel field starting at x 206. For example, "150" is 18
            // pixels wide, so it starts at 206 + 3 = 209. Five or more digits give a negative
            // offset and spill left of the field.
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 206 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 151, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            string = String.valueOf(equipHero.getDefense());
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 206 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 173, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 123, 124, 97, 5, PaletteConstants.skillColors[11]);
            // The bar length is scaled to 97 pixels. For example, exp 30 of maxExp 120 draws 24
            // pixels. maxExp must not be zero, or the integer division throws ArithmeticException.
            drawBevel(2, graphics, 123, 124, equipHero.exp * 97 / equipHero.expToNext, 5, PaletteConstants.yellowPalette[0], PaletteConstants.yellowPalette[2], PaletteConstants.yellowPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.exp)).append("/").append(String.valueOf(equipHero.expToNext)).toString();
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 123 + (97 - string.length() * (72 / "0123456789/X".length())) / 2, 120, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 118, 153, 55, 5, PaletteConstants.skillColors[3]);
            // The HP bar is scaled to 55 pixels, so getMaxHp must not return zero. The MP bar
            // below has the same rule for getMaxMp.
            drawBevel(2, graphics, 118, 153, equipHero.hp * 55 / equipHero.getMaxHp(), 5, PaletteConstants.redPalette[0], PaletteConstants.redPalette[2], PaletteConstants.redPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.hp)).append("/").append(String.valueOf(equipHero.getMaxHp())).toString();
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 116 + (55 - string.length() * (72 / "0123456789/X".length())) / 2, 147, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 118, 177, 55, 5, PaletteConstants.skillColors[3]);
            drawBevel(2, graphics, 118, 177, equipHero.mp * 55 / equipHero.getMaxMp(), 5, PaletteConstants.bluePalette[0], PaletteConstants.bluePalette[2], PaletteConstants.bluePalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.mp)).append("/").append(String.valueOf(equipHero.getMaxMp())).toString();
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 116 + (55 - string.length() * (72 / "0123456789/X".length())) / 2, 171, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        }
        statusBar.draw(graphics, 148, 204, false, false, false);
        String string = String.valueOf(gold);
        // Gold is centred in a 42-pixel field starting at x 175, using the same 6-pixel glyph
        // width.
        drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 175 + (42 - string.length() * (72 / "0123456789/X".length())) / 2, 200, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        for (int row = 0; 3 > row; row++)
        {
            if (row == visibleRow)
            {
                drawBevel(2, graphics, 169, 42 + row * 21, 60, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[9], -1, -1);
            }
            else
            {
                drawBevel(2, graphics, 169, 42 + row * 21, 60, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
            }
        }
        // With an empty list there are no names, scroll bar, counter or cursor icon. Only the
        // three empty slot frames drawn above remain.
        if (!equipList.isEmpty())
        {
            // While the cursor is in the first three slots, the first items are shown unscrolled.
            // Slots past the end of a short list are left empty.
            if (itemCursor < 3)
            {
                for (int row = 0; row < 3; row++)
                {
                    if (row < equipList.size)
                    {
                        Hero card = (Hero) equipList.get(row);
                        // The name's length picks the x offset and the last drawText argument.
                        // Names that are not 2, 3 or 4 characters long are not drawn at all.
                        switch (Labels.entryNames[card.typeId].length())
                        {
                            case 2:
                                drawText(graphics, Labels.entryNames[card.typeId], 180, 45 + row * 21, 11, 1);
                                break;
                            case 3:
                                drawText(graphics, Labels.entryNames[card.typeId], 178, 45 + row * 21, 11, 0);
                                break;
                            case 4:
                                drawText(graphics, Labels.entryNames[card.typeId], 172, 45 + row * 21, 11, 2);
                                break;
                        }
                    }
                }

            }
            else
            {
                // List is scrolled so that the cursor stays on the last visible row
                for (int row = 0; row < 3; row++)
                {
                    // Once the cursor passes the third slot, the window shows items itemCursor-2
                    // to itemCursor. For example, cursor 5 shows items 3, 4 and 5. This relies on
                    // itemCursor being below equipList.size, or get is asked for an entry past the
                    // end.
                    Hero card = (Hero) equipList.get(itemCursor - 2 + row);
                    switch (Labels.entryNames[card.typeId].length())
                    {
                        case 2:
                            drawText(graphics, Labels.entryNames[card.typeId], 180, 45 + row * 21, 11, 1);
                            break;
                        case 3:
                            drawText(graphics, Labels.entryNames[card.typeId], 178, 45 + row * 21, 11, 0);
                            break;
                        case 4:
                            drawText(graphics, Labels.entryNames[card.typeId], 172, 45 + row * 21, 11, 2);
                            break;
                    }
                }

            }
            drawScrollBar(graphics, 231, 26, 76, itemCursor, equipList.size);
            // The counter is 1-based. For example, cursor 3 in a list of 10 reads "4/10".
            String string1 = new StringBuffer().append(String.valueOf(itemCursor + 1)).append("/").append(String.valueOf(equipList.size)).toString();
            drawDigits(graphics, getCachedImage(31), string1, "0123456789/X", 198, 102, 72 / "0123456789/X".length(), 9, 0, 0, string1.length());
            if (inSubmenu)
            {
                // The submenu box moves down 17 pixels per visible row, so it opens next to the
                // highlighted entry.
                drawBevel(4, graphics, 205, 56 + visibleRow * 17, 38, 69, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0], PaletteConstants.skillColors[4], -1, -1);
                for (int option = 0; option < 4; option++)
                {
                    if (option == subCursor)
                    {
                        drawBevel(2, graphics, 208, 59 + option * 16 + visibleRow * 17, 32, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
                    }
                    else
                    {
                        drawBevel(2, graphics, 208, 59 + option * 16 + visibleRow * 17, 32, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                    }
                }

                drawText(graphics, Labels.menuText[30], 211, 60 + visibleRow * 16 + 0, 11, 0);
                drawText(graphics, Labels.menuText[25], 211, 60 + visibleRow * 16 + 17, 11, 0);
                drawText(graphics, Labels.menuText[15], 211, 60 + visibleRow * 16 + 34, 11, 0);
                drawText(graphics, Labels.menuText[8], 211, 60 + visibleRow * 16 + 51, 11, 0);
                // The icon moves 16 pixels per option, starting from the same row-dependent base
                // as the labels.
                drawIcon(graphics, 236, 67 + visibleRow * 16 + subCursor * 16);
            }
            else
            {
                // Without the submenu, the icon sits at the right end of the highlighted row, 21
                // pixels apart per row.
                drawIcon(graphics, 220, 49 + visibleRow * 21);
            }
        }
    }

    // Maps an attribute index to its counterpart attribute
    private static int mapDirection(int attribute)
    {
        if (attribute == 0)
            return 1;
        else if (attribute == 1)
            return 3;
        else if (attribute == 2)
            return 0;
        else if (attribute == 3)
            return 2;
        else
        {
            return -1;
        }
    }

    /**
     * Like the deck screen, but for gemList with heroCursor. There is no scrolling: heroCursor is
     * used directly as the screen row, so only the first three entries can be shown or
     * highlighted.
     */
    public final void drawPetList(Graphics graphics)
    {
        drawBevel(1, graphics, 72, 16, 176, 208, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0], PaletteConstants.skillColors[1], -1, -1);
        drawBevel(0, graphics, 77, 20, 166, 200, PaletteConstants.skillColors[2], PaletteConstants.skillColors[2], PaletteConstants.skillColors[2], -1, -1);
        drawBevel(0, graphics, 82, 24, 156, 192, PaletteConstants.skillColors[5], PaletteConstants.skillColors[3], PaletteConstants.skillColors[4], -1, -1);
        drawBevel(3, graphics, 88, 113, 144, 79, PaletteConstants.skillColors[3], PaletteConstants.skillColors[3], PaletteConstants.skillColors[8], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5]);
        drawBevel(2, graphics, 88, 113, 143, 20, -1, -1, PaletteConstants.skillColors[9], PaletteConstants.skillColors[6], PaletteConstants.skillColors[7]);
        drawText(graphics, Labels.menuText[1], 98, 37, 11, 2);
        drawText(graphics, Labels.menuText[9], 98, 55, 11, 2);
        drawText(graphics, Labels.menuText[25], 98, 73, 11, 2);
        drawText(graphics, Labels.menuText[10], 98, 91, 11, 2);
        drawText(graphics, Labels.menuText[2], 88, 120, 11, 2);
        drawText(graphics, Labels.menuText[3], 88, 148, 11, 2);
        drawText(graphics, Labels.menuText[4], 88, 172, 11, 2);
        drawText(graphics, Labels.menuText[5], 182, 148, 11, 2);
        drawText(graphics, Labels.menuText[6], 182, 172, 11, 2);
        if (heroCursor < gemList.size)
        {
            equipHero = (Hero)gemList.get(heroCursor);
            String string = String.valueOf(equipHero.level);
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 127, 38, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            drawText(graphics, Labels.elementNames[GameData.heroData[equipHero.typeId][0]], 127, 55, PaletteConstants.qualityColors[GameData.heroData[equipHero.typeId][0]], 2);
            drawText(graphics, Labels.kindNames[equipHero.star], 127, 73, 11, 2);
            drawText(graphics, Labels.elementNames[mapDirection(GameData.heroData[equipHero.typeId][0])], 127, 91, PaletteConstants.qualityColors[mapDirection(GameData.heroData[equipHero.typeId][0])], 2);
            string = String.valueOf(equipHero.getAttack());
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 207 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 151, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            string = String.valueOf(equipHero.getDefense());
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 207 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 173, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 123, 124, 97, 5, PaletteConstants.skillColors[11]);
            // This screen uses a 97-pixel EXP bar and 66-pixel HP and MP bars. maxExp, getMaxHp
            // and getMaxMp must all be non-zero here too.
            drawBevel(2, graphics, 123, 124, equipHero.exp * 97 / equipHero.expToNext, 5, PaletteConstants.yellowPalette[0], PaletteConstants.yellowPalette[2], PaletteConstants.yellowPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.exp)).append("/").append(String.valueOf(equipHero.expToNext)).toString();
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 123 + (97 - string.length() * (72 / "0123456789/X".length())) / 2, 120, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 114, 153, 66, 5, PaletteConstants.skillColors[3]);
            drawBevel(2, graphics, 114, 153, equipHero.hp * 66 / equipHero.getMaxHp(), 5, PaletteConstants.redPalette[0], PaletteConstants.redPalette[2], PaletteConstants.redPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.hp)).append("/").append(String.valueOf(equipHero.getMaxHp())).toString();
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 114 + (66 - string.length() * (72 / "0123456789/X".length())) / 2, 147, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 114, 177, 66, 5, PaletteConstants.skillColors[3]);
            drawBevel(2, graphics, 114, 177, equipHero.mp * 66 / equipHero.getMaxMp(), 5, PaletteConstants.bluePalette[0], PaletteConstants.bluePalette[2], PaletteConstants.bluePalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.mp)).append("/").append(String.valueOf(equipHero.getMaxMp())).toString();
            drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 114 + (66 - string.length() * (72 / "0123456789/X".length())) / 2, 171, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        }
        statusBar.draw(graphics, 148, 204, false, false, false);
        String string = String.valueOf(gold);
        drawDigits(graphics, getCachedImage(31), string, "0123456789/X", 175 + (42 - string.length() * (72 / "0123456789/X".length())) / 2, 200, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        for (int row = 0; 3 > row; row++)
        {
            if (row == heroCursor)
            {
                drawBevel(2, graphics, 171, 44 + row * 21, 52, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
            }
            else
            {
                drawBevel(2, graphics, 171, 44 + row * 21, 52, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
            }
            if (row < gemList.size)
            {
                Hero hero = (Hero) gemList.get(row);
                Hero card = hero;
                // Marked entries get image 36 drawn first, so the name text lies on top of it.
                if (hero.deployed)
                {
                    graphics.drawImage(getCachedImage(36), 171, 46 + row * 21, 0);
                }
                switch (Labels.entryNames[card.typeId].length())
                {
                    case 2:
                        drawText(graphics, Labels.entryNames[card.typeId], 180, 45 + row * 21, 11, 1);
                        break;
                    case 3:
                        drawText(graphics, Labels.entryNames[card.typeId], 178, 45 + row * 21, 11, 0);
                        break;
                    case 4:
                        drawText(graphics, Labels.entryNames[card.typeId], 172, 45 + row * 21, 11, 2);
                        break;
                }
            }
        }

        if (confirmingHero)
        {
            // detailMode 24 gives a three-option menu 52 pixels tall. Any other mode gives the
            // six-option menu 103 pixels tall. detailRow must stay inside the chosen count, or no
            // row is highlighted.
            if (detailMode == 24)
            {
                drawBevel(4, graphics, 205, 56 + heroCursor * 17, 38, 52, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0], PaletteConstants.skillColors[4], -1, -1);
                for (int option = 0; option < 3; option++)
                {
                    if (option == detailRow)
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
                    }
                    else
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                    }
                }

                // Only the first label depends on the marked flag: menuText[12] when marked,
                // menuText[11] when not. The remaining options are the same either way.
                if (equipHero.deployed)
                {
                    drawText(graphics, Labels.menuText[12], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 34, 11, 0);
                }
                else
                {
                    drawText(graphics, Labels.menuText[11], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 34, 11, 0);
                }
                // The icon moves 16 pixels per option, while the option frames are 17 pixels
                // apart.
                drawIcon(graphics, 236, 67 + heroCursor * 17 + detailRow * 16);
            }
            else
            {
                drawBevel(4, graphics, 205, 56 + heroCursor * 17, 38, 103, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0], PaletteConstants.skillColors[4], -1, -1);
                for (int option = 0; option < 6; option++)
                {
                    if (option == detailRow)
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.skillColors[6], PaletteConstants.skillColors[5], PaletteConstants.skillColors[8], -1, -1);
                    }
                    else
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.skillColors[1], PaletteConstants.skillColors[5], PaletteConstants.skillColors[5], -1, -1);
                    }
                }

                if (equipHero.deployed)
                {
                    drawText(graphics, Labels.menuText[12], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[13], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[14], 211, 61 + heroCursor * 17 + 34, 11, 0);
                    drawText(graphics, Labels.menuText[15], 211, 61 + heroCursor * 17 + 51, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 68, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 85, 11, 0);
                }
                else
                {
                    drawText(graphics, Labels.menuText[11], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[13], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[14], 211, 61 + heroCursor * 17 + 34, 11, 0);
                    drawText(graphics, Labels.menuText[15], 211, 61 + heroCursor * 17 + 51, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 68, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 85, 11, 0);
                }
                drawIcon(graphics, 236, 67 + heroCursor * 17 + detailRow * 16);
            }
        }
        else
        {
            drawIcon(graphics, 220, 49 + heroCursor * 21);
        }
    }

    // Blinking frame around the selected cell of a five-column grid
    private void drawSelectionBox(Graphics graphics, int x, int y, int index, int cellWidth, int cellHeight)
    {
        // The tick cycles through 0 to 11. At 11 it resets to 0, giving a 12-call period.
        if (animTick2 > 10)
        {
            animTick2 = 0;
        }
        else
        {
            animTick2++;
        }
        // Cells are laid out five per row: the column is index % 5 and the row is index / 5. For
        // index 0 to 4 the else branch gives the same positions without the division.
        if (index / 5 > 0)
        {
            // Ticks with tick % 4 below 2 draw the larger pair of frames, and the others draw the
            // smaller pair. The box therefore pulses every two calls.
            if (animTick2 % 4 < 2)
            {
                // setColor takes 0xRRGGBB. 16773120 is 0xFFF000 and 16753152 is 0xFFA000. The
                // inner rectangle gets the first colour and the outer one the second.
                graphics.setColor(16773120);
                graphics.drawRect(x - 2 + index % 5 * cellWidth, y - 2 + index / 5 * cellHeight, 21, 21);
                graphics.setColor(16753152);
                graphics.drawRect(x - 3 + index % 5 * cellWidth, y - 3 + index / 5 * cellHeight, 23, 23);
            }
            else
            {
                graphics.setColor(16773120);
                graphics.drawRect(x - 1 + index % 5 * cellWidth, y - 1 + index / 5 * cellHeight, 19, 19);
                graphics.setColor(16753152);
                graphics.drawRect(x - 2 + index % 5 * cellWidth, y - 2 + index / 5 * cellHeight, 21, 21);
            }
        }
        else if (animTick2 % 4 < 2)
        {
            graphics.setColor(16773120);
            graphics.drawRect(x - 2 + index * cellWidth, y - 2, 21, 21);
            graphics.setColor(16753152);
            graphics.drawRect(x - 3 + index * cellWidth, y - 3, 23, 23);
        }
        else
        {
            graphics.setColor(16773120);
            graphics.drawRect(x - 1 + index * cellWidth, y - 1, 19, 19);
            graphics.setColor(16753152);
            graphics.drawRect(x - 2 + index * cellWidth, y - 2, 21, 21);
        }
    }
}
