package gfx;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The platform font (a MIDP Font): the one the game draws plain text with.
 */
public class LevelData
{
	private static LevelData defaultFont;
	private final Paint paint = new Paint();

	private LevelData()
	{
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(16);
		paint.setAntiAlias(true);
	}

	public static LevelData getDefaultFont()
	{
		if(defaultFont == null) defaultFont = new LevelData();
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
