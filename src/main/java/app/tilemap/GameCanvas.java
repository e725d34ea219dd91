/*
 * Runs a vertically scrolling shooting game on a full-screen MIDP canvas: run() asks for a repaint
 * about every 60 ms, and each paint takes one queued key snapshot, dispatches on sceneId to update
 * and draw the current screen, then frames the 240x320 game area with border bars inside a 360x360
 * surface. Scenes change only through setScene, which resets per-screen menu state. The loading
 * scenes 6 and 11 spread their asset loading over many frames by advancing sceneStep by 5 per
 * paint. Play uses a fixed pool of Ship objects kept on doubly linked free and live lists, and
 * stage records read from c.bin decide when pooled actors are spawned or dropped against the
 * visible band. Progress (unlocked stages, the second plane, best scores) is encoded into a record
 * store through background tasks, while score upload goes through the forum object and shop sends
 * are prepared through SaveData.
 */
package app.tilemap;

import Midlet.GameMidlet;

import QQForum.InfoListener;
import QQForum.OppUserInfo;
import QQForum.QQForum_2;

import app.render.Renderable;
import app.stage.StageRenderer;
import app.image.ImageLoader;
import app.core.BackgroundTask;
import app.core.GameUtil;
import app.core.TraceLog;
import app.core.SaveData;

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
 * Runnable so that a thread can drive run(), the frame loop. Nearly all state is static, so
 * helpers such as drawWorld and the input routines work without a reference to the canvas.
 */
public final class GameCanvas extends FullCanvas implements Renderable, Runnable {

	/**
	 * Pool size shared by actors and the four parallel index arrays. Slot indices are stored as
	 * shorts, with -1 ending a list.
	 */
	static final int MAX_ACTORS = 200;
	/**
	 * Base offset for the negative keys of free actors: slot i starts at -i-256, and each release
	 * subtracts another 256. Because MAX_ACTORS is below this value, keys of different slots
	 * differ modulo 256 and cannot collide. They also all stay below zero, so they are never
	 * mistaken for a stage record index.
	 */
	static final int SKEW_INDEX = 256;

	public static GameMidlet midlet;
	/**
	 * Set by the exit screen's confirm. run() checks it once per frame, then leaves its loop and
	 * destroys the MIDlet.
	 */
	private static boolean exitRequested = false;
	/**
	 * Start time of the current frame in run(); the pacing loop waits until 60 ms have passed from
	 * it.
	 */
	private static long lastTick = 0L;
	/**
	 * Sum of the measured frame intervals, added in run().
	 */
	private static long totalTime = 0L;
	/**
	 * Current music player. playStageMusic closes it before loading the next track, and hideNotify
	 * closes it when the canvas is hidden.
	 */
	public static Player bgm;
	/**
	 * Three players built on the same clip, so playSound(0) can overlap several plays; sfxIndex
	 * picks the copy to try next.
	 */
	private static Player[] sfxPlayers = new Player[3];
	/**
	 * Clips for playSound with a non-zero argument, indexed directly by that argument; they are
	 * filled by the menu loader.
	 */
	private static Player[] voicePlayers = new Player[9];
	private static int sfxIndex = 0;
	/**
	 * Both start false. The left soft key on the sound prompt (scene 1) turns both on, and the
	 * options screen toggles each one.
	 */
	private static boolean soundOn;
	private static boolean musicOn;
	private static String[] gameStrings;
	private static String[] dialogTexts;
	/**
	 * Either 0 or 1, copied from menuSelection by drawDialog. It selects the half of bestScores
	 * used (offset difficulty * 6) and adds a 1000-point result bonus when it is 1.
	 */
	static int difficulty = 0;
	/**
	 * Running score for the whole run. The menu loader resets it, the result screen's bonuses
	 * raise it, and it is restored from finalScore when a lost stage is retried.
	 */
	static int score = 0;
	/**
	 * Extra points for the current stage. It is zeroed at the start of each stage load and added
	 * into the stage total on the result screen.
	 */
	static int stageBonus = 0;
	/**
	 * Score at the last cleared stage, so a retry after losing starts from this value rather than
	 * from the score at the moment of losing.
	 */
	private static int finalScore = 0;
	/**
	 * Guards the one-time addition of the result bonuses to score. setScene clears it, so the
	 * bonuses are added once per visit to the result screen.
	 */
	private static boolean scoreSaved;
	/**
	 * Stage result parts. [0] and [1] are shown divided by 100 and by 50 as counts. [2] to [4]
	 * hold the ammo, health and difficulty bonuses written by drawDialog(13). All parts are
	 * cleared at each stage load.
	 */
	static int[] scoreParts = new int[3 * 2 + 6];
	/**
	 * Best total per stage and difficulty, at index stage + difficulty * 6: 12 entries for six
	 * stages at two difficulties. encodeSave writes them into the save.
	 */
	private static int[] bestScores = new int[12];
	/**
	 * Visible band of the map in map pixels, rebuilt at the start of each updateActors.
	 */
	private static int[] viewRect = new int[4];
	public static int sceneId = 0;
	public static int prevScene;
	/**
	 * Progress counter of the loading scenes. Each paint runs the case matching its value and then
	 * adds 5, so cases on multiples of 10 run on every other frame, and the scene ends once the
	 * counter passes 100.
	 */
	private static int sceneStep;
	/**
	 * Frames since the last reset, used for animation phases and timed scripts. setScene(3),
	 * resetCounters and clearActorGrid reset it.
	 */
	private static int frameCount = 0;
	private static Image[] logoImages = new Image[3];
	static Image[] cloudImages = new Image[3];
	private static Image[] playerFrames = new Image[8];
	private static Image[] beginImages = new Image[3];
	private static Image flowerImage;
	private static Image webImage;
	private static Image[] endImages = new Image[6];
	private static Image glowImage;
	private static Image backgroundImage;
	private static Image emptyBackground;
	private static Image ziImage;
	private static Image backgroundTwo;
	private static Image splashLogo;
	private static Image playerOne;
	private static Image apolloImage;
	private static Image playerTwo;
	private static Image dianaImage;
	private static Image shadowImage;
	/**
	 * Sheet 6, loaded in the constructor and kept through every asset purge, so menus and the HUD
	 * can use it at any time.
	 */
	public static TileMap menuSprites;
	private static TileMap itemSprites;
	private static int stageIndex;
	/**
	 * Pool slots, created once. A slot's index identifies the actor in all the arrays below.
	 */
	static Ship[] actors;
	/**
	 * Next slot in whichever list the slot is on, live or free; -1 ends the list.
	 */
	static short[] actorNext;
	/**
	 * Previous slot on the same list, or -1 at a list head; this lets removeActor unlink a slot in
	 * constant time.
	 */
	private static short[] actorPrev;
	/**
	 * First slot of the live list, or -1 when nothing is alive. The newest spawns sit at the
	 * front.
	 */
	static int actorHead;
	/**
	 * First slot of the free list, or -1 when the pool is exhausted.
	 */
	private static int freeHead;
	/**
	 * Per-frame depth chain built by drawWorld. It is kept apart from actorNext so that sorting
	 * does not disturb the live list.
	 */
	private static short[] sortNext;
	private static int sortCursor;
	/**
	 * Current negative key of each slot, handed to a free actor as its recordIndex.
	 */
	private static int[] actorKeys;
	private static int actorCount = 0;
	/**
	 * Successor of the actor being updated, read before that actor's update. An update that
	 * removes its own actor relinks actorNext[idx] onto the free list, so the walk continues from
	 * this saved value instead.
	 */
	static int nextIndex;
	/**
	 * Camera X returned by StageRenderer.loadStage; drawWorld measures cameraDelta against it.
	 */
	private static int scrollBase;
	private ImageLoader imageLoader = new ImageLoader();
	public static Graphics screenGraphics = null;
	/**
	 * For each stage record, the slot of the actor bound to it, or -1. clearActorGrid sizes it to
	 * gridSize.
	 */
	private static short actorGrid[];
	/**
	 * Number of records in the current stage, taken from the first two bytes of dataBytes.
	 */
	private static int gridSize;
	private static DataInputStream streamIn;
	/**
	 * Number of stages listed in c.bin.
	 */
	private static int stageCount;
	/**
	 * Byte offset of each record inside dataBytes.
	 */
	static int[] recordOffsets;
	/**
	 * The c.bin index: one 4-byte big-endian end offset per stage, counted from the start of the
	 * stage data.
	 */
	private static byte[] indexBytes;
	/**
	 * Raw bytes of the current stage only; replaced on each stage load.
	 */
	static byte[] dataBytes;
	/**
	 * Mirrors sprites[i].images so the loaders can clear sheets by index.
	 */
	private static Image[][] imageCache = new Image[50][];
	/**
	 * Four shorts per record, {left, top, right, bottom}. This area decides when the record spawns
	 * its actor and when it drops it.
	 */
	private static short[] spriteRects;
	/**
	 * Per-record flag bits tested by updateActors. 0x10 spawns regardless of position, 0x20 blocks
	 * removal when off view, and 0x800 is set once the record's spawn has been tried, after which
	 * that loop leaves the record alone.
	 */
	static int[] spriteFlags;
	/**
	 * Sheets at fixed indexes tied to the resource names given to loadResource, such as 3 for
	 * font, 6 for face, 5 for item and 46 for duandai. The loaders' purges clear the images of the
	 * sheets they do not keep.
	 */
	public static TileMap[] sprites;
	/**
	 * Set when stageIndex 6 is reached through setScene(11), and kept in the save. Until then, the
	 * second plane in scene 4 can be shown but not chosen.
	 */
	private static boolean unlockedNewModel;
	/**
	 * Border images drawn around the translated game area at the end of each paint.
	 */
	private static Image topBar = null;
	private static Image bottomBar = null;
	public static QQForum_2 forum;
	static OppUserInfo opponentInfo;
	/**
	 * Reply slots read by the upload and ranking screens: [0] is a status text and [1] a message
	 * or ranking text. drawResultScreen replaces the array before uploading, and the ranking
	 * screen parses [1] with splitText.
	 */
	static String[] resultStrings = new String[2];
	static long resultTime;
	/**
	 * A single listener object passed to every forum request.
	 */
	private static InfoListener infoListener = new ServerResponseListener();
	private static String[] rankEntries;
	/**
	 * Address for plain-mode sends, built from the second part of requestSMS(2).
	 */
	private static String smsUrlDefault;
	private static String smsTextNormal;
	private static String smsTextTwo;
	private static String smsTextThree;
	private static String smsTextFour;
	private static String smsTextFive;
	/**
	 * Terminal code from the SMS helper, part of every plain-mode message text.
	 */
	private static String termCode;
	private static String[] doFeeCode;
	/**
	 * A value of 0 selects plain mode and 1 selects doMode; any other value leaves doMode false.
	 */
	private static int feeMode;
	private static boolean doMode = false;
	public static QQSMS smsSender;

	/**
	 * Loads what every screen needs before the first paint: border bars, actor pool, font sheet 3,
	 * face sheet 6, string tables, forum and SMS setup, and SaveData's config and progress.
	 * An exception is logged and everything after it in this list is skipped.
	 */
	public GameCanvas() {
		// Must exist before any loadResource call, because that call stores sheets into it by
		// index.
		sprites = new TileMap[50];
		// A value of 0 tells the main menu to start background task 0 and to decode the save when
		// the task finishes.
		saveState = 0;
		try {
			topBar = Image.createImage("/tiao0.png");
			bottomBar = Image.createImage("/tiao1.png");
			// Builds the Ship pool before anything can spawn; resetActorPool links its lists
			// later.
			initActorPool();
			Actor.initPool();
			backgroundTwo = Image.createImage("/background_two.png");
			splashLogo = Image.createImage("/splashlogo.png");

			// Font lookups go through fontSprite, so sheet 3 must be loaded before any
			// drawBitmapText call.
			loadResource("font", 3, false, 0, 0);
			fontSprite = sprites[3];
			loadResource("face", 6, false, 0, 0);
			menuSprites = sprites[6];

			// Number of lock-on charges shown on the HUD, and the limit fireCounter counts to in
			// updateActors.
			maxFire = 2;
			Ship.lives = 3;
			loadStringTables();
			StageRenderer.createBuffer();

			// The soft-key codes -6 and -7 given here are the same codes keyCodeToMask maps to the
			// two soft-key bits.
			forum = new QQForum_2(GameCanvas.midlet, Display.getDisplay(GameCanvas.midlet),
					this, -6, -7, 360, 360, 2, 154, "");
			opponentInfo = forum.getOppUserInfo();

			smsSender = new QQSMS(GameCanvas.midlet);
			termCode = smsSender.getTerm();
			String channelFirst = smsSender.getChannelFirst();
			String channelSecond = smsSender.getChannelSecond();
			String interChannel = smsSender.getInterChannel();
			String qq = smsSender.getQQ();
			feeMode = smsSender.getFeeMode();
			if (feeMode == 0) {
				doMode = false;
			} else if (feeMode == 1) {
				doMode = true;
			}
			System.out.println(new StringBuffer().append("DOMode").append(doMode)
					.toString());
			String[] smsParts = smsSender.requestSMS(2);
			smsUrlDefault = new StringBuffer().append("sms://").append(smsParts[1])
					.toString();

			// The five texts share the prefix and channel fields and differ only in the two number
			// pairs before the last field. setSmsTarget maps items 0 to 4 to them in this order.
			smsTextNormal = new StringBuffer().append(smsParts[0])
					.append(" 154 004 Z600 ").append(channelFirst).append(" ")
					.append(channelSecond).append(" ").append(interChannel).append(" ")
					.append(termCode).append(" ").append(qq).append(" 01 01 Z600")
					.toString();
			smsTextTwo = new StringBuffer().append(smsParts[0])
					.append(" 154 004 Z600 ").append(channelFirst).append(" ")
					.append(channelSecond).append(" ").append(interChannel).append(" ")
					.append(termCode).append(" ").append(qq).append(" 03 02 Z600")
					.toString();
			smsTextThree = new StringBuffer().append(smsParts[0])
					.append(" 154 004 Z600 ").append(channelFirst).append(" ")
					.append(channelSecond).append(" ").append(interChannel).append(" ")
					.append(termCode).append(" ").append(qq).append(" 04 03 Z600")
					.toString();
			smsTextFour = new StringBuffer().append(smsParts[0])
					.append(" 154 004 Z600 ").append(channelFirst).append(" ")
					.append(channelSecond).append(" ").append(interChannel).append(" ")
					.append(termCode).append(" ").append(qq).append(" 17 04 Z600")
					.toString();
			smsTextFive = new StringBuffer().append(smsParts[0])
					.append(" 154 004 Z600 ").append(channelFirst).append(" ")
					.append(channelSecond).append(" ").append(interChannel).append(" ")
					.append(termCode).append(" ").append(qq).append(" 02 05 Z600")
					.toString();

			// The config file SaveData reads depends on the fee mode chosen above.
			if (doMode) {
				SaveData.load("/QQDO.txt");
			} else {
				SaveData.load("/QQNODO.txt");
			}
			SaveData.init();
		} catch (Exception error) {
			TraceLog.printTrace(error);
		}
	}

	/**
	 * Splits on '#' or '|' and drops empty pieces, filling a fixed array of 20 whose unused slots
	 * stay null. For example, "1#a|#2" gives {"1", "a", "2", null, …}. The input must have at most
	 * 20 pieces.
	 */
	private static String[] splitText(String text) {
		StringBuffer buffer = new StringBuffer();
		String[] parts = new String[20];
		int count = 0;
		for (int pos = 0; pos < text.length(); pos++) {
			char ch;
			if (text.charAt(pos) == '#' || (ch = text.charAt(pos)) == '|') {
				if (buffer.length() > 0) {
					parts[count] = buffer.toString();
					count++;
					buffer = new StringBuffer();
				}
			} else {
				buffer.append(ch);
			}
		}
		if (buffer.length() > 0) {
			parts[count] = buffer.toString();
		}
		return parts;
	}

	/**
	 * Sets the address and text SaveData will send for item 0 to 4. In doMode the pair comes
	 * from QQSMS.getDoFeeCode ([1] address, [0] text). Otherwise the address is the default one
	 * and the text is one of the five built in the constructor. Other indexes leave the text
	 * unchanged in plain mode and reuse the previous doFeeCode in doMode.
	 */
	public static void setSmsTarget(int index) {
		if (doMode) {
			switch (index) {
			case 0:
				doFeeCode = smsSender.getDoFeeCode(1, 154);
				break;
			case 1:
				doFeeCode = smsSender.getDoFeeCode(2, 154);
				break;
			case 2:
				doFeeCode = smsSender.getDoFeeCode(2, 154);
				break;
			case 3:
				doFeeCode = smsSender.getDoFeeCode(2, 154);
				break;
			case 4:
				doFeeCode = smsSender.getDoFeeCode(3, 154);
				break;
			}
			SaveData.smsUrl = new StringBuffer().append("sms://")
					.append(doFeeCode[1]).toString();
			SaveData.smsText = doFeeCode[0];
			System.out.println(new StringBuffer()
					.append(SaveData.smsUrl).append(SaveData.smsText)
					.toString());
			return;
		}

		// In plain mode only the message text depends on the item; the address is the same default
		// for all of them.
		switch (index) {
		case 0:
			SaveData.smsText = smsTextNormal;
			break;
		case 1:
			SaveData.smsText = smsTextTwo;
			break;
		case 2:
			SaveData.smsText = smsTextThree;
			break;
		case 3:
			SaveData.smsText = smsTextFour;
			break;
		case 4:
			SaveData.smsText = smsTextFive;
			break;
		}
		SaveData.smsUrl = smsUrlDefault;
	}

	/**
	 * s.bin holds two tables, each a 2-byte count, a 4-byte byte length, then that many UTF
	 * strings. The game table is read only on the first call and skipped by its byte length
	 * afterwards. The dialogue table is read on every call.
	 */
	private static void loadStringTables() {
		try {
			DataInputStream stream;
			// A leading slash makes the path absolute from the root of the JAR.
			short gameCount = (stream = new DataInputStream("".getClass()
					.getResourceAsStream("/s.bin"))).readShort();
			int blockSize = stream.readInt();
			if (gameStrings == null) {
				gameStrings = new String[gameCount];
				for (int i = 0; i < gameCount; i++) {
					gameStrings[i] = stream.readUTF();
				}
			} else {
				stream.skip(blockSize);
			}
			short dialogCount = stream.readShort();
			// The dialogue block length is skipped because this table is read in full on every
			// call.
			stream.readInt();
			dialogTexts = new String[dialogCount];
			for (int i = 0; i < dialogCount; i++) {
				dialogTexts[i] = stream.readUTF();
			}
			stream.close();
		} catch (IOException error) {
			TraceLog.printTrace(error);
		}
	}

	/**
	 * Does nothing while sound is off. Effect 0 tries the current rotating copy; if that copy is
	 * still playing, it is left alone and the rotation does not advance, so the same copy is tried
	 * on the next call. Other values start voicePlayers[sfx] unless it is already playing. Any
	 * failure, such as a player that has not been built yet, is only logged.
	 */
	public static void playSound(int sfx) {
		if (!soundOn)
			return;
		try {
			if (sfx == 0) {
				if (sfxPlayers[sfxIndex].getState() != Player.STARTED) {
					sfxPlayers[sfxIndex].start();
					System.currentTimeMillis();
					if (++sfxIndex >= 3) {
						sfxIndex = 0;
					}
				}
				return;
			}
			if (voicePlayers[sfx].getState() != Player.STARTED) {
				voicePlayers[sfx].start();
				System.currentTimeMillis();
			}
		} catch (Exception error) {
			TraceLog.printTrace(error);
		}
	}

	private static int musicTrack;

	/**
	 * Stores track even when music is off, so the options screen and the pause menu can restart it
	 * later. Track 8 is the title music. Tracks 9 to 14 are stages 0 to 5, because loadStageAssets
	 * passes 9 + stageIndex, and they reuse three files. Track 15 is the boss track. Any other
	 * value changes only musicTrack.
	 */
	public static void playStageMusic(int track) {
		musicTrack = track;
		if (!musicOn)
			return;
		switch (track) {
		case 8:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("title.mid");
			GameUtil.playLoop(bgm);
			break;
		case 9:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("stage_1.mid");
			GameUtil.playLoop(bgm);
			break;
		case 10:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("stage_2.mid");
			GameUtil.playLoop(bgm);
			break;
		case 11:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("stage_3.mid");
			GameUtil.playLoop(bgm);
			break;
		case 12:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("stage_1.mid");
			GameUtil.playLoop(bgm);
			break;
		case 13:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("stage_2.mid");
			GameUtil.playLoop(bgm);
			break;
		case 14:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("stage_3.mid");
			GameUtil.playLoop(bgm);
			break;
		case 15:
			GameUtil.closePlayer(bgm);
			bgm = GameUtil.loadSound("boss_fight.mid");
			// The boss track gets a loop count of 1 before the shared playLoop call.
			bgm.setLoopCount(1);
			GameUtil.playLoop(bgm);
			break;
		}
	}

	/**
	 * Builds the fixed pool once. Every Ship object is created here and reused for the life of
	 * the canvas, so spawning never allocates.
	 */
	private static void initActorPool() {
		actors = new Ship[MAX_ACTORS];
		actorNext = new short[MAX_ACTORS];
		actorPrev = new short[MAX_ACTORS];
		sortNext = new short[MAX_ACTORS];
		actorKeys = new int[MAX_ACTORS];
		for (int i = 0; i < MAX_ACTORS; i++) {
			actors[i] = new Ship();
		}
	}

	/**
	 * Links every slot into one free list 0 → 1 → … → 199 with an empty live list, then unbinds
	 * and resets each Ship and restores the starting keys. Both the stage loader and the menu
	 * loader call it, so no actor survives a pass through a loader.
	 */
	private static void resetActorPool() {
		actorCount = 0;
		for (int i = 0; i < MAX_ACTORS; i++) {
			actorNext[i] = (short) (i + 1);
			actorPrev[i] = (short) (i - 1);
			actors[i].index = -1;
			actors[i].reset();
			actorKeys[i] = -i - SKEW_INDEX;
			actors[i].children = null;
		}
		actorNext[MAX_ACTORS - 1] = -1;
		actorPrev[0] = -1;
		actorHead = -1;
		freeHead = 0;
	}

	/**
	 * Unbinds every record and restarts frameCount. gridSize must already come from the new
	 * stage's data, so this runs at the last stage-load step, after loadStageRecords.
	 */
	private static void clearActorGrid() {
		actorGrid = null;
		actorGrid = new short[gridSize];
		for (int i = 0; i < gridSize; i++) {
			actorGrid[i] = -1;
		}
		frameCount = 0;
	}

	/**
	 * Takes the head of the free list and pushes it onto the front of the live list. A slot >= 0
	 * binds the actor to that stage record in actorGrid. A negative slot makes a free actor whose
	 * slot becomes its negative key from actorKeys. Returns null with nothing changed when the
	 * pool is empty, when the record is taken and force is false, or when Ship.activate refuses.
	 */
	static Ship spawnActor(int slot, boolean force) {
		short index;
		if ((index = (short) freeHead) < 0) {
			return null;
		}
		// a grid slot that already holds an actor is only reused when forced
		if ((slot >= 0 && !force && actorGrid[slot] >= 0 ? 0 : 1) != 0
				&& actors[index].activate(index, slot)) {
			if (slot >= 0) {
				actorGrid[slot] = index;
			} else {
				// A free actor stores its negative key as recordIndex; removeActor later uses the
				// sign of recordIndex to tell the two kinds of actor apart.
				slot = actors[index].recordIndex = actorKeys[index];
			}
			// Pops the slot from the free list; the new free head loses its back link.
			if ((freeHead = actorNext[index]) >= 0) {
				actorPrev[freeHead] = -1;
			}
			// Pushes the slot onto the front of the live list. An actor spawned during
			// updateActors' walk lands ahead of the cursor, so its first update comes on the next
			// frame.
			actorNext[index] = (short) actorHead;
			if (actorHead >= 0) {
				actorPrev[actorHead] = index;
			}
			actorHead = index;
			actorCount++;
			System.out.println(new StringBuffer().append("++Actor==")
					.append(actorCount).toString());
			// enterState() runs only for actors tied to a stage record, never for free actors.
			if (slot >= 0) {
				actors[index].enterState();
			}
			return actors[index];
		}
		return null;
	}

	/**
	 * Reverse of spawnActor, carried out only when Ship.release agrees. A record-bound actor
	 * frees its actorGrid entry. A free actor moves its key down by SKEW_INDEX, so the next actor
	 * in this slot gets a key the old one never had (-261 becomes -517). The slot is unlinked from
	 * the live list and pushed onto the free list. Returns the released actor, or null when
	 * release refused.
	 */
	static Ship removeActor(int index) {
		if (actors[index].release()) {
			int slot;
			if ((slot = actors[index].recordIndex) >= 0) {
				actorGrid[slot] = -1;
			} else {
				actorKeys[index] -= SKEW_INDEX;
			}
			// Unlinks the slot from the live list, moving actorHead when the slot was first.
			if (actorPrev[index] >= 0) {
				actorNext[actorPrev[index]] = actorNext[index];
			} else {
				actorHead = actorNext[index];
			}
			if (actorNext[index] >= 0) {
				actorPrev[actorNext[index]] = actorPrev[index];
			}
			// Pushes the slot onto the front of the free list, so the slot released last is the
			// next one spawnActor hands out.
			actorPrev[index] = -1;
			actorNext[index] = (short) freeHead;
			if (freeHead >= 0) {
				actorPrev[freeHead] = (short) index;
			}
			freeHead = index;
			actorCount--;
			System.out.println(new StringBuffer().append("--Actor==")
					.append(actorCount).toString());
			return actors[index];
		}
		return null;
	}

	/**
	 * Parses the stage's record table: a 2-byte count, then records that each begin with a 2-byte
	 * length L followed by L + 4 more bytes, so the next record begins at offset + 6 + L. A first
	 * record at 2 with L = 20 puts the second at 28. Flags come from a 4-byte field at +4 cut to
	 * its low 16 bits, and the four rect shorts come from +14, +16, +18 and +20.
	 */
	private static void loadStageRecords() {
		recordOffsets = new int[gridSize = readBigEndian(dataBytes, 0, 2)];
		int offset = 2;
		spriteRects = new short[gridSize << 2];
		spriteFlags = new int[gridSize];
		for (int idx = 0; idx < gridSize; idx++) {
			recordOffsets[idx] = offset;
			spriteFlags[idx] = (short) readBigEndian(dataBytes, offset + 4, 4);
			spriteRects[idx << 2] = (short) readBigEndian(dataBytes,
					offset + 10 + 3 + 1, 2);
			spriteRects[(idx << 2) + 1] = (short) readBigEndian(dataBytes, offset
					+ 12 + 3 + 1, 2);
			spriteRects[(idx << 2) + 2] = (short) readBigEndian(dataBytes, offset
					+ 14 + 3 + 1, 2);
			spriteRects[(idx << 2) + 3] = (short) readBigEndian(dataBytes, offset
					+ 16 + 3 + 1, 2);
			offset += 6 + readBigEndian(dataBytes, offset, 2);
		}
	}

	/**
	 * Reads count bytes, most significant first. Bytes 0x01 0x2C with count 2 give 300. A 4-byte
	 * value with its top bit set comes out negative.
	 */
	static int readBigEndian(byte[] bytes, int offset, int count) {
		int value = 0;
		for (int k = 0; k < count; k++) {
			value = ((value << 8) | (bytes[offset + k] & 0xff));
		}
		return value;
	}

	/**
	 * Rects are {left, top, right, bottom}. Edges that only touch do not count: {0,0,10,10} and
	 * {10,0,20,10} fail on the test 10 > 10. A rect whose left equals its right never overlaps
	 * anything, so a zeroed box acts as no box.
	 */
	private static boolean rectsOverlap(int[] rectA, int[] rectB) {
		if ((rectA[0] != rectA[2] && rectB[0] != rectB[2])
				&& (rectA[0] < rectB[2] && rectA[2] > rectB[0])
				&& (rectA[1] < rectB[3] && rectA[3] > rectB[1])) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the rect of record index into the caller's array and returns that array. A caller
	 * that reuses one array (Ship.tmpBoxA here) has it overwritten on each call.
	 */
	private static int[] getSpriteRect(int index, int[] rect) {
		rect[0] = spriteRects[index << 2];
		rect[1] = spriteRects[(index << 2) + 1];
		rect[2] = spriteRects[(index << 2) + 2];
		rect[3] = spriteRects[(index << 2) + 3];
		return rect;
	}

	/**
	 * Runs one loading step per paint of scene 11. Step 10 purges the previous stage, 20 reads its
	 * bytes, 30 builds the map, 40 to 90 load sheets and images, and 100 clears the grid and
	 * starts the music. The odd multiples of 5 only fill the progress bar. Passing 100 starts
	 * stage 0's story scene (20) or scene 18.
	 */
	private void loadStageAssets() throws IOException {
		switch (sceneStep) {
		case 10:
			resetActorPool();
			StageRenderer.releaseTileImages();
			Ship.swayOffset = -20;
			Ship.swayStep = 1;
			revealStep = 0;
			stageBonus = 0;
			Ship.bossIncoming = true;
			bossBarIntro = false;
			dialogActive = false;
			dialogDone = true;
			Ship.activeBoss = null;
			Ship.player = null;
			Ship.bossIncoming = true;
			emptyBackground = null;
			backgroundImage = null;
			ziImage = null;
			playerOne = null;
			playerTwo = null;
			apolloImage = null;
			dianaImage = null;

			// Hit boxes B and C are zeroed, so rectsOverlap treats them as absent until the new
			// stage fills them.
			for (int i = 0; i < Ship.tmpBoxA.length; i++) {
				Ship.tmpBoxB[i] = 0;
				Ship.tmpBoxC[i] = 0;
			}
			for (int i = 0; i < scoreParts.length; i++) {
				scoreParts[i] = 0;
			}
			for (int i = 0; i < scoreBreakdown.length; i++) {
				scoreBreakdown[i] = 0;
			}
			for (int i = 0; i < endImages.length; i++) {
				endImages[i] = null;
			}
			for (int i = 0; i < beginImages.length; i++) {
				beginImages[i] = null;
			}
			if (imageCache != null) {
				for (int i = 0; i < imageCache.length; i++) {
					// Keeps sheets 3, 6, 0, 7, 46 and 5, which the constructor and the menu loader
					// built; every other sheet loses its images.
					if (i != 3 && i != 6 && i != 0 && i != 7 && i != 46 && i != 5) {
						imageCache[i] = null;
						if (sprites[i] != null) {
							sprites[i].images = null;
						}
					}
				}
			}
			break;

		case 20: {
			// c.bin holds a 2-byte stage count, one 4-byte end offset per stage, then the stage
			// data back to back. Stage n starts where stage n-1 ends, so with ends {1000, 2500},
			// stage 1 skips 1000 bytes and reads 1500.
			String path = "/c.bin";
			DataInputStream stream = new DataInputStream(path.getClass()
					.getResourceAsStream(path));
			stageCount = stream.readUnsignedShort();
			indexBytes = new byte[stageCount << 2];
			stream.readFully(indexBytes, 0, stageCount << 2);
			int start = 0;
			if (stageIndex > 0) {
				start = readBigEndian(indexBytes, stageIndex - 1 << 2, 4);
			}
			stream.skip(start);
			int length = readBigEndian(indexBytes, stageIndex << 2, 4) - start;
			dataBytes = new byte[length];
			stream.readFully(dataBytes, 0, length);
			stream.close();
			// The previous stage's array becomes garbage once dataBytes is replaced, so a
			// collection is requested before parsing.
			System.gc();
			loadStageRecords();
			break;
		}

		case 30:
			// cameraX and scrollBase start equal, so cameraDelta is 0 at the start of the stage.
			cameraX = scrollBase = StageRenderer.loadStage(new int[0], stageIndex);
			break;

		case 40:
			// Only the chosen plane keeps its sheet images; the other plane's sheet, 7 or 0, is
			// emptied here.
			if (Ship.planeType == 0) {
				loadResource("baoxian1", 8, false, 0, 0);
				imageCache[7] = null;
				sprites[7].images = null;
			} else {
				loadResource("baoxian2", 9, false, 0, 0);
				imageCache[0] = null;
				sprites[0].images = null;
			}
			loadResource("bang", 4, false, 0, 0);
			loadResource("effect", 1, false, 0, 0);
			loadResource("enemy_bullet", 2, false, 0, 0);
			break;

		case 50:
			// Each stage loads its own set of sheets into fixed indexes. A later stage that loads
			// the same index replaces the earlier TileMap there.
			switch (stageIndex) {
			case 0:
				loadResource("ST4", 27, false, 1, 0);
				loadResource("SP1", 11, false, 0, 0);
				loadResource("ST6", 28, false, 1, 0);
				webImage = Image.createImage("/web.png");
				flowerImage = Image.createImage("/chahua_1.png");
				loadResource("BP2", 15, false, 1, 0);
				loadResource("BT1", 19, false, 1, 0);
				loadResource("PT4", 24, false, 1, 0);
				loadResource("boss1", 31, false, 1, 0);
				loadResource("boss1_effect", 32, false, 0, 0);
				loadResource("help", 44, false, 0, 0);
				break;
			case 1:
				loadResource("SP1", 11, false, 0, 0);
				loadResource("BP2", 15, false, 1, 0);
				loadResource("ST1", 25, false, 1, 0);
				loadResource("BT5", 20, false, 1, 0);
				loadResource("PT2", 23, false, 1, 0);
				loadResource("BT1", 19, false, 1, 0);
				loadResource("boss3", 35, false, 1, 0);
				loadResource("boss3_effect", 36, false, 0, 0);
				loadResource("stone", 45, false, 0, 0);
				break;
			case 2:
				loadResource("SP6", 14, false, 0, 0);
				loadResource("ST2", 26, false, 1, 0);
				loadResource("BP5", 17, false, 1, 0);
				loadResource("PT2", 23, false, 1, 0);
				loadResource("SH2", 29, false, 1, 0);
				loadResource("SH3", 30, false, 1, 0);
				loadResource("PT4", 24, false, 1, 0);
				loadResource("BP2", 15, false, 1, 0);
				loadResource("boss2", 33, false, 1, 0);
				loadResource("boss2_effect", 34, false, 0, 0);
				break;
			case 3:
				loadResource("SP3", 12, false, 0, 0);
				loadResource("BP7", 18, false, 1, 0);
				loadResource("ST4", 27, false, 1, 0);
				loadResource("boss5", 39, false, 1, 0);
				loadResource("boss5_effect", 40, false, 0, 0);
				loadResource("BT6", 21, false, 1, 0);
				loadResource("PT1", 22, false, 1, 0);
				break;
			case 4:
				loadResource("BP7", 18, false, 1, 0);
				loadResource("BT5", 20, false, 1, 0);
				loadResource("SP6", 14, false, 0, 0);
				loadResource("BT6", 21, false, 1, 0);
				loadResource("PT4", 24, false, 1, 0);
				loadResource("PT1", 22, false, 1, 0);
				loadResource("boss4", 37, false, 1, 0);
				loadResource("boss4_effect", 38, false, 0, 0);
				break;
			case 5:
				loadResource("SP4", 13, false, 0, 0);
				loadResource("BP5", 17, false, 1, 0);
				loadResource("BP7", 18, false, 1, 0);
				loadResource("BT5", 20, false, 1, 0);
				loadResource("ST1", 25, false, 1, 0);
				loadResource("PT1", 22, false, 1, 0);
				loadResource("boss6", 41, false, 1, 0);
				loadResource("boss6_effect", 42, false, 0, 0);
				break;
			}
			break;

		case 60:
			cloudImages[0] = Image.createImage("/yun.png");
			loadResource("BP3", 16, false, 1, 0);
			if (SaveData.soundFlags[0] == 0) {
				Image.createImage("/zhengban.png");
			}
			break;

		case 70:
			// playerFrames[0] is the chosen plane's picture and 1 to 5 are other portraits; the
			// dialog box in drawHud picks among them.
			if (Ship.planeType == 0) {
				playerFrames[0] = Image.createImage("/player1.png");
			} else {
				playerFrames[0] = Image.createImage("/player2.png");
			}
			playerFrames[1] = Image.createImage("/NPC3.png");
			playerFrames[2] = Image.createImage("/NPC4.png");
			playerFrames[3] = Image.createImage("/NPC5.png");
			playerFrames[4] = Image.createImage("/NPC6.png");
			playerFrames[5] = Image.createImage("/NPC7.png");
			break;

		case 80:
			// The three images are named by the 1-based stage number, so stageIndex 2 loads
			// /begin_3_1.png to /begin_3_3.png.
			beginImages[0] = Image.createImage(new StringBuffer().append("/begin_")
					.append(stageIndex + 1).append("_1.png").toString());
			beginImages[1] = Image.createImage(new StringBuffer().append("/begin_")
					.append(stageIndex + 1).append("_2.png").toString());
			beginImages[2] = Image.createImage(new StringBuffer().append("/begin_")
					.append(stageIndex + 1).append("_3.png").toString());
			break;

		case 90:
			if (Ship.planeType == 0) {
				shadowImage = Image.createImage("/shadow_1.png");
			} else {
				shadowImage = Image.createImage("/shadow_2.png");
			}
			break;

		case 100:
			// The grid is built here because loadStageRecords set gridSize at step 20. Stage n
			// plays track 9 + n.
			clearActorGrid();
			playStageMusic(9 + stageIndex);
			break;
		}
		if ((sceneStep += 5) > 100 && stageIndex == 0) {
			setScene(20);
			flowerX = 40;
			flowerY = 260;
			flowerIndex = 0;
			flowerMoving = true;
		} else if (sceneStep > 100) {
			setScene(18);
		}
		// Once the save has loaded (saveState 1), each loading frame also polls saveProgress,
		// which starts a new save whenever the previous one has finished.
		if (saveState == 1) {
			saveProgress();
		}
	}

	/**
	 * Reads the sheet layout from /name.data into a new TileMap at sprites[index], then reads its
	 * images from /name through ImageLoader with loadMode and mirrors them in imageCache. Any
	 * TileMap already at that index is replaced.
	 */
	private void loadResource(String name, int index, boolean unusedFlag, int loadMode,
			int unusedMode) throws IOException {
		String path = new StringBuffer().append("/").append(name).append(".data")
				.toString();
		streamIn = new DataInputStream(path.getClass().getResourceAsStream(path));
		TileMap sheet;
		(sheet = new TileMap()).load(streamIn);
		sprites[index] = sheet;
		streamIn.close();
		streamIn = null;
		TileMap target = sprites[index];
		Image[] images = imageLoader.load(new StringBuffer().append("/").append(name)
				.toString(), loadMode, false, 0);
		target.images = new Image[images.length];
		target.images = images;
		imageCache[index] = sprites[index].images;
	}

	/**
	 * Per-frame entry. It draws the game area translated by (60, 20), reads one input snapshot,
	 * runs the current scene's update and drawing, counts the frame, and then draws the border
	 * around the area. An exception from a scene is logged, and the border is still drawn.
	 */
	protected final void paint(Graphics graphics) {
		try {
			// The logo and sound-prompt scenes first clear the whole 360x360 surface.
			if (sceneId == 0 || sceneId == 1) {
				graphics.setClip(0, 0, 500, 500);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 360, 360);
			}

			graphics.translate(60, 20);
			// In landscape, only a centred image is drawn and no scene code runs.
			if (getWidth() > getHeight()) {
				if (logoImages[2] == null) {
					logoImages[2] = Image.createImage("/blue.png");
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				graphics
						.drawImage(logoImages[2], getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				return;
			}
			GameCanvas.screenGraphics = graphics;
			DirectUtils.getDirectGraphics(graphics);
			// Clears the game area with the current colour before the scene draws.
			GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);

			// Takes one queued snapshot per frame. If key events arrived, the oldest full key
			// state is used, so a press and a release that both happen between two frames are
			// still seen on separate frames. With the queue empty, the live state keyRaw is used.
			int keys = (queueTail == queueHead) ? GameCanvas.keyRaw
					: GameCanvas.keyQueue[GameCanvas.queueHead];
			if (queueTail != queueHead) {
				queueHead = (queueHead + 1) % 6;
			}
			// Keeps the bits that are down now but were not down last frame, so holding a key
			// counts as a press on the first frame only.
			keyPressed = keys & ~keyHeld;
			keyHeld = keys;
			keyStep++;
			// Double-press detection. Pressing the same key again within 4 frames of the last hit
			// sets keyRepeat and clears keyLastHit, so a third quick press starts a new pair.
			// Pressing another key, or the same key after 4 frames, only records the hit.
			if (keyPressed != 0) {
				if (keyLastHit == 0 || keyStep >= 4
						|| keyLastHit != keyPressed) {
					keyStep = 0;
					keyRepeat = 0;
					keyLastHit = keyPressed;
				} else {
					keyRepeat = keyPressed;
					keyLastHit = 0;
				}
			} else if (keyRepeat != 0) {
				keyRepeat = 0;
			}

			// While SaveData.soundFlags[0] is 0, only the first stage can be chosen,
			// whatever the save holds.
			if (SaveData.soundFlags[0] == 0) {
				levelCount = 1;
			}

			switch (sceneId) {
			case 0:
				if (showLogo()) {
					setScene(1);
				}
				break;

			case 1:
				// 65536 is the left soft key. 1228800 combines fire, the right soft key, '#' and
				// '*' (1048576 | 131072 | 32768 | 16384). Only the left soft key turns sound and
				// music on; the others continue with both left as they are.
				if (isKeyPressed(65536)) {
					soundOn = true;
					musicOn = true;
					setScene(6);
				} else if (isKeyPressed(1228800)) {
					setScene(6);
				}
				GameCanvas.screenGraphics.setColor(16777215);
				drawBitmapText(0, gameStrings[0], 0, 120, 106, 1, 240, 1);
				drawBitmapText(0, gameStrings[1], 0, 10, 300, 1, 240, 1);
				drawBitmapText(0, gameStrings[2], 0, 230, 300, 1, 240, 1);
				break;

			case 2:
				drawBackground(sceneId);
				drawBackground(sceneId);
				GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
				drawDialog(1);
				// Any newly pressed key leaves the title for the main menu, stopping the title
				// music and restarting the idle count.
				if (hasKeyInput()) {
					setScene(3);
					GameUtil.closePlayer(bgm);
					frameCount = 0;
				}
				break;

			case 3:
				drawBackground(sceneId);
				drawMenu(3);
				// After 250 frames without a menu move, the attract sequence (21) plays again;
				// each selection move resets the count.
				if (frameCount > 250) {
					resetCounters();
					setScene(21);
				}

				// While saveState is 0, background task 0 is started and the save is decoded
				// once it reports done. Setting saveState to 1 then makes the loading
				// screens poll saveProgress.
				if (saveState == 0) {
					if (loadTask == null) {
						loadTask = new BackgroundTask(0);
						loadTask.start();
					}
					boolean done = false;
					if (loadTask.result) {
						decodeSave();
						loadTask = null;
						done = true;
					}
					if (done) {
						saveState = 1;
					}
				}

				// 5 is up or left (1 | 4), 10 is down or right (2 | 8), and 1114112 is fire or the
				// left soft key (1048576 | 65536).
				if (isKeyPressed(5)) {
					menuSelection--;
					frameCount = 0;
					playSound(0);
				} else if (isKeyPressed(10)) {
					menuSelection++;
					frameCount = 0;
					playSound(0);
				} else if (isKeyPressed(1114112)) {
					// Selections map to: 0 plane select, 1 forum page, 2 ranking request and list,
					// 3 options, 4 help, 5 records, 6 background task 2, 7 info scroller, 8 exit.
					if (menuSelection == 0) {
						setScene(4);
					} else if (menuSelection == 1) {
						forum.enterPage(10);
					} else if (menuSelection == 2) {
						forum.getRankData(3, infoListener);
						setScene(24);
					} else if (menuSelection == 3) {
						setScene(29);
					} else if (menuSelection == 4) {
						setScene(28);
					} else if (menuSelection == 5) {
						setScene(13);
					} else if (menuSelection == 6) {
						new BackgroundTask(2).start();
					} else if (menuSelection == 7) {
						setScene(270);
					} else if (menuSelection == 8) {
						setScene(30);
					}
					playSound(1);
				} else if (isKeyPressed(131072)) {
					setScene(2);
					playSound(1);
				}

				// Wraps around the nine entries of menuItemIds.
				if (menuSelection < 0) {
					menuSelection = menuItemIds.length - 1;
				} else if (menuSelection > menuItemIds.length - 1) {
					menuSelection = 0;
				}

				// Negative ids have no text label in drawMenu(3). Instead -2 and -3 draw icons,
				// and -1 draws an icon only when the game centre name matches the built-in one,
				// otherwise it draws the name itself.
				if (menuItemIds[menuSelection] == -1) {
					String gameCenterName;
					if ((gameCenterName = smsSender.getGameCenterName()).equals("QQ游戏中心")) {
						iconSprites.draw(0, 14, 90, 270, false, false, 0);
					} else {
						GameCanvas.screenGraphics.setColor(57087);
						GameUtil.drawWrappedText(GameCanvas.screenGraphics, gameCenterName, 0,
								new int[] { 0, 0, 265, 240, 320 }, Graphics.TOP | Graphics.HCENTER);
					}
				}
				if (menuItemIds[menuSelection] == -2) {
					iconSprites.draw(0, 12, 90, 270, false, false, 0);
				}
				if (menuItemIds[menuSelection] == -3) {
					iconSprites.draw(0, 13, 95, 270, false, false, 0);
				}

				drawMenuKeys(1, 2);
				break;

			case 4:
				drawBackground(sceneId);
				drawMenu(4);
				drawDialog(4);

				// Up and down move menuSelection, which drawDialog(4) copies into difficulty. Left
				// and right switch the plane row, hide the locked notice and restart the stat bars
				// from zero.
				if (isKeyPressed(1)) {
					menuSelection--;
					playSound(0);
				} else if (isKeyPressed(4)) {
					modePending = false;
					modeRow++;
					flipped = !flipped;
					bar1 = 0;
					bar2 = 0;
					bar3 = 0;
					playSound(0);
				} else if (isKeyPressed(8)) {
					modePending = false;
					modeRow--;
					flipped = !flipped;
					bar1 = 0;
					bar2 = 0;
					bar3 = 0;
					playSound(0);
				} else if (isKeyPressed(2)) {
					menuSelection++;
					playSound(0);
				}

				// The difficulty and the plane row both wrap within 0 and 1.
				if (menuSelection < 0) {
					menuSelection = 1;
				} else if (menuSelection > 1) {
					menuSelection = 0;
				}
				if (modeRow < 0) {
					modeRow = 1;
				} else if (modeRow > 1) {
					modeRow = 0;
				}

				confirm: {
					if (isKeyPressed(1114112)) {
						if (modeRow == 0) {
							Ship.planeType = 0;
						} else {
							Ship.planeType = 1;
						}
						playSound(1);
						// planeType is already set, but a locked second plane keeps the screen
						// open and raises modePending. The labelled break skips this frame's
						// notice, so the notice is drawn from the next frame on.
						if (modeRow == 1 && !unlockedNewModel) {
							modePending = true;
							break confirm;
						}
						setScene(5);
					} else if (isKeyPressed(131072)) {
						playSound(1);
						modePending = false;
						setScene(3);
					}
					if (modePending) {
						menuSprites.draw(0, 63, 120, 90, false, false, 0);
					}
				}
				drawMenuKeys(1, 2);
				break;

			case 5:
				drawBackground(sceneId);
				drawMenu(5);
				drawDialog(5);

				if (isKeyPressed(1)) {
					menuSelection--;
					playSound(0);
				} else if (isKeyPressed(2)) {
					menuSelection++;
					playSound(0);
				}

				// Wraps within the unlocked stages, of which there are levelCount.
				if (menuSelection < 0) {
					menuSelection = levelCount - 1;
				} else if (menuSelection > levelCount - 1) {
					menuSelection = 0;
				}
				if (isKeyPressed(1114112)) {
					playSound(1);
					// The chosen row becomes the stage that scene 11 loads.
					stageIndex = menuSelection;
					setScene(11);
				} else if (isKeyPressed(131072)) {
					playSound(1);
					setScene(4);
				}

				drawMenuKeys(1, 2);
				break;

			case 6:
				drawBackground(sceneId);
				drawLoading();
				// Menu loader, one step per frame like loadStageAssets. Step 10 frees stage data
				// and images, steps 20 to 80 load menu images, clips and sheets, and step 100
				// binds itemSprites.
				int step = sceneStep;
				switch (step) {
				case 10:
					GameUtil.closePlayer(bgm);
					resetActorPool();
					for (int idx = 0; idx < logoImages.length; idx++) {
						logoImages[idx] = null;
					}
					for (int idx = 0; idx < beginImages.length; idx++) {
						beginImages[idx] = null;
					}
					backgroundImage = null;
					playerOne = null;
					playerTwo = null;
					if (imageCache != null) {
						for (int idx = 0; idx < imageCache.length; idx++) {
							// Only the font (3) and face (6) sheets keep their images here.
							if (idx != 3 && idx != 6) {
								imageCache[idx] = null;
								if (sprites[idx] != null) {
									sprites[idx].images = null;
								}
							}
						}
					}
					for (int idx = 0; idx < playerFrames.length; idx++) {
						playerFrames[idx] = null;
					}
					bossBarFill = 0;
					score = 0;
					for (int idx = 0; idx < scoreBreakdown.length; idx++) {
						scoreBreakdown[idx] = 0;
					}
					for (int idx = 0; idx < cloudImages.length; idx++) {
						cloudImages[idx] = null;
					}
					break;

				case 20:
					glowImage = Image.createImage("/guang.png");
					backgroundImage = Image.createImage("/background.png");
					backgroundTwo = Image.createImage("/background_two.png");
					emptyBackground = Image.createImage("/background_empty.png");
					ziImage = Image.createImage("/zi.png");
					break;

				case 30:
					playerOne = Image.createImage("/player_one.png");
					playerTwo = Image.createImage("/player_two.png");
					try {
						int wavIndex = 0;
						// Three players share one sound so that playSound(0) can start a new copy
						// while another is still playing. The players are built on the first menu
						// load and kept for the later ones.
						if (sfxPlayers[0] == null)
							sfxPlayers = new Player[3];
						if (voicePlayers[0] == null)
							voicePlayers = new Player[7];
						for (int i = 0; i < 3; i++) {
							if (sfxPlayers[i] != null) {
								continue;
							}
							InputStream resourceAsStream = "".getClass()
									.getResourceAsStream("/wav1.wav");
							sfxPlayers[i] = Manager.createPlayer(resourceAsStream,
									"audio/x-wav");
							sfxPlayers[i].realize();
							sfxPlayers[i].setLoopCount(1);
							sfxPlayers[i].prefetch();
							resourceAsStream.close();
						}
						// Builds /wav1.wav to /wav7.wav, each only if its slot is still empty.
						for (; wavIndex < 7; wavIndex++) {
							if (voicePlayers[wavIndex] == null) {
								InputStream resourceAsStream = "".getClass()
										.getResourceAsStream(
												new StringBuffer().append("/wav")
														.append(wavIndex + 1)
														.append(".wav").toString());
								voicePlayers[wavIndex] = Manager.createPlayer(
										resourceAsStream, "audio/x-wav");
								voicePlayers[wavIndex].realize();
								voicePlayers[wavIndex].setLoopCount(1);
								voicePlayers[wavIndex].prefetch();
								resourceAsStream.close();
							}
						}
					} catch (Exception error) {
						TraceLog.printTrace(error);
					}
					break;

				case 40:
					loadResource("duandai", 46, false, 0, 0);
					iconSprites = sprites[46];
					break;

				case 50:
					Actor.releaseAll();
					break;

				case 60:
					loadResource("item", 5, false, 0, 0);
					// The two player sheets are loaded with loadMode 1, like most stage sheets,
					// while the item and icon sheets use 0.
					loadResource("player", 0, false, 1, 0);
					loadResource("player2", 7, false, 1, 0);
					break;

				case 70:
					apolloImage = Image.createImage("/apollo.png");
					dianaImage = Image.createImage("/diana.png");
					break;

				case 80:
					endImages[0] = Image.createImage("/red.png");
					endImages[1] = Image.createImage("/blue.png");
					endImages[2] = Image.createImage("/xingqiu1.png");
					endImages[3] = Image.createImage("/xingqiu2.png");
					endImages[4] = playerOne;
					endImages[5] = Image.createImage("/blue2.png");
					break;

				case 100:
					itemSprites = sprites[5];
					break;
				}
				step += 5;
				sceneStep = step;
				// Coming from the logo or the sound prompt, the loader leads into the attract
				// sequence with snow and title music; coming from any other scene, it returns to
				// the main menu.
				if (step > 100) {
					if (prevScene != 1 && prevScene != 0) {
						setScene(3);
					} else {
						resetCounters();
						setScene(21);
						initSnowfall(0, 0, 240, 320);
						playStageMusic(8);
					}
				}
				if (saveState == 1)
					saveProgress();
				break;

			case 11:
				drawBackground(sceneId);
				drawLoading();
				loadStageAssets();
				break;

			case 12:
				// While a dialog is open, the world is drawn but not advanced.
				if (!dialogActive) {
					updateActors();
				}
				drawWorld(GameCanvas.screenGraphics);
				drawHud();
				// A rightKind of 3 draws the play-screen corner icons instead of a caption.
				drawMenuKeys(0, 3);
				break;

			case 13:
				drawBackground(sceneId);
				drawMenu(12);
				drawDialog(12);
				// Left and right switch between the two difficulty pages of the records;
				// drawDialog(12) copies the page into difficulty.
				if (isKeyPressed(4)) {
					playSound(1);
					menuSelection--;
				} else if (isKeyPressed(8)) {
					playSound(1);
					menuSelection++;
				}
				if (isKeyPressed(131072)) {
					playSound(1);
					setScene(3);
				}
				if (menuSelection < 0) {
					menuSelection = 1;
				} else if (menuSelection > 1) {
					menuSelection = 0;
				}
				drawMenuKeys(0, 2);
				break;

			case 15:
				// prevScene 12 is the case where the result comes straight from play, which offers
				// a restart; in that case the world stays frozen under the result. Otherwise
				// actors keep updating behind it.
				if (prevScene != 12) {
					updateActors();
				}

				drawWorld(GameCanvas.screenGraphics);
				// Darkens the world behind the result with a full-area fill.
				GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 360, 360, 1325400064);
				drawResultScreen();
				if (prevScene == 12) {
					drawMenuKeys(4, 2);
				} else {
					drawMenuKeys(0, 1);
				}
				break;

			case 16:
				// The pause menu appears only when pausing from play or when returning from its
				// sub-screens (options 29, help 28, upload 17). Pausing from any other scene, as
				// hideNotify can, shows a plain screen whose right soft key returns to that scene.
				if (prevScene == 12 || prevScene == 29 || prevScene == 28
						|| prevScene == 17) {
					drawWorld(GameCanvas.screenGraphics);
					GameUtil.closePlayer(bgm);
					if (!drawScroller(60, 200)) {
						drawMenu(10);
						drawDialog(10);
						if (isKeyPressed(5)) {
							menuSelection--;
							playSound(0);
						} else if (isKeyPressed(10)) {
							menuSelection++;
							playSound(0);
						}

						if (isKeyPressed(1114112)) {
							// Items: 0 resume, 1 forum, 2 options, 3 help, 4 score upload.
							// Resuming restarts the remembered track.
							if (menuSelection == 0) {
								playStageMusic(musicTrack);
								setScene(12);
							} else if (menuSelection == 1) {
								forum.enterPage(10);
							} else if (menuSelection == 2) {
								setScene(29);
							} else if (menuSelection == 3) {
								setScene(28);
							} else if (menuSelection == 4) {
								setScene(17);
							}
							playSound(1);
						} else if (isKeyPressed(131072)) {
							playStageMusic(musicTrack);
							playSound(1);
							setScene(12);
						}

						if (menuSelection < 0) {
							menuSelection = 4;
						} else if (menuSelection > 4) {
							menuSelection = 0;
						}
					}
					drawMenuKeys(1, 2);
				} else {
					GameUtil.closePlayer(bgm);
					GameCanvas.screenGraphics.setColor(0);
					GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
					GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
					drawBitmapText(0, gameStrings[33], 0, 120, 106, 1, 240, 1);
					drawMenuKeys(0, 2);
					if (isKeyPressed(131072)) {
						if (musicOn) {
							playStageMusic(musicTrack);
						}
						setScene(prevScene);
					}
					return;
				}
				break;

			case 17:
				drawWorld(GameCanvas.screenGraphics);
				GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 360, 360, 1325400064);
				// rankPending is set by confirming the dialog below. With a positive score the
				// upload flow runs: first a prompt that also fetches opponent data once, then a
				// waiting screen, then the reply.
				if (rankPending && score > 0) {
					if (!uploadPending) {
						GameCanvas.screenGraphics.setColor(0);
						GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
						GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
						GameCanvas.screenGraphics.setFont(smallFont);
						drawRichText(new StringBuffer().append("本次最高积分:")
								.append(score)
								.append("/n你可以免费上传QQ游戏积分，（不含通信费）参与排名。与本游戏的其他玩家或者QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多PK战况！")
								.toString(), GameCanvas.screenGraphics, 0, 1024, 10, 0,
								220, 300, 2);
						// fetchPending limits the opponent request to one per visit; it is cleared
						// when the upload is sent or the screen is left.
						if (!fetchPending) {
							forum.getOppUserInfoRemote(infoListener);
							fetchPending = true;
						}
						if (isKeyPressed(65536)) {
							// Without opponent data, the upload is sent with an empty opponent id
							// and a zero opponent score.
							if (opponentInfo != null) {
								forum.uploadUserData(score, opponentInfo.uid,
										opponentInfo.score, 0, "可选的私有数据Key值",
										"可选的私有数据Value值", "广播的成就等信息", infoListener);
							} else {
								forum.uploadUserData(score, "", 0, 0, "可选的私有数据Key值",
										"可选的私有数据Value值", "广播的成就等信息", infoListener);
							}
							uploadPending = true;
							fetchPending = false;
						} else if (isKeyPressed(131072)) {
							rankPending = true;
							fetchPending = false;
							setScene(6);
						}
						drawSoftKeys("上传积分", "返回");
					} else if (resultStrings[1] == null
							|| resultStrings[0].equals("-1")) {
						// The trailing dots cycle with frameCount: three on multiples of 3, two on
						// other even frames, and one otherwise.
						if (frameCount % 3 == 0) {
							drawRichText("数据接收中...", GameCanvas.screenGraphics, 0,
									1024, 60, 160, 220, 300, 2);
						} else if (frameCount % 2 == 0) {
							drawRichText("数据接收中..", GameCanvas.screenGraphics, 0,
									1024, 60, 160, 220, 300, 2);
						} else {
							drawRichText("数据接收中.", GameCanvas.screenGraphics, 0,
									1024, 60, 160, 220, 300, 2);
						}
						if (isKeyPressed(131072)) {
							rankPending = true;
							uploadPending = false;
							setScene(6);
						}
						drawSoftKeys(null, "返回");
					} else {
						drawRichText(resultStrings[1], GameCanvas.screenGraphics, 0,
								1024, 10, 60, 220, 300, 2);
						if (isKeyPressed(65536)) {
							forum.enterPage(10);
							rankPending = true;
						} else if (isKeyPressed(131072)) {
							rankPending = true;
							uploadPending = false;
							setScene(6);
						}
						drawSoftKeys("QQ社区", "返回");
					}
				} else {
					// With nothing to upload, confirm returns to the menu loader.
					if (score <= 0) {
						if (isKeyPressed(1114112)) {
							setScene(6);
							playSound(1);
						}
					}
					if (!drawScroller(80, 140)) {
						drawMenu(11);
						drawDialog(11);
						if (isKeyPressed(1114112)) {
							rankPending = true;
							playSound(1);
						} else if (isKeyPressed(131072)) {
							playSound(1);
							setScene(prevScene);
						}
						drawMenuKeys(1, 2);
					}
				}
				break;

			case 18:
				// Transition driven by Ship.updateTransition while actors keep updating; scene 19
				// draws the same world frozen and releases all Actor objects each frame.
				updateActors();
				drawWorld(GameCanvas.screenGraphics);
				Ship.updateTransition();
				break;

			case 19:
				drawWorld(GameCanvas.screenGraphics);
				Ship.updateTransition();
				Actor.releaseAll();
				break;

			case 20:
				// Story screen. The picture is clipped to x 20..220 and the text to the band y
				// 160..260, and both move one pixel per frame.
				GameCanvas.screenGraphics.setClip(20, 0, 200, 320);
				GameCanvas.screenGraphics.drawImage(flowerImage, flowerX, 100, Graphics.VCENTER | Graphics.LEFT);
				GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
				GameCanvas.screenGraphics.drawImage(webImage, 0, 100, Graphics.VCENTER | Graphics.LEFT);
				GameCanvas.screenGraphics.setColor(57087);
				GameCanvas.screenGraphics.setClip(0, 160, 240, 100);
				int textHeight = GameUtil.drawWrappedText(GameCanvas.screenGraphics,
						gameStrings[43 + flowerIndex], 0, new int[] { 0, 40,
								flowerY, 160, 100 }, Graphics.TOP | Graphics.LEFT);
				// The text scrolls up while flowerY stays below 160 minus the height
				// drawWrappedText reports. The picture moves left with it, but stops once its
				// right edge meets the right edge of the screen.
				if (flowerY > 160 - textHeight) {
					if (flowerMoving) {
						flowerY--;
						flowerX--;
						if (flowerX <= 240 - flowerImage.getWidth()) {
							flowerX = 240 - flowerImage.getWidth();
						}
					} else {
						GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
						if (drawFade(GameCanvas.screenGraphics, 240, 320, 16, 12, 0,
								20, false)) {
							flowerMoving = true;
						}
					}
				} else {
					GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
					flowerMoving = false;
					// After the text has finished, drawFade covers the screen over about 10
					// frames, and only then is the next scene chosen.
					if (drawFade(GameCanvas.screenGraphics, 240, 320, 16, 12, 0, 20,
							true)) {
						flowerX = 40;
						flowerY = 260;
						GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
						// Stages 1 and 5 arrive here from a result screen before their data is
						// loaded, so they go to the loader (11). Stage 0 arrives after its loading
						// and goes to play (18). stageIndex 6 lies past the last stage and goes to
						// score upload (25). While soundFlags[0] is 0, stage 1 first goes
						// through the SaveData send screen.
						if (stageIndex == 1) {
							if (SaveData.soundFlags[0] == 0) {
								SaveData.select((byte) 0);
								setScene(23);
							} else {
								setScene(11);
							}
						} else if (stageIndex == 5) {
							setScene(11);
						} else if (stageIndex == 6) {
							setScene(25);
						} else {
							setScene(18);
						}
						webImage = null;
						flowerImage = null;
						fadeStep = 0;
					}
				}
				// The right soft key jumps the text to its end position, so the fade starts on the
				// next frame.
				if (isKeyPressed(131072)) {
					flowerY = 160 - textHeight;
				}
				drawMenuKeys(0, 5);
				break;

			case 21:
				updateSnowfall();
				drawSnowfall(GameCanvas.screenGraphics);
				// Attract sequence scripted by frameCount up to 123. Until frame 112 planets
				// scroll and banners rise. Later frames flash, slide images and fade. Frame 123,
				// or the right soft key, goes to the title.
				if (frameCount < 112) {
					// Each planet moves down at its own speed, 10 or 5 pixels per frame, and
					// restarts at 0 once it has moved past the bottom by its own height.
					if (planetY1 < endImages[2].getHeight() + 320) {
						GameCanvas.screenGraphics.drawImage(endImages[2], 240,
								planetY1, Graphics.BOTTOM | Graphics.RIGHT);
						planetY1 += 10;
					} else {
						planetY1 = 0;
					}
					if (planetY2 < endImages[3].getHeight() + 320) {
						GameCanvas.screenGraphics.drawImage(endImages[3], 0, planetY2,
								Graphics.BOTTOM | Graphics.LEFT);
						planetY2 += 5;
					} else {
						planetY2 = 0;
					}
				} else {
					GameCanvas.screenGraphics.drawImage(emptyBackground, 0, 0, 0);
				}
				switch (frameCount) {
				// Frames 1 to 18 place the two banners directly; the drift applied below also
				// keeps moving them.
				case 1:
					playStageMusic(8);
					bannerY1 = 300;
					bannerY2 = 280;
					break;

				case 2:
					bannerY1 = 260;
					bannerY2 = 240;
					break;

				case 3:
					bannerY1 = 220;
					bannerY2 = 200;
					break;

				case 4:
					bannerY1 = 180;
					bannerY2 = 160;
					break;

				case 5:
					bannerY1 = 160;
					bannerY2 = 140;
					break;

				case 6:
				case 8:
					bannerY1 = 150;
					bannerY2 = 110;
					break;

				case 9:
					bannerY1 = 160;
					bannerY2 = 140;
					break;

				case 10:
					bannerY1 = 170;
					bannerY2 = 160;
					break;

				case 11:
					bannerY1 = 180;
					bannerY2 = 170;
					break;

				case 12:
					bannerY1 = 190;
					bannerY2 = 180;
					break;

				case 13:
					bannerY1 = 200;
					bannerY2 = 190;
					break;

				case 14:
					bannerY1 = 210;
					bannerY2 = 200;
					break;

				case 15:
					bannerY1 = 220;
					bannerY2 = 210;
					break;

				case 16:
					bannerY1 = 230;
					bannerY2 = 220;
					break;

				case 17:
					bannerY1 = 240;
					bannerY2 = 230;
					break;

				case 18:
					bannerY1 = 250;
					bannerY2 = 240;
					break;

				case 59:
					GameCanvas.screenGraphics.setColor(16777215);
					GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
					break;

				case 60:
					// Frames 60 to 80 slide one image across the top by setting its centre x per
					// frame; frames 84 to 104 slide another image the other way along the bottom.
					drawImageAt(endImages[0], -60, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 61:
					drawImageAt(endImages[0], 0, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 62:
					drawImageAt(endImages[0], 60, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 63:
					drawImageAt(endImages[0], 80, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 64:
					drawImageAt(endImages[0], 90, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 65:
					drawImageAt(endImages[0], 100, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 66:
					drawImageAt(endImages[0], 105, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 67:
					drawImageAt(endImages[0], 110, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 68:
					drawImageAt(endImages[0], 123, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 69:
				case 70:
				case 71:
				case 72:
					drawImageAt(endImages[0], 120, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 73:
					drawImageAt(endImages[0], 180, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 74:
					drawImageAt(endImages[0], 200, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 75:
					drawImageAt(endImages[0], 210, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 76:
					drawImageAt(endImages[0], 220, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 77:
					drawImageAt(endImages[0], 225, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 78:
					drawImageAt(endImages[0], 230, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 79:
					drawImageAt(endImages[0], 240, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 80:
					drawImageAt(endImages[0], 300, 0, Graphics.TOP | Graphics.HCENTER);
					break;

				case 83:
					GameCanvas.screenGraphics.setColor(16777215);
					GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
					break;

				case 84:
					drawImageAt(endImages[1], 300, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 85:
					drawImageAt(endImages[1], 240, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 86:
					drawImageAt(endImages[1], 230, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 87:
					drawImageAt(endImages[1], 225, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 88:
					drawImageAt(endImages[1], 220, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 89:
					drawImageAt(endImages[1], 210, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 90:
					drawImageAt(endImages[1], 200, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 91:
					drawImageAt(endImages[1], 115, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 92:
				case 93:
				case 94:
				case 95:
					drawImageAt(endImages[1], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 96:
					drawImageAt(endImages[1], 125, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 97:
					drawImageAt(endImages[1], 110, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 98:
					drawImageAt(endImages[1], 105, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 99:
					drawImageAt(endImages[1], 100, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 100:
					drawImageAt(endImages[1], 90, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 101:
					drawImageAt(endImages[1], 80, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 102:
					drawImageAt(endImages[1], 60, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 103:
					drawImageAt(endImages[1], 0, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 104:
					drawImageAt(endImages[1], -60, 320, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 105:
					// Frames 105 to 114 draw full-area fills with a different value on each frame,
					// and frames 112 to 114 also redraw the banners.
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320, 520093696);
					break;

				case 106:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							1056964608);
					break;

				case 107:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							1593835520);
					break;

				case 108:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							2130706432);
					break;

				case 109:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							-1627389952);
					break;

				case 110:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							-1090519040);
					break;

				case 111:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							-553648128);
					break;

				case 112:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							-16777216);
					drawFrame(0, 17 + (frameCount % 5), 55, bannerY1, false, false,
							0);
					drawFrame(7, 1 + (frameCount % 5), 180, bannerY2, false, false,
							0);
					break;

				case 113:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							-1627389952);
					drawFrame(0, 17 + (frameCount % 5), 55, bannerY1 - 30, false,
							false, 0);
					drawFrame(7, 1 + (frameCount % 5), 180, bannerY2 - 30, false,
							false, 0);
					break;

				case 114:
					GameUtil.fillRectDirect(GameCanvas.screenGraphics, 0, 0, 240, 320,
							1325400064);
					drawFrame(0, 17 + (frameCount % 5), 55, 0, false, false, 0);
					drawFrame(7, 1 + (frameCount % 5), 180, 0, false, false, 0);
					break;

				case 117:
					// Frames 117 to 121 move a mirrored image and the splash logo in steps.
					GameCanvas.screenGraphics.drawRegion(endImages[4], 0, 0,
							endImages[4].getWidth(), endImages[4].getHeight(), Sprite.TRANS_MIRROR,
							240, 60, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 0, 5, Graphics.TOP | Graphics.HCENTER);
					break;

				case 118:
					GameCanvas.screenGraphics.drawRegion(endImages[4], 0, 0,
							endImages[4].getWidth(), endImages[4].getHeight(), Sprite.TRANS_MIRROR,
							200, 90, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 80, 5, Graphics.TOP | Graphics.HCENTER);
					break;

				case 119:
					drawImageAt(endImages[5], 230, 80, Graphics.HCENTER | Graphics.VCENTER);
					GameCanvas.screenGraphics.drawRegion(endImages[4], 0, 0,
							endImages[4].getWidth(), endImages[4].getHeight(), Sprite.TRANS_MIRROR,
							180, 110, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 100, 5, Graphics.TOP | Graphics.HCENTER);
					break;

				case 120:
					drawImageAt(endImages[5], 135, 130, Graphics.HCENTER | Graphics.VCENTER);
					GameCanvas.screenGraphics.drawRegion(endImages[4], 0, 0,
							endImages[4].getWidth(), endImages[4].getHeight(), Sprite.TRANS_MIRROR,
							155, 120, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 110, 5, Graphics.TOP | Graphics.HCENTER);
					break;

				case 121:
					drawImageAt(endImages[5], 130, 140, Graphics.HCENTER | Graphics.VCENTER);
					GameCanvas.screenGraphics.drawRegion(endImages[4], 0, 0,
							endImages[4].getWidth(), endImages[4].getHeight(), Sprite.TRANS_MIRROR,
							150, 130, Graphics.TOP | Graphics.HCENTER);
					drawImageAt(splashLogo, 120, 5, Graphics.TOP | Graphics.HCENTER);
					break;

				case 122:
					GameCanvas.screenGraphics.setColor(16777215);
					GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
					break;

				case 123:
					setScene(2);
					break;
				}
				// From frame 112, banner frames 32 to 38 play once, one per frame. After frame 122
				// the plain background covers everything.
				if (frameCount >= 112) {
					if (blinkCount <= 6) {
						drawFrame(0, 32 + blinkCount, 50, bannerY1 + 90, false,
								false, 0);
						drawFrame(0, 32 + blinkCount, 60, bannerY1 + 90, false,
								false, 0);
						drawFrame(0, 32 + blinkCount, 180, bannerY2 + 90,
								false, false, 0);
						blinkCount++;
					}
					if (frameCount > 122) {
						GameCanvas.screenGraphics.drawImage(backgroundImage, 0, 0,
								Graphics.TOP | Graphics.LEFT);
					}
				} else {
					drawFrame(0, 17 + (frameCount % 5), 55, bannerY1, false, false,
							0);
					drawFrame(7, 1 + (frameCount % 5), 180, bannerY2, false, false,
							0);
					// Before frame 112 the banners drift by drift1 and drift2 each frame. After
					// frame 30 they are clamped, and the drift direction flips every 20 and every
					// 30 frames.
					bannerY1 -= drift1;
					bannerY2 -= drift2;
					if (frameCount > 30) {
						if (bannerY1 >= 270) {
							bannerY1 = 270;
						}
						if (bannerY2 >= 240) {
							bannerY2 = 240;
						}
					}
					if (frameCount > 30) {
						if (frameCount % 30 == 0) {
							drift2 = -drift2;
						}
						if (frameCount % 20 == 0) {
							drift1 = -drift1;
						}
					}
				}
				if (isKeyPressed(131072)) {
					setScene(2);
				}
				drawMenuKeys(0, 5);
				break;

			case 22:
				drawBackground(sceneId);
				drawShopScreen();
				drawMenuKeys(1, 2);
				break;

			case 23:
				GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
				SaveData.render(graphics);
				SaveData.update();
				// Phase 2 of SaveData's flow hides the right caption.
				if (SaveData.phase == 2) {
					drawMenuKeys(1, 0);
				} else {
					drawMenuKeys(1, 2);
				}
				break;

			case 24:
				// Leaving drops the stored ranking text, so the next visit shows the loading text
				// until a new reply arrives.
				if (isKeyPressed(131072)) {
					if (resultStrings[1] != null) {
						resultStrings[1] = null;
					}
					playSound(1);
					setScene(3);
					return;
				}
				if (isKeyPressed(65536)) {
					forum.enterPage(10);
					playSound(1);
				}
				drawBackground(5);
				drawRichText("积分排行", GameCanvas.screenGraphics, 0, 1024, 90, 8,
						220, 300, 2);
				drawRichText("排名", GameCanvas.screenGraphics, 0, 1024, 0, 30, 220,
						300, 2);
				drawRichText("分数", GameCanvas.screenGraphics, 0, 1024, 60, 30,
						220, 300, 2);
				drawRichText("QQ昵称", GameCanvas.screenGraphics, 0, 1024, 130, 30,
						220, 300, 2);
				if (resultStrings[1] != null) {
					rankEntries = splitText(resultStrings[1]);
					// splitText always returns 20 slots, so 10 pieces are drawn. Even pieces at x
					// 40 and odd pieces at x 140 share a row, one row per pair, and rank numbers 1
					// to 5 go beside the five rows.
					for (int idx = 0; idx < rankEntries.length / 2; idx++) {
						if (rankEntries[idx] != null) {
							drawRichText(rankEntries[idx], GameCanvas.screenGraphics,
									0, 1024, idx % 2 == 0 ? 40 : 140,
									40 + (idx % 2 == 0 ? (idx + 1) * LINE_HEIGHT / 2
											: idx * LINE_HEIGHT / 2), 220, 300, 2);
						}
						if (idx < rankEntries.length / 4) {
							drawRichText(new StringBuffer().append("")
									.append(idx + 1).toString(),
									GameCanvas.screenGraphics, 0, 1024, 10,
									50 + idx * LINE_HEIGHT, 220, 300, 2);
						}
					}
				} else {
					if (frameCount % 3 == 0) {
						drawRichText("信息读取中...", GameCanvas.screenGraphics, 0, 1024,
								60, 160, 220, 300, 2);
					} else if (frameCount % 2 == 0) {
						drawRichText("信息读取中..", GameCanvas.screenGraphics, 0, 1024,
								60, 160, 220, 300, 2);
					} else {
						drawRichText("信息读取中.", GameCanvas.screenGraphics, 0, 1024,
								60, 160, 220, 300, 2);
					}
				}
				drawSoftKeys("QQ社区", "返回");
				break;

			case 25:
				// Upload screen reached after the last stage. Before sending, it works like the
				// prompt in scene 17; after sending, it shows the reply, or a failure text when no
				// reply text has come.
				if (uploadPending) {
					if (resultStrings[1] != null && resultStrings[0] == null) {
						if (frameCount % 3 == 0) {
							drawRichText("数据接收中...", GameCanvas.screenGraphics, 0,
									1024, 60, 160, 220, 300, 2);
						} else if (frameCount % 2 == 0) {
							drawRichText("数据接收中..", GameCanvas.screenGraphics, 0,
									1024, 60, 160, 220, 300, 2);
						} else {
							drawRichText("数据接收中.", GameCanvas.screenGraphics, 0,
									1024, 60, 160, 220, 300, 2);
						}
						if (isKeyPressed(131072)) {
							uploadPending = false;
							setScene(6);
						}
						drawSoftKeys(null, "返回");
					}
					if (resultStrings[1] != null) {
						drawRichText(resultStrings[1], GameCanvas.screenGraphics, 0,
								1024, 10, 80, 220, 300, 2);
					} else {
						drawRichText("积分上传失败！", GameCanvas.screenGraphics, 0, 1024,
								10, 80, 220, 300, 2);
					}
					if (isKeyPressed(65536)) {
						forum.enterPage(10);
					} else if (isKeyPressed(131072)) {
						uploadPending = false;
						setScene(6);
					}
					drawSoftKeys("QQ社区", "返回");
				} else {
					GameCanvas.screenGraphics.setColor(0);
					GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
					GameCanvas.screenGraphics.setFont(smallFont);
					drawRichText(new StringBuffer().append("本次最高积分:")
							.append(score)
							.append("/n你可以免费上传QQ游戏积分，（不含通信费）参与排名。与本游戏的其他玩家或者QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多PK战况！")
							.toString(), GameCanvas.screenGraphics, 0, 1024, 10, 0,
							220, 300, 2);
					if (!fetchPending) {
						forum.getOppUserInfoRemote(infoListener);
						fetchPending = true;
					}
					if (isKeyPressed(65536)) {
						if (opponentInfo != null) {
							forum.uploadUserData(score, opponentInfo.uid,
									opponentInfo.score, 0, "可选的私有数据Key值",
									"可选的私有数据Value值", "广播的成就等信息", infoListener);
						} else {
							forum.uploadUserData(score, "", 0, 0, "可选的私有数据Key值",
									"可选的私有数据Value值", "广播的成就等信息", infoListener);
						}
						uploadPending = true;
						fetchPending = false;
					} else if (isKeyPressed(131072)) {
						fetchPending = false;
						setScene(6);
					}
					drawSoftKeys("上传积分", "返回");
				}
				break;

			case 28:
				drawBackground(sceneId);
				drawHelpScreen();
				drawMenuKeys(0, 2);
				break;

			case 29:
				drawBackground(sceneId);
				drawOptionsScreen();
				drawMenuKeys(0, 2);
				break;

			case 30:
				drawBackground(sceneId);
				drawExitScreen();
				drawMenuKeys(1, 2);
				break;

			case 270:
				drawBackground(sceneId);
				gameStrings[13] = "";
				// The panel opens first. Once it is open, SaveData.infoText scrolls up 3 pixels
				// per frame from y 255 and restarts there after passing -145.
				if (drawScroller(55, 200)) {
					scrollPos = 255;
				} else {
					drawMenu(8);
					drawDialog(8);
					GameCanvas.screenGraphics.setColor(57087);
					GameCanvas.screenGraphics.setClip(0, 55, 240, 200);
					GameUtil.drawWrappedText(GameCanvas.screenGraphics, SaveData.infoText,
							0, new int[] { 0, 0, scrollPos, 240, 320 }, Graphics.TOP | Graphics.HCENTER);
					scrollPos -= 3;
					if (scrollPos < -145) {
						scrollPos = 255;
					}
					if (isKeyPressed(131072)) {
						setScene(3);
					}
				}
				drawMenuKeys(0, 2);
				break;
			}
			// Counted only when the scene code finishes without returning early or throwing.
			frameCount++;
		} catch (Exception error) {
			TraceLog.printTrace(error);
		}
		if (logoImages[1] == null) {
			try {
				logoImages[1] = Image.createImage("/blue.png");
			} catch (IOException ex) {
			}
		}
		// The border is drawn in untranslated coordinates. The top bar image is drawn at the left
		// and mirrored at x 300 as 60-pixel side columns, and the bottom bar image is drawn as
		// 20-pixel strips above the 240x320 area and, rotated, below it.
		graphics.translate(-60, -20);
		graphics.setClip(0, 0, 500, 500);
		graphics.drawImage(topBar, 0, 0, 0);
		graphics.drawRegion(topBar, 0, 0, 60, 360, Sprite.TRANS_MIRROR, 300, 0, 0);
		graphics.setColor(0);
		graphics.drawImage(bottomBar, 60, 0, 0);
		graphics.drawRegion(bottomBar, 0, 0, 242, 20, Sprite.TRANS_ROT180, 60, 340, 0);
	}

	/**
	 * One game step, in this order: update every live actor, apply lock-on hits, spawn or drop
	 * record-bound actors against the visible band, then move the camera.
	 */
	private static void updateActors() {
		// viewRect is {left, top, right, bottom} of the view: full width, and one 320-pixel screen
		// down from StageRenderer.cameraY.
		viewRect[0] = 0;
		viewRect[1] = StageRenderer.cameraY;
		viewRect[2] = StageRenderer.mapPixelWidth;
		viewRect[3] = StageRenderer.cameraY + 320;
		Ship actor = null;
		for (int idx = actorHead; idx >= 0; idx = nextIndex) {
			nextIndex = actorNext[idx];
			actor = actors[idx];
			// Each actor's failure is caught on its own, so one throwing actor does not stop the
			// others from updating.
			try {
				actor.update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				// A lock-on hit is tried only when all of these hold: it is a fireInterval frame
				// (every 4th), the actor is active, its type is not in the listed set, and
				// lockOnBox overlaps one of the three Ship hit boxes.
				if (Ship.player != null && frameCount % fireInterval == 0
						&& (rectsOverlap(lockOnBox, Ship.tmpBoxA)
								|| rectsOverlap(lockOnBox, Ship.tmpBoxB) || rectsOverlap(
								lockOnBox, Ship.tmpBoxC))
						&& (actor.type != 0 && actor.type != 7 && actor.type != 1
								&& actor.type != 4 && actor.type != 5 && actor.type != 27
								&& actor.type != 24 && actor.type != 16 && actor.type != 26
								&& actor.type != 15 && actor.type != 30 && actor.type != 25
								&& actor.type != 18 && actor.type != 32 && actor.type != 34
								&& actor.type != 36 && actor.type != 38 && actor.type != 40
								&& actor.type != 42 && actor.type != 8 && actor.type != 9
								&& actor.type != 43 && actor.type != 44 && actor.type != 45)
						&& actor.active) {
					// fireCounter counts qualifying frames from 1 to maxFire with a hit on each,
					// then spends one frame resetting to 0 without a hit. With maxFire 2 the
					// pattern is hit, hit, pause.
					if (++fireCounter > maxFire) {
						fireCounter = 0;
					} else {
						hitFlash = true;
						// Positions are fixed point with 8 fraction bits, so posX 12800 is pixel
						// 50.
						flashX = actor.posX >> 8;
						flashY = actor.posY >> 8;
						actor.engage();
						playSound(6);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		Actor.updateAll();
		// Record pass. An unbound record spawns when 0x10 forces it or when its rect meets the
		// view, and it gets 0x800 whether or not a slot was free. A bound record whose rect has
		// left the view is removed unless 0x20 or 0x800 is set, and the returned Ship is reset.
		for (int i = 0; i < gridSize; i++) {
			int flags = spriteFlags[i];
			short slot;
			if ((slot = actorGrid[i]) < 0) {
				if (((flags & 0x10) != 0 || rectsOverlap(viewRect,
						getSpriteRect(i, Ship.tmpBoxA)))
						&& (flags & 0x800) == 0) {
					actor = spawnActor(i, false);
					spriteFlags[i] |= 0x800;
				}
			} else if (!rectsOverlap(viewRect, getSpriteRect(i, Ship.tmpBoxA))
					&& actor != Ship.player && (flags & 0x20) == 0
					&& (flags & 0x800) == 0 && (actor = removeActor(slot)) != null) {
				actor.reset();
			}
			spriteFlags[i] = Ship.clearFlag16(16, spriteFlags[i]);
		}

		StageRenderer.update(cameraX, 2);
	}

	/**
	 * Horizontal camera offset passed to StageRenderer; shakes move it by one pixel per frame.
	 */
	public static int cameraX;
	public static int cameraDelta;

	/**
	 * Draws, in order: the background through StageRenderer, the player's shadow, live actors
	 * by depth, the player's parts, screen shake, and StageRenderer effects.
	 */
	private static void drawWorld(Graphics graphics) {
		// Shakes and other camera nudges show up as a difference from scrollBase.
		cameraDelta = scrollBase - cameraX;
		StageRenderer.paint(graphics, cameraX);
		if (Ship.player != null) {
			screenGraphics.setClip(0, 0, 240, 320);
			// The shadow is drawn to the left of the player's pixel position, shifted by the
			// camera offset.
			screenGraphics.drawImage(shadowImage, (Ship.player.posX >> 8) + cameraX
					- shadowImage.getWidth(), Ship.player.posY >> 8, 0);
		}

		// insertion sort of the live actors by depth
		int sortHead = -1;
		for (int idx = actorHead; idx >= 0; idx = actorNext[idx]) {
			int key;
			if ((key = actors[idx].layer) >= 0) {
				int cur = sortHead;
				int prev = -1;
				// Scans to the first entry whose layer is not less than the new one, so lower
				// layers are drawn first. Equal layers end up in reverse of live-list order: with
				// two layer-1 actors, the older one, which is later in the live list, is drawn
				// first and the newer one on top. Actors with a negative layer are not drawn.
				while (cur >= 0 && actors[cur].layer < key) {
					prev = cur;
					cur = sortNext[cur];
				}
				if (prev < 0) {
					sortHead = idx;
				} else {
					sortNext[prev] = (short) idx;
				}
				sortNext[idx] = (short) cur;
			}
		}

		sortCursor = sortHead;
		while (sortCursor >= 0) {
			// Types 10 and 43 are not drawn here, and neither are actors whose age has not reached
			// phase.
			if (actors[sortCursor].type != 10 && actors[sortCursor].type != 43
					&& actors[sortCursor].age >= actors[sortCursor].phase) {
				actors[sortCursor].render();
			}
			sortCursor = sortNext[sortCursor];
		}
		if (Ship.player != null && sceneId == 12) {
			// During play, the player's parts from index 1 on are drawn when present and not done.
			for (int part = 1; part < Ship.player.projectiles.length; part++) {
				if (Ship.player.projectiles[part] != null && !Ship.player.projectiles[part].done) {
					Ship.player.projectiles[part].draw(screenGraphics);
				}
			}
		}
		Actor.renderAll();

		// A big shake lasts 8 frames and flashes the screen on even frames; a small shake lasts 4.
		// cameraX moves +1 and -1 on alternate frames, so across a shake it ends where it started.
		if (Ship.bigShake && !dialogActive) {
			Actor.recycleIdle();
			if (frameCount % 2 == 0) {
				cameraX++;
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(0, 0, 240, 320);
			} else {
				cameraX--;
			}
			shakeCount++;
			if (shakeCount == 8) {
				shakeCount = 0;
				Ship.bigShake = false;
			}
		} else if (Ship.smallShake) {
			if (frameCount % 2 == 0) {
				cameraX++;
			} else {
				cameraX--;
			}
			shakeCount++;
			if (shakeCount == 4) {
				shakeCount = 0;
				Ship.smallShake = false;
			}
		}

		// Stage objects animate and are dropped when animate reports done; in scenes 16 and 17
		// they are left untouched.
		for (int slot = 0; slot < StageRenderer.stageObjects.length; slot++) {
			if (StageRenderer.stageObjects[slot] != null && (sceneId != 16 && sceneId != 17)
					&& StageRenderer.stageObjects[slot].animate(graphics, -1, -1, 320)) {
				StageRenderer.stageObjects[slot] = null;
			}
		}
	}

	/**
	 * Switches scene, resets per-screen state (selection, rows, help page, scroll panel, bonus
	 * guard, loading step) and picks a new loading tip. Two cases redirect: loading stageIndex 6
	 * turns into the ending story with the second plane unlocked, and leaving play while
	 * stageIndex is 6 goes to the menu loader instead of the requested scene.
	 */
	public static void setScene(int scene) {
		while (true) {
			prevScene = sceneId;
			sceneId = scene;
			sceneStep = 0;
			menuSelection = 0;
			modeRow = 0;
			helpPage = 0;
			Ship.energyUsed = 0;
			scrollInit = true;
			flipped = false;
			scoreSaved = false;
			tipIndex = GameUtil.randomRange(0, 4);
			if (scene == 3) {
				frameCount = 0;
			}

			// Help images are dropped on every scene change; drawHelpScreen reloads them.
			for (int i = 0; i < helpImages.length; i++) {
				if (helpImages[i] != null) {
					helpImages[i] = null;
				}
			}

			if (scene == 11 && stageIndex == 6) {
				try {
					webImage = Image.createImage("/web.png");
					flowerImage = Image.createImage("/chahua_4.png");
				} catch (IOException error) {
					throw rethrow(error);
				}
				flowerX = 40;
				flowerY = 260;
				flowerIndex = 3;
				flowerMoving = true;
				unlockedNewModel = true;
				// The nested call runs while sceneId is 11, so the story scene sees prevScene 11.
				setScene(20);
				return;
			}
			if (prevScene == 12 && stageIndex == 6) {
				scene = 6;
			} else {
				break;
			}
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static int shakeCount;
	private static short[][] snowFlakes;
	private static short snowX0;
	private static short snowY0;
	private static short snowRange;
	private static int bannerY1;
	private static int bannerY2;
	private static int planetY1;
	private static int planetY2;
	private static int drift1 = 3;
	private static int drift2 = 2;
	private static int blinkCount = 0;
	private static int flowerX;
	private static int flowerY;
	private static int flowerIndex;
	private static boolean flowerMoving;
	private static int fadeStep;
	private static int logoColor;
	private static int scrollPos;
	public static String[] arrowSymbols = { "\u2191", "\u2193" };
	private static int helpPage;
	private static boolean modePending;
	private static int glowX;
	public static TileMap iconSprites;
	private static int menuSelection;
	private static int modeRow;
	/**
	 * Main menu entries. Non-negative values are gameStrings indexes shown as the label; negative
	 * values are drawn as icons instead.
	 */
	private static int[] menuItemIds = { 4, -2, -3, 5, 6, 7, -1, 8, 9 };
	private static boolean rankPending;
	private static boolean uploadPending;
	private static boolean fetchPending;
	/**
	 * Boss marker x. It starts past the right edge and slides to 220.
	 */
	private static int slideX = 245;
	private static int bossBarFill = 0;
	static boolean bossBarIntro;
	public static int[] floatValues = new int[10];
	private static int[] floatOffsets = new int[10];
	public static int[] floatPositions = new int[20];
	/**
	 * Lock-on area {left, top, right, bottom}, tested against Ship's three hit boxes every
	 * fireInterval frames.
	 */
	public static int[] lockOnBox = new int[4];
	public static int fireCounter = 0;
	public static int maxFire;
	/**
	 * Lock-on hits are tried on every fourth frame.
	 */
	private static int fireInterval = 4;
	/**
	 * How many lines of the stage result are shown, from 0 to 7.
	 */
	private static int revealStep;

	/**
	 * Thirty flakes, each {x, y, delay, speed, …}. Every flake waits out its random delay before
	 * it first falls. Respawned flakes take an x from snowX0 to snowX0 + snowRange.
	 */
	private static void initSnowfall(int x, int y, int width, int height) {
		snowFlakes = new short[30][6];
		for (int i = 0; i < snowFlakes.length; i++) {
			snowFlakes[i][0] = (short) GameUtil.randomRange(0, 240);
			snowFlakes[i][1] = (short) GameUtil.randomRange(0, 0);
			snowFlakes[i][2] = (short) GameUtil.randomInt(100);
			snowFlakes[i][3] = (short) GameUtil.randomRange(5, 15);
			snowFlakes[i][4] = (short) GameUtil.randomInt(2);
			snowFlakes[i][5] = (short) GameUtil.randomRange(10, 30);
		}
		snowX0 = 0;
		snowY0 = 0;
		snowRange = 240;
	}

	/**
	 * Only flakes whose delay has run out are drawn, each as a small cross with a centre dot in a
	 * second colour.
	 */
	private static void drawSnowfall(Graphics graphics) {
		for (int i = 0; i < snowFlakes.length; i++) {
			if (snowFlakes[i][2] <= 0) {
				short x = snowFlakes[i][0];
				short y = snowFlakes[i][1];
				graphics.setColor(16777215);
				graphics.drawLine(x, y - 1, x, y + 1);
				graphics.drawLine(x - 1, y, x + 1, y);
				graphics.setColor(16776960);
				graphics.drawLine(x, y, x, y);
			}
		}
	}

	/**
	 * A waiting flake counts down its delay. A falling flake moves down by its speed and, once
	 * past y 320, respawns 10 pixels above snowY0 with a new x, delay and speed.
	 */
	private static void updateSnowfall() {
		for (int i = 0; i < snowFlakes.length; i++) {
			if (snowFlakes[i][2] > 0) {
				snowFlakes[i][2]--;
			} else {
				short x = snowFlakes[i][0];
				int y = snowFlakes[i][1] + snowFlakes[i][3];
				snowFlakes[i][0] = x;
				snowFlakes[i][1] = (short) y;
				if (y > 320) {
					snowFlakes[i][0] = (short) GameUtil.randomRange(snowX0, snowX0
							+ snowRange);
					snowFlakes[i][1] = (short) (snowY0 - 10);
					snowFlakes[i][2] = (short) GameUtil.randomInt(30);
					snowFlakes[i][3] = (short) (GameUtil.randomInt(15) + 1);
				}
			}
		}
	}

	private static void resetCounters() {
		frameCount = 0;
		blinkCount = 0;
	}

	private static void drawImageAt(Image image, int x, int y, int anchor) {
		screenGraphics.drawImage(image, x, y, anchor);
	}

	private static void drawFrame(int spriteIndex, int frame, int x, int y,
			boolean flipX, boolean flipY, int anchor) {
		sprites[spriteIndex].draw(0, frame, x, y, false, false, 0);
	}

	/**
	 * Covers the screen with a fixed grid of 12 by 16 cells of 20 pixels, one black square per
	 * cell, whose size is set by fadeStep. When growing, the squares grow 2 pixels per frame from
	 * 0, and the call that finds fadeStep at 10 returns true and leaves fadeStep at 11. When
	 * shrinking, they lose 2 pixels per frame from 20 while fadeStep runs from 10 to 20; then
	 * fadeStep returns to 0 and the call returns true.
	 */
	private static boolean drawFade(Graphics graphics, int x, int y, int w, int h,
			int gapX, int gapY, boolean grow) {
		graphics.setColor(0);
		int xOff, yOff, fillW, fillH;
		if (grow) {
			xOff = 10 - fadeStep;
			yOff = 10 - fadeStep;
			fillW = 2 * fadeStep;
			fillH = 2 * fadeStep;
			if (xOff <= 0 && yOff <= 0) {
				fadeStep++;
				return true;
			}
		} else {
			xOff = fadeStep - 10;
			yOff = fadeStep - 10;
			fillW = 20 - 2 * (fadeStep - 10);
			fillH = 20 - 2 * (fadeStep - 10);
			if (fillW <= 0 && fillH <= 0) {
				fadeStep = 0;
				return true;
			}
		}
		fadeStep++;
		for (int row = 0; row < 16; row++) {
			for (int col = 0; col < 12; col++) {
				graphics.fillRect(xOff + col * 20, yOff + row * 20, fillW, fillH);
			}
		}
		return false;
	}

	/**
	 * Logo timeline by frameCount. The first call loads the first logo on a coloured background,
	 * frame 60 switches to the second logo on black, and any frame after 90 returns true. A failed
	 * image load also returns true, so the sequence moves on rather than stalling.
	 */
	private static boolean showLogo() {
		try {
			screenGraphics.setColor(logoColor);
			screenGraphics.fillRect(0, 0, 240, 320);
			if (logoImages[0] != null && screenGraphics != null) {
				drawBackground(sceneId);
				screenGraphics.drawImage(logoImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				logoColor = 16749312;
				logoImages[0] = Image.createImage("/QQLogo.png");
			}
			if (frameCount == 30) {
				logoImages[0] = null;
				logoImages[0] = Image.createImage("/QQLogo.png");
			} else if (frameCount == 60) {
				logoColor = 0;
				logoImages[0] = null;
				logoImages[0] = Image.createImage("/logo.png");
			} else if (frameCount > 90) {
				return true;
			}
		} catch (IOException error) {
			TraceLog.printTrace(error);
			return true;
		}
		return false;
	}

	private static int bgOffset1 = 100;
	private static int bgOffset2 = 100;

	/**
	 * Draws the backdrop for a scene kind and ends with the clip reset to the full game area;
	 * unlisted kinds draw nothing. Kinds 4, 13, 28 and 270 add two columns of a repeating sprite,
	 * with copies 255 pixels apart, that scroll in opposite directions: the left pair moves down 2
	 * pixels per frame within 103..130 and the right pair moves up within 120..133.
	 */
	public static void drawBackground(int sceneKind) {
		if (screenGraphics != null) {
			switch (sceneKind) {
			case 2:
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				screenGraphics.drawImage(ziImage, 30, 300, 0);
				break;
			case 3:
			case 30:
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				break;
			case 4:
			case 13:
			case 28:
			case 270:
				if (backgroundTwo != null) {
					screenGraphics.drawImage(backgroundTwo, 0, 0, 0);
				}
				menuSprites.draw(0, 24, 10, bgOffset1, false, false, 0);
				menuSprites.draw(0, 24, 10, bgOffset1 + 255, false, false, 0);
				menuSprites.draw(0, 24, 240, bgOffset2, false, false, 0);
				menuSprites.draw(0, 24, 240, bgOffset2 + 255, false, false, 0);
				bgOffset1 += 2;
				if (bgOffset1 > 130) {
					bgOffset1 = 103;
				}
				bgOffset2 -= 2;
				if (bgOffset2 < 120) {
					bgOffset2 = 133;
				}
				break;
			case 5:
			case 15:
				if (backgroundTwo != null) {
					screenGraphics.drawImage(backgroundTwo, 0, 0, 0);
				}
				break;
			case 6:
			case 11:
				if (backgroundTwo != null) {
					screenGraphics.drawImage(backgroundTwo, 0, 0, 0);
				}
				if (splashLogo != null) {
					screenGraphics.drawImage(splashLogo, 120, 50, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			case 22:
			case 29:
				if (backgroundTwo != null) {
					screenGraphics.drawImage(backgroundTwo, 0, 0, 0);
				}
				break;
			}
			screenGraphics.setClip(0, 0, 240, 320);
		}
	}

	private static Image[] helpImages = new Image[4];
	private static Ship helpActor;

	/**
	 * Six help pages, chosen by helpPage 0 to 5. Page 2 spawns a demo actor from the pool. Pages 3
	 * to 5 use it without a null check; this holds because helpPage moves one page at a time, so
	 * page 3 is reached only from page 2. The actor goes back to the pool on page 1 and on
	 * leaving.
	 */
	private static void drawHelpScreen() {
		// Loads /help_1.png to /help_4.png for pages 2 to 5. A failed load leaves that slot null,
		// and it is tried again on the next frame.
		for (int i = 0; i < helpImages.length; i++) {
			if (helpImages[i] == null) {
				try {
					helpImages[i] = Image.createImage(new StringBuffer()
							.append("/help_").append(i + 1).append(".png")
							.toString());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Nothing else is drawn while the panel is still opening.
		if (drawScroller(60, 180))
			return;
		drawMenu(6);
		drawDialog(6);
		if (helpPage == 0) {
			drawBitmapText(0, "8504", 0, 120, 70, 1, 240, 2);
			drawBitmapText(0, "x3", 0, 215, 85, 1, 240, 3);
			screenGraphics.setClip(0, 0, 240, 320);
			menuSprites.draw(0, 1, 0, 60, false, false, 0);
			menuSprites.draw(0, 2, 0, 60, false, false, 0);
			menuSprites.draw(0, 8, 180, 85, false, false, 0);
			menuSprites.draw(0, 39, 220, 170, false, false, 0);
			for (int i = 0; i < 3; i++) {
				menuSprites.draw(0, 9, 180 + i * 15, 65, false, false, 0);
			}
			for (int i = 0; i < 5; i++) {
				menuSprites.draw(0, (frameCount % 5) + 3, 0, 60 + (25 + (i << 3)),
						false, false, 0);
			}
			drawHelpCallouts(helpPage);
		} else if (helpPage == 1) {
			if (helpActor != null) {
				removeActor(helpActor.index);
				helpActor = null;
			}
			itemSprites.draw(0, frameCount % 3 + 4, 40, 80, false, false, 0);
			itemSprites.draw(0, frameCount % 3 + 1, 40, 105, false, false, 0);
			itemSprites.draw(0, frameCount % 3 + 7, 40, 130, false, false, 0);
			itemSprites.draw(0, frameCount % 3 + 20, 40, 155, false, false, 0);
			itemSprites.draw(0, frameCount % 3 + 23, 40, 178, false, false, 0);
			itemSprites.draw(0, frameCount % 5 + 15, 40, 200, false, false, 0);
			itemSprites.draw(0, frameCount % 5 + 10, 40, 220, false, false, 0);
			drawHelpCallouts(helpPage);
		} else if (helpPage == 2) {
			if (helpActor == null) {
				helpActor = Ship.spawn(6, 32, -1, 12800, 38400, -1, 0, -1, false,
						false);
			}
			helpActor.setAnimation(32);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(helpImages[0], 100, 80, 0);
		} else if (helpPage == 3) {
			helpActor.setAnimation(31);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(helpImages[1], 100, 80, 0);
		} else if (helpPage == 4) {
			helpActor.setAnimation(31);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(helpImages[2], 100, 80, 0);
		} else if (helpPage == 5) {
			helpActor.setAnimation(33);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(helpImages[3], 100, 80, 0);
		}
		menuSprites.draw(0, 32, 120, 260, false, false, 0);
		drawBitmapText(0, new StringBuffer().append(helpPage + 1).append("/")
				.append(6).toString(), 0, 120, 230, 1, 240, 2);
		menuSprites.draw(0, 26, 120 - (frameCount % 3 == 0 ? 20 : 21), 233, true,
				false, 0);
		menuSprites.draw(0, 26, 120 + (frameCount % 3 == 0 ? 20 : 21), 233, false,
				false, 0);
		screenGraphics.setColor(57087);
		// Each page has its own scrolling caption, gameStrings[22] to gameStrings[27].
		GameUtil.drawScrollingText(screenGraphics, gameStrings[22 + helpPage], 10, 261, 220, 20, 3);
		if (helpActor != null) {
			helpActor.render();
		}
		// Left goes back a page, and fire or right (1048584 = 1048576 | 8) goes forward; both are
		// clamped to 0..5.
		if (isKeyPressed(4)) {
			helpPage--;
			if (helpPage < 0) {
				helpPage = 0;
			}
			return;
		} else if (isKeyPressed(1048584)) {
			helpPage++;
			if (helpPage >= 5) {
				helpPage = 5;
			}
			return;
		} else if (isKeyPressed(131072)) {
			if (helpActor != null) {
				removeActor(helpActor.index);
				helpActor = null;
			}
			playSound(1);
			setScene(prevScene);
			return;
		}
	}

	/**
	 * Shows two rows, sound and music. Fire, the left soft key, left or right (1114124 = 1114112 |
	 * 4 | 8) toggles the highlighted row. Turning music on restarts the remembered track unless
	 * the screen was opened from the main menu; from there, and whenever music is turned off, the
	 * music player is closed.
	 */
	private static void drawOptionsScreen() {
		if (drawScroller(70, 90))
			return;
		drawMenu(7);
		drawDialog(7);
		if (isKeyPressed(1)) {
			menuSelection--;
			playSound(0);
		} else if (isKeyPressed(2)) {
			menuSelection++;
			playSound(0);
		}
		if (menuSelection < 0) {
			menuSelection = 1;
		} else if (menuSelection > 1) {
			menuSelection = 0;
		}
		if (isKeyPressed(1114124)) {
			playSound(1);
			if (menuSelection == 0) {
				soundOn = !soundOn;
			} else if (menuSelection == 1) {
				if ((musicOn = !musicOn) && prevScene != 3) {
					playStageMusic(musicTrack);
				} else {
					GameUtil.closePlayer(bgm);
				}
			}
		} else if (isKeyPressed(131072)) {
			playSound(1);
			setScene(prevScene);
		}
	}

	/**
	 * Has three states set by the two flags: with neither set it shows the stage summary, with
	 * rankPending alone the upload prompt, and with both the wait for the upload reply and then
	 * the reply itself.
	 */
	private static void drawResultScreen() throws IOException {
		if (rankPending) {
			if (uploadPending) {
				// The reply is cleared when the upload is sent, so a status means it has come.
				if (resultStrings[0] != null) {
					if (resultStrings[1] != null) {
						drawRichText(resultStrings[1], screenGraphics, 0, 1024, 10,
								80, 220, 300, 2);
					} else {
						drawRichText("积分上传失败！", screenGraphics, 0, 1024, 10, 80,
								220, 300, 2);
					}
					if (isKeyPressed(65536)) {
						forum.enterPage(10);
						rankPending = true;
					} else if (isKeyPressed(131072)) {
						rankPending = false;
						uploadPending = false;
						setScene(6);
					}
					drawSoftKeys("QQ社区", "返回");
				} else {
					if (frameCount % 3 == 0) {
						drawRichText("数据接收中...", screenGraphics, 0, 1024, 60,
								160, 220, 300, 2);
					} else if (frameCount % 2 == 0) {
						drawRichText("数据接收中..", screenGraphics, 0, 1024, 60, 160,
								220, 300, 2);
					} else {
						drawRichText("数据接收中.", screenGraphics, 0, 1024, 60, 160,
								220, 300, 2);
					}
					if (isKeyPressed(131072)) {
						rankPending = false;
						uploadPending = false;
						setScene(6);
					}
					drawSoftKeys(null, "返回");
				}
			} else {
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.fillRect(0, 0, 240, 320);
				screenGraphics.setFont(smallFont);
				drawRichText(new StringBuffer().append("本次最高积分:").append(score)
						.append("/n你可以免费上传QQ游戏积分，（不含通信费）参与排名。与本游戏的其他玩家或者QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多PK战况！")
						.toString(), screenGraphics, 0, 1024, 10, 0, 220, 300, 2);
				if (!fetchPending) {
					forum.getOppUserInfoRemote(infoListener);
					fetchPending = true;
				}
				if (isKeyPressed(65536)) {
					resultStrings = new String[2];
					if (opponentInfo != null) {
						forum.uploadUserData(score, opponentInfo.uid,
								opponentInfo.score, 0, "", "", "", infoListener);
					} else {
						forum.uploadUserData(score, "", 0, 0, "", "", "",
								infoListener);
					}
					uploadPending = true;
					fetchPending = false;
				} else if (isKeyPressed(131072)) {
					rankPending = false;
					fetchPending = false;
					setScene(6);
				}
				drawSoftKeys("上传积分", "返回");
			}
		} else {
			if (drawScroller(30, 240)) {
				return;
			}
			drawMenu(13);
			drawDialog(13);
			// Reached straight from play: fire or the left soft key advances the reveal until all
			// 7 parts show, then retries the same stage with score set back to finalScore. The
			// right soft key, after the reveal, goes to the upload prompt.
			if (prevScene == 12) {
				if (isKeyPressed(1114112)) {
					if (revealStep < 7) {
						++revealStep;
					} else {
						playSound(1);
						setScene(11);
						score = finalScore;
						Actor.releaseAll();
					}
				} else if (isKeyPressed(131072)) {
					if (revealStep < 7) {
						++revealStep;
					} else {
						playSound(1);
						rankPending = true;
					}
				}
			} else if (isKeyPressed(1179648)) {
				if (revealStep < 7) {
					++revealStep;
				} else if (stageIndex == 0) {
					webImage = Image.createImage("/web.png");
					flowerImage = Image.createImage("/chahua_2.png");
					stageIndex++;
					flowerX = 40;
					flowerY = 260;
					flowerIndex = 1;
					flowerMoving = true;
					playSound(1);
					setScene(20);
					GameUtil.closePlayer(bgm);
				} else if (stageIndex == 4) {
					webImage = Image.createImage("/web.png");
					flowerImage = Image.createImage("/chahua_3.png");
					stageIndex++;
					flowerX = 40;
					flowerY = 260;
					flowerIndex = 2;
					flowerMoving = true;
					playSound(1);
					setScene(20);
					GameUtil.closePlayer(bgm);
				} else {
					stageIndex++;
					playSound(1);
					setScene(11);
					GameUtil.closePlayer(bgm);
				}
			}
			if (prevScene == 12) {
				drawMenuKeys(4, 2);
			}
		}
	}

	/**
	 * Item list for the SMS screen. Confirming starts SaveData's send flow for the
	 * highlighted item and opens scene 23; the right soft key returns to play.
	 */
	private static void drawShopScreen() {
		menuSprites.draw(0, 17, 60, 5, false, false, 0);
		menuSprites.draw(0, 15, 120, 60, false, true, 0);
		menuSprites.draw(0, 15, 120, 270, false, false, 0);
		for (int i = 0; i < 4; i++) {
			menuSprites.draw(0, 19, 120, 65 + i * 43, false, false, 0);
		}
		// Rows are 43 pixels apart, and the highlight follows menuSelection.
		menuSprites.draw(0, 20, 120, 65 + menuSelection * 43, false, false, 0);
		menuSprites.draw(0, 32, 120, 240, false, false, 0);
		screenGraphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < 4; i++) {
			iconSprites.draw(0, i, 25, 75 + i * 43, false, false, 0);
			iconSprites.draw(0, i + 5, 60, 80 + i * 43, false, false, 0);
			// Each row's mark depends on SaveData.soundFlags for that item.
			iconSprites.draw(0, SaveData.soundFlags[i] == 0 ? 11 : 10, 180,
					80 + i * 43, false, false, 0);
		}
		iconSprites.draw(0, 4, 100, 12, false, false, 0);
		screenGraphics.setColor(57087);
		GameUtil.drawScrollingText(screenGraphics, SaveData.menuItems[menuSelection], 10,
				240, 220, 20, 3);
		if (isKeyPressed(1)) {
			menuSelection--;
			playSound(0);
		} else if (isKeyPressed(2)) {
			menuSelection++;
			playSound(0);
		} else if (isKeyPressed(1114112)) {
			SaveData.select((byte) menuSelection);
			setScene(23);
		} else if (isKeyPressed(131072)) {
			setScene(12);
		}
		// The wrap bound comes from SaveData.itemCodes, less two.
		if (menuSelection < 0) {
			menuSelection = SaveData.itemCodes.length - 2;
		} else if (menuSelection > SaveData.itemCodes.length - 2) {
			menuSelection = 0;
		}
	}

	/**
	 * Finishes any pending save first; once it completes, saveState becomes -1, which stops later
	 * saves. Confirm sets exitRequested, which ends run() after this frame.
	 */
	private static void drawExitScreen() {
		if (saveState == 1 && saveProgress()) {
			saveState = -1;
		}
		if (drawScroller(100, 150)) {
			return;
		}
		drawMenu(9);
		drawDialog(9);
		if (isKeyPressed(1114112)) {
			playSound(1);
			exitRequested = true;
		} else if (isKeyPressed(131072)) {
			playSound(1);
			setScene(3);
		}
	}

	/**
	 * Draws the play overlay and handles play-time soft keys, weapon switching, the boss bar and
	 * the dialog box. It returns at once while there is no player.
	 */
	private static void drawHud() {
		if (Ship.player == null)
			return;
		// Floating score texts rise 5 pixels per frame from their spot, and each is dropped once
		// its offset passes -50, after 11 frames.
		for (int i = 0; i < floatValues.length; i++) {
			if (floatValues[i] != 0) {
				drawBitmapText(0, new StringBuffer().append("+")
						.append(floatValues[i]).toString(), 0,
						floatPositions[i << 1] - 10,
						floatPositions[(i << 1) + 1] - 10 + floatOffsets[i], 1,
						240, 0);
				floatOffsets[i] -= 5;
				if (floatOffsets[i] < -50) {
					floatValues[i] = 0;
					floatOffsets[i] = 0;
				}
			}
		}
		drawBitmapText(0, new StringBuffer().append("").append(score).toString(),
				0, 100, 10, 4, 240, 2);
		menuSprites.draw(0, 64, 210, 25, false, false, 0);
		// An ammo of -1 shows three icons; otherwise there is one icon per unit, placed leftward
		// from x 210.
		if (Ship.ammo == -1) {
			for (int i = 0; i < 3; i++) {
				menuSprites.draw(0, 8, 175 + i * 18, 25, false, false, 0);
			}
		} else {
			for (int remaining = Ship.ammo; remaining > 0; remaining--) {
				menuSprites.draw(0, 8, 228 - remaining * 18, 25, false, false, 0);
			}
		}
		screenGraphics.setClip(0, 0, 240, 320);
		menuSprites.draw(0, 1, 0, 0, false, false, 0);
		// The health fill is clipped to its share of 75 pixels: 40 of 80 health gives 50% and a
		// 37-pixel clip.
		setClipRect(20, 13, Ship.player.health * 100 / Ship.player.maxHealth * 75 / 100, 8);
		menuSprites.draw(0, 2, 0, 0, false, false, 0);
		screenGraphics.setClip(0, 0, 240, 320);
		// The indicator animates once fireCooldown passes 90 and there is ammo left or ammo is -1.
		if (Ship.ammo > 0 && Ship.fireCooldown > 90 || Ship.ammo == -1 && Ship.fireCooldown > 90) {
			menuSprites.draw(0, frameCount % 2 + 59, 193, 8, false, false, 0);
		} else {
			menuSprites.draw(0, 61, 193, 8, false, false, 0);
		}
		// Spare lives, drawn as one icon fewer than Ship.lives, with the icon chosen by plane.
		for (int i = 0; i < Ship.lives - 1; i++) {
			menuSprites.draw(0, Ship.planeType == 0 ? 9 : 42, 40 + i * 15, 25, false,
					false, 0);
		}
		for (int i = 0; i < maxFire; i++) {
			menuSprites.draw(0, (frameCount % 5) + 3, 0, 25 + (i << 3), false,
					false, 0);
		}
		// Spent charges, counted by Ship.energyUsed, are drawn over the charges from the last one
		// downward.
		for (int i = maxFire - 1; i >= maxFire - Ship.energyUsed; i--) {
			menuSprites.draw(0, 6, 0, 25 + (i << 3), false, false, 0);
		}
		if (hitFlash) {
			// flashStep 1 to 4 draw boxes shrinking from 80 to 20 pixels around the hit; any other
			// step ends the flash and restarts the count.
			switch (flashStep) {
			case 1:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX - 30, flashY - 30,
						80, 80, 0);
				break;
			case 2:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX - 20, flashY - 20,
						60, 60, 60);
				break;
			case 3:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX - 10, flashY - 10,
						40, 40, 120);
				break;
			case 4:
				GameUtil.drawRotatedBox(screenGraphics, 16777215, flashX, flashY, 20, 20, 180);
				break;
			default:
				hitFlash = false;
				flashStep = 0;
			}
			flashStep++;
		}
		// The soft keys pause (16) or open the shop (22), but not while a dialog is open.
		if (isKeyPressed(65536) && !dialogActive) {
			playSound(1);
			setScene(16);
		} else if (isKeyPressed(131072) && !dialogActive) {
			playSound(1);
			setScene(22);
		}
		// The select key cycles weapons 17, 39, 21 through shotMode 0, -2, -3, but only when
		// soundFlags[2] is non-zero.
		if (isKeyPressed(1048576) && SaveData.soundFlags[2] != 0
				&& !dialogActive) {
			switch (Ship.shotMode) {
			case 0:
				Ship.player.spawnChildren(17);
				Ship.shotMode = -2;
				Ship.startFrame = 17;
				break;
			case -2:
				Ship.player.spawnChildren(39);
				Ship.shotMode = -3;
				Ship.startFrame = 39;
				break;
			case -3:
				Ship.player.spawnChildren(21);
				Ship.shotMode = 0;
				Ship.startFrame = 21;
				break;
			}
		}
		if (Ship.activeBoss != null) {
			if (bossBarIntro && Ship.bossIncoming) {
				// Intro: the boss marker slides in from x 245 at one pixel per frame to 220. The
				// bar then fills 2 percent per frame up to 100 before it starts showing the boss's
				// real health.
				menuSprites.draw(0, 31, Ship.bossIncoming ? slideX : 220, 160, false, false, 0);
				slideX--;
				if (slideX < 220) {
					slideX = 220;
					drawPowerBar(214, 65, 195, bossBarFill, 7, true, true);
					bossBarFill += 2;
					if (bossBarFill > 100) {
						bossBarFill = 100;
						bossBarIntro = false;
					}
				}
			} else if (Ship.bossIncoming) {
				menuSprites.draw(0, 31, Ship.bossIncoming ? slideX : 220, 160, false, false, 0);
				// After the intro, the bar shows the boss's health as a percentage of its maximum.
				drawPowerBar(214, 65, 195, Ship.activeBoss.health * 100 / Ship.activeBoss.maxHealth, 7, true,
						true);
			} else if (!Ship.bossIncoming) {
				menuSprites.draw(0, 31, Ship.bossIncoming ? slideX : 220, 160, false, false, 0);
				drawPowerBar(214, 65, 195, Ship.activeBoss.health * 100 / Ship.activeBoss.maxHealth, 7, true,
						true);
			}
		}
		// Dialog box during play. An entry of dialogTexts[dialogLine] is a kind digit, a portrait
		// digit, then the text. Kind 1 slides the portrait in from the left; other kinds slide it
		// in mirrored from the right. Portrait digits above 2 select playerFrames[digit - 2] and
		// smaller ones playerFrames[0], so "14…" shows playerFrames[2] from the left.
		if (dialogActive && !dialogDone) {
			String entry;
			int kind = Integer.parseInt((entry = dialogTexts[dialogLine])
					.substring(0, 1));
			int slot;
			if ((slot = Integer.parseInt(entry.substring(1, 2))) > 2) {
				slot -= 2;
			} else {
				slot = 0;
			}
			// dialogStep 0 to 3 open the box over four frames. After that the default case runs
			// every frame and leaves dialogStep at 4, which is when the text is drawn.
			switch (dialogStep) {
			case 0:
				if (playerFrames[slot] != null) {
					if (kind == 1) {
						// The portrait starts just off screen and moves a third of its width on
						// each of steps 1 to 3, so a 90-pixel image goes -90, -60, -30, 0.
						portraitX = -playerFrames[slot].getWidth();
					} else {
						portraitX = 240 + playerFrames[slot].getWidth();
					}
					// The box opens upward over steps 0 to 3, at heights 2, 20, 40 and 60 pixels,
					// ending at y 250.
					resultX = 25;
					resultY = 278;
					resultW = 190;
					resultH = 2;
					screenGraphics.setClip(0, 0, 360, 360);
					GameUtil.fillRectDirect(screenGraphics, resultX, resultY, resultW, resultH,
							-1627389952);
				}
				break;
			case 1:
				if (playerFrames[slot] != null) {
					if (kind == 1) {
						portraitX += playerFrames[slot].getWidth() / 3;
					} else {
						portraitX -= playerFrames[slot].getWidth() / 3;
					}
					resultX = 25;
					resultY = 270;
					resultW = 190;
					resultH = 20;
					screenGraphics.setClip(0, 0, 360, 360);
					GameUtil.fillRectDirect(screenGraphics, resultX, resultY, resultW, resultH,
							-1627389952);
				}
				break;
			case 2:
				if (playerFrames[slot] != null) {
					if (kind == 1) {
						portraitX += playerFrames[slot].getWidth() / 3;
					} else {
						portraitX -= playerFrames[slot].getWidth() / 3;
					}
					resultX = 18;
					resultY = 260;
					resultW = 204;
					resultH = 40;
				}
				break;
			case 3:
				if (playerFrames[slot] != null) {
					if (kind == 1) {
						portraitX += playerFrames[slot].getWidth() / 3;
					} else {
						portraitX -= playerFrames[slot].getWidth() / 3;
					}
					resultX = 2;
					resultY = 250;
					resultW = 236;
					resultH = 60;
					screenGraphics.setClip(0, 0, 360, 360);
					GameUtil.fillRectDirect(screenGraphics, resultX, resultY, resultW, resultH,
							-1627389952);
				}
				break;
			default:
				dialogStep = 3;
				screenGraphics.setClip(0, 0, 360, 360);
				GameUtil.fillRectDirect(screenGraphics, resultX, resultY, resultW, resultH,
						-1627389952);
				menuSprites.draw(0, frameCount % 4 + 47, 220, 310, false, false, 0);
				break;
			}
			if (playerFrames[slot] != null) {
				screenGraphics.setClip(0, 0, 240, 320);
				if (kind == 1) {
					screenGraphics.drawImage(playerFrames[slot], portraitX, 248,
							Graphics.BOTTOM | Graphics.LEFT);
				} else {
					screenGraphics.drawRegion(playerFrames[slot], 0, 0,
							playerFrames[slot].getWidth(),
							playerFrames[slot].getHeight(), Sprite.TRANS_MIRROR, portraitX, 248, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			screenGraphics.setColor(2077173);
			screenGraphics.drawRect(resultX - 1, resultY - 1, resultW + 2,
					resultH + 2);
			screenGraphics.setColor(732007);
			screenGraphics.drawRect(resultX, resultY, resultW, resultH);
			dialogStep++;
			if (dialogLine != -1 && dialogStep == 4) {
				// textOffset carries the reveal position from frame to frame, so the entry appears
				// one character at a time.
				textOffset = drawRichText(entry.substring(2),
						screenGraphics, textOffset[0], textOffset[1], 16, 257,
						190, 60, 2);
				// The dialog run ends once dialogLine passes dialogEnd; play resumes and input is
				// awaited again.
				if (dialogLine > dialogEnd) {
					dialogLine = -1;
					dialogEnd = -1;
					dialogDone = true;
					dialogActive = false;
					dialogStep = 0;
				}
			}
		}
	}

	private static void drawSoftKeys(String left, String right) {
		screenGraphics.setColor(1433326);
		screenGraphics.setClip(0, 0, 240, 320);
		if (left != null) {
			screenGraphics.drawString(left, 0, 318, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			screenGraphics.drawString(right, 240, 318, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * leftKind 1 and 4 and rightKind 1, 2, 3 and 5 choose captions; other values draw nothing.
	 * Nothing is drawn at all while a dialog is open.
	 */
	private static void drawMenuKeys(int leftKind, int rightKind) {
		if (!dialogActive) {
			screenGraphics.setClip(0, 0, 240, 320);
			if (leftKind == 1) {
				menuSprites.draw(0, 23, 40, 308, false, false, 0);
				drawBitmapText(0, gameStrings[10], 0, 45, 302, 1, 240, 1);
			} else if (leftKind == 4) {
				menuSprites.draw(0, 23, 40, 308, false, false, 0);
				drawBitmapText(0, "重新开始", 0, 45, 302, 1, 240, 1);
			}
			if (rightKind == 2) {
				menuSprites.draw(0, 23, 200, 308, true, false, 0);
				drawBitmapText(0, gameStrings[11], 0, 195, 302, 1, 240, 1);
			} else if (rightKind == 3) {
				menuSprites.draw(0, 57, 20, 300, true, false, 0);
				menuSprites.draw(0, 51 + frameCount % 6, 225, 310, true, false, 0);
			} else if (rightKind == 1) {
				menuSprites.draw(0, 23, 200, 308, true, false, 0);
				drawBitmapText(0, gameStrings[10], 0, 195, 302, 1, 240, 1);
			} else if (rightKind == 5) {
				drawBitmapText(0, "跳过", 0, 220, 305, 1, 240, 1);
			}
		}
	}

	/**
	 * Draws the text layer of a screen by kind. Kinds 4 and 12 also copy menuSelection into
	 * difficulty, and kind 13 computes the result bonuses.
	 */
	private static void drawDialog(int kind) {
		screenGraphics.setClip(0, 0, 240, 320);
		switch (kind) {
		case 0:
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("声音", 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 1:
			// The prompt blinks off every fifth frame.
			if (frameCount % 5 != 0) {
				screenGraphics.setColor(16777215);
				drawBitmapText(0, gameStrings[3], 0, 120, 270, 1, 240, 1);
			}
			break;
		case 3:
			break;
		case 4:
			menuSprites.draw(0, 62, 120, menuSelection == 0 ? 248 : 270, false,
					false, 0);
			drawBitmapText(0, "正常", 0, 120, 242, 1, 240, 1);
			drawBitmapText(0, "困难", 0, 120, 266, 1, 240, 1);
			difficulty = menuSelection;
			break;
		case 5:
			drawBitmapText(0, gameStrings[14], 0, 50, 20, 1, 240, 1);
			// Stage names appear only for unlocked stages; locked rows are covered by a sprite
			// further down.
			if (GameCanvas.levelCount > 1) {
				drawBitmapText(0, gameStrings[15], 0, 50, 60, 1, 240, 1);
			}
			if (GameCanvas.levelCount > 2) {
				drawBitmapText(0, gameStrings[16], 0, 50, 100, 1, 240, 1);
			}
			if (GameCanvas.levelCount > 3) {
				drawBitmapText(0, gameStrings[17], 0, 50, 140, 1, 240, 1);
			}
			if (GameCanvas.levelCount > 4) {
				drawBitmapText(0, gameStrings[18], 0, 50, 180, 1, 240, 1);
			}
			if (GameCanvas.levelCount > 5) {
				drawBitmapText(0, gameStrings[19], 0, 50, 220, 1, 240, 1);
			}
			drawBitmapText(0, gameStrings[21], 0, 50, 260, 1, 240, 3);
			for (int i = 0; i < GameCanvas.levelCount; i++) {
				drawBitmapText(0, gameStrings[20], 0, 120, 20 + i * 40, 1, 240,
						1);
				drawBitmapText(0, new StringBuffer().append("")
						.append(bestScores[i + difficulty * 6]).toString(), 0, 160,
						35 + i * 40, 8, 240, 1);
			}
			for (int i = 0; i < GameCanvas.levelCount; i++) {
				int icon;
				// Rank icon by score: 1 to 3499 gives 14, 3500 to 4999 gives 13, 5000 to 6499
				// gives 12, 6500 to 6999 gives 11, 7000 and up gives 10, and 0 or less gives 0. A
				// best of 5200 shows icon 12.
				if (bestScores[i + difficulty * 6] > 0
						&& bestScores[i + difficulty * 6] < 3500) {
					icon = 14;
				} else if (bestScores[i + difficulty * 6] >= 3500
						&& bestScores[i + difficulty * 6] < 5000) {
					icon = 13;
				} else if (bestScores[i + difficulty * 6] >= 5000
						&& bestScores[i + difficulty * 6] < 6500) {
					icon = 12;
				} else if (bestScores[i + difficulty * 6] >= 6500
						&& bestScores[i + difficulty * 6] < 7000) {
					icon = 11;
				} else if (bestScores[i + difficulty * 6] >= 7000) {
					icon = 10;
				} else {
					icon = 0;
				}
				menuSprites.draw(0, icon, 170, 18 + i * 40, false, false, 0);
			}
			for (int slot = GameCanvas.levelCount; slot < 6; slot++) {
				menuSprites.draw(0, 30, 90, 28 + slot * 40, false, false, 0);
			}
			// Sum of the six stage bests for the current difficulty.
			drawBitmapText(
					0,
					new StringBuffer().append("")
							.append(bestScores[0 + difficulty * 6]
									+ bestScores[1 + difficulty * 6]
									+ bestScores[2 + difficulty * 6]
									+ bestScores[3 + difficulty * 6]
									+ bestScores[4 + difficulty * 6]
									+ bestScores[5 + difficulty * 6]).toString(), 0,
					200, 260, 8, 240, 1);
			break;
		case 6:
			drawBitmapText(0, gameStrings[36], 0, 120, 20, 1, 240, 1);
			break;
		case 7:
			drawBitmapText(0, gameStrings[35], 0, 120, 30, 1, 240, 1);
			drawBitmapText(0, gameStrings[28], 0, 90, 94, 1, 240, 1);
			drawBitmapText(0, gameStrings[29], 0, 90, 119, 1, 240, 1);
			drawBitmapText(0, musicOn ? gameStrings[30] : gameStrings[31], 0, 130,
					119, 1, 240, 1);
			drawBitmapText(0, soundOn ? gameStrings[30] : gameStrings[31], 0, 130,
					94, 1, 240, 1);
			break;
		case 8:
			drawBitmapText(0, gameStrings[8], 0, 120, 20, 1, 240, 1);
			break;
		case 9:
			drawBitmapText(0, gameStrings[12], 0, 120, 160, 1, 240, 1);
			break;
		case 10:
			drawBitmapText(0, gameStrings[34], 0, 120, 88, 1, 240, 1);
			iconSprites.draw(0, 12, 90, 123, false, false, 0);
			drawBitmapText(0, gameStrings[35], 0, 120, 158, 1, 240, 1);
			drawBitmapText(0, gameStrings[36], 0, 120, 193, 1, 240, 1);
			drawBitmapText(0, gameStrings[37], 0, 120, 228, 1, 240, 1);
			break;
		case 11:
			drawBitmapText(0, gameStrings[38], 0, 120, 140, 1, 240, 1);
			break;
		case 12:
			menuSprites.draw(0, 15, 120, 0, false, false, 0);
			drawBitmapText(0, gameStrings[14], 0, 35, 40, 1, 240, 1);
			drawBitmapText(0, gameStrings[15], 0, 35, 75, 1, 240, 1);
			drawBitmapText(0, gameStrings[16], 0, 35, 110, 1, 240, 1);
			drawBitmapText(0, gameStrings[17], 0, 35, 145, 1, 240, 1);
			drawBitmapText(0, gameStrings[18], 0, 35, 180, 1, 240, 1);
			drawBitmapText(0, gameStrings[19], 0, 35, 215, 1, 240, 1);
			drawBitmapText(0, gameStrings[21], 0, 35, 250, 1, 240, 3);
			drawBitmapText(0, menuSelection == 0 ? "简单难度" : "困难难度", 0, 120, 20,
					1, 240, 1);
			difficulty = menuSelection;
			menuSprites.draw(0, 26, 120 - (frameCount % 3 == 0 ? 45 : 46), 25, true,
					false, 0);
			menuSprites.draw(0, 26, 120 + (frameCount % 3 == 0 ? 45 : 46), 25, false,
					false, 0);
			for (int row = 0; row < 6; row++) {
				drawBitmapText(0, gameStrings[20], 0, 40, 58 + row * 35, 1, 240, 1);
				drawBitmapText(0, new StringBuffer().append("")
						.append(bestScores[row + difficulty * 6]).toString(), 0,
						145, 55 + row * 35, 8, 240, 1);
			}
			drawBitmapText(0, new StringBuffer().append("")
					.append(bestScores[0 + difficulty * 6]
							+ bestScores[1 + difficulty * 6]
							+ bestScores[2 + difficulty * 6]
							+ bestScores[3 + difficulty * 6]
							+ bestScores[4 + difficulty * 6]
							+ bestScores[5 + difficulty * 6]).toString(), 0, 120,
					280, 8, 240, 1);
			drawBitmapText(0, "评价", 0, 170, 280, 1, 240, 1);
			for (int row = 0; row < levelCount; row++) {
				int icon;
				if (bestScores[row + difficulty * 6] > 0
						&& bestScores[row + difficulty * 6] < 3500) {
					icon = 14;
				} else if (bestScores[row + difficulty * 6] >= 3500
						&& bestScores[row + difficulty * 6] < 5000) {
					icon = 13;
				} else if (bestScores[row + difficulty * 6] >= 5000
						&& bestScores[row + difficulty * 6] < 6500) {
					icon = 12;
				} else if (bestScores[row + difficulty * 6] >= 6500
						&& bestScores[row + difficulty * 6] < 7000) {
					icon = 11;
				} else if (bestScores[row + difficulty * 6] >= 7000) {
					icon = 10;
				} else {
					icon = 0;
				}
				menuSprites.draw(0, icon, 180, 45 + row * 35, false, false, 0);
				drawBitmapText(0, "评价", 0, 170, 55 + row * 35, 1, 240, 1);
			}
			break;
		case 13:
			// Bonuses: ammo * 100 (300 when ammo is -1), health percent * 5 (60 of 80 health gives
			// 75 * 5 = 375), and 1000 on the hard difficulty.
			scoreParts[2] = (Ship.ammo < 0 ? 300 : Ship.ammo * 100);
			scoreParts[3] = (Ship.player.health * 100 / Ship.player.maxHealth * 5);
			scoreParts[4] = (difficulty == 0 ? 0 : 1000);
			if (prevScene == 12) {
				drawBitmapText(0, "游戏结束", 0, 120, 50, 1, 240, 1);
			} else {
				drawBitmapText(0, "通过关卡", 0, 120, 50, 1, 240, 1);
			}
			// One more line is revealed every 8 frames, up to 7; the result keys can also advance
			// it.
			if (frameCount % 8 == 0 && revealStep < 7) {
				revealStep++;
			}
			if (revealStep > -1) {
				sprites[5].draw(0, 10 + frameCount % 5, 23, 80, false, false, 0);
				drawBitmapText(0, new StringBuffer().append("")
						.append(scoreParts[0] / 100).toString(), 0, 140, 80, 8,
						240, 1);
				drawBitmapText(0, "x", 0, 170, 80, 8, 240, 1);
				drawBitmapText(0, "100", 0, 215, 80, 8, 240, 1);
			}
			if (revealStep > 0) {
				sprites[5].draw(0, 15 + frameCount % 5, 23, 105, false, false, 0);
				drawBitmapText(0, new StringBuffer().append("")
						.append(scoreParts[1] / 50).toString(), 0, 140, 105, 8,
						240, 1);
				drawBitmapText(0, "x", 0, 170, 105, 8, 240, 1);
				drawBitmapText(0, "50", 0, 215, 105, 8, 240, 1);
			}
			if (revealStep > 1) {
				drawBitmapText(0, "保险", 0, 30, 130, 1, 240, 1);
				drawBitmapText(
						0,
						Ship.ammo < 0 ? "3" : new StringBuffer().append("")
								.append(Ship.ammo).toString(), 0, 140, 130, 8, 240, 1);
				drawBitmapText(0, "x", 0, 170, 130, 8, 240, 1);
				drawBitmapText(0, "100", 0, 215, 130, 8, 240, 1);
			}
			if (revealStep > 2) {
				drawBitmapText(0, "生命", 0, 30, 155, 1, 240, 1);
				drawBitmapText(
						0,
						Ship.player.health > 0 ? new StringBuffer().append("")
								.append(Ship.player.health * 100 / Ship.player.maxHealth).toString() : "0",
						0, 140, 155, 8, 240, 1);
				drawBitmapText(0, "x", 0, 170, 155, 8, 240, 1);
				drawBitmapText(0, "5", 0, 215, 155, 8, 240, 1);
			}
			if (revealStep > 3) {
				drawBitmapText(0, "难度", 0, 30, 180, 1, 240, 1);
				drawBitmapText(0, difficulty == 0 ? "0" : "1", 0, 140, 180, 8,
						240, 1);
				drawBitmapText(0, "x", 0, 170, 180, 8, 240, 1);
				drawBitmapText(0, "1000", 0, 215, 180, 8, 240, 1);
			}
			drawBitmapText(0, "评价", 0, 158, 215, 1, 240, 1);
			drawBitmapText(0, "本关得分", 0, 30, 207, 1, 240, 1);
			drawBitmapText(0, "游戏总分", 0, 30, 230, 1, 240, 1);
			// From reveal 5 on, negative parts become 0, the stage total is shown, the three
			// bonuses are added to score once, and the stage best is raised if beaten.
			if (revealStep > 4) {
				for (int idx = 0; idx < scoreParts.length; idx++) {
					if (scoreParts[idx] <= 0) {
						scoreParts[idx] = 0;
					}
				}
				scoreBreakdown[0] = scoreParts[0];
				scoreBreakdown[1] = scoreParts[1];
				scoreBreakdown[2] = scoreParts[2];
				scoreBreakdown[3] = scoreParts[3];
				scoreBreakdown[4] = scoreParts[4];
				drawBitmapText(0, new StringBuffer().append("")
						.append(scoreBreakdown[0] + scoreBreakdown[1]
								+ scoreBreakdown[2] + scoreBreakdown[3]
								+ scoreBreakdown[4] + stageBonus).toString(), 0, 130, 208,
						8, 240, 1);
				if (!scoreSaved) {
					score += scoreParts[2];
					score += scoreParts[3];
					score += scoreParts[4];
					scoreSaved = true;
				}
				drawBitmapText(0, new StringBuffer().append("").append(score)
						.toString(), 0, 130, 230, 8, 240, 1);
				int total = scoreBreakdown[0] + scoreBreakdown[1]
						+ scoreBreakdown[2] + scoreBreakdown[3] + scoreBreakdown[4]
						+ stageBonus;
				if (bestScores[stageIndex + difficulty * 6] < total) {
					bestScores[stageIndex + difficulty * 6] = total;
				}
				// Only a cleared stage, not one reached straight from play, records finalScore and
				// unlocks the next stage.
				if (prevScene != 12) {
					finalScore = score;
					if (GameCanvas.levelCount < stageIndex + 2) {
						// Clearing stage 2 makes levelCount 4. The count never drops and stops at 6.
						GameCanvas.levelCount = Math.min(stageIndex + 2, 6);
					}
				}
			}
			if (revealStep > 5) {
				int total;
				int icon;
				if ((total = scoreBreakdown[0] + scoreBreakdown[1]
						+ scoreBreakdown[2] + scoreBreakdown[3] + scoreBreakdown[4]
						+ stageBonus) > 0 && total < 3500) {
					icon = 14;
				} else if (total >= 3500 && total < 5000) {
					icon = 13;
				} else if (total >= 5000 && total < 6500) {
					icon = 12;
				} else if (total >= 6500 && total < 7000) {
					icon = 11;
				} else if (total >= 7000) {
					icon = 10;
				} else {
					icon = 0;
				}
				menuSprites.draw(0, icon, 175, 215, false, false, 0);
			}
			break;
		}
	}

	/**
	 * Draws menu frames and highlights by kind; kind 4 also animates the plane-select screen.
	 */
	private static void drawMenu(int kind) {
		switch (kind) {
		case 1:
			break;
		case 3:
			// Entries with a negative id show no text label.
			drawBitmapText(0,
					menuItemIds[menuSelection] < 0 ? ""
							: gameStrings[menuItemIds[menuSelection]], 0, 120, 270,
					1, 240, 1);
			menuSprites.draw(0, 26, 105 - (frameCount % 3 == 0 ? 40 : 41), 275, true,
					false, 0);
			menuSprites.draw(0, 26, 140 + (frameCount % 3 == 0 ? 40 : 41), 275,
					false, false, 0);
			break;
		case 4:
			menuSprites.draw(0, 25, modeRow == 0 ? 52 : 187, 285, modeRow != 0, false,
					0);
			GameUtil.fillRectDirect(screenGraphics, modeRow == 0 ? 0 : 120, 215, 120, 106,
					1326672079);
			menuSprites.draw(0, 15, 120, 0, false, false, 0);
			menuSprites.draw(0, 16, 120, 268, false, false, 0);
			for (int i = 0; i < 3; i++) {
				menuSprites.draw(0, 22, 0, 235 + i * 33, false, false, 0);
				menuSprites.draw(0, 22, 240, 235 + i * 33, true, false, 0);
			}
			menuSprites.draw(0, 27 + frameCount % 3, modeRow == 0 ? 55 : 182, 260,
					false, false, 0);
			if (difficulty == 0) {
				menuSprites.draw(0, 65 + frameCount % 3, 120, 282, false, true, 0);
			} else {
				menuSprites.draw(0, 65 + frameCount % 3, 120, 235, false, false, 0);
			}
			sprites[0].draw(0, (modeRow == 0 ? 18 : 12) + frameCount % 3, 55, 260,
					false, false, 0);
			sprites[7].draw(0, (modeRow == 0 ? 11 : 1) + frameCount % 5, 182, 260,
					false, false, 0);
			menuSprites.draw(0, 32, 120, 182, false, false, 0);
			screenGraphics.setColor(57087);
			if (modeRow != 0 && !unlockedNewModel) {
				GameUtil.drawScrollingText(screenGraphics, "通关后方可使用新型机体！", 10, 185, 220, 20, 2);
			} else {
				GameUtil.drawScrollingText(screenGraphics, "按方向键左右选择飞机,按方向键上下选择难度。",
						10, 185, 220, 20, 2);
			}

			// flipped tracks the right-hand choice. Left and right toggle it together with
			// modeRow, and setScene clears both, so flipped is true exactly when modeRow is 1.
			if (flipped) {
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.drawImage(GameUtil.makeAlphaImage(playerOne), plane1X, plane1Y, 0);
				screenGraphics.drawImage(playerTwo, plane2X, plane2Y, 0);
				// Each stat bar is clipped to value * 72 / 100 pixels, so a full 100 gives 72
				// pixels. The bars rise 10 per frame toward 80, 100 and 90 for this plane, and
				// toward 60, 50 and 50 for the other.
				setClipRect(15, 147, bar2 * 72 / 100, 12);
				menuSprites.draw(0, 45, 52, 158, false, false, 0);
				setClipRect(15, 170, bar3 * 72 / 100, 12);
				menuSprites.draw(0, 46, 52, 182, false, false, 0);
				screenGraphics.setClip(0, 0, 240, 320);
				menuSprites.draw(0, 43, 40, 182, false, false, 0);
				bar1 += 10;
				bar2 += 10;
				bar3 += 10;
				if (bar1 > 80) {
					bar1 = 80;
				}
				if (bar2 > 100) {
					bar2 = 100;
				}
				if (bar3 > 90) {
					bar3 = 90;
				}
				setClipRect(15, 124, bar1 * 72 / 100, 12);
				menuSprites.draw(0, 44, 52, 135, false, false, 0);
				if (dianaImage != null) {
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.drawImage(dianaImage, 130, 10, 0);
				}
			} else {
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.drawImage(GameUtil.makeAlphaImage(playerTwo), plane2X, plane2Y, 0);
				screenGraphics.drawImage(playerOne, plane1X, plane1Y, 0);
				setClipRect(15, 124, bar1 * 72 / 100, 12);
				menuSprites.draw(0, 44, 52, 135, false, false, 0);
				setClipRect(15, 147, bar2 * 72 / 100, 12);
				menuSprites.draw(0, 45, 52, 158, false, false, 0);
				setClipRect(15, 170, bar3 * 72 / 100, 12);
				menuSprites.draw(0, 46, 52, 182, false, false, 0);
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setClip(0, 0, 240, 320);
				menuSprites.draw(0, 43, 40, 182, false, false, 0);
				bar1 += 10;
				bar2 += 10;
				bar3 += 10;
				if (bar1 > 60) {
					bar1 = 60;
				}
				if (bar2 > 50) {
					bar2 = 50;
				}
				if (bar3 > 50) {
					bar3 = 50;
				}
				if (apolloImage != null) {
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.drawImage(apolloImage, 130, 10, 0);
				}
			}
			// The two plane pictures swap vertical places between y 20 and y 40 at 10 pixels per
			// frame; flipDown records which way the last swap went.
			if (flipped) {
				if (!flipDown) {
					plane1X = 10;
					plane1Y -= 10;
					if (plane1Y < 20) {
						plane1Y = 20;
					}
					plane2X = 10;
					plane2Y += 10;
					if (plane2Y > 40) {
						plane2Y = 40;
						flipDown = true;
					}
				} else {
					plane1X = 10;
					plane1Y += 10;
					if (plane1Y > 40) {
						plane1Y = 40;
					}
					plane2X = 10;
					plane2Y -= 10;
					if (plane2Y < 20) {
						plane2Y = 20;
					}
				}
			} else {
				if (!flipDown) {
					plane1X = 10;
					plane1Y += 10;
					if (plane1Y > 40) {
						plane1Y = 40;
					}
					plane2X = 10;
					plane2Y -= 10;
					if (plane2Y < 20) {
						plane2Y = 20;
					}
				} else {
					plane1X = 10;
					plane1Y -= 10;
					if (plane1Y < 20) {
						plane1Y = 20;
					}
					plane2X = 10;
					plane2Y += 10;
					if (plane2Y > 40) {
						plane2Y = 40;
						flipDown = false;
					}
				}
			}
			break;
		case 5:
			for (int i = 0; i < 6; i++) {
				menuSprites.draw(0, 19, 120, 13 + i * 40, false, false, 0);
			}
			menuSprites.draw(0, 20, 120, 13 + menuSelection * 40, false, false, 0);
			menuSprites.draw(0, 15, 120, 0, false, false, 0);
			// The glow sweeps across the selected row at 5 pixels per frame, from x 20 until it
			// passes 220.
			screenGraphics.drawImage(glowImage, glowX, 16 + menuSelection * 40, 0);
			glowX += 5;
			if (glowX > 220) {
				glowX = 20;
			}
			break;
		case 6:
			break;
		case 7:
			for (int i = 0; i < 2; i++) {
				menuSprites.draw(0, 18, 60, 88 + i * 25, false, false, 0);
			}
			menuSprites.draw(0, 17, 60, 88 + menuSelection * 25, false, false, 0);
			menuSprites.draw(0, 26, 120 - (frameCount % 3 == 0 ? 0 : 1),
					100 + menuSelection * 25, true, false, 0);
			menuSprites.draw(0, 26, 120 + (frameCount % 3 == 0 ? 20 : 21),
					100 + menuSelection * 25, false, false, 0);
			break;
		case 8:
			break;
		case 10:
			for (int i = 0; i < 5; i++) {
				menuSprites.draw(0, 18, 60, 80 + i * 35, false, false, 0);
			}
			menuSprites.draw(0, 17, 60, 80 + menuSelection * 35, false, false, 0);
			break;
		case 12:
			break;
		case 13:
			screenGraphics.setColor(1272015);
			screenGraphics.fillRect(140, 210, 80, 2);
			screenGraphics.fillRect(140, 250, 80, 2);
			screenGraphics.fillRect(140, 210, 2, 10);
			screenGraphics.fillRect(140, 240, 2, 10);
			screenGraphics.fillRect(220, 210, 2, 10);
			screenGraphics.fillRect(220, 240, 2, 12);
			break;
		}
	}

	private static int scrollTop;
	private static int scrollBottom;
	private static boolean scrollInit = true;

	/**
	 * Opens a panel from its middle, moving each edge 30 pixels per frame until it spans top to
	 * top + height, and returns true while it is still opening. For top 60 and height 200, the
	 * edges are 130/190, 100/220 and 70/250 after calls 1 to 3; on the fourth call they clamp to
	 * 60/260 and it returns false. setScene arms it again.
	 */
	private static boolean drawScroller(int top, int height) {
		if (scrollInit) {
			GameCanvas.scrollTop = scrollBottom = top + (height / 2);
			scrollInit = false;
		}
		screenGraphics.setClip(0, 0, 360, 360);
		GameUtil.fillRectDirect(screenGraphics, 0, GameCanvas.scrollTop, 360, scrollBottom
				- GameCanvas.scrollTop, -1894634678);
		menuSprites.draw(0, 15, 120, GameCanvas.scrollTop, false, true, 0);
		menuSprites.draw(0, 15, 120, scrollBottom, false, false, 0);
		GameCanvas.scrollTop -= 30;
		scrollBottom += 30;
		if (GameCanvas.scrollTop <= top) {
			GameCanvas.scrollTop = top;
		}
		if (scrollBottom > top + height) {
			scrollBottom = top + height;
		}
		if (GameCanvas.scrollTop == top && scrollBottom == top + height) {
			return false;
		}
		return true;
	}

	/**
	 * Leader lines and numbers pointing at parts of help pages 0 and 1. Other pages draw nothing,
	 * but the small font and full clip are still set.
	 */
	private static void drawHelpCallouts(int page) {
		screenGraphics.setFont(smallFont);
		screenGraphics.setClip(0, 0, 240, 320);
		switch (page) {
		case 0:
			screenGraphics.setColor(57087);
			screenGraphics.fillRect(22, 126, 2, 40);
			screenGraphics.drawString("1", 20, 169, 0);
			screenGraphics.fillRect(50, 85, 2, 80);
			screenGraphics.drawString("2", 48, 169, 0);
			screenGraphics.fillRect(110, 80, 2, 20);
			screenGraphics.fillRect(80, 100, 32, 2);
			screenGraphics.fillRect(80, 100, 2, 65);
			screenGraphics.drawString("3", 78, 169, 0);
			screenGraphics.fillRect(160, 71, 20, 2);
			screenGraphics.fillRect(160, 71, 2, 50);
			screenGraphics.fillRect(110, 120, 52, 2);
			screenGraphics.fillRect(110, 120, 2, 45);
			screenGraphics.drawString("4", 108, 169, 0);
			screenGraphics.fillRect(188, 103, 2, 30);
			screenGraphics.fillRect(140, 133, 50, 2);
			screenGraphics.fillRect(140, 133, 2, 32);
			screenGraphics.drawString("5", 138, 169, 0);
			screenGraphics.fillRect(170, 150, 30, 2);
			screenGraphics.fillRect(170, 150, 2, 15);
			screenGraphics.drawString("6", 168, 169, 0);
			break;
		case 1:
			screenGraphics.setColor(57087);
			screenGraphics.fillRect(60, 80, 120, 2);
			screenGraphics.drawString("1", 185, 73, 0);
			screenGraphics.fillRect(60, 105, 100, 2);
			screenGraphics.drawString("2", 165, 97, 0);
			screenGraphics.fillRect(60, 130, 80, 2);
			screenGraphics.drawString("3", 145, 123, 0);
			screenGraphics.fillRect(60, 155, 60, 2);
			screenGraphics.drawString("4", 125, 147, 0);
			screenGraphics.fillRect(60, 178, 40, 2);
			screenGraphics.drawString("5", 105, 170, 0);
			screenGraphics.fillRect(60, 200, 20, 2);
			screenGraphics.drawString("6", 85, 193, 0);
			screenGraphics.fillRect(60, 220, 0, 2);
			screenGraphics.drawString("7", 65, 213, 0);
			break;
		}
	}

	public static int dialogStep = 0;
	private static int resultX = 0;
	private static int resultY = 0;
	private static int resultW = 0;
	private static int resultH = 0;
	private static int portraitX;
	private static boolean hitFlash;
	private static int flashStep = 0;
	private static int flashX = 0;
	private static int flashY = 0;
	private static int[] scoreBreakdown = new int[5];
	private static boolean flipped;
	private static boolean flipDown;
	private static int plane1X;
	private static int plane1Y;
	private static int plane2X;
	private static int plane2Y;
	private static int bar1;
	private static int bar2;
	private static int bar3;
	private static int levelCount = 1;
	private static int tipIndex;

	/**
	 * The bar grows with sceneStep, reaching 170 pixels at 100; step 50 shows 85. The hint text
	 * gameStrings[39 + tipIndex] changes with each setScene.
	 */
	private static void drawLoading() {
		drawDialog(2);
		setClipRect(33, 290, sceneStep * 170 / 100, 25);
		menuSprites.draw(0, 41, 120, 310, false, false, 0);
		screenGraphics.setClip(0, 0, 240, 320);
		menuSprites.draw(0, 40, 120, 310, false, false, 0);
		menuSprites.draw(0, 58, 120, 220, false, false, 0);
		drawBitmapText(0, "小提示", 0, 120, 120, 1, 240, 1);
		screenGraphics.setColor(57087);
		screenGraphics.setClip(0, 0, 240, 320);
		GameUtil.drawWrappedText(screenGraphics, gameStrings[39 + tipIndex], 0, new int[] { 0,
				53, 140, 130, 320 }, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The column's place and size are fixed, and percent sets its height: it fills upward from y
	 * 260 at x 214, 195 pixels at 100 percent, so 50 percent fills 97 pixels. Even percentages add
	 * a line across the top.
	 */
	private static void drawPowerBar(int x, int y, int w, int percent, int h,
			boolean showTop, boolean showLine) {
		screenGraphics.setClip(0, 0, 240, 320);
		if (percent > 0) {
			if ((y = percent * 195 / 100) > 195) {
				y = 195;
			}
			screenGraphics.setColor(16776960);
			screenGraphics.fillRect(214, 260 - y, 7, y);
			if (percent % 2 == 0) {
				screenGraphics.setColor(16711680);
				screenGraphics.drawLine(214, 260 - y, 221, 260 - y);
			}
		}
	}

	/**
	 * Maps a single digit code from 0 to 4 to a text colour. Other digits leave the colour
	 * unchanged, and a non-digit throws, which drawRichText catches.
	 */
	private static void setColorByCode(Graphics graphics, String code) {
		switch (Integer.valueOf(code).intValue()) {
		case 0:
			graphics.setColor(16575680);
			break;
		case 1:
			graphics.setColor(16711680);
			break;
		case 2:
			graphics.setColor(65280);
			break;
		case 3:
			graphics.setColor(255);
			break;
		case 4:
			graphics.setColor(1433326);
			break;
		}
	}

	/**
	 * Draws marked-up text character by character in smallFont and returns {next page start, last
	 * revealed index}. 'c]' sets colour code c, '[' hides the character after it, '{' and the two
	 * characters after it are consumed with the first picking charMode, '}' draws a digit chosen
	 * by charMode, and '/' 'n' breaks the line. Characters past lastIndex appear one per call
	 * unless key 0 or a soft key is pressed, so 1024 shows short static texts at once.
	 */
	public static int[] drawRichText(String text, Graphics graphics, int startIndex,
			int lastIndex, int x, int y, int maxWidth, int maxHeight, int unused) {
		int[] result = new int[2];
		String nextString = "";
		try {
			char[] ch = { '/', 'n' };
			Font font;
			int charWidth = (font = smallFont).charWidth('宽');
			int width = font.charWidth('0');
			int lineHeight = font.getHeight() + 1;
			int maxCols = maxWidth / charWidth;
			int maxRows = maxHeight / lineHeight;
			int rowCount = 0;
			int colCount = 0;
			int curX = x;
			int curY = y;
			int lastFlag = lastIndex;
			int nextStart = startIndex;
			// Text starts in the default colour until a colour mark changes it.
			graphics.setColor(16575680);
			// When resuming mid-text, the colour is restored from the last colour mark at or
			// before startIndex.
			if (startIndex > 0) {
				for (int pos = startIndex; pos >= 0; pos--) {
					if (text.charAt(pos) == ']') {
						setColorByCode(graphics, text.substring(pos - 1, pos));
						break;
					}
				}
			}
			for (int pos = startIndex; pos < text.length(); pos++) {
				if (text.charAt(pos) == ']') {
					setColorByCode(graphics, text.substring(pos - 1, pos));
				} else if (text.charAt(pos) == '[') {
					pos++;
				} else {
					if (text.charAt(pos) == '}') {
						String digitText = text.substring(pos - 1, pos);
						StringBuffer buffer = new StringBuffer().append("");
						int digit = 0;
						if (charMode > 0) {
							switch (Integer.valueOf(digitText).intValue()) {
							case 0:
								if (charMode == 1) {
									digit = 0;
									break;
								}
								if (charMode == 2) {
									digit = 3;
								}
								break;
							case 1:
								if (charMode == 1) {
									digit = 0;
									break;
								}
								if (charMode == 2) {
									digit = 3;
								}
								break;
							case 2:
								if (charMode == 1) {
									digit = 0;
									break;
								}
								if (charMode == 2) {
									digit = 3;
								}
								break;
							}
						}
						nextString = buffer.append(digit).toString();
					} else {
						if (text.charAt(pos) == '{') {
							if (text.substring(pos + 1, pos + 2).equals("+")) {
								charMode = 1;
							} else if (text.substring(pos + 1, pos + 2).equals("-")) {
								charMode = 2;
							} else {
								charMode = 3;
							}
							pos += 2;
							continue;
						}
						// A line break is the two characters '/' and 'n', not a newline character.
						if (text.charAt(pos) == ch[0] && text.charAt(pos + 1) == ch[1]) {
							curX = x;
							curY += lineHeight;
							colCount = 0;
							rowCount++;
							pos++;
							continue;
						}
						// Spaces are skipped without moving the pen.
						if (text.charAt(pos) == ' ') {
							continue;
						}
					}
					graphics.setFont(smallFont);
					if (charMode > 0 && !nextString.equals("")) {
						GameUtil.drawOutlinedString(graphics, nextString, curX, curY, 0, 5330260,
								5330260);
						graphics.drawString(nextString, curX, curY, 0);
						curX += width;
						charMode = 0;
						nextString = "";
					} else {
						GameUtil.drawOutlinedString(graphics, String.valueOf(text.charAt(pos)),
								curX, curY, 0, 5330260, 5330260);
						graphics.drawString(String.valueOf(text.charAt(pos)),
								curX, curY, 0);
						// Digits advance by the width of '0'; everything else advances by the
						// width of a wide CJK character.
						if ((text.charAt(pos) >= '0') && (text.charAt(pos) <= '9')) {
							curX += width;
							digitFlag = true;
						} else {
							digitFlag = false;
						}
						if (!digitFlag) {
							curX += charWidth;
						}
					}
					if ((++colCount >= maxCols) && (curX >= maxWidth)) {
						curX = x;
						curY += lineHeight;
						colCount = 0;
						rowCount++;
					}
					// characters past the last shown one appear only while a key is held
					if (pos > lastFlag) {
						if (!isKeyPressed(196624)) {
							lastFlag = pos;
							break;
						}
						lastFlag = pos;
						if (rowCount == maxRows || pos == text.length() - 1) {
							result[0] = startIndex;
							result[1] = lastFlag;
							return result;
						}
					}
					// A full box waits on the page. In play, fire, the right soft key or key 0
					// (1179664 = 1048576 | 131072 | 16) starts the next page, or the next dialogue
					// line once the text is used up.
					if (rowCount >= maxRows) {
						if (isKeyPressed(1179664) && sceneId == 12) {
							resetInput();
							if ((nextStart = pos + 1) >= text.length()) {
								dialogStep = 0;
								dialogLine++;
								lastFlag = 0;
								nextStart = 0;
							}
						}
						break;
					}
					if (pos == text.length() - 1) {
						if (isKeyPressed(1179664) && sceneId == 12) {
							dialogStep = 0;
							dialogLine++;
							lastFlag = 0;
							nextStart = 0;
							resetInput();
						}
						break;
					}
				}
			}
			result[0] = nextStart;
			result[1] = lastFlag;
			return result;
		} catch (Exception error) {
			TraceLog.printTrace(error);
		}
		return result;
	}

	/**
	 * Advance width per character for each drawBitmapText mode. Mode 0 is always 12, mode 2 is 11
	 * and mode 3 is 20. Mode 1 gives 4 for ':' and '.', 6 to 9 for lower case, 10 for digits, 8
	 * for the other listed symbols, and 14 for anything else.
	 */
	private static int glyphWidth(int mode, char c) {
		switch (mode) {
		case 0:
			if (((c >= '0') && (c <= '9')) || (c == ':') || (c == '%')
					|| (c == '!')) {
				return 12;
			}
			return 12;
		case 1:
			if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'z'))
					|| (c == ':') || (c == '%') || (c == 'B') || (c == 'O')
					|| (c == 'S') || (c == '.') || (c == '-')) {
				if (((c == ':') || (c == '.') ? 1 : 0) != 0) {
					return 4;
				}
				if ((c >= 'a') && (c <= 'z')) {
					if (c == 'i')
						return 6;
					if (c == 'n') {
						return 9;
					}
					if ((c == 'g') || (c == 'a') || (c == 'd')) {
						return 8;
					}
					return 7;
				}
				if ((c >= '0') && (c <= '9')) {
					return 10;
				}
				return 8;
			}
			return 14;
		case 2:
			return 11;
		case 3:
			return 20;
		}
		return 0;
	}

	private static TileMap fontSprite;

	/**
	 * Draws text from fontSprite glyphs. A glyph's frame is its position in the concatenated
	 * tables: mode 0 uses the first 11 frames, mode 1 starts after them, mode 2 starts after the
	 * large table, and mode 3 starts after "1234567890/". A line holds characters while the width
	 * sum stays under 240, so mode 3 at 20 pixels fits 11. Align 8 right-aligns on startX and
	 * align 1 centres on it. Returns true only when it ends with y above the top.
	 */
	private static boolean drawBitmapText(int unusedIndex, String text, int from,
			int startX, int y, int align, int maxWidth, int charMode) {
		int end = 0;
		int length = text.length();
		// "lv." draws the frame just past the first three tables, the same frame mode 3 uses for
		// 'x'.
		if (text.equals("lv.")) {
			int count;
			if ((count = "1234567890+".length()
					+ "第一二三四五六关开读取中.是否启声音？按任意键继续始游戏设置帮助得分于信息退出确定返回正常困难评级总般结束重新暂停到主菜单通过最高人生命效乐血量卡六简度价保险重小提示跳过本无限1234567890x"
							.length() + "1234567890/".length()) >= 0) {
				fontSprite.draw(0, count, startX, y, false, false, 0);
			}
		} else {
			for (; from != length; from = end) {
				int nextWidth = 0;
				for (; end < length
						&& (nextWidth += glyphWidth(charMode, text.charAt(end))) < 240; end++) {
				}
				if (end >= length) {
					end = length;
				}
				if (y > 320)
					return false;
				if (y >= 0) {
					int penX = startX;
					if (align == 8) {
						penX = startX - nextWidth;
					} else if (align == 1) {
						penX = startX - nextWidth / 2;
					}
					for (int c = from; c < end; c++)
						try {
							char ch = text.charAt(c);
							int fix, match;

							switch (charMode) {
							case 0:
								if ((fix = "1234567890+".indexOf(ch)) >= 0) {
									fontSprite.draw(0, fix, penX, y, false,
											false, 0);
								}
								break;
							case 1:
								if ((match = "第一二三四五六关开读取中.是否启声音？按任意键继续始游戏设置帮助得分于信息退出确定返回正常困难评级总般结束重新暂停到主菜单通过最高人生命效乐血量卡六简度价保险重小提示跳过本无限1234567890x"
										.indexOf(ch)
										+ "1234567890+".length()) >= 0) {
									fontSprite.draw(0, match, penX, y, false,
											false, 0);
								}
								break;
							case 2:
								if ((match = "1234567890/".indexOf(ch)
										+ "1234567890+".length()
										+ "第一二三四五六关开读取中.是否启声音？按任意键继续始游戏设置帮助得分于信息退出确定返回正常困难评级总般结束重新暂停到主菜单通过最高人生命效乐血量卡六简度价保险重小提示跳过本无限1234567890x"
												.length()) >= 0) {
									fontSprite.draw(0, match, penX, y, false,
											false, 0);
								}
								break;
							case 3:
								if ((match = "x0123总得分".indexOf(ch)
										+ "1234567890+".length()
										+ "第一二三四五六关开读取中.是否启声音？按任意键继续始游戏设置帮助得分于信息退出确定返回正常困难评级总般结束重新暂停到主菜单通过最高人生命效乐血量卡六简度价保险重小提示跳过本无限1234567890x"
												.length()
										+ "1234567890/".length()) >= 0) {
									fontSprite.draw(0, match, penX, y, false,
											false, 0);
								}
								break;
							}
							penX += glyphWidth(charMode, ch);
						} catch (Exception ex) {
							TraceLog.printTrace(ex);
						}
				}
				if (end == length) {
					if (y < 0) {
						return true;
					}
					return false;
				}
				// Each further line steps down by currentFont's height plus one.
				y += currentFont.getHeight() + 1;
			}
		}
		if (y < 0) {
			return true;
		}
		return false;
	}

	private static void setClipRect(int x, int y, int w, int h) {
		screenGraphics.setClip(x, y, w, h);
	}

	/**
	 * Current entry in dialogTexts, or -1 when no dialog is running; drawRichText moves it on
	 * after each finished entry.
	 */
	static int dialogLine = -1;
	/**
	 * Last entry of the current run; drawHud ends the run once dialogLine passes it.
	 */
	static int dialogEnd = -1;
	private static int[] textOffset = new int[2];
	public static boolean dialogDone = true;
	public static boolean dialogActive;
	private static boolean digitFlag = false;
	private static int inputUnused1 = 0;
	private static int inputUnused2 = 0;
	private static int inputUnused3 = 0;
	/**
	 * Pending '{' mode for drawRichText, cleared after its '}' digit is drawn.
	 */
	private static int charMode = 0;

	private static int saveState;
	/**
	 * Font for rich text, soft-key captions and help callouts.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	/**
	 * Sets only the line spacing of drawBitmapText.
	 */
	private static Font currentFont = smallFont;

	/**
	 * Starts a save on the first call (encode, then background task 1) and polls it on later
	 * calls; it returns true once the task reports done and frees loadTask. loadTask is shared
	 * with the main menu's load, and saveState becomes 1 only after that load has finished, so the
	 * two do not run at once.
	 */
	private static boolean saveProgress() {
		if (loadTask == null) {
			encodeSave();
			loadTask = new BackgroundTask(1);
			loadTask.start();
		}
		if (loadTask.result) {
			loadTask = null;
			return true;
		}
		return false;
	}

	private static RecordStore recordStore;
	private static byte[] saveData = new byte[0];
	private static BackgroundTask loadTask;

	/**
	 * Opens or creates the SKY.sav store and reads record 1 into saveData. An empty store gets a
	 * record holding the current saveData, which is an empty array on the first run. Returns false
	 * only when the store operations throw.
	 */
	public static boolean loadSaveFile() {
		try {
			if ((recordStore = RecordStore.openRecordStore("SKY.sav", true))
					.getNumRecords() != 0) {
				saveData = recordStore.getRecord(1);
				recordStore.closeRecordStore();
			} else {
				recordStore.addRecord(saveData, 0, saveData.length);
				recordStore.closeRecordStore();
			}
			return true;
		} catch (Exception error) {
			TraceLog.printTrace(error);
			return false;
		}
	}

	/**
	 * Writes saveData as record 1, adding the record when the store is empty.
	 */
	public static boolean saveSaveFile() {
		try {
			if ((recordStore = RecordStore.openRecordStore("SKY.sav", true))
					.getNumRecords() != 0) {
				recordStore.setRecord(1, saveData, 0, saveData.length);
			} else {
				recordStore.addRecord(saveData, 0, saveData.length);
			}
			recordStore.closeRecordStore();
			return true;
		} catch (Exception error) {
			TraceLog.printTrace(error);
			return false;
		}
	}

	/**
	 * Layout: 1 byte for levelCount, 1 boolean for the second plane, then the 12 ints of
	 * bestScores, 50 bytes in all. Empty data keeps the defaults. A short record is logged, and
	 * fields read before the failure keep their new values. Returns true in every case.
	 */
	private static boolean decodeSave() {
		try {
			if (saveData != null && saveData.length > 0) {
				ByteArrayInputStream input = new ByteArrayInputStream(saveData);
				DataInputStream reader;
				levelCount = (reader = new DataInputStream(input)).readByte();
				unlockedNewModel = reader.readBoolean();
				for (int i = 0; i < bestScores.length; i++) {
					bestScores[i] = reader.readInt();
				}
				reader.close();
			}
		} catch (Exception error) {
			TraceLog.printTrace(error);
		}
		return true;
	}

	/**
	 * Writes into saveData the same 50-byte layout that decodeSave reads.
	 */
	private static boolean encodeSave() {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream writer;
			(writer = new DataOutputStream(output)).writeByte(levelCount);
			writer.writeBoolean(unlockedNewModel);
			for (int i = 0; i < bestScores.length; i++) {
				writer.writeInt(bestScores[i]);
			}
			writer.close();
			saveData = output.toByteArray();
		} catch (Exception error) {
			TraceLog.printTrace(error);
		}
		return true;
	}

	/**
	 * keyHeld holds the bits down last frame, keyPressed the bits newly down this frame, and
	 * keyRaw the live state from key and touch events.
	 */
	private static int keyHeld;
	private static int keyPressed;
	private static int keyRepeat;
	private static int keyLastHit;
	private static int keyStep;
	private static int keyRaw;
	/**
	 * Ring of full key states queued by events. One slot stays empty, so it holds at most 5
	 * states.
	 */
	private static int[] keyQueue = new int[6];
	private static int queueTail;
	private static int queueHead;

	/**
	 * Clears all key state and the queue. Touch handling and page turns call it, so a held or
	 * queued key does not act twice.
	 */
	private static void resetInput() {
		keyHeld = 0;
		keyPressed = 0;
		keyRepeat = 0;
		keyLastHit = 0;
		keyStep = 0;
		keyRaw = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		queueHead = 0;
		queueTail = 0;
	}

	/**
	 * Returns false and drops the state when the ring is full. keyRaw has already changed by then,
	 * so later snapshots or the live fallback still carry the change.
	 */
	private static boolean queueKey(int key) {
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		keyQueue[queueTail] = key;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	public static boolean isKeyHeld(int key) {
		if ((keyHeld & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean hasKeyInput() {
		return keyPressed != 0;
	}

	public static boolean isKeyPressed(int key) {
		if ((keyPressed & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Number keys and negative device codes share bits: 2 and -1 up (1), 8 and -2 down (2), 4 and
	 * -3 left (4), 6 and -4 right (8), 5 and -5 fire (1048576). -6 and -7 are the left (65536) and
	 * right (131072) soft keys. 0, 1, 3, 7, 9, '*' and '#' have their own bits, and any other key
	 * maps to 0.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0:
			return 16;
		case KEY_NUM1:
			return 32;
		case KEY_NUM2:
		case -1:
			return 1;
		case -3:
		case KEY_NUM4:
			return 4;
		case KEY_NUM7:
			return 2048;
		case KEY_NUM8:
		case -2:
			return 2;
		case KEY_POUND:
			return 32768;
		case KEY_STAR:
			return 16384;
		case KEY_NUM3:
			return 128;
		case KEY_NUM6:
		case -4:
			return 8;
		case KEY_NUM9:
			return 8192;
		case KEY_NUM5:
		case -5:
			return 1048576;
		case -6:
			return 65536;
		case -7:
			return 131072;
		default:
			return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		queueKey(keyRaw |= mask);
	}

	/**
	 * Clears the key's bit and queues the new state, so a release shows up on its own frame.
	 */
	protected final void keyReleased(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		queueKey(keyRaw &= ~mask);
	}

	protected final void pointerPressed(int x, int y) {
		// The game area is drawn translated by (60, 20), so the touch is moved into it.
		int mask = touchToMask(x - 60, y - 20);
		queueKey(keyRaw |= mask);
	}

	/**
	 * Lifting the finger clears all input, so a tap acts as a press followed by a release.
	 */
	protected final void pointerReleased(int x, int y) {
		resetInput();
	}

	/**
	 * Dragging adds input only during play.
	 */
	protected final void pointerDragged(int x, int y) {
		if (sceneId == 12) {
			int mask = touchToMask(x - 60, y - 20);
			queueKey(keyRaw |= mask);
		}
	}

	// maps a touch position to the key mask it stands for in the current scene
	private static int touchToMask(int x, int y) {
		// The bottom corners act as the soft keys in every scene.
		if (x <= 70 && y >= 295) {
			return 65536;
		}
		if (x > 170 && y >= 295) {
			return 131072;
		}
		if (sceneId == 2) {
			return 1048576;
		}
		if (sceneId == 3) {
			if (x < 90 && y > 240) {
				return 4;
			}
			if (x > 160 && y > 240) {
				return 8;
			}
			if (x > 90 && x < 160 && y > 240) {
				return 1048576;
			}
		} else if (sceneId == 28 || sceneId == 4) {
			if (x < 90 && y > 200) {
				return 4;
			}
			if (x > 160 && y > 200) {
				return 8;
			}
			if (x > 90 && x < 160 && y > 240) {
				return 1048576;
			}
		} else if (sceneId == 5 || sceneId == 29 || sceneId == 16) {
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
		} else if (sceneId == 12) {
			// In play, a touch is judged against the player's pixel position. Within the 40-pixel
			// band around the player, left or right of it steers sideways and above or below it
			// steers vertically; outside both bands the touch gives a diagonal. Each case clears
			// earlier input first, so directions replace each other rather than add up.
			if (y < 70 && x > 180) {
				resetInput();
				return 16;
			}
			if (x > Ship.player.posX >> 8 && y > (Ship.player.posY >> 8) - 20
					&& y < (Ship.player.posY >> 8) + 20) {
				resetInput();
				return 8;
			}
			if (x < Ship.player.posX >> 8 && y > (Ship.player.posY >> 8) - 20
					&& y < (Ship.player.posY >> 8) + 20) {
				resetInput();
				return 4;
			}
			if (y > Ship.player.posY >> 8 && x > (Ship.player.posX >> 8) - 20
					&& x < (Ship.player.posX >> 8) + 20) {
				resetInput();
				return 2;
			}
			if (y < Ship.player.posY >> 8 && x > (Ship.player.posX >> 8) - 20
					&& x < (Ship.player.posX >> 8) + 20) {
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
		} else if (sceneId == 22) {
			// Shop rows: a tap on a new row selects it, and a tap on the row already selected
			// returns fire.
			if (x > 20 && y < 103 && x < 230 && y > 70) {
				if (menuSelection == 0) {
					resetInput();
					return 1048576;
				}
				menuSelection = 0;
			} else if (x > 20 && x < 230 && y < 147 && y > 113) {
				if (menuSelection == 1) {
					resetInput();
					return 1048576;
				}
				menuSelection = 1;
			} else if (x > 20 && x < 230 && y < 189 && y > 155) {
				if (menuSelection == 2) {
					resetInput();
					return 1048576;
				}
				menuSelection = 2;
			} else if (x > 20 && x < 230 && y < 233 && y > 198) {
				if (menuSelection == 3) {
					resetInput();
					return 1048576;
				}
				menuSelection = 3;
			}
		}
		return 0;
	}

	/**
	 * Clears input so that keys held while the canvas was hidden do not register.
	 */
	public final void showNotify() {
		resetInput();
	}

	/**
	 * Being hidden pauses into scene 16 unless a help, options, pause, upload, ranking, shop or
	 * SMS send screen is already showing, and it stops the music in every case.
	 */
	public final void hideNotify() {
		if (sceneId != 28 && sceneId != 29 && sceneId != 16 && sceneId != 17
				&& sceneId != 24 && sceneId != 22 && sceneId != 23) {
			setScene(16);
		}
		GameUtil.closePlayer(bgm);
	}

	/**
	 * Frame loop: it asks for a repaint, then yields until 60 ms have passed since the frame
	 * began, about 16 frames per second. The wait also ends if the clock moves backwards. Once
	 * exitRequested is set, the MIDlet is destroyed and reported as destroyed.
	 */
	public final void run() {
		while (!exitRequested) {
			totalTime += System.currentTimeMillis() - lastTick;
			lastTick = System.currentTimeMillis();
			repaint();
			do {
				Thread.yield();
			} while (System.currentTimeMillis() < lastTick + 60L
					&& System.currentTimeMillis() >= lastTick);
		}
		try {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} catch (MIDletStateChangeException error) {
			error.printStackTrace();
		}
	}
}
