/*
 * Lists one movie's sources in a paging grid. Each page is fetched by ZNYYNetworkAsyncTask using
 * URLManager params built from topId, mvid and page. The grid's load-more callback a() triggers
 * each fetch, and results are appended to sources until a null result or until sources reaches
 * volumesize. Tapping an item opens the remote-control screen with the whole list and the tapped
 * index. Volume keys are also sent through CommandHanler.
 */
package com.belnenex.vst.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.CommandHanler;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.adapter.VideoSelectSetAdapter;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.model.moviesource;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;
import com.paging.gridview.PagingGridView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/*
 * 数据列表
 */
public class VstSelectSetActivity extends Activity
		implements View.OnClickListener, AdapterView.OnItemClickListener, PagingGridView.a {

	private ArrayList<moviesource> sources = new ArrayList<>();// 当前视频列表
	private VideoSelectSetAdapter adapter;
	private PagingGridView gridView;

	private TextView titleView;
	private int topId;
	private int volumeSize;
	private String title = "";
	private String mvid;
	private LinearLayout loadingView;
	private CommandHanler commandHandler;
	/**
	 * Advanced by the number of items received, not by one. Example: starting at 1, a 20-item
	 * reply makes the next request use 21.
	 */
	private int page = 1;

	private void onDataLoaded(List<moviesource> datas) {

		// A null result means the end of the list, so no further loads are allowed.
		if (datas != null) {
			sources.addAll(datas);
			adapter.setItems(sources);
		} else {
			gridView.setHasMoreItems(false);
		}

		// Example: volumeSize 45 with 40 loaded plus 5 new gives 45, so paging stops. A missing
		// "volumesize" extra leaves it at 0, which stops paging after the first reply.
		if (sources.size() >= volumeSize) {
			gridView.setHasMoreItems(false);
		}
		gridView.d();
	}

	private void initViews() {
		loadingView = (LinearLayout) findViewById(R.id.view_loading);
		findViewById(R.id.back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.videodetail_title);
		gridView = (PagingGridView) findViewById(R.id.paging_grid_view);
		gridView.setPagingableListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setHasMoreItems(true);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	private void loadExtras() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			mvid = getIntent().getExtras().getString("mvid");
			topId = getIntent().getExtras().getInt("topid");
			volumeSize = getIntent().getExtras().getInt("volumesize");
			title = getIntent().getExtras().getString("title");
			DebugLog.logError("currentVolume......" + volumeSize);
		}
		titleView.setText(title);
		adapter = new VideoSelectSetAdapter(this);
		gridView.setAdapter(adapter);
		// The first page loads only when mvid came in the intent; it reuses the grid's load-more
		// callback.
		if (mvid != null) {
			a();
		}
		ContextApp app = (ContextApp) getApplication();
		// Created last, yet onKeyDown depends on it being set here.
		commandHandler = new CommandHanler(app);
	}

	private void loadPage() {

		AjaxParams params = URLManager.getSourceListParams(topId, mvid, page);

		ZNYYAPI znyyapi = new ZNYYAPI(params);

		new ZNYYNetworkAsyncTask(this, 5, znyyapi,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onStart() {
						// The loading view appears only before anything is listed; later pages
						// load behind the visible grid.
						if (sources.size() <= 0) {
							loadingView.setVisibility(View.VISIBLE);
						}
					}

					@SuppressWarnings("unchecked")
					@Override
					public void onResult(Object obj) {
						List<moviesource> results = (List<moviesource>) obj;
						onDataLoaded(results);
						if (results != null) {
							// page moves by the count, not by one; a null result leaves it
							// unchanged.
							page += results.size();
						}
						loadingView.setVisibility(View.GONE);
					}
				}).execute();
	}

	@Override
	public void a() {
		DebugLog.logError("onLoadMore..................");
		loadPage();
	}

	@Override
	public void onClick(View v) {
		DebugLog.logError("onclick v " + v);
		switch (v.getId()) {
		case R.id.back:
			DebugLog.logError("detail finish");
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vst_select_set);
		ActivityCollector.register(this);
		initViews();
		loadExtras();
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DebugLog.logError("onItemClick is " + position);

		// The position indexes sources directly, so it assumes the adapter shows sources in the
		// same order. The control screen sends the play command for it, then controls playback.
		Intent intent = new Intent(this, VSTVideoPlayerControlActivity.class);
		intent.putParcelableArrayListExtra("videosources", sources);
		intent.putExtra("playIndex", position);
		// The group id sent is this screen's topId, and the "definition" key makes the control
		// screen send definition 4.
		intent.putExtra("groupid", topId);
		intent.putExtra("title", title);
		intent.putExtra("definition", 4);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are forwarded but not consumed, so super still handles them as usual.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			commandHandler.sendKey(keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FloatViewSmall.getInstance().removeFloatView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		FloatViewSmall.getInstance().show(this);
	}
}
