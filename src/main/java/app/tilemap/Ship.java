/*
 * Runs the pooled game objects, each picked by an integer type: the player and its attached parts,
 * pickups, explosion particles, enemies, trigger markers and six bosses. A ship is filled either
 * from a stage record by activate or directly by spawn, and enterState then does the per-type
 * setup, such as creating parts and shot slots or starting boss music. On each tick update moves
 * the ship and runs its sub-state logic, and render draws it and advances its animation. When an
 * animation ends, render moves many enemies and bosses to their next sub-state, so the two methods
 * together form each state machine. Positions, velocities and boxes are in 1/256 px units, and
 * much state is static and shared: player, activeBoss, the boss entry and dialogue flags, and the
 * scratch boxes tmpBoxA to tmpBoxC.
 */
package app.tilemap;

import app.core.GameUtil;
import app.core.SaveData;
import app.core.TraceLog;
import app.render.Renderable;
import app.stage.Effect;
import app.stage.StageRenderer;

/**
 * Coordinates are fixed point with 8 fractional bits: posX >> 8 gives pixels on the 320 by 240
 * canvas that render clips to, so 2560 is 10 px. Angles are in degrees and are passed to
 * GameUtil.scaleSin and GameUtil.scaleCos.
 */
public final class Ship implements Renderable {
	/**
	 * The current player ship, assigned when a type 0 or 7 ship runs enterState. Pickups, beam
	 * binding, damage and updateTransition read it directly, so those paths expect it to be set.
	 */
	public static Ship player;
	/**
	 * Last weapon pickup kind (0, -2 or -3), or -1 for none. enterState copies it into the
	 * player's slot 0 shot, so a chosen weapon survives respawn and re-entry.
	 */
	private static int savedShotType = -1;
	/**
	 * Part animation chosen on the first entry and reused on later ones when soundFlags[2] is set; -1
	 * means none has been chosen yet.
	 */
	public static int startFrame = -1;
	/**
	 * Boss set by the boss branches of enterState. applyDamage ignores every hit while this boss
	 * is set but no longer active.
	 */
	public static Ship activeBoss;
	/**
	 * Remaining lives. They are refilled to 3 on player entry when zero or less and decremented
	 * when the death animation ends. The extra-life pickup raises them only while they are below
	 * 3.
	 */
	public static int lives;
	/**
	 * Weapon pickups collected so far. Only the first four raise GameScreen.weaponLevel, which is
	 * capped at 5.
	 */
	public static int pickupCount;
	/**
	 * Mirrors savedShotType whenever a weapon pickup is collected; takeDamage compares it with -2.
	 */
	public static int shotMode;
	/**
	 * Either 0 or 1. It picks the part animation (21 or 39), the shot setup, the special attack
	 * and, for 1, the planeBonus values.
	 */
	public static int planeType;
	public int health;
	public int maxHealth;
	/**
	 * Last direction on each axis and on each diagonal. horizontalKey, verticalKey, diagonalKeyA
	 * and diagonalKeyB turn each flag into one of two key codes. The movement sub-states test
	 * those codes to decide when to return to idle.
	 */
	private static boolean movingRight;
	private static boolean movingUp;
	private static boolean movingDiagA;
	private static boolean movingDiagB;
	/**
	 * Special attack uses left. It is refilled to 3 on entry and respawn when soundFlags[3] is 0.
	 */
	public static int ammo;
	/**
	 * Set when the special fires and when a boss dies. While it is set, a finite special cannot
	 * fire, and update does not release an inactive boss.
	 */
	public static boolean bigShake;
	/**
	 * Set when a captured beam (variant not 0) finishes while part animation 17 plays. It is
	 * cleared when such a beam instead frees its slot and damages its ship.
	 */
	public static boolean captureHeld;
	/**
	 * Set when a type 17, 20 or 21 ship, or a type 10 of variant 5 or 7, is destroyed.
	 */
	public static boolean smallShake;
	/**
	 * State machine value for each type. For the player, -1 is dying, 0 idle, 1 to 8 moving in one
	 * of eight directions, and 10 rising after a respawn. For bosses, 0 runs the step schedule and
	 * 1 to 3 each run one shot slot. The end-of-animation handling in render also writes it.
	 */
	public int subState = 0;
	/**
	 * Set by engage. While it is set, layer 5 ships below type 43 get a marker part in children[4]
	 * and steer the player's beams listed in attachedSlots.
	 */
	public boolean engaged;
	/**
	 * Makes an inactive ship spawn a type 5 pickup through dropPickup before it is released.
	 */
	public boolean dropsPickup;
	/**
	 * Indexes into player.projectiles of the beams bound to this ship by engage. 0 marks a free
	 * entry, so beam slot 0 is never bound.
	 */
	private int[] attachedSlots = new int[8];
	/**
	 * Attached ships. Most update branches copy this ship's position into every non-null entry
	 * each tick. The length comes from params[2] in activate, or is 5 for the types that
	 * enterState sets up.
	 */
	public Ship[] children;
	/**
	 * Shot slots. Slot 0 is the main shot. The player uses slots 1 to 5 for beams, and bosses use
	 * slots 0 to 2 for their three attack patterns.
	 */
	public BeamEffect[] projectiles;
	public int spawnCount;
	/**
	 * Read from params[6]; a value of -1 there gives the default of 8.
	 */
	public int fireRate;
	/**
	 * Age in ticks after which a type 19 to 23 or 29 ship starts advancing the shared idleTimer.
	 */
	public int idleLimit;
	/**
	 * Shared buffers that computeBoxes fills as [left, top, right, bottom]. Every ship's update
	 * overwrites them, so a box stays valid only until the next ship runs. Pickups test the player
	 * against tmpBoxA right after filling it.
	 */
	public static int[] tmpBoxA = new int[4];
	public static int[] tmpBoxB = new int[4];
	public static int[] tmpBoxC = new int[4];
	/**
	 * Used only by overlaps, for the ship whose box is being tested.
	 */
	private static int[] scratchBox = new int[4];
	/**
	 * Passed to TileMap.draw, and copied into attackLevel when a boss takes a hit.
	 */
	public int hitZone;
	/**
	 * Boss hit tracker kept by takeDamage. A hit on a new zone while a different zone 1, 2 or 3 is
	 * recorded turns it into 4, 5 or 6.
	 */
	public static int attackLevel;

	// Fixed [left, top, right, bottom] offsets in px for boxes 0, 1 and 3 of bosses 31 and 37, of
	// boss 33, and of bosses 35, 39 and 41 (see computeBoxes).
	private static int[] boss31Box0 = { -100, -60, -40, -10 };
	private static int[] boss31Box1 = { 40, -60, 100, -10 };
	private static int[] boss31Box3 = { -30, -80, 30, 30 };
	private static int[] boss33Box0 = { -100, -100, -20, 30 };
	private static int[] boss33Box1 = { 20, -100, 100, 30 };
	private static int[] boss33Box3 = { -20, -50, 20, 20 };
	private static int[] boss35Box0 = { -100, -50, -20, 30 };
	private static int[] boss35Box1 = { -20, -50, 20, 30 };
	private static int[] boss35Box3 = { 20, -50, 100, 30 };
	/**
	 * When false, render sets finished after the animation has ended maxCycles times, and update
	 * releases the ship on its next tick.
	 */
	public boolean looping;
	/**
	 * Set by render each time the current animation reaches its end, and cleared by setAnimation.
	 * The dying player waits for it before losing a life.
	 */
	private boolean stateChanged;
	public int type;
	protected int animation;
	/**
	 * Image frame drawn now, taken from spriteDef.points for the current animation.
	 */
	private int frameIndex;
	/**
	 * Step within the animation; loadFrame resets it to 0.
	 */
	private int frameTick;
	protected int phase;
	/**
	 * Completed passes of the animation. For a non-looping ship, render finishes the ship when
	 * this equals maxCycles.
	 */
	private int cycleCount;
	protected int maxCycles;
	/**
	 * Ticks since spawn, incremented at the end of every update. Paths, pickups and particles time
	 * their behaviour on it.
	 */
	protected int age;
	protected int posX;
	protected int posY;
	/**
	 * Sets drawing order and coordinate space. Layers 10 to 12 are drawn and boxed in screen
	 * space, while lower layers are shifted by GameScreen.scrollDelta. Layers 5 and 6 also turn on
	 * path steering in updateMovement.
	 */
	public int layer;
	private int velX;
	private int velY;
	protected int speed;
	private int accelX;
	private int accelY;
	protected int angle;
	/**
	 * Movement script for updatePath, or -1 for none. It is read from params[1].
	 */
	protected int pathType;
	private boolean flipVertical;
	private boolean flipHorizontal;
	private int imageIndex;
	private TileMap spriteDef;
	/**
	 * Pool slot, or -1 when the ship is free. activate refuses a ship whose index is 0 or more.
	 */
	public int index;
	/**
	 * Stage record the ship was loaded from. Trigger records use it to mark GameScreen.mapFlags.
	 */
	public int recordIndex;
	public boolean active;
	public static boolean levelComplete;
	public static boolean secondLifeUsed;
	/**
	 * Keeps the ship from being released when it leaves the release rectangle at the end of
	 * update.
	 */
	private boolean entering;
	/**
	 * Forces release at the end of update, wherever the ship is.
	 */
	private boolean finished;
	/**
	 * Shared by all type 19 to 23 and 29 ships. Each one past its idleLimit adds one per tick, so
	 * several such ships advance it faster.
	 */
	private static int idleTimer;
	/**
	 * Set by showDialogue. Each boss entry clears it, so the boss intro is requested once per
	 * boss.
	 */
	private static boolean introShown;
	/**
	 * Boss schedule counter. It is set to 0 when the entry flight ends and advanced in sub-state
	 * 0, which compares it against the attack timetable.
	 */
	private int stepCount;
	/**
	 * True during a boss's entry flight. Orbiting bosses start orbit only once it clears.
	 */
	public static boolean bossIncoming;
	/**
	 * Makes the boss 31 warning (message 111) play on the first tick its health is at or below two
	 * thirds.
	 */
	private static boolean warned;
	/**
	 * Orbit angle in degrees, shared by every boss that calls orbit.
	 */
	private static int angleCounter;
	/**
	 * Orbit centre, saved when an orbiting boss ends its entry flight.
	 */
	private static int savedX;
	private static int savedY;
	/**
	 * [0] is extra damage per hit, [1] the player's speed boost in px, and [2] and [3] player
	 * health bonuses. All apply only when planeType is 1.
	 */
	private static int[] planeBonus = { 1, 3, 100, 60 };
	/**
	 * swayOffset is the player's vertical step in px per tick during updateTransition, and
	 * swayStep changes it each tick.
	 */
	static int swayOffset = -20;
	static int swayStep = 1;
	/**
	 * Ticks since the last movement key. It is incremented once per ship update rather than once
	 * per frame, and readInput resets it.
	 */
	private static int idleFrames;
	/**
	 * First child index that the player's position sync covers. spawnChildren sets it to 2 only
	 * while it runs.
	 */
	private static int childCount = 0;
	/**
	 * Ticks since the special last fired. Because it is incremented before the check on each
	 * player tick, the starting 90 already allows a first use.
	 */
	public static int fireCooldown = 90;
	/**
	 * Player invulnerability ticks. The count is held at 100 during the respawn rise and then
	 * falls once per player tick; applyDamage ignores hits while it is above 0.
	 */
	private static int invulnTicks;
	private boolean toggleFlag = false;
	/**
	 * Player beams in flight. engage adds one when it launches a beam, and updateShots removes one
	 * when a beam ends.
	 */
	public static int energyUsed;
	/**
	 * Set on a hit. render uses it to flash the hit image and clears it after one flash for
	 * non-boss ships.
	 */
	private boolean damaged;
	/**
	 * Values read by activate from each record: [0] health, [1] path type (spawnCount for bosses),
	 * [2] size of children and projectiles, [3] to [5] slot 0 shot, [6] fire rate, [9] speed in
	 * px, [10] angle, [11] horizontal flip, [12] type 10 variant, [13] spawnCount and [14]
	 * idleLimit. Type 43 records use their own layout.
	 */
	private short[] params;

	/**
	 * Takes a ship from GameScreen.spawnActor, sets it up from the arguments, and then runs
	 * loadFrame and enterState. spriteDef must be set before loadFrame, which reads the
	 * animation's first frame from it. flipHorizontal is set before setMotion so that the x
	 * velocity comes out mirrored.
	 */
	public static Ship spawn(int type, int animation, int pathType, int posX, int posY, int unusedInt, int speed,
			int angle, boolean flipHorizontal, boolean unusedFlag) {
		Ship ship = GameScreen.spawnActor(-1, true);
		ship.looping = true;
		ship.posX = posX;
		ship.posY = posY;
		ship.type = type;
		ship.animation = animation;
		ship.spriteDef = GameScreen.sprites[type];
		ship.flipHorizontal = flipHorizontal;
		ship.flipVertical = false;
		ship.projectiles = null;
		ship.angle = angle;
		ship.pathType = pathType;
		ship.setMotion(ship.posX, ship.posY, speed, 0, angle);
		ship.speed = speed;
		ship.cycleCount = 0;
		ship.maxCycles = 0;
		ship.age = 0;
		ship.entering = false;
		ship.phase = 0;
		ship.loadFrame();
		ship.enterState();
		return ship;
	}

	/**
	 * Creates the BeamEffect for a shot slot, bound to this ship. The slot must be below
	 * projectiles.length, so callers rely on the array size from params[2] or from their own
	 * setup.
	 */
	private void addShot(int slot, int kind, int unusedInt, int offsetY, int spriteIndex, int imageId) {
		this.projectiles[slot] = new BeamEffect(kind, this, 0, offsetY, spriteIndex, imageId);
	}

	/**
	 * Returns the ship to the pool. It returns false if the ship is already free (index below 0);
	 * otherwise reset clears the state and the index becomes -1.
	 */
	final boolean release() {
		if (this.spriteDef != null) {
			this.spriteDef = null;
		}

		if (this.projectiles != null) {
			this.projectiles = null;
		}

		if (this.index < 0) {
			return false;
		} else {
			this.reset();
			this.index = -1;
			return true;
		}
	}

	/**
	 * Marks the ship active, clears engaged and finished, sets the default layer 5 and then runs
	 * the setup for its type. The player branch needs at least 4 children and 6 projectile slots,
	 * both sized from params[2] by activate.
	 */
	public final void enterState() {
		this.active = true;
		this.engaged = false;
		this.finished = false;
		this.layer = 5;
		switch (this.type) {
			case 0:
			case 7: {
				Ship ship = player = this;
				ship.posX = 40960;
				// GameScreen.difficulty and Ship.planeType are separate settings. The first
				// halves health and the second adds a bonus: a base of 300 gives 400 or 300 when
				// the first is 0, and 210 or 150 otherwise. maxHealth is changed in place, so
				// every call applies this again.
				if (GameScreen.difficulty == 0) {
					if (planeType == 1) {
						ship.maxHealth += planeBonus[2];
						ship.health = ship.maxHealth;
					} else {
						ship.health = ship.maxHealth;
					}
				} else {
					if (planeType == 1) {
						ship.maxHealth = ship.maxHealth / 2 + planeBonus[3];
						ship.health = ship.maxHealth;
					} else {
						ship.maxHealth /= 2;
						ship.health = ship.maxHealth;
					}
				}

				ship.layer = 10;
				ship.subState = 0;
				if (lives <= 0) {
					lives = 3;
				}

				if (secondLifeUsed) {
					secondLifeUsed = false;
				}

				ship.entering = true;
				// With soundFlags[3] at 0, the special is refilled to 3 on every entry and respawn;
				// otherwise the remaining count carries over.
				if (SaveData.soundFlags[3] == 0) {
					ammo = 3;
				}

				// Reuses the part animation from an earlier entry when soundFlags[2] is set. The
				// switch below records that animation in startFrame.
				if (SaveData.soundFlags[2] != 0 && startFrame != -1) {
					// The two side parts sit 30 px (7680) either side of the player, and the left
					// one is mirrored.
					ship.children[0] = spawn(1, startFrame, ship.pathType, ship.posX - 7680, ship.posY, -1, -1, -1, true,
							false);
					ship.children[0].layer = 11;
					ship.children[1] = spawn(1, startFrame, ship.pathType, ship.posX + 7680, ship.posY, -1, -1, -1, false,
							false);
					ship.children[1].layer = 11;
					ship.addShot(0, 0, 0, 0, 1, 0);
				} else {
					switch (planeType) {
						case 0:
							ship.children[0] = spawn(1, 21, ship.pathType, ship.posX - 7680, ship.posY, -1, -1, -1,
									true, false);
							ship.children[0].layer = 11;
							ship.children[1] = spawn(1, 21, ship.pathType, ship.posX + 7680, ship.posY, -1, -1, -1,
									false, false);
							ship.children[1].layer = 11;
							ship.addShot(0, 0, 0, 0, 1, 0);
							startFrame = 21;
							break;
						case 1:
							ship.children[0] = spawn(1, 39, ship.pathType, ship.posX - 7680, ship.posY, -1, -1, -1,
									true, false);
							ship.children[0].layer = 11;
							ship.children[1] = spawn(1, 39, ship.pathType, ship.posX + 7680, ship.posY, -1, -1, -1,
									false, false);
							ship.children[1].layer = 11;
							ship.addShot(0, -3, 0, 2560, 1, 0);
							startFrame = 39;
							break;
						default:
							break;
					}
				}

				// Replays the last weapon pickup on slot 0, overriding the kind just set by
				// addShot.
				if (savedShotType != -1) {
					player.projectiles[0].kind = savedShotType;
				}

				// Children 2 and 3 start with animation 0; respawn and updateTransition later give
				// them visible animations. entering keeps all four parts from being released while
				// off screen.
				ship.children[0].entering = true;
				ship.children[1].entering = true;
				ship.children[2] = spawn(1, 0, ship.pathType, ship.posX, ship.posY, -1, -1, -1, false, false);
				ship.children[2].layer = 11;
				ship.children[2].entering = true;
				ship.children[3] = spawn(1, 0, ship.pathType, ship.posX, ship.posY, -1, -1, -1, false, false);
				ship.children[3].layer = 11;
				ship.children[3].entering = true;

				// Slots 1 to 5 are the player's beams, created with kind -1. engage later picks
				// one by GameScreen.beamSlot and launches it.
				for (int i = 1; i < 6; ++i) {
					ship.addShot(i, -1, 0, 0, 1, 0);
				}

				return;
			}
			case 1: {
				Ship ship = this;
				// Part animation 18 is pinned to x 160 px on layer 12 and closes the background
				// music player. render later chains it through animations 19 and 20.
				if (ship.animation == 18) {
					ship.layer = 12;
					ship.posX = 40960;
					GameUtil.closePlayer(GameScreen.bgmPlayer);
				}

				return;
			}
			case 5:
				this.layer = 12;
				return;
			// params[12] picks the sprite type of two attached ships. Child 1 (animation 17, layer
			// 6) takes this ship's angle, and updateMovement later picks its frame from that
			// angle. Child 2 (animation 1) gets angle 0, and both take health from params[0].
			case 10: {
				Ship ship = this;
				// Every child is cleared first, so only the variant's two ships remain attached.
				for (int i = 0; i < ship.children.length; ++i) {
					ship.children[i] = null;
				}

				switch (ship.params[12]) {
					case 0:
						ship.children[1] = spawn(27, 17, ship.pathType, ship.posX, ship.posY, -1, 0, ship.angle,
								false, false);
						ship.children[2] = spawn(27, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 7;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					case 1:
						ship.children[1] = spawn(24, 17, -1, ship.posX, ship.posY, -1, 0, ship.angle, false, false);
						ship.children[2] = spawn(24, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 7;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					case 2:
						ship.children[1] = spawn(16, 17, -1, ship.posX, ship.posY, -1, 0, ship.angle, false, false);
						ship.children[2] = spawn(16, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 7;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					case 3:
						ship.children[1] = spawn(26, 17, ship.pathType, ship.posX, ship.posY, -1, 0, ship.angle,
								false, false);
						ship.children[2] = spawn(26, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 7;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					case 4:
						ship.children[1] = spawn(15, 17, ship.pathType, ship.posX, ship.posY, -1, 0, ship.angle,
								false, false);
						ship.children[2] = spawn(15, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 7;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					case 5:
						ship.children[1] = spawn(30, 17, ship.pathType, ship.posX, ship.posY, -1, 0, ship.angle,
								false, false);
						ship.children[2] = spawn(30, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 7;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					case 6:
						ship.children[1] = spawn(25, 17, ship.pathType, ship.posX, ship.posY, -1, 0, ship.angle,
								false, false);
						ship.children[2] = spawn(25, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 7;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					case 7:
						ship.children[1] = spawn(18, 17, -1, ship.posX, ship.posY, -1, 0, ship.angle, false, false);
						ship.children[2] = spawn(18, 1, ship.pathType, ship.posX, ship.posY, -1, 0, 0, false, false);
						ship.children[1].layer = 6;
						ship.children[2].layer = 9;
						ship.children[1].health = ship.params[0];
						ship.children[2].health = ship.params[0];
						break;
					default:
						break;
				}

				return;
			}
			case 11:
			case 12:
			case 13:
			case 14: {
				Ship ship = this;
				ship.layer = 8;
				// Only type 11 gets an attached part (animation 13), drawn on the same layer.
				if (ship.type == 11) {
					ship.children[1] = spawn(1, 13, -1, ship.posX, ship.posY, -1, -1, -1, false, false);
					ship.children[1].layer = 8;
				}

				return;
			}
			case 15:
			case 16:
			case 18:
			case 27:
				return;
			case 17:
			case 20:
			case 25:
			case 28:
			case 30: {
				// Replaces the array from activate with five empty slots, so children[4] exists
				// for the marker that update adds once engage has run.
				this.children = new Ship[5];
				return;
			}
			case 19:
			case 21:
			case 22:
			case 23:
			case 29:
				return;
			case 31: {
				Ship ship = this;
				// Boss setup: slots 0 to 2 hold the three attack patterns run by sub-states 1 to
				// 3. bossIncoming marks the entry flight, and introShown is cleared so the intro
				// dialogue opens later.
				ship.addShot(0, 97, 0, 0, 32, 2);
				ship.addShot(1, 98, 0, 0, 32, 4);
				ship.addShot(2, 99, 0, 0, 32, 5);
				ship.setMotion(ship.posX, ship.posY, 1024, 0, 0);
				bossIncoming = true;
				introShown = false;
				GameScreen.bossActive = true;
				activeBoss = this;
				GameScreen.playStageMusic(15);
				return;
			}
			case 33: {
				Ship ship = this;
				ship.addShot(0, 94, 0, 0, 34, 20);
				ship.addShot(1, 95, 0, 0, 34, 1);
				ship.addShot(2, 96, 0, 0, 34, 3);
				ship.setMotion(ship.posX, ship.posY, 1024, 0, 0);
				bossIncoming = true;
				introShown = false;
				GameScreen.bossActive = true;
				activeBoss = this;
				GameScreen.playStageMusic(15);
				return;
			}
			case 35: {
				Ship ship = this;
				ship.addShot(0, 91, 0, 0, 36, 7);
				ship.addShot(1, 92, 0, 0, 36, 2);
				ship.addShot(2, 93, 0, 0, 36, 8);
				ship.setMotion(ship.posX, ship.posY, 1280, 0, 270);
				bossIncoming = true;
				introShown = false;
				GameScreen.bossActive = true;
				activeBoss = this;
				GameScreen.playStageMusic(15);
				return;
			}
			case 37: {
				Ship ship = this;
				ship.addShot(0, 88, 0, 0, 38, 2);
				ship.addShot(1, 89, 0, 0, 38, 3);
				ship.addShot(2, 99, 0, 0, 38, 6);
				ship.setMotion(ship.posX, ship.posY, 1024, 0, 0);
				bossIncoming = true;
				introShown = false;
				GameScreen.bossActive = true;
				activeBoss = this;
				GameScreen.playStageMusic(15);
				return;
			}
			case 39: {
				Ship ship = this;
				ship.addShot(0, 91, 0, 0, 40, 6);
				ship.addShot(1, 86, 0, 0, 40, 1);
				ship.addShot(2, 87, 0, 0, 40, 1);
				ship.setMotion(ship.posX, ship.posY, 1280, 0, 270);
				bossIncoming = true;
				introShown = false;
				GameScreen.bossActive = true;
				activeBoss = this;
				GameScreen.playStageMusic(15);
				return;
			}
			case 41: {
				Ship ship = this;
				ship.addShot(0, 82, 0, 0, 42, 3);
				ship.addShot(1, 83, 0, 0, 42, 2);
				ship.addShot(2, 84, 0, 0, 42, 1);
				ship.setMotion(ship.posX, ship.posY, 1024, 0, 0);
				bossIncoming = true;
				introShown = false;
				GameScreen.bossActive = true;
				activeBoss = this;
				GameScreen.playStageMusic(15);
				return;
			}
			case 43: {
				// Trigger record. Animation 0 sets bit 16 in GameScreen.mapFlags for the record
				// and opens dialogue lines params[1] to params[2] when dialogue is ready. A
				// params[0] of 1 also spawns a type 44 ship at the player.
				Ship ship = this;
				if (ship.animation == 0) {
					GameScreen.mapFlags[ship.recordIndex] |= 16;
					GameScreen.dialogActive = true;
					GameScreen.dialogStep = 0;
					if (GameScreen.dialogueReady) {
						GameScreen.dialogueReady = false;
						GameScreen.dialogueStart = ship.params[1];
						GameScreen.dialogueEnd = ship.params[2];
					}

					if (ship.params[0] == 1) {
						spawn(44, 0, -1, player.posX, player.posY, -1, 0, -1, false, false);
					}
				}

				if (ship.animation == 1) {
					// Animation 1 places one Effect, built from params[3] to params[6], in the
					// first empty slot among stageObjects 0 to 2. If all three are taken, nothing
					// is added.
					for (int i = 0; i < 3; ++i) {
						if (StageRenderer.stageObjects[i] == null) {
							StageRenderer.stageObjects[i] = new Effect(ship.params[5], ship.params[6], ship.params[4],
									GameScreen.stageImages[ship.params[3]]);
							break;
						}
					}
				}

				return;
			}
			case 45:
				this.layer = 8;
				return;
			default:
				break;
		}
	}

	/**
	 * Per-tick logic. An inactive ship is handled first: bosses and the player stay in the pool,
	 * while other ships may drop a type 5 ship through dropPickup and are then released.
	 */
	public final void update() {
		if (!this.active) {
			// A boss that goes inactive while bigShake is false is released, and the game
			// switches to state 19.
			if (!bigShake && this.type >= 31 && this.type <= 41) {
				GameScreen.releaseShip(this.index);
				GameScreen.changeState(19);
				return;
			}

			if (this == player || this.type >= 31 && this.type <= 41) {
				return;
			}

			if (this.dropsPickup) {
				this.dropPickup();
			} else if (this.type == 10 && this.params[12] == 2) {
				this.dropPickup();
			}

			GameScreen.releaseShip(this.index);
			return;
		}

		// The branches below run by type. After them every ship ages by one tick, engaged ships
		// steer their bound beams, and ships that are off screen or finished are released.
		switch (this.type) {
			case 0:
			case 7: {
				// No player logic runs in states 18, 19 and 15; updateTransition moves the player
				// in state 18.
				if (GameScreen.gameState == 18 || GameScreen.gameState == 19 || GameScreen.gameState == 15) {
					return;
				}

				Ship ship = this;
				int boost;
				// Marking the player damaged on every invulnerable tick keeps render flashing it.
				if (invulnTicks > 0) {
					ship.damaged = true;
					--invulnTicks;
				}

				++fireCooldown;
				if (planeType == 1) {
					// On planeType 1 the player moves planeBonus[1] << 8 = 768 faster: 13 px per
					// tick instead of 10 (2560).
					boost = planeBonus[1] << 8;
				} else {
					boost = 0;
				}
				// The labelled block lets a sub-state skip the health check and part sync below
				// with break movement.
				movement: {
					switch (ship.subState) {
						// While dying, all parts are set to animation 0 each tick until render
						// sets stateChanged at the end of death animation 8.
						case -1:
							for (int i = 0; i < ship.children.length; ++i) {
								if (ship.children[i] != null && ship.children[i].index != -1) {
									ship.children[i].setAnimation(0);
								}
							}

							if (ship.stateChanged) {
								--lives;
								// Each death drops a weapon pickup 30 px above the wreck, with
								// animation 1 plus randomRange(0, 3) and a random angle.
								spawn(5, 1 + GameUtil.randomRange(0, 3), -1, ship.posX, ship.posY - 7680, -1,
										1024, GameUtil.randomRange(-360, 360), false, false).layer = 9;
								if (lives > 0) {
									// Respawn happens at 160, 290 px. Sub-state 10 then lifts the
									// ship 10 px per tick until it is above 200 px.
									ship.posX = 40960;
									ship.posY = 74240;
									ship.setAnimation(1);
									ship.subState = 10;

									for (int i = 0; i < ship.children.length; ++i) {
										if (ship.children[i] != null && ship.children[i].index != -1) {
											ship.children[i].setAnimation(0);
										}
									}

									if (planeType == 0) {
										ship.children[2].setAnimation(1);
									} else {
										ship.children[2].setAnimation(2);
									}

									// Both plane types restore the same part animations here, with
									// startFrame holding the animation recorded by enterState.
									switch (planeType) {
										case 0:
											ship.children[0].setAnimation(startFrame);
											ship.children[1].setAnimation(startFrame);
											ship.children[3].setAnimation(14);
											break;
										case 1:
											ship.children[0].setAnimation(startFrame);
											ship.children[1].setAnimation(startFrame);
											ship.children[3].setAnimation(14);
											break;
										default:
											break;
									}

									if (SaveData.soundFlags[3] == 0) {
										ammo = 3;
									}

									// With soundFlags[1] at 0, a respawn while secondLifeUsed is
									// false resets the weapon to level 2 and clears the pickup
									// count.
									if (SaveData.soundFlags[1] == 0 && !secondLifeUsed) {
										pickupCount = 0;
										GameScreen.weaponLevel = 2;
									}

									ship.health = ship.maxHealth;
								} else {
									// Out of lives: with soundFlags[0] set and the level not
									// complete, the continue (item 4) is offered in state 23 instead of
									// state 15.
									if (!levelComplete && SaveData.soundFlags[0] != 0) {
										SaveData.select((byte) 4);
										GameScreen.changeState(23);
										break movement;
									}

									// Game over: the parts are released, the player stays in the
									// pool as inactive, and the game moves to state 15.
									levelComplete = false;
									ship.active = false;
									ship.setAnimation(0);

									for (int i = 0; i < ship.children.length; ++i) {
										if (ship.children[i] != null && ship.children[i].index != -1) {
											GameScreen.releaseShip(ship.children[i].index);
										}
									}

									GameScreen.changeState(15);
								}
							}
							break;
						case 0:
							ship.readInput();
							// The special needs key 16, a cooldown over 90 ticks, and either
							// remaining uses with bigShake false or an ammo of -1, which is
							// never decremented. Firing sets bigShake, so further uses with a
							// finite ammo count wait until that flag is cleared.
							if (GameScreen.isKeyHit(16)
									&& ((!bigShake && ammo > 0 || ammo == -1) && fireCooldown > 90)) {
								fireCooldown = 0;
								if (ammo > 0) {
									--ammo;
								}

								if (planeType == 0) {
									bigShake = true;
									GameScreen.playSound(3);
									Ship first = spawn(8, 0, -1, 40960, 81920, -1, 5120, 180, true, false);
									first.maxCycles = 2;
									first.phase = 0;
									first.entering = true;
									first.looping = false;
									first.layer = 12;
									Ship second = spawn(8, 0, -1, 40960, 102400, -1, 5120, 180, true, false);
									second.maxCycles = 2;
									second.phase = 3;
									second.entering = true;
									second.looping = false;
									second.layer = 12;
									Ship third = spawn(8, 0, -1, 40960, 122880, -1, 5120, 180, true, false);
									third.maxCycles = 2;
									third.phase = 6;
									third.entering = true;
									third.looping = false;
									third.layer = 12;
								} else {
									bigShake = true;
									GameScreen.playSound(3);
									// Other plane types launch five type 9 ships in a column at y
									// 320, 270, 220, 170 and 120 px, with phases 0 to 20 in steps
									// of 5.
									Ship first = spawn(9, 0, -1, 40960, 81920, -1, 0, 180, false, false);
									first.maxCycles = 0;
									first.phase = 0;
									first.looping = false;
									first.layer = 12;
									Ship second = spawn(9, 0, -1, 40960, 69120, -1, 0, 180, false, false);
									second.maxCycles = 0;
									second.phase = 5;
									second.looping = false;
									second.layer = 12;
									Ship third = spawn(9, 0, -1, 40960, 56320, -1, 0, 180, false, false);
									third.maxCycles = 0;
									third.phase = 10;
									third.looping = false;
									third.layer = 12;
									Ship fourth = spawn(9, 0, -1, 40960, 43520, -1, 0, 180, false, false);
									fourth.maxCycles = 0;
									fourth.phase = 15;
									fourth.looping = false;
									fourth.layer = 12;
									Ship fifth = spawn(9, 0, -1, 40960, 30720, -1, 0, 180, false, false);
									fifth.maxCycles = 0;
									fifth.phase = 20;
									fifth.looping = false;
									fifth.layer = 12;
								}
							} else if (GameScreen.isKeyHit(2048)) {
							}
							break;
						case 1:
							// Each movement sub-state moves a fixed step per tick, clamps to the
							// playfield and records its direction flag. The release check before
							// it reads the flag left by the previous tick.
							ship.readInput();
							if (movingUp && !GameScreen.isKeyDown(verticalKey())) {
								ship.subState = 0;
								ship.setAnimation(1);
								break movement;
							}
							ship.velY = -(boost + 2560);
							ship.posY += ship.velY;
							ship.clampPosition();
							movingUp = true;
							break;
						case 2:
							// The horizontal sub-states 2 and 3 wait until idleFrames exceeds 3
							// before going idle, and they also scroll the camera.
							ship.readInput();
							if (!movingRight && !GameScreen.isKeyDown(horizontalKey())) {
								if (idleFrames > 3) {
									ship.subState = 0;
									ship.setAnimation(1);
								}
								break movement;
							}
							ship.velX = -(boost + 2560);
							ship.posX += ship.velX;
							ship.clampPosition();
							movingRight = false;
							ship.scrollCamera();
							break;
						case 3:
							ship.readInput();
							if (movingRight && !GameScreen.isKeyDown(horizontalKey())) {
								if (idleFrames > 3) {
									ship.subState = 0;
									ship.setAnimation(1);
								}
								break movement;
							}
							ship.velX = boost + 2560;
							ship.posX += ship.velX;
							ship.clampPosition();
							movingRight = true;
							ship.scrollCamera();
							break;
						case 4:
							ship.readInput();
							if (!movingUp && !GameScreen.isKeyDown(verticalKey())) {
								ship.subState = 0;
								ship.setAnimation(1);
								break movement;
							}
							ship.velY = boost + 2560;
							ship.posY += ship.velY;
							ship.clampPosition();
							movingUp = false;
							break;
						case 5:
							// The diagonal sub-states move 10 px on each axis with no plane bonus.
							// They also stay active while both keys of the matching pair are held.
							ship.readInput();
							if (movingDiagB && !GameScreen.isKeyDown(diagonalKeyB())
									&& (!GameScreen.isKeyDown(4) || !GameScreen.isKeyDown(1))) {
								ship.subState = 0;
								ship.setAnimation(1);
								break movement;
							}
							ship.velX = -2560;
							ship.velY = -2560;
							ship.posX += ship.velX;
							ship.posY += ship.velY;
							ship.clampPosition();
							movingDiagB = true;
							ship.scrollCamera();
							break;
						case 6:
							ship.readInput();
							if (movingDiagA && !GameScreen.isKeyDown(diagonalKeyA())
									&& (!GameScreen.isKeyDown(8) || !GameScreen.isKeyDown(1))) {
								ship.subState = 0;
								ship.setAnimation(1);
								break movement;
							}
							ship.velX = 2560;
							ship.velY = -2560;
							ship.posX += ship.velX;
							ship.posY += ship.velY;
							ship.clampPosition();
							movingDiagA = true;
							ship.scrollCamera();
							break;
						case 7:
							ship.readInput();
							if (!movingDiagB && !GameScreen.isKeyDown(diagonalKeyB())
									&& (!GameScreen.isKeyDown(8) || !GameScreen.isKeyDown(2))) {
								ship.subState = 0;
								ship.setAnimation(1);
								break movement;
							}
							ship.velX = 2560;
							ship.velY = 2560;
							ship.posX += ship.velX;
							ship.posY += ship.velY;
							ship.clampPosition();
							movingDiagB = false;
							ship.scrollCamera();
							break;
						case 8:
							ship.readInput();
							if (!movingDiagA && !GameScreen.isKeyDown(diagonalKeyA())
									&& (!GameScreen.isKeyDown(4) || !GameScreen.isKeyDown(2))) {
								ship.subState = 0;
								ship.setAnimation(1);
								break movement;
							}
							ship.velX = -2560;
							ship.velY = 2560;
							ship.posX += ship.velX;
							ship.posY += ship.velY;
							ship.clampPosition();
							movingDiagA = false;
							ship.scrollCamera();
							break;
						case 10:
							// invulnTicks is held at 100 for the whole rise and starts counting
							// down only once the ship reaches sub-state 1.
							invulnTicks = 100;
							ship.posY -= 2560;
							if (ship.posY < 51200) {
								ship.subState = 1;
							}
							break;
						default:
							break;
					}

					// Health at or below 0 starts death animation 8, and sub-state -1 then waits
					// for that animation to end.
					if (ship.subState != -1 && ship.health <= 0) {
						ship.setAnimation(8);
						ship.subState = -1;
					}

					// Parts follow the player's position each tick; entries before childCount are
					// skipped.
					for (int i = childCount; i < ship.children.length; ++i) {
						if (ship.children[i] != null) {
							ship.children[i].posX = ship.posX;
							ship.children[i].posY = ship.posY;
						}
					}
				}

				// A dying player no longer updates its shots or beams.
				if (ship.subState != -1) {
					ship.updateShots();
				}
				break;
			}
			case 1: {
				Ship ship = this;
				ship.computeBoxes(tmpBoxA, 0);
				// Part animation 14 publishes its hit box to GameScreen.lockOnBox.
				if (ship.type == 1 && ship.animation == 14) {
					for (int i = 0; i < tmpBoxA.length; ++i) {
						GameScreen.lockOnBox[i] = tmpBoxA[i];
					}
				}

				// Parts with animations 17, 21 or 39 move only once entering is cleared, which
				// spawnChildren does when it sends old parts off at velY 5120.
				if (!ship.entering && (ship.animation == 17 || ship.animation == 21 || ship.animation == 39)) {
					ship.posY += ship.velY;
					ship.posX += ship.velX;
					ship.velY += ship.accelY;
					ship.velX += ship.accelX;
				}
				break;
			}
			// Explosion particle: it moves with constant acceleration and is finished after 20
			// ticks.
			case 4: {
				Ship ship = this;
				ship.posY += ship.velY;
				ship.posX += ship.velX;
				ship.velY += ship.accelY;
				ship.velX += ship.accelX;
				if (ship.age > 20) {
					ship.finished = true;
				}
				break;
			}
			case 5: {
				Ship ship = this;
				// The pickup's own box goes into tmpBoxA, and player.overlaps compares it with the
				// player's box 0.
				ship.computeBoxes(tmpBoxA, 0);
				if (ship.animation == 1 || ship.animation == 2 || ship.animation == 3 || ship.animation == 6
						|| ship.animation == 7) {
					if (player.overlaps(tmpBoxA, 0) && player.active) {
						// Only weapon pickups 1 to 3 count toward pickupCount. Pickups 6 and 7
						// give a life or 100 health.
						if (pickupCount < 4 && (ship.animation == 1 || ship.animation == 2 || ship.animation == 3)) {
							++pickupCount;
							++GameScreen.weaponLevel;
							if (GameScreen.weaponLevel > 5) {
								GameScreen.weaponLevel = 5;
							}
						}

						switch (ship.animation) {
							case 1:
								player.projectiles[0].kind = 0;
								savedShotType = 0;
								shotMode = 0;
								break;
							case 2:
								player.projectiles[0].kind = -2;
								savedShotType = -2;
								shotMode = -2;
								break;
							case 3:
								player.projectiles[0].kind = -3;
								savedShotType = -3;
								shotMode = -3;
								break;
							case 6:
								if (lives < 3) {
									++lives;
								}
								break;
							case 7:
								player.health += 100;
								if (player.health > player.maxHealth) {
									player.health = player.maxHealth;
								}
								break;
							default:
								break;
						}

						GameScreen.releaseShip(ship.index);
						GameScreen.playSound(4);
					} else if (ship.age < 400) {
						if (ship.posX > 79360) {
							ship.posX = 79360;
							ship.velX = -ship.velX;
						} else if (ship.posX < 2560) {
							ship.posX = 2560;
							ship.velX = -ship.velX;
						}

						if (ship.posY > 58880) {
							ship.posY = 58880;
							ship.velY = -ship.velY;
						} else if (ship.posY < 2560) {
							ship.posY = 2560;
							ship.velY = -ship.velY;
						}

						if (ship.age % 45 == 0 && ship.age != 0) {
							if (ship.animation == 1) {
								ship.setAnimation(2);
							} else if (ship.animation == 2) {
								ship.setAnimation(3);
							} else if (ship.animation == 3) {
								ship.setAnimation(6);
							} else if (ship.animation == 6) {
								ship.setAnimation(7);
							} else if (ship.animation == 7) {
								ship.setAnimation(1);
							}
						}
					}
				}

				// Score items (animations 4 and 5) fall and turn toward the player; collecting one
				// gives 100 or 50 points.
				if (ship.animation == 4 || ship.animation == 5) {
					Ship item = ship;
					if (player != null) {
						int dx = player.posX - item.posX;
						int dy = player.posY - item.posY;
						int dist = GameUtil.isqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8));
						if (dist < 0) {
							item.speed = 2560;
							item.setMotion(item.posX, item.posY, item.speed, 0, item.angle);
						} else if (item.age > 5) {
							// After 5 ticks the item falls at a fixed 6 px per tick. Before that,
							// setMotion gives it an acceleration of 512 at angle 0.
							item.velY = 1536;
						} else {
							item.setMotion(item.posX, item.posY, item.speed, 512, 0);
						}

						// Converts the result of GameUtil.atan2Angle to degrees in 14-bit fixed
						// point, multiplying by 360/255, and then wraps it into 0 to 360.
						item.angle = (GameUtil.atan2Angle(dy, dx) << 14) / 255 * 360 >> 14;
						if (item.angle < 0) {
							item.angle = 360 + item.angle;
						} else if (item.angle > 360) {
							item.angle -= 360;
						}
					}

					if (player.overlaps(tmpBoxA, 0) && player.active) {
						// Points are paid through the first free popup slot. If every slot holds a
						// value, the item is still collected but scores nothing.
						for (int slot = 0; slot < GameScreen.popupValues.length; ++slot) {
							if (GameScreen.popupValues[slot] == 0) {
								GameScreen.popupPositions[slot << 1] = player.posX >> 8;
								GameScreen.popupPositions[(slot << 1) + 1] = player.posY >> 8;
								if (ship.animation == 4) {
									GameScreen.popupValues[slot] = 100;
									GameScreen.stageStats[0] += 100;
									GameScreen.totalScore += 100;
								} else {
									GameScreen.popupValues[slot] = 50;
									GameScreen.stageStats[1] += 50;
									GameScreen.totalScore += 50;
								}
								break;
							}
						}

						GameScreen.releaseShip(ship.index);
						GameScreen.playSound(5);
					}
				}

				ship.updateFollow();
				break;
			}
			case 8:
			case 9: {
				Ship ship = this;
				ship.posY += ship.velY;
				ship.posX += ship.velX;
				ship.velY += ship.accelY;
				ship.velX += ship.accelX;
				break;
			}
			case 10:
				// Type 10 logic runs in a try block. An exception is logged by TraceLog, and the
				// rest of the tick carries on.
				try {
					Ship ship = this;
					ship.computeBoxes(tmpBoxA, 0);
					if (ship.active) {
						ship.updateShots();
						ship.updateMovement();

						for (int i = 0; i < ship.children.length; ++i) {
							if (ship.children[i] != null) {
								ship.children[i].posX = ship.posX;
								ship.children[i].posY = ship.posY;
							}
						}
					}
				} catch (Exception e) {
					TraceLog.printTrace(e);
				}
				break;
			case 11:
			case 12:
			case 13:
			case 14: {
				Ship ship = this;
				// Types 11 to 14 move along their path and pick their frame from the angle through
				// updateFollow.
				ship.computeBoxes(tmpBoxA, 0);
				if (ship.active) {
					ship.updateShots();
					ship.updateFollow();

					for (int i = 0; i < ship.children.length; ++i) {
						if (ship.children[i] != null) {
							ship.children[i].posX = ship.posX;
							ship.children[i].posY = ship.posY;
						}
					}
				}
				break;
			}
			case 17: {
				Ship ship = this;
				if (ship.active) {
					ship.updateShots();
					ship.updateMovement();

					for (int i = 0; i < ship.children.length; ++i) {
						if (ship.children[i] != null) {
							ship.children[i].posX = ship.posX;
							ship.children[i].posY = ship.posY;
						}
					}
				}
				break;
			}
			case 15:
			case 16:
			case 18:
			case 24:
			case 25:
			case 26:
			case 27:
			case 30: {
				Ship ship = this;
				ship.computeBoxes(tmpBoxA, 0);
				if (ship.active) {
					ship.updateMovement();
				}
				break;
			}
			case 19:
			case 21:
			case 22:
			case 23:
			case 29: {
				Ship ship = this;
				if (ship.active) {
					switch (ship.subState) {
						case 0:
							// Sub-state 0 waits on the shared idleTimer. At 15 it plays animation
							// 1, whose end in render leads to animation 2 and then to sub-state 1;
							// at 40 the timer wraps.
							switch (idleTimer) {
								case 15:
									ship.setAnimation(1);
									break;
								case 40:
									idleTimer = 0;
									break;
								default:
									break;
							}

							if (ship.age > ship.idleLimit) {
								++idleTimer;
							}
							break;
						// Sub-state 1 fires slot 0 until it completes one cycle, then plays
						// animation 3, whose end in render returns to sub-state 0 with animation
						// 4.
						case 1:
							if (ship.projectiles[0].completedCycles == 1) {
								ship.setAnimation(3);
								ship.projectiles[0].completedCycles = 0;
							} else if (ship.projectiles[0] != null) {
								ship.updateShots();
							}
							break;
						default:
							break;
					}

					ship.computeBoxes(tmpBoxA, 0);
					ship.updateMovement();

					for (int i = 0; i < ship.children.length; ++i) {
						if (ship.children[i] != null) {
							ship.children[i].posX = ship.posX;
							ship.children[i].posY = ship.posY;
						}
					}
				}
				break;
			}
			case 20: {
				Ship ship = this;
				if (ship.active) {
					// Type 20 plays animation 2 at idleTimer 15, and render moves it to sub-state
					// 1 when that animation ends. After 8 shot cycles animation 1 plays, and its
					// end returns the ship to sub-state 0.
					switch (ship.subState) {
						case 0:
							switch (idleTimer) {
								case 15:
									ship.setAnimation(2);
									break;
								case 40:
									idleTimer = 0;
									break;
								default:
									break;
							}

							if (ship.age > ship.idleLimit) {
								++idleTimer;
							}
							break;
						case 1:
							if (ship.projectiles[0].completedCycles == 8) {
								ship.setAnimation(1);
								ship.projectiles[0].completedCycles = 0;
							} else {
								ship.updateShots();
							}
							break;
						default:
							break;
					}

					ship.computeBoxes(tmpBoxA, 0);
					ship.updateMovement();

					for (int i = 0; i < ship.children.length; ++i) {
						if (ship.children[i] != null) {
							ship.children[i].posX = ship.posX;
							ship.children[i].posY = ship.posY;
						}
					}
				}
				break;
			}
			case 28: {
				Ship ship = this;
				ship.computeBoxes(tmpBoxA, 0);
				if (ship.active) {
					ship.updateShots();
					ship.updateMovement();

					for (int i = 0; i < ship.children.length; ++i) {
						if (ship.children[i] != null) {
							ship.children[i].posX = ship.posX;
							ship.children[i].posY = ship.posY;
						}
					}
				}
				break;
			}
			// Boss 31 takes boxes 0, 1 and 3 from the fixed tables. Once the entry flight ends, it
			// orbits the point where it stopped and requests its intro dialogue.
			case 31: {
				Ship ship = this;
				ship.computeBoxes(tmpBoxA, 0);
				ship.computeBoxes(tmpBoxB, 1);
				ship.computeBoxes(tmpBoxC, 3);
				if (!bossIncoming) {
					ship.orbit();
					if (!introShown) {
						showDialogue(1);
					}
				}

				switch (ship.subState) {
					case 0:
						if (bossIncoming) {
							ship.posY += ship.velY;
							ship.posX += ship.velX;
							ship.velY += ship.accelY;
							ship.velX += ship.accelX;
							// Entry ends after more than 42 steps with the boss below 60 px.
							// stepCount then restarts at 0 for the attack schedule.
							if (ship.stepCount > 42 && ship.posY > 15360) {
								bossIncoming = !bossIncoming;
								ship.stepCount = 0;
								savedX = ship.posX;
								savedY = ship.posY;
							}
						} else if (ship.health > ship.maxHealth - ship.maxHealth / 3) {
							switch (ship.stepCount) {
								case 15:
									ship.setAnimation(2);
									break;
								case 30:
									ship.setAnimation(8);
									break;
								case 45:
									ship.setAnimation(2);
									break;
								case 50:
									ship.setAnimation(2);
									break;
								case 65:
									ship.setAnimation(8);
									break;
								case 70:
									ship.setAnimation(8);
									break;
								case 100:
									ship.stepCount = 0;
									break;
								default:
									break;
							}
						} else {
							if (!warned) {
								showDialogue(111);
								warned = true;
							}

							switch (ship.stepCount) {
								case 15:
									ship.setAnimation(2);
									break;
								case 30:
									ship.setAnimation(8);
									break;
								case 45:
									ship.setAnimation(2);
									break;
								case 50:
									ship.setAnimation(5);
									break;
								case 65:
									ship.setAnimation(8);
									break;
								case 70:
									ship.setAnimation(5);
									break;
								case 100:
									ship.stepCount = 0;
									break;
								default:
									break;
							}
						}

						++ship.stepCount;
						break;
					// Each attack sub-state runs one shot slot and changes animation after a set
					// number of completed cycles. render returns the boss to sub-state 0 when
					// animation 4 or 7 ends, while sub-state 3 returns by itself.
					case 1:
						if (ship.projectiles[0] != null) {
							ship.projectiles[0].update();
						}

						if (ship.projectiles[0].completedCycles == 2) {
							ship.setAnimation(4);
							ship.projectiles[0].completedCycles = 0;
						}
						break;
					case 2:
						if (ship.projectiles[2] != null) {
							ship.projectiles[2].update();
						}

						if (ship.projectiles[2].completedCycles == 2) {
							ship.setAnimation(7);
							ship.projectiles[2].completedCycles = 0;
						}
						break;
					case 3:
						if (ship.projectiles[1] != null) {
							ship.projectiles[1].update();
						}

						if (ship.projectiles[1].completedCycles == 4) {
							ship.setAnimation(1);
							ship.subState = 0;
							ship.projectiles[1].completedCycles = 0;
						}
						break;
					default:
						break;
				}

				for (int i = 0; i < ship.children.length; ++i) {
					if (ship.children[i] != null) {
						ship.children[i].posX = ship.posX;
						ship.children[i].posY = ship.posY;
					}
				}
				break;
			}
			case 33: {
				Ship ship = this;
				ship.computeBoxes(tmpBoxA, 0);
				ship.computeBoxes(tmpBoxB, 1);
				ship.computeBoxes(tmpBoxC, 3);
				if (!bossIncoming) {
					ship.orbit();
					if (!introShown) {
						showDialogue(2);
					}
				}

				switch (ship.subState) {
					case 0:
						if (bossIncoming) {
							ship.posY += ship.velY;
							ship.posX += ship.velX;
							ship.velY += ship.accelY;
							ship.velX += ship.accelX;
							if (ship.stepCount > 42 && ship.posY > 15360) {
								bossIncoming = !bossIncoming;
								ship.stepCount = 0;
								savedX = ship.posX;
								savedY = ship.posY;
							}
						} else if (ship.health > ship.maxHealth - ship.maxHealth / 3) {
							switch (ship.stepCount) {
								case 15:
									ship.subState = 1;
									break;
								case 30:
									ship.subState = 2;
									break;
								case 45:
									ship.subState = 1;
									break;
								case 60:
									ship.subState = 2;
									break;
								case 70:
									ship.stepCount = 0;
									break;
								default:
									break;
							}
						} else {
							switch (ship.stepCount) {
								case 15:
									ship.setAnimation(2);
									break;
								case 30:
									ship.subState = 2;
									break;
								case 45:
									ship.subState = 1;
									break;
								case 60:
									ship.subState = 2;
									break;
								case 70:
									ship.stepCount = 0;
									break;
								default:
									break;
							}
						}

						++ship.stepCount;
						break;
					case 1:
						if (ship.projectiles[0] != null) {
							ship.projectiles[0].update();
						}

						if (ship.projectiles[0].completedCycles == 1) {
							ship.projectiles[0].completedCycles = 0;
							ship.subState = 0;
						}
						break;
					case 2:
						if (ship.projectiles[1] != null) {
							ship.projectiles[1].update();
						}

						if (ship.projectiles[1].completedCycles == 1) {
							ship.projectiles[1].completedCycles = 0;
							ship.subState = 0;
						}
						break;
					case 3:
						if (ship.projectiles[2] != null) {
							ship.projectiles[2].update();
						}

						// Sub-state 3 ends after four cycles with animation 4, whose end in render
						// returns the boss to idle.
						if (ship.projectiles[2].completedCycles == 4) {
							ship.projectiles[2].completedCycles = 0;
							ship.setAnimation(4);
						}
						break;
					default:
						break;
				}

				for (int i = 0; i < ship.children.length; ++i) {
					if (ship.children[i] != null) {
						ship.children[i].posX = ship.posX;
						ship.children[i].posY = ship.posY;
					}
				}
				break;
			}
			case 35: {
				Ship ship = this;
				ship.computeBoxes(tmpBoxA, 0);
				ship.computeBoxes(tmpBoxB, 1);
				ship.computeBoxes(tmpBoxC, 3);
				Ship ship2 = ship;
				// Position is integrated here and again in sub-state 0 while bossIncoming, so the entry
				// flight covers twice its velocity per tick.
				ship.posY += ship2.velY;
				ship2.posX += ship2.velX;
				ship2.velY += ship2.accelY;
				ship2.velX += ship2.accelX;
				// Slot 0 fires only in the three moving windows of the timetable below: steps 61
				// to 89, 151 to 209 and 271 to 299.
				if (ship2.stepCount > 60 && ship2.stepCount < 90 || ship2.stepCount > 150 && ship2.stepCount < 210
						|| ship2.stepCount > 270 && ship2.stepCount < 300) {
					ship2.projectiles[0].update();
				}

				// After entry, step 1 stops the boss, steps 60, 150 and 270 start a drift at speed
				// 512 (angles 270, 90 and 270), and steps 90 and 210 stop it again. Step 300
				// restarts the cycle.
				switch (ship2.stepCount) {
					case 1:
						ship2.setMotion(ship2.posX, ship2.posY, 0, 0, 0);
						bossIncoming = false;
						break;
					case 60:
						ship2.setMotion(ship2.posX, ship2.posY, 512, 0, 270);
						break;
					case 90:
						ship2.setMotion(ship2.posX, ship2.posY, 0, 0, 0);
						break;
					case 150:
						ship2.setMotion(ship2.posX, ship2.posY, 512, 0, 90);
						break;
					case 210:
						ship2.setMotion(ship2.posX, ship2.posY, 0, 0, 0);
						break;
					case 270:
						ship2.setMotion(ship2.posX, ship2.posY, 512, 0, 270);
						break;
					case 300:
						ship2.stepCount = 0;
						break;
					default:
						break;
				}

				// Unlike the orbiting bosses, this one shows its intro while still bossIncoming.
				if (!introShown && bossIncoming) {
					showDialogue(3);
				}

				switch (ship.subState) {
					case 0:
						if (bossIncoming) {
							ship.posY += ship.velY;
							ship.posX += ship.velX;
							ship.velY += ship.accelY;
							ship.velX += ship.accelX;
							// Entry ends once the boss is left of 160 px.
							if (ship.posX >> 8 < 160) {
								bossIncoming = !bossIncoming;
								ship.stepCount = 0;
							}
							break;
						}

						// Above two thirds health, the boss plays animation 5 at steps 2 and 211,
						// and render turns its end into sub-state 3. At or below that, step 91
						// plays animation 2, which render follows with animation 3 and sub-state
						// 2.
						if (ship.health > ship.maxHealth - ship.maxHealth / 3) {
							switch (ship.stepCount) {
								case 2:
									ship.setAnimation(5);
									break;
								case 211:
									ship.setAnimation(5);
									break;
								default:
									break;
							}
						} else {
							switch (ship.stepCount) {
								case 91:
									ship.setAnimation(2);
									break;
								case 211:
									ship.setAnimation(5);
									break;
								default:
									break;
							}
						}

						++ship.stepCount;
						break;
					case 1:
						if (ship.projectiles[0] != null) {
							ship.projectiles[0].update();
						}

						if (ship.projectiles[0].completedCycles == 2) {
							ship.projectiles[0].completedCycles = 0;
							ship.subState = 0;
						}
						break;
					case 2:
						if (ship.projectiles[1] != null) {
							ship.projectiles[1].update();
						}

						if (ship.projectiles[1].completedCycles == 8) {
							ship.projectiles[1].completedCycles = 0;
							ship.setAnimation(4);
						}
						break;
					case 3:
						if (ship.projectiles[2] != null) {
							ship.projectiles[2].update();
						}

						if (ship.projectiles[2].completedCycles == 1) {
							ship.projectiles[2].completedCycles = 0;
							ship.setAnimation(1);
							ship.subState = 0;
						}
						break;
					default:
						break;
				}

				for (int i = 0; i < ship.children.length; ++i) {
					if (ship.children[i] != null) {
						ship.children[i].posX = ship.posX;
						ship.children[i].posY = ship.posY;
					}
				}
				break;
			}
			case 37: {
				Ship ship = this;
				ship.computeBoxes(tmpBoxA, 0);
				ship.computeBoxes(tmpBoxB, 1);
				ship.computeBoxes(tmpBoxC, 3);
				if (!bossIncoming) {
					ship.orbit();
					if (!introShown) {
						showDialogue(4);
					}
				}

				switch (ship.subState) {
					case 0:
						if (bossIncoming) {
							ship.posY += ship.velY;
							ship.posX += ship.velX;
							ship.velY += ship.accelY;
							ship.velX += ship.accelX;
							if (ship.stepCount > 42 && ship.posY > 15360) {
								bossIncoming = !bossIncoming;
								ship.stepCount = 0;
								savedX = ship.posX;
								savedY = ship.posY;
							}
						} else if (ship.health > ship.maxHealth - ship.maxHealth / 3) {
							switch (ship.stepCount) {
								case 15:
									ship.subState = 1;
									break;
								case 30:
									ship.setAnimation(4);
									break;
								case 45:
									ship.subState = 1;
									break;
								case 46:
									ship.subState = 1;
									break;
								case 60:
									ship.setAnimation(4);
									break;
								case 70:
									ship.stepCount = 0;
									break;
								default:
									break;
							}
						} else {
							switch (ship.stepCount) {
								case 15:
									ship.subState = 1;
									break;
								case 30:
									ship.setAnimation(4);
									break;
								case 45:
									ship.setAnimation(4);
									break;
								case 60:
									ship.setAnimation(3);
									break;
								case 70:
									ship.stepCount = 0;
									break;
								default:
									break;
							}
						}

						++ship.stepCount;
						break;
					case 1:
						if (ship.projectiles[0] != null) {
							ship.projectiles[0].update();
						}

						if (ship.projectiles[0].completedCycles == 2) {
							ship.projectiles[0].completedCycles = 0;
							ship.subState = 0;
						}
						break;
					case 2:
						if (ship.projectiles[2] != null) {
							ship.projectiles[2].update();
						}

						if (ship.projectiles[2].completedCycles == 3) {
							ship.setAnimation(6);
							ship.projectiles[2].completedCycles = 0;
						}
						break;
					case 3:
						if (ship.projectiles[1] != null) {
							ship.projectiles[1].update();
						}

						if (ship.projectiles[1].completedCycles == 1) {
							ship.projectiles[1].completedCycles = 0;
							ship.subState = 0;
							ship.setAnimation(1);
						}
						break;
					default:
						break;
				}

				for (int i = 0; i < ship.children.length; ++i) {
					if (ship.children[i] != null) {
						ship.children[i].posX = ship.posX;
						ship.children[i].posY = ship.posY;
					}
				}
				break;
			}
			case 39:
				// Bosses 39 and 41 run in their own methods, built like bosses 35 and 31.
				this.updateSwoop();
				break;
			case 41:
				this.updateWeave();
				break;
			case 44:
				// Type 44 tracks the player with the scroll offset taken out, switches to
				// animation 1 while dialogue is ready, and finishes after 95 ticks.
				this.posX = player.posX - (GameScreen.scrollDelta << 8);
				this.posY = player.posY;
				if (GameScreen.dialogueReady) {
					this.setAnimation(1);
				}

				if (this.age > 95) {
					this.finished = true;
				}
				break;
			case 45:
				// Type 45 moves down 2 px per tick while the stage camera is above 0. It stays
				// exempt from the off-screen release while its y is under 450 px.
				if (StageRenderer.cameraY > 0) {
					this.velY = 512;
				} else {
					this.velY = 0;
				}

				this.posY += this.velY;
				this.posX += this.velX;
				this.velY += this.accelY;
				this.velX += this.accelX;
				if (this.posY >> 8 < 450) {
					this.entering = true;
				} else {
					this.entering = false;
				}
				break;
			default:
				break;
		}

		// Engaged layer 5 ships first get a marker part (animation 15) in children[4], which needs
		// a children array of at least 5 entries.
		if (this.engaged && this.layer == 5 && this.type < 43) {
			if (this.children[4] == null) {
				this.children[4] = spawn(1, 15, -1, this.posX, this.posY, -1, -1, -1, false, false);
				this.children[4].layer = 9;
			}

			for (int i = 0; i < this.attachedSlots.length; ++i) {
				// Entries of 0 are free: no beam is bound to them.
				if (this.attachedSlots[i] == 0) {
					continue;
				}
				// Bound beams are aimed at this ship's screen x plus 24 px. While the player's
				// part 0 plays animation 17, the target y is -20 px instead of the ship's y.
				if (this.attachedSlots[i] != 0 && player.children[0].animation != 17) {
					player.projectiles[this.attachedSlots[i]].setScreenPosition(this.posX
							- (GameScreen.scrollX << 8) + 6144,
							this.posY);
				} else {
					player.projectiles[this.attachedSlots[i]].setScreenPosition(this.posX
							- (GameScreen.scrollX << 8) + 6144,
							-5120);
				}

				// A finished beam with a variant other than 0 sets captureHeld while part
				// animation 17 plays. Otherwise it frees its slot and deals 300 damage to this
				// ship.
				if (player.projectiles[this.attachedSlots[i]].done
						&& player.projectiles[this.attachedSlots[i]].variant != 0
						&& player.children[0].animation == 17) {
					captureHeld = true;
				} else if (player.projectiles[this.attachedSlots[i]].done
						&& player.projectiles[this.attachedSlots[i]].variant != 0) {
					this.attachedSlots[i] = 0;
					this.takeDamage(300);
					captureHeld = false;
				}
			}
		}

		++idleFrames;
		++this.age;
		// A ship outside the rectangle checked by GameUtil.pointInRect is released unless it is a
		// boss or entering. Finished ships are released wherever they are.
		if (!GameUtil.pointInRect(this.posX >> 8, this.posY >> 8, -20, -100, 380, 260) && this.type != 31
				&& this.type != 33 && this.type != 35 && this.type != 37 && this.type != 39 && this.type != 41
				&& !this.entering || this.finished) {
			GameScreen.releaseShip(this.index);
			this.frameTick = 0;
		}

	}

	/**
	 * Advances every non-null shot slot. Shots of ships other than the player update only while
	 * the ship is above y 240 px.
	 */
	private void updateShots() {
		if (this.projectiles != null) {
			for (int i = 0; i < this.projectiles.length; ++i) {
				if (this.projectiles[i] != null) {
					trail: {
						// the player's beams advance their trail before being updated
						if (this == player && i > 0 && !player.projectiles[i].done) {
							BeamEffect beam = player.projectiles[i];
							// Mode 0 flies for lifetime ticks, with velocityY growing by accel
							// each tick, and then switches to homing mode 1.
							if (beam.mode == 0) {
								beam.baseX += beam.velocityX;
								beam.baseY += beam.velocityY;
								beam.velocityY += beam.accel;
								// points holds six x, y pairs. Each tick shifts them one pair
								// toward the start and stores the newest position in entries 10
								// and 11, keeping a trail of the last six positions.
								for (int j = 0; j <= 4; ++j) {
									beam.points[j << 1] = beam.points[j + 1 << 1];
									beam.points[(j << 1) + 1] = beam.points[(j + 1 << 1) + 1];
								}

								beam.points[10] = beam.baseX;
								beam.points[11] = beam.baseY;
								--beam.lifetime;
								if (beam.lifetime == 0) {
									beam.mode = 1;
								}
							} else if (beam.mode == 1) {
								// Mode 1 homes on screenX, screenY with a step of one tenth of the
								// remaining distance. The step is replaced by the scaleDirection
								// result for 640 when its squared length is under 409600, and for
								// 960 when it is over 1044480. For example, 12800 away in x gives
								// a step of 1280, squared 1638400, so the 960 result is used.
								int dx = beam.screenX - beam.baseX;
								int dy = beam.screenY - beam.baseY;
								int stepX = dx / 10;
								int stepY = dy / 10;
								int[] nearStep = GameUtil.scaleDirection(stepX, stepY, 640);
								int[] farStep = GameUtil.scaleDirection(stepX, stepY, 960);
								if (stepX * stepX + stepY * stepY < 409600) {
									stepX = nearStep[0];
									stepY = nearStep[1];
								} else if (stepX * stepX + stepY * stepY > 1044480) {
									stepX = farStep[0];
									stepY = farStep[1];
								}

								// Within 2 px (squared distance under 262144) the beam snaps to
								// the target. A lifetime of exactly 100 then ends the beam at
								// once; any other value switches to mode 2.
								if (dx * dx + dy * dy < 262144) {
									beam.baseX = beam.screenX;
									beam.baseY = beam.screenY;
									if (beam.lifetime == 100) {
										beam.done = true;
										--energyUsed;
										break trail;
									}

									beam.mode = 2;
								} else {
									beam.baseX += stepX;
									beam.baseY += stepY;
								}

								for (int k = 0; k <= 4; ++k) {
									beam.points[k << 1] = beam.points[k + 1 << 1];
									beam.points[(k << 1) + 1] = beam.points[(k + 1 << 1) + 1];
								}

								beam.points[10] = beam.baseX;
								beam.points[11] = beam.baseY;
							} else {
								// Mode 2 keeps shifting the trail without adding points, so the
								// trail collapses onto its last position. The beam ends when its
								// first two pairs match.
								for (int k = 0; k <= 4; ++k) {
									beam.points[k << 1] = beam.points[k + 1 << 1];
									beam.points[(k << 1) + 1] = beam.points[(k + 1 << 1) + 1];
								}

								if (beam.points[0] == beam.points[2] && beam.points[1] == beam.points[3]) {
									beam.done = true;
									--energyUsed;
								}
							}
						}
					}

					// This update applies to every slot, including the player's slot 0 main shot.
					if (this.posY >> 8 < 240 || this == player) {
						this.projectiles[i].update();
					}
				}
			}

		}
	}

	/**
	 * Opens the dialogue box and, only if GameScreen.dialogueReady is set, picks the line range
	 * for the message and clears that flag. introShown is set either way, so a message requested
	 * while dialogue is not ready is dropped. Messages 1 to 6 come from boss intros, 11 to 16 from
	 * boss kills and 111 from the boss 31 warning. An unlisted message leaves the range and the
	 * flag unchanged, and the method always returns true.
	 */
	private static boolean showDialogue(int message) {
		introShown = true;
		GameScreen.dialogActive = true;
		GameScreen.dialogStep = 0;
		if (GameScreen.dialogueReady) {
			switch (message) {
				case 1:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 10;
					GameScreen.dialogueEnd = 16;
					break;
				case 2:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 28;
					GameScreen.dialogueEnd = 34;
					break;
				case 3:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 41;
					GameScreen.dialogueEnd = 49;
					break;
				case 4:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 69;
					GameScreen.dialogueEnd = 77;
					break;
				case 5:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 56;
					GameScreen.dialogueEnd = 62;
					break;
				case 6:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 84;
					GameScreen.dialogueEnd = 92;
					break;
				case 11:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 17;
					GameScreen.dialogueEnd = 18;
					break;
				case 12:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 35;
					GameScreen.dialogueEnd = 36;
					break;
				case 13:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 50;
					GameScreen.dialogueEnd = 51;
					break;
				case 14:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 78;
					GameScreen.dialogueEnd = 79;
					break;
				case 15:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 63;
					GameScreen.dialogueEnd = 64;
					break;
				case 16:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 93;
					GameScreen.dialogueEnd = 94;
					break;
				case 111:
					GameScreen.dialogueReady = false;
					GameScreen.dialogueStart = 19;
					GameScreen.dialogueEnd = 21;
					break;
				default:
					break;
			}
		}

		return true;
	}

	/**
	 * Boss 39 uses the same entry and motion timetable as boss 35, with intro message 5. Its
	 * schedule plays animations 2 and 5, which render follows with animation 3 and sub-state 2, or
	 * with sub-state 3.
	 */
	private void updateSwoop() {
		this.computeBoxes(tmpBoxA, 0);
		this.computeBoxes(tmpBoxB, 1);
		this.computeBoxes(tmpBoxC, 3);
		Ship ship = this;
		ship.posY += ship.velY;
		ship.posX += ship.velX;
		ship.velY += ship.accelY;
		ship.velX += ship.accelX;
		if (ship.stepCount > 60 && ship.stepCount < 90 || ship.stepCount > 150 && ship.stepCount < 210
				|| ship.stepCount > 270 && ship.stepCount < 300) {
			ship.projectiles[0].update();
		}

		switch (ship.stepCount) {
			case 1:
				ship.setMotion(ship.posX, ship.posY, 0, 0, 0);
				bossIncoming = false;
				break;
			case 60:
				ship.setMotion(ship.posX, ship.posY, 512, 0, 270);
				break;
			case 90:
				ship.setMotion(ship.posX, ship.posY, 0, 0, 0);
				break;
			case 150:
				ship.setMotion(ship.posX, ship.posY, 512, 0, 90);
				break;
			case 210:
				ship.setMotion(ship.posX, ship.posY, 0, 0, 0);
				break;
			case 270:
				ship.setMotion(ship.posX, ship.posY, 512, 0, 270);
				break;
			case 300:
				ship.stepCount = 0;
				break;
			default:
				break;
		}

		if (!introShown && bossIncoming) {
			showDialogue(5);
		}

		switch (this.subState) {
			case 0:
				if (bossIncoming) {
					this.posY += this.velY;
					this.posX += this.velX;
					this.velY += this.accelY;
					this.velX += this.accelX;
					if (this.posX >> 8 < 160) {
						bossIncoming = !bossIncoming;
						this.stepCount = 0;
					}
					break;
				}

				// At or below two thirds health, the schedule adds animation 5 at steps 10, 220
				// and 250.
				if (this.health > this.maxHealth - this.maxHealth / 3) {
					switch (this.stepCount) {
						case 15:
							this.setAnimation(2);
							break;
						case 90:
							this.setAnimation(2);
							break;
						default:
							break;
					}
				} else {
					switch (this.stepCount) {
						case 10:
							this.setAnimation(5);
							break;
						case 20:
							this.setAnimation(2);
							break;
						case 90:
							this.setAnimation(2);
							break;
						case 220:
							this.setAnimation(5);
							break;
						case 250:
							this.setAnimation(5);
							break;
						default:
							break;
					}
				}

				++this.stepCount;
				break;
			case 1:
				if (this.projectiles[0] != null) {
					this.projectiles[0].update();
				}

				if (this.projectiles[0].completedCycles == 2) {
					this.projectiles[0].completedCycles = 0;
					this.subState = 0;
				}
				break;
			case 2:
				if (this.projectiles[1] != null) {
					this.projectiles[1].update();
				}

				if (this.projectiles[1].completedCycles == 8) {
					this.projectiles[1].completedCycles = 0;
					this.setAnimation(4);
				}
				break;
			case 3:
				if (this.projectiles[2] != null) {
					this.projectiles[2].update();
				}

				if (this.projectiles[2].completedCycles == 2) {
					this.projectiles[2].completedCycles = 0;
					this.setAnimation(1);
					this.subState = 0;
				}
				break;
			default:
				break;
		}

		for (int i = 0; i < this.children.length; ++i) {
			if (this.children[i] != null) {
				this.children[i].posX = this.posX;
				this.children[i].posY = this.posY;
			}
		}

	}

	/**
	 * Boss 41 enters like boss 31, but needs more than 43 steps, and then orbits. Its schedule
	 * starts sub-state 2 directly, plus animations 2 and 5. render follows 2 with animation 3 and
	 * sub-state 3, and 5 with animation 6 and sub-state 1. Sub-states 1 and 3 end with animation
	 * 7, whose end returns the boss to idle.
	 */
	private void updateWeave() {
		this.computeBoxes(tmpBoxA, 0);
		this.computeBoxes(tmpBoxB, 1);
		this.computeBoxes(tmpBoxC, 3);
		if (!bossIncoming) {
			this.orbit();
			if (!introShown) {
				showDialogue(6);
			}
		}

		switch (this.subState) {
			case 0:
				if (bossIncoming) {
					this.posY += this.velY;
					this.posX += this.velX;
					this.velY += this.accelY;
					this.velX += this.accelX;
					if (this.stepCount > 43 && this.posY > 15360) {
						bossIncoming = !bossIncoming;
						this.stepCount = 0;
						savedX = this.posX;
						savedY = this.posY;
					}
				} else if (this.health > this.maxHealth - this.maxHealth / 3) {
					switch (this.stepCount) {
						case 15:
							this.subState = 2;
							break;
						case 60:
							this.setAnimation(2);
							break;
						case 90:
							this.subState = 2;
							break;
						case 100:
							this.setAnimation(2);
							break;
						case 110:
							this.stepCount = 0;
							break;
						default:
							break;
					}
				} else {
					switch (this.stepCount) {
						case 20:
							this.subState = 2;
							break;
						case 80:
							this.setAnimation(2);
							break;
						case 110:
							this.subState = 2;
							break;
						case 120:
							this.setAnimation(5);
							break;
						case 130:
							this.stepCount = 0;
							break;
						default:
							break;
					}
				}

				++this.stepCount;
				break;
			case 1:
				if (this.projectiles[0] != null) {
					this.projectiles[0].update();
				}

				if (this.projectiles[0].completedCycles == 1) {
					this.projectiles[0].completedCycles = 0;
					this.setAnimation(7);
					this.subState = 0;
				}
				break;
			case 2:
				if (this.projectiles[1] != null) {
					this.projectiles[1].update();
				}

				if (this.projectiles[1].completedCycles == 2) {
					this.projectiles[1].completedCycles = 0;
					this.subState = 0;
				}
				break;
			case 3:
				if (this.projectiles[2] != null) {
					this.projectiles[2].update();
				}

				if (this.projectiles[2].completedCycles == 2) {
					this.projectiles[2].completedCycles = 0;
					this.setAnimation(7);
					this.subState = 0;
				}
				break;
			default:
				break;
		}

		for (int i = 0; i < this.children.length; ++i) {
			if (this.children[i] != null) {
				this.children[i].posX = this.posX;
				this.children[i].posY = this.posY;
			}
		}

	}

	/**
	 * Places the boss around savedX, savedY. The x offset is scaleSin(5120, angleCounter) and the
	 * y offset uses twice that angle; both are shifted up by 8. angleCounter grows by 3 and wraps
	 * to 0 after 357, so one loop takes 120 ticks. The doubled angle is folded back by subtracting
	 * 359, so 200 becomes 400 - 359 = 41.
	 */
	private void orbit() {
		angleCounter += 3;
		if (angleCounter > 359) {
			angleCounter = 0;
		}

		int orbitX = GameUtil.scaleSin(5120, angleCounter);
		int orbitY = GameUtil.scaleSin(5120, angleCounter << 1 > 359 ? (angleCounter << 1) - 359 : angleCounter << 1);
		this.posX = savedX + (orbitX << 8);
		this.posY = savedY + (orbitY << 8);
	}

	/**
	 * Subtracts damage and pays score. Each hit pays 1 point through the first free popup slot. A
	 * kill needs health below 0, not just 0; it then spawns explosions, releases the children from
	 * index 1, clears the shot slots from index 1 and pays the points for the type. An inactive
	 * ship ignores hits while (posY + cameraY) >> 8 is over 20.
	 */
	public final void takeDamage(int amount) {
		if (!this.active && this.posY + StageRenderer.cameraY >> 8 > 20) {
			return;
		}
		// planeType 1 adds planeBonus[0] = 1 to every hit.
		if (planeType == 1) {
			amount += planeBonus[0];
		}

		if (this.type == 10) {
			this.children[1].damaged = true;
			this.children[2].damaged = true;
		} else if (this.type != 11) {
			this.damaged = true;
		}

		// Bosses take at most 1000 per hit. If zone 2 is recorded and zone 1 is hit, attackLevel
		// becomes 5. If 0 is recorded or the same zone is hit again, it becomes this hitZone.
		if (this.type >= 31 && this.type <= 41) {
			if (amount > 1000) {
				amount = 1000;
			}

			if (attackLevel != 0 && attackLevel != this.hitZone) {
				switch (attackLevel) {
					case 0:
						attackLevel = this.hitZone;
						break;
					case 1:
						attackLevel = 4;
						break;
					case 2:
						attackLevel = 5;
						break;
					case 3:
						attackLevel = 6;
						break;
					default:
						break;
				}
			} else {
				attackLevel = this.hitZone;
			}
		}

		if (shotMode == -2) {
			int currentKind = player.projectiles[0].kind;
		}

		this.health -= amount;

		Ship ship;
		for (int slot = 0; slot < GameScreen.popupValues.length; ++slot) {
			if (GameScreen.popupValues[slot] == 0) {
				GameScreen.popupPositions[slot << 1] = this.posX >> 8;
				GameScreen.popupPositions[(slot << 1) + 1] = this.posY >> 8;
				++GameScreen.extraScore;
				++GameScreen.totalScore;
				break;
			}
		}

		if (this.health < 0 && this.active) {
			ship = this;

			try {
				// Explosion by type: a frame 1 burst for the listed smaller types, three frame 3
				// bursts placed around each boss, frame 3 with smallShake for types 17, 20 and 21
				// and type 10 variants 5 and 7, and frame 2 for the rest.
				if (ship.type >= 10 && ship.type <= 30 || ship.type == 31 || ship.type == 33 || ship.type == 35
						|| ship.type == 37 || ship.type == 39 || ship.type == 41) {
					if (ship.type == 10 && (ship.params[12] == 0 || ship.params[12] == 1 || ship.params[12] == 3
							|| ship.params[12] == 6) || ship.type == 11 || ship.type == 28 || ship.type == 12
							|| ship.type == 13 || ship.type == 22 || ship.type == 28) {
						spawnExplosion(ship.posX, ship.posY, 1, 0, 4, 4);
						GameScreen.playSound(2);
					} else if (ship.type >= 31 && ship.type <= 41) {
						switch (ship.type) {
							case 31:
							case 37:
								spawnExplosion(ship.posX - 15360, ship.posY - 7680, 3, 1, 4, 4);
								spawnExplosion(ship.posX, ship.posY, 3, 1, 4, 4);
								spawnExplosion(ship.posX + 15360, ship.posY - 7680, 3, 1, 4, 4);
								break;
							case 33:
							case 41:
								spawnExplosion(ship.posX - 15360, ship.posY - 12800, 3, 1, 4, 4);
								spawnExplosion(ship.posX, ship.posY, 3, 1, 4, 4);
								spawnExplosion(ship.posX + 15360, ship.posY - 12800, 3, 1, 4, 4);
								break;
							case 35:
							case 39:
								spawnExplosion(ship.posX - 17920, ship.posY, 3, 1, 4, 4);
								spawnExplosion(ship.posX, ship.posY - 5120, 3, 1, 4, 4);
								spawnExplosion(ship.posX + 17920, ship.posY, 3, 1, 4, 4);
								break;
							default:
								break;
						}

						// A boss kill sets bigShake and releases all Actor objects before the
						// defeat dialogue.
						bigShake = true;
						Actor.releaseAll();
						GameScreen.playSound(3);
						switch (ship.type) {
							case 31:
								showDialogue(11);
								break;
							case 33:
								showDialogue(12);
								break;
							case 35:
								showDialogue(13);
								break;
							case 37:
								showDialogue(14);
								break;
							case 39:
								showDialogue(15);
								break;
							case 41:
								showDialogue(16);
								break;
							default:
								break;
						}
					} else if (ship.type == 21 || ship.type == 17 || ship.type == 20 || ship.type == 10 && ship.params[12] == 7 || ship.type == 10 && ship.params[12] == 5) {
						spawnExplosion(ship.posX, ship.posY, 3, 0, 4, 4);
						smallShake = true;
						GameScreen.playSound(3);
					} else {
						spawnExplosion(ship.posX, ship.posY, 2, 0, 4, 4);
						GameScreen.playSound(3);
					}
				}

				// Child 0 and shot slot 0 are kept; the other children are released and the other
				// slots are dropped.
				for (int i = 1; i < ship.children.length; ++i) {
					if (ship.children[i] != null && ship.children[i].index != -1) {
						GameScreen.releaseShip(ship.children[i].index);
					}
				}

				for (int i = 1; i < ship.projectiles.length; ++i) {
					if (ship.projectiles[i] != null) {
						ship.projectiles[i] = null;
					}
				}

				ship.active = false;
			} catch (Exception e) {
				TraceLog.printTrace(e);
			}

			// Kill points go to the first free popup slot, for example 1000 for a boss or 35 for a
			// type 10 of variant 2. With no free slot, no kill points are paid.
			for (int slot = 0; slot < GameScreen.popupValues.length; ++slot) {
				if (GameScreen.popupValues[slot] == 0) {
					GameScreen.popupPositions[slot << 1] = this.posX >> 8;
					GameScreen.popupPositions[(slot << 1) + 1] = this.posY >> 8;
					int points = 0;
					switch (this.type) {
						case 10:
							switch (this.params[12]) {
								case 0:
								case 3:
								case 6:
									points = 15;
									break;
								case 1:
									points = 30;
									break;
								case 2:
								case 4:
								case 5:
									points = 35;
									break;
								case 7:
									points = 50;
									break;
								default:
									break;
							}
							break;
						case 11:
						case 12:
						case 13:
						case 14:
							points = 5;
							break;
						case 15:
						case 16:
							points = 35;
							break;
						case 17:
						case 20:
							points = 40;
							break;
						case 19:
						case 29:
							points = 30;
							break;
						case 21:
							points = 45;
							break;
						case 22:
							points = 20;
							break;
						case 23:
							points = 25;
							break;
						case 28:
							points = 15;
							break;
						case 31:
						case 33:
						case 35:
						case 37:
						case 39:
						case 41:
							points = 1000;
							break;
						default:
							points = 30;
							break;
					}

					GameScreen.popupValues[slot] = points;
					GameScreen.extraScore += points;
					GameScreen.totalScore += points;
					return;
				}
			}

		}
	}

	/**
	 * Subtracts damage with no score or death handling. Hits are ignored while an inactive boss is
	 * still set in activeBoss and while invulnTicks runs. For the player, update turns health at
	 * or below 0 into the death sequence.
	 */
	public final void applyDamage(int amount) {
		if (activeBoss != null && !activeBoss.active) {
			return;
		}
		if (invulnTicks > 0) {
			return;
		}
		this.damaged = true;
		this.health -= amount;
	}

	// moves the player ship during the stage entry (state 18) and exit sequences
	public static void updateTransition() {
		if (GameScreen.gameState == 18) {
			// During entry, the player moves by swayOffset px per tick from its initial -20,
			// growing by swayStep, so it rises 20, 19 and so on px and slows down. Once swayOffset
			// passes 2 it is held at 5, and the ship descends 5 px per tick. The two side parts
			// drift apart by 100 units a tick.
			player.posY += swayOffset << 8;
			swayOffset += swayStep;
			player.children[0].posX += 100;
			player.children[1].posX -= 100;
			player.children[0].posY = player.posY;
			player.children[1].posY = player.posY;
			if (swayOffset > 2) {
				swayOffset = 5;
				// Once the player is below 200 px, the stage starts (state 12) and the parts get
				// their play animations.
				if (player.posY >> 8 > 200) {
					GameScreen.changeState(12);
					if (SaveData.soundFlags[2] != 0 && startFrame != -1) {
						player.children[0].setAnimation(startFrame);
						player.children[1].setAnimation(startFrame);
					} else {
						switch (planeType) {
							case 0:
								player.children[0].setAnimation(21);
								player.children[1].setAnimation(21);
								break;
							case 1:
								player.children[0].setAnimation(39);
								player.children[1].setAnimation(39);
								break;
							default:
								break;
						}
					}

					if (planeType == 0) {
						player.children[2].setAnimation(1);
					} else {
						player.children[2].setAnimation(2);
					}

					player.children[3].setAnimation(14);
					return;
				}
			}
		} else {
			// During exit, the parts are hidden with animation 0 and the player speeds upward,
			// with swayOffset falling by 2 each tick. When the player is above -20 px, state 15
			// follows.
			player.setAnimation(1);
			player.children[0].setAnimation(0);
			player.children[1].setAnimation(0);
			player.children[2].setAnimation(0);
			player.children[3].setAnimation(0);
			player.posY += swayOffset << 8;
			swayOffset += -swayStep << 1;
			if (player.posY < -5120) {
				GameScreen.changeState(15);
			}
		}
	}

	// maps the pressed keys to a movement sub-state and animation
	private void readInput() {
		// Keys 4 and 8 select sub-states 2 (x decreasing) and 3 (x increasing), and keys 1 and 2
		// select 1 (y decreasing) and 4 (y increasing). Key pairs are checked first: 4 with 1
		// falls through to sub-state 5, 8 with 1 gives 6, 4 with 2 gives 8, and 8 with 2 gives 7.
		// Single keys come next, then codes 2048, 128, 8192 and 32 for the diagonals. With nothing
		// pressed, the sub-state and animation are left as they are.
		if (GameScreen.isKeyDown(4) && GameScreen.isKeyDown(1)) {
			idleFrames = 0;
			movingDiagB = false;
		} else {
			if (GameScreen.isKeyDown(8) && GameScreen.isKeyDown(1)) {
				idleFrames = 0;
				movingDiagA = false;
				this.subState = 6;
				this.setAnimation(5);
				return;
			}
			if (GameScreen.isKeyDown(4) && GameScreen.isKeyDown(2)) {
				idleFrames = 0;
				movingDiagA = true;
				this.subState = 8;
				this.setAnimation(4);
				return;
			}
			if (GameScreen.isKeyDown(8) && GameScreen.isKeyDown(2)) {
				idleFrames = 0;
				movingDiagB = true;
				this.subState = 7;
				this.setAnimation(5);
				return;
			}
			if (GameScreen.isKeyHit(4) || GameScreen.isKeyDown(4)) {
				idleFrames = 0;
				if (4 != horizontalKey()) {
					movingRight = true;
				}
				this.subState = 2;
				this.setAnimation(4);
				return;
			}
			if (GameScreen.isKeyHit(8) || GameScreen.isKeyDown(8)) {
				idleFrames = 0;
				if (8 != horizontalKey()) {
					movingRight = false;
				}
				this.subState = 3;
				this.setAnimation(5);
				return;
			}
			if (GameScreen.isKeyHit(1) || GameScreen.isKeyDown(1)) {
				idleFrames = 0;
				if (1 != verticalKey()) {
					movingUp = false;
				}
				this.subState = 1;
				this.setAnimation(2);
				return;
			}
			if (GameScreen.isKeyHit(2) || GameScreen.isKeyDown(2)) {
				idleFrames = 0;
				if (2 != verticalKey()) {
					movingUp = true;
				}
				this.subState = 4;
				this.setAnimation(3);
				return;
			}
			if (GameScreen.isKeyHit(2048) || GameScreen.isKeyDown(2048)) {
				idleFrames = 0;
				if (2048 != diagonalKeyA()) {
					movingDiagA = true;
				}
				this.subState = 8;
				this.setAnimation(4);
				return;
			}
			if (GameScreen.isKeyHit(128) || GameScreen.isKeyDown(128)) {
				idleFrames = 0;
				if (128 != diagonalKeyA()) {
					movingDiagA = false;
				}
				this.subState = 6;
				this.setAnimation(5);
				return;
			}
			if (GameScreen.isKeyHit(8192) || GameScreen.isKeyDown(8192)) {
				idleFrames = 0;
				if (8192 != diagonalKeyB()) {
					movingDiagB = true;
				}
				this.subState = 7;
				this.setAnimation(5);
				return;
			}
			if (!GameScreen.isKeyHit(32) && !GameScreen.isKeyDown(32)) {
				return;
			}
			idleFrames = 0;
			if (32 != diagonalKeyB()) {
				movingDiagB = false;
			}
		}
		this.subState = 5;
		this.setAnimation(4);
	}

	/**
	 * Keeps the ship within 20 to 300 px in x and 40 to 200 px in y.
	 */
	private void clampPosition() {
		if (this.posX >= 76800) {
			this.posX = 76800;
		}
		if (this.posX <= 5120) {
			this.posX = 5120;
		}
		if (this.posY >= 51200) {
			this.posY = 51200;
		}
		if (this.posY <= 10240) {
			this.posY = 10240;
		}
	}

	/**
	 * Each of these four helpers returns one of two key codes, chosen by the matching direction
	 * flag. For example, horizontalKey gives 4 when movingRight is set and 8 otherwise.
	 */
	private static int horizontalKey() {
		if (movingRight) {
			return 4;
		}
		return 8;
	}

	private static int verticalKey() {
		if (movingUp) {
			return 2;
		}
		return 1;
	}

	private static int diagonalKeyA() {
		if (movingDiagA) {
			return 2048;
		}
		return 128;
	}

	private static int diagonalKeyB() {
		if (movingDiagB) {
			return 8192;
		}
		return 32;
	}

	/**
	 * Clears bit 4 (value 16) of value and keeps the other bits, so 31 gives 15.
	 */
	static int clearFlag16(int unused, int value) {
		return value & -17;
	}

	/**
	 * Returns the pooled fields to their defaults and always returns true. It leaves health,
	 * maxHealth, subState, stepCount, params, children, projectiles and recordIndex as they were,
	 * so activate, spawn and enterState must set these wherever a type uses them.
	 */
	final boolean reset() {
		this.animation = 0;
		this.frameIndex = 0;
		this.frameTick = 0;
		this.phase = 0;
		this.cycleCount = 0;
		this.maxCycles = 0;
		this.angle = -1;
		this.pathType = -1;
		this.imageIndex = 0;
		this.index = -1;
		this.entering = false;
		this.finished = false;
		this.looping = true;
		this.stateChanged = false;
		this.flipVertical = false;
		this.flipHorizontal = false;
		this.active = false;
		this.engaged = false;
		this.dropsPickup = false;
		this.cycleCount = 0;
		this.age = 0;
		this.posX = 0;
		this.posY = 0;
		this.speed = 0;
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.layer = -1;
		this.spriteDef = null;
		this.type = -1;
		return true;
	}

	/**
	 * Spawns randomRange(4, 6) type 4 particles plus one core explosion at x, y. Each particle
	 * picks an offset inside a circle of radius randomRange(18, 20), retrying until dx*dx + dy*dy
	 * is below radius squared. It then moves dx, dy px per tick with random signs. The core plays
	 * animation frame, finishes after cycles passes and starts at phase 1.
	 */
	private static void spawnExplosion(int x, int y, int frame, int cycles, int unusedA, int unusedB) {
		int count = GameUtil.randomRange(4, 6);

		for (int n = 0; n < count; ++n) {
			int radius = GameUtil.randomRange(18, 20);
			int dx;
			int dy;
			do {
				dx = GameUtil.randomRange(-radius, radius);
				dy = GameUtil.randomRange(-radius, radius);
			} while (dx * dx + dy * dy >= radius * radius);

			int vx = dx << 8;
			int vy = dy << 8;
			int signedVx = vx * (GameUtil.randomRange(0, 1) == 0 ? 1 : -1);
			int signedVy = vy * (GameUtil.randomRange(0, 1) == 0 ? 1 : -1);
			Ship ship = spawn(4, 4, -1, x, y, -1, 0, 0, false, false);
			ship.maxCycles = 4;
			ship.looping = false;
			ship.velX = signedVx;
			ship.velY = signedVy;
		}

		Ship ship = spawn(4, frame, -1, x, y, -1, 0, 0, false, false);
		ship.maxCycles = cycles;
		ship.phase = 1;
		ship.looping = false;
	}

	/**
	 * Swaps this ship's two side parts for new ones using animation spriteFrame. The old parts get
	 * velY 5120 and lose entering, so nothing exempts them from the off-screen release. The new
	 * parts start at this ship's position, with the left one mirrored.
	 */
	public final void spawnChildren(int spriteFrame) {
		childCount = 2;

		for (int i = 0; i < childCount; ++i) {
			if (this.children[i] != null) {
				this.children[i].velX = 0;
				this.children[i].velY = 5120;
			}

			this.children[i].entering = false;
		}

		this.children[0] = spawn(1, spriteFrame, this.pathType, this.posX, this.posY, -1, -1, -1, true, false);
		this.children[0].layer = 11;
		this.children[0].entering = true;
		this.children[1] = spawn(1, spriteFrame, this.pathType, this.posX, this.posY, -1, -1, -1, false, false);
		this.children[1].layer = 11;
		this.children[1].entering = true;
		childCount = 0;
	}

	/**
	 * Sets the position, the velocity from baseSpeed and the acceleration from extraSpeed, both
	 * along dir through GameUtil.scaleSin and GameUtil.scaleCos and shifted up by 8. Each velocity
	 * axis is then pushed one acceleration step along its own sign. flipHorizontal mirrors the x
	 * velocity but not the acceleration. speed becomes baseSpeed + extraSpeed, which lets paths 8
	 * and 9 in updatePath change speed each tick.
	 */
	private void setMotion(int x, int y, int baseSpeed, int extraSpeed, int dir) {
		this.speed = baseSpeed + extraSpeed;
		this.posX = x;
		this.posY = y;
		this.velX = GameUtil.scaleSin(baseSpeed, dir) << 8;
		this.velY = GameUtil.scaleCos(baseSpeed, dir) << 8;
		this.accelX = GameUtil.scaleSin(extraSpeed, dir) << 8;
		this.accelY = GameUtil.scaleCos(extraSpeed, dir) << 8;
		if (this.velY > 0) {
			this.velY += this.accelY;
		} else {
			this.velY -= this.accelY;
		}

		if (this.velX > 0) {
			this.velX += this.accelX;
		} else {
			this.velX -= this.accelX;
		}

		if (this.flipHorizontal) {
			this.velX = -this.velX;
		}

	}

	/**
	 * A type 10 of variant 2 throws a weapon pickup (animation 1 plus randomRange(0, 3), speed
	 * 1024, angle within 60 of 0). Other ships drop a score item at speed -1280 and angle 0. It is
	 * animation 5 (50 points) for type 10 variants 0, 3 and 6 and for types 11 to 14, 22, 23 and
	 * 28, and animation 4 (100 points) otherwise.
	 */
	private void dropPickup() {
		int kind;
		if (this.type == 10 && this.params[12] == 2) {
			spawn(5, 1 + GameUtil.randomRange(0, 3), -1, this.posX, this.posY, -1, 1024,
					GameUtil.randomRange(-60, 60), false, false).layer = 9;
		} else {
			switch (this.type) {
				case 10:
					switch (this.params[12]) {
						case 0:
						case 3:
						case 6:
							kind = 5;
							spawn(5, kind, -1, this.posX, this.posY, -1, -1280, 0, false, false).layer = 9;
							return;
						default:
							kind = 4;
							spawn(5, kind, -1, this.posX, this.posY, -1, -1280, 0, false, false).layer = 9;
							return;
					}
				case 11:
				case 12:
				case 13:
				case 14:
				case 22:
				case 23:
				case 28:
					kind = 5;
					break;
				default:
					kind = 4;
			}

			spawn(5, kind, -1, this.posX, this.posY, -1, -1280, 0, false, false).layer = 9;
		}
	}

	/**
	 * Binds the player's beam GameScreen.beamSlot to this ship, and launches it if that beam is
	 * done. The slot goes into the first free attachedSlots entry for 10 points; with all eight
	 * entries taken it is not bound, but it may still launch. The launch follows part 0's
	 * animation: 17 starts a trail, 21 a burst and 39 a flare. Even slots start 24 px left of part
	 * 0 and odd slots 24 px right of part 1, both 17 px lower.
	 */
	public final void engage() {
		this.engaged = true;
		this.dropsPickup = true;

		for (int i = 0; i < this.attachedSlots.length; ++i) {
			if (this.attachedSlots[i] == 0) {
				this.attachedSlots[i] = GameScreen.beamSlot;
				GameScreen.totalScore += 10;
				GameScreen.extraScore += 10;
				break;
			}
		}

		if (player.projectiles[GameScreen.beamSlot].done) {
			++energyUsed;
			switch (player.children[0].animation) {
				case 17:
					if (GameScreen.beamSlot % 2 == 0) {
						player.projectiles[GameScreen.beamSlot].initTrail(
								player.children[0].posX - 6144, player.children[0].posY + 4352,
								this.posX + (GameScreen.scrollX << 8), GameScreen.beamSlot);
						return;
					}
					player.projectiles[GameScreen.beamSlot].initTrail(
							player.children[1].posX + 6144, player.children[1].posY + 4352,
							this.posX + (GameScreen.scrollX << 8), GameScreen.beamSlot);
					return;
				case 21:
					if (GameScreen.beamSlot % 2 == 0) {
						player.projectiles[GameScreen.beamSlot].initBurst(
								player.children[0].posX - 6144, player.children[0].posY + 4352,
								this.posX + (GameScreen.scrollX << 8), this.posY, GameScreen.beamSlot);
						return;
					}

					player.projectiles[GameScreen.beamSlot].initBurst(
							player.children[1].posX + 6144, player.children[1].posY + 4352,
							this.posX + (GameScreen.scrollX << 8), this.posY, GameScreen.beamSlot);
					break;
				case 39:
					if (GameScreen.beamSlot % 2 == 0) {
						player.projectiles[GameScreen.beamSlot].initFlare(
								player.children[0].posX - 6144, player.children[0].posY + 4352,
								this.posX + (GameScreen.scrollX << 8), this.posY, GameScreen.beamSlot);
						return;
					}

					player.projectiles[GameScreen.beamSlot].initFlare(
							player.children[1].posX + 6144, player.children[1].posY + 4352,
							this.posX + (GameScreen.scrollX << 8), this.posY, GameScreen.beamSlot);
					return;
				default:
					break;
			}

		}
	}

	/**
	 * Runs the path script for layers 5 and 6, picks a frame from the angle and applies motion.
	 * Positive velocity is capped at 5120 (20 px per tick) on each axis; negative velocity is not
	 * capped.
	 */
	private void updateMovement() {
		int dir;
		if (this.layer == 5 || this.layer == 6) {
			this.updatePath();
		}

		// The frame choice skips ships without a path, ships on animation 0, and types 17, 19 to
		// 23, 28 and 29, which animate through their own states.
		if (this.pathType != -1
				&& this.animation != 0
				&& this.type != 28
				&& this.type != 19
				&& this.type != 20
				&& this.type != 21
				&& this.type != 29
				&& this.type != 22
				&& this.type != 23
				&& this.type != 17) {
			// The angle is wrapped once and clamped to 0 to 360, and each 23 degrees moves the
			// frame on by one. For example, an angle of 100 gives 100 / 23 = 4, so animation 21 on
			// layer 6 and animation 5 on other layers.
			if (this.angle < 0) {
				dir = 360 + this.angle;
			} else if (this.angle > 360) {
				dir = this.angle - 360;
			} else {
				dir = this.angle;
			}

			if (dir > 360) {
				dir = 360;
			}

			if (dir < 0) {
				dir = 0;
			}

			if (this.layer == 6) {
				this.setAnimation(dir / 23 + 17);
			} else {
				// Ships not on layer 9 re-aim at a point 20 px below the player and 20 px to one
				// side: right when the player is past 120 px, left otherwise. The new angle,
				// converted with 256 rather than 255, sets the frame on the next tick.
				if (this.layer != 9) {
					Ship ship = this;
					if (!this.toggleFlag) {
						ship.toggleFlag = !ship.toggleFlag;
					}

					if (player != null) {
						int lead;
						int dx;
						int dy;
						if (player.posX > 30720) {
							lead = 20;
						} else {
							lead = -20;
						}

						dx = player.posX - ship.posX + (lead << 8);
						dy = player.posY - ship.posY + 5120;
						ship.angle = (GameUtil.atan2Angle(dy, dx) << 14) / 256 * 360 >> 14;
						if (ship.angle < 0) {
							ship.angle = 360 + ship.angle;
						} else if (ship.angle > 360) {
							ship.angle -= 360;
						}
					}
				}

				this.setAnimation(dir / 23 + 1);
			}
		}

		this.posY += this.velY;
		this.posX += this.velX;
		this.velY += this.accelY;
		this.velX += this.accelX;
		if (this.velY >= 5120) {
			this.velY = 5120;
		}

		if (this.velX >= 5120) {
			this.velX = 5120;
		}

	}

	/**
	 * Applies the path script chosen by pathType to the velocity, keyed on age. Path 0 sets a
	 * plain 2 px per tick velY, and paths 1 to 3 recompute a straight line. Path 4 turns 8 degrees
	 * per tick from age 36 to 52, which is 17 steps or 136 degrees in all.
	 */
	private void updatePath() {
		switch (this.pathType) {
			case 0:
				this.velY = 512;
				break;
			case 1:
			case 2:
			case 3:
				this.setMotion(this.posX, this.posY, this.speed, 0, this.angle);
				break;
			case 4:
				if (this.age > 35 && this.age <= 52) {
					this.angle += 8;
					this.setMotion(this.posX, this.posY, this.speed, 0, this.angle);
				}
				break;
			// Path 5 turns 8 degrees per tick for ages 11 to 19 (72 degrees) and then locks to
			// angle 90.
			case 5:
				if (this.age > 10 && this.age <= 19) {
					this.angle += 8;
					this.setMotion(this.posX, this.posY, this.speed, 0, this.angle);
				} else if (this.age > 19) {
					this.setMotion(this.posX, this.posY, this.speed, 0, 90);
				}
				break;
			// Path 6 turns by -2 per tick for ages 6 to 35 and stops at 0. Path 7 turns by -2 for
			// ages 6 to 60 with no lower limit.
			case 6:
				if (this.age > 5 && this.age <= 35) {
					this.angle -= 2;
					if (this.angle < 0) {
						this.angle = 0;
					}

					this.setMotion(this.posX, this.posY, this.speed, 0, this.angle);
				}
				break;
			case 7:
				if (this.age > 5 && this.age <= 60) {
					this.angle -= 2;
					this.setMotion(this.posX, this.posY, this.speed, 0, this.angle);
				}
				break;
			// Path 8 fires shots every 15 ticks and changes speed by -32 per tick up to age 20,
			// then by +32. A speed of 1024 drops to 384 by age 20 and rises after that.
			case 8:
				if (this.age % 15 == 0 && this.age != 0) {
					this.updateShots();
				}

				if (this.age > 0 && this.age <= 20) {
					this.setMotion(this.posX, this.posY, this.speed, -32, this.angle);
				} else {
					this.setMotion(this.posX, this.posY, this.speed, 32, this.angle);
				}
				break;
			// Path 9 fires every 15 ticks and slows by 64 per tick, so 512 reaches 0 after 8 ticks
			// and the ship then stays stopped.
			case 9:
				if (this.age % 15 == 0 && this.age != 0) {
					this.updateShots();
				}

				if (this.speed > 0) {
					this.setMotion(this.posX, this.posY, this.speed, -64, this.angle);
				} else {
					this.setMotion(this.posX, this.posY, 0, 0, this.angle);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Works like updateMovement but for every layer and with 24-degree frame steps: an angle of
	 * 100 gives animation 100 / 24 + 1 = 5. Only positive velocity is capped at 5120.
	 */
	private void updateFollow() {
		this.updatePath();
		if (this.pathType != -1) {
			int dir;
			if (this.angle < 0) {
				dir = 360 + this.angle;
			} else if (this.angle > 360) {
				dir = this.angle - 360;
			} else {
				dir = this.angle;
			}

			if (dir > 360) {
				dir = 360;
			}

			if (dir < 0) {
				dir = 0;
			}

			if (this.animation != dir / 24 + 1) {
				this.setAnimation(dir / 24 + 1);
			}
		}

		this.posY += this.velY;
		this.posX += this.velX;
		this.velY += this.accelY;
		this.velX += this.accelX;
		if (this.velY >= 5120) {
			this.velY = 5120;
		}

		if (this.velX >= 5120) {
			this.velX = 5120;
		}

	}

	/**
	 * Draws the ship and, outside state 16 and dialogue, advances its animation. At the end of an
	 * animation it applies the transitions for the type, which drive most enemy and boss
	 * sub-states. Errors are logged and the frame goes on.
	 */
	public final void render() {
		try {
			GameScreen.canvasGraphics.setClip(0, 0, 320, 240);
			// A damaged boss draws the image set whose number equals its type. Other damaged ships
			// alternate images 1 and 0 for one tick each, and damaged is cleared on the switch
			// back to 0. Ships whose sprite has a single image never flash.
			if ((this.type == 31 || this.type == 33 || this.type == 35 || this.type == 37 || this.type == 39
					|| this.type == 41)
					&& this.damaged
					&& this.active
					&& this.spriteDef.images.length > 1) {
				this.imageIndex = this.type;
			} else if (this.damaged && this.active && this.spriteDef.images.length > 1) {
				if (this.imageIndex == 0) {
					this.imageIndex = 1;
				} else {
					this.imageIndex = 0;
					this.damaged = !this.damaged;
				}
			} else {
				this.imageIndex = 0;
			}

			// Layers 10 to 12 and part animations 18 to 20 are drawn at their screen position; the
			// others add GameScreen.scrollDelta in x.
			if (this.layer >= 10 && this.layer <= 12) {
				this.spriteDef.draw(this.imageIndex, this.frameIndex, this.posX >> 8, this.posY >> 8, this.flipHorizontal, this.flipVertical,
						this.hitZone);
			} else if (this.type == 1 && (this.animation == 18 || this.animation == 19 || this.animation == 20)) {
				this.spriteDef.draw(this.imageIndex, this.frameIndex, this.posX >> 8, this.posY >> 8, this.flipHorizontal, this.flipVertical,
						this.hitZone);
			} else {
				this.spriteDef.draw(this.imageIndex, this.frameIndex, (this.posX >> 8) + GameScreen.scrollDelta,
						this.posY >> 8, this.flipHorizontal, this.flipVertical, this.hitZone);
			}

			if (GameScreen.gameState != 16 && !GameScreen.dialogActive) {
				Ship ship = this;
				// points[animation] holds frame numbers at even positions, and frameTick n reads
				// entry 2n - 2 (entry 0 for n of 0 or 1). An animation with two or fewer entries
				// never advances. Once frameTick passes pointCounts[animation], the
				// end-of-animation logic runs.
				if (ship.spriteDef.points[ship.animation].length > 2) {
					ship.frameIndex = ship.spriteDef.points[ship.animation][2 * ship.frameTick - 2 < 0 ? 0
							: 2 * ship.frameTick - 2];
					++ship.frameTick;
					if (ship.frameTick > ship.spriteDef.pointCounts[ship.animation]) {
						// For the player, animations 6 and 7 return to 1, movement sub-states hold
						// the last frame, and non-looping animations finish.
						if (ship == player) {
							if (ship.subState == 1) {
								ship.subState = 1;
								ship.setAnimation(1);
							}

							if (ship.animation == 6 || ship.animation == 7) {
								ship.frameTick = 0;
								ship.setAnimation(1);
							} else if (ship.subState >= 2 && ship.subState <= 8) {
								ship.frameTick = ship.spriteDef.pointCounts[ship.animation];
							} else if (!ship.looping) {
								ship.frameTick = 0;
								ship.finished = true;
							} else {
								ship.frameTick = 0;
							}

							++ship.cycleCount;
						} else {
							// This is checked before cycleCount is incremented below. With
							// maxCycles 2, a fresh ship therefore finishes at its third animation
							// end.
							if (!ship.looping && ship.cycleCount == ship.maxCycles) {
								if (ship.type == 8 || ship.type == 9) {
									ship.entering = false;
								}

								ship.finished = true;
							}

							if (ship.type == 31) {
								Ship self = ship;
								switch (ship.animation) {
									case 2:
										self.setAnimation(3);
										self.subState = 1;
										break;
									case 4:
										self.setAnimation(1);
										self.subState = 0;
										break;
									case 5:
										self.setAnimation(6);
										self.subState = 2;
										break;
									case 7:
										self.setAnimation(1);
										self.subState = 0;
										break;
									case 8:
										self.subState = 3;
										self.frameTick = 0;
										break;
									default:
										self.frameTick = 0;
										break;
								}
							} else if (ship.type == 33) {
								Ship self = ship;
								switch (ship.animation) {
									case 2:
										self.setAnimation(3);
										self.subState = 3;
										break;
									case 4:
										self.setAnimation(1);
										self.subState = 0;
										self.frameTick = 0;
										break;
									default:
										self.frameTick = 0;
										break;
								}
							} else if (ship.type == 35) {
								Ship self = ship;
								switch (ship.animation) {
									case 2:
										self.setAnimation(3);
										self.subState = 2;
										break;
									case 4:
										self.setAnimation(1);
										self.subState = 0;
										self.frameTick = 0;
										break;
									case 5:
										self.subState = 3;
										self.frameTick = 0;
										break;
									default:
										self.frameTick = 0;
										break;
								}
							} else if (ship.type == 37) {
								Ship self = ship;
								switch (ship.animation) {
									case 3:
										self.subState = 3;
										self.frameTick = 0;
										break;
									case 4:
										self.setAnimation(5);
										self.subState = 2;
										break;
									case 6:
										self.setAnimation(1);
										self.subState = 0;
										break;
									default:
										self.frameTick = 0;
										break;
								}
							} else if (ship.type == 39) {
								Ship self = ship;
								switch (ship.animation) {
									case 2:
										self.setAnimation(3);
										self.subState = 2;
										break;
									case 4:
										self.setAnimation(1);
										self.subState = 0;
										self.frameTick = 0;
										break;
									case 5:
										self.subState = 3;
										self.frameTick = 0;
										break;
									default:
										self.frameTick = 0;
										break;
								}
							} else if (ship.type == 41) {
								Ship self = ship;
								switch (ship.animation) {
									case 2:
										self.setAnimation(3);
										self.subState = 3;
										break;
									case 4:
										self.setAnimation(1);
										self.subState = 0;
										self.frameTick = 0;
										break;
									case 5:
										self.setAnimation(6);
										self.subState = 1;
										break;
									case 7:
										self.setAnimation(1);
										self.subState = 0;
										self.frameTick = 0;
										break;
									default:
										self.frameTick = 0;
										break;
								}
							} else if (ship.type == 1) {
								// Part animation 18 leads into 19. Counting the increment here and
								// the one below, a freshly spawned part reaches animation 20 on
								// the fourth end of 19, and the end of 20 releases it.
								Ship self = ship;
								switch (ship.animation) {
									case 18:
										self.setAnimation(19);
										break;
									case 19:
										++self.cycleCount;
										if (self.cycleCount == 8) {
											self.setAnimation(20);
											break;
										}
										self.frameTick = 1;
										break;
									case 20:
										GameScreen.releaseShip(self.index);
										break;
									default:
										self.frameTick = 1;
										break;
								}
							} else if (ship.type != 19 && ship.type != 22 && ship.type != 23 && ship.type != 29 && ship.type != 21) {
								if (ship.type == 20) {
									ship.frameTick = 0;
									Ship self = ship;
									switch (ship.animation) {
										case 1:
											self.setAnimation(1);
											self.subState = 0;
											break;
										case 2:
											self.subState = 1;
											self.frameTick = 0;
											break;
										default:
											self.frameTick = 0;
											break;
									}
								} else {
									ship.frameTick = 1;
								}
							} else {
								Ship self = ship;
								switch (ship.animation) {
									case 1:
										self.setAnimation(2);
										break;
									case 2:
										self.subState = 1;
										self.frameTick = 0;
										break;
									case 3:
										self.setAnimation(4);
										self.subState = 0;
										break;
									default:
										self.frameTick = 0;
										break;
								}
							}

							++ship.cycleCount;
						}

						ship.stateChanged = true;
					}
				}
			}

			// The box is recomputed after drawing, which leaves this ship's box 0 in tmpBoxA.
			this.computeBoxes(tmpBoxA, 0);
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}

	}

	/**
	 * Moves GameScreen.scrollX in the direction of velX by 20/320 of the map width beyond the
	 * screen, in whole pixels. A 640 px map gives (320 << 8) / 320 * 10 << 1 >> 8 = 20 px. It runs
	 * only while x is within 0 to 320 px, and the result is clamped to 0 to mapPixelWidth - 320.
	 */
	private void scrollCamera() {
		if (this.posX > 0 && this.posX < 81920) {
			if (this.velX > 0) {
				GameScreen.scrollX += (StageRenderer.mapPixelWidth - 320 << 8) / 320 * 10 << 1 >> 8;
			} else if (this.velX < 0) {
				GameScreen.scrollX -= (StageRenderer.mapPixelWidth - 320 << 8) / 320 * 10 << 1 >> 8;
			}

			if (GameScreen.scrollX < 0) {
				GameScreen.scrollX = 0;
			} else if (GameScreen.scrollX > StageRenderer.mapPixelWidth - 320) {
				GameScreen.scrollX = StageRenderer.mapPixelWidth - 320;
			}
		}

	}

	/**
	 * Only a change resets the frame, so setting the current animation again keeps it running.
	 * stateChanged is cleared so that waiters see the end of the new animation.
	 */
	public final void setAnimation(int animation) {
		if (this.animation != animation) {
			this.stateChanged = false;
			this.animation = animation;
			this.loadFrame();
		}

	}

	/**
	 * Loads the first frame of the current animation and resets frameTick. A negative frame number
	 * is moved into 0 to 255 by adding 256, so -2 becomes 254. A failed lookup is logged, and
	 * frameIndex keeps its old value.
	 */
	private void loadFrame() {
		try {
			this.frameIndex = this.spriteDef.points[this.animation][0];
		} catch (Exception e) {
			TraceLog.printTrace(e);
		}

		if (this.frameIndex < 0) {
			this.frameIndex += 256;
		}

		this.frameTick = 0;
	}

	/**
	 * Loads a pooled ship from stage record record into pool slot slot, returning false if the
	 * ship is in use. A negative record only resets the ship and claims the slot. index is set
	 * last, after all the setup.
	 */
	final boolean activate(int slot, int record) {
		if (this.index >= 0) {
			return false;
		} else {
			this.recordIndex = record;
			this.looping = true;
			this.reset();
			if (record >= 0) {
				byte[] bytes = GameScreen.stageData;
				int pos = GameScreen.stageOffsets[record];
				Ship ship = this;
				// Record layout: 2 skipped bytes, type, animation, 4-byte big-endian flags (bit 0
				// horizontal flip, bit 1 vertical flip), layer, byte length of the parameters, x
				// and y as 2-byte values, 8 skipped bytes, and then the parameters as 2-byte
				// values.
				pos += 2;
				ship.type = bytes[pos++];
				// Types 0 and 7 are both the player; planeType 1 swaps in the type 7 sprite set.
				if (ship.type == 0 && planeType == 1) {
					ship.type = 7;
				}

				ship.spriteDef = GameScreen.sprites[ship.type];
				ship.animation = bytes[pos++];
				int flags = GameScreen.readBigEndian(bytes, pos, 4);
				pos += 4;
				ship.flipHorizontal = (flags & 1) != 0;
				ship.flipVertical = (flags & 2) != 0;
				ship.layer = bytes[pos++];
				// The stored length is in bytes, so it is halved: 30 gives 15 parameters.
				int paramCount = bytes[pos++] >> 1;
				ship.params = new short[paramCount];
				// Map x becomes screen position by subtracting scrollX and scrollDelta before the
				// shift. For example, map x 500 with scrollX 100 and scrollDelta 0 gives 400 << 8
				// = 102400. y likewise subtracts cameraY.
				ship.posX = GameScreen.readBigEndian(bytes, pos, 2) - GameScreen.scrollX - GameScreen.scrollDelta << 8;
				pos += 2;
				ship.posY = GameScreen.readBigEndian(bytes, pos, 2) - StageRenderer.cameraY << 8;
				pos += 2;
				pos += 8;
				if (paramCount > 0) {
					for (int p = 0; p < paramCount; ++p) {
						ship.params[p] = (short) GameScreen.readBigEndian(bytes, pos, 2);
						pos += 2;
					}
				}

				if (ship.type != 10 && ship.type != 43) {
					ship.loadFrame();
				}

				// Records with parameters, other than types 43 to 45, take health from params[0]
				// and size children and projectiles from params[2]. Bosses keep params[1] as
				// spawnCount and get fixed health: 50000 for type 31 and 60000 for the others.
				if (paramCount != 0 && (ship.type < 43 || ship.type > 45)) {
					ship.maxHealth = ship.health = ship.params[0];
					ship.children = new Ship[ship.params[2]];
					ship.projectiles = new BeamEffect[ship.params[2]];
					if (ship.type >= 31 && ship.type <= 41) {
						ship.spawnCount = ship.params[1];
						if (ship.type == 31) {
							ship.health = 50000;
							ship.maxHealth = 50000;
						} else {
							ship.health = 60000;
							ship.maxHealth = 60000;
						}
					} else if (ship.type != 0 && ship.type != 7) {
						ship.pathType = ship.params[1];
						ship.spawnCount = ship.params[13];
						if (ship.params[6] != -1) {
							ship.fireRate = ship.params[6];
						} else {
							ship.fireRate = 8;
						}

						ship.idleLimit = ship.params[14];
						ship.speed = ship.params[9] << 8;
						ship.angle = ship.params[10];
						if (ship.params[11] == 0) {
							ship.flipHorizontal = false;
						} else {
							ship.flipHorizontal = true;
						}

						ship.setMotion(ship.posX, ship.posY, ship.speed, 0, ship.angle);
						ship.addShot(0, ship.params[3], 0, 0, ship.params[4], ship.params[5]);
					}

					ship.setAnimation(ship.animation);
				}
			}

			this.index = slot;
			return true;
		}
	}

	/**
	 * Fills boxes with box which as [left, top, right, bottom] and returns it. Bosses copy offsets
	 * from the fixed tables for boxes 0, 1 and 3. Other ships read eight values per frame from
	 * spriteDef.cells: box 1 from the first four, boxes 0 and 2 from the last four. A ship without
	 * a sprite, other than type 10, returns null with boxes unchanged.
	 */
	private int[] computeBoxes(int[] boxes, int which) {
		int base = this.frameIndex << 3;
		if (this.type == 31 || this.type == 37) {
			switch (which) {
				case 0:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss31Box0[idx];
					}
					break;
				case 1:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss31Box1[idx];
					}
					break;
				case 3:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss31Box3[idx];
					}
					break;
				default:
					break;
			}
		} else if (this.type == 33) {
			switch (which) {
				case 0:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss33Box0[idx];
					}
					break;
				case 1:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss33Box1[idx];
					}
					break;
				case 3:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss33Box3[idx];
					}
					break;
				default:
					break;
			}
		} else if (this.type == 35 || this.type == 39 || this.type == 41) {
			switch (which) {
				case 0:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss35Box0[idx];
					}
					break;
				case 1:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss35Box1[idx];
					}
					break;
				case 3:
					for (int idx = 0; idx < 4; ++idx) {
						boxes[idx] = boss35Box3[idx];
					}
					break;
				default:
					break;
			}
		} else if (this.spriteDef != null) {
			try {
				switch (which) {
					case 0:
						System.arraycopy(this.spriteDef.cells, base + 4, boxes, 0, 4);
						break;
					case 1:
						System.arraycopy(this.spriteDef.cells, base, boxes, 0, 4);
						break;
					case 2:
						System.arraycopy(this.spriteDef.cells, base + 4, boxes, 0, 4);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				TraceLog.printTrace(e);
			}
		} else if (this.type != 10) {
			return null;
		}

		// Flips mirror the box about the ship. With flipHorizontal, left -30 and right 10 become
		// left -10 and right 30.
		if (this.flipHorizontal) {
			int tmp = boxes[0];
			boxes[0] = (short) (-boxes[2]);
			boxes[2] = (short) (-tmp);
		}

		if (this.flipVertical) {
			int tmp = boxes[1];
			boxes[1] = (short) (-boxes[3]);
			boxes[3] = (short) (-tmp);
		}

		// Layer 11 offsets are in px, scaled up by 8 and placed around the position. Layers 10 and
		// 12 add them unscaled and grow the box by 10 px on each side. Lower layers are scaled and
		// shifted by scrollDelta, as they are when drawn.
		if (this.layer >= 10) {
			if (this.layer == 11) {
				boxes[0] = (boxes[0] << 8) + this.posX;
				boxes[1] = (boxes[1] << 8) + this.posY;
				boxes[2] = (boxes[2] << 8) + this.posX;
				boxes[3] = (boxes[3] << 8) + this.posY;
			} else {
				boxes[0] = boxes[0] + this.posX - 2560;
				boxes[1] = boxes[1] + this.posY - 2560;
				boxes[2] = boxes[2] + this.posX + 2560;
				boxes[3] = boxes[3] + this.posY + 2560;
			}
		} else {
			boxes[0] = (boxes[0] << 8) + this.posX + (GameScreen.scrollDelta << 8);
			boxes[1] = (boxes[1] << 8) + this.posY;
			boxes[2] = (boxes[2] << 8) + this.posX + (GameScreen.scrollDelta << 8);
			boxes[3] = (boxes[3] << 8) + this.posY;
		}

		// Type 10 replaces the box with a fixed size for each variant. Variant 0 reaches 12 px
		// (3072) from the centre on every side, and variant 7 reaches 92 px on each side
		// horizontally.
		if (this.type == 10) {
			if (this.params[12] == 0) {
				boxes[0] = this.posX - 3072 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 3072;
				boxes[2] = this.posX + 3072 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 3072;
			} else if (this.params[12] == 1) {
				boxes[0] = this.posX - 5120 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 3072;
				boxes[2] = this.posX + 5120 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 5120;
			} else if (this.params[12] == 2) {
				boxes[0] = this.posX - 10240 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 6144;
				boxes[2] = this.posX + 10240 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 5120;
			} else if (this.params[12] == 3) {
				boxes[0] = this.posX - 3072 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 3072;
				boxes[2] = this.posX + 3072 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 3072;
			} else if (this.params[12] == 4) {
				boxes[0] = this.posX - 12288 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 3072;
				boxes[2] = this.posX + 12288 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 5120;
			} else if (this.params[12] == 5) {
				boxes[0] = this.posX - 11264 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 2048;
				boxes[2] = this.posX + 14336 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 3072;
			} else if (this.params[12] == 6) {
				boxes[0] = this.posX - 3072 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 3072;
				boxes[2] = this.posX + 3072 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 3072;
			} else if (this.params[12] == 7) {
				boxes[0] = this.posX - 23552 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 10240;
				boxes[2] = this.posX + 23552 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 7168;
			} else {
				boxes[0] = this.posX - 5120 + (GameScreen.scrollDelta << 8);
				boxes[1] = this.posY - 5120;
				boxes[2] = this.posX + 5120 + (GameScreen.scrollDelta << 8);
				boxes[3] = this.posY + 5120;
			}
		}

		return boxes;
	}

	/**
	 * Tests box against this ship's box which, computed into scratchBox. A box with equal left and
	 * right and equal top and bottom counts as empty and never overlaps. Edges that only touch do
	 * not count: a right edge of 100 against a left edge of 100 gives false.
	 */
	public final boolean overlaps(int[] box, int which) {
		if (box[0] == box[2] && box[1] == box[3]) {
			return false;
		}
		this.computeBoxes(scratchBox, which);
		if (scratchBox[0] == scratchBox[2] && scratchBox[1] == scratchBox[3]) {
			return false;
		}
		return scratchBox[0] < box[2]
				&& scratchBox[1] < box[3]
				&& scratchBox[2] > box[0]
				&& scratchBox[3] > box[1];
	}
}
