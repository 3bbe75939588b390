/*
 * Shows a titled screen holding an onlineMoreFragment built from the "topid" and "typeid" extras.
 * The back button finishes it, and a small floating view is shown while the screen is resumed and
 * removed on pause.
 */
package com.belnenex.vst.activity;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnenex.cvte.client.R;
import com.belnenex.vst.fragment.onlineMoreFragment;

public class VstRecentUpdateVideosActivity extends FragmentActivity implements View.OnClickListener {
	public int topId;
	public int typeId;
	public String name;
	private TextView titleView;

	private void initViews() {
		findViewById(R.id.back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.recent_title);
	}

	private void loadExtras() {
		// Without extras, topId and typeId stay 0 and the fragment is built with those values.
		if (getIntent().getExtras() != null) {
			topId = getIntent().getExtras().getInt("topid");
			typeId = getIntent().getExtras().getInt("typeid");
			name = getIntent().getExtras().getString("name");
			titleView.setText(name);
		}
	}

	/**
	 * Runs on every onCreate; after recreation the new fragment replaces the restored one.
	 */
	private void loadFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		onlineMoreFragment fragment = onlineMoreFragment.newInstance(topId, typeId);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.content, fragment);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vst_recent_video);
		initViews();
		// Runs after initViews because it sets titleView's text, and before loadFragment so the
		// ids are already set.
		loadExtras();
		loadFragment();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with show in onResume, so the floating view exists only while this screen is in
		// front.
		FloatViewSmall.getInstance().removeFloatView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		FloatViewSmall.getInstance().show(this);
	}

}
