/*
 * Pins down the static helpers Unit relies on: pixel and fixed-point conversion, a 256-step sine
 * table, an arc interpolator, segment and box tests, the per-frame time step and a per-key state
 * machine, plus the other names under which classes read the same values. Events given to keyEvent
 * take effect only at the next beginFrame, so every key test calls it before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The fixed-point, trig, timing and key rules that Unit depends on. */
public class MathUtilTest {

    @Before
    public void clear() {
        // Key state is static, so it is cleared before each test; otherwise a key left down by an
        // earlier test would show as pressed or held.
        MathUtil.clearKeys();
    }

    @Test
    public void fixedPointRoundTripsAndFloors() {
        // One pixel is 1024 fixed units; the check on toFixed(10) ties Display.scaleShift to the
        // same factor.
        assertEquals(1024, MathUtil.toFixed(1));
        for (int n = -500; n <= 500; n += 7) {
            assertEquals(n, MathUtil.fromFixed(MathUtil.toFixed(n)));
        }
        // Rounds down, so the nearest-step code of Unit works for negative values too.
        assertEquals(-1, MathUtil.fromFixed(-1));
        assertEquals(MathUtil.toFixed(10), 10 << Display.scaleShift);
        assertEquals(MathUtil.toFixed(340), Engine.mul1KTo(340));
        // 3 * 1024 + 1000 = 4072 is still below the 4096 of four cells, so toCell truncates it to
        // 3.
        assertEquals(3, Util.toCell(MathUtil.toFixed(3) + 1000));
        // multiply rescales the product, so multiplying by half of ONE halves 60 to 30.
        assertEquals(MathUtil.toFixed(30), MathUtil.multiply(MathUtil.toFixed(60), MathUtil.ONE / 2));
        assertEquals(MathUtil.toFixed(4), FixedMath.div(MathUtil.toFixed(12), MathUtil.toFixed(3)));
        assertEquals(MathUtil.toFixed(5), FixedMath.length(MathUtil.toFixed(3), MathUtil.toFixed(4)));
    }

    @Test
    public void sineAndCosineCoverTheQuadrantsOfA256StepCircle() {
        assertEquals(0, MathUtil.sin(0));
        assertEquals(1024, MathUtil.sin(64));
        assertEquals(0, MathUtil.sin(128));
        assertEquals(-1024, MathUtil.sin(192));
        assertEquals(1024, MathUtil.cos(0));
        assertEquals(-1024, MathUtil.cos(128));
        // 32 steps is an eighth of a turn: 1024 times 0.7071 rounds to 724.
        assertEquals(724, MathUtil.sin(32));
        assertEquals(MathUtil.sin(32), MathUtil.cos(32));
        // Angles wrap: callers pass 256 - 16 * dir, which can be 256 or negative.
        assertEquals(MathUtil.cos(0), MathUtil.cos(256));
        assertEquals(-1024, MathUtil.sin(-64));
        // Direction 4 of 16 (north) is straight up on screen.
        assertEquals(0, MathUtil.cos(256 - 16 * 4));
        assertEquals(-1024, MathUtil.sin(256 - 16 * 4));
    }

    @Test
    public void arcRunsFromStartToEndThroughTheControlPoint() {
        // At parameter 128 the result is the control point (50, 20) lifted 32, and Core.arcZ holds
        // that same lift; at arcLimit it is the end point (100, 40) with no lift.
        MathUtil.computeArc(0, 0, 0, 50, 20, 64, 100, 40, 0, 128);
        assertEquals(50, MathUtil.arcX);
        assertEquals(20, MathUtil.arcY);
        assertEquals(32, MathUtil.arcLift);
        assertEquals(32, Core.arcZ);
        MathUtil.computeArc(0, 0, 0, 50, 20, 64, 100, 40, 0, MathUtil.arcLimit);
        assertEquals(100, MathUtil.arcX);
        assertEquals(40, MathUtil.arcY);
        assertEquals(0, MathUtil.arcLift);
    }

    @Test
    public void segmentsCrossAtTheirMeetingPoint() {
        // The diagonals of a 10 by 10 square cross, so intersect returns 1 and leaves the meeting
        // point in hitX and hitY.
        assertEquals(1, FixedMath.intersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertEquals(5, FixedMath.hitX);
        assertEquals(5, FixedMath.hitY);
        assertEquals(0, Util.intersectSegments(0, 0, 4, 4, 6, 0, 10, -4));
        assertTrue(MathUtil.overlaps(0, 0, 10, 10, 5, 5, 20, 20));
        // Boxes that meet only along x = 10 do not count as overlapping.
        assertFalse(MathUtil.overlaps(0, 0, 10, 10, 10, 0, 20, 10));
    }

    @Test
    public void frameStepIsTheSameUnderEveryNameAndCapped() {
        // One call sets the step under all four names, so Unit, Core and Engine code all see 33
        // ms.
        MathUtil.beginFrame(33);
        assertEquals(33, MathUtil.frameDelta);
        assertEquals(33, Core.frameTime);
        assertEquals(33, Engine.delta);
        assertEquals(33, MathUtil.tickScale);
        // A 5000 ms step is cut down to MAX_FRAME_TIME.
        MathUtil.beginFrame(5000);
        assertEquals(MathUtil.MAX_FRAME_TIME, MathUtil.frameTicks);
        assertEquals(MathUtil.frameCount, MathUtil.ticks);
    }

    @Test
    public void keyIsPressedOnceThenHeldThenReleased() {
        // The first frame after the press reports pressed and held with a count of 1, the next
        // frame held only with count 2, and the frame after the release reports released and
        // resets the count.
        MathUtil.keyEvent(8, true);
        MathUtil.beginFrame(40);
        assertTrue(MathUtil.keyPressed(8));
        assertTrue(Util.keyHeld(8));
        assertEquals(1, Util.pressCounts[8]);
        MathUtil.beginFrame(40);
        assertFalse(Core.isKeyPressed(8));
        assertTrue(MathUtil.keyDown(8));
        assertEquals(2, Util.pressCounts[8]);
        MathUtil.keyEvent(8, false);
        MathUtil.beginFrame(40);
        assertTrue(MathUtil.keyReleased(8));
        assertFalse(MathUtil.keyHeld(8));
        assertEquals(0, Util.pressCounts[8]);
        assertEquals(8, MathUtil.pressedKey());
    }

    @Test
    public void tapBetweenFramesCountsForOneFrame() {
        // A press and release inside one frame still shows as held for that frame, and as released
        // only at the next.
        MathUtil.keyEvent(11, true);
        MathUtil.keyEvent(11, false);
        MathUtil.beginFrame(40);
        assertTrue(Screen.isKeyDown(11));
        assertTrue(MathUtil.keyHeld(11));
        assertFalse(MathUtil.keyReleased(11));
        MathUtil.beginFrame(40);
        assertTrue(MathUtil.keyReleased(11));
        assertFalse(MathUtil.keyHeld(11));
    }

    @Test
    public void clearedKeyStaysUpUntilPressedAgain() {
        MathUtil.keyEvent(6, true);
        MathUtil.beginFrame(40);
        // Clearing mid-hold empties pressedKey and keeps key 6 up though it is still down, so its
        // later release is not reported either.
        Core.clearKeys();
        assertEquals(-1, MathUtil.pressedKey());
        MathUtil.beginFrame(40);
        assertFalse(MathUtil.keyHeld(6));
        MathUtil.keyEvent(6, false);
        MathUtil.beginFrame(40);
        assertFalse(MathUtil.keyReleased(6));
    }

    @Test
    public void keyCodesMapToTheGamesKeyNumbers() {
        // Number keys map by key code whatever the game action; codes -1 to -5 with their actions
        // give 1 to 5; an unknown code with no action gives 0.
        assertEquals(8, MathUtil.keyNumber(Canvas.KEY_NUM2, Canvas.UP));
        assertEquals(11, MathUtil.keyNumber(Canvas.KEY_NUM5, Canvas.FIRE));
        assertEquals(6, MathUtil.keyNumber(Canvas.KEY_NUM0, 0));
        assertEquals(7, MathUtil.keyNumber(Canvas.KEY_NUM1, 0));
        assertEquals(15, MathUtil.keyNumber(Canvas.KEY_NUM9, 0));
        assertEquals(17, MathUtil.keyNumber(Canvas.KEY_STAR, 0));
        assertEquals(19, MathUtil.keyNumber(Canvas.KEY_POUND, 0));
        assertEquals(1, MathUtil.keyNumber(-1, Canvas.UP));
        assertEquals(2, MathUtil.keyNumber(-2, Canvas.DOWN));
        assertEquals(3, MathUtil.keyNumber(-3, Canvas.LEFT));
        assertEquals(4, MathUtil.keyNumber(-4, Canvas.RIGHT));
        assertEquals(5, MathUtil.keyNumber(-5, Canvas.FIRE));
        assertEquals(0, MathUtil.keyNumber(-99, 0));
    }
}
