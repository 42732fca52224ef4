/*
 * Base class for objects placed in a level. It stores a position and size in the game's
 * fixed-point units, plus a hit box and an optional second box. For drawing it converts these to
 * screen pixels relative to Camera, and for Collision sweeps it turns them into a center point.
 * applyFrame advances the Animation and, when asked, reloads the hit box, width and height from
 * the current frame's boxes; draw and the collision queries then read those values. update and
 * canCollideWith do nothing here, and canCollideWith always answers false.
 */
package com.WelroFen;

import gfx.Graphics;

public abstract class GameObject implements Entity {
	/**
	 * id and type both receive the type argument, and kind starts at 0, so getType returns 0 until
	 * a caller changes kind.
	 */
	public GameObject(int type, int slot)
	{
		hitBox = new int[] { 0, 0, 0, 0 };
		kind = 0;
		priority = 4;
		id = type;
		facing = 0;
		this.type = type;
		this.slot = slot;
	}

	public static void reset() {
		
	}
	
	public int getLayer() {
		return layer;
	}
	
	public int getTileX() {
		return tileX;
	}
	
	/**
	 * hitBox[0] is the box's left offset from tileX, so this is the box's left edge. The
	 * constructor sets it to 0, so the edge equals tileX until applyFrame loads a box.
	 */
	public int getWorldX() {
		return tileX + hitBox[0];
	}

	public int getTileY() {
		return tileY;
	}

	public int getOriginY() {
		return originY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getId()
	{
		return id;
	}

	public int getFacing()
	{
		return facing;
	}

	public int[] getExtraBox() {
		return extraBox;
	}

	/**
	 * kind is narrowed to a byte, so values above 127 wrap to negative numbers.
	 */
	@Override
	public byte getType()
	{
		return (byte) kind;
	}

	/** Returns the horizontal screen position, in pixels. */
	@Override
	public int getX()
	{
		// The offset from the camera is scaled by 32 and then rounded back to whole pixels by
		// fixedToIntRound.
		return GameScreen.fixedToIntRound((tileX - Camera.getViewX()) * 32);
	}

	/**
	 * Collision receives the horizontal center of the box (left edge plus half the width) and the
	 * bottom position tileY.
	 */
	public int queryHorizontal(int velocityX, short mask) {
		return Collision.sweepHorizontal((getWorldX() + getWidth() / 2), getTileY(),
				getWidth(), getHeight(), velocityX, mask);
	}

	public void setLayer(int i) {
		layer = i;
	}

	public void draw(Graphics g) {
		if (animation != null)
			animation.draw(g);
		if ((DebugOverlay.debugFlags & 2) != 0) {
			g.setColor(0xffff);
			// Fills the hit box in screen pixels. Its top is tileY minus height, because tileY is
			// the bottom of the box.
			g.fillRect(GameScreen.fixedToIntRound((getWorldX() - Camera.getViewX()) * 32), GameScreen.fixedToIntRound((tileY - Camera.getViewY() - height) * 32), GameScreen.fixedToIntFloor(getWidth() * 32), GameScreen.fixedToIntFloor(getHeight() * 32));
			// Unlike the hit box, extraBox is placed relative to tileX rather than the hit box's
			// left edge, and its offsets are added directly to the position.
			if (extraBox != null) {
				int i = GameScreen.fixedToIntRound((tileX + extraBox[0] - Camera.getViewX()) * 32);
				int j = GameScreen.fixedToIntRound((tileY + extraBox[1] - Camera.getViewY()) * 32);
				int k = GameScreen.fixedToIntFloor(extraBox[2] * 32);
				int l = GameScreen.fixedToIntFloor(extraBox[3] * 32);
				g.setColor(0xff0000);
				g.fillRect(i, j, k, l);
			}
		}
	}

	public boolean canCollideWith(GameObject other) {
		return false;
	}

	/** Returns the vertical screen position, in pixels. */
	@Override
	public int getY()
	{
		return GameScreen.fixedToIntRound((tileY - Camera.getViewY()) * 32);
	}

	public int queryVertical(int velocityY, short mask) {
		return Collision.sweepVertical((getWorldX() + getWidth() / 2), getTileY(),
				getWidth(), getHeight(), velocityY, mask);
	}

	/**
	 * When flag is false, only the animation frame advances and the boxes keep their last values.
	 */
	public void applyFrame(boolean flag) {
		if (animation != null) {
			animation.advanceFrame();
			if (flag) {
				int pointsFound = animation.countHitFrames();
				if (pointsFound > 0) {
					hitBox = animation.getFrameBoxes(0);
					setWidth(hitBox[2]);
					// The frame box's second entry is a negative upward offset, so it is negated
					// into a positive height; for example, an entry of -20 gives height 20.
					setHeight(-hitBox[1]);
					if (pointsFound > 1) {
						extraBox = animation.getFrameBoxes(1);
					} else {
						extraBox = null;
					}
				}
			}
		}
	}

	public void setParent(GameObject entity) {
		parent = entity;
	}

	@Override
	public void update() {
	}

	/**
	 * An index of -1 keeps the current animation, which may still be null; draw and applyFrame
	 * skip a null animation.
	 */
	public void loadAnimation(int index) {
		if (index != -1) {
			animation = new Animation(
					CommandQueue.getCachedUnit(index), this);
		}
	}

	public void setTileX(int i) {
		tileX = i;
	}

	public void setWidth(int i) {
		width = i;
	}

	public void setHeight(int i) {
		height = i;
	}

	public void setPixelX(int px)
	{
		// Converts the pixel coordinate with toFixed10 and then adds half of GameUtil.tileSize, so
		// the stored tileX sits half a tile to the right of the converted value.
		tileX = GameScreen.toFixed10(px) + (GameUtil.tileSize >> 1);
	}

	public void setPixelY(int i)
	{
		// The pixel Y is moved down by one before conversion, so tileY sits one pixel below the
		// given row.
		tileY = GameScreen.toFixed10(i + 1);
	}

	public void setFacing(int newFacing) {
		facing = newFacing;
	}

	public void setState(int newState) {
		state = newState;
	}

	public void refresh() {
		applyFrame(true);
	}

	/**
	 * The frame box copied in by applyFrame: entries 0 and 1 are the left and top offsets, and
	 * entry 2 is the width.
	 */
	public int hitBox[];
	public GameObject parent;
	public int layer;
	public int tileX;
	public int width;
	public int tileY;
	public int height;
	public int facing;
	public int state;
	public int originY;
	public int id;
	public int type;
	public int slot;
	public int kind;
	public int priority;
	public int extraBox[];
	public Animation animation;
}
