import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The people of the city, played through the game's own code on the shipped level: pedestrians
 * (job 11), the wanted level and the police (12), enemy soldiers (18), scripted characters and
 * guards (19).
 */
public class JobPeopleTest {

    @Before
    public void start() {
        GameHarness.start();
        GameHarness.frames(1);
    }


    /** The living person running script n, or null. */
    private static Unit scripted(int n) {
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            if (u.state[0] == 4 && u.stats[0] > 0 && u.state[2] == n) {
                return u;
            }
        }
        return null;
    }

    /** The armed man (not a cop) nearest to pixel (x, y) within 64 pixels, or null. */
    private static Unit gunmanNear(int x, int y) {
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // Flag 0x20 clear leaves cops out, and state[3] > 0 means a weapon. Both sides are in
            // pixels. The first match within 64 is returned.
            if (u.state[0] == 4 && u.state[3] > 0 && (u.flags & 0x20) == 0
                    && Unit.approxLength(GameHarness.px(u.posX) - x, GameHarness.px(u.posY) - y) < 64) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void pedestriansWalkTheSidewalksAndTheDeadDropTheirCash() {
        // The passers-by near the start walk off along the sidewalk graph.
        Unit[] people = new Unit[16];
        int[] startX = new int[16];
        int[] startY = new int[16];
        int n = 0;
        // Up to 16 passers-by: people without flag 0x20 and with no script (state[2] < 0).
        for (Unit u = Unit.firstUnit; u != null && n < 16; u = u.next) {
            if (u.state[0] == 4 && (u.flags & 0x20) == 0 && u.state[2] < 0) {
                people[n] = u;
                startX[n] = GameHarness.px(u.posX);
                startY[n++] = GameHarness.px(u.posY);
            }
        }
        assertTrue(n > 0);
        GameHarness.frames(100);
        int walked = 0;
        for (int i = 0; i < n; i++) {
            // Counts those still alive as people that moved more than 20 pixels in 100 frames. One
            // is enough.
            if (people[i].state[0] == 4 && people[i].stats[0] > 0
                    && Unit.approxLength(GameHarness.px(people[i].posX) - startX[i], GameHarness.px(people[i].posY) - startY[i]) > 20) {
                walked++;
            }
        }
        assertTrue(walked > 0);

        // One shot dead leaves a corpse and his cash (item 11); out of sight the corpse is cleared.
        Unit victim = Game.spawnUnit(GameHarness.px(Game.hero.posX) + 30, 508, 4, 0, 0);
        // 6 | 60 << 8: type 6 with amount 60, above the 40 health a passer-by has here (10 takes
        // him to 30 below).
        victim.dispatchEvent(6 | 60 << 8, Game.hero);
        GameHarness.frames(2);
        assertEquals(6, victim.state[0]);
        boolean cash = false;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // Item 11 is his cash. It must lie within 4 pixels of the corpse's x.
            cash |= u.state[0] == 7 && u.ammoCount == 11 && Math.abs(GameHarness.px(u.posX) - GameHarness.px(victim.posX)) < 4;
        }
        assertTrue(cash);
        // Far off, the corpse is out of sight. A stats[0] of -1 marks it cleared.
        GameHarness.moveHero(150, 940);
        GameHarness.frames(100);
        assertEquals(-1, victim.stats[0]);
    }

    @Test
    public void aStruckPasserByFightsBackAndCanBeHitAgain() {
        Unit p = Game.spawnUnit(GameHarness.px(Game.hero.posX) + 30, 508, 4, 0, 0);
        p.dispatchEvent(6 | 10 << 8, Game.hero);
        GameHarness.frames(50);
        // He took the shot (stunned for two frames), then turned on the hero.
        assertEquals(30, p.stats[0]);
        // Actions 26..41 are the fighting actions, as the soldier test checks too.
        assertTrue(p.state[6] >= 26 && p.state[6] <= 41);
        p.dispatchEvent(6 | 10 << 8, Game.hero);
        // The second hit lands with no frame between: 30 - 10 = 20.
        assertEquals(20, p.stats[0]);
    }

    @Test
    public void somePassersByStandTheirGroundWhenStruck() {
        // Each has his own courage: some flee from a punch, some fight back (action 40).
        Unit[] people = new Unit[10];
        for (int i = 0; i < people.length; i++) {
            // Ten people 4 pixels apart, 20 to 56 pixels east of the hero, each struck for 1 by
            // event 13.
            people[i] = Game.spawnUnit(GameHarness.px(Game.hero.posX) + 20 + 4 * i, 508, 4, 0, 0);
            people[i].dispatchEvent(13 | 1 << 8, Game.hero);
        }
        boolean fought = false;
        for (int f = 0; f < 50; f++) {
            GameHarness.frames(1);
            for (int i = 0; i < people.length; i++) {
                fought |= people[i].state[6] == 40;
            }
        }
        assertTrue(fought);
    }

    @Test
    public void aCrimeRaisesTheWantedLevelWhichFallsWhenNoPoliceSeeTheHero() {
        Unit cop = Game.spawnUnit(GameHarness.px(Game.hero.posX) + 20, GameHarness.px(Game.hero.posY), 4, 0, 1);
        // The rank rises at once, before any frame runs. The cop is then removed so he cannot see
        // the hero.
        cop.dispatchEvent(13 | 10 << 8, Game.player);
        assertEquals(1, Game.rank);
        Game.removeUnit(cop);
        // Far from every policeman of the map.
        GameHarness.moveHero(150, 940);
        // After 25 * 26 frames out of sight the rank still holds, with the warning shown. 25 * 5
        // more clear it.
        GameHarness.frames(25 * 26);
        assertEquals(1, Game.rank);
        assertTrue(Game.rankWarning);
        GameHarness.frames(25 * 5);
        assertEquals(0, Game.rank);
    }

    @Test
    public void aPunchedCopChasesAndArrestsTheHero() {
        Unit cop = Game.spawnUnit(GameHarness.px(Game.hero.posX) + 40, GameHarness.px(Game.hero.posY), 4, 0, 1);
        cop.dispatchEvent(13 | 10 << 8, Game.player);
        // Up to 200 frames for the arrest to end the stage. Action 9 is then asserted on the cop.
        for (int i = 0; i < 200 && !Game.stageEnding; i++) {
            GameHarness.frames(1);
        }
        assertEquals(9, cop.state[6]);
        assertTrue(Game.stageEnding);
    }

    @Test
    public void aCopWhoPausedChasesAndArrestsTheHero() {
        // The policeman on the sidewalk north-east of the start soon stops for a pause.
        Unit cop = null;
        for (int i = 0; i < 250 && cop == null; i++) {
            GameHarness.frames(1);
            for (Unit u = Unit.firstUnit; u != null; u = u.next) {
                // A cop (flag 0x20) with anchorX set is taken as the one who paused. The last such
                // in the list wins.
                if (u.state[0] == 4 && (u.flags & 0x20) != 0 && u.anchorX > 0) {
                    cop = u;
                }
            }
        }
        assertNotNull(cop);
        // Struck from 80 pixels south of him, he walks up and arrests the hero from 50 or less.
        GameHarness.moveHero(GameHarness.px(cop.posX), GameHarness.px(cop.posY) + 80);
        cop.dispatchEvent(13 | 10 << 8, Game.player);
        for (int i = 0; i < 25 * 20 && !Game.stageEnding; i++) {
            GameHarness.frames(1);
        }
        assertTrue(Game.stageEnding);
        // Compared in fixed point: 50 pixels is toFixed(50).
        assertTrue(Unit.approxLength(cop.posX - Game.hero.posX, cop.posY - Game.hero.posY) <= MathUtil.toFixed(50));
    }

    @Test
    public void theSoldierOfTheLevelFightsTheHero() {
        GameHarness.moveHero(548, 900);
        GameHarness.frames(25);
        Unit soldier = gunmanNear(584, 944);
        assertNotNull(soldier);
        GameHarness.frames(25 * 8);
        assertTrue(soldier.state[6] >= 26 && soldier.state[6] <= 41);
        assertTrue(Game.hero.stats[0] < 100);
    }

    @Test
    public void theSoldierShootsFromAfarWithoutFellingHimself() {
        // Down the road west of block 14, as the hero comes to its plaza.
        GameHarness.moveHero(562, 700);
        GameHarness.frames(25);
        Unit soldier = gunmanNear(584, 944);
        assertNotNull(soldier);
        GameHarness.frames(25 * 8);
        // animTicks above 0 shows he fired. His 40 health shows none of his own shots hit him.
        assertTrue(soldier.animTicks > 0);
        assertEquals(40, soldier.stats[0]);
    }

    @Test
    public void theGunmanCirclesTheHeroAndShoots() {
        GameHarness.moveHero(856, 540);
        GameHarness.frames(25);
        Unit gunman = gunmanNear(918, 584);
        assertNotNull(gunman);
        boolean circled = false;
        for (int i = 0; i < 25 * 10; i++) {
            GameHarness.frames(1);
            // Circling is action 48 while he moves. At the end he must still be in actions 47..50.
            circled |= gunman.state[6] == 48 && gunman.speed > 0;
        }
        assertTrue(circled);
        assertTrue(gunman.state[6] >= 47 && gunman.state[6] <= 50);
        assertTrue(Game.hero.stats[0] < 100);
    }

    @Test
    public void theGunmanCirclesTheHeroOnlyThroughPlacesHeCanReach() {
        // East of the climbing frame of block 10: the places west of the hero are on the frame,
        // so the gunman goes round the hero's east side and keeps shooting at him.
        GameHarness.moveHero(748, 660);
        GameHarness.frames(25);
        Unit gunman = gunmanNear(918, 584);
        assertNotNull(gunman);
        for (int i = 0; i < 25 * 24; i++) {
            GameHarness.frames(1);
            // Checked every frame: he never reaches x 748 or west of it, the hero's column.
            assertTrue(GameHarness.px(gunman.posX) > 748);
        }
        assertTrue(Game.hero.stats[0] < 90);
    }

    @Test
    public void theScriptedCharacterWalksToTheCarPark() {
        Unit walker = scripted(0);
        assertNotNull(walker);
        GameHarness.frames(25 * 12);
        // Script 0: the plaza of block 5, a wait, then the car park of block 4 (x below 256).
        assertTrue(GameHarness.px(walker.posX) < 256);
        assertEquals(0, walker.state[2]);
    }

    @Test
    public void theGuardAttacksTheHeroInFrontOfHim() {
        Unit guard = gunmanNear(200, 472);
        assertNotNull(guard);
        GameHarness.frames(5);
        // Before the hero comes near he holds action 18. Once the hero is in front of him, he
        // leaves it.
        assertEquals(18, guard.state[6]);
        // Within 60 pixels east of him, where he looks.
        GameHarness.moveHero(245, 472);
        GameHarness.frames(25 * 4);
        assertTrue(guard.state[6] != 18);
        assertTrue(Game.hero.stats[0] < 100);
    }
}
