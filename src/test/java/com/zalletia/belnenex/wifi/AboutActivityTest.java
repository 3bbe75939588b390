package com.zalletia.belnenex.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.device.DevicesService;
import com.zalletia.belnenex.main.MainActivityTest;
import com.zalletia.belnenex.main.ServiceHost;
import com.zalletia.belnenex.AboutActivity;
import com.zalletia.belnenex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** M13: MainActivity's about entry opens AboutActivity, which shows the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		// MainActivity is started with wifi on loopback and DevicesService bound through the host.
		MainActivityTest.wifiOnLoopback();
		ServiceHost host = new ServiceHost();
		host.bind(DevicesService.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.about).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		// The text is the app name, two spaces, then the version name 1.0.
		assertEquals(about.getString(R.string.app_name) + "  1.0",
				((TextView) about.findViewById(R.id.about_text)).getText().toString());
		host.stop();
	}
}
