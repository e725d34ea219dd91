/*
 * Integration tests that drive the game's forum features through the windowless phone: each test
 * starts from the main menu with a fresh temporary home, then presses keys and runs frames until
 * GameScreen's state or statics show the expected result. Server behaviour is varied by putting a
 * RefusingForum object in GameScreen's forum field, after which its status and silent fields are
 * set. gameOverAndUpload is shared by the upload tests: it ends a game in the first stage,
 * confirms the upload and returns the score for later checks.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;

/** The QQ ranking, the score upload and the game centre, against the forum stand-in. */
class ForumIT {

    /**
     * Game classes are named as strings because Phone loads them through the MIDlet's class
     * loader, not the test's.
     */
    static final String GS = "app.tilemap.GameScreen";

    @TempDir
    File home;

    /** From the main menu: loses the last life in the first stage and uploads the score. */
    static int gameOverAndUpload() {
        PlayIT.toFirstStage();
        PlayIT.loseLastLife();
        Phone.waitState(15, 300);
        // Right soft is pressed once per check until uploadMode reads true, failing after 20
        // checks.
        Phone.until("the upload view", () -> {
            Phone.press(Phone.RIGHT_SOFT);
            return (Boolean) Phone.get(GS, "uploadMode");
        }, 20);
        Phone.press(Phone.LEFT_SOFT);
        // The score is read after the upload is confirmed, so callers can look for it in the
        // ranking or the server's reply.
        return (Integer) Phone.get(GS, "totalScore");
    }

    static String[] response() {
        return (String[]) Phone.get(GS, "forumResponse");
    }

    @Test
    void uploadedScoreIsRanked() {
        PlayIT.toMenu(home);
        int score = gameOverAndUpload();
        // Passes only once the reply's code is "0" and its text contains the uploaded score, such
        // as "1500".
        Phone.until("the upload's answer", () -> "0".equals(response()[0]) && response()[1].contains("" + score), 20);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(6, 10);
        Phone.waitState(3, 100);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                          // QQ ranking
        Phone.waitState(24, 10);
        Phone.until("the ranking", () -> Phone.get(GS, "rankFields") != null, 20);
        String[] rows = (String[]) Phone.get(GS, "rankFields");
        // The ranking's first row must hold the score just uploaded, then the name "me".
        assertEquals("" + score, rows[0]);
        assertEquals("me", rows[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3, 10);
    }

    /** Puts a refusing forum server in place of the stand-in's. */
    static Object refusingForum() throws Exception {
        // The first public constructor gets the running MIDlet, its Display and the screen now
        // shown.
        Object forum = Phone.type("app.RefusingForum").getConstructors()[0].newInstance(
                MIDletBridge.getCurrentMIDlet(), Display.getDisplay(MIDletBridge.getCurrentMIDlet()), Phone.current());
        Phone.set(GS, "forum", forum);
        return forum;
    }

    @Test
    void failedRankingGoesBackToTheMenu() throws Exception {
        PlayIT.toMenu(home);
        // Status "-1" is set before the ranking is opened; a failed fetch must return to the menu
        // (3) with previousState 24.
        Phone.setField(refusingForum(), "status", "-1");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                          // QQ ranking
        Phone.until("back to the menu", () -> Phone.state() == 3 && (Integer) Phone.get(GS, "previousState") == 24, 20);
    }

    @Test
    void uploadWaitsForTheServersAnswer() throws Exception {
        PlayIT.toMenu(home);
        Object forum = refusingForum();
        // With silent set, the upload gets no reply at all.
        Phone.setField(forum, "silent", true);
        gameOverAndUpload();

        Phone.press(Phone.LEFT_SOFT);                     // no answer yet: no community page offered
        assertEquals(0, Phone.getField(forum, "pagesOpened"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(6, 10);
        assertEquals(false, Phone.get(GS, "uploadMode"));

        Phone.waitState(3, 100);                          // the same on the upload page after the ending
        // changeState runs on the event thread so it cannot overlap a paint of the game.
        Phone.onEventThread(() -> Phone.call(GS, "changeState", 25));
        Phone.frames(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.getField(forum, "pagesOpened"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(6, 10);
    }

    @Test
    void refusedUploadShowsTheServersMessage() throws Exception {
        PlayIT.toMenu(home);
        refusingForum();
        gameOverAndUpload();

        Phone.until("the refusal", () -> "1".equals(response()[0]), 20);
        assertEquals(RefusingForum.MESSAGE, response()[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(6, 10);
    }

    @Test
    void gameCentreOpensItsPage() {
        PlayIT.toMenu(home);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);                          // 游戏中心
        // Waits in milliseconds, not frames, because Phone records the URL when the game calls
        // platformRequest.
        Phone.waitFor("a page opened", () -> Phone.requested != null, 10000);
        assertEquals("http://localhost/gamecenter", Phone.requested);
    }
}
