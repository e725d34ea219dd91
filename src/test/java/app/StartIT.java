package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game starts on the phone and reaches its main menu. */
class StartIT {

    static final String GS = "app.tilemap.GameScreen";

    @TempDir
    File home;

    @Test
    void startsAndReachesTheMainMenu() {
        Phone.start(home);
        assertEquals(320, Phone.current().getWidth());
        assertEquals(240, Phone.current().getHeight());

        Phone.waitState(1, 200);            // the logo gives way to the sound prompt
        Phone.press(Phone.FIRE);            // no sound
        Phone.waitState(6, 10);             // the menu loader
        Phone.waitState(21, 100);           // then the attract intro on first start
        Phone.press(Phone.RIGHT_SOFT);      // skip
        Phone.waitState(2, 10);
        Phone.press(Phone.FIRE);
        Phone.waitState(3, 10);

        assertEquals(0, Phone.get(GS, "menuIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.get(GS, "menuIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get(GS, "menuIndex"));
    }
}
