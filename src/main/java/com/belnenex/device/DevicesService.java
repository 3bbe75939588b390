/*
 * Discovers devices on the local network and connects to one. onCreate starts a thread that, each
 * second while searching is set, broadcasts a UDP probe, turns replies into devices, appends
 * matching Wi-Fi access points and posts the list to the listener; searching clears once any
 * device is known, and restartSearch sets it again. Clients use LocalBinder, whose connectTo runs
 * a ConnectTask that opens a TCP socket, stores it in the application object and sends hello and
 * auth messages. onUnbind sets stopped, ending the thread.
 */
package com.belnenex.device;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.escreen.BelneNexConstants;
import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ContextApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.NetworkUtil;

public class DevicesService extends Service {
	private final Lock lock = new ReentrantLock();
	private volatile boolean searching;
	private WifiManager wifiManager;
	private ContextApp app;
	private DeviceListener deviceListener;
	private IBinder binder;
	private ConnectCallback connectCallback;
	private Thread searchThread;
	private volatile boolean stopped;
	private List<String> foundHosts = new CopyOnWriteArrayList<String>();
	private List<Device> devices = new CopyOnWriteArrayList<Device>();
	/**
	 * Created with the service, so posted listener calls run on that thread, not the search
	 * thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Sends an "auth" line, then the external storage path, HTTP port and latency separated by
	 * spaces, each line ending in CRLF, then a blank line; without an application socket it does
	 * nothing.
	 */
	private void sendAuth(int httpPort, String latency) {
		Socket socket = app.getSocket();
		if (socket == null) {
			return;
		}
		try {
			String message = "auth" + "\r\n"
					+ Environment.getExternalStorageDirectory().getAbsolutePath()
					+ " " + httpPort + " " + latency + "\r\n" + "\r\n";
			socket.getOutputStream().write(message.getBytes());
			app.getSocket().getOutputStream().flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Fixed-size packet: five big-endian ints followed by the payload
	private void sendDiscoveryPacket(DatagramSocket socket, InetAddress broadcastAddress) throws IOException {
		byte[] payload = "FindECloudBox".getBytes();
		int header = 0;
		int flags = 0;
		byte[] data = new byte[50];
		writeIntBigEndian(data, 0, header);
		writeIntBigEndian(data, 4, flags);
		writeIntBigEndian(data, 8, 0);
		writeIntBigEndian(data, 12, payload.length);
		writeIntBigEndian(data, 16, 0);
		// The payload starts at 5*32/8 = 20, after the five ints; its 13 bytes fill bytes 20 to 32
		// and the rest of the 50 stay zero.
		System.arraycopy(payload, 0, data, 5*Integer.SIZE/8, payload.length);
		DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddress, BelneNexConstants.UDP_PORT);
		socket.send(packet);
	}
	
	/**
	 * Writes the most significant byte first, e.g. 13 becomes 00 00 00 0D; the caller must leave
	 * four bytes from offset.
	 */
	private static void writeIntBigEndian(byte[] data, int offset, int i) {
		data[offset++] = (byte) (0xff & (i >> 24));
		data[offset++] = (byte) (0xff & (i >> 16));
		data[offset++] = (byte) (0xff & (i >> 8));
		data[offset++] = (byte) (0xff & i);
	}
	
	/**
	 * Same framing as sendAuth: a "sayHello" line, the device model or a fallback name, then a
	 * blank line.
	 */
	private void sendHello() {
		Socket socket = app.getSocket();
		if (socket == null) {
			return;
		}
		try {
			String msg = "sayHello" + "\r\n"
					+ (null != Build.MODEL ? Build.MODEL : "BelneNexClient")
					+ "\r\n" + "\r\n";
			socket.getOutputStream().write(msg.getBytes());
			app.getSocket().getOutputStream().flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wi = wifi.getConnectionInfo();
		if(wi == null || wi.getIpAddress() == 0){
			InetAddress broadcastIp = null;

			if(NetworkUtil.isApEnabled(getApplicationContext()))
			{
				String localIp = NetworkUtil.getLocalIp();
				if(NetworkUtil.getLocalIp() != null)
				{
					String host = localIp.substring(0,localIp.lastIndexOf(".")) + ".255";
					Log.d("XYZ", "getBroadcastAddress===>" + host);
					broadcastIp = InetAddress.getByName(host);
				}else{
					broadcastIp = InetAddress.getByName("192.168.43.255");
				}
			}
			else {
				broadcastIp = InetAddress.getByName("255.255.255.255");
			}
			return broadcastIp;
		}
		int ip = wi.getIpAddress();
		String[] ips = new String[4];
		ips[0] = (ip & 0xff) + "";
		ips[1] = (ip >> 8 & 0xff) + "";
		ips[2] = (ip >> 16 & 0xff) + "";
		ips[3] = "255";
		StringBuilder sb = new StringBuilder();
		sb.append(ips[0]).append(".").append(ips[1]).append(".").append(ips[2])
				.append(".").append(ips[3]);

		String host = sb.toString();
		if(host.contains("172.20.10."))
		{
			host = "172.20.10.15";
		}
		return InetAddress.getByName(host);
	}

	/**
	 * onUnbind sets stopped before interrupting, so an interrupted sleep is caught and the loop
	 * exits at its next check.
	 */
	void startSearchThread() {
		searching = true;
		searchThread = new Thread(new Runnable() {

			public void run() {
				while (!stopped) {

					if (searching) {
						synchronized (lock) {
							searchDevices();
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		searchThread.start();
	}

	public void searchDevices() {
		int port = BelneNexConstants.UDP_PORT;
		DatagramSocket socket = null;
		boolean bound = false;
		// Tries UDP_PORT and then each higher port until a socket binds, so a busy port does not
		// stop the search.
		do {
			try {
				socket = new DatagramSocket(port);
				socket.setReuseAddress(true);
				bound = true;
			} catch (SocketException e) {
				port++;
			}
		} while (!bound);
		boolean send = false;
		try {
			InetAddress broadcastAddress = getBroadcastAddress(this);
			Log.e("BelneNex","broadcastAddress:"+broadcastAddress);
			sendDiscoveryPacket(socket, broadcastAddress);

			socket.setBroadcast(true);
			// With a 1000 ms timeout, receive throws after one silent second, and the empty catch
			// below ends this round's replies on that or any other error.
			socket.setSoTimeout(1000);
			send = true;
		} catch (Exception e) {
			Log.i("adoe", "finddevices send data failed");
		}
		if (send) {
			try {
				while (!stopped) {
					byte[] buf = new byte[1024];
					DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
					socket.receive(datagramPacket);
					String data = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
					DebugLog.logError("receive " + data + datagramPacket.getAddress());
					// Replies are colon-separated: field 1 is the name, 2 the port, 3 the speaker
					// port, 5 (when present) mSF; e.g. "ECloudBox516:Box:8000:8001:x:sn=7" gives
					// port 8000 and mSF "sn=7".
					if (data.startsWith("ECloudBox516")) {
						String host = datagramPacket.getAddress().getHostAddress();
						if (!foundHosts.contains(host)) {
							String[] items = data.split(":");
							Device device = new Device(items[1], host, items[2], items[3], items.length > 5 ? items[5] : "sn=0x0000");
							devices.add(device);
							if (data.indexOf(":unreg") > 0) {
								device.setUnregistered(true);
							}
							foundHosts.add(host);
						}
						for (Device d : devices) {
							if (d.ip.equalsIgnoreCase(host)) {
								d.resetScore();
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		try {
			socket.disconnect();
			socket.close();
		} catch (Exception e) {

		}
		// Walks backwards so removing by index skips nothing; access points are dropped and
		// rebuilt from the scan below, along with nameless devices.
		for (int i = devices.size() - 1; i >= 0; i--) {
			Device device = devices.get(i);
			if (device.isAp || device.name.length() < 1) {
				devices.remove(i);
			}
		}
		// startScan only requests a scan, so getScanResults returns the latest results the system
		// already holds.
		wifiManager.startScan();
		List<ScanResult> scanResults = wifiManager.getScanResults();
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		if (scanResults != null) {
			for (ScanResult scanResult : scanResults) {
				// Skips the access point currently connected to and any SSID already matching a
				// device name.
				if (connectionInfo == null || connectionInfo.getBSSID()==null||
						!connectionInfo.getBSSID().equals(scanResult.BSSID)) {
					boolean found = false;
					for (Device d : devices) {
						if (d.name != null&&d.name.equalsIgnoreCase(scanResult.SSID)) {
							found = true;
							break;
						}
					}
					// Keeps only NBCAST- networks outside 5150–5825 MHz, the 5 GHz range.
					if (scanResult.SSID.startsWith("NBCAST-") && !found&&(scanResult.frequency<5150||scanResult.frequency>5825)) {
						devices.add(new Device(scanResult));
					}
				}
			}
		}
		if (deviceListener != null) {
			handler.post(new Runnable() {

				public void run() {
					deviceListener.onDevicesFound(devices);
				}
			});
		}
		// The thread then idles until restartSearch sets searching again.
		if (devices.size() > 0) {
			searching = false;
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		app = (ContextApp) getApplication();
		startSearchThread();
		binder = new LocalBinder();
	}

	/**
	 * Returning false means onRebind is not called for a later bind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.e("jsmith","stop the serachdevice service");
		if (!stopped) {
			stopped = true;
			searchThread.interrupt();
		}
		stopSelf();
		return false;
	}

	/**
	 * Pre- and post-execute report through the shared connectCallback, so a later connectTo
	 * redirects an unfinished task's result to the newer callback.
	 */
	class ConnectTask extends AsyncTask<Device, Integer, Integer> {

		protected void onPreExecute() {
			super.onPreExecute();
			if (connectCallback != null) {
				connectCallback.onConnecting();
			}
		}

		protected Integer connect(Device... devices) {
			Device device = devices[0];
			boolean ok = false;
			// Closes any existing connection first, each close in its own try so one failure does
			// not skip the rest.
			Socket socket = app.getSocket();
			if (socket != null) {
				try {
					socket.getOutputStream().close();
				} catch (Exception e) {
				}
				try {
					socket.getInputStream().close();
				} catch (Exception e) {
				}
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			int k = 0;
			// k runs 0 to 3, so up to four attempts, each after a one-second wait with a 1000 ms
			// connect timeout; an empty ip skips every attempt and returns 0.
			for (; k <= 3; ++k) {
				if (isCancelled())
					break;
				if (TextUtils.isEmpty(device.ip)) {
					continue;
				}
				try {
					Thread.sleep(1000);
					socket = new Socket();
					socket.connect(new InetSocketAddress(
							InetAddress.getByName(device.ip), device.port), 1000);
					socket.setSoTimeout(500);
					// Stored in the application before sendHello and sendAuth, which fetch the
					// socket from there.
					app.setConnectionWithDevice(socket, device.ip, device.name, device.port);

					sendHello();
					app.setSpeakerPort(device.speakerPort);
					sendAuth(app.getHttpPort(), "onelong");
					ok = true;
					break;
				} catch (Exception e) {
					Log.e("ecloud", "the exception is:" + e.getMessage());
				}
			}
			if (ok) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		protected Integer doInBackground(Device... params) {
			return connect(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onConnectResult(result);
		}

		protected void onConnectResult(Integer result) {
			if (result == 0) {
				if (connectCallback != null) {
					connectCallback.onConnectFailed();
				}
			} else {
				if (connectCallback != null) {
					connectCallback.onConnected();
				}
			}
			super.onPostExecute(result);
		}
	}

	public interface IDevicesService {
		void restartSearch();

		void connectTo(Device device, ConnectCallback callback);

		void setDeviceListener(DeviceListener deviceListener);
	}

	public class LocalBinder extends Binder implements IDevicesService {

		public void restartSearch() {
			// Clearing foundHosts lets every host become a device again on its next reply.
			devices.clear();
			foundHosts.clear();
			searching = true;
		}

		public void connectTo(Device device, ConnectCallback callback) {
			connectCallback = callback;
			new ConnectTask().execute(device);
		}

		public void setDeviceListener(DeviceListener deviceListener) {
			DevicesService.this.deviceListener = deviceListener;
		}
	}
}
