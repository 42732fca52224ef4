package com.WelroFen;

public final class GameUtil {

	public static long elapsedMillis = 0;
	public static long startTime = 0;
	public static boolean running = false;
	public static long pausedDuration = 0;
	public static long frameMarker = 0;
	public static long frameCounter = 0;

	public static int tileSize = GameScreen.toFixed10(1);

	/**
	 * The result lies in [min, max). wrap(12, 0, 10) is 2 and wrap(-1, 0, 10) is 9. Equal min and
	 * max divide by zero.
	 */
	public static int wrap(int num, int min, int max) {
		num = ((num - min) % (max - min)) + min;

		if (num < min)
			return num + (max - min);

		return num;
	}

	public static void resetTimers() {
		elapsedMillis = 0;
		startTime = 0;
		running = false;
		pausedDuration = 0;
		frameMarker = 0;
		frameCounter = 0;
		tileSize = GameScreen.toFixed10(1);
	}

	/**
	 * The running flag turns repeated start or stop calls into no-ops, so no interval is counted
	 * twice.
	 */
	public static void startTimer() {
		if (!running) {
			running = true;
			startTime = System.currentTimeMillis();
			frameMarker = frameCounter;
		}
	}

	public static void stopTimer() {
		if (running) {
			running = false;
			elapsedMillis += System.currentTimeMillis() - startTime;
			// Adds the frames counted during the run just ended. activeTime subtracts this total
			// from frameCounter.
			pausedDuration += frameCounter - frameMarker;
		}
	}

	public static long elapsedTime() {
		return System.currentTimeMillis() - elapsedMillis;
	}

	public static long activeTime() {
		return (frameCounter - pausedDuration);
	}

	/**
	 * Hours are neither padded nor wrapped, so 3,725,000 ms gives "1:02:05".
	 */
	public static String formatTime(long diff) {
		StringBuffer b = new StringBuffer();
		b.append((int) (diff / (1000 * 60 * 60)));
		b.append(":");

		int k = (int) ((diff / (1000 * 60)) % 60);

		if (k < 10) {
			b.append(0);
		}

		b.append(k);
		b.append(":");
		k = (int) ((diff / 1000) % 60);

		if (k < 10) {
			b.append(0);
		}

		b.append(k);

		return b.toString();
	}

	public static void fillPixels(int[] data, int alpha, int color){
		// The colour's top byte must be 0, since it is ORed into the alpha.
		int mask = alpha << 24;
		mask |= color;
		
		for (int i = 0; i < data.length; i++) {
			data[i] = mask;
		}
	}
	
	public static void setAlpha(int[] data, int alpha){
		// Alpha is raised to at least 10. Pixels with zero alpha keep it, so transparent areas
		// stay transparent.
		alpha = alpha < 10 ? 10 : alpha;
		
		for (int i = 0; i < data.length; i++) {
			if ((data[i] & 0xFF000000) != 0)
			data[i] = (data[i] & 0x00ffffff) | (alpha << 24);
		}
	}
	
	public static boolean overlapsRange(int startA, int endA, int startB,
			int endB) {
		// Ends are inclusive, so ranges or rectangles that only touch count as overlapping.
		return endA >= startB && startA <= endB;
	}

	public static boolean overlapsRect(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		return overlapsRange(x1, x1 + w1, x2, x2 + w2)
				&& overlapsRange(y1, y1 + h1, y2, y2 + h2);
	}

	/**
	 * Align a fixed-point tile value to the start of its tile (round down).
	 *
	 * @param value Value
	 * @return Aligned value
	 */
	public static int alignDown(int value){
        // The mask holds only while tileSize is a power of two.
        return value & ~(tileSize - 1);
    }

    /**
     * Align a fixed-point tile value to the end of its tile (round up).
     *
     * @param value Value
     * @return Aligned value
     */
    public static int alignUp(int value){
        return (value + tileSize - 1) & ~(tileSize - 1);
    }

    /**
     * Interpolate along a line between start and end using a normalized progress 0..tileSize.
     *
     * @param start Start value
     * @param end   End value
     * @param frac  Interpolation fraction
     * @return Value between start and end
     */
    public static int interpolate(int start, int end, int frac){
        // A fraction outside 0..tileSize clamps to an end. At tileSize/2 the result is the
        // midpoint, truncated toward zero.
        if (frac < 0)
            return start;

        if (frac >= tileSize)
            return end;

        int delta = end - start;
        return start + (int) ((long) delta * frac / tileSize);
    }

	/**
     * Interpolate then round the result down to a multiple of the given step.
     *
     * @param start Start value
     * @param end   End value
     * @param frac  Interpolation fraction
     * @param tsize Step size
     * @return Interpolated/aligned fraction
     */
    public static int interpolateSnapped(int start, int end, int frac, int tsize){
        // A non-positive step skips snapping. Otherwise 37 with step 8 gives 32, and negative
        // values round toward zero.
        return tsize > 0 ? (interpolate(start, end, frac) / tsize) * tsize : interpolate(start, end, frac);
    }
}
