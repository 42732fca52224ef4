package com.WelroFen;

/**
 * Object with a position, a type and a per-frame update.
 */
public interface Entity {

    /**
     * The type is a byte, so codes lie in -128..127.
     */
    byte   getType();
	void update();
	int getX();
	int getY();
	
}
