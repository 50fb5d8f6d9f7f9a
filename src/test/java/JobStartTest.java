import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 1, start: the level loads with the hero at its start and the city's units around him; each
 * frame the units advance, the ones in view are drawn in depth order, and the camera follows him.
 */
public class JobStartTest {


    /** Draws a frame as the canvas does, into an image it returns. */
    private static Image drawFrame() {
        Image screen = Image.createImage(MathUtil.screenWidth(), MathUtil.screenHeight());
        // All three statics point at the image's graphics, so drawing done through any of them
        // lands in this image.
        MathUtil.graphics = MathUtil.screen = Util.EFFECT_LAYER = screen.getGraphics();
        Game.draw(screen.getGraphics());
        return screen;
    }

    @Test
    public void cityAroundTheHeroDrawnInDepthOrderAndCameraFollows() {
        GameHarness.start();
        GameHarness.frames(3);
        assertEquals(TileMap.startX, GameHarness.px(Game.hero.posX));
        // The camera keeps the hero centred: with the hero at startX 392, scrollX is 392 minus
        // half the screen width.
        assertEquals(GameHarness.px(Game.hero.posX) - MathUtil.screenWidth() / 2, TileMap.scrollX(0));
        // Two people standing above and below the hero on the screen.
        Unit above = Game.spawnUnit(GameHarness.px(Game.hero.posX) - 30, GameHarness.px(Game.hero.posY) - 30, 4, 0, 0);
        Unit below = Game.spawnUnit(GameHarness.px(Game.hero.posX) + 30, GameHarness.px(Game.hero.posY) + 30, 4, 0, 0);
        // Fixed so they stay put and their screen order cannot change before the draw.
        above.isFixed = below.isFixed = true;
        GameHarness.frames(1);
        drawFrame();
        // The draw list runs from Unit.current along leader, back to front: units in view only,
        // the one higher on the screen first.
        int listed = 0;
        int[] order = new int[3];
        for (Unit u = Unit.current; u != null; u = u.leader) {
            int x = GameHarness.px(u.posX) - TileMap.scrollX(0);
            int y = GameHarness.px(u.posY) - TileMap.scrollY(0);
            // Every listed unit lies within 64 pixels of the screen, so units only partly in view
            // still count.
            assertTrue(x > -64 && x < 304 && y > -64 && y < 384);
            listed++;
            // Places are 1-based, so 0 means the unit was never listed; the check below needs all
            // three present and in order.
            order[0] = u == above ? listed : order[0];
            order[1] = u == Game.hero ? listed : order[1];
            order[2] = u == below ? listed : order[2];
        }
        assertTrue(0 < order[0] && order[0] < order[1] && order[1] < order[2]);
        int units = 0;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            units++;
        }
        // Some live units are off screen, so the draw list must be shorter than the unit list.
        assertTrue(units > listed);
        int x = Game.hero.posX;
        // Key 3 is left: after 60 frames he is further west and the camera has kept him centred.
        GameHarness.hold(3, 60);
        assertTrue(Game.hero.posX < x);
        assertEquals(GameHarness.px(Game.hero.posX) - MathUtil.screenWidth() / 2, TileMap.scrollX(0));
    }

    @Test
    public void carShadowIsSeeThrough() {
        // MicroEmulator's drawRGB copied the shadow's buffer as it was: a black square.
        GameHarness.start();
        // Placed 40 left of and 60 below the hero, so the whole 96-pixel square read below is on
        // screen.
        Unit car = Game.spawnUnit(GameHarness.px(Game.hero.posX) - 40, GameHarness.px(Game.hero.posY) + 60, 2, 0, 2);
        GameHarness.frames(2);
        Image screen = drawFrame();
        int x = GameHarness.px(car.posX) - TileMap.scrollX(0);
        int y = GameHarness.px(car.posY) - TileMap.scrollY(0);
        int[] rgb = new int[96 * 96];
        screen.getRGB(rgb, 0, 96, x - 48, y - 48, 96, 96);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off: any pixel with RGB exactly 0 fails.
            assertFalse((rgb[i] & 0xffffff) == 0);
        }
    }
}
