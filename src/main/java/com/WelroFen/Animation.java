package com.WelroFen;

import gfx.Graphics;

/**
 * Sprite animation playback and hit box evaluation.
 * 
 * <p>This class steps through sprite sequences and frames, draws the animation
 * data, and computes hit boxes.
 */
public class Animation {

	// Odd primitive types in the frame command stream; 15 marks a hit box.
	public final byte typeArc = 0x01,
			typeFilledArc = 0x03,
			typeLine = 0x05,
			typeRect = 0x07,
			typeFilledRect = 0x09,
			typeRoundRect = 0x0B,
			typeFilledRoundRect = 0x0D,
			typeHitBox = 0x0F;

	public AnimData data;
	public Entity player;
	public int sequence, frameIndex, frameTicks, frameCount, frameBase;
	public boolean reverse;
	/**
	 * Defaults to 0, so a sequence wraps around rather than ending; only a negative value lets it
	 * reach onSequenceEnd.
	 */
	public int loopStart;

	public Animation(AnimData data, Entity player) {
		this.data = data;
		this.player = player;
	}

	/**
	 * Starts a sequence playing forward from its first frame.
	 */
	public void playSequence(int sequence) {
		playSequenceFlipped(sequence, true);
	}

	public static void reset() {
	}

	/**
	 * Starts a sequence, optionally playing forward or backward.
	 */
	public void playSequenceFlipped(int sequence, boolean direction) {
		this.sequence = sequence;
		this.reverse = direction;
		// Two entries per sequence: sequence 3 reads entries 6 and 7, and a range of 10 to 14
		// gives frameCount 5.
		int ptr = sequence << 1;
		// Each sequence stores a start/end frame index in `data.sequenceRanges`.
		frameCount = data.sequenceRanges[ptr + 1] - data.sequenceRanges[ptr] + 1;
		// True starts at frame 0 and advanceFrame then counts up; false starts at the last frame
		// and counts down.
		setFrameIndex(direction ? 0 : frameCount - 1);
		onFrameChange();
	}

	public void draw(Graphics g) {
		drawCommands(g, 0, 0, true);
	}

	/**
	 * Draws the current frame offset by (x, y).
	 */
	public void draw(Graphics g, int x, int y) {
		drawCommands(g, x, y, false);
	}

	/**
	 * Draws a single frame entry using the frame-specific modular mapping.
	 */
	public void drawFrame(Graphics g, int x, int y, byte type, int frame, byte flip, boolean applyOffset) {
		// Four shorts per frame: a and b offset the image, c and d are the module width and
		// height.
		int p = frame << 2;
		short[] frames = data.moduleBounds;
		// Each frame stores a local bounds box used to align the frame bitmap.
		int a = frames[p], b = frames[p + 1];
		short c = frames[p + 2], d = frames[p + 3];
		byte flip2 = getFlip();
		// Matching flips cancel out; otherwise a zero on either side leaves the other's value.
		if (flip == flip2) {
			flip = 0;
		} else if (flip != 0 && flip2 != 0) {
			// Combining horizontal and vertical mirroring is not supported here.
			System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
			return;
		} else {
			flip += flip2;
		}

		// Mirror the position about the entity origin: x 5 with width 10 becomes -15, so the span
		// 5..15 maps to -15..-5.
		if (flip2 == 1) {
			x = -x - c;
		} else if (flip2 == 2) {
			y = -y - d;
		}

		if (flip == 1) {
			// Mirror the source offset against the metric's extent: extent 64, c 10 and a 4 give
			// 50.
			a = GameScreen.getInstance().getFrameMetric(data.image, 0, 0, 0) - c - a;
		} else if (flip == 2) {
			b = GameScreen.getInstance().getFrameMetric(data.image, 0, 0, 1) - d - b;
		}

		if (applyOffset) {
			x += getOffsetX();
			y += getOffsetY();
		}

		// The clip limits drawing to the c by d module; drawCommands restores the earlier clip
		// afterwards.
		g.clipRect(x, y, c, d);
		if (flip == 0) {
			// Subtract local bounds so each frame is placed around its pivot point.
			GameScreen.getInstance().drawSpriteTransformed(g, data.image, 0, 0, x - a, y - b, 20);
		} else if (flip == 1) {
			GameScreen.getInstance().drawSpriteTransformed(g, data.image, 0, 4, x - a, y - b, 20);
		} else if (flip == 2) {
			GameScreen.getInstance().drawSpriteTransformed(g, data.image, 0, 6, x - a, y - b, 20);
		}
	}

	/**
	 * Draws a primitive entry from the current frame command stream.
	 */
	public void drawEntry(Graphics g, int x, int y, int param, byte type, boolean palette) {
		if ((type & 1) == 0) {
			// Even types draw a frame image; bits 1-2 hold its flip.
			drawFrame(g, x, y, (byte) ((type & 0xF8) >> 3), param, (byte) (((byte) (type & 7)) >> 1), palette);
		} else if (type == typeArc || type == typeFilledArc) {
			// Five values per arc: width, height, two arc values and color. Type 3 fills, type 1
			// outlines.
			int p = param * 5;
			drawArc(g, x, y, data.arcs[p], data.arcs[p + 1], data.arcs[p + 2], data.arcs[p + 3], data.arcs[p + 4], type == typeFilledArc, palette);
			return;
		} else if (type == typeLine) {
			int p = param * 3;
			// The line runs from the command's offset to the stored end point, which the command
			// offset does not shift.
			drawLine(g, x, y, data.lines[p], data.lines[p + 1], data.lines[p + 2], palette);
			return;
		} else if (type == typeRect || type == typeFilledRect) {
			int p = param * 3;
			// Three values per rectangle: width, height and color.
			drawRect(g, x, y, data.rects[p], data.rects[p + 1], data.rects[p + 2], type == typeFilledRect, palette);
			return;
		} else if (type == typeRoundRect || type == typeFilledRoundRect) {
			int p = param * 5;
			drawRoundRect(g, x, y, data.roundRects[p], data.roundRects[p + 1], data.roundRects[p + 2], data.roundRects[p + 3], data.roundRects[p + 4], type == typeFilledRoundRect, palette);
		}
	}

	/**
	 * Draws an arc primitive, outlined or filled.
	 */
	public void drawArc(Graphics g, int x, int y, int width, int height, int arcX, int arcY, int color, boolean fill, boolean applyOffset) {
		byte flip = getFlip();
		if (flip == 1) {
			x = -x - width;
		} else if (flip == 2) {
			y = -y - height;
		}

		if (applyOffset) {
			x += getOffsetX();
			y += getOffsetY();
		}

		g.setColor(color);
		if (fill) {
			g.fillArc(x, y, width, height, arcX, arcY);
		} else {
			g.drawArc(x, y, width, height, arcX, arcY);
		}
	}

	/**
	 * Draws a line primitive.
	 */
	public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color, boolean applyOffset) {
		byte flip = getFlip();
		if (flip == 1) {
			x1 = -x1;
			x2 = -x2;
		} else if (flip == 2) {
			y1 = -y1;
			y2 = -y2;
		}

		if (applyOffset) {
			x1 += getOffsetX();
			x2 += getOffsetX();
			y1 += getOffsetY();
			y2 += getOffsetY();
		}

		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws a rectangle primitive used by the animation data format.
	 */
	public void drawRect(Graphics g, int x, int y, int width, int height, int color, boolean fill, boolean applyOffset) {
		g.setColor(color);

		byte flip = getFlip();
		if (flip == 1) {
			x = -x - width;
		} else if (flip == 2) {
			y = -y - height;
		}

		if (applyOffset) {
			x += getOffsetX();
			y += getOffsetY();
		}

		if (fill) {
			g.fillRect(x, y, width, height);
		} else {
			g.drawRect(x, y, width, height);
		}
	}

	/**
	 * Iterates a frame's command stream and invokes the appropriate draw helper.
	 */
	public void drawCommands(Graphics g, int x, int y, boolean applyOffset) {
		int ptr = data.frameCommandRanges[frameBase << 1];
		int ptr_end = data.frameCommandRanges[(frameBase << 1) + 1];

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		while (ptr < ptr_end) {
			// Frame record stream: [primitive_index, dx, dy, primitive_type].
			int param = data.commands[ptr++];
			int cx, cy;
			// With applyOffset, x and y are ignored and the helpers add the entity position;
			// without it, x and y are added here and the helpers add nothing.
			if (applyOffset) {
				cx = data.commands[ptr++];
				cy = data.commands[ptr++];
			} else {
				cx = x + data.commands[ptr++];
				cy = y + data.commands[ptr++];
			}
			int type = data.commands[ptr++];
			drawEntry(g, cx, cy, param, (byte) type, applyOffset);
			// Restore the clip after every entry because drawFrame narrows it.
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Sets the current frame index and refreshes cached frame metadata.
	 */
	public void setFrameIndex(int frameIndex) {
		// `frameIndex` is relative to the active sequence; `frameBase` is the
		// frame entry it resolves to in `data.frameData`.
		this.frameIndex = frameIndex;
		this.frameTicks = 0;
		int ptr = data.sequenceRanges[sequence << 1] + frameIndex;
		// Four entries per frame: the first names the frame entry, and the second is the tick
		// count that advanceFrame reads.
		this.frameBase = data.frameData[ptr << 2];
	}

	/**
	 * Draws a rounded rectangle primitive, outlined or filled.
	 */
	public void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcX, int arcY, int color, boolean fill, boolean applyOffset) {
		byte flip = getFlip();
		if (flip == 1) {
			x = -x - width;
		} else if (flip == 2) {
			y = -y - height;
		}

		if (applyOffset) {
			x += getOffsetX();
			y += getOffsetY();
		}

		g.setColor(color);
		if (fill) {
			g.fillRoundRect(x, y, width, height, arcX, arcY);
		} else {
			g.drawRoundRect(x, y, width, height, arcX, arcY);
		}
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setLoopStart(int loopStart) {
		this.loopStart = loopStart;
	}

	/**
	 * Counts how many hit-box primitives exist in the current frame.
	 */
	public int countHitFrames() {
		int ptr = data.frameCommandRanges[frameBase << 1];
		int ptr_end = data.frameCommandRanges[(frameBase << 1) + 1];

		int c = 0;
		while (ptr < ptr_end) {
			ptr += 3;
			// Hit boxes are encoded with `typeHitBox` as their primitive type.
			if (((byte) data.commands[ptr++]) == typeHitBox) {
				c++;
			}
		}

		return c;
	}

	/**
	 * Returns the rect {x, y, width, height} of the given hit-box primitive in
	 * the current frame, or null if there is none.
	 */
	public int[] getHitBox(int box_index) {
		int ptr = data.frameCommandRanges[frameBase << 1];
		int ptr_end = data.frameCommandRanges[(frameBase << 1) + 1];

		int[] res = new int[4];
		int c = -1;
		while (ptr < ptr_end) {
			int param = data.commands[ptr++], x = data.commands[ptr++], y = data.commands[ptr++];
			// Hit boxes are encoded with typeHitBox in the frame command stream.
			int type = (byte) data.commands[ptr++];
			// box_index counts hit-box entries only, starting at 0; a negative or too-large index
			// yields null.
			if (type == typeHitBox && ++c == box_index) {
				// Two sizes per box: width, then height.
				int ptr2 = param << 1;
				res[2] = data.hitBoxSizes[ptr2];
				res[3] = data.hitBoxSizes[ptr2 + 1];
				byte flip = getFlip();
				if (flip == 1) {
					res[0] = -x - res[2];
					res[1] = y;
				} else if (flip == 2) {
					res[1] = -y - res[3];
					res[0] = x;
				} else {
					res[0] = x;
					res[1] = y;
				}

				return res;
			}
		}

		return null;
	}

	/**
	 * Advances frame timing and moves to the next frame or ends the sequence.
	 */
	public void advanceFrame() {
		int ptr = data.sequenceRanges[sequence << 1] + frameIndex;
		if (frameTicks < data.frameData[(ptr << 2) + 1]) {
			frameTicks++;
		} else {
			if (reverse) {
				// reverse true counts frameIndex up; at the last frame it jumps to loopStart or
				// ends.
				if (frameIndex >= frameCount - 1) {
					if (loopStart < 0) {
						onSequenceEnd();
						return;
					}
					frameIndex = loopStart - 1;
				}
				setFrameIndex(frameIndex + 1);
			} else {
				// Counting down: without a loop, frame 0 ends the sequence; reaching loopStart
				// wraps to the last frame.
				if (loopStart < 0 && frameIndex == 0) {
					onSequenceEnd();
					return;
				}
				if (loopStart >= 0 && frameIndex == loopStart) {
					frameIndex = frameCount;
				}
				setFrameIndex(--frameIndex);
			}
			ptr = data.sequenceRanges[sequence << 1] + frameIndex;
			// setFrameIndex reset frameTicks to 0, so every frame after the first starts at 1 and
			// lasts one call less.
			frameTicks++;
		}
	}

	/**
	 * Returns hit box data converted to fixed-point units.
	 */
	public int[] getFrameBoxes(int index) {
		// index must name an existing hit box; see countHitFrames().
		int[] boxes = getHitBox(index);
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = GameScreen.toFixed10(boxes[i]) / 32;
		}
		return boxes;
	}

	public int getOffsetX() {
		return player.getX();
	}

	public int getOffsetY() {
		return player.getY();
	}

	/**
	 * The entity's type serves as the flip: 0 draws as is, 1 mirrors x, 2 mirrors y.
	 */
	public byte getFlip() {
		return player.getType();
	}

	public void onFrameChange() {
	}
	
	public void onSequenceEnd() {
		player.update();
	}
}
