/*
 * Draws every frame of the game and runs its main loop. run builds a wall clock that leaves out
 * paused time and advances gameTime in fixed 20 ms steps, calling the game logic update for each
 * step, then repaints. render hands each paint to renderScene, which picks layers from
 * GameEngine.state and subState and draws them in a fixed back-to-front order. The last layer is a
 * letterbox or border. The drawing helpers share static state: the view origin offsetX and
 * offsetY, the clocks, the particle table, ringFrame, and the offsetX and offsetY fields of the Co
 * sprites, which each helper sets just before drawFrame. Pausing goes through setPaused, whose
 * pause and resume calls must pair up so that pausedTotalMillis stays correct.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

/**
 * Screen for the running game. render, hide and the two key methods forward to renderScene,
 * pauseIfRunning and Co.DIGITS, and run is the frame loop.
 */
public final class GameScreen extends ScreenManager {

    /**
     * Supplies gameLogic, whose handleKeys and update methods run calls every loop pass, so it
     * must be non-null before run starts.
     */
    public Co game;
    /**
     * Simulated milliseconds. Only run advances it, by 20 per logic step, and resetTimers sets it
     * back to 0. Blinks, explosion timing, ring pulses and the HUD bars all read it.
     */
    public static long gameTime;

    /**
     * Loop flag for run. The catch-up loop checks it too, so clearing it stops the loop after the
     * current logic step.
     */
    public static boolean running;
    /**
     * Set again from the current Graphics before each use in fillQuad and drawAimLines, because
     * the wrapper belongs to that Graphics object.
     */
    public static DirectGraphics directGraphics;
    /**
     * Fixed-point width with 10 fractional bits for the closing side bars of the state 6 wipe. It
     * grows by 400 per drawn frame, so after 10 frames it is 4000, and 4000 >> 10 gives 3 px bars.
     * Nothing in this class resets it.
     */
    public int wipeWidth;
    /**
     * Sway sign for the sight. Each sway flips it between 1 and -1, starting from 1 because the
     * field begins at 0.
     */
    public int direction;
    /**
     * Advances 20 per unpaused loop pass, not per logic step, and returns to 0 once it passes
     * 20000. The god-mode banner timeout and the wipe read it.
     */
    public static long frameTimer;
    /**
     * Toggled on every reticle draw. The sight only sways on the frames where it turns from false
     * to true, which is every second frame.
     */
    public boolean blinkFlag;
    /**
     * System time minus all paused time: the target that gameTime chases in run. It stays frozen
     * while paused, so the clock and the alarm flashes also stop.
     */
    public static long wallClockMillis;
    /**
     * 20 particles, each stored as [x << 10, y << 10, angle]. drawParticles seeds them while a
     * charge is being placed and moves them after the explosion frames.
     */
    public static int[][] particles = new int[20][3];
    /**
     * Both colours are passed as ARGB to fillQuad, and drawParticles sets them again before every
     * particle.
     */
    public static int particleColorA;
    public static int particleColorB = 0;
    /**
     * drawTargetMarker also writes this index into ringRadii, which has 10 entries, and
     * drawMinimapScreen uses it for its own 6-entry table. The minimap therefore wraps any value
     * above 5 back to 0.
     */
    public static int ringFrame; // ring index currently displayed
    /**
     * Only pickRingIndex chooses the index, and it always returns a value from 0 to 9, so all 10
     * entries can be used.
     */
    public static final int[] ringRadii = {4, 10, 6, 0, -4, -6, -8, -10, -14, -18}; // size deltas for the pulsing ring
    /**
     * Set by setPaused(true). setPaused(false) subtracts it from the current time to measure the
     * pause.
     */
    public static long pauseStartMillis;
    /**
     * Sum of every pause span plus any time skipped by the catch-up limit in run. wallClockMillis
     * subtracts it.
     */
    public static long pausedTotalMillis;
    public static boolean paused;


    /**
     * Top-left of the 176x176 play view on screen. The default offsetY of 32 leaves the strip
     * above the view for the HUD, which drawHud paints from y 0.
     */
    public static short offsetX = 0;
    public static short offsetY = 32;
    /**
     * Added to the y of world effects such as the placement icon, the explosion and the detection
     * bar.
     */
    public static short hudYOffset = 0;
    /**
     * Height of the black strip from y 106 to the bottom of the screen. drawObjectiveList uses it
     * to cover sprites that spill below its 66 px map window.
     */
    public static final int bottomPanelHeight = FontTable.screenHeight - 106;

    /**
     * Flat list of x,y pairs. drawMenuScreen draws briefingSprite frame k at pair k, so the 30
     * values give 15 positions for frames 0 to 14.
     */
    public static final int[] pathPoints = {0, 0, 0, 185, 0, 20, 0, 60, 0, 100, 0,
            140, 0, 174, 163, 168, 163, 140, 163, 100, 163, 60, 158, 20,
            139, 163, 137, 20, 66, 20};
    /**
     * The briefing loop runs while the index is below pathPoints.length - pathTrim. With 1, the
     * last pair (index 28 < 29) is still drawn. With 2 it is dropped (28 < 28 fails), leaving 14
     * frames.
     */
    public static int pathTrim = 1;
    public static int noteTextLines = 9;
    // Layout of the ready overlay, the mission text and the briefing buttons
    public static int mapTextWidth = 165;
    /**
     * The minimap screen draws the mission text at mapX, mapY in mapTextWidth. Its scroll bar
     * track runs 20 px from mapY + 5 at x 170.
     */
    public static int mapX = 4;
    public static int mapY = 130;
    public static int mapTextLines = 7;
    /**
     * The ready overlay fills this rectangle with a translucent quad, and labelX, labelY place
     * string 94 over it.
     */
    public static int popupX = 20;
    public static int popupY = 180;
    public static int popupWidth = 136;
    public static int popupHeight = 20;
    public static int labelX = 58;
    public static int labelY = 190;
    /**
     * The briefing draws missionBookSprite frame 2 at button A and frame 3 at button B.
     */
    public static int buttonAX = 2;
    public static int buttonAY = 158;
    public static int buttonBX = 160;
    public static int buttonBY = 158;

    public GameScreen(Co game) {
        this.game = game;
    }

    /**
     * Clears the pause state and the three game clocks. It leaves wallClockMillis alone; the next
     * pass of run rebuilds it, and the 100 ms catch-up limit then stops the jump from time 0 from
     * running thousands of updates.
     */
    public static void resetTimers() {
        paused = false;
        pausedTotalMillis = 0L;
        frameTimer = 0L;
        gameTime = 0L;
    }

    /**
     * Draws a scroll bar only while the text is scrolling or finished. The track goes from y to y2
     * at column x, w wide, and the thumb position comes from Co.textScroll.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int y2, int w, boolean textDone, boolean textActive) {
        g.setColor(0xFFFF0000);
        if (textDone || textActive) {
            int trackHeight = y2 - y;
            // thumbHeight is kept scaled by 100 for precision. It is divided by 100 when drawn,
            // and the scroll position is multiplied by it before dividing. Example: a track of 40
            // with textLength 12 and textLines 4 gives 40 * 100 / 9 = 444, which draws a thumb 4
            // px tall that moves 4.44 px per scroll step. A textLength of textLines - 1 divides by
            // zero.
            int thumbHeight = trackHeight * 100 / (Co.textLength - Co.textLines + 1);
            g.setColor(0xFFFFFFFF);
            g.drawRect(x, y, w, trackHeight);
            // The thumb's top is one pixel inside the track, plus textScroll times the scaled
            // step. For example, with a step of 444 and scroll 3, the top is y + 1332 / 100 + 1 =
            // y + 14.
            g.fillRect(x + 1, y + Co.textScroll * thumbHeight / 100 + 1, w - 1, thumbHeight / 100);
        }
    }

    /**
     * Frame drawing used instead of fillLetterbox when Co.lowMemory is set. In normal states it
     * draws a white outline around the 176x208 area and two black outlines just outside it. In
     * state 7 or subState 2 it blacks out the screen to the right of x 176 and below y 208.
     */
    private static void drawFrameBorders(Graphics g) {
        ScreenManager.resetClip(g);
        if (GameEngine.state != 7 && GameEngine.subState != 2) {
            g.setColor(0xFFFFFFFF);
            g.drawRect(0, 0, 176, 208);
            g.setColor(0xFF000000);
            g.drawRect(-1, -1, 178, 210);
            g.drawRect(-2, -2, 180, 212);
        } else {

            g.setColor(0xFF000000);
            g.fillRect(0, 0, FontTable.screenWidth, 0);
            g.fillRect(0, 0, 0, FontTable.screenHeight);
            g.fillRect(176, 0, FontTable.screenWidth - 176,
                    FontTable.screenHeight);
            g.fillRect(0, 208, FontTable.screenWidth,
                    FontTable.screenHeight - 208);
        }
    }

    /**
     * Fills a rectangle as a four-point polygon through DirectGraphics. That call takes an ARGB
     * colour, so the alpha byte gives translucency, which Graphics.fillRect cannot do. The current
     * Graphics colour is not used or changed.
     */
    private static void fillQuad(Graphics g, int x, int y, int w, int h, int color) {
        int[] xPoints = {x, x + w, x + w, x};
        int[] yPoints = {y, y, y + h, y + h};
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
    }

    /**
     * Clips drawing to the 176x208 game area at the top-left of the screen.
     */
    private static void clipToScreen(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    /**
     * The letterbox used when Co.lowMemory is false. It blacks out everything right of x 176 and
     * everything below the game area.
     */
    private static void fillLetterbox(Graphics g) {
        ScreenManager.resetClip(g);
        g.setColor(0xFF000000);

        g.fillRect(0, 0, FontTable.screenWidth, 0);
        g.fillRect(0, 0, 0, FontTable.screenHeight);
        g.fillRect(176, 0, FontTable.screenWidth - 176,
                FontTable.screenHeight);

        // In normal states the bottom band starts at y 207, one row higher, covering the last row
        // of the 208 px area and running 3 px past the screen's bottom edge. In state 7 or
        // subState 2 it starts at 208.
        if (GameEngine.state != 7 && GameEngine.subState != 2) {

            g.fillRect(0, 207, FontTable.screenWidth,
                    FontTable.screenHeight - 208 + 4);
        } else {

            g.fillRect(0, 208, FontTable.screenWidth,
                    FontTable.screenHeight - 208);
        }
    }

    /**
     * Paints one frame. Each layer draws over the ones before it, so reordering the calls changes
     * what covers what. While GameEngine.ready is set, only the ready overlay is drawn and the
     * method returns early.
     */
    public final void renderScene(Graphics g) {
        if (GameEngine.ready) {
            ScreenManager.resetClip(g);
            fillQuad(g, popupX, popupY,
                    popupWidth, popupHeight, -1914887100);
            ScreenManager.resetClip(g);
            Co.font.drawText(g, Co.getStringAt(94),
                    labelX, labelY, 6);
            return;
        }
        // The prebuilt background goes down first, and only in the states where it is shown.
        drawBackdrop(g);
        // State 6 skips every world layer and keeps only the overlays below, such as the wipe.
        if (GameEngine.state != 6) {
            // Sprites and squad units are hidden on the minimap (state 8) and on the briefing
            // roster page (state 7, subState 0).
            if (GameEngine.state != 8 && (GameEngine.state != 7 || GameEngine.subState != 0)) {
                drawSprites(g);
                drawSquadUnits(g);
            }
            drawParticles(g);
            // Map objects come after sprites and units, so these tile pieces cover them. The
            // condition matches the one in drawBackdrop.
            if (GameEngine.state == 0 || GameEngine.state == 9 || GameEngine.state == 4 || GameEngine.state == 1 && GameEngine.waitingForInput) {
                drawMapObjects(g);
            }
            drawAimLines(g);
            if (GameEngine.state != 7) {
                drawHud(g);
            }
        }
        if (GameEngine.state == 7) {
            drawMenuScreen(g);
        }
        drawMenuItems(g, false);
        drawMissionComplete(g);
        drawNoteBox(g);
        drawMinimapScreen(g);
        // The sight overlay is drawn only while the scope is active and the game is not paused,
        // because drawSightReticle also moves the cursor.
        if (GameEngine.scopeActive && !paused) {
            drawSightReticle(g);
        }
        drawUnitMarkers(g);
        // The god-mode banner shows while its flag is set. frameTimer moves in 20 ms steps, so
        // frameTimer % 3000 < 50 matches values such as 0, 20 or 40 past each multiple of 3000.
        // The flag is therefore cleared on the next frame that lands there.
        if (GameEngine.pauseRequested && GameEngine.showGrid) {
            if (frameTimer % 3000L < 50L) {
                GameEngine.pauseRequested = false;
            }
            ScreenManager.resetClip(g);
            Co.font.drawText(g, "GOD MODE ACTIVE ", 25, 25, 6);
            ScreenManager.resetClip(g);
        }
        drawWipeTransition(g);
        // The alarm tint covers the view for 150 of every 1200 wall-clock ms, and stays on in
        // state 6. The alarm text is left out in states 6 and 1.
        if (GameEngine.alarmOn && !paused && GameEngine.subState != 2 && GameEngine.state != 7
                && (wallClockMillis % 1200L < 150L || GameEngine.state == 6)) {
            g.setColor(0xFF000000);
            fillQuad(g, offsetX, offsetY, 176, 175, 632225792);
            if (GameEngine.state != 6 && GameEngine.state != 1) {
                Co.font.drawText(g, Co.getStringAt(95), 68, 160, 6);
            }
        }
        // State 9 adds 8 px black bars at the top and bottom of the 176 px view.
        if (GameEngine.state == 9) {
            g.setColor(0xFF000000);
            g.fillRect(0 + offsetX, 0 + offsetY, 176, 8);
            g.fillRect(0 + offsetX, offsetY + 176 - 8, 176, 8);
        }
        // The hint marker uses screen coordinates from the active unit's local position, moved 10
        // px left, and pulses at a rate of 200.
        if (GameEngine.tipShown) {
            drawTargetMarker(g, 0, GameEngine.activeUnit.localX - 10, GameEngine.activeUnit.localY - 0, true, 200);
        }
        // In state 0, two missionBookSprite frames are drawn at fixed places outside the 176 px
        // view.
        if (GameEngine.state == 0 && !paused) {
            ScreenManager.resetClip(g);
            Co.missionBookSprite.drawAt(g, 1, 5, 160);
            ScreenManager.resetClip(g);
            Co.missionBookSprite.drawAt(g, 0, 165, 166);

        }

        // The letterbox or border comes last, so it hides anything drawn past the game area this
        // frame.
        ScreenManager.resetClip(g);
        if (!Co.lowMemory) {
            fillLetterbox(g);
        } else {
            drawFrameBorders(g);
        }
    }


    /**
     * Draws an icon for each used slot. slotData holds [x, y, mode]: mode 1 means tile
     * coordinates, which are multiplied by 22 and shifted by the view. For example, tile (3, 4)
     * with view (10, 0) becomes (56, 88). Any other mode means screen pixels.
     */
    private static void drawUnitMarkers(Graphics g) {
        for (int unitIdx = 0; unitIdx < GameEngine.slotUsed.length; unitIdx++) {
            if (GameEngine.slotUsed[unitIdx]) {
                ScreenManager.resetClip(g);
                g.setColor(0xFFFF0000);
                int localX = GameEngine.slotData[unitIdx][0];
                int localY = GameEngine.slotData[unitIdx][1];
                if (GameEngine.slotData[unitIdx][2] == 1) {
                    localX = localX * 22 - Co.viewX;
                    localY = localY * 22 - Co.viewY;
                }
                drawAnimatedSprite(g, unitIdx, localX, localY);
            }
        }
        // In state 0, messages with a type below 3 and a zero in column 5 get a pulsing marker at
        // the tile in columns 6 and 7, moved 32 px down to match the view.
        if (GameEngine.state == 0) {
            for (int i = 0; i < Co.messages.length; i++) {
                if (Co.messages[i][0] < 3 && Co.messages[i][5] == 0) {
                    drawTargetMarker(g, 32, Co.messages[i][6], Co.messages[i][7], false, 150);
                }
            }
        }
    }

    /**
     * Slot 5 draws nothing. The other slots draw frame slot 9 px below the given point. Slot 4 is
     * steady for the first 2000 ms after GameEngine.pauseStart and then blinks, showing for 130 of
     * every 700 ms of gameTime. The sprite offsets are left at the new values.
     */
    public static void drawAnimatedSprite(Graphics g, int slot, int localX, int localY) {
        ScreenManager.resetClip(g);
        if (slot != 5) {
            Co.gameIconsSprite.offsetX = localX;
            Co.gameIconsSprite.offsetY = localY;
            if (slot == 4 && gameTime - GameEngine.pauseStart > 2000L) {
                Co.gameIconsSprite.offsetY += 9;
                if (gameTime % 700L < 130L) {
                    Co.gameIconsSprite.drawFrame(g, slot);
                    return;
                }
            } else {
                Co.gameIconsSprite.offsetY += 9;
                Co.gameIconsSprite.drawFrame(g, slot);
            }
        }
    }

    /**
     * Runs only in state 6. With extraFlag, two black bars close in from both sides, growing
     * through wipeWidth, and no bar is drawn on frames where frameTimer is a multiple of 5000.
     * Without extraFlag it shows message 78 and the two-row menu.
     */
    private void drawWipeTransition(Graphics g) {
        if (GameEngine.state == 6) {
            ScreenManager.resetClip(g);
            g.setColor(0xFF000000);
            if (GameEngine.extraFlag) {
                if (frameTimer % 5000L != 0L) {
                    wipeWidth += 400;
                    int wipeBarWidth = wipeWidth >> 10;
                    g.fillRect(0, 0, wipeBarWidth, FontTable.screenHeight);
                    g.fillRect(176 - wipeBarWidth, 0, wipeBarWidth, FontTable.screenHeight);
                }
            } else {
                drawMenuBox(g, 78, 0);
                // Clearing showObjectives sends drawMenuItems to its menu rows instead of the
                // objectives panel.
                GameEngine.showObjectives = false;
                drawMenuItems(g, true);
            }
        }
    }

    private static void drawMapObjects(Graphics g) {
        if (GameEngine.state != 8 || GameEngine.state != 9 || GameEngine.state != 6) {
            // spawnList rows hold [tileId, tileX, tileY, spriteNum], and a tileId of -1 marks an
            // empty row. decodeTile writes Co.tileGroup and Co.tileIndex, which are read straight
            // after it.
            int totalSprites = Co.spawnList.length;
            for (int objIdx = 0; objIdx < totalSprites; objIdx++) {
                if (Co.spawnList[objIdx][0] != -1) {
                    short tileId = Co.spawnList[objIdx][0];
                    Co.decodeTile(tileId);
                    int bitMaskAlt = Co.tileGroup;
                    int xOffsetAlt = Co.tileIndex;
                    short tileX = Co.spawnList[objIdx][1];
                    short tileY = Co.spawnList[objIdx][2];
                    short spriteNum = Co.spawnList[objIdx][3];
                    ScreenManager.resetClip(g);
                    // The clip is moved right by trimWidthRight and narrowed by trimWidthLeft.
                    // Tiles with attribute 30 get a 7 px wide clip at the tile's left edge. Tile
                    // 182 gets a clip starting 12 px in, at full width.
                    int trimWidthRight = Co.getTileFlag(tileId);
                    int trimWidthLeft = trimWidthRight;
                    ScreenManager.resetClip(g);
                    if (Co.getTileAttrByIndex(tileId) == 30) {
                        trimWidthLeft = 15;
                        trimWidthRight = 0;
                    }
                    if (tileId == 182) {
                        trimWidthLeft = 0;
                        trimWidthRight = 12;
                    }
                    g.setClip(tileX * 22 - Co.viewX + offsetX + trimWidthRight, tileY * 22 - Co.viewY + offsetY, 22 - trimWidthLeft, 22);
                    // The sheet is 7 tiles of 22 px across. tileIndex 9, for example, is column 2,
                    // row 1, which gives source (44, 22). Drawing the whole sheet shifted by that
                    // amount puts the wanted cell inside the tile's clip.
                    int srcX = xOffsetAlt % 7 * 22;
                    int srcY = xOffsetAlt / 7 * 22;
                    int drawX = tileX * 22 - Co.viewX - srcX;
                    int drawY = tileY * 22 - Co.viewY - srcY;
                    // The per-object image in smallBuffers is used only at night. In
                    // every other case the shared background sheet is clipped to the tile.
                    if (!GameEngine.isDaytime() && Co.tileAttrs[tileId][5] != -1
                            || !GameEngine.isDaytime() && GameEngine.lightsOff && spriteNum >= 0) {

                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, the same as in every
                        // drawImage call in this class.
                        g.drawImage(Co.smallBuffers[spriteNum].image, tileX * 22 - Co.viewX + offsetX, tileY * 22 - Co.viewY + offsetY, 20);
                    } else {

                        g.drawImage(Co.backgroundImages[bitMaskAlt].image, drawX + offsetX, drawY + offsetY, 20);
                    }
                }
            }
            ScreenManager.resetClip(g);
        }
    }

    /**
     * Draws the HUD strip across the top. It puts down the background frame, then a 32 px slot per
     * unit starting at x 33, each with its frame and life pips. The active unit also gets its
     * portrait, item and timer bars. The clock and the alarm indicator come last.
     */
    private static void drawHud(Graphics g) {
        int timerBarHeight = 30;
        ScreenManager.resetClip(g);
        Co.gameDisplaySprite.drawAt(g, 0, 0, 0);
        ScreenManager.resetClip(g);
        int unitCount = GameEngine.units.length;
        int hudOffsetB = 0;
        g.setColor(0xFFFF0000);
        for (int unitIdx = 0; unitIdx < unitCount; unitIdx++) {
            Player2 hudUnit = GameEngine.units[unitIdx];
            ScreenManager.resetClip(g);
            // hudOffsetB is 0 until the active unit's slot is drawn, and from then on it pushes
            // the later slots right. An active unit at index 1 sets it to 17, so unit 2 is drawn
            // at 33 + 64 + 17.
            Co.gameDisplaySprite.offsetX = 33 + 32 * unitIdx + hudOffsetB + 0;
            Co.gameDisplaySprite.offsetY = 0;
            Co.gameDisplaySprite.drawFrame(g, GameEngine.units[unitIdx].slotFrame);
            ScreenManager.resetClip(g);
            // Each life pip's height is the 30 px bar divided by the unit's maxLives. For example,
            // 4 lives give 7 px pips with a 1 px gap. A maxLives of 0 throws, and one over 30
            // gives zero-height pips.
            int reloadSegHeight = 30 / hudUnit.maxLives;
            g.setColor(0xFFFF0000);
            // One pip is drawn for each remaining life, stacked down a 2 px column at the slot's
            // left edge.
            for (int reloadRow = 0; reloadRow < hudUnit.remaining; reloadRow++) {
                g.fillRect(33 + 32 * unitIdx + hudOffsetB + 0 + 1,
                        0 + (reloadSegHeight * reloadRow + 1), 2,
                        reloadSegHeight - 1);
            }
            ScreenManager.resetClip(g);
            if (hudUnit == GameEngine.activeUnit) {
                Co.gameDisplaySprite.offsetY += 2;
                Co.gameDisplaySprite.drawFrame(g, GameEngine.activeUnit.portraitFrame);
                Co.gameDisplaySprite.offsetY -= 2;
                ScreenManager.resetClip(g);
                if (!hudUnit.isType(12)) {
                    Co.gameDisplaySprite.drawFrame(g, GameEngine.activeUnit.itemFrame);
                }
                // The x offset for the slots after this one: twice the index plus 15.
                hudOffsetB = (unitIdx << 1) + 15;
                if (GameEngine.timerRunning && hudUnit.isType(11)) {
                    long hudTimerValue = GameEngine.countdown;
                    if (GameEngine.spy.grounded) {
                        hudTimerValue = GameEngine.pauseStart + GameEngine.countdown - gameTime;
                    }
                    // The yellow timer bar is scaled to 30 px for a 20000 ms countdown. For
                    // example, 10000 ms left gives 15 px. When the spy is grounded, the time left
                    // is measured from pauseStart.
                    timerBarHeight = (int) (hudTimerValue * timerBarHeight / 20000L);
                    g.setColor(0xFFFFFF00);
                    ScreenManager.resetClip(g);
                    // For units 0, 1 and 2, the adjustment plus the slot offset always comes to
                    // 21. For example, unit 0 gets 15 + 6 and unit 1 gets 17 + 4. The bar
                    // therefore lands 29 px into the slot: x 62 for unit 0 and x 94 for unit 1.
                    int hudBarXAdjust = unitIdx * 1 + hudOffsetB;
                    if (unitIdx == 0) {
                        hudBarXAdjust = hudOffsetB + 6;
                    }
                    if (unitIdx == 1) {
                        hudBarXAdjust = hudOffsetB + 4;
                    }
                    g.fillRect(33 + 32 * unitIdx + hudBarXAdjust + 0 + 8,
                            30 - timerBarHeight, 2,
                            timerBarHeight);
                }
                if (hudUnit.isType(12)) {
                    // A type-12 unit shows dropsLeft + 1 copies of its item frame, each 5 px to
                    // the right of the last. The moved offsetX is set again at the next slot.
                    if (GameEngine.dropsLeft >= 0) {
                        Co.gameDisplaySprite.drawFrame(g, GameEngine.activeUnit.itemFrame);
                        for (int dropIdx = 0; dropIdx < GameEngine.dropsLeft; dropIdx++) {
                            ScreenManager.resetClip(g);
                            Co.gameDisplaySprite.offsetX += 5;
                            Co.gameDisplaySprite.drawFrame(g, GameEngine.activeUnit.itemFrame);
                        }
                    }
                } else if (hudUnit.isType(10) && GameEngine.placing) {
                    ScreenManager.resetClip(g);
                    g.setColor(0xFFFFFF00);
                    g.fillRect(62, 2, 2, 28);
                }
            }
            // While the active unit is in state 28, a bar grows upward from the unit. Its height
            // is the time until lastSeenTime + 3000 scaled by 60/12000, so 1500 ms left gives 1500
            // * 60 / 12000 = 7 px.
            if (GameEngine.activeUnit.state == 28) {
                int detectBarHeight = (int) ((GameEngine.lastSeenTime + 3000L - gameTime) * 60 / 12000L);
                g.setColor(0xFFFFFF00);
                int detectLocalX = GameEngine.activeUnit.localX + 0 + 0;
                int detectLocalY = GameEngine.activeUnit.localY + 0;
                ScreenManager.resetClip(g);
                g.fillRect(detectLocalX, detectLocalY - 0 + hudYOffset + 0 + 2
                        - detectBarHeight, 2, detectBarHeight);
            }
        }
        drawClock(g);
        // The alarm frame flashes for 150 of every 600 wall-clock ms, while the bar measures
        // against gameTime.
        if (GameEngine.alarmOn) {
            if (wallClockMillis % 600L < 150L) {
                ScreenManager.resetClip(g);
                Co.gameDisplaySprite.drawAt(g, 4, 0, 0);
                ScreenManager.resetClip(g);
            }
            // The alert bar is 30 px for 12000 ms until alarmEnd. A negative remainder gives
            // a negative height.
            int hudAlertBarHeight = (int) ((GameEngine.alarmEnd - gameTime) * 30 / 12000L);
            g.setColor(0xFFFF0000);
            g.fillRect(3, 32 - hudAlertBarHeight, 2, hudAlertBarHeight);
        }
    }

    /**
     * Runs in two phases. While a charge is being placed, it draws the target icon and sets the
     * explosion to start 100 ms later. It also reseeds every particle at the target, relative to
     * its tile, in 10-bit fixed point with a random angle. After placement it plays the explosion
     * for 1500 ms and then clears GameEngine.placed.
     */
    private static void drawParticles(Graphics g) {
        int particleCount = particles.length;
        if (GameEngine.placing) {
            clipToScreen(g);
            g.setColor(0xFFFF0000);
            Co.gameIconsSprite.offsetX = GameEngine.targetX - 5 - Co.viewX;
            Co.gameIconsSprite.offsetY = GameEngine.targetY - Co.viewY + 3 + hudYOffset;
            Co.gameIconsSprite.drawFrame(g, 3);
            Co.explosionSprite.startTime = gameTime + 100L;
            int exploSpread = 0;
            // With the view at the top of the screen (offsetY 0), the particles start 20 px
            // higher.
            if (offsetY == 0) {
                exploSpread = 20;
            }
            int exploBaseX = GameEngine.snapToGrid(GameEngine.targetX);
            int exploBaseY = GameEngine.snapToTile(GameEngine.targetY);
            for (int ptcIdx = 0; ptcIdx < particleCount; ptcIdx++) {
                // The << 10 is applied after the additions, so each stored value is the whole
                // pixel offset scaled by 1024.
                particles[ptcIdx][0] = GameEngine.targetX - exploBaseX + 0 << 10;
                particles[ptcIdx][1] = GameEngine.targetY + 30 - exploSpread + 0 + 0 - exploBaseY << 10;
                particles[ptcIdx][2] = StringUtil.randomRange(180, 360);
            }
        } else if (GameEngine.placed) {
            if (gameTime - GameEngine.placedAt < 1500L) {
                g.setColor(0xFFFF0000);
                clipToScreen(g);
                int explosionFrame = Co.explosionSprite.frameAtTime(gameTime);
                Co.explosionSprite.offsetX = GameEngine.targetX - Co.viewX
                        - Co.explosionSprite.getWidth(explosionFrame);
                Co.explosionSprite.offsetY = GameEngine.targetY - Co.viewY
                        - Co.explosionSprite.getHeight(explosionFrame) + hudYOffset;
                // For the first 750 ms, every frame from 0 up to the current one is drawn twice:
                // once to the left of the target, then mirrored starting at the target. This
                // builds a symmetric burst.
                if (gameTime - GameEngine.placedAt < 750L) {
                    for (int exploFrameIdx = 0; exploFrameIdx < explosionFrame + 1; exploFrameIdx++) {
                        clipToScreen(g);
                        Co.explosionSprite.offsetX = GameEngine.targetX - Co.viewX
                                - Co.explosionSprite.getWidth(exploFrameIdx);
                        Co.explosionSprite.offsetY = GameEngine.targetY - Co.viewY
                                - Co.explosionSprite.getHeight(exploFrameIdx) + hudYOffset;
                        clipToScreen(g);
                        Co.explosionSprite.drawFrame(g, exploFrameIdx);
                        Co.explosionSprite.transform = DirectGraphics.FLIP_HORIZONTAL;
                        // The coordinate shift is applied once after the flip is set and once
                        // after it is cleared, so each mirrored draw sits between a matching pair
                        // of shifts.
                        Co.shiftSpriteCoords(Co.explosionSprite.frameSources,
                                Co.explosionSprite.frameInfo, Co.explosionSprite.sheet.getWidth());
                        Co.explosionSprite.offsetX = GameEngine.targetX - Co.viewX;
                        Co.explosionSprite.offsetY = GameEngine.targetY - Co.viewY
                                - Co.explosionSprite.getHeight(exploFrameIdx) + hudYOffset;
                        clipToScreen(g);
                        Co.explosionSprite.drawFrame(g, exploFrameIdx);
                        Co.explosionSprite.clearTransform();
                        Co.shiftSpriteCoords(Co.explosionSprite.frameSources,
                                Co.explosionSprite.frameInfo, Co.explosionSprite.sheet.getWidth());
                    }
                } else {
                    clipToScreen(g);
                    // From 750 to 1500 ms, each particle drifts along its angle by the random
                    // factors, using the same 10-bit scale as the Trig values. It is drawn as
                    // three small translucent squares; >> 10 turns positions back into pixels.
                    for (int ptcMoveIdx = 0; ptcMoveIdx < particleCount; ptcMoveIdx++) {
                        particleColorA = -2008334035;
                        particleColorB = 1437309561;
                        int ptcDrift = StringUtil.randomInt(2);
                        int ptcUp = StringUtil.randomInt(2);
                        int[] particle = particles[ptcMoveIdx];
                        particle[0] = particle[0] + Trig.cosValue(particles[ptcMoveIdx][2]) * ptcDrift;
                        particle[1] = particle[1] + Trig.sinValue(particles[ptcMoveIdx][2]) * ptcUp;
                        int ptcSize = StringUtil.randomInt(5);
                        StringUtil.randomInt(8);
                        fillQuad(g, (particles[ptcMoveIdx][0] >> 10) - 6, particles[ptcMoveIdx][1] >> 10, ptcSize, ptcSize, particleColorA);
                        fillQuad(g, (particles[ptcMoveIdx][0] >> 10) - 8, (particles[ptcMoveIdx][1] >> 10) - 6, ptcSize, ptcSize, particleColorB);
                        fillQuad(g, (particles[ptcMoveIdx][0] >> 10) - 6, (particles[ptcMoveIdx][1] >> 10) - 8, ptcSize, ptcSize, particleColorB);
                    }
                }
            } else {
                GameEngine.placed = false;
            }
        }
    }

    private static void drawNoteBox(Graphics g) {
        if (GameEngine.noteShown && GameEngine.state == 4) {
            clipToScreen(g);
            // The box is sized for textLines lines and centred in the 176 px view below the 32 px
            // top. When the text is shorter than that, the box shrinks to textLength lines and no
            // scroll bar is drawn.
            int msgBoxHeight = Co.textLines * Co.fontSize + 10;
            int msgBoxTopEdge = (176 - msgBoxHeight) / 2 + 32 + 0;
            if (Co.textLength <= Co.textLines) {
                msgBoxHeight = Co.textLength * Co.fontSize + 10;
                msgBoxTopEdge = (176 - msgBoxHeight) / 2 + 32;
                fillQuad(g, 20, msgBoxTopEdge, 136, msgBoxHeight, -1486267579);
                g.setColor(-9872571);
                g.drawRect(20, msgBoxTopEdge, 136, msgBoxHeight);
            } else if (Co.textLength > Co.textLines) {
                fillQuad(g, 20, msgBoxTopEdge, 136, msgBoxHeight, -1486267579);
                g.setColor(-9872571);
                g.drawRect(20, msgBoxTopEdge, 136, msgBoxHeight);
                // The track runs from one pixel below the box top to 44 plus the full box height.
                // For example, 5 lines of 12 px give a 70 px box at y 85, so the track runs from
                // 86 to 114.
                drawScrollBar(g, 151, msgBoxTopEdge + 1,
                        44 + (Co.textLines * Co.fontSize + 10) + 0, 2,
                        Co.textDone, Co.textActive);
            }
            // The text starts 10 px below the box top at x 10, in a 160 px column. textScroll and
            // textWindow choose the visible wrapped lines.
            Co.font.drawText(g, Co.textChars, Co.wrappedLines, 10,
                    msgBoxTopEdge + 10, 160, 3, Co.textScroll, Co.textWindow);
        }
    }

    /**
     * Full-screen minimap for state 8. It draws the map image 10 px down, marks the current
     * level's zone with a dot, and adds a shrinking ring and the scrollable mission text.
     */
    private static void drawMinimapScreen(Graphics g) {
        if (GameEngine.state == 8) {
            int[] ringSizes = {30, 26, 22, 18, 14, 10};
            g.setColor(0xFF000000);
            g.fillRect(0, 0, FontTable.screenWidth, FontTable.screenHeight);
            g.drawImage(Co.mapImage.image, 0, 10, 20);
            g.drawRect(0, 115, 3, 3);
            // The +10 matches the map image being drawn at y 10.
            int mapCrossX = Co.zoneRects[GameEngine.levelIndex][0] + 0;
            int mapCrossY = Co.zoneRects[GameEngine.levelIndex][1] + 10 + 0;
            g.fillRoundRect(mapCrossX - 2, mapCrossY - 2, 4, 4, 20, 20);
            // gameTime moves in 20 ms steps, so this holds only on multiples of 100. The ring then
            // steps through 30, 26 … 10 px and starts again.
            if (gameTime % 100L < 20L) {
                ringFrame++;
            }
            if (ringFrame > ringSizes.length - 1) {
                ringFrame = 0;
            }
            int mapRingSize = ringSizes[ringFrame];
            g.drawArc(mapCrossX - mapRingSize / 2, mapCrossY - mapRingSize / 2, mapRingSize, mapRingSize, 0, 360);
            if (Co.textChars != null) {
                Co.font.drawText(g, Co.textChars, Co.wrappedLines, mapX, mapY,
                        mapTextWidth, 3, Co.textScroll,
                        Co.textWindow);
            }
            if (Co.textActive || Co.textDone) {
                drawScrollBar(g, 170,
                        mapY + 5,
                        mapY + 5 + 20, 3,
                        Co.textDone, Co.textActive);

            }
        }
    }

    /**
     * State 1: while waiting for input it shows message box 77, shifted 10 px left. Otherwise it
     * shows the objective summary through drawMenuScreen.
     */
    private static void drawMissionComplete(Graphics g) {
        if (GameEngine.state == 1) {
            clipToScreen(g);
            if (GameEngine.waitingForInput) {
                drawMenuBox(g, 77, 10);
            } else {

                // This branch forces subState to 2 before drawing, so the menu screen shows the
                // objective summary.
                g.setColor(200);
                g.fillRect(20, 20, 90, 80);
                g.fillRect(0, 0, FontTable.screenWidth, FontTable.screenHeight);
                GameEngine.subState = 2;
                drawMenuScreen(g);
            }
        }
    }

    /**
     * Translucent 130x30 box at (20, 60) with an outline. String msgIdx is drawn at y 75, starting
     * xOffset px left of x 48.
     */
    private static void drawMenuBox(Graphics g, int msgIdx, int xOffset) {
        fillQuad(g, 20, 60, 130, 30, 2013200384);
        g.setColor(-1997012992);
        g.drawRect(20, 60, 130, 30);
        Co.font.drawText(g, Co.getStringAt(msgIdx),
                48 - xOffset, 75, 6);
    }

    private static void drawMenuItems(Graphics g, boolean forced) {
        // showObjectives selects the objectives panel and forces subState to 0. Otherwise the pause
        // menu draws four rows, or two rows when forced, and the cursor square sits 13 px per row
        // below the base.
        if (paused || forced || GameEngine.showHint) {
            if (GameEngine.showObjectives) {
                drawDialogPanel(g, 181);
                GameEngine.subState = 0;
                drawObjectiveList(g);
            } else {
                int menuBaseY;
                int selectedIdx;
                if (!forced) {
                    drawDialogPanel(g, 144);
                    // The sound row is string 97 followed by string 99 when sound is enabled, or
                    // string 100 when it is off.
                    String sfxLabel = Co.getStringAt(100);
                    if (SoundManager.getInstance().enabled) {
                        sfxLabel = Co.getStringAt(99);
                    }
                    Co.font.drawText(g, Co.getStringAt(89),
                            87, 155, 3);
                    Co.font.drawText(g, Co.getStringAt(96),
                            87, 168, 3);
                    Co.font.drawText(g, Co.getStringAt(97) + sfxLabel,
                            87, 181, 3);
                    Co.font.drawText(g, Co.getStringAt(98),
                            87, 194, 3);
                    menuBaseY = 153;
                    selectedIdx = GameEngine.menuCursor;
                } else {
                    drawDialogPanel(g, 165);
                    Co.font.drawText(g, Co.getStringAt(96),
                            87, 175, 3);
                    Co.font.drawText(g, Co.getStringAt(98),
                            87, 188, 3);
                    menuBaseY = 173;
                    selectedIdx = GameEngine.menuSelection;
                }
                // Rows are 13 px apart and the base is 2 px above the first row. For example,
                // cursor 2 in the full menu puts the square at 153 + 26 = 179, next to the row at
                // 181.
                int menuTopY = menuBaseY + selectedIdx * 13 + 0;
                g.setColor(-5070977);
                ScreenManager.resetClip(g);
                g.fillRect(49, menuTopY, 5, 5);
            }
        }
    }

    /**
     * Paper-tiled panel from top to the bottom of the screen, with a clip image hanging 14 px
     * above it. With a 208 px screen and top 144, height is 84, giving 4 tile rows and a 64 px
     * outline that ends at y 208.
     */
    private static void drawDialogPanel(Graphics g, int top) {
        int height = FontTable.screenHeight - top + 20;
        clipToScreen(g);
        int tileRows = height / 20;
        g.setColor(-5070977);
        g.drawRect(8, top - 1, 159, height - 20);
        g.setColor(-13225170);
        g.drawRect(167, top, 1, height - 20);
        // Eight 20 px tile columns come to 160 px, and the 158 px clip trims them to the inside of
        // the outline.
        g.setClip(9, top, 158, 180);
        for (int tileX = 0; tileX < 8; tileX++) {
            for (int tileY = 0; tileY < tileRows; tileY++) {

                g.drawImage(Co.paperTileImage.image, 9 + tileX * 20,
                        top + tileY * 20, 20);
            }
        }

        ScreenManager.resetClip(g);

        g.drawImage(Co.clipImage.image, 4, top - 14, 20);
    }

    private static void drawClock(Graphics g) {
        // The clock uses wallClockMillis, which excludes paused time.
        long elapsedSeconds = wallClockMillis / 1000L;
        int minutes = (int) (elapsedSeconds / 60L);
        int seconds = (int) (elapsedSeconds % 60L);
        ScreenManager.resetClip(g);
        // Each hand is 9 px long at an angle of value * 6 - 90 degrees. The >> 10 removes the 1024
        // scale of the Trig values, so 0 points straight up and 15 seconds gives (9, 0), pointing
        // right.
        long sinSec = Trig.sinValue(seconds * 6 - 90);
        int secXOffset = (int) (Trig.cosValue(seconds * 6 - 90) * 9L) >> 10;
        int secYOffset = (int) (sinSec * 9L) >> 10;
        g.setColor(-16250872);
        g.drawLine(161, 19, 161 + secXOffset, 19 + secYOffset);
        long sinMin = Trig.sinValue(minutes * 6 - 90);
        int minXOffset = (int) (Trig.cosValue(minutes * 6 - 90) * 9L) >> 10;
        int minYOffset = (int) (sinMin * 9L) >> 10;
        g.setColor(-16189416);
        g.drawLine(160, 18, 160 + minXOffset, 18 + minYOffset);
    }

    /**
     * Draws each sprite that has a spawn type, plus sprites marked killed, each clipped to the
     * game area.
     */
    private static void drawSprites(Graphics g) {
        ScreenManager.resetClip(g);
        int spriteCount = GameEngine.sprites.length;
        for (int spriteIdx = 0; spriteIdx < spriteCount; spriteIdx++) {
            ScreenManager.resetClip(g);
            if (GameEngine.sprites[spriteIdx].spawnType != -1
                    || GameEngine.sprites[spriteIdx].killed) {
                clipToScreen(g);
                GameEngine.sprites[spriteIdx].draw(g);
            }
        }
    }

    private static void drawAimLines(Graphics g) {
        ScreenManager.resetClip(g);
        int spriteCount = GameEngine.sprites.length;
        // Only type-2 sprites with a spawn type get a view cone, and only when isPageShown accepts
        // their base position.
        for (int spriteIdx = 0; spriteIdx < spriteCount; spriteIdx++) {
            ScreenManager.resetClip(g);
            if (GameEngine.sprites[spriteIdx].spawnType != -1
                    && GameEngine.sprites[spriteIdx].isType(2)) {
                Enemy currentSprite = GameEngine.sprites[spriteIdx];
                if (!GameEngine.isPageShown(currentSprite.baseX, currentSprite.baseY)) {
                    g.setStrokeStyle(0);
                } else {
                    g.setColor(150);
                    clipToScreen(g);
                    int x0;
                    int y0Base;
                    int y0Offset;
                    // At night the cone starts at the clicked tile: 12 px in and 3 px down from
                    // its corner. By day it starts at the sprite's own screen position.
                    if (!GameEngine.isDaytime()) {
                        x0 = GameEngine.clickX * 22 - Co.viewX
                                + 12 + offsetX;
                        y0Base = GameEngine.clickY * 22 - Co.viewY
                                + offsetY;
                        y0Offset = 3;
                    } else {
                        x0 = currentSprite.localX + 0;
                        y0Base = currentSprite.localY;
                        y0Offset = 0;
                    }
                    int y0 = y0Base + y0Offset;
                    // The far edge of the cone is 30 px wide, starting at midX - baseX, at
                    // patrolY.
                    int aimLineX1 = currentSprite.midX - currentSprite.baseX + offsetX;
                    int aimLineY1 = currentSprite.patrolY + offsetY;
                    int aimLineX2 = currentSprite.midX - currentSprite.baseX + 30 + offsetX;
                    int aimLineY2 = currentSprite.patrolY + offsetY;
                    clipToScreen(g);
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    // At night the cone is drawn only while the lights are on, as three nested
                    // translucent triangles; with the lights off this sprite is skipped by the
                    // continue. By day a single triangle is drawn from the sprite's own
                    // position.
                    if (!GameEngine.isDaytime() && !GameEngine.lightsOff) {
                        g.setClip(GameEngine.clickX * 22 - Co.viewX
                                + 10 + offsetX, GameEngine.clickY * 22 - Co.viewY
                                + offsetY - 10, 4, 20);
                        g.drawImage(Co.focusImage.image, GameEngine.clickX * 22 - Co.viewX
                                + 10 + offsetX, GameEngine.clickY * 22 - Co.viewY
                                + offsetY, 20);
                        clipToScreen(g);
                        // The three triangles share the apex. The outer one is widened 8 px on
                        // each side and the inner one narrowed 8 px, with rising alpha, so the
                        // cone gets brighter towards its centre.
                        directGraphics.fillTriangle(x0, y0, aimLineX1 - 8, aimLineY1,
                                aimLineX2 + 8, aimLineY2, 0x22FFFFFF);
                        directGraphics.fillTriangle(x0, y0, aimLineX1, aimLineY1,
                                aimLineX2, aimLineY2, 0x77FFFFFF);
                        directGraphics.fillTriangle(x0, y0, aimLineX1 + 8, aimLineY1,
                                aimLineX2 - 8, aimLineY2, 0xCCFFFFFF);
                        g.setColor(0xFFFFFFFF);
                    } else if (!GameEngine.isDaytime()) {
                        continue;
                    } else {
                        g.setClip(GameEngine.clickX * 22 - Co.viewX
                                + 10 + offsetX, GameEngine.clickY * 22 - Co.viewY
                                + offsetY - 10, 4, 20);
                        g.drawImage(Co.focusImage.image, GameEngine.clickX * 22 - Co.viewX
                                + 10 - 4 + offsetX, GameEngine.clickY * 22 - Co.viewY
                                + offsetY, 20);
                        clipToScreen(g);
                        directGraphics.fillTriangle(x0, y0, aimLineX1, aimLineY1, aimLineX2,
                                aimLineY2, 2012281181);
                        g.setColor(-984739);
                    }
                    // Stroke style 1 is Graphics.DOTTED for the two edge lines. It is set back to
                    // solid (0) after the loop.
                    g.setStrokeStyle(1);
                    g.drawLine(x0, y0, aimLineX1, aimLineY1);
                    g.drawLine(x0, y0, aimLineX2, aimLineY2);
                }
            }
        }
        g.setStrokeStyle(0);
        clipToScreen(g);
    }

    /**
     * Copies the prebuilt screen buffer into the 176x176 view, in the same states where
     * drawMapObjects runs.
     */
    private static void drawBackdrop(Graphics g) {
        if (GameEngine.state == 0 || GameEngine.state == 9 || GameEngine.state == 4 || GameEngine.state == 1 && GameEngine.waitingForInput) {
            g.setClip(offsetX, offsetY, 176, 176);
            g.drawImage(Co.getScreenBuffer().image, offsetX, offsetY, 20);

        }
    }

    private static void drawSquadUnits(Graphics g) {
        int unitCount = GameEngine.units.length;
        for (int unitIdx = 0; unitIdx < unitCount; unitIdx++) {
            ScreenManager.resetClip(g);
            GameEngine.units[unitIdx].draw(g);
            ScreenManager.resetClip(g);
        }
    }

    // Index of the ring size step for the given time, repeating every (ringRadii.length - 1) steps
    private static int pickRingIndex(long time, int step) {
        // For example, time 1000 and step 150 give a cycle of 1350. 1000 is not over it, and the
        // loop stops at the first index where index * 150 >= 1000, which is 7. remaining never
        // exceeds 9 * step, so the result stays within 0 to 9.
        long remaining = time;
        int cycleLength = step * (ringRadii.length - 1);
        if (remaining > cycleLength) {
            remaining %= cycleLength;
        }

        int index;
        for (index = 0; remaining > index * step; index++) {
        }

        return index;
    }

    /**
     * Draws a pulsing square 22 + ringRadius wide around a tile. With screenCoords, x and y are
     * already screen pixels. Otherwise they are tile coordinates scaled by 22 and shifted by the
     * view, and nothing is drawn unless isPageShown accepts the tile. Nothing is drawn while
     * paused or at (0, 0).
     */
    public static void drawTargetMarker(Graphics g, int yOffset, int x, int y, boolean screenCoords, int timeRate) {
        if (!paused && (x != 0 || y != 0)) {
            // Halving the radius keeps the square centred on the 22 px cell. Radius 10 draws from
            // x - 5 at 32 px wide, and radius -18 from x + 9 at 4 px wide; both are centred on x +
            // 11.
            ringFrame = pickRingIndex(gameTime, timeRate);
            int ringRadius = ringRadii[ringFrame];
            clipToScreen(g);
            g.setColor(0xFFFF0000);
            if (screenCoords) {
                g.drawRect(0 + x - ringRadius / 2, yOffset + y - ringRadius / 2 + 0,
                        22 + ringRadius, 22 + ringRadius);
            } else {
                if (!GameEngine.isPageShown(GameEngine.snapToGrid(x * 22), GameEngine.snapToTile(y * 22))) {
                    return;
                }

                g.drawRect(0 + x * 22 - Co.viewX - ringRadius / 2, 0 + yOffset + y * 22 - Co.viewY - ringRadius / 2, 22 + ringRadius, 22 + ringRadius);
            }

        }
    }

    /**
     * Darkens the view around the sight with four translucent quads: left of the cursor, below,
     * above, and to the right of the sight box. The sight image is then drawn inside the box, with
     * crosshair lines that leave a gap between 18 and 23 px. It also moves GameEngine.cursorX and
     * cursorY, so drawing this overlay changes game state.
     */
    private void drawSightReticle(Graphics g) {
        ScreenManager.resetClip(g);
        g.setColor(0xFF000000);
        g.setClip(0 + offsetX, 32, 176, 176);
        fillQuad(g, 0 + offsetX, 0 + offsetY, GameEngine.cursorX + 0 - 0, 176, -922746880);
        int rightX = GameEngine.cursorX + 1;
        int belowY = GameEngine.cursorY + Co.miraHeight;
        fillQuad(g, offsetX + rightX, offsetY + belowY, 176 - rightX, 176 - belowY, -922746880);
        fillQuad(g, offsetX + rightX, offsetY + 0, 176 - rightX, GameEngine.cursorY + 0 - 0, -922746880);
        int besideX = GameEngine.cursorX + Co.miraWidth;
        int besideY = GameEngine.cursorY + 1;
        fillQuad(g, offsetX + besideX, offsetY + besideY, 176 - besideX, Co.miraHeight - 2 + 0, -922746880);
        g.clipRect(GameEngine.cursorX + offsetX + 1, GameEngine.cursorY + offsetY + 1, Co.miraWidth - 1, Co.miraHeight - 1);

        g.drawImage(Co.mira3Image.image, GameEngine.cursorX + offsetX, GameEngine.cursorY + offsetY, 20);

        // The crosshair colour depends on targetClear and blockedAhead. When the target is clear
        // and nothing is blocked, the lines keep the black set at the start.
        if (!GameEngine.targetClear) {
            g.setColor(0xFF00EF00);
            g.setColor(0xFFFF0000);
        } else if (GameEngine.blockedAhead) {
            g.setColor(0xFF00FF00);
        }

        g.drawLine(GameEngine.cursorX + Co.miraWidth / 2 + offsetX, GameEngine.cursorY + offsetY, GameEngine.cursorX + Co.miraWidth / 2 + offsetX, GameEngine.cursorY + offsetY + 18);
        g.drawLine(GameEngine.cursorX + Co.miraWidth / 2 + offsetX, GameEngine.cursorY + 23 + offsetY, GameEngine.cursorX + Co.miraWidth / 2 + offsetX, GameEngine.cursorY + 23 + offsetY + 18);
        g.drawLine(GameEngine.cursorX + offsetX, GameEngine.cursorY + Co.miraHeight / 2 + offsetY, GameEngine.cursorX + 18 + offsetX, GameEngine.cursorY + Co.miraHeight / 2 + offsetY);
        g.drawLine(GameEngine.cursorX + 23 + offsetX, GameEngine.cursorY + Co.miraHeight / 2 + offsetY, GameEngine.cursorX + 23 + 18 + offsetX, GameEngine.cursorY + Co.miraHeight / 2 + offsetY);
        if (blinkFlag) {
            blinkFlag = false;
        } else {
            blinkFlag = true;
            // sway the sight every other frame
            if (StringUtil.randomInt(20) < 9) {
                this.direction = this.direction == 1 ? -1 : 1;
                int swayX = StringUtil.randomInt(1);
                GameEngine.cursorX += swayX * direction;
                int swayY = StringUtil.randomInt(3);
                GameEngine.cursorY += swayY * direction;
            }
        }

    }


    /**
     * Briefing book for state 7, also reached from state 1 with subState forced to 2. It tiles
     * paper over a 160x190 area from (18, 20) and draws the path frames. subState then chooses the
     * page: 0 for roster and mission, 2 for the score summary, 1 for the objective list.
     */
    private static void drawMenuScreen(Graphics g) {
        int tileWidth = Co.paperTileImage.getWidth();
        int tileHeight = Co.paperTileImage.getHeight();
        // Integer division leaves only whole tiles, so any leftover strip at the right or bottom
        // stays untiled.
        int tileCols = 160 / tileWidth;
        int tileRows = 190 / tileHeight;
        for (int tileCol = 0; tileCol < tileCols; tileCol++) {
            for (int tileRow = 0; tileRow < tileRows; tileRow++) {
                g.drawImage(Co.paperTileImage.image, 18 + tileCol * tileWidth, 20
                        + tileRow * tileHeight, 20);
            }
        }
        ScreenManager.resetClip(g);
        for (int pointIdx = 0; pointIdx < pathPoints.length - pathTrim; pointIdx += 2) {
            Co.briefingSprite.offsetX = pathPoints[pointIdx];
            Co.briefingSprite.offsetY = pathPoints[pointIdx + 1];
            Co.briefingSprite.drawFrame(g, pointIdx / 2);
            ScreenManager.resetClip(g);
        }
        if (GameEngine.subState == 0) {
            int unitCount = GameEngine.units.length;
            Co.gameDisplaySprite.offsetX = 25;
            Co.gameDisplaySprite.offsetY = 80;
            // Each unit's portrait goes 30 px below the last, starting at y 80, with its label 30
            // px per row from y 70.
            for (int unitRow = 0; unitRow < unitCount; unitRow++) {
                Player2 unit = GameEngine.units[unitRow];
                ScreenManager.resetClip(g);
                Co.gameDisplaySprite.drawFrame(g, unit.portraitFrame);
                Co.gameDisplaySprite.offsetY += 30;
                ScreenManager.resetClip(g);
                Co.font.drawText(g, unit.label,
                        55, 70 + unitRow * 30,
                        100, 50, 6);
            }
            Co.font.drawText(g, Co.COUNTRY_NAMES[GameEngine.levelIndex],
                    30, 40, 6);
            // stageIndex counts from 0, and the page shows it counting from 1.
            Co.font.drawText(g, Co.getStringAt(101)
                    + (GameEngine.stageIndex + 1), 30, 55, 6);
            ScreenManager.resetClip(g);
            Co.missionBookSprite.offsetX = buttonAX;
            Co.missionBookSprite.offsetY = buttonAY;
            Co.missionBookSprite.drawFrame(g, 2);
            ScreenManager.resetClip(g);
            Co.missionBookSprite.offsetX = buttonBX;
            Co.missionBookSprite.offsetY = buttonBY;
            Co.missionBookSprite.drawFrame(g, 3);
        } else if (GameEngine.subState == 2) {
            ScreenManager.resetClip(g);
            drawObjectiveSummary(g);
            ScreenManager.resetClip(g);
            Co.missionBookSprite.drawAt(g, 4, 10, 160);
        } else if (GameEngine.subState == 1) {
            ScreenManager.resetClip(g);
            drawObjectiveList(g);
            ScreenManager.resetClip(g);
            Co.missionBookSprite.drawAt(g, 4, 10, 164);
            ScreenManager.resetClip(g);
            Co.missionBookSprite.drawAt(g, 4, 149, 164);
            ScreenManager.resetClip(g);
            Co.missionBookSprite.drawAt(g, 4, 159, 164);
        }
    }

    /**
     * Score page: objectives score 150 each, completed items 100 each, then the bonus and total.
     * For example, 3 objectives show "3X150=450". Message icons follow in rows 25 px apart.
     */
    private static void drawObjectiveSummary(Graphics g) {
        int messageCount = Co.messages.length;
        int squadOffset = 0;
        Co.missionIconSprite.offsetX = 31;
        Co.font.drawText(g, Co.getStringAt(86),
                31, 38, 150, 110, 20);
        Co.font.drawText(g, Co.getStringAt(87),
                31, 51, 150, 110, 20);
        Co.font.drawText(g, "" + GameEngine.objectiveCount + "X" + 150
                + "=" + (GameEngine.objectiveCount * 150),
                101, 88, 150, 20, 20);
        Co.font.drawText(g, Co.getStringAt(88),
                31, 102, 150, 110, 20);
        if (GameEngine.completedCount > -1) {
            Co.font.drawText(g, "" + GameEngine.completedCount + "X"
                    + 100 + "=" + (GameEngine.completedCount * 100),
                    101, 139, 150, 20, 20);
        }
        Co.font.drawText(g, Co.getStringAt(102),
                31, 153, 150, 110, 20);
        Co.font.drawText(g, Co.getStringAt(103),
                31, 163, 150, 110, 20);
        Co.font.drawText(g, " "
                + GameEngine.bonusPoints, 121, 153, 150, 150, 20);
        Co.font.drawText(g, " " + GameEngine.score,
                121, 163, 150, 110, 20);
        g.setColor(-7307938);
        g.drawLine(29, 47, 154, 47);
        g.drawLine(29, 98, 154, 98);
        g.drawLine(29, 149, 154, 149);
        int skippedSlots = 0;
        for (int msgIdx = 0; msgIdx < messageCount; msgIdx++) {
            int rowY = 62;
            // Types 4 and above go to the second row. When the first one is found at index k, the
            // offset is pulled back by 25 * k, so that row starts at x 31 again. For example,
            // types [1, 2, 5, 6] put 1 and 2 at x 31 and 56 on y 62, then 5 and 6 at x 31 and 56
            // on y 113.
            if (Co.messages[msgIdx][0] >= 4) {
                rowY = 113;
                if (skippedSlots == 0) {
                    skippedSlots = msgIdx;
                    squadOffset = squadOffset - 25 * skippedSlots;
                }
                ScreenManager.resetClip(g);
                skippedSlots++;
            }
            Co.missionIconSprite.offsetY = rowY;
            Co.missionIconSprite.offsetX = 31 + squadOffset;
            int iconFrame = Co.messages[msgIdx][0];
            ScreenManager.resetClip(g);
            Co.missionIconSprite.drawFrame(g, iconFrame);
            squadOffset += 25;
        }
    }

    /**
     * Icon strip for the messages, 25 px apart from x 33, with the selected one highlighted. On
     * subState 1 it first draws a 66 px map window at y 40, scrolled by scrollOffsetX, with
     * sprites and the target marker. Black bands above and below then hide anything that spilled
     * out, and a panel from y 121 holds the icons at y 123.
     */
    private static void drawObjectiveList(Graphics g) {
        if (Co.messages != null) {
            int unitCount = Co.messages.length;
            int rosterY = 65;
            int rosterXOffset = 0;
            ScreenManager.resetClip(g);
            if (GameEngine.subState == 1) {
                g.setColor(0xFF000000);
                g.fillRect(0, 0, FontTable.screenWidth, FontTable.screenHeight);
                // The buffer is drawn scrollOffsetX px higher, so the window shows a lower part of
                // the map as that value grows.
                int viewOffsetY = 40 - GameEngine.scrollOffsetX;
                g.setColor(-13423069);
                g.fillRect(3, 43, 176, 66);
                g.setClip(0, 40, 176, 66);
                g.drawImage(Co.getScreenBuffer().image, 0, viewOffsetY, 20);
                drawSprites(g);
                if (GameEngine.scrolling) {
                    if (GameEngine.targetSet) {
                        drawTargetMarker(g, viewOffsetY - 0,
                                GameEngine.cursorCellX + 0,
                                GameEngine.cursorCellY + 0, GameEngine.targetSet, 100);
                    } else {
                        drawTargetMarker(g, viewOffsetY - 0, GameEngine.cursorCellX,
                                GameEngine.cursorCellY, GameEngine.targetSet, 100);
                    }
                }
                rosterY = 123;
                ScreenManager.resetClip(g);
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 176, 40);
                g.fillRect(0, 106, 176,
                        bottomPanelHeight);
                drawDialogPanel(g, 121);
            }
            g.setColor(0xFFFF0000);
            // While paused or showing objectives, the strip moves to y 185, inside the panel that
            // drawMenuItems opens at 181 or 144.
            if (paused || GameEngine.showObjectives) {
                rosterY = 185;
            }
            Co.missionIconSprite.offsetY = rosterY;
            for (int unitIdx = 0; unitIdx < unitCount; unitIdx++) {
                Co.missionIconSprite.offsetX = 33 + rosterXOffset;
                // The selected entry is raised and shifted left by 2 px on a highlight, and its
                // name is shown, but only while the objectives panel is closed.
                if (unitIdx == GameEngine.menuIndex
                        && !GameEngine.showObjectives) {
                    Co.missionIconSprite.offsetY -= 2;
                    Co.missionIconSprite.offsetX -= 2;
                    g.setColor(-13423069);
                    ScreenManager.resetClip(g);
                    g.fillRect(33 + rosterXOffset + 0, rosterY + 0,
                            20, 20);
                    if (!paused && !GameEngine.showObjectives) {
                        Co.font.drawText(g, Co.getMessageText(unitIdx),
                                13, 111, 150,
                                110, 6);
                    }
                } else {
                    Co.missionIconSprite.offsetX = 33 + rosterXOffset;
                    Co.missionIconSprite.offsetY = rosterY;
                }
                int unitId = Co.messages[unitIdx][0];
                ScreenManager.resetClip(g);
                Co.missionIconSprite.drawFrame(g, unitId);
                rosterXOffset += 25;
                ScreenManager.resetClip(g);
                if (GameEngine.showObjectives) {
                    Co.missionBookSprite.offsetX = Co.missionIconSprite.offsetX + 2;
                    Co.missionBookSprite.offsetY = Co.missionIconSprite.offsetY - 32 + 5;
                    // On the objectives panel, entries with 1 in column 5 get frame 6 drawn over
                    // their icon.
                    if (Co.messages[unitIdx][5] == 1) {
                        Co.missionIconSprite.drawFrame(g, 6);
                    }
                }
            }
        }
    }

    public final void render(Graphics g) {
        renderScene(g);
    }

    public final void hide() {
        pauseIfRunning();
    }

    /**
     * pressKey and releaseKey pass the key code to Co.DIGITS, calling pressKey and holdKey
     * respectively.
     */
    public final void pressKey(int keyCode) {
        Co.DIGITS.pressKey(keyCode);
    }

    public final void releaseKey(int keyCode) {
        Co.DIGITS.holdKey(keyCode);
    }

    /**
     * Pausing records the start time. Unpausing adds the span to pausedTotalMillis, so
     * wallClockMillis leaves it out. For example, a pause from 10000 to 13000 adds 3000.
     */
    public static void setPaused(boolean pause) {
        paused = pause;
        if (paused) {
            pauseStartMillis = System.currentTimeMillis();
        } else {
            pausedTotalMillis += System.currentTimeMillis() - pauseStartMillis;
        }

    }

    /**
     * Pausing goes through GameEngine.toggleMenu, not setPaused directly, so the pause menu opens
     * too. It does nothing if the game is already paused.
     */
    public final void pauseIfRunning() {
        if (!paused) {
            GameEngine.toggleMenu();
        }
    }

    /**
     * The paused check means the span added by setPaused(false) always comes from a pause that was
     * started.
     */
    public final void resumeIfPaused() {
        if (paused) {
            setPaused(false);
        }
    }

    /**
     * Each pass rebuilds the wall clock, handles keys, runs fixed 20 ms logic steps until gameTime
     * catches up, repaints and waits for the paint, then sleeps 15 ms.
     */
    public final void run() {
        running = true;
        wallClockMillis = System.currentTimeMillis();
        while (running) {
            if (!paused) {
                // While paused this is skipped, so wallClockMillis freezes at its last value.
                wallClockMillis = System.currentTimeMillis() - pausedTotalMillis;
                // never catch up more than 100 ms of game time at once
                if (wallClockMillis - gameTime > 100L) {
                    // Moving the excess into pausedTotalMillis makes the skip permanent. For
                    // example, gameTime 1000 and a wall clock of 1500 add 400 to the total and set
                    // the wall clock to 1100, leaving 5 steps.
                    pausedTotalMillis += wallClockMillis - gameTime - 100L;
                    wallClockMillis -= wallClockMillis - gameTime - 100L;
                }
            }
            // Keys are handled even while paused, so the pause menu can still be used.
            this.game.gameLogic.handleKeys();
            if (!paused) {
                frameTimer += 20L;
                if (frameTimer > 20000L) {
                    frameTimer = 0L;
                }
                // Fixed steps can end up to 19 ms ahead. A wall clock of 1110 with gameTime 1000
                // runs 6 updates, to 1120.
                while (gameTime < wallClockMillis && running) {
                    gameTime += 20L;
                    this.game.gameLogic.update(gameTime);
                }
            }
            repaintScreen();
            // serviceRepaints returns only after the pending paint has finished, so rendering
            // never overlaps the next logic step.
            ScreenManager.canvas.serviceRepaints();
            try {
                // An interrupt only cuts the sleep short; the loop goes on.
                Thread.sleep(15L);
            } catch (InterruptedException e) {
            }
        }
    }
}
