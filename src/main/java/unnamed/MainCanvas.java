/*
 * Full-screen Nokia canvas that passes painting, key presses and releases, and show/hide notices
 * to its ScreenManager, and ignores pointer events and key repeats.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas {

    /**
     * Must be set before the canvas is shown or gets keys, since each forwarding method
     * dereferences it.
     */
    public ScreenManager view;

    public final void paint(Graphics g){
        view.render(g);
    }

    public final void pointerDragged(int startX, int startY){}

    public final void pointerPressed(int startX, int startY){}

    public final void pointerReleased(int startX, int startY){}

    public final void keyPressed(int keyCode){
        view.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode){
        view.releaseKey(keyCode);
    }

    public final void keyRepeated(int keyCode){}

    public final void hideNotify(){
        view.hide();
    }

    public final void showNotify(){
        view.show();
    }

}
