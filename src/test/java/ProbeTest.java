import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ProbeTest {
    @Test
    public void probe() {
        GameHarness.start();
        GameHarness.frames(1);
        int[][] at = {{342, 342}, {344, 232}, {288, 608}};
        for (int a = 0; a < at.length; a++) {
            GameHarness.moveHero(at[a][0] + 60, at[a][1] + 60);
            GameHarness.frames(3);
            Image screen = Image.createImage(MathUtil.screenWidth(), MathUtil.screenHeight());
            MathUtil.graphics = MathUtil.screen = Util.EFFECT_LAYER = screen.getGraphics();
            Game.draw(screen.getGraphics());
            int w = screen.getWidth(), h = screen.getHeight();
            int[] rgb = new int[w * h];
            screen.getRGB(rgb, 0, w, 0, 0, w, h);
            int want = rgb[(at[a][1] - TileMap.scrollY(0)) * w + (at[a][0] - TileMap.scrollX(0))] & 0xffffff;
            int x0 = 9999, y0 = 9999, x1 = -1, y1 = -1;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if ((rgb[y * w + x] & 0xffffff) == want) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
            System.out.println("prop " + at[a][0] + "," + at[a][1] + " colour " + Integer.toHexString(want) + " drawn " + (x0 + TileMap.scrollX(0)) + "," + (y0 + TileMap.scrollY(0)) + " - " + (x1 + TileMap.scrollX(0)) + "," + (y1 + TileMap.scrollY(0)));
        }
    }
}
