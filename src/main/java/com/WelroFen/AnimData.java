package com.WelroFen;

/**
 * looping comes only from the constructor. count starts at zero and every table at null until
 * assigned.
 */
public class AnimData {
    public int count;
    public int[] intTableE;
    public int[] intTableF;
    public int[] intTableG;
    public int[] intTableH;

    public short[] shortTableA;
    public short[] shortTableB;
    public short[] shortTableC;
    public short[] shortTableD;
    public short[] shortTableI;
    public short[] shortTableJ;
    public short[] shortTableK;

    public AnimData(boolean flag) {
        this.looping = flag;
    }

    public static void resetAll() {
    }

    public boolean looping;
}
