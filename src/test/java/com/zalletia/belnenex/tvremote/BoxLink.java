package com.zalletia.belnenex.tvremote;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalletia.belnenex.ContextApp;

import java.net.Socket;

import stubs.box.BoxStandIn;

/** What the remote tests share: the app joined to the box stand-in, touches. */
final class BoxLink {
	private BoxLink() {
	}

	/** Joins the app to the box as DevicesService does after discovery (TCP socket, ip, features). */
	static ContextApp connect(BoxStandIn box, String features) throws Exception {
		ContextApp app = ContextApp.getInstance();
		app.setFeatures(features);
		app.setSpeakerPort(box.speakerPort());
		app.setConnection(new Socket(box.host(), box.tcpPort()), box.host(), box.tcpPort());
		return app;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
