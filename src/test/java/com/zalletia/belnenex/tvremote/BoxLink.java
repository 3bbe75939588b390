package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalletia.belnenex.ContextApp;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.net.Socket;

import stubs.box.BoxStandIn;

/** What the remote tests share: the app joined to the box stand-in, touches, the accelerometer. */
final class BoxLink {
	private BoxLink() {
	}

	/** Joins the app to the box as DevicesService does after discovery (TCP socket, ip, features). */
	static ContextApp connect(BoxStandIn box, String features) throws Exception {
		ContextApp app = ContextApp.getInstance();
		app.setFeatures(features);
		app.setSpeakerPort(box.speakerPort());
		// new Socket(host, port) connects at once, so the box must already be listening. A refused
		// connection fails the test here.
		app.setConnection(new Socket(box.host(), box.tcpPort()), box.host(), box.tcpPort());
		return app;
	}

	/** Presses and releases Enter on the screen: how many times the box got it, a moment after the first. */
	static long enterCount(Activity activity, BoxStandIn box) throws InterruptedException {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(box.waitFor("TCP KEYEVENT 66", 3000));
		// The pause gives a second copy of the key time to arrive before counting. A result of 1
		// then means the key went out once, not that a copy was still on its way.
		Thread.sleep(300);
		return box.log().stream().filter(l -> l.equals("TCP KEYEVENT 66")).count();
	}

	/** Gives the activity's SensorManager an accelerometer; before setup(), so that the screen finds it. */
	static Sensor addAccelerometer(Activity activity) {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors(activity).addSensor(accelerometer);
		return accelerometer;
	}

	/** Hands a reading of the sensor to the activity's listeners. */
	static void sense(Activity activity, Sensor sensor, long timestamp, float... values) {
		sensors(activity).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
	}

	private static ShadowSensorManager sensors(Activity activity) {
		return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * This is a one-pointer event at (x, y), with down time and event time both set to now. It is
	 * recycled after dispatch, so the view must not keep it.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
