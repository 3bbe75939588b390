package com.zalletia.belnenex.main;

import static com.zalletia.belnenex.main.MainActivityTest.devicesService;
import static com.zalletia.belnenex.main.MainActivityTest.until;
import static com.zalletia.belnenex.main.MainActivityTest.wifiOnLoopback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import stubs.box.BoxStandIn;

/**
 * The app's start in its host: runs the launcher activity under Robolectric with the box stand-in,
 * waits for the connection, then writes what the screen shows to target/main-screen.txt (the view
 * tree) and target/main-screen.png. Not part of the test suite; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		wifiOnLoopback();
		BoxStandIn box = BoxStandIn.start("Box1", 0, 0, "sn=0x12004");
		try {
			devicesService();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
			TextView label = activity.findViewById(R.id.tv_curdevice);
			until(() -> "Box1".contentEquals(label.getText()));
			View root = activity.getWindow().getDecorView();
			try (PrintWriter out = new PrintWriter("target/main-screen.txt")) {
				dump(root, "", out);
				out.println("box log: " + box.log());
			}
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		} finally {
			MainActivityTest.stopDevicesServices();
			box.stop();
		}
	}

	private static void dump(View view, String indent, PrintWriter out) {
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
