/*
 * Runs the whole game on one full-screen canvas: run() asks for a repaint about every 60 ms, and
 * paint() takes one queued key state, derives the newly pressed and double-pressed keys, then
 * dispatches on gameState to update and draw the current screen. Screens change only through
 * setState, which resets menu cursors and per-screen flags and can redirect some requests to
 * another state. Play uses a pool of 200 Ship actors kept on free and active linked lists built
 * from index arrays. updateActors spawns and releases actors against level slots parsed from the
 * level blob, and drawWorld draws them sorted by layer. Loading screens spread their work over
 * frames with stepCounter, while save data, remote score upload, fee messages and sound all share
 * static fields.
 */
package app.tilemap;

import Midlet.GameMidlet;

import QQForum.InfoListener;
import QQForum.OppUserInfo;
import QQForum.QQForum_2;

import app.core.BackgroundTask;
import app.core.TraceLog;
import app.core.SaveData;
import app.core.GameUtil;

import app.render.Renderable;
import app.stage.StageRenderer;
import app.image.ImageLoader;

import com.nokia.mid.ui.DirectGraphics;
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
 * 游戏的主界面表示
 * 处理绘图, 输入事件分配与下达, 以及各个游戏逻辑的实现
 */
public final class MainCanvas extends FullCanvas implements Renderable, Runnable {
	//Midlet
	public static GameMidlet midlet;

	/**
	 * Set only by the exit screen's confirm key; run() tests it once per frame and, when it is
	 * true, leaves its loop and destroys the MIDlet.
	 */
	private static boolean quitRequested = false;

	//游戏绘图时间
	private static long lastFrameTime = 0L;
	private static long elapsedTime = 0L;

	//游戏Music
	public static Player bgmPlayer;
	/**
	 * Filled lazily at step 30 of the menu loading screen and kept afterwards; clickIndex picks
	 * which one the next playSound(0) starts.
	 */
	private static Player[] clickPlayers = new Player[3];
	/**
	 * Slots 0 to 6 are loaded from /wav1.wav to /wav7.wav during menu loading; playSound(id) with
	 * an id of 1 or more starts slot id directly.
	 */
	private static Player[] effectPlayers = new Player[9];
	private static int clickIndex = 0;
	/**
	 * Both flags start false; the sound prompt's left soft key turns both on, and the options
	 * screen toggles each one on its own.
	 */
	private static boolean soundOn;
	private static boolean musicOn;
	/**
	 * Read once from /s.bin by loadTextTables and indexed by fixed numbers across the drawing
	 * code, e.g. 10 and 11 for the footer soft key captions and 39 + tipIndex for loading tips.
	 */
	private static String[] labelTexts;
	/**
	 * Each entry is one dialogue segment: its first character picks the side the portrait enters
	 * from, its second the portrait, and the rest is the text that drawHud passes to
	 * drawWrappedText.
	 */
	private static String[] dialogueTexts;

	//游戏玩家难度
	static int difficulty;
	//得分
	static int score;
	/**
	 * Extra level points that the result screen adds into the shown level total; cleared to 0 at
	 * step 10 of each level load.
	 */
	static int bonus;
	/**
	 * Set to score whenever a cleared level's totals are shown; a retry after losing restores
	 * score to this value so points from the failed attempt are dropped.
	 */
	private static int lastLevelScore;
	/**
	 * Guards the result screen so its bomb, health and difficulty bonuses go into score once, even
	 * though the totals are redrawn every frame.
	 */
	private static boolean bonusAdded;
	/**
	 * The result screen shows index 0 divided by 100 and index 1 divided by 50 as item counts, and
	 * fills indices 2 to 4 itself from bombs, health and difficulty.
	 */
	static int[] resultScores = new int[12];
	/**
	 * Best level totals indexed as level + difficulty * 4, so 2 difficulties by 4 levels fill the
	 * 8 entries; the 8 ints are written to the save record in this order.
	 */
	private static int[] bestScores = new int[8];
	/**
	 * Rectangle in the [x1, y1, x2, y2] form that overlaps expects; updateActors refills it every
	 * frame before testing slots against it.
	 */
	private static int[] viewRect = new int[4];

	/**
	 * 整个游戏的状态机的Current状态
	 * @see #paint(Graphics)
	 * @see #setState(int)
	 */
	public static int gameState = 0;

	/**
	 * Loading progress for states 6 and 11; setState resets it to 0 and each loading frame adds 5,
	 * so each case at a multiple of 10 runs exactly once.
	 */
	private static int stepCounter;
	/**
	 * Incremented once at the end of every paint; screens use it as an animation clock and the
	 * intro uses it as a frame-by-frame timeline.
	 */
	private static int frameTick;
	private static Image[] qqLogoFrames = new Image[3];
	static Image[] imageCache = new Image[3];
	private static Image[] playerSprites = new Image[8];
	private static Image[] beginFrames = new Image[3];
	//关卡背景图片
	private static Image chahuaImage;
	/**
	 * Six images used by the intro, loaded at step 80 of the menu load from the red, blue, two
	 * planet and blue2 files, with slot 4 sharing playerOneImage; the level load clears them.
	 */
	private static Image[] bossImages = new Image[6];
	private static Image guangImage;
	private static Image backgroundImage;
	private static Image emptyBackground;
	private static Image ziImage;
	private static Image splashLogo;
	private static Image playerOneImage;
	private static Image extraImageA;
	private static Image playerTwoImage;
	private static Image extraImageB;
	private static Image shadowImage;
	/**
	 * Holds the TileMap loaded from "face" into sprite slot 6; most panels, arrows, HUD icons and
	 * menu frames are drawn from it.
	 */
	private static TileMap fontSprite;

	//关卡Index
	private static int levelIndex;

	//演员
	static Ship[] actors;
	/**
	 * Next index in whichever list the actor is on, free or active; -1 ends a list. Indices fit a
	 * short because the pool has 200 entries.
	 */
	static short[] actorNext;
	private static short[] actorPrev;
	/**
	 * First actor on the active list, or -1 when none; spawnActor pushes new actors at this end,
	 * so the newest actor is updated first.
	 */
	static int activeHead;
	/**
	 * First free actor, or -1 when all 200 are in use, in which case spawnActor returns null.
	 */
	private static int freeHead;
	/**
	 * Per-frame draw order built by drawWorld: each active actor with a layer of 0 or more links
	 * to the next actor to draw.
	 */
	private static short[] zOrderLink;
	private static int zOrderHead;
	/**
	 * Negative codes given to actors spawned without a level slot; each starts at -index - 256 and
	 * drops by 256 on every release, so each use of a pool entry gets a different code.
	 */
	private static int[] actorSlotCodes;
	private static int actorCount;
	/**
	 * Holds the next actor to update; it is read before update() runs, so the walk goes on even
	 * when update() moves the current actor to the free list.
	 */
	static int updateCursor;
	static byte[] levelBytes;
	/**
	 * Byte offset of each slot's record inside levelBytes, filled by loadLevelData.
	 */
	static int[] levelOffsets;
	/**
	 * Camera position returned by StageRenderer.loadStage; drawWorld sets cameraOffset to this
	 * minus cameraX, which captures the shake jitter.
	 */
	private static int cameraBaseX;
	public static int cameraX;
	public static int cameraOffset;

	private ImageLoader imageLoader = new ImageLoader();
	public static Graphics screenGraphics = null;
	private static DataInputStream resourceStream;
	/**
	 * Mirrors sprites[index].images for every slot loadSprite fills, keyed by the same index.
	 */
	private static Image[][] imageTable = new Image[50][];
	/**
	 * 50 TileMap slots addressed by fixed numbers, e.g. 3 for the bitmap font, 6 for UI frames, 0
	 * and 7 for the two player planes and 46 for buttons.
	 */
	public static TileMap[] sprites;

	/**
	 * Gates plane type 1 on the selection screen; set when level index 4 is about to load and kept
	 * across runs through the save record.
	 */
	private static boolean bonusUnlocked;
	//Qq联盟数据
	public static QQForum_2 qqForum;
	static OppUserInfo userInfo;
	/**
	 * The screens draw index 1 as the reply text and treat a null index 0 as a reply not yet
	 * received; the post-level upload replaces the array before sending.
	 */
	static String[] remoteRankData = new String[2];
	static long lastRequestTime;
	private static InfoListener rankListener = new ServerResponseListener();
	private static String[] rankRows;

	//计费短信的地址与内容
	private static String smsUrl;
	private static String smsTextItem0;
	private static String smsTextItem1;
	private static String smsTextItem2;
	private static String smsTextItem3;
	private static String smsTextItem4;
	private static String termCode;

	//SMS变量参数
	private static String[] doFeeInfo;
	/**
	 * Value from smsService; 0 clears doMode and 1 sets it, any other value keeps doMode at false.
	 */
	private static int feeMode;
	private static boolean doMode = false;
	public static QQSMS smsService;

	private static int currentMusic; //音乐播放索引

	/**
	 * Actor index occupying each level slot, or -1 when the slot is free; resized by resetSlots to
	 * slotCount at the end of each level load.
	 */
	private static short[] slotOwner;
	private static int slotCount;

	private static int levelEntryCount;
	private static byte[] levelEntryBytes;
	/**
	 * Four shorts per slot, read at index slot * 4 by getSpriteRect as an [x1, y1, x2, y2]
	 * rectangle.
	 */
	private static short[] spriteRects;
	/**
	 * Per-slot flags from the level record; updateActors tests 0x10 (spawn even off screen), 0x20
	 * (keep while off screen) and 0x800 (already spawned).
	 */
	static int[] spriteFlags;

	/**
	 * True until the first level load completes; sprite sheets, player images and intro images are
	 * loaded only while it is true and then reused.
	 */
	private static boolean firstRun = true;

	/**
	 * Region that updateActors tests against Ship's three boxes each collision check.
	 */
	public static int[] hitRegion = new int[4];
	public static int collisionCount = 0;
	/**
	 * Hits allowed before collisionCount wraps; set to 2 in the constructor and also drawn as HUD
	 * icons.
	 */
	public static int maxCollisions;

	/**
	 * The collision test runs only on frames where frameTick is a multiple of this value, every
	 * 4th frame with the default.
	 */
	private static int collisionInterval = 4;
	private static int shakeCounter;
	public static int previousState;

	//片头的星点
	private static short[][] snowParticles;
	/**
	 * With snowMaxY and snowWidth, sets the band at the top of the screen where fallen intro
	 * particles reappear; all three are set to cover the full 176 pixel width.
	 */
	private static short snowMinX;
	private static short snowMaxY;
	private static short snowWidth;

	//片头两架飞机的Y坐标
	private static int shipOneY;
	private static int shipTwoY;

	//星球背景滚动位移
	private static int scrollYA;
	private static int scrollYB;
	/**
	 * Per-frame rise in pixels of the two intro ships; the intro flips their signs periodically so
	 * the ships move back and forth.
	 */
	private static int shipOneSpeed = 3;
	private static int shipTwoSpeed = 2;

	/**
	 * Counts the 7 afterburner frames drawn once the intro passes frame 112.
	 */
	private static int blinkCount;

	//关卡插画的展开
	private static int introX;
	private static int introTimer;
	private static int introIndex;
	private static boolean introSliding;
	/**
	 * Step counter for drawWipe, shared by the covering and uncovering wipes; the intro clears it
	 * after a finished cover.
	 */
	private static int wipeStep;

	//游戏logo背景颜色
	private static int bgColor;
	private static int helpScroll;

	private static String[] helpHints = {
		"\u2191", "\u2193"
	};

	private static Image[] menuIcons = new Image[4];

	/**
	 * Vertical offset of the help text, kept between -65 and 32 by drawGameHelp and kept across
	 * visits to the help screen.
	 */
	private static int helpY = 35;
	/**
	 * Uses "/n" as the line break that drawWrappedText recognises.
	 */
	private static String helpText =
		"\u79fb\u52a8:\u4e0a,\u4e0b,\u5de6,\u53f3/n\u6216\u6570\u5b57\u952e1,3,7,9,/n2,4,6,8\u3002/n\u4fdd\u9669:\u6570\u5b57\u952e0,/n\u50da\u673a\u5207\u6362:\u6570\u5b57\u952e5,/n\u7cfb\u7edf\u83dc\u5355:\u5de6\u8f6f\u4ef6,/n\u6e38\u620f\u5546\u57ce:\u53f3\u8f6f\u952e\uff0c/nM\u5b50\u5f39:\u7206\u88c2\u55b7\u5c04,/nL\u5b50\u5f39:\u8d85\u7ea7\u6fc0\u5149,/n1up:\u589e\u52a0\u4e00\u6761\u751f\u547d,/nHP:\u589e\u52a0\u8840\u91cf,/n\u84dd\u5b9d\u77f3:\u589e\u52a0\u5f97\u520650,/n\u9ec4\u5b9d\u77f3:\u589e\u52a0\u5f97\u5206100\u3002";
	private static boolean helpVisible;

	private static int glowX;
	/**
	 * How many result lines are revealed; advanced automatically every 8 frames and by key
	 * presses, it reaches its cap of 7 before the result screen accepts its final keys.
	 */
	private static int revealStep;

	private static TileMap buttonSprite;

	private static String[] shopItemNames = {
		"\u6b63\u7248\u6fc0\u6d3b", "\u65e0\u9650\u706b\u529b", "\u7ec8\u6781\u50da\u673a", "\u72c2\u8f70\u6ee5\u70b8"
	};
	private static String[] purchaseNames = {
		"\u672a\u8d2d\u4e70", "\u5df2\u8d2d\u4e70"
	};
	/**
	 * Cursor of the current menu; each screen wraps it into its own range, and setState puts it
	 * back to 0.
	 */
	private static int menuIndex;
	private static int modeIndex;
	// 负数表示以图片显示的菜单项
	private static int[] menuCodes = {
		4, -2, -3, 6, 7, -1, 8, 9
	};
	/**
	 * When true the result and pause screens show the score upload page instead of their normal
	 * content.
	 */
	private static boolean uploadScreen;
	private static boolean uploadPending;
	private static boolean userInfoRequested;

	/**
	 * Starts at 181; the boss warning code pins it at 220 on its first frame.
	 */
	private static int pulseX = 181;
	private static int warningGauge = 0;
	static boolean bossWarning;

	/**
	 * Score popups: a nonzero value is drawn as "+value" at the matching x, y pair in
	 * popupPositions (index i * 2 and i * 2 + 1).
	 */
	public static int[] popupValues = new int[10];
	private static int[] popupRise = new int[10];
	public static int[] popupPositions = new int[20];
	/**
	 * While true, play skips updateActors, hides the footer and soft key handling, and drawHud
	 * runs the dialogue box; it is cleared when the last dialogue segment ends.
	 */
	public static boolean inMiniGame;
	public static int dialogueStep = 0;
	/**
	 * Dialogue box rectangle; drawHud grows it over the opening steps and then keeps it for the
	 * text and border.
	 */
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipW = 0;
	private static int clipH = 0;
	private static int offsetX;
	private static boolean hitFlash;
	private static int flashStep = 0;
	private static int flashX = 0;
	private static int flashY = 0;

	/**
	 * Copies of resultScores 0 to 4 used for the shown level total and the best score check.
	 */
	private static int[] scoreParts = new int[5];
	private static boolean playerTwoShown;
	/**
	 * Direction of the bobbing preview images on the plane selection screen.
	 */
	private static boolean flipDirection;

	private static int playerOneX;
	private static int playerOneY;
	private static int playerTwoX;
	private static int playerTwoY;
	private static int barB;
	private static int barA;
	private static int barC;

	private static int scrollOffset1 = 100;
	private static int scrollOffset2 = 100;
	/**
	 * Number of selectable levels, 1 to 4; raised on clearing a level, saved in the first save
	 * byte, and forced back to 1 each frame while shop flag 0 is unset.
	 */
	private static int unlockedLevels = 1;

	/**
	 * Top and bottom edges of the opening panel in drawCurtain; dialogInit makes the next call
	 * restart them from the panel centre.
	 */
	private static int dialogTop;
	private static int dialogBottom;
	private static boolean dialogInit = true;

	private static int tipIndex;

	/**
	 * Current dialogue segment; drawHud ends the dialogue once it passes textIndexMax, and both
	 * are set back to -1 then.
	 */
	static int textIndex = -1;
	static int textIndexMax = -1;
	/**
	 * Typewriter state carried between frames: [0] is where the current page starts and [1] how
	 * far the text has been revealed.
	 */
	private static int[] textCursor = new int[2];
	public static boolean textDone = true;

	//Text绘图标记
	private static boolean digitFlag = false;
	/**
	 * Set by a "{+" or "{-" markup in drawWrappedText and cleared after the following "}" value is
	 * drawn.
	 */
	private static int textStyle = 0;

	/**
	 * The TileMap loaded from "font" into slot 3; drawBitmapText draws every glyph from it by
	 * frame number.
	 */
	private static TileMap glyphSprite;
	public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	/**
	 * drawBitmapText steps down by this font's height plus 1 for each wrapped line.
	 */
	private static Font currentFont = menuFont;
	public static DirectGraphics directGraphics;

	/**
	 * 0 until the save record has been read, 1 once it has (saves may run then), -1 after the exit
	 * screen's save has finished.
	 */
	private static int loadPhase;
	private static RecordStore recordStore;
	/**
	 * Serialized save data shared between the record store calls and readSave/writeSave; starts
	 * empty so an empty store gets an empty record first.
	 */
	private static byte[] saveBytes = new byte[0];
	//异步加载线程
	private static BackgroundTask loader;

	//按键状态
	private static int prevKeys;
	/**
	 * Keys that went down this frame, i.e. set now but not in the previous frame's state;
	 * isPressed tests against it.
	 */
	private static int edgeKeys;
	/**
	 * Holds a key that was newly pressed again soon after its previous press; set for one frame
	 * only.
	 */
	private static int doublePressKeys;
	private static int lastNewKeys;
	private static int ticksSinceNew;
	/**
	 * Live key state updated by key and pointer events; paint uses it directly when the event
	 * queue is empty.
	 */
	private static int currentKeys;
	/**
	 * Ring buffer of key state snapshots so a press and release landing between two frames still
	 * give each state its own frame.
	 */
	private static int[] keyQueue = new int[6];
	private static int queueHead;
	private static int queueTail;

	/**
	 * 设置初始状态
	 */
	public MainCanvas() {
		// Order matters: the actor pool and Actor pool exist before anything can spawn, and the
		// font and face sprites (slots 3 and 6) must be loaded before any text or frame is drawn.
		// Any exception is logged and the remaining steps are skipped.
		sprites = new TileMap[50];
		loadPhase = 0;

		try {
			initActors();
			Actor.initPool();

			splashLogo = Image.createImage("/splashlogo.png");
			this.loadSprite("font", 3, false, 0, 0);
			glyphSprite = sprites[3];
			this.loadSprite("face", 6, false, 0, 0);
			fontSprite = sprites[6];
			maxCollisions = 2;
			Ship.lives = 3;
			loadTextTables();
			StageRenderer.createBuffer();

			// The -6 and -7 passed here are the same soft key codes that keyCodeToMask maps to the
			// left and right soft masks; 176 and 208 match the screen size used everywhere.
			qqForum = new QQForum_2(midlet, Display.getDisplay(midlet), this, -6, -7, 176, 208, 2, 154, "");
			userInfo = qqForum.getOppUserInfo();
			smsService = new QQSMS(midlet);
			termCode = smsService.getTerm();
			String channelFirst = smsService.getChannelFirst();
			String channelSecond = smsService.getChannelSecond();
			String interChannel = smsService.getInterChannel();
			String qq = smsService.getQQ();
			feeMode = smsService.getFeeMode();
			if (feeMode == 0) {
				doMode = false;
			} else if (feeMode == 1) {
				doMode = true;
			}

			System.out.println((new StringBuffer()).append("DOMode").append(doMode).toString());
			String[] smsInfo = smsService.requestSMS(2);
			smsUrl = (new StringBuffer()).append("sms://").append(smsInfo[1]).toString();
			// The five texts differ only in their item fields near the end; setSmsTarget picks one
			// by fee key when doMode is off.
			smsTextItem0 = (new StringBuffer()).append(smsInfo[0]).append(" 154 004 Z600 ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(termCode).append(" ").append(qq).append(" 01 01 Z600").toString();
			smsTextItem1 = (new StringBuffer()).append(smsInfo[0]).append(" 154 004 Z600 ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(termCode).append(" ").append(qq).append(" 03 02 Z600").toString();
			smsTextItem2 = (new StringBuffer()).append(smsInfo[0]).append(" 154 004 Z600 ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(termCode).append(" ").append(qq).append(" 04 03 Z600").toString();
			smsTextItem3 = (new StringBuffer()).append(smsInfo[0]).append(" 154 004 Z600 ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(termCode).append(" ").append(qq).append(" 17 04 Z600").toString();
			smsTextItem4 = (new StringBuffer()).append(smsInfo[0]).append(" 154 004 Z600 ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(termCode).append(" ").append(qq).append(" 02 05 Z600").toString();

			// Loads one of two text resources into SaveData depending on doMode, before
			// SaveData.init runs.
			if (doMode) {
				SaveData.load("/QQDO.txt");
			} else {
				SaveData.load("/QQNODO.txt");
			}

			SaveData.init();
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}
	}

	/**
	 * 按 '#' 和 '|' 拆分文本
	 */
	private static String[] splitPipe(final String text) {
		// Example: "a#b||c" gives "a", "b", "c" and 17 nulls.
		StringBuffer buffer = new StringBuffer();
		// Fixed at 20 entries; unused ones stay null, so callers test each entry. Runs of
		// delimiters give no empty entries.
		String[] parts = new String[20];
		int partIndex = 0;

		for (int pos = 0; pos < text.length(); pos++) {
			if (text.charAt(pos) == '#' || text.charAt(pos) == '|') {
				if (buffer.length() > 0) {
					parts[partIndex] = buffer.toString();
					buffer = new StringBuffer();
					partIndex++;
				}
			} else {
				buffer.append(text.charAt(pos));
			}
		}

		if (buffer.length() > 0) {
			parts[partIndex] = buffer.toString();
		}
		return parts;
	}

	/**
	 * 设置计费短信的地址和内容
	 * @param key 计费项目的索引
	 */
	public static void setSmsTarget(final int key) {
		// In doMode the message comes from smsService per item: key 0 uses fee code 1, keys 1 to 3
		// share code 2, key 4 uses code 3, and any other key keeps the previous doFeeInfo.
		if (doMode) {
			switch (key) {
			case 0:
				doFeeInfo = smsService.getDoFeeCode(1, 154);
				break;
			case 1:
				doFeeInfo = smsService.getDoFeeCode(2, 154);
				break;
			case 2:
				doFeeInfo = smsService.getDoFeeCode(2, 154);
				break;
			case 3:
				doFeeInfo = smsService.getDoFeeCode(2, 154);
				break;
			case 4:
				doFeeInfo = smsService.getDoFeeCode(3, 154);
				break;
			default:
				break;
			}

			SaveData.smsUrl = (new StringBuffer()).append("sms://").append(doFeeInfo[1]).toString();
			SaveData.smsText = doFeeInfo[0];
			System.out.println((new StringBuffer()).append(SaveData.smsUrl).append(SaveData.smsText).toString());
			return;
		}

		switch (key) {
		case 0:
			SaveData.smsText = smsTextItem0;
			break;
		case 1:
			SaveData.smsText = smsTextItem1;
			break;
		case 2:
			SaveData.smsText = smsTextItem2;
			break;
		case 3:
			SaveData.smsText = smsTextItem3;
			break;
		case 4:
			SaveData.smsText = smsTextItem4;
			break;
		default:
			break;
		}

		// Outside doMode every item goes to the same number built in the constructor; an unknown
		// key leaves the previous text in place.
		SaveData.smsUrl = smsUrl;
	}

	/**
	 * 读取资源文件中的文字, 并存入{@link #labelTexts}, 和{@link #dialogueTexts}
	 */
	private static void loadTextTables() {
		try {
			DataInputStream stream;
			// Layout of /s.bin: a short count and an int byte length, then that many UTF strings;
			// the same again for dialogueTexts.
			short countA = (stream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"))).readShort();
			int lengthA = stream.readInt();
			// labelTexts is read only on the first call; later calls skip its block using the
			// stored byte length, while dialogueTexts is rebuilt every time.
			if (labelTexts == null) {
				labelTexts = new String[countA];

				for (int idx = 0; idx < countA; idx++) {
					labelTexts[idx] = stream.readUTF();
				}
			} else {
				stream.skip(lengthA);
			}

			short countB = stream.readShort();
			stream.readInt();
			dialogueTexts = new String[countB];

			for (int idx = 0; idx < countB; idx++) {
				dialogueTexts[idx] = stream.readUTF();
			}

			stream.close();
		} catch (IOException e) {
			TraceLog.printTrace(e);
		}
	}

	/**
	 * 播放游戏音效
	 * @param id 音效的索引
	 */
	public static void playSound(int id) {
		// Returns at once while sound is off, so nothing is queued to play later.
		if (!soundOn) {
			return;
		}

		try {
			// Ids other than 0 address effectPlayers directly; id 0 goes to the rotating click
			// players below.
			if (id != 0) {
				// A sound that is still playing is not restarted.
				if (effectPlayers[id].getState() != Player.STARTED) {
					effectPlayers[id].start();
					System.currentTimeMillis();
				}
				return;
			}

			// If the current click player is still running the call is dropped and clickIndex does
			// not advance.
			if (clickPlayers[clickIndex].getState() == Player.STARTED) {
				return;
			}

			clickPlayers[clickIndex].start();
			System.currentTimeMillis();
			// clickIndex cycles 0, 1, 2, 0.
			if (++clickIndex < 3) {
				return;
			}
			clickIndex = 0;
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}
	}

	/**
	 * 播放各个关卡的Music
	 * @param key 音乐的Index
	 */
	public static void playStageMusic(final int key) {
		// Recorded before the musicOn check so the pause menu and options can restart the right
		// track later with playStageMusic(currentMusic).
		currentMusic = key;

		if (!musicOn) {
			return;
		}

		// Key 8 is the title track and 9 to 14 are stage tracks, with 12 to 14 reusing the three
		// stage files; the level load asks for 9 + levelIndex. Unknown keys leave bgmPlayer
		// untouched.
		switch (key) {
		case 8:
			GameUtil.closePlayer(bgmPlayer);
			GameUtil.playLoop(bgmPlayer = GameUtil.loadSound("title.mid"));
			return;
		case 9:
			GameUtil.closePlayer(bgmPlayer);
			GameUtil.playLoop(bgmPlayer = GameUtil.loadSound("stage_1.mid"));
			return;
		case 10:
			GameUtil.closePlayer(bgmPlayer);
			GameUtil.playLoop(bgmPlayer = GameUtil.loadSound("stage_2.mid"));
			return;
		case 11:
			GameUtil.closePlayer(bgmPlayer);
			GameUtil.playLoop(bgmPlayer = GameUtil.loadSound("stage_3.mid"));
			return;
		case 12:
			GameUtil.closePlayer(bgmPlayer);
			GameUtil.playLoop(bgmPlayer = GameUtil.loadSound("stage_1.mid"));
			return;
		case 13:
			GameUtil.closePlayer(bgmPlayer);
			GameUtil.playLoop(bgmPlayer = GameUtil.loadSound("stage_2.mid"));
			return;
		case 14:
			GameUtil.closePlayer(bgmPlayer);
			GameUtil.playLoop(bgmPlayer = GameUtil.loadSound("stage_3.mid"));
			return;
		// Unlike the others, the boss track gets a loop count of 1 before GameUtil.playLoop is
		// called on it.
		case 15:
			GameUtil.closePlayer(bgmPlayer);
			(bgmPlayer = GameUtil.loadSound("boss_fight.mid")).setLoopCount(1);
			GameUtil.playLoop(bgmPlayer);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化演员
	 * @see #MainCanvas()
	 */
	private static void initActors() {
		// Allocates the 200-entry pool once; resetActors later links it into lists, so it must run
		// before any spawn.
		actors = new Ship[200];
		actorNext = new short[200];
		actorPrev = new short[200];
		zOrderLink = new short[200];
		actorSlotCodes = new int[200];

		for (int i = 0; i < 200; i++) {
			actors[i] = new Ship();
		}
	}

	/**
	 * 清空演员, 全部放回空闲链表
	 */
	private static void resetActors() {
		// Rebuilds the free list as 0, 1, ..., 199 with -1 at both ends and empties the active
		// list; every actor is reset and loses its children.
		actorCount = 0;

		for (int i = 0; i < 200; i++) {
			actorNext[i] = (short) (i + 1);
			actorPrev[i] = (short) (i - 1);
			actors[i].index = -1;
			actors[i].reset();
			// Example: actor 3 gets code -259; after one release it becomes -515.
			actorSlotCodes[i] = -i - 256;
			actors[i].children = null;
		}

		actorPrev[0] = -1;
		actorNext[199] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * 清除精灵的槽位
	 */
	private static void resetSlots() {
		// Every slot starts free; frameTick is also cleared so play begins its timing from 0.
		slotOwner = null;
		slotOwner = new short[slotCount];

		for (int i = 0; i < slotCount; i++) {
			slotOwner[i] = -1;
		}

		frameTick = 0;
	}

	/**
	 * 生产演员
	 * @param index 槽位的索引, 负数表示不占槽位
	 * @param force 为真时不检查槽位是否已被占用
	 * @return 演员, 失败时为null
	 */
	static Ship spawnActor(int index, boolean force) {
		// Takes the free list head; returns null when the pool is empty, when the slot is already
		// owned (unless forced), or when the actor's activate refuses.
		short id = (short) freeHead;

		if (id < 0) {
			return null;
		}

		boolean occupied;
		// A negative index means a slotless actor, which never conflicts; force skips the check
		// for slots.
		if (index >= 0 && !force) {
			occupied = slotOwner[index] >= 0;
		} else {
			occupied = false;
		}

		if (!occupied) {
			if (actors[id].activate(id, index)) {
				if (index >= 0) {
					slotOwner[index] = id;
				} else {
					// Slotless actors receive their negative code as recordIndex, which
					// releaseActor later uses to tell them apart from slot actors.
					index = actors[id].recordIndex = actorSlotCodes[id];
				}

				//从空闲链表移到活动链表
				freeHead = actorNext[id];
				if (freeHead >= 0) {
					actorPrev[freeHead] = -1;
				}

				actorNext[id] = (short) activeHead;
				if (activeHead >= 0) {
					actorPrev[activeHead] = id;
				}

				activeHead = id;
				++actorCount;
				System.out.println((new StringBuffer()).append("++Actor==").append(actorCount).toString());
				// enterState runs only for actors tied to a level slot.
				if (index >= 0) {
					actors[id].enterState();
				}

				return actors[id];
			}
		}

		return null;
	}

	/**
	 * 移除处于某一位置的演员
	 * @param id 演员的索引
	 * @return 演员
	 */
	static Ship releaseActor(int id) {
		// Unlinking happens only when Ship.release() agrees; otherwise the actor stays active and
		// null is returned.
		if (actors[id].release()) {
			// A recordIndex of 0 or more frees that level slot so it can spawn again; a negative
			// one advances the actor's slotless code by -256 instead.
			int slot = actors[id].recordIndex;
			if (slot >= 0) {
				slotOwner[slot] = -1;
			} else {
				actorSlotCodes[id] -= 256;
			}

			// Unlinks from the active list, moving activeHead when the actor was first, then
			// pushes the actor on the front of the free list.
			if (actorPrev[id] >= 0) {
				actorNext[actorPrev[id]] = actorNext[id];
			} else {
				activeHead = actorNext[id];
			}

			if (actorNext[id] >= 0) {
				actorPrev[actorNext[id]] = actorPrev[id];
			}

			actorPrev[id] = -1;
			actorNext[id] = (short) freeHead;
			if (freeHead >= 0) {
				actorPrev[freeHead] = (short) id;
			}

			freeHead = id;
			--actorCount;
			System.out.println((new StringBuffer()).append("--Actor==").append(actorCount).toString());
			return actors[id];
		} else {
			return null;
		}
	}

	/**
	 * 解析当前关卡的数据
	 */
	private static void loadLevelData() {
		// Format: a 2-byte slot count at offset 0, then one record per slot starting with a 2-byte
		// length L; each record spans 6 + L bytes. Example: with L = 20 the first record covers
		// bytes 2 to 27 and the next starts at 28.
		levelOffsets = new int[slotCount = readUnsigned(levelBytes, 0, 2)];
		int offset = 2;
		spriteRects = new short[slotCount << 2];
		spriteFlags = new int[slotCount];

		for (int index = 0; index < slotCount; index++) {
			levelOffsets[index] = offset;
			// Flags are read as 4 bytes but cast to short, keeping only the low 16 bits
			// (sign-extended).
			spriteFlags[index] = (short) readUnsigned(levelBytes, offset + 4, 4);
			// The rectangle is four 2-byte values at record offsets 14, 16, 18 and 20, stored as
			// x1, y1, x2, y2.
			spriteRects[index << 2] = (short) readUnsigned(levelBytes, offset + 10 + 3 + 1, 2);
			spriteRects[(index << 2) + 1] = (short) readUnsigned(levelBytes, offset + 12 + 3 + 1, 2);
			spriteRects[(index << 2) + 2] = (short) readUnsigned(levelBytes, offset + 14 + 3 + 1, 2);
			spriteRects[(index << 2) + 3] = (short) readUnsigned(levelBytes, offset + 16 + 3 + 1, 2);
			offset += 6 + readUnsigned(levelBytes, offset, 2);
		}
	}

	/**
	 * 从Byte数组中按大端读取无符号整数
	 * @param data Byte数组
	 * @param offset 偏移
	 * @param length 长度
	 * @return 整数
	 */
	static int readUnsigned(final byte data[], final int offset, final int length) {
		// Example: bytes 0x01, 0x02 read with length 2 give 0x0102 = 258. A length of 4 with a top
		// byte of 0x80 or more gives a negative int.
		int value = 0;

		for (int idx = 0; idx < length; idx++) {
			value <<= 8;
			value |= 0xff & data[offset + idx];
		}

		return value;
	}

	/**
	 * 判断两个矩形是否相交
	 * @param a 矩形a
	 * @param b 矩形b
	 * @return 相交返回真
	 */
	private static boolean overlaps(int[] a, int[] b) {
		// Rectangles are [x1, y1, x2, y2]; edges that only touch do not count, and a rectangle
		// whose x1 equals its x2 never overlaps anything.
		return a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
	}

	/**
	 * 取出某个槽位的矩形, 填充到给定数组
	 * @param index 槽位的索引
	 * @param rects 要填充的数组
	 * @return 填充过的数组
	 */
	private static int[] getSpriteRect(int index, int[] rects) {
		// The caller's array is filled in place and returned, so passing a shared array such as
		// Ship.tmpBoxA overwrites it.
		rects[0] = spriteRects[index << 2];
		rects[1] = spriteRects[(index << 2) + 1];
		rects[2] = spriteRects[(index << 2) + 2];
		rects[3] = spriteRects[(index << 2) + 3];
		return rects;
	}

	/**
	 * 从某个资源文件中读取精灵, 并加载到某一个索引上
	 * @param file 文件
	 * @param index 填充的索引
	 * @param unusedFlag 未使用
	 * @param width 传给图片加载器的参数
	 * @param height 未使用
	 */
	private void loadSprite(String file, int index, boolean unusedFlag, int width, int height) throws IOException {
		// Reads the frame data from /file.data into a new TileMap in slot index, then loads the
		// images for /file through imageLoader and attaches them, so both resources must exist for
		// the slot to be usable.
		String path = (new StringBuffer()).append("/").append(file).append(".data").toString();
		resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));
		TileMap sprite;
		(sprite = new TileMap()).load(resourceStream);
		sprites[index] = sprite;
		resourceStream.close();
		resourceStream = null;
		TileMap target = sprites[index];
		Image[] images = this.imageLoader.load((new StringBuffer()).append("/").append(file).toString(), width, false, 0);
		target.images = new Image[images.length];
		target.images = images;
		// Keeps imageTable in step with the slot just filled.
		imageTable[index] = sprites[index].images;
	}

	/**
	 * 处理按键并按状态绘图
	 * @param graphics 图形工具
	 * @see #updateActors()
	 * @see #drawWorld(Graphics)
	 */
	protected final void paint(Graphics graphics) {
		try {
			// directGraphics is refreshed every frame from the current Graphics so
			// drawRotatedImage and GameUtil can use it.
			screenGraphics = graphics;
			directGraphics = DirectUtils.getDirectGraphics(graphics);
			screenGraphics.fillRect(0, 0, 176, 208);

			int keys;
			// One queued snapshot is consumed per frame; with an empty queue the live state is
			// used, so a held key keeps reading as held.
			if (queueHead == queueTail) {
				keys = currentKeys;
			} else {
				keys = keyQueue[queueTail];
				queueTail = (queueTail + 1) % 6;
			}

			// 本帧新按下的键, 并判断双击
			edgeKeys = ~prevKeys & keys;
			// Keeping this frame's state in prevKeys makes the next frame's edge test and isHeld
			// work from it.
			prevKeys = keys;
			ticksSinceNew++;

			if (edgeKeys != 0) {
				// A double press is the same new key again within 4 frames of the last one;
				// doublePressKeys then holds that key for a single frame.
				if (lastNewKeys != 0 && ticksSinceNew < 4 && lastNewKeys == edgeKeys) {
					doublePressKeys = edgeKeys;
					lastNewKeys = 0;
				} else {
					ticksSinceNew = 0;
					doublePressKeys = 0;
					lastNewKeys = edgeKeys;
				}
			} else if (doublePressKeys != 0) {
				doublePressKeys = 0;
			}

			// Until shop flag 0 is set, only the first level can be chosen, whatever the save
			// record says.
			if (SaveData.soundFlags[0] == 0) {
				unlockedLevels = 1;
			}

			Graphics g = screenGraphics;

			switch (gameState) {
			//LOGO
			case 0:
				// After about 90 frames of logos the menu resources load; previousState 0 there
				// leads to the intro afterwards.
				if (drawLogo()) {
					setState(6);
				}
				break;
			//声音提示
			case 1:
				// 65536 is the left soft key; 1228800 is fire, right soft, # and * together, all
				// of which go on with sound left off.
				if (isPressed(65536)) {
					soundOn = true;
					musicOn = true;
					setState(6);
				} else if (isPressed(1228800)) {
					setState(6);
				}

				g.setColor(16777215);
				drawBitmapText(0, labelTexts[0], 0, 88, 69, 1, 176, 1);
				drawBitmapText(0, labelTexts[1], 0, 10, 188, 1, 176, 1);
				drawBitmapText(0, labelTexts[2], 0, 166, 188, 1, 176, 1);
				break;
			//标题画面
			case 2:
				drawBackground(gameState);
				drawBackground(gameState);
				g.setClip(0, 0, 176, 208);
				drawStateLabels(1);
				// Any newly pressed key leaves the title; the title music is stopped before the
				// main menu.
				if (hasKeyEdge()) {
					setState(3);
					GameUtil.closePlayer(bgmPlayer);
					frameTick = 0;
				}
				break;
			//主菜单
			case 3:
				drawBackground(gameState);
				drawStateSprites(3);
				// BackgroundTask 0 is started once. When it reports done, readSave parses saveBytes
				// and loadPhase 1 lets the loading and exit screens call saveAndWait.
				if (loadPhase == 0) {
					if (loader == null) {
						(loader = new BackgroundTask(0)).start();
					}

					boolean done;
					if (loader.result) {
						readSave();
						loader = null;
						done = true;
					} else {
						done = false;
					}

					if (done) {
						loadPhase = 1;
					}
				}

				// 5 is up or left (1 | 4) and 10 is down or right (2 | 8), so both directional
				// pairs move the cursor.
				if (isPressed(5)) {
					--menuIndex;
					frameTick = 0;
					playSound(0);
				} else if (isPressed(10)) {
					++menuIndex;
					frameTick = 0;
					playSound(0);
				} else if (isPressed(1114112)) {
					if (menuIndex == 0) {
						setState(4);
					} else if (menuIndex == 1) {
						qqForum.enterPage(10);
					} else if (menuIndex == 2) {
						qqForum.getRankData(3, rankListener);
						setState(24);
					} else if (menuIndex == 3) {
						setState(28);
					} else if (menuIndex == 4) {
						setState(13);
					} else if (menuIndex == 5) {
						(new BackgroundTask(2)).start();
					} else if (menuIndex == 6) {
						setState(270);
					} else if (menuIndex == 7) {
						setState(30);
					}

					playSound(1);
				} else if (isPressed(131072)) {
					setState(2);
					playSound(1);
				}

				// Wraps the cursor over the 8 entries: below 0 goes to 7, above 7 goes to 0.
				if (menuIndex < 0) {
					menuIndex = menuCodes.length - 1;
				} else if (menuIndex > menuCodes.length - 1) {
					menuIndex = 0;
				}

				// Negative menu codes are drawn as button images rather than label text; for -1
				// the name from smsService is drawn as text unless it equals the fixed name, which
				// has an image.
				if (menuCodes[menuIndex] == -1) {
					String gameCenterName;
					if ((gameCenterName = smsService.getGameCenterName()).equals("QQ\u6e38\u620f\u4e2d\u5fc3")) {
						buttonSprite.draw(0, 14, 58, 158, false, false, 0);
					} else {
						g.setColor(57087);
						GameUtil.drawWrappedText(g, gameCenterName, 0, new int[]{0, 0, 153, 176, 208}, Graphics.TOP | Graphics.HCENTER);
					}
				}

				if (menuCodes[menuIndex] == -2) {
					buttonSprite.draw(0, 12, 58, 158, false, false, 0);
				}

				if (menuCodes[menuIndex] == -3) {
					buttonSprite.draw(0, 13, 63, 158, false, false, 0);
				}

				drawFooterKeys(1, 2);
				break;
			//选择机型与难度
			case 4:
				drawBackground(gameState);
				drawStateSprites(4);
				drawStateLabels(4);
				// Up and down pick the difficulty (drawStateLabels copies menuIndex into
				// difficulty); left and right switch the plane and restart the stat bar animation.
				if (isPressed(1)) {
					--menuIndex;
					playSound(0);
				} else if (isPressed(4)) {
					helpVisible = false;
					++modeIndex;
					playerTwoShown = !playerTwoShown;
					barB = 0;
					barA = 0;
					barC = 0;
					playSound(0);
				} else if (isPressed(8)) {
					helpVisible = false;
					--modeIndex;
					playerTwoShown = !playerTwoShown;
					barB = 0;
					barA = 0;
					barC = 0;
					playSound(0);
				} else if (isPressed(2)) {
					++menuIndex;
					playSound(0);
				}

				if (menuIndex < 0) {
					menuIndex = 1;
				} else if (menuIndex > 1) {
					menuIndex = 0;
				}

				if (modeIndex < 0) {
					modeIndex = 1;
				} else if (modeIndex > 1) {
					modeIndex = 0;
				}

				selection: {
					if (isPressed(1114112)) {
						if (modeIndex == 0) {
							Ship.planeType = 0;
						} else {
							Ship.planeType = 1;
						}

						playSound(1);
						// Plane type 1 needs bonusUnlocked; without it the notice stays on screen
						// instead of going to level select.
						if (modeIndex == 1 && !bonusUnlocked) {
							helpVisible = true;
							break selection;
						}

						setState(5);
					} else if (isPressed(131072)) {
						playSound(1);
						helpVisible = false;
						setState(3);
					}

					if (helpVisible) {
						fontSprite.draw(0, 63, 88, 90, false, false, 0);
					}
				}

				drawFooterKeys(1, 2);
				break;
			//选择关卡
			case 5:
				drawBackground(gameState);
				drawStateSprites(5);
				drawStateLabels(5);
				if (isPressed(1)) {
					--menuIndex;
					playSound(0);
				} else if (isPressed(2)) {
					++menuIndex;
					playSound(0);
				}

				// The cursor wraps within the unlocked levels only, e.g. with 2 unlocked it cycles
				// 0, 1.
				if (menuIndex < 0) {
					menuIndex = unlockedLevels - 1;
				} else if (menuIndex > unlockedLevels - 1) {
					menuIndex = 0;
				}

				if (isPressed(1114112)) {
					playSound(1);
					levelIndex = menuIndex;
					setState(11);
				} else if (isPressed(131072)) {
					playSound(1);
					setState(4);
				}

				drawFooterKeys(1, 2);
				break;
			//加载菜单资源
			case 6:
				drawBackground(gameState);
				drawLoadingBar();

				// Each case runs once as stepCounter passes it; step 10 also clears score and
				// per-run images so a new session starts clean.
				switch (stepCounter) {
				case 10:
					resetActors();

					for (int i = 0; i < qqLogoFrames.length; i++) {
						qqLogoFrames[i] = null;
					}

					for (int i = 0; i < beginFrames.length; i++) {
						beginFrames[i] = null;
					}

					warningGauge = 0;
					score = 0;

					for (int i = 0; i < scoreParts.length; i++) {
						scoreParts[i] = 0;
					}

					for (int i = 0; i < imageCache.length; i++) {
						imageCache[i] = null;
					}
					break;
				case 20:
					guangImage = Image.createImage("/guang.png");
					backgroundImage = Image.createImage("/background.png");
					emptyBackground = Image.createImage("/background_empty.png");
					ziImage = Image.createImage("/zi.png");
					break;
				case 30:
					playerOneImage = Image.createImage("/player_one.png");
					playerTwoImage = Image.createImage("/player_two.png");
					try {
						// The players are built on the first menu load and kept for the later ones.
						// Three play the same click so that playSound(0) can start one while another
						// is still playing.
						for (int i = 0; i < 3; i++) {
							if (clickPlayers[i] == null) {
								InputStream stream = "".getClass().getResourceAsStream("/wav1.wav");
								clickPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
								clickPlayers[i].realize();
								clickPlayers[i].setLoopCount(1);
								clickPlayers[i].prefetch();
								stream.close();
							}
						}
						for (int i = 0; i < 7; i++) {
							if (effectPlayers[i] == null) {
								InputStream stream = "".getClass().getResourceAsStream("/wav" + (i + 1) + ".wav");
								effectPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
								effectPlayers[i].realize();
								effectPlayers[i].setLoopCount(1);
								effectPlayers[i].prefetch();
								stream.close();
							}
						}
					} catch (Exception e) {
						TraceLog.printTrace(e);
					}
					break;
				case 40:
					if (firstRun) {
						this.loadSprite("duandai", 46, false, 0, 0);
						buttonSprite = sprites[46];
					}
					break;
				case 50:
					Actor.releaseAll();
					break;
				case 60:
					if (firstRun) {
						this.loadSprite("item", 5, false, 0, 0);
						this.loadSprite("player", 0, false, 1, 0);
						this.loadSprite("player2", 7, false, 1, 0);
					}
					break;
				case 80:
					if (firstRun) {
						bossImages[0] = Image.createImage("/red.png");
						bossImages[1] = Image.createImage("/blue.png");
						bossImages[2] = Image.createImage("/xingqiu1.png");
						bossImages[3] = Image.createImage("/xingqiu2.png");
						bossImages[4] = playerOneImage;
						bossImages[5] = Image.createImage("/blue2.png");
					}
					break;
				default:
					break;
				}

				// The screen finishes on its 21st frame, when stepCounter reaches 105; the bar is
				// then 130 pixels wide.
				if ((stepCounter += 5) > 100) {
					// Only a start from the logo or sound prompt plays the intro; any other return
					// to this loading screen goes straight to the main menu.
					if (previousState != 1 && previousState != 0) {
						setState(3);
					} else {
						frameTick = 0;
						blinkCount = 0;
						setState(21);
						// Each particle row holds x, y, a delay before it moves and its fall
						// speed, plus two more values; all start at y 0 with delays up to 100
						// frames.
						snowParticles = new short[30][6];

						for (int i = 0; i < snowParticles.length; i++) {
							snowParticles[i][0] = (short) GameUtil.randomRange(0, 176);
							snowParticles[i][1] = (short) GameUtil.randomRange(0, 0);
							snowParticles[i][2] = (short) GameUtil.randomInt(100);
							snowParticles[i][3] = (short) GameUtil.randomRange(5, 15);
							snowParticles[i][4] = (short) GameUtil.randomInt(2);
							snowParticles[i][5] = (short) GameUtil.randomRange(10, 30);
						}

						snowMinX = 0;
						snowMaxY = 0;
						snowWidth = 176;
					}
				}

				// While loadPhase is 1, each frame here drives saveAndWait, which starts a new
				// save whenever the previous one has finished.
				if (loadPhase == 1) {
					saveAndWait();
				}
				break;
			//加载关卡资源
			case 11:
				drawBackground(gameState);
				drawLoadingBar();
				switch (stepCounter) {
				case 10:
					// Clears actors, tile images, boss and transition state and the menu images so
					// the level starts with a fresh pool and free memory.
					resetActors();
					StageRenderer.releaseTileImages();
					Ship.swayOffset = -15;
					Ship.swayStep = 1;
					revealStep = 0;
					bonus = 0;
					Ship.bossIncoming = true;
					bossWarning = false;
					inMiniGame = false;
					textDone = true;
					Ship.activeBoss = null;
					Ship.player = null;
					Ship.bossIncoming = true;
					emptyBackground = null;
					backgroundImage = null;
					ziImage = null;
					playerOneImage = null;
					playerTwoImage = null;
					extraImageA = null;
					extraImageB = null;

					for (int i = 0; i < Ship.tmpBoxA.length; i++) {
						Ship.tmpBoxB[i] = 0;
						Ship.tmpBoxC[i] = 0;
					}

					for (int i = 0; i < resultScores.length; i++) {
						resultScores[i] = 0;
					}

					for (int i = 0; i < scoreParts.length; i++) {
						scoreParts[i] = 0;
					}

					for (int i = 0; i < bossImages.length; i++) {
						bossImages[i] = null;
					}

					for (int i = 0; i < beginFrames.length; i++) {
						beginFrames[i] = null;
					}
					break;
				case 20: {
					String path = "/c.bin";
					DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
					// /c.bin holds a 2-byte entry count, then one 4-byte end offset per level,
					// then the level data. Level i spans from end[i - 1] (0 for level 0) to
					// end[i]; e.g. level 2 skips end[1] bytes and reads end[2] - end[1].
					levelEntryBytes = new byte[(levelEntryCount = stream.readUnsignedShort()) << 2];
					stream.readFully(levelEntryBytes, 0, levelEntryCount << 2);
					int skip = 0;
					if (levelIndex > 0) {
						skip = readUnsigned(levelEntryBytes, levelIndex - 1 << 2, 4);
					}

					stream.skip(skip);
					int start = 0;
					if (levelIndex > 0) {
						start = readUnsigned(levelEntryBytes, levelIndex - 1 << 2, 4);
					}

					int length;
					levelBytes = new byte[length = readUnsigned(levelEntryBytes, levelIndex << 2, 4) - start];
					stream.readFully(levelBytes, 0, length);
					stream.close();
					System.gc();
					loadLevelData();
					break;
				}
				case 30:
					// The stage's starting camera becomes both cameraX and cameraBaseX, so
					// cameraOffset starts at 0.
					cameraX = cameraBaseX = StageRenderer.loadStage(new int[0], levelIndex);
					break;
				case 40:
					if (firstRun) {
						this.loadSprite("baoxian1", 8, false, 0, 0);
						this.loadSprite("baoxian2", 9, false, 0, 0);
						this.loadSprite("bang", 4, false, 0, 0);
						this.loadSprite("effect", 1, false, 0, 0);
						this.loadSprite("enemy_bullet", 2, false, 0, 0);
					}
					break;
				case 50:
					if (levelIndex == 0) {
						chahuaImage = Image.createImage("/chahua_1.png");
					}

					if (firstRun) {
						this.loadSprite("SP1", 11, false, 0, 0);
						this.loadSprite("ST4", 27, false, 1, 0);
						this.loadSprite("BP2", 15, false, 1, 0);
						this.loadSprite("BT1", 19, false, 1, 0);
						this.loadSprite("PT4", 24, false, 1, 0);
						this.loadSprite("help", 44, false, 0, 0);
						this.loadSprite("SH2", 29, false, 1, 0);
						this.loadSprite("SP6", 14, false, 0, 0);
						this.loadSprite("BT6", 21, false, 1, 0);
						this.loadSprite("PT1", 22, false, 1, 0);
						this.loadSprite("ST1", 25, false, 1, 0);
						this.loadSprite("BP3", 16, false, 1, 0);
					}
					break;
				case 60:
					if (firstRun) {
						this.loadSprite("boss1", 31, false, 1, 0);
						this.loadSprite("boss1_effect", 32, false, 0, 0);
						this.loadSprite("boss4", 37, false, 1, 0);
						this.loadSprite("boss4_effect", 38, false, 0, 0);
						this.loadSprite("boss5", 39, false, 1, 0);
						this.loadSprite("boss5_effect", 40, false, 0, 0);
						this.loadSprite("boss6", 41, false, 1, 0);
						this.loadSprite("boss6_effect", 42, false, 0, 0);
					}
					break;
				case 70:
					if (firstRun) {
						if (Ship.planeType == 0) {
							playerSprites[0] = Image.createImage("/player1.png");
						} else {
							playerSprites[0] = Image.createImage("/player2.png");
						}

						playerSprites[1] = Image.createImage("/NPC3.png");
						playerSprites[2] = Image.createImage("/NPC4.png");
						playerSprites[3] = Image.createImage("/NPC5.png");
						playerSprites[4] = Image.createImage("/NPC6.png");
						playerSprites[5] = Image.createImage("/NPC7.png");
					}
					break;
				case 80:
					// Files follow /begin_<level + 1>_<n>.png, so level index 0 loads
					// /begin_1_1.png to /begin_1_3.png.
					beginFrames[0] = Image.createImage((new StringBuffer()).append("/begin_").append(levelIndex + 1).append("_1.png").toString());
					beginFrames[1] = Image.createImage((new StringBuffer()).append("/begin_").append(levelIndex + 1).append("_2.png").toString());
					beginFrames[2] = Image.createImage((new StringBuffer()).append("/begin_").append(levelIndex + 1).append("_3.png").toString());
					break;
				case 90:
					if (Ship.planeType == 0) {
						shadowImage = Image.createImage("/shadow_1.png");
					} else {
						shadowImage = Image.createImage("/shadow_2.png");
					}
					break;
				case 100:
					// Slots are sized only now, after loadLevelData set slotCount at step 20, and
					// the stage music starts with it.
					resetSlots();
					playStageMusic(9 + levelIndex);
					break;
				default:
					break;
				}

				// The first level shows its intro illustration before the level start; other
				// levels go straight to the level start state.
				if ((stepCounter += 5) > 100 && levelIndex == 0) {
					firstRun = false;
					setState(20);
					introX = 0;
					introTimer = 150;
					introIndex = 0;
					introSliding = true;
				} else if (stepCounter > 100) {
					firstRun = false;
					setState(18);
				}

				if (loadPhase == 1) {
					saveAndWait();
				}
				break;
			//游戏中
			case 12:
				// During dialogue the actors freeze but the world, HUD and dialogue box keep
				// drawing.
				if (!inMiniGame) {
					updateActors();
				}
				drawWorld(screenGraphics);
				drawHud();
				drawFooterKeys(0, 3);
				break;
			//最高得分
			case 13:
				drawBackground(gameState);
				drawStateSprites(12);
				drawStateLabels(12);
				if (isPressed(4)) {
					playSound(1);
					--menuIndex;
				} else if (isPressed(8)) {
					playSound(1);
					++menuIndex;
				}

				if (isPressed(131072)) {
					playSound(1);
					setState(3);
				}

				if (menuIndex < 0) {
					menuIndex = 1;
				} else if (menuIndex > 1) {
					menuIndex = 0;
				}

				drawFooterKeys(0, 2);
				break;
			//关卡结算
			case 15:
				// When entered from something other than play, the world keeps updating behind the
				// dimmed result panel.
				if (previousState != 12) {
					updateActors();
				}

				drawWorld(screenGraphics);
				GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x4F000000);
				drawResultPage();
				if (previousState != 12) {
					drawFooterKeys(0, 1);
				}
				break;
			//暂停菜单
			case 16:
				// Entered from anywhere but play, options, help or upload, for example by
				// hideNotify on a menu, the pause is a plain black screen; the right soft key goes
				// back to previousState, restarting the recorded music if music is on.
				if (previousState != 12 && previousState != 29 && previousState != 28 && previousState != 17) {
					GameUtil.closePlayer(bgmPlayer);
					g.setColor(0);
					g.setClip(0, 0, 176, 208);
					g.fillRect(0, 0, 176, 208);
					drawBitmapText(0, labelTexts[33], 0, 88, 69, 1, 176, 1);
					drawFooterKeys(0, 2);
					if (isPressed(131072)) {
						if (musicOn) {
							playStageMusic(currentMusic);
						}

						setState(previousState);
					}
					return;
				}

				drawWorld(screenGraphics);
				GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x4F000000);
				GameUtil.closePlayer(bgmPlayer);
				// drawCurtain returns true while the panel is still opening, so the menu and its
				// keys start only once it is fully open.
				if (!drawCurtain(40, 130)) {
					drawStateSprites(10);
					drawStateLabels(10);
					if (isPressed(5)) {
						--menuIndex;
						playSound(0);
					} else if (isPressed(10)) {
						++menuIndex;
						playSound(0);
					}

					if (isPressed(1114112)) {
						if (menuIndex == 0) {
							playStageMusic(currentMusic);
							setState(12);
						} else if (menuIndex == 1) {
							qqForum.enterPage(10);
						} else if (menuIndex == 2) {
							setState(28);
						} else if (menuIndex == 3) {
							setState(17);
						}

						playSound(1);
					} else if (isPressed(131072)) {
						playStageMusic(currentMusic);
						playSound(1);
						setState(12);
					}

					if (menuIndex < 0) {
						menuIndex = 3;
					} else if (menuIndex > 3) {
						menuIndex = 0;
					}
				}

				drawFooterKeys(1, 2);
				break;
			//积分上传
			case 17:
				drawWorld(screenGraphics);
				GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x4F000000);
				drawScoreUpload();
				break;
			//关卡开场
			case 18:
				// Actors keep updating while the level start runs; Ship.updateTransition handles
				// the rest of this state.
				updateActors();
				drawWorld(screenGraphics);
				Ship.updateTransition();
				break;
			case 19:
				// Same as the level start but without actor updates, and every Actor is released
				// each frame.
				drawWorld(screenGraphics);
				Ship.updateTransition();
				Actor.releaseAll();
				break;
			//关卡插画与剧情文字
			case 20: {
				g.setClip(1, 0, 175, 208);
				g.drawImage(chahuaImage, introX, 40, Graphics.VCENTER | Graphics.LEFT);
				g.setColor(57087);
				g.setClip(0, 80, 176, 80);
				// introTimer sits in the layout slot that the about page scrolls with helpScroll;
				// lowering it one per frame moves the story text, and the returned textHeight sets
				// where the scroll ends.
				int textHeight = GameUtil.drawWrappedText(g, labelTexts[43 + introIndex], 0, new int[]{0, 0, introTimer, 176, 80}, Graphics.TOP | Graphics.LEFT);
				// Once the text has scrolled to 70 minus its height, the covering wipe runs; its
				// finishing frame picks the next state by levelIndex.
				if (introTimer <= 70 - textHeight) {
					g.setClip(0, 0, 176, 208);
					introSliding = false;
					if (drawWipe(g, 176, 208, 16, 12, 0, 20, true)) {
						introX = 0;
						introTimer = 150;
						g.fillRect(0, 0, 176, 208);
						// After level 1's intro a missing shop flag 0 leads to the fee screen for
						// item 0; level 3 reloads, level 4 goes to the score upload screen, and
						// any other level goes to the level start.
						if (levelIndex == 1) {
							if (SaveData.soundFlags[0] == 0) {
								SaveData.select((byte) 0);
								setState(23);
							} else {
								setState(11);
							}
						} else if (levelIndex == 3) {
							setState(11);
						} else if (levelIndex == 4) {
							setState(25);
						} else {
							setState(18);
						}

						chahuaImage = null;
						wipeStep = 0;
					}
				} else if (introSliding) {
					// The illustration slides left one pixel per frame and stops once its right
					// edge meets the screen's right edge.
					--introTimer;
					if (--introX <= 176 - chahuaImage.getWidth()) {
						introX = 176 - chahuaImage.getWidth();
					}
				} else {
					g.setClip(0, 0, 176, 208);
					if (drawWipe(g, 176, 208, 16, 12, 0, 20, false)) {
						introSliding = true;
					}
				}

				// The right soft key jumps the text to its end position, so the covering wipe
				// begins on the next frame.
				if (isPressed(131072)) {
					introTimer = 70 - textHeight;
				}

				drawFooterKeys(0, 5);
				break;
			}
			//片头动画
			case 21: {
				// A waiting particle only counts down its delay; a moving one falls by its speed
				// and, once past the bottom, restarts 10 pixels above the top with a new delay and
				// speed.
				for (int i = 0; i < snowParticles.length; i++) {
					if (snowParticles[i][2] > 0) {
						--snowParticles[i][2];
					} else {
						short px = snowParticles[i][0];
						int py = snowParticles[i][1] + snowParticles[i][3];
						snowParticles[i][0] = px;
						snowParticles[i][1] = (short) py;
						if (py > 208) {
							snowParticles[i][0] = (short) GameUtil.randomRange(snowMinX, snowMinX + snowWidth);
							snowParticles[i][1] = (short) (snowMaxY - 10);
							snowParticles[i][2] = (short) GameUtil.randomInt(30);
							snowParticles[i][3] = (short) (GameUtil.randomInt(15) + 1);
						}
					}
				}

				// Only moving particles are drawn, each as a white plus sign with a yellow centre
				// pixel.
				for (int i = 0; i < snowParticles.length; i++) {
					if (snowParticles[i][2] <= 0) {
						short px = snowParticles[i][0];
						short py = snowParticles[i][1];
						g.setColor(16777215);
						g.drawLine(px, py - 1, px, py + 1);
						g.drawLine(px - 1, py, px + 1, py);
						g.setColor(16776960);
						g.drawLine(px, py, px, py);
					}
				}

				// From frame 112 a static background replaces the two scrolling planet images.
				if (frameTick >= 112) {
					g.drawImage(emptyBackground, 0, 0, 0);
				} else {
					if (scrollYA < bossImages[2].getHeight() + 208) {
						g.drawImage(bossImages[2], 176, scrollYA, Graphics.BOTTOM | Graphics.RIGHT);
						scrollYA += 10;
					} else {
						scrollYA = 0;
					}

					if (scrollYB < bossImages[3].getHeight() + 208) {
						g.drawImage(bossImages[3], 0, scrollYB, Graphics.BOTTOM | Graphics.LEFT);
						scrollYB += 5;
					} else {
						scrollYB = 0;
					}
				}

				// frameTick starts at 1 on the intro's first frame, so case 1 starts the title
				// music; frames 1 to 18 set where the two ships start before they rise.
				switch (frameTick) {
				case 1:
					playStageMusic(8);
					shipOneY = 300;
					shipTwoY = 280;
					break;
				case 2:
					shipOneY = 260;
					shipTwoY = 240;
					break;
				case 3:
					shipOneY = 220;
					shipTwoY = 200;
					break;
				case 4:
					shipOneY = 180;
					shipTwoY = 160;
					break;
				case 5:
					shipOneY = 160;
					shipTwoY = 140;
					break;
				case 6:
				case 8:
					shipOneY = 150;
					shipTwoY = 110;
					break;
				case 9:
					shipOneY = 160;
					shipTwoY = 140;
					break;
				case 10:
					shipOneY = 170;
					shipTwoY = 160;
					break;
				case 11:
					shipOneY = 180;
					shipTwoY = 170;
					break;
				case 12:
					shipOneY = 190;
					shipTwoY = 180;
					break;
				case 13:
					shipOneY = 200;
					shipTwoY = 190;
					break;
				case 14:
					shipOneY = 210;
					shipTwoY = 200;
					break;
				case 15:
					shipOneY = 220;
					shipTwoY = 210;
					break;
				case 16:
					shipOneY = 230;
					shipTwoY = 220;
					break;
				case 17:
					shipOneY = 240;
					shipTwoY = 230;
					break;
				case 18:
					shipOneY = 250;
					shipTwoY = 240;
					break;
				// Frames 59 and 83 flash white between the two image sweeps: 60 to 80 move the
				// first image right, 84 to 104 move the second back left.
				case 59:
					g.setColor(16777215);
					g.fillRect(0, 0, 176, 208);
					break;
				case 60:
					drawImageAt(bossImages[0], -44, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 61:
					drawImageAt(bossImages[0], 0, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 62:
					drawImageAt(bossImages[0], 44, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 63:
					drawImageAt(bossImages[0], 58, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 64:
					drawImageAt(bossImages[0], 68, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 65:
					drawImageAt(bossImages[0], 78, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 66:
					drawImageAt(bossImages[0], 83, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 67:
					drawImageAt(bossImages[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 68:
					drawImageAt(bossImages[0], 91, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 69:
				case 70:
				case 71:
				case 72:
					drawImageAt(bossImages[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 73:
					drawImageAt(bossImages[0], 132, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 74:
					drawImageAt(bossImages[0], 146, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 75:
					drawImageAt(bossImages[0], 156, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 76:
					drawImageAt(bossImages[0], 166, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 77:
					drawImageAt(bossImages[0], 171, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 78:
					drawImageAt(bossImages[0], 176, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 79:
					drawImageAt(bossImages[0], 176, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 80:
					drawImageAt(bossImages[0], 220, 0, Graphics.TOP | Graphics.HCENTER);
					break;
				case 83:
					g.setColor(16777215);
					g.fillRect(0, 0, 176, 208);
					break;
				case 84:
					drawImageAt(bossImages[1], 220, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 85:
					drawImageAt(bossImages[1], 176, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 86:
					drawImageAt(bossImages[1], 176, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 87:
					drawImageAt(bossImages[1], 171, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 88:
					drawImageAt(bossImages[1], 166, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 89:
					drawImageAt(bossImages[1], 156, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 90:
					drawImageAt(bossImages[1], 146, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 91:
					drawImageAt(bossImages[1], 83, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 92:
				case 93:
				case 94:
				case 95:
					drawImageAt(bossImages[1], 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 96:
					drawImageAt(bossImages[1], 93, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 97:
					drawImageAt(bossImages[1], 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 98:
					drawImageAt(bossImages[1], 83, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 99:
					drawImageAt(bossImages[1], 78, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 100:
					drawImageAt(bossImages[1], 68, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 101:
					drawImageAt(bossImages[1], 58, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 102:
					drawImageAt(bossImages[1], 44, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 103:
					drawImageAt(bossImages[1], 0, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 104:
					drawImageAt(bossImages[1], -44, 208, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				// Frames 105 to 112 darken the screen with a black fill whose alpha rises in steps
				// of 0x20.
				case 105:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x1F000000);
					break;
				case 106:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x3F000000);
					break;
				case 107:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x5F000000);
					break;
				case 108:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x7F000000);
					break;
				case 109:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x9F000000);
					break;
				case 110:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0xBF000000);
					break;
				case 111:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0xDF000000);
					break;
				// Frames 112 to 114 draw the ships higher each frame while the dark fill fades
				// back.
				case 112:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0xFF000000);
					drawSprite(0, 17 + frameTick % 5, 55, shipOneY, false, false, 0);
					drawSprite(7, 1 + frameTick % 5, 180, shipTwoY, false, false, 0);
					break;
				case 113:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x9F000000);
					drawSprite(0, 17 + frameTick % 5, 55, shipOneY - 30, false, false, 0);
					drawSprite(7, 1 + frameTick % 5, 180, shipTwoY - 30, false, false, 0);
					break;
				case 114:
					GameUtil.fillRectDirect(screenGraphics, 0, 0, 176, 208, 0x4F000000);
					drawSprite(0, 17 + frameTick % 5, 55, 0, false, false, 0);
					drawSprite(7, 1 + frameTick % 5, 180, 0, false, false, 0);
					break;
				// Frames 117 to 121 move the mirrored player image and the logo into place; frame
				// 122 flashes white and frame 123 ends the intro at the title.
				case 117:
					g.drawRegion(bossImages[4], 0, 0, bossImages[4].getWidth(), bossImages[4].getHeight(), Sprite.TRANS_MIRROR, 240, 60, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 0, 5, Graphics.TOP | Graphics.HCENTER);
					break;
				case 118:
					g.drawRegion(bossImages[4], 0, 0, bossImages[4].getWidth(), bossImages[4].getHeight(), Sprite.TRANS_MIRROR, 200, 90, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 80, 5, Graphics.TOP | Graphics.HCENTER);
					break;
				case 119:
					drawImageAt(bossImages[5], 230, 80, Graphics.HCENTER | Graphics.VCENTER);
					g.drawRegion(bossImages[4], 0, 0, bossImages[4].getWidth(), bossImages[4].getHeight(), Sprite.TRANS_MIRROR, 180, 110, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 100, 5, Graphics.TOP | Graphics.HCENTER);
					break;
				case 120:
					drawImageAt(bossImages[5], 135, 130, Graphics.HCENTER | Graphics.VCENTER);
					g.drawRegion(bossImages[4], 0, 0, bossImages[4].getWidth(), bossImages[4].getHeight(), Sprite.TRANS_MIRROR, 155, 120, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 110, 5, Graphics.TOP | Graphics.HCENTER);
					break;
				case 121:
					drawImageAt(bossImages[5], 130, 140, Graphics.HCENTER | Graphics.VCENTER);
					g.drawRegion(bossImages[4], 0, 0, bossImages[4].getWidth(), bossImages[4].getHeight(), Sprite.TRANS_MIRROR, 150, 130, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 88, 5, Graphics.TOP | Graphics.HCENTER);
					break;
				case 122:
					g.setColor(16777215);
					g.fillRect(0, 0, 176, 208);
					break;
				case 123:
					setState(2);
					break;
				default:
					break;
				}

				// The timeline's ship Y values then move by shipOneSpeed and shipTwoSpeed a frame.
				// After frame 30 they are capped at 158 and 128 and the speeds reverse every 20
				// and 30 frames, so the ships bob.
				if (frameTick >= 112) {
					if (blinkCount <= 6) {
						drawSprite(0, 32 + blinkCount, 50, shipOneY + 90, false, false, 0);
						drawSprite(0, 32 + blinkCount, 60, shipOneY + 90, false, false, 0);
						drawSprite(0, 32 + blinkCount, 180, shipTwoY + 90, false, false, 0);
						++blinkCount;
					}

					if (frameTick > 122) {
						g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					drawSprite(0, 17 + frameTick % 5, 55, shipOneY, false, false, 0);
					drawSprite(7, 1 + frameTick % 5, 180, shipTwoY, false, false, 0);
					shipOneY -= shipOneSpeed;
					shipTwoY -= shipTwoSpeed;
					if (frameTick > 30) {
						if (shipOneY >= 158) {
							shipOneY = 158;
						}

						if (shipTwoY >= 128) {
							shipTwoY = 128;
						}
					}

					if (frameTick > 30) {
						if (frameTick % 30 == 0) {
							shipTwoSpeed = -shipTwoSpeed;
						}

						if (frameTick % 20 == 0) {
							shipOneSpeed = -shipOneSpeed;
						}
					}
				}

				// The right soft key skips the rest of the intro.
				if (isPressed(131072)) {
					setState(2);
				}

				drawFooterKeys(0, 5);
				break;
			}
			//游戏商城
			case 22:
				drawBackground(gameState);
				drawShop();
				drawFooterKeys(1, 2);
				break;
			//发送计费短信
			case 23:
				g.fillRect(0, 0, 176, 208);
				SaveData.render(graphics);
				SaveData.update();
				// In SaveData phase 2 the right soft key label is hidden.
				if (SaveData.phase == 2) {
					drawFooterKeys(1, 0);
				} else {
					drawFooterKeys(1, 2);
				}
				break;
			//积分排行
			case 24:
				// Leaving the ranking clears the received text, so the next visit shows the
				// waiting message until a new reply arrives.
				if (isPressed(131072)) {
					if (remoteRankData[1] != null) {
						remoteRankData[1] = null;
					}

					playSound(1);
					setState(3);
					return;
				}

				if (isPressed(65536)) {
					qqForum.enterPage(10);
					playSound(1);
				}

				drawBackground(5);
				drawWrappedText("\u79ef\u5206\u6392\u884c", g, 0, 1024, 58, 10, 220, 300, 2);
				drawWrappedText("\u6392\u540d", g, 0, 1024, 10, 30, 220, 300, 2);
				drawWrappedText("\u5206\u6570", g, 0, 1024, 50, 30, 220, 300, 2);
				drawWrappedText("QQ\u6635\u79f0", g, 0, 1024, 100, 30, 220, 300, 2);
				if (remoteRankData[1] != null) {
					// The reply is split on '#' and '|' into up to 20 fields, laid out in two
					// columns with even fields at x 40 and odd ones at x 120; rank numbers are
					// drawn for the first 5 rows.
					rankRows = splitPipe(remoteRankData[1]);

					for (int row = 0; row < rankRows.length / 2; row++) {
						if (rankRows[row] != null) {
							drawWrappedText(rankRows[row], g, 0, 1024, row % 2 == 0 ? 40 : 120, 40 + (row % 2 == 0 ? (row + 1) * LINE_HEIGHT / 2 : row * LINE_HEIGHT / 2), 156, 188, 2);
						}

						if (row < rankRows.length / 4) {
							drawWrappedText((new StringBuffer()).append("").append(row + 1).toString(), g, 0, 1024, 20, 50 + row * LINE_HEIGHT, 156, 188, 2);
						}
					}
				} else if (frameTick % 3 == 0) {
					// The number of trailing dots changes with frameTick so the waiting text
					// animates.
					drawWrappedText("\u4fe1\u606f\u8bfb\u53d6\u4e2d...", g, 0, 1024, 44, 104, 156, 188, 2);
				} else if (frameTick % 2 == 0) {
					drawWrappedText("\u4fe1\u606f\u8bfb\u53d6\u4e2d..", g, 0, 1024, 44, 104, 156, 188, 2);
				} else {
					drawWrappedText("\u4fe1\u606f\u8bfb\u53d6\u4e2d.", g, 0, 1024, 44, 104, 156, 188, 2);
				}

				drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");
				break;
			//通关后上传积分
			case 25:
				// Once an upload has been sent, this screen shows the reply, or a failure message
				// when no reply text is there.
				if (uploadPending) {
					if (remoteRankData[1] != null && remoteRankData[0] == null) {
						if (frameTick % 3 == 0) {
							drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d...", g, 0, 1024, 44, 104, 156, 188, 2);
						} else if (frameTick % 2 == 0) {
							drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d..", g, 0, 1024, 44, 104, 156, 188, 2);
						} else {
							drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d.", g, 0, 1024, 44, 104, 156, 188, 2);
						}

						if (isPressed(131072)) {
							uploadPending = false;
							setState(6);
						}

						drawSoftKeys(null, "\u8fd4\u56de");
					}

					if (remoteRankData[1] != null) {
						drawWrappedText(remoteRankData[1], g, 0, 1024, 10, 52, 156, 188, 2);
					} else {
						drawWrappedText("\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01", g, 0, 1024, 10, 52, 156, 188, 2);
					}

					if (isPressed(65536)) {
						qqForum.enterPage(10);
					} else if (isPressed(131072)) {
						uploadPending = false;
						setState(6);
					}

					drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");
					break;
				}

				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.setFont(menuFont);
				drawWrappedText((new StringBuffer()).append("\u672c\u6b21\u6700\u9ad8\u79ef\u5206:").append(score).append("/n\u4f60\u53ef\u4ee5\u514d\u8d39\u4e0a\u4f20QQ\u6e38\u620f\u79ef\u5206\uff0c\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u53c2\u4e0e\u6392\u540d\u3002\u4e0e\u672c\u6e38\u620f\u7684\u5176\u4ed6\u73a9\u5bb6\u6216\u8005QQ\u597d\u53cb\u8fdb\u884c\u6311\u6218\uff0c\u8fd8\u6709\u673a\u4f1a\u8d62\u5f97\u6e38\u620f\u5956\u52b1\uff01\u8fdb\u5165\u6e38\u620f\u8bba\u575b\u4ea7\u770b\u66f4\u591aPK\u6218\u51b5\uff01").toString(), g, 0, 1024, 10, 10, 156, 188, 2);
				// User info is requested once per visit; the flag is cleared again on upload or
				// exit.
				if (!userInfoRequested) {
					qqForum.getOppUserInfoRemote(rankListener);
					userInfoRequested = true;
				}

				// The upload sends the current score with the user id and score from userInfo when
				// it exists, or an empty id and 0 otherwise; replies go to rankListener.
				if (isPressed(65536)) {
					if (userInfo != null) {
						qqForum.uploadUserData(score, userInfo.uid, userInfo.score, 0,
						                       "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eKey\u503c", "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eValue\u503c", "\u5e7f\u64ad\u7684\u6210\u5c31\u7b49\u4fe1\u606f", rankListener);
					} else {
						qqForum.uploadUserData(score, "", 0, 0, "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eKey\u503c", "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eValue\u503c", "\u5e7f\u64ad\u7684\u6210\u5c31\u7b49\u4fe1\u606f", rankListener);
					}

					uploadPending = true;
					userInfoRequested = false;
				} else if (isPressed(131072)) {
					userInfoRequested = false;
					setState(6);
				}

				drawSoftKeys("\u4e0a\u4f20\u79ef\u5206", "\u8fd4\u56de");
				break;
			// Help, options, exit and about screens share the same pattern: background, their
			// page, footer.
			case 28:
				drawBackground(gameState);
				drawGameHelp();
				drawFooterKeys(0, 2);
				break;
			case 29:
				drawBackground(gameState);
				drawOptions();
				drawFooterKeys(0, 2);
				break;
			case 30:
				drawBackground(gameState);
				drawExitPage();
				drawFooterKeys(1, 2);
				break;
			case 270:
				drawBackground(gameState);
				drawAboutPage();
				drawFooterKeys(0, 2);
				break;
			default:
				break;
			}

			++frameTick;
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}
	}

	/**
	 * 对演员的刷新, 碰撞检测, 以及按可视区域生成与回收演员
	 * @see #paint(Graphics)
	 */
	private static void updateActors() {
		// viewRect is the visible window: the full view width and 208 pixels down from
		// StageRenderer.cameraY.
		viewRect[0] = 0;
		viewRect[1] = StageRenderer.cameraY;
		viewRect[2] = StageRenderer.mapPixelWidth;
		viewRect[3] = StageRenderer.cameraY + 208;
		Ship actor = null;

		// Walks the active list from its head; the next index is saved first because update() may
		// release the actor it is running.
		for (int index = activeHead; index >= 0; index = updateCursor) {
			updateCursor = actorNext[index];
			actor = actors[index];

			try {
				actor.update();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The region test does not depend on the actor, so on a check frame every active
				// actor whose type is outside the listed set counts as a hit.
				if (Ship.player != null && frameTick % collisionInterval == 0 && (overlaps(hitRegion, Ship.tmpBoxA) || overlaps(hitRegion, Ship.tmpBoxB) || overlaps(hitRegion, Ship.tmpBoxC)) && actor.type != 0 && actor.type != 7 && actor.type != 1 && actor.type != 4 && actor.type != 5 && actor.type != 27 && actor.type != 24 && actor.type != 16 && actor.type != 26 && actor.type != 15 && actor.type != 30 && actor.type != 25 && actor.type != 18 && actor.type != 32 && actor.type != 34 && actor.type != 36 && actor.type != 38 && actor.type != 40 && actor.type != 42 && actor.type != 8 && actor.type != 9 && actor.type != 43 && actor.type != 44 && actor.type != 45 && actor.active) {
					// With maxCollisions 2 the hits go 1 and 2 (flash, engage and sound 6) and the
					// third wraps the count to 0 with no effect, so the pattern repeats.
					if (++collisionCount > maxCollisions) {
						collisionCount = 0;
					} else {
						hitFlash = true;
						// Positions carry 8 fraction bits, so shifting right by 8 gives screen
						// pixels for the flash.
						flashX = actor.posX >> 8;
						flashY = actor.posY >> 8;
						actor.engage();
						playSound(6);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Actor (the separate effect pool) is updated after all ships.
		Actor.updateAll();

		// Every level slot is checked each frame: free slots may spawn an actor, and owned slots
		// whose rectangle has left the view may release theirs.
		for (int i = 0; i < slotCount; i++) {
			int flags = spriteFlags[i];
			short owner;
			if ((owner = slotOwner[i]) < 0) {
				// getSpriteRect fills Ship.tmpBoxA in place, so after this loop that array
				// holds the last tested slot's rectangle. A free slot spawns when forced by 0x10
				// or on screen, unless 0x800 is set.
				if (((flags & 0x10) != 0 || overlaps(viewRect, getSpriteRect(i, Ship.tmpBoxA))) && (flags & 0x800) == 0) {
					actor = spawnActor(i, false);
					spriteFlags[i] |= 0x800;
				}
			} else if (!overlaps(viewRect, getSpriteRect(i, Ship.tmpBoxA)) && actor != Ship.player && (flags & 0x20) == 0 && (flags & 0x800) == 0
			           && (actor = releaseActor(owner)) != null) {
				actor.reset();
			}

			// Ship.clearFlag16 is applied to every slot's flags after the checks.
			spriteFlags[i] = Ship.clearFlag16(16, spriteFlags[i]);
		}

		// The stage scroll is advanced after all spawning and releasing for the frame.
		StageRenderer.update(cameraX, 2);
	}

	/**
	 * 绘图世界
	 * @param graphics 游戏Screen
	 * @see #paint(Graphics)
	 */
	private static void drawWorld(final Graphics graphics) {
		// cameraOffset is how far the current camera has moved from the stage start, which
		// includes the shake jitter applied below.
		cameraOffset = cameraBaseX - cameraX;
		StageRenderer.paint(graphics, cameraX);
		// The player's shadow is drawn before any actor so it lies under everything.
		if (Ship.player != null) {
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.drawImage(shadowImage, (Ship.player.posX >> 8) + cameraX - shadowImage.getWidth(), Ship.player.posY >> 8, 0);
		}

		//按图层排序演员
		int head = -1;
		// Insertion sort into a list ordered by rising layer; an actor is placed before existing
		// ones of the same layer, and actors with a negative layer are not drawn here.
		for (int index = activeHead; index >= 0; index = actorNext[index]) {
			int layer;
			if ((layer = actors[index].layer) >= 0) {
				int next = head;
				int prev = -1;
				for (; next >= 0 && actors[next].layer < layer; next = zOrderLink[next]) {
					prev = next;
				}

				if (prev < 0) {
					head = index;
				} else {
					zOrderLink[prev] = (short) index;
				}

				zOrderLink[index] = (short) next;
			}
		}

		zOrderHead = head;

		while (zOrderHead >= 0) {
			//绘图演员
			if (actors[zOrderHead].type != 10 && actors[zOrderHead].type != 43 && actors[zOrderHead].age >= actors[zOrderHead].phase) {
				actors[zOrderHead].render();
			}

			zOrderHead = zOrderLink[zOrderHead];
		}

		if (Ship.player != null && gameState == 12) {
			// Projectile 0 is skipped.
			for (int i = 1; i < Ship.player.projectiles.length; i++) {
				if (Ship.player.projectiles[i] != null && !Ship.player.projectiles[i].done) {
					Ship.player.projectiles[i].draw(screenGraphics);
				}
			}
		}

		Actor.renderAll();
		// A big shake lasts 8 frames, nudging cameraX right and back and flashing the screen white
		// on even frames; a small shake lasts 4 frames without the flash. Both leave cameraX where
		// it started.
		if (Ship.bigShake && !inMiniGame) {
			Actor.recycleIdle();
			if (frameTick % 2 == 0) {
				++cameraX;
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(0, 0, 176, 208);
			} else {
				--cameraX;
			}

			if (++shakeCounter == 8) {
				shakeCounter = 0;
				Ship.bigShake = false;
			}
		} else if (Ship.smallShake) {
			if (frameTick % 2 == 0) {
				++cameraX;
			} else {
				--cameraX;
			}

			if (++shakeCounter == 4) {
				shakeCounter = 0;
				Ship.smallShake = false;
			}
		}

		for (int i = 0; i < StageRenderer.stageObjects.length; i++) {
			// Effects freeze during pause and upload; an effect is dropped once its animate returns
			// true.
			if (StageRenderer.stageObjects[i] != null && gameState != 16 && gameState != 17 && StageRenderer.stageObjects[i].animate(graphics, -1, -1, 208)) {
				StageRenderer.stageObjects[i] = null;
			}
		}
	}

	/**
	 * 切换游戏的状态机
	 * @param state 状态
	 */
	public static void setState(int state) throws IOException {
		// Loops so a redirected request can be applied again; each pass records the old state,
		// resets cursors, bonus and curtain flags, and picks a new random loading tip.
		while (true) {
			previousState = gameState;
			gameState = state;
			stepCounter = 0;
			menuIndex = 0;
			modeIndex = 0;
			Ship.energyUsed = 0;
			dialogInit = true;
			playerTwoShown = false;
			// Clearing bonusAdded lets the next result screen add its bonuses once.
			bonusAdded = false;
			tipIndex = GameUtil.randomRange(0, 4);
			if (state == 3) {
				frameTick = 0;
			}

			// Menu icons are dropped on every change.
			for (int i = 0; i < menuIcons.length; i++) {
				if (menuIcons[i] != null) {
					menuIcons[i] = null;
				}
			}

			// Loading level index 1 without shop flag 0 goes to the fee screen for item 0 instead,
			// with 11 as its previousState.
			if (state == 11 && levelIndex == 1 && SaveData.soundFlags[0] == 0) {
				SaveData.select((byte) 0);
				state = 23;
				continue;
			}

			// Loading level index 4 first shows its intro (introIndex 3) and unlocks plane type 1;
			// the intro then routes on to state 25.
			if (state == 11 && levelIndex == 4) {
				chahuaImage = Image.createImage("/chahua_4.png");
				introX = 0;
				introTimer = 150;
				introIndex = 3;
				introSliding = true;
				bonusUnlocked = true;
				setState(20);
				return;
			}

			// Leaving play while levelIndex is 4 turns any request into the menu loading screen;
			// the second pass records the requested state as previousState, e.g. pausing gives
			// previousState 16 and state 6.
			if (previousState != 12 || levelIndex != 4) {
				return;
			}

			state = 6;
		}
	}

	/**
	 * 绘图图片, 横坐标左移20
	 * @param image 画面
	 * @param x image的x坐标
	 * @param y image的y坐标
	 * @param anchor 锚点
	 */
	private static void drawImageAt(Image image, int x, int y, int anchor) {
		screenGraphics.drawImage(image, x - 20, y, anchor);
	}

	/**
	 * Draws a frame from sprites[index] with x shifted 20 pixels left, like drawImageAt.
	 */
	private static void drawSprite(int index, int frame, int x, int y, boolean flipH, boolean flipV, int anchor) {
		sprites[index].draw(0, frame, x - 20, y, false, false, 0);
	}

	/**
	 * 方格式的转场效果, 参数仅为调用约定, 实际使用固定的格子尺寸
	 * @param g 图形工具
	 * @param cross 为真时格子逐渐变大, 否则逐渐变小
	 * @return 转场结束返回真
	 */
	private static boolean drawWipe(Graphics g, int screenWidth, int screenHeight, int horizontalWipe, int verticalWipe, int clipW, int clipH, boolean cross) {
		// Fills a 12 by 16 grid of black rectangles, one per 14 by 13 pixel cell, each frame.
		g.setColor(0);
		int left;
		int top;
		int width;
		int height;
		// Covering: each rectangle grows from the cell centre by 2 pixels a frame; the call that
		// finds left and top both at 0 or below (step 7) returns true without drawing.
		if (cross) {
			left = 7 - wipeStep;
			top = 6 - wipeStep;
			width = 2 * wipeStep;
			height = 2 * wipeStep;
			if (left <= 0 && top <= 0) {
				wipeStep++;
				return true;
			}
		} else {
			// Uncovering starting from step 0: rectangles start 28 by 27 pixels and shrink by 2 a
			// frame until both sides reach 0 at step 14, when the step resets and true is
			// returned.
			left = wipeStep - 7;
			top = wipeStep - 7;
			width = 14 - 2 * (wipeStep - 7);
			height = 13 - 2 * (wipeStep - 7);
			if (width <= 0 && height <= 0) {
				wipeStep = 0;
				return true;
			}
		}

		wipeStep++;

		for (int row = 0; row < 16; row++) {
			for (int col = 0; col < 12; col++) {
				g.fillRect(left + col * 14, top + row * 13, width, height);
			}
		}

		return false;
	}

	/**
	 * 绘图LOGO
	 * @return LOGO显示完毕返回真
	 */
	private static boolean drawLogo() {
		// Timeline: the first frame loads the first logo on a coloured background, frame 30
		// reloads it, frame 60 switches to the second logo on black, and the first frame after 90
		// reports done. A load failure also reports done so startup goes on.
		boolean done = false;

		try {
			screenGraphics.setColor(bgColor);
			screenGraphics.fillRect(0, 0, 176, 208);
			if (qqLogoFrames[0] != null && screenGraphics != null) {
				drawBackground(gameState);
				screenGraphics.drawImage(qqLogoFrames[0], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				bgColor = 16749312;
				qqLogoFrames[0] = Image.createImage("/QQLogo.png");
			}
			if (frameTick == 30) {
				qqLogoFrames[0] = null;
				qqLogoFrames[0] = Image.createImage("/QQLogo.png");
			} else if (frameTick == 60) {
				bgColor = 0;
				qqLogoFrames[0] = null;
				qqLogoFrames[0] = Image.createImage("/logo.png");
			} else if (frameTick > 90) {
				done = true;
			}
		} catch (IOException e) {
			TraceLog.printTrace(e);
			done = true;
		}
		return done;
	}

	/**
	 * 绘图各状态的背景
	 * @param index 状态
	 * @see #paint(Graphics)
	 */
	public static void drawBackground(int index) {
		// Menu screens 4, 13, 28 and 270 draw two columns of frame 24 that scroll in opposite
		// directions and wrap; every case ends with a full-screen clip.
		if (screenGraphics != null) {
			switch (index) {
			case 2:
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				screenGraphics.drawImage(ziImage, 28, 188, 0);
				break;
			case 3:
			case 30:
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				break;
			case 4:
			case 13:
			case 28:
			case 270:
				fontSprite.draw(0, 24, 10, scrollOffset1, false, false, 0);
				fontSprite.draw(0, 24, 10, scrollOffset1 + 255, false, false, 0);
				fontSprite.draw(0, 24, 176, scrollOffset2, false, false, 0);
				fontSprite.draw(0, 24, 176, scrollOffset2 + 255, false, false, 0);
				// The left column moves down 2 per frame and jumps back from past 130 to 103; the
				// right moves up 2 and jumps from below 120 to 133.
				if ((scrollOffset1 += 2) > 130) {
					scrollOffset1 = 103;
				}

				if ((scrollOffset2 -= 2) < 120) {
					scrollOffset2 = 133;
				}
				break;
			default:
				break;
			}

			screenGraphics.setClip(0, 0, 176, 208);
		}
	}

	/**
	 * 绘图关于信息
	 * @see #paint(Graphics)
	 */
	private static void drawAboutPage() throws IOException {
		labelTexts[13] = "";
		// While the panel opens the scroll resets to its top value of 59.
		if (drawCurtain(40, 130)) {
			helpScroll = 59;
			return;
		}

		drawStateSprites(8);
		drawStateLabels(8);
		screenGraphics.setColor(57087);
		screenGraphics.setClip(0, 40, 176, 130);
		GameUtil.drawWrappedText(screenGraphics, SaveData.infoText, 0, new int[]{0, 0, helpScroll, 176, 208}, Graphics.TOP | Graphics.HCENTER);
		// Down scrolls the text up 3 pixels per frame while held; the down arrow shows until the
		// offset reaches -100.
		if (isPressed(2) || isHeld(2)) {
			helpScroll -= 3;
		}

		if (helpScroll < -100) {
			helpScroll = -100;
		} else {
			screenGraphics.setColor(1433326);
			screenGraphics.drawString(helpHints[1], 166, 124, Graphics.TOP | Graphics.RIGHT);
		}

		if (isPressed(1) || isHeld(1)) {
			helpScroll += 3;
		}

		if (helpScroll > 59) {
			helpScroll = 59;
		} else {
			screenGraphics.setColor(1433326);
			screenGraphics.drawString(helpHints[0], 166, 84, Graphics.TOP | Graphics.RIGHT);
		}

		if (isPressed(131072)) {
			setState(3);
		}

		screenGraphics.setClip(0, 0, 176, 208);
	}

	/**
	 * 绘图游戏帮助
	 * @see #paint(Graphics)
	 */
	private static void drawGameHelp() throws IOException {
		// The help text is clipped to the band from y 25 to 175; the right soft key returns to
		// whatever screen opened help.
		screenGraphics.setColor(21, 222, 238);
		screenGraphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 6, Graphics.TOP | Graphics.HCENTER);
		screenGraphics.setClip(0, 25, 176, 150);
		drawWrappedText(helpText, screenGraphics, 0, 1024, 10, helpY, 176, 320, 2);
		drawStateSprites(6);
		if (isPressed(131072)) {
			setState(previousState);
		}
		// Held up or down scrolls by 3 pixels per frame; each arrow hint disappears once its limit
		// (32 at the top, -65 at the bottom) is reached.
		if (isPressed(2) || isHeld(2)) {
			helpY -= 3;
		} else if (isPressed(1) || isHeld(1)) {
			helpY += 3;
		}
		if (helpY >= 32) {
			helpY = 32;
		} else {
			screenGraphics.setColor(1433326);
			screenGraphics.drawString(helpHints[0], 161, 84, Graphics.TOP | Graphics.RIGHT);
		}
		if (helpY <= -65) {
			helpY = -65;
			return;
		}
		screenGraphics.setColor(1433326);
		screenGraphics.drawString(helpHints[1], 161, 124, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * 绘图选项菜单
	 * @see #paint(Graphics)
	 */
	private static void drawOptions() throws IOException {
		// Nothing is drawn or handled until the panel has opened.
		if (drawCurtain(70, 90)) {
			return;
		}

		drawStateSprites(7);
		drawStateLabels(7);
		if (isPressed(1)) {
			--menuIndex;
			playSound(0);
		} else if (isPressed(2)) {
			++menuIndex;
			playSound(0);
		}

		if (menuIndex < 0) {
			menuIndex = 1;
		} else if (menuIndex > 1) {
			menuIndex = 0;
		}

		// 1114124 is fire, left soft, left or right, so any of them toggles the selected option.
		if (isPressed(1114124)) {
			playSound(1);
			if (menuIndex == 0) {
				soundOn = !soundOn;
				return;
			}

			if (menuIndex == 1) {
				// Turning music on restarts the recorded track, except when options was opened
				// from the main menu; turning it off stops the current player.
				if ((musicOn = !musicOn) && previousState != 3) {
					playStageMusic(currentMusic);
					return;
				}

				GameUtil.closePlayer(bgmPlayer);
				return;
			}
		} else if (isPressed(131072)) {
			playSound(1);
			setState(previousState);
		}
	}

	/**
	 * 关卡结算, 以及结算后的积分上传
	 */
	private static void drawResultPage() throws IOException {
		// Three pages: the upload prompt, then the wait for a reply, then the reply; without
		// uploadScreen the normal result page is drawn.
		if (uploadScreen) {
			if (uploadPending) {
				// The reply is cleared when the upload is sent, so no status yet means no reply yet.
				if (remoteRankData[0] == null) {
					if (frameTick % 3 == 0) {
						drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d...", screenGraphics, 0, 1024, 44, 104, 156, 188, 2);
					} else if (frameTick % 2 == 0) {
						drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d..", screenGraphics, 0, 1024, 44, 104, 156, 188, 2);
					} else {
						drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d.", screenGraphics, 0, 1024, 44, 104, 156, 188, 2);
					}

					if (isPressed(131072)) {
						uploadScreen = false;
						uploadPending = false;
						setState(6);
					}

					drawSoftKeys(null, "\u8fd4\u56de");
					return;
				}

				if (remoteRankData[1] != null) {
					drawWrappedText(remoteRankData[1], screenGraphics, 0, 1024, 10, 52, 156, 188, 2);
				} else {
					drawWrappedText("\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01", screenGraphics, 0, 1024, 10, 52, 156, 188, 2);
				}

				if (isPressed(65536)) {
					qqForum.enterPage(10);
					uploadScreen = true;
				} else if (isPressed(131072)) {
					uploadScreen = false;
					uploadPending = false;
					setState(6);
				}

				drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");
				return;
			}

			screenGraphics.setColor(0);
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.fillRect(0, 0, 176, 208);
			screenGraphics.setFont(menuFont);
			drawWrappedText((new StringBuffer()).append("\u672c\u6b21\u6700\u9ad8\u79ef\u5206:").append(score).append("/n\u4f60\u53ef\u4ee5\u514d\u8d39\u4e0a\u4f20QQ\u6e38\u620f\u79ef\u5206\uff0c\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u53c2\u4e0e\u6392\u540d\u3002\u4e0e\u672c\u6e38\u620f\u7684\u5176\u4ed6\u73a9\u5bb6\u6216\u8005QQ\u597d\u53cb\u8fdb\u884c\u6311\u6218\uff0c\u8fd8\u6709\u673a\u4f1a\u8d62\u5f97\u6e38\u620f\u5956\u52b1\uff01\u8fdb\u5165\u6e38\u620f\u8bba\u575b\u4ea7\u770b\u66f4\u591aPK\u6218\u51b5\uff01").toString(), screenGraphics, 0, 1024, 10, 10, 156, 188, 2);
			if (!userInfoRequested) {
				qqForum.getOppUserInfoRemote(rankListener);
				userInfoRequested = true;
			}

			if (isPressed(65536)) {
				// A fresh reply array is made before sending so the wait page can treat a null
				// status as no reply yet.
				remoteRankData = new String[2];
				if (userInfo != null) {
					qqForum.uploadUserData(score, userInfo.uid, userInfo.score, 0, "", "", "", rankListener);
				} else {
					qqForum.uploadUserData(score, "", 0, 0, "", "", "", rankListener);
				}

				uploadPending = true;
				userInfoRequested = false;
			} else if (isPressed(131072)) {
				uploadScreen = false;
				userInfoRequested = false;
				setState(6);
			}

			drawSoftKeys("\u4e0a\u4f20\u79ef\u5206", "\u8fd4\u56de");
			return;
		}

		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 208);
		drawStateSprites(13);
		drawStateLabels(13);
		// Entered from play (previousState 12): fire or left soft retries the level with score
		// restored to lastLevelScore, and the right soft key opens the upload page; each key only
		// advances the reveal until it reaches 7.
		if (previousState == 12) {
			if (isPressed(1114112)) {
				if (revealStep < 7) {
					++revealStep;
				} else {
					playSound(1);
					setState(11);
					score = lastLevelScore;
					Actor.releaseAll();
				}
			} else if (isPressed(131072)) {
				if (revealStep < 7) {
					++revealStep;
				} else {
					playSound(1);
					uploadScreen = true;
				}
			}
		} else if (isPressed(1179648)) {
			if (revealStep < 7) {
				++revealStep;
			} else if (levelIndex == 0) {
				chahuaImage = Image.createImage("/chahua_2.png");
				++levelIndex;
				introX = 0;
				introTimer = 150;
				introIndex = 1;
				introSliding = true;
				playSound(1);
				setState(20);
				GameUtil.closePlayer(bgmPlayer);
			} else if (levelIndex == 4) {
				chahuaImage = Image.createImage("/web.png");
				++levelIndex;
				introX = 0;
				introTimer = 150;
				introIndex = 2;
				introSliding = true;
				playSound(1);
				setState(20);
				GameUtil.closePlayer(bgmPlayer);
			} else {
				++levelIndex;
				playSound(1);
				setState(11);
				GameUtil.closePlayer(bgmPlayer);
			}
		}

		if (previousState == 12) {
			drawFooterKeys(4, 2);
		}
	}

	/**
	 * 绘图游戏商城
	 */
	private static void drawShop() throws IOException {
		// Four rows 43 pixels apart, each with its name and a red or green status from
		// SaveData.soundFlags; the selected row gets a highlight frame and its description scrolls
		// below.
		screenGraphics.setColor(6195);
		screenGraphics.fillRect(0, 0, 176, 208);
		for (int i = 0; i < 4; i++) {
			fontSprite.draw(0, 19, 88, 10 + i * 43, false, false, 0);
		}

		fontSprite.draw(0, 20, 88, 10 + menuIndex * 43, false, false, 0);
		screenGraphics.setClip(0, 0, 176, 208);
		for (int i = 0; i < 4; i++) {
			screenGraphics.setColor(1433326);
			screenGraphics.drawString(shopItemNames[i], 25, 25 + i * 43, 0);
			// A zero flag shows the first status text in red, any other value the second in green.
			screenGraphics.setColor(SaveData.soundFlags[i] == 0 ? 16711680 : 65280);
			screenGraphics.drawString(SaveData.soundFlags[i] == 0 ? purchaseNames[0] : purchaseNames[1], 110, 26 + i * 43, 0);
		}

		screenGraphics.setColor(57087);
		GameUtil.drawScrollingText(screenGraphics, SaveData.menuItems[menuIndex], 10, 240, 220, 20, 3);
		if (isPressed(1)) {
			--menuIndex;
			playSound(0);
		} else if (isPressed(2)) {
			++menuIndex;
			playSound(0);
		} else if (isPressed(1114112)) {
			// menuIndex is passed as the fee item; menuCount 0 restarts the sending sequence.
			SaveData.select((byte) menuIndex);
			SaveData.menuCount = 0;
			setState(23);
		} else if (isPressed(131072)) {
			setState(12);
		}

		if (menuIndex < 0) {
			// The wrap stops one short of the last itemCodes entry, so only the first length - 1
			// items can be chosen.
			menuIndex = SaveData.itemCodes.length - 2;
			return;
		}

		if (menuIndex > SaveData.itemCodes.length - 2) {
			menuIndex = 0;
		}
	}

	/**
	 * 暂停菜单中的积分上传
	 */
	private static void drawScoreUpload() throws IOException {
		// The upload pages appear only once uploadScreen is set and there is a score to send.
		if (uploadScreen && score > 0) {
			if (uploadPending) {
				// A reply counts as shown only when its text is present and its status is not
				// "-1"; otherwise the waiting text keeps animating.
				if (remoteRankData[1] != null && !remoteRankData[0].equals("-1")) {
					drawWrappedText(remoteRankData[1], screenGraphics, 0, 1024, 10, 60, 156, 188, 2);
					if (isPressed(65536)) {
						qqForum.enterPage(10);
						uploadScreen = true;
					} else if (isPressed(131072)) {
						uploadScreen = true;
						uploadPending = false;
						setState(6);
					}

					drawSoftKeys("QQ\u793e\u533a", "\u8fd4\u56de");
					return;
				}

				if (frameTick % 3 == 0) {
					drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d...", screenGraphics, 0, 1024, 28, 104, 156, 188, 2);
				} else if (frameTick % 2 == 0) {
					drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d..", screenGraphics, 0, 1024, 28, 104, 156, 188, 2);
				} else {
					drawWrappedText("\u6570\u636e\u63a5\u6536\u4e2d.", screenGraphics, 0, 1024, 28, 104, 156, 188, 2);
				}

				if (isPressed(131072)) {
					uploadScreen = true;
					uploadPending = false;
					setState(6);
				}

				drawSoftKeys(null, "\u8fd4\u56de");
				return;
			}

			screenGraphics.setColor(0);
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.fillRect(0, 0, 176, 208);
			screenGraphics.setFont(menuFont);
			drawWrappedText((new StringBuffer()).append("\u672c\u6b21\u6700\u9ad8\u79ef\u5206:").append(score).append("/n\u4f60\u53ef\u4ee5\u514d\u8d39\u4e0a\u4f20QQ\u6e38\u620f\u79ef\u5206\uff0c\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u53c2\u4e0e\u6392\u540d\u3002\u4e0e\u672c\u6e38\u620f\u7684\u5176\u4ed6\u73a9\u5bb6\u6216\u8005QQ\u597d\u53cb\u8fdb\u884c\u6311\u6218\uff0c\u8fd8\u6709\u673a\u4f1a\u8d62\u5f97\u6e38\u620f\u5956\u52b1\uff01\u8fdb\u5165\u6e38\u620f\u8bba\u575b\u4ea7\u770b\u66f4\u591aPK\u6218\u51b5\uff01").toString(), screenGraphics, 0, 1024, 10, 10, 156, 188, 2);
			if (!userInfoRequested) {
				qqForum.getOppUserInfoRemote(rankListener);
				userInfoRequested = true;
			}

			if (isPressed(65536)) {
				if (userInfo != null) {
					qqForum.uploadUserData(score, userInfo.uid, userInfo.score, 0,
					                       "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eKey\u503c", "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eValue\u503c", "\u5e7f\u64ad\u7684\u6210\u5c31\u7b49\u4fe1\u606f", rankListener);
				} else {
					qqForum.uploadUserData(score, "", 0, 0, "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eKey\u503c", "\u53ef\u9009\u7684\u79c1\u6709\u6570\u636eValue\u503c", "\u5e7f\u64ad\u7684\u6210\u5c31\u7b49\u4fe1\u606f", rankListener);
				}

				uploadPending = true;
				userInfoRequested = false;
			} else if (isPressed(131072)) {
				uploadScreen = true;
				userInfoRequested = false;
				setState(6);
			}

			drawSoftKeys("\u4e0a\u4f20\u79ef\u5206", "\u8fd4\u56de");
			return;
		}

		// With no score, fire skips the upload and goes to the menu loading screen.
		if (score <= 0 && isPressed(1114112)) {
			setState(6);
			playSound(1);
		}

		if (drawCurtain(40, 100)) {
			return;
		}

		drawStateSprites(11);
		drawStateLabels(11);
		// Fire opens the upload page; the right soft key returns to the screen that opened this
		// one.
		if (isPressed(1114112)) {
			uploadScreen = true;
			playSound(1);
		} else if (isPressed(131072)) {
			playSound(1);
			setState(previousState);
		}

		drawFooterKeys(1, 2);
	}

	/**
	 * 退出确认画面
	 */
	private static void drawExitPage() throws IOException {
		// Runs the pending save once per frame while on this screen; after it finishes, loadPhase
		// -1 stops further saves.
		if (loadPhase == 1 && saveAndWait()) {
			loadPhase = -1;
		}

		if (drawCurtain(70, 80)) {
			return;
		}

		drawStateSprites(9);
		drawStateLabels(9);
		if (isPressed(1114112)) {
			playSound(1);
			// The flag ends run()'s loop on its next check, which then destroys the MIDlet.
			quitRequested = true;
			return;
		}

		if (isPressed(131072)) {
			playSound(1);
			setState(3);
		}
	}

	/**
	 * 绘图游戏中的界面信息, 以及剧情对话
	 */
	private static void drawHud() throws IOException {
		// Nothing of the HUD or dialogue is drawn before the player exists.
		if (Ship.player == null) {
			return;
		}
		for (int i = 0; i < popupValues.length; i++) {
			if (popupValues[i] != 0) {
				// Each "+N" rises 5 pixels per frame and is cleared once its rise passes -50,
				// after 11 frames.
				drawBitmapText(0, (new StringBuffer()).append("+").append(popupValues[i]).toString(), 0, popupPositions[i << 1] - 10, popupPositions[(i << 1) + 1] - 10 + popupRise[i], 1, 176, 0);
				popupRise[i] -= 5;
				if (popupRise[i] < -50) {
					popupValues[i] = 0;
					popupRise[i] = 0;
				}
			}
		}
		// Score is drawn right-aligned at x 81 in glyph category 2.
		drawBitmapText(0, (new StringBuffer()).append("").append(score).toString(), 0, 81, 10, 4, 176, 2);
		fontSprite.draw(0, 64, 146, 25, false, false, 0);

		// Ammo -1 means unlimited and is shown as 3 icons.
		if (Ship.ammo == -1) {
			for (int i = 0; i < 3; i++) {
				fontSprite.draw(0, 8, 124 + i * 18, 25, false, false, 0);
			}
		} else {
			// Example: ammo 2 draws icons at x 128 and 146.
			for (int i = Ship.ammo; i > 0; i--) {
				fontSprite.draw(0, 8, 164 - i * 18, 25, false, false, 0);
			}
		}

		screenGraphics.setClip(0, 0, 176, 208);
		fontSprite.draw(0, 1, 0, 0, false, false, 0);
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(13567258);
		// Bar width is the health percentage scaled to 53 pixels, e.g. 30 of 60 health gives 50 *
		// 53 / 100 = 26 pixels.
		screenGraphics.fillRect(25, 13, Ship.player.health * 100 / Ship.player.maxHealth * 53 / 100, 9);
		screenGraphics.setClip(0, 0, 176, 208);
		// The 0-key hint flashes when a bomb is available and fireCooldown is above 90.
		if (Ship.ammo > 0 && Ship.fireCooldown > 90 || Ship.ammo == -1 && Ship.fireCooldown > 90) {
			if (frameTick % 4 == 0) {
				screenGraphics.setColor(1433326);
			} else {
				screenGraphics.setColor(16711680);
			}

			screenGraphics.drawString("\u63090\u952e", 166, 5, Graphics.TOP | Graphics.RIGHT);
		} else {
			screenGraphics.drawString("\u63090\u952e", 166, 5, Graphics.TOP | Graphics.RIGHT);
		}

		// One icon per spare life, e.g. 3 lives give 2 icons at x 40 and 55; the icon frame
		// follows the plane type.
		for (int i = 0; i < Ship.lives - 1; i++) {
			fontSprite.draw(0, Ship.planeType == 0 ? 9 : 42, 40 + i * 15, 25, false, false, 0);
		}

		// maxCollisions icons stack down from y 25 every 8 pixels; the loop after it overdraws the
		// last energyUsed of them with frame 6, e.g. max 2 and 1 used changes the icon at y 33.
		for (int i = 0; i < maxCollisions; i++) {
			fontSprite.draw(0, frameTick % 5 + 3, 0, 25 + (i << 3), false, false, 0);
		}

		for (int i = maxCollisions - 1; i >= maxCollisions - Ship.energyUsed; i--) {
			fontSprite.draw(0, 6, 0, 25 + (i << 3), false, false, 0);
		}

		if (hitFlash) {
			// Steps 1 to 4 draw a shrinking, turning white box around the hit point; the default
			// branch ends the flash, and the increment then leaves flashStep at 1.
			switch (flashStep) {
			case 1:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX - 30, flashY - 30, 80, 80, 0);
				break;
			case 2:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX - 20, flashY - 20, 60, 60, 60);
				break;
			case 3:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX - 10, flashY - 10, 40, 40, 120);
				break;
			case 4:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX, flashY, 20, 20, 180);
				break;
			default:
				hitFlash = false;
				flashStep = 0;
				break;
			}

			++flashStep;
		}

		// 左软键: 暂停菜单, 右软键: 游戏商城
		if (isPressed(65536) && !inMiniGame) {
			// The soft keys open the pause menu and the shop, but not during dialogue.
			playSound(1);
			setState(16);
		} else if (isPressed(131072) && !inMiniGame) {
			playSound(1);
			setState(22);
		}

		// With shop flag 2 set, key 5 cycles the shot mode 0, -2, -3, 0, spawning children 17, 39
		// and 21 in turn.
		if (isPressed(1048576) && SaveData.soundFlags[2] != 0 && !inMiniGame) {
			switch (Ship.shotMode) {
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

		// The boss warning pins pulseX at 220 and fills the gauge by 2 per frame until 100 (50
		// frames), then ends the warning; after that a boss health gauge is drawn as health * 80 /
		// maxHealth.
		if (Ship.activeBoss != null) {
			if (bossWarning && Ship.bossIncoming) {
				fontSprite.draw(0, 31, Ship.bossIncoming ? pulseX : 220, 160, false, false, 0);
				if (--pulseX < 220) {
					pulseX = 220;
					drawGauge(160, 160, 195, warningGauge, 7, true, true);
					if ((warningGauge += 2) > 100) {
						warningGauge = 100;
						bossWarning = false;
					}
				}
			} else if (Ship.bossIncoming) {
				fontSprite.draw(0, 31, Ship.bossIncoming ? pulseX : 156, 104, false, false, 0);
				drawGauge(148, 20, 155, Ship.activeBoss.health * 80 / Ship.activeBoss.maxHealth, 7, true, true);
			} else if (!Ship.bossIncoming) {
				fontSprite.draw(0, 31, Ship.bossIncoming ? pulseX : 220, 160, false, false, 0);
				drawGauge(148, 20, 155, Ship.activeBoss.health * 80 / Ship.activeBoss.maxHealth, 7, true, true);
			}
		}

		// 剧情对话
		if (inMiniGame && !textDone) {
			// Segment layout: character 0 is the side (1 is the left), character 1 the portrait
			// code, and the text starts at character 2.
			String segment = dialogueTexts[textIndex];
			int side = Integer.parseInt(segment.substring(0, 1));
			int portrait;
			// Portrait codes above 2 select playerSprites[code - 2], e.g. code 4 gives index 2;
			// codes up to 2 use index 0, the player image.
			if ((portrait = Integer.parseInt(segment.substring(1, 2))) > 2) {
				portrait -= 2;
			} else {
				portrait = 0;
			}

			// Steps 0 to 3 open the box and slide the portrait in by a third of its width per
			// step; e.g. width 60 from the left goes -60, -40, -20, 0.
			switch (dialogueStep) {
			case 0:
				if (playerSprites[portrait] != null) {
					if (side == 1) {
						offsetX = -playerSprites[portrait].getWidth();
					} else {
						offsetX = 176 + playerSprites[portrait].getWidth();
					}

					clipX = 25;
					clipY = 168;
					clipW = 126;
					clipH = 0;
					screenGraphics.setColor(6195);
					screenGraphics.fillRect(clipX, clipY, clipW, clipH + 20);
				}
				break;
			case 1:
				if (playerSprites[portrait] != null) {
					if (side == 1) {
						offsetX += playerSprites[portrait].getWidth() / 3;
					} else {
						offsetX -= playerSprites[portrait].getWidth() / 3;
					}

					clipX = 25;
					clipY = 160;
					clipW = 126;
					clipH = 20;
					GameUtil.fillRectDirect(screenGraphics, clipX, clipY, clipW, clipH, 0x9F000000);
				}
				break;
			case 2:
				if (playerSprites[portrait] != null) {
					if (side == 1) {
						offsetX += playerSprites[portrait].getWidth() / 3;
					} else {
						offsetX -= playerSprites[portrait].getWidth() / 3;
					}

					clipX = 18;
					clipY = 150;
					clipW = 140;
					clipH = 40;
				}
				break;
			case 3:
				if (playerSprites[portrait] != null) {
					if (side == 1) {
						offsetX += playerSprites[portrait].getWidth() / 3;
					} else {
						offsetX -= playerSprites[portrait].getWidth() / 3;
					}

					clipX = 2;
					clipY = 140;
					clipW = 172;
					clipH = 60;
					GameUtil.fillRectDirect(screenGraphics, clipX, clipY, clipW, clipH, 0x9F000000);
				}
				break;
			default:
				// From step 4 on the step is pinned at 3 before the increment, so each later frame
				// lands on 4 and draws the text with the fully open box and blinking prompt.
				dialogueStep = 3;
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.setColor(6195);
				screenGraphics.fillRect(clipX, clipY, clipW, clipH);
				fontSprite.draw(0, frameTick % 4 + 47, 156, 198, false, false, 0);
				break;
			}

			if (playerSprites[portrait] != null) {
				screenGraphics.setClip(0, 0, 176, 208);

				if (side == 1) {
					screenGraphics.drawImage(playerSprites[portrait], offsetX, 138, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					screenGraphics.drawRegion(playerSprites[portrait], 0, 0,
					                          playerSprites[portrait].getWidth(), playerSprites[portrait].getHeight(), Sprite.TRANS_MIRROR,
					                          offsetX, 138, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}

			screenGraphics.setColor(2077173);
			screenGraphics.drawRect(clipX - 1, clipY - 1, clipW + 2, clipH + 2);
			screenGraphics.setColor(732007);
			screenGraphics.drawRect(clipX, clipY, clipW, clipH);
			dialogueStep++;

			// Text is drawn only once the opening steps are done and a segment is set.
			if (textIndex == -1 || dialogueStep != 4) {
				return;
			}

			// textCursor feeds back into drawWrappedText each frame, which is how the typewriter
			// and paging keep their place.
			textCursor = drawWrappedText(segment.substring(2), screenGraphics, textCursor[0], textCursor[1], 10, 150, 130, 60, 2);

			// drawWrappedText moves textIndex forward when a segment is confirmed; passing
			// textIndexMax ends the dialogue and resumes play.
			if (textIndex > textIndexMax) {
				textIndex = -1;
				textIndexMax = -1;
				textDone = true;
				inMiniGame = false;
				dialogueStep = 0;
			}
		}
	}

	private static void drawSoftKeys(String left, String right) {
		// A null caption leaves that corner empty, which the wait pages use to hide the left key.
		screenGraphics.setColor(1433326);
		screenGraphics.setClip(0, 0, 176, 208);
		if (left != null) {
			screenGraphics.drawString(left, 0, 206, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (right != null) {
			screenGraphics.drawString(right, 176, 206, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void drawFooterKeys(int style, int key) {
		// Hidden during dialogue. Style 1 and 4 put a caption on the left key; key 2 and 1 put
		// captions on the right, 3 draws play icons and 5 a skip caption.
		if (!inMiniGame) {
			screenGraphics.setClip(0, 0, 176, 208);
			if (style == 1) {
				fontSprite.draw(0, 23, 40, 196, false, false, 0);
				drawBitmapText(0, labelTexts[10], 0, 45, 190, 1, 176, 1);
			} else if (style == 4) {
				fontSprite.draw(0, 23, 40, 196, false, false, 0);
				drawBitmapText(0, "\u91cd\u65b0\u5f00\u59cb", 0, 45, 190, 1, 176, 1);
			}

			if (key == 2) {
				fontSprite.draw(0, 23, 136, 196, true, false, 0);
				drawBitmapText(0, labelTexts[11], 0, 131, 190, 1, 176, 1);
				return;
			}

			if (key == 3) {
				fontSprite.draw(0, 57, 20, 188, true, false, 0);
				fontSprite.draw(0, 51 + frameTick % 6, 161, 198, true, false, 0);
				return;
			}

			if (key == 1) {
				fontSprite.draw(0, 23, 136, 196, true, false, 0);
				drawBitmapText(0, labelTexts[10], 0, 131, 190, 1, 176, 1);
				return;
			}

			if (key == 5) {
				drawBitmapText(0, "\u8df3\u8fc7", 0, 156, 193, 1, 176, 1);
			}
		}
	}

	/**
	 * 绘图各个状态的文字
	 * @param index 状态的Index
	 * @see #paint(Graphics)
	 */
	private static void drawStateLabels(int index) {
		// Each case draws the text for one screen index; some cases also feed values back into
		// game state, such as difficulty and the result scores.
		screenGraphics.setClip(0, 0, 176, 208);
		switch (index) {
		case 0:
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("\u58f0\u97f3", 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			return;
		case 1:
			if (frameTick % 5 != 0) {
				screenGraphics.setColor(16777215);
				drawBitmapText(0, labelTexts[3], 0, 88, 170, 1, 176, 1);
				return;
			}
			break;
		case 3:
			return;
		case 4:
			fontSprite.draw(0, 62, 88, menuIndex == 0 ? 136 : 158, false, false, 0);
			drawBitmapText(0, "\u6b63\u5e38", 0, 88, 130, 1, 176, 1);
			drawBitmapText(0, "\u56f0\u96be", 0, 88, 154, 1, 176, 1);
			// Difficulty follows the cursor on this screen, so the value in place when the level
			// starts is the last row shown.
			difficulty = menuIndex;
			return;
		case 5:
			drawBitmapText(0, labelTexts[14], 0, 50, 20, 1, 176, 1);
			// Level names appear one per unlocked level, 40 pixels apart.
			if (unlockedLevels > 1) {
				drawBitmapText(0, labelTexts[15], 0, 50, 60, 1, 176, 1);
			}

			if (unlockedLevels > 2) {
				drawBitmapText(0, labelTexts[16], 0, 50, 100, 1, 176, 1);
			}

			if (unlockedLevels > 3) {
				drawBitmapText(0, labelTexts[17], 0, 50, 140, 1, 176, 1);
			}

			if (unlockedLevels > 4) {
				drawBitmapText(0, labelTexts[18], 0, 50, 180, 1, 176, 1);
			}

			if (unlockedLevels > 5) {
				drawBitmapText(0, labelTexts[19], 0, 50, 220, 1, 176, 1);
			}
			drawBitmapText(0, labelTexts[21], 0, 50, 260, 1, 176, 3);
			for (int level = 0; level < unlockedLevels; level++) {
				drawBitmapText(0, labelTexts[20], 0, 120, 20 + level * 40, 1, 176, 1);
				// Best scores come from the row for the current difficulty, level + difficulty *
				// 4; locked levels get a lock frame instead.
				drawBitmapText(0, (new StringBuffer()).append("").append(bestScores[level + (difficulty << 2)]).toString(), 0, 160, 35 + level * 40, 8, 176, 1);
			}
			for (int level = unlockedLevels; level < 4; level++) {
				fontSprite.draw(0, 30, 58, 28 + level * 40, false, false, 0);
			}
			// The grand total is the sum of the four best scores for the current difficulty.
			drawBitmapText(0,
			                  (new StringBuffer()).append("").append(bestScores[0 + (difficulty << 2)] + bestScores[1 + (difficulty << 2)] + bestScores[2 + (difficulty << 2)] + bestScores[3 + (difficulty << 2)]).toString(), 0, 200, 260, 8, 176, 1);
			return;
		case 6:
			drawBitmapText(0, labelTexts[36], 0, 88, 20, 1, 176, 1);
			return;
		case 7:
			drawBitmapText(0, labelTexts[35], 0, 88, 30, 1, 176, 1);
			drawBitmapText(0, labelTexts[28], 0, 90, 94, 1, 176, 1);
			drawBitmapText(0, labelTexts[29], 0, 90, 119, 1, 176, 1);
			drawBitmapText(0, musicOn ? labelTexts[30] : labelTexts[31], 0, 130, 119, 1, 176, 1);
			drawBitmapText(0, soundOn ? labelTexts[30] : labelTexts[31], 0, 130, 94, 1, 176, 1);
			return;
		case 8:
			drawBitmapText(0, labelTexts[8], 0, 88, 5, 1, 176, 1);
			return;
		case 9:
			drawBitmapText(0, labelTexts[12], 0, 88, 104, 1, 176, 1);
			break;
		case 10:
			drawBitmapText(0, labelTexts[34], 0, 88, 45, 1, 176, 1);
			buttonSprite.draw(0, 12, 58, 80, false, false, 0);
			drawBitmapText(0, labelTexts[36], 0, 88, 115, 1, 176, 1);
			drawBitmapText(0, labelTexts[37], 0, 88, 150, 1, 176, 1);
			return;
		case 11:
			drawBitmapText(0, labelTexts[38], 0, 88, 80, 1, 176, 1);
			return;
		case 12:
			fontSprite.draw(0, 15, 88, 0, false, false, 0);
			drawBitmapText(0, labelTexts[14], 0, 35, 40, 1, 176, 1);
			drawBitmapText(0, labelTexts[15], 0, 35, 75, 1, 176, 1);
			drawBitmapText(0, labelTexts[16], 0, 35, 110, 1, 176, 1);
			drawBitmapText(0, labelTexts[17], 0, 35, 145, 1, 176, 1);
			drawBitmapText(0, menuIndex == 0 ? "\u7b80\u5355\u96be\u5ea6" : "\u56f0\u96be\u96be\u5ea6", 0, 88, 20, 1, 176, 1);
			difficulty = menuIndex;
			fontSprite.draw(0, 26, 88 - (frameTick % 3 == 0 ? 45 : 46), 25, true, false, 0);
			fontSprite.draw(0, 26, 88 + (frameTick % 3 == 0 ? 45 : 46), 25, false, false, 0);
			for (int level = 0; level < 4; level++) {
				drawBitmapText(0, labelTexts[20], 0, 40, 58 + level * 35, 1, 176, 1);
				drawBitmapText(0, (new StringBuffer()).append("").append(bestScores[level + (difficulty << 2)]).toString(), 0, 145, 55 + level * 35, 8, 176, 1);
			}
			return;
		case 13:
			// Bomb bonus is 100 per bomb, or 300 for unlimited (-1); health bonus is 5 per percent
			// of health; hard difficulty adds 1000.
			resultScores[2] = Ship.ammo < 0 ? 300 : Ship.ammo * 100;
			resultScores[3] = Ship.player.health * 100 / Ship.player.maxHealth * 5;
			resultScores[4] = difficulty == 0 ? 0 : 1000;
			if (previousState == 12) {
				drawBitmapText(0, "\u6e38\u620f\u7ed3\u675f", 0, 88, 10, 1, 176, 1);
			} else {
				drawBitmapText(0, "\u901a\u8fc7\u5173\u5361", 0, 88, 10, 1, 176, 1);
			}
			// Reveals one more line every 8 frames up to 7, so the whole result appears without
			// keys.
			if (frameTick % 8 == 0 && revealStep < 7) {
				++revealStep;
			}
			if (revealStep > -1) {
				sprites[5].draw(0, 10 + frameTick % 5, 23, 29, false, false, 0);
				drawBitmapText(0, (new StringBuffer()).append("").append(resultScores[0] / 100).toString(), 0, 98, 25, 8, 176, 1);
				drawBitmapText(0, "x", 0, 118, 25, 8, 176, 1);
				drawBitmapText(0, "100", 0, 158, 25, 8, 176, 1);
			}
			if (revealStep > 0) {
				sprites[5].draw(0, 15 + frameTick % 5, 23, 51, false, false, 0);
				drawBitmapText(0, (new StringBuffer()).append("").append(resultScores[1] / 50).toString(), 0, 98, 45, 8, 176, 1);
				drawBitmapText(0, "x", 0, 118, 45, 8, 176, 1);
				drawBitmapText(0, "50", 0, 158, 45, 8, 176, 1);
			}
			if (revealStep > 1) {
				drawBitmapText(0, "\u4fdd\u9669", 0, 30, 66, 1, 176, 1);
				drawBitmapText(0, Ship.ammo < 0 ? "3" : (new StringBuffer()).append("").append(Ship.ammo).toString(), 0, 98, 65, 8, 176, 1);
				drawBitmapText(0, "x", 0, 118, 65, 8, 176, 1);
				drawBitmapText(0, "100", 0, 158, 65, 8, 176, 1);
			}
			if (revealStep > 2) {
				drawBitmapText(0, "\u751f\u547d", 0, 30, 84, 1, 176, 1);
				drawBitmapText(0, Ship.player.health > 0 ? (new StringBuffer()).append("").append(Ship.player.health * 100 / Ship.player.maxHealth).toString() : "0", 0, 98, 85, 8, 176, 1);
				drawBitmapText(0, "x", 0, 118, 85, 8, 176, 1);
				drawBitmapText(0, "5", 0, 158, 85, 8, 176, 1);
			}
			if (revealStep > 3) {
				drawBitmapText(0, "\u96be\u5ea6", 0, 30, 107, 1, 176, 1);
				drawBitmapText(0, difficulty == 0 ? "0" : "1", 0, 98, 105, 8, 176, 1);
				drawBitmapText(0, "x", 0, 118, 105, 8, 176, 1);
				drawBitmapText(0, "1000", 0, 158, 105, 8, 176, 1);
			}
			drawBitmapText(0, "\u672c\u5173\u5f97\u5206", 0, 30, 139, 1, 176, 1);
			drawBitmapText(0, "\u6e38\u620f\u603b\u5206", 0, 30, 162, 1, 176, 1);
			if (revealStep > 4) {
				// Negative entries are clamped to 0 before totalling.
				for (int i = 0; i < resultScores.length; i++) {
					if (resultScores[i] <= 0) {
						resultScores[i] = 0;
					}
				}
				scoreParts[0] = resultScores[0];
				scoreParts[1] = resultScores[1];
				scoreParts[2] = resultScores[2];
				scoreParts[3] = resultScores[3];
				scoreParts[4] = resultScores[4];
				drawBitmapText(0, (new StringBuffer()).append("").append(scoreParts[0] + scoreParts[1] + scoreParts[2] + scoreParts[3] + scoreParts[4] + bonus).toString(), 0, 130, 140, 8, 176, 1);
				// Example: 2 bombs, 30 of 60 health and hard difficulty add 200 + 250 + 1000 =
				// 1450 to score, only once per visit.
				if (!bonusAdded) {
					score += resultScores[2];
					score += resultScores[3];
					score += resultScores[4];
					bonusAdded = true;
				}
				drawBitmapText(0, (new StringBuffer()).append("").append(score).toString(), 0, 130, 162, 8, 176, 1);
				int levelScore = scoreParts[0] + scoreParts[1] + scoreParts[2] + scoreParts[3] + scoreParts[4] + bonus;
				// The shown level total becomes the best score for this level and difficulty if
				// higher.
				if (bestScores[levelIndex + (difficulty << 2)] < levelScore) {
					bestScores[levelIndex + (difficulty << 2)] = levelScore;
				}
				if (previousState != 12) {
					lastLevelScore = score;
					// Clearing a level unlocks the one after it; e.g. level index 1 sets
					// unlockedLevels to 3. The count never drops and stops at 4.
					if (unlockedLevels < levelIndex + 2) {
						unlockedLevels = Math.min(levelIndex + 2, 4);
					}
				}
			}
			if (revealStep > 5) {
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘图各个状态的图片
	 * @param index 状态的Index
	 */
	private static void drawStateSprites(int index) {
		switch (index) {
		case 1:
			return;
		case 3:
			// Non-negative menu codes index labelTexts; negative ones leave the text empty because
			// paint draws them as images.
			drawBitmapText(0, menuCodes[menuIndex] < 0 ? "" : labelTexts[menuCodes[menuIndex]], 0, 88, 158, 1, 176, 1);
			fontSprite.draw(0, 26, 73 - (frameTick % 3 == 0 ? 40 : 41), 163, true, false, 0);
			fontSprite.draw(0, 26, 108 + (frameTick % 3 == 0 ? 40 : 41), 163, false, false, 0);
			return;
		case 4:
			// The selection arrow and dimmed half follow modeIndex: 0 for the left plane, 1 for
			// the right.
			fontSprite.draw(0, 25, modeIndex == 0 ? 36 : 140, 173, modeIndex != 0, false, 0);
			GameUtil.fillRectDirect(screenGraphics, modeIndex == 0 ? 0 : 88, 215, 88, 69, 0x4F000000);
			fontSprite.draw(0, 15, 88, 0, false, false, 0);
			fontSprite.draw(0, 16, 88, 155, false, false, 0);
			for (int i = 0; i < 3; i++) {
				fontSprite.draw(0, 22, 0, 235 + i * 33, false, false, 0);
				fontSprite.draw(0, 22, 176, 235 + i * 33, true, false, 0);
			}
			fontSprite.draw(0, 27 + frameTick % 3, modeIndex == 0 ? 32 : 142, 150, false, false, 0);
			if (difficulty == 0) {
				fontSprite.draw(0, 65 + frameTick % 3, 88, 175, false, true, 0);
			} else {
				fontSprite.draw(0, 65 + frameTick % 3, 88, 125, false, false, 0);
			}

			// Plane type 0 is drawn from sprite slot 0 and type 1 from slot 7, each with a frame
			// range that depends on the selection.
			sprites[0].draw(0, (modeIndex == 0 ? 18 : 12) + frameTick % 3, 35, 150, false, false, 0);
			sprites[7].draw(0, (modeIndex == 0 ? 11 : 1) + frameTick % 5, 144, 150, false, false, 0);
			screenGraphics.setColor(57087);
			// The stat bars grow 10 per frame to fixed caps per plane and are scaled into pixel
			// widths by clipBar; changing the plane resets them to 0 so they grow again.
			if (playerTwoShown) {
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.drawImage(playerTwoImage, playerTwoX - 2, playerTwoY - 5, 0);
				clipBar(120, 20, barA * 45 / 100, 10);
				fontSprite.draw(0, 45, 145, 31, false, false, 0);
				clipBar(120, 42, barC * 45 / 100, 10);
				fontSprite.draw(0, 46, 145, 51, false, false, 0);
				screenGraphics.setClip(0, 0, 176, 208);
				fontSprite.draw(0, 43, 145, 72, false, false, 0);
				barB += 10;
				barA += 10;
				barC += 10;
				if (barB > 80) {
					barB = 80;
				}

				if (barA > 100) {
					barA = 100;
				}

				if (barC > 90) {
					barC = 90;
				}
				clipBar(120, 64, barB * 55 / 100, 6);
				fontSprite.draw(0, 44, 145, 70, false, false, 0);
			} else {
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.drawImage(playerOneImage, playerOneX, playerOneY - 15, 0);
				clipBar(120, 64, barB * 72 / 100, 8);
				fontSprite.draw(0, 44, 145, 70, false, false, 0);
				clipBar(120, 20, barA * 72 / 100, 10);
				fontSprite.draw(0, 45, 145, 31, false, false, 0);
				clipBar(120, 42, barC * 72 / 100, 8);
				fontSprite.draw(0, 46, 145, 51, false, false, 0);
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.setClip(0, 0, 176, 208);
				fontSprite.draw(0, 43, 145, 72, false, false, 0);
				barB += 10;
				barA += 10;
				barC += 10;
				if (barB > 60) {
					barB = 60;
				}

				if (barA > 50) {
					barA = 50;
				}

				if (barC > 50) {
					barC = 50;
				}
			}

			// The two preview images move 10 pixels per frame between y 20 and 40 in opposite
			// directions; flipDirection swaps when the second one reaches 40.
			if (playerTwoShown) {
				if (!flipDirection) {
					playerOneX = 10;
					if ((playerOneY -= 10) < 20) {
						playerOneY = 20;
					}

					playerTwoX = 10;
					if ((playerTwoY += 10) > 40) {
						playerTwoY = 40;
						flipDirection = true;
					}
				} else {
					playerOneX = 10;
					if ((playerOneY += 10) > 40) {
						playerOneY = 40;
					}

					playerTwoX = 10;
					if ((playerTwoY -= 10) < 20) {
						playerTwoY = 20;
					}
				}
			} else if (!flipDirection) {
				playerOneX = 10;
				if ((playerOneY += 10) > 40) {
					playerOneY = 40;
				}

				playerTwoX = 10;
				if ((playerTwoY -= 10) < 20) {
					playerTwoY = 20;
				}
			} else {
				playerOneX = 10;
				if ((playerOneY -= 10) < 20) {
					playerOneY = 20;
				}

				playerTwoX = 10;
				if ((playerTwoY += 10) > 40) {
					playerTwoY = 40;
					flipDirection = false;
				}
			}
			break;
		case 5:
			for (int i = 0; i < 4; i++) {
				fontSprite.draw(0, 19, 88, 13 + i * 40, false, false, 0);
			}
			fontSprite.draw(0, 20, 88, 13 + menuIndex * 40, false, false, 0);
			fontSprite.draw(0, 15, 88, 0, false, false, 0);
			// A glow image sweeps across the selected level row 5 pixels per frame and restarts at
			// x 20 once past 220.
			screenGraphics.drawImage(guangImage, glowX, 16 + menuIndex * 40, 0);
			if ((glowX += 5) > 220) {
				glowX = 20;
				return;
			}
			break;
		case 6:
			return;
		case 7:
			for (int i = 0; i < 2; i++) {
				fontSprite.draw(0, 18, 28, 88 + i * 25, false, false, 0);
			}
			fontSprite.draw(0, 17, 28, 88 + menuIndex * 25, false, false, 0);
			fontSprite.draw(0, 26, 88 - (frameTick % 3 == 0 ? 0 : 1), 100 + menuIndex * 25, true, false, 0);
			fontSprite.draw(0, 26, 88 + (frameTick % 3 == 0 ? 20 : 21), 100 + menuIndex * 25, false, false, 0);
			return;
		case 8:
			return;
		case 10:
			for (int i = 0; i < 4; i++) {
				fontSprite.draw(0, 18, 25, 38 + i * 35, false, false, 0);
			}

			fontSprite.draw(0, 17, 25, 38 + menuIndex * 35, false, false, 0);
			break;
		case 12:
			return;
		case 13:
			screenGraphics.setColor(1272015);
			screenGraphics.fillRect(140, 210, 80, 2);
			screenGraphics.fillRect(140, 250, 80, 2);
			screenGraphics.fillRect(140, 210, 2, 10);
			screenGraphics.fillRect(140, 240, 2, 10);
			screenGraphics.fillRect(220, 210, 2, 10);
			screenGraphics.fillRect(220, 240, 2, 12);
			return;
		default:
			break;
		}
	}

	/**
	 * 绘图对话框的展开
	 * @param y Y的坐标
	 * @param boxHeight 高度
	 * @return 展开未完成返回真
	 */
	private static boolean drawCurtain(int y, int boxHeight) {
		// The panel opens from its centre by 30 pixels in each direction per frame. Example y 40,
		// height 130: 105, then 75 and 135, then 45 and 165, and the third call reaches 40 and 170
		// and returns false.
		if (dialogInit) {
			dialogTop = dialogBottom = y + boxHeight / 2;
			dialogInit = false;
		}

		screenGraphics.setClip(0, y, 176, boxHeight);
		screenGraphics.setColor(6195);
		screenGraphics.fillRect(0, y, 176, boxHeight);
		fontSprite.draw(0, 15, 88, dialogTop, false, true, 0);
		fontSprite.draw(0, 15, 88, dialogBottom, false, false, 0);
		dialogTop -= 30;
		dialogBottom += 30;
		if (dialogTop <= y) {
			dialogTop = y;
		}

		if (dialogBottom > y + boxHeight) {
			dialogBottom = y + boxHeight;
		}

		if (dialogTop == y && dialogBottom == y + boxHeight) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 绘图加载进度条与小提示
	 */
	private static void drawLoadingBar() {
		drawStateLabels(2);
		// Bar width is stepCounter scaled to 130 pixels, so 50 gives 65 pixels.
		int barWidth = stepCounter * 130 / 100;
		screenGraphics.setClip(25, 177, barWidth, 25);
		screenGraphics.setColor(21, 222, 238);
		screenGraphics.fillRect(25, 188, barWidth, 11);
		screenGraphics.setClip(0, 0, 176, 208);
		fontSprite.draw(0, 40, 88, 198, false, false, 0);
		fontSprite.draw(0, 58, 88, 100, false, false, 0);
		drawBitmapText(0, "\u5c0f\u63d0\u793a", 0, 88, 38, 1, 176, 1);
		screenGraphics.setColor(57087);
		screenGraphics.setClip(0, 0, 176, 208);
		// tipIndex, picked by setState, selects which loading tip is shown.
		GameUtil.drawWrappedText(screenGraphics, labelTexts[39 + tipIndex], 0, new int[]{0, 25, 59, 130, 208}, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 绘图竖直的计量条
	 * @param x X的坐标
	 * @param y Y的坐标
	 * @param barHeight 计量条的总高度
	 * @param percent 百分比
	 * @param width 宽度(未使用, 固定为7)
	 * @param vertical 未使用
	 * @param showFullEffect 未使用
	 */
	private static void drawGauge(int x, int y, int barHeight, int percent, int width, boolean vertical, boolean showFullEffect) {
		screenGraphics.setClip(0, 0, 176, 208);
		// The clip is reset before the early return, so even an empty gauge leaves a full-screen
		// clip.
		if (percent <= 0) {
			return;
		}
		int height;
		// The bar fills upward from its bottom, e.g. height 155 at 40 percent is 62 pixels; a
		// percent over 100 is capped at the full height.
		if ((height = barHeight * percent / 100) > barHeight) {
			height = barHeight;
		}
		screenGraphics.setColor(16776960);
		screenGraphics.fillRect(x, y + barHeight - height, 7, height);
		// A red top line is drawn only on even percentages, so a moving gauge flickers.
		if (percent % 2 == 0) {
			screenGraphics.setColor(16711680);
			screenGraphics.drawLine(x, y + barHeight - height, x + 7, y + barHeight - height);
		}
	}

	/**
	 * 调整文字的颜色
	 * @param g 工具
	 * @param code 颜色代码
	 */
	private static void setTextColor(final Graphics g, final String code) {
		// Colour codes 0 to 4 each set a fixed colour; any other digit keeps the current colour.
		// The code must be a number or Integer.valueOf throws.
		switch (Integer.valueOf(code)) {
		case 0:
			g.setColor(16575680);
			return;
		case 1:
			g.setColor(16711680);
			return;
		case 2:
			g.setColor(65280);
			return;
		case 3:
			g.setColor(255);
			return;
		case 4:
			g.setColor(1433326);
			break;
		default:
			break;
		}
	}

	/**
	 * 分行绘图文字, 支持颜色代码和 "/n" 换行
	 * @param text 文字
	 * @param g 图形工具
	 * @param start 开始绘图的字符位置
	 * @param end 已显示到的字符位置
	 * @param x 绘图位置X
	 * @param y 绘图位置Y
	 * @param width 绘图宽度
	 * @param height 绘图的高度
	 * @param spacing 未使用
	 * @return 下一次绘图的开始位置和已显示到的位置
	 */
	public static int[] drawWrappedText(String text, Graphics g, int start, int end, int x, int y, int width, int height, int spacing) {
		// Markup: "[d]" sets colour d without drawing it, "/n" breaks the line, spaces are
		// skipped, and "{+d}" or "{-d}" draws a single substituted digit.
		int[] saved = new int[2];
		String escapeSequence = "";

		try {
			char[] delimiters = {
				'/', 'n'
			};
			Font font;
			// Line length is counted in wide glyph widths, and line height is the font height plus
			// 1.
			int chineseCharWidth = (font = menuFont).charWidth('\u5bbd');
			int digitCharWidth = font.charWidth('0');
			int lineHeight = font.getHeight() + 1;
			int maxChars = width / chineseCharWidth;
			int maxLines = height / lineHeight;
			int lineNumber = 0;
			int charsInCurrentLine = 0;
			int currentX = x;
			int currentY = y;
			int lastIndex = end;
			int nextStart = start;
			// Text starts in the default colour until a colour code changes it.
			g.setColor(16575680);
			// When resuming mid-text, scans back to the last colour code so the page keeps the
			// colour it had.
			if (start > 0) {
				for (int pos = start; pos >= 0; pos--) {
					if (text.charAt(pos) == ']') {
						setTextColor(g, text.substring(pos - 1, pos));
						break;
					}
				}
			}

			for (int pos = start; pos < text.length(); pos++) {
				if (text.charAt(pos) == ']') {
					setTextColor(g, text.substring(pos - 1, pos));
				} else if (text.charAt(pos) == '[') {
					// Skips the colour digit, which the following ']' then reads as its code.
					pos++;
				} else {
					// With style 1 the substituted digit is 0; with style 2 codes 0 to 2 become 3
					// and other codes 0.
					if (text.charAt(pos) == '}') {
						String code = text.substring(pos - 1, pos);
						StringBuffer buffer = new StringBuffer().append("");
						int value = 0;
						if (textStyle > 0) {
							switch (Integer.valueOf(code)) {
							case 0:
								if (textStyle == 1) {
									value = 0;
									break;
								}
								if (textStyle == 2) {
									value = 3;
								}
								break;
							case 1:
								if (textStyle == 1) {
									value = 0;
									break;
								}
								if (textStyle == 2) {
									value = 3;
								}
								break;
							case 2:
								if (textStyle == 1) {
									value = 0;
									break;
								}
								if (textStyle == 2) {
									value = 3;
								}
								break;
							default:
								break;
							}
						}
						escapeSequence = buffer.append(value).toString();
					} else {
						// Skips the marker, its sign and the next character, leaving the loop on
						// the closing '}'.
						if (text.charAt(pos) == '{') {
							if (text.substring(pos + 1, pos + 2).equals("+")) {
								textStyle = 1;
							} else if (text.substring(pos + 1, pos + 2).equals("-")) {
								textStyle = 2;
							} else {
								textStyle = 3;
							}
							pos += 2;
							continue;
						}
						// Reads the character after '/' to detect the "/n" line break.
						if (text.charAt(pos) == delimiters[0] && text.charAt(pos + 1) == delimiters[1]) {
							currentX = x;
							currentY += lineHeight;
							charsInCurrentLine = 0;
							lineNumber++;
							pos++;
							continue;
						}
						if (text.charAt(pos) == ' ') {
							continue;
						}
					}

					g.setFont(menuFont);
					if (textStyle > 0 && !escapeSequence.equals("")) {
						GameUtil.drawOutlinedString(g, escapeSequence, currentX, currentY, 0, 5330260, 5330260);
						g.drawString(escapeSequence, currentX, currentY, 0);
						currentX += digitCharWidth;
						textStyle = 0;
						escapeSequence = "";
					} else {
						GameUtil.drawOutlinedString(g, String.valueOf(text.charAt(pos)), currentX, currentY, 0, 5330260, 5330260);
						g.drawString(String.valueOf(text.charAt(pos)), currentX, currentY, 0);
						if (text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
							currentX += digitCharWidth;
							digitFlag = true;
						} else {
							digitFlag = false;
						}
						if (!digitFlag) {
							currentX += chineseCharWidth;
						}
					}

					// A line wraps only after maxChars characters and once the pen has passed
					// width.
					if (++charsInCurrentLine >= maxChars && currentX >= width) {
						currentX = x;
						currentY += lineHeight;
						charsInCurrentLine = 0;
						lineNumber++;
					}

					// 逐字显示, 按键时直接显示整页
					if (pos > lastIndex) {
						// end marks the furthest character shown; each call draws one character
						// past it and stops, so text appears one character per frame. Fire, left
						// soft or key 0 (196624) in that frame fills the rest of the page at once.
						if (!isPressed(196624)) {
							lastIndex = pos;
							break;
						}
						lastIndex = pos;
						if (lineNumber == maxLines || pos == text.length() - 1) {
							saved[0] = start;
							saved[1] = lastIndex;
							return saved;
						}
					}

					// A full page stops drawing; in play, fire, right soft or key 0 (1179664)
					// starts the next page after this character, or the next segment when the text
					// is used up.
					if (lineNumber >= maxLines) {
						if (isPressed(1179664) && gameState == 12) {
							resetInput();
							if ((nextStart = pos + 1) >= text.length()) {
								dialogueStep = 0;
								++textIndex;
								lastIndex = 0;
								nextStart = 0;
							}
						}
						break;
					}

					// On the last character the same keys advance to the next segment and clear
					// both positions; keys are reset so one press is not reused.
					if (pos == text.length() - 1) {
						if (isPressed(1179664) && gameState == 12) {
							dialogueStep = 0;
							++textIndex;
							lastIndex = 0;
							nextStart = 0;
							resetInput();
						}
						break;
					}
				}
			}

			// Returns the start for the next call and how far the text has been revealed; callers
			// that pass end 1024 get every character up to 1024 drawn at once.
			saved[0] = nextStart;
			saved[1] = lastIndex;
			return saved;
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}

		return saved;
	}

	/**
	 * Glyph advance widths in pixels for each bitmap font category; drawBitmapText uses the
	 * same values for line breaks and pen advance.
	 */
	private static int glyphWidth(int category, char c) {
		// Category 0 is always 12 wide.
		switch (category) {
		case 0:
			if (c >= '0' && c <= '9' || c == ':' || c == '%' || c == '!') {
				return 12;
			}
			return 12;
		case 1:
			// Example in category 1: "3:0" is 10 + 4 + 10 = 24 pixels.
			if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == ':' || c == '%' || c == 'B' || c == 'O' || c == 'S' || c == '.' || c == '-') {
				if (c != ':' && c != '.') {
					if (c >= 'a' && c <= 'z') {
						if (c == 'i') {
							return 6;
						}
						if (c == 'n') {
							return 9;
						}
						if (c != 'g' && c != 'a' && c != 'd') {
							return 7;
						}
						return 8;
					}
					if (c >= '0' && c <= '9') {
						return 10;
					}
					return 8;
				}
				return 4;
			}
			return 14;
		case 2:
			return 11;
		case 3:
			return 20;
		default:
			return 0;
		}
	}

	/**
	 * 用位图字体绘图文字
	 * @param spriteIndex 未使用
	 * @param text 文字
	 * @param start 开始的字符位置
	 * @param x 绘图的X位置
	 * @param y 绘图的Y位置
	 * @param align 对齐方式, 8为右对齐, 1为居中
	 * @param width 未使用
	 * @param categoryIndex 字符种类
	 * @return 绘图后Y坐标小于0返回真
	 */
	private static boolean drawBitmapText(int spriteIndex, String text, int start, int x, int y, int align, int width, int categoryIndex) {
		int end = 0;
		int length = text.length();
		// The text "lv." draws one fixed glyph frame instead of being laid out.
		if (text.equals("lv.")) {
			int frame;
			if ((frame = "1234567890+".length()
			             + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
			             .length() + "1234567890/".length()) >= 0) {
				glyphSprite.draw(0, frame, x, y, false, false, 0);
			}
		} else {
			// Each pass lays out one line starting at start; end carries over as the next line's
			// start.
			for (; start != length; start = end) {
				int lineWidth = 0;
				// Adds glyph widths until the sum reaches 176, breaking the line before that
				// glyph.
				for (; end < length && (lineWidth += glyphWidth(categoryIndex, text.charAt(end))) < 176; end++) {
				}
				if (end >= length) {
					end = length;
				}
				// Lines below the screen stop the drawing; lines above it are skipped but still
				// advance y.
				if (y > 208) {
					return false;
				}

				// Alignment 8 ends the line at x, 1 centres it on x, and any other value starts it
				// at x.
				if (y >= 0) {
					int drawX = x;
					if (align == 8) {
						drawX = x - lineWidth;
					} else if (align == 1) {
						drawX = x - lineWidth / 2;
					}

					for (int pos = start; pos < end; pos++) {
						try {
							char c = text.charAt(pos);
							switch (categoryIndex) {
							case 0: {
								int frame;
								// Category 0 covers digits and '+' as frames 0 to 10; characters
								// outside its table are not drawn.
								if ((frame = "1234567890+".indexOf(c)) >= 0) {
									glyphSprite.draw(0, frame, drawX, y, false, false, 0);
								}
								break;
							}
							case 1: {
								int frame;
								// Category 1 frames follow the 11 frames of category 0; a
								// character missing from its table maps to frame 10.
								if ((frame = "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
								             .indexOf(c) + "1234567890+".length()) >= 0) {
									glyphSprite.draw(0, frame, drawX, y, false, false, 0);
								}
								break;
							}
							case 2: {
								int frame;
								// Category 2 frames follow categories 0 and 1 in the glyph sheet.
								if ((frame = "1234567890/".indexOf(c) + "1234567890+".length()
								             + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
								             .length()) >= 0) {
									glyphSprite.draw(0, frame, drawX, y, false, false, 0);
								}
								break;
							}
							case 3: {
								int frame;
								// Category 3 frames follow the category 2 table, offset by its 11
								// characters.
								if ((frame = "x0123\u603b\u5f97\u5206".indexOf(c) + "1234567890+".length()
								             + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
								             .length() + "1234567890/".length()) >= 0) {
									glyphSprite.draw(0, frame, drawX, y, false, false, 0);
								}
								break;
							}
							default:
								break;
							}

							// The pen advances by the same width used for line breaking, so
							// alignment matches what is drawn.
							drawX += glyphWidth(categoryIndex, c);
						} catch (Exception e) {
							TraceLog.printTrace(e);
						}
					}
				}

				if (end == length) {
					return y < 0;
				}

				// Lines step down by the small font's height plus 1.
				y += currentFont.getHeight() + 1;
			}
		}

		return y < 0;
	}

	/**
	 * 设置计量条的裁剪区域, 横坐标固定为120
	 */
	private static void clipBar(int x, int y, int width, int height) {
		// The clip width is the bar width, so a frame drawn afterwards shows only the filled part.
		screenGraphics.setClip(120, y, width, height);
	}

	/**
	 * 按变换方式绘图图片
	 * @param image 图片
	 * @param srcX 图片区域的X
	 * @param srcY 图片区域的Y
	 * @param srcW 图片区域的宽度
	 * @param srcH 图片区域的高度
	 * @param transform 变换方式
	 * @param x 绘图坐标X
	 * @param y 绘图坐标Y
	 * @param anchor 未使用
	 * @param graphics 绘图的工具
	 * @param directGraphics 用于旋转绘图的DirectGraphics
	 */
	public static void drawRotatedImage(Image image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor, Graphics graphics, DirectGraphics directGraphics) {
		// The transform numbers follow the Sprite TRANS_ constants and are mapped to
		// DirectGraphics flip and rotation values; transform 0 uses plain drawImage.
		int manipulation = 0;
		int drawX;
		int drawY;
		// The whole image is drawn, offset so the requested source region lands at x, y; e.g. a
		// horizontal flip moves by the distance from the region's right edge to the image's right
		// edge.
		switch (transform) {
		case 1:
			manipulation = 16384;
			drawX = x - srcX;
			drawY = y - (image.getHeight() - srcY - srcH);
			break;
		case 2:
			manipulation = 8192;
			drawX = x - (image.getWidth() - srcX - srcW);
			drawY = y - srcY;
			break;
		case 3:
			manipulation = 180;
			drawX = x - (image.getWidth() - srcX - srcW);
			drawY = y - (image.getHeight() - srcY - srcH);
			break;
		case 4:
			manipulation = 16474;
			drawX = x - srcY;
			drawY = y - srcX;
			break;
		case 5:
			manipulation = 270;
			drawX = x - (image.getHeight() - srcY - srcH);
			drawY = y - srcX;
			break;
		case 6:
			manipulation = 90;
			drawX = x - srcY;
			drawY = y - (image.getWidth() - srcX - srcW);
			break;
		case 7:
			manipulation = 16654;
			drawX = x - (image.getHeight() - srcY - srcH);
			drawY = y - (image.getWidth() - srcX - srcW);
			break;
		default:
			drawX = x - srcX;
			drawY = y - srcY;
			break;
		}

		if (manipulation == 0) {
			graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		directGraphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);
	}

	/**
	 * 写入存档数据后异步保存
	 * @return 保存完成返回真
	 */
	private static boolean saveAndWait() {
		// The first call writes current progress into saveBytes and starts background task 1;
		// later calls only poll it.
		if (loader == null) {
			writeSave();
			(loader = new BackgroundTask(1)).start();
		}

		// Clearing loader on completion makes the next call start a fresh save.
		if (loader.result) {
			loader = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 从记录库读取存档数据, 没有记录时写入当前数据
	 * @return 成功返回真
	 */
	public static boolean openRecordRead() {
		try {
			// Reads record 1 into saveBytes; an empty store gets the current bytes as its first
			// record so later writes can replace record 1.
			if ((recordStore = RecordStore.openRecordStore("SKY.sav", true)).getNumRecords() != 0) {
				saveBytes = recordStore.getRecord(1);
				recordStore.closeRecordStore();
			} else {
				recordStore.addRecord(saveBytes, 0, saveBytes.length);
				recordStore.closeRecordStore();
			}

			return true;
		} catch (Exception e) {
			TraceLog.printTrace(e);
			return false;
		}
	}

	/**
	 * 把存档数据写入记录库
	 * @return 成功返回真
	 */
	public static boolean openRecordWrite() {
		try {
			// Overwrites record 1, or adds the first record when the store is empty.
			if ((recordStore = RecordStore.openRecordStore("SKY.sav", true)).getNumRecords() != 0) {
				recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
			} else {
				recordStore.addRecord(saveBytes, 0, saveBytes.length);
			}

			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			TraceLog.printTrace(e);
			return false;
		}
	}

	/**
	 * 解析存档: 解锁关卡, 隐藏机型, 各关最高分
	 * @return 总是返回真
	 */
	private static boolean readSave() {
		try {
			// Layout: 1 byte unlocked levels, 1 boolean bonus flag, then 8 ints of best scores, 37
			// bytes in all. Short data stops with an exception after the fields already read.
			if (saveBytes != null && saveBytes.length > 0) {
				ByteArrayInputStream input = new ByteArrayInputStream(saveBytes);
				DataInputStream reader = new DataInputStream(input);
				unlockedLevels = reader.readByte();
				bonusUnlocked = reader.readBoolean();

				for (int i = 0; i < bestScores.length; i++) {
					bestScores[i] = reader.readInt();
				}

				reader.close();
			}
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}

		return true;
	}

	/**
	 * 生成存档数据
	 * @return 总是返回真
	 */
	private static boolean writeSave() {
		try {
			// Writes the same layout readSave expects, replacing saveBytes.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(output);
			writer.writeByte(unlockedLevels);
			writer.writeBoolean(bonusUnlocked);

			for (int i = 0; i < bestScores.length; i++) {
				writer.writeInt(bestScores[i]);
			}

			writer.close();
			saveBytes = output.toByteArray();
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}

		return true;
	}

	/**
	 * 清空按键状态和按键队列
	 */
	private static void resetInput() {
		// Drops all key state and empties the queue so no press carries over into the next frame.
		prevKeys = 0;
		edgeKeys = 0;
		doublePressKeys = 0;
		lastNewKeys = 0;
		ticksSinceNew = 0;
		currentKeys = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}

		queueTail = 0;
		queueHead = 0;
	}

	/**
	 * 传入事件队列按键
	 * @param keys 按键码
	 * @return 队列已满时返回假
	 */
	private static boolean pushKeyEvent(int keys) {
		// Holds at most 5 snapshots, one slot always kept empty to tell full from empty; when full
		// the snapshot is dropped.
		if ((queueHead + 1) % 6 == queueTail) {
			return false;
		}

		keyQueue[queueHead] = keys;
		queueHead = (queueHead + 1) % 6;
		return true;
	}

	/**
	 * 按键是否按住
	 * @param code 按键码
	 * @return 真伪
	 */
	public static boolean isHeld(final int code) {
		// prevKeys holds this frame's state after paint, so a key counts as held on the frame it
		// goes down too.
		if ((prevKeys & code) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * 本帧是否有按键按下
	 * @return 真伪
	 */
	public static boolean hasKeyEdge() {
		if (edgeKeys != 0) {
			return true;
		}

		return false;
	}

	/**
	 * 按键是否在本帧按下
	 * @param code 按键码
	 * @return 真伪
	 */
	public static boolean isPressed(final int code) {
		if ((edgeKeys & code) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * 把机子的按键码转换为按键掩码
	 * @param key 按键码
	 * @return 按键掩码
	 */
	private static int keyCodeToMask(final int key) {
		// The device's -1 to -4 codes and number keys 2, 8, 4 and 6 share the direction masks up
		// 1, down 2, left 4 and right 8; -5 and 5 are fire, -6 and -7 the soft keys.
		switch (key) {
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
		case KEY_NUM5:
			return 1048576;
		case -4:
		case KEY_NUM6:
			return 8;
		case -3:
		case KEY_NUM4:
			return 4;
		case -2:
		case KEY_NUM8:
			return 2;
		case -1:
		case KEY_NUM2:
			return 1;
		case KEY_POUND:
			return 32768;
		case KEY_STAR:
			return 16384;
		case KEY_NUM0:
			return 16;
		case KEY_NUM1:
			return 32;
		case KEY_NUM3:
			return 128;
		case KEY_NUM7:
			return 2048;
		case KEY_NUM9:
			return 8192;
		default:
			return 0;
		}
	}

	/**
	 * 按键按下时更新按下的组合键
	 * @param key 按键码
	 */
	protected final void keyPressed(int key) {
		// The whole key state after the press is queued, so paint sees combinations.
		int mask = keyCodeToMask(key);
		pushKeyEvent(currentKeys |= mask);
	}

	/**
	 * 按键抬起时
	 * @param key 按键码
	 */
	protected final void keyReleased(int key) {
		// Releases are queued as well, so a press and release between frames still give one frame
		// with the key down.
		pushKeyEvent(currentKeys &= ~keyCodeToMask(key));
	}

	/**
	 * 触屏按下时更新按下的组合键
	 * @param x X坐标
	 * @param y Y坐标
	 */
	protected final void pointerPressed(int x, int y) {
		// Touches become the same masks as keys, added to the live state.
		int buttonMask = pointerToMask(x, y);
		pushKeyEvent(currentKeys |= buttonMask);
	}

	/**
	 * 触屏抬起时
	 * @param x X坐标
	 * @param y Y坐标
	 */
	protected final void pointerReleased(int x, int y) {
		// Lifting a finger clears every key and the queue rather than removing one mask.
		resetInput();
	}

	/**
	 * 游戏中拖动时同样转换为按键
	 * @param x X坐标
	 * @param y Y坐标
	 */
	protected final void pointerDragged(int x, int y) {
		// Dragging moves the plane only during play.
		if (gameState == 12) {
			int buttonMask = pointerToMask(x, y);
			pushKeyEvent(currentKeys |= buttonMask);
		}
	}

	/**
	 * 把触屏坐标转换为按键掩码,
	 * 游戏中按相对玩家飞机的方位决定方向键
	 * @param x X坐标
	 * @param y Y坐标
	 * @return 按键掩码
	 */
	private static int pointerToMask(int x, int y) {
		// The bottom corners act as soft keys on every screen.
		if (x <= 70 && y >= 183) {
			return 65536;
		}
		if (x > 106 && y >= 183) {
			return 131072;
		}
		// On the title any touch counts as fire.
		if (gameState == 2) {
			return 1048576;
		}
		if (gameState == 3) {
			// The menu row is drawn at y 158, its arrows at x 32 and 149.
			if (x < 58 && y > 128) {
				return 4;
			}
			if (x > 128 && y > 128) {
				return 8;
			}
			if (x > 58 && x < 128 && y > 128) {
				return 1048576;
			}
		} else if (gameState != 28 && gameState != 4) {
			if (gameState != 5 && gameState != 29 && gameState != 16) {
				// In play the touch is placed relative to the player: within 20 pixels of its row
				// gives left or right, within 20 of its column gives up or down, and the corners
				// give the diagonal masks of keys 1, 3, 7 and 9. Example: player at 88, 150 and a
				// tap at 120, 150 gives right (8).
				if (gameState == 12) {
					if (y < 70 && x > 180) {
						resetInput();
						return 16;
					}
					if (x > Ship.player.posX >> 8 && y > (Ship.player.posY >> 8) - 20 && y < (Ship.player.posY >> 8) + 20) {
						resetInput();
						return 8;
					}
					if (x < Ship.player.posX >> 8 && y > (Ship.player.posY >> 8) - 20 && y < (Ship.player.posY >> 8) + 20) {
						resetInput();
						return 4;
					}
					if (y > Ship.player.posY >> 8 && x > (Ship.player.posX >> 8) - 20 && x < (Ship.player.posX >> 8) + 20) {
						resetInput();
						return 2;
					}
					if (y < Ship.player.posY >> 8 && x > (Ship.player.posX >> 8) - 20 && x < (Ship.player.posX >> 8) + 20) {
						resetInput();
						return 1;
					}
					if (y < (Ship.player.posY >> 8) - 20 && x < (Ship.player.posX >> 8) - 20) {
						resetInput();
						return 32;
					}
					if (y < (Ship.player.posY >> 8) - 20 && x > (Ship.player.posX >> 8) + 20) {
						resetInput();
						return 128;
					}
					if (y > (Ship.player.posY >> 8) + 20 && x < (Ship.player.posX >> 8) - 20) {
						resetInput();
						return 2048;
					}
					if (y > (Ship.player.posY >> 8) + 20 && x > (Ship.player.posX >> 8) + 20) {
						resetInput();
						return 8192;
					}
					resetInput();
					return 0;
				}
				// In the shop the first tap on a row selects it and a tap on the selected row acts
				// as fire.
				if (gameState == 22) {
					if (x > 20 && y < 103 && x < 230 && y > 70) {
						if (menuIndex == 0) {
							resetInput();
							return 1048576;
						}

						menuIndex = 0;
					} else if (x > 20 && x < 230 && y < 147 && y > 113) {
						if (menuIndex == 1) {
							resetInput();
							return 1048576;
						}

						menuIndex = 1;
					} else if (x > 20 && x < 230 && y < 189 && y > 155) {
						if (menuIndex == 2) {
							resetInput();
							return 1048576;
						}

						menuIndex = 2;
					} else if (x > 20 && x < 230 && y < 233 && y > 198) {
						if (menuIndex == 3) {
							resetInput();
							return 1048576;
						}

						menuIndex = 3;
					}
				}
			} else {
				// In level select, options and pause, touches near the edges act as up, down, left
				// and right.
				if (y < 50) {
					resetInput();
					return 1;
				}
				if (y > 140) {
					resetInput();
					return 2;
				}
				if (x < 60) {
					resetInput();
					return 4;
				}
				if (x > 180) {
					resetInput();
					return 8;
				}
			}
		} else {
			// In help and plane select, taps near the bottom act as left, right or fire.
			if (x < 90 && y > 200) {
				return 4;
			}
			if (x > 160 && y > 200) {
				return 8;
			}
			if (x > 90 && x < 160 && y > 240) {
				return 1048576;
			}
		}

		return 0;
	}

	/**
	 * 画面重新显示时清空按键
	 */
	public final void showNotify() {
		// Keys held while the canvas was hidden are dropped.
		resetInput();
	}

	/**
	 * 画面被隐藏时进入暂停
	 */
	public final void hideNotify() {
		// Hiding the canvas pauses play and most screens; screens that are already overlays, shop
		// or fee pages stay where they are.
		if (gameState != 28 && gameState != 29 && gameState != 16 && gameState != 17 && gameState != 24 && gameState != 22 && gameState != 23) {
			try {
				setState(16);
			} catch (IOException e) {
				TraceLog.printTrace(e);
			}
		}

		// Music is stopped on every hide, including for the overlay screens.
		GameUtil.closePlayer(bgmPlayer);
	}

	/**
	 * 游戏主循环, 每帧约60毫秒
	 */
	public final void run() {
		while (!quitRequested) {
			// elapsedTime adds up the time between frames.
			elapsedTime += System.currentTimeMillis() - lastFrameTime;
			lastFrameTime = System.currentTimeMillis();
			repaint();
			// Yields until 60 ms have passed since the frame started; the second test ends the
			// wait early if the clock goes backwards.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() < lastFrameTime + 60L && System.currentTimeMillis() >= lastFrameTime);
		}
		try {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}
}
