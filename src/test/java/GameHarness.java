import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game as the MIDlet does, without a screen: Game.loadLevel, then frames of 40 ms, each
 * latching the keys and calling Game.update, as Display's loop does.
 */
final class GameHarness {

    static {
        // MicroEmulator's J2SE device, with no window, so that images and fonts can be made.
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                // There is no window, so there is no component to paint into.
                return null;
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
                // Images and level data come from the test class path.
                return GameHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // A request is never carried out. Every URL gets false.
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        // This runs once per JVM, before any test makes an image or font.
        DeviceFactory.setDevice(device);
    }

    /** Loads the first level, as fire at the title does. */
    static void start() {
        // The same random numbers in every run, so that a test sees the same play each time.
        seed(MathUtil.class, "rng");
        seed(Game.class, "svcRnd");
        // One Display serves every test in the JVM. It is made only on the first start.
        if (Game.canvas == null) {
            Game.canvas = new Display();
        }
        // This comes after the seeding, so the level's own random draws repeat in every run.
        Game.loadLevel(0);
        // The traffic lights from the start of their cycle too, as when the program starts: the
        // level load leaves their phase (Unit.flashState, flashTimer) as the last test left it.
        Unit.flashState = false;
        Unit.flashTimer = 0;
    }

    private static void seed(Class owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            ((Random) f.get(null)).setSeed(1);
        } catch (Exception e) {
            // A renamed field, or one that is not a Random, stops the test here rather than
            // leaving the play unseeded.
            throw new IllegalStateException(e.toString());
        }
    }

    /** Runs n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Latches the keys for a frame of FRAME_PERIOD before the update, in Display's order.
            MathUtil.beginFrame(MathUtil.FRAME_PERIOD);
            Game.update();
        }
    }

    /** Pixels of a fixed-point value. */
    static int px(int fixed) {
        return MathUtil.fromFixed(fixed);
    }

    /** Puts the hero at pixel (x, y) with the view on him, as if he had walked there. */
    static void moveHero(int x, int y) {
        Game.hero.posX = MathUtil.toFixed(x);
        Game.hero.posY = MathUtil.toFixed(y);
        // The view is put on him at once, not left to follow over later frames.
        Game.centerOn(Game.hero.posX, Game.hero.posY);
    }

    /** Holds key number k (MathUtil's numbering) for n frames, then lets it go. */
    static void hold(int k, int n) {
        MathUtil.keyEvent(k, true);
        frames(n);
        MathUtil.keyEvent(k, false);
        // One more frame with the key up, so that the release is latched before the caller goes
        // on.
        frames(1);
    }
}
