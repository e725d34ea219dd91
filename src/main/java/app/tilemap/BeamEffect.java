/*
 * Runs one weapon emitter attached to a Ship, and separately holds a small line-drawn effect. Each
 * update call picks a value for the ninth spawn argument from the emitter's kind. When the tick
 * counter reaches a multiple of that kind's period, it calls runPattern, which spawns shots
 * through one Actor at positions relative to the owner. Shot angles come from faceTarget (aimed at
 * Ship.player), from updateAngle (the owner's third child's animation frame), or from fixed
 * values. Burst kinds keep step, delay, reverse and completedCycles between calls, so one pattern
 * unfolds over many updates. initBurst, initTrail and initFlare load colors, motion values and a
 * twelve-entry point list, which draw renders as thick colored segments, two small triangles and a
 * white core line.
 */
package app.tilemap;

import app.core.GameUtil;
import app.render.Renderable;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance serves as a shot emitter, through the constructor, update and runPattern, or as a
 * drawn effect, through the init methods and draw. The two roles share kind, screenX and screenY
 * but otherwise use separate fields.
 */
public final class BeamEffect implements Renderable {
    /**
     * spriteIndex must be a valid index into GameScreen.sprites. The Actor built here is the
     * spawner for every shot this emitter makes; only kinds 89 and 93 keep what its spawn call
     * returns. tick starts at 1 and delay at 1, so a tick-based period test does not pass on tick
     * 0 until update itself resets the counter.
     */
    public BeamEffect(int kind, Ship owner, int offsetX, int offsetY, int spriteIndex, int imageId) {
        this.kind  = kind;
        tick       = 1;
        this.owner = owner;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        sprite  = new Actor();
        sprite.animation = GameScreen.sprites[spriteIndex];
        this.imageId = imageId;
    }

    /**
     * Sets angle, in degrees, toward the target from a point biased off the owner. A null target
     * leaves angle as it was, so the shot then uses whatever angle the previous call left.
     */
    private void faceTarget(Ship target) {
        if (target == null) {
            return;
        }

        int dy;
        int origX = owner.posX;
        // Owner positions carry 8 fractional bits, so 30720 is 120 pixels and the bias of 20 << 8
        // is 5120, which is 20 pixels. An owner right of 120 aims from 20 pixels further right,
        // any other owner from 20 pixels further left. Example: owner and target both at x 20000
        // give dx of -5120.
        int dx    = target.posX - owner.posX + ((origX > 30720 ? 20 : -20) << 8);
        // scale the 0..255 direction to degrees using 14-bit fixed point
        angle = GameUtil.atan2Angle(dy = (target.posY - owner.posY + 5120), dx) << 14;
        // Worked value: a direction of 64 becomes 64 << 14 = 1048576, then / 255 = 4112, then *
        // 360 = 1480320, then >> 14 = 90. A direction of 128 gives 180 the same way. Dividing
        // before multiplying keeps the intermediate value inside int range.
        angle = (angle / 255) * 360 >> 14;
        // Only one wrap is applied in each direction. A result of exactly 360 is kept as 360, and
        // a result of 0 stays 0.
        if (angle < 0) {
            angle = 360 + angle;
        } else if (angle > 360) {
            angle -= 360;
        }
    }

    /**
     * Reads the animation frame of owner.children[2], so the owner must have at least three
     * children whenever kinds 2, 5, 8, 11 or 13 fire. Frames 1 to 9 step from 0 up to 180 in
     * roughly 22.5 degree steps.
     */
    private void updateAngle() {
        switch (owner.children[2].animation) {
            // Frames outside 1 to 16, including 0, leave both angle and flip unchanged from the
            // previous call.
            default:
                return;

            // Frames 1 to 9 set only angle and never touch flip, so a flip set by frames 10 to 16
            // is still in effect when one of these frames follows.
            case 1:
                angle = 0;
                return;

            case 3:
                angle = 45;
                return;

            case 5:
                angle = 90;
                return;

            case 7:
                angle = 135;
                return;

            case 9:
                angle = 180;
                return;

            case 2:
                angle = 22;
                return;

            case 4:
                angle = 67;
                return;

            case 6:
                angle = 112;
                return;

            case 8:
                angle = 157;
                return;

            // Frames 10 to 16 repeat the angles 157 down to 22 and set flip. The kinds that call
            // updateAngle pass flip in the eleventh spawn argument, so this half of the sweep is
            // spawned with that flag set.
            case 10:
                angle = 157;
                flip  = true;
                return;

            case 11:
                angle = 135;
                flip  = true;
                return;

            case 12:
                angle = 112;
                flip  = true;
                return;

            case 13:
                angle = 90;
                flip  = true;
                return;

            case 14:
                angle = 67;
                flip  = true;
                return;

            case 15:
                angle = 45;
                flip  = true;
                return;

            case 16:
                angle = 22;
                flip  = true;
                return;
        }
    }
    /**
     * Spawns one volley for the current kind and, for burst kinds, advances step and sets delay
     * for the next volley. Every spawn call takes the image, an x and y in the owner's 8-bit fixed
     * point, the kind, owner.spawnCount, the angle and depth, then three flags. The tenth flag is
     * true only for kinds -3, -2 and 0. Positions are read afresh from the owner on each call, so
     * shots follow the owner's current position.
     */
    private void runPattern() {
        int spawnX;
        switch (kind) {
            // Decrements the shared Ship.energyUsed counter and sets angle to 180 without
            // spawning. Within this class it runs only if runPattern is called with kind -4.
            case -4:
                Ship.energyUsed--;
                angle = 180;
                break;

            // Counts per pickupCount: 0 spawns 2 shots, 1 spawns 3, 2 spawns 5, and 3 and 4 each
            // spawn 7. Each higher level adds a pair at 315 and then at 270, and changes the
            // images.
            case -3:
                // The shot layout depends on the global Ship.pickupCount; values outside 0 to 4 spawn
                // nothing.
                switch (Ship.pickupCount) {
                    case 0:
                        angle = 180;
                        sprite.spawn(0, 4, owner.posX + offsetX - 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 180;
                        sprite.spawn(0, 4, owner.posX + offsetX + 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        break;

                    case 1:
                        angle = 180;
                        sprite.spawn(0, 23, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 225;
                        sprite.spawn(0, 22, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        // Spawned twice with identical arguments except the eleventh flag, the
                        // same slot that carries flip for the kinds that call updateAngle. The
                        // same pattern produces the pairs below.
                        sprite.spawn(0, 22, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;

                    case 2:
                        angle = 180;
                        sprite.spawn(0, 26, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 225;
                        sprite.spawn(0, 24, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 24, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 315;
                        sprite.spawn(0, 25, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 25, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;

                    case 3:
                        angle = 180;
                        sprite.spawn(0, 30, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 225;
                        sprite.spawn(0, 27, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 27, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 315;
                        sprite.spawn(0, 29, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 29, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 270;
                        sprite.spawn(0, 28, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 28, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;

                    case 4:
                        angle = 180;
                        sprite.spawn(0, 34, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 225;
                        sprite.spawn(0, 31, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 31, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 315;
                        sprite.spawn(0, 33, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 33, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 270;
                        sprite.spawn(0, 32, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 32, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;
                }
                break;

            // Apart from the shared pickupCount 0 layout, this kind fires one straight shot at
            // 180, and only its image changes with the level: 35, 36, 37 and 38 for levels 1 to 4.
            case -2:
                switch (Ship.pickupCount) {
                    case 0:
                        angle = 180;
                        sprite.spawn(0, 4, owner.posX + offsetX - 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 180;
                        sprite.spawn(0, 4, owner.posX + offsetX + 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        break;

                    case 1:
                        angle = 180;
                        sprite.spawn(0, 35, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        break;

                    case 2:
                        angle = 180;
                        sprite.spawn(0, 36, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        break;

                    case 3:
                        angle = 180;
                        sprite.spawn(0, 37, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        break;

                    case 4:
                        angle = 180;
                        sprite.spawn(0, 38, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        break;
                }
                break;

            // Fans around 180. Outer shots use 190 and inner shots 185, each spawned once without
            // and once with the eleventh flag. The centre shot at 180 is spawned once, giving 3
            // shots at level 1 and 2, and 5 at levels 3 and 4.
            case 0:
                switch (Ship.pickupCount) {
                    case 0:
                        angle = 180;
                        // When pickupCount is 0, two shots are placed 1280 (5 << 8) either side of
                        // the emitter.
                        sprite.spawn(0, 4, owner.posX + offsetX - 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        sprite.spawn(0, 4, owner.posX + offsetX + 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        break;

                    case 1:
                        angle = 190;
                        sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 180;
                        sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 190;
                        sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;

                    case 2:
                        angle = 190;
                        sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 180;
                        sprite.spawn(0, 6, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 190;
                        sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;

                    case 3:
                        angle = 190;
                        sprite.spawn(0, 7, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 185;
                        sprite.spawn(0, 8, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 180;
                        sprite.spawn(0, 9, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 185;
                        sprite.spawn(0, 8, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 190;
                        sprite.spawn(0, 7, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;

                    case 4:
                        angle = 190;
                        sprite.spawn(0, 10, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 185;
                        sprite.spawn(0, 11, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 180;
                        sprite.spawn(0, 12, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, false, false);
                        angle = 185;
                        sprite.spawn(0, 11, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        angle = 190;
                        sprite.spawn(0, 10, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, true, true, false);
                        break;
                }
                break;

            // Fires one aimed shot. angle is then cleared to 0, so if the next faceTarget call
            // gets a null player, the shot goes out at 0 instead of repeating the last aim. This
            // kind never raises completedCycles.
            case 1:
                faceTarget(Ship.player);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                angle = 0;
                break;

            // A four-shot burst. Counting from a call where tick is 0: steps 1 to 3 set delay 3,
            // so shots go at ticks 0, 3 and 6. The fourth shot at tick 9 sets delay 45, and
            // because update tests tick % delay, the next burst starts at tick 45, 36 ticks later
            // rather than 45.
            case 2:
                updateAngle();
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, flip, false);
                step++;
                if (step == 4) {
                    delay = 45;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            // Aimed shots step across three emitters at x offsets -1280, 0 and +1280 (5 pixels
            // either side), one per call, 3 ticks apart, then pause until the next multiple of 40.
            // The aim is recomputed on each call.
            case 3:
                faceTarget(Ship.player);
                switch (step) {
                    case 0:
                        sprite.spawn(0, imageId, owner.posX + offsetX - 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                        break;

                    case 1:
                        sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                        break;

                    case 2:
                        sprite.spawn(0, imageId, owner.posX + offsetX + 1280, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                        break;
                }
                // step is advanced after the switch, so it always holds the index of the next
                // emitter. Reaching 3 wraps it to 0 and counts one finished burst.
                step++;
                if (step == 3) {
                    delay = 40;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            // A three-shot spread aimed at the player, at angle - 10, angle and angle + 10. These
            // angles may fall below 0 or above 360 because no wrap is applied. Every call counts
            // as one cycle.
            case 4:
                faceTarget(Ship.player);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle - 10, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle + 10, depth, false, false, false);
                completedCycles++;
                break;

            // Kinds 5, 8 and 13 share this body and differ only in the period update gives them:
            // 40, 45 and 60 ticks.
            case 5:
                updateAngle();
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, flip, false);
                break;

            // Two shots at the same aim. The first passes depth << 1, for example 1536 when depth
            // is 768, and the second passes depth unchanged.
            case 6:
                faceTarget(Ship.player);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth << 1, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                break;

            // Four aimed shots 3 ticks apart, re-aiming before each one, then a pause until the
            // next multiple of 30.
            case 7:
                faceTarget(Ship.player);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                if (step == 4) {
                    delay = 30;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            case 8:
                updateAngle();
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, flip, false);
                break;

            // Fourteen shots at once. Seven use angles 0, 30, 60, 90, 60, 30 and 0, with the
            // twelfth flag set on the last three. The same seven are then repeated with the
            // eleventh flag set. No aim is involved, so the volley does not depend on the player's
            // position.
            case 9:
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 30, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 60, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 60, depth, false, false, true);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 30, depth, false, false, true);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, true);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, true, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 30, depth, false, true, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 60, depth, false, true, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, true, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 60, depth, false, true, true);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 30, depth, false, true, true);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, true, true);
                completedCycles++;
                break;

            // One aimed shot on each firing call. Its period of 30 is fixed in update.
            case 10:
                faceTarget(Ship.player);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                break;

            // Ten shots 3 ticks apart follow the owner's child frame, so the direction can change
            // within a burst. The burst is followed by a pause until the next multiple of 60.
            case 11:
                updateAngle();
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, flip, false);
                step++;
                if (step == 10) {
                    delay = 60;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            // Three aimed shots 3 ticks apart, then a pause until the next multiple of 20.
            case 12:
                faceTarget(Ship.player);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                if (step == 3) {
                    delay = 20;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            case 13:
                updateAngle();
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, flip, false);
                break;

            // Overwrites offsetX and offsetY on every call, so the constructor's offsets never
            // apply to this kind. There is a centre shot at angle 0, then a pair at 45 degrees
            // from (-4864, 11008) and (4864, 11008), and the right one has the eleventh flag set.
            // Five volleys make up one cycle.
            case 14:
                angle   = 0;
                offsetX = 0;
                offsetY = 0;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                angle   = 45;
                offsetX = -4864;
                offsetY = 11008;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                offsetX = 4864;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, true, false);
                step++;
                if (step == 5) {
                    delay = 60;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            // Rotates through the owner's third child's angle field, which is shared with anything
            // else that reads it. The wrap test runs before adding 24: starting from 0, the shots
            // go 24, 48 and so on up to 360, then 384 once, then 0 + 24 = 24.
            case 15:
                if (owner.children[2].angle > 360) {
                    owner.children[2].angle = 0;
                }
                angle = owner.children[2].angle += 24;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                // delay alternates between 2 and 1, and one cycle is counted every second shot.
                if (step == 2) {
                    delay = 1;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 2;
                }
                break;

            // Two shots from (4864, 2560) and (-4864, 2560) at the current angle. This kind never
            // sets angle, so that value is whatever the field already holds. step goes back to 0
            // on every call, so each call sets delay 5 and counts one cycle.
            case 16:
                offsetX = 4864;
                offsetY = 2560;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                offsetX = -4864;
                offsetY = 2560;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                if (step == 1) {
                    delay = 5;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 7;
                }
                break;

            // Four aimed shots from fixed points 20 pixels either side of the owner and 20 or 30
            // pixels off its y. offsetX and offsetY are not used. Both branches set delay 3, so
            // shots fire every 3 ticks and a cycle is counted every 15 calls.
            case 17:
                faceTarget(Ship.player);
                sprite.spawn(0, imageId, owner.posX + 5120, owner.posY - 5120, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX - 5120, owner.posY - 5120, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + 5120, owner.posY - 7680, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX - 5120, owner.posY - 7680, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                if (step == 15) {
                    delay = 3;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            // Three aimed emitters: (0, 1536) and a mirrored pair at (±7936, 10752). Five volleys
            // 5 ticks apart, then a pause until the next multiple of 50. The last offsets written
            // stay in offsetX and offsetY.
            case 82:
                faceTarget(Ship.player);
                offsetX = 0;
                offsetY = 1536;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                offsetX = 7936;
                offsetY = 10752;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                offsetX = -7936;
                offsetY = 10752;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                if (step == 5) {
                    delay = 50;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 5;
                }
                break;

            // The shared angle is wrapped and advanced as in kind 15, but held in this emitter's
            // own field. Each side fires 90 - angle and 270 - angle, which are 180 degrees apart.
            // Example: angle 24 gives 66 and 246, and angle 120 gives -30 and 150.
            case 84:
                if (angle > 360) {
                    angle = 0;
                }
                angle += 24;

                offsetX = -15872;
                offsetY = -10752;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90 - angle, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 270 - angle, depth, false, false, false);

                offsetX = 15872;
                offsetY = -10752;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90 - angle, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 270 - angle, depth, false, false, false);

                step++;
                // delay is 1 in both branches, so a shot pair goes out every tick, and a cycle is
                // counted every 12 calls.
                if (step == 12) {
                    delay = 1;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 1;
                }
                break;

            // Four silent calls 2 ticks apart come first. On the fifth call, each of the two
            // emitters at (±11008, -5120) fires 12 shots: image 2 at 0, image 5 at 90, and images
            // 3 and 4 at 25 and 50 across the flag combinations. That makes 24 shots in all,
            // followed by a pause until the next multiple of 20.
            case 86:
                step++;
                if (step == 5) {
                    delay = 20;
                    step  = 0;
                    completedCycles++;

                    offsetX = 11008;
                    offsetY = -5120;
                    sprite.spawn(0, 2, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, false);
                    sprite.spawn(0, 2, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, true);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, false, false);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, true, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, true);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, true);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, true);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, true);

                    offsetX = -11008;
                    offsetY = -5120;
                    sprite.spawn(0, 2, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, false);
                    sprite.spawn(0, 2, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, true);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, false, false);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, true, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, true);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, true);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, true);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, true);
                } else {
                    delay = 2;
                }
                break;

            // Five shots at 0, 30 and 60, with 30 and 60 repeated with the eleventh flag.
            // depthOffset grows by 512 after each call, so with depth 2048 the five calls pass
            // 2048, 2560, 3072, 3584 and 4096. It then returns to 0 and the sequence repeats.
            case 87:
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth + depthOffset, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 30, depth + depthOffset, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 30, depth + depthOffset, false, true, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 60, depth + depthOffset, false, false, false);
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 60, depth + depthOffset, false, true, false);
                step++;
                depthOffset += 512;
                if (step == 5) {
                    delay       = 1;
                    step        = 0;
                    completedCycles++;
                    depthOffset = 0;
                } else {
                    delay = 1;
                }
                break;

            // step walks 0, 1, 2, 3, then back down to -1, and steps 3 and -1 have no case. They
            // keep the previous offsets, so the end points fire on three consecutive calls. Trace:
            // step 0 fires p0, 1 fires p1, 2 fires p2, 3 fires p2 again, then reverse: 2 fires p2,
            // 1 fires p1, 0 fires p0, -1 fires p0, then forward again from 0.
            case 88:
                switch (step) {
                    case 0:
                        offsetX = 25600;
                        offsetY = 6656;
                        break;

                    case 1:
                        offsetX = 23296;
                        offsetY = 4864;
                        break;

                    case 2:
                        offsetX = 19968;
                        offsetY = 3072;
                        break;
                }
                // Each pair is mirrored about the owner's x at the same y, posY - offsetY. Every
                // shot is paired with a Ship spawned at the same point.
                sprite.spawn(0, imageId, owner.posX - offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                spawnX = owner.posX - offsetX;
                // Ship.spawn's return value is used directly, so that call must return an object
                // here. Its looping flag is cleared immediately after spawning.
                Ship.spawn(38, 1, -1, spawnX, owner.posY - offsetY, -1, -1, -1, false, false).looping = false;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                spawnX = owner.posX + offsetX;
                Ship.spawn(38, 1, -1, spawnX, owner.posY - offsetY, -1, -1, -1, false, false).looping = false;
                if (reverse) {
                    step--;
                } else {
                    step++;
                }
                // Only the turning points, 3 going up and -1 going down, get the long delay of 10
                // and flip direction. A cycle is counted only at -1, so one cycle is a full sweep
                // out and back.
                if (step != 3 && step != -1) {
                    delay = 2;
                } else {
                    delay   = 10;
                    reverse = !reverse;
                    if (step == -1) {
                        completedCycles++;
                    }
                }
                break;

            // Both emitters sit at a fixed offset of 12288 either side of the owner and 25600 off
            // its y, since y is computed as posY - offsetY. The right-hand shot has the eleventh
            // flag set.
            case 89:
                offsetX = 12288;
                offsetY = -25600;
                // The pair fires once. After that it refires only while the tracked shot's
                // loopCount is 0. completedCycles still rises on calls that fire nothing.
                if (linkedSprite == null) {
                    linkedSprite = sprite.spawn(0, imageId, owner.posX - offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                    sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, true, false);
                } else if (linkedSprite.loopCount == 0) {
                    linkedSprite = sprite.spawn(0, imageId, owner.posX - offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                    sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, true, false);
                }
                completedCycles++;
                break;

            // Only offsetY is set here, so x comes from the constructor's offsetX, subtracted from
            // posX. The single shot is tracked in linkedSprite and refires under the same rule as
            // kind 89.
            case 93:
                offsetY = -30720;
                if (linkedSprite == null) {
                    linkedSprite = sprite.spawn(0, imageId, owner.posX - offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                } else if (linkedSprite.loopCount == 0) {
                    linkedSprite = sprite.spawn(0, imageId, owner.posX - offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                }
                completedCycles++;
                break;

            // Six shots from fixed points: a group of three at 12032 to 15872 either side of the
            // owner, each with images 1 and 2 at angles -30 and 0. Ten volleys 2 ticks apart, then
            // a pause until the next multiple of 50.
            case 95:
                sprite.spawn(0, 1, owner.posX - 15872, owner.posY - 2048, 0, kind, owner.spawnCount, -30, depth, false, false, false);
                sprite.spawn(0, 2, owner.posX - 14080, owner.posY - 2048, 0, kind, owner.spawnCount, 0, depth, false, false, false);
                sprite.spawn(0, 1, owner.posX - 12032, owner.posY - 2048, 0, kind, owner.spawnCount, -30, depth, false, true, false);
                sprite.spawn(0, 1, owner.posX + 15872, owner.posY - 2048, 0, kind, owner.spawnCount, -30, depth, false, true, false);
                sprite.spawn(0, 2, owner.posX + 14080, owner.posY - 2048, 0, kind, owner.spawnCount, 0, depth, false, true, false);
                sprite.spawn(0, 1, owner.posX + 12032, owner.posY - 2048, 0, kind, owner.spawnCount, -30, depth, false, false, false);
                step++;
                if (step == 10) {
                    delay = 50;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 2;
                }
                break;

            // step selects one of four x offsets, which approach the owner from 18432 down to
            // 10752, with the last point also moved in y. Each step fires a mirrored pair at 180
            // with image 11 and spawns a Ship at each point. Both branches set delay 8.
            case 96:
                switch (step) {
                    case 0:
                        offsetX = 18432;
                        offsetY = -7424;
                        break;

                    case 1:
                        offsetX = 15872;
                        offsetY = -7424;
                        break;

                    case 2:
                        offsetX = 13312;
                        offsetY = -7424;
                        break;

                    case 3:
                        offsetX = 10752;
                        offsetY = -8448;
                        break;
                }
                angle = 180;
                spawnX = owner.posX + offsetX;
                sprite.spawn(0, 11, spawnX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                spawnX = owner.posX + offsetX;
                Ship.spawn(34, 21, -1, spawnX, owner.posY + offsetY, -1, -1, -1, false, false).looping = false;
                spawnX = owner.posX - offsetX;
                sprite.spawn(0, 11, spawnX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                spawnX = owner.posX - offsetX;
                Ship.spawn(34, 21, -1, spawnX, owner.posY + offsetY, -1, -1, -1, false, false).looping = false;
                step++;
                // Reaching step 4 resets the sweep to the outermost point and counts one cycle.
                if (step == 4) {
                    delay = 8;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 8;
                }
                break;

            // The same out-and-back walk as kind 88, over four points, turning at step 4 and at
            // -1. Steps 4 and -1 reuse the neighbouring offsets, so the innermost and outermost
            // pairs each fire three calls in a row. The companion Ship uses 32 and 1 instead of 38
            // and 1.
            case 97:
                switch (step) {
                    case 0:
                        offsetX = 26112;
                        offsetY = 8704;
                        break;

                    case 1:
                        offsetX = 24064;
                        offsetY = 7424;
                        break;

                    case 2:
                        offsetX = 21760;
                        offsetY = 5888;
                        break;

                    case 3:
                        offsetX = 19712;
                        offsetY = 5632;
                        break;
                }
                sprite.spawn(0, imageId, owner.posX - offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                spawnX = owner.posX - offsetX;
                Ship.spawn(32, 1, -1, spawnX, owner.posY - offsetY, -1, -1, -1, false, false).looping = false;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY - offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                spawnX = owner.posX + offsetX;
                Ship.spawn(32, 1, -1, spawnX, owner.posY - offsetY, -1, -1, -1, false, false).looping = false;
                if (reverse) {
                    step--;
                } else {
                    step++;
                }
                if (step != 4 && step != -1) {
                    delay = 2;
                } else {
                    delay   = 10;
                    reverse = !reverse;
                    if (step == -1) {
                        completedCycles++;
                    }
                }
                break;

            // Two shots from fixed points below the owner's y, at (-7936, 14336) and (7424,
            // 14080), using the current angle. Every second call also spawns a Ship at the owner's
            // own position before counting a cycle.
            case 98:
                sprite.spawn(0, imageId, owner.posX - 7936, owner.posY + 14336, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX + 7424, owner.posY + 14080, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                if (step == 2) {
                    Ship.spawn(32, 3, -1, owner.posX, owner.posY, -1, -1, -1, false, false).looping = false;
                    delay = 6;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 2;
                }
                break;

            // Two emitters at (±5120, -10240) rotate in opposite directions. The left one passes
            // angle and the right one 360 - angle, so angle 24 gives 24 and 336. The wrap and
            // delay 1 work as in kind 84.
            case 99:
                if (angle > 360) {
                    angle = 0;
                }
                angle += 24;

                offsetX = -5120;
                offsetY = -10240;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);

                offsetX = 5120;
                offsetY = -10240;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 360 - angle, depth, false, false, false);

                step++;
                if (step == 12) {
                    delay = 1;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 1;
                }
                break;

            // Ten aimed shots from one point offset (256, 3328), re-aiming on each shot, 2 ticks
            // apart, then a pause until the next multiple of 50.
            case 94:
                faceTarget(Ship.player);

                offsetX = 256;
                offsetY = 3328;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                step++;
                if (step == 10) {
                    delay = 50;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 2;
                }
                break;

            // A mirrored pair at (±9984, -15104), with the right shot carrying the eleventh flag.
            // After the first burst step restarts at 3, not 0. The first burst therefore fires on
            // 10 calls (steps 0 to 9), and every later burst on 7 calls (steps 3 to 9) before the
            // pause until the next multiple of 20.
            case 91:
                offsetX = 9984;
                offsetY = -15104;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, false, false);
                offsetX = -9984;
                sprite.spawn(0, imageId, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, angle, depth, false, true, false);

                step++;
                if (step == 10) {
                    delay = 20;
                    step  = 3;
                    completedCycles++;
                } else {
                    delay = 3;
                }
                break;

            // Same timing and layout as kind 86: four silent calls, then 12 shots from each of the
            // two emitters. The images shift to 3, 6, 4 and 5 for angles 0, 90, 25 and 50.
            case 92:
                step++;
                if (step == 5) {
                    delay = 20;
                    step  = 0;
                    completedCycles++;

                    offsetX = 11008;
                    offsetY = -5120;
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, true);
                    sprite.spawn(0, 6, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, false, false);
                    sprite.spawn(0, 6, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, true, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, false);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, false);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, true);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, true);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, true);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, true);

                    offsetX = -11008;
                    offsetY = -5120;
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, false);
                    sprite.spawn(0, 3, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 0, depth, false, false, true);
                    sprite.spawn(0, 6, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, false, false);
                    sprite.spawn(0, 6, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 90, depth, false, true, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, false);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, false);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, false);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, false, true);
                    sprite.spawn(0, 4, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 25, depth, false, true, true);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, false, true);
                    sprite.spawn(0, 5, owner.posX + offsetX, owner.posY + offsetY, 0, kind, owner.spawnCount, 50, depth, false, true, true);
                } else {
                    delay = 2;
                }
                break;

            // Same shape as kind 95, but every shot uses imageId, and the groups sit at 13312 to
            // 16896 either side of the owner, 2816 off its y.
            case 83:
                sprite.spawn(0, imageId, owner.posX - 16896, owner.posY - 2816, 0, kind, owner.spawnCount, -30, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX - 14848, owner.posY - 2816, 0, kind, owner.spawnCount, 0, depth, false, false, false);
                sprite.spawn(0, imageId, owner.posX - 13312, owner.posY - 2816, 0, kind, owner.spawnCount, -30, depth, false, true, false);
                sprite.spawn(0, imageId, owner.posX + 16896, owner.posY - 2816, 0, kind, owner.spawnCount, -30, depth, false, true, false);
                sprite.spawn(0, imageId, owner.posX + 14848, owner.posY - 2816, 0, kind, owner.spawnCount, 0, depth, false, true, false);
                sprite.spawn(0, imageId, owner.posX + 13312, owner.posY - 2816, 0, kind, owner.spawnCount, -30, depth, false, false, false);
                step++;
                if (step == 10) {
                    delay = 50;
                    step  = 0;
                    completedCycles++;
                } else {
                    delay = 2;
                }
                break;

            // Kinds 85 and 90 spawn nothing. update also has no case for them, so they only
            // advance tick.
            case 85:
            case 90:
                break;

            default:
                break;
        }
    }

    /**
     * Sets depth for the kind, then runs runPattern when tick is a multiple of the kind's period.
     * Kinds 1, 4, 5, 6, 8, 9, 10 and 13 use a fixed period; the others use the delay chosen by
     * their previous volley. delay is assigned only values of 1 or more in this class, so the
     * modulo never divides by zero.
     */
    public final void update() {
        switch (kind) {
            case 1:
                // The ninth spawn argument follows the owner's current fireRate on every call.
                // Example: fireRate 3 gives 3 << 8 = 768.
                depth = owner.fireRate << 8;
                if (tick % 25 == 0) {
                    runPattern();
                }
                break;

            case 2:
                depth = owner.fireRate << 8;
                // delay is 1 until the first volley, so the first call runs runPattern whatever
                // tick holds. After that the burst timing set in runPattern takes over.
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 3:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 4:
                depth = owner.fireRate << 8;
                if (tick % 40 == 0) {
                    runPattern();
                }
                break;

            case 5:
                depth = owner.fireRate << 8;
                if (tick % 40 == 0) {
                    runPattern();
                }
                break;

            case 6:
                depth = owner.fireRate << 8;
                if (tick % 45 == 0) {
                    runPattern();
                }
                break;

            case 7:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 8:
                depth = owner.fireRate << 8;
                if (tick % 45 == 0) {
                    runPattern();
                }
                break;

            case 9:
                depth = owner.fireRate << 8;
                if (tick % 60 == 0) {
                    runPattern();
                }
                break;

            case 10:
                depth = owner.fireRate << 8;
                if (tick % 30 == 0) {
                    runPattern();
                }
                break;

            case 11:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 12:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 13:
                depth = owner.fireRate << 8;
                if (tick % 60 == 0) {
                    runPattern();
                }
                break;

            case 14:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 15:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 16:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 17:
                depth = owner.fireRate << 8;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            // Kinds 82 and above use a fixed depth instead of fireRate, from -2048 for kind 99 up
            // to 4096.
            case 82:
                depth = 2560;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 83:
                depth = 3072;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 84:
                depth = 3072;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 86:
                depth = 2048;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 87:
                depth = 2048;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 88:
                depth = 4096;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 89:
                // Kinds 89 and 93 pass a depth of 0 to their tracked shots.
                depth = 0;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 91:
                depth = 4096;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 92:
                depth = 2048;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 93:
                depth = 0;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 94:
                depth = 3072;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 95:
                depth = 3072;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 96:
                depth = 1280;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 97:
                depth = 3072;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 98:
                depth = 2048;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            case 99:
                depth = -2048;
                if (tick % delay == 0) {
                    runPattern();
                }
                break;

            // All three subState branches test the same 5-tick period, so kind 0 fires every 5
            // ticks whatever subState the player is in. Reading Ship.player.subState still
            // requires Ship.player to be set.
            case 0:
                depth = 4608;
                switch (Ship.player.subState) {
                    case 1:
                        if (tick % 5 == 0) {
                            runPattern();
                        }
                        break;

                    case 4:
                        if (tick % 5 == 0) {
                            runPattern();
                        }
                        break;

                    default:
                        if (tick % 5 == 0) {
                            runPattern();
                        }
                        break;
                }
                break;

            // Kind -1 never fires but still advances tick in the block below.
            case -1:
                break;

            // The negative kinds land here. Kind -4 only sets depth and never calls runPattern
            // from update. Kinds -3 and -2 fire every 5 ticks.
            default:
                switch (kind) {
                    case -4:
                        depth = 3840;
                        break;

                    case -3:
                        depth = 4608;
                        if (tick % 5 == 0) {
                            runPattern();
                        }
                        break;

                    case -2:
                        depth = 4608;
                        if (tick % 5 == 0) {
                            runPattern();
                        }
                        break;
                }
                break;
        }
        // For kinds 1 to 17, tick follows owner.age. While age is below idleLimit, tick keeps its
        // value. On the call where age equals idleLimit it is set to 0, and after that it rises by
        // one per call. The reset happens after this call's switch, so the next call sees tick 0.
        // Since 0 % n is 0 for every period, the emitter fires on that call.
        if (kind >= 1 && kind <= 17) {
            if (owner.age == owner.idleLimit) {
                tick = 0;
                return;
            }
            if (owner.age > owner.idleLimit) {
                tick++;
                return;
            }
        } else {
            // Every other kind, including 0, the negative kinds and 82 and above, advances tick on
            // every call regardless of the owner's age.
            tick++;
        }
    }

    /**
     * Stores a quarter of each coordinate. Example: (1000, 480) becomes (250, 120).
     */
    public final void setScreenPosition(int x, int y) {
        screenX = x >> 2;
        screenY = y >> 2;
    }

    /**
     * Sets up a short burst effect. Colors go to Graphics.setColor as packed RGB. The start and
     * target points are both divided by 4, turning 8 fractional bits into 6. Example: x 25600,
     * which is 100 pixels, becomes 6400, and draw's >> 6 turns that back into pixel 100.
     */
    public final void initBurst(int x, int y, int targetX, int targetY, int index) {
        color1 = 16776833;
        color2 = 15957762;
        variant = index;
        screenX = targetX >> 2;
        screenY = targetY >> 2;

        // Even indices get a negative horizontal velocity and odd indices a positive one, so
        // consecutive indices move in opposite directions. Example: a randomRange result of 16
        // gives 16 << 6 = 1024, stored as -1024 for an even index.
        if (index % 2 == 0) {
            velocityX = -GameUtil.randomRange(15, 18) << 6;
            velocityY = GameUtil.randomRange(25, 30) << 6;
            accel = -3200;
        } else {
            velocityX = GameUtil.randomRange(15, 18) << 6;
            velocityY = GameUtil.randomRange(25, 30) << 6;
            accel = -3200;
        }
        // mode 0 and lifetime 3 are what set the burst apart from the trail and flare, which use
        // mode 1.
        lifetime = 3;
        mode     = 0;
        baseX    = x >> 2;
        baseY    = y >> 2;
        done = false;

        // Fills the six x,y pairs with the start point, so the first draw after this call
        // collapses every segment and triangle onto a single spot.
        for (int i = 0; i < 12; i++) {
            if (i % 2 == 0) {
                points[i] = x >> 2;
            } else {
                points[i] = y >> 2;
            }
        }
    }

    /**
     * Sets up a trail effect with its y fixed at -5 in the 6-bit fixed point. The points array
     * still starts at the given y. color1 is set to 55039, the value draw checks before adding two
     * extra offset lines to each segment.
     */
    public final void initTrail(int x, int y, int targetX, int index) {
        color1 = 55039;
        color2 = 255;
        variant = index;
        screenX = targetX >> 2;
        screenY = -5;

        if (index % 2 == 0) {
            velocityX = -GameUtil.randomRange(0, 0) << 6;
            // The vertical speed is drawn from 100 to 150 before the shift, against 25 to 30 for
            // initBurst, with the same accel of -3200.
            velocityY = GameUtil.randomRange(100, 150) << 6;
            accel = -3200;
        } else {
            velocityX = GameUtil.randomRange(0, 0) << 6;
            velocityY = GameUtil.randomRange(100, 150) << 6;
            accel = -3200;
        }
        lifetime = 100;
        mode     = 1;
        baseX    = x >> 2;
        baseY    = -5;
        done = false;

        for (int i = 0; i < 12; i++) {
            if (i % 2 == 0) {
                points[i] = x >> 2;
            } else {
                points[i] = y >> 2;
            }
        }
    }
    /**
     * Sets up a flare. It uses the fastest vertical speed of the three, with randomRange(250, 300)
     * << 6, and an accel of -12800, four times that of the burst and trail. lifetime starts at 0.
     */
    public final void initFlare(int x, int y, int targetX, int targetY, int index) {
        color1 = 12668415;
        color2 = 15974911;
        variant = index;
        screenX = targetX >> 2;
        screenY = targetY >> 2;

        if (index % 2 == 0) {
            velocityX = -GameUtil.randomRange(0, 0) << 6;
            velocityY = GameUtil.randomRange(250, 300) << 6;
            accel = -12800;
        } else {
            velocityX = GameUtil.randomRange(0, 0) << 6;
            velocityY = GameUtil.randomRange(250, 300) << 6;
            accel = -12800;
        }
        lifetime = 0;
        mode     = 1;
        baseX    = x >> 2;
        baseY    = y >> 2;
        done = false;

        for (int i = 0; i < 12; i++) {
            if (i % 2 == 0) {
                points[i] = x >> 2;
            } else {
                points[i] = y >> 2;
            }
        }
    }
    /**
     * Renders the effect from the twelve point values, which hold six x,y pairs with 6 fractional
     * bits, hence each >> 6. The order of the steps matters: thick color1 strokes come first, then
     * color2 triangles, then the white core, which is drawn last so it stays on top.
     */
    public final void draw(Graphics g) {
        // Replaces any clip the caller had set with the full 320 by 240 area, and leaves it set
        // after drawing.
        g.setClip(0, 0, 320, 240);

        // Covers the segments from point 1 to 2, 2 to 3 and 3 to 4. The indices i << 1 and (i <<
        // 1) + 1 address point i, and the next two address point i + 1. Each segment is stroked
        // six times with 1 and 2 pixel offsets to thicken it, and points 0 and 5 are left out.
        for (int i = 1; i < 4; i++) {
            g.setColor(color1);
            g.drawLine((points[i << 1] >> 6) + 1, points[(i << 1) + 1] >> 6, (points[(i << 1) + 2] >> 6) + 1, points[(i << 1) + 3] >> 6);
            g.drawLine((points[i << 1] >> 6) - 1, points[(i << 1) + 1] >> 6, (points[(i << 1) + 2] >> 6) - 1, points[(i << 1) + 3] >> 6);
            g.drawLine((points[i << 1] >> 6) + 2, (points[(i << 1) + 1] >> 6) + 1, points[(i << 1) + 2] >> 6, (points[(i << 1) + 3] >> 6) + 2);
            g.drawLine((points[i << 1] >> 6) - 2, (points[(i << 1) + 1] >> 6) - 1, points[(i << 1) + 2] >> 6, (points[(i << 1) + 3] >> 6) - 2);
            g.drawLine((points[i << 1] >> 6) + 1, (points[(i << 1) + 1] >> 6) + 1, (points[(i << 1) + 2] >> 6) + 1, (points[(i << 1) + 3] >> 6) + 1);
            g.drawLine((points[i << 1] >> 6) - 1, (points[(i << 1) + 1] >> 6) - 1, (points[(i << 1) + 2] >> 6) + 1, (points[(i << 1) + 3] >> 6) - 1);
            // Only the trail's color1 value matches here, so trails get two further strokes offset
            // by 3 and 2 pixels, which makes them wider than bursts and flares.
            if (color1 == 55039) {
                g.drawLine((points[i << 1] >> 6) + 3, (points[(i << 1) + 1] >> 6) + 2, (points[(i << 1) + 2] >> 6) + 2, (points[(i << 1) + 3] >> 6) + 2);
                g.drawLine((points[i << 1] >> 6) - 3, (points[(i << 1) + 1] >> 6) - 2, (points[(i << 1) + 2] >> 6) + 2, (points[(i << 1) + 3] >> 6) - 2);
            }
        }
        g.setColor(color2);
        // Two small triangles: one with its tip at point 0 and a 2-pixel base at point 1, and one
        // with its tip at point 4 and its base at point 5. Together they cap both ends of the
        // stroked section.
        g.fillTriangle(points[0] >> 6, points[1] >> 6, (points[2] >> 6) + 1, points[3] >> 6, (points[2] >> 6) - 1, points[3] >> 6);
        g.fillTriangle(points[8] >> 6, points[9] >> 6, (points[10] >> 6) + 1, points[11] >> 6, (points[10] >> 6) - 1, points[11] >> 6);

        // Draws five one-pixel white lines linking points 0 through 5. The highest index read is
        // 11, the last entry of points.
        for (int i = 0; i < 5; i++) {
            g.setColor(16777215);
            g.drawLine(points[i << 1] >> 6, points[(i << 1) + 1] >> 6, points[(i << 1) + 2] >> 6, points[(i << 1) + 3] >> 6);
        }
    }
    /**
     * Compared with the firing periods through modulo. How it advances depends on the kind; see
     * the end of update.
     */
    private int               tick;
    /**
     * Supplies the position, spawnCount, fireRate, age, idleLimit and children read while firing.
     * The emitter holds no copy of the owner's position.
     */
    private Ship              owner;
    /**
     * Used only as a spawner: every shot comes from its spawn method, with the animation taken
     * from GameScreen.sprites at construction.
     */
    private Actor             sprite;
    /**
     * The last shot spawned by kinds 89 and 93. Their refire depends on its loopCount being 0.
     */
    private Actor             linkedSprite;
    /**
     * Position within the current burst. Kinds 88 and 97 also walk it down to -1, and kind 91
     * restarts it at 3 instead of 0.
     */
    private int               step;
    /**
     * Angle in degrees for the next spawn. It persists between calls: kinds 84 and 99 accumulate
     * it, and kinds that never set it reuse whatever value it already holds.
     */
    private int               angle;
    /**
     * Period in ticks for the delay-driven kinds. It is set by runPattern after each volley and
     * read by update through tick % delay.
     */
    private int               delay = 1;
    /**
     * Image for most kinds. The player kinds and kinds 86, 92, 95 and 96 pass fixed images
     * instead.
     */
    private int               imageId;
    /**
     * Ninth spawn argument. It is refreshed by update before each volley and is 0 only for kinds
     * 89 and 93.
     */
    private int               depth;
    /**
     * Extra depth added by kind 87. It grows by 512 per call and returns to 0 after five calls.
     */
    private int               depthOffset = 0;
    /**
     * Set by updateAngle for frames 10 to 16 and passed as the eleventh spawn argument by the
     * kinds that call it.
     */
    private boolean           flip;
    /**
     * Direction of the point walk in kinds 88 and 97. It is false while step climbs and true while
     * it falls.
     */
    private boolean           reverse;
    /**
     * Selects both the firing period in update and the layout in runPattern. Kinds -3, -2 and 0
     * read Ship.pickupCount, and kinds 1 to 17 tie tick to the owner's age.
     */
    public int                kind;
    /**
     * Quarter-scale target coordinates, written by setScreenPosition and the init methods.
     */
    public int                screenX;
    public int                screenY;
    /**
     * Quarter-scale start point of the effect. initTrail fixes baseY at -5.
     */
    public int                baseX;
    public int                baseY;
    /**
     * Six x,y pairs with 6 fractional bits. Even indices hold x and odd indices hold y.
     */
    public int                points[] = new int[12];
    /**
     * Starts at 3 for a burst, 100 for a trail and 0 for a flare.
     */
    public int                lifetime;
    /**
     * Velocities are random values shifted left by 6. Only velocityX carries the sign chosen from
     * the index parity.
     */
    public int                velocityX;
    public int                velocityY;
    /**
     * Set to -3200 for bursts and trails and -12800 for flares.
     */
    public int                accel;
    /**
     * The index passed to an init method. Its parity also chose the sign of velocityX.
     */
    public int                variant;
    /**
     * 0 after initBurst, 1 after initTrail or initFlare.
     */
    public int                mode = 0;
    /**
     * Stroke color in draw, also checked there against the trail's value to add the wider strokes.
     */
    private int               color1;
    /**
     * Fill color for the two triangles in draw.
     */
    private int               color2;
    /**
     * Starts true and is set false by each init method. No method in this class sets it back to
     * true.
     */
    public boolean            done = true;
    /**
     * Start as the constructor's values. Kinds 14, 16, 82, 84, 86, 88, 89, 91, 92, 94, 96, 97 and
     * 99 overwrite them, so for those kinds the constructor values have no effect after the first
     * volley. Kind 93 overwrites only offsetY.
     */
    private int               offsetX;
    private int               offsetY;
    /**
     * Counts finished bursts. Kinds 4, 9, 16, 89 and 93 add one on every firing call, kinds 88 and
     * 97 add one per full out-and-back sweep, and kind 1 and the player kinds never add to it.
     */
    public int                completedCycles;
}
