/*
 * Checks the gfx Image and Graphics layer on real bitmaps: PNG decoding from a byte range,
 * drawRegion's transforms and anchors, clip setting against clip intersecting, and drawRGB with
 * and without alpha blending.
 */
package gfx;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest
{
	private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF;

	/** A 3x2 PNG: red green blue over three whites. */
	private static Image source()
	{
		Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		b.setPixels(new int[] {R, G, B, W, W, W}, 0, 3, 0, 0, 3, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		byte[] png = out.toByteArray();
		// The PNG sits at offset 2 in a longer array, so createImage must decode from the given
		// offset and length, not from the array's start.
		byte[] padded = new byte[png.length + 4];
		System.arraycopy(png, 0, padded, 2, png.length);
		return Image.createImage(padded, 2, png.length);
	}

	private static int[] pixels(Image img, int x, int y, int w, int h)
	{
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}

	@Test
	public void decodesAPngAndReadsItsPixels()
	{
		Image img = source();
		assertEquals(3, img.getWidth());
		assertEquals(2, img.getHeight());
		assertArrayEquals(new int[] {R, G, B, W, W, W}, pixels(img, 0, 0, 3, 2));
		assertArrayEquals(new int[] {W}, pixels(Image.createImage(4, 4), 3, 3, 1, 1));
	}

	@Test
	public void drawRegionTurnsAndAnchorsTheRegion()
	{
		Image src = source();
		// ROT90: the top row (red green blue) becomes the right column, read top to bottom.
		Image dst = Image.createImage(8, 8);
		// Transform 5 anchored bottom-right at (4, 4): the turned region is 2 wide and 3 tall, so
		// it covers x 2-3 and y 1-3, whites on the left.
		dst.getGraphics().drawRegion(src, 0, 0, 3, 2, 5, 4, 4, Graphics.BOTTOM | Graphics.RIGHT);
		assertArrayEquals(new int[] {W, R, W, G, W, B}, pixels(dst, 2, 1, 2, 3));
		// MIRROR of the top row, centred on x 4.
		dst = Image.createImage(8, 8);
		// A 3-wide region centred on x 4 starts at 4 - 1 = 3, so reading from x 2 gives white, the
		// reversed row, white.
		dst.getGraphics().drawRegion(src, 0, 0, 3, 1, 2, 4, 0, Graphics.HCENTER | Graphics.TOP);
		assertArrayEquals(new int[] {W, B, G, R, W}, pixels(dst, 2, 0, 5, 1));
		// MIRROR_ROT180 flips rows only; ROT180 turns both ways.
		dst = Image.createImage(8, 8);
		// Anchor 20 places each region's top-left at its point: x 0-2 and x 4-6, with x 3 left
		// white between them.
		dst.getGraphics().drawRegion(src, 0, 0, 3, 2, 1, 0, 0, 20);
		dst.getGraphics().drawRegion(src, 0, 0, 3, 2, 3, 4, 0, 20);
		assertArrayEquals(new int[] {W, W, W, W, W, W, W, R, G, B, W, B, G, R}, pixels(dst, 0, 0, 7, 2));
	}

	@Test
	public void setClipReplacesAndClipRectIntersects()
	{
		Image dst = Image.createImage(6, 1);
		Graphics g = dst.getGraphics();
		g.setColor(0x0000FF);
		g.setClip(0, 0, 2, 1);
		g.setClip(2, 0, 3, 1);
		// The second setClip replaces the first (x 2-4); clipRect(3, 0, 5, 1) intersects that to x
		// 3-4, so the full-width fill paints only two pixels.
		g.clipRect(3, 0, 5, 1);
		assertEquals(3, g.getClipX());
		assertEquals(2, g.getClipWidth());
		g.fillRect(0, 0, 6, 1);
		assertArrayEquals(new int[] {W, W, W, B, B, W}, pixels(dst, 0, 0, 6, 1));
	}

	@Test
	public void drawRgbBlendsByAlphaOnlyWhenAsked()
	{
		Image dst = Image.createImage(2, 1);
		int[] half = {0x80FF0000};
		// Blended onto white, half-alpha red keeps red at 0xFF and brings green to about 0x7F;
		// unblended, the pixel is written as opaque red.
		dst.getGraphics().drawRGB(half, 0, 1, 0, 0, 1, 1, true);
		dst.getGraphics().drawRGB(half, 0, 1, 1, 0, 1, 1, false);
		int[] px = pixels(dst, 0, 0, 2, 1);
		assertEquals(0xFF, px[0] >> 16 & 0xFF);
		assertEquals(0x7F, px[0] >> 8 & 0xFF, 1);
		assertEquals(R, px[1]);
	}
}
