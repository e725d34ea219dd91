/*
 * Checks that the progress record survives. The first test plays through the first stage, goes
 * back to the menu so the game saves, and starts the game again on the same home directory. It
 * then compares the best scores. The second test sets fields, writes them with saveRecord, clears
 * them, and reads them back with loadRecord. Each test gets its own temporary home.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The progress record in "SKY.sav": written, read back after a restart. */
class SaveIT {

    static final String GS = "app.tilemap.GameScreen";

    @TempDir
    File home;

    static int[] bestScores() {
        // A copy, so the later comparison is not made against the live array that loading changes
        // in place.
        return ((int[]) Phone.get(GS, "bestScores")).clone();
    }

    @Test
    void bestScoresAreReadBackAfterARestart() {
        PlayIT.toMenu(home);
        PlayIT.toFirstStage();
        PlayIT.clearStage();
        PlayIT.toNextStage();
        int[] best = bestScores();
        assertTrue(best[0] >= 1000, "best score " + best[0]);
        Phone.press(Phone.RIGHT_SOFT);                // no purchase: back to the menu, saving on the way
        Phone.waitState(6, 10);
        Phone.waitState(3, 100);
        PlayIT.waitForSave();

        // Starting again on the same home directory reads the record that the first run saved.
        PlayIT.toMenu(home);                           // a restart
        assertArrayEquals(best, bestScores());
    }

    @Test
    void recordKeepsEveryField() {
        PlayIT.toMenu(home);
        Phone.onEventThread(() -> {
            int[] best = (int[]) Phone.get(GS, "bestScores");
            for (int i = 0; i < best.length; i++) {
                best[i] = 1000 * i + 7;
            }
            Phone.set(GS, "unlockedStages", 4);
            Phone.set(GS, "sequelUnlocked", true);
            Phone.call(GS, "saveRecord");
            assertEquals(50, ((byte[]) Phone.get(GS, "recordData")).length);

            java.util.Arrays.fill(best, 0);
            Phone.set(GS, "unlockedStages", 1);
            Phone.set(GS, "sequelUnlocked", false);
            Phone.call(GS, "loadRecord");
            // Slot 11 was set to 1000 * 11 + 7 = 11007, so this value proves a late slot came back
            // from the 50 bytes.
            assertEquals(11007, best[11]);
            assertEquals(4, Phone.get(GS, "unlockedStages"));
            assertEquals(true, Phone.get(GS, "sequelUnlocked"));
        });
    }
}
