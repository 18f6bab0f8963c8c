import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet M the way the phone does, through MicroEmulator's headless launcher, and drives
 * it with the host's key codes. The game's state is static, so each test class runs in a JVM of its
 * own (see the surefire settings in pom.xml).
 */
public final class Phone {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM and waits until its canvas is current. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "M"});
        }
        waitFor("the canvas", () -> M.display != null && M.display.getCurrent() instanceof GameCanvas);
    }

    /** Presses and releases a key through the host's display, as the emulator's keypad does. */
    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        pause(60);
    }

    public static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    public static void repeat(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(keyCode);
        pause(60);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 10 s for the condition and fails with its name if it never holds. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                pause(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> getInt("screen") == screen);
    }

    /** Paints the canvas once, as the host does, into an image of the game's 176x208 screen. */
    public static java.awt.image.BufferedImage paint() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        ((GameCanvas) M.display.getCurrent()).paint(image.getGraphics());
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    public static int[] array(String name) {
        return (int[]) get(name);
    }

    /** The names of the MIDlet's record stores. */
    public static java.util.List<String> stores() {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        return java.util.Arrays.asList(names == null ? new String[0] : names);
    }

    /**
     * From the menu with no continue entry: new game on the normal row, the story of the given
     * level (set through the game's level field, as a saved game would), then play.
     */
    public static void play(int level) {
        waitForScreen(2);
        key(SELECT);
        waitForScreen(10);
        key(SELECT);
        waitForScreen(11);
        set("level", level);
        key(SOFT_RIGHT);
        waitForScreen(3);
        waitFor("the level", () -> !getBoolean("loading") && getInt("gameState") == 1);
    }

    public static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
