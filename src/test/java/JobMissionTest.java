import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // A bounded wait of 50 frames, so a missing start fails on the assert below instead of
        // hanging.
        for (int f = 0; f < 50 && Game.eventIndex < 0; f++) {
            GameHarness.frames(1);
        }
        assertEquals(0, Game.eventIndex);
        assertEquals("TAKE THE CASH", Game.message);
        Unit cash = Game.objectiveUnit;
        assertEquals(7, cash.state[0]);
        // The hero walks over it.
        GameHarness.moveHero(MathUtil.toPixels(cash.posX) + 12, MathUtil.toPixels(cash.posY));
        // He stands 12 pixels east of the cash. One frame of key 3 steps him onto it.
        GameHarness.hold(3, 1);
        assertEquals(1, Game.nextObjective);
        // The car of the second one came into play by the cash; it starts once the last message
        // is read, and the car drives round the block west of the car park, at the top speed
        // the objective names.
        GameHarness.frames(5);
        assertEquals("OBJECTIVE COMPLETE", Game.message);
        for (int f = 0; f < 100 && Game.eventIndex < 0; f++) {
            GameHarness.frames(1);
        }
        assertEquals(1, Game.eventIndex);
        assertEquals(13, Game.eventType);
        Unit target = Game.objectiveUnit;
        assertEquals(3, target.state[0]);
        // The hero takes a parked car of the car park (keypad 0 beside it) and waits for the
        // target to come by.
        GameHarness.moveHero(868, 690);
        GameHarness.hold(6, 1);
        GameHarness.frames(50);
        Unit car = Game.player;
        assertEquals(2, car.state[0]);
        int top = 0;
        // Up to 750 frames for the target to come within 150 pixels. Its top speed is noted on the
        // way.
        for (int f = 0; f < 750 && Math.hypot(GameHarness.px(target.posX - car.posX),
                GameHarness.px(target.posY - car.posY)) > 150; f++) {
            GameHarness.frames(1);
            top = Math.max(top, target.speed);
        }
        assertEquals(Game.objectives[1][3], top);
        // He chases it and rams it: he steers (left turns the car up its 16 headings, 0 east and
        // 4 north) while it is off to a side, and is on the throttle while it is ahead.
        int key = 0;
        for (int f = 0; f < 25 * 30 && !Game.missionEnded; f++) {
            // The y difference is reversed because screen y grows downward and heading 4 is north.
            // Times 8/pi maps the angle onto the 16 headings, e.g. straight north gives pi/2 *
            // 8/pi = 4.
            int way = (int) Math.round(Math.atan2(car.posY - target.posY, target.posX - car.posX)
                    * 8 / Math.PI);
            // & 15 wraps the difference into 0..15, so -1 becomes 15.
            int turn = (way - car.state[1]) & 15;
            // Within one heading either way, or below speed 600, he holds the throttle (key 1).
            // Otherwise he holds key 3 for turns 2..7 and key 4 for 8..14.
            int k = turn <= 1 || turn >= 15 || car.speed < 600 ? 1 : turn < 8 ? 3 : 4;
            // Keys are sent only on a change, the old one released before the new one pressed, so
            // one key is held at a time.
            if (k != key) {
                MathUtil.keyEvent(key, false);
                MathUtil.keyEvent(k, true);
                key = k;
            }
            GameHarness.frames(1);
        }
        // Releases the last key so it is not held into later frames.
        MathUtil.keyEvent(key, false);
        assertTrue(Game.missionEnded);
        assertEquals("MISSION COMPLETE", Game.message);
        // The stage is won; after the last level comes the title.
        GameHarness.frames(90);
        assertEquals(Game.STATE_TITLE, Game.gameState);
    }

    @Test
    public void anObjectiveFailsWhenItsTargetIsWreckedAndTheLevelStartsAgain() {
        // Starts at the second objective, the car, skipping the cash.
        Game.nextObjective = 1;
        GameHarness.moveHero(868, 690);
        for (int f = 0; f < 50 && Game.eventIndex < 0; f++) {
            GameHarness.frames(1);
        }
        Unit target = Game.objectiveUnit;
        assertEquals(13, Game.eventType);
        // 1000 damage, enough to wreck the target outright.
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
        // 13 | 200 << 8: type 13 with amount 200, twice the hero's 100 health.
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
