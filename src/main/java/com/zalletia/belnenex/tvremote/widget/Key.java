package com.zalletia.belnenex.tvremote.widget;

import android.view.KeyEvent;

/**
 * The keys of the remote. A KeyCodeButton names its key in the layout by the constant's name
 * (attribute RemoteButton[0], e.g. "KEYCODE_DPAD_UP"); getNumber() is the Android key code that
 * goes to the box as "KEYEVENT\r\n<number>".
 */
public final class Key {
	/**
	 * Layouts look up constants by name, so renaming one breaks every layout that names it.
	 */
	public enum Code {
		KEYCODE_0(KeyEvent.KEYCODE_0),
		KEYCODE_1(KeyEvent.KEYCODE_1),
		KEYCODE_2(KeyEvent.KEYCODE_2),
		KEYCODE_3(KeyEvent.KEYCODE_3),
		KEYCODE_4(KeyEvent.KEYCODE_4),
		KEYCODE_5(KeyEvent.KEYCODE_5),
		KEYCODE_6(KeyEvent.KEYCODE_6),
		KEYCODE_7(KeyEvent.KEYCODE_7),
		KEYCODE_8(KeyEvent.KEYCODE_8),
		KEYCODE_9(KeyEvent.KEYCODE_9),
		KEYCODE_DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
		KEYCODE_DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
		KEYCODE_DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
		KEYCODE_DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
		KEYCODE_DPAD_CENTER(KeyEvent.KEYCODE_DPAD_CENTER),
		KEYCODE_ENTER(KeyEvent.KEYCODE_ENTER),
		KEYCODE_BACK(KeyEvent.KEYCODE_BACK),
		KEYCODE_HOME(KeyEvent.KEYCODE_HOME),
		KEYCODE_MENU(KeyEvent.KEYCODE_MENU),
		KEYCODE_SETTINGS(KeyEvent.KEYCODE_SETTINGS),
		KEYCODE_SEARCH(KeyEvent.KEYCODE_SEARCH),
		KEYCODE_DEL(KeyEvent.KEYCODE_DEL),
		KEYCODE_POWER(KeyEvent.KEYCODE_POWER),
		KEYCODE_VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
		KEYCODE_VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN),
		KEYCODE_VOLUME_MUTE(KeyEvent.KEYCODE_VOLUME_MUTE),
		KEYCODE_CHANNEL_UP(KeyEvent.KEYCODE_CHANNEL_UP),
		KEYCODE_CHANNEL_DOWN(KeyEvent.KEYCODE_CHANNEL_DOWN),
		KEYCODE_MEDIA_PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
		KEYCODE_MEDIA_STOP(KeyEvent.KEYCODE_MEDIA_STOP),
		KEYCODE_MEDIA_NEXT(KeyEvent.KEYCODE_MEDIA_NEXT),
		KEYCODE_MEDIA_PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
		KEYCODE_MEDIA_REWIND(KeyEvent.KEYCODE_MEDIA_REWIND),
		KEYCODE_MEDIA_FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);

		/**
		 * Taken from KeyEvent, so the number sent is the platform's code for the key, not the
		 * constant's ordinal.
		 */
		private final int number;

		Code(int number) {
			this.number = number;
		}

		/** The Android key code (KeyEvent.KEYCODE_*). */
		public int getNumber() {
			return number;
		}
	}

	/**
	 * Only holds Code and is never instantiated.
	 */
	private Key() {
	}
}
