import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: at wanted level 2 a police car chases the hero's car (Unit.updateChase) and closes on it. */
public class JobPoliceCarTest {

    @Test
    public void aPoliceCarClosesOnTheWantedHerosCar() {
        GameHarness.start();
        GameHarness.frames(5);
        // The hero takes the parked car at (180, 376) in the car park west of the start.
        Unit mine = null;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            if (u.state[0] == 2 && GameHarness.px(u.posX) == 180 && GameHarness.px(u.posY) == 376) {
                mine = u;
            }
        }
        assertNotNull(mine);
        // 40 pixels below the car. Keypad 0 (key 6), then 60 frames to get in.
        GameHarness.moveHero(180, 416);
        GameHarness.hold(6, 1);
        GameHarness.frames(60);
        assertEquals(mine, Game.player);
        // A police car (model 0) on the road south-east of it, heading north.
        Unit car = Game.spawnUnit(300, 600, 3, 4, 0);
        // Wanted level 2 is the level at which a police car chases.
        Game.rank = 2;
        boolean chased = false;
        int nearest = Integer.MAX_VALUE;
        for (int f = 0; f < 300; f++) {
            GameHarness.frames(1);
            // Action 9, the chase, must show at least once in 300 frames.
            chased |= car.state[6] == 9;
            // The closest approach in pixels over the run. Under 40 means it closed in.
            nearest = Math.min(nearest, Unit.approxLength(MathUtil.toPixels(car.posX - mine.posX),
                    MathUtil.toPixels(car.posY - mine.posY)));
        }
        assertTrue(chased);
        assertTrue("nearest " + nearest, nearest < 40);
    }
}
