/*
 * Shows a list of apps returned by one network request, with a progress bar while the request
 * runs. The first onCreateView inflates the layout, creates the adapter and the list, then sends
 * the request with code 64, the same code the store fragments use for installed-app lists. Later
 * calls return the cached view without sending another request. A null result leaves the list
 * empty but still hides the progress bar.
 */
package com.belnenex.vst.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zalletia.belnenex.tvremote.AppAdapter;
import com.belnenex.cvte.client.R;
import com.zalletia.apkmanager.ApkInstatlledInfo;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.util.ArrayList;

/**
 * 应用列表
 */
public class appsFragment extends Fragment {

	private View rootView;
	// 应用列表
	private ListView listView;
	private ProgressBar progressBar;
	// 应用适配器
	private AppAdapter adapter;

	// Window 管理类
	private WindowManager windowManager;
	// Window params
	private WindowManager.LayoutParams layoutParams;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.appslist_layout, null);
			initViews(rootView);
			// Must run after initViews, because the request's callbacks use progressBar and
			// adapter.
			loadApps();
		}
		return rootView;
	}

	private void loadApps() {
		ZNYYAPI znyyapi = new ZNYYAPI();
		new ZNYYNetworkAsyncTask(getActivity(),
				64, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							// The result is cast to ApkInstatlledInfo entries and replaces the
							// adapter's list.
							ArrayList<ApkInstatlledInfo> apps = (ArrayList<ApkInstatlledInfo>) result;
							adapter.setApplist(apps);
						}
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onStart() {
						progressBar.setVisibility(View.VISIBLE);
					}
				}).execute();
	}

	private void initViews(View view) {
		progressBar = (ProgressBar) view.findViewById(R.id.apps_loadingProgress);
		adapter = new AppAdapter(getActivity());
		listView = (ListView) view.findViewById(R.id.lv_apps);
		listView.setAdapter(adapter);
	}

	@Override
	public void onStop() {
		// Only passes the call to the base class; nothing is stopped or released here.
		super.onStop();
	}



}
