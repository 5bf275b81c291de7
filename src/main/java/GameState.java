/*
 * Holds the game's shared state as public and protected static fields, with no methods. These are
 * fixed-size arrays of slots, counters and clocks; pause, sound and running flags; current and
 * pending state bytes; the music players and queue; and references to the scene's sprites, actors,
 * dialogs, panels and graphics. Other classes read and write these fields directly for the whole
 * run, so they depend on the array sizes set here. Any reference left null until something assigns
 * it must be checked by its readers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState
{
  /**
   * Entry 4 holds the base effect slot that Sprite.layoutRow writes its digits into, and entry 11
   * the base that Sprite.layoutColumn uses. Each of those calls moves the base on before writing.
   */
  public static short[] slotIds = new short[110];
  public static int[] pageData = new int[70];
  public static int[] counters = new int[20];
  public static int[] fadeState = { 0, 0, 0, 0, 0, 0 };
  public static int[] playTime = new int[3];
  public static int[] cursorPos = new int[2];

  public static byte[] menuSelection = new byte[1];
  public static int[] playClock = { 0, 0, 1000 };

  public static boolean paused = false;
  public static boolean soundOn = false;
  public static boolean running = false;

  public static byte saveStatus = -1;
  public static byte difficulty = 0;
  public static byte maxDifficulty = 0;

  public static int[] loadSteps = new int[2];

  protected static int elapsedTicks = 0;
  protected static int lastKey = 0;
  protected static int keyHeld = 0;
  protected static int selectedOption = 0;
  public static byte[] states = { 33, 33 };
  public static byte[] subStates = new byte[2];

  public static byte pausedState = 0;

  public static Sprite loadingSprite;

  protected static Object[] musicPlayers = new Object[10];
  protected static int[][] musicQueue = new int[2][3];
  protected static int currentTrack = -1;
  protected static int pausedTrack = -1;

  protected static Input stage;

  protected static GameLogic player;

  protected static Enemy[] enemies;

  protected static Sprite menuSprite;
  protected static Sprite introSprite;

  protected static Dialog[] dialogs = new Dialog[25];
  protected static Sprite[] groundDecor = null;

  protected static Dialog statusDialog;
  protected static Dialog backLayer;

  protected static Sprite[] npcs = null;
  protected static Actor[] particles = null;
  protected static Sprite hudSprite = null;
  protected static EventScriptPlayer[] panels = new EventScriptPlayer[10];

  protected static Image background = null;
  protected static Graphics screenGraphics = null;
  protected static Image spriteSheet = null;
  protected static Sprite[] obstacles = null;
  protected static Actor[] pickups = null;

  public static int[] timeRange = { 0, 60 };

  protected static SceneManager sceneManager;
  protected static Dialog overlay;
}
