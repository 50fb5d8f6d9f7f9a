import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 16, doors and portals: walking into the subway stairs takes the hero to the other
 * entrance; walking into a building's door, while no objective runs, to the door of the building
 * it is paired with, and a locked door keeps him out. The view is rebuilt around him.
 */
public class JobDoorTest {

    @Before
    public void startLevel() {
        GameHarness.start();
        GameHarness.frames(2);
    }

    /**
     * Puts the hero at pixel (x, y) and centres the view there. He then walks north (key 1) for 40
     * frames, into whatever lies above.
     */
    private static void walkUpFrom(int x, int y) {
        Game.hero.posX = MathUtil.toFixed(x);
        Game.hero.posY = MathUtil.toFixed(y);
        Game.centerOn(Game.hero.posX, Game.hero.posY);
        GameHarness.hold(1, 40);
    }

    private static int heroBlock() {
        return TileMap.cellIndexAt(Game.hero.posX, Game.hero.posY);
    }

    @Test
    public void subwayStairsLeadToTheOtherEntrance() {
        walkUpFrom(928, 460);
        assertEquals(12, heroBlock());
        // He comes out facing away from the stairs, with the view around him.
        assertEquals(3, Game.hero.state[1]);
        // The view was rebuilt around him: its left edge is half a screen west of his pixel x.
        assertEquals(MathUtil.fromFixed(Game.hero.posX) - MathUtil.screenWidth() / 2,
                TileMap.scrollX(0));
    }

    @Test
    public void doorsLeadToThePairedBuildingUnlessLocked() {
        // No objective runs (doors are shut while one does): as after the last one.
        Game.eventIndex = -1;
        // With nextObjective past the last one, no objective can start while he walks.
        Game.nextObjective = Game.objectives.length;
        walkUpFrom(416, 250);
        assertEquals(13, heroBlock());
        walkUpFrom(672, 500);
        assertEquals(6, heroBlock());
        assertEquals("LOCKED", Game.message);
    }
}
