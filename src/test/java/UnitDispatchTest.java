import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit.advance and the draw pass (Unit.tick) send each kind of unit (state[0]) to its own
 * per-frame code: 1 the hero's controller, 2 the car update, 3 the AI driver, 4 the pedestrian's
 * behaviour, 5 and 7 the drawing of props and pickups, 6 the corpse timer.
 */
public class UnitDispatchTest {

    @Before
    public void startLevel() {
        GameHarness.start();
        GameHarness.frames(2);
    }


    /** A frame drawn as the canvas draws it. */
    private static void drawFrame() {
        Image screen = Image.createImage(MathUtil.screenWidth(), MathUtil.screenHeight());
        // The draw pass reads these statics, so all three must point at the fresh image before
        // Game.draw runs.
        MathUtil.graphics = MathUtil.screen = Util.EFFECT_LAYER = screen.getGraphics();
        Game.draw(screen.getGraphics());
    }

    /** The first unit of a kind within range pixels of the hero, or null. */
    private static Unit near(int kind, int range) {
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // Units whose stats[0] is -1 are skipped, and a corpse that is still live must not
            // show that value.
            if (u.state[0] == kind && u.stats[0] != -1
                    && Unit.approxLength(GameHarness.px(u.posX - Game.hero.posX), GameHarness.px(u.posY - Game.hero.posY)) < range) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void heroTakesTheKeys() {
        int x = Game.hero.posX;
        GameHarness.hold(4, 20);
        assertTrue(Game.hero.posX > x);
    }

    @Test
    public void carWithoutDriverCoastsToAStop() {
        Unit car = Game.spawnUnit(GameHarness.px(Game.hero.posX) + 60, GameHarness.px(Game.hero.posY) + 70, 2, 0, 2);
        car.speed = 2000;
        GameHarness.frames(1);
        // One frame must slow the car without stopping it, and after 100 more frames it must rest
        // at exactly 0.
        assertTrue(car.speed < 2000 && car.speed > 0);
        GameHarness.frames(100);
        assertEquals(0, car.speed);
    }

    @Test
    public void carWithDriverDrivesOff() {
        // The level must start with an AI-driven car within 260 pixels of the hero, or car is null
        // here.
        Unit car = near(3, 260);
        int x = car.posX;
        int y = car.posY;
        GameHarness.frames(50);
        assertTrue(car.posX != x || car.posY != y);
    }

    @Test
    public void pedestrianWalks() {
        Unit ped = Game.spawnUnit(GameHarness.px(Game.hero.posX) - 60, GameHarness.px(Game.hero.posY) + 40, 4, 0, 0);
        int x = ped.posX;
        int y = ped.posY;
        // It may pause or stare first: up to 16 s.
        for (int i = 0; i < 400 && ped.posX == x && ped.posY == y; i++) {
            GameHarness.frames(1);
        }
        assertTrue(ped.posX != x || ped.posY != y);
    }

    @Test
    public void propsAndPickupsAreDrawnAtTheirPlace() {
        // A prop of the per-cell table (speed2 not -1), as a map record of a group makes one:
        // kind, -, x, y, image, animation, altitude, -, flags, -, altitude, group, route group.
        Unit prop = Unit.allocate(new int[] {5, 0, GameHarness.px(Game.hero.posX) + 40, GameHarness.px(Game.hero.posY) + 40,
                0, 0, 0, 0, 0, 0, 0, 0, -1});
        Unit pickup = near(7, 120);
        GameHarness.frames(1);
        drawFrame();
        // A sprite sits at its world pixel position minus the map scroll.
        assertEquals(GameHarness.px(prop.posX) - TileMap.scrollX(0), prop.sprite.x);
        assertEquals(GameHarness.px(pickup.posY) - TileMap.scrollY(0), pickup.sprite.y);
    }

    @Test
    public void corpseIsClearedOffScreen() {
        Unit ped = Game.spawnUnit(GameHarness.px(Game.hero.posX) - 40, GameHarness.px(Game.hero.posY), 4, 0, 0);
        ped.dispatchEvent(7, Game.hero);
        assertEquals(6, ped.state[0]);
        GameHarness.frames(100);
        assertNotEquals(-1, ped.stats[0]);
        // Out of view, the corpse goes back to the pool.
        Game.hero.posX += MathUtil.toFixed(300);
        Game.centerOn(Game.hero.posX, Game.hero.posY);
        // (Released, it may at once be taken from the pool for another unit.)
        for (int f = 0; f < 200 && ped.state[0] == 6; f++) {
            GameHarness.frames(1);
        }
        assertNotEquals(6, ped.state[0]);
    }
}
