import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 17, spawning: a map cell's spawn record spawns its unit when the hero comes near; far from
 * him the unit is released to the pool and its record may spawn again; unloading the level clears
 * the units.
 */
public class JobSpawnTest {

    /** The live unit spawned from the record at pixel (x, y), or null. */
    private static Unit spawnedFrom(int x, int y) {
        // A unit whose stats[0] is -1 has been released to the pool, and a negative triggerList
        // means it came from no record; both are skipped so only live record units match.
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            short[] r = u.stats[0] != -1 && u.triggerList >= 0 ? Game.tileFlags[u.triggerList] : null;
            if (r != null && r[u.triggerOffset] == x && r[u.triggerOffset + 1] == y) {
                return u;
            }
        }
        return null;
    }


    @Test
    public void recordsSpawnNearTheHeroAndAgainAfterRelease() {
        GameHarness.start();
        GameHarness.frames(1);
        // Records nearer than spawnRadius to the hero are spawned (marked 1), no others.
        Unit car = null;
        for (int block = 0; block < Game.tileFlags.length; block++) {
            short[] r = Game.tileFlags[block];
            // Each record is 7 shorts: x and y at +0 and +1, the kind at +2 (3 for a car here) and
            // the spawned flag at +6.
            for (int k = 0; r != null && k < r.length; k += 7) {
                int far = Unit.approxLength(r[k] - TileMap.startX, r[k + 1] - TileMap.startY);
                // Records at maxDistance or beyond must not be spawned at all.
                if (far >= TileMap.maxDistance) {
                    assertEquals(0, r[k + 6]);
                } else if (r[k + 6] == 1 && r[k + 2] == 3) {
                    car = spawnedFrom(r[k], r[k + 1]);
                }
            }
        }
        // car stays null, and this line fails, if no car record lies near the start.
        assertEquals(3, car.state[0]);
        // A person faces a quarter of his record's heading: 12 is south (3).
        assertEquals(3, spawnedFrom(324, 406).state[1]);
        // Record and offset are kept now so the record can still be read once the car has gone
        // back to the pool.
        short[] record = Game.tileFlags[car.triggerList];
        int k = car.triggerOffset;
        // The hero goes to the far corner: the car is released and its record cleared.
        GameHarness.moveHero(100, 900);
        GameHarness.frames(20);
        assertEquals(-1, car.stats[0]);
        assertEquals(0, record[k + 6]);
        // Back at the start, the record spawns a car again.
        GameHarness.moveHero(TileMap.startX, TileMap.startY);
        // Up to 25 frames, stopping as soon as the flag is set again.
        for (int f = 0; f < 25 && record[k + 6] == 0; f++) {
            GameHarness.frames(1);
        }
        assertEquals(1, record[k + 6]);
        // The unit found may be a different pooled object from the first car.
        assertNotNull(spawnedFrom(record[k], record[k + 1]));
        // Unloading the level releases every unit.
        Game.unloadLevel();
        assertNull(Unit.firstUnit);
        assertNull(Game.hero);
    }
}
