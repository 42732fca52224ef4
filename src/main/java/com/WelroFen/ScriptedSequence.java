package com.WelroFen;

import gfx.Graphics;

public class ScriptedSequence {
   public static short[] steps;
   public static boolean finished;
   public static boolean active;
   public static int stepIndex;
   public static long stepStart;
   public static int mode;
   public static int[] sequence = new int[3];
   public static int[] flagMasks = new int[]{1, 327680, 262144, 393216, 65536, 1048576, 131072, -1, 524288};
   public static long lastStepTime = -1L;
   public static int timeout = 10;

   public ScriptedSequence() {
   }

   public static void reset() {
      steps = null;
      sequence = new int[3];
      flagMasks = new int[]{1, 327680, 262144, 393216, 65536, 1048576, 131072, -1, 524288};
      finished = false;
      active = false;
      stepIndex = 0;
      stepStart = 0L;
      lastStepTime = -1L;
      mode = 0;
      timeout = 10;
   }

   public static void render(Graphics g) {
      int x;
      int y;
      GameObject target;
      if(mode == 0) {
         target = Level.findObjectBySlot(steps[4]);
         x = GameScreen.fixedToIntRound((target.getTileX() - Camera.getViewX()) * 32) - (GameLoop.cursorSpriteB.getFrameWidth() >> 1);
         y = GameScreen.fixedToIntRound((target.getTileY() - Camera.getViewY() - target.getHeight()) * 32) - GameLoop.cursorSpriteB.getFrameHeight() - 5;
      } else {
         target = Level.getActivePlayer();
         x = GameScreen.fixedToIntRound((target.getTileX() - Camera.getViewX()) * 32) - (GameLoop.cursorSpriteB.getFrameWidth() >> 1);
         y = GameScreen.fixedToIntRound((target.getTileY() - Camera.getViewY() - target.getHeight()) * 32) - GameLoop.cursorSpriteB.getFrameHeight() - 10;
      }

      GameLoop.cursorSpriteB.draw(g, x, y);
   }

   public static boolean start(short[] script) {
      if(GameUtil.activeTime() - lastStepTime < 30L) {
         return false;
      } else {
         steps = script;
         active = false;
         finished = false;
         stepIndex = 0;
         generateSequence();
         timeout = 9;
         GameLoop.cursorSpriteB.setFrame(sequence[0], 0);
         GameLoop.setFlag(16);
         GameScreen.clearInputState();
         mode = steps[3];
         switch(mode) {
         case 2:
            PlayerActor player = Level.getActivePlayer();
            player.animation.playSequence(11);
            player.animation.setFrameIndex(0);
            break;
         case 6:
            Level.getActivePlayer().setLayer(25);
            Level.getActivePlayer().setBraking(true);
            Level.getActivePlayer().setMoveMode(0);
            Level.getActivePlayer().kind = 1;
            break;
         case 9:
            Level.getActivePlayer().setLayer(25);
            Level.getActivePlayer().setMoveMode(0);
            Level.getActivePlayer().kind = 1;
            break;
         default:
            break;
         }

         stepStart = GameUtil.activeTime();
         return true;
      }
   }

   public static void generateSequence() {
      for(int i = 0; i < 3; ++i) {
         int key = GameScreen.nextRandom(7) + 1;
         if(i > 0 && key == sequence[i - 1]) {
            ++key;
            key %= 8;
         }

         // key 7 is never used: it becomes 8, or 1 after an 8, as the step above wraps
         if(key == 7) {
            key = i > 0 && sequence[i - 1] == 8 ? 1 : 8;
         }

         sequence[i] = key;
      }

   }

   public static void update() {
      GameLoop.cursorSpriteB.advance();
      if(GameUtil.activeTime() - stepStart >= 80L) {
         if(GameLoop.cursorSpriteB.getFrame() != timeout) {
            GameLoop.cursorSpriteB.setFrame(timeout, -1);
         }

      } else {
         if(GameScreen.pressedKeys != 0 && sequence[stepIndex] != -1) {
            if(!GameScreen.checkKeyFlag('\u0001' << sequence[stepIndex]) && !GameScreen.checkKeyFlag(flagMasks[sequence[stepIndex]])) {
               if(GameLoop.cursorSpriteB.getFrame() != timeout) {
                  GameLoop.cursorSpriteB.setFrame(timeout, -1);
                  sequence[stepIndex] = -1;
               }
            } else if(stepIndex == sequence.length - 1) {
               finished = true;
               active = true;
               runStep();
            } else {
               ++stepIndex;
               GameLoop.cursorSpriteB.setFrame(sequence[stepIndex], 0);
            }
         }

      }
   }

   public static void runStep() {
      lastStepTime = GameUtil.activeTime();
      GameObject target = Level.findObjectBySlot(steps[4]);
      PlayerActor player;
      switch(mode) {
      case 0:
         if(active) {
            ((Actor)target).takeHit(34);
            if(((Actor)target).originY > 0) {
               player = Level.getActivePlayer();
               if(player.layer != 17) {
                  player.tileX = ((Actor)target).tileX;
                  player.setLayer(17);
               }

               ((Actor)target).setLayer(16);
            }
         } else {
            ((Actor)target).setLayer(1073741831);
         }
         break;
      case 1:
      case 3:
         Level.getActivePlayer().setScript(steps);
         break;
      case 2:
         player = Level.getActivePlayer();
         if(active) {
            player.stompEnemy(target, true);
            Level.removeTrigger(steps);
         } else {
            player.setLayer(0);
         }
         break;
      case 4:
         Level.getActivePlayer().setScript(new short[]{19, -1, -1, -1});
         if(active) {
            Level.removeTrigger(steps);
         }
         break;
      case 5:
      case 8:
      default:
         break;
      case 6:
         Camera.focusOnSprite(target, false);
         ((Actor)target).setLayer(19);
         break;
      case 7:
         if(active) {
            target.canCollideWith(null);
         }
         break;
      case 9:
         Camera.focusOnSprite(target, false);
         ((Actor)target).setLayer(19);
      }

   }

   public static boolean isActive() {
      return active;
   }

   public static boolean isFinished() {
      return finished;
   }

   public static int getMode() {
      return mode;
   }

   public static short[] getSteps() {
      return steps;
   }

   public static void cancel() {
      lastStepTime = -1L;
      finished = false;
      GameLoop.clearFlag(16);
      GameScreen.clearInputState();
   }

   public static void touch() {
      lastStepTime = GameUtil.activeTime();
   }

   public static void complete() {
      finished = true;
      active = false;
      runStep();
   }
}
