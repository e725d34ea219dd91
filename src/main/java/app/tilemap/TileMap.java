/*
 * Reads a sprite set from a stream of compact signed integers and draws its frames. load fills the
 * per-frame part records, eight cell values per frame, point lists and a table of source
 * rectangles. draw walks one frame's parts and, for each part, chooses an image, a flip-adjusted
 * position and a drawRegion transform, or draws a plain rectangle. draw reads
 * GameScreen.canvasGraphics and Ship.attackLevel and resets the latter, and it needs load to have
 * run and images to be set.
 */
package app.tilemap;

import app.core.TraceLog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  /**
   * Eight values per frame, starting at frame*8.
   */
  public int[] cells;
  /**
   * Eight ints per part in each frame: slot 0 is the type, 1 the colour for rectangle parts, 4 an
   * index into clipRects, 5 and 6 the x and y offsets, and 7 the transform code.
   */
  private int[][] frames;
  /**
   * Interleaved x and y pairs for each point list; pointCounts holds the number of pairs.
   */
  public int[][] points;
  public int[] pointCounts;
  /**
   * Four ints per rectangle: x, y, width and height in the source image.
   */
  private int[] clipRects;
  private int[] frameCounts;
  private int[] frameFlags;
  public Image[] images;
  /**
   * Part-index bounds for hitZone drawing; as fields, they persist from one draw call to the next.
   */
  private int lowerBound;
  private int midBound;
  private int upperBound;

  public final void load(DataInputStream stream) throws IOException {
    int frameTotal;
    int frameIdx2;
    int frameIdx;
    int partCount;
    int part;
    // A seven-int header is skipped before the frame count.
    for (frameIdx = 0; frameIdx < 7; ++frameIdx)
      stream.readInt();
    frameTotal = readCompressedInt(stream);
    cells = new int[frameTotal << 3];
    frames = new int[frameTotal][];
    frameFlags = new int[frameTotal];
    frameCounts = new int[frameTotal];
    for (frameIdx2 = 0; frameIdx2 < frameTotal; ++frameIdx2) {
      partCount = readCompressedInt(stream);
      frameCounts[frameIdx2] = partCount;
      frames[frameIdx2] = new int[partCount << 3];
      frameFlags[frameIdx2] = readCompressedInt(stream);
      partCount = 0;
      // Each frame has eight cell values regardless of its part count.
      while (partCount < 8) {
        cells[(frameIdx2 << 3) + partCount] = readCompressedInt(stream);
        ++partCount;
      }
      for (part = 0; part < frameCounts[frameIdx2]; ++part) {
        int partType;
        // All three types are stored the same way: the type and then seven values. Any other type
        // reads nothing more and leaves the part's slots zero.
        switch (partType = readCompressedInt(stream)) {
          case 0:
            int[] frameData = frames[frameIdx2];
            int offset = part << 3;
            frameData[offset++] = partType;
            for (int j = 1; j < 8; ++j) {
              frames[frameIdx2][offset++] = readCompressedInt(stream);
            }
            break;
          case 1:
            int[] frameData2 = frames[frameIdx2];
            int offset2 = part << 3;
            frameData2[offset2++] = partType;
            for (int j = 1; j < 8; ++j) {
              frames[frameIdx2][offset2++] = readCompressedInt(stream);
            }
            break;
          case 2:
            int[] frameData3 = frames[frameIdx2];
            int offset3 = part << 3;
            frameData3[offset3++] = partType;
            for (int j = 1; j < 8; ++j) {
              frames[frameIdx2][offset3++] = readCompressedInt(stream);
            }
            break;
        }
      }
    }
    // The variable is reused for the number of point lists.
    frameIdx2 = readCompressedInt(stream);
    points = new int[frameIdx2][];
    pointCounts = new int[frameIdx2];
    for (partCount = 0; partCount < frameIdx2; ++partCount) {
      part = readCompressedInt(stream);
      pointCounts[partCount] = part;
      points[partCount] = new int[part << 1];
      for (int j = 0; j < part; ++j) {
        int k = 0;
        while (k < 2) {
          points[partCount][(j << 1) + k] = readCompressedInt(stream);
          ++k;
        }
      }
    }
    // Another seven ints are skipped before the rectangle table.
    for (partCount = 0; partCount < 7; ++partCount)
      stream.readInt();
    part = readCompressedInt(stream);
    clipRects = new int[part << 2];
    for (frameIdx2 = 0; frameIdx2 < part; ++frameIdx2) {
      partCount = 0;
      while (partCount < 4) {
        clipRects[(frameIdx2 << 2) + partCount] = readCompressedInt(stream);
        ++partCount;
      }
    }
  }

  /**
   * Draws every part of one frame. A nonzero hitZone makes imageIndex and Ship.attackLevel pick
   * image 0 or 1 per part.
   */
  public final void draw(int imageIndex, final int frameIndex, final int x, final int y, final boolean flipX, final boolean flipY, final int hitZone) {
    final Graphics graphics = GameScreen.canvasGraphics;
    for (int part = 0; part < frameCounts[frameIndex]; ++part) {
      int transform = frames[frameIndex][7 + (part << 3)];
      final int type = frames[frameIndex][0 + (part << 3)];
      final int clipIndex = frames[frameIndex][4 + (part << 3)];
      // The bounds are set only while imageIndex still holds the caller's value, which is on the
      // first part. After that it is 0 or 1, no case matches, and the fields keep those bounds. An
      // imageIndex that is not listed keeps the bounds from an earlier call.
      if (hitZone != 0) {
        final int partIndex = part;
        final TileMap parent = this;
        switch (imageIndex) {
          case 31:
            parent.lowerBound = 6;
            parent.midBound = 12;
            parent.upperBound = 18;
            break;
          case 33:
            parent.lowerBound = 4;
            parent.midBound = 10;
            parent.upperBound = 16;
            break;
          case 35:
            parent.lowerBound = 6;
            parent.midBound = 12;
            parent.upperBound = 20;
            break;
          case 37:
            parent.lowerBound = 5;
            parent.midBound = 11;
            parent.upperBound = 16;
            break;
          case 39:
            parent.lowerBound = 10;
            parent.midBound = 20;
            parent.upperBound = 22;
            break;
          case 41:
            parent.lowerBound = 8;
            parent.midBound = 16;
            parent.upperBound = 18;
            break;
        }
        // Each level marks a half-open part range for image 1. For imageIndex 33 at level 3, lower
        // 4 and mid 10 send parts 4 to 9 to image 1 and the rest to image 0; with a single image,
        // every part uses 0.
        switch (Ship.attackLevel) {
          case 6:
            imageIndex = ((partIndex >= 0 && partIndex < parent.upperBound && parent.images.length > 1) ? true : false) ? 1 : 0;
            break;
          case 5:
            imageIndex = ((partIndex >= parent.lowerBound && partIndex < parent.upperBound && parent.images.length > 1) ? true : false) ? 1 : 0;
            break;
          case 4:
            imageIndex = ((partIndex >= 0 && partIndex < parent.midBound && parent.images.length > 1) ? true : false) ? 1 : 0;
            break;
          case 3:
            imageIndex = ((partIndex >= parent.lowerBound && partIndex < parent.midBound && parent.images.length > 1) ? true : false) ? 1 : 0;
            break;
          case 2:
            imageIndex = ((partIndex >= parent.midBound && partIndex < parent.upperBound && parent.images.length > 1) ? true : false) ? 1 : 0;
            break;
          case 1:
            imageIndex = ((partIndex >= 0 && partIndex < parent.lowerBound && parent.images.length > 1) ? true : false) ? 1 : 0;
            break;
          default:
            imageIndex = 0;
            break;
        }
      }
      // Out-of-range indices fall back to image 0, whether or not hitZone is set.
      if (imageIndex >= images.length)
        imageIndex = 0;
      // Source rectangle, which the rectangle types also use as screen coordinates.
      final int clipX = clipRects[clipIndex << 2];
      final int clipY = clipRects[(clipIndex << 2) + 1];
      final int clipW = clipRects[(clipIndex << 2) + 2];
      final int clipH = clipRects[(clipIndex << 2) + 3];
      int drawX;
      int drawY;
      int left;
      int top;
      int right;
      int bottom;
      switch (type) {
        default:
          // A horizontal flip mirrors the offset about x and swaps each transform code for its
          // mirrored code.
          if (flipX) {
            drawX = x - frames[frameIndex][(part << 3) + 5];
            // mirror the transform horizontally
            switch (transform) {
              case 2:
                transform = 7;
                break;
              case 3:
                transform = 6;
                break;
              case 6:
                transform = 3;
                break;
              case 7:
                transform = 2;
                break;
              default:
                transform ^= 1;
                break;
            }
          } else
            drawX = x + frames[frameIndex][(part << 3) + 5];
          // A vertical flip mirrors the offset about y and remaps the code the same way; codes
          // outside 0 to 7 are left unchanged.
          if (flipY) {
            drawY = y - frames[frameIndex][(part << 3) + 6];
            switch (transform) {
              case 5:
                transform = 0;
                break;
              case 7:
                transform = 6;
                break;
              case 4:
                transform = 1;
                break;
              case 6:
                transform = 7;
                break;
              case 1:
                transform = 4;
                break;
              case 3:
                transform = 2;
                break;
              case 0:
                transform = 5;
                break;
              case 2:
                transform = 3;
                break;
            }
          } else
            drawY = y + frames[frameIndex][(part << 3) + 6];
          // Turns the stored code into the Sprite transform that drawRegion takes and moves the
          // anchor by the region's width or height so that the turned image covers the same area.
          // For example, code 1 becomes TRANS_MIRROR and drawX drops by clipW; code 0 passes
          // through unchanged.
          switch (transform) {
            case 2:
              drawX -= clipH;
              transform = 5;
              break;
            case 3:
              drawX -= clipH;
              drawY -= clipW;
              transform = 7;
              break;
            case 1:
              drawX -= clipW;
              transform = 2;
              break;
            case 7:
              transform = 4;
              break;
            case 5:
              drawY -= clipH;
              transform = 1;
              break;
            case 4:
              drawX -= clipW;
              drawY -= clipH;
              transform = 3;
              break;
            case 6:
              drawY -= clipW;
              transform = 6;
              break;
          }
          // Sprite transforms 4 to 7 turn the image by 90 or 270 degrees, so its on-screen width
          // is clipH and its height is clipW.
          if (transform < 4) {
            left = drawX;
            right = drawX + clipW;
            top = drawY;
            bottom = drawY + clipH;
          } else {
            left = drawX;
            right = drawX + clipH;
            top = drawY;
            bottom = drawY + clipW;
          }
          // Parts that end at or left of x 0, or that have zero size, are skipped; drawing errors
          // are logged and the remaining parts are still drawn.
          if (right > 0 && right - left > 0 && bottom - top > 0)
            try {
              graphics.drawRegion(images[imageIndex], clipX, clipY, clipW, clipH, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } catch (final Exception e) {
              TraceLog.printTrace(e);
            }
          break;
        // Types 1 and 2 outline or fill the rectangle in slot 1's colour at the rectangle's own
        // coordinates, ignoring x, y and the flips, and they leave the clip set.
        case 1:
          graphics.setClip(clipX, clipY, clipW, clipH);
          graphics.setColor(frames[frameIndex][1 + (part << 3)]);
          graphics.drawRect(clipX, clipY, clipW, clipH);
          break;
        case 2:
          graphics.setClip(clipX, clipY, clipW, clipH);
          graphics.setColor(frames[frameIndex][1 + (part << 3)]);
          graphics.fillRect(clipX, clipY, clipW, clipH);
      }
    }
    // attackLevel applies to one draw call only.
    Ship.attackLevel = 0;
  }

  /**
   * Reads a variable-length signed integer: the leading bits of the first byte give its length and
   * the next bit gives its sign. 0xxxxxxx holds 6 bits, 10xxxxxx 13, 110xxxxx 20 and 1110xxxx 27;
   * a first byte starting with 1111 returns -1 after reading only that byte.
   */
  private static int readCompressedInt(final DataInputStream stream) throws IOException {
    final int[] bytes = new int[4];
    int result = -1;
    bytes[0] = stream.readByte() & 255;
    // One-byte form: 0x05 gives 5 and 0x45 gives -5.
    if (bytes[0] >> 7 == 0)
      if ((bytes[0] & 64) == 0)
        result = bytes[0];
      else {
        bytes[0] &= -65;
        result = -bytes[0];
      }
    else if (bytes[0] >> 6 == 2)
      if ((bytes[0] & 32) == 0) {
        bytes[0] &= 127;
        bytes[1] = stream.readByte() & 255;
        result = bytes[0] << 8 | bytes[1];
      } else {
        bytes[0] &= 95;
        bytes[1] = stream.readByte() & 255;
        result = -(bytes[0] << 8 | bytes[1]);
      }
    else if (bytes[0] >> 5 == 6)
      if ((bytes[0] & 16) == 0) {
        bytes[0] &= 63;
        bytes[1] = stream.readByte() & 255;
        bytes[2] = stream.readByte() & 255;
        result = bytes[0] << 16 | bytes[1] << 8 | bytes[2];
      } else {
        bytes[0] &= 47;
        bytes[1] = stream.readByte() & 255;
        bytes[2] = stream.readByte() & 255;
        result = -(bytes[0] << 16 | bytes[1] << 8 | bytes[2]);
      }
    else if (bytes[0] >> 4 == 14)
      if ((bytes[0] & 8) == 0) {
        bytes[0] &= 31;
        bytes[1] = stream.readByte() & 255;
        bytes[2] = stream.readByte() & 255;
        bytes[3] = stream.readByte() & 255;
        result = bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3];
      } else {
        bytes[0] &= 23;
        bytes[1] = stream.readByte() & 255;
        bytes[2] = stream.readByte() & 255;
        bytes[3] = stream.readByte() & 255;
        result = -(bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3]);
      }
    return result;
  }
}
