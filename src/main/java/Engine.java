/**
 * MathUtil under the name Engine, with the members that are called on Engine alone.
 */
class Engine extends MathUtil {

    /** The frame's time step in ms, as frameDelta. */
    static int delta;

    /** 1.0 in fixed point. */
    static final int unit = ONE;

    /** A knocked-back unit stops once half its speed is below this. */
    static final int minSpeed = unit;

    /**
     * Same as toFixed, and div1K below is fromFixed; both are called on Engine under these names.
     */
    static int mul1KTo(int n) {
        return toFixed(n);
    }

    static int div1K(int f) {
        return fromFixed(f);
    }

    /** Distance in pixels within which the hero engages a unit ahead of it. */
    static int engageRange() {
        return targetRange();
    }
}
