/*
 * Wraps an Android MediaPlayer, created from a raw resource id, behind the Player interface, with
 * a small state machine of UNREALIZED, PREFETCHED, STARTED and CLOSED. start moves to PREFETCHED
 * first if needed, then plays. stop rewinds, and close releases the MediaPlayer. The object
 * registers itself as the completion listener, and onCompletion counts plays down, restarting
 * playback itself until the count runs out. Each transition is reported to the registered
 * listeners as a string event with null data.
 */
package media;

import android.media.MediaPlayer;

import app.AppHost;

import java.util.ArrayList;
import java.util.Iterator;

public class AndroidPlayer implements MediaPlayer.OnCompletionListener, Player
{
	private MediaPlayer mediaPlayer;
	private ArrayList listeners = new ArrayList();
	private long mediaTime = 0;
	private int state = UNREALIZED;
	/**
	 * 1 after playback completes, so stop skips pausing and rewinding a player already back at the
	 * start.
	 */
	private int endReached = 0;
	private int loopCount = 1;
	/**
	 * Plays left since the last start, counted down by onCompletion.
	 */
	private int remainingLoops = 0;
	
	public AndroidPlayer(int resourceID) throws MediaException
	{
		try
		{
	        mediaPlayer = MediaPlayer.create(AppHost.activity, resourceID);
		}
		catch(Exception e)
		{
			throw new MediaException();
		}
	}

	private void checkOpen(String func)
	{
		if(state == CLOSED)
		{
			throw new IllegalStateException("State error for " + func + " player is CLOSED");
		}
	}

	private void notifyListeners(String event)
	{
		for(Iterator i = listeners.iterator(); i.hasNext();)
		{
			PlayerListener l = (PlayerListener)i.next();
			l.playerUpdate(this, event, null);
		}
	}
	
	@Override
	public long setMediaTime(long now)
	{
		// Only stored and echoed back; the MediaPlayer position is not changed.
		mediaTime = now;
		return mediaTime;
	}

	@Override
	public void close()
	{
		if(state != CLOSED)
		{
			state = CLOSED;
			if (mediaPlayer != null) mediaPlayer.release();
			notifyListeners("closed");
		}
	}

	@Override
	public void setLoopCount(int count)
	{
		// -1 means loop forever, and a positive count is the number of plays; 0 and values below
		// -1 are rejected.
		if(count == 0 || count < -1)
		{
			throw new IllegalArgumentException("setLoopCount illegal argument, " + count);
		}

		checkOpen("setLoopCount");

		if(state == STARTED)
		{
			throw new IllegalStateException("State error for setLoopCount, player is STARTED");
		}

		loopCount = count;
	}

	@Override
	public void addPlayerListener(PlayerListener listener)
	{
		checkOpen("setLoopCount");
		listeners.add(listener);
	}

	@Override
	public int getState() { return state; }
	
	@Override
	public void prefetch()
	{
		checkOpen("prefetch");
		state = PREFETCHED;
	}
	
	@Override
	public void start() throws MediaException
	{
		checkOpen("start");
		// An unstarted player is moved to PREFETCHED first, so start plays from any open state
		// except STARTED, where it does nothing.
		if(state == UNREALIZED || state == 200 /*REALIZED*/)
		{
			prefetch();
		}

		if(state == PREFETCHED)
		{
			// Endless looping is left to MediaPlayer; finite counts are replayed from
			// onCompletion.
			mediaPlayer.setLooping(loopCount == -1);
			
			try
			{
				remainingLoops = loopCount;
				mediaPlayer.setOnCompletionListener(this);
				endReached = 0;
				mediaPlayer.start();
			}
			catch(Exception e)
			{
				throw new MediaException();
			}
			state = STARTED;
			notifyListeners("started");
		}
	}
	
	@Override
	public void stop() throws MediaException
	{
		checkOpen("stop");
		if(state == STARTED)
		{
			try
			{
				if(endReached == 0)
				{
					mediaPlayer.pause();
					mediaPlayer.seekTo(0);
				}
			}
			catch(Exception e)
			{
				throw new MediaException();
			}
			state = PREFETCHED;
			notifyListeners("stopped");
		}
	}

	/**
	 * Rewinds and counts down one play. With loopCount 3, plays restart at 2 and 1 remaining and
	 * end at 0, back in PREFETCHED, so that start plays again.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		endReached = 1;
		mediaPlayer.seekTo(0);
		remainingLoops--;
		if(remainingLoops <= 0) state = PREFETCHED;
		
		notifyListeners("endOfMedia");

		// Only a positive remaining count restarts playback here, and a failed restart is
		// swallowed.
		if(remainingLoops != -1 && remainingLoops > 0)
		{
			try
			{
				endReached = 0;
				mediaPlayer.start();
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Numeric states rising with the lifecycle from UNREALIZED to STARTED, with CLOSED as 0.
	 */
	private static final int UNREALIZED = 100;
	private static final int CLOSED     = 0;
	private static final int STARTED    = 400;
	private static final int PREFETCHED = 300;
}
