package Midlet;

import app.core.GameUtil;
import app.tilemap.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game's MIDlet: shows GameScreen and starts its frame loop.
 */
public class GameMidlet extends MIDlet
{
  private GameScreen screen;

  protected void startApp()
  {
    // startApp runs again after a pause; the screen is made only once.
    if (screen == null)
    {
      GameScreen.midlet = this;
      screen = new GameScreen();
      Display.getDisplay(this).setCurrent(screen);
      new Thread(screen).start();
    }
  }

  protected void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    GameUtil.closePlayer(GameScreen.bgmPlayer);
  }
}
