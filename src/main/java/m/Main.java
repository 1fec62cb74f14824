/*
 * Starts the app and holds itself and one shared canvas in static fields. On first start it shows
 * a splash screen on the canvas and starts its loop; pausing hides the canvas, and quitting saves
 * a running battle first.
 */
package m;

import game.BattleScreen;
import game.MainCanvas;
import game.SplashScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
  extends MIDlet
{
  public static Main instance;
  public static Display display;
  public static MainCanvas canvas = new MainCanvas();
  
  public Main()
  {
    instance = this;
  }
  
  public final void startApp()
  {
    // A null display marks the first start, so the splash screen and loop are set up only once and
    // later resumes just show the canvas again.
    if (display == null) {
      try
      {
        canvas.setScreen(new SplashScreen());
        canvas.startLoop();
        display = Display.getDisplay(this);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    display.setCurrent(canvas);
  }
  
  public final void pauseApp()
  {
    // A null display here means startup never bound one, so pausing ends the app instead of hiding
    // the canvas.
    if (display == null) {
      quit(false);
    } else {
      canvas.hideNotify();
    }
  }
  
  public final void destroyApp(boolean unconditional) {}
  
  public final void quit(boolean unconditional)
  {
    // When true, nothing is saved and the app is not ended.
    if (unconditional) {
      return;
    }
    try
    {
      // Save a running battle before leaving
      if ((canvas.currentScreen instanceof BattleScreen)) {
        BattleScreen.instance.saveGame();
      }
      instance.notifyDestroyed();
      instance = null;
    }
    catch (Exception e) {}
  }
  
  public static final Main getInstance()
  {
    return instance;
  }
}
