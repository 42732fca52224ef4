/*
 * Runs one game session from static state: update advances and render draws each frame according
 * to mode, where 0 is play, 1, 3 and 4 open GameMenu screens, 2 is a cutscene and 5 is a fade that
 * ends in a message and a key wait. During play, a bitmask in flags turns overlays on and off;
 * setFlag and clearFlag also rework softkeys and labels for the exact flag given, and updateTimers
 * advances and ends each active flag every frame. Each time the active player enters layer 4, one
 * bounce is spent, which leads to a fade or, at zero, to mode 5. initGame must run before update
 * or render, which use the sprites it creates, and nextLevel drops those sprites again.
 */
package com.WelroFen;

import gfx.Graphics;

public class GameLoop {

    /**
     * Returns every static to its starting value without creating sprites, so initGame must follow
     * before the next frame; scoreSteps gets a fresh array and currentPhase goes back to -1,
     * meaning no phase.
     */
    public static void reset() {
        level = null;
        levelIndex = 0;
        tileSet = null;
        mode = 0;
        flags = 0;
        score = 0;
        counts = null;
        scoreSteps = new int[]{100, 200, 500};
        startTime = 0;
        recording = null;
        shaking = false;
        shakeX = 0;
        shakeY = 0;
        shakeStart = 0;
        shakeDuration = 0;
        messageTime = 0;
        pulseTime = 0;
        slot = 0;
        overlaySprite = null;
        iconSprite = null;
        cursorSprite = null;
        cursorSpriteB = null;
        bottomSprite = null;
        badgeSprite = null;
        ready = false;
        introShown = false;
        sprites = null;
        spriteIndex = null;
        labels = null;
        textLine1 = null;
        textLine2 = null;
        fadeStart = 0;
        fadeLevel = 0;
        fadeIn = false;
        showOverlay = false;
        pendingPhase = false;
        currentPhase = -1;
    }

    /**
     * Asking for the phase already shown, or -1, does nothing. Setting flag 32 makes drawOverlays
     * draw the cursor above the player and makes updateTimers wait for key bit 1 << phase, for
     * example bit 32 for phase 5.
     */
    public static void startPhase(int phase) {
        if (currentPhase == phase || phase == -1) {
            return;
        }
        currentPhase = phase;
        cursorSprite.setFrame(currentPhase, 0);
        setFlag(32);
        GameScreen.getInstance().clearTouchRegions();
        GameScreen.getInstance().softkeysVisible = true;
        GameScreen.getInstance().extraButtonVisible = true;
        GameScreen.getInstance().hintVisible = false;
        GameScreen.getInstance().drawSoftkeys();
    }

    public static final void drawHealthBar(Graphics g, GameObject entity) {
        // Objects with id 79 get no bar.
        if (entity.getId() == 79) {
            return;
        }
        // Converts the fixed-point position, relative to the camera, to pixels and places the 51x5
        // bar 15 px above the object's top edge, starting 24 px left of its tile x.
        int barY = GameScreen.fixedToIntRound((entity.getTileY() - entity.getHeight() - Camera.getViewY()) * 32) - 5 - 10;
        int barX = GameScreen.fixedToIntRound((entity.getTileX() - Camera.getViewX()) * 32) - 24;
        g.setColor(6852662);
        g.fillRect(barX, barY, 51, 5);
        // The fill width is getOriginY scaled by 48/100 (100 gives 48 px, 50 gives 24) and is
        // drawn 2 px inside the frame as two 1-px rows of different colours.
        int barWidth = entity.getOriginY() * 48 / 100;
        g.setColor(8105268);
        g.fillRect(barX + 2, barY + 2, barWidth, 1);
        g.setColor(4413477);
        g.fillRect(barX + 2, barY + 3, barWidth, 1);
    }

    /**
     * Draws the icon top-left with the active player's bounce count as "x N" beside it, and the
     * score right-aligned before a right margin with image 82 in front of it; the text is
     * vertically centred against the icon.
     */
    public static void drawHud(Graphics g) {
        iconSprite.draw(g, 0, 0);
        int textY = (iconSprite.getFrameHeight() - GameScreen.rowHeight) >> 1;
        String livesText  = String.valueOf(Level.getActivePlayer().getBounceCount());
        GameScreen.getInstance().drawText(g, "x " + livesText, iconSprite.getFrameWidth() + 5, textY, 20, -1);
        String scoreText  = String.valueOf(score);
        int scoreWidth    = GameScreen.getInstance().measureText(GameScreen.leftPanelImage, scoreText);

        int iconIndex = GameScreen.getInstance().loadImageById(82);
        GameScreen.getInstance().drawFrameAt(g, iconIndex, 0, GameScreen.screenWidth - 100 - 10 - scoreWidth, textY, 24);
        GameScreen.getInstance().drawText(g, scoreText, GameScreen.screenWidth - 100 - 5, textY, 24, -1);

        // The bar shows only while the player could act: hasFlag(22) is true when any of flags 2,
        // 4 or 16 is set, since 22 = 2 | 4 | 16.
        if (LevelMap.dualMode && !hasFlag(4) && !hasFlag(22) && !isBlocked() && Camera.getTarget() == Level.getActivePlayer() && Camera.syncState()) {
            drawBottomSprite(g);
        }

        if (showOverlay) {
            badgeSprite.draw(g, (GameScreen.screenWidth - badgeSprite.getFrameWidth()) >> 1, 4);
        }
    }

    /**
     * Draws the level first and the screen labels last, so every mode's layer sits between them.
     */
    public static void render(Graphics g) {
    DebugOverlay.beginTiming("Game.render");
    level.draw(g);

    switch (mode) {
        case 0:
            drawHud(g);
            drawOverlays(g);
            break;

        case 1:
        case 3:
        case 4:
            // The menu modes dim the screen only while a flag 2 fade is in progress.
            if (hasFlag(2)) {
                GameScreen.getInstance().drawTiledRgb(g, GameScreen.fadeTable, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            GameMenu.drawOverlay(g);
            break;

        case 2:
            GameMenu.drawCutscene(g);
            break;

        case 5:
            GameScreen.getInstance().drawTiledRgb(g, GameScreen.fadeTable, GameScreen.screenWidth, GameScreen.screenHeight);
            // The message waits until 500 ms after messageTime, by which point the fade ramp in
            // update has reached full.
            if (GameUtil.elapsedTime() - messageTime > 500) {
                String str = GameScreen.getInstance().getString(68);
                GameScreen.getInstance().drawText(g, str, (GameScreen.screenWidth - GameScreen.getInstance().measureText(GameScreen.leftPanelImage, str)) / 2, GameScreen.screenHeight / 2, 20, -1);
            }
            break;

        default:
            break;
    }

    GameScreen.getInstance().drawLabels(g);
}
    public static void setTileSet(AnimatedTile newTileSet) {
        tileSet = newTileSet;
    }

    public static void setLevel(LevelMap newLevel, int newIndex) {
        level = newLevel;
        levelIndex = newIndex;
    }
    public static void setShakeEnabled(boolean enabled) {
        // Default shake: a duration of 16 in activeTime units and a 400 ms vibration.
        setShake(enabled, 16, 400);
    }

    /**
     * Disabling only clears shaking and leaves shakeX/shakeY as they were. Enabling restarts the
     * clock and sets the offsets to 2 and -2, which update flips in sign each frame until the
     * duration passes.
     */
    public static void setShake(boolean enabled, int duration, int vibrateMillis) {
        shaking = enabled;
        if (!enabled) {
            return;
        }
        shakeStart = GameUtil.activeTime();
        shakeDuration = duration;
        if (vibrateMillis > 0) {
            GameScreen.getInstance().vibrate(vibrateMillis);
        }
        shakeX = 2;
        shakeY = -2;
    }
    /**
     * Draws the play-mode overlays by flag in a fixed order, later ones on top. The phase cursor
     * of flag 32 replaces the slot overlay of flag 64, which also needs a non-zero slot; both are
     * centred above the active player's head.
     */
    public static void drawOverlays(Graphics g) {
        if (hasFlag(16)) {
            ScriptedSequence.render(g);
        }
        if (hasFlag(2)) {
            GameScreen.getInstance().drawTiledRgb(g, GameScreen.fadeTable, GameScreen.screenWidth, GameScreen.screenHeight);
            if (GameUtil.elapsedTime() - messageTime > 500) {
                String str = GameScreen.getInstance().getString(67);
                GameScreen.getInstance().drawText(g, str, (GameScreen.screenWidth - GameScreen.getInstance().measureText(GameScreen.leftPanelImage, str)) / 2, GameScreen.screenHeight / 2, 20, -1);
            }
        }
        if (hasFlag(4)) {
            GameMenu.drawRows(g, sprites, spriteIndex, labels);
        }
        if (hasFlag(8)) {
            drawDebugLabel(g);
        }
        if (hasFlag(32)) {
            GameObject player = Level.getActivePlayer();
            int x = GameScreen.fixedToIntRound((player.getTileX() - Camera.getViewX()) * 32) - (cursorSprite.getFrameWidth() >> 1);
            int y = GameScreen.fixedToIntRound((player.getTileY() - Camera.getViewY() - player.getHeight()) * 32) - cursorSprite.getFrameHeight() - 5;
            // The cursor is drawn only while the player is on layer 0 or 1.
            if (player.getLayer() == 0 || player.getLayer() == 1) {
                cursorSprite.draw(g, x, y);
            }
        } else if (hasFlag(64) && slot != 0) {
            GameObject player = Level.getActivePlayer();
            int x = GameScreen.fixedToIntRound((player.getTileX() - Camera.getViewX()) * 32) - (overlaySprite.getFrameWidth() >> 1);
            int y = GameScreen.fixedToIntRound((player.getTileY() - Camera.getViewY() - player.getHeight()) * 32) - overlaySprite.getFrameHeight() - 15;
            overlaySprite.draw(g, x, y);
        }
        if (hasFlag(128)) {
        }
    }
    public static void drawDebugLabel(Graphics g) {
        g.setColor(16711680);
        g.drawString("HWDZ2", 5, 55, 0);
    }
    /**
     * Clears level, flags, score and slot, sizes counts to the three scoreSteps entries, enters
     * mode 0 and records startTime for finishRecording. bottomSprite is not made here, so
     * createBar must run before drawHud or updateSprites use it in dual mode.
     */
    public static void initGame() {
        level = null;
        tileSet = null;
        flags = 0;
        score = 0;
        slot = 0;
        counts = new int[3];
        setState(0);
        startTime = GameUtil.elapsedTime();
        createSprites();
        createOverlay();
        cursorSprite = new Sprite(215, true, 2);
        cursorSpriteB = new Sprite(215, true, 2);
    }
    public static void updateOverlay() {
        overlaySprite.advance();
    }

    /**
     * Restarts the fade clock, so the fadeLevel computed in updateTimers ramps from now in the new
     * direction.
     */
    public static void setFadeIn(boolean value) {
        fadeIn = value;
        fadeStart = GameUtil.activeTime();
    }

    /**
     * Advances one frame for the current mode; modes outside 0 to 5 do nothing.
     */
    public static void update() {
        switch (mode) {
            default:
                return;
            case 1:
                GameScreen.getInstance().topBarVisible = true;
                // Mode 1 only runs the menu. Modes 3 and 4 also keep level triggers running.
                GameMenu.update();
                return;
            case 3:
            case 4:
                Level.processTriggers();
                GameScreen.getInstance().topBarVisible = true;
                GameMenu.update();
                return;
            case 2:
                GameMenu.tick();
                return;
            case 5:
                // For the first 500 ms, the elapsed time is passed to interpolate as a fraction of
                // tileSize (250 ms gives tileSize/2) to ramp from 0 to 255.
                long scale = GameUtil.elapsedTime() - messageTime;
                if (scale <= 500) {
                    GameUtil.fillPixels(GameScreen.fadeTable, GameUtil.interpolate(0, 255, (int) ((GameUtil.tileSize * scale) / 500)), 0);
                    return;
                }
                GameUtil.fillPixels(GameScreen.fadeTable, 255, 0);
                // Once the fade is full, this key mask moves on through nextLevel and saves;
                // screen mode 0 is first switched to -1 and unpaused.
                if (GameScreen.checkKeyFlag(51380256)) {
                    if (GameScreen.getMode() == 0) {
                        GameScreen.setMode(-1);
                        GameScreen.paused = false;
                    }
                    nextLevel();
                    CommandQueue.save(1);
                    return;
                }
                return;
            case 0:
                // ready latches: once screen flag 1 is seen, it stays true.
                if (!ready) {
                    ready = GameScreen.checkAndClearFlag(1);
                }
                if (GameScreen.checkAndClearFlag(2)) {
                    finishRecording();
                }
                if (shaking) {
                    if (GameUtil.activeTime() - shakeStart > shakeDuration) {
                        shaking = false;
                    } else {
                        shakeX = -shakeX;
                        shakeY = -shakeY;
                    }
                }
                // This key opens the mode 1 menu and skips the rest of the frame, so the level
                // does not advance.
                if (GameScreen.checkKeyFlag(33554432)) {
                    GameScreen.getInstance().topBarVisible = true;
                    GameScreen.getInstance().clearTouchRegions();
                    GameScreen.getInstance().drawSoftkeys();
                    setState(1);
                    return;
                }
                level.finishLoad();
                // Input goes to the active player only when flags 2, 4 and 16 are clear and the
                // camera is on that player and synced. Otherwise, while the event queue plays, one
                // of two keys pauses it unless the camera follows an object with id 72, 77 or 79.
                if (!hasFlag(22) && Camera.getTarget() == Level.getActivePlayer() && Camera.syncState()) {
                    Level.getActivePlayer().readInput();
                } else if (EventQueue.isPlaying() && (GameScreen.checkKeyFlag(1048576) || GameScreen.checkKeyFlag(32))) {
                    GameObject entity = Camera.getTarget();
                    if (entity == null || (entity.getId() != 72 && entity.getId() != 77 && entity.getId() != 79)) {
                        EventQueue.pause();
                    }
                }
                if (hasFlag(16)) {
                    ScriptedSequence.update();
                }
                if (!hasFlag(4)) {
                    Level.processTriggers();
                }
                updateTimers();
                // In dual mode, one of two keys swaps the active player, under the same checks as
                // input and only from layer 0; toggleBar flips the bottom sprite frame to match.
                if ((GameScreen.checkKeyFlag(1) || GameScreen.checkKeyFlag(16777216)) && !hasFlag(22) && Camera.getTarget() == Level.getActivePlayer() && Camera.syncState() && LevelMap.dualMode && Level.getActivePlayer().getLayer() == 0) {
                    toggleBar();
                    Level.cycleActivePlayer();
                }
                updateSprites();
                return;
        }
    }

    /**
     * True when any bit of flag is set, so a combined mask tests for any of its flags.
     */
    public static boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Side effects run only for the exact values 4, 8, 16 and 128; a combined mask gets its bits
     * set with none of them. Flag 4 starts the timer, which setState(0) then leaves running.
     */
    public static void setFlag(int flag) {
        GameScreen.getInstance().resetFlag = false;
        switch (flag) {
            case 4:
                GameUtil.startTimer();
                GameScreen.getInstance().setLabels("", "");
                break;
            case 8:
                pulseTime = GameUtil.activeTime();
                break;
            case 16:
                GameScreen.getInstance().extraButtonVisible = true;
                GameScreen.getInstance().clearTouchRegions();
                GameScreen.getInstance().drawSoftkeys();
                break;
            case 128:
                setFadeIn(true);
                break;
            default:
                break;
        }
        flags |= flag;
    }

    /**
     * Runs a state's entry actions and then stores it, so the actions still see the old mode. Menu
     * and cutscene states start the timer; state 0 stops it unless flag 4 is set, since that flag
     * keeps its own timer.
     */
    public static void setState(int state) {
        GameScreen.getInstance().resetFlag = false;
        switch (state) {
            case 0:
                if (!hasFlag(4)) {
                    GameUtil.stopTimer();
                }
                if (GameScreen.getInstance().topBarVisible) {
                    GameScreen.getInstance().topBarVisible = false;
                    GameScreen.getInstance().clearTouchRegions();
                    GameScreen.getInstance().drawSoftkeys();
                    break;
                }
                break;
            case 1:
                GameScreen.getInstance().topBarVisible = true;
                // Saves the current labels so resetView can put them back when the menu closes.
                textLine1 = GameScreen.getInstance().topLabel;
                textLine2 = GameScreen.getInstance().bottomLabel;
                GameScreen.getInstance().stopMusic();
                GameMenu.openScreen(10, 3840);
                GameUtil.startTimer();
                break;
            case 2:
                GameUtil.startTimer();
                break;
            case 3:
                GameMenu.openScreen(12, 3840);
                GameUtil.startTimer();
                break;
            case 4:
                GameMenu.openScreen(13, 3840);
                GameUtil.startTimer();
                break;
            case 5:
                GameScreen.getInstance().setLabels(null, GameScreen.getInstance().getString(41));
                break;
        }
        mode = state;
    }
/**
 * Undoes setState(1): resumes music, restores the labels saved then and returns to play.
 */
public static void resetView() {
    GameScreen inst = GameScreen.getInstance();

    inst.resumeMusic();
    inst.setLabels(textLine1, textLine2);
    
    setState(0);
}
    public static void drawBottomSprite(Graphics g) {
        bottomSprite.draw(g, (GameScreen.screenWidth  - bottomSprite.getFrameWidth())  / 2,
             (GameScreen.screenHeight - bottomSprite.getFrameHeight()) - 4);
    }

    /**
     * Drops the HUD sprites, queues the next screen, switches the screen to state 4 and stops the
     * timer. In screen mode 0 outside the mode-1 menu, it advances lastSlot, raises musicLevel to
     * it if higher, and queues state 8 for that slot. Otherwise it returns to mode 0 and queues
     * state 5. The sprites must be created again before play resumes.
     */
    public static void nextLevel() {
        overlaySprite = null;
        iconSprite = null;
        cursorSprite = null;
        cursorSpriteB = null;
        badgeSprite = null;
        bottomSprite = null;
        sprites = null;
        Walker.pending = null;
        if (GameScreen.getMode() == 0 && mode != 1) {
            // For example, lastSlot 12 becomes 13, which exceeds 12 and takes the wrap branch that
            // queues state 13.
            GameScreen.lastSlot++;
            if (GameScreen.lastSlot > GameScreen.musicLevel) {
                GameScreen.musicLevel = GameScreen.lastSlot;
            }
            if (GameScreen.lastSlot > 12) {
                // past the last stage: back to the start
                GameScreen.setMode(-1);
                GameScreen.paused = false;
                GameScreen.lastSlot = 0;
                CommandQueue.save(1);
                CommandQueue.enqueueWithFlag(CommandQueue.getCommandsFor(6), true);
                CommandQueue.enqueueWithFlag(CommandQueue.getCommands(6, levelIndex), true);
                CommandQueue.enqueue(CommandQueue.getCommands(8, 13));
                GameScreen.getInstance().setPendingState(13);
            } else {
                GameScreen.getInstance().stopMusic();
                CommandQueue.save(1);
                CommandQueue.enqueueWithFlag(CommandQueue.getCommands(6, levelIndex), true);
                CommandQueue.enqueue(CommandQueue.getCommands(8, GameScreen.lastSlot));
                GameScreen.getInstance().setPendingState(8);
            }
        } else {
            GameScreen.getInstance().stopMusic();
            if (GameScreen.getMode() == 0) {
                if (GameScreen.lastSlot == 1) {
                    GameScreen.paused = false;
                }
                CommandQueue.save(1);
            }
            mode = 0;
            CommandQueue.enqueueWithFlag(CommandQueue.getCommandsFor(6), true);
            CommandQueue.enqueueWithFlag(CommandQueue.getCommands(6, levelIndex), true);
            CommandQueue.enqueue(CommandQueue.getCommandsFor(5));
            GameScreen.getInstance().setPendingState(5);
        }
        GameScreen.getInstance().enterState(4);
        GameUtil.stopTimer();
    }

    /**
     * Acts only in mode 0; setState(3) then leaves mode 0, so a repeated screen flag does not run
     * it twice. startTime is overwritten with the session's duration, which recording holds
     * formatted.
     */
    public static void finishRecording() {
        if (mode == 0) {
            GameScreen.getInstance().stopAllSounds();
            startTime = GameUtil.elapsedTime() - startTime;
            recording = GameUtil.formatTime(startTime);
            GameScreen.getInstance().clearTouchRegions();
            GameScreen.getInstance().softkeysVisible = false;
            GameScreen.getInstance().extraButtonVisible = true;
            GameScreen.getInstance().hintVisible = false;
            GameScreen.getInstance().drawSoftkeys();
            GameScreen.getInstance().skipFlag = true;
            setState(3);
        }
    }
    /**
     * index selects 100, 200 or 500 points and counts how often each was earned; for example,
     * addScore(2) adds 500 and increments counts[2]. An index outside 0..2 throws.
     */
    public static void addScore(int index) {
        score         += scoreSteps[index];
        counts[index]++;
    }
    public static void createBar() {
        bottomSprite = new Sprite(220, true, 3);
        bottomSprite.setFrame(0, 0);
    }
    public static void toggleBar() {
        // XOR with 1 flips between frames 0 and 1.
        bottomSprite.setFrame(bottomSprite.getFrame() ^ 1, 0);
    }
    public static void updateIcon() {
        // The frame is the variant's upper bits; for example, variant 0x0200 gives frame 2.
        iconSprite.setFrame(Level.getActivePlayer().getVariant() >> 8, -1);
    }
    public static boolean isBlocked() {
        // Layers 5, 6, 8, 11, 13 and 16 hide the bottom bar in drawHud.
        return Level.getActivePlayer().getLayer() == 6 || Level.getActivePlayer().getLayer() == 13 || Level.getActivePlayer().getLayer() == 11 || Level.getActivePlayer().getLayer() == 5 || Level.getActivePlayer().getLayer() == 8 || Level.getActivePlayer().getLayer() == 16;
    }
    public static void updateSprites() {
        iconSprite.advance();
        if (LevelMap.dualMode) {
            bottomSprite.advance();
        }
    }
    public static void createOverlay() {
        overlaySprite = new Sprite(216, true, 0);
    }
    /**
     * Slot n shows frame n - 1, and slot 0 means nothing is shown, since drawOverlays skips it.
     * The frame changes only when the slot does.
     */
    public static void setSlot(int newSlot) {
        if (slot != newSlot) {
            slot = newSlot;
            overlaySprite.setFrame(slot - 1, 0);
        }
    }
    public static void createSprites() {
        iconSprite = new Sprite(219, false, 1);
        badgeSprite = new Sprite(221, false, 1);
    }
    
    /**
     * Bits are cleared before the side effects, which run only for the exact values 2, 4 and 32
     * and bring back the normal softkeys.
     */
    public static void clearFlag(int flag) {
        flags &= ~flag;
        switch (flag) {
            case 2:
                GameScreen.getInstance().setLabels("", "");
                GameScreen.getInstance().clearTouchRegions();
                GameScreen.getInstance().softkeysVisible = true;
                GameScreen.getInstance().extraButtonVisible = false;
                GameScreen.getInstance().hintVisible = true;
                GameScreen.getInstance().fullscreenMode = false;
                GameScreen.getInstance().drawSoftkeys();
                break;
            case 4:
                GameUtil.stopTimer();
                GameScreen.getInstance().setLabels("", " ");
                GameScreen.getInstance().clearTouchRegions();
                GameScreen.getInstance().softkeysVisible = true;
                GameScreen.getInstance().extraButtonVisible = false;
                GameScreen.getInstance().hintVisible = true;
                GameScreen.getInstance().drawSoftkeys();
                break;
            case 32:
                // Softkeys are restored only when a phase was showing; resetting currentPhase lets
                // startPhase show the same phase again.
                if (currentPhase != -1) {
                    GameScreen.getInstance().setLabels("", " ");
                    GameScreen.getInstance().clearTouchRegions();
                    GameScreen.getInstance().softkeysVisible = true;
                    GameScreen.getInstance().extraButtonVisible = false;
                    GameScreen.getInstance().drawSoftkeys();
                }
                currentPhase = -1;
                break;
        }
    }
    /**
     * Loads menu rows for the phase through GameMenu, hides softkeys and sets flag 4, which starts
     * the timer; updateTimers then scrolls the rows until a key clears the flag.
     */
    public static void stopPhase(int phase) {
        GameMenu.loadLevel(phase);
        GameScreen.getInstance().clearTouchRegions();
        GameScreen.getInstance().softkeysVisible = false;
        GameScreen.getInstance().extraButtonVisible = true;
        GameScreen.getInstance().hintVisible = false;
        GameScreen.getInstance().drawSoftkeys();
        setFlag(4);
    }
    public static void updateTimers() {
        GameScreen inst;

        // Entering layer 4 spends one bounce, and the flag 2 test keeps this from repeating on
        // every frame of the fade. The fade table is filled fully here, and the ramp later
        // restarts from messageTime.
        if (!hasFlag(2) && Level.getActivePlayer().getLayer() == 4) {
            slot = 0;
            clearFlag(64);
            Level.getActivePlayer().decrementBounceCount();
            messageTime = GameUtil.elapsedTime();
            GameUtil.fillPixels(GameScreen.fadeTable, 255, 0);

            // With no bounces left, mode 5 takes over the fade and the key wait; otherwise flag 2
            // runs the fade below.
            if (Level.getActivePlayer().getBounceCount() == 0) {
                inst = GameScreen.getInstance();
                setState(5);
                inst.clearTouchRegions();
                inst.softkeysVisible = false;
                inst.extraButtonVisible = true;
                inst.hintVisible = false;
                inst.drawSoftkeys();
                inst.setLabels(" ", " ");
            } else {
                setFlag(2);
                inst = GameScreen.getInstance();
                inst.clearTouchRegions();
                inst.softkeysVisible = false;
                inst.extraButtonVisible = false;
                inst.hintVisible = false;
                inst.fullscreenMode = true;
                inst.drawSoftkeys();
            }
        }

        // While pendingPhase holds, phase 5 is kept up, and startPhase returns early on repeats;
        // once pendingPhase drops, a showing phase 5 is cleared.
        if (pendingPhase) {
            startPhase(5);
        } else if (!pendingPhase && currentPhase == 5) {
            clearFlag(32);
        }

        if (hasFlag(32)) {
            cursorSprite.advance();
            // Pressing the key bit that matches the phase dismisses the cursor.
            if (GameScreen.checkKeyFlag(1 << currentPhase)) {
                clearFlag(32);
            }
        }

        if (hasFlag(16) && ScriptedSequence.isFinished()) {
            clearFlag(16);
            GameScreen.clearInputState();
        }

        // Flag 8 lasts 60 units of activeTime after setFlag(8) stamped pulseTime.
        if (hasFlag(8) && GameUtil.activeTime() - pulseTime >= 60) {
            clearFlag(8);
        }

        // After 500 ms of fade, the camera is recentred on the player every frame until one of
        // three keys ends the fade; flag 32 is cleared on every frame of it.
        if (hasFlag(2)) {
            long elapsed = GameUtil.elapsedTime() - messageTime;
            if (elapsed <= 500) {
                int alpha = GameUtil.interpolate(0, 255, (int) ((GameUtil.tileSize * elapsed) / 500));
                GameUtil.fillPixels(GameScreen.fadeTable, alpha, 0);
            } else {
                GameScreen.getInstance().setLabels("", "");
                GameUtil.fillPixels(GameScreen.fadeTable, 255, 0);
                Level.recenterCamera();
                Camera.focusOnSprite(Level.getActivePlayer(), true);
                if (GameScreen.checkKeyFlag(1048576) || GameScreen.checkKeyFlag(32) || GameScreen.checkKeyFlag(16777216)) {
                    clearFlag(2);
                }
            }
            clearFlag(32);
        }

        if (hasFlag(4)) {
            GameMenu.updateScroll(spriteIndex, sprites);
            if (GameScreen.checkKeyFlag(32) || GameScreen.checkKeyFlag(16777216) || GameScreen.checkKeyFlag(1048576)) {
                clearFlag(4);
            }
        }

        if (hasFlag(64)) {
            updateOverlay();
        }

        // fadeLevel moves between 0 and 32, with the time since fadeStart scaled by tileSize/5;
        // key 32 reverses the fade, and the flag ends once fading out reaches 0.
        if (hasFlag(128)) {
            if (GameScreen.checkKeyFlag(32)) {
                setFadeIn(false);
            }
            if (fadeIn) {
                fadeLevel = GameUtil.interpolate(0, 32, (int) ((GameUtil.activeTime() - fadeStart) * GameUtil.tileSize / 5));
            } else {
                fadeLevel = GameUtil.interpolate(32, 0, (int) ((GameUtil.activeTime() - fadeStart) * GameUtil.tileSize / 5));
            }
            if (!fadeIn && fadeLevel == 0) {
                clearFlag(128);
            }
        }
    }
    public static int getMode() {
        return mode;
    }

    public static LevelMap getLevel() {
        return level;
    }

    public static AnimatedTile getTileSet() {
        return tileSet;
    }

    public static int getScore() {
        return score;
    }

    /**
     * Returns the array itself, so callers see the live counts.
     */
    public static int[] getCounts() {
        return counts;
    }
    /**
     * Menu rows drawn and scrolled together with sprites and spriteIndex while flag 4 is set.
     */
    public static String[][] labels;
    /**
     * Labels saved by setState(1) and restored by resetView.
     */
    public static String textLine1;
    public static String textLine2;
    /**
     * Clock, level and direction of the flag 128 fade.
     */
    public static long fadeStart;
    public static int fadeLevel;
    public static boolean fadeIn;
    /**
     * When true, drawHud centres the badge at the top.
     */
    public static boolean showOverlay;
    /**
     * While true, updateTimers keeps phase 5 showing.
     */
    public static boolean pendingPhase;
    public static LevelMap level;
    public static int levelIndex;
    public static AnimatedTile tileSet;
    /**
     * Current state, 0 to 5, as set by setState.
     */
    public static int mode;
    /**
     * Bitset of active overlays, tested with hasFlag.
     */
    public static int flags;
    public static int score;
    public static int[] counts;
    /**
     * Session start from elapsedTime until finishRecording overwrites it with the session's
     * duration.
     */
    public static long startTime;
    public static String recording;
    public static int shakeX;
    public static int shakeY;
    public static long shakeStart;
    public static int shakeDuration;
    /**
     * Start of the current fade, which the 500 ms ramp and message delay measure from.
     */
    public static long messageTime;
    public static long pulseTime;
    /**
     * Overlay slot; 0 means none.
     */
    public static int slot;
    public static Sprite overlaySprite;
    public static Sprite iconSprite;
    public static Sprite cursorSprite;
    public static Sprite cursorSpriteB;
    public static Sprite bottomSprite;
    public static Sprite badgeSprite;
    public static boolean introShown;
    public static boolean ready;
    public static int[] scoreSteps = {100, 200, 500};
    public static boolean shaking = false;
    public static Sprite[] sprites = null;
    public static int[] spriteIndex = null;
    /**
     * Phase whose cursor is showing, or -1 for none.
     */
    public static int currentPhase = -1;
}
