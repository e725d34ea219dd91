package app;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator without a window, at 320x240, starting the packaged
 * MIDlet jar as a user's phone does, so the game's classes come from the emulator's MIDlet class
 * loader. The game's statics are reached by reflection through that loader.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    private static Graphics offscreen;
    /** The last URL the game asked the phone to open. */
    static volatile String requested;

    private Phone() {
    }

    /** Starts the MIDlet jar with record stores kept in files under home. */
    static void start(File home) {
        System.setProperty("user.home", home.getAbsolutePath());
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return DISPLAY;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requested = url;
                return false;
            }
        };
        Common emulator = new Common(context);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "file", "--appclassloader", "relaxed", "--resizableDevice", "320", "240",
                System.getProperty("midlet.jar"))),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (current() == null || !current().getClass().getName().equals("app.tilemap.GameScreen")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("GameScreen not shown");
            }
            sleep(50);
        }
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String cls, String name) throws NoSuchFieldException {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class as the given MIDlet's class loader holds it. */
    static Object getFrom(Object midlet, String cls, String name) {
        try {
            Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object. */
    static Object getField(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of a game object. */
    static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs work on the display's event thread, between two frames of the game. */
    static void onEventThread(Runnable work) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the display's event thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Calls a static method of a game class, found by its name and argument count. */
    static Object call(String cls, String name, Object... args) {
        return invoke(type(cls), null, name, args);
    }

    /** Calls a method of a game object. */
    static Object callOn(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object invoke(Class<?> cls, Object target, String name, Object... args) {
        try {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + cls.getName() + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return (Integer) get("app.tilemap.GameScreen", "gameState");
    }

    /** Presses and releases a key, as a user's thumb does. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(2);
    }

    /** Touches the screen at (x, y) and lifts the finger. */
    static void touch(int x, int y) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        frames(2);
    }

    /**
     * Runs n more frames of the game: each paints GameScreen once on the display's event thread,
     * between the frames its own loop asks for, so the game runs faster than its 60 ms pace.
     */
    static void frames(int n) {
        if (offscreen == null) {
            offscreen = Image.createImage(320, 240).getGraphics();
        }
        for (int i = 0; i < n; i++) {
            onEventThread(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().paint(offscreen));
        }
    }

    /** Runs frames until done, at most maxFrames. */
    static void until(String what, BooleanSupplier done, int maxFrames) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("not reached in " + maxFrames + " frames: " + what + " (state " + state() + ")");
            }
            frames(1);
        }
    }

    /** Waits for work done off the game's frames (a thread, a store), up to millis. */
    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done in " + millis + " ms: " + what + " (state " + state() + ")");
            }
            sleep(20);
        }
    }

    static void waitState(int state, int maxFrames) {
        until("state " + state, () -> state() == state, maxFrames);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
