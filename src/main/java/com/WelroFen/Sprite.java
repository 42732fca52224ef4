/*
 * Plays one cached animation as a stand-alone picture, such as a screen element, rather than as a
 * level object. The mode, fixed at construction, decides what update does. It may replay a random
 * variant, replay a sequence two below frameIndex, or mark the sprite finished, and in scripted
 * mode it also completes the scripted sequence when a sequence is reached. advance moves frames
 * only when looping is set. Drawing can be clipped to the frame size taken from the animation's
 * first hit box.
 */
package com.WelroFen;

import gfx.Graphics;

public class Sprite implements Entity
{
	/**
	 * Normal animation, finished on update
	 */
	static final int MODE_NORMAL = 0,

	/**
	 * Picks a random variant of the sequence on update
	 */
	MODE_RANDOM_LOOP = 1,

	/**
	 * Completes the scripted sequence when its timeout sequence is reached
	 */
	MODE_SCRIPTED = 2,

	/**
	 * Finished on update
	 */
	MODE_COMPLETED = 4,

	/**
	 * Plays the sequence two before the current index on update
	 */
	MODE_MANUAL = 3;

	public Sprite(int cacheIdx, boolean loop, int mode)
	{
		this(cacheIdx, 0, loop, mode);
	}

	public Sprite(int cacheIdx, int seqIdx, boolean loop, int mode)
	{
		this(cacheIdx, seqIdx, loop, true, mode);
	}

	public Sprite(int cacheIdx, int sequence, boolean loopNext, boolean looping, int mode)
	{
		image = CommandQueue.getCachedUnit(cacheIdx);
		animation = new Animation(image, this);
		animation.playSequence(sequence);
		// loopNext true sets the loop start to 0, and false sets it to -1, which update also sets
		// in random-loop mode.
		animation.setLoopStart(loopNext? 0: -1);
		this.mode = mode;

		int[] boxes = animation.getHitBox(0);
		// Without a hit box, frameWidth and frameHeight stay 0, so getX and getY center a
		// zero-size area and clipped drawing shows nothing.
		if (boxes != null)
		{
			frameWidth = boxes[2];
			frameHeight = boxes[3];
		}

		if (this.mode == MODE_RANDOM_LOOP)
		{
			// Each logical sequence owns three consecutive variant slots; for example, sequence 2
			// maps to frameIndex 6, and update then plays 6 plus nextRandom(3).
			frameIndex = sequence * 3;
		}
		this.looping = looping;
	}

	public static void reset()
	{
	}

	public void setFrame(int idx, int start)
	{
		if (mode == MODE_RANDOM_LOOP)
		{
			frameIndex = idx * 3;
		}
		else frameIndex = idx;

		animation.playSequence(frameIndex);
		animation.setLoopStart(start);
	}

	@Override
	public void update()
	{
		switch (mode)
		{
		case MODE_RANDOM_LOOP:
			// on every third sequence pick one of three variants at random
			if (animation.getSequence() % 3 == 0)
			{
				animation.playSequence(frameIndex + GameScreen.getInstance().nextRandom(3));
			}
			else
			{
				animation.playSequence(frameIndex);
			}
			// ensure looping is disabled
			animation.setLoopStart(-1);
			break;

		case MODE_SCRIPTED:
			// Scripted mode falls through on purpose, so it is also marked finished on every
			// update.
			if (animation.getSequence() == ScriptedSequence.timeout) ScriptedSequence.complete();
		case MODE_COMPLETED:
		case MODE_NORMAL:
			finished = true;
			break;

		case MODE_MANUAL:
			// frameIndex must exceed 1 so that the sequence played is at least 0; otherwise
			// nothing changes.
			if (frameIndex > 1) animation.playSequence(frameIndex - 2);
			break;
		}
	}

	public void draw(Graphics g, int x, int y)
	{
		drawWithClip(g, x, y, false);
	}

	public void drawWithClip(Graphics g, int x, int y, boolean enable)
	{
		if (enable)
		{
			// The previous clip is saved so it can be restored after drawing, and the caller's
			// clip is unchanged on return.
			int cpx = g.getClipX();
			int cpy = g.getClipY();
			int cpw = g.getClipWidth();
			int cph = g.getClipHeight();
			g.setClip(x, y, frameWidth, frameHeight);
			animation.draw(g, x, y);
			g.setClip(cpx, cpy, cpw, cph);
		}
		else
		{
			animation.draw(g, x, y);
		}
	}

	@Override
	public int getX()
	{
		// Horizontally centers the frame on the screen; a 100-pixel frame on a 480-pixel screen
		// gives 190.
		return (GameScreen.screenWidth - frameWidth) / 2;
	}

	@Override
	public int getY()
	{
		return (GameScreen.screenHeight - frameHeight) / 2;
	}

	@Override
	public byte getType()
	{
		return 0;
	}

	public int getFrame()
	{
		return animation.getSequence();
	}

	public void advance()
	{
		if (looping) animation.advanceFrame();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public Animation animation;
	public AnimData image;
	public boolean finished;
	public int mode;
	public int frameIndex;
	public boolean looping;

	public int frameWidth, frameHeight;
}
