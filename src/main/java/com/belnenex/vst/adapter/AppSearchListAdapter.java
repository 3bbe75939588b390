/*
 * Shows app search results as list rows with icon, title, size, description and one action button,
 * and the button's state comes from two side lists that callers feed in. getView checks each row's
 * package name against the installed list first and the downloading list second, so an app found
 * in both lists is shown as openable. setAppList, setDownloadingApks and setInstalledApks each
 * replace their list and then refresh the rows. A click either launches the installed package
 * through the command handler or sends a download request.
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
import com.belnenex.znyy.model.appDetails;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxParams;

public class AppSearchListAdapter extends BaseAdapter {
	private Context context;
	private List<appDetails> appList = new ArrayList<appDetails>();
	private FinalBitmap posterLoader;
	private CommandHanler commandHandler;
	private ArrayList<AppStoreDownload> downloadingApks = new ArrayList<AppStoreDownload>();
	private ArrayList<ApkInstatlledInfo> installedApks = new ArrayList<ApkInstatlledInfo>();
	
	/**
	 * The application context must be a ContextApp, or this cast throws. The image loader uses the
	 * default poster drawable as its fallback.
	 */
	public AppSearchListAdapter(Context context){
		this.context = context;
		ContextApp contextApp = (ContextApp) this.context.getApplicationContext();
		commandHandler = new CommandHanler(contextApp);
		posterLoader = UIUtil.createImageLoader(context, R.drawable.shafa_posters_default);
	}
	
	/**
	 * Scans the downloading list in order and returns the first entry whose package name equals
	 * pkgName, or null when none does.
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
	 * Picks the largest binary unit the size reaches and prints more decimals for bigger units.
	 * For example, 1536 is under 1024<<10 (1,048,576), so it prints 1536/1024 as "1.5KB". Values
	 * under 1024, negatives included, print as whole bytes. String.format uses the default locale,
	 * so the decimal separator can vary.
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
	 * Builds request parameters from the app's download URL and package name and runs them on a
	 * network task. The result is only logged; row progress arrives later through
	 * setDownloadingApks.
	 */
	private void startDownload(appDetails app){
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
	
	/**
	 * Leaves the downloading and installed lists as they are.
	 */
	public void clearList(){
		appList.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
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
		AppSearchViewHolder holder = null;
		if(convertView == null){
			holder = new AppSearchViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.appstore_listitem, null);
			holder.icon = (ImageView)convertView.findViewById(R.id.appstore_app_icon);
			holder.name = (TextView)convertView.findViewById(R.id.tv_store_app_name);
			holder.size = (TextView)convertView.findViewById(R.id.tv_store_app_size);
			holder.details = (TextView)convertView.findViewById(R.id.tv_store_app_details);
			holder.details.setVisibility(View.VISIBLE);
			holder.actionButton = (Button)convertView.findViewById(R.id.btAction);
			convertView.setTag(holder);
		} else{
			holder = (AppSearchViewHolder)convertView.getTag();
		}
		// Rows are recycled, so the button is reset to enabled with the install label before
		// branching. Without this, a row reused from a downloading app would stay disabled.
		holder.actionButton.setEnabled(true);
		holder.actionButton.setText("安装");
		
		final appDetails app = appList.get(position);
		AppStoreDownload downloadingApp = getDownloadByPackage(app.package_name);
		ApkInstatlledInfo installedApp = findInstalledByPackage(app.package_name);
		if(installedApp != null){
			holder.actionButton.setText("打开");
			// The tag holds the package name here but the row position in the install branch, and
			// each branch installs a listener that reads its own tag type.
			holder.actionButton.setTag(app.package_name);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String pkg = (String)v.getTag();
					commandHandler.startApp(pkg);
				}
			});
		} else if(downloadingApp != null){
			// The recycled tag and listener stay in place here; the disabled button cannot fire
			// them.
			long per = downloadingApp.getPercent();
			holder.actionButton.setEnabled(false);
			holder.actionButton.setText(per + "%");
		} else{
			holder.actionButton.setTag(position);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					appDetails appStoreApp = appList.get(pos);
					startDownload(appStoreApp);
					// The button shows 0% at once. If a refresh happens before setDownloadingApks
					// includes this package, getView resets the button to the install label.
					Button btn = (Button)v;
					btn.setEnabled(false);
					btn.setText("0%");
				}
			});
		}
		if(appList.size() > 0){
			posterLoader.display(holder.icon, app.icon);
			holder.name.setText(app.title);
			holder.size.setText(formatSize(app.getFile_size()));
			holder.details.setText(app.getDescription());
		}
		return convertView;
	}
	
	/**
	 * Copies the given items into appList, so later changes to the caller's list do not show.
	 */
	public void setAppList(List<appDetails> list){
		appList.clear();
		appList.addAll(list);
		notifyDataSetChanged();
	}
	
	/**
	 * A null argument just empties the list, and the rows refresh either way.
	 */
	public void setDownloadingApks(ArrayList<AppStoreDownload> apks){
		downloadingApks.clear();
		if(apks != null){
			downloadingApks.addAll(apks);
		}
		notifyDataSetChanged();
	}
	
	public void setInstalledApks(ArrayList<ApkInstatlledInfo> apks) {
		installedApks.clear();
		if(apks != null) {
			installedApks.addAll(apks);
		}
		notifyDataSetChanged();
	}
	
	class AppSearchViewHolder{
		ImageView icon;
		TextView name;
		TextView details;
		TextView size;
		Button actionButton;
	}

}
