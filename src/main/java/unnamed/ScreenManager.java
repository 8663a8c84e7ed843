package unnamed;

import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens the one MainCanvas shows: the canvas forwards painting, keys and visibility
 * to the screen set as its view.
 */
public abstract class ScreenManager {

    /**
     * One canvas, made when the class loads, is shared by every screen.
     */
    public static MainCanvas canvas = new MainCanvas();

    public static void setScreen(ScreenManager screen) {
        // Only the screen set last receives the canvas's painting and keys.
        canvas.view = screen;
    }

    public static void resetClip(Graphics g) {
        // Resets any clip left by earlier drawing to the full screen.
        g.setClip(0, 0, FontTable.screenWidth, FontTable.screenHeight);
    }

    public abstract void render(Graphics g);

    public void show() {
        repaintScreen();
    }

    public final void repaintScreen() {
        canvas.repaint();
    }

    public void pressKey(int keyCode) {
        Co.DIGITS.pressKey(keyCode);
    }

    public void releaseKey(int keyCode) {
        Co.DIGITS.holdKey(keyCode);
    }

    public void hide() {
    }
}
