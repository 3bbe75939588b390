/*
 * Searches the app store by keyword and lists the matching apps, while also polling once a second
 * for download and install lists that it passes to the same adapter. Pressing the keyboard's
 * search action calls onSearch, which starts a network task: its onStart shows the loading panel
 * and clears the old rows, and its onResult either fills the adapter or shows the empty text.
 * onResume queues the first refresh message, each handled message queues the next one 1000 ms
 * later, and onPause removes the pending one. The view tree is inflated only once and then reused.
 * The cancel button empties the search and asks the hosting activity to hide it.
 */
package com.belnenex.vst.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;

import com.zalletia.apkmanager.ApkInstatlledInfo;
import com.zalletia.apkmanager.AppStoreDownload;
import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.tvremote.AppNStoreActivity;
import com.zalletia.utils.StringUtils;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.AppDetailActivity;
import com.belnenex.vst.adapter.AppSearchListAdapter;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.manager.AppStoreURLManager;
import com.belnenex.znyy.model.appDetails;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.tsz.afinal.http.AjaxParams;

public class AppStoreSearchFragment extends Fragment implements OnClickListener,
		OnTouchListener, OnItemClickListener, OnEditorActionListener {

	/**
	 * Inflated on the first onCreateView and kept for the fragment's whole life, so the views
	 * bound in initViews stay valid when the view is created again.
	 */
	private View rootView;
	// 输入框
	private EditText searchEdit;
	// 取消按钮
	private Button cancelButton;

	private TextView emptyView;

	private FrameLayout contentLayout;

	private LinearLayout loadingLayout;

	private ListView resultList;

	private AppSearchListAdapter searchAdapter;

	/**
	 * The message code for the refresh loop; it must be the same in onResume, onPause and
	 * handleMessage, or the loop cannot be stopped.
	 */
	private final int refreshMessage = 1;

	// 创建视图，已创建的视图先从原父布局中移除
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call inflates the layout with no parent. Later calls return the same view and
		// first detach it, because a View can have only one parent and adding a still-attached
		// view to a new container throws IllegalStateException.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.app_search_layout, null);
			initViews(rootView);
			// Must run after initViews, because it sets the adapter on resultList, which initViews
			// assigns.
			initAdapter();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			// a search closed by remove() has already left its container
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	private void initAdapter() {
		searchAdapter = new AppSearchListAdapter(getActivity());
		resultList.setAdapter(searchAdapter);
	}

	/**
	 * 搜索app
	 */
	private void onSearch() {
		// 隐藏软键盘
		UIUtil.hideSoftKeyboard(getActivity());
		String keyword = searchEdit.getText().toString();
		// Hidden before any request, so an old "no results" message does not stay on screen; an
		// empty keyword sends nothing and leaves the current rows as they are.
		emptyView.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(keyword)) {
			try {
				searchApps(keyword);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	private void loadDownloadingApks() {
		ZNYYAPI znyyapi = new ZNYYAPI();
		// Result code 66 returns a list that is cast to AppStoreDownload entries. A null result
		// leaves the adapter's previous download list in place.
		new ZNYYNetworkAsyncTask(getActivity(),
				66, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							ArrayList<AppStoreDownload> apps = (ArrayList<AppStoreDownload>) result;
							searchAdapter.setDownloadingApks(apps);
						}
					}

					@Override
					public void onStart() {

					}
				}).execute();

	}

	/**
	 * Declares the encoding exception that the caller swallows; with the keyword no longer encoded
	 * here, nothing throws it.
	 */
	private void searchApps(String appName) throws UnsupportedEncodingException {
		// Checks again for an empty name, so a caller that skips onSearch's check still sends no
		// request.
		if (TextUtils.isEmpty(appName)) {
			return;
		}
		// The keyword is normalized only: AjaxParams URL-encodes it when the query is built.
		String keyword = StringUtils.normalize(appName);

		// Always asks for page 1; this screen has no load-more, so results beyond the first page
		// are never fetched.
		AjaxParams params = AppStoreURLManager.searchParams(keyword, 1);
		ZNYYAPI znyyapi = new ZNYYAPI(params);
		new ZNYYNetworkAsyncTask(getActivity(),
				51, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@SuppressWarnings("unchecked")
					@Override
					public void onResult(Object result) {
						if (result != null) {
							List<appDetails> models = (List<appDetails>) result;
							// An empty list and a null result both show the empty text, and the
							// loading panel is hidden in every case.
							if (models != null && models.size() > 0) {
								searchAdapter.setAppList(models);
							} else {
								// 没有搜索到数据
								emptyView.setVisibility(View.VISIBLE);
							}
						} else {
							// 没有搜索到数据
							emptyView.setVisibility(View.VISIBLE);
						}
						loadingLayout.setVisibility(View.GONE);
					}

					@Override
					public void onStart() {
						loadingLayout.setVisibility(View.VISIBLE);
						// Clears the rows when the request starts, so results from the previous
						// keyword vanish before the new ones arrive.
						searchAdapter.clearList();
					}
				}).execute();
	}

	private void initViews(View rootView) {
		searchEdit = (EditText) rootView.findViewById(R.id.app_search_edit);
		searchEdit.setOnEditorActionListener(this);
		emptyView = (TextView) rootView.findViewById(R.id.app_search_empty_view);
		contentLayout = (FrameLayout) rootView.findViewById(R.id.apps_search_content);
		contentLayout.setOnTouchListener(this);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.view_loading);
		resultList = (ListView) rootView.findViewById(R.id.app_search_list);
		resultList.setOnItemClickListener(this);
		cancelButton = (Button) rootView.findViewById(R.id.app_search_cancel);
		cancelButton.setOnClickListener(this);
	}

	// 开始定时刷新
	@Override
	public void onResume() {
		super.onResume();
		// Queues the first refresh at once; each handled message then schedules the next.
		handler.sendEmptyMessage(refreshMessage);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 清除刷新定时消息
		handler.removeMessages(refreshMessage);
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that constructs the
	 * fragment, so handleMessage and both refresh requests start on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == refreshMessage) {
				DebugLog.logError("refresh UI");
				// If either task cannot start and throws RejectedExecutionException, the failure
				// is logged and the next round is still scheduled, so one refused round does not
				// stop the polling.
				try {
					loadDownloadingApks();
					getInstalledApk();

				} catch (RejectedExecutionException e) {
					DebugLog.logDebugText("localRejectedExecutionException");
				}

				// While the fragment is resumed, every second starts two new requests, one for
				// downloads and one for installed apps.
				handler.sendEmptyMessageDelayed(refreshMessage, 1000);

			}
			super.handleMessage(msg);
		}
	};

	public void getInstalledApk() {
		ZNYYAPI znyyapi = new ZNYYAPI();
		new ZNYYNetworkAsyncTask(getActivity(),
				64, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							ArrayList<ApkInstatlledInfo> apps = (ArrayList<ApkInstatlledInfo>) result;
							searchAdapter.setInstalledApks(apps);
						}
					}

					@Override
					public void onStart() {

					}
				}).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_search_cancel:
			// 隐藏软键盘
			UIUtil.hideSoftKeyboard(getActivity());
			// Empties the text and the rows before hiding, so the search opens blank next time.
			searchEdit.setText("");
			searchAdapter.clearList();

			((AppNStoreActivity) getActivity()).showSearch(false);
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			onSearch();
		}
		// Returns true for every editor action, not only search, so the editor treats each one as
		// handled.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DebugLog.logError("on item click---------");
		// The tapped position indexes the adapter directly, with no offset.
		appDetails data = (appDetails)searchAdapter.getItem(position);
		Intent intent = new Intent(getActivity(), AppDetailActivity.class);
		intent.putExtra("isAppdetail", true);
		intent.putExtra("appDetail", data);
		// The whole app record is passed along
		// with the flag that marks it as a detail object.
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
