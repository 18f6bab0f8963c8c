/*
 * Checks drawing on images from Phone.paint, finding text by colour through Phone.isGlyph. It
 * covers four things: text on each screen, the right count of glyphs for each number on the play
 * screen, the red flash tinting the scene, and font and string resources loading whole from a
 * stream that gives one byte per read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.junit.Test;

public class DrawingTest {

    /** How many separate glyphs (runs of glyph pixels) row y shows from x to right. */
    private static int glyphs(BufferedImage screen, int y, int x, int right) {
        // Counts each glyph pixel whose left neighbour is not a glyph pixel, so that one count
        // stands for one run. For example, glyph pixels at x 5, 6 and 9 give 2. Callers start x at
        // 1 or more, so x - 1 stays inside the image.
        int count = 0;
        for (; x < right; ++x) {
            if (Phone.isGlyph(screen, x, y) && !Phone.isGlyph(screen, x - 1, y)) {
                ++count;
            }
        }
        return count;
    }

    @Test
    public void textOnEveryScreenNumbersAndTheRedFlashThatTintsTheScene() {
        Phone.start();
        Phone.waitForMenu();
        // Each listed screen is set straight into the field and painted. More than 20 runs over
        // the whole 176x208 image counts as text.
        for (int screen : new int[] {2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}) {
            Phone.set("screen", screen);
            BufferedImage image = Phone.paint();
            int lit = 0;
            for (int y = 0; y < 208; ++y) {
                lit += glyphs(image, y, 1, 176);
            }
            assertTrue("text on screen " + screen, lit > 20);
        }
        // Goes back to the menu screen, where Phone.play can start from.
        Phone.set("screen", 2);

        Phone.play(1);
        Phone.calm();
        // Soft left pauses play, so the values set below are not changed by game steps before the
        // paint.
        Phone.key(Phone.SOFT_LEFT);
        Phone.set("health", 87);
        Phone.set("bossHealth", 95);
        // slotPositions holds an x, y pair for each slot. The boss's health digits are searched
        // for on one row within 20 pixels either side of the boss's x.
        int bossX = Phone.array("slotPositions")[Phone.getInt("bossSlot") * 2];
        int bossY = Phone.array("slotPositions")[Phone.getInt("bossSlot") * 2 + 1] - 95;
        BufferedImage boss = Phone.paint();
        // Health 87 and boss health 95 each show as two digits.
        assertEquals("health", 2, glyphs(boss, 3, 5, 40));
        assertEquals("boss health", 2, glyphs(boss, bossY + 4, bossX - 20, bossX + 20));

        Phone.play(0);
        Phone.calm();
        Phone.key(Phone.SOFT_LEFT);
        Phone.set("ammo", 5);
        Phone.set("bombs", 3);
        Phone.set("score", 12345);
        Phone.array("popupScore")[0] = -500;
        Phone.array("popupY")[0] = 150;
        BufferedImage numbers = Phone.paint();
        // Play restarts at 100 health, which gives three digits. Then 5 ammo and 3 bombs give one
        // digit each, and 12345 gives five.
        assertEquals("health", 3, glyphs(numbers, 3, 5, 40));
        assertEquals("ammo", 1, glyphs(numbers, 3, 55, 90));
        assertEquals("bombs", 1, glyphs(numbers, 3, 97, 130));
        assertEquals("score", 5, glyphs(numbers, 3, 130, 176));
        // The popup of -500 drawn at y 150 shows four glyphs: the minus and three digits.
        assertEquals("popup with its minus", 4, glyphs(numbers, 154, 1, 60));

        // Without the flash the scene shows its own colour; with it, the colour is tinted red.
        int plain = numbers.getRGB(170, 150);
        // flashFrame 1 turns the flash on. Red must rise by more than 50 but stay below 255, and
        // green and blue must fall but stay above 0; a tint over the scene gives this, while a
        // plain red fill would not.
        Phone.set("flashFrame", 1);
        int tinted = Phone.paint().getRGB(170, 150);
        int red = tinted >> 16 & 0xff, green = tinted >> 8 & 0xff, blue = tinted & 0xff;
        assertTrue(red > (plain >> 16 & 0xff) + 50 && red < 255);
        assertTrue(green < (plain >> 8 & 0xff) && green > 0 && blue < (plain & 0xff) && blue > 0);
    }

    /** A static field of the class, whatever its loader. */
    private static Object field(Class<?> owner, String name) throws Exception {
        // Reads a static field with access opened, so it works on private fields and on classes
        // defined by either loader.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A phone's jar may hand a resource over a few bytes a read. A copy of FontRenderer (and of M,
     * through which it opens its files) reads f0.def and t0 one byte a read, and gets what the
     * game's own FontRenderer read.
     */
    @Test
    public void fontAndStringsLoadWholeFromAStreamThatGivesOneByteARead() throws Exception {
        Phone.start();
        // A child loader that defines its own copies of M and FontRenderer from the parent's class
        // files and hands every other class to the parent. Its resource streams give at most one
        // byte per read.
        ClassLoader oneByte = new ClassLoader(DrawingTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("M") && !name.equals("FontRenderer")) {
                    return super.loadClass(name, resolve);
                }
                // findLoadedClass returns the copy already defined, because defining the same name
                // twice in one loader throws a LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                        loaded = defineClass(name, code, 0, code.length);
                    } catch (IOException | URISyntaxException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Capping len at 1 makes any reader that needs the whole resource loop
                        // until it has it.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        Class<?> m = oneByte.loadClass("M");
        // An M that is not constructed, so that no second canvas starts.
        Object unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe");
        // Unsafe.allocateInstance creates the M copy without running its constructor. It is stored
        // in the copy's instance field so that the copied FontRenderer finds an M.
        m.getField("instance").set(null, unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, m));
        Class<?> font = oneByte.loadClass("FontRenderer");
        font.getMethod("loadFont", int.class).invoke(null, 0);
        font.getMethod("loadText", int.class).invoke(null, 0);
        for (String name : new String[] {"frameOffsetX", "frameOffsetY", "glyphWidths", "frameHeights", "spaceWidths",
                "spacings", "textOffsets", "textData"}) {
            // Each array the copy loaded must deep-equal the one held by the game's own
            // FontRenderer.
            assertTrue(name, Objects.deepEquals(field(FontRenderer.class, name), field(font, name)));
        }
    }
}
