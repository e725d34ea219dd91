/*
 * Stand-in for the QQ forum SDK and its server (neither can be had): it keeps the scores uploaded
 * to it in memory and answers the game's requests from them. Answers reach the game's InfoListener
 * later, on the display's event thread, as the server's would; getServerRespone() gives the status
 * ("0" = done) and the data of the latest answer.
 */
package QQForum;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 {

    /** The name the stand-in gives the player on this phone: the upload carries none. */
    static final String PLAYER = "me";

    private final Display display;
    private final Vector scores = new Vector();
    private final Vector uids = new Vector();
    private String[] response = {"", null};

    public QQForum_2(MIDlet midlet, Display display, Canvas canvas, int leftSoftKey,
            int rightSoftKey, int width, int height, int unknown, int gameId, String extra) {
        this.display = display;
    }

    public OppUserInfo getOppUserInfo() {
        int best = best();
        if (best < 0) {
            return null;
        }
        OppUserInfo info = new OppUserInfo();
        info.uid = (String) uids.elementAt(best);
        info.score = ((Integer) scores.elementAt(best)).intValue();
        return info;
    }

    /** Opens a page of the QQ community: the stand-in has none, so the game simply goes on. */
    public void enterPage(int page) {
        System.out.println("QQForum_2: enterPage(" + page + ")");
    }

    /** Answers code 1 with the entries, best first, at most 10, each as "score#name|". */
    public void getRankData(int type, InfoListener listener) {
        Vector left = new Vector();
        for (int i = 0; i < scores.size(); i++) {
            left.addElement(new Integer(i));
        }
        StringBuffer rank = new StringBuffer();
        for (int row = 0; row < 10 && !left.isEmpty(); row++) {
            int pick = 0;
            for (int k = 1; k < left.size(); k++) {
                if (score(left, k) > score(left, pick)) {
                    pick = k;
                }
            }
            int i = ((Integer) left.elementAt(pick)).intValue();
            left.removeElementAt(pick);
            rank.append(scores.elementAt(i)).append('#').append(uids.elementAt(i)).append('|');
        }
        answer(listener, 1, "0", rank.toString());
    }

    /** Answers code 3; getOppUserInfo() then gives the best entry, or null while there is none. */
    public void getOppUserInfoRemote(InfoListener listener) {
        answer(listener, 3, "0", "");
    }

    /** Keeps the score and answers code 2 with a confirmation. */
    public void uploadUserData(int score, String oppUid, int oppScore, int flags, String key,
            String value, String broadcast, InfoListener listener) {
        scores.addElement(new Integer(score));
        uids.addElement(PLAYER);
        answer(listener, 2, "0", "积分上传成功：" + score);
    }

    public String[] getServerRespone() {
        return new String[] {response[0], response[1]};
    }

    public void getUserInfo() {
    }

    public void getPlayersInfo() {
    }

    private int score(Vector indices, int k) {
        return ((Integer) scores.elementAt(((Integer) indices.elementAt(k)).intValue())).intValue();
    }

    private int best() {
        int best = -1;
        for (int i = 0; i < scores.size(); i++) {
            if (best < 0 || ((Integer) scores.elementAt(i)).intValue()
                    > ((Integer) scores.elementAt(best)).intValue()) {
                best = i;
            }
        }
        return best;
    }

    private void answer(final InfoListener listener, final int code, final String status,
            final String data) {
        display.callSerially(new Runnable() {
            public void run() {
                response = new String[] {status, data};
                listener.notifyInfo(code);
            }
        });
    }
}
