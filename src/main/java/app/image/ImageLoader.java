package app.image;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the images of a sprite sheet.
 */
public final class ImageLoader
{
  /**
   * Opens basePath + ".png". With mode 1 the sheet flashes when hit, so a second, brightened copy
   * of the same size follows the normal image.
   */
  public Image[] load(String basePath, int mode, boolean unused, int unusedToo) throws IOException
  {
    Image normal = Image.createImage(basePath + ".png");
    if (mode != 1)
    {
      return new Image[] {normal};
    }
    int w = normal.getWidth();
    int h = normal.getHeight();
    int[] rgb = new int[w * h];
    normal.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++)
    {
      // Each colour channel goes halfway to white; alpha stays.
      rgb[i] = (rgb[i] & 0xFF000000) | ((rgb[i] & 0x00FEFEFE) >> 1) + 0x007F7F7F;
    }
    return new Image[] {normal, Image.createRGBImage(rgb, w, h, true)};
  }
}
