/*
 * Robolectric tests that drive MainActivity against a BoxStandIn over loopback: each test fakes
 * the phone's Wi-Fi, starts a box named "Box1" and creates a ServiceHost that binds or serves the
 * app's services. Results come from socket and discovery threads but are applied through the main
 * looper, so checks poll with until, which idles that looper between tries. The helper replier
 * takes over the discovery port to send crafted or paired replies. Binding DevicesService before
 * building the activity, and stopping the host and the box in tearDown, frame every test.
 */
package com.zalletia.belnenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.device.DevicesService;
import com.zalletia.belnenex.AboutActivity;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.UploadActivity;
import com.zalletia.belnenex.tvremote.AppNStoreActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivityPro;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.HeartBeatServer;
import com.zalletia.escreen.util.FileSearcher;
import com.zalletia.escreen.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import stubs.box.BoxStandIn;

/** M1 and M2: the main screen lists the phone's files, finds the box stand-in and connects to it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private BoxStandIn box;
	private ContextApp app;
	private ServiceHost host;

	/** Runs the main looper until the condition holds or twenty seconds pass. */
	public static boolean until(BooleanSupplier condition) throws InterruptedException {
		return until(condition, 20_000);
	}

	/** Runs the main looper until the condition holds; false after timeoutMs. */
	public static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		// The deadline uses nanoTime, which is monotonic; the long literal keeps the multiply in
		// long, so 20_000 ms becomes 20,000,000,000 ns without int overflow.
		long end = System.nanoTime() + timeoutMs * 1_000_000L;
		while (System.nanoTime() < end) {
			// Idling first runs tasks that background threads posted to the main looper, so the
			// condition sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The pause lets socket and discovery threads progress; at 20 ms per round a 20 s wait
			// polls at most about a thousand times.
			Thread.sleep(20);
		}
		// Callers wrap this in assertTrue, so a timeout fails the test instead of hanging it.
		return false;
	}

	/** The phone's Wi-Fi: IP 127.0.0.1, so discovery goes to 127.0.0.255, on SSID "HomeNet". */
	public static void wifiOnLoopback() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The loopback address keeps all discovery traffic on this machine.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Granted up front, so checkSelfPermission reports these permissions as granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The cached FileSearcher is cleared so this test builds a new one rather than reusing one
		// from an earlier test's storage.
		ReflectionHelpers.setStaticField(FileSearcher.class, "instance", null);
	}

	@Before
	public void setUp() throws Exception {
		wifiOnLoopback();
		app = (ContextApp) RuntimeEnvironment.getApplication();
		// The sn field is what the main screen reads to decide which entries it shows, as the
		// connect test checks.
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x12004");
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		host.stop();
		box.stop();
	}

	/**
	 * Creates the parent folders first so nested paths such as Music/song.mp3 can be written; the
	 * three bytes give each file some content.
	 */
	private static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {1, 2, 3});
		}
	}

	@Test
	public void listsTheFilesOfEachCategory() throws Exception {
		File root = FileUtils.getStorageDirs(app).get(0);
		write(new File(root, "Music/song.mp3"));
		write(new File(root, "Movies/clip.mp4"));
		write(new File(root, "Documents/notes.txt"));
		File newer = new File(root, "Pictures/new.jpg");
		File older = new File(root, "DCIM/old.jpg");
		write(newer);
		write(older);
		// The DCIM folder is dated 30 days before the Pictures folder: 30 * 24 * 3600 * 1000 =
		// 2,592,000,000 ms, which exceeds Integer.MAX_VALUE, so the 30L keeps the product in long.
		older.getParentFile().setLastModified(newer.getParentFile().lastModified() - 30L * 24 * 3600 * 1000);
		// The service is bound before the activity is built so the activity finds it when it
		// starts.
		host.bind(DevicesService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView files = activity.findViewById(R.id.file_list);
		// the image folders open first, the newest first, a month apart
		GridView folders = activity.findViewById(R.id.gridview);
		// Two image folders are expected, Pictures and DCIM, and the newer one comes first.
		assertTrue(until(() -> folders.getAdapter().getCount() == 2));
		assertEquals(newer.getParentFile(), folders.getAdapter().getItem(0));

		activity.findViewById(R.id.layout_audio).performClick();
		assertTrue(until(() -> files.getAdapter().getCount() == 1));
		assertTrue(files.getAdapter().getItem(0).toString().endsWith("song.mp3"));
		activity.findViewById(R.id.layout_video).performClick();
		assertTrue(until(() -> files.getAdapter().getCount() == 1
				&& files.getAdapter().getItem(0).toString().endsWith("clip.mp4")));
		activity.findViewById(R.id.layout_document).performClick();
		assertTrue(until(() -> files.getAdapter().getCount() == 1
				&& files.getAdapter().getItem(0).toString().endsWith("notes.txt")));
		// the folders entry lists the storage root and takes the selection
		activity.findViewById(R.id.layout_directory).performClick();
		// The root listing holds the folders written above; any entry ending in "/Music" proves
		// the root was listed.
		assertTrue(until(() -> IntStream.range(0, files.getAdapter().getCount())
				.anyMatch(i -> files.getAdapter().getItem(i).toString().endsWith("/Music"))));
		assertTrue(activity.findViewById(R.id.layout_directory).isSelected());
	}

	@Test
	public void findsConnectsAndReconnectsToTheBox() throws Exception {
		host.bind(DevicesService.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		TextView label = activity.findViewById(R.id.tv_curdevice);
		ListView devices = activity.findViewById(R.id.l_device_list);

		assertTrue(until(() -> "Box1".contentEquals(label.getText())));
		assertEquals(1, devices.getAdapter().getCount());
		assertTrue(box.waitFor("TCP sayHello", 3000));
		assertTrue(box.waitFor("TCP auth", 3000));
		assertEquals(box.host(), app.getIp());
		// sn=0x12004: bit 13 shows the TV mirror, bit 16 (pro) the camera live entry
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mirror_tv).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_emylive).getVisibility());
		// After serve(), the host must hold a running HeartBeatServer, as the assertion checks.
		host.serve();
		assertNotNull(host.get(HeartBeatServer.class));

		// the saved device (device.cfg) is connected again on the next start
		controller.pause().stop().destroy();
		// Clearing the log makes the next sayHello wait prove a second connection rather than
		// match the first one.
		box.log().clear();
		// The new activity needs its own binding, as at 424.
		host.bind(DevicesService.class);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView label2 = again.findViewById(R.id.tv_curdevice);
		assertTrue(until(() -> "Box1".contentEquals(label2.getText())));
		assertTrue(box.waitFor("TCP sayHello", 3000));
	}

	@Test
	public void aSerialWithItsTopBitSetIsRead() throws Exception {
		box.stop();
		// 0x80012004 is 2,147,557,380, above Integer.MAX_VALUE (2,147,483,647), so the serial only
		// reads correctly if its top bit is handled; bit 16 is still set, hence the camera live
		// entry.
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x80012004");
		host.bind(DevicesService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView label = activity.findViewById(R.id.tv_curdevice);
		assertTrue(until(() -> "Box1".contentEquals(label.getText())));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_emylive).getVisibility());
		// the remote screens read the same serial
		for (Class<? extends Activity> screen : List.of(NewRemoteMainActivity.class, RemoteMainActivity.class,
				RemoteMainActivityPro.class)) {
			// Each screen is built through setup and finished; the loop passes when none of them
			// throws while reading the serial.
			Robolectric.buildActivity(screen).setup().get().finish();
		}
	}

	@Test
	public void aTurnedScreenLetsGoOfItsWakeLock() {
		host.bind(DevicesService.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The newest wake lock after setup belongs to the first activity instance.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		controller.recreate();
		// After recreate the old instance's lock must be released and the new instance must hold
		// its own.
		assertFalse(first.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void heartBeatKeepsTheLinkAndNoticesItsLoss() throws Exception {
		Socket socket = new Socket(box.host(), box.tcpPort());
		// The link is set directly, with no discovery, so only the heartbeat path is under test.
		app.setConnectionWithDevice(socket, box.host(), "Box1", box.tcpPort());
		host.serve();
		assertTrue(box.waitFor("TCP sayHello", 5000));
		box.stop();
		// the link is cleared, and the heartbeat stopped with it
		assertTrue(until(() -> {
			// serve() runs on each poll, as at 464, so the host's service list reflects the
			// heartbeat stopping once the box is gone.
			host.serve();
			return app.getSocket() == null && host.get(HeartBeatServer.class) == null;
		}));
	}

	/**
	 * Answers each discovery on 127.0.0.255:48689 (in the box stand-in's stead) with the given replies
	 * in turn, the first from 127.0.0.1, the next from 127.0.0.2, as faulty boxes or two boxes would.
	 */
	private static DatagramSocket replier(String... replies) throws Exception {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.255", 48689));
		new Thread(() -> {
			// Only the request's source address is used, so 64 bytes is enough even if a request
			// is cut short.
			byte[] buf = new byte[64];
			try {
				while (true) {
					DatagramPacket request = new DatagramPacket(buf, buf.length);
					socket.receive(request);
					for (int i = 0; i < replies.length; i++) {
						// Each reply goes from its own socket on 127.0.0.(i + 1) with an ephemeral
						// port, so the phone sees reply 0 from .1 and reply 1 from .2.
						try (DatagramSocket from = new DatagramSocket(new InetSocketAddress("127.0.0." + (i + 1), 0))) {
							byte[] answer = replies[i].getBytes();
							from.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
						}
					}
				}
			} catch (Exception closed) {
			}
		}).start();
		// The caller owns the socket and must close it to stop the thread and free the port.
		return socket;
	}

	@Test
	public void aPickedBoxStaysWhenTheListIsSearchedAgain() throws Exception {
		// two boxes, both served by the stand-in's control port: Other (127.0.0.1) answers first, Box1 next
		DatagramSocket two = replier("ECloudBox516:Other:" + box.tcpPort() + ":0:0:sn=0x12004",
				"ECloudBox516:Box1:" + box.tcpPort() + ":0:0:sn=0x12004");
		host.bind(DevicesService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView devices = activity.findViewById(R.id.l_device_list);
		TextView label = activity.findViewById(R.id.tv_curdevice);
		// Other answers first and is the one connected to at first.
		assertTrue(until(() -> "Other".contentEquals(label.getText())));
		shadowOf(devices).performItemClick(0); // the list is sorted by name: Box1, Other
		assertTrue(until(() -> "Box1".contentEquals(label.getText())));
		// Searching again must not replace the box the user picked.
		activity.findViewById(R.id.ll_devicelist).performClick();
		assertTrue(until(() -> devices.getAdapter().getCount() == 2));
		assertEquals("Box1", label.getText().toString());
		two.close();
	}

	@Test
	public void discoveryAndConnectionErrors() throws Exception {
		box.stop();
		// a short answer lists nothing
		DatagramSocket faulty = replier("ECloudBox516:Short:1");
		host.bind(DevicesService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView devices = activity.findViewById(R.id.l_device_list);
		TextView label = activity.findViewById(R.id.tv_curdevice);
		// The check is for something that never appears, so there is nothing to poll for; a fixed
		// wait and one idle run instead.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, devices.getAdapter().getCount());
		assertEquals(activity.getString(R.string.device_not_connected), label.getText().toString());
		faulty.close();

		// a refused connection fails after its attempts; an unregistered box is told
		faulty = replier("ECloudBox516:Gone:1:0:0:sn=0x0000:unreg");
		assertTrue(until(() -> devices.getAdapter().getCount() == 1));
		assertTrue(until(() -> activity.getString(R.string.device_failed).contentEquals(label.getText())));
		faulty.close();
		// A reachable unregistered box with the same sn suffix, found by a fresh search, connects
		// and raises the unregistered toast.
		box = BoxStandIn.start("Box2", 0, 0, "sn=0x0000:unreg");
		activity.findViewById(R.id.ll_devicelist).performClick();
		assertTrue(until(() -> devices.getAdapter().getCount() == 1));
		shadowOf(devices).performItemClick(0);
		assertTrue(until(() -> "Box2".contentEquals(label.getText())));
		assertEquals(activity.getString(R.string.str_unregester_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		// The live entry's screen needs the camera and microphone, so these are granted before it
		// is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
		host.bind(DevicesService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView label = activity.findViewById(R.id.tv_curdevice);
		assertTrue(until(() -> "Box1".contentEquals(label.getText())));
		Object[][] entries = { { R.id.layout_key_mouse, NewRemoteMainActivity.class },
				{ R.id.layout_mirror_tv, RemoteMainActivityPro.class }, { R.id.layout_appstore, AppNStoreActivity.class },
				{ R.id.ll_file_share, UploadActivity.class }, { R.id.about, AboutActivity.class },
				{ R.id.layout_emylive, EMyLiveProActivity.class } };
		for (Object[] entry : entries) {
			activity.findViewById((Integer) entry[0]).performClick();
			// getNextStartedActivity takes intents off a queue, so each click is checked against
			// the intent it started; the null check turns a missing start into an assertion
			// failure instead of a NullPointerException.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), started == null ? null : started.getComponent().getClassName());
		}
	}
}
