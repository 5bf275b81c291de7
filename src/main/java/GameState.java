import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState
{
  public static short[] slotIds = new short[110];
  public static int[] pageData = new int[70];
  public static int[] counters = new int[20];
  public static int[] stats = { 0, 0, 0, 0, 0, 0 };
  public static int[] digitBuf = new int[3];
  public static int[] cursorPos = new int[2];

  public static byte[] digits = new byte[1];
  public static int[] limits = { 0, 0, 1000 };

  public static boolean paused = false;
  public static boolean soundOn = false;
  public static boolean running = false;

  public static byte currentScene = -1;
  public static byte nextScene = 0;
  public static byte menuIndex = 0;

  public static int[] pendingIds = new int[2];

  protected static int elapsedTicks = 0;
  protected static int lastKey = 0;
  protected static int keyHeld = 0;
  protected static int selectedOption = 0;
  public static byte[] keyCodes = { 33, 33 };
  public static byte[] keyBuffer = new byte[2];

  public static byte difficulty = 0;

  public static Sprite hero;
  
  protected static MusicPlayer rng = new MusicPlayer();

  protected static Object[] itemList = new Object[10];
  protected static int[][] gridData = new int[2][3];
  protected static int selectedItem = -1;
  protected static int hoverItem = -1;

  protected static Input stage;

  protected static GameLogic hud;

  protected static Enemy[] layers;

  protected static Sprite player;
  protected static Sprite target;

  protected static Dialog[] bullets = new Dialog[25];
  protected static Actor[] enemies = (Actor[])null;

  protected static Dialog focusLayer;
  protected static Dialog backLayer;

  protected static Sprite[] npcs = (Sprite[])null;
  protected static Actor[] particles = (Actor[])null;
  protected static Sprite boss = null;
  protected static EventScriptPlayer[] panels = new EventScriptPlayer[10];

  protected static Image background = null;
  protected static Graphics screenGraphics = null;
  protected static Image spriteSheet = null;
  protected static Sprite[] obstacles = (Sprite[])null;
  protected static Actor[] pickups = (Actor[])null;

  public static int[] timeRange = { 0, 60 };

  protected static SceneManager textRenderer;
  protected static Dialog overlay;
}
