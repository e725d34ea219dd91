/*
 * Runs a fixed pool of 120 projectile and effect actors. initPool builds the slot arrays and must
 * run first. spawn takes a free slot and appends it to a doubly linked list of active slots, and
 * updateAll and renderAll walk that list each frame from head to tail. updateAll steers special
 * kinds, moves every actor in 8.8 fixed point, frees those that leave the play area or finish, and
 * resolves hits between actors and the ships in GameScreen's list. renderAll draws each actor,
 * steps its frame through the TileMap point tables and refreshes its hit box; releaseAll and
 * recycleIdle empty all or part of the pool.
 */
package app.tilemap;

import app.core.GameUtil;
import app.core.TraceLog;
import app.render.Renderable;

public final class Actor implements Renderable {
    // Slot pool: active actors form a doubly linked list through nextSlot/prevSlot, from head to tail.
    private static short tail;
    private static short[] inUse;
    private static short[] prevSlot;
    private static short[] nextSlot;
    private static short head;
    private static Ship lastSpawned;
    /**
     * Changed only by spawn and unlink, one step per call.
     */
    private static int activeCount;
    /**
     * For each slot with timer >= 0, renderAll stores the previously kept slot in list order here,
     * or -1 for the first one.
     */
    private static int[] sortNext = new int[120];

    /**
     * Filled once by initPool. spawn reuses these objects rather than creating new ones, so an
     * Actor stays bound to its slot index.
     */
    private static Actor[] actors = new Actor[120];
    /**
     * Set by aimAt. Once set, kind 96 stops its initial 5-degree turning.
     */
    private boolean hasTarget = false;
    private int damage, timer, acceleration;
    private int kind, angle, imageIndex;
    public int loopCount;
    private int drawFrame, animTick, state;
    /**
     * Hit box as left, top, right, bottom in 8.8 fixed point, shifted by scrollDelta for scrolling
     * actors and rewritten by computeBounds.
     */
    private int[] bounds = new int[4];
    private boolean flipX, flipY, finished;
    public TileMap animation;
    /**
     * Ticks since spawn, held at 0 while kind 96 is still turning.
     */
    private int ticks, slot;
    private boolean screenFixed;
    /**
     * Positions and velocities are 8.8 fixed point, so posX >> 8 is the pixel column.
     */
    private int speed, posX, posY, velX, velY;
    private int accelX, accelY;

    /**
     * Must run before any other method, because the slot arrays are null until then. Every slot
     * starts free (inUse -1) and the list starts empty (head -1). The i+1 / i-1 chain is a
     * starting value that spawn and unlink rewrite as slots join and leave.
     */
    public static void initPool() {
        nextSlot = new short[120];
        prevSlot = new short[120];
        head = -1;
        tail = 0;
        inUse = new short[120];
        for (short idx = 0; idx < 120; idx = (short) (idx + 1)) {
            actors[idx] = new Actor();
            actors[idx].slot = idx;
            inUse[idx] = -1;
            nextSlot[idx] = (short) (idx + 1);
            prevSlot[idx] = (short) (idx - 1);
        }
    }

    /**
     * Resets every slot, then unlinks those still marked in use. unlink resets them again and
     * lowers activeCount once per active actor.
     */
    public static void releaseAll() {
        for (int idx = 0; idx < 120; idx++) {
            actors[idx].reset();
            if (inUse[idx] != -1)
                unlink(idx);
        }
    }

    /**
     * Frees every actor whose kind is not -3, -2 or 0 and leaves those kinds on the list. Kind -4
     * is freed here, even though updateAll treats it as a player shot.
     */
    public static void recycleIdle() {
        for (int idx = 0; idx < 120; idx++) {
            if (actors[idx].kind != -3 && actors[idx].kind != -2 && actors[idx].kind != 0) {
                actors[idx].reset();
                if (inUse[idx] != -1) unlink(idx);
            }
        }
    }

    /**
     * Splices the slot out by pointing its neighbours at each other, and moves head or tail when
     * the slot is at an end. Example: with list 2, 5, 7, removing 5 sets nextSlot[2]=7 and
     * prevSlot[7]=2. The removed slot keeps its own nextSlot, so the loop in updateAll can still
     * step on after unlinking its current slot. An array error is logged, and the remaining steps,
     * activeCount included, are skipped.
     */
    private static void unlink(int slot) {
        try {
            inUse[slot] = -1;
            actors[slot].reset();
            if (slot != head) {
                nextSlot[prevSlot[slot]] = nextSlot[slot];
            } else {
                head = nextSlot[slot];
                if (nextSlot[slot] != -1)
                    prevSlot[nextSlot[slot]] = -1;
            }
            if (nextSlot[slot] != -1) {
                prevSlot[nextSlot[slot]] = prevSlot[slot];
            } else {
                if (prevSlot[slot] != -1)
                    nextSlot[prevSlot[slot]] = -1;
                tail = prevSlot[slot];
            }
            activeCount--;
        } catch (Exception error) {
            TraceLog.printTrace(error);
        }
    }

    /**
     * Takes the lowest free slot but appends it at the tail, so update and draw order follow spawn
     * order. The new actor shares this actor's animation. damage is dealt to the player when the
     * actor touches it. With all 120 slots in use nothing is spawned and null is returned.
     */
    public final Actor spawn(int category, int state, int x, int y, int acceleration, int kind, int damage, int angle, int speed, boolean fixed, boolean flipX, boolean flipY) {
        Actor actor;
        // Linear search for the lowest free slot; slot stays -1 when the pool is full.
        short slot = -1;
        for (short idx = 0; idx < 120; idx++) {
            if (inUse[idx] == -1) {
                slot = idx;
                break;
            }
        }
        if (slot < 0) {
            return null;
        } else {
            // The new slot becomes the tail: it has no successor, and the old tail now points to
            // it.
            nextSlot[slot] = -1;
            if (head == -1) {
                head = slot;
            } else {
                prevSlot[slot] = tail;
                nextSlot[prevSlot[slot]] = slot;
            }
            inUse[slot] = 1;
            tail = slot;
            activeCount++;
            actor = actors[slot];
        }
        // Copies this actor's animation, so the template must have a non-null animation with a
        // points row for the given state.
        actor.animation = animation;
        actor.state = state;
        // points[state][0] is the first image of the state and points[state][1] its starting tick.
        actor.animTick = animation.points[state][1];
        actor.imageIndex = animation.points[state][0];
        actor.damage = damage;
        actor.posX = x;
        actor.posY = y;
        actor.acceleration = acceleration;
        // updateAll passes speed back to setVelocity.
        actor.speed = speed;
        actor.angle = angle;
        actor.drawFrame = 0;
        // A timer of 10 keeps the actor in renderAll's sortNext pass, which skips negative timers.
        actor.timer = 10;
        actor.ticks = 0;
        actor.kind = kind;
        actor.screenFixed = fixed;
        actor.flipX = flipX;
        actor.flipY = flipY;
        // Runs after flipX and flipY are assigned, because setVelocity negates the velocity by
        // them.
        actor.setVelocity(speed, acceleration, angle);
        actor.finished = false;
        return actor;
    }

    /**
     * Splits speed and acceleration into x and y parts with scaleSin and scaleCos on the same
     * angle, and moves them to 8.8 with << 8. The acceleration part is also applied once to the
     * starting velocity: added when that velocity is positive, subtracted when it is zero or
     * negative. Flips negate only the velocity, so accelX and accelY keep the unflipped direction.
     */
    private void setVelocity(int speed, int acceleration, int angle) {
        velX = GameUtil.scaleSin(speed, angle) << 8;
        velY = GameUtil.scaleCos(speed, angle) << 8;
        accelX = GameUtil.scaleSin(acceleration, angle) << 8;
        accelY = GameUtil.scaleCos(acceleration, angle) << 8;
        if (velY > 0) velY += accelY;
        else velY -= accelY;
        if (velX > 0) velX += accelX;
        else velX -= accelX;
        if (flipX) velX = -velX;
        if (flipY) velY = -velY;
    }

    /**
     * Walks the list twice. The first pass fills sortNext; the second draws each actor, steps its
     * animation and refreshes its hit box for the next updateAll.
     */
    public static void renderAll() {
        short prev = -1;
        for (short idx = head; idx >= 0; idx = nextSlot[idx]) {
            if (actors[idx].timer >= 0) {
                short previous = prev;
                prev = idx;
                sortNext[idx] = previous;
            }
        }
        for (short idx = head; idx >= 0; idx = nextSlot[idx]) {
            Actor actor = actors[idx];
            // The clip is reset to the full 320 by 240 screen before each draw.
            GameScreen.canvasGraphics.setClip(0, 0, 320, 240);
            // Scrolling actors are shifted by scrollDelta pixels; screenFixed ones are drawn at
            // their raw pixel position.
            if (!actor.screenFixed) {
                // Kind 89 in states 4 and 5 and kind 93 in states 9 and 10 get an extra copy drawn
                // 80 pixels lower.
                if (actor.kind == 89 && (actor.state == 4 || actor.state == 5) || actor.kind == 93 && (actor.state == 9 || actor.state == 10)) {
                    actor.animation.draw(actor.drawFrame, actor.imageIndex, (actor.posX >> 8) + GameScreen.scrollDelta, (actor.posY >> 8) + 80, actor.flipX, actor.flipY, 0);
                }
                actor.animation.draw(actor.drawFrame, actor.imageIndex, (actor.posX >> 8) + GameScreen.scrollDelta, actor.posY >> 8, actor.flipX, actor.flipY, 0);
            } else {
                actor.animation.draw(actor.drawFrame, actor.imageIndex, actor.posX >> 8, actor.posY >> 8, actor.flipX, actor.flipY, 0);
            }
            // In game state 16, actors are still drawn but their animation does not advance.
            if (GameScreen.gameState != 16) {
                Actor current = actor;
                // A row of two entries is a still image. Longer rows hold frames at even indices,
                // picked by animTick: tick 1 reads index 0, tick 3 reads index 4, and tick 0 is
                // clamped to index 0.
                if (actor.animation.points[current.state].length <= 2)
                    current.imageIndex = current.animation.points[current.state][0];
                else {
                    current.imageIndex = current.animation.points[current.state][2 * current.animTick - 2 < 0 ? 0 : 2 * current.animTick - 2];
                    (current.animTick)++;
                    // Past pointCounts[state] the cycle ends. State 22 marks the actor finished,
                    // so updateAll frees it on its next pass.
                    if (current.animTick > current.animation.pointCounts[current.state]) {
                        if (current.state == 22) {
                            current.finished = true;
                        }
                        // loopCount counts the loops. State 3 leads to state 4. State 4 plays 6
                        // times, until loopCount exceeds 5, then state 5 runs, and after it the
                        // actor goes to state 0 and is finished.
                        if (current.kind == 89) {
                            Actor switchActor = current;
                            switch (current.state) {
                                case 3:
                                    switchActor.setState(4);
                                    break;
                                case 4:
                                    switchActor.loopCount++;
                                    if (switchActor.loopCount > 5) switchActor.setState(5);
                                    break;
                                case 5:
                                    switchActor.setState(0);
                                    switchActor.finished = true;
                                    break;
                                default:
                                    switchActor.animTick = 0;
                                    break;
                            }
                        } else if (current.kind == 93) {
                            Actor switchActor = current;
                            switch (current.state) {
                                case 8:
                                    switchActor.setState(9);
                                    break;
                                case 9:
                                    switchActor.loopCount++;
                                    if (switchActor.loopCount > 5) switchActor.setState(10);
                                    break;
                                case 10:
                                    switchActor.setState(0);
                                    switchActor.finished = true;
                                    break;
                                default:
                                    switchActor.animTick = 0;
                                    break;
                            }
                        }
                        // Restarts the cycle at the start tick of the current state. When kind 89
                        // or 93 has just changed state, this replaces the 0 that setState wrote.
                        current.animTick = current.animation.points[current.state][1];
                    }
                }
            }
            actor.computeBounds(actor.bounds);
        }
    }

    /**
     * For each active actor, in list order: refresh the hit box, steer by kind, move, free it if
     * it is off screen or finished, then test hits. A second pass afterwards applies the bigShake
     * and smallShake screen effects to ships.
     */
    public static void updateAll() {
        for (short idx = head; idx >= 0; idx = nextSlot[idx]) {
            Actor actor;
            (actor = actors[idx]).computeBounds(actor.bounds);
            switch (actor.kind) {
                case -4:
                    if (((Ship) null).engaged) {
                        actor.aimAt(null);
                    }
                    actor.setVelocity(actor.speed, actor.acceleration, actor.angle);
                    int heading;
                    if (actor.angle < 0) heading = 360 + actor.angle;
                    else if (actor.angle > 360) heading = actor.angle - 360;
                    else heading = actor.angle;
                    if (heading > 360) heading = 360;
                    break;
                case 89:
                    // Kind 89 stays locked to Ship.activeBoss: 48 pixels left of it when flipped,
                    // otherwise 48 right, and always 100 pixels below (12288 and 25600 are 8.8
                    // values).
                    if (actor.flipX) {
                        actor.posX = Ship.activeBoss.posX - 12288;
                        actor.posY = Ship.activeBoss.posY - -25600;
                        break;
                    }
                    actor.posX = Ship.activeBoss.posX + 12288;
                    actor.posY = Ship.activeBoss.posY - -25600;
                    break;
                case 96:
                    // Kind 96 homes except in states 0 and 22. While angle is above 0 and it has
                    // no target, it turns 5 degrees a tick with ticks held at 0. After that it
                    // re-aims at the player each tick while ticks is under 30.
                    if (actor.state != 0 && actor.state != 22) {
                        if (actor.angle > 0 && !actor.hasTarget) {
                            actor.angle -= 5;
                            actor.ticks = 0;
                        } else if (actor.ticks < 30)
                            actor.aimAt(Ship.player);
                        if (actor.angle < 0) heading = 360 + actor.angle;
                        else if (actor.angle > 360) heading = actor.angle - 360;
                        else heading = actor.angle;
                        // heading is clamped to 0..359 and split into 15 bands of 24 degrees,
                        // picking states 4 to 18. For example, heading 90 gives 90/24 + 4 = 7.
                        if (heading >= 360) heading = 359;
                        if (heading < 0) heading = 0;
                        actor.setState(heading / 24 + 3 + 1);
                        actor.setVelocity(actor.speed, actor.acceleration, actor.angle);
                    }
                    break;
                default:
                    break;
            }
            // Acceleration is applied after the move, so the first
            // tick uses the spawn velocity.
            actor.posY += actor.velY;
            actor.posX += actor.velX;
            actor.velY += actor.accelY;
            actor.velX += actor.accelX;
            actor.ticks++;
            // pointInRect gets pixel coordinates. finished comes from renderAll. The hit tests
            // below still use the bounds computed at the start of this tick.
            if ((!(GameUtil.pointInRect(actor.posX >> 8, actor.posY >> 8, -30, 0, 350, 240))) || actor.finished) {
                unlink(actor.slot);
                actor.animTick = 0;
            }
            // Kinds -3, -2, 0 and -4 act as player shots and are tested against every ship in
            // GameScreen's list except types 43 to 45, the player and the exempt types listed.
            // Each ship's successor is read into GameScreen.nextIndex before that ship is handled.
            if (actors[idx].kind == -3 || actors[idx].kind == -2 || actors[idx].kind == 0 || actors[idx].kind == -4) {
                int shipIndex = GameScreen.firstActor;
                while (shipIndex >= 0) {
                    GameScreen.nextIndex = GameScreen.nextActor[shipIndex];
                    Ship ship;
                    if ((ship = GameScreen.actors[shipIndex]).type >= 43 && ship.type <= 45) {
                        shipIndex = GameScreen.nextIndex;
                    } else {
                        if (ship.overlaps(actors[idx].bounds, 0) && ship != Ship.player && ship.type != 1 && ship.type != 2 && ship.type != 8 && ship.type != 9 && ship.type != 27 && ship.type != 24 && ship.type != 16 && ship.type != 26 && ship.type != 15 && ship.type != 30 && ship.type != 25 && ship.type != 18 && ship.type != 32 && ship.type != 34 && ship.type != 36 && ship.type != 38 && ship.type != 40 && ship.type != 42 && ship.type != 5) {
                            // Types 31..41 have hit zones 0, 1 and 3, which set hitZone to 1, 2
                            // and 3. One shot overlapping several zones hits once per zone in the
                            // same tick.
                            if (ship.type >= 31 && ship.type <= 41) {
                                ship.hitZone = 1;
                            }
                            hitTarget(ship, idx);
                            // A kind -2 shot keeps flying while Ship.pickupCount is nonzero.
                            if (actors[idx].kind != -2 || Ship.pickupCount == 0) {
                                actors[idx].setState(0);
                            }
                        }
                        if (ship.type >= 31 && ship.type <= 41) {
                            if (ship.overlaps(actors[idx].bounds, 1)) {
                                ship.hitZone = 2;
                                hitTarget(ship, idx);
                                if (actors[idx].kind != -2 || Ship.pickupCount == 0) {
                                    actors[idx].setState(0);
                                }
                            }
                            if (ship.overlaps(actors[idx].bounds, 3)) {
                                ship.hitZone = 3;
                                hitTarget(ship, idx);
                                if (actors[idx].kind != -2 || Ship.pickupCount == 0) {
                                    actors[idx].setState(0);
                                }
                            }
                        }

                        shipIndex = GameScreen.nextIndex;
                    }
                }
            } else if (Ship.player != null && Ship.player.overlaps(actors[idx].bounds, 0)) {
                // A shot of any other kind deals its own damage to the player. Kinds 89 and 93 are
                // not switched to state 0 by the hit.
                Ship.player.applyDamage(actors[idx].damage);
                if (actors[idx].kind != 93 && actors[idx].kind != 89) {
                    actors[idx].setState(0);
                }
            }
            // Kinds 96 and 91 scan the list for player shots, but only kind 96 reacts. A touching
            // shot sends it to state 22, and the end of that animation in renderAll marks it
            // finished.
            if (actors[idx].kind == 96 || actors[idx].kind == 91)
                for (short otherIdx = head; otherIdx >= 0; otherIdx = nextSlot[otherIdx]) {
                    if (actors[otherIdx].kind == -3 || actors[otherIdx].kind == -2 || actors[otherIdx].kind == 0) {
                        actors[otherIdx].computeBounds(actors[otherIdx].bounds);
                        actors[idx].computeBounds(actors[idx].bounds);
                        if (actors[idx].kind == 96 && GameUtil.rectsIntersect(actors[otherIdx].bounds, actors[idx].bounds)) {
                            actors[idx].setState(22);
                        }
                    }
                }
        }
        // Second pass over the ships. bigShake hits every eligible ship and is not cleared here;
        // smallShake hits only the first ship in range and then clears itself. Type 4 is exempt
        // from both, though not from shot hits.
        int shipIndex = GameScreen.firstActor;
        while (shipIndex >= 0) {
            GameScreen.nextIndex = GameScreen.nextActor[shipIndex];
            Ship ship;
            if ((ship = GameScreen.actors[shipIndex]).type >= 43 && ship.type <= 45) {
                shipIndex = GameScreen.nextIndex;
            } else {
                // While bigShake stays set, every eligible ship takes 500 on each tick.
                if (Ship.bigShake && ship != Ship.player && ship.type != 1 && ship.type != 2 && ship.type != 4 && ship.type != 8 && ship.type != 9 && ship.type != 27 && ship.type != 24 && ship.type != 16 && ship.type != 26 && ship.type != 15 && ship.type != 30 && ship.type != 25 && ship.type != 18 && ship.type != 32 && ship.type != 34 && ship.type != 36 && ship.type != 38 && ship.type != 40 && ship.type != 42 && ship.type != 5) {
                    ship.takeDamage(500);
                } else if (Ship.smallShake && ship != Ship.player && ship.type != 1 && ship.type != 2 && ship.type != 4 && ship.type != 8 && ship.type != 9 && ship.type != 27 && ship.type != 24 && ship.type != 16 && ship.type != 26 && ship.type != 15 && ship.type != 30 && ship.type != 25 && ship.type != 18 && ship.type != 32 && ship.type != 34 && ship.type != 36 && ship.type != 38 && ship.type != 40 && ship.type != 42 && ship.type != 5) {
                    if (ship.type >= 31 && ship.type <= 41) {
                        // The range is (scrollX + 120) pixels in 8.8 units. With scrollX 0 it is
                        // ±30720 around the player, and the first ship inside it consumes
                        // smallShake.
                        if (ship.posX > Ship.player.posX - (GameScreen.scrollX + 120 << 8) && ship.posX < Ship.player.posX + (GameScreen.scrollX + 120 << 8)) {
                            ship.takeDamage(3000);
                            Ship.smallShake = false;
                            ship.engaged = false;
                        }
                    } else if (ship.posX > Ship.player.posX - (GameScreen.scrollX + 20 << 8) && ship.posX < Ship.player.posX + (GameScreen.scrollX + 20 << 8)) {
                        // Other types must be within scrollX + 20 pixels, ±5120 at scrollX 0. They
                        // are flagged to drop a pickup before taking 3000.
                        ship.dropsPickup = true;
                        ship.takeDamage(3000);
                        Ship.smallShake = false;
                        ship.engaged = false;
                    }
                }

                shipIndex = GameScreen.nextIndex;
            }
        }
    }

    /**
     * Spawns an impact effect at the shot on layer 10, then deals damage chosen by Ship.pickupCount.
     * For -3 the values are 10, 15, 16, 17, 18; for -2 they are 10, 5, 7, 9, 11; for 0 it is
     * always 10. A pickupCount outside 0..4 spawns the effect but deals no damage. Any other
     * kind does nothing.
     */
    private static void hitTarget(Ship ship, int index) {
        // The label lets a damage case leave the outer switch directly. The damage table is chosen
        // by the kind of the player's first projectile. actors[index] only supplies the effect's
        // position; the ship supplies pathType, speed and angle.
        exit:
        switch (Ship.player.projectiles[0].kind) {
            case -3:
                (lastSpawned = Ship.spawn(1, 41, ship.pathType, actors[index].posX, actors[index].posY, -1, ship.speed, ship.angle, false, false)).layer = 10;
        lastSpawned.maxCycles = 0;
                lastSpawned.looping = false;
                switch (Ship.pickupCount) {
                    case 0:
            ship.takeDamage(10);
                        break exit;
                    case 1:
            ship.takeDamage(15);
                        break exit;
                    case 2:
            ship.takeDamage(16);
                        break exit;
                    case 3:
            ship.takeDamage(17);
                        break exit;
                    case 4:
                        ship.takeDamage(18);
                        break;
                }
                return;
            case -2:
                (lastSpawned = Ship.spawn(1, 42, ship.pathType, actors[index].posX, actors[index].posY, -1, ship.speed, ship.angle, false, false)).layer = 10;
        lastSpawned.maxCycles = 0;
                lastSpawned.looping = false;
                switch (Ship.pickupCount) {
                    case 0:
            ship.takeDamage(10);
                        return;
                    case 1:
            ship.takeDamage(5);
                        return;
                    case 2:
            ship.takeDamage(7);
                        return;
                    case 3:
            ship.takeDamage(9);
                        return;
                    case 4:
                        ship.takeDamage(11);
                        break;
                }
                return;
            case 0:
                (lastSpawned = Ship.spawn(1, 40, ship.pathType, actors[index].posX, actors[index].posY, -1, ship.speed, ship.angle, false, false)).layer = 10;
        lastSpawned.maxCycles = 0;
                lastSpawned.looping = false;
                switch (Ship.pickupCount) {
                    case 0:
            ship.takeDamage(10);
                        break exit;
                    case 1:
            ship.takeDamage(10);
                        break exit;
                    case 2:
            ship.takeDamage(10);
                        break exit;
                    case 3:
            ship.takeDamage(10);
                        break exit;
                    case 4:
                        ship.takeDamage(10);
                        break;
                }
                break;
        }
    }

    /**
     * Treats atan2Angle's result, taken as (dy, dx), as 255 steps per turn and converts it to
     * degrees with ((a << 14) / 255 * 360) >> 14, so 64 becomes 90. A null ship leaves angle and
     * hasTarget unchanged.
     */
    private void aimAt(Ship ship) {
        if (ship == null) return;
        hasTarget = true;
        int dx = ship.posX - posX;
        int dy;
        angle = (GameUtil.atan2Angle(dy = ship.posY - posY, dx) << 14) / 255 * 360 >> 14;
        if (angle < 0) angle = 360 + angle;
        else if (angle > 360) angle -= 360;
    }

    /**
     * Only a real change touches the frame: imageIndex takes the state's first image and animTick
     * restarts at 0. A negative table value is read as an unsigned byte by adding 256.
     */
    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            try {
                imageIndex = animation.points[this.state][0];
            } catch (Exception error) {
                TraceLog.printTrace(error);
            }
            if (imageIndex < 0) imageIndex += 256;
            animTick = 0;
        }
    }

    /**
     * Reads the box offsets from cells entries 4 to 7 of the current image, at 8 entries per
     * image. Without an animation it returns null and leaves out untouched. A failed copy is
     * logged, and out keeps its previous contents.
     */
    private int[] computeBounds(int[] out) {
        int offset = imageIndex << 3;
        if (this.animation != null) {
            try {
                System.arraycopy(this.animation.cells, offset + 4, out, 0, 4);
            } catch (Exception e) {
                TraceLog.printTrace(e);
            }
            // A flip mirrors the box about the position: flipX turns left and right into -right
            // and -left, so left stays the smaller edge.
            if (flipX) {
                int tmp = out[0];
                out[0] = (short) -out[2];
                out[2] = (short) -tmp;
            }
            if (flipY) {
                int tmp = out[1];
                out[1] = (short) -out[3];
                out[3] = (short) -tmp;
            }
            // Each edge becomes 256 times its offset plus the position. For example, an offset of
            // 4 gives posX + 1024.
            out[0] = (out[0] << 8) + posX;
            out[1] = (out[1] << 8) + posY;
            out[2] = (out[2] << 8) + posX;
            out[3] = (out[3] << 8) + posY;
            // Scrolling actors get the same scrollDelta shift as in renderAll, so the box matches
            // what is drawn.
            if (!screenFixed) {
                out[0] += GameScreen.scrollDelta << 8;
                out[2] += GameScreen.scrollDelta << 8;
            }
            return out;
        }
        return null;
    }

    /**
     * kind, animation, imageIndex, animTick, damage, slot and bounds are kept.
     */
    private void reset() {
        loopCount = 0;
        state = 0;
        acceleration = 0;
        speed = 0;
        angle = 0;
        timer = 0;
        posX = 0;
        posY = 0;
        velY = 0;
        velX = 0;
        accelX = 0;
        accelY = 0;
        drawFrame = 0;
        ticks = 0;
        flipX = false;
        flipY = false;
        screenFixed = false;
        finished = false;
        hasTarget = false;
    }
}
