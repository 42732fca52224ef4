package com.WelroFen;

public interface Constants {

	/**
	 * Fractions of GameScreen.toFixed10(1). The divisions truncate, and the _B and _C names hold
	 * the same values as their plain counterparts.
	 */
	public static final int FIXED_HALF = GameScreen.toFixed10(1) >> 1;
	public static final int FIXED_THIRD = GameScreen.toFixed10(1) / 3;
	public static final int FIXED_QUARTER = GameScreen.toFixed10(1) / 4;
	public static final int FIXED_QUARTER_B = GameScreen.toFixed10(1) / 4;
	public static final int FIXED_SEVEN_QUARTERS = GameScreen.toFixed10(1) * 7 / 4;
	public static final int FIXED_THIRD_B = GameScreen.toFixed10(1) / 3;
	public static final int FIXED_SIXTH = GameScreen.toFixed10(1) / 6;
	public static final int FIXED_EIGHTH = GameScreen.toFixed10(1) / 8;
	public static final int FIXED_THIRD_C = GameScreen.toFixed10(1) / 3;
	public static final int FIXED_SIXTEENTH = GameScreen.toFixed10(1) >> 4;

}
