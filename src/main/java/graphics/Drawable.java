package graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.AppHost;
import gfx.Graphics;
import gfx.Image;

/**
 * A MIDP Canvas: the game paints a fixed 480x320 buffer on its own thread, and a plain view
 * shows it stretched over the window. Keys and pointers arrive through the activity.
 */
public abstract class Drawable
{
	public static final int WIDTH = 480;
	public static final int HEIGHT = 320;

	private final Object lock = new Object();
	private volatile boolean busy;
	private volatile boolean repaintPending;
	/** An invalidate is on its way to the UI thread; the game paints far faster than a view redraws. */
	private volatile boolean invalidatePending;
	private boolean fullScreen;
	private Image buffer;
	private View view;

	protected Drawable() {}

	public abstract void paint(Graphics g);

	public void draw(Graphics g) {}

	public void onShow() {}
	public void onHide() {}
	public void onKeyPressed(int keyCode) {}
	public void onKeyReleased(int keyCode) {}
	public void onKeyRepeated(int keyCode) {}
	public void onPointerPressed(int x, int y) {}
	public void onPointerReleased(int x, int y) {}
	public void onPointerDragged(int x, int y) {}

	public void setFullScreenMode(boolean mode)
	{
		fullScreen = mode;
	}

	public int getWidth()
	{
		return WIDTH;
	}

	public int getHeight()
	{
		return HEIGHT;
	}

	public boolean isShown()
	{
		return view != null && view.isShown();
	}

	public void repaint()
	{
		repaintPending = true;
	}

	/** Paints a pending repaint into the buffer now, on the caller's thread, then asks the view to show it. */
	public void serviceRepaints()
	{
		if(!repaintPending) return;
		repaintPending = false;
		synchronized(lock)
		{
			if(buffer == null) buffer = Image.createImage(WIDTH, HEIGHT);
			busy = true;
			try
			{
				paint(buffer.getGraphics());
			}
			finally
			{
				busy = false;
			}
		}
		if(view != null && !invalidatePending)
		{
			invalidatePending = true;
			view.post(new Runnable()
			{
				public void run()
				{
					invalidatePending = false;
					view.invalidate();
				}
			});
		}
	}

	public boolean isBusy()
	{
		return busy;
	}

	public void setBuffer(Image image)
	{
		synchronized(lock)
		{
			buffer = image;
		}
	}

	public void keyPressed(int keyCode) { onKeyPressed(keyCode); }
	public void keyReleased(int keyCode) { onKeyReleased(keyCode); }
	public void keyRepeated(int keyCode) { onKeyRepeated(keyCode); }

	public void pointerPressed(int x, int y) { onPointerPressed(scaleX(x), scaleY(y)); }
	public void pointerReleased(int x, int y) { onPointerReleased(scaleX(x), scaleY(y)); }
	public void pointerDragged(int x, int y) { onPointerDragged(scaleX(x), scaleY(y)); }

	private int scaleX(int x)
	{
		return (view == null || view.getWidth() == 0) ? x : x * WIDTH / view.getWidth();
	}

	private int scaleY(int y)
	{
		return (view == null || view.getHeight() == 0) ? y : y * HEIGHT / view.getHeight();
	}

	public View getView()
	{
		if(view == null) view = new BufferView(AppHost.activity);
		return view;
	}

	/** Shows the buffer stretched over the whole view; takes no focus, clicks or listeners. */
	private class BufferView extends View
	{
		private final Paint filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		BufferView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			synchronized(lock)
			{
				if(buffer == null) return;
				Bitmap bmp = buffer.getBitmap();
				canvas.drawBitmap(bmp, null, new Rect(0, 0, getWidth(), getHeight()), filterPaint);
			}
		}
	}
}
