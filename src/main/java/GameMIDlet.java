/*
 * Reads five application properties into static strings and shows one MainCanvas when constructed.
 * The platform lifecycle callbacks then pass start and pause on to the canvas's showNotify and
 * hideNotify. Destroy calls MainCanvas.exitMenu before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
  private MainCanvas canvas = new MainCanvas(this);
  
  public static String GameCenterName = "";
  public static String GameCenterUrl = "";
  public static String Tj1Url = "";
  public static String Tj2Url = "";
  public static String Tj3Url = "";
  public GameMIDlet()
  {
    GameCenterName = getAppProperty("GameCenterName");
    GameCenterUrl = getAppProperty("GameCenterUrl");
    Tj1Url = getAppProperty("Tj1Ur1");
    Tj2Url = getAppProperty("Tj1Ur2");
    Tj3Url = getAppProperty("Tj1Ur3");
    
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  public void startApp()
  {
    this.canvas.showNotify();
  }

  public void pauseApp()
  {
    this.canvas.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
    MainCanvas.exitMenu();
    notifyDestroyed();
  }
}
