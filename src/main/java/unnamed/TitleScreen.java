package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The screen shown before anything is loaded: an empty screen.
 */
public final class TitleScreen extends ScreenManager {

    public final void render(Graphics g) {
        resetClip(g);
        // The clip is reset first so the black fill covers the whole screen.
        g.setColor(0);
        g.fillRect(0, 0, FontTable.screenWidth, FontTable.screenHeight);
    }
}
