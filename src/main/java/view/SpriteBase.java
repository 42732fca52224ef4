/*
 * Abstract Drawable base; its constructor keeps no state and its draw paints nothing.
 */
package view;

import graphics.Drawable;
import gfx.Graphics;

public abstract class SpriteBase extends Drawable {

	protected SpriteBase(boolean visible) {
	}

	@Override
	public void draw(Graphics g) {
	}

}
