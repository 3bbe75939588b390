/*
 * Sends one request by its integer code either to a biz class or to a local helper that GETs a URL
 * synchronously with FinalHttp and parses the JSON with Jackson. onPreExecute checks connectivity
 * and calls listener.onStart on the main thread. doInBackground returns null at once when there
 * was no network. onPostExecute hands whatever came back, possibly null, to onResult. The result
 * is an untyped Object, so the listener must know which code it started the task with in order to
 * cast it. A code without a case also gives null.
 */
package com.belnenex.znyy.network;

import android.content.Context;
import android.os.AsyncTask;

import com.belnenex.znyy.biz.ZNYYGeTMovieDetailBiz;
import com.belnenex.znyy.biz.ZNYYGeTMovieListBiz;
import com.belnenex.znyy.biz.ZNYYGeTMvtypeListBiz;
import com.belnenex.znyy.biz.ZNYYGetAppByID;
import com.belnenex.znyy.biz.ZNYYGetAppBySearch;
import com.belnenex.znyy.biz.ZNYYGetAppTopList;
import com.belnenex.znyy.biz.ZNYYGetAppTypeGroup;
import com.belnenex.znyy.biz.ZNYYGetChannelsBiz;
import com.belnenex.znyy.biz.ZNYYGetMvtypesBiz;
import com.belnenex.znyy.biz.ZNYYGetTVDownloadingApps;
import com.belnenex.znyy.manager.AppStoreURLManager;
import com.belnenex.znyy.model.moviesource;
import com.belnenex.znyy.model.moviesourcelistRoot;
import com.belnenex.znyy.model.toplistRoot;
import com.zalletia.apkmanager.ApkInstatlledInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import unnamed.NetworkUtil;

/**
 * Runs one request of the online catalogue, the app store or the box off the main thread, chosen by
 * its request code, and hands the parsed result (null on any failure or without a network) to the
 * listener on the main thread.
 */
public class ZNYYNetworkAsyncTask extends AsyncTask<String, String, Object> {

	private static final String MEDIA_API = "http://media.example/showcome/ex/api/";

	private int requestType = -1;
	private Context context;
	private OnNetworkResult listener;
	private ZNYYAPI api;
	/**
	 * connected is written in onPreExecute and read in doInBackground, and AsyncTask makes sure
	 * the background thread sees the value set before it.
	 */
	private boolean connected = true;// 当前是否已连接网络

	public ZNYYNetworkAsyncTask(Context context, int requestType, ZNYYAPI api, OnNetworkResult listener) {
		this.context = context;
		this.requestType = requestType;
		this.api = api;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		connected = NetworkUtil.isNetworkConnected(context);
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	protected Object doInBackground(String... params) {
		if (!connected) {
			return null;
		}
		switch (requestType) {
		case 1:
			return getTopList();
		case 4:
			return ZNYYGeTMovieDetailBiz.getMovieDetail(api);
		case 5:
			return getSourceList();
		case 6:
		// Codes 6, 7 and 11 share one parser because their responses are all movie lists; they
		// differ only in the params that api carries.
		case 7:
		case 11:
			return ZNYYGeTMovieListBiz.getMovieList(api);
		case 8:
			return ZNYYGetMvtypesBiz.getMvtypes(api);
		case 9:
			return ZNYYGeTMvtypeListBiz.getMvtypeList(api);
		case 32:
			return ZNYYGetChannelsBiz.getChannels(api);
		case 48:
			return ZNYYGetAppTopList.getAppTopList(api);
		case 50:
			return ZNYYGetAppTypeGroup.getAppTypeGroup(api);
		case 51:
			return ZNYYGetAppBySearch.searchApps(api);
		case 52:
			return ZNYYGetAppByID.getApp(api);
		case 64:
			return getInstalledApps();
		case 65:
			// Code 65 sends api.params to the box's HTTP server, which downloads an app, and hands
			// back the raw response text without parsing it.
			return get(AppStoreURLManager.buildUrl("/apkmanager/downloadapk"));
		case 66:
			return ZNYYGetTVDownloadingApps.getTvDownloadingApps(api);
		default:
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}

	private String get(String url) {
		try {
			// api must not be null on the helper paths, because its params are read here. If
			// getSync throws, or returns something other than a String so that the cast fails, the
			// result is null.
			return (String) new FinalHttp().getSync(url, api.params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private Object getTopList() {
		try {
			String result = get(MEDIA_API + "toplist.action");
			if (result != null) {
				toplistRoot root = new ObjectMapper().readValue(result, toplistRoot.class);
				// A response without a data object gives null, not an empty list.
				if (root.getData() != null) {
					return root.getData().getList();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The sources come grouped in maps; they are handed on as one list in their order. */
	private Object getSourceList() {
		try {
			String result = get(MEDIA_API + "mvindex.action");
			if (result != null) {
				moviesourcelistRoot root = new ObjectMapper().readValue(result, moviesourcelistRoot.class);
				if (root.getData() != null && root.getData().getList() != null) {
					List<moviesource> sources = new ArrayList<moviesource>();
					// For example, the groups [{"a":[s1,s2]},{"b":[s3]}] become [s1,s2,s3].
					for (Map<String, List<moviesource>> group : root.getData().getList()) {
						for (List<moviesource> list : group.values()) {
							sources.addAll(list);
						}
					}
					return sources;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Object getInstalledApps() {
		try {
			String result = get(AppStoreURLManager.buildUrl("/apkmanager/getinstalledapks"));
			if (result != null) {
				// The TypeReference keeps the element type, so Jackson builds ApkInstatlledInfo
				// objects rather than plain maps.
				return new ObjectMapper().readValue(result, new TypeReference<ArrayList<ApkInstatlledInfo>>() {});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both methods run on the main thread: onStart before the request, and onResult after it with
	 * the parsed object or null.
	 */
	public interface OnNetworkResult {

		public void onStart();

		public void onResult(Object obj);
	}
}
