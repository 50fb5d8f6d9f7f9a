import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MathUtil under the name Util, with the members that are called on Util alone.
 */
class Util extends MathUtil {

    /** Graphics that footprint and splash effects are drawn on: the Graphics of the paint. */
    static Graphics EFFECT_LAYER;

    /** Palette the cursor sprite goes back to after a draw: -1, the sprite's own colours. */
    static final int PALETTE = -1;

    /** Option bits. Bit 0 set: the hero's idle pose loops (actionArg -1) rather than playing once. */
    static int flags = 1;

    /** Frames each key has been held without a break (0 while up); index = key number. */
    static final int[] pressCounts = new int[KEY_COUNT];

    /** Fixed-point position to a pixel coordinate. */
    static int toCell(int f) {
        // Drops the fixed-point fraction, leaving the pixel.
        return fromFixed(f);
    }

    /** Pixel offset to fixed point. */
    static int scaleOffset(int n) {
        return toFixed(n);
    }

    /** Length held in a signed 16-bit half of a road node word (the sign gives the side). */
    static int fromShort(short n) {
        // Only the length is kept: -12 and 12 both give 12.
        return abs(n);
    }

    /** Size of the view the camera lead is measured against. */
    static int tileWidth() {
        return screenWidth();
    }

    static int tileHeight() {
        return screenHeight();
    }

    static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return FixedMath.intersect(x1, y1, x2, y2, x3, y3, x4, y4);
    }

    /**
     * Draws on graphics, which is a separate field from EFFECT_LAYER.
     */
    static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform,
            int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /** Asks the VM to reclaim what the released sprites held. */
    static void freeMemory() {
        System.gc();
    }

    /**
     * Whether the key is down this frame; pressCounts holds how long it has been down.
     */
    static boolean isPressed(int key) {
        return keyPressed(key);
    }
}
