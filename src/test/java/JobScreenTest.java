import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * What the screen shows over the city, played through the game's own code on the shipped level:
 * the HUD and overlays (job 20) and the effects (job 22).
 */
public class JobScreenTest {

    @Before
    public void start() {
        GameHarness.start();
        GameHarness.frames(1);
    }


    /** Draws a frame as the canvas does and returns its pixels (240 x 320). */
    private static int[] draw() {
        // 240 x 320 matches the bounds used below. Both MathUtil graphics fields point at this
        // image so the game draws into it.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        MathUtil.graphics = g;
        MathUtil.screen = g;
        Game.draw(g);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** Pixels of the marker colours (white, red, yellow, green) in the box of half size r around (x, y). */
    private static int marks(int[] pixels, int x, int y, int r) {
        int n = 0;
        // The box is clipped to the screen, so a marker near an edge counts only its visible part.
        for (int j = Math.max(0, y - r); j < Math.min(320, y + r); j++) {
            for (int i = Math.max(0, x - r); i < Math.min(240, x + r); i++) {
                // Alpha is masked off so only the RGB is compared.
                int c = pixels[j * 240 + i] & 0xffffff;
                n += c == 0xffffff || c == 0xff0000 || c == 0xffff00 || c == 0x00ff00 ? 1 : 0;
            }
        }
        return n;
    }

    /** Pixels of colour c in the box (x, y, w, h) of the screen. */
    private static int count(int[] pixels, int c, int x, int y, int w, int h) {
        int n = 0;
        for (int j = Math.max(0, y); j < Math.min(320, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(240, x + w); i++) {
                n += (pixels[j * 240 + i] & 0xffffff) == c ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * The hero walks east from the start into the southbound lane east of the plaza, where a car
     * coming south stops before him, within the 128 pixels of a lock.
     */
    private static Unit theCarThatStops() {
        // Key 4 held for 134 frames walks him east into the lane.
        GameHarness.hold(4, 134);
        Unit car = null;
        for (int f = 0; f < 25 * 30 && car == null; f++) {
            GameHarness.frames(1);
            for (Unit u = Unit.firstUnit; u != null; u = u.next) {
                // A stopped car (state 3, speed 0) above the hero, within 110 pixels and 12 either
                // side of his column. 110 is inside the 128 of a lock.
                if (u.state[0] == 3 && u.speed == 0 && u.posY < Game.hero.posY
                        && u.posY > Game.hero.posY - MathUtil.toFixed(110)
                        && Math.abs(u.posX - Game.hero.posX) < MathUtil.toFixed(12)) {
                    car = u;
                }
            }
        }
        assertNotNull(car);
        return car;
    }

    /** The hero locks onto that car (keypad 0). */
    private static void lockOntoTheCarThatStops() {
        theCarThatStops();
        GameHarness.hold(6, 1);
        // Mode 11 is the lock. The loops below run while it lasts.
        assertEquals(11, Unit.mode);
    }

    @Test
    public void aChangeOfModeKeepsTheBarThatIsShown() {
        // The hero's health meter (red) stands in the bar at the top of the screen.
        GameHarness.frames(15);
        // Red 0xff2020 in the top-left 60 x 20 is the health meter.
        assertTrue(count(draw(), 0xff2020, 0, 0, 60, 20) > 0);
        // He pushes north against the parked car at (180, 376) until he slides on (a change of
        // mode, Unit.setAction, that asks the bar to slide in): the bar that is in stays in.
        GameHarness.moveHero(180, 410);
        MathUtil.keyEvent(1, true);
        for (int f = 0; f < 30; f++) {
            GameHarness.frames(1);
            // Checked on every frame of the push: the bar must never slide out.
            assertTrue("frame " + f, count(draw(), 0xff2020, 0, 0, 60, 20) > 0);
        }
        MathUtil.keyEvent(1, false);
        GameHarness.frames(30);
        // He takes the car (keypad 0) from 40 pixels below it: the bar slides out; he gets out:
        // it slides back in.
        GameHarness.moveHero(180, 416);
        GameHarness.frames(1);
        GameHarness.hold(6, 1);
        // Each frame is also drawn, as the canvas does, before the bar is checked.
        for (int f = 0; f < 60; f++) {
            GameHarness.frames(1);
            draw();
        }
        assertNotNull(Game.driver);
        // Fully out while he drives: no meter pixels at all.
        assertEquals(0, count(draw(), 0xff2020, 0, 0, 60, 20));
        GameHarness.hold(6, 1);
        for (int f = 0; f < 15; f++) {
            GameHarness.frames(1);
            draw();
        }
        assertTrue(count(draw(), 0xff2020, 0, 0, 60, 20) > 0);
    }

    @Test
    public void theTheftBarFillsFromEmptyDuringTheLock() {
        lockOntoTheCarThatStops();
        // The bar (Game.drawStatusBar) stands 29 pixels above the hero, 30 pixels long inside: it
        // starts empty and fills up as the lock goes on.
        int first = -1;
        int most = 0;
        while (Unit.mode == 11) {
            int[] pixels = draw();
            // His screen position is his pixel position less the view origin.
            int x = MathUtil.toPixels(Game.hero.posX) - TileMap.originX(0);
            int y = MathUtil.toPixels(Game.hero.posY) - TileMap.originY(0);
            // Yellow pixels on the bar's single row, 30 wide from x - 15.
            int fill = count(pixels, 0xffff00, x - 15, y - 29, 30, 1);
            if (first < 0 && fill > 0) {
                first = fill;
            }
            most = Math.max(most, fill);
            GameHarness.frames(1);
        }
        // The first fill is under 5 of 30 pixels, so it began near empty. At least 28 means it all
        // but filled.
        assertTrue("first " + first, first > 0 && first < 5);
        assertTrue("most " + most, most >= 28);
    }

    @Test
    public void theHeroShoutsAtTheDriverHeHaulsOut() {
        lockOntoTheCarThatStops();
        // From half the lock a bubble (Unit.showMessage) stands 64 pixels above the hero: white,
        // as wide as its text.
        int widest = 0;
        while (Unit.mode == 11) {
            int[] pixels = draw();
            int x = Game.hero.sprite.x;
            int y = Game.hero.sprite.y - 64;
            // Scans the 20 rows above the point, 120 pixels wide. The widest white row over the
            // lock must pass 30.
            for (int row = y - 20; row < y; row++) {
                widest = Math.max(widest, count(pixels, 0xffffff, x - 60, row, 120, 1));
            }
            GameHarness.frames(1);
        }
        assertTrue("widest " + widest, widest > 30);
    }

    @Test
    public void theTargetOfTheHerosGunShowsItsHealthTriangles() {
        Unit man = null;
        for (Unit u = Unit.firstUnit; u != null && man == null; u = u.next) {
            if (u.state[0] == 4 && (u.flags & 0x20) == 0 && u.state[2] < 0) {
                man = u;
            }
        }
        assertNotNull(man);
        GameHarness.moveHero(MathUtil.toPixels(man.posX) - 50, MathUtil.toPixels(man.posY));
        Game.hero.state[1] = 0;
        // Slot 1 holds 2 << 16 | 12 = 131084, and weapon 1 is drawn. Heading 0 faces him east, at
        // the man 50 pixels on.
        Game.ammoSlots[1] = 2 << 16 | 12;
        Game.hero.state[3] = 1;
        GameHarness.frames(1);
        // Fire: the hero aims (mode 5) at the best target in front of him and shoots.
        MathUtil.keyEvent(5, true);
        GameHarness.frames(3);
        MathUtil.keyEvent(5, false);
        Unit target = Game.hero.target2;
        assertNotNull(target);
        // The message is emptied so no text adds white to the marker count.
        Game.message = "";
        // The triangles stand round a point 39 pixels above a person (Unit.drawSelectionMarker).
        int x = MathUtil.toPixels(target.posX) - TileMap.cameraX(0);
        int y = MathUtil.toPixels(target.posY) - TileMap.cameraY(0) - 39;
        int marked = marks(draw(), x, y, 40);
        Game.hero.target2 = null;
        // Drawn with and without the target: the markers must add more than 8 marker-coloured
        // pixels.
        assertTrue(marked > marks(draw(), x, y, 40) + 8);
    }

    @Test
    public void damagedCarsSmokeWalkersLeaveFootprintsAndSplash() {
        // A parked car hurt below 45% gets a smoke and fire sprite, drawn beside it.
        Unit car = null;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            if (u.state[0] == 2) {
                car = u;
            }
        }
        assertNotNull(car);
        GameHarness.moveHero(GameHarness.px(car.posX), GameHarness.px(car.posY) + 40);
        GameHarness.frames(1);
        // No orange (0xff8000) anywhere before the damage.
        assertEquals(0, count(draw(), 0xff8000, 0, 0, 240, 320));
        // Leaves health at stats[1] * 40 / 100, e.g. 400 where stats[1] is 1000, under the 45%
        // line.
        car.takeDamage(car.stats[0] - car.stats[1] * 40 / 100);
        // A state[18] of 0 or more holds the smoke sprite.
        assertTrue(car.state[18] >= 0);
        // On screen: the orange puffs of sprite set 55 (Unit.drawSprites).
        GameHarness.frames(1);
        assertTrue(count(draw(), 0xff8000, 0, 0, 240, 320) > 0);
        // Across the park's grass the hero leaves footprints, and he splashes into the pond.
        GameHarness.moveHero(96, 150);
        GameHarness.hold(4, 10);
        int prints = 0;
        // Six slots of four. The third of each is nonzero where a footprint is set.
        for (int slot = 0; slot < 24; slot += 4) {
            prints += Game.hero.masks[slot + 2] != 0 ? 1 : 0;
        }
        assertTrue(prints > 0);
        // No splash yet on the grass. 15 more frames east reach the pond.
        assertEquals(0, Game.widths[0]);
        GameHarness.hold(4, 15);
        assertTrue(Game.widths[0] != 0);
    }
}
