package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shop and the purchase screen; the billing stand-in answers unpaid. */
class PurchaseIT {

    static final String GS = "app.tilemap.GameScreen";
    static final String SAVE = "app.core.SaveData";

    @TempDir
    File home;

    static int flag(int item) {
        return ((int[]) Phone.get(SAVE, "soundFlags"))[item];
    }

    /** Confirms the purchase on screen 23 and waits for its result. */
    static void confirm() {
        assertEquals(0, Phone.get(SAVE, "phase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the purchase's result", () -> (Integer) Phone.get(SAVE, "phase") == 2, 10000);
        Phone.press(Phone.FIRE);
    }

    /** From play, opens the shop and chooses an item, which opens its purchase screen. */
    static void chooseInShop(int item) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(22, 10);
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(23, 10);
    }

    /** Buys an item from the shop with test code standing in for a sent SMS. */
    static void buyInShop(int item) {
        chooseInShop(item);
        Phone.set(SAVE, "smsUrl", "testsms://" + Phone.get(SAVE, "smsUrl"));
        confirm();
        Phone.waitState(22, 10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12, 10);
    }

    @Test
    void refusedPurchaseLeavesTheItemUnboughtAndReturnsToTheShop() {
        PlayIT.toMenu(home);
        PlayIT.toFirstStage();
        chooseInShop(2);                          // 终极僚机
        assertEquals("sms://1066000", Phone.get(SAVE, "smsUrl"));
        confirm();

        Phone.waitState(22, 10);
        assertEquals(0, flag(2));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12, 10);
    }

    @Test
    void unboughtFullVersionStopsAfterTheFirstStage() {
        PlayIT.toMenu(home);
        PlayIT.toFirstStage();
        PlayIT.clearStage();
        PlayIT.toNextStage();
        assertEquals(23, Phone.state());
        confirm();
        Phone.waitState(6, 10);                     // refused: back to the menu
        assertEquals(0, flag(0));
    }

    @Test
    void paidFullVersionIsKeptAndOpensTheSecondStage() {
        PlayIT.toMenu(home);
        PlayIT.toFirstStage();
        buyInShop(0);
        assertEquals(1, flag(0));
        Phone.set(GS, "unlockedStages", 4);         // later stages were cleared before
        PlayIT.clearStage();
        PlayIT.toNextStage();
        assertEquals(11, Phone.state());
        assertEquals(4, Phone.get(GS, "unlockedStages"), "replaying the first stage locks none");
        Phone.waitState(18, 200);                   // loaded, and the progress saved
        PlayIT.waitForSave();

        PlayIT.toMenu(home);                        // a restart
        assertEquals(1, flag(0));
        Phone.press(Phone.FIRE);
        Phone.waitState(4, 10);
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 10);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(GS, "menuIndex"), "the second stage can be chosen");
    }

    @Test
    void paidFullVersionOffersTheContinueAtGameOver() {
        PlayIT.toMenu(home);
        PlayIT.toFirstStage();
        buyInShop(0);

        PlayIT.loseLastLife();
        Phone.waitState(23, 300);
        confirm();                                  // the continue is refused: game over
        Phone.waitState(15, 20);
        assertEquals(12, Phone.get(GS, "previousState"));
    }
}
