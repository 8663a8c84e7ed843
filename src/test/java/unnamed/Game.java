package unnamed;

import com.veldator.commandos.Co;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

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

    /**
     * Synchronized and cached, so all tests share one emulator and one Co.
     */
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

                // Images and data come from the test classpath.
                public InputStream getResourceAsStream(String name) {
                    return Game.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common common = new Common(context);
            // Record stores are kept in memory, so saves made by tests stay off disk.
            common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // The record store manager is set up before Co is made and reads its records.
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            // The MIDlet's own loop ends at once; the tests call its steps themselves.
            Co.gameState = 100;
            co = new Co();
            try {
                // Waits for the MIDlet's thread to end, so only the test drives Co from here on.
                co.gameThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Loads what the MIDlet's loop would have loaded before play.
            co.loadTitle();
            co.loadGameDisplay();
        }
        return co;
    }

    private static Image screen;

    /** A new game through the engine as Co.initGameLogic starts it: level 0, stage 0, its country text. */
    static GameEngine newGame() {
        start();
        GameEngine engine = new GameEngine(co);
        co.gameLogic = engine;
        Co.gameScreen = new GameScreen(co);
        GameScreen.resetTimers();
        engine.reset();
        // resume() sets continueChosen first, so beginGame starts at the saved stage rather than
        // level 0, stage 0.
        Co.newGameChosen = !Co.continueChosen;
        engine.beginGame();
        return engine;
    }

    /** Continue from the menu: the stage saved as "level#stage". */
    static GameEngine resume() {
        start();
        // Fills savedLevel and savedStage from the save before the game starts.
        co.loadRecord();
        Co.continueChosen = true;
        GameEngine engine = newGame();
        // Cleared so later newGame calls start at stage 0 again.
        Co.continueChosen = false;
        return engine;
    }

    /** Taps through the texts and the objectives tour until the mission is played. */
    static GameEngine play(GameEngine engine) {
        // Bounded at 20 taps, so a game that never reaches state 0 ends the loop.
        for (int i = 0; i < 20 && GameEngine.state != 0; i++) {
            tap(engine, -5);
            tick(engine, 10);
        }
        tick(engine, 5);
        return engine;
    }

    /** Makes the unit of the type the active one with 9, and stands it on the floor of a cell. */
    static Player2 unit(GameEngine engine, int type, int col, int row) {
        for (int i = 0; i < 3 && !GameEngine.activeUnit.isType(type) && GameEngine.state == 0; i++) {
            // 9 switches only once the unit's last action is over
            tick(engine, 40);
            tap(engine, '9');
        }
        Player2 unit = GameEngine.activeUnit;
        // x is the middle of a 22-pixel cell and y its floor. Cell (6, 6) gives (143, 152).
        unit.setPosition(col * 22 + 11, row * 22 + 20);
        // Centres the view on the unit and redraws the map for it.
        Co.viewX = unit.baseX;
        Co.viewY = unit.baseY;
        Co.renderMap();
        tick(engine, 5);
        return unit;
    }

    /** Holds a key for n passes. */
    static void hold(GameEngine engine, int keyCode, int n) {
        press(keyCode);
        tick(engine, n);
        release(keyCode);
        // One more pass lets the engine see the release.
        tick(engine, 1);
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
            // Keys are read even while paused so pause menus answer. Game time stands still while
            // paused.
            if (!GameScreen.paused) {
                GameScreen.gameTime += 20L;
                engine.update(GameScreen.gameTime);
            }
            if (screen == null) {
                // One 176 x 208 image is reused for every pass.
                screen = Image.createImage(176, 208);
            }
            Co.gameScreen.render(screen.getGraphics());
        }
    }
}
