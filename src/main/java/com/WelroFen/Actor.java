/*
 * Scripted actor whose behaviour branches on its type id (65, 72/77, 79, 81 or 82): the
 * constructor picks an animation and an init routine, refresh runs a per-type update every tick,
 * and update reacts to whichever animation sequence is playing. Behaviour is a state machine keyed
 * by layer; setLayer/setState start the matching sequence only when the layer actually changes,
 * and per-tick branches test the layer to move toward camera- or player-relative targets. Routes
 * are small arrays of step codes that nextRoute walks and applyRouteStep turns into layers,
 * recording the step in moveState. Every init routine sets originY to 100 and it is treated as
 * health, with zero or below forcing layer 5 for the flying, climbing and patrol types. Collision
 * results come back through Collision's static offsetX/offsetY, so each read must directly follow
 * its query.
 */
package com.WelroFen;

import gfx.Graphics;

/**
 * Scripted actor whose movement and animation logic is selected by its type id.
 */
public class Actor extends GameObject {
    /**
     * Position within routes[routeIndex]; nextRoute advances it and resets it to 0 when it picks a
     * new route row.
     */
    public int routeStep;
    /**
     * Row of routes being walked; the constructor resets it to 0 and initCrawler then moves
     * crawlers to row 2.
     */
    public int routeIndex;

    /**
     * Becomes true only on entering layer 1073741835; updateHunter uses it to switch from the
     * camera-led entry fall to pursuing the player.
     */
    public boolean attacking;
    /**
     * Counts crawler hits taken outside layer 4; the hit after it reaches 3 resets it to 0 and
     * opens layer 4.
     */
    public short hitCount;
    /**
     * Type id of the most recently constructed Actor, shared by all instances; reset() returns it
     * to 0.
     */
    public static int lastType = 0;
    /**
     * Shared by all actors; within this class it is only cleared, by resetCounter and reset.
     */
    public static int tickCount;
    /**
     * Last route code applied by applyRouteStep, read by moveAlongRoute and reevaluateRoute. When
     * applyRouteStep returns early through nextRoute, the nested call records the step it settles
     * on instead.
     */
    public int moveState;
    /**
     * 1 after toggleMode(1), 0 after toggleMode(0); comparing against it makes a repeated call
     * with the same mode a no-op.
     */
    public int switchFlag;

    /**
     * Patrol limits in the same fixed-point space as tileX; when leftBound equals rightBound the
     * patroller never gets a walking speed.
     */
    public int leftBound;
    /**
     * GameUtil.activeTime() at the last hit that started recovery; refresh compares against it.
     */
    public long lastTime;
    /**
     * While true takeHit ignores new hits, and draw shows the health bar for every type except 65.
     */
    public boolean recovering;
    public int rightBound;
    /**
     * Each row is a sequence of step codes for applyRouteStep; when a row runs out nextRoute picks
     * a row at random.
     */
    public int[][] routes;
    /**
     * Horizontal speed added to tileX by the update methods; positive means moving right, and
     * updatePatrol sets kind from its sign.
     */
    public int velocity;
    /**
     * Vertical speed added to tileY each tick; collision queries clip it by Collision.offsetY
     * before it is applied.
     */
    public int verticalSpeed;
    /**
     * Horizontal range used by isNear and by the distance test for route codes 4 and 5: three
     * tiles for crawlers, one tile for patrollers.
     */
    public int reach;
    /**
     * Latched true when the climbing actor reaches the player in layer 18 and cleared only when
     * layer 18 is entered, so attacks keep running after the player moves off.
     */
    public boolean ready;

    /**
     * Passing -1 as the animation index makes setState choose each layer's default sequence, for
     * example sequence 3 for layer 3, or 1 for type 82.
     */
    @Override
    public void setLayer(int layer) {
        setState(layer, -1);
    }

    /**
     * These speeds are fractions of one whole unit in toFixed10's fixed-point scale; integer
     * division truncates, so each is the floor of that fraction.
     */
    public static final int walkStep = GameScreen.toFixed10(1) / 5;
    public static final int chaseStep = GameScreen.toFixed10(1) / 3;
    /**
     * Same value as chaseStep, but only the type-82 flyer uses it, while chaseStep drives the
     * type-79 climber.
     */
    public static final int approachStep = GameScreen.toFixed10(1) / 3;
    public static final int turnSpeed = GameScreen.toFixed10(1) / 10;
    /**
     * Half a unit per tick; it is assigned to verticalSpeed as a constant speed rather than added,
     * so falls do not accelerate.
     */
    public static final int gravity = GameScreen.toFixed10(1) >> 1;

    /**
     * The four trailing arguments are only forwarded: the patroller gets all four (routeIndex
     * becomes its pixel Y, routeStep its pixel X, step and index its left and right patrol spans),
     * the flyer gets the first two as Y and X, the crawler receives two and ignores them, and
     * types 79 and 82 take none.
     */
    public Actor(int type, int objectID, int routeIndex, int routeStep, int step, int index) {
        super(type, objectID);
        Actor.lastType = type;
        this.facing = 1;
        // Starting at -1 makes the first setLayer call in each init differ from the current layer,
        // so setState really plays its sequence.
        this.layer = -1;
        // Maps type to the animation resource id; an unlisted type loads id 0 and, with no
        // matching case in the second switch, runs no init at all.
        switch (type) {
            case 65:
                objectID = 193;
                break;
            case 72:
            case 77:
                objectID = 200;
                break;
            case 79:
                objectID = 202;
                break;
            case 81:
                objectID = 201;
                break;
            case 82:
                objectID = 203;
                break;
            default:
                objectID = 0;
        }
        this.loadAnimation(objectID);
        // Route position must be valid before initPatroller indexes routes[routeIndex][routeStep].
        this.routeStep = 0;
        this.routeIndex = 0;
        switch (type) {
            case 65:
                this.initPatroller(routeIndex, routeStep, step, index);
                return;
            case 72:
            case 77:
                this.initCrawler(routeIndex, routeStep);
                return;
            case 79:
                this.initStanding();
                return;
            case 81:
                this.initFlyer(routeIndex, routeStep);
                return;
            case 82:
                this.initDropIn();
                return;
        }
    }

    /**
     * Clears only the shared counter; reset also clears lastType.
     */
    public static void resetCounter() {
        Actor.tickCount = 0;
    }

    public static void reset() {
        Actor.tickCount = 0;
        Actor.lastType = 0;
    }

    /**
     * Crawlers get three route rows and start on row 2 at step 0 without applying it; they enter
     * in layer 2, falling at gravity while moving left, and moveWithCollision lands them in layer
     * 6 on the first solid below.
     */
    public void initCrawler(int routeIndex, int step) {
        this.routes = new int[][]{{1, 4, 0, 2}, {1, 5, 2}, {6, 6, 0, 5, 6, 0, 4, 6, 6, 0, 4}};
        this.routeIndex = 2;
        this.reach = GameUtil.tileSize * 3;
        // The base refresh runs before getWidth is read for the spawn clamp below.
        super.refresh();
        // Spawn column is the camera's tile column plus two and a half view widths in integer
        // math: column 10 with a view 8 tiles wide gives 10 + 40 / 2 = 30.
        int tilesShown = Camera.getTileColumn() + Camera.getLevelTilesW() * 5 / 2;
        int levelSize = GameScreen.fixedToIntFloor(this.getWidth());
        int levelWidth = GameLoop.getLevel().getMapWidth() - 1;

        // Keeps the whole width inside the map: with a map 30 wide (last column 29) and a width of
        // 4 columns, a spawn at 30 is pulled back to 25.
        if (tilesShown >= levelWidth - levelSize) {
            tilesShown = levelWidth - levelSize;
        }

        this.setPixelX(tilesShown);
        this.setPixelY(Camera.getTileRow());
        this.originY = 100;
        this.velocity = -Actor.walkStep;
        this.verticalSpeed = Actor.gravity;
        this.setLayer(2);
        GameScreen.clearInputState();
    }

    /**
     * Here x is the pixel row and y the pixel column, while routeStep and routeIndex are spans
     * left and right of y, not route positions.
     */
    public void initPatroller(int x, int y, int routeStep, int routeIndex) {
        this.routes = new int[][]{{3, 4, 2}};
        this.reach = GameUtil.tileSize;
        this.setPixelX(y);
        this.setPixelY(x);
        this.setLayer(1);
        this.originY = 100;
        // Example: y = 20, left span 3 and right span 5 give bounds of toFixed10(17) and
        // toFixed10(25), each plus half a tile.
        this.leftBound = GameScreen.toFixed10(y - routeStep) + GameUtil.tileSize / 2; // Left bound
        this.rightBound = GameScreen.toFixed10(y + routeIndex) + GameUtil.tileSize / 2; // Right bound

        // With both spans zero velocity stays 0, and moveAlongRoute skips its wandering and
        // fleeing logic for this actor.
        if (this.leftBound != this.rightBound) {
            this.velocity = Actor.walkStep;
        }

        // Applies route 0 step 0, code 3, which has no case in applyRouteStep and so only records
        // moveState for moveAlongRoute.
        this.applyRouteStep(this.routes[this.routeIndex][this.routeStep]);
    }

    @Override
    public void draw(Graphics graphics) {
        // The bar appears only during the recovery window after a hit, and never for the patrol
        // type.
        if (this.recovering && !this.isPatrolType()) {
            GameLoop.drawHealthBar(graphics, this);
        }

        super.draw(graphics);
    }

    /**
     * Codes 4 and 5 first check facing and distance; a non-patrol actor facing away, or a
     * non-crawler finding the player out of range, skips ahead through nextRoute, which calls back
     * into this method. Codes 1, 2 and 3 have no case and only update moveState.
     */
    public void applyRouteStep(int step) {
        switch (step) {
            case 6:
                this.setLayer(1073741839);
                break;
            case 4:
            case 5: {
                PlayerActor player = Level.getActivePlayer();
                // kind is 0 while moving left and 1 while moving right (set in updatePatrol), so
                // these tests detect the player behind the actor; type 65 turns to face the player
                // instead of skipping.
                if (this.kind == 0) {
                    if (this.tileX < player.getTileX()) {
                        if (this.type != 65) {
                            this.nextRoute();
                            return;
                        }

                        this.kind = 1;
                    }
                }
                else if (this.tileX > player.getTileX()) {
                    if (this.type != 65) {
                        this.nextRoute();
                        return;
                    }

                    this.kind = 0;
                }

                int dx = Math.abs(player.getTileX() - this.getTileX());
                int dy = Math.abs(player.getTileY() - this.getTileY());

                // Crawlers skip the range test; others need the player within one tile vertically
                // and horizontally between reach / 3 and reach, with the camera on the player and
                // the player visible. For a patroller with reach of one tile, dx must lie from
                // tileSize / 3 up to tileSize.
                if (this.type != 72 && this.type != 77) {
                    if (dy > GameUtil.tileSize
                      || dx < this.reach / 3 // Too close
                      || dx > this.reach // Too far away
                      || Camera.getTarget() != player
                      || !Camera.isSpriteVisible(player)) {
                        this.nextRoute();
                        return;
                    }
                }

                // Code 5 enters layer 1073741837 but plays sequence 4 instead of that layer's
                // default.
                if (step == 5) {
                    this.setState(1073741837, 4);
                }
                else {
                    if (this.type == 72 || this.type == 77) {
                        this.setLayer(1073741837);
                    }
                    else {
                        this.setLayer(3);
                    }
                }

                break;
            }
            // Code 0 changes layer only for crawlers, into the layer that sets attacking; other
            // types just record moveState, and moveAlongRoute then stops the patroller in layer 0.
            case 0:
                if (this.type == 72 || this.type == 77) {
                    this.setLayer(1073741835);
                    break;
                }
                break;
        }

        this.moveState = step;
    }

    /**
     * As with initPatroller, x becomes the pixel row and y the column; layer 0 zeroes velocity, so
     * the actor starts with only a vertical speed of gravity.
     */
    public void initFlyer(int x, int y) {
        this.setPixelX(y);
        this.setPixelY(x);
        this.setLayer(0);
        this.originY = 100;
        this.verticalSpeed = Actor.gravity;
    }

    /**
     * True only on exactly the same row and strictly within reach, so with reach of three tiles a
     * distance of exactly three tiles is not near.
     */
    public boolean isNear(GameObject object) {
        return object.getTileY() == this.getTileY() && Math.abs(object.getTileX() - this.getTileX()) < this.reach;
    }

    /**
     * Ignored during recovery. Types 65 and 82 subtract damage from originY; crawlers lose a fixed
     * 34 (type 72) or 50 (type 77) only when hit in layer 4, and otherwise count hits; type 79
     * only starts a recovery window.
     */
    public void takeHit(int damage) {
        if (!this.recovering) {
            switch (this.type) {
                case 65:
                case 82:
                    this.originY -= damage;
                    this.recovering = true;
                    this.lastTime = GameUtil.activeTime();
                    break;
                case 72:
                case 77:
                    // A layer-4 hit returns the crawler to layer 1 without starting recovery, so
                    // its next hit goes to the counting branch.
                    if (this.layer == 4) {
                        this.originY -= this.type == 72 ? 34 : 50;
                        this.setLayer(1);
                    }
                    else {
                        this.recovering = true;
                        this.lastTime = GameUtil.activeTime();

                        // Three counted hits raise hitCount to 3; the fourth resets it, clears
                        // game flag 32 and enters layer 4, where the following hit does damage.
                        if (this.hitCount == 3) {
                            this.hitCount = 0;
                            GameLoop.clearFlag(32);
                            this.setLayer(4);
                        }
                        else {
                            ++this.hitCount;
                        }
                    }
                    break;
                case 79:
                    this.recovering = true;
                    this.lastTime = GameUtil.activeTime();
                    break;
            }
        }
    }

    /**
     * Does nothing when the layer is unchanged, so per-tick calls with the same layer never
     * restart the animation. Each case chooses a sequence and loop start, and some also zero
     * velocity or trigger side effects; animIndex matters only for layers 3 and 1073741837 (as the
     * sequence) and 5 (as the loop start).
     */
    public void setState(int layer, int animIndex) {
        if (this.layer != layer) {
            switch (layer) {
                case 0:
                case 25:
                    this.velocity = 0;
                    this.animation.playSequence(0);
                    this.animation.setLoopStart(0);
                    break;
                case 1:
                case 9:
                case 1073741836:
                    if (this.type == 82) {
                        this.animation.playSequence(0);

                        // Entering layer 9 also snaps a type-82 actor onto the player's row.
                        if (layer == 9) {
                            this.tileY = Level.getActivePlayer().getTileY();
                        }
                    }
                    else if (this.type == 79) {
                        this.animation.playSequence(0);
                    }
                    else {
                        this.animation.playSequence(1);
                    }

                    this.animation.setLoopStart(0);
                    break;
                case 2:
                    this.animation.playSequence(7);
                    this.animation.setLoopStart(-1);
                    break;
                case 18:
                    this.velocity = 0;
                    // Clearing ready makes updateClimbing wait until the actor reaches the player
                    // again before attacking.
                    this.ready = false;
                    this.animation.playSequence(1);
                    this.animation.setLoopStart(-1);
                    break;
                case 3:
                case 1073741837:
                    this.velocity = 0;

                    // -1 selects the per-type default sequence; applyRouteStep's code 5 passes 4
                    // instead.
                    if (animIndex == -1) {
                        if (this.type == 82) {
                            this.animation.playSequence(1);
                        }
                        else {
                            this.animation.playSequence(3);
                        }
                    }
                    else {
                        this.animation.playSequence(animIndex);
                    }

                    this.animation.setLoopStart(-1);
                    break;
                case 5:
                    this.velocity = 0;
                    this.animation.playSequence(2);
                    // Through setLayer this loop start is -1.
                    this.animation.setLoopStart(animIndex);
                    break;
                case 6:
                    this.velocity = 0;
                    this.animation.playSequence(8);
                    this.animation.setLoopStart(-1);
                    break;
                case 16:
                    this.animation.playSequence(10);
                    this.animation.setLoopStart(-1);
                    break;
                case 8:
                    if (this.type == 82) {
                        this.animation.playSequence(1);
                        this.animation.setLoopStart(0);
                    } else if (this.type == 79) {
                        this.animation.playSequence(0);
                        this.animation.setLoopStart(0);
                    } else {
                        this.animation.playSequence(1);
                        this.animation.setLoopStart(0);
                        // Types other than 79 and 82 also queue two events on entering layer 8,
                        // the first using the actor's position divided by tileSize, and start
                        // playback.
                        EventQueue.pushPacketDefault(this.tileY / GameUtil.tileSize, this.tileX / GameUtil.tileSize, 40, false);
                        EventQueue.pushDefault(0, Level.getActiveIndex(), 0, false);
                        EventQueue.startPlayback();
                    }
                    break;
                case 20:
                    this.velocity = 0;
                    this.animation.playSequence(0);
                    this.animation.setLoopStart(0);
                    break;
                case 17:
                    this.animation.playSequence(11);
                    this.animation.setLoopStart(-1);
                    break;
                case 24:
                    this.animation.playSequence(1);
                    this.animation.setLoopStart(-1);
                    break;
                case 19:
                    // Moves the actor five tiles to the left and starts sequence 0 from frame 9.
                    this.tileX -= GameUtil.tileSize * 5;
                    this.animation.playSequence(0);
                    this.animation.setFrameIndex(9);
                    this.animation.setLoopStart(0);
                    break;
                case 23:
                    this.animation.playSequence(2);
                    this.animation.setLoopStart(-1);
                    break;
                case 28:
                    this.animation.playSequence(4);
                    this.animation.setLoopStart(21);
                    break;
                case 30:
                    this.animation.playSequence(2);
                    this.animation.setLoopStart(0);
                    break;
                case 22:
                    this.animation.playSequence(3);
                    this.animation.setLoopStart(0);
                    break;
                case 29:
                    this.animation.playSequence(12);
                    this.animation.setLoopStart(-1);
                    break;
                case 26:
                    this.animation.playSequenceFlipped(2, false);
                    this.animation.setLoopStart(-1);
                    break;
                case 10:
                    Camera.focusOnSprite(this, false);
                    this.animation.playSequence(2);
                    this.animation.setLoopStart(-1);
                    break;
                case 21:
                    this.velocity = 0;

                    // In active scripted mode 9 the player is sent to layer 10 and this actor
                    // keeps its current sequence.
                    if (ScriptedSequence.getMode() == 9 && ScriptedSequence.isActive()) {
                        Level.getActivePlayer().setLayer(10);
                    }
                    else {
                        this.animation.playSequence(1);
                    }

                    this.animation.setLoopStart(-1);
                    break;
                case 1073741835:
                    this.velocity = 0;
                    // The only place attacking becomes true, which moves updateHunter from the
                    // entry fall into pursuit.
                    this.attacking = true;
                    this.animation.playSequence(0);
                    this.animation.setLoopStart(-1);
                    break;
                case 27:
                    this.animation.playSequence(1);
                    this.animation.setLoopStart(9);
                    break;
                case 1073741839:
                    this.animation.playSequence(9);
                    this.animation.setLoopStart(-1);
                    break;
                case 1073741831:
                    this.velocity = 0;
                    this.animation.playSequence(6);
                    this.animation.setLoopStart(-1);
                    break;
                case 4:
                    // Type 81 only plays sequence 3; every other type plays sequence 5 and starts
                    // a scripted sequence whose fifth entry is this actor's slot.
                    if (this.type == 81) {
                        this.animation.playSequence(3);
                        this.animation.setLoopStart(-1);
                    }
                    else {
                        this.animation.playSequence(5);
                        this.animation.setLoopStart(-1);
                        ScriptedSequence.start(new short[]{
                          0, 0, 0, 0, (short) this.slot, 0
                        });
                    }
                    break;
            }

            // The new layer is stored only after its case has run.
            this.layer = layer;
        }
    }

    /**
     * Reacts to the sequence currently playing, per type; for crawlers, sequences 0, 3, 4 and 9
     * advance the route.
     */
    @Override
    public void update() {
        if (this.type == 72 || this.type == 77) {
            switch (this.animation.getSequence()) {
                case 0:
                case 3:
                case 4:
                case 9:
                    this.nextRoute();
                    break;
                case 8:
                    // Sequence 8 pauses the event queue and then falls through to the sequence-6
                    // case, so both end in layer 1073741835.
                    EventQueue.pause();
                case 6:
                    this.setLayer(1073741835);
                    break;
                case 2:
                    GameLoop.finishRecording();
                    break;
                case 10:
                    PlayerActor player = Level.getActivePlayer();
                    // Places the player to this actor's left, offset by half of each width, then
                    // starts recovery and enters layer 1073741831, which zeroes velocity.
                    player.tileX = this.tileX - this.getWidth() / 2 - player.getWidth() / 2;
                    this.recovering = true;
                    this.lastTime = GameUtil.activeTime();
                    this.setLayer(1073741831);
            }
        }
        else if (this.type == 79) {
            switch (this.animation.getSequence()) {
                case 1:
                    // Type 79 finishing sequence 1 goes from layer 21 to 20, and from any other
                    // layer to 9.
                    if (this.layer == 21) {
                        this.setLayer(20);
                    }
                    else {
                        this.setLayer(9);
                    }

                    break;
            }
        } else if (this.type == 82) {
            switch (this.animation.getSequence()) {
                case 1:
                    // Ends the script and requests mode 0, which sends a type-82 actor back out
                    // through layer 8.
                    ScriptedSequence.cancel();
                    this.toggleMode(0);
                    break;
            }
        } else if (this.type == 65) {
            switch (this.animation.getSequence()) {
                case 2:
                    // Replace this actor with a new Walker at its tile
                    int objectIndex = Level.indexOfObject(this);
                    // Fixed-point position is rounded to whole units and the row moved up by one
                    // before the Walker is built in the same object slot.
                    int tileX = GameScreen.fixedToIntRound(this.tileX);
                    int tileY = GameScreen.fixedToIntRound(this.tileY) - 1;
                    Level.removeObjectAt(objectIndex);
                    Object pending = Walker.pending;
                    // The generator is prepared before drawing the variant from nextRandom(3).
                    GameScreen.prepareRandom();
                    int variant = GameScreen.nextRandom(3);
                    Level.setObjectAt(new Walker(69, 0, variant, 0, tileY, tileX), objectIndex);
                    break;
                case 3:
                    this.setLayer(1);
                    break;
            }
        } else if (this.type == 81) {
            switch (this.animation.getSequence()) {
                case 2:
                    // After sequence 2, type 81 goes from layer 26 to 24 and from any other layer
                    // to 4; sequence 3 leads to 26.
                    if (this.layer == 26) {
                        this.setLayer(24);
                    }
                    else {
                        this.setLayer(4);
                    }

                    break;
                case 3:
                    this.setLayer(26);
                    break;
                case 4:
                    GameLoop.finishRecording();
                    break;
                case 1:
                    // Returns the camera to the player and waits in layer 25, which updateSwooping
                    // leaves once the camera has synced.
                    Camera.focusOnSprite(Level.getActivePlayer(), false);
                    this.setLayer(25);
                    break;
            }
        }
    }

    /**
     * Acts only for types 79 and 82 and only when the mode changes. Mode 1 brings the actor in
     * through layer 9 and brakes the player, except that type 82 brakes only when the screen is
     * taller than it is wide; any other value sends it out through layer 8. Type 82 releases the
     * brake later, in updateFlying, on reaching its parking spot.
     */
    public void toggleMode(int mode) {
        if (this.type == 79 || this.type == 82) {
            if (this.switchFlag != mode) {
                if (mode == 1) {
                    this.switchFlag = 1;

                    if (this.type != 82 || GameScreen.screenHeight > GameScreen.screenWidth) {
                        Level.getActivePlayer().setBraking(true);
                    }

                    this.setLayer(9);
                } else {
                    this.switchFlag = 0;

                    if (this.type != 82) {
                        Level.getActivePlayer().setBraking(false);
                    }

                    this.setLayer(8);
                }
            }
        }
    }

    /**
     * Parks the actor half its width left of the view and one tile above the view's bottom; in
     * layer 1 updateFlying holds it at that x.
     */
    public void initDropIn() {
        this.tileX = Camera.getViewX() - this.getWidth() / 2;
        this.tileY = Camera.getViewY() + Camera.getViewTilesH() - GameUtil.tileSize;
        this.originY = 100;
        this.setLayer(1);
    }

    /**
     * Starts at the view's left edge, half a view down; updateClimbing repositions it every tick.
     */
    public void initStanding() {
        this.tileX = Camera.getViewX();
        this.tileY = Camera.getViewY() + Camera.getViewTilesH() / 2;
        this.originY = 100;
        this.switchFlag = 0;
        this.setLayer(1);
    }

    /**
     * Layer 5 freezes the actor, and health at zero or below enters it. Layers 9 and 8 step toward
     * a target x by approachStep and snap once within one step, so the target is reached exactly
     * without overshoot: from 2.5 steps away it takes two steps and then snaps.
     */
    public void updateFlying() {
        if (this.layer != 5) {
            if (this.originY <= 0) {
                this.setLayer(5);
            } else {
                int tileWidth;

                if (this.layer == 30) {
                    // Layer 30 falls at the shared fall speed and finishes recording once the
                    // actor is off-screen and more than five tiles below the view.
                    this.verticalSpeed = Constants.fallSpeed;

                    if (!Camera.isSpriteVisible(this) && this.tileY > Camera.getViewY() + Camera.getViewTilesH() + GameUtil.tileSize * 5) {
                        GameLoop.finishRecording();
                    }
                }

                // checkPickups can change verticalSpeed only in layer 30; in other layers it adds
                // 0.
                this.checkPickups();

                if (this.layer == 1) {
                    this.tileX = Camera.getViewX() - this.getWidth() / 2;
                } else if (this.layer == 9) {
                    tileWidth = Camera.getViewX() + this.getWidth() + (GameUtil.tileSize >> 2);
                    if (Math.abs(this.tileX - tileWidth) <= Actor.approachStep) {
                        this.tileX = tileWidth;
                    } else {
                        this.tileX += this.tileX < tileWidth ? Actor.approachStep : -Actor.approachStep;
                    }

                    // Arrival leads to layer 3 only once scripted mode 8 has finished.
                    if (this.tileX == tileWidth && ScriptedSequence.getMode() == 8 && ScriptedSequence.isFinished()) {
                        this.setLayer(3);
                    }
                } else if (this.layer == 8) {
                    tileWidth = Camera.getViewX() - this.getWidth() / 2;
                    if (Math.abs(this.tileX - tileWidth) <= Actor.approachStep) {
                        this.tileX = tileWidth;
                    } else {
                        this.tileX += this.tileX < tileWidth ? Actor.approachStep : -Actor.approachStep;
                    }

                    // Reaching the parking spot releases the brake that toggleMode(1) may have
                    // set.
                    if (this.tileX == tileWidth) {
                        Level.getActivePlayer().setBraking(false);
                        this.setLayer(1);
                    }
                } else if (this.layer == 3) {
                    // Layer 3 pins the actor just right of the view's left edge; with a script
                    // running it makes the player jump at animation frame 5, and otherwise it
                    // tries to attack.
                    this.tileX = Camera.getViewX() + this.getWidth() + (GameUtil.tileSize >> 2);

                    if (!ScriptedSequence.isActive()) {
                        this.tryAttack();
                    } else {
                        if (this.animation.getFrameIndex() == 5) {
                            Level.getActivePlayer().launchJump(1);
                        }
                    }

                    ScriptedSequence.touch();
                }

                // Vertical motion is applied last, after every layer branch.
                this.tileY += this.verticalSpeed;
            }
        }
    }

    /**
     * Same layer pattern as updateFlying, but moves by chaseStep and mostly tracks the player's x;
     * each branch snaps to its target once within one step.
     */
    public void updateClimbing() {
        if (this.layer != 5) {
            if (this.originY <= 0) {
                this.setLayer(5);
            } else {
                int tileWidth;

                // In layer 19 during mode 9 the actor rides just above the player; other layers
                // except 23 are held half a view down, lifted by three quarters of the actor's
                // height.
                if (this.layer == 19 && ScriptedSequence.getMode() == 9) {
                    this.tileY = Level.getActivePlayer().getTileY() - this.getHeight();
                } else if (this.layer != 23) {
                    this.tileY = Camera.getViewY() + Camera.getViewTilesH() / 2 - (this.getHeight() * 3 >> 2);
                }

                if (this.layer == 1) {
                    this.tileX = Camera.getViewX() - this.getWidth();
                } else if (this.layer == 9) {
                    tileWidth = Level.getActivePlayer().tileX - this.getWidth() / 2;
                    if (Math.abs(this.tileX - tileWidth) <= Actor.chaseStep) {
                        this.tileX = tileWidth;
                    } else {
                        this.tileX += this.tileX < tileWidth ? Actor.chaseStep : -Actor.chaseStep;
                    }

                    // Leaves layer 9 for 18, and cancels the script, only after reaching the
                    // player with mode 5 finished.
                    if (tileWidth == this.tileX && ScriptedSequence.isFinished() && ScriptedSequence.getMode() == 5) {
                        this.setLayer(18);
                        ScriptedSequence.cancel();
                    }
                } else if (this.layer == 8) {
                    tileWidth = Camera.getViewX() - this.getWidth();
                    if (Math.abs(this.tileX - tileWidth) <= Actor.chaseStep) {
                        this.tileX = tileWidth;
                    } else {
                        this.tileX += this.tileX < tileWidth ? Actor.chaseStep : -Actor.chaseStep;
                    }

                    if (this.tileX == tileWidth) {
                        this.setLayer(1);
                    }
                } else if (this.layer == 18) {
                    tileWidth = Level.getActivePlayer().tileX - this.getWidth() / 2;
                    if (Math.abs(this.tileX - tileWidth) <= Actor.chaseStep) {
                        this.tileX = tileWidth;
                    } else {
                        this.tileX += this.tileX < tileWidth ? Actor.chaseStep : -Actor.chaseStep;
                    }

                    if (this.tileX == tileWidth) {
                        // Latched; it is not cleared when the player moves away.
                        this.ready = true;
                    }

                    if (this.ready) {
                        if (!ScriptedSequence.isActive()) {
                            this.tryAttack();
                        } else {
                            if (this.animation.getFrameIndex() == 5) {
                                Level.getActivePlayer().launchDash(1);
                            }
                        }

                        ScriptedSequence.touch();
                    }
                } else if (this.layer == 19) {
                    tileWidth = Level.getActivePlayer().tileX - this.getWidth();
                    if (Math.abs(this.tileX - tileWidth) <= Actor.chaseStep) {
                        this.tileX = tileWidth;
                    } else {
                        // Layer 19 only ever steps right, snapping once within one step of a point
                        // one width left of the player.
                        this.tileX += Actor.chaseStep;
                    }

                    if (this.tileX == tileWidth && ScriptedSequence.isFinished()) {
                        Camera.focusOnSprite(Level.getActivePlayer(), false);
                        this.setLayer(21);
                    }

                    ScriptedSequence.touch();
                } else if (this.layer == 21) {
                    PlayerActor player = Level.getActivePlayer();
                    // Layer 21 keeps drifting right every tick while checking the script
                    // conditions below.
                    this.tileX += Actor.chaseStep;

                    if (ScriptedSequence.getMode() == 9 && ScriptedSequence.isActive() && player.animation.getFrameIndex() == 4) {
                        // In mode 9, the player's animation frame 4 removes the script's trigger
                        // and moves this actor into its exit in layer 23.
                        Level.removeTrigger(ScriptedSequence.getSteps());
                        this.setLayer(23);
                    }

                    if (ScriptedSequence.isActive() && ScriptedSequence.getMode() == 6) {
                        // In mode 6 the player is put into layer 10 once, when this actor's
                        // animation reaches frame 3.
                        if (player.getLayer() != 10 && this.animation.getFrameIndex() == 3) {
                            player.setLayer(10);
                        }
                    } else {
                        this.tryAttack();
                    }

                    ScriptedSequence.touch();
                } else if (this.layer == 20) {
                    PlayerActor player = Level.getActivePlayer();
                    tileWidth = Camera.getViewX() + Camera.getViewTilesW() + this.getWidth();
                    if (Math.abs(this.tileX - tileWidth) <= Actor.chaseStep) {
                        this.tileX = tileWidth;
                    } else {
                        this.tileX += Actor.chaseStep;
                    }

                    // Once the actor has passed the player, is off-screen and mode 6 is running,
                    // control returns to the player and the actor is moved ten tiles further right
                    // into layer 22.
                    if (this.tileX > player.tileX && !Camera.isSpriteVisible(this) && ScriptedSequence.getMode() == 6) {
                        player.setMoveMode(1);
                        player.setLayer(1);
                        player.kind = 0;
                        this.tileX += GameUtil.tileSize * 10;
                        player.setBraking(false);
                        this.setLayer(22);
                    }
                } else if (this.layer == 22) {
                    this.tileY = Camera.getViewY() + Camera.getViewTilesH() / 2 - this.getHeight() * 2;
                    this.tileY = 8536;

                    // Returns to layer 1 once it is left of the player and off-screen.
                    if (this.tileX < Level.getActivePlayer().tileX && !Camera.isSpriteVisible(this)) {
                        this.setLayer(1);
                    }
                } else if (this.layer == 23) {
                    PlayerActor player = Level.getActivePlayer();
                    // Keeps the player in layer 19 for as long as this exit runs.
                    if (player.getLayer() != 19) {
                        player.setLayer(19);
                    }

                    // Moves diagonally down and right, finishing recording once off-screen and
                    // more than five tiles past the view's bottom or right edge.
                    this.tileX += Actor.chaseStep;
                    this.tileY += Actor.chaseStep;

                    if (!Camera.isSpriteVisible(this) && (this.tileY > Camera.getViewY() + Camera.getViewTilesH() + GameUtil.tileSize * 5 || this.tileX > Camera.getViewX() + Camera.getViewTilesW() + GameUtil.tileSize * 5)) {
                        GameLoop.finishRecording();
                    }
                }
            }
        }
    }

    /**
     * Enters layer 5 when health is gone or tileX is left of the level threshold converted to
     * fixed point. Game flag 22 freezes all motion. Order per tick: pick velocity from the route,
     * reset fall speed, clip both against solids, set facing from the sign, then move.
     */
    public void updatePatrol() {
        if (this.originY <= 0 || this.tileX < GameScreen.toFixed10(GameLoop.getLevel().getThreshold())) {
            this.setLayer(5);
        }
        else {
            if (!GameLoop.hasFlag(22)) {
                this.moveAlongRoute();
                this.verticalSpeed = Constants.fallSpeed;
                this.applyPhysics();

                if (this.velocity > 0) {
                    this.kind = 1;
                }
                else if (this.velocity < 0) {
                    this.kind = 0;
                }

                // state is added for this tick only and then cleared, so it is never applied
                // twice.
                this.tileX += this.velocity + this.state;
                this.tileY += this.verticalSpeed;
                this.state = 0;
            }
        }
    }

    /**
     * The death block does not return; the movement below still runs unless the new layer is 16 or
     * 17, which type 72 enters but type 77 does not.
     */
    public void updateHunter() {
        if (this.layer != 5) {
            if (this.originY <= 0) {
                // Setting the threshold to 0 also stops updatePatrol's threshold test from ending
                // patrollers.
                GameLoop.getLevel().setThreshold(0);

                if (this.type == 72) {
                    PlayerActor player = Level.getActivePlayer();
                    if (player.layer != 18) {
                        player.tileX = this.tileX;
                        player.setLayer(18);
                    }

                    this.setLayer(17);
                }
                else if (this.type == 77) {
                    // Type 77 moves the players returned for indices 0 and 768 onto itself,
                    // focusing the camera on its position rounded to whole units.
                    PlayerActor player = Level.getActivePlayer(0);
                    player.tileX = this.tileX;
                    Camera.focusOnTile(GameScreen.fixedToIntRound(this.tileY), GameScreen.fixedToIntRound(this.tileX - (this.getWidth() >> 1)), false);
                    if (player.getLayer() != 23) {
                        player.setLayer(23);
                    }

                    PlayerActor player2 = Level.getActivePlayer(768);
                    player2.setMoveMode(0);
                    player2.tileX = this.tileX;
                    player2.tileY = this.tileY;
                    player2.kind = 1;
                    if (player2.getLayer() != 24) {
                        player2.setLayer(24);
                    }

                    if (this.layer != 29) {
                        this.setLayer(29);
                    }
                }
            }

            // Layer 8 walks right at walkStep and removes the actor from the level once it is
            // off-screen.
            if (this.layer != 16 && this.layer != 17) {
                if (this.layer == 8) {
                    this.kind = 1;
                    this.velocity = Actor.walkStep;
                    this.tileX += this.velocity;

                    if (!Camera.isSpriteVisible(this)) {
                        Level.removeObject(this);
                    }
                }
                else {
                    // Every tick the player is pushed with two tiles' force, the sign chosen by
                    // which side of the actor the player is on.
                    if (Level.getActivePlayer().getTileX() < this.getTileX()) {
                        Level.getActivePlayer().pushForce(GameUtil.tileSize * 2);
                    }
                    else {
                        Level.getActivePlayer().pushForce(-GameUtil.tileSize * 2);
                    }

                    // Before attacking is set, the actor only moves while the camera follows it,
                    // as the entry fall; afterward it pursues only while the camera has synced on
                    // the player.
                    if (this.attacking) {
                        if (Camera.getTarget() == this) {
                            this.setLayer(1073741836);
                        }
                        else {
                            // Pursuit is skipped in layers 4, 2 and 1073741831.
                            if (Camera.getTarget() == Level.getActivePlayer() && Camera.syncState() && this.layer != 4 && this.layer != 2 && this.layer != 1073741831) {
                                PlayerActor player = Level.getActivePlayer();

                                if (this.layer == 1073741836) {
                                    int lx = this.tileX;

                                    // With the player dead or flag 2 set, the actor walks right to
                                    // twelve tiles past the player's respawn column; if already
                                    // there, minX takes the current x and no step is taken.
                                    if (player.getOriginY() <= 0 || GameLoop.hasFlag(2)) {
                                        this.kind = 1;
                                        int minX = GameScreen.toFixed10(player.getRespawnX()) + GameUtil.tileSize * 12;

                                        if (this.tileX >= minX) {
                                            minX = lx;
                                        }

                                        if (this.tileX < minX) {
                                            if (minX - this.tileX <= Actor.walkStep) {
                                                this.tileX = minX;
                                            } else {
                                                this.tileX += Actor.walkStep;
                                            }
                                        }
                                    }
                                    else {
                                        this.kind = 0;
                                        // Otherwise the target is the player's x plus the player's
                                        // width plus half this actor's width; on arrival the
                                        // current route step is applied.
                                        int tilesOff = player.getTileX() + player.getWidth() + this.getWidth() / 2;

                                        if (this.tileX > tilesOff) {
                                            if (this.tileX - tilesOff <= Actor.walkStep) {
                                                this.tileX = tilesOff;
                                            } else {
                                                this.tileX -= Actor.walkStep;
                                            }
                                        }
                                        else {
                                            // applyRouteStep may leave layer 1073741836, in which
                                            // case the general movement below also runs this tick.
                                            this.applyRouteStep(this.routes[this.routeIndex][this.routeStep]);
                                        }
                                    }
                                }

                                // Outside layer 1073741836 the scroll speed is reset, the route is
                                // reevaluated and the actor moves with collision clipping.
                                if (this.layer != 1073741836) {
                                    Camera.setScrollSpeed(Camera.defaultScrollSpeed);
                                    this.verticalSpeed = 0;
                                    this.reevaluateRoute();
                                    this.moveWithCollision();

                                    this.tileX += this.velocity;
                                    this.tileY += this.verticalSpeed;
                                }
                            }
                        }
                    }
                    else if (this.layer != 6 && Camera.getTarget() == this && Camera.syncState()) {
                        this.verticalSpeed = Actor.gravity;
                        this.moveWithCollision();
                        this.tileX += this.velocity;
                        this.tileY += this.verticalSpeed;
                    }
                }
            }
        }
    }

    /**
     * Animation frame 27 finishes recording. Layer 25 waits for the camera to sync on the player,
     * then arranges pending walkers and goes to layer 0.
     */
    public void updateSwooping() {
        if (this.animation.getFrameIndex() == 27) {
            GameLoop.finishRecording();
        }

        if (this.layer == 25 && Camera.syncState() && Camera.getTarget() == Level.getActivePlayer()) {
            Walker.arrangePending();
            this.setLayer(0);
        }

        this.verticalSpeed = Actor.gravity;
        // checkCollisions may clip verticalSpeed on a landing; a speed still positive afterwards
        // means falling, which enters layer 27 unless already in 27 or 28.
        this.checkCollisions();

        if (this.verticalSpeed > 0) {
            if (this.layer != 27 && this.layer != 28) {
                this.setLayer(27);
            }
        }

        this.tileY += this.verticalSpeed;
    }

    public void tryAttack() {
        // Clearing parent first detaches the actor from anything it was riding.
        this.parent = null;
        PlayerActor player = Level.getActivePlayer();

        // && binds looser than |, so this reads player != null && (land | reach); the
        // non-short-circuit | always runs both collision checks.
        if (player != null && Collision.canLandOnWithin(this, player, this.verticalSpeed, true) | Collision.canReachWithin(this, player, this.velocity, true)) {
            if (this.type != 72 && this.type != 77) {
                // In mode 9, type 79 passes the player's own originY to requestState and returns
                // before the default request of 20.
                if (ScriptedSequence.getMode() == 9 && this.type == 79) {
                    player.requestState(player.originY);

                    if (player.getLayer() == 4) {
                        if (player.getMoveMode() != 1) {
                            player.setMoveMode(1);
                        }

                        if (this.layer != 1) {
                            this.setLayer(1);
                        }
                    }

                    return;
                }

                player.requestState(20);
            } else {
                // Crawlers request 10 and, if the player's originY is then zero or below, go to
                // layer 1073741836.
                player.requestState(10);

                if (player.originY <= 0) {
                    this.setLayer(1073741836);
                }
            }
        }
    }

    /**
     * In layer 2 only the vertical axis is tested; hitting a solid clips the fall and enters layer
     * 6, and because the layer changed the horizontal test runs in the same call. A horizontal hit
     * clips velocity and advances the route.
     */
    public void moveWithCollision() {
        if (this.layer == 2) {
            if (this.queryVertical(this.verticalSpeed, LevelMap.getSolidMask()) != 0) {
                this.verticalSpeed += Collision.offsetY;
                this.setLayer(6);
            }
        }

        if (this.layer != 2) {
            if (this.queryHorizontal(this.velocity, LevelMap.getSolidMask()) != 0) {
                this.velocity += Collision.offsetX;
                this.nextRoute();
            }
        }
    }

    /**
     * Only id 76, or id 78 in layer 1073741825 or 1073741838, counts as something to land on; the
     * first hit clips the fall and ends the scan, and id 76 also enters layer 28.
     */
    public void checkCollisions() {
        for (GameObject entity : Level.getObjects()) {
            if (entity != null && ((entity.getId() == 78 && (entity.getLayer() == 1073741825 || entity.getLayer() == 1073741838)) || entity.getId() == 76)) {
                if (Collision.canLandOnWithin(this, entity, this.verticalSpeed, false)) {
                    if (entity.getId() == 76 && this.layer != 28) {
                        this.setLayer(28);
                    }

                    this.verticalSpeed += Collision.offsetY;
                    break;
                }
            }
        }
    }

    /**
     * The vertical query adds bit 0x100 to the solid mask, so that tile class stops falling but
     * not walking. Each offset is read right after its own query because Collision holds one
     * shared result. Objects with ids 75, 73 or 70 that the actor would land on or reach get it as
     * their parent.
     */
    public void applyPhysics() {
        this.queryVertical(this.verticalSpeed, (short)(LevelMap.getSolidMask() | 0x100));
        this.verticalSpeed += Collision.offsetY;

        this.queryHorizontal(this.velocity, LevelMap.getSolidMask());
        this.velocity += Collision.offsetX;

        for (GameObject object : Level.getObjects()) {
            if (object != null && (object.getId() == 75 || object.getId() == 73 || object.getId() == 70)) {
                boolean landed = Collision.canLandOn(this, object, this.verticalSpeed);
                boolean reached = Collision.canReach(this, object, this.velocity);
                if (landed || reached) {
                    object.setParent(this);
                }
            }
        }
    }

    /**
     * Each entity is tested at fallSpeed, which overwrites Collision.offsetY; offY copies it at a
     * match, so the last id-78 match in list order wins, and outside layer 30 offY stays 0.
     */
    public void checkPickups() {
        int offY = 0;

        for (GameObject entity : Level.getObjects()) {
            if (entity != null && Collision.canLandOn(this, entity, Constants.fallSpeed)) {
                if (entity.getId() == 78) {
                    if (this.layer == 30) {
                        entity.setParent(this);
                        offY = Collision.offsetY;
                    }
                }
            }
        }

        this.verticalSpeed += offY;
    }

    /**
     * Distance is measured from tileX minus half the width; more than three tiles from the player
     * sends the actor to layer 1073741836 to reposition. Within range, codes 4 and 5 are reapplied
     * until the actor is in layer 1073741837, after which it attacks.
     */
    public void reevaluateRoute() {
        if (!GameLoop.hasFlag(22)) {
            int tileX = Level.getActivePlayer().getTileX();

            if (Math.abs(this.tileX - this.getWidth() / 2 - tileX) > GameUtil.tileSize * 3) {
                this.setLayer(1073741836);
            }
            else {
                switch (this.moveState) {
                    case 4:
                    case 5:
                        if (this.layer != 1073741837) {
                            this.applyRouteStep(this.moveState);
                        }
                        else {
                            this.tryAttack();
                        }

                        break;
                }
            }
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // Recovery lasts 12 activeTime units: hit at 100, still recovering at 111, cleared at 112.
        if (this.recovering && GameUtil.activeTime() - this.lastTime >= 12) {
            this.recovering = false;
        }

        // Types outside these five get only the base refresh.
        switch (this.type) {
            case 79:
                this.updateClimbing();
                break;
            case 72:
            case 77:
                this.updateHunter();
                break;
            case 65:
                this.updatePatrol();
                break;
            case 82:
                this.updateFlying();
                break;
            case 81:
                this.updateSwooping();
                break;
        }
    }

    /**
     * Patroller route logic; flag 22 freezes it entirely.
     */
    public void moveAlongRoute() {
        if (!GameLoop.hasFlag(22)) {
            switch (this.moveState) {
                case 0:
                    this.velocity = 0;
                    this.setLayer(0);
                    break;
                case 3:
                    // Code 3 wanders between the bounds at turnSpeed, reversing at each edge: at
                    // or past rightBound it takes -turnSpeed, below leftBound +turnSpeed. A near
                    // player not in layer 16 advances the route instead.
                    if (this.leftBound != this.rightBound) {
                        int dx = Level.getActivePlayer().getTileX() - this.getTileX();

                        if (!this.isNear(Level.getActivePlayer()) || Level.getActivePlayer().layer == 16) {
                            if (this.tileX >= this.rightBound) {
                                this.velocity = -Actor.turnSpeed;
                            }
                            else if (this.tileX < this.leftBound) {
                                this.velocity = Actor.turnSpeed;
                            }
                            else if (this.velocity == 0) {
                                this.velocity = Actor.turnSpeed;
                            }
                        }
                        else {
                            this.nextRoute();
                            break;
                        }
                    }

                    this.setLayer(1);
                    break;
                // Code 2 moves away from a near player while the actor is strictly inside its
                // bounds; touching a bound or losing the player advances the route.
                case 2:
                    if (this.leftBound != this.rightBound) {
                        int dx = Level.getActivePlayer().getTileX() - this.getTileX();

                        if (this.isNear(Level.getActivePlayer())) {
                            if (this.tileX < this.rightBound && this.tileX > this.leftBound) {
                                // dx > 0 means the player is to the right, so the actor moves
                                // left.
                                if (dx > 0) {
                                    this.velocity = -Actor.turnSpeed;
                                }
                                else {
                                    this.velocity = Actor.turnSpeed;
                                }
                            }
                            else {
                                this.nextRoute();
                                break;
                            }
                        }
                        else {
                            this.nextRoute();
                            break;
                        }
                    }

                    this.setLayer(1);
                    break;
                // Code 4 flips a coin between applying step 4, with its facing and range checks,
                // and skipping ahead; once in layer 3 it tries to attack every tick.
                case 4:
                    if (this.layer != 3) {
                        int roll = GameScreen.nextRandom(2);

                        if (roll == 0) {
                            this.applyRouteStep(this.moveState);
                        }
                        else {
                            this.nextRoute();
                        }
                    }
                    else {
                        this.tryAttack();
                    }
                    break;
            }
        }
    }

    /**
     * Advances one step; past the end of the row a random row is chosen, possibly the same one,
     * and its step 0 applied. Example: crawler row 1 {1, 5, 2} at step 2 moves to 3, which is not
     * less than 3, so a new row index is drawn. The drawn value indexes routes, so it must stay
     * within 0 to routes.length - 1.
     */
    public void nextRoute() {
        ++this.routeStep;

        if (this.routeStep >= this.routes[this.routeIndex].length) {
            this.routeIndex = GameScreen.nextRandom(this.routes.length);
            this.routeStep = 0;
        }

        this.applyRouteStep(this.routes[this.routeIndex][this.routeStep]);
    }

    /**
     * Used by draw to keep the health bar hidden for type 65.
     */
    public boolean isPatrolType() {
        return this.type == 65;
    }
}
