package unnamed;

import com.veldator.commandos.Co;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support: MicroEmulator's device, so that Image, Graphics and RecordStore work, one Co
 * MIDlet whose own thread has ended, and the keys and ticks the play screen's loop gives the
 * engine.
 */
final class Game {

    static Co co;

    static synchronized Co start() {
        if (co == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return Game.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common common = new Common(context);
            common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            // The MIDlet's own loop ends at once; the tests call its steps themselves.
            Co.gameState = 100;
            co = new Co();
            try {
                co.gameThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            co.loadTitle();
            co.loadGameDisplay();
        }
        return co;
    }

    /** A key pressed as MicroEmulator sends it. */
    static void press(int keyCode) {
        Co.DIGITS.pressKey(keyCode);
    }

    static void release(int keyCode) {
        Co.DIGITS.holdKey(keyCode);
    }

    static void tap(GameEngine engine, int keyCode) {
        press(keyCode);
        tick(engine, 1);
        release(keyCode);
        tick(engine, 1);
    }

    /** n passes of the play screen's loop, 20 ms each. */
    static void tick(GameEngine engine, int n) {
        for (int i = 0; i < n; i++) {
            engine.handleKeys();
            GameScreen.gameTime += 20L;
            engine.update(GameScreen.gameTime);
        }
    }
}
