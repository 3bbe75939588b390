/*
 * Full-screen remote-control panel, opened from the floating button, that turns touches into key
 * codes sent through CommandHanler. D-pad presses swap the panel image on key down and send the
 * key on key up. Left and right also start a repeat that handler keeps sending every 200 ms until
 * the key is released. A long press on OK sends a long-press center key and makes the next key-up
 * send nothing. Volume buttons act on touch release, and a touch event that reaches the activity
 * itself closes it.
 */
package com.belnenex.vst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.CommandHanler;
import com.zalletia.belnenex.tvremote.widget.Key;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.belnenex.cvte.client.R;

public class FloatController extends Activity implements View.OnLongClickListener,
		View.OnTouchListener, KeyCodeButton.KeyCodeHandler {

	private ContextApp app;
	private Vibrator vibrator;
	private LinearLayout volumeLayout;
	private Button volumeDownButton;
	private Button volumeAddButton;
	private CommandHanler commandHandler;
	private RelativeLayout rootLayout;
	private KeyCodeButton okButton;

	private ImageView panelBg;
	/**
	 * Set by onLongClick and cleared by the next onKeyUp2, which skips sending that key so a long
	 * press is not followed by a normal press.
	 */
	private boolean skipNextKey = false;

	private void initServices() {
		app = (ContextApp) getApplication();
		commandHandler = new CommandHanler(app);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Posts a repeat message carrying the key code in arg1 for 200 ms later. handler sends the key
	 * and calls this again, giving one key every 200 ms until cancelPendingKey runs.
	 */
	private void sendKeyDelayed(int code) {
		Message message = new Message();
		message.what = msgHandleKey;
		message.arg1 = code;
		handler.sendMessageDelayed(message, 200);
	}

	private void bindViews() {
		volumeDownButton = (Button) findViewById(R.id.btn_float_volum_down);
		volumeDownButton.setOnTouchListener(this);
		volumeAddButton = (Button) findViewById(R.id.btn_float_volum_add);
		volumeAddButton.setOnTouchListener(this);
		volumeLayout = (LinearLayout) findViewById(R.id.ll_float_volum);

		panelBg = (ImageView) findViewById(R.id.iv_float_panel_bg);

		rootLayout = (RelativeLayout) findViewById(R.id.fullview);
		rootLayout.setOnTouchListener(this);

		okButton = (KeyCodeButton) findViewById(R.id.keybutton_float_ok);
		okButton.setOnLongClickListener(this);
	}

	/**
	 * Only message code handled by handler.
	 */
	private final int msgHandleKey = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgHandleKey:
				int code = msg.arg1;
				DebugLog.logError("handle msg ...." + code);
				if (commandHandler != null)
					commandHandler.sendKey(code);

				sendKeyDelayed(code);
				break;
			}

		}

	};

	/**
	 * Stops the repeat loop by dropping any queued repeat message.
	 */
	private void cancelPendingKey() {
		handler.removeMessages(msgHandleKey);
	}

	/**
	 * Only left and right schedule a repeat. Example: holding left for 650 ms sends keys at about
	 * 200, 400 and 600 ms, plus one more on release.
	 */
	@Override
	public void onKeyDown2(Key.Code code) {
		switch (code.getNumber()) {
		case KeyEvent.KEYCODE_DPAD_UP:
			panelBg.setImageResource(R.drawable.float_panel_up_pressed);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			panelBg.setImageResource(R.drawable.float_panel_down_pressed);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			panelBg.setImageResource(R.drawable.float_panel_left_pressed);
			sendKeyDelayed(KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			panelBg.setImageResource(R.drawable.float_panel_right_pressed);
			sendKeyDelayed(KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			panelBg.setImageResource(R.drawable.float_panel_ok_pressed);
			break;
		}

		DebugLog.logError("onTouch " + code.getNumber());
	}

	@Override
	public void onKeyMove(Key.Code code) {

	}

	/**
	 * Sends the released key unless a long press came first, then stops any repeat and vibrates
	 * for 100 ms. For the five D-pad keys it restores the plain panel image after 100 ms.
	 */
	@Override
	public void onKeyUp2(Key.Code code) {
		int keyCode = code.getNumber();
		if (skipNextKey)
			skipNextKey = false;
		else {
			if (commandHandler != null)
				commandHandler.sendKey(keyCode);
		}

		cancelPendingKey();
		vibrator.vibrate(100);
		switch (code.getNumber()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					panelBg.setImageResource(R.drawable.float_panel_bg);
				}
			}, 100);
			break;
		}
	}

	/**
	 * Passing 0, 0 turns off the closing animation.
	 */
	@Override
	public void finish() {
		super.finish();
		DebugLog.logError("finish the activity....");
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.float_controller);
		bindViews();
		initServices();
		ActivityCollector.register(this);
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.unregister(this);
		super.onDestroy();
	}

	/**
	 * Returning false lets normal click handling continue after the long press.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.keybutton_float_ok:
			commandHandler.sendKeyLongPress(KeyEvent.KEYCODE_DPAD_CENTER);
			break;
		}

		// Set for every view with this listener; only the OK button registers it.
		skipNextKey = true;

		return false;
	}

	/**
	 * Volume buttons only swap the background on press and send their key on release. Returning
	 * true consumes every touch on these views and on the root layout.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btn_float_volum_add:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				volumeLayout.setBackground(getResources().getDrawable(
						R.drawable.float_btn_vol_add));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				volumeLayout.setBackground(getResources().getDrawable(
						R.drawable.float_btn_vol));
				commandHandler.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
				vibrator.vibrate(100);
			}
			break;
		case R.id.btn_float_volum_down:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				volumeLayout.setBackground(getResources().getDrawable(
						R.drawable.float_btn_vol_down));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				volumeLayout.setBackground(getResources().getDrawable(
						R.drawable.float_btn_vol));
				vibrator.vibrate(100);
				commandHandler.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
			}
			break;
		case R.id.keybutton_float_left:

			break;
		}

		return true;
	}

	/**
	 * Receives touches that no view consumed; any such touch closes the panel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return true;
	}
}
