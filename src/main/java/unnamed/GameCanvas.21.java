package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {
    public static final int charWidth;
    public static boolean paused2;
    public static BattleScreen battleScreen;
    public static GameObject dialogPanel;
    public GameObject secondaryWindow;
    public static boolean[] flags;
    public static final short[] eventValues;
    public static boolean sortByDepth;

    public static int[] flags2;

    public static String[] wrapText(String text, Font font, int width, char separator) {
        Vector vector = new Vector();
        try {
            // Appending the separator makes the final line end at a separator, so the loop also
            // emits it.
            String source = text + separator;
            int breakAt = 0;
            int lineStart = 0;

            for (int i = 0; i < source.length(); i++) {
                char ch = source.charAt(i);
                boolean atSeparator = ch == separator;
                // a line may break at a space or comma, at the separator or at any wide character
                if ((ch == ' ' || ch == ',') && isSingleByte(ch) || atSeparator || !isSingleByte(ch)) {
                    breakAt = i;
                }

                boolean tooWide = font.stringWidth(source.substring(lineStart, i + 1)) > width;
                if (tooWide || atSeparator) {
                    if (tooWide) {
                        // When the line overflows, it is cut just before the current character,
                        // not at the earlier space or comma.
                        breakAt = i;
                    }

                    vector.addElement(source.substring(lineStart, breakAt));
                    if (atSeparator) {
                        // Skip the separator itself; after an overflow the cut character opens the
                        // next line instead.
                        lineStart = breakAt + 1;
                    } else {
                        lineStart = breakAt;
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the lines collected so far are still returned.
            logError("subS");
        }

        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    private static boolean isSingleByte(char ch) {
        return (short) ch < 255;
    }

    public static void drawLeftSoftKey(Graphics graphics, int x, int y) {
        drawFrame(graphics, 0, getCachedImage(64), x, y - 17, 0, 20, 17, 17);
    }

    private static void drawBigIconLeft(Graphics graphics, int x, int y) {
        drawFrame(graphics, 1, getCachedImage(47), x - 28, y - 25, 0, 20, 28, 25);
    }

    private static void drawBigIconRight(Graphics graphics, int x, int y) {
        drawFrame(graphics, 0, getCachedImage(47), x, y - 25, 0, 20, 28, 25);
    }

    public static void drawRightSoftKey(Graphics graphics, int x, int y) {
        drawFrame(graphics, 1, getCachedImage(64), x - 17, y - 17, 0, 20, 17, 17);
    }

    /**
     * Sorts the first count sprites: by overlapping screen cells when sorting by depth,
     * otherwise by merge sort.
     */
    private void sortSprites(GameObject[] sprites, int count) {
        if (count > 1) {
            // An odd count puts the extra sprite in the second half, e.g. count 5 gives halves of
            // 2 and 3.
            GameObject[] firstHalf = new GameObject[count >> 1];
            GameObject[] secondHalf = new GameObject[count - (count >> 1)];
            for (int i = 0; i < count >> 1; ++i) {
                firstHalf[i] = sprites[i];
            }

            for (int i = count >> 1; i < count; ++i) {
                secondHalf[i - (count >> 1)] = sprites[i];
            }

            sortSprites(firstHalf, count >> 1);
            sortSprites(secondHalf, count - (count >> 1));
            // In this mode the sorted halves are not merged back; the pairwise pass reorders the
            // first count entries of sprites in place.
            if (sortByDepth) {
                for (int i = 0; i < count; ++i) {
                    for (int j = i + 1; j < count; ++j) {
                        // packed cell: column in the high 16 bits, row in the low 16 bits
                        int cell1 = packIsoCell(sprites[i].posX, sprites[i].baseWidth * sprites[i].level);
                        short row1 = (short) (cell1 & 0xffff);
                        short column1 = (short) (cell1 >> 16 & 0xffff);
                        int right1 = column1 + sprites[i].moveOffsetA[2];
                        int bottom1 = row1 + sprites[i].moveOffsetA[3];
                        int cell2 = packIsoCell(sprites[j].posX, sprites[j].baseWidth * sprites[j].level);
                        short row2 = (short) (cell2 & 0xffff);
                        short column2 = (short) (cell2 >> 16 & 0xffff);
                        int right2 = column2 + sprites[j].moveOffsetA[2];
                        int bottom2 = row2 + sprites[j].moveOffsetA[3];
                        // Swap only when the boxes reach past each other's near edges and sprite i
                        // starts at or beyond sprite j's far edge on one axis, so j moves ahead of
                        // i and is drawn first.
                        if (bottom1 > row2 && right1 > column2 && (row1 >= bottom2 || column1 >= right2)) {
                            GameObject swap = sprites[j];
                            sprites[j] = sprites[i];
                            sprites[i] = swap;
                        }
                    }
                }
            } else {
                mergeSprites(sprites, firstHalf, secondHalf, count >> 1, count - (count >> 1));
            }
        }
    }

    private static void mergeSprites(GameObject[] target, GameObject[] first, GameObject[] second, int firstCount, int secondCount) {
        int secondIndex = 0;
        int firstIndex = 0;

        for (int i = 0; i < firstCount + secondCount; ++i) {
            // compareSpriteArea returns true on a tie, so equal sprites keep their order and the
            // first half wins.
            if (firstIndex < firstCount && secondIndex < secondCount && compareSpriteArea(first[firstIndex], second[secondIndex])) {
                target[i] = first[firstIndex++];
            } else if (firstIndex < firstCount && secondIndex < secondCount && !compareSpriteArea(first[firstIndex], second[secondIndex])) {
                target[i] = second[secondIndex++];
            } else if (firstIndex >= firstCount) {
                target[i] = second[secondIndex++];
            } else if (secondIndex >= secondCount) {
                target[i] = first[firstIndex++];
            }
        }

    }

    private static int[] getPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static Image createImage(int[] pixels, int width, int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static Image invertImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = getPixels(image);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // opaque white becomes fully transparent
                if (pixels[row * width + column] == -1) {
                    // 0xFFFFFFFF becomes 0x00FFFFFF, which the inversion below turns into
                    // 0x00000000.
                    pixels[row * width + column] = 16777215;
                }
                int pixel = pixels[row * width + column];
                // keep alpha, invert red, green and blue
                pixels[row * width + column] = (pixel & ~0xffffff) >> 24 << 24
                        | 255 - ((pixel & 0xff0000) >> 16) << 16 | 255 - ((pixel & 0xff00) >> 8) << 8 | 255 - (pixel & 0xff);
            }
        }
        return createImage(pixels, width, height);
    }

    private static boolean compareSpriteArea(GameObject first, GameObject second) {
        // Order is by baseY scaled by each sprite's scale; a tie counts as first before second.
        return first.baseWidth * first.level <= second.baseWidth * second.level;
    }

    private static void saveRecords() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("StoneAgeRPG2_SMS", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);

            // The record is always exactly 8 ints (32 bytes), so flags2 needs at least 8 entries.
            for (int i = 0; i < 8; ++i) {
                output.writeInt(flags2[i]);
            }

            byte[] data = bytes.toByteArray();
            // Record 1 is overwritten once it exists, so every save replaces the previous one.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            output.close();
        } catch (Exception e) {
            // Any failure to save is dropped silently and flags2 stays only in memory.
            return;
        }

    }

    private static void loadRecords() {
        DataInputStream input = null;

        try {
            // Opening without create fails when no store exists; the catch below then leaves
            // flags2 as it was.
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG2_SMS", false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                input = new DataInputStream(bytes);

                // A record shorter than 32 bytes stops at the first missing int, leaving earlier
                // entries already replaced.
                for (int i = 0; i < 8; ++i) {
                    flags2[i] = input.readInt();
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
            logError("\u65e0\u77ed\u4fe1\u5b58\u6863");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e2) {
                    logError("\u65e0\u77ed\u4fe1\u5b58\u6863");
                }
            }

        }

    }

    public static void onMenuAction(boolean purchased, int itemId) {
        if (!purchased) {
            switch (itemId) {
                case 1:
                    paused2 = false;
                    eventValues[3] = eventValues[2];
                    break;
                case 2:
                case 4:
                default:
                    break;
                case 3:
                    battleScreen.forceEndBattle();
            }
        } else {
            switch (itemId) {
                case 1:
                    flags2[1] = 1;
                    break;
                case 2:
                    addMoney(5000, false);
                    break;
                case 3:
                    upgradeLevel(0, 3);
                    levelUpUnits(3);
                    battleScreen.resetPets();
                    battleScreen.resetAndContinue();
                    flags2[1] = 1;
                    break;
                case 4:
                    // Cases 4 and 5 pay out once only; the flag set here is saved below so the
                    // grant is not repeated after a restart.
                    if (flags2[4] == 0) {
                        addMoney(1000, false);
                        flags2[4] = 1;
                    }
                    break;
                case 5:
                    if (flags2[5] == 0) {
                        addConsumable(8, false, 10);
                        flags2[5] = 1;
                    }
                    break;
                case 6:
                    battleScreen.castDefaultSkill();
                    addMoney(500, false);
                    break;
                case 7:
                    addConsumable(8, false, 20);
                    addMoney(500, false);
                    break;
                case 8:
                    addConsumable(30, false, 10);
                    addMoney(500, false);
            }

            // Every purchase is saved right away, so the flags2 changes from the switch above
            // persist.
            saveRecords();
            if (purchased) {
                showInfo("\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002");
            }

            handleServerCode(itemId);
        }

        // Key state is cleared on both the purchased and the cancelled path.
        clearKeyState();
    }
}
