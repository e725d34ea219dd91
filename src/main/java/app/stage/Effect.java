package app.stage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage object, such as a cloud, that drifts down over the scrolling background.
 */
public final class Effect
{
  private final int x;
  private int y;
  private final int speed;
  private final Image image;

  /**
   * Starts at x, y (y -1: just above the screen) and moves down speed pixels a frame.
   */
  public Effect(int x, int y, int speed, Image image)
  {
    this.x = x;
    this.y = y == -1 ? -image.getHeight() : y;
    this.speed = speed;
    this.image = image;
  }

  /**
   * Draws one frame at (drawX, drawY), or at the object's own position where they are -1, then
   * moves it on. Returns true once it has left a screen limit pixels high.
   */
  public boolean animate(Graphics g, int drawX, int drawY, int limit)
  {
    g.drawImage(image, drawX == -1 ? x : drawX, drawY == -1 ? y : drawY, Graphics.TOP | Graphics.LEFT);
    y += speed;
    return y >= limit;
  }
}
