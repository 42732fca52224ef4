/*
 * Runs one playable character as a numbered state machine. readInput turns held keys into calls to
 * the move handlers, refresh moves the character once per frame, and update picks the follow-up
 * state for the current one. applyState also measures how long the previous state lasted, and
 * landing uses that time to decide between a plain landing, a screen shake and a fatal fall.
 * originY works as health here: takeDamage lowers it, respawn and markHurt set it to 100, and
 * refresh switches to state 4 once it reaches zero. The velocities and the tileX3/tileY3 pair are
 * shared by the input handlers, the collision code and refresh.
 */
package com.WelroFen;

import gfx.Graphics;

/**
 * The player character. The GameObject layer field holds the current state number, and priority
 * refines it within a state. setLayer always routes through applyState, which picks the animation
 * and then records the new state. refresh runs the per-frame input-independent logic; readInput
 * maps keys to the move handlers.
 */
public class PlayerActor extends GameObject {

    /**
     * Set only by readInput in moveMode 0, to -1, 0 or 1. launchJump receives it as the jump
     * direction, and the grab and slide checks test it for zero.
     */
    public int horizontalInput;
    /**
     * -1 means up, 1 means down and 0 neither; leaving a mode-0 climb with moveLeft or moveRight
     * adds an upward kick only when this is -1.
     */
    public int verticalInput;
    /**
     * Row of the swing anchor, read from scriptData[3] by initSwing; the swing hangs below the
     * bottom edge of this row, startTile + 1.
     */
    public int startTile;
    /**
     * Column of the swing anchor, read from scriptData[4]; the swing is centred on the middle of
     * this column.
     */
    public int endTile;
    /**
     * Shared by every instance; only the variant-2 constructor creates it, and reset clears it.
     * Code for variant3 512 dereferences it without a null check.
     */
    public static Walker stageRef;
    /**
     * Rope length in tiles, |scriptData[2] - endTile|. updateSwing divides by it, so it must be
     * nonzero while in state 8.
     */
    public int slopeLength;
    /**
     * Angle, angular speed and acceleration of the swing, in the fixed-point units that
     * GameScreen.sinFixed and cosFixed take.
     */
    public int swingAngle;
    public int swingSpeed;
    public int swingAccel;
    /**
     * Set when a script with code 19 is stored. It is consumed by a code-27 script, by a
     * moveMode-1 landing and by contact with object id 74.
     */
    public boolean jumpPending;
    /**
     * Previous swing position; updateSwing derives the velocity from the difference to it.
     */
    public int lastX;
    public int lastY;
    /**
     * When true, refresh forces the run speed in moveMode 1 whatever the state or camera.
     */
    public boolean forceRun;
    public int velocityX;
    public int velocityY;
    /**
     * Horizontal speed held through state 2. refresh zeroes velocityX at the end of every frame,
     * then copies this value back in while the state is 2.
     */
    public int savedVelocityX;
    /**
     * Horizontal speed held through state 20. It plays the same role as savedVelocityX does for
     * state 2.
     */
    public int dashSpeed;
    /**
     * Vertical fixed-point target for moveMode 2, set by sub-case 2 of a code-27 script; refresh
     * steers tileY toward it.
     */
    public int targetY;
    /**
     * tileX3 holds the tile index that becomes the vertical coordinate tileY (it comes from
     * Collision.hitTileX), and tileY3 the index that becomes tileX. moveToTile and alignToTile
     * depend on keeping that pairing.
     */
    public int tileX3;
    public int tileY3;
    /**
     * Set on entering state 8 and cleared on release; while it is true, refresh puts the camera's
     * horizontal offset at 0.
     */
    public boolean braking;
    /**
     * Set when state 16 is entered from state 0. It keeps isBusy true until update's case 16
     * clears it.
     */
    public boolean locked;
    /**
     * Holds the vertFlags of the previous applyPhysics call, not button state.
     */
    public int prevButtons;
    /**
     * The priority2 argument last used to enter state 6. When it is 0, the left, right and up
     * handlers treat the player as able to leave or climb.
     */
    public int mode;
    /**
     * hurt and invulnerable both clear 24 units of activeTime after invulnerableSince. While
     * either is set, draw shows the health bar; hurt also blocks damage that is not forced and
     * blocks entering state 6.
     */
    public boolean hurt;
    public boolean invulnerable;
    public long invulnerableSince;
    public int respawnX;
    public int respawnY;
    public int bounceCount;
    /**
     * The object pushed in state 7. It is non-null from the grab in checkCollisions until release,
     * and tryGrab dereferences it without a check.
     */
    public Walker grabbedSprite;
    /**
     * The last trigger passed to setScript, or null. handleActionPress dispatches on element 0,
     * and initSwing reads elements 2 to 4.
     */
    public short[] scriptData;
    /**
     * Time of the last change of state. applyState uses it to time the previous state, and refresh
     * uses it to detect idling.
     */
    public long lastTickTime;
    /**
     * When nonzero, refresh uses this value as the camera's horizontal offset instead of the
     * facing lead.
     */
    public int pushForce;
    /**
     * In mode 0, readInput steers. Mode 1 makes refresh run right and makes state 0 become 1. Mode
     * 2 turns gravity off, runs right toward targetY and makes state 0 become 12.
     */
    public int moveMode;
    /**
     * The constructor's variant shifted left by 8, so variant 1 is stored as 256 and variant 5 as
     * 1280.
     */
    public int variant3;

    /**
     * Drops the shared companion; the next variant-2 player creates a new one.
     */
    public static void reset() {
        stageRef = null;
    }

    /**
     * Puts the pushed object back to state 0 and forgets it; it does nothing when no object is
     * held.
     */
    public void releaseGrab() {
        if (grabbedSprite != null) {

            grabbedSprite.setLayer(0);
            grabbedSprite = null;

        }
    }

    public int getBounceCount() {
        return bounceCount;
    }

    public void decrementBounceCount() {
        bounceCount--;
    }

    public int getMoveMode() {
        return this.moveMode;
    }

    public int getVariant() {
        return variant3;
    }

    /**
     * Maps the shifted variant to a code, for example variant 3, stored as 768, gives 7. Any value
     * not listed gives 0.
     */
    public int getVariantCode() {
        int code = 0;
        int i = variant3;
        switch (i) {
            case 0:
                code = 2;
                break;
            case 256:
                code = 4;
                break;
            case 512:
                code = 5;
                break;
            case 768:
                code = 7;
                break;
            case 1024:
                code = 8;
                break;
            case 1280:
                code = 9;
        }
        return code;
    }

    public boolean isBraking() {
        return braking;
    }

    public PlayerActor(int variant, int moveMode) {
        super(0, -1);
        this.moveMode = moveMode;
        // Shifting by 8 makes variant 2 into 512, the value that the switch below and the checks
        // in refresh and handleActionPress compare against.
        variant3 = variant << 8;
        int i = variant << 8;
        switch (i) {
            case 0:
                loadAnimation(183);
                break;
            case 256:
                loadAnimation(184);
                break;
            case 512:
                loadAnimation(185);
                // This is the only place stageRef is created and added to the level; it replaces
                // any earlier instance.
                stageRef = new Walker(80, -1, 0, 0, 0, 0);
                Level.addObject(stageRef);
                break;
            case 768:
                loadAnimation(186);
                break;
            case 1024:
                loadAnimation(187);
                break;
            case 1280:
                loadAnimation(188);
        }
        scriptData = null;
        // Starting health; reaching zero sends refresh into state 4.
        originY = 100;
        // Goes through applyState, so moveMode 1 starts in state 1 and moveMode 2 in state 12.
        setLayer(0);
        // Reset after the first transition so that idle and fall timing count from construction,
        // not from the zero default used during that transition.
        lastTickTime = GameUtil.activeTime();
        pushForce = 0;
        setFacing(1);
        super.refresh();
    }

    @Override
    public void setLayer(int newLayer) {
        applyState(newLayer, -1);
    }

    /**
     * Enters state 6 with sub-mode 1 and priority 4, and puts tileY at the top of tile row x + 2,
     * converted to fixed point.
     */
    public void snapToTile(int x, int y) {
        priority = 4;
        applyState(6, 1);
        tileY = GameScreen.toFixed10(x + 2);
    }

    /**
     * Acts only when up or down is held without left or right. It enters state 6 in sub-mode 0,
     * centres the player in column ty and, when flag is true, puts tileY at the top of row tx + 1.
     */
    public void beginSlide(int tx, int ty, boolean flag) {
        if (verticalInput != 0 && horizontalInput == 0) {
            priority = 4;
            applyState(6, 0);
            tileX = GameScreen.toFixed10(ty) + (GameUtil.tileSize >> 1);
            if (flag) {
                tileY = GameScreen.toFixed10(tx + 1);
            }
        }
    }

    public void takeDamage(int amount, boolean force) {
        // A forced hit always applies. Otherwise a hit is ignored while hurt is still set or while
        // GameLoop.introShown is true.
        if (force || (!hurt && !GameLoop.introShown)) {
            originY -= amount;
            hurt = true;
            invulnerableSince = GameUtil.activeTime();
            GameScreen.getInstance().vibrate(50);
            // From a climb the player drops: velocityX is zeroed first, so entering state 2
            // records a savedVelocityX of 0 and the fall is straight down.
            if (layer == 6) {
                velocityX = 0;
                setLayer(2);
            } else if (layer == 2) {
                // Already falling: zeroing the saved speed stops the sideways drift that refresh
                // would otherwise restore each frame.
                velocityX = 0;
                savedVelocityX = 0;
            } else {
                // Plays hurt sequence 12; update sees that sequence and returns the player to
                // state 0.
                animation.playSequence(12);
                animation.setLoopStart(-1);
            }
        }
    }

    @Override
    public void draw(Graphics g) {
        if (hurt || invulnerable) {
            GameLoop.drawHealthBar(g, this);
        }
        super.draw(g);
        if (Level.getActivePlayer() == this) {
            int x = getX();
            // Vertical centre of the body: half the height, scaled by 32 and floored to a pixel.
            int y = getY() - GameScreen.fixedToIntFloor((getHeight() >> 1) * 32);
            // Debug bit 4 draws the velocity vector as two axis lines, each scaled by 32.
            if ((DebugOverlay.debugFlags & 4) != 0) {
                g.setColor(65280);
                if (velocityX != 0) {
                    g.drawLine(x, y, GameScreen.fixedToIntFloor(velocityX * 32) + x, y);
                }
                if (velocityY != 0) {
                    g.drawLine(x, y, x, GameScreen.fixedToIntFloor(velocityY * 32) + y);
                }
            }
            if (layer == 8) {
                // The guard makes the softkey setup run once per swing; releasing the swing in
                // handleActionPress clears the flag.
                if (!GameScreen.getInstance().extraButtonVisible) {
                    GameScreen.getInstance().extraButtonVisible = true;
                    GameScreen.getInstance().clearTouchRegions();
                    GameScreen.getInstance().drawSoftkeys();
                }

                // Draws the rope from 16 pixels above the active player's head to the anchor tile,
                // which Camera converts to a screen position.
                drawBox(
                        g,
                        x,
                        y - (GameScreen.fixedToIntRound(Level.getActivePlayer().getHeight() * 32) >> 1) - 16,
                        Camera.tileColFromScreen(endTile),
                        Camera.tileRowFromScreen(startTile)
                );
            }
        }
    }

    /**
     * Draws two lines one pixel apart in two colours, giving a doubled line rather than a box.
     */
    public void drawBox(Graphics g, int x, int y, int x2, int y2) {
        g.setColor(14207894);
        g.drawLine(x, y, x2, y2);
        g.setColor(11705960);
        g.drawLine(x + 1, y, x2 + 1, y2);
    }

    /**
     * Reacts only to an enemy in the layer value 1073741825. It plays sequence 11 when the enemy's
     * canCollideWith returns true, passing null when flag is set and this player otherwise.
     */
    public void stompEnemy(GameObject enemy, boolean flag) {
        if (enemy.getLayer() == 1073741825) {
            if (flag) {
                if (enemy.canCollideWith(null)) {
                    animation.playSequence(11);
                    animation.setLoopStart(-1);
                }
            } else if (enemy.canCollideWith(this)) {
                animation.playSequence(11);
                animation.setLoopStart(-1);
            }
        }
    }

    public void setBraking(boolean braking) {
        this.braking = braking;
    }

    /**
     * Faces right for isRight and pins the player against one side of the tile column. For
     * example, with tileY3 = 3, kind 0 gives tileX = fixed(3) + width/2, and kind 1 gives fixed(4)
     * - width/2.
     */
    public void moveToTile(boolean isRight, int x, int y) {
        this.tileX3 = x;
        this.tileY3 = y;
        kind = isRight ? 0 : 1;
        tileY = GameScreen.toFixed10(this.tileX3);
        if (kind == 0) {
            tileX = GameScreen.toFixed10(this.tileY3) + width / 2;
        } else {
            tileX = GameScreen.toFixed10(this.tileY3 + 1) - width / 2;
        }
        // Priority 4 makes state 5 play sequence 8 and stay still until up or down is pressed.
        priority = 4;
        setLayer(5);
    }

    public void setScript(short[] data) {
        if (data != null) {
            // Needs at least 4 elements, and 5 for sub-case 2. Only sub-case 2 clears jumpPending
            // here.
            if (jumpPending && data[0] == 27) {
                switch (data[3]) {
                    case 0:
                        if (layer == 1) {
                            launchJump(1);
                        }
                        break;
                    case 1:
                        if (ScriptedSequence.isActive() && layer == 1) {
                            launchJump(1);
                        } else {
                            // Deals 100 damage, the full starting health; takeDamage ignores it
                            // while hurt is set or the intro is shown.
                            requestState(100);
                        }
                        break;
                    case 2:
                        if (ScriptedSequence.isActive()) {
                            if (moveMode != 2) {
                                // Switching to mode 2 enters state 12, and refresh then starts
                                // steering toward targetY.
                                moveMode = 2;
                                setLayer(12);
                            }
                            jumpPending = false;
                            targetY = GameScreen.toFixed10(data[4] + 1);
                        }
                        break;
                    case 3:
                        if (ScriptedSequence.isActive() && layer == 1) {
                            launchJump(1);
                        }
                        break;
                }
            } else if (data[0] == 19) {
                jumpPending = true;
            }
        }
        // Stored in every case, so passing null clears the trigger that handleActionPress would
        // use.
        scriptData = data;
    }

    /**
     * The argument is passed to takeDamage as a damage amount, with no force.
     */
    public void requestState(int targetState) {
        takeDamage(targetState, false);
    }

    /**
     * Plays the animation for nextState and then stores it in layer. The cases that return early
     * (state 0 redirected, state 3 redirected or fatal, state 6 while hurt) do not store
     * nextState; any state they chain into stores its own number.
     */
    public void applyState(int nextState, int priority2) {
        long elapsed = 0;
        // Re-entering the current state leaves elapsed at 0, which matters for case 3 below.
        if (layer != nextState) {
            elapsed = GameUtil.activeTime() - lastTickTime;
            lastTickTime = GameUtil.activeTime();
        }
        switch (nextState) {
            case 0:
                if (moveMode == 0) {
                    velocityX = 0;
                    velocityY = 0;
                    animation.playSequence(0);
                    animation.setLoopStart(0);
                    break;
                } else if (moveMode == 1) {
                    setLayer(1);
                    return;
                } else if (moveMode == 2) {
                    setLayer(12);
                    return;
                }
                // With a moveMode other than 0, 1 or 2, state 0 is stored without any change to
                // the animation or velocity.
                break;
            case 1:
                animation.playSequence(1);
                animation.setLoopStart(1);
                break;
            case 2:
                // The speed is chosen only on first entry. Coming from state 8 keeps the speed
                // that updateSwing left in savedVelocityX, so the release keeps its sideways
                // momentum.
                if (layer != 2 && layer != 8) {
                    if (velocityX > 0) {
                        // Only the sign counts: any positive speed becomes exactly walkSpeed.
                        savedVelocityX = Constants.walkSpeed;
                    } else if (velocityX < 0) {
                        savedVelocityX = -Constants.walkSpeed;
                    } else {
                        savedVelocityX = 0;
                    }
                    animation.playSequence(2);
                    // refresh's fall detection passes 1 so that the fall animation starts at frame
                    // 9.
                    if (priority2 == 1) {
                        animation.setFrameIndex(9);
                    }
                    animation.setLoopStart(9);
                    break;
                } else {
                    break;
                }
            case 3:
                // A moveMode-1 landing with a jump pending costs 34 health unless a scripted
                // sequence is running.
                if (moveMode == 1 && jumpPending) {
                    if (!ScriptedSequence.isActive()) {
                        requestState(34);
                    }
                    jumpPending = false;
                }
                // landing after a long fall costs health, a medium one shakes the screen
                if (elapsed >= 25) {
                    // A long fall deals damage equal to all remaining health, so refresh then
                    // enters state 4. For example, elapsed 20 shakes the screen, elapsed 5 is a
                    // plain landing, and elapsed 0 or 1 (including re-entering state 3) changes to
                    // state 1.
                    velocityY = 0;
                    requestState(originY);
                    return;
                } else if (elapsed >= 16) {
                    animation.playSequence(3);
                    GameLoop.setShakeEnabled(true);
                } else if (elapsed <= 1) {
                    setLayer(1);
                    return;
                } else {
                    animation.playSequence(3);
                }
                velocityX = 0;
                velocityY = 0;
                animation.setLoopStart(-1);
                break;
            case 4:
                // State 4: recalls walkers, cancels any script, clears both hurt flags and zeroes
                // health, so refresh stops re-entering it.
                Walker.recallAll();
                ScriptedSequence.cancel();
                hurt = false;
                invulnerable = false;
                velocityX = 0;
                originY = 0;
                animation.playSequence(0);
                animation.setLoopStart(0);
                break;
            case 5:
                velocityY = 0;
                velocityX = 0;
                if (priority == 4) {
                    animation.playSequence(8);
                    animation.setLoopStart(0);
                } else {
                    // The second argument flips the sequence when priority is 0.
                    animation.playSequenceFlipped(7, priority == 0);
                    if (priority == 0) {
                        GameScreen.getInstance();
                        // When moving upward (priority 0), there is a 1-in-2 chance of starting at
                        // frame 6, except for variant 4 (1024).
                        if (GameScreen.nextRandom(2) == 0 && getVariant() != 1024) {
                            animation.setFrameIndex(6);
                        }
                    }
                    animation.setLoopStart(-1);
                }
                break;
            case 6:
                // No climbing while hurt, and the state is not stored, so the previous one stays.
                if (hurt) {
                    return;
                }
                // The sub-mode comes from priority2, so setLayer(6), which passes -1, gives a mode
                // other than 0.
                mode = priority2;
                if (mode == 0) {
                    if (priority == 4) {
                        velocityX = 0;
                        velocityY = 0;
                        animation.playSequence(5);
                        animation.setLoopStart(0);
                    } else {
                        velocityX = 0;
                        animation.playSequenceFlipped(4, priority == 0);
                        animation.setLoopStart(0);
                    }
                } else if (kind == 4) {
                    velocityX = 0;
                    velocityY = 0;
                    animation.playSequence(0);
                    animation.setLoopStart(-1);
                } else {
                    velocityY = 0;
                    animation.playSequenceFlipped(0, priority == 0);
                    animation.setLoopStart(0);
                }
                break;
            case 7:
                if (horizontalInput != 0) {
                    animation.playSequence(11);
                    animation.setLoopStart(0);
                    break;
                } else {
                    break;
                }
            case 8:
                braking = true;
                animation.playSequence(15);
                animation.setLoopStart(4);
                break;
            case 9:
                animation.playSequence(1);
                animation.setLoopStart(-1);
                break;
            case 10:
            case 25:
                animation.playSequence(13);
                // Coming from state 25, or re-entering it, resumes the animation at frame 3.
                if (layer == 25) {
                    animation.setFrameIndex(3);
                }
                animation.setLoopStart(-1);
                break;
            case 11:
                velocityX = 0;
                velocityY = 0;
                if (priority == 4) {
                    animation.playSequence(9);
                    animation.setFrameIndex(3);
                    animation.setLoopStart(3);
                } else {
                    animation.playSequenceFlipped(9, priority == 2);
                    animation.setLoopStart(-1);
                }
                break;
            case 12:
                // The animation restarts only on entry, so repeated calls in state 12 do not reset
                // it.
                if (layer != nextState) {
                    animation.playSequence(2);
                    animation.setLoopStart(-1);
                    break;
                } else {
                    break;
                }
            case 13:
                velocityY = 0;
                animation.playSequenceFlipped(6, priority == 0);
                animation.setLoopStart(-1);
                break;
            case 14:
                animation.playSequence(10);
                animation.setLoopStart(-1);
                break;
            case 15:
                if (layer != nextState) {
                    animation.playSequence(14);
                    animation.setLoopStart(-1);
                    break;
                } else {
                    break;
                }
            case 16:
                animation.playSequenceFlipped(13, priority == 0);
                animation.setLoopStart(-1);
                break;
            case 17:
                animation.playSequence(14);
                animation.setLoopStart(-1);
                break;
            case 18:
                animation.playSequence(15);
                animation.setLoopStart(-1);
                break;
            case 20:
                if (layer != 20) {
                    // Like state 2, only the sign of velocityX counts, and only on first entry.
                    if (velocityX > 0) {
                        dashSpeed = Constants.runSpeed;
                    } else if (velocityX < 0) {
                        dashSpeed = -Constants.runSpeed;
                    } else {
                        dashSpeed = 0;
                    }
                    animation.playSequence(15);
                    animation.setLoopStart(-1);
                    break;
                } else {
                    break;
                }
            case 21:
                animation.playSequence(16);
                animation.setLoopStart(-1);
                break;
            case 22:
                velocityX = 0;
                velocityY = 0;
                animation.playSequence(17);
                animation.setLoopStart(0);
                break;
            case 23:
                animation.playSequence(16);
                animation.setLoopStart(-1);
                break;
            case 24:
                animation.playSequence(14);
                animation.setLoopStart(-1);
                break;
            default:
                animation.playSequence(0);
                animation.setLoopStart(0);
                break;
        }
        // Every case that breaks rather than returns ends here.
        layer = nextState;
    }

    public void bumpEnemy(GameObject enemy, boolean flag) {
        if (enemy.getLayer() == 1073741825) {
            if (flag) {
                if (enemy.canCollideWith(null)) {
                    animation.playSequence(14);
                    animation.setLoopStart(-1);
                }
            } else if (enemy.canCollideWith(this)) {
                animation.playSequence(14);
                animation.setLoopStart(-1);
            }
        }
    }

    /**
     * Pins tileY to row tileX3. Mode 0 or 1 hugs the left or right side of column tileY3 as
     * moveToTile does, mode 4 centres on it, and any other mode leaves tileX alone. The player
     * then goes to state 0.
     */
    public void alignToTile(int mode) {
        tileY = GameScreen.toFixed10(tileX3);
        switch (mode) {
            case 0:
                tileX = GameScreen.toFixed10(tileY3) + width / 2;
                break;
            case 1:
                tileX = GameScreen.toFixed10(tileY3 + 1) - width / 2;
                break;
            case 4:
                tileX = GameScreen.toFixed10(tileY3) + GameUtil.tileSize / 2;
                break;
        }
        setLayer(0);
    }

    public void setRespawnPoint(int x, int y) {
        respawnX = x;
        respawnY = y;
    }

    @Override
    public void update() {
        // After the hurt sequence the player goes back to state 0; the switch then runs with layer
        // 0 and its default case sets 0 again.
        if (animation.getSequence() == 12) {
            setLayer(0);
        }
        switch (layer) {
            case 3:
                setLayer(0);
                return;
            case 5:
                // At the top, priority 0 settles onto the tile on the facing side; otherwise the
                // player re-enters state 5 still, with priority 4.
                if (priority == 0) {
                    alignToTile(kind);
                    return;
                } else {
                    priority = 4;
                    setLayer(5);
                    return;
                }
            case 9:
                // alignToTile already enters state 0, so the second setLayer only re-enters it.
                alignToTile(kind);
                setLayer(0);
                return;
            case 10:
                setLayer(0);
                return;
            case 11:
                if (priority == 0) {
                    setLayer(0);
                    return;
                } else if (priority == 2) {
                    priority = 4;
                    setLayer(11);
                    return;
                }
                return;
            case 13:
                // Priority 2 enters a climb with priority 4, refreshes the base class, then pushes
                // tileY down by the height plus one tile plus 1/32 tile.
                if (priority == 2) {
                    priority = 4;
                    applyState(6, 0);
                    super.refresh();
                    tileY += (height + GameUtil.tileSize) + GameUtil.tileSize / 32;
                    return;
                } else if (priority == 0) {
                    setLayer(0);
                    return;
                }
                return;
            case 15:
                // State 15 hands over to the swing; initSwing reads the scriptData that chose it.
                setLayer(8);
                initSwing();
                return;
            case 16:
                // Clears the lock set on entering state 16, which lets a second action press go
                // on.
                locked = false;
                if (priority == 2) {
                    setLayer(0);
                    return;
                }
                return;
            case 18:
            case 23:
                // States 18 and 23 stay as they are and end the recording.
                GameLoop.finishRecording();
                return;
            case 21:
                setLayer(22);
                return;
            case 24:
                return;
            default:
                setLayer(0);
                return;
        }
    }

    /**
     * Jumps with horizontal speed walkSpeed times direction. setLayer(2) then turns that into
     * savedVelocityX by sign, but only when the player is not already in state 2 or 8.
     */
    public void launchJump(int direction) {

        velocityY = -Constants.jumpSpeed;
        velocityX = Constants.walkSpeed * direction;
        setLayer(2);

    }

    /**
     * setLayer(20) derives dashSpeed from the sign of this speed, unless the player is already in
     * state 20.
     */
    public void launchDash(int direction) {

        velocityX = Constants.runSpeed * direction;
        setLayer(20);

    }

    /**
     * Restores health, facing right and script state without moving the player; moveMode 2 reaches
     * state 12 through state 0.
     */
    public void respawn() {
        originY = 100;
        kind = 0;
        scriptData = null;
        jumpPending = false;
        if (getMoveMode() == 1) {
            setLayer(1);
        } else {
            setLayer(0);
        }
    }

    public void setBounceCount(int bounceCount) {
        this.bounceCount = bounceCount;
    }

    /**
     * Marks the player invulnerable at full health; refresh clears the mark 24 units of activeTime
     * later.
     */
    public void markHurt() {
        invulnerable = true;
        invulnerableSince = GameUtil.activeTime();
        originY = 100;
    }

    public void setMoveMode(int mode) {
        this.moveMode = mode;
    }

    public void readInput() {
        // A player in state 4 ignores every key.
        if (layer == 4) {
            return;
        }
        if (moveMode == 0) {
            // The first key mask that matches wins, so the masks 2 and 8 only decide the
            // horizontal direction when neither earlier mask is held.
            if (GameScreen.isHeld(131136)) {
                horizontalInput = 1;
            } else if (GameScreen.isHeld(65552)) {
                horizontalInput = -1;
            } else if (GameScreen.isHeld(2)) {
                horizontalInput = -1;
            } else if (GameScreen.isHeld(8)) {
                horizontalInput = 1;
            } else {
                horizontalInput = 0;
            }
            if (GameScreen.isHeld(262148)) {
                verticalInput = -1;
            } else if (GameScreen.isHeld(524544)) {
                verticalInput = 1;
            } else if ((GameScreen.isHeld(2) && horizontalInput != 1) || (GameScreen.isHeld(8) && horizontalInput != -1)) {
                verticalInput = -1;
            } else {
                verticalInput = 0;
            }
            if (horizontalInput == 1) {
                moveRight();
            } else if (horizontalInput == -1) {
                moveLeft();
            } else {
                stopHorizontal();
            }
            if (verticalInput == -1) {
                handleUp();
            } else if (verticalInput == 1) {
                handleDown();
            } else {
                stopVertical();
            }
        }
        // The action key is checked in every move mode, not only mode 0.
        if (GameScreen.checkKeyFlag(1048576) || GameScreen.checkKeyFlag(32)) {
            handleActionPress();
        }
    }

    public void pushForce(int force) {
        pushForce = force;
    }

    /**
     * Adds gravity each frame and caps vertical speed at one gravity step. For example, with
     * gravity 3, a jump at -10 goes -7, -4, -1, 2, then stays at 3. It does nothing in transient
     * states and in mode 2.
     */
    public void decelerate() {
        if (!isTransient() && moveMode != 2) {
            velocityY += Constants.gravity;
            if (velocityY > Constants.gravity) {
                velocityY = Constants.gravity;
            }
        }
    }

    public void handleAction(int action) {
        switch (action) {
            // Action 0 jumps to the right unless the player is already in state 2; other actions
            // do nothing.
            case 0:
                if (layer != 2) {
                    launchJump(1);
                    break;
                } else {
                    return;
                }
        }

    }

    public void updateSwing() {
        if (layer == 8) {
            // damped pendulum around the anchor tile
            swingAccel = -GameScreen.mulFixedInt(Constants.swingScale / slopeLength, GameScreen.sinFixed(swingAngle + 1608));
            swingSpeed += swingAccel;
            // Loses 1/10000 of the speed per frame.
            swingSpeed = swingSpeed * 9999 / 10000;
            swingAngle += swingSpeed;
            // The bob hangs from the middle of the anchor column at the bottom edge of row
            // startTile: x adds L·cos(angle), and y subtracts L·sin(angle).
            int x = GameScreen.toFixed10(endTile) + (GameUtil.tileSize >> 1) + GameScreen.mulFixedInt(GameScreen.toFixed10(slopeLength), GameScreen.cosFixed(swingAngle));
            int y = GameScreen.toFixed10(startTile + 1) - GameScreen.mulFixedInt(GameScreen.toFixed10(slopeLength), GameScreen.sinFixed(swingAngle));
            // Velocity is the change in position, so refresh and the release into state 2 see the
            // swing's real motion.
            velocityX = x - lastX;
            savedVelocityX = velocityX;
            velocityY = y - lastY;
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Moves the held object with the player. It returns true when the push went ahead, and false
     * after dropping the object because it has ground to fall into.
     */
    public boolean tryGrab() {
        grabbedSprite.queryVertical(Walker.stepSize, LevelMap.getSolidMask());
        grabbedSprite.queryHorizontal(velocityX, LevelMap.getSolidMask());
        // slack starts from the object's vertical probe, and slack2 from the player's horizontal
        // speed; each successful canReach or canLandOn against another object adds that object's
        // Collision offset.
        int slack = Walker.stepSize + Collision.offsetY;
        int slack2 = velocityX + Collision.offsetX;
        GameObject[] objects = Level.getObjects();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i] != grabbedSprite && objects[i].getId() != 78 && Collision.canReach(grabbedSprite, objects[i], slack2)) {
                slack2 += Collision.offsetX;
            }
            if (objects[i] != null && objects[i] != grabbedSprite && objects[i].getId() == 78 && Collision.canLandOn(grabbedSprite, objects[i], slack)) {
                slack += Collision.offsetY;
            }
        }
        // A positive vertical slack means the object can fall: the queued events play back, the
        // object falls in state 2, and the player returns to state 0.
        if (slack > 0) {
            EventQueue.pushDefault(1, Level.indexOfObject(grabbedSprite), -1, false);
            EventQueue.pushDefault(0, Level.getActiveIndex(), 0, false);
            EventQueue.startPlayback();
            grabbedSprite.setLayer(2);
            grabbedSprite = null;
            setLayer(0);
            return false;
        } else {
            // Otherwise the player takes the corrected speeds, and the object is shifted by the
            // same horizontal amount.
            velocityX = slack2;
            velocityY = slack;
            grabbedSprite.setTileX(grabbedSprite.getTileX() + velocityX);
            return true;
        }

    }

    public void applyPhysics() {
        // When tryGrab returns false, the normal physics below still run this frame.
        if (layer == 7 && tryGrab()) {
            return;
        }
        int horizFlags;
        int vertFlags = queryVertical(velocityY, (short) (LevelMap.getSolidMask() | 256));
        // In a climb, a hit on bit 256 leaves velocityY uncorrected; in every other case the
        // collision correction applies.
        if ((vertFlags & 256) == 0 || layer != 6) {
            // A positive correction while moving up means the player was stopped from above, and
            // the input state is cleared.
            if (velocityY < 0 && Collision.offsetY > 0) {
                GameScreen.clearInputState();
            }
            velocityY += Collision.offsetY;
        }
        horizFlags = queryHorizontal(velocityX, LevelMap.getSolidMask());
        velocityX += Collision.offsetX;
        // Bit 1024 matters only when there is no vertical motion, and it enters state 9 at the hit
        // tile.
        if (velocityY == 0 && (horizFlags & 1024) != 0) {
            tileY3 = Collision.hitTileY;
            tileX3 = Collision.hitTileX;
            setLayer(9);
        } else if ((horizFlags & 48) != 0) {
            // Bit 16 selects the right-facing side of moveToTile.
            moveToTile((horizFlags & 16) != 0, Collision.hitTileX, Collision.hitTileY);
        } else if (hurt || ((horizFlags | vertFlags) & 512) != 0 || (vertFlags & 2052) == 0 || layer == 6 || (prevButtons & 2052) != 0) {
            // Climbing up (priority 0) with no vertical contact reaches the top and centres on the
            // current tile.
            if (layer == 6 && priority == 0 && vertFlags == 0) {
                tileY3 = GameScreen.fixedToIntFloor(tileX);
                tileX3 = GameScreen.fixedToIntFloor(tileY);
                alignToTile(4);
            } else if (layer == 6 && priority == 2 && vertFlags == 0) {
                setLayer(2);
            } else if (velocityY == 0 && layer == 2) {
                setLayer(3);
            } else if (vertFlags == 8) {
                // vertFlags of exactly 8 deals forced damage equal to all remaining health.
                takeDamage(originY, true);
            }
        } else if ((vertFlags & 4) != 0) {
            beginSlide(Collision.hitTileX, Collision.hitTileY, velocityY < 0);
        } else if ((vertFlags & 2048) != 0) {
            snapToTile(Collision.hitTileX, Collision.hitTileY);
        }
        // Saved for the first-contact test above.
        prevButtons = vertFlags;
    }

    public void checkCollisions() {

        // Cleared each frame and set again by setParent for each object touched.
        parent = null;
        GameObject[] objects = Level.getObjects();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {

                boolean landed = Collision.canLandOn(this, objects[i], velocityY);
                boolean reached = Collision.canReach(this, objects[i], velocityX);
                if (landed || reached) {

                    // Every object the player touches this frame gets the player as its parent.
                    objects[i].setParent(this);
                    if (objects[i].getId() == 68 && layer == 1 && grabbedSprite == null && objects[i].getLayer() == 1073741825) {
                        int side;
                        // side is 1 when the player is to the right of the object, so a grab needs
                        // an object to the right while facing right (kind 0), or to the left while
                        // facing left.
                        if (getTileX() > objects[i].getTileX()) {
                            side = 1;
                        } else {
                            side = 0;
                        }
                        // only grab when facing the object
                        if ((side != 0 || kind != 0) && (side == 0 || kind != 1)) {
                            return;
                        }

                        grabbedSprite = (Walker) objects[i];
                        setLayer(7);
                        // The object is put in state 5 while it is held. Returning here ends the
                        // scan, so later objects get no collision response this frame.
                        if (grabbedSprite.layer != 5) {
                            grabbedSprite.setLayer(5);
                            return;
                        }
                        return;
                    }

                    // Object 74 is ignored while dead (state 4) or falling (state 2).
                    if (objects[i].getId() == 74 && layer != 4 && layer != 2) {
                        Walker s = (Walker) objects[i];
                        if (s.getMode() == 0) {
                            stompEnemy(objects[i], false);
                        } else if (s.getLayer() == 1073741825) {
                            // With a jump pending during a script, variant 4 bumps the object and
                            // the other variants stomp it; outside a script the player takes
                            // damage equal to all remaining health.
                            if (jumpPending) {
                                if (ScriptedSequence.isActive()) {
                                    if (getVariant() == 1024) {
                                        bumpEnemy(objects[i], true);
                                    } else {
                                        stompEnemy(objects[i], true);
                                    }
                                } else {
                                    requestState(getOriginY());
                                }
                                jumpPending = false;
                                return;
                            }
                            // A new script with element 3 equal to 2 and element 4 equal to the
                            // object's slot starts from state 0.
                            short[] script = new short[]{0, 0, 0, 2, (short) s.slot, 0};
                            setLayer(0);
                            ScriptedSequence.start(script);
                            return;
                        }
                    }

                    // Pushback from the side applies only in moveMode 0, and never from ids 75, 78
                    // or 67.
                    if (objects[i].getId() != 75 && objects[i].getId() != 78 && objects[i].getId() != 67 && moveMode == 0) {
                        velocityX += Collision.offsetX;
                    }
                    // Ids 70 and 73 give no vertical correction.
                    if (objects[i].getId() != 70 && objects[i].getId() != 73) {
                        velocityY += Collision.offsetY;
                    }

                    // Standing on an object ends a fall.
                    if (velocityY == 0 && layer == 2) {
                        setLayer(3);
                    }
                }

                // In state 10, any Actor within reach is hit, for its own originY if it is a
                // patrol type and for 34 otherwise. The non-short-circuit | makes both probes run.
                if (layer == 10 && (objects[i] instanceof Actor)) {

                    if (Collision.canLandOnWithin(this, objects[i], velocityY, true) | Collision.canReachWithin(this, objects[i], velocityX, true)) {
                        if (((Actor) objects[i]).isPatrolType()) {
                            ((Actor) objects[i]).takeHit(objects[i].getOriginY());
                        } else {
                            ((Actor) objects[i]).takeHit(34);
                        }
                    }
                }

            }
        }
    }

    public void moveLeft() {

        // While swinging or falling, horizontal input has no effect.
        if (layer == 8 || layer == 2) {
            return;
        }
        // In state 11 with priority 4, movement happens only toward the side the player faces
        // (kind 1 is left); the other direction stops.
        if (layer == 11 && priority == 4) {
            if (kind == 1) {
                velocityX = -Constants.runSpeed;
                return;
            } else {
                velocityX = 0;
                return;
            }
        }
        if (layer == 6) {
            // In climb sub-mode 0, left leaves the climb into a fall at walking speed, with a jump
            // kick when up is also held.
            if (mode == 0) {

                velocityX = -Constants.walkSpeed;
                kind = 1;
                velocityY = verticalInput == -1 ? -Constants.jumpSpeed : velocityY;
                setLayer(2);
                return;
            }

            // In other climb sub-modes the player probes one run step left: without bit 2048
            // there, the player falls off; with it, the player keeps climbing sideways at run
            // speed.
            int horizFlags = queryHorizontal(-Constants.runSpeed, LevelMap.getSolidMask());
            kind = 1;
            if ((horizFlags & 2048) == 0) {

                velocityX = -Constants.walkSpeed;
                setLayer(2);
                return;
            }
            velocityX = -Constants.runSpeed;
            applyState(6, 1);
            return;

        }
        if (layer == 5 || isBusy()) {
            return;
        }

        // Pushing a grabbed object goes at half run speed.
        velocityX = layer == 7 ? -Constants.runSpeed >> 1 : -Constants.runSpeed;
        if (layer != 7) {

            // Already running and not facing right: skip re-entering state 1 so that its animation
            // does not restart.
            if (layer == 1 && kind != 0) {
                return;
            }
            setLayer(1);
        } else if (kind == 0) {
            releaseGrab();
            setLayer(1);
        }
    }

    /**
     * Mirror of moveLeft, with right as kind 0 and positive speeds.
     */
    public void moveRight() {
        if (layer == 8 || layer == 2) {
            return;
        }
        if (layer == 11 && priority == 4) {
            if (kind == 0) {
                velocityX = Constants.runSpeed;
                return;
            } else {
                velocityX = 0;
                return;
            }
        }
        if (layer == 6) {
            if (mode == 0) {

                velocityX = Constants.walkSpeed;
                kind = 0;
                velocityY = verticalInput == -1 ? -Constants.jumpSpeed : velocityY;
                setLayer(2);
                return;
            }

            int horizFlags = queryHorizontal(Constants.runSpeed, LevelMap.getSolidMask());
            kind = 0;
            if ((horizFlags & 2048) == 0) {

                velocityX = Constants.walkSpeed;
                setLayer(2);
                return;
            }
            velocityX = Constants.runSpeed;
            applyState(6, 1);
            return;

        }
        if (layer == 5 || isBusy()) {
            return;
        }

        velocityX = layer == 7 ? Constants.runSpeed >> 1 : Constants.runSpeed;
        if (layer != 7) {

            if (layer == 1 && kind != 1) {
                return;
            }
            setLayer(1);
        } else if (kind == 1) {
            releaseGrab();
            setLayer(1);
        }
    }

    public void stopHorizontal() {
        // In states 2 and 8 the player keeps momentum; otherwise speed stops and running becomes
        // idle.
        if (layer == 2 || layer == 8) {
            return;
        }
        velocityX = 0;
        if (layer == 1) {
            setLayer(0);
        }
    }

    public void stopVertical() {
        // Releasing up or down in a climb re-enters it still, with priority 4 and sub-mode 0.
        if (layer == 6 && priority != 4) {
            priority = 4;
            applyState(6, 0);
        }
    }

    public void handleUp() {
        int probeFlags;
        int vertFlags;
        if (layer == 8) {
            return;
        }
        // Pressing up in state 11 sets priority 0, and update then returns the player to state 0.
        if (layer == 11 && priority != 0) {
            priority = 0;
            setLayer(11);
            return;
        }
        if (layer == 2 && horizontalInput == 0) {
            // While falling straight down, a probe 1/32 tile upward that finds bit 4 starts a
            // slide.
            probeFlags = queryVertical(-(GameUtil.tileSize / 32), LevelMap.getSolidMask());
            if ((probeFlags & 4) != 0) {
                beginSlide(Collision.hitTileX, Collision.hitTileY, false);
                return;
            }
            return;
        }
        // Standing still in state 5 and pressing up starts the upward variant of that state.
        if (layer == 5 && priority == 4) {
            priority = 0;
            setLayer(5);
            return;
        }
        if (layer == 6) {
            if (mode != 0) {
                return;
            }

            // In climb sub-mode 0, the player probes one run step up for bits 512 and 256 only.
            vertFlags = queryVertical(-Constants.runSpeed, (short) 512);
            if ((vertFlags & 512) != 0) {

                // Upward travel is cut to what the probe allows and the climb holds, with priority
                // 4.
                velocityY = -Constants.runSpeed + Collision.offsetY;
                priority = 4;
                applyState(6, 0);
                return;
            }
            if ((vertFlags & 256) != 0) {
                // Reaching a 256 tile puts the player on top of it and centred in its column, in
                // state 13.
                tileY = GameScreen.toFixed10(Collision.hitTileX) - height;
                tileX = GameScreen.toFixed10(Collision.hitTileY) + width / 2;
                priority = 0;
                setLayer(13);
                return;
            } else if (priority != 0) {
                // Otherwise the player climbs up at bounce speed with priority 0; repeated presses
                // do nothing once priority is 0.
                velocityY = -Constants.bounceSpeed;
                priority = 0;
                applyState(6, 0);
                return;
            } else {
                return;
            }
        }
        if (isBusy()) {
            return;
        }

        if (layer == 7) {
            // Jumping lets go of a grabbed object.
            grabbedSprite.setLayer(0);
            grabbedSprite = null;
        }

        launchJump(horizontalInput);
    }

    @Override
    public void refresh() {
        // Nothing moves unless GameLoop is in mode 0.
        if (GameLoop.getMode() != 0) {
            return;
        }
        // In state 25 the base refresh stops from frame 3, and in state 7 it is skipped while no
        // horizontal key is held.
        if (layer != 25 || animation.getFrameIndex() < 3) {
            if (layer != 25) {
                if (layer != 7 || horizontalInput != 0) {
                    super.refresh();
                }
            } else {
                super.refresh();
            }
        }
        if ((hurt || invulnerable) && GameUtil.activeTime() - invulnerableSince >= 24) {
            hurt = false;
            invulnerable = false;
        }
        // Only the active player runs the movement below; the others only have their animation and
        // hurt timer updated.
        if (Level.getActivePlayer() != this) {
            return;
        }
        if (moveMode == 1) {
            if ((layer == 1 && Camera.getTarget() == this && Camera.syncState()) || animation.getSequence() == 14 || forceRun) {
                velocityX = Constants.runSpeed;
            } else if (layer == 5 && priority == 4) {
                priority = 0;
                setLayer(5);
            }
        } else if (moveMode == 2) {
            // Mode 2 flies right and eases tileY toward targetY. For example, with tileY 100,
            // targetY 130 and approachSpeed 20, the steps are +20 and then +10, ending exactly on
            // 130.
            velocityX = Constants.runSpeed;
            if (targetY != tileY) {
                if (Math.abs(tileY - targetY) < Constants.approachSpeed) {
                    velocityY = targetY - tileY;
                } else if (targetY < tileY) {
                    velocityY = -Constants.approachSpeed;
                } else {
                    velocityY = Constants.approachSpeed;
                }
            } else {
                velocityY = 0;
            }
        }
        // Flag 64 stays set while the player has been in state 0 for 30 units of activeTime or
        // more.
        if (layer == 0 && GameUtil.activeTime() - lastTickTime >= 30) {
            GameLoop.setFlag(64);
        } else {
            GameLoop.clearFlag(64);
        }
        // Restores the held speeds that the previous frame zeroed.
        if (layer == 2) {
            velocityX = savedVelocityX;
        }
        if (layer == 20) {
            velocityX = dashSpeed;
        }
        // State 11 lowers the camera by two tiles.
        if (layer == 11) {
            Camera.setOffsetY(GameUtil.tileSize * 2);
        } else {
            Camera.setOffsetY(0);
        }
        if (layer != 7) {
            // Variant 2 in state 10 triggers the companion once its animation reaches frame 5.
            if (variant3 == 512 && layer == 10 && animation.getFrameIndex() == 5) {
                stageRef.canCollideWith(this);
            }
        } else if (horizontalInput != 0 && animation.getSequence() != 11) {
            animation.playSequence(11);
            animation.setLoopStart(0);
        }
        updateSwing();
        // When the camera follows this player, facing follows the sign of velocityX, and the
        // camera leads two tiles ahead unless braking or pushForce overrides it.
        if (Camera.getTarget() == this) {
            if (velocityX > 0) {
                kind = 0;
            } else if (velocityX < 0) {
                kind = 1;
            }
            if (braking) {
                Camera.setOffsetX(0);
            } else if (kind == 0) {
                Camera.setOffsetX(GameUtil.tileSize * 2);
            } else {
                Camera.setOffsetX(-GameUtil.tileSize * 2);
            }
            if (pushForce != 0) {
                Camera.setOffsetX(pushForce);
            }
        }
        decelerate();
        // In state 8, updateSwing alone supplies the motion, with no collision.
        if (layer != 8) {
            applyPhysics();
            checkCollisions();
        }
        // Falling at full speed with no collision correction enters the fall. (layer & 14) == 0
        // holds for states 0, 1, 16 and 17 but not for 2 to 15.
        if (moveMode != 2 && velocityY >= Constants.gravity && Collision.offsetY == 0 && Collision.offsetX == 0 && (layer & 14) == 0) {
            applyState(2, 1);
        }
        // The inherited state offset is added once and then cleared.
        tileX += velocityX + state;
        tileY += velocityY;
        state = 0;
        // Horizontal speed is zeroed after every frame, so input or the saved speeds must supply
        // it again. Zero health enters state 4 once.
        if (originY > 0 || layer == 4) {
            velocityX = 0;
        } else {
            setLayer(4);
            velocityX = 0;
        }
    }

    public void handleDown() {
        int vertFlags;
        if (layer == 8) {
            return;
        }
        // From a still state 5, down drops two tiles and moves one tile against the facing, then
        // falls.
        if (layer == 5 && priority == 4) {

            tileY += GameUtil.tileSize * 2;
            if (kind == 1) {
                tileX += GameUtil.tileSize;
            } else {
                tileX -= GameUtil.tileSize;
            }
            setLayer(2);

            return;
        }
        if (layer == 6) {
            // In a climb, down descends at bounce speed with priority 2; repeated presses do
            // nothing once priority is 2.
            if (priority != 2) {
                velocityY = Constants.bounceSpeed;
                priority = 2;
                applyState(6, 0);
                return;
            }
            return;
        }
        if (isBusy()) {
            return;
        }
        // Probes 1/32 tile down for ledges and bit-256 tiles.
        vertFlags = queryVertical(GameUtil.tileSize / 32, LevelMap.getSolidMask());

        if (layer != 7 && layer != 2 && (vertFlags & 48) != 0) {

            moveToTile((vertFlags & 16) != 0, Collision.hitTileX, Collision.hitTileY);
            // moveToTile already entered state 5 with priority 4. Re-entering with priority 2
            // plays the flipped sequence 7 instead.
            priority = 2;
            setLayer(5);
        } else if (layer != 7 && (vertFlags & 256) != 0) {
            tileX = GameScreen.toFixed10(Collision.hitTileY) + (GameUtil.tileSize >> 1);
            priority = 2;
            setLayer(13);
        } else if (layer == 0) {
            priority = 2;
            setLayer(11);
        }
    }

    public void handleActionPress() {
        if (layer == 8) {
            // Letting go of the swing multiplies the vertical speed by 4 and hides the extra
            // button. The fall keeps the swing's sideways speed.
            velocityY *= 4;
            braking = false;
            GameScreen.getInstance().extraButtonVisible = false;
            GameScreen.getInstance().hintVisible = true;
            GameScreen.getInstance().clearTouchRegions();
            GameScreen.getInstance().drawSoftkeys();
            setLayer(2);
        } else if (scriptData != null) {
            // With a trigger stored, the trigger code decides the action, and codes not handled do
            // nothing.
            switch (scriptData[0]) {
                case 20:
                    if (layer == 0) {
                        // Variant 2 reaches the swing through state 15, which update turns into
                        // state 8.
                        if (getVariant() == 512) {
                            setLayer(15);
                        } else {
                            setLayer(8);
                            initSwing();
                        }
                    }
                    return;
                case 31:
                    if (layer == 0) {
                        // The first press in state 0 (variant 1 only) enters state 16 locked with
                        // priority 0. A second press works only after update has cleared locked,
                        // and it switches to priority 2, which update then turns back into state
                        // 0.
                        if (getVariant() == 256) {
                            Level.getActivePlayer().setFacing(0);
                            priority = 0;
                            locked = true;
                            setLayer(16);
                            return;
                        }
                        return;
                    } else if (layer != 16 || priority != 0 || isBusy()) {
                        return;
                    } else {
                        Level.getActivePlayer().setFacing(1);
                        priority = 2;
                        setLayer(16);
                        return;
                    }
                case 22:
                    if (layer == 0) {
                        setLayer(14);
                        // Assumes element 3 names an existing object slot. A nonzero element 4
                        // also removes a second trigger, and the stored trigger is always removed.
                        Level.findObjectBySlot(scriptData[3]).canCollideWith(this);
                        if (scriptData[4] != 0) {
                            Level.removeTrigger(Level.findTriggerByCode(scriptData[4]));
                        }
                        Level.removeTrigger(scriptData);
                        return;
                    }
                    return;
            }
        } else if (layer == 0) {
            // Without a trigger, state 0 attacks through state 10 for variants 0, 3 and 4. Variant
            // 2 attacks only while its companion is in state 10.
            if (variant3 == 0 || variant3 == 1024 || variant3 == 768) {
                setLayer(10);
            }
            if (variant3 == 512 && stageRef.layer == 10) {
                setLayer(10);
            }
        }
    }

    /**
     * Busy states make moveLeft, moveRight, handleUp and handleDown ignore the press. State 5 is
     * busy unless it is the still variant with priority 4.
     */
    public final boolean isBusy() {
        return layer == 9 || layer == 3 || layer == 2 || (layer == 5 && priority != 4) || layer == 10 || layer == 11 || layer == 13 || layer == 17 || layer == 18 || layer == 19 || layer == 25 || locked;
    }

    /**
     * Gravity is not applied in these states.
     */
    public final boolean isTransient() {
        return layer == 5 || layer == 6 || layer == 13 || layer == 8;
    }

    public int getRespawnX() {
        return respawnX;
    }

    public int getRespawnY() {
        return respawnY;
    }

    public void initSwing() {
        // Needs a trigger of at least 5 elements: element 2 is the rope column and elements 3 and
        // 4 are the anchor row and column.
        startTile = scriptData[3];
        endTile = scriptData[4];
        swingSpeed = 0;
        slopeLength = Math.abs(scriptData[2] - endTile);
        // Starts at angle 0 when right of the anchor column and at -3016 otherwise. The angular
        // speed starts at zero.
        swingAngle = tileX > GameScreen.toFixed10(endTile) ? 0 : -3016;
        int x = GameScreen.toFixed10(endTile) + (GameUtil.tileSize >> 1) + GameScreen.mulFixedInt(GameScreen.toFixed10(slopeLength), GameScreen.cosFixed(swingAngle));
        int y = GameScreen.toFixed10(startTile + 1) - GameScreen.mulFixedInt(GameScreen.toFixed10(slopeLength), GameScreen.sinFixed(swingAngle));
        // Puts the player straight onto the computed bob position.
        tileX += x - tileX;
        tileY += y - tileY;
        // Seeding the last position keeps the first updateSwing velocity to the swing's own
        // motion, without the jump from the old position.
        lastX = tileX;
        lastY = tileY;
    }
}
