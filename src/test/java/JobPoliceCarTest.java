import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: at wanted level 2 a police car chases the hero (Unit.updateChase) and closes on him. */
public class JobPoliceCarTest {

    @Test
    public void aPoliceCarClosesOnTheWantedHero() {
        GameHarness.start();
        GameHarness.frames(1);
        // A police car (model 0) on the road north-east of the hero, heading west.
        Unit car = Game.spawnUnit(540, 406, 3, 8, 0);
        Game.rank = 2;
        boolean chased = false;
        int nearest = Integer.MAX_VALUE;
        for (int f = 0; f < 200; f++) {
            GameHarness.frames(1);
            chased |= car.state[6] == 9;
            nearest = Math.min(nearest, Unit.approxLength(MathUtil.toPixels(car.posX - Game.hero.posX),
                    MathUtil.toPixels(car.posY - Game.hero.posY)));
        }
        assertTrue(chased);
        assertTrue(nearest < 50);
    }
}
