import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Missions (job 21), played through the game's own code on the shipped level: its objectives
 * (take the cash, then ram a car) start as their units come into play, are met or failed, and
 * the life or the stage ends.
 */
public class JobMissionTest {

    @Before
    public void start() {
        GameHarness.start();
        GameHarness.frames(1);
    }


    @Test
    public void objectivesAreMetInOrderAndTheLastWinsTheStage() {
        // No objective runs at the start; the cash in the park of block 15 is the first one's unit.
        assertEquals(-1, Game.eventIndex);
        GameHarness.moveHero(860, 850);
        for (int f = 0; f < 50 && Game.eventIndex < 0; f++) {
            GameHarness.frames(1);
        }
        assertEquals(0, Game.eventIndex);
        assertEquals("TAKE THE CASH", Game.message);
        Unit cash = Game.objectiveUnit;
        assertEquals(7, cash.state[0]);
        // The hero walks over it.
        GameHarness.moveHero(MathUtil.toPixels(cash.posX) + 12, MathUtil.toPixels(cash.posY));
        GameHarness.hold(3, 1);
        assertEquals(1, Game.nextObjective);
        // Near the car of the second objective, it comes into play once the last message is read.
        GameHarness.moveHero(100, 500);
        GameHarness.frames(5);
        assertEquals("OBJECTIVE COMPLETE", Game.message);
        for (int f = 0; f < 100 && Game.eventIndex < 0; f++) {
            GameHarness.frames(1);
        }
        assertEquals(1, Game.eventIndex);
        assertEquals(13, Game.eventType);
        Unit target = Game.objectiveUnit;
        assertEquals(3, target.state[0]);
        // The hero takes a car behind it (key 0 from 40 px below it) and rams it.
        Unit car = Game.spawnUnit(150, 552, 2, 0, 3);
        GameHarness.moveHero(150, 592);
        GameHarness.hold(6, 1);
        GameHarness.frames(60);
        assertSame(car, Game.player);
        target.posX = MathUtil.toFixed(220);
        target.posY = MathUtil.toFixed(552);
        MathUtil.keyEvent(1, true);
        for (int f = 0; f < 75 && !Game.missionEnded; f++) {
            target.speed = 0;
            GameHarness.frames(1);
        }
        MathUtil.keyEvent(1, false);
        assertTrue(Game.missionEnded);
        assertEquals("MISSION COMPLETE", Game.message);
        // The stage is won; after the last level comes the title.
        GameHarness.frames(90);
        assertEquals(Game.STATE_TITLE, Game.gameState);
    }

    @Test
    public void anObjectiveFailsWhenItsTargetIsWreckedAndTheLevelStartsAgain() {
        Game.nextObjective = 1;
        GameHarness.moveHero(100, 500);
        for (int f = 0; f < 50 && Game.eventIndex < 0; f++) {
            GameHarness.frames(1);
        }
        Unit target = Game.objectiveUnit;
        assertEquals(13, Game.eventType);
        target.takeDamage(1000);
        GameHarness.frames(3);
        assertTrue(Game.missionEnded);
        assertEquals("MISSION FAILED", Game.message);
        // 3 s later the level loads again, from its first objective.
        GameHarness.frames(80);
        assertEquals(Game.STATE_PLAY, Game.gameState);
        assertFalse(Game.missionEnded);
        assertEquals(0, Game.nextObjective);
    }

    @Test
    public void theHeroDiesAndTheLevelStartsAgain() {
        Game.hero.dispatchEvent(13 | 200 << 8, null);
        GameHarness.frames(2);
        assertTrue(Game.gameOver);
        // The ending shows for a while, then the level starts again with a new life.
        GameHarness.frames(160);
        assertFalse(Game.gameOver);
        assertEquals(Game.STATE_PLAY, Game.gameState);
        assertEquals(100, Game.hero.stats[0]);
    }
}
