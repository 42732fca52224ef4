/*
 * Runs a batch of (type, argument) load commands one step per advance call, and saves and restores
 * three records of settings and scores. Loaded levels, tile sets and unit animations are cached in
 * slot arrays indexed by id minus a fixed base. Callers call init once, then clear, enqueue one or
 * more lists from getCommands, start, and poll advance until it returns 100 and running turns
 * false. A command enqueued with the undo flag reverses its load instead of performing it. All
 * state is static and shared, so one batch runs at a time, and enqueue and clear refuse while it
 * runs.
 */
package com.WelroFen;

public final class CommandQueue {
   /**
    * Command type per queue slot, parallel to commandArgs; -1 marks an empty slot and bit 30 marks
    * an undo command.
    */
   public static int[] commandTypes;
   public static int[] commandArgs;
   public static boolean running;
   /**
    * Set by step when the current command returns 100, meaning it has completed; advance then
    * moves the cursor on before the next step.
    */
   public static boolean lastFailed;
   /**
    * Write position while enqueueing, then read position once start has run.
    */
   public static int cursor;
   /**
    * Number of queued commands, fixed by start from the cursor; advance divides by it, and start
    * refuses a queue whose first slot is empty.
    */
   public static int commandCount;
   /**
    * Indexed by unit id minus 183, covering ids 183 to 229.
    */
   public static AnimData[] cachedUnits;
   /**
    * Indexed by level id minus 62, covering ids 62 to 73.
    */
   public static LevelMap[] cachedLevels;
   /**
    * Indexed by tile set id minus 88, covering ids 88 to 90.
    */
   public static AnimatedTile[] cachedTileSets;
   /**
    * Ten int resources, filled once by loadTables.
    */
   public static int[][] tables;
   /**
    * Overall percentage from 0 to 100, last computed by advance.
    */
   public static int progress;
   public static final int[] initCommands;
   public static final int[] fallbackCommands;
   public static final int[][] commandTable;
   /**
    * Used while building stageCommands, to number the closing type 19 command of each row.
    */
   public static int stageCounter;
   public static final int[][] stageCommands;
   public static final int[][] stageTable;

   /**
    * Drops every buffer and cache; init must run again before clear, enqueue or start, which all
    * index the arrays.
    */
   public static void reset() {
      commandTypes = null;
      commandArgs = null;
      cachedLevels = null;
      cachedTileSets = null;
      cachedUnits = null;
      running = false;
      lastFailed = false;
      cursor = 0;
      commandCount = 0;
      progress = 0;
      stageCounter = 0;
      tables = (int[][])null;
   }

   /**
    * Allocates a 64-slot queue and the id caches, then empties the queue.
    */
   public static void init() {
      commandTypes = new int[64];
      commandArgs = new int[64];
      cachedLevels = new LevelMap[12];
      cachedTileSets = new AnimatedTile[3];
      cachedUnits = new AnimData[47];
      clear();
   }

   public static boolean enqueue(int[] commands) {
      return enqueueWithFlag(commands, false);
   }

   /**
    * Appends pairs from commands (type at even index, argument at odd) at the cursor, so several
    * lists can be chained before start. With asUndo each type gets bit 30, e.g. type 3 becomes
    * 1073741827, and step sends it to undo.
    */
   public static boolean enqueueWithFlag(int[] commands, boolean asUndo) {
      if(running) {
         return false;
      } else {
         for(int i = 0; i < commands.length; i += 2) {
            int type = commands[i];
            // bit 30 marks a command that is undone instead of executed
            commandTypes[cursor] = asUndo?type | 1073741824:type;
            commandArgs[cursor] = commands[i + 1];
            ++cursor;
         }

         return true;
      }
   }

   /**
    * Refuses while a batch runs, leaving the queue unchanged.
    */
   public static boolean clear() {
      if(running) {
         return false;
      } else {
         for(int i = 0; i < commandTypes.length; ++i) {
            commandTypes[i] = -1;
         }

         cursor = 0;
         commandCount = 0;
         lastFailed = false;
         return true;
      }
   }

   /**
    * Steps the current command and returns overall progress: each command has an equal share, and
    * the running command adds its own percentage of that share. With 4 commands the share is 25;
    * at cursor 1 with a step returning 40, progress is 25 * 40 / 100 + 25 = 35. When the batch
    * ends it clears the queue and returns 100, and with nothing running it just returns 100.
    */
   public static int advance() {
      if(running) {
         // Done when the cursor has reached the end or the last command has just completed; e.g. 3
         // commands, cursor 2 and lastFailed set leaves nothing pending.
         boolean pending = cursor != commandCount && (!lastFailed || cursor + 1 != commandCount);
         if(pending) {
            // The previous step finished its command, so move to the next before stepping.
            if(lastFailed) {
               ++cursor;
               lastFailed = false;
            }

            // Integer division, so with 3 commands the share is 33 and progress only reaches 100
            // in the finishing branch.
            int stepShare = 100 / commandCount;
            int donePercent = cursor * 100 / commandCount;
            progress = stepShare * step() / 100 + donePercent;
         } else {
            running = false;
            progress = 100;
            clear();
            System.gc();
         }
      } else {
         progress = 100;
      }

      return progress;
   }

   /**
    * Sends the current slot to undo, with bit 30 removed, or to execute.
    */
   public static int step() {
      int result;
      if((commandTypes[cursor] & 1073741824) != 0) {
         result = undo(commandTypes[cursor] & -1073741825);
      } else {
         result = execute(commandTypes[cursor]);
      }

      // 100 means done; a lower value is a partial load that the next advance steps again.
      if(result == 100) {
         lastFailed = true;
      }

      return result;
   }

   /**
    * Performs one command using the argument at the cursor. Types 0 and 1 create the cache entry
    * on their first call and then report the loader's own progress on each call; every other type
    * finishes in one call and returns 100, and an unknown type does nothing.
    */
   public static int execute(int type) {
      switch(type) {
      case 0:
         if(cachedLevels[commandArgs[cursor] - 62] == null) {
            cachedLevels[commandArgs[cursor] - 62] = new LevelMap();
            cachedLevels[commandArgs[cursor] - 62].loadLevel(commandArgs[cursor]);
         }

         return cachedLevels[commandArgs[cursor] - 62].advanceLoad();
      case 1:
         if(cachedTileSets[commandArgs[cursor] - 88] == null) {
            cachedTileSets[commandArgs[cursor] - 88] = new AnimatedTile();
            cachedTileSets[commandArgs[cursor] - 88].setSpriteId(commandArgs[cursor]);
         }

         return cachedTileSets[commandArgs[cursor] - 88].load();
      case 2:
         // -1 is a placeholder argument that loads nothing.
         if(commandArgs[cursor] != -1) {
            GameScreen.getInstance().loadImageById(commandArgs[cursor]);
         }
         break;
      case 3:
         if(commandArgs[cursor] != -1) {
            if(cachedUnits[commandArgs[cursor] - 183] == null) {
               // A failed parse is printed and leaves the slot null, and the command still counts
               // as done.
               try {
                  cachedUnits[commandArgs[cursor] - 183] = TileDataLoader.parseTileData(commandArgs[cursor], false);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
         break;
      case 4:
         GameMenu.loadSoftKeyIcons();
         break;
      case 5:
         GameScreen.getInstance().setSoundParams(commandArgs[cursor], 0, 0);
         break;
      case 6:
         // Saved records are read only while GameMenu.inputFlag is set.
         if(GameMenu.inputFlag) {
            load();
         }
         break;
      case 16:
         // Relies on an earlier type 0 command with the same id having filled the level slot.
         GameLoop.setLevel(getCachedLevel(commandArgs[cursor]), commandArgs[cursor] - 62);
         break;
      case 17:
         GameLoop.setTileSet(getCachedTileSet(commandArgs[cursor]));
         break;
      case 18:
         GameLoop.initGame();
         break;
      case 19:
         GameMenu.enterScene(commandArgs[cursor]);
         break;
      case 20:
         GameScreen.getInstance().openPlayer(0);
         break;
      case 21:
         loadTables();
      }

      return 100;
   }

   /**
    * Reverses the matching execute type for the argument at the cursor; types without a case do
    * nothing. Type 1 calls unload on the cached slot, so that tile set must be loaded.
    */
   public static int undo(int type) {
      switch(type) {
      case 0:
         // Drops the cached level and detaches the game loop from any level.
         cachedLevels[commandArgs[cursor] - 62] = null;
         GameLoop.setLevel(null, -1);
         Level.releaseAll();
         break;
      case 1:
         cachedTileSets[commandArgs[cursor] - 88].unload();
         cachedTileSets[commandArgs[cursor] - 88] = null;
         GameLoop.setTileSet(null);
         break;
      case 2:
         if(commandArgs[cursor] != -1) {
            GameScreen.getInstance().clearFrame(GameScreen.getInstance().loadImageById(commandArgs[cursor]));
         }
         break;
      case 3:
         // As in execute, -1 is a placeholder, and a unit whose load failed left its slot empty.
         if(commandArgs[cursor] != -1 && cachedUnits[commandArgs[cursor] - 183] != null) {
            GameScreen.getInstance().clearFrame(cachedUnits[commandArgs[cursor] - 183].image);
            cachedUnits[commandArgs[cursor] - 183] = null;
         }
         break;
      case 5:
         GameScreen.getInstance().stopSound(commandArgs[cursor]);
         break;
      default:
         break;
      }

      return 100;
   }

   public static boolean isIdle() {
      return !running;
   }

   public static int[] getCommandsFor(int group) {
      return getCommands(group, -1);
   }

   /**
    * Group 5 gives the startup list, group 6 the fallback list for index -1 or else that level
    * row, group 8 a stage row; any other group gives null.
    */
   public static int[] getCommands(int group, int index) {
      switch(group) {
      case 5:
         return initCommands;
      case 6:
         return index == -1?fallbackCommands:commandTable[index];
      case 8:
         return stageCommands[index];
      default:
         return null;
      }
   }

   public static AnimData getCachedUnit(int id) {
      return cachedUnits[id - 183];
   }

   public static LevelMap getCachedLevel(int id) {
      return cachedLevels[id - 62];
   }

   public static AnimatedTile getCachedTileSet(int id) {
      return cachedTileSets[id - 88];
   }

   public static int getProgress() {
      return progress;
   }

   /**
    * Turns the enqueued commands into a batch: their count becomes commandCount and the cursor
    * rewinds to slot 0. Refuses while running or when slot 0 is empty.
    */
   public static boolean start() {
      if(!running && commandTypes[0] != -1) {
         running = true;
         commandCount = cursor;
         cursor = 0;
         progress = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Loads int resources 241 to 250 on the first call only.
    */
   public static void loadTables() {
      if(tables == null) {
         tables = new int[10][];

         for(int i = 0; i < 10; ++i) {
            tables[i] = GameScreen.getInstance().loadInts(i + 241);
         }
      }

   }

   /**
    * Writes slot 0 (vibration flag), slot 1 (music level, last slot, paused flag, 24-bit score) or
    * slot 2 (high-score names and scores); other slots write nothing. Multi-byte values are
    * big-endian, e.g. 70000 (0x011170) becomes 1, 17, 112.
    */
   public static void save(int slot) {
      byte[] data = null;
      switch(slot) {
      case 0:
         data = new byte[1];
         data[0] = (byte)(GameScreen.vibrationEnabled?1:0);
         break;
      case 1:
         data = new byte[6];
         data[0] = GameScreen.musicLevel;
         data[1] = GameScreen.lastSlot;
         data[2] = (byte)(GameScreen.paused?1:0);
         // The score is kept only for a paused game; otherwise zeros are stored.
         if(GameScreen.paused) {
            data[3] = (byte)(GameScreen.totalScore >> 16);
            data[4] = (byte)(GameScreen.totalScore >> 8);
            data[5] = (byte)GameScreen.totalScore;
         } else {
            data[3] = 0;
            data[4] = 0;
            data[5] = 0;
         }
         break;
      case 2:
         // 260 chars, then 5 three-byte values and 60 two-byte values
         data = new byte[395];
         int offset = 0;

         int i;
         for(i = 0; i < 260; ++i) {
            data[i] = (byte)GameScreen.highScoreNames[i];
            ++offset;
         }

         // The first five scores keep 24 bits, the rest only 16.
         for(i = 0; i < 5; ++i) {
            data[offset] = (byte)(GameScreen.highScores[i] >> 16);
            data[offset + 1] = (byte)(GameScreen.highScores[i] >> 8);
            data[offset + 2] = (byte)GameScreen.highScores[i];
            offset += 3;
         }

         for(i = 5; i < GameScreen.highScores.length; ++i) {
            data[offset] = (byte)(GameScreen.highScores[i] >> 8);
            data[offset + 1] = (byte)GameScreen.highScores[i];
            offset += 2;
         }
      }

      if(data != null) {
         GameScreen.getInstance().loadBytesIntoSlot(data, slot);
      }
   }

   /**
    * Restores slots 0 to 2 in order. A missing record writes defaults to all slots and returns at
    * once, skipping later slots; if that write fails it enters state 12 and returns false. While
    * GameMenu.inputFlag is set, slot 2 is rewritten from readBlock instead of read, and the flag
    * is cleared.
    */
   public static boolean load() {
      for(int slot = 0; slot < 3; ++slot) {
         byte[] data = null;
         if(slot != 2 || !GameMenu.inputFlag) {
            data = GameScreen.getInstance().loadRecord(slot);
            if(data == null) {
               if(!loadDefaults()) {
                  GameScreen.getInstance().enterState(12);
                  return false;
               }

               return true;
            }
         } else {
            GameScreen.getInstance().loadBytesIntoSlot(readBlock(), 2);
         }

         switch(slot) {
         case 0:
            GameScreen.vibrationEnabled = data[0] == 1;
            break;
         case 1:
            GameScreen.musicLevel = data[0];
            GameScreen.lastSlot = data[1];
            // A saved pause is restored only when lastSlot is above 1.
            GameScreen.paused = data[2] == 1 && GameScreen.lastSlot > 1;
            // Masking with 255 stops bytes above 127 from sign-extending.
            GameScreen.totalScore = (data[3] & 255) << 16 | (data[4] & 255) << 8 | data[5] & 255;
            break;
         case 2:
            // Here data is null; readBlock already set the high scores.
            if(GameMenu.inputFlag) {
               GameMenu.inputFlag = false;
            } else {
               int offset = 0;

               int i;
               for(i = 0; i < 260; ++i) {
                  GameScreen.highScoreNames[i] = (char)(data[offset] & 255);
                  ++offset;
               }

               for(i = 0; i < 5; ++i) {
                  GameScreen.highScores[i] = (data[offset] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset + 2] & 255;
                  offset += 3;
               }

               for(i = 5; i < 65; ++i) {
                  GameScreen.highScores[i] = (data[offset] & 255) << 8 | data[offset + 1] & 255;
                  offset += 2;
               }
            }
         }
      }

      return true;
   }

   /**
    * Resets the settings and writes default records to all three slots. The &= form does not
    * short-circuit, so every write is tried and the result is true only if all three succeed.
    */
   public static boolean loadDefaults() {
      GameScreen.vibrationEnabled = false;
      GameScreen.musicLevel = (byte)1;
      GameScreen.lastSlot = 1;
      GameScreen.totalScore = 0;
      GameScreen.paused = false;
      byte[] data = new byte[]{0};
      boolean ok = GameScreen.getInstance().loadBytesIntoSlot(data, 0);
      data = new byte[]{GameScreen.musicLevel, GameScreen.lastSlot, 0, 0, 0, 0};
      ok &= GameScreen.getInstance().loadBytesIntoSlot(data, 1);
      data = readBlock();
      ok &= GameScreen.getInstance().loadBytesIntoSlot(data, 2);
      return ok;
   }

   /**
    * As a side effect, this overwrites highScoreNames and highScores from resources 263 and 264. It
    * returns them in the same 395-byte layout that save(2) writes.
    */
   public static byte[] readBlock() {
      byte[] block = new byte[395];
      // The char resource must hold at least 260 chars.
      char[] chars = GameScreen.getInstance().loadChars(263);

      int pos;
      for(pos = 0; pos < 260; ++pos) {
         GameScreen.highScoreNames[pos] = chars[pos];
      }

      pos = 0;

      int i;
      for(i = 0; i < 260; ++i) {
         block[pos] = (byte)GameScreen.highScoreNames[i];
         ++pos;
      }

      int[] ranges = GameScreen.getInstance().loadInts(264);

      // The int resource must hold at least 65 values; they become the live high scores and the
      // block contents.
      for(i = 0; i < 65; ++i) {
         GameScreen.highScores[i] = ranges[i];
      }

      int offset = 260;

      int j;
      for(j = 0; j < 5; ++j) {
         block[offset] = (byte)(ranges[j] >> 16);
         block[offset + 1] = (byte)(ranges[j] >> 8);
         block[offset + 2] = (byte)ranges[j];
         offset += 3;
      }

      for(j = 5; j < GameScreen.highScores.length; ++j) {
         block[offset] = (byte)(ranges[j] >> 8);
         block[offset + 1] = (byte)ranges[j];
         offset += 2;
      }

      return block;
   }

   static {
      // Lists are flat type/argument pairs; the startup list loads the tables first and ends with
      // type 6 and type 4.
      initCommands = new int[]{21, -1, 3, 218, 3, 189, 3, 190, 3, 191, 3, 192, 3, 215, 3, -1, 6, -1, 4, 6};
      fallbackCommands = new int[]{3, 216, 3, 220, 3, 221, 2, 82, 3, 213, 18, -1};
      // One row per level id 62 to 73; each row caches a tile set (type 1) before selecting it
      // (type 17) and loads a level (type 0) before setting it (type 16), since the later commands
      // read the cache slot.
      commandTable = new int[][]{{3, 183, 3, 193, 3, 197, 3, 198, 2, 74, 2, 75, 1, 88, 17, 88, 5, 24, 0, 62, 16, 62}, {3, 183, 3, 188, 3, 200, 3, 192, 3, 193, 3, 197, 3, 198, 3, 194, 3, 204, 2, 74, 2, 75, 1, 88, 17, 88, 5, 24, 0, 63, 16, 63}, {3, 185, 3, 188, 3, 214, 3, 193, 3, 192, 3, 197, 3, 198, 3, 204, 2, 74, 2, 75, 1, 88, 17, 88, 5, 24, 0, 64, 16, 64}, {3, 185, 3, 188, 3, 199, 3, 207, 3, 208, 3, 214, 3, 192, 3, 197, 3, 198, 3, 193, 3, 194, 2, 76, 2, 77, 1, 89, 17, 89, 5, 23, 0, 65, 16, 65}, {3, 183, 3, 185, 3, 186, 3, 200, 3, 199, 3, 207, 3, 208, 3, 214, 3, 193, 3, 192, 3, 197, 3, 198, 2, 76, 2, 77, 1, 89, 17, 89, 5, 23, 0, 66, 16, 66}, {3, 186, 3, 203, 2, 76, 2, 77, 1, 89, 17, 89, 5, 23, 0, 67, 16, 67}, {3, 184, 3, 192, 3, 193, 3, 198, 2, 78, 1, 90, 17, 90, 5, 22, 0, 68, 16, 68}, {3, 202, 3, 187, 3, 211, 3, 192, 2, 78, 1, 90, 17, 90, 5, 22, 0, 69, 16, 69}, {3, 187, 3, 192, 3, 193, 3, 198, 3, 196, 2, 74, 2, 75, 1, 88, 17, 88, 5, 24, 0, 70, 16, 70}, {3, 186, 3, 188, 3, 201, 3, 199, 3, 207, 3, 208, 3, 217, 3, 195, 3, 192, 3, 198, 3, 209, 3, 204, 3, 193, 2, 76, 2, 77, 1, 89, 17, 89, 5, 23, 0, 71, 16, 71}, {3, 184, 3, 205, 3, 206, 3, 192, 3, 193, 3, 204, 3, 197, 3, 198, 3, 194, 3, 196, 2, 74, 2, 75, 1, 88, 17, 88, 5, 24, 0, 72, 16, 72}, {3, 188, 3, 203, 3, 210, 3, 192, 3, 209, 2, 78, 1, 88, 17, 88, 5, 24, 0, 73, 16, 73}};
      stageCounter = 0;
      // Each row ends with type 19 taking stageCounter as it stands, so the rows pass 0 to 13 in
      // order.
      stageCommands = new int[][]{{3, 222, 3, 223, 2, 29, 3, 224, 3, 225, 3, 226, 3, 227, 19, stageCounter++}, {2, 43, 2, 44, 3, 219, 19, stageCounter++}, {2, 45, 2, 46, 3, 219, 19, stageCounter++}, {2, 47, 2, 48, 3, 219, 19, stageCounter++}, {2, 43, 2, 49, 3, 219, 19, stageCounter++}, {2, 50, 3, 219, 19, stageCounter++}, {2, 51, 2, 52, 3, 219, 19, stageCounter++}, {2, 53, 3, 219, 19, stageCounter++}, {2, 43, 2, 54, 2, 55, 3, 219, 19, stageCounter++}, {2, 56, 3, 219, 19, stageCounter++}, {2, 57, 2, 58, 3, 219, 19, stageCounter++}, {2, 59, 3, 219, 19, stageCounter++}, {2, 60, 2, 61, 3, 219, 19, stageCounter++}, {3, 228, 19, stageCounter++}};
      stageTable = new int[][]{{222, 74, 4100, 223, 75, 4, 29, 76, 2, 224, 77, 3, 225, 78, 3, 226, 79, 3, 227, 80, 3}, {43, -1, 0, 44, -1, 0, 44, 82, 529, 44, 83, 17, 44, 84, 529}, {45, -1, 0, 46, -1, 0, 46, 85, 17, 46, 86, 1313, 46, 87, 17, 46, 88, 1313, 46, 89, 17, 46, 90, 17}, {47, -1, 0, 48, -1, 0, 48, 91, 529, 48, 92, 1313, 48, 93, 529}, {43, -1, 0, 49, -1, 0}, {50, -1, 0, 50, 98, 529, 50, 99, 1313, 50, 100, 17}, {51, -1, 0, 52, -1, 0, 52, 101, 785}, {53, -1, 0, 53, 102, 273, 53, 103, 289}, {43, -1, 0, 54, 104, 0, 54, 105, 0, 55, 106, 1041}, {56, -1, 0, 56, 107, 0, 56, 108, 1041}, {57, -1, 0, 57, 109, 1041, 58, 110, 1041, 58, 111, 1041}, {59, -1, 0, 59, 112, 273, 59, 113, 289}, {60, -1, 0, 61, -1, 0}, {228, -1, 4099}};
   }
}
