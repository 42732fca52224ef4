package app;

/**
 * A bare host activity for the bridge tests, so that AppHost.activity is set.
 */
public class TestHost extends GameActivity
{
	@Override public boolean isPaused() { return false; }
	@Override public boolean isReady() { return true; }
	@Override public void resumeGame() { AppHost.activity = this; }
}
