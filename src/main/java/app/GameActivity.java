/*
 * Base activity for the game. On creation it goes full screen without a title bar and stores
 * itself in a static instance that the static helpers read. getRawStream opens raw resources
 * through AppHost's name-to-id mapping, so AppHost.activity must be set as well. Resuming hands
 * control to resumeGame. Orientation changes set the landscape flag and, when the view's shape no
 * longer fits, resize the renderer's screen to the display once the canvas is idle.
 */
package app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gfx.Renderer;

import java.io.InputStream;

public abstract class GameActivity extends Activity
{
	public static GameActivity instance;
	
	public abstract boolean isPaused();
	public abstract boolean isReady();
	public abstract void resumeGame();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// requestWindowFeature only takes effect before a content view is set, which is why it
		// runs here in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// Set after the window setup; getRawStream and updateScreenSize read it.
		instance = this;
	}

	public static InputStream getRawStream(String name)
	{
		int id = AppHost.getRawResourceId(name);
		// Id 0 means no raw resource matched, so null is returned rather than opening anything.
		return (id == 0)?null:instance.getResources().openRawResource(id);
	}
	
    @Override
    protected void onResume()
    {
    	super.onResume();
    	resumeGame();
    }

	/**
	 * True when the last configuration change left the game in landscape.
	 */
	public static boolean landscape = false;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// A fixed portrait or landscape request decides the flag; any other request follows the
    	// new configuration's orientation.
    	int r = getRequestedOrientation();
    	
    	if(r == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || r == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    	{
    		landscape = (r == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    		View v = Renderer.canvas.getView();
    		
    		// the view already matches the requested orientation: no resize needed
    		if(!((landscape && v.getWidth() > v.getHeight()) || (!landscape && v.getWidth() < v.getHeight())))
    		{
    			updateScreenSize();
    		}
    	}
    	else
    	{
    		landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    		updateScreenSize();
    	}
    	
    	super.onConfigurationChanged(newConfig);
    }

	public static void updateScreenSize()
	{
		while(Renderer.canvas.isBusy()) Thread.yield();
		Renderer.canvas.setBuffer(null);

    	Display display = instance.getWindow().getWindowManager().getDefaultDisplay();
    	
	    Renderer.screen.setSize(display.getWidth(), display.getHeight());
	}
}
