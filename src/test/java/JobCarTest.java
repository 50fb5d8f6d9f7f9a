import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7 to 10: steal a car, drive it, crash it, jump it off the stunt ramp. */
public class JobCarTest {

    /** The level's unit of kind at map pixel (x, y), or null. */
    private static Unit unitAt(int kind, int x, int y) {
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // state[0] holds the kind. Positions are compared in whole pixels.
            if (u.state[0] == kind && MathUtil.fromFixed(u.posX) == x
                    && MathUtil.fromFixed(u.posY) == y) {
                return u;
            }
        }
        return null;
    }

    /** Starts the level and takes the parked car at (180, 376) from 40 pixels below it. */
    private static Unit takeParkedCar() {
        GameHarness.start();
        GameHarness.frames(5);
        // Kind 2 is the parked car's kind.
        Unit car = unitAt(2, 180, 376);
        assertNotNull(car);
        Game.hero.posY = car.posY + MathUtil.toFixed(40);
        Game.hero.posX = car.posX;
        // The camera is snapped too, so the car is in view on the next frame.
        Game.setCameraTarget(Game.hero.posX, Game.hero.posY);
        Game.snapCamera();
        // One frame for the hero's new spot to take effect before the key.
        GameHarness.frames(1);
        // A single frame of key 6 locks on to the car. The 60 frames after it let him get in.
        GameHarness.hold(6, 1);
        GameHarness.frames(60);
        return car;
    }

    /** Puts the driven car at map pixel (x, y) facing 16-step direction dir. */
    private static void place(Unit car, int x, int y, int dir) {
        car.posX = MathUtil.toFixed(x);
        car.posY = MathUtil.toFixed(y);
        car.state[1] = (byte) dir;
        // The heading is (256 - dir * 16) & 255. For example, dir 4 gives 192, dir 8 gives 128,
        // and dir 0 gives 0.
        car.heading = car.baseHeading = MathUtil.toFixed(256 - dir * 16 & 255);
    }

    @Test
    public void keySixLocksOnAndTakesTheCar() {
        Unit car = takeParkedCar();
        assertEquals(6, Unit.mode);
        assertSame(car, Game.player);
        assertSame(Game.hero, Game.driver);
    }

    @Test
    public void driveSteerAndGetOut() {
        Unit car = takeParkedCar();
        int x = car.posX;
        GameHarness.hold(1, 30);
        // 30 frames (1.2 s) of key 1 carry it more than 50 px east.
        assertTrue(car.posX - x > MathUtil.toFixed(50));
        assertTrue(car.state[17] >= 1);
        int heading = car.heading;
        GameHarness.hold(4, 5);
        assertTrue(car.heading != heading);
        // Braking stops the car; key 6 lets the hero out beside it.
        GameHarness.hold(2, 40);
        // 40 frames of key 2 bring the car to a stop.
        assertEquals(0, car.speed);
        GameHarness.hold(6, 1);
        assertEquals(0, Unit.mode);
        assertNull(Game.driver);
        assertSame(Game.hero, Game.player);
        // Out beside it, within 40 px of the car.
        assertTrue(Unit.approxLength(Game.hero.posX - car.posX, Game.hero.posY - car.posY)
                < MathUtil.toFixed(40));
    }

    @Test
    public void crashDamagesBothCarsAndABurningCarBlowsUp() {
        Unit car = takeParkedCar();
        Unit other = unitAt(2, 100, 376);
        assertNotNull(other);
        // Facing west at x 260, with the other car 160 px ahead on the same row.
        place(car, 260, 376, 8);
        GameHarness.hold(1, 50);
        // Both are below stats[1], the health they started with.
        assertTrue(car.stats[0] < car.stats[1]);
        assertTrue(other.stats[0] < other.stats[1]);
        // Below a quarter of its health the car burns down, blows up into a wreck and throws the
        // hero out.
        car.takeDamage(car.stats[0] - car.stats[1] / 5);
        // 400 frames (16 s) to burn down and blow up.
        GameHarness.frames(400);
        // Kind 6 is the wreck.
        assertEquals(6, car.state[0]);
        assertNull(Game.driver);
        assertSame(Game.hero, Game.player);
    }

    @Test
    public void aCarDrivenIntoAWallSlidesAlongIt() {
        Unit car = takeParkedCar();
        // West across the plaza of block 5 into the face of its terrace: the car slides along
        // the face; it does not turn round and drive back east.
        place(car, 580, 408, 8);
        GameHarness.hold(1, 60);
        assertTrue(car.posX < MathUtil.toFixed(500));
        // The heading's cosine is not above 0, so it has not turned back to face east.
        assertTrue(MathUtil.cos(MathUtil.toInt(car.heading)) <= 0);
    }

    @Test
    public void rampJumpLandsInTheZoneForItsBonus() {
        Unit car = takeParkedCar();
        // The bonus is paid while no objective runs: free roam, with the level's objectives put by.
        Game.objectives = null;
        Game.cancelAction();
        int score = Game.score();
        place(car, 288, 720, 4);
        int top = 0;
        MathUtil.keyEvent(1, true);
        // This stops at the first score change, after at most 200 frames (8 s). Key 1 is held
        // throughout.
        for (int i = 0; i < 200 && Game.score() == score; i++) {
            GameHarness.frames(1);
            top = Math.max(top, car.altitude);
        }
        // It has to leave the ground by at least two levels.
        assertTrue(top >= 2);
        // The ramp bonus is 8000.
        assertEquals(score + 8000, Game.score());
    }
}
