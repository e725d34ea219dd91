/*
 * Drives the menu screens with key presses and touches, then checks GameScreen's fields after each
 * step. The numbers passed to waitState are the game's state values: 3 is the menu and 6 the menu
 * loader on the way back to it. openRow counts rows down from where the menu stands. Each test
 * starts a fresh game in its own temporary home through PlayIT.toMenu.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;

/** Options, help, about, best scores, pause and exit. */
class ScreensIT {

    static final String GS = "app.tilemap.GameScreen";

    @TempDir
    File home;

    /** From the main menu, opens the screen of the given row once its panel has opened. */
    static void openRow(int row, int state) {
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(state, 10);
        Phone.frames(30);
    }

    /**
     * The cast means the named field must hold a boolean.
     */
    static boolean flag(String name) {
        return (Boolean) Phone.get(GS, name);
    }

    @Test
    void mainMenuAnswersTouch() {
        PlayIT.toMenu(home);
        // Touch positions are screen pixels on the 320x240 display.
        Phone.touch(221, 195);                        // the right arrow
        assertEquals(1, Phone.get(GS, "menuIndex"));
        Phone.touch(104, 195);                        // the left arrow
        assertEquals(0, Phone.get(GS, "menuIndex"));
        Phone.touch(160, 190);                        // the entry: New game
        Phone.waitState(4, 10);
    }

    @Test
    void optionsSwitchSoundAndMusic() {
        PlayIT.toMenu(home);                          // no sound chosen at the prompt
        openRow(3, 29);
        // Sound starts off because toMenu declines it. FIRE on the first row turns it on, and
        // RIGHT on the row below turns music on.
        Phone.press(Phone.FIRE);
        assertTrue(flag("soundOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertTrue(flag("musicOn"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3, 10);
        openRow(3, 29);
        assertTrue(flag("soundOn") && flag("musicOn"), "kept");
        // After reopening, the cursor is back on the sound row, so LEFT turns sound off.
        Phone.press(Phone.LEFT);
        assertEquals(false, flag("soundOn"));
    }

    @Test
    void helpShowsItsPagesAndDemoShip() {
        PlayIT.toMenu(home);
        openRow(4, 28);
        for (int page = 1; page <= 6; page++) {
            Phone.press(Phone.RIGHT);
            // Six presses against five pages: the sixth press must leave helpPage at 5.
            assertEquals(Math.min(page, 5), Phone.get(GS, "helpPage"));
        }
        assertNotNull(Phone.get(GS, "helpActor"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3, 10);
        // The demo ship exists only while help is open.
        assertNull(Phone.get(GS, "helpActor"));
    }

    @Test
    void aboutTextScrolls() {
        PlayIT.toMenu(home);
        // The about screen's state is 270, and its text starts at infoScrollY 20.
        openRow(7, 270);
        assertEquals(20, Phone.get(GS, "infoScrollY"));
        // The key is held for 10 frames through the display rather than by press, so the scroll
        // that runs while it is held is what gets checked. It must move up from 20 but not past
        // -71.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        Phone.frames(10);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        Phone.frames(2);
        int y = (Integer) Phone.get(GS, "infoScrollY");
        assertTrue(y < 20 && y >= -71, "scrolled to " + y);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3, 10);
    }

    @Test
    void bestScoresSwitchDifficulty() {
        PlayIT.toMenu(home);
        openRow(5, 13);
        assertEquals(0, Phone.get(GS, "menuIndex"));
        // On the best-scores screen, menuIndex chooses the difficulty.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get(GS, "menuIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3, 10);
    }

    @Test
    void pauseResumesAndEndsTheGame() {
        PlayIT.toMenu(home);
        // A click player as the menu load builds it; with no sound card none is built.
        Object click = java.lang.reflect.Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == long.class ? (Object) 0L : null);
        ((Object[]) Phone.get(GS, "sfxPlayers"))[0] = click;
        PlayIT.toFirstStage();
        // LEFT_SOFT pauses the game (state 16), and RIGHT_SOFT resumes it to play (state 12).
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(16, 10);
        Phone.frames(30);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12, 10);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(16, 10);
        Phone.frames(30);
        Phone.press(Phone.UP);                        // the last row: end the game
        Phone.press(Phone.FIRE);
        Phone.waitState(17, 10);
        // With a score of 0, FIRE on the results goes straight to the menu loader. The next test,
        // which has points, opens the upload page from the same press.
        Phone.set(GS, "totalScore", 0);
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 10);
        Phone.waitState(3, 100);
        // The same proxy must still be there, so going back to the menu did not rebuild the
        // players.
        assertSame(click, ((Object[]) Phone.get(GS, "sfxPlayers"))[0], "the menu's sound players are kept");
    }

    @Test
    void leavingThePauseUploadPageKeepsTheNextTally() {
        PlayIT.toMenu(home);
        PlayIT.toFirstStage();
        // Waits for points so that the results lead on to the upload page.
        Phone.until("points", () -> (Integer) Phone.get(GS, "totalScore") > 0, 100);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(16, 10);
        Phone.frames(30);
        Phone.press(Phone.UP);                        // results
        Phone.press(Phone.FIRE);
        Phone.waitState(17, 10);
        Phone.frames(30);
        Phone.press(Phone.FIRE);                      // the upload page
        assertTrue(flag("uploadMode"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(6, 10);
        Phone.waitState(3, 100);

        // A second game after leaving the upload page must still record its best score.
        PlayIT.toFirstStage();
        PlayIT.clearStage();
        PlayIT.toNextStage();                         // fire goes on to the story
        assertTrue(((int[]) Phone.get(GS, "bestScores"))[0] > 0);
    }

    @Test
    void exitEndsTheMidlet() {
        PlayIT.toMenu(home);
        // Kept before exiting, so the wait can see the bridge change MIDlets and quit can then be
        // read from the ended one.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        openRow(8, 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertTrue((Boolean) Phone.getFrom(midlet, "app.tilemap.GameScreen", "quit"));
    }
}
