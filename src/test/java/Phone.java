import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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
            String home = System.getProperty("phone.home");
            if (home == null) {
                Headless.main(new String[] {"--appclassloader", "system", "M"});
            } else {
                // Record stores in files under this home, so that they outlive the JVM.
                System.setProperty("user.home", home);
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "M"});
            }
        }
        waitFor("the canvas", () -> M.display != null && M.display.getCurrent() instanceof GameCanvas);
    }

    /**
     * Restarts the phone: runs owner's static method in a JVM of its own on file record stores,
     * lets that JVM end, then starts the MIDlet here on the same record stores.
     */
    public static void startAfter(Class<?> owner, String method) throws Exception {
        File homeDir = Files.createTempDirectory("phone").toFile();
        String home = homeDir.getPath();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(homeDir)));
        Process before = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dphone.home=" + home, "-cp", System.getProperty("java.class.path"),
                "Phone", owner.getName(), method).inheritIO().start();
        if (!before.waitFor(60, TimeUnit.SECONDS)) {
            before.destroyForcibly();
            throw new AssertionError("the first run did not end");
        }
        if (before.exitValue() != 0) {
            throw new AssertionError("the first run failed");
        }
        System.setProperty("phone.home", home);
        start();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; ++i) {
            delete(children[i]);
        }
        file.delete();
    }

    /** The first run of startAfter: starts the MIDlet, runs the method, and ends the JVM. */
    public static void main(String[] args) {
        int status = 1;
        try {
            start();
            Class.forName(args[0]).getMethod(args[1]).invoke(null);
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(status);
    }

    /**
     * Presses and releases a key through the host's display, as the emulator's keypad does, and
     * waits until the display's event thread has handled both.
     */
    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        handled();
    }

    public static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    /** A held key, as the host repeats it. */
    public static void repeat(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(keyCode);
        handled();
    }

    /** Waits for the display's event thread to reach this point, then a few frames of the game loop. */
    private static void handled() {
        behind(M.display::callSerially);
        pause(60);
    }

    /** Waits for a task queued behind the game's timer tasks, which open the logo and the menu. */
    private static void timerIdle() {
        behind(task -> ((Timer) get("timer")).schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, 0));
    }

    /** Hands a task to the queue of one of the phone's threads and waits until that thread runs it. */
    private static void behind(Consumer<Runnable> queue) {
        CountDownLatch done = new CountDownLatch(1);
        queue.accept(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out waiting for the phone's thread");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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

    /** Waits for the menu, with the continue entry when there is a game to continue. */
    public static void waitForMenu() {
        waitFor("the menu", () -> getInt("screen") == 2 && getInt("menuItemCount") == (getBoolean("canContinue") ? 7 : 6));
        // After the logo, the timer's thread sets the menu up, its cursor last.
        timerIdle();
    }

    /**
     * Starts play on the given level, from the menu, a story, play or the end screens: new game on
     * the normal row, then the story, whose level is set through the game's level field as a saved
     * game sets it.
     */
    public static void play(int level) {
        play(level, false);
    }

    /** As play(level), on the hard row of the difficulty screen when hard is set. */
    public static void play(int level, boolean hard) {
        if (getInt("screen") == 3 || getInt("screen") == 4 || getInt("screen") == 5) {
            key(SOFT_RIGHT);
        }
        if (getInt("screen") == 7) {
            key(SOFT_LEFT);
        }
        if (getInt("screen") == 6) {
            key(SOFT_RIGHT);
        }
        if (getInt("screen") != 11) {
            waitForMenu();
            if (getInt("menuItemCount") == 7) {
                key(DOWN);
            }
            key(SELECT);
            waitForScreen(10);
            if (hard) {
                key(DOWN);
            }
            key(SELECT);
            waitForScreen(11);
        }
        set("level", level);
        key(SOFT_RIGHT);
        waitForScreen(3);
        waitFor("the level", () -> !getBoolean("loading") && getInt("gameState") == 1);
    }

    /**
     * Empties every slot and puts off every spawn and attack, while the game is held for a moment,
     * so that a test sets up the slots it needs by itself.
     */
    public static void calm() {
        set("gameState", 2);
        pause(60);
        for (String name : new String[] {"enemyState", "civilianState", "projectileState", "enemyOffset", "civilianOffset"}) {
            Arrays.fill(array(name), 0);
        }
        Arrays.fill(array("enemyTimer"), 100000);
        Arrays.fill(array("civilianTimer"), 100000);
        set("civilianActive", false);
        set("balconyTimer", 100000);
        set("balconyState", 0);
        set("bossTimer", 100000);
        set("gameState", 1);
    }

    /** During play on level 0: shoots the gunman that clears the level, which saves the game. */
    public static void clearLevelZero() {
        calm();
        set("hits", 60);
        array("enemyState")[getInt("gunSlot")] = 0x100;
        key(GameCanvas.keyFire);
        waitForScreen(11);
    }

    /** On a normal level: fires once from the gun's slot and waits until the shot has used ammo. */
    public static void shoot() {
        waitFor("the gun ready", () -> !getBoolean("firing"));
        int ammo = getInt("ammo");
        key(GameCanvas.keyFire);
        waitFor("the shot", () -> getInt("ammo") != ammo);
    }

    /**
     * On a boss level: waits for the boss to stand idle and the gun to be ready, puts the boss in
     * the gun's slot, fires once and waits for the shot.
     */
    public static void shootBoss() {
        waitFor("the boss idle and the gun ready", () -> getInt("bossState") == 1 && !getBoolean("firing"));
        set("bossSlot", getInt("gunSlot"));
        set("tracerFrame", -1);
        key(GameCanvas.keyFire);
        waitFor("the shot", () -> getInt("tracerFrame") != -1);
    }

    /** During play: a gunman fires at the last health point; the banner shows, then game over. */
    public static void loseAllHealth() {
        calm();
        set("health", 1);
        array("enemyState")[0] = 0x100;
        array("enemyTimer")[0] = 0;
        waitFor("the game over banner", () -> getInt("gameOverTimer") > 0);
        waitForScreen(4);
    }

    /** Ends a game on level 0 with this score and opens the screen that soft right on game over leads to. */
    public static void gameOverWith(int score) {
        start();
        play(0);
        set("score", score);
        loseAllHealth();
        key(SOFT_RIGHT);
    }

    /** Paints the canvas once, as the host does, into an image of the game's 176x208 screen. */
    public static java.awt.image.BufferedImage paint() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        ((GameCanvas) M.display.getCurrent()).paint(image.getGraphics());
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
    }

    /** Whether the pixel has the colour of the font's glyph sheet. */
    public static boolean isGlyph(java.awt.image.BufferedImage screen, int x, int y) {
        return (screen.getRGB(x, y) & 0xffffff) == 0xe6e6e6;
    }

    /** How many glyph pixels the box holds. */
    public static int glyphPixels(java.awt.image.BufferedImage screen, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                count += isGlyph(screen, x, y) ? 1 : 0;
            }
        }
        return count;
    }

    /** The names of the MIDlet's record stores. */
    public static List<String> stores() {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        return Arrays.asList(names == null ? new String[0] : names);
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
