/*
 * Handles the forum client's callbacks by code. Each call records its time in
 * GameScreen.lastResponseTime and stores the latest response in GameScreen.forumResponse. On
 * success (code "0"), code 2 goes on to request user info, code 3 saves the opponent's info into
 * GameScreen.userInfo, and code 4 always requests player info.
 */
package app.tilemap;

import QQForum.InfoListener;
import app.core.GameUtil;

import javax.microedition.lcdui.Graphics;

final class ServerResponseListener implements InfoListener {
    public final void notifyInfo(int infoCode) {
        // Stamped on every callback before the response is read; sinceLast is the time since the
        // previous callback.
        long sinceLast = System.currentTimeMillis() - GameScreen.lastResponseTime;
        GameScreen.lastResponseTime = System.currentTimeMillis();
        new StringBuffer().append("进入回调函数 : ").append(infoCode).toString();
        switch (infoCode) {
            case 1:
                if (!(GameScreen.forumResponse = GameScreen.forum.getServerRespone())[0].equals("0")) {
                    if (GameScreen.forumResponse[0].equals("-1")) {
                        String[] serverRespone = GameScreen.forum.getServerRespone();
                        // After a "-1" reply, a callback within 10 seconds of the previous one
                        // draws the text of a fresh response coded "1", wrapped and centered;
                        // after a longer gap the screen returns to previousState.
                        if (sinceLast < 10000L) {
                            if (serverRespone[0].equals("1"))
                                GameUtil.drawWrappedText(GameScreen.canvasGraphics, serverRespone[1], 0, new int[]{0, 0, 50, 320, 240}, Graphics.HCENTER | Graphics.TOP);
                        }
                        else GameScreen.changeState(GameScreen.previousState);
                        return;
                    }
                    if (GameScreen.forumResponse[0].equals("")) return;
                }
                break;
            case 2:
                if ((GameScreen.forumResponse = GameScreen.forum.getServerRespone())[0].equals("0")) {
                    GameScreen.forum.getUserInfo();
                    return;
                }
                if (GameScreen.forumResponse[0].equals("-1")) return;
                break;
            case 3:
                if ((GameScreen.forumResponse = GameScreen.forum.getServerRespone())[0].equals("0")) {
                    GameScreen.userInfo = GameScreen.forum.getOppUserInfo();
                    return;
                }
                if (GameScreen.forumResponse[0].equals("-1")) return;
                break;
            case 4:
                GameScreen.forum.getPlayersInfo();
                break;
            default:
                break;
        }
    }
}
