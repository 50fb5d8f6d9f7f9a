import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 2, walk: the hero walks 8 ways with the direction keys, slides along walls, steps round
 * people, stops at props, takes the stairs and is shown as a shade under a roof.
 */
public class JobWalkTest {

    @Before
    public void startLevel() {
        GameHarness.start();
        GameHarness.frames(2);
    }


    private static void place(int x, int y) {
        Game.hero.posX = MathUtil.toFixed(x);
        Game.hero.posY = MathUtil.toFixed(y);
        // Centring the camera and running one frame lets the moved hero settle before the test
        // acts.
        Game.centerOn(Game.hero.posX, Game.hero.posY);
        GameHarness.frames(1);
    }

    /** The colour drawn at the middle of the hero. */
    private static int heroColour() {
        Image screen = Image.createImage(MathUtil.screenWidth(), MathUtil.screenHeight());
        MathUtil.graphics = MathUtil.screen = Util.EFFECT_LAYER = screen.getGraphics();
        Game.draw(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, GameHarness.px(Game.hero.posX) - TileMap.scrollX(0),
                GameHarness.px(Game.hero.posY) - TileMap.scrollY(0), 1, 1);
        // Alpha is masked off.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void eightDirections() {
        // In the car park, clear all round.
        place(150, 460);
        // Keys: 4 right, 9 keypad 3 (up-right), 1 up, 7 keypad 1, 3 left, 13 keypad 7, 2 down,
        // 15 keypad 9; each with the x and y signs of its way.
        int[][] ways = {{4, 1, 0}, {9, 1, -1}, {1, 0, -1}, {7, -1, -1}, {3, -1, 0}, {13, -1, 1},
                {2, 0, 1}, {15, 1, 1}};
        for (int i = 0; i < ways.length; i++) {
            int x = Game.hero.posX;
            int y = Game.hero.posY;
            // Each way is held 12 frames.
            GameHarness.hold(ways[i][0], 12);
            // Compared in whole pixels, so a move of less than a pixel counts as none.
            assertEquals(ways[i][1], sign(GameHarness.px(Game.hero.posX) - GameHarness.px(x)));
            assertEquals(ways[i][2], sign(GameHarness.px(Game.hero.posY) - GameHarness.px(y)));
        }
    }

    private static int sign(int n) {
        return n > 0 ? 1 : n < 0 ? -1 : 0;
    }

    @Test
    public void slidesAlongAWallAndStepsRoundAPerson() {
        // Up-right into the foot of the building of block 6: he slides along it.
        place(650, 500);
        GameHarness.hold(9, 60);
        // He stays below y 480, so he never went through the wall, yet passes x 680: he slid east
        // along it.
        assertTrue(GameHarness.px(Game.hero.posY) > 480 && GameHarness.px(Game.hero.posX) > 680);
        // A person stands in his way up the plaza; he goes round and on.
        place(392, 560);
        Unit person = Game.spawnUnit(392, 520, 4, 0, 0);
        // Fixed so the person cannot step out of his way.
        person.isFixed = true;
        GameHarness.hold(1, 70);
        // 515 is above the person at 520: he got past.
        assertTrue(GameHarness.px(Game.hero.posY) < 515);
    }

    @Test
    public void stopsAtATrafficLight() {
        // Up the plaza into the traffic light at (342, 342), 16 pixels square: he comes up to
        // it and stops there, never in it (his box is 14 pixels square).
        place(342, 380);
        // The key is held by hand so his box can be checked after every frame.
        MathUtil.keyEvent(1, true);
        for (int f = 0; f < 60; f++) {
            GameHarness.frames(1);
            int x = GameHarness.px(Game.hero.posX);
            int y = GameHarness.px(Game.hero.posY);
            // The light spans 334 to 350 each way (342 plus or minus 8); his box is his position
            // plus or minus 7. Any overlap fails.
            assertFalse(x + 7 > 334 && x - 7 < 350 && y - 7 < 350 && y + 7 > 334);
        }
        MathUtil.keyEvent(1, false);
        // From 380 he must have come up more than 20 pixels.
        assertTrue(GameHarness.px(Game.hero.posY) < 360);
    }

    @Test
    public void stairsUpAndDown() {
        place(424, 460);
        GameHarness.hold(1, 30);
        assertEquals(1, Game.hero.altitude);
        GameHarness.hold(1, 20);
        assertEquals(2, Game.hero.altitude);
        GameHarness.hold(2, 50);
        assertEquals(0, Game.hero.altitude);
    }

    @Test
    public void underTheCanopyHeIsAShade() {
        place(672, 154);
        int seen = heroColour();
        GameHarness.hold(1, 40);
        int hidden = heroColour();
        // Only the blue channel is compared: under the roof it must be darker.
        assertTrue((hidden & 0xff) < (seen & 0xff));
    }
}
