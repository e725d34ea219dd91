package app.render;

import javax.microedition.lcdui.Font;

/**
 * Drawing constants shared by the screen and its helpers.
 */
public interface Renderable
{
  /** Row height of the ranking table. */
  int LINE_HEIGHT = 20;

  /** Extra y shift for text drawn with the HCENTER | BASELINE anchor. */
  int baseOffset = 0;

  /** The small system font that the scrolling text is measured in. */
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
