/*
 * Models a patrolling enemy built on Entity. setPatrol stores the patrol bounds minX..maxX and a
 * start point, and the first draw in engine state 0 moves the enemy to that start point. Each
 * frame, updateEnemy walks the enemy between the bounds in fixed point, pauses it to shoot near an
 * edge, wraps it across 176-pixel pages and picks its sprite; type 2 instead moves midX through
 * walkPatrol. checkTarget and startChase steer the enemy toward a target entity, and collectSpawn
 * hands out spawnType once after the lives run out. Facing is kept in mirrored fields (direction
 * with moveDir, facingRight, and turning, which is true when facing left), and the setMoving
 * helpers and setMoveDirection set all of them together.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Entity {

    /**
     * Patrol bounds in screen coordinates, ordered by setPatrol so that minX <= maxX.
     */
    public int minX;
    public int maxX;
    /**
     * Start point that draw applies while pending is set.
     */
    public int originX;
    public int originY;
    /**
     * Mirrors Entity.direction: 1 for right, -1 for left.
     */
    public int moveDir = 1;
    /**
     * Value handed out once by collectSpawn, which stores -1 afterwards.
     */
    public int spawnType;
    public boolean chasing;
    /**
     * For type 2, the patrol position that moves and that targets are compared with, in place of
     * screenX.
     */
    public int midX;
    public int patrolY;
    public boolean killed;
    /**
     * When set, collectSpawn leaves stillTime as it is.
     */
    public boolean timerLocked;
    /**
     * Type of the chased target, set to -1 by resetState.
     */
    public int targetKind;
    public int counter;
    public Entity target;
    public long shootStart;
    public boolean shooting;
    /**
     * Re-armed only while screenX lies inside minX..maxX, so each visit to an edge starts at most
     * one shooting pause.
     */
    public boolean canShoot;
    /**
     * Direction chosen by setPatrol, which draw restores when it applies the start point.
     */
    public int turnDir;
    /**
     * Set by setPatrol and kept until the first qualifying draw places the enemy at originX,
     * originY.
     */
    public boolean pending;
    public boolean inAttack;
    /**
     * Time from which draw picks the animation frame.
     */
    public long drawTime;
    private boolean blink;

    public Enemy(int baseX, int baseY, byte state, int spawnType) {
        super(baseX, baseY, state);
        this.spawnType = spawnType;
        sprite = new Animation();
        remaining = 1;
        // setType also sets state to 0, so a new enemy starts in state 0 whatever state was passed
        // to the constructor.
        setType(0);
    }

    /**
     * Clears the chase, indicator and kill flags and restores one life; runs whenever setSpawnType
     * assigns a new spawnType.
     */
    private void resetState() {
        remaining = 1;
        chasing = false;
        triggered = false;
        marked = false;
        killed = false;
        targetKind = -1;
        inAttack = false;
    }

    /**
     * Keeps the facing fields in step; turning false means draw shows the sprite unflipped.
     */
    private void setMovingRight() {
        facingRight = true;
        turning = false;
        direction = moveDir = 1;
    }

    /**
     * Left-facing counterpart: turning true makes draw apply the horizontal flip.
     */
    private void setMovingLeft() {
        facingRight = false;
        turning = true;
        direction = moveDir = -1;
    }

    /**
     * Turns the enemy to face the target without moving it. For type 2 the reference is midX, with
     * a 40-pixel dead zone on the left: with midX 100, a target at 101 turns it right, but a
     * target at 70 turns it left only once it passes below 60.
     */
    public final void checkTarget() {
        int extra = 0;
        int ref;

        if (isType(2)) {
            ref = midX;
            extra = 40;
        } else {
            ref = screenX;
        }

        // With no target, or a target whose remaining count is below zero, the facing stays
        // unchanged.
        if (target == null || target.remaining < 0) {
            return;
        }

        if (target.screenX > ref && !facingRight) {
            setMovingRight();
        } else if (target.screenX < ref - extra && facingRight) {
            setMovingLeft();
        }
    }

    /**
     * setAction raises the triggered flag, so draw shows the action 1 icon. The alarm is scheduled
     * at the current game time, and the enemy faces the side the target is on; a target level with
     * it makes it face right.
     */
    public final void startChase(long time, Entity e) {
        chasing = true;
        setAction(1, time);
        target = e;
        targetKind = target.type;
        GameEngine.scheduleAlarm(GameScreen.gameTime);
        state = 1;
        setMoveDirection(target.screenX < screenX ? -1 : 1);
    }

    /**
     * Ends the chase and hides the indicator icon; the target reference is kept.
     */
    public final void stopChase() {
        chasing = false;
        clearTrigger();
    }

    public final void setType(int value) {
        type = value;
        state = 0;
    }

    public final void setSpawnType(int type) {
        spawnType = type;
        resetState();
    }

    /**
     * 1 faces right; any other value faces left.
     */
    public final void setMoveDirection(int dir) {
        direction = moveDir = dir;

        if (dir == 1) {
            facingRight = true;
            turning = false;
        } else {
            facingRight = false;
            turning = true;
        }
    }

    /**
     * The two x ends may come in either order. They are swapped so that minX <= maxX, and the
     * initial direction points from the given start toward the end; for example, startX 300 with
     * endX 200 gives minX 200, maxX 300 and direction -1.
     */
    public final void setPatrol(int startX, int startY, int endX, int y2, int _y) {
        canShoot = true;
        originX = startX;
        originY = startY;
        pending = true;
        direction = moveDir = 1;

        if (startX > endX) {
            int tmp = endX;
            endX = startX;
            startX = tmp;
            direction = moveDir = -1;
        }

        turnDir = moveDir;
        setMoveDirection(turnDir);
        minX = startX;
        maxX = endX;

        // Type 2 keeps its own patrol point at the middle of the range and is placed now rather
        // than on first draw; for example, minX 100 and maxX 151 give midX 151 - 25 = 126.
        if (isType(2)) {
            midX = maxX - (maxX - minX) / 2;
            patrolY = startY;
            placeSpriteCenter();
            updateScreenPos();
        }

        // Both animation clocks restart from zero.
        sprite.startTime = 0L;
        nextTime = 0L;
    }

    /**
     * Compares midX with the enemy's own screenX and returns false only when midX lies strictly
     * within 10 pixels of it, for example screenX 100 with midX anywhere from 91 to 109.
     */
    public final boolean isFarFromTarget() {
        if (midX < screenX + 10 && midX > screenX - 10) {
            return false;
        }
        return true;
    }

    /**
     * Moves midX one pixel per call: 6 * 20 / 80 in integer arithmetic gives 120 / 80 = 1, or -1
     * going left, because Java division truncates toward zero. Direction flips only after midX has
     * passed a bound, so midX can run one pixel beyond minX or maxX. facingRight ends up following
     * direction, while turning keeps the result of the comparison with screenX.
     */
    public final void walkPatrol(int anim) {
        nextTime += 20L;

        if (midX < minX) {
            moveDir = direction = 1;
        } else if (midX > maxX) {
            moveDir = direction = -1;
        }

        midX += 6 * direction * 20 / 80;
        if (midX > screenX) {
            facingRight = true;
            turning = false;
        } else {
            facingRight = false;
            turning = true;
        }

        facingRight = direction == 1;
        setSprite(sprites[anim]);
    }

    /**
     * Per-frame step for walking enemies. anim picks the sprite from sprites, but a shooting pause
     * forces anim 1 (4 for type 3), and the enemy does not move while shooting.
     */
    public final void updateEnemy(int speed, int anim) {
        nextTime += 20L;

        // Type 3 holds its shooting pause only while not chasing; other types hold it whether
        // chasing or not.
        if (shooting && !isType(3) || shooting && !chasing && isType(3)) {
            // Shooting ends after 2 s, in an alarm, or at once for type 4; the enemy then turns
            // back and steps one pixel.
            if (GameScreen.gameTime - shootStart > 2000L || GameEngine.alarmOn || isType(4)) {
                shooting = false;
                direction = moveDir *= -1;
                turning = !turning;
                facingRight = !facingRight;
                localX += 1 * moveDir;
                updateScreenPos();
                updateFixedPos();
            }

            anim = 1;

            if (isType(3)) {
                anim = 4;
            }
        } else {
            // Within 10 pixels beyond an edge, a shooting pause starts if canShoot is armed;
            // farther out, the enemy turns back toward the range. Type 3 never starts a pause at
            // the minX edge.
            if (screenX > maxX) {
                if (Math.abs(screenX - maxX) < 10) {
                    if (canShoot && !chasing) {
                        shooting = true;
                        canShoot = false;
                        shootStart = GameScreen.gameTime;
                    }
                } else {
                    direction = moveDir = -1;
                    facingRight = false;
                    turning = true;
                    canShoot = false;
                }
            } else if (screenX < minX) {
                if (Math.abs(screenX - minX) < 10) {
                    if (canShoot && !isType(3) && !chasing) {
                        shooting = true;
                        canShoot = false;
                        shootStart = GameScreen.gameTime;
                    }
                } else {
                    direction = moveDir = 1;
                    facingRight = true;
                    turning = false;
                    canShoot = false;
                }
            } else if (screenX <= maxX && screenX >= minX) {
                canShoot = true;
            }

            // An alarm adds 3 to the speed, 8 in total for type 3. At dt 20 each speed unit moves
            // 20/1024 pixel, so speed 51 is about one pixel per call.
            if (GameEngine.alarmOn) {
                speed += 3;

                if (isType(3)) {
                    speed += 5;
                }
            }

            moveX(20L, speed);

            // Moves the enemy into the neighbouring 176-pixel page; updateFixedPos drops the
            // sub-pixel part. For example, localX 177 becomes 0 with baseX raised by 176.
            if (localX > 176) {
                localX = 0;
                baseX += 176;
                updateFixedPos();
            } else if (localX < 0) {
                localX = 175;
                baseX -= 176;
                updateFixedPos();
            }

            updateScreenPos();
        }

        facingRight = direction == 1;
        setSprite(sprites[anim]);
    }

    private void resetTimer() {
        if (!timerLocked) {
            stillTime = 0L;
        }
    }

    /**
     * Returns spawnType once, after lives reach zero or below, and stores -1 so that later calls
     * return 0; the result is also 0 while the enemy still has lives. The kill count skips enemies
     * in state 3, and the sprite clock restarts at the engine's current time.
     */
    public final int collectSpawn() {
        int result = 0;

        if (remaining <= 0 && spawnType != -1) {
            result = spawnType;
            spawnType = -1;
            killed = true;
            resetTimer();
            marked = false;

            if (state != 3) {
                ++GameEngine.killCount;
            }

            sprite.startTime = GameEngine.now;
        }

        return result;
    }

    public final void draw(Graphics g) {
        // Drawing follows nextTime unless paused or in state 4.
        drawTime = nextTime;

        // Enemies on pages that are not shown return before any placement, so a pending start
        // point waits until the page is shown.
        if (!GameEngine.isPageShown(baseX, baseY)) {
            return;
        }

        if (GameEngine.state == 4 || GameScreen.paused) {
            drawTime = GameScreen.gameTime;
        }

        // The first draw in engine state 0 moves non-type-2 enemies to their start point. An
        // origin at or left of minX is nudged 5 pixels right; for example, origin 100 with minX
        // 100 becomes 105.
        if (pending && GameEngine.state == 0 && !isType(2)) {
            if (originX <= minX) {
                originX += 5;
            }
            setPosition(originX, originY);
            setMoveDirection(turnDir);
            pending = false;
        }

        sprite.startTime = frameTime;
        // The size comes from the current frame, and placeSpriteOffset uses it to set the sprite's
        // offsets from the enemy's local position and the scroll offset.
        setSize(sprite.getWidth(sprite.frameAtTime(drawTime)), sprite.getHeight(sprite.frameAtTime(drawTime)));

        placeSpriteOffset();
        // The flip and the coordinate shift change only when turning and the sprite's transform
        // disagree, so each change of facing shifts the frame coordinates once.
        if (turning) {
            if (!sprite.hasTransform()) {
                sprite.transform = DirectGraphics.FLIP_HORIZONTAL;
                Co.shiftSpriteCoords(sprite.frameSources, sprite.frameInfo, sprite.sheet.getWidth());
            }
        } else if (sprite.hasTransform()) {
            sprite.clearTransform();
            Co.shiftSpriteCoords(sprite.frameSources, sprite.frameInfo, sprite.sheet.getWidth());
        }

        if (Co.lowMemory) {
            g.setClip(0, 0, 176, 208);
        }

        // For type 2 in subState 1, drawing is clipped to a 30 by 24 box above and left of the
        // position, and afterwards the full 176 by 208 clip is restored.
        if (GameEngine.subState == 1 && isType(2)) {
            g.setClip(localX - 20, localY - 35, 30, 24);
        }

        sprite.drawAtTime(g, drawTime);

        if (GameEngine.subState == 1 && isType(2)) {
            g.setClip(0, 0, 176, 208);
        }

        // The indicator blinks, toggling at most every 200 ms of wall-clock time. It is lifted 55
        // pixels above the position, 50 for type 2 and 35 for type 3.
        if (triggered) {
            if (GameScreen.wallClockMillis - triggerTime > 200L) {
                blink = !blink;
                triggerTime = GameScreen.wallClockMillis;
            }

            if (blink) {
                int lift = 55;

                if (type == 3) {
                    lift = 35;
                } else if (type == 2) {
                    lift = 50;
                }

                GameScreen.drawAnimatedSprite(g, action, localX, localY - lift);
            }
        }

        if (marked && GameEngine.state == 0) {
            GameScreen.drawTargetMarker(g, 0, localX - 10, localY, true, 200);
        }
    }
}
