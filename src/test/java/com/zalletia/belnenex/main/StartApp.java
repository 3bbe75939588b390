package com.zalletia.belnenex.main;

import static com.zalletia.belnenex.main.MainActivityTest.until;
import static com.zalletia.belnenex.main.MainActivityTest.wifiOnLoopback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.device.DevicesService;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.WebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import stubs.box.BoxStandIn;

/**
 * The app's start in its host: runs the launcher activity under Robolectric with the box stand-in
 * and the app's services (ServiceHost), waits for the connection and the heartbeat, then writes what
 * the screen shows to target/main-screen.txt (the view tree, the box's log and the file server's
 * answer) and target/main-screen.png. Not part of the test suite; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		wifiOnLoopback();
		BoxStandIn box = BoxStandIn.start("Box1", 0, 0, "sn=0x12004");
		ServiceHost host = new ServiceHost();
		try {
			// The services are bound before the activity is set up, so its bindService calls
			// already get their real binders.
			host.bind(WebServer.class);
			host.bind(DevicesService.class);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
			TextView label = activity.findViewById(R.id.tv_curdevice);
			// connected, and the heartbeat has said hello again
			until(() -> {
				// Services the app started or stopped since the last poll are handled on every
				// poll, before the condition is read.
				host.serve();
				return "Box1".contentEquals(label.getText())
						&& box.log().stream().filter(l -> l.startsWith("TCP sayHello")).count() > 1;
			});
			View root = activity.getWindow().getDecorView();
			try (PrintWriter out = new PrintWriter("target/main-screen.txt")) {
				dump(root, "", out);
				out.println("box log: " + box.log());
				// the phone's file server, on the port that auth gave the box
				String auth = box.log().stream().filter(l -> l.startsWith("TCP auth ")).findFirst().orElse("TCP auth - 0");
				HttpURLConnection listing = (HttpURLConnection) new URL("http://127.0.0.1:" + auth.split(" ")[3] + "/")
						.openConnection(Proxy.NO_PROXY);
				// Header field 0 is the status line, for example "HTTP/1.1 200 OK". Reading it
				// makes the connection.
				out.println("file server: " + listing.getHeaderField(0));
			}
			// The root is measured and laid out to the bitmap's exact 480x800, so the drawing
			// fills the whole image.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		} finally {
			// The host is stopped before the box, and both are stopped even when the wait or a
			// write throws.
			host.stop();
			box.stop();
		}
	}

	private static void dump(View view, String indent, PrintWriter out) {
		// Views without an id have a non-positive id. getResourceEntryName would throw for them.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
				+ (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
			}
		}
	}
}
