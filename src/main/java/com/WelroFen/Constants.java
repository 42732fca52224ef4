/*
 * Movement tuning constants, each a fixed fraction or multiple of GameScreen.toFixed10(1),
 * available to any class that implements this interface.
 */
package com.WelroFen;

public interface Constants {

	/**
	 * Speeds per 50 ms step, as fractions of GameScreen.toFixed10(1) (one tile = 32 px). The
	 * divisions truncate.
	 */
	public static final int gravity = GameScreen.toFixed10(1) >> 1;
	/**
	 * Same value as gravity: both shift the unit right by one.
	 */
	public static final int fallSpeed = GameScreen.toFixed10(1) >> 1;
	public static final int runSpeed = GameScreen.toFixed10(1) / 3;
	public static final int walkSpeed = GameScreen.toFixed10(1) / 4;
	public static final int liftSpeed = GameScreen.toFixed10(1) / 4;
	/**
	 * Multiplies by 7 before dividing by 4, so the result truncates only once.
	 */
	public static final int jumpSpeed = GameScreen.toFixed10(1) * 7 / 4;
	public static final int launchSpeed = GameScreen.toFixed10(1) / 3;
	public static final int approachSpeed = GameScreen.toFixed10(1) / 6;
	public static final int bounceSpeed = GameScreen.toFixed10(1) / 8;
	public static final int pushSpeed = GameScreen.toFixed10(1) / 3;
	/**
	 * Shifting right by four takes one sixteenth of the unit, rounding down.
	 */
	public static final int swingScale = GameScreen.toFixed10(1) >> 4;

}
