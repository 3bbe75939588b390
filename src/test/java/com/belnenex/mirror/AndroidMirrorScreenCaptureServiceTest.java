package com.belnenex.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.belnenex.cvte.client.R;
import com.belnenex.device.DevicesService;
import com.zalletia.belnenex.main.MainActivityTest;
import com.zalletia.belnenex.main.ServiceHost;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.escreen.util.ShellHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.List;

import stubs.box.BoxStandIn;

/**
 * L2: a screen capture granted from MainActivity starts the mirroring service:
 * the RTSP exchange on 51040 and the stream reach the box stand-in, the pen overlay shows, and
 * stopmirror ends it all.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMirrorScreenCaptureServiceTest {
	private BoxStandIn box;
	private ContextApp app;
	private ServiceHost host;

	@Before
	public void setUp() throws Exception {
		// The encoder shadow copies each input unchanged to its output, so the access unit queued
		// below comes out byte for byte.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
		box = BoxStandIn.start("MirrorBox", 0, 0, "sn=0x2004");
		app = ContextApp.getInstance();
		// Connected the way DevicesService connects to a box it found.
		app.setConnection(new Socket(box.host(), box.tcpPort()), box.host(), box.tcpPort());
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		host.stop();
		// The connection is cleared so the next test does not see this stopped box.
		app.setConnection(null, null, 0);
		box.stop();
	}

	/** The capture result that the system's permission dialog gives MainActivity. */
	private static Intent grantedCapture() {
		Binder token = new Binder();
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
				IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class}, (p, m, a) -> {
					Class<?> r = m.getReturnType();
					if (m.getName().equals("asBinder")) {
						return token;
					}
					if (m.getName().equals("applyVirtualDisplayFlags")) {
						return a[0];
					}
					return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
				});
		// Attaching the proxy lets queryLocalInterface on the token return it, so the service gets
		// the projection without IPC.
		token.attachInterface(projection, "android.media.projection.IMediaProjection");
		Intent data = new Intent();
		data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
		return data;
	}

	/**
	 * The user taps the screen-mirror entry of MainActivity and grants the capture; the service
	 * MainActivity then starts is run as the system would.
	 */
	private AndroidMirrorScreenCaptureService startFromCaptureResult() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// the phone's Wi-Fi is loopback, and MainActivity gets its DevicesService as the system would bind it
		MainActivityTest.wifiOnLoopback();
		host.bind(DevicesService.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_escreen).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		// MainActivity asks for the capture with request code 100.
		assertEquals(100, capture.requestCode);
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, grantedCapture());
		// Runs the service start that MainActivity requested.
		host.serve();
		return host.get(AndroidMirrorScreenCaptureService.class);
	}

	/** Whether the service stops itself within five seconds, and the host so ends it. */
	private boolean stoppedItself() throws InterruptedException {
		return MainActivityTest.until(() -> {
			// Serving on each pass lets a stopSelf from the service take effect.
			host.serve();
			return host.get(AndroidMirrorScreenCaptureService.class) == null;
		}, 5000);
	}

	private static boolean penShown(WindowManager wm) {
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
				.anyMatch(v -> v.findViewById(R.id.paint_view) != null);
	}

	@Test
	public void mirrorsToTheBoxUntilStopMirror() throws Exception {
		assertNotNull(startFromCaptureResult());
		assertTrue(MirrorController.getInstance().isRunning());
		assertTrue(box.waitFor("MIRROR RTSP OPTIONS rtsp://" + box.host() + ":51040/mirror CSeq 1", 5000));
		assertTrue(box.waitFor("MIRROR RTSP ANNOUNCE", 5000));
		assertTrue(box.waitFor("MIRROR RTSP SETUP", 5000));
		assertTrue(box.waitFor("MIRROR RTSP RECORD", 5000));
		assertTrue(box.waitFor("MIRROR rtcp sender report", 5000));
		assertTrue(box.waitFor("MIRROR RTSP GET_PARAMETER", 5000));
		// an encoded access unit (SPS, then a 3000-byte IDR slice) goes out as RTP: the SPS whole, the
		// slice in FU-A fragments of 1400 bytes
		byte[] unit = new byte[8 + 4 + 3000];
		// Layout: start code, SPS (0x67 plus 3 bytes), start code, then the 3000-byte slice
		// beginning with its 0x65 header.
		System.arraycopy(new byte[] {0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x65}, 0, unit, 0, 13);
		MediaCodec encoder = MirrorController.getInstance().getEncoder();
		int index = encoder.dequeueInputBuffer(1000);
		encoder.getInputBuffer(index).put(unit);
		// Presentation time 33 000 µs.
		encoder.queueInputBuffer(index, 0, unit.length, 33_000, 0);
		// The SPS is 12 RTP + 4 bytes = 16. The slice's 2999 bytes after its header split 1400 +
		// 1400 + 199, each with 12 RTP + 2 FU-A bytes, giving 1414, 1414 and 213.
		assertTrue(box.waitFor("MIRROR rtp 16 bytes", 5000));
		assertTrue(box.waitFor("MIRROR rtp 1414 bytes", 5000));
		assertTrue(box.waitFor("MIRROR rtp 213 bytes", 5000));
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		assertTrue(penShown(wm));
		// the pen opens the drawing menu, and dragging the pen keeps the menu's size
		View menu = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
				.filter(v -> v.findViewById(R.id.pen) != null).findFirst().get();
		View pen = menu.findViewById(R.id.pen);
		pen.performClick();
		// The height is read after the click, once the menu is open.
		int height = menu.getLayoutParams().height;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE}) {
			// Every event uses the same point, so the drag moves the pen in place.
			MotionEvent event = MotionEvent.obtain(0, 0, action, 300, 400, 0);
			pen.dispatchTouchEvent(event);
			event.recycle();
		}
		assertEquals(height, menu.getLayoutParams().height);

		// The same broadcast the stopmirror control sends.
		app.sendBroadcast(new Intent(MirrorConstants.stopMirrorAction));
		assertTrue(stoppedItself());
		assertFalse(MirrorController.getInstance().isRunning());
		assertTrue(box.waitFor("MIRROR RTSP TEARDOWN", 5000));
		assertTrue(box.waitFor("MIRROR disconnect", 5000));
		assertFalse(penShown(wm));
	}

	/** The legacy EScreen capture: the main screen stops its service, and its shell commands run. */
	@Test
	public void theMainScreenStopsTheEScreenCapture() throws Exception {
		String capture = "com.zalletia.escreen.ScreenCapService";
		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, capture);
		// The legacy service is listed as running, so the main screen has something to stop.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		MainActivityTest.wifiOnLoopback();
		host.bind(DevicesService.class);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(MainActivityTest.until(() -> {
			Intent stopped = shadowOf(app).getNextStoppedService();
			return stopped != null && capture.equals(stopped.getComponent().getClassName());
		}, 5000));
		assertEquals("testsu123", ShellHelper.runCommand("echo testsu123", 1));
	}

	@Test
	public void stopsItselfWhenTheBoxDoesNotAnswer() throws Exception {
		// With the box gone before the start, the RTSP exchange cannot begin.
		box.stop();
		assertNotNull(startFromCaptureResult());
		assertTrue(stoppedItself());
	}
}
