package gfx;

import android.content.Context;
import android.os.Vibrator;

import app.AppHost;
import display.Settings;
import graphics.Drawable;

/**
 * The MIDP Display: shows one Drawable as the activity's content and drives the vibrator.
 */
public class Renderer
{
	public static Drawable canvas;
	public static Drawable pendingCanvas;
	public static Drawable menuScreen;
	public static Drawable loadingScreen;
	public static final Settings screen = new Settings();

	private Renderer() {}

	public static Renderer create(AppHost host)
	{
		return new Renderer();
	}

	/** Makes d the content on the UI thread; a later call before that runs wins. */
	public void setContent(final Drawable d)
	{
		pendingCanvas = d;
		AppHost.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(pendingCanvas != d) return;
				pendingCanvas = null;
				canvas = d;
				AppHost.activity.setContentView(d.getView());
			}
		});
	}

	/** Vibrates for ms milliseconds; 0 stops it. False when the device has no vibrator. */
	public boolean vibrate(int ms)
	{
		Vibrator v = (Vibrator)AppHost.activity.getSystemService(Context.VIBRATOR_SERVICE);
		if(v == null || !v.hasVibrator()) return false;
		if(ms > 0) v.vibrate(ms);
		else v.cancel();
		return true;
	}
}
