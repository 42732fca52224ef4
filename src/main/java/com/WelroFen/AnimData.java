package com.WelroFen;

/**
 * looping comes only from the constructor. image starts at zero and every table at null until
 * assigned.
 */
public class AnimData {
    public int image;
    public int[] arcs;
    public int[] lines;
    public int[] rects;
    public int[] roundRects;

    public short[] sequenceRanges;
    public short[] frameData;
    public short[] frameCommandRanges;
    public short[] commands;
    public short[] moduleBounds;
    public short[] hitBoxSizes;
    public short[] moduleStarts;

    public AnimData(boolean flag) {
        this.looping = flag;
    }

    public static void resetAll() {
    }

    public boolean looping;
}
