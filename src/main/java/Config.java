/**
 * Settings under the name Config, with the options called on Config alone: the lane snap of
 * cars on a straight heading.
 */
class Config extends Settings {

    /** Sideways speed of a car sliding onto its lane line, in the units of velX/velY. */
    static int snapSpeed = MathUtil.toFixed(16);

    /**
     * Within this distance (fixed point) of the lane line the slide stops. It is one step at
     * snapSpeed in the longest frame (a move is fromFixed(v * ms) * 24 / 16), so the car cannot
     * step across the line and back.
     */
    static int snapDistance = MathUtil.fromFixed(snapSpeed * MathUtil.MAX_FRAME_TIME) * 24 / 16;
}
