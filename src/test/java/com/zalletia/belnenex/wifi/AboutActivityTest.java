package com.zalletia.belnenex.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.device.DevicesService;
import com.zalletia.belnenex.AboutActivity;
import com.zalletia.belnenex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** M13: MainActivity's about entry opens AboutActivity, which shows the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void aboutShowsNameAndVersion() {
		Context app = RuntimeEnvironment.getApplication();
		ServiceController<DevicesService> devices = Robolectric.buildService(DevicesService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, DevicesService.class), new ComponentName(app, DevicesService.class),
				devices.get().onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.about).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		assertEquals(about.getString(R.string.app_name) + "  1.0",
				((TextView) about.findViewById(R.id.about_text)).getText().toString());
		devices.destroy();
	}
}
