package com.belnenex.vst.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.OnlineMainActivity;
import com.belnenex.cvte.client.R;
import com.belnenex.viewpager.TabPageIndicator;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.model.mvtype;
import com.belnenex.znyy.model.toplistItem;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask.OnNetworkResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**
 * Shows one pager tab per top-list entry. The type lists must arrive before the top list, because
 * each page is built with the types that match its topid.
 */
public class onlineVideosFragment extends Fragment implements View.OnClickListener{
	
	private View rootView;	
	private TabPageIndicator tabIndicator;
	private ViewPager viewPager;
	private TopListPagerAdapter pagerAdapter;
	private ArrayList<toplistItem>topList = new ArrayList<toplistItem>();
	private LinearLayout emptyView,loadingView;;
	private List<Map<String, List<mvtype>>>mvTypeMaps;
	
	/**
	 * First request in a chain: only a non-null result goes on to loadTopList. On a null result
	 * the empty view is shown and the loading view hidden.
	 */
	private void loadMvTypes(){
		AjaxParams params = new AjaxParams();
		ZNYYAPI api = new ZNYYAPI(params);
		new ZNYYNetworkAsyncTask(getActivity(), 8,api,new OnNetworkResult(){

			@Override
			public void onStart() {
				emptyView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);	
			}

			@Override
			public void onResult(Object obj) {
				if(obj != null){
					// Unchecked cast. Each map is keyed by a topid written as a decimal string.
					mvTypeMaps = (List<Map<String, List<mvtype>>>)obj;
					loadTopList();
					DebugLog.logDebug("list size is " + mvTypeMaps.size());					
				}else{
					emptyView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
				}
			}
			
		}).execute();
	}
	
	private void loadTopList(){
		AjaxParams params = URLManager.versionParams();
		ZNYYAPI api = new ZNYYAPI(params);
		new ZNYYNetworkAsyncTask(getActivity(), 1, api, new OnNetworkResult() {
			
			@Override
			public void onResult(Object obj) {
				if(obj != null) {
					List<toplistItem>list = (List<toplistItem>)obj;
					// Appends rather than replaces, so a second successful load would repeat every
					// tab.
					topList.addAll(list);
					// The adapter is attached only once data is present, so the pager never builds
					// pages from an empty topList.
					viewPager.setAdapter(pagerAdapter);
					tabIndicator.setViewPager(viewPager);
					emptyView.setVisibility(View.GONE);
				}else{
					emptyView.setVisibility(View.VISIBLE);
				}
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onStart() {
				emptyView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}).execute();
	}
	
	class TopListPagerAdapter extends FragmentPagerAdapter{
		
		public TopListPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		// pages are always recreated
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// The position indexes topList directly. getCount() returns the same list's size, so
			// positions stay in range.
			toplistItem item = topList.get(position);
			return onlineSortFragment.newInstance(item,getMvTypesByTopid(item.getTopid()));
		}

		@Override
		public int getCount() {
			return topList.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return topList.get(position).getName();
		}
	}
	
	private void initViews(View view){
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		tabIndicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		// Built on the activity's support fragment manager, so page fragments are held there
		// rather than inside this fragment.
		pagerAdapter = new TopListPagerAdapter(getActivity().getSupportFragmentManager());
		view.findViewById(R.id.online_video_right_layout).setOnClickListener(this);
		loadingView = (LinearLayout)view.findViewById(R.id.view_loading);
		emptyView = (LinearLayout)view.findViewById(R.id.view_load_data_null);
	}
	
	/**
	 * Returns the list from the first map holding the key, or an empty list if none has it. For
	 * example, topid 3 is looked up as "3". mvTypeMaps is already set here, because pages are only
	 * requested after loadTopList ran.
	 */
	private List<mvtype>getMvTypesByTopid(int topid){
		List<mvtype>types = new ArrayList<mvtype>();
		for (Map<String, List<mvtype>> map : mvTypeMaps) {
			if(map.containsKey(topid + "")){
				types = map.get(topid + "");
				break;
			}
		}
		return types;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated and the data is loaded only on the first call. Later calls on the
		// same instance return the same view without reloading. The instance is not retained: its
		// views and pager adapter belong to one activity.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.online_videos_fragment, null);
			initViews(rootView);
			loadMvTypes();			
		}
		DebugLog.logDebug("onlineVieoFragment oncreate");
		return rootView;
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Before the top list loads there is no current item to read, so clicks are ignored.
		if(topList.size() <= 0)
			return;
		int topid = topList.get(viewPager.getCurrentItem()).getTopid();
		if(v.getId() ==  R.id.online_video_right_layout){
			OnlineMainActivity activity = (OnlineMainActivity) getActivity();
			activity.setOnlineVideoSearchTopid(topid);
			activity.setVideoSearchVisible(true);
		}
	}
	
}
