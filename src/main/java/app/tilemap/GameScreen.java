package app.tilemap;

import Midlet.GameMidlet;

import QQForum.InfoListener;
import QQForum.OppUserInfo;
import QQForum.QQForum_2;

import app.core.BackgroundTask;
import app.core.GameUtil;
import app.core.SaveData;
import app.core.TraceLog;
import app.image.ImageLoader;
import app.render.Renderable;
import app.stage.StageRenderer;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * 游戏的主画面类。它使用Canvas来显示画面，并响应用户的按键和触摸。
 */
public final class GameScreen extends FullCanvas implements Renderable, Runnable
{
  public static GameMidlet midlet; // 游戏的MIDlet类
  private static boolean quit = false;  // 是否退出的标志。
  /**
   * Start time in milliseconds of the frame run() last began; the pacing loop waits until 60 ms
   * past it, and elapsedTime accumulates the gaps between frame starts.
   */
  private static long lastTime = 0L;
  private static long elapsedTime = 0L; // 时钟

  public static Player bgmPlayer; // 背景音乐
  /**
   * Three players built from the same wav1 resource and used in turn by playSound(0), so a new
   * menu tick can start while the previous one is still playing.
   */
  private static Player[] sfxPlayers = new Player[3]; // 菜单音效
  /**
   * Indexed directly by the playSound type. The menu loader swaps in a 7-slot array on its first
   * run and fills slot i from /wav(i+1).wav, so types 1 to 6 refer to wav2 to wav7.
   */
  private static Player[] effectPlayers = new Player[9]; // 游戏音效
  private static int sfxIndex = 0; // 菜单音效索引
  /**
   * Chosen on the sound prompt (state 1) together with musicOn and toggled on the options page;
   * while false, playSound returns at once.
   */
  private static boolean soundOn;
  private static boolean musicOn; // 音效，背景音乐开关
  private static String[] uiTexts; // 界面字串
  private static String[] dataTexts; // 对话字串
  /**
   * 0 or 1. It picks which half of bestScores is shown and written (index stage + difficulty × 6)
   * and whether the 1000-point bonus appears in the stage tally; drawStateText copies menuIndex
   * into it on the plane-select and best-score pages.
   */
  static int difficulty; // 当前难度设置
  /**
   * Running total over the whole run. The menu loader zeroes it, the stage tally adds the ammo,
   * health and difficulty parts once per visit of the result page, and a retry from the game-over
   * page restores savedScore.
   */
  static int totalScore;
  /**
   * Added into the stage score on the result page and zeroed when a stage loads; the one-time
   * tally does not add it to totalScore.
   */
  static int extraScore;
  /**
   * Copy of totalScore taken once a clear's tally shows its totals; the game-over retry writes it
   * back, so the retried stage starts from the score held at the last clear.
   */
  private static int savedScore;
  /**
   * Set once the tally has added its parts to totalScore; changeState clears it, so each visit to
   * the result page adds them exactly once.
   */
  private static boolean scoreAdded;
  /**
   * Per-stage score parts. Slots 0 and 1 are shown divided by 100 and 50 as counts, slots 2 to 4
   * are set by the tally from ammo, health and difficulty, and any negative slot is clamped to 0
   * before summing.
   */
  static int[] stageStats = new int[12];
  /**
   * Best stage scores for six stages at two difficulties, entry stage + difficulty × 6, so stage
   * index 3 on the second difficulty is entry 9; saved and loaded as twelve ints.
   */
  private static int[] bestScores = new int[12];
  /**
   * {left, top, right, bottom} of the area in which map slots are kept alive, rebuilt at the start
   * of every updateActors call.
   */
  private static int[] viewRect = new int[4];
  public static int gameState = 0; // 游戏状态
  /**
   * Loading screens add 5 per frame and run a step only at multiples of 10, so each step from 10
   * to 100 runs on exactly one frame and the screen moves on once the value passes 100, after 21
   * frames. changeState sets it to 0, and the loading bar width is derived from it.
   */
  private static int stateTimer; // 加载进度
  /**
   * Counts painted frames; paint increments it after every screen that doesn't return early.
   * Blinks and animation frames use it modulo small numbers, the intro and logo key off exact
   * values, and the menu idle timeout and the hit rhythm in updateActors read it too.
   */
  private static int frameCounter; // 画面帧计数
  // 图片
  private static Image[] logoImages = new Image[3]; // 商标图片
  /**
   * Slot 0 holds the overlay image loaded at stage-load step 60; the menu loader clears the whole
   * array.
   */
  static Image[] stageImages = new Image[3];
  private static Image[] npcImages = new Image[8]; // NPC头像
  private static Image[] beginImages = new Image[3];
  private static Image sceneImage;
  private static Image webImage;
  private static Image[] effectImages = new Image[6];
  private static Image glowImage; // 菜单发光图片
  private static Image backgroundImage;
  private static Image emptyImage;
  private static Image textImage;
  private static Image backgroundTwo;
  private static Image splashLogo;
  private static Image playerOneImage;
  private static Image apolloImage;
  private static Image playerTwoImage;
  private static Image dianaImage;
  private static Image shadowImage;
  public static TileMap spriteSheet; // 界面精灵图片
  private static TileMap itemSprites;
  /**
   * 0 to 5 for the playable stages; the result page raises it after a clear, and reaching 6 makes
   * changeState divert the stage load into the ending story.
   */
  private static int stageIndex; // 当前关卡索引

  // 演员
  static Ship[] actors;
  /**
   * Forward links for both index lists, the active list starting at firstActor and the free list
   * starting at freeActor; after resetActors every index sits on exactly one of them and -1 ends a
   * list.
   */
  static short[] nextActor;
  /**
   * Backward links matching nextActor, so releaseShip can unlink an actor without walking the
   * list; the head of each list has -1.
   */
  private static short[] prevActor;
  /**
   * Index of the newest live actor, or -1 when none are live; updateActors and renderActors walk
   * the active list from here.
   */
  static int firstActor;
  /**
   * Index spawnActor hands out next, or -1 once all 200 are live, in which case spawning returns
   * null.
   */
  private static int freeActor;
  /**
   * Per-frame draw order built by renderActors: a chain through the same indexes sorted by
   * ascending layer, kept apart from the active list so sorting leaves spawn order untouched.
   */
  private static short[] sortNext;
  /**
   * Cursor through the sortNext chain while renderActors draws.
   */
  private static int drawIndex;
  /**
   * Negative record ids for actors spawned without a map slot, one per pool index; releasing such
   * an actor lowers its entry by 256, so index 5 hands out -261, then -517, and so on.
   */
  private static int[] slotlessIds;
  /**
   * Number of live actors, raised by spawnActor and lowered by releaseShip and printed on every
   * change.
   */
  private static int actorCount;
  /**
   * Next active index saved before each actor's update in updateActors, so the walk continues from
   * the link read before that update ran.
   */
  static int nextIndex;

  // 舞台
  static byte[] stageData;
  /**
   * Byte offset in stageData where each map slot's record begins.
   */
  static int[] stageOffsets;
  /**
   * Starting scroll value returned by StageRenderer.loadStage; renderActors publishes scrollLimit
   * - scrollX as scrollDelta.
   */
  private static int scrollLimit;
  /**
   * Horizontal scroll passed to StageRenderer; the shake code nudges it by 1 per frame, and the
   * player's shadow is offset by it.
   */
  public static int scrollX;
  /**
   * Distance scrollX has moved from scrollLimit, recomputed at the start of each renderActors
   * call.
   */
  public static int scrollDelta;

  private ImageLoader imageLoader = new ImageLoader();
  public static Graphics canvasGraphics = null;
  private static DataInputStream assetStream; // 用于加载精灵数据的流
  /**
   * Image arrays by sprite id, mirroring sprites[id].images; the loaders null an entry together
   * with the sprite's images to release the pictures while keeping the frame data.
   */
  private static Image[][] spriteImageCache = new Image[50][];
  /**
   * Sprites by the id chosen in each loadSprite call: 3 is the font, 6 the interface sheet, 0 and
   * 7 the player and player2 sprites, 5 the item sheet and 46 the menu sheet; the loaders keep
   * these and drop the stage ids.
   */
  public static TileMap[] sprites;

  /**
   * Set when the stage load with stageIndex 6 turns into the ending story; the plane-select page
   * lets the second plane be chosen only once it is true, and it is saved with the record.
   */
  private static boolean sequelUnlocked; // 是否解锁新机型
  public static QQForum_2 forum; // qq论坛
  static OppUserInfo userInfo; // 对手用户信息
  /**
   * Slot 0 is read as a status and slot 1 as text to show. The upload screens replace the array
   * before sending, so a null slot 0 means no answer yet; the rank page treats a non-null slot 1
   * as the list.
   */
  static String[] forumResponse = new String[2]; // 服务器响应
  static long lastResponseTime;
  private static InfoListener forumListener = new ServerResponseListener(); // 服务器信息监听器
  /**
   * Fields split from forumResponse[1] on every frame of the rank page.
   */
  private static String[] rankFields;

  /**
   * Destination sms URL built from the second element returned by requestSMS(2), used whenever
   * billing mode is off.
   */
  private static String smsAddress;
  private static String smsBody1;
  private static String smsBody2;
  private static String smsBody3;
  private static String smsBody4;
  private static String smsBody5; // SMS短信
  private static String term;
  /**
   * Last result of getDoFeeCode: element 1 is appended to the sms URL and element 0 becomes the
   * message text.
   */
  private static String[] doFeeCode;
  private static int feeMode; // 0 不带计费 1 带计费
  private static boolean isDO = false; // 计费模式
  public static QQSMS qqsms;
  /**
   * Track last asked for through playStageMusic, stored even while music is off so that resuming
   * or turning music on can replay it.
   */
  private static int currentMusic;
  /**
   * Occupying actor index for each map slot, or -1; spawnActor and releaseShip keep it in step
   * with the actors' recordIndex.
   */
  private static short[] slotOccupant;
  /**
   * Number of map slot records in stageData, taken from its first two bytes.
   */
  private static int slotCount;
  /**
   * Number of stages listed at the start of /c.bin.
   */
  private static int stageCount;
  /**
   * Stage table from /c.bin: one 4-byte big-endian value per stage giving where that stage's block
   * ends, counted from the end of the table.
   */
  private static byte[] stageTable;
  /**
   * Four shorts per map slot, copied from bytes 14 to 21 of its record and read by getStageRect as
   * a rect.
   */
  private static short[] hitBoxes;
  /**
   * Per-slot flags from the record, truncated to 16 bits. In updateActors bit 0x10 lets a slot
   * spawn while out of view, bit 0x20 keeps its actor when it leaves view, and bit 0x800, set on
   * spawning, blocks both another spawn and view-based release.
   */
  static int[] mapFlags;
  /**
   * {left, top, right, bottom} rect tested on hit frames against the player's three boxes in
   * updateActors.
   */
  public static int[] lockOnBox = new int[4];
  /**
   * Counts lock-on hits since the last absorbed one; the rule is in updateActors.
   */
  public static int beamSlot = 0;
  /**
   * Number of energy slots drawn in the HUD and the highest beamSlot value that still lands a hit;
   * the constructor sets 2.
   */
  public static int weaponLevel;
  /**
   * updateActors tests lock-on hits only when frameCounter is a multiple of this.
   */
  private static int hitInterval = 4;
  /**
   * Frames of the current shake so far; big shakes stop at 8 and small ones at 4.
   */
  private static int shakeCounter;
  /**
   * State active before the latest changeState; pages use it to return and to choose between their
   * game-over and clear variants.
   */
  public static int previousState;
  /**
   * 30 snow particles of six shorts each; updateSnow and drawSnow use slot 0 as x, 1 as y, 2 as a
   * countdown before the flake appears and 3 as fall speed.
   */
  private static short[][] snow;
  /**
   * Area flakes reappear in: x from snowLeft to snowLeft + snowWidth, starting 10 px above
   * snowTop.
   */
  private static short snowLeft;
  private static short snowTop;
  private static short snowWidth;
  /**
   * Intro ship heights, placed by the frame table for early frames and then moved by leftShipStep
   * and rightShipStep each frame.
   */
  private static int leftShipY;
  private static int rightShipY;
  private static int planetY1;
  private static int planetY2;
  /**
   * Pixels per frame the intro ships rise; after frame 30 the sign flips every 20 or 30 frames so
   * they bob.
   */
  private static int leftShipStep = 3;
  private static int rightShipStep = 2;
  /**
   * Offset of the flame frame shown after intro frame 112; frames 32 to 38 play once, and
   * resetTimer sets it back to 0.
   */
  private static int flameFrame;
  /**
   * Left x of the story picture; it starts at 40 and moves left 1 px per frame until its right
   * edge reaches 320.
   */
  private static int sceneX;
  /**
   * Top y of the story text; it starts at 260, the bottom of its band, and rises 1 px per frame.
   */
  private static int textY;
  /**
   * Selects the story text uiTexts[43 + storyIndex]: 0 before stage index 0, 1 after clearing it,
   * 2 after clearing stage index 4 and 3 for the ending.
   */
  private static int storyIndex;
  /**
   * While true the story text and picture scroll; it goes false once the text has passed and the
   * closing wipe runs.
   */
  private static boolean textScrolling;
  /**
   * Step counter of the grid wipe in animatePanel; drawStageIntro resets it after the closing
   * wipe.
   */
  private static int panelStep;
  /**
   * Fill colour behind the logo; the first logo frame changes it and frame 60 sets it to black.
   */
  private static int logoColor;
  /**
   * Top y of the info text; held at 206 while the panel opens and clamped between -71 and 20 while
   * scrolling.
   */
  private static int infoScrollY;
  /**
   * arrows[0] is drawn at y 100 and arrows[1] at y 140 on the right edge of the info page.
   */
  private static String[] arrows = {"\u2191", "\u2193"};
  /**
   * Help page 0 to 5, shown as (helpPage + 1)/6; changeState resets it.
   */
  private static int helpPage;
  private static Image[] helpImages = new Image[4];
  /**
   * Demo ship spawned on help page 2, kept for pages 3 to 5 and released when going back to page 1
   * or leaving the help screen.
   */
  private static Ship helpActor;
  /**
   * Set when fire is pressed on the locked second plane; cleared on changing plane or going back.
   */
  private static boolean showLockHint;
  /**
   * X of the glow image sweeping across the highlighted stage row, 5 px per frame.
   */
  private static int glowX;
  /**
   * How far the stage tally is revealed, 0 to 7; the tally raises it every 8 frames and key
   * presses raise it sooner. It is zeroed when a stage loads.
   */
  private static int revealStep;
  public static TileMap menuSprites;
  /**
   * Cursor shared by every menu-like page; changeState sets it to 0, so each page starts on its
   * first row.
   */
  private static int menuIndex;
  /**
   * 0 or 1 for the plane being viewed; only fire copies it into Ship.planeType.
   */
  private static int planeIndex;
  private static int[] menuEntries;
  /**
   * True while a result or game-over page shows the score upload flow instead of its normal
   * content.
   */
  private static boolean uploadMode;
  /**
   * True from sending an upload until the player leaves its answer page.
   */
  private static boolean uploadPending;
  /**
   * Keeps the opponent-info request to one per visit of the upload prompt; cleared after sending
   * or leaving.
   */
  private static boolean infoRequested;
  /**
   * X of the boss icon during its entry, starting at 325, just past the right edge of the 320-px
   * screen, and held at 220 once it arrives.
   */
  private static int bossIconX;
  /**
   * Fill shown during the boss entry, rising 2 per frame to 100.
   */
  private static int bossGauge;
  /**
   * True while the boss entry animation still runs; cleared once bossGauge reaches 100, and at
   * every stage load.
   */
  static boolean bossActive;
  /**
   * Score popups: up to ten values, 0 marking a free slot; popupPositions holds x, y pairs at 2i
   * and 2i + 1 and popupOffsets how far each has risen.
   */
  public static int[] popupValues;
  private static int[] popupOffsets;
  public static int[] popupPositions;
  /**
   * While true, gameplay updates stop, the HUD draws the dialogue box and command bars are hidden.
   */
  public static boolean dialogActive;
  /**
   * Opening step of the dialogue box, 0 to 3, then held at 4 while text is drawn.
   */
  public static int dialogStep;
  private static int dialogX;
  private static int dialogY;
  private static int dialogW;
  private static int dialogH;
  /**
   * X of the speaker portrait, sliding in by a third of its width per opening step.
   */
  private static int portraitX;
  /**
   * True while the rotated hit box plays; hitFlashX and hitFlashY hold the target's pixel
   * position.
   */
  private static boolean hitFlash;
  private static int hitFlashStep;
  private static int hitFlashX;
  private static int hitFlashY;
  /**
   * Copy of stageStats 0 to 4 used to sum the stage score on the result page.
   */
  private static int[] scoreParts;
  /**
   * Which plane's stats, art and swing the plane-select page shows; every left or right press
   * toggles it.
   */
  private static boolean secondPlaneShown;
  /**
   * Direction of the two plane images' swing on the plane-select page.
   */
  private static boolean swapDirection;
  /**
   * Positions of the two plane images on the plane-select page; x stays 10 and y swings between 20
   * and 40.
   */
  private static int planeOneX;
  private static int planeOneY;
  private static int planeTwoX;
  private static int planeTwoY;
  /**
   * Stat bar fills on the plane-select page: reset to 0 on a plane change and grown by 10 per
   * frame up to 80, 100 and 90.
   */
  private static int statPower;
  private static int statSpeed;
  private static int statArmor;
  /**
   * Y of the two moving line sprites in the menu backgrounds; lineY1 runs 103 to 130 downward and
   * lineY2 133 to 120 upward, 2 px per frame, each then jumping back.
   */
  private static int lineY1;
  private static int lineY2;
  /**
   * Stages selectable on the stage page, 1 to 6; forced to 1 on every frame while
   * SaveData.soundFlags[0] is 0, and saved with the record.
   */
  private static int unlockedStages;
  /**
   * Current top and bottom edges of the panel in animatePanelOpen.
   */
  private static int panelTop;
  private static int panelBottom;
  /**
   * When true the next animatePanelOpen call starts the panel from its middle; changeState sets
   * it, so every screen reopens its panel.
   */
  private static boolean panelReset;
  /**
   * Which loading tip is shown, uiTexts[39 + loadingTip], picked again on every changeState.
   */
  private static int loadingTip;
  /**
   * Index into dataTexts of the dialogue line being shown, or -1; drawWrappedText advances it as
   * lines finish and the HUD ends the dialogue once it passes dialogueEnd.
   */
  static int dialogueStart;
  static int dialogueEnd;
  /**
   * {page start, revealed index} returned by drawWrappedText and passed back on the next frame, so
   * dialogue text types out across frames.
   */
  private static int[] dialogCursor;
  /**
   * False while dialogue text is pending; the HUD draws dialogue only while dialogActive is true
   * and this is false, and sets it back to true on finishing.
   */
  public static boolean dialogueReady;
  /**
   * Whether the character just drawn by drawWrappedText was a digit, which decides whether the
   * wide-character advance is added.
   */
  private static boolean lastWasDigit;
  private static int unusedCounter1;
  private static int unusedCounter2;
  private static int unusedCounter3;
  /**
   * Set by a '{' mark: 1 after "{+", 2 after "{-", 3 otherwise; drawing the chosen number resets
   * it to 0.
   */
  private static int numberMode;
  private static TileMap fontSprites;
  public static final Font font;
  /**
   * Font whose height plus 1 is the line step of drawBitmapText.
   */
  private static Font lineFont;
  /**
   * 0 until the save record has been read on the main menu, then 1, which makes the loading
   * screens write the record; the exit page sets -1 after its final save so nothing writes again.
   */
  private static int loadState;
  private static RecordStore recordStore;
  /**
   * Serialized save data. It starts empty, so the first openRecordRead on a new store adds an
   * empty record 1, and loadRecord skips decoding while it is empty.
   */
  private static byte[] recordData;
  private static BackgroundTask backgroundTask; // 线程背景加载
  // 按键状态
  private static int keyState;
  /**
   * Bits that became set in this frame's snapshot; isKeyHit tests against it.
   */
  private static int keyHit;
  /**
   * Holds keyHit when the same mask is hit again within 4 frames of the previous hit; cleared on a
   * following frame without hits.
   */
  private static int keyDouble;
  /**
   * Mask of the last single hit, waiting for a possible second one.
   */
  private static int lastHit;
  /**
   * Frames since the last single hit.
   */
  private static int hitTimer;
  /**
   * Live key mask, changed by key and pointer events and copied into keyQueue after each change.
   */
  private static int keyInput;
  /**
   * Ring of six key snapshots; one slot always stays empty, so at most five wait, and paint takes
   * one per frame.
   */
  private static int[] keyQueue;
  /**
   * Write and read positions in keyQueue; equal positions mean the queue is empty.
   */
  private static int queueTail;
  private static int queueHead;

  static
  {
    String[] difficultyNames = {"\u7b80\u5355\u96be\u5ea6", "\u56f0\u96be\u96be\u5ea6"};
    String[] itemNames = {"\u6b63\u7248\u6fc0\u6d3b", "\u65e0\u9650\u706b\u529b", "\u7ec8\u6781\u50da\u673a",
        "\u72c2\u8f70\u6ee5\u70b8"};
    String[] purchaseNames = {"\u672a\u8d2d\u4e70", "\u5df2\u8d2d\u4e70"};
    // Nine main-menu rows. A value of 0 or more is the uiTexts index drawn as the row label; -1,
    // -2 and -3 draw a fixed image or the game-centre name instead, see paint case 3, whose row
    // actions line up with these positions.
    menuEntries = new int[]{4, -2, -3, 5, 6, 7, -1, 8, 9};
    String[] mainMenuNames = {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6700\u9ad8\u5f97\u5206", "",
        "\u5173\u4e8e\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
    bossIconX = 325;
    bossGauge = 0;
    popupValues = new int[10];
    popupOffsets = new int[10];
    popupPositions = new int[20];
    dialogStep = 0;
    dialogX = 0;
    dialogY = 0;
    dialogW = 0;
    dialogH = 0;
    hitFlashStep = 0;
    hitFlashX = 0;
    hitFlashY = 0;
    scoreParts = new int[5];
    lineY1 = 100;
    lineY2 = 100;
    unlockedStages = 1;
    panelReset = true;
    dialogueStart = -1;
    dialogueEnd = -1;
    dialogCursor = new int[2];
    dialogueReady = true;
    lastWasDigit = false;
    unusedCounter1 = 0;
    unusedCounter2 = 0;
    unusedCounter3 = 0;
    numberMode = 0;
    // Small plain system font used for wrapped text, soft-key labels and line spacing.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    lineFont = font;
    recordData = new byte[0];
    keyQueue = new int[6];
  }

  ///////////////////////////////////////////////////////////////////
  // 游戏初始化

  public GameScreen()
  {
    // sprites must exist before the first loadSprite call; initActors allocates the 200-ship pool,
    // which resetActors links on the loading screens.
    sprites = new TileMap[50];
    loadState = 0;
    try
    {
      // 初始化演员...
      initActors();
      Actor.initPool();

      // 在线程之前加载这些图片
      backgroundTwo = Image.createImage("/background_two.png");
      splashLogo = Image.createImage("/splashlogo.png");

      // The font (id 3) and interface sheet (id 6) are drawn from the first screens on, and both
      // loaders' cache clearing skips these ids, so they stay loaded for the whole run.
      loadSprite("font", 3, false, 0, 0);
      fontSprites = sprites[3];

      loadSprite("face", 6, false, 0, 0);
      spriteSheet = sprites[6];
      // Starting energy slots and lives.
      weaponLevel = 2;
      Ship.lives = 3;

      // Strings are loaded before the first paint because the sound prompt draws uiTexts 0 to 2.
      loadStrings();

      StageRenderer.createBuffer();

      // 论坛
      forum = new QQForum_2(midlet, Display.getDisplay(
          midlet), this, -6, -7, 320, 240, 2, 154, "");
      // Opponent info as held locally now; the upload screens also request it remotely before
      // sending.
      userInfo = forum.getOppUserInfo();

      // QQSMS及计费初始化
      qqsms = new QQSMS(midlet);
      // The channel fields, terminal and account fetched here are baked into the five prebuilt
      // message bodies below.
      term = qqsms.getTerm();
      String channelFirst = qqsms.getChannelFirst();
      String channelSecond = qqsms.getChannelSecond();
      String interChannel = qqsms.getInterChannel();

      String qq = qqsms.getQQ();

      // Mode 0 leaves billing off and 1 turns it on; any other value keeps isDO at its initial
      // false.
      feeMode = qqsms.getFeeMode();
      if (feeMode == 0)
      { // 不带计费
        isDO = false;
      }
      else if (feeMode == 1)
      { // 带计费
        isDO = true;
      }
      System.out.println("DOMode" + isDO);

      // Element 0 begins every body and element 1 becomes the destination.
      String[] code = qqsms.requestSMS(2);
      String code0 = code[0];
      String code1 = code[1];
      smsAddress = "sms://" + code1;
      // The five bodies differ only in the pair of two-digit fields before the closing code;
      // selectSmsCode picks body n + 1 for choice n.
      smsBody1 = code0 + " 154 004 Z600 " + channelFirst + " " + channelSecond + " " + interChannel
          + " " + term + " " + qq + " 01 01 Z600";
      smsBody2 = code0 + " 154 004 Z600 " + channelFirst + " " + channelSecond + " " + interChannel
          + " " + term + " " + qq + " 03 02 Z600";
      smsBody3 = code0 + " 154 004 Z600 " + channelFirst + " " + channelSecond + " " + interChannel
          + " " + term + " " + qq + " 04 03 Z600";
      smsBody4 = code0 + " 154 004 Z600 " + channelFirst + " " + channelSecond + " " + interChannel
          + " " + term + " " + qq + " 17 04 Z600";
      smsBody5 = code0 + " 154 004 Z600 " + channelFirst + " " + channelSecond + " " + interChannel
          + " " + term + " " + qq + " 02 05 Z600";

      // SaveData reads the text file for the active mode before init, so its item lists match the
      // billing mode.
      if (isDO)
      { // 计费的文件信息
        SaveData.load("/QQDO.txt");
      }
      else
      { // 不带计费的文件信息
        SaveData.load("/QQNODO.txt");
      }

      SaveData.init();
    }
    catch (Exception e)
    {
      // A failure anywhere stops the rest of setup and is only logged; every field after the
      // failing step stays unset.
      TraceLog.printTrace(e);
    }
  }

  /**
   * 以'#'或'|'分隔字串。
   */
  private static String[] splitFields(String str)
  {
    // Returns a fixed array of 20; unused slots stay null. "a#b#" and "a#b" both give {a, b}. Runs
    // of separators give no empty fields. More than 20 fields throws
    // ArrayIndexOutOfBoundsException.
    StringBuffer field = new StringBuffer();
    String[] strs = new String[20];
    int ind = 0;
    for (int i = 0; i < str.length(); i++)
    {
      if (str.charAt(i) == '#' || str.charAt(i) == '|')
      {
        if (field.length() > 0)
        {
          strs[ind] = field.toString();
          ind++;
          field = new StringBuffer();
        }
      }
      else
      {
        field.append(str.charAt(i));
      }
    }
    if (field.length() > 0)
    {
      strs[ind] = field.toString();
    }
    return strs;
  }

  // 选择计费短信
  public static void selectSmsCode(int selectNum)
  {
    // Billing mode asks the library for a fresh code: choice 0 uses kind 1, choices 1 to 3 kind 2
    // and choice 4 kind 3; any other choice reuses the previous doFeeCode.
    if (isDO)
    {
      switch (selectNum)
      {
        case 0:
          doFeeCode = qqsms.getDoFeeCode(1, 154);
          break;
        case 1:
          doFeeCode = qqsms.getDoFeeCode(2, 154);
          break;
        case 2:
          doFeeCode = qqsms.getDoFeeCode(2, 154);
          break;
        case 3:
          doFeeCode = qqsms.getDoFeeCode(2, 154);
          break;
        case 4:
          doFeeCode = qqsms.getDoFeeCode(3, 154);
          break;
        default:
          break;
      }
      SaveData.smsUrl = "sms://" + doFeeCode[1];
      SaveData.smsText = doFeeCode[0];
      System.out.println(SaveData.smsUrl + SaveData.smsText);
      return;
    }
    // Without billing the prebuilt bodies are used; an unknown choice keeps the previous smsText
    // but still sets the address.
    switch (selectNum)
    {
      case 0:
        SaveData.smsText = smsBody1;
        break;
      case 1:
        SaveData.smsText = smsBody2;
        break;
      case 2:
        SaveData.smsText = smsBody3;
        break;
      case 3:
        SaveData.smsText = smsBody4;
        break;
      case 4:
        SaveData.smsText = smsBody5;
        break;
      default:
        break;
    }
    SaveData.smsUrl = smsAddress;
  }

  /**
   * Reads /s.bin as two blocks, each a short count, an int byte length and that many UTF strings:
   * first the interface texts, then the dialogue lines.
   */
  private static void loadStrings()
  {
    try
    {
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
      int uiCount = in.readShort();
      int uiLength = in.readInt();

      // When uiTexts already exist the block is skipped by its byte length, so only dataTexts are
      // decoded again.
      if (uiTexts == null)
      {
        uiTexts = new String[uiCount];
        for (int l = 0; l < uiCount; l++)
        {
          uiTexts[l] = in.readUTF();
        }
      }
      else
        in.skip(uiLength);

      // The second block's byte length is read and dropped because its strings are always decoded.
      int dataCount = in.readShort();
      in.readInt();
      dataTexts = new String[dataCount];
      for (int i = 0; i < dataCount; i++)
      {
        dataTexts[i] = in.readUTF();
      }
      in.close();
    }
    catch (IOException ie)
    {
      TraceLog.printTrace(ie);
    }
  }

  /**
   * Starts a short sound when sound is on: type 0 is the menu tick, other types index
   * effectPlayers. Failures, such as a call before the menu loader has built the players, are only
   * logged.
   */
  public static void playSound(int type)
  {
    if (!soundOn)
      return;

    try
    {
      // Rotation: players 0, 1, 2, 0 and so on are tried in turn; if the one due is still playing,
      // this tick is dropped and the rotation stays on it.
      if (type == 0)
      {
        // A player that is still playing is not restarted and the rotation index stays where it is.
        if (sfxPlayers[sfxIndex].getState() == Player.STARTED)
          return;

        sfxPlayers[sfxIndex].start();
        System.currentTimeMillis();
        sfxIndex++;
        if (sfxIndex >= 3)
        {
          sfxIndex = 0;
        }
      }
      else
      {
        // An effect already playing is left to finish rather than restarted.
        if (effectPlayers[type].getState() != Player.STARTED)
        {
          effectPlayers[type].start();
          System.currentTimeMillis();
        }
      }
    }
    catch (Exception e)
    {
      TraceLog.printTrace(e);
    }
  }

  /**
   * Replaces the looping background track. Track 8 is the title, 9 to 14 are stage indexes 0 to 5
   * (9 + stageIndex) cycling through three files, so stage index 3 reuses the first stage's file,
   * and 15 is the boss track.
   */
  public static void playStageMusic(int track)
  {
    // Recorded before the musicOn check so that turning music on later, or resuming from pause,
    // plays the right track.
    currentMusic = track;
    if (!musicOn)
    {
      return;
    }

    switch (track)
    {
      case 8: // 标题音乐
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("title.mid");
        GameUtil.playLoop(bgmPlayer);
        return;
      }

      case 9:
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("stage_1.mid");
        GameUtil.playLoop(bgmPlayer);
        return;
      }

      case 10:
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("stage_2.mid");
        GameUtil.playLoop(bgmPlayer);
        return;
      }

      case 11:
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("stage_3.mid");
        GameUtil.playLoop(bgmPlayer);
        return;
      }

      case 12:
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("stage_1.mid");
        GameUtil.playLoop(bgmPlayer);
        return;
      }

      case 13:
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("stage_2.mid");
        GameUtil.playLoop(bgmPlayer);
        return;
      }

      case 14:
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("stage_3.mid");
        GameUtil.playLoop(bgmPlayer);
        return;
      }

      // The boss track gets a loop count of 1 before GameUtil.playLoop; unknown tracks change
      // nothing and the current player keeps going.
      case 15:
      {
        GameUtil.closePlayer(bgmPlayer);
        bgmPlayer = GameUtil.loadSound("boss_fight.mid");
        bgmPlayer.setLoopCount(1);
        GameUtil.playLoop(bgmPlayer);
        break;
      }

      default:
        break;
    }
  }

  /**
   * Allocates the pool; the link arrays stay unlinked until resetActors, which both loaders call
   * at their first step.
   */
  private static void initActors()
  {
    actors = new Ship[200];
    nextActor = new short[200];
    prevActor = new short[200];
    sortNext = new short[200];
    slotlessIds = new int[200];
    for (int i = 0; i < 200; i++)
    {
      actors[i] = new Ship();
    }
  }

  /**
   * Rebuilds both lists: every index chained 0→1→…→199 on the free list and the active list empty.
   * slotlessIds[i] starts at -i-256, the negative id given to an actor at index i that has no map
   * slot, so index 5 gets -261.
   */
  private static void resetActors()
  {
    actorCount = 0;
    for (int i = 0; i < 200; i++)
    {
      nextActor[i] = (short) (i + 1);
      prevActor[i] = (short) (i - 1);
      actors[i].index = -1;
      actors[i].reset();
      slotlessIds[i] = -i - 256;
      actors[i].children = null;
    }

    prevActor[0] = -1;
    nextActor[199] = -1;
    firstActor = -1;
    freeActor = 0;
  }

  /**
   * Sized by slotCount, so it must run after loadStageData; the stage loader calls it at step 100,
   * after the stage bytes were parsed at step 20.
   */
  private static void clearActorMap()
  {
    slotOccupant = null;
    // Every slot starts empty; frameCounter is zeroed too, so the hit rhythm and animations start
    // fresh for the stage.
    slotOccupant = new short[slotCount];
    for (int i = 0; i < slotCount; i++)
    {
      slotOccupant[i] = -1;
    }
    frameCounter = 0;
  }

  /**
   * Takes the head of the free list and pushes it onto the front of the active list. j >= 0 ties
   * the actor to map slot j, which must be empty unless force is set; j < 0 spawns an actor with
   * no slot. Returns null, changing nothing, when the pool is empty, the slot is taken or activate
   * refuses.
   */
  static Ship spawnActor(int j, boolean force)
  {
    // freeActor is -1 once all 200 indexes are live.
    short i = (short) freeActor;
    if (i < 0)
    {
      return null;
    }
    // A negative j never reads slotOccupant; force lets a slot be taken even when it is occupied.
    boolean slotAvailable = j < 0 || force || slotOccupant[j] < 0;
    if (!slotAvailable)
    {
      return null;
    }
    // activate runs before any list change, so a refusal leaves both lists and the slot map as
    // they were.
    if (!actors[i].activate(i, j))
    {
      return null;
    }
    if (j >= 0)
    {
      slotOccupant[j] = i;
    }
    else
    {
      // Slotless actors take their negative slotlessIds id as recordIndex. Because j is reassigned
      // here, enterState below only runs for actors bound to a map slot.
      j = actors[i].recordIndex = slotlessIds[i];
    }
    // Pop the free head: the new head, if any, loses its back link.
    if ((freeActor = nextActor[i]) >= 0)
    {
      prevActor[freeActor] = -1;
    }
    // Push onto the front of the active list, so firstActor is always the newest live actor.
    nextActor[i] = (short) firstActor;
    if (firstActor >= 0)
    {
      prevActor[firstActor] = i;
    }
    firstActor = i;
    actorCount++;
    System.out.println("++Actor==" + actorCount);
    if (j >= 0)
    {
      actors[i].enterState();
    }
    return actors[i];
  }

  /**
   * Undoes spawnActor for pool index i. If the ship's release() refuses, nothing changes and null
   * is returned; otherwise its slot is freed, it moves to the head of the free list and the ship
   * is returned for the caller to reset.
   */
  static Ship releaseShip(int i)
  {
    if (!actors[i].release())
    {
      return null;
    }
    // A recordIndex of 0 or more is a map slot; below 0 it is the slotless id.
    int j = actors[i].recordIndex;
    if (j >= 0)
    {
      slotOccupant[j] = -1;
    }
    else
    {
      // Shifts this index's slotless id so the next slotless actor here gets a different one: -261
      // becomes -517.
      slotlessIds[i] -= 256;
    }
    // Unlink from the active list, moving firstActor when this was the head.
    if (prevActor[i] >= 0)
    {
      nextActor[prevActor[i]] = nextActor[i];
    }
    else
    {
      firstActor = nextActor[i];
    }
    if (nextActor[i] >= 0)
    {
      prevActor[nextActor[i]] = prevActor[i];
    }
    // Then push onto the free list, so the index just freed is the next one spawned.
    prevActor[i] = -1;
    nextActor[i] = (short) freeActor;
    if (freeActor >= 0)
    {
      prevActor[freeActor] = (short) i;
    }
    freeActor = i;
    actorCount--;
    System.out.println("--Actor==" + actorCount);
    return actors[i];
  }

  // 解析舞台数据：每个记录包含标志和碰撞框
  private static void loadStageData()
  {
    // Layout: a 2-byte slot count, then one record per slot, each starting with a 2-byte length L
    // and taking 6 + L bytes.
    slotCount = readBigEndian(stageData, 0, 2);
    stageOffsets = new int[slotCount];
    int offset = 2;
    hitBoxes = new short[slotCount << 2];
    mapFlags = new int[slotCount];
    for (int slot = 0; slot < slotCount; slot++)
    {
      stageOffsets[slot] = offset;
      // Flags come from 4 bytes at +4, but only the low 16 bits survive the short cast,
      // sign-extended.
      mapFlags[slot] = (short) readBigEndian(stageData, offset + 4, 4);
      // The slot box is four 2-byte values at +14, +16, +18 and +20.
      hitBoxes[slot << 2] = (short) readBigEndian(stageData, offset + 14, 2);
      hitBoxes[(slot << 2) + 1] = (short) readBigEndian(stageData, offset + 16, 2);
      hitBoxes[(slot << 2) + 2] = (short) readBigEndian(stageData, offset + 18, 2);
      hitBoxes[(slot << 2) + 3] = (short) readBigEndian(stageData, offset + 20, 2);
      // A record at offset 2 with L = 30 puts the next record at 38.
      offset += 6 + readBigEndian(stageData, offset, 2);
    }
  }

  /**
   * 以大端格式读取一个整数
   */
  static int readBigEndian(byte[] data, int offset, int length)
  {
    // Each byte is masked to 0–255 and shifted in from the right: {0x01, 0x02} with length 2 gives
    // 258. Length 4 fills the int, so a first byte of 0x80 or more gives a negative result.
    int value = 0;
    for (int i = 0; i < length; i++)
    {
      value <<= 8;
      value |= data[offset + i] & 0xFF;
    }
    return value;
  }

  /**
   * 检查两个矩形区域是否有重叠。
   */
  private static boolean rectsIntersect(int[] r1, int[] r2)
  {
    // Rects are {left, top, right, bottom}. Zero width in either makes them miss, and edges that
    // only touch don't count: {0, 0, 10, 10} and {10, 0, 20, 10} miss because 10 < 10 fails.
    if (r1[0] == r1[2] || r2[0] == r2[2])
    {
      return false;
    }
    return r1[0] < r2[2] && r1[2] > r2[0]
        && r1[1] < r2[3] && r1[3] > r2[1];
  }

  /**
   * Copies slot i's box into the caller's array and returns it, so a test can nest the call; the
   * caller's array is overwritten.
   */
  private static int[] getStageRect(int i, int[] rect)
  {
    rect[0] = hitBoxes[i << 2];
    rect[1] = hitBoxes[(i << 2) + 1];
    rect[2] = hitBoxes[(i << 2) + 2];
    rect[3] = hitBoxes[(i << 2) + 3];
    return rect;
  }

  /**
   * 创建新的精灵，并从.data文件加载帧描述。
   */
  private void loadSprite(String filename, int id, boolean isGlobal, int lineCount,
                          int bytesPerRecord) throws IOException
  {
    // Frame data comes from /<filename>.data and images from /<filename> through ImageLoader with
    // lineCount; the result replaces whatever sprites[id] held.
    String filePath = "/" + filename + ".data";
    assetStream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
    // 加载数据
    TileMap sprite = new TileMap();
    sprite.load(assetStream);
    sprites[id] = sprite;
    assetStream.close();
    assetStream = null;
    // 现在加载图片
    sprite = sprites[id];
    Image[] images = imageLoader.load("/" + filename,
        lineCount, false, 0);
    sprite.images = new Image[images.length];
    sprite.images = images;
    // The cache entry points at the same array as the sprite, so clearing both releases the
    // images.
    spriteImageCache[id] = sprites[id].images;
  }

  /**
   * One frame: take a key snapshot, derive hit and double-tap bits, run the current screen, then
   * count the frame. An exception is logged and ends only this frame.
   */
  protected final void paint(Graphics g)
  {
    try
    {
      // Stored for the static draw helpers, which draw through canvasGraphics rather than a
      // parameter.
      canvasGraphics = g;
      DirectUtils.getDirectGraphics(g);
      canvasGraphics.fillRect(0, 0, 320, 240);
      // 从按键队列取出下一个状态
      int flags;
      // One queued snapshot per frame, so a press and release arriving between two frames are
      // still seen on separate frames: the press queues mask 1, the release queues 0, frame one
      // sees 1 and frame two sees 0. With the queue empty the live mask is used.
      if (queueTail == queueHead)
      {
        flags = keyInput;
      }
      else
      {
        flags = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
      }

      // Hit bits are those set now but not last frame: 0b0001 before and 0b0011 now give 0b0010.
      keyHit = ~keyState & flags;
      keyState = flags;

      // A hit equal to the last one within 4 frames becomes a double tap and clears lastHit, so a
      // third tap starts a new pair; hits at frames 0 and 3 pair, hits at frames 0 and 4 don't.
      hitTimer++;
      if (keyHit != 0)
      {
        if (lastHit != 0 && hitTimer < 4 && lastHit == keyHit)
        {
          keyDouble = keyHit;
          lastHit = 0;
        }
        else
        {
          hitTimer = 0;
          keyDouble = 0;
          lastHit = keyHit;
        }
      }
      else if (keyDouble != 0)
      {
        keyDouble = 0;
      }

      // 未激活时只开放第一关
      if (SaveData.soundFlags[0] == 0)
      {
        unlockedStages = 1;
      }
      switch (gameState)
      {
        // Logo
        case 0:
        {
          // drawLogo returns true once the logo sequence is over.
          if (drawLogo())
          {
            changeState(1);
          }
          break;
        } // case 0

        // 声音选择
        case 1:
        {
          // 65536 is the left soft key (code -6). 1228800 is fire, right soft, '#' and '*'
          // together, so any of those goes on with sound off.
          if (isKeyHit(65536))
          {
            soundOn = true;
            musicOn = true;
            changeState(6);
          }
          else if (isKeyHit(1228800))
          {
            changeState(6);
          }

          canvasGraphics.setColor(0xFFFFFF);

          drawBitmapText(0, uiTexts[0], 0, 160, 80, 1, 320, 1);
          drawBitmapText(0, uiTexts[1], 0, 10, 220, 1, 320, 1);
          drawBitmapText(0, uiTexts[2], 0, 310, 220, 1, 320, 1);

          break;
        } // case 1

        // 开始...
        case 2:
        {
          drawBackground(gameState);
          drawBackground(gameState);

          canvasGraphics.setClip(0, 0, 320, 240);
          drawStateText(1);

          // Any newly pressed key leaves the title; the title track is closed and the menu idle
          // count starts over.
          if (isKeyPressed())
          {
            changeState(3);
            GameUtil.closePlayer(bgmPlayer);
            frameCounter = 0;
          }

          break;
        } // case 2

        // 菜单界面
        case 3:
        {
          drawBackground(gameState);
          drawMenuFrame(3);
          // No up or down press for 250 frames replays the intro; moving the cursor resets the
          // count, and with run() spending at least 60 ms per frame this takes 15 s or more.
          if (frameCounter > 250)
          {
            resetTimer();
            changeState(21);
          }
          // On the first menu visit BackgroundTask(0) is started and its result polled each frame;
          // once it reports done, loadRecord decodes recordData and loadState becomes 1, after
          // which the loading screens save.
          if (loadState == 0)
          {
            if (backgroundTask == null)
            {
              backgroundTask = new BackgroundTask(0);
              backgroundTask.start();
            }

            boolean finished;

            if (backgroundTask.result)
            {
              loadRecord();
              backgroundTask = null;
              finished = true;
            }
            else
            {
              finished = false;
            }

            if (finished)
            {
              loadState = 1;
            }
          }

          // 5 is up or left and 10 is down or right, so either pair of direction keys moves the
          // row.
          if (isKeyHit(5))
          {
            menuIndex--;
            frameCounter = 0;
            playSound(0);
          }
          else if (isKeyHit(10))
          {
            menuIndex++;
            frameCounter = 0;
            playSound(0);
          }
          else if (isKeyHit(1114112))
          {
            // 选择
            if (menuIndex == 0)
            {
              // Fire or left soft (1114112) acts on the row: 0 plane select, 1 forum page, 2
              // requests ranks and shows them, 3 options, 4 help, 5 best scores, 6 starts
              // BackgroundTask(2), 7 info, 8 exit.
              changeState(4);
            }
            else if (menuIndex == 1)
            {
              forum.enterPage(10);
            }
            else if (menuIndex == 2)
            {
              forum.getRankData(3, forumListener);
              changeState(24);
            }
            else if (menuIndex == 3)
            {
              changeState(29);
            }
            else if (menuIndex == 4)
            {
              changeState(28);
            }
            else if (menuIndex == 5)
            {
              changeState(13);
            }
            else if (menuIndex == 6)
            {
              new BackgroundTask(2).start();
            }
            else if (menuIndex == 7)
            {
              changeState(270);
            }
            else if (menuIndex == 8)
            {
              changeState(30);
            }
            playSound(1);
          }
          else if (isKeyHit(131072))
          {
            // Right soft (131072) goes back to the title screen.
            changeState(2);

            playSound(1);
          }

          // Wrap over the nine rows: one step up from row 0 lands on row 8.
          if (menuIndex < 0)
          {
            menuIndex = menuEntries.length - 1;
          }
          else
          {
            if (menuIndex > menuEntries.length - 1)
            {
              menuIndex = 0;
            }
          }
          // Row 6 draws a fixed image when the game-centre name equals the literal in the code and
          // otherwise prints the name.
          if (menuEntries[menuIndex] == -1)
          {
            String gameCenterName = qqsms.getGameCenterName();
            if (gameCenterName.equals("QQ\u6e38\u620f\u4e2d\u5fc3"))
            {
              menuSprites.draw(0, 14, 130, 190, false, false, 0);
            }
            else
            {
              canvasGraphics.setColor(0xDEFF);
              GameUtil.drawWrappedText(canvasGraphics, gameCenterName, 0, new int[]{0, 0, 185, 320, 240},
                  Graphics.TOP | Graphics.HCENTER);
            }
          }
          // Rows 1 and 2 show images in place of text labels.
          if (menuEntries[menuIndex] == -2)
          {
            menuSprites.draw(0, 12, 130, 190, false, false, 0);
          }
          if (menuEntries[menuIndex] == -3)
          {
            menuSprites.draw(0, 13, 135, 190, false, false, 0);
          }

          drawCommandBar(1, 2);
          break;
        } // case 3
        // 机体及难度选择
        case 4:
        {
          drawBackground(gameState);
          drawMenuFrame(4);
          drawStateText(4);
          // Up and down choose difficulty through menuIndex, which drawStateText(4) copies into
          // difficulty; left and right change the plane, flip the displayed plane and restart the
          // stat bars.
          if (isKeyHit(1))
          {
            menuIndex--;
            playSound(0);
          }
          else if (isKeyHit(4))
          {
            showLockHint = false;
            planeIndex++;
            secondPlaneShown = !secondPlaneShown;
            statPower = 0;
            statSpeed = 0;
            statArmor = 0;
            playSound(0);
          }
          else if (isKeyHit(8))
          {
            showLockHint = false;
            planeIndex--;
            secondPlaneShown = !secondPlaneShown;
            statPower = 0;
            statSpeed = 0;
            statArmor = 0;
            playSound(0);
          }
          else if (isKeyHit(2))
          {
            menuIndex++;
            playSound(0);
          }

          // Both cursors wrap between 0 and 1.
          if (menuIndex < 0)
          {
            menuIndex = 1;
          }
          else if (menuIndex > 1)
          {
            menuIndex = 0;
          }

          if (planeIndex < 0)
          {
            planeIndex = 1;
          }
          else if (planeIndex > 1)
          {
            planeIndex = 0;
          }
          // Leaving this labeled block early skips both the state change and this frame's hint;
          // the hint appears from the next frame on.
          lockCheck:
          {
            if (isKeyHit(1114112))
            {
              if (planeIndex == 0)
              {
                // planeType is written before the lock check.
                Ship.planeType = 0;
              }
              else
              {
                Ship.planeType = 1;
              }
              playSound(1);
              // 第二台机体需要通关后才能使用
              if (planeIndex == 1 && !sequelUnlocked)
              {
                showLockHint = true;
                break lockCheck;
              }
              changeState(5);
            }
            else if (isKeyHit(131072))
            {
              playSound(1);
              showLockHint = false;
              changeState(3);
            }

            if (showLockHint)
            {
              spriteSheet.draw(0, 63, 160, 90, false, false, 0);
            }
          }
          drawCommandBar(1, 2);
          break;
        } // case 4

        // 关卡选择界面
        case 5:
        {
          drawBackground(gameState);
          drawMenuFrame(5);
          drawStateText(5);
          if (isKeyHit(1))
          {
            menuIndex--;
            playSound(0);
          }
          else if (isKeyHit(2))
          {
            menuIndex++;
            playSound(0);
          }

          // The cursor wraps over unlocked stages only: with 3 unlocked, up from row 0 lands on
          // row 2.
          if (menuIndex < 0)
          {
            menuIndex = unlockedStages - 1;
          }
          else
          {
            if (menuIndex > unlockedStages - 1)
            {
              menuIndex = 0;
            }
          }
          if (isKeyHit(1114112))
          {
            playSound(1);
            // The chosen row becomes stageIndex and the stage loader starts.
            stageIndex = menuIndex;
            changeState(11);
          }
          else if (isKeyHit(131072))
          {
            playSound(1);
            changeState(4);
          }
          drawCommandBar(1, 2);

          break;
        } // case 5

        // 加载菜单资源
        case 6:
        {
          drawBackground(gameState);
          drawLoadingFrame();
          // Menu loader; each step runs on one frame, see stateTimer.
          switch (stateTimer)
          {
            case 10:
            {
              GameUtil.closePlayer(bgmPlayer);
              // Step 10 returns every actor to the free list and drops logo, stage, portrait and
              // plane images and the images of every sprite except ids 3 and 6. It also zeroes
              // totalScore and the score parts, so every return to the menu starts a new run.
              resetActors();

              for (int i = 0; i < logoImages.length; i++)
              {
                logoImages[i] = null;
              }

              for (int i = 0; i < beginImages.length; i++)
              {
                beginImages[i] = null;
              }
              backgroundImage = null;
              playerOneImage = null;
              playerTwoImage = null;

              if (spriteImageCache != null)
              {
                for (int i = 0; i < spriteImageCache.length; i++)
                {
                  if (i != 3 && i != 6)
                  {
                    spriteImageCache[i] = null;

                    if (sprites[i] != null)
                    {
                      sprites[i].images = null;
                    }
                  }
                }
              }

              for (int i = 0; i < npcImages.length; i++)
              {
                npcImages[i] = null;
              }

              // 重置游戏数据
              bossGauge = 0;
              totalScore = 0;
              for (int i = 0; i < scoreParts.length; i++)
              {
                scoreParts[i] = 0;
              }

              for (int i = 0; i < stageImages.length; i++)
              {
                stageImages[i] = null;
              }

              break;
            }

            case 20:
            {
              glowImage = Image.createImage("/guang.png");
              backgroundImage = Image.createImage("/background.png");
              backgroundTwo = Image.createImage("/background_two.png");
              emptyImage = Image.createImage("/background_empty.png");
              textImage = Image.createImage("/zi.png");
              break;
            }

            case 30:
            {
              playerOneImage = Image.createImage("/player_one.png");
              playerTwoImage = Image.createImage("/player_two.png");
              try
              {
                InputStream soundStream = null;
                // The players are built on the first menu load and kept for the later ones.
                if (sfxPlayers[0] == null)
                  sfxPlayers = new Player[3];
                if (effectPlayers[0] == null)
                  effectPlayers = new Player[7];
                for (int i = 0; i < 3; i++)
                {
                  if (sfxPlayers[i] != null)
                  {
                    continue;
                  }

                  soundStream = "".getClass().getResourceAsStream(
                      "/wav1.wav");
                  sfxPlayers[i] = Manager.createPlayer(soundStream,
                      "audio/x-wav");
                  sfxPlayers[i].realize();
                  sfxPlayers[i].setLoopCount(1);
                  sfxPlayers[i].prefetch();

                  soundStream.close();
                }

                String effectFile;

                // /wav1.wav to /wav7.wav go into effectPlayers 0 to 6; slots already filled are
                // skipped on later visits.
                for (int i = 0; i < 7; i++)
                {
                  if (effectPlayers[i] != null)
                  {
                    continue;
                  }

                  effectFile = "/wav" + (i + 1) + ".wav";
                  soundStream = "".getClass().getResourceAsStream(
                      effectFile);

                  effectPlayers[i] = Manager.createPlayer(soundStream,
                      "audio/x-wav");
                  effectPlayers[i].realize();
                  effectPlayers[i].setLoopCount(1);
                  effectPlayers[i].prefetch();

                  soundStream.close();
                }

              }
              catch (Exception e)
              {
                TraceLog.printTrace(e);
              }
              break;
            }

            case 40:
            {
              loadSprite("duandai", 46, false, 0, 0);
              menuSprites = sprites[46];
              break;
            }

            case 50:
            {
              Actor.releaseAll();
              break;
            }

            case 60:
            {
              // Step 60 loads the item sheet (id 5) and both plane sprites (ids 0 and 7), which
              // the plane-select page and the intro draw.
              loadSprite("item", 5, false, 0, 0);

              loadSprite("player", 0, false, 1, 0);
              loadSprite("player2", 7, false, 1, 0);

              break;
            }

            case 70:
            {
              apolloImage = Image.createImage("/apollo.png");
              dianaImage = Image.createImage("/diana.png");
              break;
            }

            case 80:
            {
              effectImages[0] = Image.createImage("/red.png");
              effectImages[1] = Image.createImage("/blue.png");
              effectImages[2] = Image.createImage("/xingqiu1.png");
              effectImages[3] = Image.createImage("/xingqiu2.png");
              // effectImages[4] shares the plane image loaded at step 30.
              effectImages[4] = playerOneImage;
              effectImages[5] = Image.createImage("/blue2.png");

              break;
            }

            case 100:
            {
              // Step 100 points itemSprites at id 5, loaded at step 60.
              itemSprites = sprites[5];
              break;
            }

            default:
              break;
          }

          stateTimer += 5;

          if (stateTimer > 100)
          {
            // From the logo or sound prompt, that is on first boot, the intro plays next with
            // fresh snow and the title track; from anywhere else the main menu opens.
            if (previousState != 1 && previousState != 0)
            {
              changeState(3);
            }
            else
            {
              // resetTimer zeroes frameCounter so the intro's frame script starts from its first
              // frame.
              resetTimer();
              changeState(21);
              initSnow(0, 0, 320, 240);
              playStageMusic(8);
            }
          }

          // Once the record has been read, saveAndWait runs each frame: it starts a save when none
          // is running and clears the task when done, so saves run back to back while this screen
          // lasts.
          if (loadState == 1)
          {
            saveAndWait();
          }

          break;
        } // case 6

        // 加载关卡资源
        case 11:
        {
          drawBackground(gameState);
          drawLoadingFrame();

          switch (stateTimer)
          {
            // Stage loader. Step 10 resets per-stage state and drops menu art; sprite ids 0, 3, 5,
            // 6, 7 and 46 keep their images for the stage and the next menu.
            case 10:
            {
              resetActors();
              StageRenderer.releaseTileImages();
              Ship.swayOffset = -20;
              Ship.swayStep = 1;
              revealStep = 0;
              extraScore = 0;
              Ship.bossIncoming = true;
              bossActive = false;
              dialogActive = false;
              dialogueReady = true;
              Ship.activeBoss = null;
              Ship.player = null;
              Ship.bossIncoming = true;

              emptyImage = null;
              backgroundImage = null;
              textImage = null;

              playerOneImage = null;
              playerTwoImage = null;
              apolloImage = null;
              dianaImage = null;

              for (int i = 0; i < Ship.tmpBoxA.length; i++)
              {
                Ship.tmpBoxB[i] = 0;
                Ship.tmpBoxC[i] = 0;
              }
              for (int i = 0; i < stageStats.length; i++)
              {
                stageStats[i] = 0;
              }
              for (int i = 0; i < scoreParts.length; i++)
              {
                scoreParts[i] = 0;
              }
              for (int i = 0; i < effectImages.length; i++)
              {
                effectImages[i] = null;
              }
              for (int i = 0; i < beginImages.length; i++)
              {
                beginImages[i] = null;
              }

              if (spriteImageCache != null)
              {
                for (int i = 0; i < spriteImageCache.length; i++)
                {
                  if (i != 3 && i != 6 && i != 0 && i != 7
                      && i != 46 && i != 5)
                  {
                    spriteImageCache[i] = null;
                    if (sprites[i] != null)
                    {
                      sprites[i].images = null;
                    }
                  }
                }

              }
              break;
            }

            case 20:
            {
              // 从c.bin读取当前关卡的数据块
              int stageIdx = stageIndex;
              DataInputStream stageStream;
              // /c.bin: an unsigned short stage count, then one 4-byte end offset per stage, then
              // the stage blocks back to back.
              stageStream = new DataInputStream("/c.bin".getClass().getResourceAsStream("/c.bin"));
              stageCount = stageStream.readUnsignedShort();
              stageTable = new byte[stageCount << 2];
              stageStream.readFully(stageTable, 0, stageCount << 2);

              int startOffset = 0;
              // Stage i spans from the previous entry's offset (0 for stage 0) to its own: with
              // entries 100 and 250, stage 1 skips 100 bytes after the table and reads 150.
              if (stageIdx > 0)
              {
                startOffset = readBigEndian(stageTable, (stageIdx - 1) << 2, 4);
              }
              stageStream.skip(startOffset);

              startOffset = 0;
              if (stageIdx > 0)
              {
                startOffset = readBigEndian(stageTable, (stageIdx - 1) << 2, 4);
              }
              int stageSize;
              stageData = new byte[stageSize = (readBigEndian(stageTable, stageIdx << 2, 4) - startOffset)];
              stageStream.readFully(stageData, 0, stageSize);
              stageStream.close();
              System.gc();

              // 解析舞台数据
              loadStageData();
              break;
            } // end of case 20

            case 30:
            {
              int[] stageDesc = new int[0];
              // loadStage gets an empty descriptor array; its return value is both the starting
              // scroll and the scroll limit.
              scrollX = scrollLimit = StageRenderer.loadStage(stageDesc, stageIndex);
              break;
            }

            case 40:
            {
              // Step 40 loads the sprite matching the chosen plane and frees the other plane's
              // images: id 7's for plane 0, id 0's for plane 1.
              if (Ship.planeType == 0)
              {
                loadSprite("baoxian1", 8, false, 0, 0);

                spriteImageCache[7] = null;
                sprites[7].images = null;
              }
              else
              {
                loadSprite("baoxian2", 9, false, 0, 0);

                spriteImageCache[0] = null;
                sprites[0].images = null;
              }
              loadSprite("bang", 4, false, 0, 0);
              loadSprite("effect", 1, false, 0, 0);
              loadSprite("enemy_bullet", 2, false, 0, 0);
              break;
            }

            case 50:
            {
              // Step 50 loads each stage's enemy and boss sprites into fixed ids; a stage index
              // with no case loads none.
              switch (stageIndex)
              {
                // 第一关
                case 0:
                {
                  loadSprite("ST4", 27, false, 1, 0);
                  loadSprite("SP1", 11, false, 0, 0);
                  loadSprite("ST6", 28, false, 1, 0);

                  webImage = Image.createImage("/web.png");
                  sceneImage = Image.createImage("/chahua_1.png");
                  loadSprite("BP2", 15, false, 1, 0);

                  loadSprite("BT1", 19, false, 1, 0);
                  loadSprite("PT4", 24, false, 1, 0);
                  loadSprite("boss1", 31, false, 1, 0);
                  loadSprite("boss1_effect", 32, false, 0, 0);
                  loadSprite("help", 44, false, 0, 0);
                  break;
                }

                case 1:
                {
                  loadSprite("SP1", 11, false, 0, 0);
                  loadSprite("BP2", 15, false, 1, 0);
                  loadSprite("ST1", 25, false, 1, 0);
                  loadSprite("BT5", 20, false, 1, 0);
                  loadSprite("PT2", 23, false, 1, 0);
                  loadSprite("BT1", 19, false, 1, 0);
                  loadSprite("boss3", 35, false, 1, 0);
                  loadSprite("boss3_effect", 36, false, 0, 0);
                  loadSprite("stone", 45, false, 0, 0);
                  break;
                }

                case 2:
                {
                  loadSprite("SP6", 14, false, 0, 0);
                  loadSprite("ST2", 26, false, 1, 0);
                  loadSprite("BP5", 17, false, 1, 0);
                  loadSprite("PT2", 23, false, 1, 0);
                  loadSprite("SH2", 29, false, 1, 0);
                  loadSprite("SH3", 30, false, 1, 0);
                  loadSprite("PT4", 24, false, 1, 0);
                  loadSprite("BP2", 15, false, 1, 0);
                  loadSprite("boss2", 33, false, 1, 0);
                  loadSprite("boss2_effect", 34, false, 0, 0);
                  break;
                }

                case 3:
                {
                  loadSprite("SP3", 12, false, 0, 0);
                  loadSprite("BP7", 18, false, 1, 0);
                  loadSprite("ST4", 27, false, 1, 0);
                  loadSprite("boss5", 39, false, 1, 0);
                  loadSprite("boss5_effect", 40, false, 0, 0);
                  loadSprite("BT6", 21, false, 1, 0);
                  loadSprite("PT1", 22, false, 1, 0);
                  break;
                }

                case 4:
                {
                  loadSprite("BP7", 18, false, 1, 0);
                  loadSprite("BT5", 20, false, 1, 0);
                  loadSprite("SP6", 14, false, 0, 0);
                  loadSprite("BT6", 21, false, 1, 0);
                  loadSprite("PT4", 24, false, 1, 0);
                  loadSprite("PT1", 22, false, 1, 0);
                  loadSprite("boss4", 37, false, 1, 0);
                  loadSprite("boss4_effect", 38, false, 0, 0);
                  break;
                }

                case 5:
                {
                  loadSprite("SP4", 13, false, 0, 0);
                  loadSprite("BP5", 17, false, 1, 0);
                  loadSprite("BP7", 18, false, 1, 0);
                  loadSprite("BT5", 20, false, 1, 0);
                  loadSprite("ST1", 25, false, 1, 0);
                  loadSprite("PT1", 22, false, 1, 0);
                  loadSprite("boss6", 41, false, 1, 0);
                  loadSprite("boss6_effect", 42, false, 0, 0);
                  break;
                }

                default:
                  break;
              }

              break;
            }

            case 60:
            {
              // Step 60 loads the overlay image in stageImages[0] and sprite id 16 for every
              // stage.
              stageImages[0] = Image.createImage("/yun.png");

              loadSprite("BP3", 16, false, 1, 0);

              if (SaveData.soundFlags[0] == 0)
              {
              }
              break;
            }

            case 70:
            {
              if (Ship.planeType == 0)
              {
                npcImages[0] = Image.createImage("/player1.png");
              }
              else
              {
                npcImages[0] = Image.createImage("/player2.png");
              }
              npcImages[1] = Image.createImage("/NPC3.png");
              npcImages[2] = Image.createImage("/NPC4.png");
              npcImages[3] = Image.createImage("/NPC5.png");
              npcImages[4] = Image.createImage("/NPC6.png");
              npcImages[5] = Image.createImage("/NPC7.png");
              break;
            }

            case 80:
            {
              beginImages[0] = Image.createImage("/begin_"
                  + (stageIndex + 1) + "_1.png");
              beginImages[1] = Image.createImage("/begin_"
                  + (stageIndex + 1) + "_2.png");
              beginImages[2] = Image.createImage("/begin_"
                  + (stageIndex + 1) + "_3.png");
              break;
            }

            case 90:
            {
              if (Ship.planeType == 0)
              {
                shadowImage = Image.createImage("/shadow_1.png");
              }
              else
              {
                shadowImage = Image.createImage("/shadow_2.png");
              }
              break;
            }

            case 100:
            {
              clearActorMap();
              playStageMusic(9 + stageIndex);
              break;
            } // end of case 100

            default:
              break;
          } // end of switch-case

          stateTimer += 5;

          if (stateTimer > 100 && stageIndex == 0)
          {
            changeState(20);
            sceneX = 40;
            textY = 260;
            storyIndex = 0;
            textScrolling = true;
          }
          else if (stateTimer > 100)
          {
            changeState(18);
          }

          if (loadState == 1)
          {
            saveAndWait();
          }

          break;
        } // end of case 11
        // 游戏中画面
        case 12:
        {
          if (!dialogActive)
          {
            updateActors();
          }

          renderActors(canvasGraphics);
          drawHud();

          drawCommandBar(0, 3);

          break;
        } // case 12

        case 13:
        {
          drawBackground(gameState);
          drawBestScoresPage();
          drawCommandBar(0, 2);
          break;
        } // case 13

        case 15:
        {
          if (previousState != 12)
          {
            updateActors();
          }
          renderActors(canvasGraphics);
          GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x4F000000);
          drawUploadPage();

          if (previousState == 12)
          {
            drawCommandBar(4, 2);
            break;
          }
          drawCommandBar(0, 1);
          break;
        } // case 15

        case 16:
        {
          if (previousState != 12 && previousState != 29 && previousState != 28 && previousState != 17)
          {
            GameUtil.closePlayer(bgmPlayer);

            canvasGraphics.setColor(0x000000);
            canvasGraphics.setClip(0, 0, 320, 240);
            canvasGraphics.fillRect(0, 0, 320, 240);

            drawBitmapText(0, uiTexts[33], 0, 160, 80, 1, 320, 1);

            drawCommandBar(0, 2);

            if (isKeyHit(131072))
            {
              if (musicOn)
              {
                playStageMusic(currentMusic);
              }
              changeState(previousState);
            }
            return;
          }
          renderActors(canvasGraphics);
          GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x4F000000);
          drawPauseMenu();
          drawCommandBar(1, 2);

          break;
        } // case 16

        case 17:
        {
          renderActors(canvasGraphics);
          GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x4F000000);
          drawResultPage();

          break;
        } // case 17

        case 18:
        {
          updateActors();

          renderActors(canvasGraphics);
          Ship.updateTransition();

          break;
        } // case 18

        case 19:
        {
          renderActors(canvasGraphics);

          Ship.updateTransition();
          Actor.releaseAll();

          break;
        } // case 19

        // 剧情动画
        case 20:
        {
          drawStageIntro();
          drawCommandBar(0, 5);

          break;
        }

        // 片头动画
        case 21:
        {
          updateSnow();
          drawSnow(canvasGraphics);

          if (frameCounter >= 112)
          {
            canvasGraphics.drawImage(emptyImage, 0, 0, 0);
          }
          else
          {
            if (planetY1 < (effectImages[2].getHeight() + 240))
            {
              canvasGraphics.drawImage(effectImages[2], 320, planetY1, Graphics.BOTTOM | Graphics.RIGHT);
              planetY1 += 10;
            }
            else
            {
              planetY1 = 0;
            }
            if (planetY2 < (effectImages[3].getHeight() + 240))
            {
              canvasGraphics.drawImage(effectImages[3], 0, planetY2, Graphics.BOTTOM | Graphics.LEFT);
              planetY2 += 5;
            }
            else
            {
              planetY2 = 0;
            }
          }

          switch (frameCounter)
          {
            case 1:
              playStageMusic(8);
              leftShipY = 300;
              rightShipY = 280;
              break;
            case 2:
              leftShipY = 260;
              rightShipY = 240;
              break;
            case 3:
              leftShipY = 220;
              rightShipY = 200;
              break;
            case 4:
              leftShipY = 180;
              rightShipY = 160;
              break;
            case 5:
              leftShipY = 160;
              rightShipY = 140;
              break;
            case 6:
            case 8:
              leftShipY = 150;
              rightShipY = 110;
              break;
            case 9:
              leftShipY = 160;
              rightShipY = 140;
              break;
            case 10:
              leftShipY = 170;
              rightShipY = 160;
              break;
            case 11:
              leftShipY = 180;
              rightShipY = 170;
              break;
            case 12:
              leftShipY = 190;
              rightShipY = 180;
              break;
            case 13:
              leftShipY = 200;
              rightShipY = 190;
              break;
            case 14:
              leftShipY = 210;
              rightShipY = 200;
              break;
            case 15:
              leftShipY = 220;
              rightShipY = 210;
              break;
            case 16:
              leftShipY = 230;
              rightShipY = 220;
              break;
            case 17:
              leftShipY = 240;
              rightShipY = 230;
              break;
            case 18:
              leftShipY = 250;
              rightShipY = 240;
              break;
            case 59:
              canvasGraphics.setColor(0xFFFFFF);
              canvasGraphics.fillRect(0, 0, 320, 240);
              break;
            case 60:
              drawImageAt(effectImages[0], -80, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 61:
              drawImageAt(effectImages[0], 0, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 62:
              drawImageAt(effectImages[0], 80, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 63:
              drawImageAt(effectImages[0], 106, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 64:
              drawImageAt(effectImages[0], 116, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 65:
              drawImageAt(effectImages[0], 126, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 66:
              drawImageAt(effectImages[0], 131, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 67:
              drawImageAt(effectImages[0], 136, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 68:
              drawImageAt(effectImages[0], 163, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 69:
            case 70:
            case 71:
            case 72:
              drawImageAt(effectImages[0], 160, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 73:
              drawImageAt(effectImages[0], 240, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 74:
              drawImageAt(effectImages[0], 266, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 75:
              drawImageAt(effectImages[0], 276, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 76:
              drawImageAt(effectImages[0], 286, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 77:
              drawImageAt(effectImages[0], 291, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 78:
              drawImageAt(effectImages[0], 296, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 79:
              drawImageAt(effectImages[0], 320, 0, Graphics.TOP | Graphics.HCENTER);
              break;
            case 80:
              drawImageAt(effectImages[0], 400, 0, Graphics.TOP | Graphics.HCENTER);
              break;

            case 83:
              canvasGraphics.setColor(0xFFFFFF);
              canvasGraphics.fillRect(0, 0, 320, 240);
              break;
            case 84:
              drawImageAt(effectImages[1], 400, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 85:
              drawImageAt(effectImages[1], 320, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 86:
              drawImageAt(effectImages[1], 296, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 87:
              drawImageAt(effectImages[1], 291, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 88:
              drawImageAt(effectImages[1], 286, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 89:
              drawImageAt(effectImages[1], 276, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 90:
              drawImageAt(effectImages[1], 266, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 91:
              drawImageAt(effectImages[1], 155, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 92:
            case 93:
            case 94:
            case 95:
              drawImageAt(effectImages[1], 160, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 96:
              drawImageAt(effectImages[1], 165, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 97:
              drawImageAt(effectImages[1], 136, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 98:
              drawImageAt(effectImages[1], 131, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 99:
              drawImageAt(effectImages[1], 126, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 100:
              drawImageAt(effectImages[1], 116, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 101:
              drawImageAt(effectImages[1], 106, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 102:
              drawImageAt(effectImages[1], 80, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 103:
              drawImageAt(effectImages[1], 0, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            case 104:
              drawImageAt(effectImages[1], -80, 240, Graphics.BOTTOM | Graphics.HCENTER);
              break;

            // 逐渐变暗
            case 105:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x1F000000);
              break;
            case 106:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x3F000000);
              break;
            case 107:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x5F000000);
              break;
            case 108:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x7F000000);
              break;
            case 109:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x9F000000);
              break;
            case 110:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0xBF000000);
              break;
            case 111:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0xDF000000);
              break;

            case 112:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0xFF000000);
              drawSpriteFrame(0, 17 + frameCounter % 5, 55, leftShipY, false,
                  false, 0);
              drawSpriteFrame(7, 1 + frameCounter % 5, 180, rightShipY, false,
                  false, 0);
              break;

            case 113:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x9F000000);
              drawSpriteFrame(0, 17 + frameCounter % 5, 55, leftShipY - 30,
                  false, false, 0);
              drawSpriteFrame(7, 1 + frameCounter % 5, 180, rightShipY - 30,
                  false, false, 0);
              break;

            case 114:
              GameUtil.fillRectDirect(canvasGraphics, 0, 0, 320, 240, 0x4F000000);
              drawSpriteFrame(0, 17 + frameCounter % 5, 55, 0, false,
                  false, 0);
              drawSpriteFrame(7, 1 + frameCounter % 5, 180, 0, false,
                  false, 0);
              break;

            case 117:
              canvasGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                  effectImages[4].getHeight(), Sprite.TRANS_MIRROR, 240, 60, Graphics.TOP | Graphics.HCENTER);
              drawImageAt(splashLogo, 0, 5, Graphics.TOP | Graphics.HCENTER);
              break;

            case 118:
              canvasGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                  effectImages[4].getHeight(), Sprite.TRANS_MIRROR, 200, 90, Graphics.TOP | Graphics.HCENTER);
              drawImageAt(splashLogo, 80, 5, Graphics.TOP | Graphics.HCENTER);
              break;

            case 119:
              drawImageAt(effectImages[5], 230, 80, Graphics.HCENTER | Graphics.VCENTER);
              canvasGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                  effectImages[4].getHeight(), Sprite.TRANS_MIRROR, 180, 110, Graphics.TOP | Graphics.HCENTER);

              drawImageAt(splashLogo, 100, 5, Graphics.TOP | Graphics.HCENTER);
              break;

            case 120:
              drawImageAt(effectImages[5], 135, 130, Graphics.HCENTER | Graphics.VCENTER);
              canvasGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                  effectImages[4].getHeight(), Sprite.TRANS_MIRROR, 155, 120, Graphics.TOP | Graphics.HCENTER);
              drawImageAt(splashLogo, 110, 5, Graphics.TOP | Graphics.HCENTER);
              break;

            case 121:
              drawImageAt(effectImages[5], 130, 140, Graphics.HCENTER | Graphics.VCENTER);
              canvasGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                  effectImages[4].getHeight(), Sprite.TRANS_MIRROR, 150, 130, Graphics.TOP | Graphics.HCENTER);
              drawImageAt(splashLogo, 160, 5, Graphics.TOP | Graphics.HCENTER);
              break;

            case 122:
              canvasGraphics.setColor(0xFFFFFF);
              canvasGraphics.fillRect(0, 0, 320, 240);
              break;

            case 123:
              changeState(2);
              break;

            default:
              break;
          }

          if (frameCounter >= 112)
          {
            if (flameFrame <= 6)
            {
              drawSpriteFrame(0, 32 + flameFrame, 50, leftShipY + 90, false,
                  false, 0);
              drawSpriteFrame(0, 32 + flameFrame, 60, leftShipY + 90, false,
                  false, 0);
              drawSpriteFrame(0, 32 + flameFrame, 180, rightShipY + 90, false,
                  false, 0);
              flameFrame++;
            }

            if (frameCounter > 122)
            {
              canvasGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
          }
          else
          {
            drawSpriteFrame(0, 17 + frameCounter % 5, 55, leftShipY,
                false, false, 0);
            drawSpriteFrame(7, 1 + frameCounter % 5, 180, rightShipY,
                false, false, 0);
            leftShipY -= leftShipStep;
            rightShipY -= rightShipStep;
            if (frameCounter > 30)
            {
              if (leftShipY >= 190)
              {
                leftShipY = 190;
              }
              if (rightShipY >= 160)
              {
                rightShipY = 160;
              }
            }

            if (frameCounter > 30)
            {
              if (frameCounter % 30 == 0)
              {
                rightShipStep = -rightShipStep;
              }
              if (frameCounter % 20 == 0)
              {
                leftShipStep = -leftShipStep;
              }
            }
          }
          if (isKeyHit(131072))
          {
            changeState(2);
          }
          drawCommandBar(0, 5);
          break;
        } // case 21

        case 22:
        {
          drawBackground(gameState);
          drawShopPage();
          drawCommandBar(1, 2);
          break;
        } // case 22

        case 23:
        {
          canvasGraphics.fillRect(0, 0, 320, 240);
          SaveData.render(g);
          SaveData.update();

          if (SaveData.phase == 2)
          {
            drawCommandBar(1, 0);
            break;
          }
          drawCommandBar(1, 2);
          break;
        } // case 23

        // QQ论坛排行
        case 24:
        {
          if (isKeyHit(131072))
          {
            if (forumResponse[1] != null)
            {
              forumResponse[1] = null;
            }
            playSound(1);
            changeState(3);
            return;
          }
          if (isKeyHit(65536))
          {
            forum.enterPage(10);
            playSound(1);
          }

          drawBackground(5);

          drawWrappedText("\u79ef\u5206\u6392\u884c", canvasGraphics, 0, 1024, 130, 8, 220, 300, 2);
          drawWrappedText("\u6392\u540d", canvasGraphics, 0, 1024, 0, 30, 220, 300, 2);
          drawWrappedText("\u5206\u6570", canvasGraphics, 0, 1024, 60, 30, 220, 300, 2);
          drawWrappedText("QQ\u6635\u79f0", canvasGraphics, 0, 1024, 130, 30, 220, 300, 2);
          if (forumResponse[1] != null)
          {
            rankFields = splitFields(forumResponse[1]);
            for (int i = 0; i < rankFields.length; i++)
            {
              if (rankFields[i] != null)
              {
                drawWrappedText(rankFields[i], canvasGraphics, 0, 1024, i % 2 == 0
                        ? 60
                        : 150,
                    40 + (i % 2 == 0 ? (i + 1) * LINE_HEIGHT / 2 : i * LINE_HEIGHT / 2), 300, 220, 2);
              }
              if (i < rankFields.length / 2)
              {
                drawWrappedText("" + (i + 1), canvasGraphics, 0, 1024, 20,
                    50 + i * LINE_HEIGHT, 300, 220, 2);
              }
            }
          }
          else if (frameCounter % 3 == 0)
          {
            drawWrappedText("\u4fe1\u606f\u8bfb\u53d6\u4e2d...", canvasGraphics, 0, 1024, 80, 120,
                300, 220, 2);
          }
          else if (frameCounter % 2 == 0)
          {
            drawWrappedText("\u4fe1\u606f\u8bfb\u53d6\u4e2d..", canvasGraphics, 0, 1024, 80, 120,
                300, 220, 2);
          }
          else
          {
            drawWrappedText("\u4fe1\u606f\u8bfb\u53d6\u4e2d.", canvasGraphics, 0, 1024, 80, 120,
                300, 220, 2);
          }
          drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");

          break;
        }

        // 上传积分
        case 25:
        {
          if (uploadPending)
          {
            // The answer is cleared when the upload is sent, so no status yet means no answer yet.
            if (forumResponse[0] == null)
            {
              if (frameCounter % 3 == 0)
              {
                drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d...", canvasGraphics, 0, 1024, 80, 120,
                    300, 220, 2);
              }
              else if (frameCounter % 2 == 0)
              {
                drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d..", canvasGraphics, 0, 1024, 80, 120,
                    300, 220, 2);
              }
              else
              {
                drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d.", canvasGraphics, 0, 1024, 80, 120,
                    300, 220, 2);
              }
              if (isKeyHit(131072))
              { // 停止传送数据
                uploadPending = false;
                changeState(6);
              }
              drawSoftKeys(null, "\u8fd4\u56de");
              break;
            }
            if (forumResponse[1] != null)
            {
              drawWrappedText(forumResponse[1], canvasGraphics, 0, 1024, 10, 60, 300, 220, 2);
            }
            else
            {
              drawWrappedText("\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01", canvasGraphics, 0, 1024, 10,
                  60, 300, 220, 2);
            }
            if (isKeyHit(65536))
            {
              forum.enterPage(10);
            }
            else if (isKeyHit(131072))
            {
              uploadPending = false;
              changeState(6);
            }
            drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");
            break;
          }
          canvasGraphics.setColor(0x000000);
          canvasGraphics.fillRect(0, 0, 320, 240);
          canvasGraphics.setFont(font);
          drawWrappedText("本次最高积分:" + totalScore + "/n你可以免费上传QQ游戏积分，（不含通信费）参与排名。与本游戏的其他玩家或者QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多PK战况！",
              canvasGraphics, 0, 1024, 10, 0, 300, 220, 2);
          if (!infoRequested)
          {
            forum.getOppUserInfoRemote(forumListener);
            infoRequested = true;
          }

          if (isKeyHit(65536))
          {
            forumResponse = new String[2];
            if (userInfo != null)
            {
              forum.uploadUserData(totalScore, userInfo.uid,
                  userInfo.score, 0, "可选的私有数据Key值",
                  "可选的私有数据Value值", "广播的成就等信息", forumListener);
            }
            else
            {
              forum.uploadUserData(totalScore, "", 0, 0, "可选的私有数据Key值",
                  "可选的私有数据Value值", "广播的成就等信息", forumListener);
            }
            uploadPending = true;
            infoRequested = false;
          }
          else if (isKeyHit(131072))
          {
            infoRequested = false;
            changeState(6);
          }
          drawSoftKeys("上传积分", "返回");
          break;
        }

        case 28:
        {
          drawBackground(gameState);
          drawHelpPage();
          drawCommandBar(0, 2);
          break;
        } // case 28

        case 29:
        {
          drawBackground(gameState);
          drawOptionsPage();
          drawCommandBar(0, 2);
          break;
        } // case 29

        case 30:
        {
          drawBackground(gameState);
          drawExitPage();
          drawCommandBar(1, 2);
          break;
        } // case 30

        case 270:
        {
          drawBackground(gameState);
          drawInfoPage();
          drawCommandBar(0, 2);
          break;
        } // case 270

        default:
          break;
      } // end of switch-case

      frameCounter++;
    }
    catch (Exception e)
    {
      TraceLog.printTrace(e);
    }
  } // end of paint()

  /**
   * One simulation tick: update every live actor, test lockOnBox hits, then spawn or retire
   * map-placed actors. The view rect spans the whole map width and the 240 rows below cameraY.
   */
  private static void updateActors()
  {
    viewRect[0] = 0;
    viewRect[1] = StageRenderer.cameraY;
    viewRect[2] = StageRenderer.mapPixelWidth;
    viewRect[3] = StageRenderer.cameraY + 240;
    Ship actor = null;
    for (int i = firstActor; i >= 0; i = nextIndex)
    {
      nextIndex = nextActor[i];
      actor = actors[i];
      try
      {
        actor.update();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // 碰撞检测...
      try
      {
        // A hit counts only on frames divisible by hitInterval (every 4th frame), only for active
        // actors whose type is outside the listed set, and only when lockOnBox overlaps one of the
        // three player hit rects.
        if (Ship.player != null && frameCounter % hitInterval == 0
            && (rectsIntersect(lockOnBox, Ship.tmpBoxA)
            || rectsIntersect(lockOnBox, Ship.tmpBoxB)
            || rectsIntersect(lockOnBox, Ship.tmpBoxC))
            && actor.type != 0 && actor.type != 7 && actor.type != 1 && actor.type != 4
            && actor.type != 5 && actor.type != 27 && actor.type != 24 && actor.type != 16
            && actor.type != 26 && actor.type != 15 && actor.type != 30 && actor.type != 25
            && actor.type != 18 && actor.type != 32 && actor.type != 34 && actor.type != 36
            && actor.type != 38 && actor.type != 40 && actor.type != 42 && actor.type != 8
            && actor.type != 9 && actor.type != 43 && actor.type != 44 && actor.type != 45
            && actor.active)
        {
          // Hits are counted up to weaponLevel and the next one resets the counter without
          // effect. With the limit at 2 the pattern is two hits landing, then one absorbed.
          if (++beamSlot > weaponLevel)
          {
            beamSlot = 0;
          }
          else
          {
            hitFlash = true;
            hitFlashX = actor.posX >> 8;
            hitFlashY = actor.posY >> 8;
            actor.engage();
            playSound(6);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    Actor.updateAll();

    // 根据可见区域生成或回收地图上的演员
    for (int i = 0; i < slotCount; i++)
    {
      int flags = mapFlags[i];
      short occupant;
      if ((occupant = slotOccupant[i]) < 0)
      {
        // getStageRect writes the slot box into Ship.tmpBoxA and returns it, so this test
        // overwrites tmpBoxA.
        if (((flags & 0x10) != 0 || rectsIntersect(viewRect, getStageRect(i, Ship.tmpBoxA)))
            && (flags & 0x800) == 0)
        {
          actor = spawnActor(i, false);
          mapFlags[i] |= 0x800;
        }
      }
      else if (!rectsIntersect(viewRect, getStageRect(i, Ship.tmpBoxA))
          && actor != Ship.player
          && (flags & 0x20) == 0
          && (flags & 0x800) == 0
          && (actor = releaseShip(occupant)) != null)
      {
        actor.reset();
      }
      mapFlags[i] = Ship.clearFlag16(16, mapFlags[i]);
    }
    StageRenderer.update(scrollX, 2);
  }

  private static void renderActors(Graphics g)
  {
    scrollDelta = scrollLimit - scrollX;
    StageRenderer.paint(g, scrollX);
    if (Ship.player != null)
    {
      canvasGraphics.setClip(0, 0, 320, 240);
      canvasGraphics.drawImage(shadowImage, (Ship.player.posX >> 8) + scrollX - shadowImage.getWidth(),
          Ship.player.posY >> 8, 0);
    }

    // 按图层排序
    int sortedHead = -1;
    for (int j = firstActor; j >= 0; j = nextActor[j])
    {
      int layer;
      if ((layer = actors[j].layer) >= 0)
      {
        int next = sortedHead;
        int prev = -1;
        for (; next >= 0 && actors[next].layer < layer; next = sortNext[next])
        {
          prev = next;
        }

        if (prev < 0)
        {
          sortedHead = j;
        }
        else
        {
          sortNext[prev] = (short) j;
        }
        sortNext[j] = (short) next;
      }
    }

    drawIndex = sortedHead;
    while (drawIndex >= 0)
    {
      if (actors[drawIndex].type != 10 && actors[drawIndex].type != 43
          && actors[drawIndex].age >= actors[drawIndex].phase)
      {
        actors[drawIndex].render();
      }
      drawIndex = sortNext[drawIndex];
    }

    if (Ship.player != null && gameState == 12)
    {
      for (int n = 1; n < Ship.player.projectiles.length; n++)
      {
        if (Ship.player.projectiles[n] != null
            && !Ship.player.projectiles[n].done)
        {
          Ship.player.projectiles[n].draw(canvasGraphics);
        }
      }
    }

    Actor.renderAll();

    // 屏幕震动
    if (Ship.bigShake && !dialogActive)
    {
      Actor.recycleIdle();
      if (frameCounter % 2 == 0)
      {
        scrollX++;
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.fillRect(0, 0, 320, 240);
      }
      else
      {
        scrollX--;
      }

      if (++shakeCounter == 8)
      {
        shakeCounter = 0;
        Ship.bigShake = false;
      }
    }
    else if (Ship.smallShake)
    {
      if (frameCounter % 2 == 0)
      {
        scrollX++;
      }
      else
      {
        scrollX--;
      }
      if (++shakeCounter == 4)
      {
        shakeCounter = 0;
        Ship.smallShake = false;
      }
    }

    for (int n = 0; n < StageRenderer.stageObjects.length; n++)
    {
      if (StageRenderer.stageObjects[n] != null && gameState != 16 && gameState != 17
          && StageRenderer.stageObjects[n].animate(g, -1, -1, 240))
      {
        StageRenderer.stageObjects[n] = null;
      }
    }
  }

  public static void changeState(int nextState)
  {
    while (true)
    {
      previousState = gameState;
      gameState = nextState;
      stateTimer = 0;
      menuIndex = 0;
      planeIndex = 0;
      helpPage = 0;
      Ship.energyUsed = 0;
      panelReset = true;
      secondPlaneShown = false;
      scoreAdded = false;
      loadingTip = GameUtil.randomRange(0, 4);
      if (nextState == 3)
      {
        frameCounter = 0;
      }

      for (int i = 0; i < helpImages.length; i++)
      {
        if (helpImages[i] != null)
        {
          helpImages[i] = null;
        }
      }
      // 第七关进入结局剧情
      if (nextState == 11 && stageIndex == 6)
      {
        try
        {
          webImage = Image.createImage("/web.png");
          sceneImage = Image.createImage("/chahua_4.png");
        }
        catch (IOException e)
        {
          throw new RuntimeException(e.toString());
        }
        sceneX = 40;
        textY = 260;
        storyIndex = 3;
        textScrolling = true;
        sequelUnlocked = true;
        changeState(20);
        return;
      }
      if (previousState != 12 || stageIndex != 6)
      {
        return;
      }
      nextState = 6;
    }
  }

  private static void initSnow(int unusedLeft, int unusedTop, int unusedWidth, int unusedHeight)
  {
    snow = new short[30][6];
    for (int i = 0; i < snow.length; i++)
    {
      snow[i][0] = (short) GameUtil.randomRange(0, 320);
      snow[i][1] = (short) GameUtil.randomRange(0, 0);
      snow[i][2] = (short) GameUtil.randomInt(100);
      snow[i][3] = (short) GameUtil.randomRange(5, 15);
      snow[i][4] = (short) GameUtil.randomInt(2);
      snow[i][5] = (short) GameUtil.randomRange(10, 30);
    }

    snowLeft = 0;
    snowTop = 0;
    snowWidth = 320;
  }

  private static void drawSnow(Graphics g)
  {
    for (int i = 0; i < snow.length; i++)
    {
      if (snow[i][2] <= 0)
      {
        short x = snow[i][0];
        short y = snow[i][1];
        g.setColor(0xFFFFFF);
        g.drawLine(x, y - 1, x, y + 1);
        g.drawLine(x - 1, y, x + 1, y);
        g.setColor(0xFFFF00);
        g.drawLine(x, y, x, y);
      }
    }
  }

  private static void updateSnow()
  {
    for (int j = 0; j < snow.length; j++)
    {
      if (snow[j][2] > 0)
      {
        snow[j][2]--;
      }
      else
      {
        int x = snow[j][0];
        int y = snow[j][1];
        y += snow[j][3];
        snow[j][0] = (short) x;
        snow[j][1] = (short) y;
        if (y > 240)
        {
          snow[j][0] = (short) GameUtil.randomRange(snowLeft, snowLeft + snowWidth);
          snow[j][1] = (short) (snowTop - 10);
          snow[j][2] = (short) GameUtil.randomInt(30);
          snow[j][3] = (short) (GameUtil.randomInt(15) + 1);
        }
      }
    }
  }

  private static void resetTimer()
  {
    frameCounter = 0;
    flameFrame = 0;
  }

  private static void drawImageAt(Image image, int x, int y, int anchor)
  {
    canvasGraphics.drawImage(image, x + 40, y, anchor);
  }

  private static void drawSpriteFrame(int spriteId, int frameId, int x, int y,
                                      boolean xBoundCheck,
                                      boolean yBoundCheck,
                                      int blendMode)
  {
    sprites[spriteId].draw(0, frameId, x + 40, y, false, false, 0);
  }

  // ////////////////////////////
  // / 剧情画面
  // ////////////////////////////
  private static boolean drawStageIntro()
  {
    canvasGraphics.setClip(20, 0, 280, 240);
    canvasGraphics.drawImage(sceneImage, sceneX, 100, Graphics.VCENTER | Graphics.LEFT);

    canvasGraphics.setClip(0, 0, 320, 240);
    canvasGraphics.drawImage(webImage, 160, 100, Graphics.VCENTER | Graphics.HCENTER);

    canvasGraphics.setColor(0xDEFF);
    canvasGraphics.setClip(0, 160, 320, 100);

    int textHeight = GameUtil.drawWrappedText(canvasGraphics, uiTexts[43 + storyIndex], 0, new int[]{
        0, 40, textY, 240, 100
    }, Graphics.TOP | Graphics.LEFT);

    // 文字已全部显示
    if (textY <= 160 - textHeight)
    {
      canvasGraphics.setClip(0, 0, 320, 240);
      textScrolling = false;
      if (animatePanel(canvasGraphics, 320, 240, 16, 12, 0, 20, true))
      {
        sceneX = 40;
        textY = 260;
        canvasGraphics.fillRect(0, 0, 320, 240);
        if (stageIndex == 1)
        {
          if (SaveData.soundFlags[0] == 0)
          {
            SaveData.select((byte) 0);
            changeState(23);
          }
          else
          {
            changeState(11);
          }
        }
        else if (stageIndex == 5)
        {
          changeState(11);
        }
        else if (stageIndex == 6)
        {
          changeState(25);
        }
        else
        {
          changeState(18);
        }

        webImage = null;
        sceneImage = null;
        panelStep = 0;
      }
    }
    else if (textScrolling)
    {
      textY--;
      sceneX--;

      if (sceneX <= 320 - sceneImage.getWidth())
      {
        sceneX = 320 - sceneImage.getWidth();
      }
    }
    else
    {
      canvasGraphics.setClip(0, 0, 320, 240);
      if (animatePanel(canvasGraphics, 320, 240, 16, 12, 0, 20, false))
      {
        textScrolling = true;
      }
    }

    if (isKeyHit(131072))
    {
      textY = 160 - textHeight;
    }

    return false;
  }

  private static boolean animatePanel(Graphics g, int screenWidth, int screenHeight,
                                      int rowCount, int colCount,
                                      int cellSpacing, int cellDelay,
                                      boolean readIn)
  {
    g.setColor(0x000000);
    int offsetX;
    int offsetY;
    int cellW;
    int cellH;
    if (readIn)
    {
      offsetX = 13 - panelStep;
      offsetY = 7 - panelStep;
      cellW = 2 * panelStep;
      cellH = 2 * panelStep;
      if (offsetX <= 0 && offsetY <= 0)
      {
        panelStep++;
        return true;
      }
    }
    else
    {
      offsetX = panelStep - 13;
      offsetY = panelStep - 13;
      cellW = 26 - 2 * (panelStep - 13);
      cellH = 15 - 2 * (panelStep - 13);
      if (cellW <= 0 && cellH <= 0)
      {
        panelStep = 0;
        return true;
      }
    }
    panelStep++;

    for (int row = 0; row < 16; row++)
    {
      for (int col = 0; col < 12; col++)
      {
        g.fillRect(offsetX + col * 26, offsetY + row * 15, cellW, cellH);
      }
    }

    return false;
  }

  private static boolean drawLogo()
  {
    try
    {
      canvasGraphics.setColor(logoColor);
      canvasGraphics.fillRect(0, 0, 320, 240);
      if (logoImages[0] != null && canvasGraphics != null)
      {
        drawBackground(gameState);
        canvasGraphics.drawImage(logoImages[0], 160, 120, Graphics.VCENTER | Graphics.HCENTER);
      }
      else
      {
        logoColor = 0xFF9300;
        logoImages[0] = Image.createImage("/QQLogo.png");
      }
      if (frameCounter == 30)
      {
        logoImages[0] = null;
        logoImages[0] = Image.createImage("/QQLogo.png");
        return false;
      }
      if (frameCounter == 60)
      {
        logoColor = 0x000000;
        logoImages[0] = null;
        logoImages[0] = Image.createImage("/logo.png");
        return false;
      }
      if (frameCounter <= 90)
      {
        return false;
      }

      return true;
    }
    catch (IOException ie)
    {
      TraceLog.printTrace(ie);
      return true;
    }
  }

  public static void drawBackground(int state)
  {
    if (canvasGraphics == null)
    {
      return;
    }

    switch (state)
    {
      case 2:
      {
        canvasGraphics.drawImage(backgroundImage, 0, 0, 0);
        canvasGraphics.drawImage(textImage, 70, 220, 0);
        break;
      }

      case 3:
      case 30:
      {
        canvasGraphics.drawImage(backgroundImage, 0, 0, 0);
        break;
      }

      case 4:
      case 13:
      case 28:
      case 270:
      {
        if (backgroundTwo != null)
        {
          canvasGraphics.drawImage(backgroundTwo, 0, 0, 0);
        }

        spriteSheet.draw(0, 24, 10, lineY1, false, false, 0);
        spriteSheet.draw(0, 24, 10, lineY1 + 255, false, false, 0);

        spriteSheet.draw(0, 24, 320, lineY2, false, false, 0);
        spriteSheet.draw(0, 24, 320, lineY2 + 255, false, false, 0);

        lineY1 += 2;
        if (lineY1 > 130)
        {
          lineY1 = 103;
        }
        lineY2 -= 2;
        if (lineY2 < 120)
        {
          lineY2 = 133;
        }
        break;
      }

      case 5:
      case 15:
      {
        if (backgroundTwo != null)
        {
          canvasGraphics.drawImage(backgroundTwo, 0, 0, 0);
        }

        break;
      }

      case 6:
      case 11:
      {
        if (backgroundTwo != null)
        {
          canvasGraphics.drawImage(backgroundTwo, 0, 0, 0);
        }

        if (splashLogo != null)
        {
          canvasGraphics.drawImage(splashLogo, 160, 50, Graphics.VCENTER | Graphics.HCENTER);
        }
        break;
      }

      case 22:
      case 29:
      {
        if (backgroundTwo != null)
        {
          canvasGraphics.drawImage(backgroundTwo, 0, 0, 0);
        }
        break;
      }

      default:
        break;
    }

    canvasGraphics.setClip(0, 0, 320, 240);
  }

  private static void drawInfoPage()
  {
    uiTexts[13] = "";

    if (animatePanelOpen(36, 170))
    {
      infoScrollY = 206;
      return;
    }

    drawMenuFrame(8);

    drawStateText(8);

    canvasGraphics.setColor(0xDEFF);
    canvasGraphics.setClip(0, 36, 320, 170);
    GameUtil.drawWrappedText(canvasGraphics, SaveData.infoText, 0, new int[]{0, 0, infoScrollY,
        320, 240}, Graphics.TOP | Graphics.HCENTER);

    if (isKeyHit(2) || isKeyDown(2))
    {
      infoScrollY -= 3;
    }
    if (infoScrollY < -71)
    {
      infoScrollY = -71;
    }
    else
    {
      canvasGraphics.setColor(0x15DEEE);
      canvasGraphics.drawString(arrows[1], 310, 140, Graphics.TOP | Graphics.RIGHT);
    }

    if (isKeyHit(1) || isKeyDown(1))
    {
      infoScrollY += 3;
    }
    if (infoScrollY > 20)
    {
      infoScrollY = 20;
    }
    else
    {
      canvasGraphics.setColor(0x15DEEE);
      canvasGraphics.drawString(arrows[0], 310, 100, Graphics.TOP | Graphics.RIGHT);
    }

    if (isKeyHit(131072))
    {
      changeState(3);
    }
  }

  private static void drawHelpPage()
  {
    for (int i = 0; i < helpImages.length; i++)
    {
      if (helpImages[i] == null)
      {
        try
        {
          helpImages[i] = Image.createImage("/help_" + (i + 1) + ".png");
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    if (animatePanelOpen(20, 140))
    {
      return;
    }
    drawMenuFrame(6);
    drawStateText(6);

    if (helpPage == 0)
    {
      drawBitmapText(0, "8504", 0, 160, 30, 1, 320, 2);
      drawBitmapText(0, "x3", 0, 255, 45, 1, 320, 3);
      canvasGraphics.setClip(0, 0, 320, 240);
      spriteSheet.draw(0, 1, 40, 20, false, false, 0);
      spriteSheet.draw(0, 2, 40, 20, false, false, 0);
      spriteSheet.draw(0, 8, 220, 45, false, false, 0);
      spriteSheet.draw(0, 39, 280, 100, false, false, 0);

      for (int i = 0; i < 3; i++)
      {
        spriteSheet.draw(0, 9, 220 + i * 15, 25, false, false, 0);
      }

      for (int i = 0; i < 5; i++)
      {
        spriteSheet.draw(0, frameCounter % 5 + 3, 40, 20 + (25 + (i << 3)), false, false, 0);
      }

      drawTutorialLines(helpPage);
    }
    else if (helpPage == 1)
    {
      if (helpActor != null)
      {
        releaseShip(helpActor.index);
        helpActor = null;
      }

      itemSprites.draw(0, frameCounter % 3 + 4, 40, 50, false, false, 0);
      itemSprites.draw(0, frameCounter % 3 + 1, 80, 50, false, false, 0);
      itemSprites.draw(0, frameCounter % 3 + 7, 120, 50, false, false, 0);
      itemSprites.draw(0, frameCounter % 3 + 20, 160, 50, false, false, 0);
      itemSprites.draw(0, frameCounter % 3 + 23, 200, 50, false, false, 0);
      itemSprites.draw(0, frameCounter % 5 + 15, 240, 45, false, false, 0);
      itemSprites.draw(0, frameCounter % 5 + 10, 280, 45, false, false, 0);

      drawTutorialLines(helpPage);
    }
    else if (helpPage == 2)
    {
      if (helpActor == null)
      { // 演示用的演员
        helpActor = Ship.spawn(6, 32, -1, 20480, 38400, -1, 0, -1, false, false);
      }

      helpActor.setAnimation(32);
      canvasGraphics.setClip(0, 0, 320, 240);
      canvasGraphics.drawImage(helpImages[0], 150, 20, 0);
    }
    else if (helpPage == 3)
    {
      helpActor.setAnimation(31);
      canvasGraphics.setClip(0, 0, 320, 240);
      canvasGraphics.drawImage(helpImages[1], 150, 20, 0);
    }
    else if (helpPage == 4)
    {
      helpActor.setAnimation(31);
      canvasGraphics.setClip(0, 0, 320, 240);
      canvasGraphics.drawImage(helpImages[2], 150, 20, 0);
    }
    else if (helpPage == 5)
    {
      helpActor.setAnimation(33);
      canvasGraphics.setClip(0, 0, 320, 240);
      canvasGraphics.drawImage(helpImages[3], 150, 20, 0);
    }
    canvasGraphics.setClip(0, 0, 320, 240);

    // 箭头
    spriteSheet.draw(0, 32, 81, 192, false, false, 0);
    spriteSheet.draw(0, 32, 239, 192, true, false, 0);

    drawBitmapText(0, (helpPage + 1) + "/" + 6, 0, 160, 182, 1, 320, 2);

    spriteSheet.draw(0, 26, 160 - (frameCounter % 3 == 0
        ? 20
        : 21),
        185, true, false, 0);
    spriteSheet.draw(0, 26, 160 + (frameCounter % 3 == 0
        ? 20
        : 21),
        185, false, false, 0);

    canvasGraphics.setColor(0xDEFF);
    GameUtil.drawScrollingText(canvasGraphics, uiTexts[22 + helpPage], 10, 193, 300, 20, 3);

    if (helpActor != null)
    {
      helpActor.render();
    }

    if (isKeyHit(4))
    {
      if (--helpPage < 0)
      {
        helpPage = 0;
        return;
      }
    }
    else if (isKeyHit(1048584))
    {
      if (++helpPage >= 5)
      {
        helpPage = 5;
        return;
      }
    }
    else if (isKeyHit(131072))
    {
      if (helpActor != null)
      {
        releaseShip(helpActor.index);
        helpActor = null;
      }

      playSound(1);
      changeState(previousState);
    }
  }

  private static void drawOptionsPage()
  {
    if (animatePanelOpen(70, 90))
    {
      return;
    }

    drawMenuFrame(7);

    drawStateText(7);

    if (isKeyHit(1))
    {
      menuIndex--;

      playSound(0);
    }
    else if (isKeyHit(2))
    {
      menuIndex++;

      playSound(0);
    }
    if (menuIndex < 0)
    {
      menuIndex = 1;
    }
    else if (menuIndex > 1)
    {
      menuIndex = 0;
    }
    if (isKeyHit(1114124))
    {
      playSound(1);
      if (menuIndex == 0)
      {
        soundOn = !soundOn;
        return;
      }
      if (menuIndex == 1)
      {
        if ((musicOn = !musicOn) && previousState != 3)
        {
          playStageMusic(currentMusic);
          return;
        }
        GameUtil.closePlayer(bgmPlayer);
        return;
      }
    }
    else if (isKeyHit(131072))
    {
      playSound(1);
      changeState(previousState);
    }
  }

  private static void drawBestScoresPage()
  {
    drawMenuFrame(12);
    drawStateText(12);

    if (isKeyHit(4))
    {
      playSound(1);
      menuIndex--;
    }
    else if (isKeyHit(8))
    {
      playSound(1);
      menuIndex++;
    }

    if (isKeyHit(131072))
    {
      playSound(1);
      changeState(3);
    }

    if (menuIndex < 0)
    {
      menuIndex = 1;
      return;
    }
    if (menuIndex > 1)
    {
      menuIndex = 0;
    }
  }

  private static void drawUploadPage() throws IOException
  {
    if (uploadMode)
    {
      if (uploadPending)
      {
        // The answer is cleared when the upload is sent, so no status yet means no answer yet.
        if (forumResponse[0] == null)
        {
          if (frameCounter % 3 == 0)
          {
            drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d...", canvasGraphics, 0, 1024, 80, 120, 300,
                220, 2);
          }
          else if (frameCounter % 2 == 0)
          {
            drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d..", canvasGraphics, 0, 1024, 80, 120, 300,
                220, 2);
          }
          else
          {
            drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d.", canvasGraphics, 0, 1024, 80, 120, 300,
                220, 2);
          }
          if (isKeyHit(131072))
          { // 停止传送数据
            uploadMode = false;
            uploadPending = false;
            changeState(6);
          }
          drawSoftKeys(null, "\u8fd4\u56de");
          return;
        }

        if (forumResponse[1] != null)
        {
          drawWrappedText(forumResponse[1], canvasGraphics, 0, 1024, 10, 60, 300, 220, 2);
        }
        else
        {
          drawWrappedText("\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01", canvasGraphics, 0, 1024, 10,
              60, 300, 220, 2);
        }
        if (isKeyHit(65536))
        {
          forum.enterPage(10);
          uploadMode = true;
        }
        else if (isKeyHit(131072))
        {
          uploadMode = false;
          uploadPending = false;
          changeState(6);
        }
        drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");
        return;
      }

      canvasGraphics.setColor(0x000000);
      canvasGraphics.setClip(0, 0, 320, 240);
      canvasGraphics.fillRect(0, 0, 320, 240);
      canvasGraphics.setFont(font);
      drawWrappedText("本次最高积分:" + totalScore + "/n你可以免费上传QQ游戏积分，（不含通信费）参与排名。与本游戏的其他玩家或者QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多PK战况！",
          canvasGraphics, 0, 1024, 10, 0, 300, 220, 2);
      if (!infoRequested)
      {
        forum.getOppUserInfoRemote(forumListener);
        infoRequested = true;
      }

      if (isKeyHit(65536))
      {
        forumResponse = new String[2];
        if (userInfo != null)
        {
          forum.uploadUserData(totalScore, userInfo.uid,
              userInfo.score, 0, "", "", "",
              forumListener);
        }
        else
        {
          forum.uploadUserData(totalScore, "", 0, 0, "", "", "",
              forumListener);
        }
        uploadPending = true;
        infoRequested = false;
      }
      else if (isKeyHit(131072))
      {
        uploadMode = false;
        infoRequested = false;
        changeState(6);
      }
      drawSoftKeys("\u4e0a\u4f20\u79ef\u5206", "\u8fd4\u56de");
      return;
    }

    if (animatePanelOpen(30, 170))
    {
      return;
    }
    drawMenuFrame(13);
    drawStateText(13);
    if (previousState == 12)
    {
      if (isKeyHit(1114112))
      {
        if (revealStep < 7)
        {
          revealStep++;
        }
        else
        {
          playSound(1);
          changeState(11);
          totalScore = savedScore;
          Actor.releaseAll();
        }
      }
      else if (isKeyHit(131072))
      {
        if (revealStep < 7)
        {
          revealStep++;
        }
        else
        {
          playSound(1);
          uploadMode = true;
        }
      }
    }
    // 下一关
    else if (isKeyHit(1179648))
    {
      if (revealStep < 7)
      {
        revealStep++;
      }
      else if (stageIndex == 0)
      {
        webImage = Image.createImage("/web.png");
        sceneImage = Image.createImage("/chahua_2.png");
        stageIndex++;
        sceneX = 40;
        textY = 260;
        storyIndex = 1;
        textScrolling = true;
        playSound(1);
        changeState(20);
        GameUtil.closePlayer(bgmPlayer);
      }
      else if (stageIndex == 4)
      {
        webImage = Image.createImage("/web.png");
        sceneImage = Image.createImage("/chahua_3.png");
        stageIndex++;
        sceneX = 40;
        textY = 260;
        storyIndex = 2;
        textScrolling = true;
        playSound(1);
        changeState(20);
        GameUtil.closePlayer(bgmPlayer);
      }
      else
      {
        stageIndex++;
        playSound(1);
        changeState(11);
        GameUtil.closePlayer(bgmPlayer);
      }
    }

    if (previousState == 12)
    {
      drawCommandBar(4, 2);
    }
  }

  private static void drawShopPage()
  {
    spriteSheet.draw(0, 17, 100, 5, false, false, 0);

    if (menuIndex < 2)
    {
      spriteSheet.draw(0, 20, 81, 65 + menuIndex * 43, false,
          false, 0);
    }
    else
    {
      spriteSheet.draw(0, 20, 239, 65 + (menuIndex - 2) * 43,
          false, false, 0);
    }

    for (int i = 0; i < 4; i++)
    {
      if (i < 2)
      {
        spriteSheet.draw(0, 19, 81, 65 + i * 43, false, false, 0);
      }
      else
      {
        spriteSheet.draw(0, 19, 239, 65 + (i - 2) * 43, false,
            false, 0);
      }
    }

    spriteSheet.draw(0, 32, 81, 160, false, false, 0);
    spriteSheet.draw(0, 32, 239, 160, true, false, 0);

    canvasGraphics.setClip(0, 0, 320, 240);

    for (int i = 0; i < 4; i++)
    {
      if (i < 2)
      {
        menuSprites.draw(0, i, 20, 75 + i * 43, false, false, 0);
        menuSprites.draw(0, i + 5, 50, 80 + i * 43, false, false, 0);
        // 11 未购买 10 已购买
        menuSprites.draw(0, (SaveData.soundFlags[i] == 0 ? 11
            : 10), 115, 80 + i * 43, false, false, 0);
      }
      else
      {
        menuSprites.draw(0, i, 180, 75 + (i - 2) * 43, false,
            false, 0);
        menuSprites.draw(0, i + 5, 210, 80 + (i - 2) * 43, false,
            false, 0);
        menuSprites.draw(0, (SaveData.soundFlags[i] == 0 ? 11
            : 10), 270, 80 + (i - 2) * 43,
            false, false, 0);
      }
    }

    menuSprites.draw(0, 4, 140, 12, false, false, 0);

    canvasGraphics.setColor(0xDEFF);
    GameUtil.drawScrollingText(canvasGraphics, SaveData.menuItems[menuIndex], 10, 162,
        300,
        20, 3);

    if (isKeyHit(1))
    {
      menuIndex--;

      playSound(0);
    }
    else if (isKeyHit(2))
    {
      menuIndex++;

      playSound(0);
    }
    else if (isKeyHit(1114112))
    {
      SaveData.select((byte) menuIndex);
      SaveData.menuCount = 0;
      changeState(23);
    }
    else if (isKeyHit(131072))
    {
      changeState(12);
    }

    if (menuIndex < 0)
    {
      menuIndex = SaveData.itemCodes.length - 2;
      return;
    }
    if (menuIndex > SaveData.itemCodes.length - 2)
    {
      menuIndex = 0;
    }
  }

  private static void drawPauseMenu()
  {
    GameUtil.closePlayer(bgmPlayer);

    if (animatePanelOpen(30, 180))
    {
      return;
    }

    drawMenuFrame(10);
    drawStateText(10);

    if (isKeyHit(5))
    {
      menuIndex--;

      playSound(0);
    }
    else if (isKeyHit(10))
    {
      menuIndex++;

      playSound(0);
    }

    if (isKeyHit(1114112))
    {
      if (menuIndex == 0)
      {
        playStageMusic(currentMusic);
        changeState(12);
      }
      else if (menuIndex == 1)
      {
        forum.enterPage(10);
      }
      else if (menuIndex == 2)
      {
        changeState(29);
      }
      else if (menuIndex == 3)
      {
        changeState(28);
      }
      else if (menuIndex == 4)
      {
        changeState(17);
      }
      playSound(1);
    }
    else if (isKeyHit(131072))
    {
      playStageMusic(currentMusic);
      playSound(1);
      changeState(12);
    }

    if (menuIndex < 0)
    {
      menuIndex = 4;
      return;
    }
    if (menuIndex > 4)
    {
      menuIndex = 0;
    }
  }

  private static void drawResultPage()
  {
    if (uploadMode && totalScore > 0)
    {
      if (uploadPending)
      {
        if (forumResponse[1] != null && !forumResponse[0].equals("-1"))
        {
          drawWrappedText(forumResponse[1], canvasGraphics, 0, 1024, 10, 60, 300, 220, 2);
          if (isKeyHit(65536))
          {
            forum.enterPage(10);
            uploadMode = true;
          }
          else if (isKeyHit(131072))
          {
            uploadMode = false;
            uploadPending = false;
            changeState(6);
          }
          drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");
          return;
        }
        if (frameCounter % 3 == 0)
        {
          drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d...", canvasGraphics, 0, 1024, 100,
              120, 300, 220, 2);
        }
        else if (frameCounter % 2 == 0)
        {
          drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d..", canvasGraphics, 0, 1024, 100, 120,
              300, 220, 2);
        }
        else
        {
          drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d.", canvasGraphics, 0, 1024, 100, 120,
              300, 220, 2);
        }
        if (isKeyHit(131072))
        {
          uploadMode = false;
          uploadPending = false;
          changeState(6);
        }
        drawSoftKeys(null, "\u8fd4\u56de");
        return;
      }
      canvasGraphics.setColor(0x000000);
      canvasGraphics.setClip(0, 0, 320, 240);
      canvasGraphics.fillRect(0, 0, 320, 240);
      canvasGraphics.setFont(font);
      drawWrappedText("本次最高积分:" + totalScore + "/n你可以免费上传QQ游戏积分，（不含通信费）参与排名。与本游戏的其他玩家或者QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多PK战况！",
          canvasGraphics, 0, 1024, 10, 0, 300, 220, 2);
      if (!infoRequested)
      {
        forum.getOppUserInfoRemote(forumListener);
        infoRequested = true;
      }

      if (isKeyHit(65536))
      {
        if (userInfo != null)
        {
          forum.uploadUserData(totalScore, userInfo.uid,
              userInfo.score, 0,
              "可选的私有数据Key值",
              "可选的私有数据Value值",
              "广播的成就等信息",
              forumListener);
        }
        else
        {
          forum.uploadUserData(totalScore, "", 0, 0,
              "可选的私有数据Key值",
              "可选的私有数据Value值",
              "广播的成就等信息",
              forumListener);
        }
        uploadPending = true;
        infoRequested = false;
      }
      else if (isKeyHit(131072))
      {
        uploadMode = false;
        infoRequested = false;
        changeState(6);
      }
      drawSoftKeys("\u4e0a\u4f20\u79ef\u5206", "\u8fd4\u56de");
      return;
    }

    if (totalScore <= 0 && isKeyHit(1114112))
    {
      changeState(6);
      playSound(1);
    }
    if (animatePanelOpen(60, 120))
    {
      return;
    }
    drawMenuFrame(11);
    drawStateText(11);

    if (isKeyHit(1114112))
    {
      uploadMode = true;
      playSound(1);
    }
    else if (isKeyHit(131072))
    {
      playSound(1);
      changeState(previousState);
    }

    drawCommandBar(1, 2);
  }

  /**
   * Exit (state 30). The pending save is waited for once, then loadState -1 stops further saves.
   * Fire or left soft sets quit, which ends run() and destroys the MIDlet; right soft returns to
   * the menu.
   */
  private static void drawExitPage()
  {
    if (loadState == 1 && saveAndWait())
    {
      loadState = -1;
    }

    if (animatePanelOpen(100, 80))
    {
      return;
    }
    drawMenuFrame(9);
    drawStateText(9);

    if (isKeyHit(1114112))
    {
      playSound(1);
      quit = true;
      return;
    }
    if (isKeyHit(131072))
    {
      playSound(1);
      changeState(3);
    }
  }

  private static void drawHud()
  {
    if (Ship.player == null)
    {
      return;
    }

    // 得分浮动文字
    for (int i = 0; i < popupValues.length; i++)
    {
      if (popupValues[i] != 0)
      {
        drawBitmapText(0, "+" + popupValues[i],
            0,
            popupPositions[i << 1] - 10,
            popupPositions[(i << 1) + 1] - 10
                + popupOffsets[i],
            1,
            320,
            0);
        popupOffsets[i] -= 5;
        if (popupOffsets[i] < -50)
        {
          popupValues[i] = 0;
          popupOffsets[i] = 0;
        }
      }
    }

    drawBitmapText(0, "" + totalScore, 0, 100, 10, 4, 320, 2);

    // 保险
    spriteSheet.draw(0, 64, 290, 25, false, false, 0);

    // ammo == -1 shows a full set of three, and the stage tally scores it as 3 × 100.
    if (Ship.ammo == -1)
    {
      for (int i = 0; i < 3; i++)
      {
        spriteSheet.draw(0, 8, 255 + i * 18, 25, false, false, 0);
      }
    }
    else
    {
      for (int i = Ship.ammo; i > 0; i--)
      {
        spriteSheet.draw(0, 8, 303 - i * 18, 25, false, false, 0);
      }
    }

    // 生命条
    canvasGraphics.setClip(0, 0, 320, 240);
    spriteSheet.draw(0, 1, 0, 0, false, false, 0);
    setClipRect(25,
        12,
        Ship.player.health * 100 / Ship.player.maxHealth * 70
            / 100, 12);
    spriteSheet.draw(0, 2, 0, 0, false, false, 0);

    canvasGraphics.setClip(0, 0, 320, 240);
    // The ready indicator blinks when fireCooldown exceeds 90 and a bomb is available, ammo -1
    // counting as available.
    if ((Ship.ammo > 0 && Ship.fireCooldown > 90) || (Ship.ammo == -1 && Ship.fireCooldown > 90))
    {
      spriteSheet.draw(0, frameCounter % 2 + 59, 273, 8, false,
          false, 0);
    }
    else
    {
      spriteSheet.draw(0, 61, 273, 8, false, false, 0);
    }

    // 残机
    for (int i = 0; i < Ship.lives - 1; i++)
    {
      spriteSheet.draw(0, Ship.planeType == 0
              ? 9
              : 42,
          40 + i * 15, 25, false, false, 0);
    }

    // 能量
    for (int i = 0; i < weaponLevel; i++)
    {
      // Energy: weaponLevel slots 8 px apart from y 25. The top Ship.energyUsed slots are then
      // redrawn as spent.
      spriteSheet.draw(0, frameCounter % 5 + 3, 0, 25 + (i << 3),
          false, false, 0);
    }
    for (int i = weaponLevel - 1; i >= weaponLevel - Ship.energyUsed; i--)
    {
      spriteSheet.draw(0, 6, 0, 25 + (i << 3),
          false, false, 0);
    }

    if (hitFlash)
    {
      switch (hitFlashStep)
      {
        case 1:
          GameUtil.drawRotatedBox(canvasGraphics, 0xFFFFFF,
              hitFlashX - 30,
              hitFlashY - 30,
              80,
              80,
              0);
          break;
        case 2:
          GameUtil.drawRotatedBox(canvasGraphics, 0xFFFFFF,
              hitFlashX - 20,
              hitFlashY - 20,
              60,
              60,
              60);
          break;
        case 3:
          GameUtil.drawRotatedBox(canvasGraphics, 0xFFFFFF,
              hitFlashX - 10,
              hitFlashY - 10,
              40,
              40,
              120);
          break;
        case 4:
          GameUtil.drawRotatedBox(canvasGraphics, 0xFFFFFF,
              hitFlashX, hitFlashY,
              20, 20,
              180);
          break;
        default:
          hitFlash = false;
          hitFlashStep = 0;
          break;
      }
      hitFlashStep++;
    }

    if (isKeyHit(65536) && !dialogActive)
    {
      playSound(1);
      changeState(16);
    }
    else if (isKeyHit(131072) && !dialogActive)
    {
      playSound(1);
      changeState(22);
    }

    if (isKeyHit(1048576) && SaveData.soundFlags[2] != 0 && !dialogActive)
    {
      switch (Ship.shotMode)
      {
        case -3:
          Ship.player.spawnChildren(21);
          Ship.shotMode = 0;
          Ship.startFrame = 21;
          break;
        case -2:
          Ship.player.spawnChildren(39);
          Ship.shotMode = -3;
          Ship.startFrame = 39;
          break;
        case 0:
          Ship.player.spawnChildren(17);
          Ship.shotMode = -2;
          Ship.startFrame = 17;
          break;
        default:
          break;
      }
    }

    // Boss血条
    if (Ship.activeBoss != null)
    {
      // Boss entry: the icon slides left 1 px per frame from 325 to 220, about 105 frames. The
      // gauge then fills 2 per frame to 100, another 50 frames, before bossActive clears.
      if (bossActive && Ship.bossIncoming)
      {
        spriteSheet.draw(0, 31, (Ship.bossIncoming
            ? bossIconX
            : 290),
            155, false, false, 0);
        if (--bossIconX < 220)
        {
          bossIconX = 220;

          drawGauge(285, 65, 165, bossGauge, 7, true, true);
          if ((bossGauge += 2) > 100)
          {
            bossGauge = 100;
            bossActive = false;
          }
        }
      }
      else if (Ship.bossIncoming)
      {
        spriteSheet.draw(0, 31, (Ship.bossIncoming
            ? bossIconX
            : 290),
            120, false, false, 0);
        drawGauge(285, 58, 150, Ship.activeBoss.health * 100 / Ship.activeBoss.maxHealth, 6, true, true);
      }
      else if (!Ship.bossIncoming)
      {
        spriteSheet.draw(0, 31, (Ship.bossIncoming
            ? bossIconX
            : 280),
            155, false, false, 0);
        drawGauge(274, 61, 152, Ship.activeBoss.health * 100 / Ship.activeBoss.maxHealth, 7, true, true);
      }
    }

    // NPC对话
    if (dialogActive && !dialogueReady)
    {
      String line = dataTexts[dialogueStart];
      int side = Integer.parseInt(line.substring(0, 1));
      int portrait;
      if ((portrait = Integer.parseInt(line.substring(1, 2))) > 2)
      {
        portrait -= 2;
      }
      else
      {
        portrait = 0;
      }

      switch (dialogStep)
      {
        case 0:
        { // 对话框出现
          if (npcImages[portrait] != null)
          {
            if (side == 1)
            {
              portraitX = -npcImages[portrait].getWidth();
            }
            else
            {
              portraitX = 320 + npcImages[portrait].getWidth();
            }
            dialogX = 25;
            dialogY = 210;
            dialogW = 270;
            dialogH = 2;
            GameUtil.fillRectDirect(canvasGraphics, dialogX, dialogY, dialogW, dialogH, 0x9F000000);
          }
          break;
        }

        case 1:
        { // 张开
          if (npcImages[portrait] != null)
          {
            if (side == 1)
            {
              portraitX += npcImages[portrait].getWidth() / 3;
            }
            else
            {
              portraitX -= npcImages[portrait].getWidth() / 3;
            }
            dialogX = 25;
            dialogY = 190;
            dialogW = 270;
            dialogH = 20;
            GameUtil.fillRectDirect(canvasGraphics, dialogX, dialogY, dialogW, dialogH, 0x9F000000);
          }
          break;
        }

        case 2:
        {
          if (npcImages[portrait] != null)
          {
            if (side == 1)
            {
              portraitX += npcImages[portrait].getWidth() / 3;
            }
            else
            {
              portraitX -= npcImages[portrait].getWidth() / 3;
            }
            dialogX = 18;
            dialogY = 180;
            dialogW = 284;
            dialogH = 40;
          }
          break;
        }

        case 3:
        {
          if (npcImages[portrait] != null)
          {
            if (side == 1)
            {
              portraitX += npcImages[portrait].getWidth() / 3;
            }
            else
            {
              portraitX -= npcImages[portrait].getWidth() / 3;
            }
            dialogX = 2;
            dialogY = 170;
            dialogW = 316;
            dialogH = 60;
            GameUtil.fillRectDirect(canvasGraphics, dialogX, dialogY, dialogW, dialogH, 0x9F000000);
          }
          break;
        }

        default:
        { // 对话框展开完毕
          dialogStep = 3;
          GameUtil.fillRectDirect(canvasGraphics, dialogX, dialogY, dialogW, dialogH, 0x9F000000);

          spriteSheet.draw(0, frameCounter % 4 + 47, 300, 230, false, false, 0);
          break;
        }
      } // end of switch

      if (npcImages[portrait] != null)
      {
        canvasGraphics.setClip(0, 0, 320, 240);
        if (side == 1)
        {
          canvasGraphics.drawImage(npcImages[portrait],
              portraitX,
              168, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
          canvasGraphics.drawRegion(npcImages[portrait], 0, 0, npcImages[portrait].getWidth(),
              npcImages[portrait].getHeight(),
              Sprite.TRANS_MIRROR,
              portraitX,
              168, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
      canvasGraphics.setColor(0x1FB1F5);
      canvasGraphics.drawRect(dialogX - 1, dialogY - 1, dialogW + 2, dialogH + 2);

      canvasGraphics.setColor(0x0B2B67);
      canvasGraphics.drawRect(dialogX, dialogY, dialogW, dialogH);
      dialogStep++;

      if (dialogueStart == -1 || dialogStep != 4)
      {
        return;
      }
      dialogCursor = drawWrappedText(line.substring(2), canvasGraphics, dialogCursor[0], dialogCursor[1],
          20, 180, 270, 40, 2);
      // Passing dialogueEnd closes the dialogue and lets gameplay run again.
      if (dialogueStart > dialogueEnd)
      {
        dialogueStart = -1;
        dialogueEnd = -1;
        dialogueReady = true;
        dialogActive = false;
        dialogStep = 0;
      }
    }
  } // end of drawHud()

  ///////////////////////////////////////////////////////////////////
  // 低阶工具函式

  private static void drawSoftKeys(String leftLabel, String rightLabel)
  {
    canvasGraphics.setColor(0x15DEEE);
    canvasGraphics.setClip(0, 0, 320, 240);
    if (leftLabel != null)
    {
      canvasGraphics.drawString(leftLabel, 0, 238, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (rightLabel != null)
    {
      canvasGraphics.drawString(rightLabel, 320, 238, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Soft-key labels: leftType 1 puts uiTexts[10] on the left, 4 a fixed label. rightType 2 puts
   * uiTexts[11] on the right, 1 uiTexts[10], 3 the gameplay icons, 5 a fixed label. Nothing is
   * drawn while dialogue is open.
   */
  private static void drawCommandBar(int leftType, int rightType)
  {
    if (!dialogActive)
    {
      canvasGraphics.setClip(0, 0, 320, 240);

      if (leftType == 1)
      {
        spriteSheet.draw(0, 23, 40, 228, false, false, 0);
        drawBitmapText(0, uiTexts[10], 0, 45, 222, 1, 320, 1);
      }
      else if (leftType == 4)
      {
        spriteSheet.draw(0, 23, 40, 228, false, false, 0);
        drawBitmapText(0, "重新开始", 0, 45, 222, 1, 320, 1);
      }
      if (rightType == 2)
      {
        spriteSheet.draw(0, 23, 280, 228, true, false, 0);
        drawBitmapText(0, uiTexts[11], 0, 275, 222, 1, 320, 1);
        return;
      }
      if (rightType == 3)
      {
        spriteSheet.draw(0, 57, 20, 220, true, false, 0);
        spriteSheet.draw(0, 51 + frameCounter % 6, 305, 230, true,
            false, 0);
        return;
      }
      if (rightType == 1)
      {
        spriteSheet.draw(0, 23, 280, 228, true, false, 0);
        drawBitmapText(0, uiTexts[10], 0, 275, 222, 1, 320, 1);
        return;
      }
      if (rightType == 5)
      {
        drawBitmapText(0, "跳过", 0, 300, 225, 1, 320, 1);
      }
    }
  }

  private static void drawStateText(int id)
  {
    canvasGraphics.setClip(0, 0, 320, 240);

    switch (id)
    {
      case 0:
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.drawString("声音", 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        return;

      case 1:
        if (frameCounter % 5 != 0)
        {
          canvasGraphics.setColor(0xFFFFFF);
          drawBitmapText(0, uiTexts[3], 0, 160, 190, 1, 320, 1);
          return;
        }
        break;

      case 3:
        return;

      case 4:
        spriteSheet.draw(0, 62, 160, (menuIndex == 0
            ? 178
            : 207),
            false, false, 0);

        drawBitmapText(0, "\u6b63\u5e38", 0, 160, 172, 1, 320, 1);
        drawBitmapText(0, "\u56f0\u96be", 0, 160, 200, 1, 320, 1);
        difficulty = menuIndex;
        return;

      case 5:
        drawBitmapText(0, uiTexts[14], 0, 45, 19, 1, 320, 1);
        if (unlockedStages > 1)
        {
          drawBitmapText(0, uiTexts[15], 0, 45, 59, 1, 320, 1);
        }
        if (unlockedStages > 2)
        {
          drawBitmapText(0, uiTexts[16], 0, 45, 99, 1, 320, 1);
        }
        if (unlockedStages > 3)
        {
          drawBitmapText(0, uiTexts[17], 0, 200, 19, 1, 320, 1);
        }
        if (unlockedStages > 4)
        {
          drawBitmapText(0, uiTexts[18], 0, 200, 59, 1, 320, 1);
        }
        if (unlockedStages > 5)
        {
          drawBitmapText(0, uiTexts[19], 0, 200, 99, 1, 320, 1);
        }

        drawBitmapText(0, uiTexts[21], 0, 75, 160, 1, 320, 3);

        for (int i = 0; i < unlockedStages; i++)
        {
          if (i < 3)
          {
            // 得分
            drawBitmapText(0, uiTexts[20], 0, 115, 20 + i * 40, 1, 320, 1);
            drawBitmapText(0, "" + bestScores[i + difficulty * 6], 0, 155, 35
                + i * 40, 8, 320,
                1);
          }
          else
          {
            drawBitmapText(0, uiTexts[20], 0, 273, 20 + (i - 3) * 40, 1, 320,
                1);
            drawBitmapText(0, "" + bestScores[i + difficulty * 6],
                0,
                305,
                35 + (i - 3) * 40, 8, 320,
                1);
          }
        }

        // 未解锁的关卡
        for (int i = unlockedStages; i < 6; i++)
        {
          if (i < 3)
          {
            spriteSheet.draw(0, 30, 50, 28 + i * 40, false, false, 0);
          }
          else
          {
            spriteSheet.draw(0, 30, 220, 28 + (i - 3) * 40, false,
                false, 0);
          }
        }
        drawBitmapText(0,
            "" + (bestScores[0 + difficulty * 6] +
                bestScores[1 + difficulty * 6] +
                bestScores[2 + difficulty * 6] +
                bestScores[3 + difficulty * 6] +
                bestScores[4 + difficulty * 6] +
                bestScores[5 + difficulty * 6]),
            0, 200, 160, 8, 320, 1);
        return;

      case 6:
        return;

      case 7:
        drawBitmapText(0, uiTexts[35], 0, 160, 30, 1, 320, 1);
        drawBitmapText(0, uiTexts[28], 0, 130, 94, 1, 320, 1);
        drawBitmapText(0, uiTexts[29], 0, 130, 119, 1, 320, 1);

        drawBitmapText(0, (musicOn
                ? uiTexts[30]
                : uiTexts[31]), 0,
            170,
            119,
            1, 320, 1);
        drawBitmapText(0, (soundOn
                ? uiTexts[30]
                : uiTexts[31]), 0,
            170, 94,
            1, 320, 1);
        return;

      case 8:
        drawBitmapText(0, uiTexts[8], 0, 160, 5, 1, 320, 1);
        return;

      case 9:
        drawBitmapText(0, uiTexts[12], 0, 160, 130, 1, 320, 1);
        break;

      case 10:
        drawBitmapText(0, uiTexts[34], 0, 160, 48, 1, 320, 1);

        menuSprites.draw(0, 12, 130, 83, false, false, 0);

        drawBitmapText(0, uiTexts[35], 0, 160, 118, 1, 320, 1);
        drawBitmapText(0, uiTexts[36], 0, 160, 153, 1, 320, 1);
        drawBitmapText(0, uiTexts[37], 0, 160, 188, 1, 320, 1);
        return;

      case 11:
        drawBitmapText(0, uiTexts[38], 0, 160, 115, 1, 320, 1);
        return;

      case 12:
        spriteSheet.draw(0, 15, 81, 0, false, false, 0);
        spriteSheet.draw(0, 15, 239, 0, true, false, 0);
        drawBitmapText(0, uiTexts[14], 0, 35, 40, 1, 320, 1);
        drawBitmapText(0, uiTexts[15], 0, 35, 80, 1, 320, 1);
        drawBitmapText(0, uiTexts[16], 0, 35, 120, 1, 320, 1);
        drawBitmapText(0, uiTexts[17], 0, 180, 40, 1, 320, 1);
        drawBitmapText(0, uiTexts[18], 0, 180, 80, 1, 320, 1);
        drawBitmapText(0, uiTexts[19], 0, 180, 120, 1, 320, 1);

        drawBitmapText(0, uiTexts[21], 0, 40, 165, 1, 320, 3);

        drawBitmapText(0, (menuIndex == 0
            ? "简单难度"
            : "困难难度"),
            0, 160, 20, 1, 320, 1);
        difficulty = menuIndex;

        spriteSheet.draw(0, 26, 160 - (frameCounter % 3 == 0
            ? 45
            : 46),
            25,
            true, false, 0);
        spriteSheet.draw(0, 26, 160 + (frameCounter % 3 == 0
            ? 45
            : 46),
            25,
            false, false, 0);

        for (int i = 0; i < 3; i++)
        {
          drawBitmapText(0, "" + bestScores[i + difficulty * 6], 0, 75, 55 + i * 35,
              8, 320,
              1);
          drawBitmapText(0, "" + bestScores[i + 3 + difficulty * 6], 0, 220, 55 + i * 35,
              8, 320,
              1);
        }

        drawBitmapText(0,
            "" + (bestScores[0 + difficulty * 6] +
                bestScores[1 + difficulty * 6] +
                bestScores[2 + difficulty * 6] +
                bestScores[3 + difficulty * 6] +
                bestScores[4 + difficulty * 6] +
                bestScores[5 + difficulty * 6]),
            0, 75, 190, 8, 320, 1);

        drawBitmapText(0, "\u8bc4\u4ef7", 0, 105, 190, 1, 320, 1);

        // 各关评价
        for (int i = 0; i < unlockedStages; i++)
        {
          int spriteFrame;

          if (bestScores[i + difficulty * 6] > 0
              && bestScores[i + difficulty * 6] < 3500)
          {
            spriteFrame = 14;
          }
          else if (bestScores[i + difficulty * 6] >= 3500
              && bestScores[i + difficulty * 6] < 5000)
          {
            spriteFrame = 13;
          }
          else if (bestScores[i + difficulty * 6] >= 5000
              && bestScores[i + difficulty * 6] < 6500)
          {
            spriteFrame = 12;
          }
          else if (bestScores[i + difficulty * 6] >= 6500
              && bestScores[i + difficulty * 6] < 7000)
          {
            spriteFrame = 11;
          }
          else if (bestScores[i + difficulty * 6] >= 7000)
          {
            spriteFrame = 10;
          }
          else
          {
            spriteFrame = 0;
          }

          if (i < 3)
          {
            spriteSheet.draw(0, spriteFrame, 110, 45 + i * 35, false,
                false, 0);
            drawBitmapText(0, "\u8bc4\u4ef7", 0, 95, 55 + i * 35, 1, 320, 1);
          }
          else
          {
            spriteSheet.draw(0, spriteFrame, 245, 45 + (i - 3) * 35,
                false, false, 0);
            drawBitmapText(0, "\u8bc4\u4ef7", 0, 235, 55 + (i - 3) * 35, 1, 320, 1);
          }
        }
        return;

      case 13:
        // 结算
        stageStats[2] = Ship.ammo < 0
            ? 300
            : Ship.ammo * 100;
        stageStats[3] = Ship.player.health * 100
            / Ship.player.maxHealth * 5;
        stageStats[4] = difficulty == 0
            ? 0
            : 1000;

        if (previousState == 12)
        {
          drawBitmapText(0, "游戏结束", 0, 160, 40, 1, 320, 1);
        }
        else
        {
          drawBitmapText(0, "通过关卡", 0, 160, 40, 1, 320, 1);
        }
        if (frameCounter % 8 == 0 && revealStep < 7)
        {
          revealStep++;
        }

        if (revealStep > -1)
        {
          sprites[5].draw(0, 10 + frameCounter % 5, 23, 70, false,
              false, 0);
          drawBitmapText(0, "" + (stageStats[0] / 100), 0, 65, 70, 8, 320, 1);
          drawBitmapText(0, "x", 0, 85, 70, 8, 320, 1);
          drawBitmapText(0, "100", 0, 130, 70, 8, 320, 1);
        }
        if (revealStep > 0)
        {
          sprites[5].draw(0, 15 + frameCounter % 5, 23, 100, false,
              false, 0);
          drawBitmapText(0, "" + (stageStats[1] / 50), 0, 65, 95, 8, 320, 1);
          drawBitmapText(0, "x", 0, 85, 95, 8, 320, 1);
          drawBitmapText(0, "50", 0, 130, 95, 8, 320, 1);
        }
        // 保险
        if (revealStep > 1)
        {
          drawBitmapText(0, "\u4fdd\u9669", 0, 30, 123, 1, 320, 1);
          drawBitmapText(0, (Ship.ammo < 0
              ? "3"
              : "" + Ship.ammo),
              0, 65,
              122, 8, 320, 1);
          drawBitmapText(0, "x", 0, 85, 122, 8, 320, 1);
          drawBitmapText(0, "100", 0, 135, 122, 8, 320, 1);
        }
        // 生命
        if (revealStep > 2)
        {
          drawBitmapText(0, "\u751f\u547d", 0, 30, 146, 1, 320, 1);
          drawBitmapText(0, (Ship.player.health > 0
                  ? "" + (Ship.player.health * 100 / Ship.player.maxHealth)
                  : "0"),
              0, 80, 145, 8, 320, 1);
          drawBitmapText(0, "x", 0, 100, 145, 8, 320, 1);
          drawBitmapText(0, "5", 0, 135, 145, 8, 320, 1);
        }
        // 难度
        if (revealStep > 3)
        {
          drawBitmapText(0, "\u96be\u5ea6", 0, 30, 172, 1, 320, 1);
          drawBitmapText(0, (difficulty == 0
                  ? "0"
                  : "1"), 0,
              65,
              170, 8, 320, 1);
          drawBitmapText(0, "x", 0, 85, 170, 8, 320, 1);
          drawBitmapText(0, "1000", 0, 135, 170, 8, 320, 1);
        }

        drawBitmapText(0, "\u8bc4\u4ef7", 0, 210, 165, 1, 320, 1);
        drawBitmapText(0, "\u672c\u5173\u5f97\u5206", 0, 175, 90, 1, 320, 1);
        drawBitmapText(0, "\u6e38\u620f\u603b\u5206", 0, 175, 125, 1, 320, 1);
        // 结果
        if (revealStep > 4)
        {
          for (int i = 0; i < stageStats.length; i++)
          {
            if (stageStats[i] <= 0)
            {
              stageStats[i] = 0;
            }
          }

          scoreParts[0] = stageStats[0];
          scoreParts[1] = stageStats[1];
          scoreParts[2] = stageStats[2];
          scoreParts[3] = stageStats[3];
          scoreParts[4] = stageStats[4];

          drawBitmapText(0,
              "" + (scoreParts[0] + scoreParts[1] + scoreParts[2]
                  + scoreParts[3] + scoreParts[4] + extraScore),
              0, 280,
              90, 8, 320, 1);

          if (!scoreAdded)
          {
            totalScore += stageStats[2];
            totalScore += stageStats[3];
            totalScore += stageStats[4];
            scoreAdded = true;
          }

          drawBitmapText(0, "" + totalScore, 0, 280, 125, 8, 320, 1);
          int score = scoreParts[0] + scoreParts[1] + scoreParts[2]
              + scoreParts[3] + scoreParts[4] + extraScore;
          if (bestScores[stageIndex + difficulty * 6] < score)
          {
            bestScores[stageIndex + difficulty * 6] = score;
          }
          // Only a clear not entered straight from gameplay stores savedScore and unlocks the next
          // stage; clearing stage index 2 sets 4 unlocked. The count never drops and stops at 6.
          if (previousState != 12)
          {
            savedScore = totalScore;
            if (unlockedStages < stageIndex + 2)
            {
              unlockedStages = Math.min(stageIndex + 2, 6);
            }
          }
        }

        if (revealStep > 5)
        {
          int sMark = scoreParts[0] + scoreParts[1] + scoreParts[2]
              + scoreParts[3] + scoreParts[4] + extraScore;
          int sIndex;
          if (sMark > 0 && sMark < 3500)
          {
            sIndex = 14;
          }
          else if (sMark >= 3500 && sMark < 5000)
          {
            sIndex = 13;
          }
          else if (sMark >= 5000 && sMark < 6500)
          {
            sIndex = 12;
          }
          else if (sMark >= 6500 && sMark < 7000)
          {
            sIndex = 11;
          }
          else if (sMark >= 7000)
          {
            sIndex = 10;
          }
          else
          {
            sIndex = 0;
          }

          spriteSheet.draw(0, sIndex, 240, 160, false, false, 0);
          return;
        }
        break;

      default:
        break;
    } // end of switch
  }

  private static void drawMenuFrame(int id)
  {
    switch (id)
    {
      case 1:
        return;

      case 3:
        drawBitmapText(0, (menuEntries[menuIndex] < 0
                ? ""
                : uiTexts[menuEntries[menuIndex]]),
            0, 160, 190, 1,
            320, 1);

        spriteSheet.draw(0, 26, 145 -
                (frameCounter % 3 == 0
                    ? 40
                    : 41),
            195, true, false,
            0);
        spriteSheet.draw(0, 26, 180 +
            (frameCounter % 3 == 0
                ? 40
                : 41), 195, false, false, 0);
        return;

      case 4:
        spriteSheet.draw(0, 25, planeIndex == 0
                ? 52
                : 267,
            223,
            planeIndex != 0, false,
            0);

        spriteSheet.draw(0, 16, 121, 206, false, false, 0);
        spriteSheet.draw(0, 16, 199, 206, true, false, 0);

        for (int i = 0; i < 3; i++)
        {
          spriteSheet.draw(0, 22, 0, 235 + i * 33, false, false, 0);
          spriteSheet.draw(0, 22, 320, 235 + i * 33, true, false, 0);
        }

        spriteSheet.draw(0, 27 + frameCounter % 3,
            planeIndex == 0
                ? 52
                : 264, 197, false,
            false, 0);

        if (difficulty == 0)
        {
          spriteSheet.draw(0, 65 + frameCounter % 3,
              160, 222, false, true,
              0);
        }
        else
        {
          spriteSheet.draw(0, 65 + frameCounter % 3, 160, 165, false, false,
              0);
        }

        sprites[0].draw(0, (planeIndex == 0
                ? 18
                : 12) + frameCounter % 3,
            55, 195, false, false, 0);
        sprites[7].draw(0, (planeIndex == 0
                ? 11
                : 1) + frameCounter % 5,
            262, 195, false,
            false, 0);

        spriteSheet.draw(0, 32, 81, 120, false, false, 0);
        spriteSheet.draw(0, 32, 239, 120, true, false, 0);

        canvasGraphics.setColor(0xDEFF);
        if (planeIndex != 0 && !sequelUnlocked)
        {
          GameUtil.drawScrollingText(canvasGraphics, "通关后方可使用新型机体！",
              10,
              123,
              220, 20, 2);
        }
        else
        {
          GameUtil.drawScrollingText(canvasGraphics, "按方向键左右选择飞机,按方向键上下选择难度。",
              10,
              123,
              220, 20, 2);
        }

        if (secondPlaneShown)
        {
          canvasGraphics.setClip(0, 0, 320, 240);
          canvasGraphics.drawImage(GameUtil.makeAlphaImage(playerOneImage), planeOneX, planeOneY
              - 15, 0);
          canvasGraphics.drawImage(playerTwoImage, planeTwoX - 2, planeTwoY - 20,
              0);

          setClipRect(228,
              34,
              statSpeed * 72 /
                  100,
              12);
          spriteSheet.draw(0, 45, 260, 46, false, false, 0);

          setClipRect(228,
              56,
              statArmor * 72 /
                  100,
              12);
          spriteSheet.draw(0, 46, 260, 68, false, false, 0);

          canvasGraphics.setClip(0, 0, 320, 240);
          spriteSheet.draw(0, 43, 250, 92, false, false, 0);
          statPower += 10;
          statSpeed += 10;
          statArmor += 10;
          if (statPower > 80)
          {
            statPower = 80;
          }
          if (statSpeed > 100)
          {
            statSpeed = 100;
          }
          if (statArmor > 90)
          {
            statArmor = 90;
          }
          setClipRect(230,
              80,
              statPower * 72 /
                  100,
              12);
          spriteSheet.draw(0, 44, 256, 92, false, false, 0);

          if (dianaImage != null)
          {
            canvasGraphics.setClip(0, 0, 240, 320);
            canvasGraphics.drawImage(dianaImage, 130, 10, 0);
          }
        }
        else
        {
          canvasGraphics.setClip(0, 0, 320, 240);
          canvasGraphics.drawImage(GameUtil.makeAlphaImage(playerTwoImage), planeTwoX, planeTwoY
              - 15, 0);
          canvasGraphics.drawImage(playerOneImage, planeOneX, planeOneY - 30, 0);

          setClipRect(228,
              34,
              statSpeed * 45 /
                  100,
              12);
          spriteSheet.draw(0, 45, 240, 46, false, false, 0);

          setClipRect(228,
              56,
              statArmor * 72 /
                  100,
              12);
          spriteSheet.draw(0, 46, 240, 68, false, false, 0);

          canvasGraphics.setClip(0, 0, 320, 240);
          spriteSheet.draw(0, 43, 250, 92, false, false, 0);
          statPower += 10;
          statSpeed += 10;
          statArmor += 10;
          if (statPower > 80)
          {
            statPower = 80;
          }
          if (statSpeed > 100)
          {
            statSpeed = 100;
          }
          if (statArmor > 90)
          {
            statArmor = 90;
          }

          setClipRect(230,
              80,
              statPower * 45 /
                  100,
              12);
          spriteSheet.draw(0, 44, 236, 92, false, false, 0);

          if (apolloImage != null)
          {
            canvasGraphics.setClip(0, 0, 320, 240);
            canvasGraphics.drawImage(apolloImage, 130, 10, 0);
          }
        }
        // 两台飞机来回摆动
        if (secondPlaneShown)
        {
          if (!swapDirection)
          {
            planeOneX = 10;
            planeOneY -= 10;
            if (planeOneY < 20)
            {
              planeOneY = 20;
            }

            planeTwoX = 10;
            planeTwoY += 10;
            if (planeTwoY > 40)
            {
              planeTwoY = 40;
              swapDirection = true;
            }
          }
          else
          {
            planeOneX = 10;
            planeOneY += 10;
            if (planeOneY > 40)
            {
              planeOneY = 40;
            }

            planeTwoX = 10;
            planeTwoY -= 10;
            if (planeTwoY < 20)
            {
              planeTwoY = 20;
            }
          }
        }
        else
        {
          if (!swapDirection)
          {
            planeOneX = 10;
            planeOneY += 10;
            if (planeOneY > 40)
            {
              planeOneY = 40;
            }

            planeTwoX = 10;
            planeTwoY -= 10;
            if (planeTwoY < 20)
            {
              planeTwoY = 20;
            }
          }
          else
          {
            planeOneX = 10;
            planeOneY -= 10;
            if (planeOneY < 20)
            {
              planeOneY = 20;
            }

            planeTwoX = 10;
            planeTwoY += 10;
            if (planeTwoY > 40)
            {
              planeTwoY = 40;
              swapDirection = false;
            }
          }
        }
        break;

      case 5:
        spriteSheet.draw(0, 15, 81, 0, false, false, 0);
        spriteSheet.draw(0, 15, 239, 0, false, false, 0);

        if (menuIndex < 3)
        {
          spriteSheet.draw(0, 20, 80, 13 + menuIndex * 40, false,
              false, 0);

          canvasGraphics.setClip(0, 0, 320, 240);
          canvasGraphics.drawImage(glowImage, glowX, 16 + menuIndex * 40, 0);
          glowX += 5;
          if (glowX > 147)
          {
            glowX = 20;
          }
        }
        else
        {
          spriteSheet.draw(0, 20, 240, 13 + (menuIndex - 3) * 40,
              false, false, 0);

          canvasGraphics.setClip(0, 0, 320, 240);
          canvasGraphics.drawImage(glowImage, glowX, 16 + (menuIndex - 3) * 40,
              0);
          glowX += 5;
          if (glowX > 305)
          {
            glowX = 175;
          }
        }

        for (int i = 0; i < 6; i++)
        {
          if (i < 3)
          {
            spriteSheet.draw(0, 19, 80, 13 + i * 40,
                false, false, 0);
          }
          else
          {
            spriteSheet.draw(0, 19, 240, 13 + (i - 3) * 40, false,
                false, 0);
          }
        }
        return;

      case 6:
        return;

      case 7:
        for (int i = 0; i < 2; i++)
        {
          spriteSheet.draw(0, 18, 100, 88 + i * 25, false, false, 0);
        }
        spriteSheet.draw(0, 17, 100, 88 + menuIndex * 25, false, false, 0);

        spriteSheet.draw(0, 26,
            160 - (frameCounter % 3 == 0
                ? 0
                : 1),
            100 + menuIndex * 25,
            true, false, 0);
        spriteSheet.draw(0, 26, 160 + (frameCounter % 3 == 0
                ? 20
                : 21),
            100 + menuIndex * 25,
            false, false, 0);
        return;

      case 8:
        return;

      case 10:
        for (int i = 0; i < 5; i++)
        {
          spriteSheet.draw(0, 18, 100, 40 + i * 35, false, false, 0);
        }
        spriteSheet.draw(0, 17, 100, 40 + menuIndex * 35, false, false, 0);
        break;

      case 12:
        return;

      case 13:
        return;

      default:
        break;
    } // end of switch
  }

  /**
   * 上下展开的面板动画，展开完成后返回false。
   */
  private static boolean animatePanelOpen(int startY, int height)
  {
    if (panelReset)
    {
      panelTop = panelBottom = startY + height / 2;
      panelReset = false;
    }

    GameUtil.fillRectDirect(canvasGraphics, 0, panelTop, 320, panelBottom - panelTop, -1894634678);
    spriteSheet.draw(0, 15, 81, panelTop, false, true, 0);
    spriteSheet.draw(0, 15, 239, panelTop, true, true, 0);
    spriteSheet.draw(0, 15, 81, panelBottom, false, false, 0);
    spriteSheet.draw(0, 15, 239, panelBottom, true, false, 0);

    panelTop -= 30;
    panelBottom += 30;

    if (panelTop <= startY)
    {
      panelTop = startY;
    }

    if (panelBottom > startY + height)
    {
      panelBottom = startY + height;
    }
    if (panelTop == startY && panelBottom == startY + height)
    {
      return false;
    }

    return true;
  }

  private static void drawTutorialLines(int id)
  {
    canvasGraphics.setFont(font);
    canvasGraphics.setClip(0, 0, 320, 240);
    switch (id)
    {
      case 0:
        canvasGraphics.setColor(0xDEFF);
        canvasGraphics.fillRect(62, 0x60, 2, 0x28);
        canvasGraphics.drawString("1", 60, 139, 0);
        canvasGraphics.fillRect(90, 0x37, 2, 80);
        canvasGraphics.drawString("2", 88, 139, 0);
        canvasGraphics.fillRect(0x96, 0x32, 2, 20);
        canvasGraphics.fillRect(0x78, 0x46, 0x20, 2);
        canvasGraphics.fillRect(0x78, 0x46, 2, 65);
        canvasGraphics.drawString("3", 118, 139, 0);
        canvasGraphics.fillRect(200, 0x29, 20, 2);
        canvasGraphics.fillRect(200, 0x29, 2, 50);
        canvasGraphics.fillRect(0x96, 0x5a, 0x34, 2);
        canvasGraphics.fillRect(0x96, 0x5a, 2, 0x2d);
        canvasGraphics.drawString("4", 0x94, 139, 0);
        canvasGraphics.fillRect(0xe4, 0x49, 2, 30);
        canvasGraphics.fillRect(180, 0x67, 50, 2);
        canvasGraphics.fillRect(180, 0x67, 2, 0x20);
        canvasGraphics.drawString("5", 0xb2, 139, 0);
        canvasGraphics.fillRect(210, 120, 50, 2);
        canvasGraphics.fillRect(210, 120, 2, 15);
        canvasGraphics.drawString("6", 0xd0, 139, 0);
        return;
      case 1:
        canvasGraphics.setColor(0xDEFF);
        canvasGraphics.fillRect(40, 70, 2, 60);
        canvasGraphics.drawString("1", 38, 135, 0);
        canvasGraphics.fillRect(80, 70, 2, 60);
        canvasGraphics.drawString("2", 78, 135, 0);
        canvasGraphics.fillRect(120, 70, 2, 60);
        canvasGraphics.drawString("3", 118, 135, 0);
        canvasGraphics.fillRect(160, 70, 2, 60);
        canvasGraphics.drawString("4", 158, 135, 0);
        canvasGraphics.fillRect(200, 70, 2, 60);
        canvasGraphics.drawString("5", 198, 135, 0);
        canvasGraphics.fillRect(240, 70, 2, 60);
        canvasGraphics.drawString("6", 238, 135, 0);
        canvasGraphics.fillRect(280, 70, 2, 60);
        canvasGraphics.drawString("7", 278, 135, 0);
        break;
      default:
        break;
    }
  }

  private static void drawLoadingFrame()
  {
    drawStateText(2);
    // 加载进度条
    setClipRect(70, 210, stateTimer * 210 / 100, 25);

    spriteSheet.draw(0, 41, 160, 230, false, false, 0);
    canvasGraphics.setClip(0, 0, 320, 240);
    spriteSheet.draw(0, 40, 160, 230, false, false, 0);

    spriteSheet.draw(0, 58, 160, 165, false, false, 0);

    drawBitmapText(0, "\u5c0f\u63d0\u793a", 0, 160, 91, 1, 320, 1);

    canvasGraphics.setColor(0xDEFF);
    // 提示
    canvasGraphics.setClip(0, 0, 320, 240);
    GameUtil.drawWrappedText(canvasGraphics, uiTexts[39 + loadingTip], 0, new int[]{0,
        93,
        112, 130,
        240}, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawGauge(int x, int y, int size, int percent, int hThickness,
                               boolean unusedLeft, boolean unusedBlend)
  {
    canvasGraphics.setClip(0, 0, 320, 240);

    if (percent <= 0)
    {
      return;
    }

    int gh = size * percent / 100;
    if (gh > size)
    {
      gh = size;
    }

    canvasGraphics.setColor(0xFFFF00);
    canvasGraphics.fillRect(x, y + size - gh, hThickness, gh);

    if (percent % 2 == 0)
    {
      canvasGraphics.setColor(0xFF0000);
      canvasGraphics.drawLine(x, y + size - gh, x + hThickness, y + size - gh);
    }
  }

  private static void setColorByIndex(Graphics g, String cmd)
  {
    switch (Integer.valueOf(cmd).intValue())
    {
      case 0:
        g.setColor(0xFCECC0);
        return;
      case 1:
        g.setColor(0xFF0000);
        return;
      case 2:
        g.setColor(0x00FF00);
        return;
      case 3:
        g.setColor(0x0000FF);
        return;
      case 4:
        g.setColor(0x15DEEE);
        break;
      default:
        break;
    }
  }

  ///////////////////////////////////////////////////////////////////
  // 文字功能

  /**
   * 分页绘制文字，"/n"换行，"x]"设置颜色，"{+"或"{-"与"x}"显示变化的数字。
   * 返回下一页的起始位置和当前位置。
   */
  public static int[] drawWrappedText(String text, Graphics g, int pageStart, int revealTo, int x, int y,
                                      int lineWidth, int maxHeight, int anchor)
  {
    // Markup: "/n" breaks the line, "[d]" sets colour d through setColorByIndex without drawing d,
    // and "{+d}" or "{-d}" shows a number chosen by the sign. Spaces are never drawn. Characters
    // up to revealTo appear at once and one more is revealed per call. Callers pass 1024 to draw
    // shorter text whole. Returns {first index of the page to show next, index revealed so far},
    // which the caller feeds back on the next frame.
    int[] cursor = new int[2];
    String pendingNumber = "";
    try
    {
      char[] spec = {'/', 'n'};
      Font textFont = font;
      int wideChar = textFont.charWidth('\u5bbd');
      int digitChar = textFont.charWidth('0');
      int lineSpacing = textFont.getHeight() + 1;
      int charPerLine = lineWidth / wideChar;
      int linePerPage = maxHeight / lineSpacing;
      int lineCount = 0;
      int charCount = 0;
      int ix = x;
      int iy = y;
      int revealed = revealTo;
      int nextPageStart = pageStart;

      // Text starts in the default colour until a colour mark changes it.
      g.setColor(0xFCECC0);
      if (pageStart > 0)
      {
        for (int i = pageStart; i >= 0; i--)
        {
          if (text.charAt(i) == ']')
          {
            setColorByIndex(g, text.substring(i - 1, i));
            break;
          }
        }
      }
      for (int i = pageStart; i < text.length(); i++)
      {
        if (text.charAt(i) == ']')
        {
          setColorByIndex(g, text.substring(i - 1, i));
        }
        else if (text.charAt(i) == '[')
        {
          i++;
        }
        else
        {
          if (text.charAt(i) == '}')
          {
            String marker = text.substring(i - 1, i);
            int number = 0;
            if (numberMode > 0)
            {
              switch (Integer.valueOf(marker).intValue())
              {
                case 0:
                  if (numberMode == 1)
                  {
                    number = 0;
                    break;
                  }
                  if (numberMode == 2)
                  {
                    number = 3;
                  }
                  break;
                case 1:
                  if (numberMode == 1)
                  {
                    number = 0;
                    break;
                  }
                  if (numberMode == 2)
                  {
                    number = 3;
                  }
                  break;
                case 2:
                  if (numberMode == 1)
                  {
                    number = 0;
                    break;
                  }
                  if (numberMode == 2)
                  {
                    number = 3;
                  }
                  break;
                default:
                  break;
              }
            }
            pendingNumber = "" + number;
          }
          else
          {
            if (text.charAt(i) == '{')
            {
              if (text.substring(i + 1, i + 2).equals("+"))
              {
                numberMode = 1;
              }
              else if (text.substring(i + 1, i + 2).equals("-"))
              {
                numberMode = 2;
              }
              else
              {
                numberMode = 3;
              }
              i += 2;
              continue;
            }
            if (text.charAt(i) == spec[0]
                && text.charAt(i + 1) == spec[1])
            {
              ix = x;
              iy += lineSpacing;
              charCount = 0;
              lineCount++;
              i++;
              continue;
            }
            if (text.charAt(i) == ' ')
            {
              continue;
            }
          }
          g.setFont(font);

          if (numberMode > 0 && !pendingNumber.equals(""))
          {
            GameUtil.drawOutlinedString(g, pendingNumber, ix, iy, 0, 0x515554, 0x515554);
            g.drawString(pendingNumber, ix, iy, 0);
            ix += digitChar;
            numberMode = 0;
            pendingNumber = "";
          }
          else
          {
            GameUtil.drawOutlinedString(g, String.valueOf(text.charAt(i)), ix, iy, 0, 0x515554, 0x515554);
            g.drawString(String.valueOf(text.charAt(i)), ix, iy, 0);
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9')
            {
              ix += digitChar;
              lastWasDigit = true;
            }
            else
            {
              lastWasDigit = false;
            }
            if (!lastWasDigit)
            {
              ix += wideChar;
            }
          }

          if (++charCount >= charPerLine && ix >= lineWidth)
          {
            ix = x;
            iy += lineSpacing;
            charCount = 0;
            lineCount++;
          }

          // 逐字显示，按键可直接显示整页
          if (i > revealed)
          {
            if (!isKeyHit(196624))
            {
              revealed = i;
              break;
            }
            revealed = i;
            if (lineCount == linePerPage || i == text.length() - 1)
            {
              cursor[0] = pageStart;
              cursor[1] = revealed;
              return cursor;
            }
          }

          if (lineCount >= linePerPage)
          {
            if (isKeyHit(1179664) && gameState == 12)
            {
              resetKeyState();
              if ((nextPageStart = i + 1) >= text.length())
              {
                dialogStep = 0;
                dialogueStart++;
                revealed = 0;
                nextPageStart = 0;
              }
            }
            break;
          }

          if (i == text.length() - 1)
          {
            if (isKeyHit(1179664) && gameState == 12)
            {
              dialogStep = 0;
              dialogueStart++;
              revealed = 0;
              nextPageStart = 0;
              resetKeyState();
            }
            break;
          }
        }
      }

      cursor[0] = nextPageStart;
      cursor[1] = revealed;
      return cursor;
    }
    catch (Exception e)
    {
      TraceLog.printTrace(e);
    }

    return cursor;
  }

  private static int glyphWidth(int fontMode, char c)
  {
    switch (fontMode)
    {
      case 0:
        if ((c >= '0' && c <= '9') || c == ':' || c == '%'
            || c == '!')
        {
          return (12);
        }
        return (12);
      case 1:
        if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || c == ':' || c == '%'
            || c == 'B' || c == 'O' || c == 'S' || c == '.' || c == '-'))
        {
          return (14);
        }
        else if (c == ':' || c == '.')
        {
          return (4);
        }
        else if (c >= 'a' && c <= 'z')
        {
          if (c == 'i')
          {
            return (6);
          }
          else if (c == 'n')
          {
            return (9);
          }
          else if (c == 'g' || c == 'a' || c == 'd')
          {
            return (8);
          }
          return (7);
        }
        else if (c >= '0' && c <= '9')
        {
          return (10);
        }
        return (8);
      case 2:
        return (11);
      case 3:
        return (20);
      default:
        return (0);
    }
  }

  /**
   * 用位图字体在x，y绘制文字
   */
  private static boolean drawBitmapText(int unusedOption, String text, int startIndex, int x,
                                      int y,
                                      int align,
                                      int wrapWidth, int fontMode)
  {
    int end = 0;
    int tLength = text.length();
    if (text.equals("lv."))
    {
      int index;
      if ((index = "1234567890+".length()
          + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
          .length() + "1234567890/".length()) >= 0)
      {
        fontSprites.draw(0, index, x, y, false, false, 0);
      }
    }
    else
    {
      for (; startIndex != tLength; startIndex = end)
      {
        // 计算本行能容纳的字数
        int w = 0;
        for (; end < tLength && (w += glyphWidth(fontMode, text.charAt(end))) < 320; end++)
        {
        }

        if (end >= tLength)
        {
          end = tLength;
        }

        if (y > 240)
        {
          return (false);
        }

        if (y >= 0)
        {
          int x1 = x;
          if (align == 8)
          {
            x1 = x - w;
          }
          else if (align == 1)
          {
            x1 = x - w / 2;
          }

          for (int k = startIndex; k < end; k++)
          {
            try
            {
              int value;
              char c = text.charAt(k);
              switch (fontMode)
              {
                case 0:
                {
                  if ((value = "1234567890+".indexOf(c)) >= 0)
                  {
                    fontSprites.draw(0, value, x1, y, false, false, 0);
                  }
                  break;
                }

                case 1:
                {
                  if ((value = "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
                      .indexOf(c) + "1234567890+".length()) >= "1234567890+".length())
                  {
                    fontSprites.draw(0, value, x1, y, false, false, 0);
                  }
                  break;
                }

                case 2:
                {
                  if ("1234567890/".indexOf(c) >= 0 && (value = "1234567890/".indexOf(c) + "1234567890+".length()
                      + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
                      .length()) >= 0)
                  {
                    fontSprites.draw(0, value, x1, y, false, false, 0);
                  }
                  break;
                }

                case 3:
                {
                  if ("x0123\u603b\u5f97\u5206".indexOf(c) >= 0 && (value = "x0123\u603b\u5f97\u5206".indexOf(c) + "1234567890+".length()
                      + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
                      .length() + "1234567890/".length()) >= 0)
                  {
                    fontSprites.draw(0, value, x1, y, false, false, 0);
                  }
                  break;
                }

                default:
                  break;
              }
              x1 += glyphWidth(fontMode, c);
            }
            catch (Exception e)
            {
              TraceLog.printTrace(e);
            }
          }
        }

        if (end == tLength)
        {
          if (y < 0)
          {
            return true;
          }
          return false;
        }
        y += lineFont.getHeight() + 1;
      }
    }

    if (y < 0)
    {
      return true;
    }
    return false;
  }

  private static void setClipRect(int cx, int cy, int width, int height)
  {
    canvasGraphics.setClip(cx, cy, width, height);
  }

  // 在后台线程中写入存档
  private static boolean saveAndWait()
  {
    if (backgroundTask == null)
    {
      saveRecord();
      backgroundTask = new BackgroundTask(1);
      backgroundTask.start();
    }
    if (backgroundTask.result)
    {
      backgroundTask = null;
      return true;
    }
    return false;
  }

  public static boolean openRecordRead()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("SKY.sav", true);
      if (recordStore.getNumRecords() != 0)
      {
        recordData = recordStore.getRecord(1);
        recordStore.closeRecordStore();
      }
      else
      {
        recordStore.addRecord(recordData, 0, recordData.length);
        recordStore.closeRecordStore();
      }
      return true;
    }
    catch (Exception e)
    {
      TraceLog.printTrace(e);
      return false;
    }
  }

  public static boolean openRecordWrite()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("SKY.sav", true);
      if (recordStore.getNumRecords() != 0)
      {
        recordStore.setRecord(1, recordData, 0, recordData.length);
      }
      else
      {
        recordStore.addRecord(recordData, 0, recordData.length);
      }
      recordStore.closeRecordStore();
      return true;
    }
    catch (Exception e)
    {
      TraceLog.printTrace(e);
      return false;
    }
  }

  private static boolean loadRecord()
  {
    try
    {
      if (recordData != null && recordData.length > 0)
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bais);
        unlockedStages = dis.readByte();
        sequelUnlocked = dis.readBoolean();

        for (int i = 0; i < bestScores.length; i++)
        {
          bestScores[i] = dis.readInt();
        }
        dis.close();
      }
    }
    catch (Exception e)
    {
      TraceLog.printTrace(e);
    }
    return true;
  }

  private static boolean saveRecord()
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(buffer);

      dos.writeByte(unlockedStages);
      dos.writeBoolean(sequelUnlocked); // 是否解锁新机型

      for (int i = 0; i < bestScores.length; i++)
      {
        dos.writeInt(bestScores[i]);
      }
      dos.close();
      recordData = buffer.toByteArray();
    }
    catch (Exception e)
    {
      TraceLog.printTrace(e);
    }
    return true;
  }

  // 清除所有按键状态
  private static void resetKeyState()
  {
    keyState = 0;
    keyHit = 0;
    keyDouble = 0;
    lastHit = 0;
    hitTimer = 0;
    keyInput = 0;
    for (int i = 0; i < 6; i++)
    {
      keyQueue[i] = 0;
    }
    queueHead = 0;
    queueTail = 0;
  }

  private static boolean queueKey(int keyMask)
  {
    if ((queueTail + 1) % 6 == queueHead)
    {
      return false;
    }
    keyQueue[queueTail] = keyMask;
    queueTail = (queueTail + 1) % 6;

    return true;
  }

  public static boolean isKeyDown(int anyKey)
  {
    if ((keyState & anyKey) != 0)
    {
      return true;
    }

    return false;
  }

  public static boolean isKeyPressed()
  {
    if (keyHit != 0)
    {
      return true;
    }

    return false;
  }

  public static boolean isKeyHit(int anyKey)
  {
    if ((keyHit & anyKey) != 0)
    {
      return true;
    }

    return false;
  }

  private static int mapKeyCode(int iKeyCode)
  {
    switch (iKeyCode)
    {
      case -7:
        return 131072;
      case -6:
        return 65536;
      case -5:
      case KEY_NUM5:
      case 103:
        return 1048576;
      case -4:
      case KEY_NUM6:
      case 104:
        return 8;
      case -3:
      case KEY_NUM4:
      case 102:
        return 4;
      case -2:
      case KEY_NUM8:
      case 98:
        return 2;
      case -1:
      case KEY_NUM2:
      case 116:
        return 1;
      case KEY_POUND:
      case 106:
        return 32768;
      case KEY_STAR:
      case 117:
        return 16384;
      case KEY_NUM0:
      case 109:
        return 16;
      case KEY_NUM1:
      case 114:
        return 32;
      case KEY_NUM3:
      case 121:
        return 128;
      case KEY_NUM7:
      case 118:
        return 2048;
      case KEY_NUM9:
      case 110:
        return 8192;
      default:
        return 0;
    }
  }

  protected final void keyPressed(int key)
  {
    keyInput |= mapKeyCode(key);
    queueKey(keyInput);
  }

  protected final void keyReleased(int key)
  {
    keyInput &= ~mapKeyCode(key);
    queueKey(keyInput);
  }

  protected final void pointerPressed(int x, int y)
  {
    int key = mapPointer(x, y);
    keyInput |= key;
    queueKey(keyInput);
  }

  protected final void pointerReleased(int x, int y)
  {
    resetKeyState();
  }

  protected final void pointerDragged(int x, int y)
  {
    // 支援点滑操作
    if (gameState == 12)
    {
      int key = mapPointer(x, y);
      keyInput |= key;
      queueKey(keyInput);
    }
  }

  /**
   * Touch zones. The bottom corners (y ≥ 215) are the soft keys on every screen. Most zones call
   * resetKeyState before returning, so a tap gives one fresh press instead of adding to held
   * bits.
   */
  private static int mapPointer(int x, int y)
  {
    // 左、右软键
    if (x <= 70 && y >= 215)
    {
      return 65536;
    }
    if (x > 250 && y >= 215)
    {
      return 131072;
    }

    if (gameState == 2)
    {
      return 1048576;
    }
    else if (gameState == 3)
    {
      // The menu row is drawn at y 190, its arrows at x 104 and 221.
      if (x < 130 && y > 160)
      {
        return 4;
      }
      if (x > 200 && y > 160)
      {
        return 8;
      }
      if (x > 130 && x < 200 && y > 160)
      {
        return 1048576;
      }
    }
    else if (gameState == 28 || gameState == 4)
    {
      if (x < 90 && y > 200)
      {
        return 4;
      }
      if (x > 160 && y > 200)
      {
        return 8;
      }
      if (x > 90 && x < 160 && y > 240)
      {
        return 1048576;
      }
    }
    else if (gameState == 5 || gameState == 29 || gameState == 16)
    {
      if (y < 50)
      {
        resetKeyState();
        return 1;
      }
      if (y > 140)
      {
        resetKeyState();
        return 2;
      }
      if (x < 60)
      {
        resetKeyState();
        return 4;
      }
      if (x > 180)
      {
        resetKeyState();
        return 8;
      }
    }
    else if (gameState == 12)
    {
      // 以飞机为中心判断方向
      if (y < 70 && x > 180)
      {
        resetKeyState();
        return 16;
      }
      if (x > Ship.player.posX >> 8
          && y > (Ship.player.posY >> 8) - 20
          && y < (Ship.player.posY >> 8) + 20)
      {
        resetKeyState();
        return 8;
      }
      if (x < Ship.player.posX >> 8
          && y > (Ship.player.posY >> 8) - 20
          && y < (Ship.player.posY >> 8) + 20)
      {
        resetKeyState();
        return 4;
      }
      if (y > Ship.player.posY >> 8
          && x > (Ship.player.posX >> 8) - 20
          && x < (Ship.player.posX >> 8) + 20)
      {
        resetKeyState();
        return 2;
      }
      if (y < Ship.player.posY >> 8
          && x > (Ship.player.posX >> 8) - 20
          && x < (Ship.player.posX >> 8) + 20)
      {
        resetKeyState();
        return 1;
      }
      if (y < (Ship.player.posY >> 8) - 20
          && x < (Ship.player.posX >> 8) - 20)
      {
        resetKeyState();
        return 32;
      }
      if (y < (Ship.player.posY >> 8) - 20
          && x > (Ship.player.posX >> 8) + 20)
      {
        resetKeyState();
        return 128;
      }
      if (y > (Ship.player.posY >> 8) + 20
          && x < (Ship.player.posX >> 8) - 20)
      {
        resetKeyState();
        return 2048;
      }
      if (y > (Ship.player.posY >> 8) + 20
          && x > (Ship.player.posX >> 8) + 20)
      {
        resetKeyState();
        return 8192;
      }
      resetKeyState();
      return 0;
    }
    else if (gameState == 22)
    {
      if (x > 20 && y < 103 && x < 230 && y > 70)
      {
        if (menuIndex == 0)
        {
          resetKeyState();
          return 1048576;
        }
        menuIndex = 0;
      }
      else if (x > 20 && x < 230 && y < 147 && y > 113)
      {
        if (menuIndex == 1)
        {
          resetKeyState();
          return 1048576;
        }
        menuIndex = 1;
      }
      else if (x > 20 && x < 230 && y < 189 && y > 155)
      {
        if (menuIndex == 2)
        {
          resetKeyState();
          return 1048576;
        }
        menuIndex = 2;
      }
      else if (x > 20 && x < 230 && y < 233 && y > 198)
      {
        if (menuIndex == 3)
        {
          resetKeyState();
          return 1048576;
        }
        menuIndex = 3;
      }
    }
    return 0;
  }

  public final void showNotify()
  {
    resetKeyState();
  }

  /**
   * 程序被切到后台时暂停游戏
   */
  public final void hideNotify()
  {
    if (gameState != 28 && gameState != 29 && gameState != 16 && gameState != 17 && gameState != 24
        && gameState != 22 && gameState != 23)
    {
      changeState(16);
    }
    GameUtil.closePlayer(bgmPlayer);
  }

  public final void run()
  {
    while (!quit)
    {
      elapsedTime += System.currentTimeMillis() - lastTime;
      lastTime = System.currentTimeMillis();

      repaint();
      do
      {
        Thread.yield();
      } while (System.currentTimeMillis() < lastTime + 60L &&
          System.currentTimeMillis() >= lastTime);
    }

    // 结束程序
    try
    {
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
    }
    catch (MIDletStateChangeException ex)
    {
      ex.printStackTrace();
    }
  } // end of run()
}
