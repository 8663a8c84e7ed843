/*
 * An Entity used for units of types 10, 11 and 12, each of which update and checkSurface route to
 * a different GameEngine action. setLives sets the unit's lives. The tile queries turn the screen
 * position into a 22-pixel cell, stored in cellX and cellY, and read it through
 * Co.getTileResolved. draw chooses between an animated frame, a fixed frameIndex and a blinking
 * hit display from the unit's flags.
 */
package unnamed;

import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Entity {

    public int cellX;
    public int cellY;
    public boolean active2;
    public boolean stopped;
    public boolean scopeRaised;
    public boolean hurt;
    public boolean attacking;
    public boolean grounded;
    public int portraitFrame;
    public int slotFrame;
    public int maxLives;
    public byte itemFrame;
    public boolean atSwitch;
    public int frameIndex;
    public boolean onLadder;
    public boolean atDoor;
    public boolean prone;
    public String label;
    public int score;
    // The sniper's scope page, -1 to 1 beside his own.
    public int scopePage;
    public boolean disguised;
    public boolean climbing;
    public boolean arrived;

    public Player2(int baseX, int baseY, int startState, byte type) {
        super(baseX, baseY, startState);
        this.type = type;
        reset();
    }

    /**
     * Leaves sprite null, so a sprite has to be set before draw, which reads it straight away.
     */
    public final void reset() {
        active2 = false;
        facingRight = true;
        stopped = false;
        state = 1;
        remaining = 3;
        sprite = null;
    }

    /**
     * Sets the unit's lives and fills them, and clears the hit flag.
     */
    public final void setLives(int lives) {
        maxLives = lives;
        remaining = lives;
        hit = false;
    }

    public final void update() {
        switch (type) {
            case 10:
                GameEngine.addEffect(screenX + 5, screenY, facingRight, 0);
                GameEngine.setPendingTarget(this);
                break;
            case 11:
                GameEngine.spyAttack();
                break;
            case 12:
                // Toggles the scope flag on each call and puts the cursor in page-local
                // coordinates, 10 pixels ahead in the facing direction and 52 pixels above localY.
                scopeRaised = !scopeRaised;

                GameEngine.cursorX = baseX + localX + 10 * direction;
                GameEngine.cursorY = baseY + localY - 52;
                GameEngine.cursorX = localX + 10 * direction;
                GameEngine.cursorY = localY - 52;
        }
    }

    public final void checkSurface() {
        switch (type) {
            case 10:
                // Placement is finished at once when beginPlacement reports false.
                if (!GameEngine.beginPlacement(screenX, screenY)) {
                    GameEngine.finishPlacement();
                }
                break;
            case 11:
                if (grounded) {
                    GameEngine.resumeCountdown();
                } else {
                    GameEngine.triggerCountdown();
                }
        }
    }

    /**
     * Advances the frame clock 20 ms beyond what setSprite itself adds.
     */
    public final void playAnimation(int anim) {
        setSprite(sprites[anim]);
        nextTime += 20L;
    }

    /**
     * Setting attacking with frameIndex 0 makes draw hold the first frame of animation 8 instead
     * of animating it.
     */
    public final void die() {
        nextTime += 20L;
        setSprite(sprites[8]);
        attacking = true;
        frameIndex = 0;
    }

    private int tileX() {
        return screenX / 22;
    }

    public final short getTileAbove() {
        cellX = tileX();
        // Probes above the position by half the frame width plus 18 pixels; for example, screenY
        // 110 with width 20 gives (110 - 28) / 22 = row 3.
        cellY = (screenY - (frameWidth / 2 + 18)) / 22;
        return Co.getTileResolved(cellX, cellY);
    }

    public final short getTileHere() {
        cellX = tileX();
        cellY = screenY / 22;
        return Co.getTileResolved(cellX, cellY);
    }

    public final short getTileBelow() {
        cellX = tileX();
        // Probes 2 pixels above screenY, so on a cell boundary it reads the row above: screenY 110
        // gives row 4, where getTileHere gives row 5.
        cellY = (screenY - 2) / 22;
        return Co.getTileResolved(cellX, cellY);
    }

    /**
     * Example: tile (9, 3) with offsets (5, 10) gives baseX 176, localX 27, baseY 0 and localY 76.
     * screenX and screenY are left for updateScreenPos.
     */
    public final void setTilePosition(int tileX, int tileY, int offsetX, int offsetY) {
        int px = tileX * 22;
        int py = tileY * 22;
        localX = px % 176 + offsetX;
        localY = py % 176 + offsetY;
        baseX = px / 176 * 176;
        baseY = py / 176 * 176;
        updateFixedPos();
    }

    public final void draw(Graphics g) {
        if (!GameEngine.isPageShown(baseX, baseY)) {
            return;
        }

        int frame = sprite.frameAtTime(nextTime);
        setSize(sprite.getWidth(frame), sprite.getHeight(frame));
        placeSpriteOnLine();

        if (Co.lowMemory) {
            g.setClip(0, 0, 176, 208);
        }

        // Type 11 and states 21 and 29 keep their own animation start time.
        if (type != 11 && state != 29 && state != 21) {
            sprite.startTime = frameTime;
        }

        if (hurt) {
            sprite.drawFrame(g, sprite.frameAtTime(nextTime));
        } else if (attacking) {
            sprite.drawFrame(g, frameIndex);
        } else if (hit) {
            // A hit unit is hidden during the first 121 ms of each game-time second, which makes
            // it blink.
            if (GameScreen.gameTime % 1000L > 120L) {
                sprite.drawAtTime(g, nextTime);
            }
        } else {
            sprite.drawAtTime(g, nextTime);
        }

        if (triggered) {
            GameScreen.drawAnimatedSprite(g, action, localX - 7, localY - 54);
        }
    }
}
