/*
 * Feeds a list view with one row per installed-app record, showing an icon fetched from a URL
 * built by AppStoreURLManager, the app name, an open button and an uninstall button. setApplist
 * replaces the backing list and redraws the view. getView binds rows by position and keeps a
 * ViewHolder in each recycled view's tag. Uninstall goes through a confirmation dialog; on yes,
 * the package name goes to the command handler and the matching entry is dropped from the local
 * list at once.
 */
package com.zalletia.belnenex.tvremote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.apkmanager.ApkInstatlledInfo;
import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ContextApp;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.manager.AppStoreURLManager;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class AppAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater inflater = null;
	private ArrayList<ApkInstatlledInfo> apps = new ArrayList<ApkInstatlledInfo>();
	private FinalBitmap bitmapLoader;
	private CommandHanler commandHandler;

	/**
	 * Tests the lowest bit of the flag word; for example, 0x81 passes both this test and
	 * isExternalFlag, which tests bit 7 (0x80).
	 */
	public static boolean isSystemFlag(int appFlag) {
		return (appFlag & 1) != 0;
	}

	public static boolean isExternalFlag(int appFlag) {
		return (appFlag & 0x80) != 0;
	}

	/**
	 * The application context must be a ContextApp, or the cast throws ClassCastException.
	 */
	public AppAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		ContextApp app = (ContextApp) this.context.getApplicationContext();

		commandHandler = new CommandHanler(app);
		bitmapLoader = UIUtil.createImageLoader(context,
				R.drawable.shafa_posters_default);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position, so IDs do not follow an app across a setApplist call.
		return position;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
		Button openButton;
		Button uninstallButton;

	}

	/**
	 * An empty array gives null instead of a decode attempt; a null array throws
	 * NullPointerException.
	 */
	private Bitmap toBitmap(byte[] bytes) {
		Bitmap bm = null;
		if (bytes.length != 0) {
			bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return bm;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ApkInstatlledInfo apkinfo = this.apps.get(position);
		apkinfo.getApkinfo_flag();

		// if not exsiting yet
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.appitem, null);
			holder = new ViewHolder();
			holder.icon = convertView
					.findViewById(R.id.appstore_app_icon);
			holder.name = convertView.findViewById(R.id.ItemText);
			holder.openButton = convertView
					.findViewById(R.id.btn_app_open);
			holder.uninstallButton = convertView
					.findViewById(R.id.btn_app_uninstall);

			// assign holder to this convertView
			convertView.setTag(holder);
		} else {
			// reuse holder already existing
			holder = (ViewHolder) convertView.getTag();
		}

		// callback for uninstall
		holder.uninstallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugLog.logDebug("clcik uninstall");
				// Looks up the entry by position when the click happens, so it reads whatever list
				// the adapter holds at that moment.
				showUninstallDialog(apps.get(position).getApp_name(), apps
						.get(position).getPackage_name());
			}
		});

		bitmapLoader.display(holder.icon,
				AppStoreURLManager.buildUrl(apkinfo.getIcon_url()));

		holder.name.setText(apkinfo.getApp_name());

		holder.openButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commandHandler.startApp(apps.get(position).getPackage_name());
			}
		});

		return convertView;
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list do
	 * not show until the next call; null leaves the list empty.
	 */
	public void setApplist(ArrayList<ApkInstatlledInfo> apps) {
		this.apps.clear();
		if (apps != null) {
			this.apps.addAll(apps);
		}
		this.notifyDataSetChanged();
	}

	private void showUninstallDialog(String appName, final String packageName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName)
				.setMessage(
						String.format(context.getString(R.string.uninstall_tip),
								appName))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Closes the dialog, sends the uninstall, then removes the row
								// locally and redraws without waiting for a fresh list.
								dialog.cancel();
								commandHandler.uninstallApp(packageName);
								removeApp(packageName);
								notifyDataSetChanged();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stops at the first match, so only one of several entries with the same package name is
	 * removed. The break is also required because removing inside a for-each and then iterating
	 * again throws ConcurrentModificationException.
	 */
	private void removeApp(String packageName) {
		for (ApkInstatlledInfo info : apps) {
			if (info.getPackage_name().equals(packageName)) {
				apps.remove(info);
				break;
			}
		}
	}
}
