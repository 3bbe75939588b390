/*
 * Runs the app's main screen: a side menu that finds and connects to receiver devices, a local
 * media browser, and entry points to remote control, screen mirroring, live camera and file
 * sharing. onCreate binds WebServer and DevicesService, asks for permissions through
 * PermissionHelper and starts a FileSearcher scan. When the scan ends, onSearchOver refills
 * currentFiles for the selected category. Every listing change sets currentType and currentFiles,
 * then posts a message to uiHandler, which switches between the list and the grid on the main
 * thread. Opening a file sends a text command over the ContextApp socket and starts a viewer or
 * player, with sPlaylist carrying its sibling files. A device connection decides which menu
 * entries appear, and a pending VIEW or SEND intent is handled only after it, because its commands
 * need the socket.
 */
package com.zalletia.belnenex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.util.DebugLog;
import com.zalletia.escreen.util.ExpandableLayout;
import com.zalletia.escreen.util.FileSearcher;
import com.zalletia.escreen.util.SlideMenu;
import com.zalletia.belnenex.tvremote.AppNStoreActivity;
import com.zalletia.belnenex.tvremote.CommandHanler;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivityPro;
import com.belnenex.cvte.client.R;
import com.belnenex.device.ConnectCallback;
import com.belnenex.device.Device;
import com.belnenex.device.DeviceAdapter;
import com.belnenex.device.DeviceListener;
import com.belnenex.device.DevicesService;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorController;
import com.belnenex.vst.activity.FloatViewSmall;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

import permissions.dispatcher.RuntimePermissions;
import unnamed.NetworkUtil;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.NeedsPermission;
import unnamed.ToastUtil;

@SuppressLint({ "HandlerLeak", "NewApi" })
@RuntimePermissions public class MainActivity extends Activity implements OnClickListener, OnScrollListener,
		OnItemClickListener, OnItemLongClickListener, FileSearcher.OnSearchListener {

	// Message codes for uiHandler share one number space with the type constants below.
	// MSG_LIST_FILES equals typeDirectory (1) and MSG_LIST_GRID equals typeImages (2), so the
	// handler can use typeImageGrid (3) and typeAudio to typeApk (4 to 7) as labels without a
	// duplicate.
	private static final int MSG_LIST_FILES = 1;
	private static final int MSG_LIST_GRID = 2;
	
	private static final HashSet<String> sKnownNames = new HashSet<String>();
	 private static final String[] sCameraDirs = new String[]{
				Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera",
				Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera",
		 };
	
	private IHttpServer httpServer;
	// Keeps only the interface; asInterface wraps the binder whether WebServer runs in this
	// process or in another.
	private final ServiceConnection httpServerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			httpServer = IHttpServer.Stub.asInterface(service);
		}
	};

	private void bindHttpServer() {
        // BIND_AUTO_CREATE creates WebServer if it is not already running, so the HTTP server
        // stays up while this binding lasts.
        Intent intent = new Intent(this, WebServer.class);
        bindService(intent, httpServerConnection, Context.BIND_AUTO_CREATE);
    }

	private void unbindHttpServer() {
		Intent intent = new Intent(this, WebServer.class);
		if (httpServerConnection != null) {
			try {
				// unbindService throws IllegalArgumentException when the connection is not bound.
				// The empty catch absorbs it so teardown still reaches stopService.
				unbindService(httpServerConnection);
			} catch (Exception e) {
			}
		}
		// stopService is needed as well as unbinding, because a service that was also started
		// stays alive after its last client unbinds.
		stopService(intent);
	}
	
	private PowerManager.WakeLock wakeLock;
	private void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen on at low brightness. A new lock object replaces
		// any earlier one held in wakeLock, and the tag only labels it in power diagnostics.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "belnenex:wifi httpServer");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public static boolean sWifiChecked = false;
	private void showNetworkWarning() {
		// The dialog appears only when both checks fail. isWifiConnected needs just an enabled
		// radio and non-null connection info, so the dialog typically shows when Wi-Fi is off and
		// there is no other network.
		if (!isWifiConnected() && !NetworkUtil.isNetworkConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.dialog_warning)
					.setTitle(R.string.tips)
					.setMessage(R.string.network_unavailable)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Yes opens the system Wi-Fi settings and leaves this activity running
							// underneath.
							Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancel closes through the overridden finish, so the search, wake lock,
					// mirror service and socket are all torn down.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	private void refreshDeviceStatus(){
		// The label is reset only when there is no socket; a live connection keeps the name that
		// onConnected wrote.
		if (app.getSocket() == null) {
			deviceNameText.setText(getString(R.string.device_not_connected));
			deviceAdapter.setSelectedName("");
		}
	}

	// Tells the receiver this client is leaving. It falls back to "BelneNexClient" when Build.MODEL
	// is null.
	private void sendByebye() {
		// Every send method here uses the same wire format: a command word, CRLF, the argument
		// text, then CRLF CRLF to end the message. For a model "M1" the bytes are
		// "sayByebye\r\nM1\r\n\r\n".
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String s = "sayByebye\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
				socket.getOutputStream().write(s.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			try {
				// Both finish and onDestroy release the lock. Releasing a reference-counted lock
				// that is no longer held throws a RuntimeException, which this catch swallows.
				wakeLock.release();
			} catch (Exception e) {
			}
		}
	}
	
	private void closeSocket() {
		Socket socket = app.getSocket();
		if (socket != null)
			try {
				// The streams are closed before the socket. An IOException at any step skips the
				// remaining closes, but the app state below is still cleared.
				socket.getInputStream().close();
				socket.getOutputStream().close();
				socket.close();
			} catch (IOException e) {
			}
		// This runs even when there was no socket, so the app's connection and opened file are
		// reset to null after every call.
		app.setConnection(null, null, 0);
		app.setFileOpened(null);
	}
	
	private void handleIncomingIntent() {
		// Needs launchIntent from readIntentFlags and a socket, which is why onConnected calls it.
		// type is the MIME type of the VIEW or SEND intent.
		String type = launchIntent.getType();

		File file = null;
		// A plain-text SEND that parses as a URL is forwarded as OpenLink, and the activity then
		// closes. Any other SEND payload is read from EXTRA_STREAM.
		if (isSendAction) {
			if (type.equals("text/plain")) {
				String url = launchIntent.getStringExtra(android.content.Intent.EXTRA_TEXT);
				if (isValidUrl(url)) {
					openLink(launchIntent.getStringExtra(android.content.Intent.EXTRA_TEXT));
					finish();
					return;
				}
			}
			Uri uri = launchIntent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
			if (uri == null) {
				finish();
				return;
			}
			String path = "";
			// Paths under /storage or /mnt are used as file paths directly. Other URIs, such as
			// content URIs, are resolved through MediaStore by resolveUriPath.
			if (uri.getPath().startsWith("/storage") || uri.getPath().startsWith("/mnt")) {
				path = uri.getPath();
			} else {
				path = resolveUriPath(uri, type);
			}

			if (!TextUtils.isEmpty(path)) {
				file = new File(path);
			}
		} else {
			String path = "";
			if (launchIntent.getData().getPath().startsWith("/storage")
					|| launchIntent.getData().getPath().startsWith("/mnt")) {
				path = launchIntent.getData().getPath();
			} else {
				path = resolveUriPath(launchIntent.getData(), type);
			}

			if (!TextUtils.isEmpty(path)) {
				file = new File(path);
			}
		}
		// A missing file, or one without a parent directory, ends the activity without opening
		// anything.
		if (file == null || !file.exists() || file.getParent() == null) {
			uiHandler.sendEmptyMessage(12);
			finish();
			return;
		}
		// Non-image files are announced to the receiver with Openfile before a local screen opens.
		// Images send no command here.
		if (!type.contains("image")) {
			sendOpenFile(file);
		}
		app.setFileOpened(file);
		Intent intent = null;
		// Only audio, video and image types get a local screen. Any other type stops after the
		// Openfile command and leaves this activity open.
		if (type.contains("video") || type.contains("audio")) {
			intent = new Intent(this, RemotePlayer.class);
		} else if (type.contains("image")) {
			intent = new Intent(this, ImageControl.class);
		} else {
			return;
		}
		intent.putExtra("needCloseSocket", true);
		startActivity(intent);
	}
	
	private void showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon).setTitle(R.string.about)
				.setMessage(getString(R.string.app_name) + "  " + appVersion).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private String appVersion;
	// Reads versionName from this package's PackageInfo. If the lookup fails, appVersion stays
	// null and showAboutDialog prints "null".
	private void loadVersionName() {
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appVersion = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	
	private File pendingSaveFile;
	// pendingSaveFile must be set before this is called, as onItemLongClick does. Yes sends a
	// Savefile command for that path, then opens CopyFileActivity with the same path under
	// "saveFile".
	private void confirmSaveFile() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips)
				.setMessage(getString(R.string.save_file) + " " + pendingSaveFile.getName() + "?")
				.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sendSaveFile(pendingSaveFile);
						Intent intent = new Intent(MainActivity.this, CopyFileActivity.class);
						intent.putExtra("saveFile", pendingSaveFile.getPath());
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// currentType records which listing currentFiles holds, and onSearchOver, onKeyDown and
	// updateCategorySelection branch on it. The type constants are final ints with constant
	// initializers, so Java treats them as constant expressions and they can serve as case labels.
	private int currentType;
	private final int typeDirectory = 1;
	private final int typeImages = 2;
	private final int typeImageGrid = 3;
	private final int typeAudio = 4;
	private final int typeVideo = 5;
	private final int typeDocument = 6;
	private final int typeApk = 7;

	
	// Runs on the main thread after a show or list method has filled currentFiles. The message
	// code picks list or grid and the number of columns, and an empty currentFiles hides both in
	// favour of the no-file view.
	private final Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST_FILES:
			case typeAudio:
			case typeVideo:
			case typeDocument:
			case typeApk:
				// Codes 1 and 4 to 7 all show the single-column file list backed by currentFiles.
				imageGrid.setVisibility(View.GONE);
				fileList.setVisibility(View.VISIBLE);
				fileAdapter.setList(currentFiles);
				noFileLayout = (RelativeLayout) findViewById(R.id.rl_no_file);
				if (currentFiles.size() < 1) {
					fileList.setVisibility(View.GONE);
					noFileLayout.setVisibility(View.VISIBLE);
				} else {
					noFileLayout.setVisibility(View.GONE);
				}
				break;
			case MSG_LIST_GRID:
				// MSG_LIST_GRID shows the result folders from showPictures in two columns.
				// typeImageGrid below shows the images inside one folder in three.
				imageGrid.setNumColumns(2);
				imageGrid.setVisibility(View.VISIBLE);
				fileList.setVisibility(View.GONE);
				imageAdapter.setList(currentFiles);
				if (currentFiles.size() < 1) {
					Log.d("miao", "file size < 1");
					imageGrid.setVisibility(View.GONE);
					noFileLayout.setVisibility(View.VISIBLE);
				} else {
					noFileLayout.setVisibility(View.GONE);
				}
				break;
			case typeImageGrid:
				DebugLog.logDebugText("show images......");
				imageGrid.setNumColumns(3);
				imageGrid.setVisibility(View.VISIBLE);
				fileList.setVisibility(View.GONE);
				imageAdapter.setList(currentFiles);
				noFileLayout = (RelativeLayout) findViewById(R.id.rl_no_file);
				if (currentFiles.size() < 1) {
					Log.d("miao", "file size < 1");
					imageGrid.setVisibility(View.GONE);
					noFileLayout.setVisibility(View.VISIBLE);
				} else {
					noFileLayout.setVisibility(View.GONE);
				}
				break;
			case 0:
				// Code 0 expands the device list and then falls through to default, which does
				// nothing more.
				deviceExpandLayout.expand();
			default:
				break;
			}
		}
	};
	private FileAdater fileAdapter;
	private ImageAdater imageAdapter;
	private FileSearcher fileManager;
	private ArrayList<File> rootFiles;
	private ArrayList<File> currentFiles;

	private ContextApp app;
	private File tempFile;
	private LinearLayout settingLayout;
	private LinearLayout escreenLayout;
	private ListView fileList;
	private Boolean isSendAction;
	private Boolean isViewAction;
	private Intent launchIntent;

	// Must run before initViews and before any scan: commandHandler needs app, and rootFiles comes
	// from the FileSearcher singleton. currentFiles is created only here; later it is cleared and
	// refilled.
	private void initFields() {
		app = (ContextApp) getApplication();
		commandHandler = new CommandHanler(app);
		fileManager = FileSearcher.getInstance(this);
		rootFiles = fileManager.getRoots();
		currentFiles = new ArrayList<File>();
	}
	
	private void initViews() {
		// Every menu entry gets this activity as its click listener, and onClick tells them apart
		// by view id.
		emyliveLayout = (LinearLayout) findViewById(R.id.layout_emylive);
		emyliveLayout.setOnClickListener(this);
		// 默认不显示E-Live
		emyliveLayout.setVisibility(View.GONE);
		escreenLayout = (LinearLayout) findViewById(R.id.layout_escreen);
		escreenLayout.setOnClickListener(this);
		// 默认不显示EScreen
		findViewById(R.id.iv_divider_tv_mirror).setVisibility(View.GONE);
		appStoreLayout = (LinearLayout) findViewById(R.id.layout_appstore);
		appStoreLayout.setOnClickListener(this);

		keyMouseLayout = (LinearLayout) findViewById(R.id.layout_key_mouse);
		keyMouseLayout.setOnClickListener(this);

		mirrorTvLayout = (LinearLayout) findViewById(R.id.layout_mirror_tv);
		mirrorTvLayout.setOnClickListener(this);
		mirrorTvLayout.setVisibility(View.GONE);

		deviceListLayout = (RelativeLayout) findViewById(R.id.ll_devicelist);
		deviceListLayout.setOnClickListener(this);
		settingLayout = (LinearLayout) findViewById(R.id.ll_setting);
		settingLayout.setOnClickListener(this);
		findViewById(R.id.wifi_setting).setVisibility(View.GONE);
		findViewById(R.id.about).setOnClickListener(this);
		findViewById(R.id.layout_menu).setOnClickListener(this);
		arrowImage = (ImageView) findViewById(R.id.arrow);
		arrowImage.setVisibility(View.GONE);

		directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
		directoryLayout.setSelected(true);
		fileList = (ListView) findViewById(R.id.file_list);
		imageGrid = (GridView) findViewById(R.id.gridview);
		fileAdapter = new FileAdater(this);
		fileList.setAdapter(fileAdapter);
		fileList.setOnItemClickListener(this);
		fileList.setOnItemLongClickListener(this);
		fileList.setOnScrollListener(this);
		
		imageAdapter = new ImageAdater(this);
		imageGrid.setOnItemClickListener(this);
		imageGrid.setOnItemLongClickListener(this);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		fileShareLayout = (LinearLayout) findViewById(R.id.ll_file_share);
		fileShareLayout.setOnClickListener(this);
		directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
		directoryLayout.setOnClickListener(this);
		imageLayout = (RelativeLayout) findViewById(R.id.layout_image);
		imageLayout.setOnClickListener(this);
		audioLayout = (RelativeLayout) findViewById(R.id.layout_audio);
		audioLayout.setOnClickListener(this);
		videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
		videoLayout.setOnClickListener(this);
		documentLayout = (RelativeLayout) findViewById(R.id.layout_document);
		documentLayout.setOnClickListener(this);
		apkLayout = (RelativeLayout) findViewById(R.id.layout_apk);
		apkLayout.setOnClickListener(this);
		// 默认不显示APK分类
		apkLayout.setVisibility(View.GONE);

		deviceNameText = (TextView) findViewById(R.id.tv_curdevice);
		slideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		deviceExpandLayout = (ExpandableLayout) findViewById(R.id.expendLayout);
		noFileLayout = (RelativeLayout) findViewById(R.id.rl_no_file);
		// The app store entry shows only when the default locale's language is "zh".
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			appStoreLayout.setVisibility(View.GONE);
		}
		// Before Froyo (API 8) the live entry is disabled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			emyliveLayout.setEnabled(false);
			emyliveLayout.setClickable(false);
			findViewById(R.id.emylive).setEnabled(false);
		}

		deviceList = (ListView) findViewById(R.id.l_device_list);
		// The "searching" view stands in while the device adapter is empty.
		deviceList.setEmptyView(findViewById(R.id.searching));
		deviceAdapter = new DeviceAdapter(this);
		deviceList.setAdapter(deviceAdapter);

		deviceList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Device d = (Device) deviceAdapter.getItem(position);
				// Marking the connection as user-chosen makes onConnected collapse the list;
				// automatic connections from devicesConnection leave it open.
				isUserSelectingDevice = true;//标志用户是手动选择设备
				connectToDevice(d);
			}
		});
	}

	private void updateCategorySelection() {
		// Clears every category, then selects the one that matches currentType. typeImages and
		// typeImageGrid both select the image entry, and for typeDirectory (1) only
		// directoryLayout ends up selected.
		audioLayout.setSelected(false);
		videoLayout.setSelected(false);
		documentLayout.setSelected(false);
		imageLayout.setSelected(false);
		directoryLayout.setSelected(false);
		apkLayout.setSelected(false);
		if (currentType == typeAudio) {
			audioLayout.setSelected(true);
		}
		if (currentType == typeVideo) {
			videoLayout.setSelected(true);
		}
		if (currentType == typeDocument) {
			documentLayout.setSelected(true);
		}
		if ((currentType == typeImageGrid) || (currentType == typeImages)) {
			imageLayout.setSelected(true);
		}
		if (currentType == typeDirectory) {
			directoryLayout.setSelected(true);
		}
		if (currentType == typeApk) {
			apkLayout.setSelected(true);
		}
	}

	private void loadDeviceName() {
		// Reads the "device_name" preference; when the key is absent the label is empty.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String deviceName = preferences.getString("device_name", "");
		deviceNameText.setText(deviceName);
	}

	private long lastBackTime = 0;
	private void handleBackPress() {
		DebugLog.logError("OnKeyBackAction ");
		// A press more than 2000 ms after the last recorded one shows the exit toast and records
		// the time; a press within 2000 ms finishes. For example, presses at 0 and 1500 ms exit,
		// while presses at 0 and 2500 ms only show the toast twice.
		if ((System.currentTimeMillis() - lastBackTime) > 2000) {
			Toast toast = ToastUtil.makeToast(MainActivity.this, getString(R.string.outapp));
			toast.show();
			lastBackTime = System.currentTimeMillis();
		} else {
			DebugLog.logError("keyDownTime " + lastBackTime);
			finish();
		}
	}

	private int viewMode = 1;

	private void showRootDirectory() {
		// With exactly one storage root, the browser opens that root's contents directly. With
		// several, it lists the roots themselves.
		if (rootFiles.size() == 1) {
			listDirectory(rootFiles.get(0));
		} else {
			currentType = typeDirectory;
			currentFiles.clear();
			currentFiles.addAll(rootFiles);
			uiHandler.sendEmptyMessage(MSG_LIST_FILES);
		}
	}
	
	// FileSearcher calls this when a scan ends. Only the media categories are rebuilt from the new
	// results, so a directory listing or an open image folder stays as it is.
	@Override
	public void onSearchOver() {
		switch (currentType) {
		case typeImages:
			showPictures();
			break;
		case typeAudio:
			showAudio();
			break;
		case typeVideo:
			showVideo();
			break;
		case typeDocument:
			showDocuments();
			break;
		case typeApk:
			showApks();
			break;
			default:
			break;
		}
	}
	
	private void showPictures() {
		// Each show method follows the same order: set currentType, refill currentFiles from the
		// FileSearcher results, then post a message so the views update on the main thread.
		// Pictures appear as a two-column grid of result folders.
		currentType = typeImages;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getResultDirs());
		uiHandler.sendEmptyMessage(MSG_LIST_GRID);
	}
	
	private void showAudio() {
		// The audio, video, document and apk categories post their own type constant as the
		// message code, and the file-list branch of uiHandler handles all four.
		currentType = typeAudio;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getAudioFiles());
		uiHandler.sendEmptyMessage(typeAudio);
	}
	
	private void showVideo() {
		currentType = typeVideo;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getVideoFiles());
		uiHandler.sendEmptyMessage(typeVideo);
	}
	
	private void showDocuments() {
		currentType = typeDocument;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getDocFiles());
		uiHandler.sendEmptyMessage(typeDocument);
	}
	
	private void showApks() {
		currentType = typeApk;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getApkFiles());
		uiHandler.sendEmptyMessage(typeApk);
	}

	private void readIntentFlags() {
		// Both flags are reset on every onResume. launchIntent is replaced only when the current
		// intent has an action, so a later intent without one keeps the older launchIntent.
		isViewAction = false;
		isSendAction = false;
		if (getIntent().getAction() != null) {
			launchIntent = getIntent();

			isViewAction = launchIntent.getAction().equals(Intent.ACTION_VIEW);
			isSendAction = launchIntent.getAction().equals(Intent.ACTION_SEND);
		}
	}
	
	
	private void stopFileSearch() {
		fileManager.stopSearch();
	}
	

	private String getWifiSsid() {
		// Returns the SSID as WifiInfo reports it. onConnected stores it in the device's wifiMac
		// field, and devicesConnection compares it without regard to case to decide whether to
		// reconnect.
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = manager.getConnectionInfo();
		if (wifiInfo != null) {
			return wifiInfo.getSSID();
		} else {
			return "";
		}
	}
	

	private boolean isWifiConnected() {
		// Returns true whenever Wi-Fi is enabled and connection info exists, without checking that
		// an access point is associated.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		if (wifiEnabled && wifiInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	// These are static so other screens can read them: sFirstVisibleIndex holds the list's scroll
	// position, and sPlaylist holds the files a player or image screen can step through.
	public static int sFirstVisibleIndex = 0;
	public static List<File> sPlaylist = new ArrayList<File>();
	public void openListItem(int pos) {
		// pos indexes currentFiles, the list the file adapter shows. A ".#" entry goes up a level,
		// a directory is listed in place, and a file is opened.
		File selectedFile = currentFiles.get(pos);
		DebugLog.logError("onclick " + selectedFile.getAbsolutePath() + " " + pos);
		if (isParentEntry(selectedFile)) {
			navigateUp(selectedFile);
		} else if (selectedFile.isDirectory()) {
			listDirectory(selectedFile);
		} else {
			// The opened file is recorded in the app. Non-image files are announced to the
			// receiver through commandHandler before a local screen opens.
			app.setFileOpened(selectedFile);
			String mime = MimeUtil.getMimeType(selectedFile.getAbsolutePath());

			if (!mime.contains("image")) {
				commandHandler.sendOpenFile(selectedFile);
			}
			Intent intent;
			sPlaylist.clear();
			// Audio and video fill sPlaylist only when opened from their own category, and audio
			// also passes its index as musicPosition. Tapping the third song in the audio
			// category, for example, sets musicPosition to 2 and puts the whole list in sPlaylist.
			// Files of any other MIME type open the remote control screen.
			if (mime.contains("audio")) {
				intent = new Intent(this, RemotePlayer.class);
				if (currentType == typeAudio) {
					sPlaylist.addAll(fileAdapter.getList());
					intent.putExtra("hasmedia", true);
					intent.putExtra("musicPosition", pos);
				}
			} else if (mime.contains("video")) {
				intent = new Intent(this, VideoPlayerActivity.class);
				if (currentType == typeVideo) {
					sPlaylist.addAll(fileAdapter.getList());
					intent.putExtra("hasmedia", true);
				}
			} else if (mime.contains("image")) {
				intent = new Intent(this, ImageControl.class);
			} else {
				intent = new Intent(this, NewRemoteMainActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
		}
	}
	
	// 保存设备信息
	public void saveDeviceConfig(Device device) {
		// Replaces any earlier device.cfg in the cache directory with the Jackson JSON form of the
		// device, so only the last connected device is kept. On error the stack trace is printed
		// and the write is skipped.
		String path = getCacheDir() + "/device.cfg";
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();

			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(file, device);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 读取设备信息
	public Device readDeviceConfig() {
		// Returns null when device.cfg is absent or Jackson cannot read it back as a Device.
		String path = getCacheDir() + "/device.cfg";
		File file = new File(path);
		try {
			if (file.exists()) {
				ObjectMapper mapper = new ObjectMapper();
				return mapper.readValue(file, Device.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Clears the shown list before restarting discovery, so results arrive fresh through the
	// DeviceListener set in devicesConnection. Nothing happens until DevicesService is bound.
	@NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
	public void scanDevices() {
		if (devicesBinder != null) {
			deviceAdapter.setDevices(null);
			devicesBinder.restartSearch();
		}
	}

	// onCreate starts this through PermissionHelper.scanLocalFilesWithCheck. The scan reports back
	// to onSearchOver because this activity is passed in as the listener.
	@NeedsPermission({ Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE })
	public void scanLocalFiles() {
		fileManager.startSearch(this);
	}
	
	// Picks the first camera folder that exists, is a directory and has a nonzero length. It tries
	// the secondary card, then external_sd, and falls back to the primary DCIM/Camera without
	// checking it.
	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	public void startCameraCache(){

		String dir = "/storage/sdcard1/DCIM/Camera";
		File f = new File(dir);
		if (!(f.exists() && f.isDirectory() && f.length() > 0)) {
			f = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
			if (f.exists() && f.isDirectory() && f.length() > 0) {
				dir = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
			} else {
				dir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
			}
		}
		
		// The service is addressed by its action and limited to this package with setPackage. The
		// folder path is passed in lower case under "dir".
		Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
		intent.setPackage(getPackageName());
		intent.putExtra("dir", dir.toLowerCase());
		startService(intent);
	}
	
	// Reads the feature string that onConnected stored: the hex text after "sn=0x" is a bit set.
	// For example, "sn=0x1000" gives 4096, and (4096 >> 12) & 1 is 1.
	public boolean isMirrorEnabled() {
		String features = app.getFeatures();
		Log.d("belnenex", "the feature is " + features);
		if(!TextUtils.isEmpty(features)) {
			String patternStr = "sn=0x(\\w+)";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(features);
			if (matcher.find()) {
				String stringNum = matcher.group(1);
				Integer intNum = (int) Long.parseLong(stringNum, 16);
				// the bit is parsed, but the result is always false
				int featureBit = (intNum  >> 12) & 0x01; 
			}
		}
		return false;
	}


	// Returns false only when bit 13 of the "sn=0x" value is set, and true when the string is
	// empty or has no match. For example, "sn=0x2000" is 8192 and (8192 >> 13) & 1 is 1, so this
	// returns false and onConnected shows the TV mirror entry.
	public boolean isTvMirrorEnabled() {
		String features = app.getFeatures();
		if (!TextUtils.isEmpty(features)) {
			String patternStr = "sn=0x(\\w+)";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(features);
			if (matcher.find()) {
				String stringNum = matcher.group(1);
				// The hex text is parsed as a long and cast to int, keeping its low 32 bits, which
				// hold every bit this class tests (2, 12 and 13).
				Integer intNum = (int) Long.parseLong(stringNum, 16);
				int featureBit = (intNum  >> 13) & 0x01; 
				if (featureBit == 1) {
					return false;
				}
			}
		}
		return true;
	}

	// MediaProjection needs API 21. If MirrorController is already running, a startmirror
	// broadcast goes out instead of asking the user again. Otherwise the system consent screen
	// opens, and onActivityResult continues with request code 100.
	@NeedsPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
	public void startScreenMirror() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			mirrorController = MirrorController.getInstance();
			if (mirrorController.isRunning()) {
				DebugLog.logError("service already start");
				Intent startIntent = new Intent("com.belnenex.mirror.startmirror");
				sendBroadcast(startIntent);
			} else {
				Intent screenIntent = projectionManager.createScreenCaptureIntent();
				startActivityForResult(screenIntent, screenCaptureRequestCode);
			}
		}
	}

	// Runs once camera and microphone access are granted; a denial goes to
	// onCameraPermissionDenied.
	@NeedsPermission({ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO })
	public void startEMyLive() {
		Intent intent = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			intent = new Intent(MainActivity.this, EMyLiveProActivity.class);
		} else {
			intent = new Intent(MainActivity.this, EMyLiveProActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	// Shows a toast when storage reading is refused; the file scan then does not start.
	@OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
	public void onStoragePermissionDenied(){
		ToastUtil.makeToast(this, getString(R.string.storage_permission_deny)).show();
	}
	
	@OnPermissionDenied({ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO })
	public void onCameraPermissionDenied(){
		ToastUtil.makeToast(this, getString(R.string.camera_permission_deny)).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 comes from startScreenMirror. Any other code goes to
		// PermissionHelper.handleOverlayResult, which covers the SYSTEM_ALERT_WINDOW request.
		switch (requestCode) {
		case screenCaptureRequestCode:
			// A refused or cancelled capture prompt returns early, starting nothing and skipping
			// the super call.
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			// On consent the projection goes to MirrorController, the capture service starts, and
			// goHome brings the launcher to the front.
			MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
			mirrorController.setMediaProjection(mediaProjection);
			startService(new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class));
			goHome();
			break;
		default:
			PermissionHelper.handleOverlayResult(this, requestCode);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View view) {
		Intent intent = null;
		// Intents set in a case are started after the switch. The TV mirror case starts its own
		// intent so it can add an extra and the animation. updateCategorySelection runs after
		// every click.
		switch (view.getId()) {
		// Expanding the device list also restarts discovery through scanDevices; collapsing only
		// rotates the arrow back.
		case R.id.ll_devicelist:
			// 展开/收起设备列表
			if (deviceExpandLayout.isExpanded()) {
				deviceExpandLayout.collapse();
				arrowImage.setRotation(0);
			} else {
				// 展开时重新搜索设备
				deviceExpandLayout.expand();
				arrowImage.setRotation(180);
				scanDevices();
			}

			break;
		case R.id.ll_file_share:
			intent = new Intent(this, UploadActivity.class);
			// The upload screen receives the app's HTTP port as a string under "port".
			intent.putExtra("port", String.valueOf(app.getHttpPort()));
			break;
		case R.id.layout_escreen:
			PermissionHelper.startScreenMirrorWithCheck(this);
			break;
		case R.id.ll_setting:
			if (slideMenu.isOnSecondScreen()) {
				slideMenu.showLeftScreen();
			} else {
				slideMenu.showRightScreen();
			}
			break;
		case R.id.layout_menu:
			if (slideMenu.isOnSecondScreen()) {
				slideMenu.showLeftScreen();
			} else {
				slideMenu.showRightScreen();
			}
			break;
		case R.id.about:
			intent = new Intent(this, AboutActivity.class);
			break;
		case R.id.layout_directory:
			showRootDirectory();
			// highlightCategory uses 1 for image, 2 for music, 3 for video and 4 for document, and
			// 5 clears every highlight. The apk case calls no highlight, so the previous one
			// stays.
			highlightCategory(5);
			break;
		case R.id.layout_image:
			showPictures();
			highlightCategory(1);
			break;
		case R.id.layout_audio:
			showAudio();
			highlightCategory(2);
			break;
		case R.id.layout_video:
			showVideo();
			highlightCategory(3);
			break;
		case R.id.layout_document:
			showDocuments();
			highlightCategory(4);
			break;
		case R.id.layout_apk:
			showApks();
			break;
		case R.id.layout_appstore:
			intent = new Intent(this, AppNStoreActivity.class);
			break;
		case R.id.layout_emylive:
			PermissionHelper.startEMyLiveWithCheck(this);
			break;

		case R.id.layout_key_mouse:
			intent = new Intent(this, NewRemoteMainActivity.class);
			break;
		case R.id.layout_mirror_tv: {
			Intent mirrorIntent;
			// Pro builds open RemoteMainActivityPro and others open RemoteMainActivity, both with
			// startMirror set to true.
			if (app.isProVersion()) {
				mirrorIntent = new Intent(this, RemoteMainActivityPro.class);
			} else {
				mirrorIntent = new Intent(this, RemoteMainActivity.class);
			}
			mirrorIntent.putExtra("startMirror", true);
			startActivity(mirrorIntent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			break;
		}
		case R.id.wifi_setting:
			intent = new Intent(this, AutoConnectWifiActivity.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		updateCategorySelection();
	}
	
	@Override
	@SuppressLint({ "NewApi" })
	public void onCreate(Bundle savedInstanceState) {
		// permitAll turns off StrictMode checks on the main thread. This lets the send methods
		// write to the socket from click handlers without a NetworkOnMainThreadException.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		// The screen stays dim-awake while this activity lives; finish or onDestroy releases the lock.
		acquireWakeLock();
		setContentView(R.layout.main);
		// initFields must come before initViews and the scans. The bindService calls return at
		// once, and the device search starts later, in devicesConnection.onServiceConnected.
		initFields();
		initViews();
		// 检查必要权限
		PermissionHelper.scanLocalFilesWithCheck(this);
		bindHttpServer();
		PermissionHelper.startCameraCacheWithCheck(this);
		bindService(new Intent(this, DevicesService.class), devicesConnection, Context.BIND_AUTO_CREATE);
		
		ActivityCollector.register(this);
		// showPictures fills the image grid with whatever FileSearcher already holds; onSearchOver
		// refreshes it once the scan ends.
		showPictures();
	}

	@Override
	protected void onDestroy() {
		// The unbinds here pair with the binds in onCreate. The wake lock release repeats the one
		// in finish, for a destroy that was not reached through finish.
		ActivityCollector.unregister(this);
		if (devicesConnection != null) {
			unbindService(devicesConnection);
		}
		unbindHttpServer();
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Exits through finish, including double Back, the network dialog and the intent paths,
		// stop the scan, release the wake lock, stop mirroring and close the receiver socket.
		stopFileSearch();
		releaseWakeLock();
		stopMirrorService();
		closeSocket();
		super.finish();
	}
	
	private void connectToDevice(final Device device) {
		// Does nothing until DevicesService is bound. The callback sets the label to connecting,
		// then to the device name or to failed.
		if (devicesBinder != null) {
			devicesBinder.connectTo(device, new ConnectCallback() {
				@Override
				public void onConnecting() {
					DebugLog.logError("connecting");
					deviceNameText.setText(getString(R.string.device_connecting));
					deviceAdapter.setSelectedName("");
				}
				@Override
				public void onConnected() {
					DebugLog.logError("success");
					deviceNameText.setText(device.name);
					deviceAdapter.setSelectedName(device.name);
					// Storing the current SSID with the device lets devicesConnection reconnect to
					// it on a later start on the same network.
					device.wifiMac = getWifiSsid();
					saveDeviceConfig(device);
					// The feature string kept here drives isMirrorEnabled, isTvMirrorEnabled and
					// the save check in onItemLongClick.
					app.setFeatures(device.mSF);
					if (device.unregistered) {
						Toast toast = ToastUtil.makeToast(MainActivity.this, getString(R.string.str_unregester_device));
						toast.show();
					}
					if (isUserSelectingDevice) {// 设备选择结束，收起设备列表
						deviceExpandLayout.collapse();
						arrowImage.setRotation(0);
					}
					// 检查是否显示EScreen
					Log.d("belnenex", "disable mirror " + isMirrorEnabled());
					// The screen mirror entry appears on API 21 and later, where MediaProjection
					// exists.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						escreenLayout.setVisibility(View.VISIBLE);
						findViewById(R.id.iv_divider_tv_mirror).setVisibility(View.VISIBLE);
					} else {
						escreenLayout.setVisibility(View.GONE);
						findViewById(R.id.iv_divider_tv_mirror).setVisibility(View.GONE);
					}

					// 检查是否显示TVMirror
					Log.d("belnenex", "disable tvmirror " + isTvMirrorEnabled());
					if (isTvMirrorEnabled()) {
						mirrorTvLayout.setVisibility(View.GONE);
					} else {
						mirrorTvLayout.setVisibility(View.VISIBLE);
					}
					
					//检查设备版本，是否开启E-Live
					if (app.isProVersion()) {
						Log.d("belnenex", "this is pro version");
						emyliveLayout.setVisibility(View.VISIBLE);
					}else {
						emyliveLayout.setVisibility(View.GONE);
					}
					isUserSelectingDevice = false;
					// A VIEW or SEND launch waits until this point because handleIncomingIntent
					// writes its commands to the app socket.
					if (isViewAction || isSendAction) {
						handleIncomingIntent();
					}

				}

				@Override
				public void onConnectFailed() {
					DebugLog.logError("failed");
					deviceNameText.setText(getString(R.string.device_failed));
					deviceAdapter.setSelectedName("");
				}

			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		switch (parent.getId()) {
		case R.id.file_list:
			openListItem(pos);
			break;
		case R.id.gridview:
			// A folder cell lists that folder's images and asks the cache service to prepare its
			// path. A file cell opens ImageControl with every grid item in sPlaylist.
			File file = (File) imageAdapter.getItem(pos);
			if(file.isDirectory()){
				listImageFolder(file);
				Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
				intent.setPackage(getPackageName());
				intent.putExtra("dir", file.getAbsolutePath());
				startService(intent);
				break;
			}
			app.setFileOpened(file);
			
			sPlaylist.clear();
			sPlaylist.addAll(imageAdapter.getList());

			Intent intent = new Intent(this, ImageControl.class);
			intent.putExtra("hasmedia", true);
			startActivity(intent);
			DebugLog.logError("open it "+file.getAbsolutePath());
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		// 检查是否支持另存功能：0x04
		String features = app.getFeatures();
		// Save-as is offered only when bit 2 of the "sn=0x" value is set. "sn=0x4" gives (4 >> 2)
		// & 1 = 1 and shows the dialog, while "sn=0x3" gives 0 and nothing happens. Returning true
		// consumes the long click either way.
		if(!TextUtils.isEmpty(features)) {
			String patternStr = "sn=0x(\\w+)";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(features);
			if (matcher.find()) {
				String stringNum = matcher.group(1);
				Integer intNum = (int) Long.parseLong(stringNum, 16);
				int featureBit = (intNum  >> 2) & 0x01; 
				if(featureBit == 1) {
					// pos indexes currentFiles, which backs both the list and the grid.
					pendingSaveFile = currentFiles.get(pos);
					confirmSaveFile();
				}
			}
		}
		return true;
	}
	
	// Reads the MediaStore DATA column for image, audio and video URIs and uses the URI path for
	// text and application types. It returns "" for any other type, or when the query or the
	// cursor throws.
	@SuppressLint("InlinedApi")
	private String resolveUriPath(Uri uri, String type) {
		// 解析content返回的uri，获取文件路径
		String uriPath = "";
		try {
			Cursor cursor = null;
			if (type.startsWith("image")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = getContentResolver().query(uri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				uriPath = cursor.getString(column_index);
			} else if (type.startsWith("audio")) {
				String[] proj = { MediaStore.Audio.Media.DATA };
				cursor = getContentResolver().query(uri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				cursor.moveToFirst();
				uriPath = cursor.getString(column_index);
			} else if (type.startsWith("text") || type.startsWith("application")) {
				uriPath = uri.getPath();
			} else if (type.startsWith("video")) {
				String[] proj = { MediaStore.Video.Media.DATA };
				cursor = getContentResolver().query(uri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();
				uriPath = cursor.getString(column_index);
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			return "";
		}
		return uriPath;
	}

	// Builds a string of the given length from 62 letters and digits, or from 52 letters when
	// withDigits is false. A length of 0 gives "".
	public static String randomString(boolean withDigits, int length) {
		String chars;
		if (withDigits) {
			chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		} else {
			chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}
		StringBuffer buffer = new StringBuffer();
		Random random = new Random();
		int count = chars.length();
		for (int i = 0; i < length; i++) {
			buffer.append(chars.charAt(random.nextInt(count)));
		}
		return buffer.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps up a level: from an image folder to the folder grid, or from a
		// directory whose first entry is ".#" to its parent. Otherwise the double-press exit rule
		// applies, and Back is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentType == typeImageGrid) {
				currentType = typeImages;
				currentFiles.clear();
				currentFiles.addAll(fileManager.getResultDirs());
				uiHandler.sendEmptyMessage(MSG_LIST_GRID);
			} else {
				if (currentType == typeDirectory) {
					// In directory mode the ".#" entry, when present, is expected first in the
					// list.
					File file = currentFiles.get(0);
					if (isParentEntry(file)) {
						navigateUp(file);
						return true;
					}
				}
				handleBackPress();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	
	private void goHome() {
		// ACTION_MAIN with CATEGORY_HOME starts the home screen.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	private void openRemoteControl() {
		startActivity(new Intent(this, NewRemoteMainActivity.class));
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	private void navigateUp(File dir) {
		// Takes the parent of the entry passed in. If FileSearcher treats that parent as a root,
		// the root listing is shown instead of the parent's contents.
		File f = dir.getParentFile();
		if (fileManager.isRoot(f)) {
			showRootDirectory();
		} else {
			listDirectory(f);
		}
	}

	private boolean isParentEntry(File file) {
		// A name of ".#", in any letter case, marks the entry that leads up a level.
		if (file.getName().equalsIgnoreCase(".#")) {
			return true;
		}
		return false;
	}
	
	private void listDirectory(File root) {
		currentType = typeDirectory;
		currentFiles.clear();
		currentFiles.addAll(fileManager.listDirectory(root));
		uiHandler.sendEmptyMessage(MSG_LIST_FILES);
	}

	private void listImageFolder(File root) {
		// typeImageGrid makes uiHandler show these images in three columns and makes Back return
		// to the folder grid.
		currentType = typeImageGrid;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getImagesIn(root));
		uiHandler.sendEmptyMessage(typeImageGrid);
	}

	public static boolean isValidUrl(String url) {
		// When the text contains an http or https scheme, everything before the first "http" is
		// dropped, so shared text such as "Look: " followed by a URL is checked from the URL on.
		// Text without a scheme must parse on its own, and java.net.URL rejects it for having no
		// protocol.
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		if (url.contains("http://") || url.contains("https://")) {
			url = url.substring(url.indexOf("http"));
		}
		try {
			new URL(url);
			return true;
		} catch (MalformedURLException e) {
			DebugLog.logDebugText("is not valid url--------");
			return false;
		}
	}

	private void openLink(String url) {
		// Trims the text to start at "http", as isValidUrl does, and sends it as an OpenLink
		// command. Without a socket nothing is sent.
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String link = url.contains("http://") || url.contains("https://") ? url.substring(url.indexOf("http")) : url;
				String command = "OpenLink\r\n" + link + "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
			} catch (IOException e) {
				DebugLog.logDebugText("share web encounter error>>>>>>>> see following");
				e.printStackTrace();
			}
		}
	}
	
	// Sends the primary storage path, the result and the path, separated by spaces, as a
	// CheckMounted command.
	private void sendCheckMounted(int result, String path) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String s = "CheckMounted\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " "
						+ result + " " + path + "\r\n\r\n";
				socket.getOutputStream().write(s.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// The path goes through URLHelper.encodePath and is followed by a space and its MIME type,
	// giving "Openfile\r\nOpen " plus the encoded path, the type and "\r\n\r\n".
	private void sendOpenFile(File file) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String path = file.getAbsolutePath();
				String s = "Openfile\r\n" + "Open " + URLHelper.encodePath(path) + " " + MimeUtil.getMimeType(path)
						+ "\r\n\r\n";
				DebugLog.logError("send: " + s);
				socket.getOutputStream().write(s.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Uses the same layout as sendOpenFile, with the words Savefile and Save.
	private void sendSaveFile(File file) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String path = file.getAbsolutePath();
				String s = "Savefile\r\n" + "Save " + URLHelper.encodePath(path) + " " + MimeUtil.getMimeType(path)
						+ "\r\n\r\n";
				socket.getOutputStream().write(s.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private CommandHanler commandHandler;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	
	private boolean isMirrorOn;
	private MediaProjectionManager projectionManager;
	private MirrorController mirrorController;
	
	// Request code for the screen capture consent. It is final with a constant value, so
	// onActivityResult can use it as a case label.
	private final int screenCaptureRequestCode = 100;

	private DevicesService.IDevicesService devicesBinder;
	// The binder is cast directly to DevicesService.IDevicesService, so the cast holds only when
	// DevicesService runs in this process.
	private final ServiceConnection devicesConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName service, IBinder binder) {
			devicesBinder = (DevicesService.IDevicesService) binder;
			// The listener shows each result list and, while nothing has connected yet, connects
			// to the first device found.
			devicesBinder.setDeviceListener(new DeviceListener() {
				@Override
				public void onDevicesFound(List<Device> devices) {
					deviceAdapter.setDevices(devices);
					if (!isDeviceAutoConnected && devices.size() > 0) {
						Device defaultDevice = devices.get(0);
						connectToDevice(defaultDevice);
						isDeviceAutoConnected = true;
					}
				}
			});
			scanDevices(); // 启动时扫描一次
			
			// A saved device is reconnected only when its stored SSID matches the current one,
			// ignoring case. isDeviceAutoConnected then stops the listener from also connecting to
			// the first device found.
			Device device = readDeviceConfig();
			Log.d("belnenex", "readCFGDevice " + device);
			if (device == null || device.wifiMac == null || !device.wifiMac.equalsIgnoreCase(getWifiSsid())) {
				return;
			}
			connectToDevice(device);
			isDeviceAutoConnected = true;
		}
	};
	
	// Set by the first automatic connection, from the saved config or the first discovered device,
	// and not reset in this class, so automatic connection happens at most once per activity
	// instance.
	private boolean isDeviceAutoConnected = false;
	private boolean isUserSelectingDevice = false;//防止进入后自动链接时收起左菜单的问题
	private boolean isToastShowed;

	private RelativeLayout deviceListLayout;

	private LinearLayout emyliveLayout;
	private LinearLayout keyMouseLayout;
	private LinearLayout mirrorTvLayout;
	private LinearLayout fileShareLayout;
	private LinearLayout appStoreLayout;

	private RelativeLayout directoryLayout;
	private RelativeLayout imageLayout;
	private RelativeLayout audioLayout;

	private RelativeLayout videoLayout;
	private RelativeLayout documentLayout;
	private RelativeLayout apkLayout;
	private ListView deviceList;
	private DeviceAdapter deviceAdapter;
	private GridView imageGrid;
	private boolean isGridMode;
	private boolean isFileMode;
	private RelativeLayout noFileLayout;
	private ImageView arrowImage;
	private TextView deviceNameText;
	private TextView currentDirView;
	private SlideMenu slideMenu;
	private ExpandableLayout deviceExpandLayout;

	@Override
	protected void onPause() {
		// Leaving the screen puts the slide menu on its right screen and removes the floating
		// view, which onResume shows again.
		if (!slideMenu.isOnSecondScreen()) {
			slideMenu.showRightScreen();
		}

		super.onPause();
		FloatViewSmall.getInstance().removeFloatView();
	}
	
	private long lastTime = 0;

	@Override
	protected void onResume() {
		// 结束可能存在的EScreen进程
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The stop broadcast goes out from a short-lived background thread, and any
				// failure is ignored.
				try {
					Intent intent = new Intent("com.zalletia.escreen.STOP_SCREENCAPSERVICE");
					sendBroadcast(intent);
				} catch (Exception e) {
				}
			}
		}).start();

		super.onResume();
		// Each return to this screen stops a running mirror session, checks the network, rereads
		// the launch intent flags and refreshes the connection label.
		stopMirrorBroadcast();
		showNetworkWarning();
		readIntentFlags();
		refreshDeviceStatus();
		FloatViewSmall.getInstance().show(this);
		// The file-share entry needs a network, so it is hidden while none is connected.
		if (!NetworkUtil.isNetworkConnected(this)) {
			fileShareLayout.setVisibility(View.INVISIBLE);
		} else {
			fileShareLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The first visible row is recorded in the static sFirstVisibleIndex only when scrolling
		// stops.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			sFirstVisibleIndex = fileList.getFirstVisiblePosition();
		}
	}

	private void stopMirrorBroadcast() {
		// Mirroring is started only on API 21 and later, so both stop paths skip older systems.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent("com.belnenex.mirror.stopmirror");
			sendBroadcast(intent);
		}
	}

	private void stopMirrorService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(this, AndroidMirrorScreenCaptureService.class);
			stopService(intent);
		}
	}

	// All four icons are reset to normal and all four arc markers hidden before the chosen one is
	// set. Any number other than 1 to 4 leaves everything reset.
	private void highlightCategory(int type) {

		((ImageView) findViewById(R.id.iv_main_image)).setImageResource(R.drawable.icon_file_image_normal);
		((ImageView) findViewById(R.id.iv_main_music)).setImageResource(R.drawable.icon_file_music_normal);
		((ImageView) findViewById(R.id.iv_main_video)).setImageResource(R.drawable.icon_file_video_normal);
		((ImageView) findViewById(R.id.iv_main_document)).setImageResource(R.drawable.icon_file_document_normal);

		findViewById(R.id.iv_arc_01).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_arc_02).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_arc_03).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_arc_04).setVisibility(View.INVISIBLE);

		switch (type) {
		case 1:
			((ImageView) findViewById(R.id.iv_main_image)).setImageResource(R.drawable.icon_file_image_pressed);
			findViewById(R.id.iv_arc_01).setVisibility(View.VISIBLE);
			break;
		case 2:
			((ImageView) findViewById(R.id.iv_main_music)).setImageResource(R.drawable.icon_file_music_pressed);
			findViewById(R.id.iv_arc_02).setVisibility(View.VISIBLE);
			break;
		case 3:
			((ImageView) findViewById(R.id.iv_main_video)).setImageResource(R.drawable.icon_file_video_pressed);
			findViewById(R.id.iv_arc_03).setVisibility(View.VISIBLE);
			break;
		case 4:
			((ImageView) findViewById(R.id.iv_main_document)).setImageResource(R.drawable.icon_file_document_pressed);
			findViewById(R.id.iv_arc_04).setVisibility(View.VISIBLE);
			break;
		case 5:
			break;
		}
	}

	private Vector<File> fileHistory = new Vector<File>();

	private int currentCateTag ;
	private List<File> recentFiles = new CopyOnWriteArrayList<File>();

	private int pageIndex = 0 ;
	
	private List<File> selectedFiles = new ArrayList<File>();
	
	private String lastPath = "" ;

	private boolean imageFlag ;
	
}
