/*
 * Android activity that hosts the game. It builds a GameApp after resetting shared static state,
 * drives it through the activity lifecycle, and turns key and touch events into calls on
 * Renderer.canvas. Key codes go through mapKeyCode, which also handles the volume keys with the
 * AudioManager obtained in resumeGame. Input reaches the game only while Renderer.canvas is set;
 * otherwise the event goes to the platform's default handling.
 */
package com.WelroFen;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import app.AppHost;
import app.GameActivity;
import gfx.Renderer;
import display.Settings;

public class xyzApplication extends GameActivity {
	
	public GameApp game;

	/** Maps Android key codes to the game's key codes. */
	public int mapKeyCode(int keyCode) {
		// Android codes with no case, including the volume keys after they adjust the volume, are
		// returned unchanged.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				keyCode = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				keyCode = -2;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				keyCode = -3;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				keyCode = -4;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				keyCode = -5;
				break;
			case KeyEvent.KEYCODE_BACK:
				keyCode = -6;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if(audioManager.isMusicActive()) {
					audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(audioManager.isMusicActive()) {
					audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			
			case KeyEvent.KEYCODE_0:
				// Digit, star and pound keys become the character code of their symbol, for
				// example 48 for '0'.
				keyCode = 48;
				break;
			case KeyEvent.KEYCODE_1:
				keyCode = 49;
				break;
			case KeyEvent.KEYCODE_2:
				keyCode = 50;
				break;
			case KeyEvent.KEYCODE_3:
				keyCode = 51;
				break;
			case KeyEvent.KEYCODE_4:
				keyCode = 52;
				break;
			case KeyEvent.KEYCODE_5:
				keyCode = 53;
				break;
			case KeyEvent.KEYCODE_6:
				keyCode = 54;
				break;
			case KeyEvent.KEYCODE_7:
				keyCode = 55;
				break;
			case KeyEvent.KEYCODE_8:
				keyCode = 56;
				break;
			case KeyEvent.KEYCODE_9:
				keyCode = 57;
				break;
			case KeyEvent.KEYCODE_POUND:
				keyCode = 35;
				break;
			case KeyEvent.KEYCODE_STAR:
				keyCode = 42;
				break;
			default:
				break;
			}
		return keyCode;
	}

	private AudioManager audioManager = null;

	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public final boolean isPaused() {
		return true;
	}
	
	@Override
	public void resumeGame() {
		// Static renderer references are cleared and all static state is reset before the new
		// GameApp is built, so nothing from a previous run reaches it.
		if (game == null) {
			Renderer.menuScreen = null;
			Renderer.loadingScreen = null;
			Renderer.canvas = null;
			Renderer.pendingCanvas = null;
			AppHost.activity = this;
			AppHost.finished = false;
			initGame();
			Settings.loaded = false;
			game = new GameApp();
			// This AudioManager is the one mapKeyCode uses for the volume keys.
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
	}
	
	public void initGame() {
		StateReset.resetAll();
	}
	
	public void startGame() {
		if(game != null && !AppHost.finished) {
			try {
				game.update();
			} catch (Exception e) {
				// Failures in a frame update are printed and swallowed, so the screen size is
				// still updated afterwards.
				e.printStackTrace();
			}
		}
		updateScreenSize();
	}
	
	public void stopGame() {
		if (game != null && !AppHost.finished) {
			try {
				// game is cleared only if onExit returns normally; if it throws, the exception is
				// swallowed and game keeps its reference.
				game.onExit(true);
				game = null;
			} catch (Exception localException) {
			}
		}
	}
	
	public void pauseGame() {
		if(game != null && !AppHost.finished) {
			try {
				game.pause();
			} catch(Exception e) {
				
			}
		}
		updateScreenSize();
	}
	
	@Override
    protected void onDestroy()
    {
        stopGame();
        super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent keyevent) {
        if(Renderer.canvas!= null) {
            // A key's first press goes to keyPressed, and auto-repeat events go to keyRepeated.
            if(keyevent.getRepeatCount() == 0)
            	Renderer.canvas.keyPressed(mapKeyCode(keycode));
            else
            	Renderer.canvas.keyRepeated(mapKeyCode(keycode));
            return true;
        } else {
			return super.onKeyDown(keycode, keyevent);
		}
    }

	@Override
	public boolean onKeyUp(int keycode, KeyEvent keyevent) {
        // The back key's release goes to the platform, while its press still goes to the canvas.
        if(Renderer.canvas!= null && keycode != KeyEvent.KEYCODE_BACK) {
        	Renderer.canvas.keyReleased(mapKeyCode(keycode));
            return true;
        } else {
			return super.onKeyUp(keycode, keyevent);
		}
    }
	
	@Override
    protected void onPause() {
		// isReady always returns true, so pausing always takes the stopGame branch and discards
		// the game instead of calling pauseGame.
		if (isReady()) {
			stopGame();
		} else {
			pauseGame();
		}
		super.onPause();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// If stopGame has already cleared game, this only updates the screen size.
		startGame();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Renderer.canvas != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Touch coordinates are rounded to the nearest whole pixel before they reach
					// the canvas.
					Renderer.canvas.pointerPressed(Math.round(event.getX()), Math.round(event.getY()));
					break;
				case MotionEvent.ACTION_UP:
					Renderer.canvas.pointerReleased(Math.round(event.getX()), Math.round(event.getY()));
					break;
				case MotionEvent.ACTION_MOVE:
					Renderer.canvas.pointerDragged(Math.round(event.getX()), Math.round(event.getY()));
					break;
				default:
					// Actions other than down, up and move go to the default handler, without the
					// pause below.
					return super.onTouchEvent(event);
			}
			try {
				// Each handled touch event blocks the calling thread for 20 ms, which caps how
				// fast events are delivered to the canvas.
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

}
