/*
 * Lists the apps of one store category page by page in a PullListView, and polls once a second for
 * download and install lists that it passes to the adapter. newInstance puts the category in the
 * fragment's arguments. The first onCreateView reads the category, binds the views and calls a().
 * a() requests the current page for the category's term and is also registered as the list's
 * load-more callback. A non-empty page advances the page counter; an empty or failed one calls c()
 * on the list. The refresh loop runs between onResume and onPause, and onDestroyView detaches the
 * cached view so the next onCreateView can return it.
 */
package com.belnenex.vst.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zalletia.apkmanager.ApkInstatlledInfo;
import com.zalletia.apkmanager.AppStoreDownload;
import com.zalletia.escreen.util.DebugLog;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.AppDetailActivity;
import com.belnenex.vst.adapter.AppStoreListAdapter;
import com.belnenex.znyy.manager.AppStoreURLManager;
import com.belnenex.znyy.model.appCategoryRoot;
import com.belnenex.znyy.model.appDetails;
import com.belnenex.znyy.model.appsOverview;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;
import com.paging.listview.PullListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.tsz.afinal.http.AjaxParams;

public class appCategoryFragment extends Fragment implements OnItemClickListener, PullListView.a {

	private View rootView;
	// Fragment 相应的分类
	private appCategoryRoot category;
	// 数据
	private AppStoreListAdapter adapter;
	// 应用列表View
	private PullListView listView;

	private LinearLayout emptyLayout;
	private LinearLayout loadingLayout;
	// 加载的页码
	private int page = 1;


	private final int refreshMessage = 1;

	public static appCategoryFragment newInstance(appCategoryRoot category) {

		appCategoryFragment f = new appCategoryFragment();
		// kept in the arguments, which a fragment rebuilt by the system gets back
		Bundle args = new Bundle();
		args.putParcelable("category", category);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			// Read only on the first creation. If the argument is missing, a() returns early, so
			// the list stays empty and no request is sent.
			category = getArguments().getParcelable("category");
			rootView = inflater.inflate(R.layout.appstore_category, null);
			initViews(rootView);
			// Must follow initViews, because it uses listView; it also triggers the first page
			// load.
			initListView();
		}
		// The cached view is not detached here; onDestroyView() detaches it when the view is destroyed.
		return rootView;
	}

	/**
	 * 初始化ListView，填充数据适配器
	 */
	private void initListView() {
		listView.setOnGetMoreListener(this);
		adapter = new AppStoreListAdapter(getActivity());
		listView.setAdapter(adapter);
		// Loads the first page; later pages come through the same method when the list asks for
		// more.
		a();
	}

	private void loadDownloadingApks() {
		ZNYYAPI znyyapi = new ZNYYAPI();
		new ZNYYNetworkAsyncTask(getActivity(),
				66, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							ArrayList<AppStoreDownload> apps = (ArrayList<AppStoreDownload>) result;
							adapter.setDownloadingApks(apps);
						}
					}

					@Override
					public void onStart() {

					}
				}).execute();

	}

	private void initViews(View rootView) {
		listView = (PullListView) rootView.findViewById(R.id.applist);
		listView.setOnItemClickListener(this);
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.view_load_data_null);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.view_loading);
	}

	// 开始定时刷新
	@Override
	public void onResume() {
		super.onResume();
		handler.sendEmptyMessage(refreshMessage);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 清除刷新定时消息
		handler.removeMessages(refreshMessage);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == refreshMessage) {
				try {

					loadDownloadingApks();
					getInstalledApk();

				} catch (RejectedExecutionException e) {
					DebugLog.logDebugText("localRejectedExecutionException");
				}

				// Schedules the next round one second later, whether or not the requests started.
				handler.sendEmptyMessageDelayed(refreshMessage, 1000);

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 加载当前页的应用列表，也作为列表加载更多的回调
	 */
	@Override
	public void a() {
		if (category == null) {
			return;
		}
		AjaxParams params = AppStoreURLManager.searchParams(
				category.getTerm(), page);
		ZNYYAPI znyyapi = new ZNYYAPI(params);
		new ZNYYNetworkAsyncTask(getActivity(),
				50, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {


					@Override
					public void onResult(Object result) {
						if (result != null) {

							List<appsOverview> models = (List<appsOverview>) result;
							int listSize = models.size();
							DebugLog.logError("listSize "+listSize);
							if (listSize <= 0) {
								listView.c();
							} else {
								page += 1;
							}
							// The list is handed to the adapter even when it is empty.
							adapter.setAppList(models);
						} else {
							// 没有搜索到数据
							listView.c();
						}
						// Called in every outcome, so the list leaves its loading-more state
						// whether the page had rows, had none, or failed.
						listView.getMoreComplete();
						loadingLayout.setVisibility(View.GONE);
					}

					@Override
					public void onStart() {
						// With rows already shown, only the empty layout is hidden; with none, the
						// loading panel appears. onResult hides the loading panel again.
						if (adapter.getCount() > 0) {
							emptyLayout.setVisibility(View.GONE);
						} else {
							loadingLayout.setVisibility(View.VISIBLE);
						}
					}
				}).execute();

	}

	public void getInstalledApk() {
		ZNYYAPI znyyapi = new ZNYYAPI();
		new ZNYYNetworkAsyncTask(getActivity(),
				64, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							ArrayList<ApkInstatlledInfo> apps = (ArrayList<ApkInstatlledInfo>) result;
							adapter.setInstalledApks(apps);
						}
					}

					@Override
					public void onStart() {

					}
				}).execute();
	}

	// 从父布局中移除缓存的 rootView
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the cached view so that onCreateView can return it again when the page is rebuilt.
		if (rootView != null) {
			// Without this detach, the next onCreateView would return a view that still has a
			// parent, and adding it to a new container throws IllegalStateException.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			// a view that its container has already let go has no parent
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is reduced by one before indexing the adapter; for example, tapping
		// position 3 reads item 2.
		appsOverview data = (appsOverview)adapter.getItem(position-1);
		Intent intent = new Intent(getActivity(), AppDetailActivity.class);
		// The false flag goes with only the app id under "data", unlike the search screen, which
		// sends the whole record.
		intent.putExtra("isAppdetail", false);
		intent.putExtra("data", data.id);
		startActivity(intent);
	}
}
