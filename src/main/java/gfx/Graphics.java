/*
 * Graphics draws on one Android Canvas with a shared Paint, and text uses the current Font's own
 * Paint. The constructor saves the canvas state, so setClip can restore to it and apply a fresh
 * clip, while clipRect narrows both the canvas and the tracked clip fields the getters report. The
 * anchor helpers move a point given at an anchor to the top-left corner that the Canvas calls
 * expect, for images, turned regions and text.
 */
package gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on a Canvas the way a MIDP Graphics does: colours are 0xRRGGBB and always opaque, the
 * clip is a rectangle, and anchors place images and text.
 */
public class Graphics
{
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private final Canvas canvas;
	private final Paint paint = new Paint();
	private Font font = Font.getDefaultFont();
	private int clipX, clipY, clipW, clipH;
	/**
	 * The save depth taken in the constructor; setClip restores to it, dropping every clip set
	 * since, including those from clipRect.
	 */
	private final int saveCount;
	/** Reused by drawRGB; made again when a larger block is drawn. */
	private Bitmap rgbBitmap;

	public Graphics(Canvas canvas)
	{
		this.canvas = canvas;
		saveCount = canvas.save();
		clipW = canvas.getWidth();
		clipH = canvas.getHeight();
		paint.setAntiAlias(false);
		paint.setColor(0xFF000000);
	}

	public void setColor(int rgb)
	{
		// Any alpha bits passed in are replaced, so 0x00FF00 becomes 0xFF00FF00.
		paint.setColor(0xFF000000 | rgb);
	}

	public void setColor(int r, int g, int b)
	{
		// Each part is masked to 0 to 255, so r = 256 wraps to 0.
		setColor((r & 255) << 16 | (g & 255) << 8 | (b & 255));
	}

	public void setFont(Font font)
	{
		this.font = (font == null) ? Font.getDefaultFont() : font;
	}

	public Font getFont()
	{
		return font;
	}

	public void fillRect(int x, int y, int w, int h)
	{
		// A zero or negative size draws nothing.
		if(w <= 0 || h <= 0) return;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawRect(int x, int y, int w, int h)
	{
		if(w < 0 || h < 0) return;
		// Four 1-pixel strips cover w + 1 by h + 1 pixels, so w = 0 and h = 0 still draw one
		// pixel.
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		paint.setStyle(Paint.Style.STROKE);
		// Width 0 is the Android hairline, one pixel wide.
		paint.setStrokeWidth(0);
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
		// Android leaves out the last pixel of a line; MIDP draws both ends.
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
	}

	public void fillArc(int x, int y, int w, int h, int start, int arc)
	{
		paint.setStyle(Paint.Style.FILL);
		// MIDP angles run counter-clockwise and Android angles clockwise, hence the negation;
		// start 90 with arc 90 fills the wedge from 12 o'clock to 9 o'clock.
		canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, true, paint);
	}

	public void drawArc(int x, int y, int w, int h, int start, int arc)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, false, paint);
	}

	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah)
	{
		paint.setStyle(Paint.Style.FILL);
		// MIDP gives the corner arc's full width and height, and Android wants radii, hence the
		// halving.
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), aw / 2f, ah / 2f, paint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), aw / 2f, ah / 2f, paint);
	}

	/** Replaces the clip (Region.Op.REPLACE is refused from API 28, so the saved state is restored). */
	public void setClip(int x, int y, int w, int h)
	{
		canvas.restoreToCount(saveCount);
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/** Intersects the clip with the rectangle. */
	public void clipRect(int x, int y, int w, int h)
	{
		// The tracked clip is intersected here so the getters match the canvas; clip (0, 0, 480,
		// 320) with (400, 300, 200, 100) gives x 400, y 300, w 80, h 20, and no overlap gives a
		// width or height of 0.
		int x2 = Math.min(clipX + clipW, x + w);
		int y2 = Math.min(clipY + clipH, y + h);
		clipX = Math.max(clipX, x);
		clipY = Math.max(clipY, y);
		clipW = Math.max(0, x2 - clipX);
		clipH = Math.max(0, y2 - clipY);
		canvas.clipRect(x, y, x + w, y + h);
	}

	public int getClipX() { return clipX; }
	public int getClipY() { return clipY; }
	public int getClipWidth() { return clipW; }
	public int getClipHeight() { return clipH; }

	private static int anchorX(int x, int w, int anchor)
	{
		// HCENTER is tested before RIGHT, so it wins when both are set; x 100 with w 30 gives 85.
		if((anchor & HCENTER) != 0) return x - w / 2;
		if((anchor & RIGHT) != 0) return x - w;
		return x;
	}

	private static int anchorY(int y, int h, int anchor)
	{
		if((anchor & VCENTER) != 0) return y - h / 2;
		if((anchor & BOTTOM) != 0) return y - h;
		return y;
	}

	public void drawImage(Image img, int x, int y, int anchor)
	{
		Bitmap b = img.getBitmap();
		canvas.drawBitmap(b, anchorX(x, b.getWidth(), anchor), anchorY(y, b.getHeight(), anchor), null);
	}

	/**
	 * Draws a region of src turned by a MIDP transform (0 NONE, 1 MIRROR_ROT180, 2 MIRROR,
	 * 3 ROT180, 4 MIRROR_ROT270, 5 ROT90, 6 ROT270, 7 MIRROR_ROT90); the anchor applies to the
	 * turned size.
	 */
	public void drawRegion(Image src, int xs, int ys, int w, int h, int transform, int xd, int yd, int anchor)
	{
		if(w <= 0 || h <= 0) return;
		// Transforms 4 to 7 turn by a quarter, so width and height swap for anchoring.
		boolean swap = transform >= 4;
		int tw = swap ? h : w;
		int th = swap ? w : h;
		// Each row: where region-local (x, y) goes, as x' = a*x + b*y + c, y' = d*x + e*y + f.
		float[] m;
		switch(transform)
		{
			// Each matrix also shifts the turned region back into 0..tw by 0..th; in case 5 the
			// corner (0, h) maps to (0, 0).
			case 1: m = new float[] {1, 0, 0, 0, -1, h}; break;
			case 2: m = new float[] {-1, 0, w, 0, 1, 0}; break;
			case 3: m = new float[] {-1, 0, w, 0, -1, h}; break;
			case 4: m = new float[] {0, 1, 0, 1, 0, 0}; break;
			case 5: m = new float[] {0, -1, h, 1, 0, 0}; break;
			case 6: m = new float[] {0, 1, 0, -1, 0, w}; break;
			case 7: m = new float[] {0, -1, h, -1, 0, w}; break;
			default: m = new float[] {1, 0, 0, 0, 1, 0}; break;
		}
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] {m[0], m[1], m[2], m[3], m[4], m[5], 0, 0, 1});
		canvas.save();
		// The matrix maps region-local points first, then the translation places them at the
		// anchored corner.
		canvas.translate(anchorX(xd, tw, anchor), anchorY(yd, th, anchor));
		canvas.concat(matrix);
		canvas.drawBitmap(src.getBitmap(), new Rect(xs, ys, xs + w, ys + h), new Rect(0, 0, w, h), null);
		canvas.restore();
	}

	/** Draws non-premultiplied ARGB pixels, blended by their alpha when processAlpha is set. */
	public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha)
	{
		if(w <= 0 || h <= 0) return;
		// The bitmap is made again only when it is too small, and only its top-left w by h part is
		// filled and drawn.
		if(rgbBitmap == null || rgbBitmap.getWidth() < w || rgbBitmap.getHeight() < h)
		{
			rgbBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		if(processAlpha)
		{
			rgbBitmap.setPixels(rgb, offset, scan, 0, 0, w, h);
		}
		else
		{
			int[] row = new int[w];
			for(int j = 0; j < h; j++)
			{
				// Rows are read scan entries apart, and each pixel's alpha is forced to 0xFF so it
				// draws opaque.
				for(int i = 0; i < w; i++) row[i] = 0xFF000000 | rgb[offset + j * scan + i];
				rgbBitmap.setPixels(row, 0, w, 0, j, w, 1);
			}
		}
		canvas.drawBitmap(rgbBitmap, new Rect(0, 0, w, h), new Rect(x, y, x + w, y + h), null);
	}

	public void drawString(String s, int x, int y, int anchor)
	{
		Paint p = font.getPaint();
		// The text Paint belongs to the font, so the current colour is copied into it before every
		// draw.
		p.setColor(paint.getColor());
		int w = Math.round(p.measureText(s));
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		int baseline;
		if((anchor & BASELINE) != 0) baseline = y;
		else if((anchor & BOTTOM) != 0) baseline = y - fm.descent;
		else baseline = y - fm.ascent;
		canvas.drawText(s, anchorX(x, w, anchor), baseline, p);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor)
	{
		drawString(new String(data, offset, length), x, y, anchor);
	}

	public void drawChar(char c, int x, int y, int anchor)
	{
		drawString(String.valueOf(c), x, y, anchor);
	}
}
