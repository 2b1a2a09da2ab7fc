package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map, scene, string and animation state lives in static fields, so every canvas instance shares
 * one copy, and the release methods below reset it for the whole program.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {

  public static final int lineHeight;

  public static GameObject player;

  public static byte currentScreen;

  public static Main midlet;

  public boolean paused;

  public static int uiOffsetX;

  public static int cameraMode;

  public static GameObject dialogPanel;

  public static boolean animating;

  public static Sprite animSprite;

  public static boolean animating2;

  public static int animLimit;
  public static int animTick;

  public static int cursorX;

  public static byte nextState;

  public static int cameraX2;

  public static int cameraY2;
  public static int tileShiftX;
  public static int tileShiftY;

  public static boolean useOffscreen;

  // Packed tiles per layer: low 12 bits are the tile index plus one, high 4 bits the transform.
  public static short[][][] tileLayers;

  public static Image[] tileImages;
  public static byte[] levelData;

  public static boolean actionDone;
  public static boolean sortByDepth;

  public static int layerCount;

  public static short[] layerWidths;

  public static short[] colCounts;

  public static byte[] layerScrollX;

  public static byte[] layerScrollY;

  public static byte[] layerFlags;

  public static Image offscreenImage;

  public static Graphics offscreenGraphics;
  public static int offscreenW;
  public static int offscreenH;
  public static int mapHeight;
  public static int mapWidth;
  public static int tileW;
  public static int tileH;
  public static int mapWidth2;
  public static int mapHeight2;
  public static int offRows;
  public static int offCols;
  public static int clipX0;
  public static int clipX1;
  public static int clipY0;
  public static int clipY1;
  public static int isoRows;
  public static int isoCols;
  public static int isoTileW;
  public static int isoTileH;
  public static Random rng;
  public static String[] strings;
  public static byte[] sceneData;
  public static int paletteCount;

  public static byte[] palette;

  public static int firstMovable;

  public static int frameCount2;
  public static short[] frameOffsets;
  public static int[] spriteOffsets;
  public static short[] spriteBoxA;
  public static short[] spriteBoxB;
  public static int animCount;

  public static short[] animIds;
  public static short[] animSteps;
  public static short[][] animFrames2;

  public static byte[][][] animData;

  public static Image[] animationImages;

  public static AnimFrame[] animations;

  public static int animationCount;

  public static int[] animationFlags;

  public static int spriteCount;
  public static byte[] indexTable;

  private static void loadTileImages(boolean fromArchive) {
    // Images load only once, until releaseTiles nulls them. layerScrollX must already be filled.
    if (tileImages == null) {
      tileImages = new Image[SpriteNames.mapSizes[cameraMode].length];

      levelData = new byte[tileImages.length];
      for (int i = 0; i < tileImages.length; i++) {
        try {
          int assetIndex = SpriteNames.mapSizes[cameraMode][i];
          // Only consecutive layers with the same asset share one image.
          if (i > 0 && SpriteNames.mapSizes[cameraMode][i - 1] == assetIndex) {
            // Same asset as the previous layer: share the image.
            tileImages[i] = tileImages[i - 1];
          } else if (fromArchive) {
            DataInputStream is = null;
            try {
              is = openResourceEntry(ImagePaths.imagePaths[72], assetIndex);
              // An archive entry is an unsigned short byte count followed by the encoded image.
              byte[] buf = new byte[is.readUnsignedShort()];
              is.readFully(buf);
              tileImages[i] = Image.createImage(buf, 0, buf.length);
            } catch (Exception e) {
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException e) {
                }
              }
            }
          } else if (cameraMode >= 43 && cameraMode <= 47
              || cameraMode == 50
              || cameraMode == 51
              || cameraMode == 53
              || cameraMode == 59
              || cameraMode == 62
              || cameraMode == 68) {
            tileImages[i] =
                invertImage(
                    Image.createImage(
                        new StringBuffer()
                            .append("/")
                            .append(SpriteNames.mapNames[assetIndex])
                            .toString()));
          } else {
            tileImages[i] =
                Image.createImage(
                    new StringBuffer()
                        .append("/")
                        .append(SpriteNames.mapNames[assetIndex])
                        .toString());
          }
        } catch (IOException e) {
          logError(
              new StringBuffer()
                  .append("!!! /")
                  .append(SpriteNames.mapNames[SpriteNames.mapSizes[cameraMode][i]])
                  .toString());
        }
        // Number of tiles per row in this layer's image. For example, a 256 px image with 16 px
        // tiles gives 16. The byte cast caps this at 127.
        levelData[i] = (byte) (tileImages[i].getWidth() / layerScrollX[i]);
      }
    }
  }

  private static void setupViewport() {
    // The last layer's flag selects depth sorting and the 8-pixel row shift.
    sortByDepth = layerFlags[layerCount - 1] == 1;
    // layerWidths holds row counts and colCounts column counts per layer. Index 2 is the diamond
    // grid.
    mapHeight = layerWidths[0];
    mapWidth = colCounts[0];
    tileW = layerScrollX[0];
    tileH = layerScrollY[0];
    mapWidth2 = mapWidth * tileW;
    mapHeight2 = mapHeight * tileH;
    isoRows = layerWidths[2];
    isoCols = colCounts[2];
    isoTileW = layerScrollX[2];
    isoTileH = layerScrollY[2];
    // Buffer size is a whole number of tiles and larger than the screen. For tileW 16, 320 stays
    // 320 and then becomes 336 (21 columns). For tileH 8, 240 becomes 248 (31 rows).
    offscreenW = 320 + 320 % tileW;
    offscreenW = offscreenW / tileW * tileW + tileW;
    offscreenH = 240 + 240 % tileH;
    offscreenH = offscreenH / tileH * tileH + tileH;
    offRows = offscreenH / tileH;
    offCols = offscreenW / tileW;
    if (useOffscreen) {
      offscreenImage = Image.createImage(offscreenW, offscreenH);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    loadTileImages(true);
    // drawMap and drawTileRange use these shifts in place of tileW and tileH. Tiles only land
    // correctly when tileW is 16 and tileH is 8 (depth-sorted) or 16.
    if (sortByDepth) {
      tileShiftX = 4;
      tileShiftY = 3;
    } else {
      tileShiftX = 4;
      tileShiftY = 4;
    }

    // Makes the next drawMap repaint the whole offscreen buffer.
    actionDone = true;
  }

  private static void releaseTiles() {
    tileLayers = null;
    tileImages = null;
    layerWidths = null;
    colCounts = null;
    layerScrollX = null;
    layerScrollY = null;
    offscreenImage = null;
    offscreenGraphics = null;
    System.gc();
  }

  // Draws the two tile layers, through the wrapping offscreen buffer when it is enabled.
  static void drawMap(Graphics g) {
    if (tileImages == null) {
      return;
    }
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int camX = cameraX2;
    int camY;
    // A camera coordinate of -1 is drawn as 0.
    if ((camY = cameraY2) == -1) {
      camY = 0;
    }
    if (camX == -1) {
      camX = 0;
    }

    int col0 = camX >> tileShiftX;
    int col1 = (camX + 320) >> tileShiftX;
    int row0 = camY / tileH;
    int row1 = (camY + 240) >> tileShiftY;
    if (row0 < 0) {
      row0 = 0;
    }
    if (row1 >= mapHeight) {
      row1 = mapHeight - 1;
    }
    if (col0 < 0) {
      col0 = 0;
    }
    if (col1 >= mapWidth) {
      col1 = mapWidth - 1;
    }
    if (useOffscreen) {
      // Set by setupViewport, this forces one full redraw of the visible range into the buffer.
      if (actionDone) {
        clipX0 = col0;
        clipX1 = col1;
        clipY0 = row0;
        clipY1 = row1;
        drawTileRange(offscreenGraphics, clipX0, clipY0, clipX1, clipY1, true, 0, 0);
        actionDone = false;
      } else {
        // Only the newly exposed columns and rows are redrawn into the buffer.
        if (col0 != clipX0 || col1 != clipX1) {
          if (col1 > clipX1) {
            drawTileRange(offscreenGraphics, clipX1 + 1, row0, col1, row1, true, 0, 0);
          } else {
            drawTileRange(offscreenGraphics, col0, row0, clipX0 - 1, row1, true, 0, 0);
          }
          clipX0 = col0;
          clipX1 = col1;
        }
        if (row0 != clipY0 || row1 != clipY1) {
          if (row1 > clipY1) {
            drawTileRange(offscreenGraphics, col0, clipY1 + 1, col1, row1, true, 0, 0);
          } else {
            drawTileRange(offscreenGraphics, col0, row0, col1, clipY0 - 1, true, 0, 0);
          }
          clipY0 = row0;
          clipY1 = row1;
        }
      }
      // The buffer wraps, and the 320x240 window may cross its right or bottom edge. When srcX2 <=
      // srcX the window is split in two columns. For example, with offscreenW 336 and camX 100,
      // srcX is 100 and srcX2 is 84. Source x 100..335 (236 px, which is 320 - 84) goes to x 0,
      // and source x 0..83 goes to x 236.
      int srcX = camX % offscreenW;
      int srcY = camY % offscreenH;
      int srcX2 = (camX + 320) % offscreenW;
      int srcY2 = (camY + 240) % offscreenH;
      if (srcX2 > srcX) {
        if (srcY2 > srcY) {
          g.drawRegion(
              offscreenImage, srcX, srcY, 320, 240, 0, 0, 0, 0);
        } else {
          g.drawRegion(
              offscreenImage,
              srcX,
              srcY,
              320,
              240 - srcY2,
              0,
              0,
              0,
              0);
          g.drawRegion(
              offscreenImage,
              srcX,
              0,
              320,
              srcY2,
              0,
              0,
              240 - srcY2,
              0);
        }
      } else if (srcY2 > srcY) {
        g.drawRegion(
            offscreenImage,
            srcX,
            srcY,
            320 - srcX2,
            240,
            0,
            0,
            0,
            0);
        g.drawRegion(
            offscreenImage,
            0,
            srcY,
            srcX2,
            240,
            0,
            320 - srcX2,
            0,
            0);
      } else {
        g.drawRegion(
            offscreenImage,
            srcX,
            srcY,
            320 - srcX2,
            240 - srcY2,
            0,
            0,
            0,
            0);
        g.drawRegion(
            offscreenImage,
            srcX,
            0,
            320 - srcX2,
            srcY2,
            0,
            0,
            240 - srcY2,
            0);
        g.drawRegion(
            offscreenImage,
            0,
            srcY,
            srcX2,
            240 - srcY2,
            0,
            320 - srcX2,
            0,
            0);
        g.drawRegion(
            offscreenImage, 0, 0, srcX2, srcY2, 0, 320 - srcX2, 240 - srcY2, 0);
      }
    } else {
      drawTileRange(g, col0, row0, col1, row1, false, camX, camY);
    }
    // Restores the clip size read on entry, anchored at the origin.
    g.setClip(0, 0, clipWidth, clipHeight);
  }

  private static void drawTileRange(
      Graphics g, int col0, int row0, int col1, int row1, boolean wrap, int offX, int offY) {
    int r;
    int c;
    if (wrap) {
      for (r = row0; r <= row1; r++) {
        for (c = col0; c <= col1; c++) {
          int v;
          // Zero means an empty cell, so idx0 is -1 and nothing is drawn. The high 4 bits pass
          // straight through as the drawRegion transform.
          int idx0 = ((v = tileLayers[0][r][c]) & 0xfff) - 1;
          int flip0 = (v & 0xf000) >> 12;
          // In wrap mode a cell lands at its position modulo the buffer. For example, column 25
          // with offCols 21 is drawn at x 64.
          int dx0 = c % offCols << tileShiftX;
          int dy0 = r % offRows << tileShiftY;
          // Source tile position in the image, using tiles per row from levelData.
          int sx0 = (idx0 % levelData[0]) << tileShiftX;
          int sy0 = (idx0 / levelData[0]) << tileShiftY;
          if (idx0 >= 0) {
            g.drawRegion(tileImages[0], sx0, sy0, tileW, tileH, flip0, dx0, dy0, 0);
          }
          int idx1 = ((v = tileLayers[1][r][c]) & 0xfff) - 1;
          int flip1 = (v & 0xf000) >> 12;
          int dx1 = c % offCols << tileShiftX;
          int dy1 = r % offRows << tileShiftY;
          int sx1 = (idx1 % levelData[1]) << tileShiftX;
          int sy1 = (idx1 / levelData[1]) << tileShiftY;
          if (idx1 >= 0) {
            g.drawRegion(tileImages[1], sx1, sy1, tileW, tileH, flip1, dx1, dy1, 0);
          }
        }
      }
    } else {
      for (r = row0; r <= row1; r++) {
        for (c = col0; c <= col1; c++) {
          int v;
          int idx0 = ((v = tileLayers[0][r][c]) & 0xfff) - 1;
          int flip0 = (v & 0xf000) >> 12;
          int dx0 = c * tileW - offX;
          int dy0 = r * tileH - offY;
          int sx0 = (idx0 % levelData[0]) << tileShiftX;
          int sy0 = (idx0 / levelData[0]) << tileShiftY;
          if (idx0 >= 0) {
            g.drawRegion(tileImages[0], sx0, sy0, tileW, tileH, flip0, dx0, dy0, 0);
          }
          int idx1 = ((v = tileLayers[1][r][c]) & 0xfff) - 1;
          int flip1 = (v & 0xf000) >> 12;
          int dx1 = (c << tileShiftX) - offX;
          int dy1 = (r << tileShiftY) - offY;
          int sx1 = (idx1 % levelData[1]) << tileShiftX;
          int sy1 = (idx1 / levelData[1]) << tileShiftY;
          if (idx1 >= 0) {
            g.drawRegion(tileImages[1], sx1, sy1, tileW, tileH, flip1, dx1, dy1, 0);
          }
        }
      }
    }
  }

  // Diamond cell under a point: column in the high 16 bits, row in the low 16 bits.
  private static int packTileCell(int x, int y) {
    int col = 0;
    int row = 0;
    // Centre of the rectangular cell holding the point.
    int cx = x / isoTileW * isoTileW + isoTileW / 2;
    int cy = y / isoTileH * isoTileH + isoTileH / 2;
    // Both offsets are scaled so that |dx|+|dy| <= W*H/4 is the test for the diamond inscribed in
    // that cell.
    int dx = ((x - cx) * isoTileH) / 2;
    int dy = ((y - cy) * isoTileW) / 2;
    // Inside the diamond gives an even row. Otherwise the point is in the half-tile-offset odd
    // row. For example, with W 32 and H 16, (32,16) gives 128+128 > 128, so it falls in column 0,
    // row 1.
    if (Math.abs(dx) + Math.abs(dy) <= isoTileW * isoTileH / 4) {
      col = x / isoTileW;
      row = y / isoTileH * 2;
    } else {
      int ax = x - isoTileW / 2;
      int ay = y - isoTileH / 2;
      col = ax / isoTileW;
      row = ay / isoTileH * 2 + 1;
    }
    // The row must fit in 16 bits. getTileAt reads the column as a signed high half and the row as
    // an unsigned low half.
    return col << 16 | row;
  }

  private static int packIsoCell(int x, int y) {
    int px = x + mapWidth2;
    int py = y + (mapHeight2 + (isoTileH >> 1));
    int half = isoTileW >> 1;
    int halfX = px >> 1;
    return ((py + halfX) / half << 16) + ((py - halfX) / half);
  }

  private static int packScreenCell(int x, int y) {
    return (x / tileW) << 16 | (y / tileH);
  }

  public static int getTileAt(int x, int y, int layer, boolean iso, boolean assetsMode) {
    if (assetsMode) {
      if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
        // Here x and y are cell indices. The stored value is returned minus one with the transform
        // bits still included. -1 means empty or outside the map.
        return tileLayers[layer][y][x] - 1;
      }
      return -1;
    }
    // Layer 2 is bounded by the diamond grid size. In iso mode the rectangular cell computed first
    // is replaced.
    if (layer == 2) {
      int packed = packScreenCell(x, y);
      if (iso) {
        packed = packTileCell(x, y);
      }
      int col = (packed & 0xffff0000) >> 16;
      int row = packed & 0xffff;
      if (col >= 0 && row >= 0 && col < isoCols && row < isoRows) {
        return tileLayers[layer][row][col] - 1;
      }
      return -1;
    }
    int packed;
    int col = ((packed = packScreenCell(x, y)) & 0xffff0000) >> 16;
    int row = packed & 0xffff;
    if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
      return tileLayers[layer][row][col] - 1;
    }
    return -1;
  }

  // Draws digits and a few symbols from a strip image of equally wide glyphs.
  public static void drawText(Graphics g, Image img, String text, int x, int y, int w, int gap) {
    for (int i = 0; i < text.length(); i++) {
      // A one-character string hashes to its character code, so c is the char value, for example
      // '7' gives 55.
      int c = text.substring(i, i + 1).hashCode();
      int x2 = i * (w + gap) + x;
      int y2 = y;

      // Glyph order in the strip is '0' to '9', then '/', '+', '-', '%'. After subtracting 48, '/'
      // maps to 10 and '%' to 13.
      if (c == 47) c = 58;
      else if (c == 43) c = 59;
      else if (c == 45) c = 60;
      else if (c == 37) c = 61;

      c -= 48;

      g.setClip(x2, y2, w, img.getHeight());
      // The clip exposes one glyph, and the strip is shifted left by c glyph widths. Anchor 20 is
      // TOP|LEFT.
      g.drawImage(img, x2 - c * w, y2, 20);
    }

    // The clip is reset to the full 320x240 screen, not to the clip the caller had.
    g.setClip(0, 0, 320, 240);
  }

  public static int randomInRange(int rand, int start, int range) {
    // Both values are always evaluated, and only returns 0 when both are <= 0. Otherwise range
    // must exceed start, since range equal to start divides by zero.
    if (start <= 0 & range <= 0) {
      return 0;
    }
    int num = 0;
    int max = range;
    int positive = rng.nextInt() >>> 1;

    switch (rand) {
      case 0:
        // Mode 0 gives [start, range). Mode 1 gives the mirror (-range, -start]. For example, with
        // start 2 and range 10, these are 2..9 and -9..-2. Modes 2 and 3 pick the side at random,
        // and other modes return 0.
        num = positive % (max - start) + start;
        break;

      case 1:
        num = -positive % (max - start) - start;
        break;

      case 2:
        if ((num = rng.nextInt()) < 0) num = num % (max - start) - start;
        else num = num % (max - start) + start;

        break;

      case 3:
        if (rng.nextInt() < 0) num = rng.nextInt() % (max - start) - start;
        else num = rng.nextInt() % (max - start) + start;

        break;
    }

    return num;
  }

  public static String getText(int id) {
    // Without the cache, each call scans the string file from the start, so cost grows with id. On
    // any failure, including an id past the end, the result is "".
    if (strings != null) return strings[id];

    String str = "";

    DataInputStream is =
        new DataInputStream("".getClass().getResourceAsStream(ImagePaths.imagePaths[67]));

    try {
      is.readUnsignedShort();

      for (int i = 0; i < id; i++) is.readUTF();

      str = is.readUTF();
    } catch (Exception e) {
      logError("s");
    } finally {
      try {
        is.close();

        indexTable = null;
        System.gc();
      } catch (IOException e) {
      }
    }

    return str;
  }

  private static void loadStrings() {
    DataInputStream is =
        new DataInputStream("".getClass().getResourceAsStream(ImagePaths.imagePaths[67]));

    try {
      // The file is an unsigned short count followed by that many UTF strings.
      strings = new String[is.readUnsignedShort()];

      for (int i = 0; i < strings.length; i++) strings[i] = is.readUTF();
    } catch (Exception e) {
      logError("s");
    } finally {
      try {
        is.close();

        indexTable = null;
        System.gc();
      } catch (IOException e) {
      }
    }
  }

  private static void loadScene(int sceneIndex) {
    DataInputStream is = null;

    try {
      is = openResourceEntry(ImagePaths.imagePaths[69], sceneIndex);

      sceneData = new byte[entrySize(sceneIndex)];

      is.readFully(sceneData, 0, sceneData.length);
    } catch (Exception e) {
      logError("scene");
    } finally {
      if (is != null) {
        try {
          is.close();

          indexTable = null;
          System.gc();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Layout: a 1-byte palette count and palette bytes, then a 2-byte frame count and 2-byte frame
   * offsets, then a 2-byte sprite count and sprite records. Returns the offset just after the last
   * record.
   */
  private static int readSceneTable() {
    int off = 0;

    paletteCount = readByte(sceneData, 0);
    off++;

    palette = new byte[paletteCount];
    for (int i = 0; i < paletteCount; i++) {
      palette[i] = readByte(sceneData, off);
      off++;
    }

    frameCount2 = readBigEndian(sceneData, off, 2);
    off += 2;

    frameOffsets = new short[frameCount2];
    for (int i = 0; i < frameCount2; i++) {
      frameOffsets[i] = (short) readBigEndian(sceneData, off, 2);
      off += 2;
    }

    firstMovable = readBigEndian(sceneData, off, 2);
    off += 2;

    spriteOffsets = new int[firstMovable];
    spriteBoxA = new short[firstMovable * 4];
    spriteBoxB = new short[firstMovable * 4];

    for (int i = 0; i < firstMovable; i++) {
      spriteOffsets[i] = off;

      // Box A is read from bytes 16..23 of each record and box B from bytes 24..31. Values above
      // 32767 turn negative in the short cast.
      spriteBoxA[i * 4] = (short) readBigEndian(sceneData, off + 12 + 3 + 1, 2);
      spriteBoxA[i * 4 + 1] = (short) readBigEndian(sceneData, off + 14 + 3 + 1, 2);
      spriteBoxA[i * 4 + 2] = (short) readBigEndian(sceneData, off + 16 + 3 + 1, 2);
      spriteBoxA[i * 4 + 3] = (short) readBigEndian(sceneData, off + 18 + 3 + 1, 2);

      spriteBoxB[i * 4] = (short) readBigEndian(sceneData, off + 20 + 3 + 1, 2);
      spriteBoxB[i * 4 + 1] = (short) readBigEndian(sceneData, off + 22 + 3 + 1, 2);
      spriteBoxB[i * 4 + 2] = (short) readBigEndian(sceneData, off + 24 + 3 + 1, 2);
      spriteBoxB[i * 4 + 3] = (short) readBigEndian(sceneData, off + 26 + 3 + 1, 2);

      // Each record starts with the length of its body after a 16-byte header.
      off += 16 + readBigEndian(sceneData, off, 2);
    }

    spriteCount = firstMovable;

    return off;
  }

  private static void clearScene() {
    // The player survives the scene change unless the next state is 10.
    if (nextState == 10) {
      player = null;
    }

    palette = null;
    paletteCount = 0;

    frameOffsets = null;
    frameCount2 = firstMovable = 0;

    spriteOffsets = null;
    spriteBoxA = null;
  }

  private static void clearSceneTables() {
    animCount = 0;

    animIds = null;
    animSteps = null;

    animData = null;
    animFrames2 = null;
  }

  private static int readLayers(int off) {

    // Counts are signed bytes, so values above 127 give negative array sizes. A zero count leaves
    // the tables from the previous scene in place until clearSceneTables runs.
    animCount = readByte(sceneData, off);
    if (animCount == 0) {
      return off + 1;
    }
    off++;
    animIds = new short[animCount];
    animSteps = new short[animCount];
    animFrames2 = new short[animCount][];
    animData = new byte[animCount][][];

    for (int i = 0; i < animCount; i++) {
      animIds[i] = readShort2(sceneData, off);
      off += 2;

      byte frames = readByte(sceneData, off);
      off++;

      animSteps[i] = frames;

      animFrames2[i] = new short[frames];
      animData[i] = new byte[frames][];

      for (int frame = 0; frame < frames; frame++) {
        animFrames2[i][frame] = readShort2(sceneData, off);
        off += 2;

        byte layers = readByte(sceneData, off);
        off++;

        // Each frame holds layers records of 10 bytes each.
        animData[i][frame] = new byte[layers * 10];
        copyBytes(sceneData, off, animData[i][frame]);
        off += animData[i][frame].length;
      }
    }

    return off;
  }

  public static void clearAnimCache() {
    animationImages = null;
    animations = null;
    animationCount = 0;
    animationFlags = null;
  }

  private static AnimFrame getAnim(int index) {
    DataInputStream is = null;

    if (animations == null) {
      try {
        is = openResource(ImagePaths.imagePaths[71]);

        // The first call reads the entry count from the archive header and sizes the cache.
        // clearAnimCache makes the next call read it again.
        animationCount = is.readShort();
        animations = new AnimFrame[animationCount];
        animationFlags = new int[animationCount];
      } catch (Exception e) {
      } finally {
        if (is != null) {
          try {
            is.close();
            is = null;

            indexTable = null;
            System.gc();
          } catch (IOException e) {
          }
        }
      }
    }

    try {
      if (animations[index] == null) {
        is = openResourceEntry(ImagePaths.imagePaths[71], index);

        // Each entry starts with an unsigned short that is skipped before the animation body.
        is.readUnsignedShort();

        AnimFrame anim = new AnimFrame();
        anim.load(is);

        animations[index] = anim;
        animationFlags[index] = anim.attributes;
      }
    } catch (Exception e) {
      logError("anim");
    } finally {
      if (is != null) {
        try {
          is.close();

          indexTable = null;
          System.gc();
        } catch (IOException e) {
        }
      }
    }

    return animations[index];
  }
}
