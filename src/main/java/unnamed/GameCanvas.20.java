package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas that keeps the shared sprite, animation, image, sound and key state in static fields.
 */
public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {
    public static Font font;
    public static final int charWidth;
    public boolean primaryFlag;
    public boolean secondaryFlag;
    public static boolean globalFlag;
    public static int globalValue;
    public static GameObject mainSprite;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static int auxValue;
    public static GameObject auxSprite;
    public int valueA;
    public int valueB;
    public int valueC;
    public int valueD;
    public static boolean hidden;
    public static int firstMovable;
    public static Image[] animationImages;
    public static AnimFrame[] animations;
    public static int animationCount;
    public static int[] animationFlags;
    public static final Object[] imageCache;
    public static GameObject[] sprites;
    public static GameObject[] visibleSprites;
    public static int visibleCount;
    public static int spriteCount;
    public static int spritePoolSize;
    public static int freeIndex;
    public static int pendingSpawns;
    public static byte[] indexTable;
    public static int indexCount;
    public static Player[] players;
    public static boolean autoBattle;
    public static int currentTrack;
    public static int currentLoops;
    public static long lastSoundTime;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysDoubleTapped;
    public static int lastPressedKeys;
    public static int framesSincePress;
    public static int rawKeyState;
    public static int[] keyCounters;

    public static AnimFrame[] loadAnimations(short[] ids) {
        DataInputStream stream = null;
        int last = ids.length - 1;
        // sort the requested ids ascending
        for (int i = 0; i < ids.length - 1; i++) {
            for (int j = 0; j < last - i; j++) {
                if (ids[j] > ids[j + 1]) {
                    short temp = ids[j];
                    ids[j] = ids[j + 1];
                    ids[j + 1] = temp;
                }
            }
        }
        // number of entries to skip before each requested id
        int[] gaps = new int[ids.length];
        // Gaps count the entries to skip from the current stream position: sorted ids 2, 3, 5 give
        // gaps 2, 0, 1. A repeated id gives -1 and is not loaded again.
        gaps[0] = ids[0];
        for (int i = 0; i < gaps.length - 1; i++) {
            gaps[i + 1] = ids[i + 1] - ids[i] - 1;
        }
        try {
            stream = openResource(ImagePaths.imagePaths[71]);
            animationCount = stream.readShort();
            if (animations == null) {
                animations = new AnimFrame[animationCount];
                animationFlags = new int[animationCount];
            }
            indexCount = animationCount;
            indexTable = new byte[indexCount * 6];
            stream.readFully(indexTable, 0, indexCount * 6);
            for (int i = 0; i < gaps.length; i++) {
                if (gaps[i] == 0) {
                    if (animations[ids[i]] == null) {
                        // entry length
                        stream.readUnsignedShort();
                        AnimFrame frame = new AnimFrame();
                        frame.load(stream);
                        animations[ids[i]] = frame;
                        animationFlags[ids[i]] = frame.attributes;
                    } else {
                        stream.skip(stream.readUnsignedShort());
                    }
                } else if (gaps[i] > 0) {
                    for (int j = 0; j < gaps[i]; j++) {
                        stream.skip(stream.readUnsignedShort());
                    }
                    // entry length
                    stream.readUnsignedShort();
                    AnimFrame frame = new AnimFrame();
                    frame.load(stream);
                    animations[ids[i]] = frame;
                    animationFlags[ids[i]] = frame.attributes;
                }
            }
        } catch (Exception e) {
            logError(new StringBuffer().append(e.toString()).append("anim").toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    // The index table is needed only while the stream is open and is dropped to
                    // free memory.
                    indexTable = null;
                    System.gc();
                } catch (IOException ignored) {}
            }
        }
        return animations;
    }

    public static void loadAnimationImages(int animId, boolean fromPack) {
        if (animationImages == null) {
            animationImages = new Image[SpriteNames.spriteNames.length];
        }
        AnimFrame frame = animations[animId];
        // Animations with flag bit 1 set have no images to load, and their sprites keep their
        // frames.
        if ((frame.attributes & 1) == 0) {
            for (int i = 0; i < frame.imageIds.length; i++) {
                int imageId = frame.imageIds[i];
                if (animationImages[imageId] == null) {
                    if (fromPack) {
                        DataInputStream stream = null;
                        try {
                            stream = openResourceEntry("/ai.bin", imageId);
                            // Each pack entry holds an unsigned 16-bit byte count followed by the
                            // encoded image.
                            int length = stream.readUnsignedShort();
                            byte[] data = new byte[length];
                            stream.read(data);
                            animationImages[imageId] = Image.createImage(data, 0, length);
                        } catch (Exception ignored) {} finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                    indexTable = null;
                                    System.gc();
                                } catch (IOException ignored) {}
                            }
                        }
                    } else {
                        try {
                            animationImages[imageId] = loadImage(replaceAll(
                                    new StringBuffer().append("/").append(SpriteNames.spriteNames[imageId]).toString(),
                                    ".png", ".dat"));
                        } catch (Exception e) {
                            logError("   error animation image");
                        }
                    }
                }
            }
            // Sprites already created for this animation get new frames arrays that point at the
            // shared images. An image that failed to load stays null in them.
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].renderer != null && sprites[i].type == animId) {
                    sprites[i].frames = new Image[frame.imageIds.length];
                    for (int j = 0; j < frame.imageIds.length; j++) {
                        sprites[i].frames[j] = animationImages[frame.imageIds[j]];
                    }
                }
            }
            for (int i = 0; i < visibleCount; i++) {
                if (visibleSprites[i] != null && visibleSprites[i].renderer != null
                        && visibleSprites[i].type == animId) {
                    visibleSprites[i].frames = new Image[frame.imageIds.length];
                    for (int j = 0; j < frame.imageIds.length; j++) {
                        visibleSprites[i].frames[j] = animationImages[frame.imageIds[j]];
                    }
                }
            }
        }
    }

    public static String replaceAll(String text, String target, String replacement) {
        ItemList parts = split(text, target);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.size; i++) {
            buffer.append(parts.get(i));
            if (i != parts.size - 1) {
                buffer.append(replacement);
            }
        }
        return buffer.toString();
    }

    private static ItemList split(String text, String separator) {
        ItemList parts = new ItemList();
        String rest = text;
        while (rest.indexOf(separator) != -1) {
            // "a.png" split at ".png" gives "a" and an empty last part, so replaceAll returns
            // "a.dat". Text without the target comes back unchanged.
            String part = rest.substring(0, rest.indexOf(separator));
            rest = rest.substring(rest.indexOf(separator) + separator.length());
            parts.add(part);
        }
        parts.add(rest);
        return parts;
    }

    public static Image loadImage(String path) {
        byte[] data = null;
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Each resource starts with a 4-byte big-endian length, and the image bytes that
            // follow lack the shared header.
            int length = stream.readInt();
            // stored data lacks the common header, which is prepended here
            data = new byte[length + PaletteConstants.pngSignature.length];
            for (int i = 0; i < PaletteConstants.pngSignature.length; i++) {
                data[i] = PaletteConstants.pngSignature[i];
            }
            for (int i = 0; i < length; i++) {
                data[i + PaletteConstants.pngSignature.length] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            logError(new StringBuffer().append(e.toString()).append("\u56fe\u7247\u52a0\u8f7d\u9519\u8bef").append(path)
                    .toString());
        }
        return Image.createImage(data, 0, data.length);
    }

    public static void releaseAnimation(int animId) {
        if (animations == null) {
            return;
        }
        AnimFrame frame = animations[animId];
        // Clearing these images affects every animation that shares the same image ids. Sprites of
        // this animation are flagged 16 and lose their frames.
        for (int i = 0; i < frame.imageIds.length; i++) {
            int imageId = frame.imageIds[i];
            animationImages[imageId] = null;
            for (int j = 0; j < spriteCount; j++) {
                if (sprites[j].type == animId) {
                    sprites[j].setFlag(16, true);
                    sprites[j].frames = null;
                }
            }
        }
        System.gc();
    }

    public static Image getCachedImage(int index) {
        // A failed load leaves the entry null, so this returns null and tries again on the next
        // call.
        if (imageCache[index] == null) {
            try {
                imageCache[index] = loadImage(replaceAll(ImagePaths.imagePaths[index], ".png", ".dat"));
            } catch (Exception e) {
                logError(new StringBuffer().append("!!! ").append(ImagePaths.imagePaths[index]).toString());
            }
        }
        return (Image) imageCache[index];
    }

    private static void releaseImage(Image image) {
        if (image != null) {
            for (int i = 0; i < imageCache.length; i++) {
                // Only the first cache slot holding this image is cleared.
                if (image.equals(imageCache[i])) {
                    imageCache[i] = null;
                    return;
                }
            }
        }
    }

    public static void clearCachedImage(int index) {
        imageCache[index] = null;
    }

    private static void resetSpritePool() {
        visibleCount = 0;
        spriteCount = 0;
        for (int i = 0; i < spritePoolSize; i++) {
            sprites[i].reset2();
            sprites[i].frames = null;
            sprites[i].index = -1;
        }
    }

    private static void initSprites() {
        visibleCount = 0;
        spriteCount = 0;
        sprites = new GameObject[spritePoolSize];
        visibleSprites = new GameObject[spritePoolSize];
        for (int i = 0; i < spritePoolSize; i++) {
            sprites[i] = new GameObject();
            sprites[i].index = -1;
        }
        freeIndex = spritePoolSize;
        pendingSpawns = 0;
    }

    public static GameObject createSprite(int animId, int param, boolean fromPool) {
        getAnim(animId);
        loadAnimationImages(animId, false);
        GameObject sprite;
        if (fromPool) {
            // pooled sprites are taken from the top of the pool downwards
            freeIndex--;
            sprite = sprites[freeIndex].spawn(freeIndex, animId, param);
            sprites[freeIndex].checkItemPickup();
            pendingSpawns++;
        } else {
            sprite = new GameObject();
            sprite.spawn(freeIndex, animId, param);
        }
        return sprite;
    }

    private static void swapSprites(GameObject[] sprites, int first, int second) {
        GameObject temp = sprites[second];
        sprites[second] = sprites[first];
        sprites[first] = temp;
    }

    public static GameObject findSprite(int id) {
        for (int i = 0; i < sprites.length; i++) {
            if (id == sprites[i].typeId) {
                return sprites[i];
            }
        }
        return null;
    }

    private static void removeSprite(int index) {
        // Sprites below fixedSpriteCount keep their position and slot and are only reset and
        // flagged. Others are bubbled to the end of the active range by swapping, and each
        // following sprite's slot is decremented so slots stay equal to indices.
        if (index < firstMovable) {
            int slot = index;
            sprites[index].reset2();
            sprites[index].index = slot;
            sprites[index].setFlag(28, true);
        } else {
            // move the removed sprite past the end of the active range
            for (int i = index; i < spriteCount && index < spriteCount; i++) {
                if (sprites[i].index > -1) {
                    sprites[i + 1].index--;
                    sprites[i].index = -1;
                    sprites[i].reset2();
                    GameObject next = sprites[i + 1];
                    sprites[i + 1] = sprites[i];
                    sprites[i] = next;
                }
            }
            spriteCount--;
        }
        rebuildVisibleSprites();
    }

    private static void addVisibleSprite(int index) {
        GameObject sprite = sprites[index];
        // A sprite is drawn only if it holds a slot, lacks flag 80, and its animation is loaded
        // with flag bit 1 clear.
        if (sprite.index > -1 && !sprite.hasFlag(80) && sprite.renderer != null
                && (sprite.renderer.attributes & 1) == 0) {
            visibleSprites[visibleCount] = sprite;
            visibleCount++;
        }
    }

    public static void rebuildVisibleSprites() {
        visibleCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            addVisibleSprite(i);
        }
    }

    private static void logError(String message) {
        System.out.println(message);
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    private static DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    private static DataInputStream openResourceEntry(String path, int index) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        // The file starts with an unsigned 16-bit entry count, followed by the 6-byte index
        // entries and then the entry data. indexTable and indexCount stay set for entrySize and
        // for sizing the players array.
        indexCount = stream.readUnsignedShort();
        indexTable = new byte[indexCount * 6];
        stream.readFully(indexTable, 0, indexCount * 6);
        int offset;
        // each 6-byte index entry holds a 4-byte end offset and a 2-byte redirect index (-1 for none)
        short redirect = (short) readBigEndian(indexTable, index * 6 + 4, 2);
        if (redirect == -1) {
            // An entry starts at the end offset of the nearest earlier entry whose end is not -1,
            // counted from just after the index table. With end offsets 10, 25 and -1 for entries
            // 0 to 2, entry 3 starts at byte 25.
            offset = index > 0 ? readBigEndian(indexTable, (index - 1) * 6, 4) : 0;
            int previous = index - 1;
            while (offset == -1) {
                offset = readBigEndian(indexTable, previous * 6, 4);
                previous--;
            }
        } else {
            // A redirected entry reads the bytes of the entry it points to, found by the same walk
            // back from that entry.
            offset = redirect > 0 ? readBigEndian(indexTable, (redirect - 1) * 6, 4) : 0;
            int previous = redirect - 1;
            while (offset == -1) {
                offset = readBigEndian(indexTable, previous * 6, 4);
                previous--;
            }
        }
        stream.skip(offset);
        return stream;
    }

    private static int entrySize(int index) {
        int start = 0;
        if (index > 0) {
            start = readBigEndian(indexTable, (index - 1) * 6, 4);
        }
        // Uses only the previous entry's end, with no walk past -1 ends or redirects. It reads
        // indexTable, so it must run after openEntry and before indexTable is cleared.
        return readBigEndian(indexTable, index * 6, 4) - start;
    }

    public static final int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // With length 4, the bytes FF FF FF FF give -1, the marker for an entry without its
            // own end. With length 2 the result is unsigned, and callers cast it to short.
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    public static short readShort2(byte[] data, int offset) {
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
        System.arraycopy(source, offset, target, 0, target.length);
        return target;
    }

    private static void loadPlayer(int index) {
        if (players[index] == null) {
            DataInputStream stream = null;
            try {
                stream = openResourceEntry(ImagePaths.imagePaths[70], index);
                // entrySize depends on the index table that openEntry just loaded. The finally
                // block clears that table, so the size has to be taken here.
                byte[] data = new byte[entrySize(index)];
                stream.readFully(data);
                InputStream midiStream = new ByteArrayInputStream(data);
                players[index] = Manager.createPlayer(midiStream, "audio/midi");
                players[index].realize();
                midiStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        indexTable = null;
                        System.gc();
                    } catch (IOException ignored) {}
                }
            }
            // Set even when loading failed, so the next playSound still keeps the 100 ms spacing.
            lastSoundTime = System.currentTimeMillis();
        }
    }

    private static void playMusic(int sound, int loopCount) {
        if (sound < 0) {
            return;
        }
        currentLoops = loopCount;
        currentTrack = sound;
        if (autoBattle && !hidden) {
            if (players == null) {
                try {
                    // Opening entry 0 reads only the header, which gives indexCount and so the
                    // number of players.
                    DataInputStream stream = openResourceEntry(ImagePaths.imagePaths[70], 0);
                    stream.close();
                    players = new Player[indexCount];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            loadPlayer(sound);
            if (players[sound] == null || players[sound].getState() == Player.STARTED) {
                // currentSound was set to sound just above. So this stops the requested player
                // itself when it is already playing, before start() is called on it again.
                stopCurrentMusic();
            }
            try {
                // Sound operations less than 100 ms apart are separated by a fixed 100 ms pause.
                if (System.currentTimeMillis() - lastSoundTime < 100L) {
                    Thread.sleep(100L);
                }
                currentLoops = loopCount;
                currentTrack = sound;
                players[sound].setLoopCount(loopCount);
                players[sound].start();
            } catch (Exception e) {
                logError("pSd");
            }
        }
    }

    private static void stopSound(int index, boolean close) {
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
                if (close) {
                    players[index].close();
                    players[index] = null;
                    // Closing drops the player so it is loaded again on the next play, and clears
                    // the current sound.
                    currentTrack = -1;
                    currentLoops = -1;
                    System.gc();
                }
                lastSoundTime = System.currentTimeMillis();
            } catch (Exception e) {
                logError("sSd");
            }
        }
    }

    private static void stopCurrentMusic() {
        stopSound(currentTrack, false);
    }

    private static void stopAllMusic() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            stopSound(i, true);
        }
    }

    public static void clearKeyState() {
        // Keys pressed in the current update are reported as released, so code reacting to
        // releases sees them end. keyCounters must have at least 32 entries.
        keysReleased |= keysPressed;
        lastPressedKeys = 0;
        keysDoubleTapped = 0;
        keysPressed = 0;
        keysHeld = 0;
        framesSincePress = 0;
        rawKeyState = 0;
        for (int i = 0; i < 32; i++) {
            keyCounters[i] = 0;
        }
    }

    private static int readKeyState() {
        return rawKeyState;
    }

    private static void updateKeys() {
        int state = readKeyState();
        // Pressed and released hold only the edges since the previous update. A key pressed and
        // released between two updates never shows up.
        keysPressed = ~keysHeld & state;
        keysReleased = keysHeld & ~state;
        keysHeld = state;
        framesSincePress++;
        if (keysPressed != 0) {
            // the same keys pressed again within 4 frames count as a double tap
            if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == keysPressed) {
                keysDoubleTapped = keysPressed;
                lastPressedKeys = 0;
                return;
            }
            framesSincePress = 0;
            keysDoubleTapped = 0;
            lastPressedKeys = keysPressed;
            return;
        }
        // A double tap is reported for one update only; the next update without a new press clears
        // it.
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    public static boolean isKeyDown(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public final void keyPressed(int keyCode) {
        pressKey(mapKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releaseKey(mapKey(keyCode));
    }

    private static void pressKey(int mask) {
        // Key events change only rawKeyState; the per-frame masks change only when updateKeys
        // runs.
        rawKeyState |= mask;
    }

    private static void releaseKey(int mask) {
        rawKeyState &= ~mask;
    }

    /**
     * Returns a single key bit, or 0 for keys it does not know. Digit keys and their letter keys
     * share bits with the directions: '2' and 't' both give 4, as does UP.
     */
    private int mapKey(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 5:
            case 20:
                return 16;
            case 6:
            case 22:
                return 32;
            case 7:
            case 21:
                return 64;
            default:
                switch (keyCode) {
                    case 35:
                        return 1048576;
                    case 42:
                        return 524288;
                    case 48:
                    case 109:
                        return 65536;
                    case 49:
                    case 114:
                        return 4096;
                    case 50:
                    case 116:
                        return 4;
                    case 51:
                    case 121:
                        return 8192;
                    case 52:
                    case 102:
                        return 1;
                    case 53:
                    case 103:
                        return 16;
                    case 54:
                    case 104:
                        return 2;
                    case 55:
                    case 118:
                        return 16384;
                    case 56:
                    case 98:
                        return 8;
                    case 57:
                    case 110:
                        return 32768;
                    default:
                        try {
                            // Canvas game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. If
                            // getGameAction throws for a code the device does not know, the method
                            // ends with 0.
                            switch (getGameAction(keyCode)) {
                                case 1:
                                case 50:
                                    return 4;
                                case 2:
                                case 52:
                                    return 1;
                                case 5:
                                case 54:
                                    return 2;
                                case 6:
                                case 56:
                                    return 8;
                                case 8:
                                case 53:
                                    return 16;
                                default:
                                    break;
                            }
                        } catch (Exception ignored) {}
                        switch (Math.abs(keyCode)) {
                            case 5:
                            case 20:
                                return 16;
                            case 6:
                            case 22:
                                return 32;
                            case 7:
                            case 21:
                                return 64;
                            default:
                                return 0;
                        }
                }
        }
    }

    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor, boolean toBuffer, int offsetX, int offsetY) {
        int offset = anchorOffset(anchor, transform, width, height);
        int left = x - ((short) (offset >> 16) & 0xffff);
        int top = y - (short) (offset & 0xffff);
        if (toBuffer) {
            // In buffer mode, the point (offsetX, offsetY) maps to the middle of the buffer's
            // bottom edge.
            bufferGraphics.drawRegion(image, srcX, srcY, width, height, transform,
                    left - offsetX + backBuffer.getWidth() / 2, top - offsetY + backBuffer.getHeight(), 20);
            return;
        }
        // The anchor is already applied to left and top, so drawing always uses TOP|LEFT (20).
        graphics.drawRegion(image, srcX, srcY, width, height, transform, left, top, 20);
    }

    public static void drawFrame(Graphics graphics, int tile, Image image, int x, int y, int transform, int anchor,
            int tileWidth, int tileHeight) {
        if (tile == -1) {
            return;
        }
        // Tiles are numbered row by row. A 64-pixel-wide image with 16-pixel tiles has 4 columns,
        // so tile 6 comes from column 2, row 1. A tile of -1 draws nothing.
        int columns = image.getWidth() / tileWidth;
        drawRegion(graphics, image, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight,
                transform, x, y, anchor, false, x, y);
    }

    public static void drawDigits(Graphics graphics, Image image, String text, String digits, int x, int y,
            int digitWidth, int digitHeight, int anchor, int spacing, int minLength) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(text);
        // pad with leading zeros up to the minimum length
        for (int padLength = buffer.length(); padLength < minLength; padLength++) {
            buffer.insert(0, "0");
        }
        String padded = buffer.toString();
        int length = padded.length();
        // The width for the anchor counts spacing only once, not once per digit.
        int offset = anchorOffset(anchor, 0, length * digitWidth + spacing, digitHeight);
        int drawX = x - ((offset & ~0xffff) >> 16);
        int drawY = y - (offset & 0xffff);
        int i = 0;
        while (i < length) {
            int digitIndex = digits.indexOf(padded.charAt(i));
            // Characters missing from digits draw nothing but still take up a cell.
            if (digitIndex != -1) {
                drawRegion(graphics, image, digitIndex * digitWidth, 0, digitWidth, digitHeight, 0, drawX, drawY, 0,
                        false, 0, 0);
            }
            i++;
            drawX += digitWidth + spacing;
        }
    }

    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        // Fills a fixed 320 by 240 area whatever the canvas size.
        graphics.fillRect(0, 0, 320, 240);
    }

    // returns the anchor's x offset in the high 16 bits and its y offset in the low 16 bits
    private static int anchorOffset(int anchor, int transform, int width, int height) {
        int dx = 0;
        int dy = 0;
        // Transforms with bit 4 set, the 90 and 270 degree rotations, swap the drawn width and
        // height.
        if ((transform & 4) != 0) {
            int temp = width;
            width = height;
            height = temp;
        }
        // BASELINE has no meaning for an image region and is rejected.
        if ((anchor & 0x40) != 0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 1) != 0) {
            dx = width >> 1;
        } else if ((anchor & 8) != 0) {
            dx = width;
        }
        if ((anchor & 2) != 0) {
            dy = height >> 1;
        } else if ((anchor & 0x20) != 0) {
            dy = height;
        }
        // Example: HCENTER|BOTTOM with width 20 and height 10 gives dx 10 and dy 10, packed as
        // 0x000A000A.
        return dx << 16 | dy;
    }
}
