import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Traffic (job 13) and races (job 14), played through the game's own code on the shipped level:
 * cars spawned from the map's records drive the road network (Unit.updateAI), racers the race
 * route (Game.updateRace).
 */
public class JobTrafficTest {

    @Before
    public void start() {
        GameHarness.start();
        GameHarness.frames(1);
    }


    /** True while the traffic light stops a car with this facing (Unit.checkEncounter). */
    private static boolean red(Unit car) {
        // Example: facing 12 has bit 4 set, so the light is red for it while flashState is true;
        // every facing is red once flashTimer passes 7200.
        return Unit.flashState != ((car.state[1] & 4) == 0) || Unit.flashTimer > 7200;
    }

    @Test
    public void carsDriveTheRoadsWaitAtRedLightsAndGoOnThroughTheJunctions() {
        // The car with a driver and no route that spawns near the start joins the traffic.
        Unit car = null;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // The last match is kept.
            if (u.state[0] == 3 && u.state[2] == -1 && u.stats[0] > 0) {
                car = u;
            }
        }
        assertNotNull(car);
        // Kept in the game however far it drives from the hero, who goes off to the far corner:
        // the other people and cars round it leave.
        Game.trackUnit(car);
        GameHarness.moveHero(900, 900);
        // The light turns red for its way: it drives up to its junction and waits there.
        Unit.flashState = (car.state[1] & 4) != 0;
        Unit.flashTimer = 0;
        // The junction node is packed as state[5] in the high byte over state[4].
        int node = car.state[5] << 8 | car.state[4];
        int waited = 0;
        // No frame cap here: the loop relies on the light timer moving on.
        while (red(car)) {
            GameHarness.frames(1);
            waited += car.speed == 0 ? 1 : 0;
        }
        assertTrue("frames waiting at the red light: " + waited, waited > 75);
        // Still at the same node: it did not pass the junction on red.
        assertEquals(node, car.state[5] << 8 | car.state[4]);
        // Green: it picks its way at the junction and drives on to the next one, keeping to the
        // road (and the pavement at the corners).
        int frames = 0;
        // Stops when the node changes, after 25 * 10 frames, or if the unit stops being a car.
        while ((car.state[5] << 8 | car.state[4]) == node && frames < 25 * 10 && car.state[0] == 3) {
            GameHarness.frames(1);
            int kind = Game.tileKindAt(0, MathUtil.toPixels(car.posX), MathUtil.toPixels(car.posY));
            // Kind 0 is road and 1 pavement.
            assertTrue("ground " + kind, kind == 0 || kind == 1);
            frames++;
        }
        // Reaching the cap means it never got past the junction.
        assertTrue(frames < 25 * 10);
    }

    @Test
    public void aCarStopsBeforeTheHeroStandingInItsLane() {
        // The hero walks east from the start into the southbound lanes east of the plaza (x 528).
        GameHarness.hold(4, 134);
        // Kept to show below that the car never hit him.
        int health = Game.hero.stats[0];
        // A car coming south in his lane sees him ahead (Unit.findFirstCollider) and stops.
        Unit car = null;
        for (int f = 0; f < 25 * 30 && car == null; f++) {
            GameHarness.frames(1);
            for (Unit u = Unit.firstUnit; u != null; u = u.next) {
                // Facing 12 is south; the car must be north of him and within 12 pixels of his x.
                if (u.state[0] == 3 && u.state[1] == 12 && u.posY < Game.hero.posY
                        && Math.abs(u.posX - Game.hero.posX) < MathUtil.toFixed(12)) {
                    car = u;
                }
            }
        }
        assertNotNull(car);
        GameHarness.frames(25 * 5);
        assertEquals(0, car.speed);
        // It stopped more than 24 pixels short of him.
        assertTrue(Game.hero.posY - car.posY > MathUtil.toFixed(24));
        assertEquals(health, Game.hero.stats[0]);
    }

    @Test
    public void racersCountDownDriveTheRouteAndFinish() {
        // Putting the hero here starts race mode within two frames.
        GameHarness.moveHero(930, 360);
        GameHarness.frames(2);
        assertTrue(Game.raceMode);
        Unit[] racers = new Unit[2];
        int n = 0;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // state[6] 14 marks a racer; only the first two found are taken.
            if (u.state[0] == 3 && u.state[6] == 14 && u.stats[0] > 0 && n < 2) {
                racers[n++] = u;
            }
        }
        assertEquals(2, n);
        // The racers wait out the countdown on the grid.
        int x = racers[0].posX;
        GameHarness.frames(60);
        assertTrue(Game.startCountdown > 0);
        // No movement during the countdown.
        assertEquals(x, racers[0].posX);
        // Then they drive the route round the middle of the city, junction after junction.
        int frames = 0;
        // leadProgress counts route bytes; 4 is two nodes.
        while (Game.leadProgress < 4 && frames < 25 * 20) {
            GameHarness.frames(1);
            frames++;
        }
        assertTrue(Game.leadProgress >= 4);
        // The leader, put at the last junction, reaches the end of the route: it finishes, its
        // place shows and it leaves the race.
        Unit leader = racers[0].state[16] >= racers[1].state[16] ? racers[0] : racers[1];
        // (The other one is taken out of its sight: a racer sees nothing else to do while a car
        // is in front of it.)
        Unit other = leader == racers[0] ? racers[1] : racers[0];
        other.posX = Game.hero.posX;
        other.posY = Game.hero.posY;
        byte[] route = Game.routes[Game.raceRoute];
        // state[16] is the racer's index into the route bytes, which come in pairs; length - 2 is
        // the last pair.
        leader.state[16] = (byte) (route.length - 2);
        leader.posX = Unit.waypointX(route[route.length - 1], route[route.length - 2]);
        leader.posY = Unit.waypointY(route[route.length - 1], route[route.length - 2]);
        GameHarness.frames(25);
        assertEquals(1, Game.arrivedCount);
        assertEquals("FINISH 1", Game.message);
        // Race mode stays on because the other racer has not finished.
        assertTrue(Game.raceMode);
        // The finished racer is no longer among the actors.
        for (int i = 0; i < Game.actors.length; i++) {
            assertTrue(Game.actors[i] != leader);
        }
    }

    @Test
    public void aRacerFarBehindIsPulledUpToTheLeader() {
        GameHarness.moveHero(930, 360);
        GameHarness.frames(2);
        // The racer in the last slot is held beside the road: the other one leads.
        Unit held = null;
        // Searched from the end, so the racer in the last slot is found.
        for (int i = Game.actors.length - 1; i >= 0 && held == null; i--) {
            if (Game.actors[i].state[6] == 14) {
                held = Game.actors[i];
            }
        }
        assertNotNull(held);
        int x = held.posX;
        // 100 pixels north of its grid place; reset with speed 0 every frame so it cannot drive
        // off by itself.
        int y = held.posY - MathUtil.toFixed(100);
        int pulled = 0;
        for (int f = 0; f < 25 * 20 && pulled == 0; f++) {
            held.posX = x;
            held.posY = y;
            held.speed = 0;
            GameHarness.frames(1);
            // The loop ends as soon as its route index leaves 0.
            pulled = held.state[16];
        }
        // Off the grid it never reached its first node; Unit.tryFleeStep moved it on along the
        // route to four route bytes (two nodes) behind the leader.
        assertTrue(pulled > 0);
        assertTrue(pulled <= Game.leadProgress - 4);
    }
}
