package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalletia.belnenex.ContextApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Loads the app list from the connected device over a socket, caching the raw reply and the device
 * address on external storage so a reconnect to the same address can skip the network.
 */
public class AppInfoHelper {

	// the directory of the cache file
	private static final String CACHE_DIR = "/sdcard/.esharecache/";

	// the name of the cache ip file
	private static final String IP_FILE_NAME = "AppsInfoIp";
	// the name of the cache data file
	private static final String DATA_FILE_NAME = "AppsInfoData";
	// The event of get apps info
	static final String GET_APP_INFO_EVENT = "GETAPPINFOSEVNET";
	// The event of starting an apps
	static final String START_APP_EVENT = "STARTAPPEVNET";
	
	private volatile boolean loadCancelled;
	
	// the buffer to store the apps info
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private volatile ReceiverThread receiverThread;
	private loadingFinished loadingFinishedListener;

	public interface loadingFinished {
		void onFinished();
	}

	// The structure of the application
	public class Appinfo {
		public String appName = "";
		public String packageName = "";
		public String iconUrl = "";
		/**
		 * Defaults to 1, the system bit tested in AppAdapter.isSystemFlag.
		 */
		public int flag = 1;
		public byte[] iconBytes = null;
	}

	// The list to store the Appinfo
	public ArrayList<Appinfo> appInfoList = new ArrayList<Appinfo>();

	// construction
	public AppInfoHelper() {
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			// create the cache directory
			File dir = new File(CACHE_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	/**
	 * Sends one request and reads the reply; on failure it starts a fresh thread on the same
	 * socket until a load succeeds, the load is cancelled or replaced, or the connection has ended.
	 */
	class ReceiverThread extends Thread {

		Socket socket;

		ReceiverThread(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			// One thread at a time uses the socket, so a read left running by an earlier load ends
			// before the next load drains it and asks again.
			synchronized (AppInfoHelper.this) {
				// Clears leftover bytes first so stale data is not read as the start of this reply's
				// length header; no connection, or one that has ended, cannot answer at all.
				if (!drainSocket(socket)) {
					return;
				}
				// request the app info
				try {
					// Gives the reply read three seconds; a timeout throws inside receiveAppInfo
					// and causes a retry.
					socket.setSoTimeout(3 * 1000);
					socket.getOutputStream().write(
							(AppInfoHelper.GET_APP_INFO_EVENT + "\r\n" + "1"
									+ "\r\n" + "\r\n").getBytes());
					socket.getOutputStream().flush();

				} catch (IOException e) {
					e.printStackTrace();
				}

				if (receiveAppInfo(socket)) {
					if (loadCancelled || receiverThread != this) {
						return;
					}
					if (loadingFinishedListener != null) {
						loadingFinishedListener.onFinished();
					}
				} else {
					Log.e("belnenex", "loading the apps info error,try again");
					if (loadCancelled || receiverThread != this) {
						return;
					}
					startReceiverThread(socket);
				}

				try {
					// Puts the short timeout used by drainSocket back in place.
					socket.setSoTimeout(500);
				} catch (SocketException e) {
				}
			}
		}
	}

	// Little endian
	public static int readInt(byte[] buf, int startpos) {
		int val = 0;
		val = (buf[startpos + 3] & 0xff) << 24
				| (buf[startpos + 2] & 0xff) << 16
				| (buf[startpos + 1] & 0xff) << 8
				| ((buf[startpos + 0] & 0xff) << 0);
		return val;
	}

	// Little endian
	public static int writeInt(byte[] buf, int val, int startpos) {
		buf[startpos + 3] = (byte) (val >> 24);
		buf[startpos + 2] = (byte) (val >> 16);
		buf[startpos + 1] = (byte) (val >> 8);
		buf[startpos + 0] = (byte) (val >> 0);
		startpos += 4;
		return startpos;
	}

	private void startReceiverThread(Socket socket) {
		try {
			receiverThread = new ReceiverThread(socket);
			receiverThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// delete the cache ip file
	void deleteIpCache() {
		File ipFile = new File(CACHE_DIR, IP_FILE_NAME);
		if (ipFile.exists()) {
			ipFile.delete();
		}
	}

	/**
	 * Uses the cache only when checkCache is true and the cached address matches the socket's
	 * peer; otherwise it reads from the network on a background thread.
	 */
	public void loadAppInfo(Context mContext, boolean checkCache) {
		ContextApp app = (ContextApp) mContext.getApplicationContext();
		Socket socket = app.getSocket();
		if (socket == null) {
			return;
		}
		loadCancelled = false;
		clearAppList();
		if (loadFromCache(socket) && checkCache) {
			if (loadingFinishedListener != null) {
				loadingFinishedListener.onFinished();
			}
		} else {
			startReceiverThread(socket);
		}
	}

	// discard pending input until a read times out; false when there is no connection or it has ended
	boolean drainSocket(Socket socket) {
		if (socket == null) {
			return false;
		}
		byte[] tempBuf = new byte[1024];
		try {
			do {
				socket.setSoTimeout(500);
			} while (socket.getInputStream().read(tempBuf) != -1);
		} catch (SocketTimeoutException ie) {
			return true;
		} catch (IOException ie) {

		}
		return false;
	}

	/**
	 * The first four bytes must equal the whole buffer length, e.g. a 200-byte buffer whose header
	 * reads 200.
	 */
	public boolean isLengthValid(byte[] tempBuf) {
		return tempBuf.length >= 4 && readInt(tempBuf, 0) == tempBuf.length;
	}

	// Read a length field at startpos and check that the field it describes
	// fits before limit. Returns -1 if it does not.
	private static int readFieldLength(byte[] buf, int startpos, int limit) {
		// Writing it as limit - 4 instead of startpos + 4 keeps the sum from overflowing.
		if (startpos < 0 || startpos > limit - 4) {
			return -1;
		}
		int len = readInt(buf, startpos);
		if (len < 0 || len > limit - startpos - 4) {
			return -1;
		}
		return len;
	}

	// Parse the appsinfo which received from the network or the cache files
	void parseAppInfos(byte[] tempBuf) {
		Appinfo appInfo;
		if (tempBuf == null || tempBuf.length < 4) {
			return;
		}
		int total = this.readInt(tempBuf, 0);
		int limit = Math.min(total, tempBuf.length);
		// Pass the first 4 bytes,which is the total length.
		int startpos = 4;
		while (startpos < limit) {
			appInfo = new Appinfo();
			// The length of the app name
			int len = readFieldLength(tempBuf, startpos, limit);
			if (len < 0) {
				return;
			}
			startpos += 4;
			// The app_name in the byteArray
			byte[] strName = new byte[len];
			System.arraycopy(tempBuf, startpos, strName, 0, len);
			startpos += len;
			appInfo.appName = new String(strName);

			// The length of the package name
			len = readFieldLength(tempBuf, startpos, limit);
			if (len < 0) {
				return;
			}
			startpos += 4;
			// The packageName in the byteArray
			byte[] strPakcageName = new byte[len];
			System.arraycopy(tempBuf, startpos, strPakcageName, 0, len);
			startpos += len;
			appInfo.packageName = new String(strPakcageName);

			// The length of the icon url
			len = readFieldLength(tempBuf, startpos, limit);
			if (len < 0) {
				return;
			}
			startpos += 4;
			// The iconUrl in the byteArray
			byte[] strIconUrl = new byte[len];
			System.arraycopy(tempBuf, startpos, strIconUrl, 0, len);
			startpos += len;
			appInfo.iconUrl = new String(strIconUrl);

			// get flag
			len = readFieldLength(tempBuf, startpos, limit);
			if (len < 0) {
				return;
			}
			startpos += 4;
			// The flag value is four bytes; its declared length only sets how far to skip.
			if (startpos > limit - 4) {
				return;
			}
			int appFlag = readInt(tempBuf, startpos);
			startpos += len;
			appInfo.flag = appFlag;

			// The icon bytes
			len = readFieldLength(tempBuf, startpos, limit);
			if (len < 0) {
				return;
			}
			startpos += 4;
			byte[] icon = new byte[len];
			System.arraycopy(tempBuf, startpos, icon, 0, len);
			startpos += len;
			appInfo.iconBytes = icon;

			appInfoList.add(appInfo);
		}
	}

	// Search whether the cache file exists.If exisist,load from the cache file.
	boolean loadFromCache(Socket socket) {
		byte[] tempBuf = readIpCache();
		if (tempBuf != null) {
			String ip = new String(tempBuf);
			// if the ip of the cache file exists,read from the cache data
			// file.Otherwise,load from the network
			if (socket.getInetAddress().getHostAddress().equalsIgnoreCase(ip)) {
				tempBuf = readDataCache();
				if (tempBuf == null || !isLengthValid(tempBuf)) {
					return false;
				}
				parseAppInfos(tempBuf);
			} else {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	byte[] readIpCache() {
		// create the file object of ip cache
		byte[] tempBuf = null;
		File ipFile = new File(CACHE_DIR, IP_FILE_NAME);
		if (ipFile.exists()) {
			try {
				int length;
				length = (int) ipFile.length();
				byte[] data = new byte[length];
				FileInputStream in = new FileInputStream(ipFile);
				in.read(data, 0, length);
				in.close();
				tempBuf = data;
			} catch (Exception e) {
				Log.e("appinfo_dev", "Create File Failed!\n");
			}
			return tempBuf;
		} else {
			return null;
		}
	}

	void writeIpCache(byte[] tempBuf) {
		File ipFile = new File(CACHE_DIR, IP_FILE_NAME);
		try {
			if (!ipFile.exists()) {
				ipFile.createNewFile();
			}
			FileOutputStream fOut = new FileOutputStream(ipFile);
			fOut.write(tempBuf);
			fOut.close();
		} catch (Exception e) {
			Log.e("appinfo_dev", "Create File:" + CACHE_DIR + "AppsInfoIp"
					+ " Failed!\n");
		}
	}

	// Load the app info from the network
	boolean receiveAppInfo(Socket socket) {
		// Stops reading once the byte count reaches the length in the header; for the first four
		// bytes to hold that header, the first read must return at least four bytes.
		int len = 0;
		int count = 0;
		byte[] tempBuf = new byte[4096];
		buffer.reset();
		appInfoList.clear();

		try {
			while ((len = socket.getInputStream().read(tempBuf)) != -1) {
				buffer.write(tempBuf, 0, len);
				count += len;
				int length = AppInfoHelper.readInt(buffer.toByteArray(), 0);
				if (count >= length) {
					break;
				}
			}
		} catch (Exception e) {
			Log.e("appinfo_dev", "exception happened");
			e.printStackTrace();
			return false;
		}

		// A thread whose load was cancelled or replaced leaves the list to the current one.
		if (receiverThread == Thread.currentThread() && this.isLengthValid(buffer.toByteArray())) {
			parseAppInfos(buffer.toByteArray());
			// Write the app info to the cache file
			writeDataCache(buffer.toByteArray());
			// The address is written after the data so it only names a cache that already holds a
			// complete reply.
			writeIpCache(socket.getInetAddress().getHostAddress().getBytes());
			return true;
		} else {
			return false;
		}
	}

	byte[] readDataCache() {
		byte[] tempBuf = null;
		File dataFile = new File(CACHE_DIR, DATA_FILE_NAME);
		if (dataFile.exists()) {
			int length;
			try {
				length = (int) dataFile.length();
				byte[] data = new byte[length];
				FileInputStream in = new FileInputStream(dataFile);
				in.read(data, 0, length);
				in.close();
				tempBuf = data;
			} catch (Exception e) {
				Log.e("appinfo_dev", "Create File Failed!\n");
			}
			return tempBuf;
		} else {
			return null;
		}
	}

	public void clearAppList() {
		buffer.reset();
		appInfoList.clear();
	}

	void writeDataCache(byte[] tempBuf) {
		File dataFile = new File(CACHE_DIR, DATA_FILE_NAME);
		try {
			if (!dataFile.exists()) {
				dataFile.createNewFile();
			}
			FileOutputStream fOut = new FileOutputStream(dataFile);
			fOut.write(tempBuf);
			fOut.close();
		} catch (Exception e) {
			Log.e("appinfo_dev", "Create File Failed!\n");
		}
	}

	/**
	 * Stops later retries and callbacks through the flag; the interrupt does not stop a blocking
	 * socket read.
	 */
	public void cancelLoad() {
		loadCancelled = true;
		if (receiverThread != null) {
			receiverThread.interrupt();
			receiverThread = null;
		}
	}
	
	public void setLoadingFinishedListener(loadingFinished toApply) {
		loadingFinishedListener = toApply;
	}
}
