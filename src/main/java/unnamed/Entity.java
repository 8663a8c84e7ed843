/*
 * Holds the position, animation and status shared by the game's moving units. A position is kept
 * three ways: a page origin (baseX, baseY, multiples of 176), a page-local offset (localX,
 * localY), and screenX, screenY as their sum, with fixedX, fixedY holding the local offset scaled
 * by 1024. setPosition, updateFixedPos and updateScreenPos keep these in step, and moveX advances
 * the fixed value and then derives the other two. setAction and triggerAction raise the triggered
 * flag that the subclasses' draw methods use to show an action icon, and setSprite swaps
 * animations and resets their clocks.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.veldator.commandos.Co;

public class Entity {

    public int baseX;
    public int baseY;
    public int localX;
    public int localY;
    public int screenX;
    public int screenY;
    public int fixedX;
    public int fixedY;
    public Animation sprite;
    public Animation[] sprites;
    public int frameHeight;
    public int frameWidth;
    public byte state;
    public int remaining;
    public boolean facingRight;
    public boolean reversed;
    public int direction = 1;
    public int type;
    public long nextTime;
    public long frameTime;
    public boolean active;
    /**
     * True when the sprite is to be drawn horizontally flipped, which setSprite ties to facing
     * left.
     */
    public boolean turning;
    public long stillTime;
    /**
     * Set by setAction or triggerAction and cleared by clearTrigger; triggerTime is stamped only
     * when the flag goes from false to true.
     */
    public boolean triggered;
    public boolean marked;
    public int action;
    public long actionTime;
    public boolean hit;
    public boolean atCover;
    public long hitTime;
    public long triggerTime;

    public Entity(int baseX, int baseY, int state) {
        this.baseX = baseX;
        this.baseY = baseY;
        this.state = (byte) state;
        this.turning = false;
        this.stillTime = 0L;
    }

    /**
     * Action 5 only sets marked and leaves the icon state untouched. Any other action also raises
     * triggered, keeping the earlier triggerTime if the flag was already raised.
     */
    public final void setAction(int value, long time) {
        action = value;
        actionTime = time;

        if (action == 5) {
            marked = true;
            return;
        }

        if (!triggered) {
            triggerTime = GameScreen.wallClockMillis;
        }

        triggered = true;
    }

    public final boolean isType(int value) {
        if (type == value) {
            return true;
        }
        return false;
    }

    public final void triggerAction(int action) {
        this.action = action;

        if (!triggered) {
            triggerTime = GameScreen.wallClockMillis;
        }

        triggered = true;
    }

    public final void clearTrigger() {
        triggered = false;
    }

    public final void setDirection(boolean moveRight) {
        direction = moveRight ? 1 : -1;
    }

    /**
     * Pairs a coordinate shift with the transform change, as Enemy.draw and setSprite do.
     */
    public final void turnRight() {
        facingRight = true;
        direction = 1;
        Co.shiftSpriteCoords(sprite.frameSources, sprite.frameInfo, sprite.sheet.getWidth());
        sprite.transform = 0;
    }

    public final void turnLeft() {
        facingRight = false;
        direction = -1;
        Co.shiftSpriteCoords(sprite.frameSources, sprite.frameInfo, sprite.sheet.getWidth());
        sprite.transform = DirectGraphics.FLIP_HORIZONTAL;
    }

    // positions are kept in 22.10 fixed point
    public final void moveX(long dt, int speed) {
        // Example: dt 20, speed 3 and direction -1 subtract 60 from fixedX, about 0.06 pixel, so
        // localX changes only after several calls.
        fixedX = (int) (fixedX + dt * speed * direction);
        localX = fixedX >> 10;
        screenX = localX + baseX;
    }

    /**
     * Moves down unless reversed is set. screenY is not recomputed here, so callers need
     * updateScreenPos afterwards.
     */
    public final void moveY(long dt, int speed) {
        int dir = 1;

        if (reversed) {
            dir = -1;
        }

        fixedY = (int) (fixedY + dt * speed * dir);
        localY = fixedY >> 10;
    }

    public final int getLeft() {
        return screenX - frameWidth / 2;
    }

    public final void setSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * The frame clock advances 20 ms a call unless the entity is a squad unit, the game is paused,
     * or the engine is in state 4.
     */
    public final void setSprite(Animation anim) {
        if (!GameEngine.isSquadUnit(this) && !GameScreen.paused && GameEngine.state != 4) {
            nextTime += 20L;
        }

        // The clocks reset only when a different animation is set, so setting the same one again
        // keeps its timing.
        if (sprite != anim) {
            sprite = anim;
            nextTime = GameEngine.now;
            frameTime = GameEngine.now;

            // Only types 10, 11 and 12 get their new animation flipped to match facingRight, and
            // the coordinate shift happens only when the transform actually changes.
            if (type != 10 && type != 12 && type != 11) {
                return;
            }

            if (!facingRight) {
                if (sprite.hasTransform()) {
                    return;
                }
                sprite.transform = DirectGraphics.FLIP_HORIZONTAL;
                turning = true;
            } else {
                if (!sprite.hasTransform()) {
                    return;
                }
                sprite.clearTransform();
                turning = false;
            }

            Co.shiftSpriteCoords(sprite.frameSources, sprite.frameInfo, sprite.sheet.getWidth());
        }
    }

    public final void setSpriteTimed(Animation anim) {
        setSprite(anim);
        // Stamps the wall clock, rather than GameEngine.now, as the start time.
        sprite.startTime = System.currentTimeMillis();
    }

    /**
     * Centres the sprite on the local position; for example, localX 50 with width 20 gives offsetX
     * 40.
     */
    public final void placeSpriteCenter() {
        sprite.offsetY = localY - frameHeight / 2;
        sprite.offsetX = (short) (localX - frameWidth / 2);
    }

    /**
     * Aligns the sprite's bottom edge with localY; for example, localY 100 with height 30 gives
     * offsetY 71.
     */
    public final void placeSpriteOnLine() {
        sprite.offsetX = (short) (localX - frameWidth / 2);
        sprite.offsetY = (short) (localY - frameHeight) + 1;
    }

    /**
     * Same as placeSpriteOnLine, plus the engine's vertical scroll offset.
     */
    public final void placeSpriteOffset() {
        sprite.offsetX = (short) (localX - frameWidth / 2);
        sprite.offsetY = (short) (localY - frameHeight) + GameEngine.scrollOffsetY + 1;
    }

    /**
     * Splits absolute coordinates into page and local parts, then refreshes the fixed and screen
     * values; for example, x 400 gives baseX 352 and localX 48.
     */
    public final void setPosition(int x, int y) {
        baseX = x / 176 * 176;
        localX = x % 176;
        baseY = y / 176 * 176;
        localY = y % 176;
        updateFixedPos();
        updateScreenPos();
    }

    public final void updateScreenPos() {
        screenX = baseX + localX;
        screenY = baseY + localY;
    }

    public final void updateFixedPos() {
        // Discards any fractional part left by moveX or moveY.
        fixedX = localX << 10;
        fixedY = localY << 10;
    }

    public final boolean hasLives() {
        if (remaining > 0) {
            return true;
        }
        return false;
    }

    /**
     * While showGrid is set, a hit on a squad unit takes no life but still flags the hit.
     */
    public final void takeHit() {
        --remaining;

        if (!GameEngine.isSquadUnit(this)) {
            return;
        }

        if (GameEngine.showGrid) {
            ++remaining;
        }

        hit = true;
        hitTime = GameScreen.gameTime;
    }
}
