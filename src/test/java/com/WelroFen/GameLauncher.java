package com.WelroFen;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game in Robolectric, its Android host here, and plays it from commands on standard
 * input, one a line: key NAME, tap X Y, drag X1 Y1 X2 Y2, wait MS, shot FILE.png, state.
 * Tests drive the game through the same calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameLauncher
{
	public static ActivityController<xyzApplication> controller;
	public static xyzApplication activity;

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(GameLauncher.class);
		for(Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The host's devices: sound through Robolectric's MediaPlayer, which plays every data source
	 * for ten minutes (its looping at a shorter end can spin the main looper for good).
	 */
	public static xyzApplication start()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		controller = Robolectric.buildActivity(xyzApplication.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Ends the game as the platform does when the activity goes away, and waits for its thread. */
	public static void stop()
	{
		Thread game = GameScreen.gameThread;
		controller.pause();
		while(game != null && game.isAlive()) idle(20);
	}

	/** Lets the game thread run for ms while the main looper keeps up with it. */
	public static void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		do
		{
			try
			{
				Thread.sleep(5);
			}
			catch(InterruptedException e) {}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		while(last < end);
	}

	/** Waits until the condition holds; false after the time-out. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end) return false;
			idle(20);
		}
		return true;
	}

	/**
	 * Waits (generously) for GameScreen's state, then for the end of the tick that entered it (whose
	 * last step sets the state's touch regions), and a little more for the game to settle in it.
	 */
	public static boolean waitState(int state)
	{
		boolean reached = waitFor(() -> GameScreen.state == state, 30000);
		long tick = GameUtil.frameCounter;
		waitFor(() -> GameUtil.frameCounter > tick, 5000);
		idle(150);
		return reached;
	}

	/**
	 * Boots, skips the splashes, answers the sound question and skips the intro: the main menu.
	 * Each screen is tapped only once it takes touches, and a splash only early in its 3 s, so that
	 * no tap lands on the screen after it.
	 */
	public static void toMainMenu(boolean sound)
	{
		start();
		for(int splash : new int[] {1, 2, 11})
		{
			waitState(splash);
			if(GameScreen.state == splash && GameUtil.elapsedTime() - GameApp.screen.stateStartTime < 2000) tap(240, 150);
		}
		waitState(10);
		tap(sound ? 40 : 440, 300);
		waitState(3);
		waitFor(() -> CommandQueue.isIdle() || GameScreen.state != 3, 30000);
		if(GameScreen.state == 3) tap(440, 300);
		waitState(5);
	}

	/** Pad and play buttons on the 480x320 window. */
	public static final int[] RIGHT = {135, 290}, LEFT = {15, 290}, UP = {80, 232}, DOWN = {77, 290}, UP_RIGHT = {135, 232},
			UP_LEFT = {25, 232}, ACTION = {440, 215}, MID = {242, 300}, PAUSE = {445, 35};

	/** From the main menu, starts level n through the level select and skips its stage scene. */
	public static void selectLevel(int n)
	{
		GameScreen.musicLevel = 12;
		while(GameApp.screen.selectedIndex != 1)
		{
			key("left");
			waitFor(() -> GameMenu.transitionState == 0, 5000);
		}
		key("ok");
		key("down");
		key("ok");
		waitFor(() -> GameApp.screen.currentMenuId == 7, 5000);
		for(int i = 1; i < n; i++) key("down");
		key("ok");
		waitState(8);
		// The scene can be skipped once the level has loaded.
		waitFor(() -> GameMenu.touchTime != 0, 30000);
		tap(440, 300);
	}

	/** Boots to the main menu and plays level n until its play has settled. */
	public static PlayerActor playLevel(int n)
	{
		toMainMenu(false);
		selectLevel(n);
		waitState(6);
		waitFor(() -> Camera.syncState(), 5000);
		idle(300);
		return Level.getActivePlayer();
	}

	public static void press(int[] button)
	{
		touch(MotionEvent.ACTION_DOWN, button[0], button[1]);
	}

	public static void release()
	{
		touch(MotionEvent.ACTION_UP, 0, 0);
		idle(60);
	}

	/** The active player's column and feet row, in tiles. */
	public static double column()
	{
		return Level.getActivePlayer().getTileX() / 1024.0;
	}

	public static double feet()
	{
		return Level.getActivePlayer().getTileY() / 1024.0;
	}

	/** Holds Left or Right until the active player reaches the column (or 20 s pass), closing hints on the way. */
	public static void walkTo(double col)
	{
		boolean right = col > column();
		long end = System.currentTimeMillis() + 20000;
		press(right ? RIGHT : LEFT);
		while((right ? column() < col : column() > col) && System.currentTimeMillis() < end)
		{
			idle(20);
			if(GameLoop.hasFlag(4))
			{
				release();
				hold(ACTION[0], ACTION[1], 120);
				press(right ? RIGHT : LEFT);
			}
		}
		release();
	}

	/** Walks to the column until the condition holds, again (up to three times) when a walk ends off the spot. */
	public static boolean walkUntil(double col, BooleanSupplier there)
	{
		for(int i = 0; i < 3 && !waitFor(there, 1000); i++) walkTo(col);
		return there.getAsBoolean();
	}

	/** The media id of the sound that plays, or -1. */
	public static int music()
	{
		GameScreen s = GameApp.screen;
		for(int i = 0; i < 5; i++)
		{
			if(s.players[i] != null && s.players[i].getState() == 400) return s.mediaIds[i];
		}
		return -1;
	}

	public static int keyCode(String name)
	{
		switch(name)
		{
			case "up": return KeyEvent.KEYCODE_DPAD_UP;
			case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
			case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
			case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
			case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
			case "back": return KeyEvent.KEYCODE_BACK;
			case "volup": return KeyEvent.KEYCODE_VOLUME_UP;
			case "voldown": return KeyEvent.KEYCODE_VOLUME_DOWN;
			default:
				if(name.length() == 1 && Character.isDigit(name.charAt(0))) return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
				throw new IllegalArgumentException("no key " + name);
		}
	}

	/** Presses and, a tenth of a second later, releases a key through the activity. */
	public static void key(String name)
	{
		int code = keyCode(name);
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(100);
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}

	public static void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.onTouchEvent(e);
		e.recycle();
	}

	/** A finger down and, a tenth of a second later, up at window pixel (x, y). */
	public static void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(100);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(100);
	}

	/** Holds a finger on window pixel (x, y) for ms, as on a pad button. */
	public static void hold(int x, int y, long ms)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(ms);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(60);
	}

	public static void drag(int x1, int y1, int x2, int y2)
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		idle(50);
		for(int i = 1; i <= 5; i++)
		{
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
			idle(50);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		idle(100);
	}

	/** What the window shows. */
	public static Bitmap screen()
	{
		View decor = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		return b;
	}

	public static String state()
	{
		return "state " + GameScreen.state + " mode " + GameLoop.getMode() + " stage " + GameScreen.lastSlot + " score " + GameLoop.score;
	}

	@Test
	public void run() throws Exception
	{
		start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null)
		{
			String[] w = line.trim().split("\\s+");
			try
			{
				switch(w[0])
				{
					case "":
						continue;
					case "key":
						key(w[1]);
						System.out.println("key " + w[1]);
						break;
					case "tap":
						tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
						System.out.println("tap " + w[1] + " " + w[2]);
						break;
					case "drag":
						drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
						System.out.println("drag " + w[1] + " " + w[2] + " " + w[3] + " " + w[4]);
						break;
					case "wait":
						idle(Long.parseLong(w[1]));
						System.out.println("waited " + w[1]);
						break;
					case "shot":
						try(FileOutputStream out = new FileOutputStream(w[1]))
						{
							screen().compress(Bitmap.CompressFormat.PNG, 100, out);
						}
						System.out.println("shot " + w[1]);
						break;
					case "state":
						System.out.println(state());
						break;
					default:
						System.out.println("unknown command: " + line);
				}
			}
			catch(RuntimeException e)
			{
				System.out.println("error: " + e);
			}
			System.out.flush();
		}
		System.out.println("input ended; " + state());
	}
}
