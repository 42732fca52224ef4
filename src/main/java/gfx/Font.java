package gfx;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The platform font (a MIDP Font): the one the game draws plain text with.
 */
public class Font
{
	private static Font defaultFont;
	private final Paint paint = new Paint();

	private Font()
	{
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(16);
		paint.setAntiAlias(true);
	}

	public static Font getDefaultFont()
	{
		if(defaultFont == null) defaultFont = new Font();
		return defaultFont;
	}

	Paint getPaint()
	{
		return paint;
	}

	public int getHeight()
	{
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.descent - fm.ascent;
	}

	public int charWidth(char c)
	{
		return Math.round(paint.measureText(String.valueOf(c)));
	}
}
