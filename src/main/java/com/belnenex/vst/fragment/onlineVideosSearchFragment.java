/*
 * Shows a video search screen scoped to a topid that the host sets through setTopid. Each
 * onCreateView loads that topid's top videos into a list. The keyboard search action either
 * reloads that list, when the keyword is empty, or runs a keyword search whose results fill a
 * paging grid. The onStart of each network task switches between the list (with the hot layout)
 * and the grid, and both onResult callbacks hide the loading view. Tapping an item in either view
 * opens a detail activity with its mvid and topid, while cancel asks the host activity to hide the
 * search.
 */
package com.belnenex.vst.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.OnlineMainActivity;
import com.zalletia.utils.StringUtils;
import com.belnenex.cvte.client.R;
import com.belnenex.stickygridheaders.StickyGridHeadersGridView;
import com.belnenex.vst.activity.VstVideoDetailActivity;
import com.belnenex.vst.adapter.VideoSearchListAdapter;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.adapter.VideoInfoAdapter;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movieSection;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask.OnNetworkResult;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class onlineVideosSearchFragment extends Fragment implements View.OnClickListener,View.OnTouchListener,
	AdapterView.OnItemClickListener,TextView.OnEditorActionListener, StickyGridHeadersGridView.PagingableListener{

	private EditText searchEdit;	
	private TextView emptyView;
	private FrameLayout contentLayout;
	private ListView resultListView;
	private StickyGridHeadersGridView gridView;
	private Button cancelButton;
	private VideoSearchListAdapter listAdapter;
	private LinearLayout hotLayout;
	private View rootView;
	private List<movie>movies;
	private VideoInfoAdapter gridAdapter;
	/**
	 * Sent with both requests. It is only written by setTopid, so it stays 0 until the host calls
	 * that.
	 */
	private int topid;
	private LinearLayout loadingView;
		
	/**
	 * Replaces the list adapter's data with the reply. On a null reply only the loading view is
	 * hidden, and the empty view stays hidden as onStart left it.
	 */
	private void loadTopVideos(){
		AjaxParams params = URLManager.typeParams(topid,"1",8);
		ZNYYAPI api = new ZNYYAPI(params);
		new ZNYYNetworkAsyncTask(getActivity(), 6, api, new OnNetworkResult() {
			
			@Override
			public void onResult(Object obj) {
				if(obj != null){
					movies = (List<movie>)obj;
					// With zero movies the adapter is not updated; instead the empty view is
					// attached to the list.
					if(movies.size() > 0){
						listAdapter.setSearchList(movies);
					}else{
						emptyView.setVisibility(View.VISIBLE);
						resultListView.setEmptyView(emptyView);
					}
				}
				loadingView.setVisibility(View.GONE);
			}
			
			@Override
			public void onStart() {
				hotLayout.setVisibility(View.VISIBLE);
				resultListView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}).execute();
	}	
	
	/**
	 * This guard repeats the one in doSearch, so a direct call with an empty keyword sends no
	 * request.
	 */
	private void searchVideos(String keyword){	
		if(StringUtils.isEmpty(keyword))
			return ;
		AjaxParams params = URLManager.keywordParams(topid, keyword);
		ZNYYAPI api = new ZNYYAPI(params);
		new ZNYYNetworkAsyncTask(getActivity(), 7, api, new OnNetworkResult() {
			
			@Override
			public void onResult(Object obj) {
				if(obj != null){		
					List<movie>movies = (List<movie>)obj;
					// Each movie is wrapped in a movieSection with the same "search" label and 0,
					// which is the item type the grid adapter takes. Headers are turned off in
					// initAdapters.
					List<movieSection>sections = new ArrayList<movieSection>();
					for (int i = 0; i < movies.size(); i++) {
						sections.add(new movieSection("search", 0, movies.get(i)));
					}
					// For example, a reply with 0 movies gives 0 sections: the empty view is
					// attached, and addSections still gets the empty list.
					if(sections.size() <= 0 ){
						emptyView.setVisibility(View.VISIBLE);
						gridView.setEmptyView(emptyView);
					}
					gridAdapter.addSections(sections);
				}else{
					emptyView.setVisibility(View.VISIBLE);
					gridView.setEmptyView(emptyView);
				}
				// The whole result arrives in one response, so paging stops after the first reply.
				// onLoadMoreItems does nothing.
				gridView.setHasMoreItems(false);
				gridView.finishLoading();
				loadingView.setVisibility(View.GONE);
			}
			
			@Override
			public void onStart() {
				emptyView.setVisibility(View.GONE);
				hotLayout.setVisibility(View.GONE);
				resultListView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				// The empty view is detached before the adapter is cleared, so the grid does not
				// show it while the request runs. onResult attaches it again when there is nothing
				// to show.
				gridView.setEmptyView(null);
				loadingView.setVisibility(View.VISIBLE);
				gridAdapter.clear();
			}
		}).execute();
	}
	
	/**
	 * An empty keyword falls back to the topid's top list instead of searching.
	 */
	private void doSearch(){
		UIUtil.hideSoftKeyboard(getActivity());
		emptyView.setVisibility(View.GONE);
		String keyword = searchEdit.getText().toString();
		if(StringUtils.isEmpty(keyword)){
			loadTopVideos();
		}else{
			searchVideos(keyword);
		}
	}
	

	private void initViews(View rootView){
		searchEdit = (EditText)rootView.findViewById(R.id.vst_video_searchEdit);
		searchEdit.setOnEditorActionListener(this);
		emptyView = (TextView)rootView.findViewById(R.id.vst_video_search_empty_view);
		contentLayout = (FrameLayout)rootView.findViewById(R.id.vst_video_content);
		contentLayout.setOnTouchListener(this);
		loadingView = (LinearLayout)rootView.findViewById(R.id.view_loading);
		resultListView = (ListView)rootView.findViewById(R.id.vst_video_search_list);
		gridView = (StickyGridHeadersGridView)rootView.findViewById(R.id.paging_grid_view);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		hotLayout = (LinearLayout)rootView.findViewById(R.id.hotLayout);
		cancelButton = (Button)rootView.findViewById(R.id.vst_video_search_cancel);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call inflates and wires the views once. Later calls reuse the same view tree
		// and must take it out of its old parent, because a view can have only one parent.
		// loadTopVideos runs on every call, so the list reloads each time the view is created.
		if(rootView == null)
		{
			rootView = inflater.inflate(R.layout.vst_video_search, null);
			initViews(rootView);
			initAdapters();
		}else{
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if (parent != null) // the fragment library may have taken it out already
				parent.removeView(rootView);
		}
		loadTopVideos();
		DebugLog.logDebug("onlineVieoFragment oncreate");
		return rootView;
	}
	
	void initAdapters(){
		listAdapter = new VideoSearchListAdapter(getActivity());
		resultListView.setAdapter(listAdapter);		
		resultListView.setOnItemClickListener(this);
		
		gridView.setPagingableListener(this);
		gridView.setOnItemClickListener(this);
		// Paging starts enabled, and searchVideos turns it off after its first reply.
		gridView.setHasMoreItems(true);
		
		gridAdapter = new VideoInfoAdapter(getActivity());
		gridView.setAdapter(gridAdapter);
		gridAdapter.setEnableHeader(false);
	}	
	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.vst_video_search_cancel)
		{
			UIUtil.hideSoftKeyboard(getActivity());
			OnlineMainActivity act = (OnlineMainActivity) getActivity();
			act.setVideoSearchVisible(false);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		DebugLog.logDebug("actionId " + actionId);
		// Returning true below consumes every editor action, including ones that are not the
		// search action.
		if(actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			// The grid is cleared even when doSearch then takes the empty-keyword path and shows
			// the list.
			gridAdapter.clear();
			doSearch();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		String mvid;
		int topid;
		movie mInfo ;
		DebugLog.logDebug(" adapterView " + adapterView + " listvew" + resultListView + " gridview " + gridView);
		// The adapterView identity picks the adapter to read. List items are movie objects, and
		// grid items are movieSection objects that wrap a movie.
		if(adapterView == resultListView){
			 mInfo = (movie)listAdapter.getItem(position);
			 mvid = mInfo.getMvid();			
		}else{
			movieSection section = (movieSection)gridAdapter.getItem(position);
			mvid = section.getMovie().getMvid();
			mInfo = section.getMovie();
		}
		// This local topid comes from the clicked movie and shadows the fragment's field.
		topid = mInfo.getTopid();
		Intent intent = new Intent(getActivity(),VstVideoDetailActivity.class);
		intent.putExtra("mvid", mvid);
		intent.putExtra("topid", topid);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		DebugLog.logDebug("search view touch event");	
		return true;
	}

	/**
	 * The new value takes effect on the next request, from onCreateView or doSearch.
	 */
	public void setTopid(int topid) {
		this.topid = topid;
	}	
	
	@Override
	public void onLoadMoreItems() {
	}
}
