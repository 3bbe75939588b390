/*
 * Lists app-store entries with icon, title, size, version and update date, plus an action button
 * whose label depends on whether the package is installed or is downloading. An install click
 * sends a download request, appends a local downloading entry for the package and refreshes.
 * getView's lookup then finds that entry and shows a disabled percentage. The entry lasts only
 * until setDownloadingApks clears and refills the list, and setAppList appends rows rather than
 * replacing them.
 */
package com.belnenex.vst.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.apkmanager.ApkInstatlledInfo;
import com.zalletia.apkmanager.AppStoreDownload;
import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.CommandHanler;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.manager.AppStoreURLManager;
import com.belnenex.znyy.model.appsOverview;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxParams;

public class AppStoreListAdapter extends BaseAdapter {
	private Context context;
	private List<appsOverview> appsList = new ArrayList<appsOverview>();
	private FinalBitmap posterLoader;
	private CommandHanler commandHandler;
	private ArrayList<AppStoreDownload> downloadingApks = new ArrayList<AppStoreDownload>();
	private ArrayList<ApkInstatlledInfo> installedApks = new ArrayList<ApkInstatlledInfo>();
	
	/**
	 * The application context must be a ContextApp, or the cast throws.
	 */
	public AppStoreListAdapter(Context context){
		this.context = context;
		ContextApp contextApp = (ContextApp) this.context.getApplicationContext();
		commandHandler = new CommandHanler(contextApp);
		posterLoader = UIUtil.createImageLoader(context, R.drawable.shafa_posters_default);
	}
	
	/**
	 * Returns the first downloading entry with this exact package name, or null.
	 */
	private AppStoreDownload getDownloadByPackage(String pkgName){
		Iterator<AppStoreDownload> iter = downloadingApks.iterator();
		while(iter.hasNext()){
			AppStoreDownload apk = iter.next();
			if(apk.getPackage_name().equals(pkgName)){
				return apk;
			}
		}
		return null;
	}
	
	/**
	 * For example, 2,147,483,648 bytes is at least 1024<<20 but under 1024<<30, so it prints
	 * 2147483648/1073741824 as "2.000GB". Sizes from 1024<<30 upward use TB with four decimals.
	 */
	private static String formatSize(long size) {
		StringBuilder size_formatted = new StringBuilder();
		String format = "B";
		if (size < 1024L) {
			size_formatted.append(String.valueOf(size));
			format = "B";
		} else {
			if (size < (1024L << 10)) {
				size_formatted.append(String
						.format("%.1f", (double) size / 1024d));
				format = "KB";
			} else if (size < (1024L << 20)) {
				size_formatted.append(String.format("%.2f",
						(double) size / (1024d * 1024d)));
				format = "MB";
			} else if (size < (1024L << 30)) {
				size_formatted.append(String.format("%.3f",
						(double) size / (1024d * 1024d * 1024d)));
				format = "GB";
			} else {
				size_formatted.append(String.format("%.4f",
						(double) size / (1024d * 1024d * 1024d * 1024d)));
				format = "TB";
			}
		}
		return size_formatted.append(format).toString();
	}
	
	/**
	 * Sends the download request built from the app's URL and package name. The outcome is only
	 * logged and does not change any list here.
	 */
	private void startDownload(appsOverview app){
		AjaxParams params = AppStoreURLManager.urlTitleParams(app.getDownload_url(), app.getPackage_name());
		ZNYYAPI zapi = new ZNYYAPI(params);
		ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(context, 
				65, 
				zapi, new ZNYYNetworkAsyncTask.OnNetworkResult() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onResult(Object t) {
				if(t != null){
					DebugLog.logError("download begin");
				}
			}
		});
		task.execute();
	}
	
	@Override
	public int getCount() {
		return appsList.size();
	}

	@Override
	public Object getItem(int position) {
		return appsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private ApkInstatlledInfo findInstalledByPackage(String pkg) {
		Iterator<ApkInstatlledInfo> iter = installedApks.iterator();
		while(iter.hasNext()) {
			ApkInstatlledInfo app = iter.next();
			if(app.getPackage_name().equals(pkg)) {
				return app;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppStoreViewHolder holder = null;
		if(convertView == null){
			holder = new AppStoreViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.appstore_listitem, null);
			holder.icon = (ImageView)convertView.findViewById(R.id.appstore_app_icon);
			holder.name = (TextView)convertView.findViewById(R.id.tv_store_app_name);
			holder.size = (TextView)convertView.findViewById(R.id.tv_store_app_size);
			holder.version = (TextView)convertView.findViewById(R.id.tv_store_app_version);
			holder.updateTime = (TextView)convertView.findViewById(R.id.tv_store_app_update_time);
			holder.actionButton = (Button)convertView.findViewById(R.id.btAction);
			convertView.setTag(holder);
		} else{
			holder = (AppStoreViewHolder)convertView.getTag();
		}
		// Recycled rows may still carry a disabled percentage from another app, so the button is
		// reset before the state checks.
		holder.actionButton.setEnabled(true);
		holder.actionButton.setText("安装");
		
		final appsOverview app = appsList.get(position);
		AppStoreDownload downloadingApp = getDownloadByPackage(app.package_name);
		ApkInstatlledInfo installedApp = findInstalledByPackage(app.package_name);
		if(installedApp != null){
			holder.actionButton.setText("打开");
			// The package name rides on the button so the click handler can launch it without
			// looking up the row.
			holder.actionButton.setTag(app.package_name);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String pkg = (String)v.getTag();
					commandHandler.startApp(pkg);
				}
			});
		} else if(downloadingApp != null){
			// The percentage comes straight from the matched entry. The disabled button keeps its
			// old tag and listener, but they cannot fire.
			long per = downloadingApp.getPercent();
			holder.actionButton.setEnabled(false);
			holder.actionButton.setText(per + "%");
		} else{
			// The install branch stores the row position instead, and the listener resolves it
			// against appsList at click time.
			holder.actionButton.setTag(position);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					appsOverview appStoreApp = appsList.get(pos);
					startDownload(appStoreApp);
					// placeholder entry so the button shows 0% until real progress arrives
					AppStoreDownload stApp = new AppStoreDownload();
					// getDownloadByPackage matches entries only by package name, so that field is
					// what links this entry to the row.
					stApp.setBytesDownloadedSoFar(0L);
					stApp.setTotalSizeBytes(1L);
					stApp.setPackage_name(appStoreApp.getPackage_name());
					downloadingApks.add(stApp);
					// The refresh makes getView find the new entry, so the button turns into a
					// disabled percentage right away.
					notifyDataSetChanged();
				}
			});
		}
		posterLoader.display(holder.icon, app.icon);
		holder.name.setText(app.title);
		holder.size.setText(formatSize(app.getFile_size()));
		holder.version.setVisibility(View.VISIBLE);
		// The version name is inserted through the version_name string resource's format pattern.
		holder.version.setText(String.format(context.getString(R.string.version_name), app.getVersion_name()));
		String dateText = null;
		// A new formatter is made on each bind, and it formats in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long time = app.getUpdate_time();
		// update_time is read as seconds and scaled to the milliseconds Date expects.
		time *= 1000;
		Date date = new Date(time);
		dateText = sdf.format(date);
		holder.updateTime.setVisibility(View.VISIBLE);
		holder.updateTime.setText(String.format(context.getString(R.string.update_time), dateText));
		return convertView;
	}
	
	/**
	 * Appends without clearing, so repeated calls accumulate rows.
	 */
	public void setAppList(List<appsOverview> list){
		appsList.addAll(list);
		notifyDataSetChanged();
	}
	
	/**
	 * A null argument empties the list. This also drops entries that install clicks added locally.
	 */
	public void setDownloadingApks(ArrayList<AppStoreDownload> apks){
		downloadingApks.clear();
		if(apks != null){
			downloadingApks.addAll(apks);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * A null argument empties the installed list, so no row shows the open label.
	 */
	public void setInstalledApks(ArrayList<ApkInstatlledInfo> apks) {
		installedApks.clear();
		if(apks != null) {
			installedApks.addAll(apks);
		}
		notifyDataSetChanged();
	}
	
	class AppStoreViewHolder{
		ImageView icon;
		TextView name;
		TextView version;
		TextView updateTime;
		TextView size;
		Button actionButton;
	}

}
