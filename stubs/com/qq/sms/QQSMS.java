/*
 * Stand-in for the QQ billing SDK (a billing service cannot be had): it answers with fixed values
 * that let the game build its SMS texts, reports fee mode 0 (no billing codes from the SDK) and has
 * nothing that could report a payment. The SMS itself goes through the Wireless Messaging stand-in,
 * whose sending always fails, so nothing is ever paid.
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {

    public QQSMS(MIDlet midlet) {
    }

    public String getTerm() {
        return "0";
    }

    public String getChannelFirst() {
        return "0";
    }

    public String getChannelSecond() {
        return "0";
    }

    public String getInterChannel() {
        return "0";
    }

    public String getQQ() {
        return "0";
    }

    public int getFeeMode() {
        return 0;
    }

    /** Gives the SMS text prefix and the number to send it to. */
    public String[] requestSMS(int type) {
        return new String[] {"QQ", "1066000"};
    }

    public String[] getDoFeeCode(int type, int gameId) {
        return new String[] {"QQ " + type + " " + gameId, "1066000"};
    }

    public String getGameCenterName() {
        return "QQ游戏中心";
    }

    public String getGameCenterUrl() {
        return "http://localhost/gamecenter";
    }
}
