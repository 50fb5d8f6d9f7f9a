/*
 * Builds a small sprite set from one text line and checks how DrawContext maps animations to
 * frames, places frame boxes around a point, mirrors them by flag bits and lists their corner
 * points, how Sprite times an animation, and that the shipped sprites.txt holds the sets the game
 * asks for. set() gives each test a fresh context, so a change such as the frame flag edit stays
 * within one test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Frame, flip and bounds rules of DrawContext and Sprite, and the shipped sprites.txt. */
public class SpriteTest {
    /** 4 frames (10x20, 11x8, ...), 3 animations of 2 aframes of 100 ms, hotspot 10 px down. */
    private static DrawContext set() {
        // load returns how many sets it read and files each under its line's leading id, here 1,
        // so the array needs room for index 1; the comment line, blank line and \r\n ending do not
        // count.
        DrawContext[] sets = new DrawContext[2];
        assertEquals(1, DrawContext.load("# comment\n\n1 ff0000 4 3 2 100 2 10 10x20 11x8\r\n", sets));
        return sets[1];
    }

    @Test
    public void animationsShowFramesInTurn() {
        DrawContext c = set();
        // Each animation owns 2 aframes, so animation 2 starts at aframe 4 and a fourth animation
        // has none; asking past an animation's last aframe gives -1.
        assertEquals(2, c.frameCount(0));
        assertEquals(0, c.frameCount(3));
        assertEquals(4, c.frameIds[2]);
        assertEquals(2, c.getFrame(1, 0));
        assertEquals(3, c.getFrame(1, 1));
        assertEquals(0, c.getFrame(2, 0));
        assertEquals(-1, c.getFrame(0, 2));
    }

    @Test
    public void boundsAreLeftTopRightBottomAroundTheHotspot() {
        DrawContext c = set();
        int[] out = new int[6];
        // Frame 0, 10 by 20, at (100, 50) is centred 10 below the point: x 95 to 105, y 50 to 70;
        // the odd width of frame 1 puts its extra pixel on the right. An unknown frame gives an
        // empty box at the point and leaves the rest of the array alone.
        c.getFrameBounds(out, 0, 100, 50, 0);
        assertArrayEquals(new int[] {95, 50, 105, 70, 0, 0}, out);
        c.getFrameBounds(out, 1, 100, 50, 0);
        assertArrayEquals(new int[] {95, 56, 106, 64, 0, 0}, out);
        c.getFrameBounds(out, 9, 100, 50, 0);
        assertArrayEquals(new int[] {100, 50, 100, 50, 0, 0}, out);
    }

    @Test
    public void flagBit1MirrorsXAndBit2MirrorsY() {
        DrawContext c = set();
        int[] out = new int[4];
        // Bit 1 negates and swaps the x edges of frame 1's box, -5..6 becoming -6..5; bit 2 does
        // the same to the y edges.
        c.getFrameBounds(out, 1, 0, 0, 1);
        assertArrayEquals(new int[] {-6, 6, 5, 14}, out);
        c.getFrameBounds(out, 1, 0, 0, 2);
        assertArrayEquals(new int[] {-5, -14, 6, -6}, out);
    }

    @Test
    public void aframeFlagsAndCallerFlagsCancel() {
        DrawContext c = set();
        // Marking aframe 1 of animation 0 with bit 1 mirrors it on its own; passing bit 1 as well
        // cancels that out.
        c.frameFlags[c.frameIds[0] + 1] = 1;
        int[] out = new int[4];
        c.getBounds(out, 0, 1, 0, 0, 0);
        assertArrayEquals(new int[] {-6, 6, 5, 14}, out);
        c.getBounds(out, 0, 1, 0, 0, 1);
        assertArrayEquals(new int[] {-5, 6, 6, 14}, out);
        c.getBounds(out, 0, 0, 7, 7, 0);
        assertArrayEquals(new int[] {2, 7, 12, 27}, out);
    }

    @Test
    public void cornersHotspotsAndExits() {
        DrawContext c = set();
        // Entries 4 to 11 are the box corners clockwise from top left and 16 to 19 the middles of
        // its side edges; hotspots lists the same corners from bottom left.
        int[] p = c.points(1);
        assertArrayEquals(new int[] {-5, 6, 6, 6, 6, 14, -5, 14, 0, 2, 0, 18, -5, 10, 6, 10},
                new int[] {p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[13],
                        p[14], p[15], p[16], p[17], p[18], p[19]});
        assertArrayEquals(new int[] {-5, 14, -5, 6, 6, 6, 6, 14}, c.hotspots(1));
        assertArrayEquals(new int[] {0, 2, 0, 18}, c.beside(1, 4));
        assertArrayEquals(new int[] {-9, 0, 9, 0}, c.beside(0, 4));
        assertNull(c.points(4));
    }

    @Test
    public void spritePlaysLoopsAndHoldsTheLastFrame() {
        // At 100 ms an aframe, 99 ms keeps aframe 0 and 1 ms more moves on; setting the running
        // animation again does not restart it. With 1 it ends on its last aframe and stays there;
        // with -1 it never reports finished.
        Sprite s = new Sprite(set(), 0, 0);
        s.setAnimation(1, 1);
        s.tick(99);
        assertEquals(0, s.frameIndex);
        s.tick(1);
        assertEquals(1, s.frameIndex);
        s.setAnimation(1, 1);
        assertEquals(1, s.frameIndex);
        s.tick(150);
        assertTrue(s.isFinished());
        assertEquals(1, s.frameIndex);
        s.setPhase(0);
        assertFalse(s.isDone());
        s.setAnimation(2, -1);
        s.tick(1000);
        assertFalse(s.isFinished());
        s.setFlip(2);
        assertEquals(1, s.flipFlags());
    }

    @Test
    public void shippedSetsHaveTheFramesTheCodeDraws() {
        DrawContext[] sets = new DrawContext[DrawContext.MAX_SETS];
        DrawContext.load(DrawContext.readResource("/sprites.txt"), sets);
        int[] ids = {14, 15, 16, 17, 18, 19, 20, 21, 22, 25, 26, 33, 47, 55, 61, 62, 70};
        for (int i = 0; i < ids.length; i++) {
            assertNotNull("set " + ids[i], sets[ids[i]]);
        }
        assertTrue(sets[14].frameCount(33 + 15 * 34) > 0);
        assertTrue(sets[15].frameCount(95 + 15 * 96) > 0);
        assertNotNull(sets[15].points(511));
        assertNotNull(sets[33].points(59));
        // Set 22 must hold a frame wider than tall for animation 0 and one taller than wide for
        // animation 20.
        int[] wide = sets[22].points(sets[22].getFrame(0, 0));
        int[] tall = sets[22].points(sets[22].getFrame(4 + 16, 0));
        assertTrue(wide[2] - wide[0] > wide[3] - wide[1]);
        assertTrue(tall[2] - tall[0] < tall[3] - tall[1]);
    }
}
