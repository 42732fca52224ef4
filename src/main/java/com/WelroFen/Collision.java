/*
 * Moves boxes against the level's tile grid and against other GameObjects, each check returning
 * what it hit and leaving the distance to pull back in the shared static offsetX or offsetY. The
 * tile sweeps take a box by its horizontal centre and bottom edge, pick a directional scan by the
 * sign of the velocity, and OR together the tile values they pass until one shares a bit with the
 * caller's mask. The entity checks test the moved rectangle against another object's box and
 * compute a correction only when that object's layer has bit 30 set. Results sit in static fields,
 * so read them right after the call, before the next check overwrites them.
 */
package com.WelroFen;

public abstract class Collision {
	/**
	 * Amount to add to the attempted horizontal move so the box ends at the blocking edge rather
	 * than inside it; each horizontal check clears it first.
	 */
	public static int offsetX = 0;
	/**
	 * Vertical counterpart of offsetX, cleared by each vertical check.
	 */
	public static int offsetY = 0;
    /**
     * Position of a notable tile met during the last scan: hitTileX receives the row index (the
     * first argument to getTile) and hitTileY the column, and both keep their old values when no
     * such tile is met.
     */
    public static int hitTileX = 0;
    public static int hitTileY = 0;

    /** Entity-vs-entity overlap test for a horizontal move. */
    public static boolean canReach(GameObject mover, GameObject other, int velocityX) {
        // Passes false so the mover's full box is used, shifted by velocityX.
        return canReachWithin(mover, other, velocityX, false);
    }

    /**
     * Leftward moves scan from the left edge x - width/2 and rightward ones from the right edge,
     * so x is the box's horizontal centre. A zero velocity scans nothing and returns 0, with
     * offsetX still cleared so no stale correction remains.
     */
    public static int sweepHorizontal(int x, int y, int width, int height, int velocityX, short mask) {
        int result = 0;
        offsetX = 0;
        if (velocityX < 0) {
            result = scanVertical(x - (width >> 1), y, height, velocityX, mask);
        } else if (velocityX > 0) {
            result = scanHorizontal((width >> 1) + x, y, height, velocityX, mask);
        }
        return result;
    }

    /**
     * Walks the columns from the leading edge's column to the destination column, ORing into hit
     * every row the box covers in each. It stops after the first column that contains a tile
     * sharing a bit with mask. Tiles 16 or 1024 are recorded in hitTileX/hitTileY, and the last
     * one found wins.
     */
    public static int scanHorizontal(int x, int y, int height, int velocityX, short mask) {
        // The bottom edge is pulled up by tileSize/32 before it becomes a row index, so the row
        // band ends slightly above the exact bottom coordinate.
        int bottom = y - GameUtil.tileSize / 32;
        int rowStart = GameScreen.fixedToIntFloor(y - height);
        int rowEnd = GameScreen.fixedToIntFloor(bottom);
        int colStart = GameScreen.fixedToIntFloor(x);
        int colEnd = GameScreen.fixedToIntFloor(x + velocityX);
        int hit = 0;
        for (int col = colStart; col <= colEnd; col++) {
            for (int row = rowStart; row <= rowEnd; row++) {
                short tile = GameLoop.getLevel().getTile(row, col);
                if (tile == 16 || tile == 1024) {
                    hitTileX = row;
                    hitTileY = col;
                }
                hit |= tile;
            }
            // Example: tiles 16 and 4 in one column give hit 20, and with mask 4 that column stops
            // the sweep even though 16 alone would not.
            if ((mask & hit) != 0) {
                // Distance from the attempted end x + velocityX back to the near edge of the
                // blocking column, less tileSize/32, so the corrected edge stays just short of the
                // tile.
                offsetX = GameScreen.toFixed10(col) - (x + velocityX) - GameUtil.tileSize / 32;
                break;
            }
        }
        return hit;
    }
    
    /**
     * With useTileRect the mover's extra box (x, y, width, height offsets from its tile position)
     * is used as is and velocityX is not applied; otherwise the mover's full box is shifted by
     * velocityX. Returns true on overlap, and false when there is none or the extra box is null.
     */
    public static boolean canReachWithin(GameObject mover, GameObject other, int velocityX, boolean useTileRect) {
        int w;
        int h;
        // Bit 30 of the other object's layer decides whether a push-back distance is computed;
        // without it overlaps are reported with offsetX 0.
        boolean allowVerticalOverlap = (other.getLayer() & 1073741824) != 0;
        int moverX;
        int moverY;
        if (useTileRect) {
            int[] collisionRect = mover.getExtraBox();

            if (collisionRect == null) {
                return false;
            }

            moverX = mover.getTileX() + collisionRect[0];
            moverY = mover.getTileY() + collisionRect[1];
            w      = collisionRect[2];
            h      = collisionRect[3];
        } else {
            moverX = mover.getWorldX() + velocityX;
            // Tile y is the bottom edge, so subtracting the height gives the top edge that
            // overlapsRect takes; targetY is found the same way.
            moverY = mover.getTileY() - mover.getHeight();
            w      = mover.getWidth();
            h      = mover.getHeight();
        }

        int targetX     = other.getWorldX();
        int targetY     = other.getTileY() - other.getHeight();
        int targetWidth = other.getWidth();
        int targetHeight = other.getHeight();
        // Cleared before the test, so a miss or an overlap without bit 30 leaves 0.
        offsetX = 0;

        if (!GameUtil.overlapsRect(moverX, moverY, w, h, targetX, targetY,
                targetWidth, targetHeight)) {
            return false;
        } else if (velocityX >= 0) {
            if (allowVerticalOverlap && velocityX != 0) {
                // Gap from the mover's right edge to other's left edge, less tileSize/32. For
                // example, a mover right edge of 120 and a target left edge of 100, with
                // tileSize/32 of 2, give -22.
                offsetX = targetX - (moverX + w) - GameUtil.tileSize / 32;
            }

            return true;
        } else if (velocityX < 0) {
            if (allowVerticalOverlap) {
                // Pushes the left edge back to other's right edge plus tileSize/32.
                offsetX = targetX + targetWidth - moverX + GameUtil.tileSize / 32;
            }

            return true;
        }
		return false;
    }
    /**
     * Leftward counterpart of scanHorizontal: columns are walked downward from the leading edge's
     * column to the destination column, and tiles 32 or 1024 are recorded in hitTileX/hitTileY.
     */
    public static int scanVertical(int x, int y, int height, int velocityX, short mask) {
        int hit      = 0;
        int bottom   = y - GameUtil.tileSize / 32;
        int rowStart = GameScreen.fixedToIntFloor(y - height);
        int rowEnd   = GameScreen.fixedToIntFloor(bottom);
        int colStart = GameScreen.fixedToIntFloor(x);
        int colEnd   = GameScreen.fixedToIntFloor(x + velocityX);

        for (int col = colStart; col >= colEnd; col--) {
            for (int row = rowStart; row <= rowEnd; row++) {
                short tile = GameLoop.getLevel().getTile(row, col);
                if (tile == 32 || tile == 1024) {
                    hitTileX = row;
                    hitTileY = col;
                }
                hit |= tile;
            }

            if ((mask & hit) != 0) {
            	// toFixed10(col + 1) is the boundary between the blocking column and the one to
            	// its right, so the box ends flush against it; unlike the rightward scan, no
            	// tileSize/32 margin is applied.
            	offsetX = GameScreen.toFixed10(col + 1) - (x + velocityX);
                break;
            }
        }
        return hit;
    }
    /**
     * Downward sweep: rows run from the bottom edge, rounded up and less tileSize/32, to the
     * destination, and each row is scanned across the box's width. Tiles 64 and 128 are slopes: if
     * the destination lies under the slope line, the method returns at once with offsetY set from
     * it, otherwise they are ORed in like any tile. The first tile with any bit of 0x934 is
     * recorded in hitTileX/hitTileY.
     */
    public static int probeRight(int posX, int posY, int width, int velocityY, short mask) {
        int hit = 0;
        boolean first = true;
        int yStart = GameUtil.alignUp(posY) - GameUtil.tileSize / 32;
        int yEnd = posY + velocityY;
        int yStartC = GameScreen.fixedToIntFloor(yStart);
        int yEndC = GameScreen.fixedToIntFloor(yEnd);
        int right = width + posX;
        int xStartC = GameScreen.fixedToIntFloor(posX);
        int xEndC = GameScreen.fixedToIntFloor(right);
        for (int y = yStartC; y <= yEndC; y++) {
            for (int x = xStartC; x <= xEndC; x++) {
                short tile = GameLoop.getLevel().getTile(y, x);
                if (first && (tile & 0x934) != 0) {
                    hitTileX = y;
                    hitTileY = x;
                    first = false;
                }
                if (tile == 64) {
                    // For tile 64, offX is how far the right edge reaches into the tile and offY
                    // is the destination's height above the tile's bottom; the slope is hit when
                    // the edge is inside the tile and offX exceeds offY.
                    int offX = right - GameUtil.tileSize * x;
                    int offY = GameUtil.tileSize - (yEnd - GameUtil.tileSize * y);
                    if (offX < GameUtil.tileSize && offX > offY) {
                        // Lifts the box onto the slope; for example, offX 600 and offY 200 give
                        // offsetY -400 - tileSize/32.
                        offsetY = offY - offX - GameUtil.tileSize / 32;
                        return hit | tile;
                    }
                } else if (tile == 128) {
                    // Tile 128 mirrors this with the left edge: the slope is hit when that edge is
                    // inside the tile and tileSize - offX exceeds offY.
                    int offX = posX - GameUtil.tileSize * x;
                    int offY = GameUtil.tileSize - (yEnd - GameUtil.tileSize * y);
                    if (offX >= 0 && -offX + GameUtil.tileSize > offY) {
                        offsetY = offX - GameUtil.tileSize + offY - GameUtil.tileSize / 32;
                        return hit | tile;
                    }
                }
                hit |= tile;
            }
            if ((mask & hit) != 0) {
                // Pulls the destination back to the top boundary of the blocking row.
                offsetY = GameScreen.toFixed10(y) - (posY + velocityY);
                break;
            }
        }
        return hit;
    }
    /**
     * Upward counterpart for a box whose top edge is posY: rows are walked downward in index from
     * that edge rounded up to the destination rounded down, and there are no slope cases.
     */
    public static int probeLeft(int posX, int posY, int width, int velocityY, short mask) {
        int hit = 0;
        boolean first = true;
        int yStartC = GameScreen.fixedToIntFloor(GameUtil.alignUp(posY));
        int yEndC = GameScreen.fixedToIntFloor(GameUtil.alignDown(posY + velocityY));
        int xStartC = GameScreen.fixedToIntFloor(posX);
        int xEndC = GameScreen.fixedToIntFloor(posX + width);
        for (int y = yStartC; y >= yEndC; y--) {
            for (int x = xStartC; x <= xEndC; x++) {
                short tile = GameLoop.getLevel().getTile(y, x);
                if (first && (tile & 0x934) != 0) {
                    hitTileX = y;
                    hitTileY = x;
                    first = false;
                }
                hit |= tile;
            }
            if ((mask & hit) != 0) {
                // Places the top edge just below the blocking row: that row's lower boundary plus
                // tileSize/32.
                offsetY = GameScreen.toFixed10(y + 1) - (posY + velocityY) + GameUtil.tileSize / 32;
                break;
            }
        }
        return hit;
    }
    public static boolean canLandOn(GameObject mover, GameObject other, int velocityY) {
        return canLandOnWithin(mover, other, velocityY, false);
    }
    /**
     * Vertical mirror of canReachWithin: with useTileRect the extra box is used unmoved, otherwise
     * the box's top is shifted by velocityY.
     */
    public static boolean canLandOnWithin(GameObject mover, GameObject other, int velocityY, boolean useTileRect) {
        boolean allowVerticalOverlap = (other.getLayer() & 1073741824) != 0;
        int moverX;
        int moverY;
        int w;
        int h;
        if (useTileRect) {
            int[] collisionRect = mover.getExtraBox();
            if (collisionRect == null) {
                return false;
            }
            moverX = mover.getTileX() + collisionRect[0];
            moverY = mover.getTileY() + collisionRect[1];
            w      = collisionRect[2];
            h      = collisionRect[3];
        } else {
            moverX = mover.getWorldX();
            moverY = (mover.getTileY() - mover.getHeight()) + velocityY;
            w      = mover.getWidth();
            h      = mover.getHeight();
        }

        int targetX     = other.getWorldX();
        int targetY     = other.getTileY() - other.getHeight();
        int targetWidth = other.getWidth();
        int targetHeight = other.getHeight();
        offsetY = 0;

        if (!GameUtil.overlapsRect(moverX, moverY, w, h, targetX, targetY, targetWidth, targetHeight)) {
            return false;
        } else if (velocityY >= 0) {
            if (allowVerticalOverlap && velocityY != 0) {
                // Gap from the mover's bottom to other's top, less tileSize/32. If pushing back
                // that far would undo more than this move plus the margin, velocityY - tileSize/32
                // is added. With tileSize/32 of 2 and velocityY 10, a target top of 100 and a
                // mover bottom of 115 give -17; since 17 > 12, it becomes -9.
                offsetY = targetY - (moverY + h) - GameUtil.tileSize / 32;
                if (-offsetY > GameUtil.tileSize / 32 + velocityY) {
                    offsetY += velocityY - GameUtil.tileSize / 32;
                }
            }

            return true;
        } else if (velocityY < 0) {
            if (allowVerticalOverlap) {
                // Moves the top edge down to other's bottom edge, with no margin.
                offsetY = targetY + other.getHeight() - moverY;
            }

            return true;
        }
		return false;
    }
    
    /**
     * Downward moves probe from the bottom edge y and upward ones from the top edge y - height,
     * both starting at the left edge x - width/2. Zero velocity returns 0 with offsetY cleared.
     */
    public static int sweepVertical(int x, int y, int width, int height, int velocityY, short mask) {
        int result = 0;
        offsetY = 0;
        if (velocityY > 0) {
            result = probeRight(x - (width >> 1), y, width, velocityY, mask);
        } else if (velocityY < 0) {
            result = probeLeft(x - (width >> 1), y - height, width, velocityY, mask);
        }
        return result;
    }
    public static void reset() {
        offsetX  = 0;
        offsetY = 0;
        hitTileX      = 0;
        hitTileY      = 0;
    }

}
