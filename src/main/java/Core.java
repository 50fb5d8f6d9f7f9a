/**
 * MathUtil under the name Core, with the members that are called on Core alone.
 */
class Core extends MathUtil {

    /** Time range of computeArc, as arcLimit. */
    static final int arcTimeLimit = arcLimit;

    /** Height output of computeArc, as arcLift. */
    static int arcZ;

    /** value, at most limit. */
    static int clampTo(int limit, int value) {
        return min(value, limit);
    }

    /** After the map is rebuilt: redraws the screen and keeps the rebuild out of the time step. */
    static void refresh() {
        // canvas is set only once Display has been constructed; before that there is nothing to
        // repaint.
        if (canvas != null) {
            canvas.repaint();
        }
        // The clock restarts after the repaint request, so the time spent on the rebuild does not
        // go into the next frame's step.
        restartClock();
    }

    static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static boolean isKeyPressed(int key) {
        return keyPressed(key);
    }
}
