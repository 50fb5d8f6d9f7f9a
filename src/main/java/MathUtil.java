import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared helper (the canvas that runs the loop is Display). It holds, all static: fixed-point math with 10 fractional
 * bits, sine and cosine over a 256-step circle, random numbers, the current Graphics with drawing
 * shortcuts, the key state and the frame timing. Util, Core, Engine, FixedMath and Screen extend
 * it, so these members are reached under those names too.
 *
 * Key numbers: 1 up, 2 down, 3 left, 4 right, 5 fire (the arrow and select keys); 6 to 15 the
 * digits 0 to 9 (digit d is 6 + d, so 8/14/10/12 are 2/8/4/6 and 11 is 5); 16 left soft key,
 * 17 '*', 18 right soft key, 19 '#'.
 *
 */
class MathUtil {

    /** Fractional bits of a fixed-point value. */
    static final int SHIFT = 10;

    /** 1.0 in fixed point: toFixed(1). */
    static final int ONE = 1 << SHIFT;

    /** sin over a quarter turn (0 to 64 steps), in fixed point. */
    private static final int[] SINE = new int[65];

    static {
        // Static initializers run in text order, so this block must stay above angleLimitLow and
        // angleLimitMid, which read the table through sin.
        for (int i = 0; i <= 64; i++) {
            // Every entry is positive, so adding 0.5 before the cast rounds to nearest; SINE[64]
            // is exactly ONE (1024).
            SINE[i] = (int) (Math.sin(i * Math.PI / 128) * ONE + 0.5);
        }
    }

    /**
     * Limits of |dx/dy| (fixed point) between the oblique 16-way headings: the tangents of 33.75
     * and 56.25 degrees from vertical (24 and 40 steps of 256), the edges of the sector around 45
     * degrees.
     */
    static final int angleLimitLow = divide(sin(24), cos(24));
    /**
     * sin(24) is 569 and cos(24) is 851, so angleLimitLow is about 684 (0.668).
     */
    static final int angleLimitMid = divide(sin(40), cos(40));

    /** Time range of computeArc: t runs from 0 (start) to arcLimit (end). */
    static final int arcLimit = 256;

    /** Outputs of computeArc, in the units of its arguments. arcLift is the height (z). */
    static int arcX;
    static int arcY;
    static int arcLift;

    /** The view the game draws: 240 by 320 pixels. */
    static final int VIEW_WIDTH = 240;
    static final int VIEW_HEIGHT = 320;

    /** The Graphics of the paint in progress. screen is the same Graphics. */
    static Graphics graphics;
    static Graphics screen;

    /** Frames are started every FRAME_PERIOD ms (25 per second) when the work allows it. */
    static final int FRAME_PERIOD = 40;

    /** Longest time step a frame may take, in ms, so a stall does not make units jump. */
    static final int MAX_FRAME_TIME = 100;

    /**
     * Milliseconds since the previous frame. The step is read under several names;
     * beginFrame sets them all to the same value.
     */
    static int frameDelta;
    static int frameTime;
    static int deltaTime;
    static int tickScale;
    static int timeScale;
    static int frameStep;
    static int frameTicks;

    /** Frames run so far. frameCounter, tick and ticks hold the same count. */
    static int frameCount;
    static int frameCounter;
    static int tick;
    static int ticks;

    /** Size of the key tables: key numbers are 1 to 19. */
    static final int KEY_COUNT = 20;

    /** Latched once a frame: held now, went down this frame, went up this frame. */
    private static final boolean[] held = new boolean[KEY_COUNT];
    private static final boolean[] pressed = new boolean[KEY_COUNT];
    private static final boolean[] released = new boolean[KEY_COUNT];

    /** Written by key events between frames. */
    private static final boolean[] rawDown = new boolean[KEY_COUNT];
    private static final boolean[] wentDown = new boolean[KEY_COUNT];
    private static final boolean[] wentUp = new boolean[KEY_COUNT];
    private static final Object keyLock = new Object();

    /** Last key that went down since the keys were cleared, or -1. */
    private static int lastKey = -1;

    private static final Random rng = new Random();

    /** The canvas on screen, once created. */
    static Display canvas;

    /** Start of the current frame, in ms. */
    static long frameStart;

    // ---- frames

    /**
     * Starts a frame that follows elapsed ms after the previous one: sets the time step (clamped
     * to 0..MAX_FRAME_TIME) under all its names, counts the frame and latches the keys.
     */
    static void beginFrame(int elapsed) {
        // A negative step can only come from a clock going back; it becomes a zero-length frame.
        if (elapsed < 0) {
            elapsed = 0;
        } else if (elapsed > MAX_FRAME_TIME) {
            elapsed = MAX_FRAME_TIME;
        }
        frameDelta = elapsed;
        // Engine.delta gets the same clamped step as the names above.
        frameTime = deltaTime = tickScale = timeScale = frameStep = frameTicks = Engine.delta = frameDelta;
        frameCount++;
        frameCounter = tick = ticks = frameCount;
        latchKeys();
    }

    /** Takes the next frame's time step from now, leaving out time spent loading or rebuilding. */
    static void restartClock() {
        frameStart = System.currentTimeMillis();
    }

    /** Level unload: forgets the keys and restarts the frame clock. */
    static void reset() {
        clearKeys();
        restartClock();
    }

    // ---- keys

    /** Key number for a MIDP key code and its game action, or 0 for a key the game ignores. */
    static int keyNumber(int keyCode, int action) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so KEY_NUM5 gives 11.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 6 + keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 17;
            case Canvas.KEY_POUND:
                return 19;
            // Codes -6 and -7 give 16 and 18, the left and right soft keys in the numbering above.
            case -6:
                return 16;
            case -7:
                return 18;
        }
        // Actions are tried only after the codes above, so a digit key never reports a direction
        // or fire, even where the device maps it to one.
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
        }
        return 0;
    }

    /** Records a key going down or up; the next beginFrame latches it. */
    static void keyEvent(int key, boolean down) {
        // Keys the game ignores (0) and numbers outside the tables are dropped.
        if (key <= 0 || key >= KEY_COUNT) {
            return;
        }
        synchronized (keyLock) {
            if (down) {
                // Canvas reports repeats through keyRepeated, so a press of a key that is still
                // down means its release was lost (MicroEmulator reports a '#' typed as Shift+3
                // going up as '3').
                rawDown[key] = true;
                wentDown[key] = true;
                // A release and a new press in one frame count as one long hold.
                wentUp[key] = false;
            } else if (rawDown[key]) {
                rawDown[key] = false;
                wentUp[key] = true;
            }
        }
    }

    /**
     * A key that went down is held for at least the frame that sees it; a release in that same
     * frame is reported on the next one.
     */
    private static void latchKeys() {
        synchronized (keyLock) {
            // Index 0 is never set by keyEvent, so the loop skips it.
            for (int k = 1; k < KEY_COUNT; k++) {
                boolean wasHeld = held[k];
                if (wentDown[k]) {
                    wentDown[k] = false;
                    pressed[k] = true;
                    held[k] = true;
                    released[k] = false;
                    lastKey = k;
                } else {
                    pressed[k] = false;
                    // A release is reported only after a frame in which the key was held, which
                    // delays a press-and-release in one frame to the next.
                    released[k] = wentUp[k] && wasHeld;
                    wentUp[k] = false;
                    held[k] = rawDown[k];
                }
                // Counts consecutive held frames: 1 on the press frame, 2 on the next, back to 0
                // once up.
                Util.pressCounts[k] = held[k] ? Util.pressCounts[k] + 1 : 0;
            }
        }
    }

    /** True while the key is held. */
    static boolean keyHeld(int key) {
        // key must be 0 to 19; any other number throws ArrayIndexOutOfBoundsException.
        return held[key];
    }

    static boolean keyDown(int key) {
        return keyHeld(key);
    }

    /** True on the frame the key went down. */
    static boolean keyPressed(int key) {
        return pressed[key];
    }

    /** Callers use it for presses: switching weapons, choosing in the weapon menu. */
    static boolean isKeyDown(int key) {
        return keyPressed(key);
    }

    /** True on the frame the key went up. */
    static boolean keyReleased(int key) {
        return released[key];
    }

    /** Last key that went down since the keys were cleared, or -1. */
    static int pressedKey() {
        return lastKey;
    }

    /**
     * Forgets every key, including keys still held: a held key counts again only once it is
     * released and pressed anew.
     */
    static void clearKeys() {
        synchronized (keyLock) {
            for (int k = 0; k < KEY_COUNT; k++) {
                held[k] = pressed[k] = released[k] = false;
                rawDown[k] = wentDown[k] = wentUp[k] = false;
                Util.pressCounts[k] = 0;
            }
            lastKey = -1;
        }
    }

    static void resetKeys() {
        clearKeys();
    }

    // ---- fixed point

    static int toFixed(int n) {
        return n << SHIFT;
    }

    /** Whole part of a fixed-point value, rounded down (toward minus infinity). */
    static int fromFixed(int f) {
        // The shift rounds down for negatives: -512 (-0.5) gives -1.
        return f >> SHIFT;
    }

    static int scale(int n) {
        return toFixed(n);
    }

    /** toFixed under another name: despite the name, no random number. */
    static int randomInt(int n) {
        return toFixed(n);
    }

    static int toInt(int f) {
        return fromFixed(f);
    }

    static int toPixels(int f) {
        return fromFixed(f);
    }

    static int toScreen(int f) {
        return fromFixed(f);
    }

    /** Product of two fixed-point values. */
    static int multiply(int a, int b) {
        // The long product keeps whole parts up to the int range before the shift: 1536 times 2048
        // (1.5 times 2) gives 3072.
        return (int) (((long) a * b) >> SHIFT);
    }

    static int scaleBy(int a, int b) {
        return multiply(a, b);
    }

    /** Quotient of two fixed-point values; b must not be 0. */
    static int divide(int a, int b) {
        // Shifting in long keeps the dividend from overflowing; b of 0 throws ArithmeticException.
        // divide(1024, 2048) is 512.
        return (int) (((long) a << SHIFT) / b);
    }

    static int add(int a, int b) {
        return a + b;
    }

    static int sub(int a, int b) {
        return a - b;
    }

    // ---- trigonometry: angles in 256 steps per turn, any int (wrapped); results in fixed point

    static int sin(int angle) {
        // The mask wraps any angle, negatives included: -1 becomes 255.
        angle &= 255;
        // The quarter table serves the whole turn by symmetry: sin(96) is SINE[32], sin(192) is
        // -1024.
        if (angle <= 64) {
            return SINE[angle];
        }
        if (angle <= 128) {
            return SINE[128 - angle];
        }
        if (angle <= 192) {
            return -SINE[angle - 128];
        }
        return -SINE[256 - angle];
    }

    static int cos(int angle) {
        // A quarter turn ahead: cos(0) is sin(64), which is 1024.
        return sin(angle + 64);
    }

    static int sine(int angle) {
        return sin(angle);
    }

    static int cosine(int angle) {
        return cos(angle);
    }

    // ---- numbers

    static int abs(int n) {
        return n < 0 ? -n : n;
    }

    /** Size of a difference, whatever its sign. */
    static int clampDelta(int delta) {
        return abs(delta);
    }

    /** Same magnitude, positive: a step down-screen for either horizontal direction. */
    static int mirrorOf(int n) {
        return abs(n);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    /** Random int from low (included) to high (excluded); low when the range is empty. */
    static int randomRange(int low, int high) {
        // Also keeps nextInt from getting a bound of 0 or below.
        if (high <= low) {
            return low;
        }
        return low + rng.nextInt(high - low);
    }

    static int random(int low, int high) {
        return randomRange(low, high);
    }

    // ---- geometry

    /** True when rectangles (left, top, right, bottom) a and b overlap. */
    static boolean overlaps(int aLeft, int aTop, int aRight, int aBottom,
            int bLeft, int bTop, int bRight, int bBottom) {
        // Strict comparisons: rectangles that only share an edge (aRight equal to bLeft) do not
        // overlap.
        return aLeft < bRight && bLeft < aRight && aTop < bBottom && bTop < aBottom;
    }

    /**
     * Point at time t (0 to arcLimit) on the quadratic curve from (x0, y0, z0) to (x2, y2, z2)
     * pulled toward (x1, y1, z1). A control point halfway gives an even pace; a control z above
     * both ends makes a hop with half that height at the middle. Results go to arcX, arcY and
     * arcLift (Core.arcZ too).
     */
    static void computeArc(int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2,
            int t) {
        // Times outside the range are clamped to the end points, so the result never passes x0 or
        // x2.
        if (t < 0) {
            t = 0;
        } else if (t > arcLimit) {
            t = arcLimit;
        }
        // The weights u*u, 2ut and t*t add up to 256 squared, 65536, hence the shift by 16. At t =
        // 128 they are 16384, 32768 and 16384: a quarter, a half and a quarter.
        long u = arcLimit - t;
        // Weights and products are long because 65536 times a coordinate above 32767 overflows an
        // int.
        long w0 = u * u;
        long w1 = 2 * u * t;
        long w2 = (long) t * t;
        arcX = (int) ((w0 * x0 + w1 * x1 + w2 * x2) >> 16);
        arcY = (int) ((w0 * y0 + w1 * y1 + w2 * y2) >> 16);
        arcLift = (int) ((w0 * z0 + w1 * z1 + w2 * z2) >> 16);
        Core.arcZ = arcLift;
    }

    // ---- screen

    static int screenWidth() {
        return VIEW_WIDTH;
    }

    static int screenHeight() {
        return VIEW_HEIGHT;
    }

    /** Distance in pixels within which the hero keeps (and picks) a target: one view height. */
    static int targetRange() {
        return screenHeight();
    }

    // ---- drawing on the current Graphics

    static void setColor(int rgb) {
        // graphics is only valid during a paint; drawing helpers assume it has been set.
        graphics.setColor(rgb);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    // ---- texts and mission counts

    /** The level's texts by number (TileMap.load). */
    static Hashtable texts = new Hashtable();

    /** Text number id of the level, "" where the level has none. */
    static String lookup(int id) {
        // Keys are Integer objects, so a lookup needs an equal Integer rather than the int.
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Units the hero must stay with on foot, so he may not take a car: the escorted person of an
     * escort objective (13) while he lives. A car to catch (13) is rammed with a car, so it does
     * not keep the hero out of one.
     */
    static int requiredUnitCount() {
        // The result is only ever 0 or 1.
        return Game.eventIndex != -1 && Game.eventType == 13 && Game.objectiveUnit != null
                && Game.objectiveUnit.state[0] == 4 && Game.objectiveUnit.stats[0] > 0 ? 1 : 0;
    }
}
