/*
 * Hosts a two-tab screen, my apps and store, plus a search fragment placed over them in the same
 * container. The three fragments are obtained through UIUtil.restored under the same tags later
 * used when adding them ("apps", "store", "search"), so those strings must stay matched. Tab
 * clicks update which button is selected, switch fragments by hide and show so each keeps its
 * state, and always close search. Back, from the button or the key, closes search first and only
 * finishes the activity when search is not shown. The activity registers with ActivityCollector
 * for its lifetime and shows the small float view only while resumed.
 */
package com.zalletia.belnenex.tvremote;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalletia.belnenex.ActivityCollector;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.FloatViewSmall;
import com.belnenex.vst.fragment.AppStoreSearchFragment;
import com.belnenex.vst.fragment.appStoreFragment;
import com.belnenex.vst.fragment.appsFragment;
import com.belnenex.vst.util.UIUtil;

public class AppNStoreActivity extends FragmentActivity implements View.OnClickListener {
		
	private ImageButton backButton;
		
	private Button storeButton;
	
	private Button myAppsButton;
	
	private Fragment appsFragment;
	
	private Fragment searchFragment;
	
	private Fragment appStoreFragment;
	
	private FragmentManager fragmentManager;

	private IntentFilter intentFilter;

	private RelativeLayout layout;
	
	// mark the selected tab
	private void updateTabSelection(boolean isMyApps) {
		if (isMyApps) {
			myAppsButton.setSelected(true);
			storeButton.setSelected(false);
		} else {
			myAppsButton.setSelected(false);
			storeButton.setSelected(true);
		}
	}
	
	private void initViews(){
		backButton = findViewById(R.id.app_n_store_back);
		backButton.setOnClickListener(this);
		
		storeButton=findViewById(R.id.btn_apps_store);
		myAppsButton=findViewById(R.id.apps_store_myapp);
		
		storeButton.setOnClickListener(this);
		myAppsButton.setOnClickListener(this);
	}
	
	// callback on myApps
	private void showAppsFragment() {
		FragmentTransaction transaction;
		// The first visit adds the fragment; later visits only toggle visibility, so the fragment
		// is not rebuilt.
		if (appsFragment.isAdded()) {
			transaction = fragmentManager.beginTransaction();
			transaction.hide(appStoreFragment).show(appsFragment);
		} else {
			transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.apps_store_container, appsFragment, "apps");
		}
		transaction.commit();
	}

	// callback on appstore
	private void showStoreFragment() {
		FragmentTransaction transaction;
		if (appStoreFragment.isAdded()) {
			transaction = fragmentManager.beginTransaction();
			transaction.hide(appsFragment).show(appStoreFragment);
		} else {
			transaction = fragmentManager.beginTransaction();
			// On the first store visit, apps is hidden in the same transaction that adds store, so
			// both never show at once.
			transaction.hide(appsFragment).add(R.id.apps_store_container, appStoreFragment, "store");
		}
		transaction.commit();
	}
	
	/**
	 * Must run before any tab or search call, because those all use fragmentManager and the three
	 * fragment fields.
	 */
	void initFragments(){
		fragmentManager=getSupportFragmentManager();//get a manager
		
		appsFragment = UIUtil.restored(fragmentManager, "apps", new appsFragment());
		searchFragment = UIUtil.restored(fragmentManager, "search", new AppStoreSearchFragment());
		appStoreFragment = UIUtil.restored(fragmentManager, "store", new appStoreFragment());
	}
	
	// close the search fragment if it is shown, otherwise finish
	private void handleBack() {
		// Search is considered open whenever it is added, since it is removed rather than hidden.
		if (searchFragment.isAdded()) {
			showSearch(false);
		} else {
			this.finish();
		}
	}

	public void showSearch(boolean showSearch) {
		if (showSearch) {
			// The isAdded guards keep the same fragment from being added twice, which
			// FragmentManager rejects, and make repeated close calls do nothing.
			if (!searchFragment.isAdded()) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.apps_store_container, searchFragment, "search");
				transaction.commit();
			}
		} else {
			if (searchFragment.isAdded()) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(searchFragment);
				transaction.commit();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click, including back, so it does not stay over the
		// fragment being switched to.
		UIUtil.hideSoftKeyboard(this);
		switch (v.getId()) {
		case R.id.btn_apps_store:
			updateTabSelection(false);
			showStoreFragment();
			// Closing search when a tab is picked returns the user to the tab content rather than
			// leaving search on top.
			showSearch(false);
			
			UIUtil.createImageLoader(this, R.drawable.shafa_posters_default);
			break;
			
		case R.id.apps_store_myapp:
			updateTabSelection(true);
			showAppsFragment();
			showSearch(false);
			break;
			
		case R.id.app_n_store_back:
			handleBack();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// Consuming the key stops the default back handling, so an open search is closed
			// instead of the activity finishing.
			handleBack();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_n_store);
		
		// Views and fragments must both exist before the simulated my-apps click that follows,
		// because onClick touches the buttons and fragmentManager.
		initViews();
		initFragments();
		// choose appsFragment to display
		onClick(myAppsButton);
		
		ActivityCollector.register(this);
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.unregister(this);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pairs with onResume, so the float view is removed whenever this screen leaves the
		// foreground.
		FloatViewSmall.getInstance().removeFloatView();
		super.onPause();
	}

	@Override
	protected void onResume() {
		FloatViewSmall.getInstance().show(this);
		super.onResume();
	}

}
