import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet GloftPH inside MicroEmulator, with this phone's device and descriptor, and drives it
 * with the key codes the phone sends. The game keeps its state in static fields, so each test class
 * runs in a JVM of its own (surefire does not reuse forks) and its tests share one running game.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21,
            RIGHT_SOFT = -22, STAR = 42;

    static MIDlet midlet;

    /** Starts the emulator and the MIDlet; returns once the start-up menus are shown. */
    static void startGame() throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("GloftPH", null, "emulator/device.xml", true, false), J2SEDevice.class);
        field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        ((JadProperties) field.get(common)).read(GameTest.class.getResourceAsStream("/emulator/GloftPH.jad"));
        midlet = new GloftPH();
        MIDletBridge.setCurrentMIDlet(midlet);
        waitFor("the start-up menus", () -> GameEngine.gameState == 2);
    }

    /** Answers the first start's questions: English, then sound off; waits for the main menu. */
    static void startToMainMenu() throws Exception {
        startGame();
        press(FIRE);
        waitFor("the sound prompt", () -> GameEngine.currentMenu[0] == 55);
        press(DOWN);
        press(FIRE);
        waitFor("the title screen's prompt", () -> GameEngine.gameState == 1 && GameEngine.loadingProgress == -2);
        press(FIRE);
        waitFor("the main menu", () -> GameEngine.gameState == 2 && GameEngine.currentMenu == GameEngine.mainMenu);
    }

    /**
     * Exits the running game through its own exit path, then launches the MIDlet again from a fresh
     * class loader (fresh static fields) on the same record stores, as a new start of the phone's
     * application would. Returns the new GameEngine class.
     */
    static Class restartGame() throws Exception {
        GameEngine.exitRequested = true;
        waitFor("the game to end", () -> !isRunning());
        URL classes = GameEngine.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, GameTest.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class loaded = findLoadedClass(name);
                if (loaded == null && name.indexOf('.') < 0) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException e) {
                        loaded = null;
                    }
                }
                return loaded != null ? loaded : super.loadClass(name, resolve);
            }
        };
        midlet = (MIDlet) loader.loadClass("GloftPH").newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        return loader.loadClass("GameEngine");
    }

    static boolean isRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameEngine") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A key tap: pressed, held for two frames, released. */
    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Taps the key until the condition holds (a screen may take keys only after a while). */
    static void pressUntil(int keyCode, String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out tapping for " + what + " (gameState " + GameEngine.gameState
                        + ", screenState " + GameEngine.screenState + ")");
            }
            press(keyCode);
        }
    }

    /** Moves the menu cursor onto the item with string id, then selects it. */
    static void choose(int id) throws Exception {
        Thread.sleep(250); // a screen change locks the keys for a few frames
        for (int i = 0; i < 12 && (GameEngine.currentMenu[GameEngine.menuCursor] & 0xFFFF) != id; i++) {
            press(DOWN);
        }
        assertTrue("menu item " + id, (GameEngine.currentMenu[GameEngine.menuCursor] & 0xFFFF) == id);
        press(FIRE);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (gameState " + GameEngine.gameState
                        + ", screenState " + GameEngine.screenState + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Runs body with the game's frame loop held (the pause flag the loop itself tests). */
    static void frozen(Runnable body) throws InterruptedException {
        GameEngine.suspended = true;
        Thread.sleep(200);
        try {
            body.run();
        } finally {
            GameEngine.suspended = false;
        }
    }

    /** Calls one of the game's own private static methods. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameEngine.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore((String) get("recordStoreName"), false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static Object get(String fieldName) throws Exception {
        Field field = GameEngine.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The screen as the game paints it. */
    static Image screen() {
        Image image = Image.createImage(128, 149);
        GameEngine.needsPaint = true;
        GameEngine.instance.paint(image.getGraphics());
        return image;
    }
}
