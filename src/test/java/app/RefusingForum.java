package app;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * For the tests only: a forum server that refuses every request with a message and status, or
 * leaves uploads unanswered while silent. It is loaded by the game's own class loader, so it keeps
 * to the forum's types and the MIDP API.
 */
public class RefusingForum extends QQForum_2 {

    static final String MESSAGE = "服务器维护中，请稍后再试";

    private final Display display;
    String status = "1";
    boolean silent;
    int pagesOpened;

    public RefusingForum(MIDlet midlet, Display display, Canvas canvas) {
        super(midlet, display, canvas, -6, -7, 320, 240, 2, 154, "");
        this.display = display;
    }

    public void uploadUserData(int score, String oppUid, int oppScore, int flags, String key,
            String value, String broadcast, final InfoListener listener) {
        if (silent) {
            return;
        }
        display.callSerially(new Runnable() {
            public void run() {
                listener.notifyInfo(2);
            }
        });
    }

    public String[] getServerRespone() {
        return new String[] {status, MESSAGE};
    }

    public void enterPage(int page) {
        pagesOpened++;
    }
}
