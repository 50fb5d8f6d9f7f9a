import javax.microedition.lcdui.Graphics;

/**
 * What a unit shows: the sprite set it draws from (context), the animation playing (frame) and
 * the aframe of it on screen (frameIndex), its screen position (x, y) and its MIDP transform
 * (0, or 2 to mirror in x).
 * <p>
 * An animation plays `loops` times (-1 or 0: for ever). A finished animation holds its last
 * aframe until setPhase or another animation; setting the animation already playing changes
 * only the loop count.
 */
final class Sprite {
    public DrawContext context;
    /** Animation playing, -1 for none. */
    public int frame = -1;
    /** Aframe of the animation on screen, from 0. */
    public int frameIndex;
    /** Screen position of the hotspot. */
    public int x;
    public int y;
    /** MIDP transform: 0 none, 2 mirror (x), 1 mirror and turn 180 (y), 3 turn 180 (both). */
    public int transform;

    /** Milliseconds spent on the current aframe. */
    private int time;
    private int loops = -1;
    /** Times the animation has played to its end since it started. */
    private int cycles;
    /** Milliseconds one pass of the animation lasts, or 0 to use the aframes' own times. */
    private int duration;

    Sprite() {
    }

    Sprite(DrawContext context, int x, int y) {
        this.context = context;
        this.x = x;
        this.y = y;
    }

    // --- Sprite set ---

    /** Draws from set c from now on; the animation and aframe stay. */
    void setContext(DrawContext c) {
        context = c;
    }

    void setImage(DrawContext c) {
        setContext(c);
    }

    void setFrames(DrawContext c) {
        setContext(c);
    }

    void setAnimation(DrawContext c) {
        setContext(c);
    }

    // --- Animation ---

    /**
     * Plays animation a, n times (-1 or 0: for ever), from its first aframe. When a is already
     * playing it goes on where it is and only the loop count changes.
     */
    void setAnimation(int a, int n) {
        if (a != frame) {
            frame = a;
            setPhase(0);
        }
        // cycles is not cleared here, so a new count at or below the passes already played
        // finishes the animation at once.
        loops = n;
    }

    void setFrame(int a, int n) {
        setAnimation(a, n);
    }

    void setDirection(int a, int n) {
        setAnimation(a, n);
    }

    void start(int a, int n) {
        setAnimation(a, n);
    }

    /** Restarts the animation at aframe f: the time and the passes played are cleared. */
    void setPhase(int f) {
        frameIndex = f;
        time = 0;
        cycles = 0;
    }

    void setFrame(int f) {
        setPhase(f);
    }

    /** No animation, no transform, aframe times from the set. */
    void reset() {
        frame = -1;
        loops = -1;
        transform = 0;
        duration = 0;
        setPhase(0);
    }

    /** One pass of the animation lasts ms milliseconds, shared evenly by its aframes. */
    void setDuration(int ms) {
        duration = ms;
    }

    /**
     * Advances the animation by dt milliseconds. At the end of a pass it starts over, or, after
     * the last of its loops, stays on its last aframe.
     */
    void tick(int dt) {
        if (isFinished()) {
            return;
        }
        int count = span();
        if (count == 0) {
            return;
        }
        // The index can be out of range after setPhase, or after a switch to a set with fewer
        // aframes. It then starts over at 0.
        if (frameIndex < 0 || frameIndex >= count) {
            frameIndex = 0;
        }
        time += dt;
        int length;
        // A large dt can pass several aframes in one call, each using its own time. With duration
        // 300 and three aframes, each lasts 100 ms, so time 250 moves two aframes on and leaves
        // 50.
        while (time >= (length = aframeTime(count))) {
            time -= length;
            if (++frameIndex >= count) {
                cycles++;
                // Only a positive loop count ends the animation. It then holds the last aframe
                // with no time left over.
                if (loops > 0 && cycles >= loops) {
                    frameIndex = count - 1;
                    time = 0;
                    return;
                }
                frameIndex = 0;
            }
        }
    }

    void advance(int dt) {
        tick(dt);
    }

    /** Advances the animation by the frame's time step. */
    void update() {
        tick(MathUtil.frameDelta);
    }

    private int aframeTime(int count) {
        // Integer division: 100 ms over three aframes gives 33 ms each, so one pass runs 99 ms.
        int length = duration > 0 ? duration / count
                : context.frameTime(context.frameIds[frame] + frameIndex);
        // At least 1 ms, so an aframe time of 0 or less cannot stop the loop in tick from ending.
        return length > 0 ? length : 1;
    }

    /**
     * True once an animation with a loop count has played it out; an animation with no aframes
     * counts as played. Never true for an animation that plays for ever.
     */
    boolean isFinished() {
        return loops > 0 && (cycles >= loops || span() == 0);
    }

    boolean isAnimDone() {
        return isFinished();
    }

    boolean isAnimationDone() {
        return isFinished();
    }

    boolean isDone() {
        return isFinished();
    }

    /** The animation playing, -1 for none. */
    int currentSequence() {
        return frame;
    }

    /** Number of aframes of the animation playing, 0 when there is none. */
    int span() {
        return context == null ? 0 : context.frameCount(frame);
    }

    // --- Place and look ---

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void moveTo(int x, int y) {
        setPosition(x, y);
    }

    /** Sets the MIDP transform (0 or 2 in the callers). */
    void setTransform(int t) {
        transform = t;
    }

    void setFlip(int t) {
        setTransform(t);
    }

    void setOrientation(int t) {
        setTransform(t);
    }

    /** The transform as frame flags: bit 1 mirrors x, bit 2 mirrors y. */
    int flipFlags() {
        // MIDP transforms 1 and 2 swap to flags 2 and 1: transform 2 mirrors in x, and flag 1
        // mirrors x.
        switch (transform) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /** Picks the palette of the sprite set (shared by every sprite drawing from it). */
    void setPalette(int p) {
        if (context != null) {
            context.setPalette(p);
        }
    }

    /** Draws the current aframe on the current Graphics of MathUtil. */
    void draw() {
        draw(MathUtil.graphics);
    }

    /** Draws the current aframe at (x, y), mirrored as the transform says. */
    void draw(Graphics g) {
        // Nothing is drawn without a set or while no animation (-1) is playing.
        if (context != null && frame >= 0) {
            context.drawFrame(g, frame, frameIndex, x, y, flipFlags(), 0, 0);
        }
    }
}
