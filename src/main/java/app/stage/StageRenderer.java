/*
 * Draws a scrolling, multi-layer map of 16-pixel tiles through an off-screen ring buffer.
 * loadStage reads a stage's layers and tile images into static state, and createBuffer allocates
 * the 336x256 buffer. update redraws only the tile columns and rows that have scrolled into the
 * window, and it moves the camera up. paint copies the visible 320x240 area to the screen in up to
 * four pieces where the buffer wraps. All state is static, so only one stage is active at a time,
 * and createBuffer and loadStage must run before update or paint.
 */
package app.stage;

import app.core.TraceLog;
import app.render.Renderable;
import app.tilemap.GameScreen;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StageRenderer implements Renderable {
  private static int layerCount;
  /**
   * Layer sizes in tiles; the pixel arrays hold the same sizes times 16, and layer 0 sets the
   * bounds that renderTiles clamps to.
   */
  private static int[] layerWidths;
  private static int[] layerHeights;
  /**
   * One byte per tile in row-major order, indexed width*y+x.
   */
  private static byte[][] layerData;
  private static int[] layerPixelWidths;
  private static int[] layerPixelHeights;
  private static boolean updatePending;
  /**
   * Tile window that update last drew into the buffer, with both ends inclusive; an unchanged
   * window causes no redraw.
   */
  private static int lastTileX;
  private static int lastTileEndX;
  private static int lastTileY;
  private static int lastTileEndY;
  private static int bufferWidth;
  private static int bufferHeight;
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  /**
   * Index table of the stage file, four bytes per entry; the big-endian value of the first entry
   * is the byte length of the map block.
   */
  private static int indexCount;
  private static byte[] indexBytes;
  public static Effect[] stageObjects = null;
  public static int mapPixelWidth;
  private static int mapPixelHeight;
  /**
   * Top of the view in map pixels; loadStage puts it at the map's bottom screen and update lowers
   * it toward 0.
   */
  public static int cameraY;
  /**
   * Tiles per row in each layer's tile image, used to turn a tile id into an atlas position; zero
   * makes renderTiles skip the layer.
   */
  private static int[] tileColumns = new int[4];
  private static Image[] tileImages = new Image[4];

  /**
   * positions holds triples, and each triple builds one Effect from the resource "/g" plus its
   * first value. The result is the x that centres a 320-pixel view, so a 640-pixel map gives
   * (640-320)/2 = 160.
   */
  public static int loadStage(final int[] positions, final int stageIndex) {
    try {
      int i;
      stageObjects = new Effect[3];
      for (i = 0; i < positions.length / 3; ++i) {
        stageObjects[i] = new Effect(positions[3 * (i + 1) - 1], -1, positions[3 * (i + 1) - 2], Image.createImage("/g" + positions[3 * (i + 1) - 3]));
      }
      // Only tile images 0 and 1 are set here; a stageIndex outside 0 to 5 keeps the previous
      // images.
      switch (stageIndex) {
        case 0:
          tileImages[0] = Image.createImage("/stage_1_1.png");
          tileImages[1] = Image.createImage("/stage_1_2.png");
          break;
        case 1:
          tileImages[0] = Image.createImage("/stage_4_1.png");
          tileImages[1] = Image.createImage("/stage_4_2.png");
          break;
        case 2:
          tileImages[0] = Image.createImage("/stage_2_1.png");
          tileImages[1] = Image.createImage("/stage_2_2.png");
          break;
        case 3:
          tileImages[0] = Image.createImage("/stage_5_1.png");
          tileImages[1] = Image.createImage("/stage_5_2.png");
          break;
        case 4:
          tileImages[0] = Image.createImage("/stage_6_1.png");
          tileImages[1] = Image.createImage("/stage_6_2.png");
          break;
        case 5:
          tileImages[0] = Image.createImage("/stage_3_1.png");
          tileImages[1] = Image.createImage("/stage_3_2.png");
          break;
      }
      final String path = "/p" + stageIndex + ".bin";
      final DataInputStream dataInputStream;
      // getClass() on the path string yields String, so the leading slash names a resource at the
      // root of the archive.
      indexCount = (dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path))).readUnsignedShort();
      indexBytes = new byte[indexCount << 2];
      dataInputStream.readFully(indexBytes, 0, indexCount << 2);
      dataInputStream.skip(0L);
      final byte[] array = new byte[readInt(indexBytes, 0, 4)];
      dataInputStream.readFully(array, 0, array.length);
      dataInputStream.close();
      System.gc();
      int offset = 0;
      // Map block layout: one count byte, then for each layer a width short, a height short, two
      // bytes that are skipped, and width*height tile bytes.
      layerCount = array[offset];
      ++offset;
      layerData = new byte[layerCount][];
      layerWidths = new int[layerCount];
      layerHeights = new int[layerCount];
      layerPixelWidths = new int[layerCount];
      layerPixelHeights = new int[layerCount];
      for (i = 0; i < layerCount; ++i) {
        layerWidths[i] = readShort(array, offset);
        offset += 2;
        layerHeights[i] = readShort(array, offset);
        offset += 2;
        layerPixelWidths[i] = layerWidths[i] << 4;
        layerPixelHeights[i] = layerHeights[i] << 4;
        ++offset;
        ++offset;
        layerData[i] = new byte[layerWidths[i] * layerHeights[i]];
        System.arraycopy(array, offset, layerData[i], 0, layerData[i].length);
        offset += layerData[i].length;
      }
      mapPixelWidth = layerWidths[0] << 4;
      mapPixelHeight = layerHeights[0] << 4;
      // Starts the view at the bottom of the map; a map 240 pixels high gives 0.
      cameraY = mapPixelHeight - 240;
      computeTileColumns();
      System.gc();
      return (mapPixelWidth - 320) / 2;
    } catch (final Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Layer 2 keeps a column count of zero, so renderTiles never draws it.
   */
  private static void computeTileColumns() {
    for (int i = 0; i < layerCount; ++i) {
      if (i != 2) {
        tileColumns[i] = tileImages[i].getWidth() / 16;
      }
    }
  }

  /**
   * loadStage must supply tile images again before any more tiles are drawn.
   */
  public static void releaseTileImages() {
    tileImages[0] = null;
    tileImages[1] = null;
    tileImages[2] = null;
    tileImages[3] = null;
    lastTileX = 0;
    lastTileEndX = 0;
    lastTileY = 0;
    lastTileEndY = 0;
  }

  /**
   * 336x256 is 21 by 16 tiles, one column and one row more than the 320x240 view, so a partly
   * scrolled tile still fits.
   */
  public static void createBuffer() {
    bufferHeight = 256;
    bufferWidth = 336;
    bufferGraphics = (bufferImage = Image.createImage(336, 256)).getGraphics();
  }

  /**
   * Clips to the target area and offsets the whole buffer image so that its (srcX, srcY) lands on
   * (destX, destY).
   */
  private static void blit(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
    graphics.setClip(destX, destY, width, height);
    graphics.drawImage(bufferImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the inclusive tile range into the ring buffer, placing each tile at its map pixel
   * position modulo the buffer size. Buffer contents therefore never shift; only the newly exposed
   * cells are overwritten.
   */
  private static void renderTiles(int startX, int startY, int endX, int endY) {
    if (startX < 0)
      startX = 0;
    if (startY < 0)
      startY = 0;
    if (endX >= layerWidths[0])
      endX = layerWidths[0] - 1;
    if (endY >= layerHeights[0])
      endY = layerHeights[0] - 1;
    int bufferY = (startY << 4) % bufferHeight;
    for (int y = startY; y <= endY; ++y) {
      int bufferX = (startX << 4) % bufferWidth;
      for (int x = startX; x <= endX; ++x) {
        bufferGraphics.setClip(bufferX, bufferY, 16, 16);
        // Clears the cell with the current colour, and then the layers are stacked on it in index
        // order.
        bufferGraphics.fillRect(bufferX, bufferY, 16, 16);
        for (int layer = 0; layer < layerCount; ++layer) {
          // A layer without a column count has no tile image to draw from.
          if (tileColumns[layer] == 0)
            continue;
          final int tileIndex = layerWidths[layer] * y + x;
          // The low six bits are the tile id, and bits 7 and 6 choose a flip. With 8 columns, 138
          // gives id 10 at atlas position (32, 16), and bit 7 alone gives TRANS_MIRROR.
          final int tileValue = layerData[layer][tileIndex] & 255;
          int transform = Sprite.TRANS_NONE;
          int tileId;
          int tileX;
          int tileY = (tileId = tileValue & 63) / tileColumns[layer] << 4;
          tileX = tileId % tileColumns[layer] << 4;
          if ((tileValue & 128) != 0 && (tileValue & 64) != 0)
            transform = Sprite.TRANS_ROT180;
          else if ((tileValue & 128) != 0)
            transform = Sprite.TRANS_MIRROR;
          else if ((tileValue & 64) != 0)
            transform = Sprite.TRANS_MIRROR_ROT180;
          // A byte of -1 (0xFF) is left empty, so the lower layers or the fill show through.
          if (layerData[layer][tileIndex] != -1)
            try {
              if (transform == Sprite.TRANS_NONE) {
                bufferGraphics.setClip(bufferX, bufferY, 16, 16);
                bufferGraphics.drawImage(tileImages[layer], bufferX - tileX, bufferY - tileY, Graphics.TOP | Graphics.LEFT);
              } else {
                bufferGraphics.drawRegion(tileImages[layer], tileX, tileY, 16, 16, transform, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
              }
            } catch (final Exception e) {
              TraceLog.printTrace(e);
            }
        }
        // Wraps to the buffer's left edge, so the column at pixel 336 goes to 0.
        if ((bufferX += 16) >= bufferWidth) {
          bufferX -= bufferWidth;
        }
      }
      if ((bufferY += 16) >= bufferHeight) {
        bufferY -= bufferHeight;
      }
    }
  }

  /**
   * Draws only the strip that entered the window. Moving x from 32 to 48 shifts the columns from
   * 2..22 to 3..23, and because lastTileX 2 < 3 only column 23 is rendered; moving back renders
   * from startX to lastTileX-1.
   */
  public static void update(final int x, final int unusedY) {
    updatePending = false;
    final int endX;
    final int startX = x / 16;
    endX = startX + 20;
    final int startY;
    final int endY;
    // The vertical window comes from cameraY, not from the second argument.
    startY = (cameraY / 16);
    endY = startY + 15;
    if (lastTileX != startX || lastTileEndX != endX) {
      int startA;
      int endA;
      if (lastTileX < startX) {
        startA = lastTileEndX + 1;
        endA = endX;
      } else {
        startA = startX;
        endA = lastTileX - 1;
      }
      renderTiles(startA, startY, endA, endY);
      lastTileX = startX;
      lastTileEndX = endX;
    }
    if (lastTileY != startY || lastTileEndY != endY) {
      int startA;
      int endA;
      if (lastTileY < startY) {
        startA = lastTileEndY + 1;
        endA = endY;
      } else {
        startA = startY;
        endA = lastTileY - 1;
      }
      renderTiles(startX, startA, endX, endA);
      lastTileY = startY;
      lastTileEndY = endY;
    }
    // The camera climbs two pixels per call until it reaches 0, except in game states 15, 16 and
    // 17.
    if (cameraY > 0 && GameScreen.gameState != 16 && GameScreen.gameState != 15 && GameScreen.gameState != 17)
      cameraY -= 2;
  }

  /**
   * Splits the view at the buffer's wrap lines. For viewX 100, startX is 100 and endX is 420 % 336
   * = 84, so 236 columns are copied from x 100 to the screen's left and 84 columns from x 0 to
   * screen x 236.
   */
  public static void paint(final Graphics graphics, final int viewX) {
    int startX = viewX;
    int startY = cameraY;
    startX %= bufferWidth;
    startY %= bufferHeight;
    int endX = viewX + 320;
    int endY = cameraY + 240;
    endX %= bufferWidth;
    endY %= bufferHeight;
    // endX above startX means the view does not cross the buffer's right edge.
    if (endX > startX) {
      if (endY > startY)
        blit(graphics, startX, startY, 320, 240, 0, 0);
      else {
        blit(graphics, startX, startY, 320, 240 - endY, 0, 0);
        blit(graphics, startX, 0, 320, endY, 0, 240 - endY);
      }
    } else if (endY > startY) {
      blit(graphics, startX, startY, 320 - endX, 240, 0, 0);
      blit(graphics, 0, startY, endX, 240, 320 - endX, 0);
    } else {
      blit(graphics, startX, startY, 320 - endX, 240 - endY, 0, 0);
      blit(graphics, startX, 0, 320 - endX, endY, 0, 240 - endY);
      blit(graphics, 0, startY, endX, 240 - endY, 320 - endX, 0);
      blit(graphics, 0, 0, endX, endY, 320 - endX, 240 - endY);
    }
  }

  /**
   * Big-endian int from 4 bytes.
   */
  private static int readInt(final byte[] array, final int offset, final int unused) {
    // The third argument is not read; the bytes 0, 0, 1, 64 give 320.
    int value = 0;
    for (int i = 0; i < 4; ++i) {
      value = (value << 8 | (array[offset + i] & 255));
    }
    return value;
  }

  private static short readShort(final byte[] array, final int offset) {
    // Signed 16-bit result: the bytes 1 and 64 give 320, and 255 and 255 give -1.
    return (short) ((array[offset] << 8) + (array[offset + 1] & 255));
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
