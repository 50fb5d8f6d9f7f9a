import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 15: the level's pickups, walked or driven over. */
public class JobPickupTest {

    @Before
    public void startLevel() {
        // A new game, as fire at the title starts it.
        Game.startGame();
        GameHarness.start();
        GameHarness.frames(2);
    }

    /**
     * The first pickup (state 7) of this item not yet taken. A stats[0] of -1 marks one taken or
     * cleared.
     */
    private static Unit pickup(int item) {
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            if (u.state[0] == 7 && u.stats[0] != -1 && u.ammoCount == item) {
                return u;
            }
        }
        return null;
    }

    /**
     * Sets a unit's pixel position, then runs two frames so the game reacts to the move.
     */
    private static void place(Unit u, int x, int y) {
        u.posX = MathUtil.toFixed(x);
        u.posY = MathUtil.toFixed(y);
        GameHarness.frames(2);
    }

    @Test
    public void walkingOverItemsTakesWeaponsAndHealthOnlyWhenHurt() {
        // The pistol (item 0) near the start: two clips of weapon 1, which the hero draws.
        assertNotNull(pickup(0));
        GameHarness.hold(3, 40);
        assertNull(pickup(0));
        assertEquals(1, Game.hero.state[3]);
        // 1 << 16 | 12 = 65548 in slot 1.
        assertEquals(1 << 16 | 12, Game.ammoSlots[1]);

        // Health (item 12) in the park stays while the hero is at full health.
        place(Game.hero, 200, 100);
        assertNotNull(pickup(12));
        GameHarness.hold(3, 40);
        assertNotNull(pickup(12));
        assertEquals(100, Game.hero.stats[0]);
        // Key 4 walks him back off the item before his health is lowered.
        GameHarness.hold(4, 40);
        Game.hero.stats[0] = 50;
        GameHarness.hold(3, 40);
        assertNull(pickup(12));
        // 50 + 30 = 80: the item gave 30.
        assertEquals(80, Game.hero.stats[0]);

        // A taken item does not come back when the hero returns.
        place(Game.hero, 250, 100);
        place(Game.hero, 200, 100);
        assertNull(pickup(12));
    }

    @Test
    public void drivingOverAnItemTakesItOnce() {
        Unit car = null;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            if (u.state[0] == 2) {
                car = u;
            }
        }
        place(car, 290, 472);
        place(Game.hero, 290, 490);
        // Owner and action 6 put him into the car directly. The 30 frames let the taking finish.
        Game.hero.owner = car;
        Game.hero.setAction(6);
        GameHarness.frames(30);
        assertTrue(Game.player == car);
        // 60 frames of driving north carry the car over the pistol. The slot shows it counted
        // once, not once per frame.
        GameHarness.hold(1, 60);
        assertNull(pickup(0));
        assertEquals(1 << 16 | 12, Game.ammoSlots[1]);
    }

    @Test
    public void theQuestItemIsCarried() {
        Unit item = pickup(0);
        // Flag 0x800 makes the pistol a quest item, carried rather than used.
        item.flags |= 0x800;
        GameHarness.hold(3, 40);
        assertNull(pickup(0));
        assertTrue(Game.carrying);
    }
}
