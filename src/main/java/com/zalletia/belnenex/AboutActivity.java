/*
 * Fills the about screen's text with the app name and this package's versionName, joined by two
 * spaces.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.belnenex.cvte.client.R;

/**
 * Shows the app's name and version, as MainActivity's about dialog does.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);
		setContentView(R.layout.about);
		// If the package lookup fails, the version stays empty and only the name is shown.
		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + "  " + appVersion);
	}
}
