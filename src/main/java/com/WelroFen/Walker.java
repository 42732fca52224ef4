/*
 * Runs a family of scripted level objects whose behaviour is chosen by their object type, a mode
 * and a second variant. The constructor picks an animation and a starting layer. setLayer is where
 * a layer change also restarts the animation and resets timers or velocities. Each refresh
 * dispatches on type to one handler, which reads the parent contact reported during the frame and
 * then clears it, while update reacts to the current layer, usually by stepping an animation
 * sequence or removing the object. Mode-2 walkers of type 67 also share a static queue that
 * arrangePending, update and recallAll use to drop them one after another above the player.
 */
package com.WelroFen;

import gfx.Graphics;

public class Walker extends GameObject {
   /**
    * Vertical step added to tileY each frame: collide starts it at stepSize, walkStep at runSpeed,
    * and ground offsets then trim it. setLayer zeroes it for layers 0, 1073741825, 4 and 5.
    */
   public int timer;
   /**
    * Horizontal step added to tileX; layer 11 sets it to launchSpeed signed by facing, and layer
    * 12 sets it to liftSpeed.
    */
   public int velocity;
   /**
    * Cleared at the start of every collide and set again only while landing on a type-75 object;
    * when true, updatePosition moves by velocity plus state instead of velocity alone.
    */
   public boolean riding;
   /**
    * Set together with riding but consumed only on a frame without riding, so the walker stays put
    * on the type-75 object and enters layer 2 on the first frame it is off it.
    */
   public boolean jumpQueued;
   public int mode;
   /**
    * Half of toFixed10(1); collide starts each frame's downward step here before the ground offset
    * clips it.
    */
   public static final int stepSize = GameScreen.toFixed10(1) / 2;
   /**
    * Two fifths of toFixed10(1), multiplied before dividing so the integer division truncates only
    * once.
    */
   public static final int runSpeed = GameScreen.toFixed10(1) * 2 / 5;
   public int variant2;
   public int spawnPixelX;
   public int spawnPixelY;
   /**
    * activeTime stamp that handleHit and updateIdle compare against a gap of 36 to time their
    * automatic cycles.
    */
   public long lastTime;
   /**
    * Set only for type 69 with variant2 other than -1; it turns the first layer-4 pass in update
    * into a return to layer 0 instead of a payout.
    */
   public boolean holding;
   public static int maxPending = 5;
   /**
    * Static queue of mode-2 type-67 walkers in construction order, allocated on the first
    * registration with maxPending slots and shared until reset sets it back to null.
    */
   public static Walker[] pending = null;
   public static int pendingCount = 0;
   /**
    * Index of the queued walker that is currently dropping; update advances it and wraps it to 0.
    */
   public static int pendingIndex = 0;

   public Walker(int id, int faction, int variant, int variant2, int pixelY, int pixelX) {
      super(id, faction);
      // The variant argument becomes mode, which most of the behaviour below switches on.
      this.mode = variant;
      this.variant2 = variant2;
      // Pick the animation for this object type and variant
      int animIndex = 0;
      switch(id) {
      default:
         break;
      case 66:
         animIndex = 213;
         break;
      case 67:
         if (this.mode == 0) {
            animIndex = 194;
         } else if (this.mode == 1) {
            animIndex = 204;
         } else if (this.mode == 2) {
            this.setFacing(1);
            animIndex = 217;
            // Registration writes at pendingCount directly, so it relies on no more than
            // maxPending such walkers being built between resets.
            if (pending == null) {
               pending = new Walker[maxPending];
               pendingCount = 0;
            }

            pending[pendingCount++] = this;
         } else if (this.mode == 3) {
            animIndex = 195;
         }
         break;
      case 68:
         switch(this.mode) {
         case 0:
            animIndex = 204;
            break;
         case 1:
            animIndex = 205;
         }
         break;
      case 69:
         switch(this.mode) {
         case 0:
            animIndex = 189;
            break;
         case 1:
            animIndex = 190;
            break;
         case 2:
            animIndex = 191;
            break;
         case 3:
            animIndex = 189;
            break;
         case 4:
            animIndex = 192;
         }
         break;
      case 70:
         animIndex = 197;
         break;
      case 73:
         animIndex = 198;
         // Type 73 uses animation 199 instead of 198 when the current tile set's sprite id is 89.
         if (GameLoop.getTileSet().getSpriteId() == 89) {
            animIndex = 199;
         }
         break;
      case 74:
         switch(variant2) {
         case 0:
            animIndex = 196;
            break;
         case 1:
            animIndex = 211;
            break;
         case 2:
            animIndex = 212;
            break;
         case 3:
            animIndex = 206;
         }
         break;
      case 75:
         animIndex = 208;
         // Even modes face kind 1 and odd modes face kind 0; pushObject later reads kind to pick
         // the push direction.
         this.kind = this.mode % 2 == 0 ? 1 : 0;
         break;
      case 76:
         animIndex = 207;
         break;
      case 78:
         switch(variant2) {
         case 0:
            animIndex = 210;
            break;
         case 1:
            animIndex = 209;
         }
         break;
      case 80:
         animIndex = 214;
      }

      // The animation has to be loaded before setLayer below, because setLayer plays sequences on
      // this.animation for most layers.
      this.loadAnimation(animIndex);
      this.setPixelX(pixelX);
      this.setPixelY(pixelY);
      // The spawn position is kept so placeAt can later make it the parent's respawn point.
      this.spawnPixelX = pixelX;
      this.spawnPixelY = pixelY;
      // Type 70 or 73 in mode 1 starts in layer 1073741830, and types 74, 68 and 78 in
      // 1073741825. Every other id falls through to the checks below.
      if ((id != 70 && id != 73 || this.mode != 1) && id != 74 && id != 68 && id != 78) {
         if (id == 76) {
            this.setLayer(1073741832);
         } else if (id == 75 && this.mode <= 1) {
            this.setLayer(1073741831);
         } else if (id == 80) {
            this.setLayer(10);
         } else if (id == 69 && variant2 != -1) {
            // A held type-69 object starts in layer 4, so its first update drops it back to layer
            // 0 rather than paying out.
            this.holding = true;
            this.setLayer(4);
         } else if (id == 67 && this.mode == 2) {
            this.setLayer(13);
         } else {
            this.setLayer(0);
         }
      } else {
         this.setLayer(id == 70 || id == 73 ? 1073741830 : 1073741825);
      }

      // These four types apply a frame immediately so they show the right image before their first
      // refresh.
      if (id == 69 || id == 78 || id == 80 || id == 66) {
         super.applyFrame(true);
      }

      // Stamping the creation time lets timed mode-0 cycles count from when the object was built.
      this.lastTime = GameUtil.activeTime();
   }

   /**
    * With pending set to null, the next registering constructor allocates a fresh array and counts
    * from zero again.
    */
   public static void reset() {
      maxPending = 5;
      pending = null;
      pendingCount = 0;
      pendingIndex = 0;
   }

   // Scatters the parked entries above the player and starts dropping the first one
   public static void arrangePending() {
      if (pending != null) {
         for(int i = 0; i < pendingCount; ++i) {
            // One entry not parked in layer 13 aborts the whole pass: earlier entries keep their
            // new positions, but no drop starts.
            if (pending[i].layer != 13) {
               return;
            }

            PlayerActor player = Level.getActivePlayer();
            // Offset toward the side the player faces by nextRandom(3) tile widths; for example, a
            // player facing kind 0 with a random result of 2 puts the walker two tiles to the
            // right.
            pending[i].tileX = player.tileX + (player.kind == 0 ? 1 : -1) * GameScreen.nextRandom(3) * GameUtil.tileSize;
            pending[i].tileY = Camera.getViewY() - GameUtil.tileSize * 6;
         }

         // Only the first entry starts falling here; update's layer-4 path drops each later one in
         // turn.
         pending[0].setLayer(2);
      }

   }

   /**
    * Parking every queued walker in layer 13 hides and freezes it, because draw skips mode-2
    * walkers there and refresh skips type 67 in that layer.
    */
   public static final void recallAll() {
      if (pending != null) {
         for(int i = 0; i < pendingCount; ++i) {
            pending[i].setLayer(13);
         }
      }

   }

   @Override
   public void setLayer(int value) {
      switch(value) {
      case 0:
      case 1073741825:
         // Entering a resting layer drops any pending contact and the vertical step, then loops
         // sequence 0 from its start.
         this.parent = null;
         this.timer = 0;
         this.animation.playSequence(0);
         this.animation.setLoopStart(0);
         break;
      case 2:
         if (this.type == 67) {
            if (this.mode == 0) {
               this.animation.playSequence(1);
            } else if (this.mode == 2) {
               // A queued type-67 walker in mode 2 shakes the screen as it starts to drop.
               GameLoop.setShake(true, 10, 0);
               this.animation.playSequence(0);
            } else {
               this.animation.playSequence(1);
            }
         } else if (this.type == 74) {
            this.animation.playSequence(1);
         } else if (this.type == 68) {
            this.animation.playSequence(1);
         }

         this.animation.setLoopStart(-1);
         break;
      case 4:
         this.timer = 0;
         if (this.type == 67) {
            this.animation.playSequence(2);
         } else if (this.type == 69) {
            // Type 69 plays sequence 1 mirrored unless it is still holding.
            this.animation.playSequenceFlipped(1, !this.holding);
         } else {
            this.animation.playSequence(1);
         }

         this.animation.setLoopStart(-1);
         break;
      case 5:
         this.timer = 0;
         this.animation.playSequence(0);
         if (this.mode == 1) {
            this.animation.setLoopStart(0);
         } else {
            this.animation.setLoopStart(-1);
         }
         break;
      case 9:
         this.animation.playSequence(1);
         this.animation.setLoopStart(3);
         break;
      case 10:
         this.animation.playSequence(0);
         this.animation.setLoopStart(0);
         break;
      case 11:
         // kind 0 gives a positive velocity and any other kind a negative one; type 80 copies kind
         // from the object it hits just before entering this layer.
         this.velocity = this.kind == 0 ? Constants.launchSpeed : -Constants.launchSpeed;
         break;
      case 12:
         this.animation.playSequence(1);
         this.animation.setLoopStart(0);
         this.velocity = Constants.liftSpeed;
         break;
      case 15:
         this.animation.playSequence(3);
         this.animation.setLoopStart(-1);
         // Layers 15 and 1073741827 both restart lastTime and turn screen shake on.
         this.lastTime = GameUtil.activeTime();
         GameLoop.setShakeEnabled(true);
         break;
      default:
         break;
      case 1073741827:
         if (this.type == 67) {
            this.animation.playSequence(1);
            this.animation.setLoopStart(0);
         } else if (this.type == 74) {
            this.animation.playSequence(2);
            this.animation.setLoopStart(0);
         } else if (this.type == 68) {
            this.animation.playSequence(2);
            this.animation.setLoopStart(-1);
         }

         this.lastTime = GameUtil.activeTime();
         GameLoop.setShakeEnabled(true);
         break;
      case 1073741830:
         if (this.type == 70) {
            this.animation.playSequence(1);
            this.animation.setLoopStart(-1);
         } else if (this.type == 73) {
            this.animation.playSequence(2);
            this.animation.setLoopStart(-1);
         }
         break;
      case 1073741831:
         this.animation.playSequence(1);
         this.animation.setLoopStart(0);
         break;
      case 1073741832:
         this.animation.playSequence(1);
         this.animation.setLoopStart(0);
         break;
      case 1073741838:
         if (this.variant2 == 0) {
            this.animation.playSequence(2);
         } else {
            this.animation.playSequence(1);
         }

         this.animation.setLoopStart(-1);
      }

      this.layer = value;
   }

   @Override
   public void draw(Graphics g) {
      // Type 80 is invisible once spent in layer 10, and queued mode-2 walkers are invisible while
      // parked in layer 13.
      if (this.type != 80 || this.layer != 10) {
         if (this.mode != 2 || this.layer != 13) {
            super.draw(g);
            // Type 67 in mode 0 or 3 at rest also draws two adjacent vertical lines in two colours
            // from its anchor up to variant2 * 32 pixels; variant2 of 3 gives 96.
            if (this.type == 67 && (this.mode == 0 || this.mode == 3) && this.layer == 0) {
               int x = this.getX();
               int y = this.getY();
               g.setColor(6577708);
               g.drawLine(x, y - this.variant2 * 32, x, y);
               g.setColor(7894604);
               g.drawLine(x - 1, y - this.variant2 * 32, x - 1, y);
            }

         }
      }
   }

   @Override
   public boolean canCollideWith(GameObject obj) {
      switch(this.type) {
      default:
         break;
      case 67:
         if (this.layer == 0) {
            EventQueue.pushDefault(1, Level.indexOfObject(this), -1, false);
            EventQueue.pushDefault(0, Level.getActiveIndex(), 0, false);
            EventQueue.startPlayback();
            this.setLayer(2);
         }
         break;
      case 70:
      case 73:
         if (this.layer == 1073741830 && this.mode == 1 || this.layer == 0 && this.mode == 2) {
            EventQueue.pushDefault(1, Level.indexOfObject(this), -80, false);
            EventQueue.pushDefault(0, Level.getActiveIndex(), 0, false);
            EventQueue.startPlayback();
         }
         break;
      case 74:
         if (this.layer == 1073741825) {
            // Mode 0 fires only for the active player and mode 1 only for a null object; any other
            // combination is refused.
            if (this.mode != 0 || obj != Level.getActivePlayer()) {
               if (this.mode != 1 || obj != null) {
                  return false;
               }
            }

            EventQueue.pushDefault(1, Level.indexOfObject(this), -1, false);
            EventQueue.pushDefault(0, Level.getActiveIndex(), 0, false);
            EventQueue.startPlayback();
            this.setLayer(2);
         }
         break;
      case 75:
         if (this.layer == 1073741831 && this.mode <= 1 || this.layer == 0 && this.mode >= 2) {
            EventQueue.pushDefault(1, Level.indexOfObject(this), -80, false);
            EventQueue.pushDefault(0, Level.getActiveIndex(), 0, false);
            EventQueue.startPlayback();
         }
         break;
      case 76:
         if (this.layer == 1073741832 && this.mode == 1 || this.layer == 0 && this.mode == 2) {
            EventQueue.pushDefault(1, Level.indexOfObject(this), -80, false);
            EventQueue.pushDefault(0, Level.getActiveIndex(), 0, false);
            EventQueue.startPlayback();
         }
         break;
      case 80:
         // Position and facing are copied before entering layer 11 so that the velocity set there
         // points the way the struck object faces; obj has to be non-null here.
         this.tileX = obj.tileX;
         this.tileY = obj.tileY;
         this.kind = obj.kind;
         this.setLayer(11);
      }

      return true;
   }

   @Override
   public void update() {
      switch(this.type) {
      case 67:
         if (this.layer == 4) {
            this.setLayer(13);
            // This advances through the parked walkers and drops the next one. Past the last one
            // it wraps pendingIndex to 0 without starting a drop.
            if (pendingIndex + 1 < pendingCount) {
               ++pendingIndex;
               PlayerActor player = Level.getActivePlayer();
               pending[pendingIndex].tileX = player.tileX + (player.kind == 0 ? 1 : -1) * GameScreen.nextRandom(3) * GameUtil.tileSize;
               pending[pendingIndex].setLayer(2);
            } else {
               pendingIndex = 0;
            }
         }
         break;
      case 69:
         if (this.layer == 4) {
            // A holding object needs two layer-4 passes: the first only returns it to layer 0 and
            // clears holding.
            if (this.holding) {
               this.setLayer(0);
               this.holding = false;
            } else {
               // Modes 0 to 2 pass the mode itself to addScore, mode 3 adds one to the player's
               // bounce count and mode 4 marks the player hurt; each mode is then removed.
               if (this.mode >= 0 && this.mode < 3) {
                  GameLoop.addScore(this.mode);
               } else if (this.mode == 3) {
                  PlayerActor player = Level.getActivePlayer();
                  player.setBounceCount(player.getBounceCount() + 1);
               } else if (this.mode == 4) {
                  Level.getActivePlayer().markHurt();
               }

               Level.removeObject(this);
            }
         }
         break;
      case 70:
         if (this.layer == 1073741830) {
            this.lastTime = GameUtil.activeTime();
            this.setLayer(0);
         }
         break;
      default:
         if (this.layer == 4) {
            Level.removeObject(this);
         }
         break;
      case 73:
         // For type 73 this walks sequence 2 to 1, then 1 to 3, and after 3 restamps lastTime and
         // rests in layer 0.
         if (this.layer == 1073741830) {
            if (this.animation.getSequence() == 2) {
               this.animation.playSequence(1);
               if (this.mode == 0) {
                  this.animation.setLoopStart(-1);
               } else {
                  this.animation.setLoopStart(0);
               }
            } else if (this.animation.getSequence() == 1) {
               this.animation.playSequence(3);
               this.animation.setLoopStart(-1);
            } else {
               this.lastTime = GameUtil.activeTime();
               this.setLayer(0);
            }
         }
         break;
      case 74:
         // With variant2 3, finishRecording is called on every update whatever the layer.
         if (this.variant2 == 3) {
            GameLoop.finishRecording();
         } else if (this.layer == 2) {
            this.setLayer(1073741827);
            EventQueue.pause();
         }
         break;
      case 78:
         if (this.layer == 1073741838 && this.variant2 == 1) {
            Level.removeObject(this);
         }
      }

   }

   /**
    * Called each refresh for type 68: sets facing, then collide computes the vertical step and
    * contacts, then the walker moves down and sideways.
    */
   public void updatePosition() {
      if (this.layer == 5) {
         this.kind = Level.getActivePlayer().kind;
      } else if (this.velocity + this.state > 0) {
         this.kind = 0;
      } else if (this.velocity + this.state < 0) {
         this.kind = 1;
      }

      this.collide();
      // Layer 15 freezes vertical motion after collide has found a type-81 object.
      if (this.layer != 15) {
         this.tileY += this.timer;
      }

      if (this.riding) {
         this.tileX += this.velocity + this.state;
      } else {
         if (this.jumpQueued && this.layer != 2) {
            this.jumpQueued = false;
            this.setLayer(2);
         }

         this.tileX += this.velocity;
      }

   }

   /**
    * Runs each refresh for type 67 when not parked; in layer 2 it falls by runSpeed, trimmed by
    * walkAlong.
    */
   public void walkStep() {
      if (this.layer == 2) {
         this.timer = runSpeed;
         this.walkAlong();
         this.tileY += this.timer;
         // A dropping mode-2 walker ends its drop once it is below the player, off screen and the
         // camera is still.
         if (this.mode == 2 && this.tileY > Level.getActivePlayer().tileY && !Camera.isSpriteVisible(this) && !Camera.isMoving()) {
            this.setLayer(4);
         }
      } else if (Camera.getTarget() == this) {
         EventQueue.pause();
      }

      // The parent contact counts only for the frame it was reported in, so it is cleared whether
      // or not it was used.
      this.parent = null;
   }

   public void checkGround() {
      // Type 74 scans for contacts while in layer 2, or at rest when variant2 is 3.
      if (this.layer == 2 || this.layer == 1073741825 && this.variant2 == 3) {
         this.scanNeighbors();
      }

   }

   public void scanNeighbors() {
      this.parent = null;
      GameObject[] s = Level.getObjects();

      for(int i = 0; i < s.length; ++i) {
         if (s[i] != null) {
            // The single | runs both collision checks every time; objects with id 68 are cast to
            // Walker to read their mode.
            if (this.variant2 == 3 && s[i].getId() == 68 && ((Walker)s[i]).mode == 1 && (Collision.canReachWithin(this, s[i], 0, false) | Collision.canLandOnWithin(this, s[i], 0, false))) {
               if (this.layer != 4) {
                  this.setLayer(4);
               }
            } else if ((s[i].getId() == 65 || s[i].getId() == 72) && Collision.canLandOnWithin(this, s[i], 0, true) | Collision.canReachWithin(this, s[i], 0, true)) {
               ((Actor)s[i]).takeHit(100);
            }
         }
      }

   }

   /**
    * The cast requires the object reported as parent to be a PlayerActor.
    */
   public void placeAt() {
      // This sets the respawn point only once: layer 9 blocks repeats.
      if (this.layer != 9 && this.parent != null) {
         ((PlayerActor)this.parent).setRespawnPoint(this.spawnPixelX, this.spawnPixelY);
         this.setLayer(9);
      }

      this.parent = null;
   }

   /**
    * A mode-0 walker standing on this object registers itself as parent in collide; this pushes it
    * at pushSpeed (positive for kind 1) and points the camera at it.
    */
   public void pushObject() {
      if (this.layer == 1073741831 && this.parent != null) {
         this.parent.setState(this.kind == 1 ? Constants.pushSpeed : -Constants.pushSpeed);
         Camera.focusOnSprite(this.parent, false);
      }

      // When the camera targets this object and syncState is true, mode 0 or 1 leaves layer
      // 1073741831 for 0 and mode 2 or more goes from 0 to 1073741831.
      if (Camera.getTarget() == this && Camera.syncState()) {
         if (this.layer == 1073741831 && this.mode <= 1) {
            this.setLayer(0);
         } else if (this.layer == 0 && this.mode >= 2) {
            this.setLayer(1073741831);
         }
      }

      this.parent = null;
   }

   /**
    * Camera-synced transition for types 70 and 73, used by handleHit; mode 1 returns to rest and
    * mode 2 goes to layer 1073741830.
    */
   public void updateWait() {
      if (this.type == 70) {
         if (this.mode == 1 && this.animation.getSequence() == 1) {
            this.setLayer(0);
         } else if (this.mode == 2 && this.layer != 1073741830) {
            this.setLayer(1073741830);
         }
      } else if (this.type == 73) {
         if (this.mode == 1 && (this.animation.getSequence() == 1 || this.animation.getSequence() == 2)) {
            this.animation.playSequence(3);
            this.animation.setLoopStart(-1);
         } else if (this.mode == 2 && this.layer != 1073741830) {
            this.setLayer(1073741830);
         }
      }

   }

   /**
    * Like updateWait with the roles of modes 1 and 2 swapped: here mode 1 goes to layer
    * 1073741830.
    */
   public void updateFrame() {
      if (this.type == 70) {
         if (this.mode == 2 && this.animation.getSequence() == 1) {
            this.setLayer(0);
         } else if (this.mode == 1) {
            this.setLayer(1073741830);
         }
      } else if (this.type == 73) {
         if (this.mode == 2 && (this.animation.getSequence() == 1 || this.animation.getSequence() == 2)) {
            this.animation.playSequence(3);
            this.animation.setLoopStart(-1);
         } else if (this.mode == 1) {
            this.setLayer(1073741830);
         }
      }

   }

   /**
    * Refresh handler for types 70 and 73. A contact during the active layer makes the player
    * request state 34, while an id-65 actor takes a hit of its own originY.
    */
   public void handleHit() {
      if (this.parent != null && (this.type == 70 && this.layer == 1073741830 || this.type == 73 && this.layer == 1073741830 && this.animation.getSequence() != 2)) {
         if (this.parent.getId() == 0) {
            ((PlayerActor)this.parent).requestState(34);
         } else if (this.parent.getId() == 65) {
            Actor actor = (Actor)this.parent;
            actor.takeHit(actor.getOriginY());
            if (this.mode == 2) {
               this.updateFrame();
            }
         }
      }

      // Mode 0 cycles on its own: after 36 units of activeTime at rest it enters 1073741830, and
      // update brings it back to 0 with a fresh stamp. For example, a stamp of 100 fires at 136.
      if (this.mode == 0) {
         if (this.layer == 0 && GameUtil.activeTime() - this.lastTime >= 36L) {
            this.setLayer(1073741830);
         }
      } else if (Camera.getTarget() == this && Camera.syncState()) {
         this.updateWait();
      }

      this.parent = null;
   }

   /**
    * Refresh handler for type 76, which hits contacts while in layer 1073741832.
    */
   public void updateIdle() {
      if (this.parent != null && this.layer == 1073741832) {
         if (this.parent.getId() == 0) {
            ((PlayerActor)this.parent).requestState(((PlayerActor)this.parent).getOriginY());
         } else if (this.parent.getId() == 65) {
            Actor actor = (Actor)this.parent;
            actor.takeHit(actor.getOriginY());
            if (this.mode == 2) {
               if (this.mode == 2 && this.animation.getSequence() == 1) {
                  this.setLayer(0);
               } else if (this.mode == 1) {
                  this.setLayer(1073741832);
               }
            }
         }
      }

      if (this.mode == 0) {
         // Mode 0 toggles between 0 and 1073741832 every 36 units and restamps each time, so a
         // stamp of 200 flips at 236 and again at 272.
         if (GameUtil.activeTime() - this.lastTime >= 36L) {
            if (this.layer == 0) {
               this.setLayer(1073741832);
            } else {
               this.setLayer(0);
            }

            this.lastTime = GameUtil.activeTime();
         }
      } else if (Camera.getTarget() == this && Camera.syncState()) {
         if (this.mode == 1 && this.animation.getSequence() == 1) {
            this.setLayer(0);
         } else if (this.mode == 2 && this.layer != 1073741832) {
            this.setLayer(1073741832);
         }
      }

      this.parent = null;
   }

   /**
    * Refresh handler for type 69: any contact outside layer 4 starts the layer-4 payout that
    * update finishes.
    */
   public void cancelHold() {
      if (this.layer != 4 && this.parent != null) {
         this.setLayer(4);
      }

      this.parent = null;
   }

   /**
    * Refresh handler for type 78: only non-player contacts count. variant2 0 reacts only to id 82,
    * and other variants shake the screen and react to any such contact.
    */
   public void tryAction() {
      if (this.layer != 1073741838 && this.parent != null && this.parent.getId() != 0) {
         if (this.variant2 == 0) {
            if (this.parent.getId() == 82) {
               this.setLayer(1073741838);
            }
         } else {
            GameLoop.setShake(true, 15, 15);
            this.setLayer(1073741838);
         }
      }

      this.parent = null;
   }

   /**
    * Refresh handler for type 80, which is spent (layer 10) on hitting an id-65 object, on solid
    * ground ahead, or on leaving the screen.
    */
   public void bump() {
      GameObject[] objects = Level.getObjects();

      for(int i = 0; i < objects.length; ++i) {
         // Skipping objects already in layer 5 keeps one actor from being hit on every frame; each
         // hit actor is moved to layer 5.
         if (objects[i] != null && objects[i].getId() == 65 && objects[i].layer != 5 && (Collision.canLandOnWithin(this, objects[i], 0, false) | Collision.canReachWithin(this, objects[i], 0, false))) {
            ((Actor)objects[i]).takeHit(100);
            ((Actor)objects[i]).setLayer(5);
            this.setLayer(10);
         }
      }

      // The move is still applied on the frame that spends the object; refresh stops calling bump
      // afterwards.
      if (this.queryHorizontal(this.velocity, LevelMap.getSolidMask()) != 0) {
         this.setLayer(10);
      }

      this.tileX += this.velocity;
      if (!Camera.isSpriteVisible(this)) {
         this.setLayer(10);
      }

   }

   @Override
   public void refresh() {
      switch(this.type) {
      case 66:
         super.applyFrame(false);
         this.placeAt();
         break;
      case 67:
         if (this.layer != 13) {
            super.applyFrame(true);
            this.walkStep();
         }
         break;
      case 68:
         super.applyFrame(true);
         this.updatePosition();
         break;
      case 69:
         super.applyFrame(false);
         this.cancelHold();
         break;
      case 70:
      case 73:
         super.applyFrame(true);
         this.handleHit();
         break;
      default:
         break;
      case 74:
         super.applyFrame(true);
         this.checkGround();
         break;
      case 75:
         super.applyFrame(true);
         this.pushObject();
         break;
      case 76:
         super.applyFrame(true);
         this.updateIdle();
         break;
      case 78:
         // Type 78 passes true to applyFrame only when variant2 is 0.
         super.applyFrame(this.variant2 == 0);
         this.tryAction();
         break;
      case 80:
         if (this.layer != 10) {
            super.applyFrame(true);
            this.bump();
         }
      }

   }

   /**
    * Adjusts the falling step of a dropping type-67 walker per mode; called by walkStep before
    * timer is added to tileY.
    */
   public void walkAlong() {
      if (this.mode == 1) {
         if (this.layer == 2 && this.parent != null) {
            if (this.parent.getId() == 0) {
               ((PlayerActor)this.parent).requestState(100);
            } else if (this.parent.getId() == 79) {
               ((Actor)this.parent).takeHit(34);
            }

            this.setLayer(4);
         }
      } else if (this.mode == 2 && this.layer != 13) {
         GameObject player = Level.getActivePlayer();
         if (Camera.getTarget() == player && Camera.isSpriteVisible(player) && Collision.canLandOn(this, player, this.timer)) {
            ((PlayerActor)player).requestState(34);
            // setLayer(4) zeroes timer, so walkStep adds no vertical move on this frame.
            this.setLayer(4);
         }

         if (player.tileY - this.tileY < GameUtil.tileSize && this.queryVertical(this.timer, LevelMap.getSolidMask()) != 0 && Collision.offsetY != 0) {
            this.timer += Collision.offsetY;
            this.setLayer(4);
         }
      } else if (this.mode == 3) {
         GameObject[] s = Level.getObjects();
         int offset = 0;

         for(int i = 0; i < s.length; ++i) {
            // Every id-78 object this would land on gets this walker as parent, but only the
            // offset of the last match is added to the step.
            if (s[i] != null && s[i].getId() == 78 && Collision.canLandOnWithin(this, s[i], this.timer, false)) {
               s[i].setParent(this);
               offset = Collision.offsetY;
            }
         }

         this.timer += offset;
      } else if (this.queryVertical(this.timer, LevelMap.getSolidMask()) != 0) {
         if (this.mode == 1) {
            this.setLayer(4);
         } else if (Collision.offsetY != 0) {
            this.timer += Collision.offsetY;
            this.setLayer(1073741827);
         }
      }

   }

   /**
    * Computes the vertical step for type 68 and handles contacts; Collision.offsetY is read right
    * after the query it belongs to.
    */
   public void collide() {
      if (this.layer != 5) {
         // The step starts at stepSize and is trimmed by the ground offset, so a negative offset
         // on landing shortens the fall.
         this.timer = stepSize;
         this.queryVertical(this.timer, LevelMap.getSolidMask());
         this.timer += Collision.offsetY;
         if (Collision.offsetY < 0 && this.layer == 2) {
            if (this.mode == 0) {
               EventQueue.pause();
               this.setLayer(1073741827);
            } else {
               this.setLayer(12);
            }
         }
      }

      // A resting walker that neither stands on nor reaches the player goes to layer 1073741825.
      if (this.layer == 0) {
         PlayerActor player = Level.getActivePlayer();
         if (!Collision.canLandOn(this, player, this.timer) && !Collision.canReach(this, player, this.velocity)) {
            this.setLayer(1073741825);
         }
      }

      this.riding = false;
      GameObject[] s = Level.getObjects();

      for(int i = 0; i < s.length; ++i) {
         if (s[i] != null && s[i] != this) {
            // In mode 0, objects it would land on are handled by id: actors take hits, type 81
            // stops the walker, types 68 and 78 act as ground and type 75 is ridden.
            if (this.mode == 0 && Collision.canLandOn(this, s[i], this.timer)) {
               if (s[i].getId() == 65 && s[i].getLayer() != 5) {
                  Actor obs = (Actor)s[i];
                  obs.takeHit(obs.getOriginY());
               } else if (this.layer != 15 && s[i].getId() == 81 && s[i].getLayer() != 4) {
                  EventQueue.stop();
                  Camera.focusOnSprite(s[i], false);
                  this.setLayer(15);
                  ((Actor)s[i]).setLayer(10);
               } else if (s[i].getId() == 68 || s[i].getId() == 78) {
                  // Type 68 always trims the step; type 78 trims it only outside layers 2 and
                  // 1073741827.
                  if (s[i].getId() == 68 || s[i].getId() == 78 && this.layer != 2 && this.layer != 1073741827) {
                     this.timer += Collision.offsetY;
                  }

                  if (Collision.offsetY < 0 && s[i].getId() != 78 && this.layer == 2) {
                     this.setLayer(1073741827);
                  }
               } else if (s[i].getId() == 75) {
                  // Standing on type 75 sets riding and queues a jump, and registers this walker
                  // as that object's parent so its pushObject can push it.
                  this.riding = true;
                  this.jumpQueued = true;
                  s[i].setParent(this);
               }
            } else if (this.mode == 1 && Collision.canReach(this, s[i], this.velocity) && this.layer == 12) {
               this.setFacing(0);
               if (s[i].getId() == 65) {
                  Actor obs = (Actor)s[i];
                  this.setFacing(1);
                  obs.setFacing(0);
                  if (obs.getLayer() != 5) {
                     obs.takeHit(obs.getOriginY());
                  }
               }
            }
         }
      }

   }

   public int getMode() {
      return this.mode;
   }
}
