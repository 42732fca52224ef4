/*
 * Keeps a scrolling tile map in an offscreen image the size of the screen, used as a ring buffer
 * whose origin is offsetX/offsetY. initMap must run first: it loads the layer images and creates
 * mapImage. updateDisplay takes the current top-left tile and the map's tile bytes. After a
 * one-step scroll it draws only the newly exposed row and column at wrapped positions. On the
 * first call, on a forced or requested redraw, or while lockMapCount is positive, it repaints 17
 * columns instead. drawBackground then copies the ring to the screen in four pieces. All state is
 * static and shared.
 */
package com.WelroFen;

import gfx.Graphics;
import gfx.Image;

public final class MapRenderer {
	/**
	 * -1000 means no position has been drawn since the last reset, which sends updateDisplay down
	 * its full-redraw path.
	 */
	public static int lastTileX;
	public static int lastTileY;

	/**
	 * Pixel position in mapImage of the view's top-left corner. It only changes through
	 * GameUtil.wrap against the screen size.
	 */
	public static int offsetX;
	public static int offsetY;

	public static int screenWidth;
	public static int screenHeight;

	public static int cachedX;
	public static int cachedY;

	public static int tilesWide;
	public static int tilesHigh;
	public static int[] tileIds;

	public static int backgroundColor;

	public static Image mapImage;
	public static int baseTile;
	public static int overlayTile;

	public static boolean singleLayer;
	public static boolean needsRedraw;

	public static boolean forceRedraw;

	/**
	 * While positive, every changed call repaints fully, and each such repaint decrements it by
	 * one.
	 */
	public static int lockMapCount;

	static {
		lastTileX = -1000;
		lastTileY = -1000;

		offsetX = 0;
		offsetY = 0;

		cachedX = 0;
		cachedY = 0;

		tilesWide = 0;
		tilesHigh = 0;

		screenWidth = 0;
		screenHeight = 0;

		tileIds = null;
		backgroundColor = 0;
		mapImage = null;

		needsRedraw = false;
		forceRedraw = false;

		lockMapCount = 0;
	}
	
	/**
	 * Clears all state, including tiles, colour and flags. resetView clears only the view geometry
	 * and image.
	 */
	public static void reset() {
		lastTileX = -1000;
		lastTileY = -1000;

		offsetX = 0;
		offsetY = 0;

		screenWidth = 0;
		screenHeight = 0;

		tilesWide = 0;
		tilesHigh = 0;

		cachedX = 0;
		cachedY = 0;

		tileIds = null;
		backgroundColor = 0;
		mapImage = null;
		baseTile = 0;
		overlayTile = 0;

		singleLayer = false;

		needsRedraw = false;
		forceRedraw = false;

		lockMapCount = 0;
	}

	public static void initMap(int width, int height, int[] layers) {
		resetView();

		singleLayer = false;
		
		screenWidth = width;
		screenHeight = height;
		
		// Integer division drops any remainder; a width of 240 gives 7 tiles covering 224 pixels.
		tilesWide = screenWidth / 32;
		tilesHigh = screenHeight / 32;
		
		// The last element is the background colour and the rest are image ids. layers needs at
		// least two elements, or tileIds[0] below is out of range.
		backgroundColor = layers[layers.length - 1];
		
		// One specific colour value is swapped for another before use.
		if (backgroundColor == 6125413) {
			backgroundColor = 2633246;
		}
		
		tileIds = new int[layers.length - 1];
		
		if (layers.length - 1 == 1) {
			singleLayer = true;
		}
		
		for (int i = 0; i < layers.length - 1; i++) {
			tileIds[i] = GameScreen.getInstance().loadImageById(layers[i]);
		}
		
		baseTile = GameScreen.getInstance().getFrameMetric(tileIds[0], 0, 0, 1);
		overlayTile = GameScreen.getInstance().getFrameMetric(tileIds[0], 0, 0, 1);
		
		mapImage = Image.createImage(screenWidth, screenHeight);
	}

	// the map image is a ring buffer; draw it in four parts split at the current offset
	public static void drawBackground(Graphics graphics, int targetX, int targetY) {
		
		// Example: a 256x192 screen with offset (64,32) gives w1=192 and h1=160. The source
		// (64,32,192,160) goes to the target. The source (0,32,64,160) goes to targetX+192. The
		// two bottom pieces go to targetY+160.
		int w1 = screenWidth - offsetX;
		int h1 = screenHeight - offsetY;
		
		graphics.drawRegion(mapImage	, offsetX			  ,offsetY ,w1	,h1	,0, targetX			,targetY, 0);
		graphics.drawRegion(mapImage	, 0					  ,offsetY ,offsetX  ,h1	,0, targetX + w1	,targetY, 0);
		graphics.drawRegion(mapImage	, offsetX			  ,0	  	  ,w1	,offsetY  ,0, targetX			,targetY + h1, 0);
		graphics.drawRegion(mapImage	, 0					  ,0	  	  ,offsetX  ,offsetY  ,0, targetX + w1	,targetY + h1, 0);
	}

	
	public static void drawTiles(Graphics graphics, int startX, int startY, int tileX, int tileY, byte[] mapTiles) {
		// Drawing is inset by one tile on each side and shifted by 32 pixels.
		GameLoop.getTileSet().drawMap(graphics, tileX + 32, tileY + 32, startX + 1, startY + 1, startX + tilesWide - 1, startY + tilesHigh - 1, mapTiles);
		
	}
	
	public static void updateDisplay(int tileX, int tileY, byte[] mapTiles) {
		// Nothing is drawn unless the tile position changed or a redraw was forced or requested.
		if (tileX != lastTileX || tileY != lastTileY || forceRedraw || needsRedraw) {
			Graphics g = mapImage.getGraphics();
			AnimatedTile tileSet = GameLoop.getTileSet();
			g.setColor(backgroundColor);
			// The incremental path needs a previous position and no pending flag or lock.
			if (lastTileX != -1000 && !forceRedraw && !needsRedraw && lockMapCount <= 0) {
				// scrolled: only the newly exposed row and column are drawn
				int xTilesDiff = tileX - lastTileX;
				int yTilesDiff = tileY - lastTileY;
				int oldY = offsetY;
				int oldX = offsetX;
				int mapWidth = GameLoop.getLevel().getMapWidth();
				int mapHeight = GameLoop.getLevel().getMapHeight();
				// The offsets move by whole tiles. With offsetX 0, scrolling one tile right gives
				// 32.
				offsetY = GameUtil.wrap(offsetY + yTilesDiff * 32, 0, screenHeight);
				offsetX =  GameUtil.wrap(offsetX + xTilesDiff * 32, 0, screenWidth);
				// Moving down draws the new bottom map row into the slot that was the top (oldY),
				// which becomes the bottom after the offset moved. drawTile runs for every cell,
				// but drawFrame runs only for cells inside the map.
				if (yTilesDiff > 0) {
					// With mapWidth 100, tileY 5, tilesHigh 6 and tileX 3, the first index is
					// (6+5-1)*100+3 = 1003, then it steps by 1 along the row.
					for (int coord = (tilesHigh + tileY - 1) * mapWidth + tileX, tX = 0, drawX = 0; tX < tilesWide; tX++, drawX += 32, coord++) {
						AnimatedTile.drawTile(g, GameUtil.wrap(offsetX + drawX, 0, screenWidth), oldY, coord);
						if (tilesHigh + tileY - 1 < mapHeight && tileX + tX >= 0 && tileX + tX < mapWidth) {
							tileSet.drawFrame(g, GameUtil.wrap(offsetX + drawX, 0, screenWidth), oldY, mapTiles[coord], coord);
						}
					}
				} else if (yTilesDiff < 0) {
					// Moving up draws the new top row at the new offsetY.
					for (int tX = 0, drawX = 0, coord = tileY * mapWidth + tileX; tX < tilesWide; tX++, drawX += 32, coord++) {
						AnimatedTile.drawTile(g, GameUtil.wrap(offsetX + drawX, 0, screenWidth), offsetY, coord);
						if (tileY >= 0 && tileX + tX >= 0 && tileX + tX < mapWidth) {
							tileSet.drawFrame(g, GameUtil.wrap(offsetX + drawX, 0, screenWidth), offsetY, mapTiles[coord], coord);
						}
					}
				}
				if (xTilesDiff > 0) {
					// The new right column goes into the old left slot (oldX), stepping coord by
					// mapWidth down the column.
					for (int tY = 0, drawY = 0, coord = tileY * mapWidth + tileX + tilesWide - 1; tY < tilesHigh; tY++, drawY += 32, coord += mapWidth) {
						AnimatedTile.drawTile(g, oldX, GameUtil.wrap(offsetY + drawY, 0, screenHeight), coord);
						if (tilesWide + tileX - 1 < mapWidth && tileY + tY >= 0 && tileY + tY < mapHeight) {
							tileSet.drawFrame(g, oldX, GameUtil.wrap(offsetY + drawY, 0, screenHeight), mapTiles[coord], coord);
						}
					}
				} else if (xTilesDiff < 0) {
					for (int tY = 0, drawY = 0, coord = tileY * mapWidth + tileX; tY < tilesHigh; tY++, drawY += 32, coord += mapWidth) {
						AnimatedTile.drawTile(g, offsetX, GameUtil.wrap(offsetY + drawY, 0, screenHeight), coord);
						if (tileX >= 0 && tileY + tY >= 0 && tileY + tY < mapHeight) {
							tileSet.drawFrame(g, offsetX, GameUtil.wrap(offsetY + drawY, 0, screenHeight), mapTiles[coord], coord);
						}
					}
				}
			} else {
				if (forceRedraw) {
					forceRedraw = false;
				}
				if (lockMapCount > 0) {
					System.out.println("redrawing because of wasLockMap");
					lockMapCount--;
				}
				// 544/32 gives 17 columns. Each step moves offsetX by 32 and draws column col/32
				// at the previous offsetX, while offsetY stays unchanged.
				for (int col = 0; col < 544; col += 32) {
					int rowStart = (tileY + 1) * GameLoop.getLevel().getMapWidth() + tileX;
					int oldY = offsetY;
					int oldX = offsetX;
					int mapWidth = GameLoop.getLevel().getMapWidth();
					int mapHeight = GameLoop.getLevel().getMapHeight();
					offsetY = GameUtil.wrap(offsetY + (0 * 32), 0, screenHeight);
					offsetX = GameUtil.wrap(offsetX + (1 * 32), 0, screenWidth);
					
					for (int tY = 0, drawY = 0, coord = tileY * mapWidth + tileX + col / 32; tY < tilesHigh; tY++, drawY += 32, coord += mapWidth) {
						AnimatedTile.drawTile(g, oldX, GameUtil.wrap(offsetY + drawY, 0, screenHeight), coord);
						if (tileX + col / 32 >= 0 && tileX + col / 32 < mapWidth && tileY + tY >= 0 && tileY + tY < mapHeight) {
							tileSet.drawFrame(g, oldX, GameUtil.wrap(offsetY + drawY, 0, screenHeight), mapTiles[coord], coord);
						}
					}
					
				}
			}
			// Stored so the next call can measure how far the view scrolled.
			lastTileX = tileX;
			lastTileY = tileY;
			if (needsRedraw) {
				needsRedraw = false;
			}
		}
	}

	/**
	 * Nulls mapImage, so initMap must run again before any drawing.
	 */
	public static void resetView() {
		lastTileX = -1000;
		lastTileY = -1000;
		offsetX = 0;
		offsetY = 0;
		screenWidth = 0;
		screenHeight = 0;
		tilesWide = 0;
		tilesHigh = 0;
		mapImage = null;
	}
}
