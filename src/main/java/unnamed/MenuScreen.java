package unnamed;

import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

/**
 * The screens outside play, by screenId: -2 the logo, -1 the loading bar, 0 the title and main
 * menu, 22 the instructions and 23 the about text. start() runs the screen until the user picks;
 * the item sets Co's next state.
 */
public final class MenuScreen extends ScreenManager {

    public static int screenId;
    public static int frameCount;
    public static boolean finished;

    private final Co game;
    private Bitmap logo;
    private Bitmap lz;
    // The menu items, each named by the string that labels it.
    private int[] items;
    private int selected;
    private static boolean musicPlayed;

    public MenuScreen(Co game, int screenId) {
        this.game = game;
        logo = game.logoImage;
        lz = game.lzImage;
        MenuScreen.screenId = screenId;
        if (Co.readRecord("CSound") && Co.recordText.equals("NO")) {
            SoundManager.getInstance().enabled = false;
        }
    }

    public final void setScreen(int id) {
        // The logo stays up for two seconds from loadLogo.
        while (screenId == -2 && System.currentTimeMillis() - game.logoStartTime < 2000L) {
            pause(50L);
        }
        game.logoFinished = true;
        logo = null;
        lz = null;
        screenId = id;
        selected = 0;
        if (id == 0) {
            items = game.loadRecord() ? new int[] {104, 105, 97, 106, 107, 98} : new int[] {104, 97, 106, 107, 98};
        } else if (id == 22 || id == 23) {
            Co.setWrappedText(Co.infoText, 11, 150);
        }
    }

    public final void start() {
        finished = false;
        // The menu music plays when the title first shows; Co.returnToMenu plays it after a game.
        if (screenId == 0 && !musicPlayed) {
            musicPlayed = true;
            Co.playSound(Co.soundIds[0], false);
        }
        while (!finished) {
            while (Co.DIGITS.hasData && !finished) {
                char key = Co.DIGITS.nextChar();
                if (Co.DIGITS.currentKey == 0) {
                    handleKey(key);
                }
            }
            frameCount++;
            show();
            canvas.serviceRepaints();
            pause(50L);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private void handleKey(char key) {
        boolean up = key == '\u0005' || key == '2';
        boolean down = key == '\u0006' || key == '8';
        if (screenId == 22 || screenId == 23) {
            if (up || down) {
                Co.advanceText(Math.max(0, Co.textScroll + (up ? -1 : 1)));
            } else {
                Co.enterScreen(0);
                finished = true;
            }
        } else if (screenId == 0) {
            if (up || down) {
                selected = (selected + (up ? items.length - 1 : 1)) % items.length;
            } else if (key == '\u0002' || key == '5' || key == '\u0000') {
                pick(items[selected]);
            }
        }
    }

    private void pick(int item) {
        switch (item) {
            case 104:
            case 105:
                // A new game starts at level 0, stage 0; Continue at the saved stage.
                Co.newGameChosen = item == 104;
                Co.continueChosen = item == 105;
                Co.stopSound();
                screenId = -1;
                Co.gameState = 4;
                break;
            case 97:
                SoundManager.getInstance().toggleEnabled();
                Co.saveSoundSetting();
                return;
            case 106:
                Co.gameState = 7;
                break;
            case 107:
                Co.gameState = 6;
                break;
            default:
                Co.gameState = 9;
        }
        finished = true;
    }

    public final void render(Graphics g) {
        resetClip(g);
        if (screenId == -2) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, FontTable.screenWidth, FontTable.screenHeight);
            if (logo != null) {
                g.drawImage(logo.image, FontTable.screenWidth / 2, 80, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(lz.image, FontTable.screenWidth / 2, 170, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (screenId == -1) {
            g.setColor(0);
            g.fillRect(0, 0, FontTable.screenWidth, FontTable.screenHeight);
            Co.font.drawText(g, Co.getStringAt(94), 88, 90, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(Co.loadingProgress == 300 ? 0xFF0000 : 0xFFFFFF);
            g.drawRect(20, 104, 136, 8);
            g.fillRect(22, 106, Math.min(Co.loadingProgress, 104) * 133 / 104, 5);
        } else {
            Co.drawSplash(g);
            if (screenId == 0) {
                for (int i = 0; i < items.length; i++) {
                    String label = Co.getStringAt(items[i]);
                    if (items[i] == 97) {
                        label += Co.getStringAt(SoundManager.getInstance().enabled ? 99 : 100);
                    }
                    Co.font.drawText(g, label, 88, 110 + i * 15, Graphics.HCENTER | Graphics.TOP);
                }
                Co.goldStarSprite.offsetX = 20;
                Co.goldStarSprite.offsetY = 108 + selected * 15;
                Co.goldStarSprite.drawAtTime(g, System.currentTimeMillis());
                resetClip(g);
                Co.missionBookSprite.drawAt(g, 1, 5, 160);
            } else {
                Co.font.drawText(g, Co.textChars, Co.wrappedLines, 8, 50, 150, Graphics.LEFT | Graphics.TOP, Co.textScroll, Co.textWindow);
                GameScreen.drawScrollBar(g, 164, 50, 50 + 11 * Co.fontSize, 3, Co.textDone, Co.textActive);
            }
        }
    }
}
