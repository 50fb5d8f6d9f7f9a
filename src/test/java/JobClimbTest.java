import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 3, climb and jump, on the climbing frame of block 10 (ledges at heights 2, 4 and 6, a gap
 * in the lowest): the hero climbs ledges two levels high, jumps the gap and drops from ledges
 * along an arc (mode 3); a fall of 6 levels costs him 15 points.
 */
public class JobClimbTest {

    @Before
    public void startLevel() {
        GameHarness.start();
        GameHarness.frames(2);
    }


    /** Puts the hero on the ground at pixel (x, y). */
    private static void place(int x, int y) {
        // He starts at ground level, whatever height he was at before.
        Game.hero.altitude = 0;
        Game.hero.posX = MathUtil.toFixed(x);
        Game.hero.posY = MathUtil.toFixed(y);
        Game.centerOn(Game.hero.posX, Game.hero.posY);
        // One frame so that the move takes effect before any key is held.
        GameHarness.frames(1);
    }

    /**
     * Holds key k until the hero's altitude is alt (at most 120 frames); true if it came, by an
     * arc (mode 3) or not as arc says.
     */
    private static boolean holdUntil(int k, int alt, boolean arc) {
        boolean jumped = false;
        MathUtil.keyEvent(k, true);
        // At most 120 frames (4.8 s), stopping on the frame he reaches alt.
        for (int i = 0; i < 120 && Game.hero.altitude != alt; i++) {
            GameHarness.frames(1);
            // Any single frame in mode 3 counts as an arc.
            jumped |= Unit.mode == 3;
        }
        MathUtil.keyEvent(k, false);
        // One frame with the key up, so the next hold starts from a release.
        GameHarness.frames(1);
        // Both conditions must hold: he reached the height, and whether he arced matches arc.
        return Game.hero.altitude == alt && jumped == arc;
    }

    @Test
    public void climbsToTheTopAndALongFallHurts() {
        place(664, 760);
        assertTrue(holdUntil(1, 2, false));
        assertTrue(holdUntil(1, 4, false));
        assertTrue(holdUntil(1, 6, false));
        int health = Game.hero.stats[0];
        // Off the top's far edge, 6 levels down, along an arc.
        assertTrue(holdUntil(1, 0, true));
        // An upward jump takes its height at once; the damage comes on landing.
        for (int i = 0; i < 60 && Unit.mode == 3; i++) {
            GameHarness.frames(1);
        }
        // 15 points for a 6-level fall.
        assertEquals(health - 15, Game.hero.stats[0]);
    }

    @Test
    public void jumpsTheGap() {
        place(648, 760);
        assertTrue(holdUntil(1, 2, false));
        // East across the gap (column 10 of the block, x 672 to 688) to the ledge beyond.
        GameHarness.hold(4, 40);
        GameHarness.frames(40);
        // Past x 688, the gap's east side.
        assertTrue(GameHarness.px(Game.hero.posX) > 688);
        assertEquals(2, Game.hero.altitude);
    }

    @Test
    public void dropsOffTheSideOfALedge() {
        // Up on the ledge at height 4, then east off its end: an arc down 4 levels, unhurt.
        place(728, 760);
        assertTrue(holdUntil(1, 2, false));
        assertTrue(holdUntil(1, 4, false));
        int health = Game.hero.stats[0];
        assertTrue(holdUntil(4, 0, true));
        // Past x 736, off the ledge's end.
        assertTrue(GameHarness.px(Game.hero.posX) > 736);
        // A 4-level drop costs nothing.
        assertEquals(health, Game.hero.stats[0]);
    }
}
