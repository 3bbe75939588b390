package com.zalletia.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.WebServer;
import com.zalletia.belnenex.main.ServiceHost;
import com.zalletia.belnenex.tvremote.RemoteMainActivityPro;
import com.zalletia.escreen.util.PacketAssembler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.box.BoxStandIn;

/**
 * L1: E-MyLive as MainActivity starts it, against the box stand-in: ScreenCap start on the control
 * link, JPEG frames over UDP 48689, microphone PCM to the speaker port, and the photo handed to the
 * box with OpenImages.
 */
@RunWith(RobolectricTestRunner.class)
public class EMyLiveProActivityTest {
	private BoxStandIn box;
	private ContextApp app;
	private ActivityController<EMyLiveProActivity> controller;
	private ServiceHost host;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("LiveBox", 0, 0, "sn=0x10004");
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		app = ContextApp.getInstance();
		app.setConnection(new Socket(box.host(), box.tcpPort()), box.host(), box.tcpPort());
		app.setSpeakerPort(box.speakerPort());
		// the phone's file server, and the auth by which DevicesService tells the box its port
		host = new ServiceHost();
		host.bind(WebServer.class);
		app.getSocket().getOutputStream().write(("auth\r\n/ " + app.getHttpPort() + " 0\r\n\r\n").getBytes());
	}

	@After
	public void tearDown() {
		if (controller != null && !controller.get().isFinishing()) {
			controller.get().finish();
		}
		host.stop();
		box.stop();
	}

	private EMyLiveProActivity start() {
		controller = Robolectric.buildActivity(EMyLiveProActivity.class).setup();
		return controller.get();
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private long count(String line) {
		return box.log().stream().filter(l -> l.contains(line)).count();
	}

	/** The surface comes up: the preview starts and one of its frames feeds the capture loop. */
	private static Camera previewFrame(EMyLiveProActivity activity) throws Exception {
		SurfaceView view = activity.findViewById(R.id.cameraview);
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceChanged(holder, 0, 1280, 720);
		}
		Field f = EMyLiveProActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(null);
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		return camera;
	}

	/** The photos saved in DCIM/Camera, waiting up to five seconds for the first. */
	private static File[] photos() throws InterruptedException {
		File[] photos = null;
		for (int i = 0; i < 50 && (photos == null || photos.length == 0); i++) {
			Thread.sleep(100);
			photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
					.listFiles((dir, name) -> name.startsWith("mylive-"));
		}
		return photos;
	}

	@Test
	public void streamsCameraAndMicrophoneAndSendsThePhoto() throws Exception {
		EMyLiveProActivity activity = start();
		assertTrue(box.waitFor("TCP ScreenCap start", 5000));
		// no preview frame yet: the standby JPEG goes out in PacketAssembler's chunks
		assertTrue(box.waitFor(", jpeg from", 5000));

		// the mic asks for its permission first and starts once it is granted
		activity.findViewById(R.id.speaker).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(box.waitFor("SPEAKER pcm 320 bytes", 5000));

		// (Robolectric has no JPEG encoder behind YuvImage, so the frames and the photo come out empty)
		Camera camera = previewFrame(activity);

		activity.findViewById(R.id.image_save).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		File[] photos = photos();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().matches("mylive-\\d{8}_\\d{6}\\.jpg"));
		idle(100);
		assertTrue(box.waitFor("TCP OpenImages 0 1 ", 5000));
		assertTrue(box.waitFor(photos[0].getName() + " HTTP 200", 5000));
		assertTrue(box.waitFor("TCP ScreenCap finish", 5000));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemoteMainActivityPro.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("startMirror", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savesThePhotoWhenTheScreenPausesDuringTheFocus() throws Exception {
		EMyLiveProActivity activity = start();
		previewFrame(activity);
		activity.findViewById(R.id.image_save).performClick();
		// the capture loop waits for the focus; meanwhile the screen pauses and releases the camera
		Thread.sleep(300);
		controller.pause();
		assertEquals(1, photos().length);
	}

	@Test
	public void aPhotoThatCannotBeSavedLeavesTheStreamGoing() throws Exception {
		// a file stands where the photo's folder goes
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		folder.getParentFile().mkdirs();
		folder.createNewFile();
		EMyLiveProActivity activity = start();
		Camera camera = previewFrame(activity);
		activity.findViewById(R.id.image_save).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		String failed = activity.getString(R.string.live_photo_failed);
		for (int i = 0; i < 50 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			idle(10);
		}
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(camera).isPreviewing());
		assertFalse(activity.isFinishing());
		// with the file gone, the next photo is saved
		folder.delete();
		activity.findViewById(R.id.image_save).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(1, photos().length);
	}

	@Test
	public void refocusesWhenThePhoneMoves() throws Exception {
		controller = Robolectric.buildActivity(EMyLiveProActivity.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		EMyLiveProActivity activity = controller.setup().get();
		Camera camera = previewFrame(activity);
		// a tap on the preview focuses
		activity.findViewById(R.id.cameraview).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// the first reading sets the baseline; a move read three seconds later focuses again
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 0, 9.8f}).build());
		Thread.sleep(3100);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {2, 0, 9.8f}).build());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void framesOfOneChunkAreJoinedAgain() {
		PacketAssembler sender = new PacketAssembler();
		PacketAssembler receiver = new PacketAssembler();
		List<String> frames = new ArrayList<>();
		PacketAssembler.PacketListener link = new PacketAssembler.PacketListener() {
			@Override
			public void onDataReady(int streamKind, byte[] data, boolean all, String event) {
				frames.add(new String(data));
			}

			@Override
			public void onChunkSent(byte[] data) {
				receiver.receivePacket("phone", data.clone());
			}
		};
		sender.setListener(link);
		receiver.setListener(link);
		for (String frame : new String[] {"one", "two", "three"}) {
			sender.sendPackets(0, 0, 0, 0, new byte[1450], frame.getBytes());
		}
		// a frame is handed on when the next one begins
		assertEquals(List.of("one", "two"), frames);
	}

	@Test
	public void endsWhenWifiGoesOrTheBoxClosesTheLink() throws Exception {
		EMyLiveProActivity activity = start();
		assertTrue(box.waitFor("TCP ScreenCap start", 5000));
		Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		lost.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false, NetworkInfo.State.DISCONNECTED));
		activity.sendBroadcast(lost);
		idle(10);
		assertTrue(activity.isFinishing());
		assertTrue(box.waitFor("TCP ScreenCap finish", 5000));

		// a new session; the box drops its control link
		activity = start();
		for (int i = 0; i < 50 && count("TCP ScreenCap start") < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, count("TCP ScreenCap start"));
		box.stop();
		for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
			idle(10);
		}
		assertTrue(activity.isFinishing());
	}
}
