/*
 * Shows one app-store entry's details and drives a single install/open button from two polled
 * lists. The detail comes either as a parcelable in the launching intent or from a network fetch,
 * and fillViews copies it into the text views, the icon and a one-row screenshot grid. While the
 * activity is resumed, uiHandler keeps two loops going: each network callback re-posts its own
 * message, and handleMessage spaces runs at least refreshInterval apart. The results land in
 * downloads and installedApks, which refreshOptionButton reads to set the button's label, enabled
 * state and tag, and onClick acts on that tag.
 */
package com.belnenex.vst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletia.apkmanager.ApkInstatlledInfo;
import com.zalletia.apkmanager.AppStoreDownload;
import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.CommandHanler;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.manager.AppStoreURLManager;
import com.belnenex.znyy.model.appDetails;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.core.Arrays;
import net.tsz.afinal.http.AjaxParams;

public class AppDetailActivity extends Activity implements View.OnClickListener {
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private appDetails appDetail;
	private TextView titleText;
	private TextView publisherText;
	private TextView descriptionText;
	private TextView updateTimeText;
	private TextView lastVersionText;
	private TextView fileSizeText;
	private TextView topTitleText;

	private String appName;
	private String publisher;
	private String description;
	private String updateTime;
	private String version;
	private String fileSize;
	private String[] screenshotUrls;
	private HorizontalScrollView scrollView;
	private FinalBitmap imageLoader;
	private ImageView iconView;
	private GridView screenshotGrid; // 屏幕截图视图
	private ImageAdapter screenshotAdapter;
	/*
	 * 用于下载
	 */
	private ArrayList<AppStoreDownload> downloads = new ArrayList<AppStoreDownload>();

	/**
	 * Latest installed-app list from getInstalledApk, replaced as a whole on each non-null result
	 * and never merged.
	 */
	private ArrayList<ApkInstatlledInfo> installedApks = new ArrayList<ApkInstatlledInfo>();
	/**
	 * Linear scan that returns the first entry whose package name equals packageName, or null when
	 * nothing matches or the list is empty. refreshOptionButton treats null as "no download in
	 * progress".
	 */
	private AppStoreDownload findDownload(String packageName,
			ArrayList<AppStoreDownload> ads) {
		for (AppStoreDownload ad : ads) {
			if (ad.getPackage_name().equals(packageName)) {
				return ad;
			}
		}
		return null;
	}

	/**
	 * Same scan over the installed list. A null result makes refreshOptionButton fall through to
	 * the install state.
	 */
	private ApkInstatlledInfo findInstalled(String packageName,
			ArrayList<ApkInstatlledInfo> apklist) {
		for (ApkInstatlledInfo apkInfo : apklist) {
			if (apkInfo.getPackage_name().equals(packageName)) {
				return apkInfo;
			}
		}
		return null;
	}

	/**
	 * Picks the largest unit that keeps the value under 1024 and prints bigger units with more
	 * decimals. For example, 512 gives "512B", 1536 gives "1.5KB" and 5,242,880 gives "5.00MB".
	 * The 1024L in the terabyte bound keeps that product in long arithmetic; every smaller bound
	 * fits in int. String.format uses the default locale, so the decimal separator may be a comma.
	 */
	private static String formatSize(long sizeInBytes) {
		String unit = "B";
		double size = sizeInBytes;
		StringBuilder sb = new StringBuilder();
		if (sizeInBytes < 1024) {
			sb.append(String.valueOf(sizeInBytes)).append("B");
		} else if (sizeInBytes < 1024 * 1024) {
			size = size / 1024;
			unit = "KB";
			sb.append(String.format("%.1f", size)).append(unit);
		} else if (sizeInBytes < 1024 * 1024 * 1024) {
			size = size / 1024 / 1024;
			unit = "MB";
			sb.append(String.format("%.2f", size)).append(unit);
		} else if (sizeInBytes < 1024L * 1024 * 1024 * 1024) {
			size = size / 1024 / 1024 / 1024;
			unit = "GB";
			sb.append(String.format("%.3f", size)).append(unit);
		} else {
			size = size / 1024 / 1024 / 1024 / 1024;
			unit = "TB";
			sb.append(String.format("%.4f", size)).append(unit);
		}
		return sb.toString();
	}

	/**
	 * Adapter over a copy of the screenshot URL list, one grid cell per URL, with images loaded
	 * through its own FinalBitmap that shows a default poster image.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context context;
		private List<String> imageUrls = new ArrayList<String>();
		private FinalBitmap imageLoader;
		private int selectedIndex = 0;

		/**
		 * The list is copied into imageUrls, so later changes to the caller's list do not reach
		 * the grid.
		 */
		public ImageAdapter(Context context, List list) {
			this.context = context;
			imageUrls.clear();
			imageUrls.addAll(list);
			this.notifyDataSetChanged();
			imageLoader = UIUtil.createImageLoader(context,
					R.drawable.shafa_posters_default);
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * When the grid recycles a cell it reuses convertView and its ViewHolder; the item layout
		 * is inflated only for new cells.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.listitem_app_screenshot, null);
				holder.imageView = (ImageView) view
						.findViewById(R.id.iv_app_details_screenshot);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// The regex "\\\\" matches one literal backslash, so an escaped URL such as "a\/b"
			// becomes "a/b" before loading.
			String imgurl = imageUrls.get(position)
					.replaceAll("\\\\", "");
			DebugLog.logError("url-------" + imgurl);
			imageLoader.display(holder.imageView, imgurl); // holder.imageView设置内容

			return view;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}

	private Button optionButton;
	static private float scaleA, scaleZ;
	private RelativeLayout backLayout; // 返回层

	private CommandHanler commandHandler;

	/**
	 * Chooses where the detail comes from. The "isAppdetail" extra defaults to true, so an intent
	 * without it must carry "appDetail" as a parcelable, which fills the views at once. With
	 * false, the "data" string goes to fetchDetail and appDetail stays null until the response
	 * arrives, which is why onClick and refreshOptionButton check for null.
	 */
	private void loadIntentData() {
		Intent intent = getIntent();
		boolean isAppDetail = intent.getBooleanExtra("isAppdetail", true);
		DebugLog.logError("isappdetail----" + isAppDetail);
		if (isAppDetail) {
			appDetail = intent.getParcelableExtra("appDetail");
			fillViews();
		} else {
			fetchDetail(getIntent().getStringExtra("data"));
		}

		ContextApp app = (ContextApp) getApplication();
		commandHandler = new CommandHanler(app);

		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Sends the download request for the app's URL and package name. The callback only logs;
	 * progress is learned later from the polled download list.
	 */
	private void startDownload(appDetails data) {
		AjaxParams params = AppStoreURLManager.urlTitleParams(
				data.getDownload_url(), data.getPackage_name());
		ZNYYAPI api = new ZNYYAPI(params);
		ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(this,
				65, api,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							DebugLog.logError("download begin");
						}
					}

					@Override
					public void onStart() {
					}
				});
		task.execute();
	}

	/**
	 * Fetches the detail asynchronously and shows the loading view when the task starts. The view
	 * is hidden only on a non-null result, so a failed fetch leaves it visible and the fields
	 * unfilled.
	 */
	private void fetchDetail(String data) {
		AjaxParams params = AppStoreURLManager.appDetailParams(data);
		ZNYYAPI api = new ZNYYAPI(params);
		ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(this,
				52, api,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							appDetail = (appDetails) result;
							fillViews();
							loadingView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
					}
				});
		task.execute();
	}

	/**
	 * Message codes for the two polling loops handled by uiHandler.
	 */
	private final int msgRefreshUi = 1;
	private final int msgInstalledApk = 2;
	private final int msgSpareOne = 1;

	private final int msgSpareTwo = 2;
	/**
	 * Times of the last completed run of each loop, compared with refreshInterval in
	 * handleMessage.
	 */
	private long lastRefreshTime = 0;
	private long lastInstalledTime = 0;

	/**
	 * Minimum spacing in milliseconds between two runs of the same loop.
	 */
	private long refreshInterval = 500;
	/**
	 * Throttles both loops: if the last run was at least refreshInterval ago the work runs now,
	 * otherwise the message is re-posted for the remaining time. Example: last refresh at 1000 ms
	 * and a message at 1300 ms, so it is re-sent with a delay of 500 - 300 = 200 ms.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				long now;
				switch (msg.what) {
				case msgInstalledApk:
					now = System.currentTimeMillis();
					if (now - lastInstalledTime >= refreshInterval) {
						getInstalledApk();
						lastInstalledTime = System.currentTimeMillis();
					} else {
						sendEmptyMessageDelayed(msgInstalledApk,
								refreshInterval - (now - lastInstalledTime));
					}
					break;
				case msgRefreshUi:
					DebugLog.logError("refresh UI");
					now = System.currentTimeMillis();
					if (now - lastRefreshTime >= refreshInterval) {
						fetchDownloads();
						lastRefreshTime = System.currentTimeMillis();
					} else {
						sendEmptyMessageDelayed(msgRefreshUi, refreshInterval
								- (now - lastRefreshTime));
					}
				}
			} catch (RejectedExecutionException re) {
				// If starting a task throws RejectedExecutionException, this only logs. No
				// callback will re-post the message, so that loop stays stopped until onResume
				// posts it again.
				DebugLog.logDebugText("localRejectedExecutionException");
			}

			super.handleMessage(msg);
		}
	};
	private LinearLayout loadingView;

	/**
	 * Must run after setContentView. The option button starts in the install state (tag 2) until
	 * the polled lists say otherwise.
	 */
	private void bindViews() {
		loadingView = (LinearLayout) findViewById(R.id.view_loading);
		backLayout = (RelativeLayout) findViewById(R.id.rl_app_detail_back);
		backLayout.setOnClickListener(this);

		topTitleText = (TextView) findViewById(R.id.tv_app_detail_top_title);
		titleText = (TextView) findViewById(R.id.tv_app_detail_title);
		publisherText = (TextView) findViewById(R.id.tv_app_detail_publisher);
		descriptionText = (TextView) findViewById(R.id.tv_app_details_description);
		updateTimeText = (TextView) findViewById(R.id.tv_app_version_updatetime);
		lastVersionText = (TextView) findViewById(R.id.tv_app_version_last);
		fileSizeText = (TextView) findViewById(R.id.tv_app_version_file_size);
		iconView = (ImageView) findViewById(R.id.iv_app_detail_icon);

		scrollView = (HorizontalScrollView) findViewById(R.id.horiscrv_app_detail);
		screenshotGrid = (GridView) findViewById(R.id.gv_app_detail_screenshot);

		optionButton = (Button) findViewById(R.id.btn_app_details_option);
		optionButton.setOnClickListener(this);
		optionButton.setTag(2);
		optionButton.setText("安装");
	}

	/**
	 * Requires a non-null appDetail and views already bound. update_time is in seconds, so it is
	 * multiplied into milliseconds before being formatted as yyyy-MM-dd. An empty publisher hides
	 * its line instead of showing a blank label.
	 */
	private void fillViews() {
		appName = appDetail.title;
		publisher = appDetail.publisher;
		description = appDetail.description;
		version = appDetail.version_name;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		DebugLog.logError("data.update time==" + appDetail.update_time);
		updateTime = format.format(new Date(appDetail.getUpdate_time() * 1000L));
		fileSize = formatSize(appDetail.getFile_size());

		imageLoader = UIUtil.createImageLoader(this,
				R.drawable.shafa_posters_default);
		titleText.setText(appName);
		topTitleText.setText(appName);
		if (TextUtils.isEmpty(publisher))
			publisherText.setVisibility(View.GONE);
		else
			publisherText.setText(String.format(
					getString(R.string.app_publisher), publisher));
		descriptionText.setText(description);
		updateTimeText.setText(updateTime);
		lastVersionText.setText(version);
		fileSizeText.setText(fileSize);
		imageLoader.display(iconView, appDetail.icon);

		// 图片展示
		List<String> al = new ArrayList<String>();
		// Copies the screenshot URLs into a fresh list that sizes the grid and feeds the adapter.
		al.addAll(Arrays.asList(appDetail.screenshots));
		DebugLog.logError("al size" + al.size() + " ,data.screenshots size"
				+ appDetail.screenshots.length);

		// Gives the grid one column per screenshot and a width of screenshot count times screen
		// width. Each screenshot then gets one full screen width in a single row, which the
		// HorizontalScrollView scrolls; three screenshots on a 1920 px display make a 5760 px
		// grid.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int widthgridview = al.size() * width;
		LinearLayout.LayoutParams gridviewParams = new LinearLayout.LayoutParams(
				widthgridview, LinearLayout.LayoutParams.MATCH_PARENT);

		screenshotGrid.setLayoutParams(gridviewParams);

		screenshotAdapter = new ImageAdapter(this, al);

		screenshotGrid.setNumColumns(al.size());
		screenshotGrid.setAdapter(screenshotAdapter);
	}

	/**
	 * Sets the button state in priority order. An active download wins: the button is disabled and
	 * shows its percent. Next, an installed package shows "open" (打开) with tag 1. Otherwise it
	 * shows "install" (安装) with tag 2. Before the detail is known it does nothing.
	 */
	private synchronized void refreshOptionButton() {
		AppStoreDownload ad = null;
		if (appDetail == null)
			return;
		ad = findDownload(appDetail.package_name, downloads);
		if (ad != null) {
			long progress = ad.getPercent();
			optionButton.setEnabled(false);
			optionButton.setText(String.valueOf(progress) + "%");
			return;
		}
		optionButton.setEnabled(true);
		ApkInstatlledInfo ai = findInstalled(appDetail.package_name,
				installedApks);
		if (ai != null) {
			optionButton.setText("打开");
			optionButton.setTag(1);
			return;
		}
		optionButton.setText("安装");
		optionButton.setTag(2);
	}

	/**
	 * Loads the current download list, replaces downloads with it and refreshes the button.
	 * Whatever the result, it posts msgRefreshUi again unless the activity is finishing, which
	 * keeps the polling loop alive.
	 */
	private void fetchDownloads() {
		ZNYYAPI api = new ZNYYAPI();
		ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(this,
				66, api,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							List<AppStoreDownload> data = (ArrayList<AppStoreDownload>) result;
							downloads.clear();
							downloads.addAll(data);

							refreshOptionButton();
						}

						if (!isFinishing())
							uiHandler.sendEmptyMessage(msgRefreshUi);
					}

					@Override
					public void onStart() {
					}
				});
		task.execute();
	}

	/**
	 * Same loop shape for the installed list, re-posting msgInstalledApk after each response.
	 */
	public void getInstalledApk() {
		ZNYYAPI api = new ZNYYAPI();
		ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(this,
				64, api,
				new ZNYYNetworkAsyncTask.OnNetworkResult() {

					@Override
					public void onResult(Object result) {
						if (result != null) {
							ArrayList<ApkInstatlledInfo> data = (ArrayList<ApkInstatlledInfo>) result;
							installedApks.clear();
							installedApks.addAll(data);

							refreshOptionButton();
						}

						if (!isFinishing())
							uiHandler.sendEmptyMessage(msgInstalledApk);
					}

					@Override
					public void onStart() {
					}
				});

		task.execute();
	}

	/**
	 * Tag 2 starts a download; any other tag launches the installed app through commandHandler.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_app_details_option:
			if (appDetail == null) // the detail has not come
				break;
			int status = (Integer) v.getTag();
			if (status == 2) {
				startDownload(appDetail);
				// A placeholder entry with zero bytes done is added at once, so
				// refreshOptionButton finds a download for this package and disables the button
				// before the next poll replaces the list.
				AppStoreDownload ad = new AppStoreDownload();
				ad.setBytesDownloadedSoFar(0);
				ad.setTotalSizeBytes(1);
				ad.setPackage_name(appDetail.getPackage_name());
				downloads.add(ad);
				refreshOptionButton();
			} else {
				commandHandler.startApp(appDetail.package_name);
			}
			break;
		case R.id.rl_app_detail_back:
			this.finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Relaxes this thread's policy so StrictMode flags nothing on it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Views are bound before loadIntentData because a parcelable detail fills them
		// immediately.
		setContentView(R.layout.app_details_layout);
		bindViews();

		loadIntentData();
		// Paired with the unregister call in onDestroy.
		ActivityCollector.register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.unregister(this);
		super.onDestroy();
	}

	/*
	 * 隐藏浮窗
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Hides the floating button and clears both loops' queued messages. A task already in
		// flight still re-posts its message when it returns unless the activity is finishing.
		super.onPause();
		FloatViewSmall.getInstance().removeFloatView();
		uiHandler.removeMessages(msgRefreshUi);
		uiHandler.removeMessages(msgInstalledApk);
	}

	/*
	 * 显示浮窗
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The floating button is re-added on every resume. Both loops start now, and
		// handleMessage's throttle delays a run that comes within refreshInterval of the previous
		// one.
		super.onResume();
		FloatViewSmall.getInstance().show(this);

		// 立即开始
		uiHandler.sendEmptyMessage(msgRefreshUi);
		uiHandler.sendEmptyMessage(msgInstalledApk);
	}

}
