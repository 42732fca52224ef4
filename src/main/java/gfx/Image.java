package gfx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * A MIDP image over a Bitmap: created blank (mutable, white) or decoded from bytes (immutable).
 */
public class Image
{
	private final Bitmap bitmap;

	private Image(Bitmap bitmap)
	{
		// Drawn pixel for pixel: a density would make drawBitmap rescale.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		this.bitmap = bitmap;
	}

	public static Image createImage(int width, int height)
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFFFFFF);
		return new Image(b);
	}

	public static Image createImage(byte[] data, int offset, int length)
	{
		Bitmap b = BitmapFactory.decodeByteArray(data, offset, length);
		if(b == null) throw new IllegalArgumentException("undecodable image");
		return new Image(b);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}

	public Graphics getGraphics()
	{
		return new Graphics(new Canvas(bitmap));
	}

	public void getRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height)
	{
		bitmap.getPixels(rgb, offset, scan, x, y, width, height);
	}
}
