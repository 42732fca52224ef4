/*
 * Loads one level from the packed bytes of resource pack 6 and turns them into tile layers,
 * per-tile masks and object records. It then spawns objects and players, and sets up the camera
 * and map renderer. loadLevel must come first; after that, repeated advanceLoad calls perform one
 * step each and return the percentage done, reaching 100 after eleven calls. The static fields are
 * shared by every instance and cleared by reset. Once loaded, getTile answers collision queries
 * and draw renders the background, the level's objects and the decor layer in that order.
 */
package com.WelroFen;

import gfx.Graphics;

public class LevelMap {
    public static boolean dualMode;
    public static int startIndex;
    public static byte[] levelData;
    public static int loadStep;
    
    public static void reset() {
    	dualMode = false;
    	startIndex = 0;
    	levelData = null;
    	loadStep = 0;
    }

    /**
     * The mask is a fixed constant, independent of any map data.
     */
    public static short getSolidMask()
    {
        return (short)1074;
    }

    /**
     * Returns the tile mask at {@code (row, col)}: 8 outside the map,
     * 2 for columns below the threshold.
     *
     * @param row Source row (Y)
     * @param col Source column (X)
     */
    public short getTile(int row, int col)
    {
        // Bounds are checked before the threshold, so any column below the threshold reads as 2
        // and everything off the map reads as 8. For example, with threshold 3, getTile(0, 2)
        // returns 2 without reading tileMasks.
        return (((row < 0) ? true : col < 0 ? true : row >= mapHeight ? true : col >= mapWidth) ? (short)8 : col < threshold ? (short)2 : tileMasks[row * mapWidth + col]);
    }

    /**
     * Sets the threshold column.
     *
     * @param threshold New threshold value
     */
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    public void draw(Graphics g)
    {
        g.setColor(MapRenderer.backgroundColor);
        g.setClip(0, 0, 480, 320);
        MapRenderer.updateDisplay((Camera.getTileColumn() - 1), (Camera.getTileRow() - 1), baseLayer);
        // The remainder of the camera's pixel offset, subtracted from -32, starts drawing up to
        // one full tile off-screen. This matches updateDisplay and drawTiles being given the
        // column and row one before the camera's.
        int i = (-32 - AnimatedTile.modulo32(Camera.getPixelOffsetX()));
        int j = (-32 - AnimatedTile.modulo32(Camera.getPixelOffsetY()));
        MapRenderer.drawBackground(g, i, j);
        MapRenderer.drawBackground(g, i, j);
        // Objects are drawn after the background and before the decor layer, so decor tiles appear
        // in front of them.
        Level.renderAll(g);
        MapRenderer.drawTiles(g, (Camera.getTileColumn() - 1), (Camera.getTileRow() - 1), i, j, decorLayer);
    }

    /** Spawn objects (by type). */
    public void spawnObject(short[] object)
    {
        // object holds one six-short record as read in step 4, and field 2 selects the type. Types
        // that no case lists are ignored.
        switch (object[2])
        {
            case 64:
                // spawns has room for three entries. Each entry stores record field 1 then field
                // 0, followed by fields 3 to 5. Step 7 uses entry 0 as pixel X, entry 1 as pixel
                // Y, entries 2 and 3 for the PlayerActor, and entry 4 as the start flag.
                spawns[spawnCount] = new short[5];
                spawns[spawnCount][0] = object[1]; 
                spawns[spawnCount][1] = object[0];
                spawns[spawnCount][2] = object[3];
                spawns[spawnCount][3] = object[4];
                spawns[spawnCount][4] = object[5];
                spawnCount++;
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                // Trigger records are passed on with the type moved to the front, followed by
                // fields 0, 1, 3, 4 and 5.
                Level.addTrigger(new short[]{object[2], object[0], object[1], object[3], object[4], object[5]});
                break;
            case 65:
            case 81:
                Level.addObject(new Actor(object[2], -1, object[0], object[1], object[3], object[4]));
                break;
            case 66:
                // -1 fills the constructor arguments that this type takes from no record field.
                Level.addObject(new Walker(object[2], -1, -1, -1, object[0], object[1]));
                break;
            case 68:
            case 69:
                Level.addObject(new Walker(object[2], -1, object[3], -1, object[0], object[1]));
                break;
            case 70:
            case 73:
            case 76:
                Level.addObject(new Walker(object[2], object[5], object[3], -1, object[0], object[1]));
                break;
            case 67:
            case 74:
            case 75:
                Level.addObject(new Walker(object[2], object[5], object[3], object[4], object[0], object[1]));
                break;
            case 77:
                Level.addObject(new Actor(object[2], object[5], object[0], object[1], object[3], object[4]));
                break;
            case 78:
                Level.addObject(new Walker(object[2], -1, -1, object[4], object[0], object[1]));
                break;
            case 72:
            case 79:
            case 82:
                Level.addObject(new Actor(object[2], object[5], object[0], object[1], object[3], object[4]));
                break;
            default:
                break;
        }
    }

    public void finishLoad()
    {
        // Moves the camera and the event queue forward by one tick each.
        Camera.step();
        EventQueue.tick();
    }

    /** Loads the packed data of the given level and restarts loading. */
    public void loadLevel(int levelNum)
    {
        this.levelId = levelNum;
        GameScreen.getInstance().loadResourcePack(6);
        // Reads the level's bytes from the pack loaded on the line before, using the level number
        // as the resource index. Resetting loadStep and startIndex makes the next advanceLoad
        // start again from step 0.
        levelData = GameScreen.getInstance().loadResourceBytes(this.levelId);
        loadStep = 0;
        startIndex = 0;
    }

    /** Sets up the map renderer for the current level bounds. */
    public void centerCamera()
    {
        // The map is sized in pixels with one spare 32-pixel tile on each side; a level 20 tiles
        // wide gives (20 + 2) * 32 = 704.
        MapRenderer.initMap(((Camera.getLevelTilesW() + 2) * 32), ((Camera.getLevelTilesH() + 2) * 32), AnimatedTile.frameSetForMode());
    }

    /** Counts type-23 objects, allocates level storage and spawns each object. */
    public void buildObjects()
    {
        // Clearing spawnCount lets a rebuild refill spawns from index 0 instead of appending after
        // the previous entries.
        spawnCount = 0;
        threshold = 0;
        int type23Count = 0;
        for (int j = 0; j < objects.length; j++) {
            if (objects[j][2] == 23) {
                type23Count++;
            }
        }

        // One extra slot beyond the base objects is reserved for each type-23 record, and one more
        // is added on top.
        Level.allocate(baseCount + type23Count + 1, spareCount);
        for (int j = 0; j < objects.length; j++) spawnObject(objects[j]);

        ScriptedSequence.cancel();
    }

    /**
     * Returns the current threshold column.
     */
    public int getThreshold()
    {
        return threshold;
    }

    /** Returns the map width. */
    public int getMapWidth()
    {
        return mapWidth;
    }

    /** Returns the map height. */
    public int getMapHeight()
    {
        return mapHeight;
    }
    public byte baseLayer[], decorLayer[];
    public short tileMasks[];
    public int levelId;
    public int mapWidth, mapHeight;
    public int tileCount;
    public int decorCount;
    public int markerCount;
    public int baseCount;
    public short objects[][];
    /**
     * Player spawn entries, filled by type-64 records and left null where no record exists.
     */
    public short spawns[][] = new short[3][];
    public int spareCount;
    public int spawnCount;
	public int threshold;
    
    /** Performs one loading step and returns the progress in percent. */
    public int advanceLoad() {
        // Once all steps have run, each further call rebuilds the objects and returns 11 rather
        // than a percentage.
        if(loadStep == 11) {
            buildObjects();
            return 11;
        }
        switch(loadStep) {
        case 0:
            // Layout of levelData: width and height as big-endian shorts at offsets 0 and 2,
            // followed by width*height base-layer bytes from offset 4. Then come sections for
            // decor, markers and object records, whose offsets later steps compute from the
            // earlier counts.
            mapWidth = GameScreen.readBigEndianShort(levelData, 0);
            mapHeight = GameScreen.readBigEndianShort(levelData, 2);
            tileCount = mapHeight * mapWidth;
            baseLayer = new byte[mapHeight * mapWidth];
            decorLayer = new byte[mapHeight * mapWidth];
            tileMasks = new short[mapHeight * mapWidth];
            break;

        case 1:
            for(int i = 0; i < mapHeight * mapWidth; i++)
                baseLayer[i] = levelData[i + 4];

            break;

        case 2:
            // Decor entries follow the base layer as a count, then 5-byte entries (row short,
            // column short, tile byte). For a 10 by 5 map, the count is at offset 4 + 50 = 54. If
            // the same cell appears twice, the later entry wins.
            int offset = 4 + tileCount;
            decorCount = GameScreen.readBigEndianShort(levelData, offset);
            offset += 2;
            int k = 0;
            do {
                if(k >= decorCount)
                    break;
                short row = GameScreen.readBigEndianShort(levelData, offset);
                short col = GameScreen.readBigEndianShort(levelData, offset + 2);
                decorLayer[row * mapWidth + col] = levelData[offset + 4];
                offset += 5;
                k++;
            } while(true);
            break;

        case 3:
            // Markers follow the decor entries in the same 5-byte form. Their last byte is a bit
            // index, so a value of 3 stores the mask 1 << 3 = 8 and replaces any earlier mask for
            // that cell.
            int markerOffset = 4 + tileCount + 2 + decorCount * 5;
            markerCount = GameScreen.readBigEndianShort(levelData, markerOffset);
            markerOffset += 2;
            int m = 0;
            do {
                if(m >= markerCount)
                    break;
                short markerRow = GameScreen.readBigEndianShort(levelData, markerOffset);
                short markerCol = GameScreen.readBigEndianShort(levelData, markerOffset + 2);
                tileMasks[markerRow * mapWidth + markerCol] = (short)(1 << levelData[markerOffset + 4]);
                markerOffset += 5;
                m++;
            } while(true);
            break;

        case 4:
            // The two counts are read as unsigned bytes. Each object record after them is six
            // big-endian shorts, so 12 bytes per record.
            int countsOffset = 4 + tileCount + 2 + decorCount * 5 + 2 + markerCount * 5;
            baseCount = levelData[countsOffset] & 0xff;
            spareCount = levelData[countsOffset + 1] & 0xff;
            objects = new short[baseCount + spareCount][6];
            int recordOffset = countsOffset + 2;
            for(int n = 0; n < objects.length; n++) {
                objects[n][0] = GameScreen.readBigEndianShort(levelData, recordOffset);
                objects[n][1] = GameScreen.readBigEndianShort(levelData, recordOffset + 2);
                objects[n][2] = GameScreen.readBigEndianShort(levelData, recordOffset + 4);
                objects[n][3] = GameScreen.readBigEndianShort(levelData, recordOffset + 6);
                objects[n][4] = GameScreen.readBigEndianShort(levelData, recordOffset + 8);
                objects[n][5] = GameScreen.readBigEndianShort(levelData, recordOffset + 10);
                recordOffset += 12;
            }

            break;

        case 5:
            buildObjects();
            break;

        case 6:
            // Camera bounds must be set here, before step 8 focuses the camera on the active
            // player.
            Camera.setLevelBounds(mapWidth, mapHeight, GameScreen.screenWidth, GameScreen.screenHeight);
            EventQueue.init();
            break;

        case 7:
            dualMode = false;
            int spawnSlot = 0;
            for(int idx = 0; idx < spawns.length; idx++) {
                if(spawns[idx] != null) {
                    PlayerActor player = new PlayerActor(spawns[idx][2], spawns[idx][3]);
                    player.setBounceCount(5);
                    Level.setPlayer(idx, player);
                    player.setPixelX(spawns[idx][0]);
                    player.setPixelY(spawns[idx][1]);
                    player.setRespawnPoint(spawns[idx][0], spawns[idx][1]);
                    // Only a flagged spawn found while startIndex is still 0 becomes the start. A
                    // flag on slot 0 leaves startIndex at 0, so a later flagged slot can still
                    // take over.
                    if(spawns[idx][4] == 1 && startIndex == 0)
                        startIndex = idx;
                    spawnSlot++;
                }

                // Dual mode turns on, and the bar is created once, as soon as a second spawn entry
                // has been processed.
                if(spawnSlot == 2 && !dualMode) {
                	dualMode = true;
                	GameLoop.createBar();
                }
            }

            PlayerActor players[] = Level.getPlayers();
            for(int i = 0; i < spawns.length; i++)
            {
                // The loop moves startIndex past players whose move mode is 3. Because i rises in
                // step with it, a run of such players is skipped: if players 0 and 1 both have
                // mode 3, startIndex goes from 0 to 2.
                if(players[i] == null || startIndex != i || players[i].getMoveMode() != 3)
                    continue;
                startIndex++;

            }
            Level.setActiveIndex(startIndex);
            break;

        case 8:
            Camera.focusOnSprite(Level.getActivePlayer(), true);
            centerCamera();
            break;

        case 9:
            // The raw bytes and the resource pack are not needed once every step that reads them
            // has finished.
            levelData= null;
            GameScreen.getInstance().releaseResourcePack(6);
            break;

        case 10:
        default:
            loadStep++;
            // Progress is loadStep out of 11, truncated: the first call returns 100 * 1 / 11 = 9,
            // and the call for step 10 returns 100.
            return 100 * loadStep / 11;
        }
        loadStep++;
        return 100 * loadStep / 11;
    }
}
