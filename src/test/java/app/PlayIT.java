package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A stage is played from New game to its result screen. */
class PlayIT {

    static final String GS = "app.tilemap.GameScreen";

    @TempDir
    File home;

    /** From the start to the main menu, without sound. */
    static void toMenu(File home) {
        Phone.start(home);
        Phone.waitState(1, 200);
        Phone.press(Phone.FIRE);
        Phone.waitState(21, 100);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(3, 10);
        Phone.waitFor("the saved progress read", () -> (Integer) Phone.get(GS, "loadState") == 1, 10000);
    }

    /** Waits until the background save of the progress has finished. */
    static void waitForSave() {
        Phone.waitFor("the progress saved", () -> {
            Object task = Phone.get(GS, "backgroundTask");
            return task == null || (Boolean) Phone.getField(task, "result");
        }, 10000);
    }

    /** Skips a story to its end and waits for the screen after it. */
    static void skipStory() {
        Phone.waitState(20, 100);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the story's end", () -> Phone.state() != 20, 300);
    }

    /** From the main menu into play of the first stage. */
    static void toFirstStage() {
        Phone.press(Phone.FIRE);            // New game
        Phone.waitState(4, 10);
        Phone.press(Phone.FIRE);            // the first plane, normal
        Phone.waitState(5, 10);
        Phone.press(Phone.FIRE);            // stage 1
        Phone.waitState(11, 10);
        skipStory();                        // loaded: the story
        Phone.waitState(18, 10);
        Phone.waitState(12, 200);           // the plane flies in
    }

    /** Plays on to the stage's result screen. */
    static void clearStage() {
        // Stay under the boss so the lock-on beams reach it, and take each dialogue line with fire.
        Phone.until("the stage's end", () -> {
            Phone.press(Phone.FIRE);
            Phone.frames(4);
            return Phone.state() == 19 || Phone.state() == 15;
        }, 5000);
        Phone.waitState(15, 300);
    }

    /** From a cleared stage's result screen, on through the story to the screen after it. */
    static void toNextStage() {
        Phone.until("the story after the stage", () -> {
            Phone.press(Phone.FIRE);
            return Phone.state() == 20;
        }, 100);
        skipStory();
    }

    /** Takes the player's last life. */
    static void loseLastLife() {
        Phone.set("app.tilemap.Ship", "lives", 1);
        Object player = Phone.get("app.tilemap.Ship", "player");
        Phone.onEventThread(() -> Phone.setField(player, "health", -1));
    }

    @Test
    void playsTheFirstStageToItsResultScreen() {
        toMenu(home);
        toFirstStage();
        clearStage();

        assertEquals(19, Phone.get(GS, "previousState"));   // cleared, not lost
        int score = (Integer) Phone.get(GS, "totalScore");
        assertTrue(score >= 1000, "the boss's 1000 points count, score " + score);
        Phone.until("tally shown", () -> {
            Phone.press(Phone.LEFT_SOFT);
            return ((int[]) Phone.get(GS, "bestScores"))[0] > 0;
        }, 200);
    }

    /** The first active ship of the type in play, or null. */
    static Object shipOfType(int type) {
        for (Object ship : (Object[]) Phone.get(GS, "actors")) {
            if ((Integer) Phone.getField(ship, "type") == type && (Boolean) Phone.getField(ship, "active")) {
                return ship;
            }
        }
        return null;
    }

    @Test
    void aKilledEnemyLeavesPlayAndItsExplosionIsNotHit() {
        toMenu(home);
        toFirstStage();
        Phone.until("an enemy", () -> shipOfType(11) != null, 200);
        Phone.onEventThread(() -> {
            // The enemy's lock-on marker has already left play, as one off the screen does, and
            // ships freed after it are handed out first.
            Object enemy = shipOfType(11);
            Object[] markers = new Object[9];
            for (int i = 0; i < markers.length; i++) {
                markers[i] = Phone.call("app.tilemap.Ship", "spawn", 1, 15, -1, 40960, 40960, -1, -1, -1, false, false);
            }
            ((Object[]) Phone.getField(enemy, "children"))[4] = markers[0];
            for (Object marker : markers) {
                Phone.call(GS, "releaseShip", Phone.getField(marker, "index"));
            }

            Phone.callOn(enemy, "takeDamage", 1000);
            assertEquals(false, Phone.getField(enemy, "active"), "killed once");
            int all = 1 << 24;
            assertEquals(false, Phone.callOn(shipOfType(4), "overlaps", new int[] {-all, -all, all, all}, 0), "no shot hits an explosion");
            // Boss 1's effect, spawned as its beam spawns it, is not hit in the boss zones 1 and 3 either.
            Object effect = Phone.call("app.tilemap.Ship", "spawn", 32, 1, -1, 40960, 40960, -1, -1, -1, false, false);
            for (int zone : new int[] {1, 3}) {
                assertEquals(false, Phone.callOn(effect, "overlaps", new int[] {-all, -all, all, all}, zone), "no shot hits boss 1's effect in zone " + zone);
            }
        });
    }

    @Test
    void aLockedOnBossSteersOnlyTheBeamsBoundToIt() {
        toMenu(home);
        toFirstStage();
        Phone.until("the boss", () -> shipOfType(31) != null, 200);
        Phone.onEventThread(() -> {
            Object boss = shipOfType(31);
            Phone.set(GS, "beamSlot", 1);
            Phone.callOn(boss, "engage");
            Object[] beams = (Object[]) Phone.getField(Phone.get("app.tilemap.Ship", "player"), "projectiles");
            Phone.setField(beams[0], "screenY", 1234);
            Phone.setField(beams[1], "screenY", 1234);
            Phone.callOn(boss, "update");
            assertEquals(1234, Phone.getField(beams[0], "screenY"), "the main shot is bound to no enemy");
            assertNotEquals(1234, Phone.getField(beams[1], "screenY"), "the bound beam is steered");
        });
    }

    @Test
    void shotsFillTheActorPoolAndMirroredPairsStartMirrored() {
        toMenu(home);
        toFirstStage();
        Phone.onEventThread(() -> {
            Phone.call("app.tilemap.Actor", "releaseAll");
            Object owner = Phone.get("app.tilemap.Ship", "player");
            Object emitter;
            try {
                // The second emitter of boss 37, with the stage's enemy shot sprite.
                emitter = Phone.type("app.tilemap.BeamEffect").getConstructors()[0].newInstance(89, owner, 0, 0, 2, 3);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            Phone.callOn(emitter, "update");
            Object[] actors = (Object[]) Phone.get("app.tilemap.Actor", "actors");
            int x = (Integer) Phone.getField(owner, "posX");
            int y = (Integer) Phone.getField(owner, "posY") + 25600;
            assertEquals(x - 12288, Phone.getField(actors[0], "posX"));
            assertEquals(y, Phone.getField(actors[0], "posY"));
            assertEquals(x + 12288, Phone.getField(actors[1], "posX"), "the mirrored shot on the other side");
            assertEquals(y, Phone.getField(actors[1], "posY"));

            Object sprite = Phone.getField(emitter, "sprite");
            for (int i = 2; i < actors.length; i++) {
                assertSame(actors[i], Phone.callOn(sprite, "spawn", 0, 3, x, y, 0, 0, 0, 0, 0, false, false, false));
            }
            assertNull(Phone.callOn(sprite, "spawn", 0, 3, x, y, 0, 0, 0, 0, 0, false, false, false), "a full pool spawns nothing");
            Phone.call("app.tilemap.Actor", "releaseAll");
        });
    }

    @Test
    void losingTheLastLifeEndsTheGame() {
        toMenu(home);
        toFirstStage();

        loseLastLife();
        Phone.waitState(15, 300);
        assertEquals(12, Phone.get(GS, "previousState"));
        assertEquals(0, Phone.get("app.tilemap.Ship", "lives"));
    }
}
