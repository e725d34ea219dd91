/*
 * Calls into the running game to check the rules its play depends on: the actor pool's hand-out
 * and release, the parsing of stage records into slots and ships, the sprite loader's integer
 * forms, and the rectangle tests. One game is started for the whole class, so every test shares
 * its state. Tests that read or change GameScreen run inside Phone.onEventThread, so no game frame
 * runs between their calls.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules play rests on, checked in the running game between its frames. */
class RulesIT {

    static final String GS = "app.tilemap.GameScreen";

    /**
     * Static because the phone is started once, in start(), and all tests share it.
     */
    @TempDir
    static File home;

    @BeforeAll
    static void start() {
        Phone.start(home);
        // State 1 is the first state the tests see once the logo is past; waiting for it keeps
        // tests from poking the game while it is still loading.
        Phone.waitState(1, 200);
    }

    @Test
    void actorPoolHandsOutEveryShipOnceAndTakesThemBack() {
        Phone.onEventThread(() -> {
            // Empties the pool first, so every slot can be taken whatever the game had spawned
            // before.
            Phone.call(GS, "resetActors");
            Object[] actors = (Object[]) Phone.get(GS, "actors");
            Object[] taken = new Object[actors.length];
            for (int i = 0; i < actors.length; i++) {
                taken[i] = Phone.call(GS, "spawnActor", -1, true);
                assertTrue(taken[i] != null, "ship " + i + " of the pool");
            }
            // With every slot taken, the pool is expected to give null rather than reuse a ship,
            // and actorCount is expected to equal the pool's length.
            assertNull(Phone.call(GS, "spawnActor", -1, true), "a full pool gives nothing");
            assertEquals(actors.length, Phone.get(GS, "actorCount"));

            // Slot 57 assumes a pool of at least 58 ships. Freeing it returns that ship. A second
            // release gives null because it is already free. The next spawn is expected to hand
            // that same ship out again, still carrying index 57.
            Object ship = taken[57];
            assertSame(ship, Phone.call(GS, "releaseShip", 57));
            assertNull(Phone.call(GS, "releaseShip", 57), "a free ship is not released twice");
            assertSame(ship, Phone.call(GS, "spawnActor", -1, true), "the freed ship is handed out next");
            assertEquals(57, Phone.getField(ship, "index"));

            for (int i = 0; i < actors.length; i++) {
                Phone.call(GS, "releaseShip", i);
            }
            assertEquals(0, Phone.get(GS, "actorCount"));
            // After every slot is released the count is 0 and firstActor is -1, the value the game
            // keeps while no ship is in use.
            assertEquals(-1, Phone.get(GS, "firstActor"));
        });
    }

    @Test
    void stageRecordsAreReadIntoSlotsAndShips() {
        // Values are big-endian pairs of bytes: 0, 2 is the record count 2, the player's y of 480
        // is 1*256 + 224, and its 300 is 1*256 + 44. Each record here spans 28 bytes, so the
        // second one starts at 2 + 28 = 30, as stageOffsets expects.
        byte[] blob = {
            0, 2,
            // player: length 22, type 0, animation 1, flags 0x10, x 160, y 480, no box, params 300 0 8
            0, 22, 0, 1, 0, 0, 0, 0x10, 10, 6, 0, (byte) 160, 1, (byte) 224, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 44, 0, 0, 0, 8,
            // boss 31: box (100, 120)-(220, 140), params 0 7 8
            0, 22, 31, 1, 0, 0, 0, 0, 5, 6, 0, (byte) 160, 0, 20, 0, 100, 0, 120, 0, (byte) 220, 0, (byte) 140,
            0, 0, 0, 7, 0, 8};
        Phone.onEventThread(() -> {
            Phone.set(GS, "stageData", blob);
            Phone.call(GS, "loadStageData");
            assertEquals(2, Phone.get(GS, "slotCount"));
            assertArrayEquals(new int[] {2, 30}, (int[]) Phone.get(GS, "stageOffsets"));
            assertArrayEquals(new int[] {0x10, 0}, (int[]) Phone.get(GS, "mapFlags"));
            // The player record has no box, so its four entries stay 0; the boss record's box
            // fills the next four.
            assertArrayEquals(new short[] {0, 0, 0, 0, 100, 120, 220, 140}, (short[]) Phone.get(GS, "hitBoxes"));

            Object boss = ((Object[]) Phone.get(GS, "actors"))[3];
            assertTrue((Boolean) Phone.callOn(boss, "activate", 3, 1));
            assertEquals((byte) 31, ((Number) Phone.getField(boss, "type")).byteValue());
            // The health is expected to come from the stage, not from the boss's record.
            assertEquals(50000, Phone.getField(boss, "health"), "a first-stage boss has 50000 whatever its record says");
            // spawnCount and the length of children are expected to come from the boss's last two
            // parameters, 7 and 8.
            assertEquals(7, Phone.getField(boss, "spawnCount"));
            assertEquals(8, ((Object[]) Phone.getField(boss, "children")).length);
            assertFalse((Boolean) Phone.callOn(boss, "activate", 3, 1), "a ship in use is not activated again");
        });
    }

    @Test
    void spriteDataIsReadWithEveryIntegerForm() throws Exception {
        // The stream mixes integers of different widths. The assertions fix the value each form
        // must give. Because available() must end at 0, reading any form with the wrong width
        // fails the test.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[28]);
        out.write(new byte[] {2,                                   // frames
            0, 0, 0, 0, 0, 0, 0x48, (byte) 0xA1, 2, (byte) 0x81, 2, (byte) 0xCF, (byte) 0xFF, (byte) 0xFF,
            2, 0, 0, 0, 0, 0, 0, 0, 0, 0,                              // two parts, no cells
            0, 1, 2, 3, 4, 5, 0x46, 7,                                 // type 0 and its 7 values
            5,                                                         // type 5 reads nothing more
            1, 2, 9, 0, (byte) 0xF3, 0x41});                           // one list of 2 pairs
        out.write(new byte[28]);
        out.write(new byte[] {1, 0, 0, (byte) 0xEF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 8}); // one rect
        // The sprite is a new object that the game does not share, so this test does not need the
        // event thread.
        Object sprite = Phone.type("app.tilemap.TileMap").getDeclaredConstructor().newInstance();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray()));
        Phone.callOn(sprite, "load", in);

        assertEquals(0, in.available(), "the whole stream is read");
        int[] cells = (int[]) Phone.getField(sprite, "cells");
        // Only the first eight cells are compared. copyOf pads with zeros if the array is shorter.
        assertArrayEquals(new int[] {0, 0, 0, 0, -8, -258, 258, 0xFFFFF}, java.util.Arrays.copyOf(cells, 8));
        int[][] frames = (int[][]) Phone.getField(sprite, "frames");
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, -6, 7, 0, 0, 0, 0, 0, 0, 0, 0}, frames[1]);
        assertArrayEquals(new int[] {9, 0, -1, -1}, ((int[][]) Phone.getField(sprite, "points"))[0]);
        assertArrayEquals(new int[] {0, 0, -0x7FFFFFF, 8}, (int[]) Phone.getField(sprite, "clipRects"));
    }

    @Test
    void lockOnAndSpawnBoxesOverlapStrictlyShotBoxesWhenTouching() {
        // Arrays hold two corners, {x1, y1, x2, y2}. GameScreen's test is strict: boxes that share
        // only an edge (x 10 against 10) do not hit, and a zero-width box never hits. GameUtil's
        // version counts a shared corner as a hit and gives false for null. Its pointInRect
        // accepts the corners as (10, 10) then (0, 0).
        Phone.onEventThread(() -> {
            int[] a = {0, 0, 10, 10};
            assertTrue((Boolean) Phone.call(GS, "rectsIntersect", a, new int[] {9, 9, 20, 20}));
            assertFalse((Boolean) Phone.call(GS, "rectsIntersect", a, new int[] {10, 0, 20, 10}), "touching is no hit");
            assertFalse((Boolean) Phone.call(GS, "rectsIntersect", a, new int[] {5, 0, 5, 10}), "an empty box never hits");
            assertTrue((Boolean) Phone.call("app.core.GameUtil", "rectsIntersect", a, new int[] {10, 10, 20, 20}));
            assertFalse((Boolean) Phone.call("app.core.GameUtil", "rectsIntersect", a, null));
            assertTrue((Boolean) Phone.call("app.core.GameUtil", "pointInRect", 5, 5, 10, 10, 0, 0), "corners in any order");
        });
    }
}
