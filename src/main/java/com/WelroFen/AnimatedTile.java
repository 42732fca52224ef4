package com.WelroFen;

/**
 * Draws 32x32 map tiles from a sprite sheet, plus the background image behind them. All positions
 * are screen pixels.
 */
public class AnimatedTile {

	public static final int[] primaryFrames = new int[] {74, 75, 6125413};
	public static final int[] secondaryFrames = new int[] {76, 77, 10330727};
	public static final int[] idleFrames = new int[] {78, 14930078};

	public int spriteId, handle = -1, columns;

	/**
	 * Draws one background tile.
	 *
	 * @param graphics gfx.Graphics
	 * @param atX x coord
	 * @param atY y coord
	 * @param tileId id of tile
	 */
	public static void drawTile(gfx.Graphics graphics, int atX, int atY, int tileId) {
		// Picks a cell of a 10x10 repeating background image. mod behaves like %, so a negative
		// tileId would give a negative cell.
		int tY = mod(tileId / GameLoop.getLevel().getMapWidth(), 10);
		int tX = mod(tileId - (GameLoop.getLevel().getMapWidth() * tY), 10);
		// Rows past cmp use the second background. Maps taller than 35 rows move the switch from
		// row 19 to row 29.
		int cmp = 19;

		if (GameLoop.getLevel().getMapHeight() > 35) {
			cmp = 29;
		}

		// Rows past the threshold use the second background image
		int lb = tileId / GameLoop.getLevel().getMapWidth() > cmp ? 1 : 0;

		graphics.setClip(atX, atY, 32, 32);

		if (MapRenderer.tileIds.length == 1 || Actor.lastType == 81) {
			lb = 0;
		}

		// Rows more than ten past the switch row get a flat colour fill instead of an image.
		if (tileId / GameLoop.getLevel().getMapWidth() > (cmp + 10)
				&& MapRenderer.tileIds.length != 1 && Actor.lastType != 81) {
			graphics.setColor(MapRenderer.backgroundColor);
			graphics.fillRect(atX, atY, 32, 32);
		} else {
			// Shifting the image back by tX and tY tiles puts that cell inside the 32x32 clip.
			GameScreen.getInstance().drawSpriteTransformed(graphics,
					MapRenderer.tileIds[lb], 0, 0,
					atX - ((tX - 1) * 32) - 32, atY - (tY * 32), 0);
		}
	}

	/**
	 * Remainder of a division by 32 with the sign of the value, like %.
	 *
	 * @param value Value
	 * @return Remainder
	 */
	public static int modulo32(int value) {
		// The shift floors, so rest is always 0..31. For example, 40 gives 8, -1 gives 31 and
		// then -1, and -32 gives 0.
		int rest = value - (value >> 5 << 5);
		return value < 0 && rest != 0 ? rest - 32 : rest;
	}

	/**
	 * Truncated remainder with the sign of a, like %. A b of zero throws ArithmeticException.
	 */
	public static int mod(int a, int b) {
		return a - ((a / b) * b);
	}

	/**
	 * Draws a frame of an animated tile.
	 *
	 * @param graphics gfx.Graphics
	 * @param atX x coord
	 * @param atY y coord
	 * @param tileId id of tile
	 * @param mapIndex index of the tile in the map
	 */
	public void drawFrame(gfx.Graphics graphics, int atX, int atY, int tileId,
			int mapIndex) {
		// Map bytes are signed, so masking turns them into ids 0..255.
		tileId = tileId & 0xFF;

		// Id 0 is an empty cell and ids are one-based. With 8 columns, id 10 becomes index 9,
		// which is row 1, column 1.
		if (tileId != 0) {
			tileId--;
			int row = tileId / columns;
			int col = tileId - (columns * row);
			graphics.setClip(atX, atY, 32, 32);
			GameScreen.getInstance().drawSpriteTransformed(graphics, handle, 0, 0,
					atX - (col << 5), atY - (row << 5), 0);
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	/**
	 * Draws a map of animated tiles.
	 *
	 * @param graphics gfx.Graphics
	 * @param atX x coord
	 * @param atY y coord
	 * @param beginX beginX
	 * @param beginY beginY
	 * @param endX endX
	 * @param endY endY
	 * @param tileData tileArray
	 */
	public void drawMap(gfx.Graphics graphics, int atX, int atY, int beginX,
			int beginY, int endX, int endY, byte[] tileData) {
		int width = GameLoop.getLevel().getMapWidth();
		int height = GameLoop.getLevel().getMapHeight();

		if (beginX < 0) {
			beginX = 0;
		}

		if (endX >= width) {
			endX = width - 1;
		}

		if (endY >= height) {
			endY = height - 1;
		}

		// Rows become offsets into the flat tileData array, so each row step adds one map width.
		endY *= width;

		if (beginY < 0) {
			beginY = 0;
		}

		beginY *= width;

		while (beginY <= endY) {
			int x = beginX;
			int tAtX = atX;

			while (x <= endX) {
				drawFrame(graphics, tAtX, atY, tileData[beginY + x], beginY + x);
				x++;
				tAtX += 32;
			}

			beginY += width;
			atY += 32;
		}
	}

	/**
	 * Loads this sprite.
	 *
	 * @return int
	 */
	public int load() {
		// Must run before drawFrame, because columns stays 0 until then and dividing by it throws.
		handle = GameScreen.getInstance().loadImageById(spriteId);
		columns = GameScreen.getInstance().getFrameMetric(handle, 0, 0, 0)
				/ 32;
		return 100;
	}

	/**
	 * Set the Sprite Id that this Animated Tile chunk will use for reference.
	 *
	 * @param sprId The sprite id we are using.
	 */
	public void setSpriteId(int sprId) {
		spriteId = sprId;
	}

	/**
	 * Unloads this sprite.
	 */
	public void unload() {
		GameScreen.getInstance().clearFrame(handle);
	}

	/**
	 * Reset counters.
	 */
	public static void reset() {
	}

	/**
	 * Get the Sprite Id that this Animated Tile chunk will use for reference.
	 *
	 * @return The sprite id we are using.
	 */
	public int getSpriteId() {
		return spriteId;
	}

	/**
	 * Returns the frame set for the current slot or spriteId.
	 *
	 * @return frame set, or null if none applies
	 */
	public static int[] frameSetForMode() {
		// Id 12 from the slot or flag wins over the tile set's sprite id.
		int sprId = (GameScreen.getMode() == 0) ? GameScreen.lastSlot
				: GameScreen.selectedFlag;

		if (sprId == 12) {
			return idleFrames;
		}

		switch (GameLoop.getTileSet().spriteId) {
			case 88:
				return primaryFrames;
			case 89:
				return secondaryFrames;
			case 90:
				return idleFrames;
		}

		// Any other tile set sprite id gives null, which callers must handle.
		return null;
	}
}
