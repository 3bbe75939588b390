/*
 * Runs one request as an Android AsyncTask: onPreExecute reads connectivity on the UI thread and
 * calls the listener's onStart, doInBackground passes the string parameters to requestNetwork, and
 * onPostExecute hands its result to onResult. The connected flag set before execution is then read
 * on the worker thread.
 */
package com.belnenex.vst.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

public class NetworkAsyncTask extends AsyncTask<String, String, Object> {

	private int networkType = -1;
	private Context context;
	private OnNetworkResult listener;
	private VSTAPI api;
	private ConnectivityManager connectivityManager;// 网络状态管理器
	private boolean connected = true;// 当前是否已连接网络

	public NetworkAsyncTask(Context context, int requestType, VSTAPI api, OnNetworkResult listener) {
		this.context = context;
		this.networkType = requestType;
		this.api = api;
		this.listener = listener;
	}

	/**
	 * Needs connectivityManager, which is only assigned in onPreExecute; having no active network
	 * counts as disconnected.
	 */
	private boolean isConnected() {
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}
		return ni.isConnected();
	}


	@Override
	protected Object doInBackground(String... params) {
		return requestNetwork(params);
	}

	/**
	 * Returns null without any work when the pre-execute check found no connection.
	 */
	protected Object requestNetwork(final String... params) {
		if (!connected) {
			return null;
		}
		switch (networkType) {
			default:
				break;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (listener != null)
			listener.onResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connected = isConnected();

		if (listener != null) {
			listener.onStart();
		}
	}

	public interface OnNetworkResult {

		public void onStart();

		public void onResult(Object object);
	}
}
