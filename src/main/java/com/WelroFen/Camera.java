package com.WelroFen;

/**
 * The Camera class is a static class that keeps the view position over the map
 * and follows a target entity or tile.
 */
public abstract class Camera {
	/**
	 * The rate that the offseted camera will follow the player (pixels/frame).
	 */
	public static int scrollSpeed;

	/**
	 * The entity for the camera to be "locked" onto.
	 */
	public static GameObject target;

	/**
	 * Target tile coordinate, or -1 when following an entity.
	 */
	public static int targetTileX;

	/**
	 * Target tile coordinate, or -1 when following an entity.
	 */
	public static int targetTileY;

	/**
	 * The camera's view position.
	 */
	public static int viewX;

	/**
	 * The camera's view position.
	 */
	public static int viewY;

	/**
	 * If the camera has finished moving to it's target position.
	 */
	public static boolean arrived = false;

	/**
	 * If the camera is moving in the level.
	 */
	public static boolean moving = false;

	/**
	 * Size of the view in tiles width.
	 */
	public static int viewTilesW;

	/**
	 * Size of the view in tiles height.
	 */
	public static int viewTilesH;

	/**
	 * Size of the level width.
	 */
	public static int levelWidth;

	/**
	 * Size of the level height.
	 */
	public static int levelHeight;

	/**
	 * Size of the level width raw.
	 */
	public static int rawLevelWidth;

	/**
	 * Size of the level height raw.
	 */
	public static int rawLevelHeight;

	/**
	 * Size of the level width in tiles.
	 */
	public static int levelTilesW;

	/**
	 * Size of the level height in tiles.
	 */
	public static int levelTilesH;

	/**
	 * The offset used for the last player-forced movement.
	 */
	public static int extraOffsetX;

	/**
	 * The offset used for the last player-forced movement.
	 */
	public static int extraOffsetY;

	/**
	 * The base speed of the box which holds the characters from the edge in
	 * tiles
	 */
	public static final int defaultScrollSpeed = GameScreen.toFixed10(1) * 1 / 2;

	/**
	 * Arrived state at the last sync.
	 */
	public static boolean wasArrived = true;

	/**
	 * Resets the static fields.
	 */
	public static void reset() {
		// Tile targets reset to 0, not -1, so step() heads toward tile 0,0 until a new focus is
		// set.
		scrollSpeed = 0;
		target = null;
		targetTileX = 0;
		targetTileY = 0;
		arrived = false;
		moving = false;

		viewX = 0;
		viewY = 0;
		viewTilesW = 0;
		viewTilesH = 0;
		levelWidth = 0;
		levelHeight = 0;
		rawLevelWidth = 0;
		rawLevelHeight = 0;
		levelTilesW = 0;
		levelTilesH = 0;
		extraOffsetX = 0;
		extraOffsetY = 0;
		wasArrived = true;
	}

	/**
	 * Sets the camera's auto offset position.
	 *
	 * @param x pixel offset
	 */
	public static void setOffsetX(int x) {
		extraOffsetX = x;
	}

	/**
	 * Set the dimensions of the level in pixels so that the camera can stay
	 * within boundaries.
	 *
	 * @param width level width
	 * @param height level height
	 * @param viewW view pixelWidth
	 * @param viewH view pixelHeight
	 */
	public static void setLevelBounds(int width, int height, int viewW, int viewH) {
		// Always default to this when new screen
		scrollSpeed = defaultScrollSpeed;
		viewX = 0;
		viewY = 0;
		// Whole tiles the view touches, rounded up, so 240 pixels give 8.
		levelTilesW = viewW / 32;
		levelTilesW += (viewW % 32 > 0) ? 1 : 0;
		levelTilesH = viewH / 32;
		levelTilesH += (viewH % 32 > 0) ? 1 : 0;
		// View size in the fixed-point units of viewX and tileSize.
		viewTilesW = GameScreen.toFixed10(viewW) / 32;
		viewTilesH = GameScreen.toFixed10(viewH) / 32;
		rawLevelWidth = width;
		rawLevelHeight = height;
		levelWidth = GameScreen.toFixed10(rawLevelWidth);
		levelHeight = GameScreen.toFixed10(rawLevelHeight);
		// With no target, step() does nothing until focusOnSprite or focusOnTile is called.
		target = null;
		targetTileX = -1;
		targetTileY = -1;
	}

	/**
	 * Sets focus to a tile coord.
	 */
	public static void focusOnTile(int x, int y, boolean instant) {
		setOffsetX(0);
		target = null;
		arrived = false;
		moving = true;
		// x drives the vertical axis and y the horizontal one, the same convention as
		// isTileVisible and step.
		targetTileX = x;
		targetTileY = y;

		// An instant focus centres on the tile's middle, clamps, and arrives at once. Otherwise
		// step() scrolls there.
		if (instant) {
			int pViewX = ((GameScreen.toFixed10(y) + (GameUtil.tileSize / 2)) - (viewTilesW >> 1));
			int pViewY = ((GameScreen.toFixed10(x) + (GameUtil.tileSize / 2)) - (viewTilesH >> 1));
			viewX = pViewX;
			viewY = pViewY;
			clampToBounds();
			arrived = true;
			moving = false;
		}
	}

	public static void focusOnSprite(GameObject sprite, boolean instant) {
		PlayerActor act = Level.getActivePlayer();
		// The active player, unless braking, gets a two-tile look-ahead: toward positive X when
		// direction is 0, toward negative X otherwise.
		if (sprite == act && !act.isBraking()) {
			if (act.kind == 0) {
				Camera.setOffsetX(GameUtil.tileSize * 2);
			} else {
				Camera.setOffsetX(-(GameUtil.tileSize * 2));
			}
		} else {
			Camera.setOffsetX(0);
		}

		target = sprite;
		arrived = false;
		moving = true;
		targetTileX = -1;
		targetTileY = -1;

		// The instant snap leaves out extraOffsetX, which step() adds on its next call.
		if (instant) {
			int pViewX = sprite.getWorldX() + sprite.getWidth() / 2
					- (viewTilesW >> 1);
			int pViewY = sprite.getTileY() - sprite.getHeight() / 2
					- (viewTilesH >> 1);
			viewX = pViewX;
			viewY = pViewY;
			clampToBounds();
			arrived = true;
			moving = false;
		}
	}

	/**
	 * Test for if this tile is currently visible in the camera.
	 *
	 * @param tileX The tile coordinate used for the Y position
	 * @param tileY The tile coordinate used for the X position
	 * @return Boolean, true == shown, false == not
	 */
	public static boolean isTileVisible(int tileX, int tileY) {
		return GameUtil.overlapsRect(GameScreen.toFixed10(tileY),
				GameScreen.toFixed10(tileX), GameUtil.tileSize,
				GameUtil.tileSize, getViewX(), getViewY(), getViewTilesW(),
				getViewTilesH());
	}

	/**
	 * Test for if this sprite is currently visible in the camera.
	 *
	 * @param sprite The actor / sprite to test for
	 * @return Boolean, true == shown, false == not
	 */
	public static boolean isSpriteVisible(GameObject sprite) {
		// tileY is the sprite's bottom edge, so the box starts one height above it.
		return GameUtil.overlapsRect(sprite.getWorldX(), sprite.getTileY()
				- sprite.getHeight(), sprite.getWidth(), sprite.getHeight(),
				getViewX(), getViewY(), getViewTilesW(), getViewTilesH());
	}

	public static GameObject getTarget() {
		return target;
	}

	/**
	 * Sets the camera's auto offset position.
	 *
	 * @param y pixel offset
	 */
	public static void setOffsetY(int y) {
		extraOffsetY = y;
	}

	/**
	 * Gets the tile coordinate on the map that this screen coordinate would be
	 * found on, if scroll offset was zero.
	 *
	 * @param screenY The Y coordinate on the screen
	 * @return The tile Y coordinate on the map at this screen coordinate
	 * @see {@link #tileColFromScreen(int)}
	 */
	public static int tileRowFromScreen(int screenY) {
		return GameScreen
				.fixedToIntRound((((GameScreen.toFixed10(screenY)
						- getViewY() + (GameUtil.tileSize >> 1)) * 32)));
	}

	public static boolean syncState() {
		// Acts only when arrived has changed since the last call, so the softkeys are redrawn once
		// per change.
		if (wasArrived != arrived) {
			if (arrived) {
				// Arriving at the active player restores the softkeys and hint. Any other target
				// shows the extra button instead.
				if (getTarget() == Level.getActivePlayer()) {
					GameScreen.getInstance().softkeysVisible = true;
					GameScreen.getInstance().hintVisible = true;
					GameScreen.getInstance().extraButtonVisible = false;
				} else {
					GameScreen.getInstance().softkeysVisible = false;
					GameScreen.getInstance().hintVisible = false;
					GameScreen.getInstance().extraButtonVisible = true;
				}

				GameScreen.getInstance().clearTouchRegions();
				GameScreen.getInstance().drawSoftkeys();
			} else {
				GameScreen.getInstance().softkeysVisible = false;
				GameScreen.getInstance().hintVisible = false;
				GameScreen.getInstance().clearTouchRegions();
				GameScreen.getInstance().drawSoftkeys();
			}
		}

		wasArrived = arrived;
		return arrived;
	}

	/**
	 * Gets the tile coordinate on the map that this screen coordinate would be
	 * found on, if scroll offset was zero.
	 *
	 * @param screenX The X coordinate on the screen
	 * @return The tile X coordinate on the map at this screen coordinate
	 * @see {@link #tileRowFromScreen(int)}
	 */
	public static int tileColFromScreen(int screenX) {
		return GameScreen
				.fixedToIntRound((((GameScreen.toFixed10(screenX)
						- getViewX() + (GameUtil.tileSize >> 1)) * 32)));
	}

	public static boolean isMoving() {
		return moving;
	}

	/**
	 * Moves the camera and position to focus on the player.
	 */
	public static void step() {
		if (target != null) {
			int pViewX = target.getWorldX() + target.getWidth() / 2
					- (viewTilesW >> 1) + extraOffsetX;
			int pViewY = target.getTileY() - target.getHeight() / 2
					- (viewTilesH >> 1) + extraOffsetY;

			// Each axis moves at most scrollSpeed per call and snaps once within it. A gap of 2.5
			// speeds takes three calls.
			if (Math.abs(viewX - pViewX) <= scrollSpeed) {
				viewX = pViewX;
			} else {
				viewX += (viewX < pViewX) ? scrollSpeed : -scrollSpeed;
			}

			if (Math.abs(viewY - pViewY) <= scrollSpeed) {
				viewY = pViewY;
			} else {
				viewY += (viewY < pViewY) ? scrollSpeed : -scrollSpeed;
			}

			// moving is cleared when both axes reach the goal, which is checked before clamping
			// adjusts the view.
			if (viewX == pViewX && viewY == pViewY) {
				moving = false;
			}

			clampToBounds();
			// arrived means the target is in view, not that scrolling has finished. It can be true
			// while moving is still set.
			arrived = isSpriteVisible(target);
		} else if (targetTileX != -1) {
			// Tiles
			int pViewX = GameScreen.toFixed10(targetTileY)
					+ (GameUtil.tileSize / 2) - (viewTilesW >> 1);
			int pViewY = GameScreen.toFixed10(targetTileX)
					+ (GameUtil.tileSize / 2) - (viewTilesH >> 1);

			if (Math.abs(viewX - pViewX) <= scrollSpeed) {
				viewX = pViewX;
			} else {
				viewX += (viewX < pViewX) ? scrollSpeed : -scrollSpeed;
			}

			if (Math.abs(viewY - pViewY) <= scrollSpeed) {
				viewY = pViewY;
			} else {
				viewY += (viewY < pViewY) ? scrollSpeed : -scrollSpeed;
			}

			if (viewX == pViewX && viewY == pViewY) {
				moving = false;
			}

			clampToBounds();
			arrived = isTileVisible(targetTileX, targetTileY);
		}
	}

	public static void setScrollSpeed(int scrollSpeed) {
		Camera.scrollSpeed = scrollSpeed;
	}

	/**
	 * Clamp a pixelX and pixelY to the level boundaries.
	 */
	public static void clampToBounds() {
		// Don't display over the edge X
		if (getViewX() < GameUtil.tileSize) {
			// Keeps a one-tile margin at each edge. The left margin is checked first, so it wins
			// on levels too narrow for both.
			viewX = GameUtil.tileSize;
		} else if ((getViewX() + viewTilesW + GameUtil.tileSize) > levelWidth) {
			viewX = levelWidth - viewTilesW - GameUtil.tileSize;
		} else if (GameLoop.getLevel() != null
				&& getViewX() < GameUtil.tileSize
						* GameLoop.getLevel().getThreshold()) {
			// The level threshold raises the left limit, but only when the right edge was not
			// exceeded.
			viewX = GameUtil.tileSize * GameLoop.getLevel().getThreshold();
		}

		// Don't display over the edge Y
		if (viewY < GameUtil.tileSize) {
			viewY = GameUtil.tileSize;
		} else if ((viewY + viewTilesH + GameUtil.tileSize) > levelHeight) {
			viewY = levelHeight - viewTilesH - GameUtil.tileSize;
		}
	}

	/**
	 * Gets the tile offset in x tiles.
	 *
	 * @return the tileCol
	 */
	public static int getTileColumn() {
		// After clamping, viewX is at least one tile, so this is at least 1.
		return getViewX() / GameUtil.tileSize;
	}

	/**
	 * Gets the exact pixel offset in x pixels.
	 *
	 * @return the pixelCol
	 */
	public static int getPixelOffsetX() {
		// Converts fixed point to pixels, so a viewX of one and a half tiles gives 48.
		return getViewX() * 32 / GameUtil.tileSize;
	}

	/**
	 * Gets the Camera's viewArea's offset into the map.
	 *
	 * @return the viewX
	 */
	public static int getViewX() {
		return viewX;
	}

	/**
	 * Gets the tile offset in y tiles.
	 *
	 * @return the tileRow
	 */
	public static int getTileRow() {
		return viewY / GameUtil.tileSize;
	}

	/**
	 * Gets the exact pixel offset in y pixels.
	 *
	 * @return the pixelRow
	 */
	public static int getPixelOffsetY() {
		return viewY * 32 / GameUtil.tileSize;
	}

	/**
	 * Gets the Camera's viewArea's offset into the map.
	 *
	 * @return the viewY
	 */
	public static int getViewY() {
		return viewY;
	}

	/**
	 * Gets the Camera's viewArea width in tiles.
	 *
	 * @return the levelTilesW
	 */
	public static int getLevelTilesW() {
		return levelTilesW;
	}

	/**
	 * Gets the Camera's viewArea width in tiles.
	 *
	 * @return the viewTilesW
	 */
	public static int getViewTilesW() {
		return viewTilesW;
	}

	/**
	 * Gets the Camera's viewArea height in tiles.
	 *
	 * @return the levelTilesH
	 */
	public static int getLevelTilesH() {
		return levelTilesH;
	}

	/**
	 * Gets the Camera's viewArea height in tiles.
	 *
	 * @return the viewTilesH
	 */
	public static int getViewTilesH() {
		return viewTilesH;
	}
}
