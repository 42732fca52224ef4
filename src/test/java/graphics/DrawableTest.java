/*
 * Checks that a Drawable paints into a buffer half the view's size and shows it stretched to the
 * view, and that pointer positions are scaled back into buffer pixels. Screen records the clip it
 * is given and the last press, and paints green over the buffer's left half.
 */
package graphics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.TestHost;
import gfx.Graphics;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class DrawableTest
{
	static class Screen extends Drawable
	{
		int clipW, clipH, px, py;

		@Override
		public void paint(Graphics g)
		{
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
			g.setColor(0x00FF00);
			g.fillRect(0, 0, 240, 320);
		}

		@Override
		public void onPointerPressed(int x, int y)
		{
			px = x;
			py = y;
		}
	}

	@Test
	public void paintsItsBufferAndShowsItStretched()
	{
		TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
		Screen s = new Screen();
		host.setContentView(s.getView());
		// Idling the main looper lets the view be laid out before its width is read.
		shadowOf(Looper.getMainLooper()).idle();
		View v = s.getView();
		assertTrue(s.isShown());
		assertEquals(960, v.getWidth());

		s.repaint();
		// serviceRepaints makes the requested paint happen before the clip fields are read.
		s.serviceRepaints();
		assertEquals(480, s.clipW);
		assertEquals(320, s.clipH);

		Bitmap shown = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shown));
		// The view is 960 pixels wide for a 480-pixel buffer, so the green left half ends at view
		// x 480.
		assertEquals(0xFF00FF00, shown.getPixel(470, 600));
		assertEquals(0xFFFFFFFF, shown.getPixel(490, 600));
	}

	@Test
	public void scalesPointersToTheBuffer()
	{
		TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
		Screen s = new Screen();
		host.setContentView(s.getView());
		shadowOf(Looper.getMainLooper()).idle();
		// Halved into the buffer: (480, 600) becomes (240, 300).
		s.pointerPressed(480, 600);
		assertEquals(240, s.px);
		assertEquals(300, s.py);
	}
}
