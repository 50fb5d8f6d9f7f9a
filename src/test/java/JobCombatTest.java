import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 (shoot), 5 (cover) and 6 (melee), played from the start of level 0. */
public class JobCombatTest {

    @Before
    public void startLevel() {
        // A new game, as fire at the title starts it.
        Game.startGame();
        GameHarness.start();
        GameHarness.frames(2);
    }

    /** No more spawns, and only the hero left: the target placed next is the only one. */
    private static void clearStreet() {
        Game.activeMenu = null;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // Only kinds 2 to 4 are released, so the hero stays.
            if (u.state[0] >= 2 && u.state[0] <= 4) {
                u.release();
            }
        }
    }

    private static Unit personAt(int dx, int dy) {
        // Kind 4, placed relative to the hero's pixel position.
        Unit u = Game.spawnUnit(MathUtil.toPixels(Game.hero.posX) + dx,
                MathUtil.toPixels(Game.hero.posY) + dy, 4, 0, 0);
        // Two frames for the new unit to take effect.
        GameHarness.frames(2);
        return u;
    }

    private static int rounds(int slot) {
        // The low 16 bits hold the rounds. The high half is read apart.
        return Game.ammoSlots[slot] & 0xffff;
    }

    @Test
    public void theHeroAimsAndFiresAtTheWeaponsRate() {
        // The pistol lies 56 px west of the start.
        GameHarness.hold(3, 40);
        // Weapon 1 is the pistol, picked up on the walk west.
        assertEquals(1, Game.hero.state[3]);
        clearStreet();
        // Nearer than 30 px a shot cannot miss.
        Unit man = personAt(-28, 0);
        MathUtil.keyEvent(5, true);
        GameHarness.frames(1);
        assertEquals(5, Unit.mode);
        // The nearest person becomes his target at once.
        assertTrue(Game.hero.target2 == man);
        // 24 frames plus the one above make 25 frames, or 1000 ms.
        GameHarness.frames(24);
        MathUtil.keyEvent(5, false);
        GameHarness.frames(1);
        // 1000 ms at 400 ms a shot: the first shot at once, then two more.
        assertEquals(3, 12 - rounds(1));
        // The man was hit: health below 40.
        assertTrue(man.stats[0] < 40);
        // '*' cycles to the next weapon with ammo: the SMG shares the pistol's clips.
        GameHarness.hold(17, 1);
        assertEquals(2, Game.hero.state[3]);
    }

    @Test
    public void withTheGunDrawnHeWalksOnAtFullPaceAfterAPersonBlocksHim() {
        GameHarness.hold(3, 40);
        clearStreet();
        personAt(-28, 0);
        GameHarness.hold(5, 1);
        int y = Game.hero.posY;
        GameHarness.hold(1, 10);
        // Distance walked in 10 frames with nobody in the way.
        int free = GameHarness.px(y - Game.hero.posY);
        // A man in his way north: he bumps into him and steps round.
        Unit man = personAt(0, -20);
        // The man is fixed, so the hero has to go round rather than push him.
        man.isFixed = true;
        GameHarness.hold(1, 20);
        man.release();
        y = Game.hero.posY;
        GameHarness.hold(1, 10);
        assertEquals(5, Unit.mode);
        // After the block he covers the same distance in 10 frames, still aiming.
        assertEquals(free, GameHarness.px(y - Game.hero.posY));
    }

    @Test
    public void aGrenadeFliesToTheTargetingCursor() {
        // Grenades (weapon 8): fire shows the cursor in front, fire again throws at it.
        Game.collectItem(7, 3, false);
        assertEquals(8, Game.hero.state[3]);
        clearStreet();
        GameHarness.hold(5, 1);
        assertEquals(8, Unit.mode);
        // Weapon 8 throws once a second (stat 4).
        GameHarness.frames(25);
        Unit man = personAt(-60, 0);
        Unit.cursor.posX = man.posX;
        Unit.cursor.posY = man.posY;
        GameHarness.hold(5, 1);
        assertTrue(man.stats[0] < 40);
        // The high half of slot 8 now reads 1.
        assertEquals(1, Game.ammoSlots[8] >> 16);
    }

    @Test
    public void aBlastThrowsAManOnTheTerraceAlongIt() {
        // Up the terrace north of the start (height 2); a grenade lands just west of a man on it.
        GameHarness.hold(1, 50);
        assertEquals(2, Game.hero.altitude);
        Game.collectItem(7, 3, false);
        clearStreet();
        GameHarness.hold(5, 1);
        GameHarness.frames(25);
        Unit man = personAt(50, 0);
        int x = man.posX;
        // The grenade lands 12 px west of him, so the blast throws him east.
        Unit.cursor.posX = x - MathUtil.toFixed(12);
        Unit.cursor.posY = man.posY;
        GameHarness.hold(5, 1);
        GameHarness.frames(10);
        // He flies east and comes down on the terrace, at its height.
        assertTrue(man.posX > x + MathUtil.toFixed(16));
        assertEquals(2, man.altitude);
    }

    @Test
    public void walkingIntoAWallTakesCoverAndFireLeansOutToShoot() {
        // The terrace face north of the start is two levels high; the level's guard stands on the
        // terrace beyond it.
        Game.collectItem(0, 2, false);
        Unit man = null;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // The kind-18 unit more than 80 px north of the hero. If there are several, the last
            // one found wins.
            if (u.state[6] == 18 && u.posY < Game.hero.posY - MathUtil.toFixed(80)) {
                man = u;
            }
        }
        Game.hero.state[1] = 1;
        GameHarness.hold(5, 1);
        assertTrue(Game.hero.target2 == man);
        // 45 frames north into the terrace face.
        GameHarness.hold(1, 45);
        assertEquals(0, Game.hero.auxC);
        MathUtil.keyEvent(5, true);
        // 50 frames (2 s) of fire from cover.
        GameHarness.frames(50);
        MathUtil.keyEvent(5, false);
        assertTrue(rounds(1) < 12);
        assertTrue(man.stats[0] < 40);
    }

    @Test
    public void fistsChainStrikesIntoACombo() {
        clearStreet();
        Unit man = personAt(-24, 0);
        Game.hero.state[1] = 2;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Everything the frames print to stderr is collected to be checked below.
        System.setErr(new PrintStream(log));
        int combo = 0;
        try {
            for (int i = 0; i < 12; i++) {
                GameHarness.hold(5, 1);
                GameHarness.frames(3);
                combo = Math.max(combo, Game.hero.comboStep);
            }
        } finally {
            // stderr is restored even if a frame throws.
            System.setErr(err);
        }
        assertEquals(7, Unit.mode);
        assertTrue(combo >= 1);
        // The combo has brought his health to 0.
        assertEquals(0, man.stats[0]);
        // No exception cut a frame short (Game.update prints what it catches; MicroEmulator prints
        // that it has no sound line).
        assertEquals(-1, log.toString().replaceAll("IllegalArgumentException: No line", "")
                .indexOf("Exception"));
    }
}
