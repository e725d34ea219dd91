package app.core;

import app.tilemap.GameScreen;
import app.tilemap.Ship;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Purchases: the shop texts, the bought flags of items 0 to 3 and the purchase screen (state 23),
 * which sends the item's SMS. Item 4, the continue after game over, is used at once and never kept.
 */
public final class SaveData implements Runnable {

    private static final String STORE = "SKYSMS";

    /** soundFlags[i] != 0: item i is bought. */
    public static int[] soundFlags   = new int[5];
    /** Purchase-screen text of items 0 to 4. */
    public static String[] itemCodes = {"", "", "", "", ""};
    /** Shop description of items 0 to 3. */
    public static String[] menuItems = {"", "", "", "", ""};
    public static String infoText    = "";
    public static String smsUrl;
    public static String smsText;
    /** 0 confirm, 1 sending, 2 result. */
    public static int phase;
    /** SMS sent for the current purchase. */
    public static int menuCount;

    private static String sendingText = "";
    private static String successText = "";
    private static String failureText = "";
    private static int item;
    private static boolean paid;

    private SaveData() {}

    /** Reads the shop texts: one key=value a line; lines without "=" or starting with // are skipped. */
    public static void load(String path) throws java.io.IOException {
        InputStream in = SaveData.class.getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (eq < 0 || line.startsWith("//")) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("info")) {
                infoText = value;
            } else if (key.equals("sending")) {
                sendingText = value;
            } else if (key.equals("success")) {
                successText = value;
            } else if (key.equals("failure")) {
                failureText = value;
            } else if (key.startsWith("item") && key.length() > 6) {
                int i = key.charAt(4) - '0';
                if (key.endsWith(".text")) {
                    menuItems[i] = value;
                } else if (key.endsWith(".prompt")) {
                    itemCodes[i] = value;
                }
            }
        }
    }

    /** Reads the bought flags and applies what they give. */
    public static void init() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                byte[] b = rs.getRecord(1);
                for (int i = 0; i < b.length && i < 4; i++) {
                    soundFlags[i] = b[i];
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            TraceLog.printTrace(e);
        }
        if (soundFlags[3] != 0) {
            Ship.ammo = -1; // unlimited bombs
        }
    }

    /** Chooses the item for the purchase screen. */
    public static void select(byte n) {
        item = n;
        phase = 0;
        menuCount = 0;
        GameScreen.selectSmsCode(n);
    }

    public static void render(Graphics g) {
        String text = phase == 0 ? itemCodes[item] : phase == 1 ? sendingText : paid ? successText : failureText;
        g.setColor(0xFFFFFF);
        g.setFont(GameScreen.font);
        GameUtil.drawWrappedText(g, text, 0, new int[] {0, 10, 20, 300, 240}, Graphics.TOP | Graphics.LEFT);
    }

    public static void update() {
        if (phase == 0) {
            if (GameScreen.isKeyHit(1114112)) {
                phase = 1;
                paid = false;
                new Thread(new SaveData()).start();
            } else if (GameScreen.isKeyHit(131072)) {
                leave();
            }
        } else if (phase == 2 && GameScreen.isKeyHit(1114112)) {
            leave();
        }
    }

    /** Sends the item's SMS, off the paint thread; only a sent SMS makes the item bought. */
    public void run() {
        try {
            MessageConnection c = (MessageConnection) Connector.open(smsUrl);
            TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(smsText);
            c.send(m);
            c.close();
            menuCount++;
            if (item < 4) {
                soundFlags[item] = 1;
                saveFlags();
                if (item == 3) {
                    Ship.ammo = -1;
                }
            }
            paid = true;
        } catch (Exception e) {
            TraceLog.printTrace(e);
        }
        phase = 2;
    }

    private static void saveFlags() throws Exception {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) soundFlags[i];
        }
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, 4);
        } else {
            rs.setRecord(1, b, 0, 4);
        }
        rs.closeRecordStore();
    }

    /** Leaves the purchase screen for where the player came from. */
    private static void leave() {
        switch (GameScreen.previousState) {
            case 20: // full version: on to stage 2, or back to the menu
                GameScreen.changeState(paid ? 11 : 6);
                break;
            case 12: // continue after game over
                if (paid) {
                    Ship.lives = 4;
                    Ship.secondLifeUsed = true;
                } else {
                    Ship.levelComplete = true;
                }
                GameScreen.changeState(12);
                break;
            default:
                GameScreen.changeState(22);
                break;
        }
        paid = false;
    }
}
