/*
 * Hosts the app store's category tabs. It loads the category list once, gives the ViewPager an
 * adapter that makes one appCategoryFragment per category, and ties a TabPageIndicator to the
 * pager. The first onCreateView inflates and binds the views, then starts the category request.
 * That request's onResult appends the categories and only then attaches the adapter and the
 * indicator; a null result shows the empty layout instead. Tapping the right-hand area asks the
 * hosting activity to open search, but only after the categories have loaded.
 */
package com.belnenex.vst.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.tvremote.AppNStoreActivity;
import com.belnenex.cvte.client.R;
import com.belnenex.viewpager.TabPageIndicator;
import com.belnenex.znyy.manager.AppStoreURLManager;
import com.belnenex.znyy.model.appCategoryRoot;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class appStoreFragment extends Fragment implements OnClickListener {

	private View rootView;
	private ViewPager viewPager;
	private TabPageIndicator tabIndicator;
	private CategoryPagerAdapter pagerAdapter;
	// 加载进度条
	private LinearLayout loadingLayout;
	// 加载失败时显示
	private LinearLayout emptyLayout;

	/**
	 * Shared by the request callback and the pager adapter: onResult fills the list, and getItem,
	 * getCount and getPageTitle read from it.
	 */
	private ArrayList<appCategoryRoot> categories = new ArrayList<appCategoryRoot>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.appstore_layout, null);
			initViews(rootView);
			// The request is sent only on the first view creation; later calls return the cached
			// view with the categories already loaded.
			loadCategories();
		}
		return rootView;
	}

	/**
	 * 加载应用分类信息
	 */
	@SuppressWarnings("unchecked")
	private void loadCategories() {
		AjaxParams params = AppStoreURLManager.signedParams();
		ZNYYAPI znyyapi = new ZNYYAPI(params);
		new ZNYYNetworkAsyncTask(getActivity(),
				48, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {
					@Override
					public void onResult(Object result) {
						if (result != null) {
							List<appCategoryRoot> data = (List<appCategoryRoot>) result;
							categories.addAll(data);
							// The adapter is attached only after the list is filled, so the
							// pager's first getCount already sees every category.
							viewPager.setAdapter(pagerAdapter);
							// 初始化indicator
							tabIndicator.setViewPager(viewPager);
						} else {
							// Shows the empty layout when the result is null; loadingLayout is
							// hidden below either way.
							emptyLayout.setVisibility(View.VISIBLE);
						}
						loadingLayout.setVisibility(View.GONE);
					}

					@Override
					public void onStart() {
						emptyLayout.setVisibility(View.GONE);
					}
				}).execute();
	}

	/**
	 * 初始化view
	 */
	private void initViews(View rootView) {
		viewPager = (ViewPager) rootView.findViewById(R.id.appstore_pager);
		tabIndicator = (TabPageIndicator) rootView
				.findViewById(R.id.appstore_indicator);
		// 初始化viewPager数据源
		if (isAdded()) {
			pagerAdapter = new CategoryPagerAdapter(this.getActivity()
					.getSupportFragmentManager());
		}
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.view_loading);
		emptyLayout = (LinearLayout) rootView
				.findViewById(R.id.view_load_data_null);

		View rightLayout = rootView.findViewById(R.id.appstore_right_layout);
		rightLayout.setOnClickListener(this);
	}

	class CategoryPagerAdapter extends FragmentPagerAdapter {

		public CategoryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// 总是返回 POSITION_NONE，使页面可以刷新
		@Override
		public int getItemPosition(Object object) {
			// All pages are recreated on every dataset change.
			return POSITION_NONE;
		}

		// 每个分类对应的页面
		@Override
		public Fragment getItem(int num) {
			// Builds a new page fragment for the category at that index; the category reaches the
			// page through its arguments.
			return appCategoryFragment.newInstance(categories.get(num));
		}

		// 分类数量
		@Override
		public int getCount() {
			return categories.size();
		}

		// 分类标题
		@Override
		public CharSequence getPageTitle(int position) {
			return categories.get(position).getLabel();
		}

	}

	@Override
	public void onClick(View v) {

		// Clicks are ignored until the categories list has at least one entry.
		if (categories.size() <= 0) {
			return;
		}
		switch (v.getId()) {
		case R.id.appstore_right_layout:
			DebugLog.logError("app search onclick------------");
			((AppNStoreActivity) getActivity()).showSearch(true);
			break;
		}
	}
}
