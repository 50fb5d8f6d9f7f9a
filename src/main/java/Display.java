import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas, which also holds a display setting (Display.scaleShift).
 * It runs the game loop: each frame it measures the time step, latches the keys (MathUtil),
 * calls Game.update() and repaints; paint hands the Graphics to Game.draw. Key events are turned
 * into the key numbers of MathUtil. (The MIDP display is javax.microedition.lcdui.Display.)
 */
class Display extends Canvas implements Runnable {

    /** Fixed-point shift: n << scaleShift is toFixed(n). */
    static final int scaleShift = MathUtil.SHIFT;

    /**
     * Full screen, so the whole display is the game's view. The canvas registers itself as
     * MathUtil.canvas, which Core.refresh repaints.
     */
    Display() {
        setFullScreenMode(true);
        MathUtil.canvas = this;
    }

    // ---- the game loop

    /** Starts the game loop on its own thread. */
    void start() {
        MathUtil.restartClock();
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long now = System.currentTimeMillis();
            // Time since the previous frame began, used as this frame's step.
            int elapsed = (int) (now - MathUtil.frameStart);
            MathUtil.frameStart = now;
            MathUtil.beginFrame(elapsed);
            try {
                Game.update();
            } catch (Exception e) {
                // An exception in one update is printed and the loop goes on, so one bad frame
                // does not stop the game.
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints waits for the pending paint to finish, so the next update never runs
            // while Game.draw is still drawing.
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // Sleeps out the rest of FRAME_PERIOD. A frame that overran still sleeps 1 ms so
                // that other threads get to run.
                Thread.sleep(spent < MathUtil.FRAME_PERIOD ? MathUtil.FRAME_PERIOD - spent : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        MathUtil.graphics = g;
        // The same Graphics goes to every field the drawing code reads it from.
        MathUtil.screen = g;
        Util.EFFECT_LAYER = g;
        try {
            Game.draw(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- keys

    protected void keyPressed(int keyCode) {
        MathUtil.keyEvent(MathUtil.keyNumber(keyCode, gameAction(keyCode)), true);
    }

    protected void keyReleased(int keyCode) {
        MathUtil.keyEvent(MathUtil.keyNumber(keyCode, gameAction(keyCode)), false);
    }

    /** A key held while the canvas is hidden would never see its release. */
    protected void hideNotify() {
        MathUtil.clearKeys();
    }

    private int gameAction(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for a key code the device does not
            // know; 0 then stands for no game action.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
