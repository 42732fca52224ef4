/*
 * Stores up to four camera moves and plays them as a cutscene. Each move is four ints: type with a
 * flag in bit 31, target, delay and scroll speed. Callers init, push moves, then startPlayback,
 * which clears input, raises flag 128 and starts the first move; tick, called each frame, advances
 * once the camera has settled and the delay has passed, and the end disables fade-in.
 */
package com.WelroFen;

public final class EventQueue {
   public static int index;
   public static int end;
   public static long timer;
   /**
    * Sixteen ints; index is the fill point while pushing and the current move's first int during
    * playback.
    */
   public static int[] data;
   public static boolean playing;
   public static boolean paused;

   public static void reset() {
      index = 0;
      end = 0;
      timer = 0L;
      data = null;
      playing = false;
      paused = false;
   }

   public static void init() {
      if(data == null) {
         data = new int[16];
      }

      index = 0;
      end = 0;
      timer = -1L;
      playing = false;
      paused = false;
   }

   /**
    * Fails once four moves are stored. Type 0 targets an object by id, type 1 an index into the
    * level's object array.
    */
   public static boolean push(int type, int target, int delay, int speed, boolean flagged) {
      if(index == 16) {
         return false;
      } else {
         data[index++] = (flagged?Integer.MIN_VALUE:0) | type;
         data[index++] = target;
         data[index++] = delay;
         data[index++] = speed;
         return true;
      }
   }

   public static boolean pushDefault(int type, int target, int delay, boolean flagged) {
      return push(type, target, delay, Camera.defaultScrollSpeed, flagged);
   }

   public static boolean pushPacket(int tileX, int tileY, int delay, int speed, boolean flagged) {
      if(index == 16) {
         return false;
      } else {
         data[index++] = (flagged?Integer.MIN_VALUE:0) | 2;
         // both tile coordinates packed into one entry
         data[index++] = tileX << 16 | 65535 & tileY;
         data[index++] = delay;
         data[index++] = speed;
         return true;
      }
   }

   public static boolean pushPacketDefault(int tileX, int tileY, int delay, boolean flagged) {
      return pushPacket(tileX, tileY, delay, Camera.defaultScrollSpeed, flagged);
   }

   public static void startPlayback() {
      if(!playing) {
         GameScreen.getInstance().cutsceneActive = true;
         GameScreen.getInstance().clearTouchRegions();
         GameScreen.getInstance().drawSoftkeys();
         GameScreen.clearInputState();
         Level.getActivePlayer().readInput();
         GameLoop.setFlag(128);
         end = index;
         // -1 lets advance land on the first move.
         index = -1;
         playing = true;
         advance();
      }
   }

   public static void advance() {
      if(index == -1) {
         index = 0;
      } else {
         index += 4;
      }

      if(index == end) {
         playing = false;
         index = 0;
         GameLoop.setFadeIn(false);
      } else {
         timer = -1L;
         paused = false;
         boolean flagged;
         if((data[index] & -2147483648) != 0) {
            flagged = true;
         } else {
            flagged = false;
         }

         Camera.setScrollSpeed(data[index + 3]);
         switch(data[index] & 255) {
         case 0:
            Camera.focusOnSprite(Level.getObject(data[index + 1]), flagged);
            break;
         case 1:
            Camera.focusOnSprite(Level.getObjects()[data[index + 1]], flagged);
            break;
         case 2:
            Camera.focusOnTile(data[index + 1] >> 16, data[index + 1] & '\uffff', flagged);
         }

      }
   }

   public static void pause() {
      if(playing) {
         paused = true;
      }

   }

   public static void stop() {
      playing = false;
      index = 0;
      GameLoop.setFadeIn(false);
   }

   public static boolean isPlaying() {
      return playing;
   }

   public static void tick() {
      if(playing && Camera.syncState()) {
         // A delay of -1 waits for pause; a delay below -1 ends after its absolute time or on
         // pause; any other delay ends only by time, counted from the first settled tick.
         int delay = data[index + 2];
         if(delay == -1) {
            if(paused) {
               advance();
            }
         } else if(timer == -1L) {
            timer = GameUtil.activeTime();
         } else if(GameUtil.activeTime() - timer > Math.abs(delay) || delay < -1 && paused) {
            advance();
         }

      }
   }
}
