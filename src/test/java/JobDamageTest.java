/*
 * Runs the game's own frame loop to check two deaths: a hero shot dead ends the game, and fire
 * after the ending restarts the level; killing a key character fails the mission. Each test begins
 * from the fresh game that startLevel sets up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The damage and death hooks, from the game's own calls. */
public class JobDamageTest {

    @Before
    public void startLevel() {
        // A new game, as fire at the title starts it.
        Game.startGame();
        GameHarness.start();
        GameHarness.frames(2);
    }

    /**
     * Spawns a person 30 pixels east of the hero, reinitialises him with the given look, and runs
     * one frame so he is in play.
     */
    private static Unit personNextToHero(int look) {
        Unit u = Game.spawnUnit(MathUtil.toPixels(Game.hero.posX) + 30,
                MathUtil.toPixels(Game.hero.posY), 4, 2, 0);
        u.reinit((byte) 4, MathUtil.toPixels(u.posX), MathUtil.toPixels(u.posY), look, 0, 0, 0, 40, -1);
        GameHarness.frames(1);
        return u;
    }

    @Test
    public void theHeroShotDeadEndsTheLifeAndTheLevelStartsAgain() {
        Unit gunman = personNextToHero(2);
        // Arms the gunman; the loop gives up after 50 shots if the hero still lives.
        gunman.state[3] = 6;
        for (int i = 0; i < 50 && !Game.gameOver; i++) {
            Game.fireAt(Game.hero.posX - gunman.posX, Game.hero.posY - gunman.posY, gunman);
        }
        assertTrue(Game.gameOver);
        assertEquals(0, Game.hero.stats[0]);
        assertTrue(Game.lastAttacker == gunman);
        assertEquals("SHOT DOWN", Game.message);
        // After the ending, fire starts the level again with a new hero.
        GameHarness.frames(Game.ENDING_TIME / MathUtil.FRAME_PERIOD + 1);
        GameHarness.hold(5, 1);
        GameHarness.frames(1);
        assertFalse(Game.gameOver);
        assertEquals(Game.STATE_PLAY, Game.gameState);
        assertEquals(100, Game.hero.stats[0]);
    }

    @Test
    public void aKeyCharacterKilledFailsTheObjective() {
        // Look 0 is a key character.
        Unit friend = personNextToHero(0);
        // Marks objective 0 as running, so this death counts against it.
        Game.eventIndex = 0;
        // Packs event code 6 into the low byte and 200 into the bits above it, with the hero as
        // the source.
        friend.dispatchEvent(6 | 200 << 8, Game.hero);
        GameHarness.frames(2);
        assertEquals(6, friend.state[0]);
        assertTrue(Game.missionEnded);
        assertEquals("MISSION FAILED", Game.message);
    }
}
