/*
 * Holds the app-wide state for one remote connection: the socket, its ip and port, device name,
 * feature string, opened file, and HTTP and speaker ports. The constructor stores itself in a
 * static field, which getInstance hands to callers. setConnection is the hub. It closes any open
 * previous socket, stores and persists the ip and port in the "settings" preferences, tunes the
 * new socket, then starts or stops HeartBeatServer. reconnectSaved reads the persisted ip and port
 * back and goes through the same path.
 */
package com.zalletia.belnenex;

import android.content.Intent;
import android.text.TextUtils;

import com.zalletia.remotedebug.BaseApplication;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextApp extends BaseApplication {
	
    /**
     * Stays 8888 until setHttpPort replaces it.
     */
    private int httpPort = 8888;
	private int socketPort;
	private int speakerPort;
	private String deviceName = "";
	private static ContextApp instance;
	private Socket socket;
	private String ip;
	private String features = "";
	private File fileOpened;

	private void saveServerPort(int port) {
		
		// commit writes synchronously, so the caller waits until the value is stored.
		getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("server_port", port).commit(); 
	}

	private void saveServerIp(String ip) {
		getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).edit().putString("server_ip", ip).commit();
	}

	private int getSavedPort() {
		return getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).getInt("server_port", 0);
	}
	
	private int getSavedFeature() {
		return getApplicationContext().getSharedPreferences("settings", 0).getInt("server_feature", 0);
	}
	
	public ContextApp() {
		// getInstance returns null until the framework has constructed this application object.
		instance = this;
	}
	
	public static ContextApp getInstance() {
	    return instance;
	}

	public void enableHeartBeat() {
		HeartBeatServer.running = true;
	}
	
	public void setConnection(Socket socket, String ip, int port) {
		// Failures while closing the old socket are only printed, so the new socket is still
		// installed.
		if (this.socket != null && !this.socket.isClosed()) {
			try {
				this.socket.getInputStream().close();
				this.socket.getOutputStream().close();
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.socket = socket;
		this.ip = ip;
		this.socketPort = port;
		
		// These values are persisted even when socket is null, so reconnectSaved reuses the last
		// ip and port passed in.
		saveServerIp(ip);
		saveServerPort(port);
		
		if (socket != null) {
			try {
				this.socket.setTcpNoDelay(true);
				this.socket.setTrafficClass(0x14); // IPTOS_LOWDELAY | IPTOS_RELIABILITY
				// A read with no data for 500 ms throws SocketTimeoutException instead of
				// blocking.
				this.socket.setSoTimeout(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// A null socket stops the heartbeat service; a non-null one starts it.
		if(socket != null){
			startService(new Intent(getApplicationContext(), HeartBeatServer.class));
		} else {
			stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
		}
	}
	
	public void setConnectionWithDevice(Socket socket, String ip, String deviceName, int port) {
		this.deviceName = deviceName;
		setConnection(socket, ip, port);
	}

	public void disableHeartBeat() {
		HeartBeatServer.running = false;
	}

	public void reconnectSaved() {
		String ip = getSavedIp();
		int port = getSavedPort();
		try {
			Socket socket = new Socket();
			// Waits at most 3000 ms to connect. Any exception is printed and leaves the current
			// connection as it was.
			socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
			socket.setSoTimeout(500);
			setConnection(socket, ip, port);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isProVersion() {
		if (!TextUtils.isEmpty(features)) {
			Pattern p = Pattern.compile("sn=0x(\\w+)");
			Matcher m = p.matcher(features);
			if (m.find()) {
				// The hex digits after "sn=0x" are read as a long and cut to an int. For example,
				// "sn=0x10000" gives 65536, and shifting right by 16 leaves bit 1, so the result
				// is true. "sn=0xFFFF" gives 0 and returns false.
				int sn = (int) Long.parseLong(m.group(1), 0x10);
				int flag = (sn >> 16) & 0x01;
				return (flag == 1);
			}
		}
		return false;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getFeatures() {
		return features;
	}

	public File getFileOpened() {
		return fileOpened;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public String getIp() {
		return ip;
	}
	
	public String getSavedIp() {
		return getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).getString("server_ip", null);
	}

	public Socket getSocket() {
		return socket;
	}

	public int getSocketPort() {
		return socketPort;
	}

	public int getSpeakerPort() {
		return speakerPort;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public void setFileOpened(File fileOpened) {
		this.fileOpened = fileOpened;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public void setSocket(Socket socket) {
		// Keeps the stored ip and port, so it persists them again and also starts or stops the
		// heartbeat service.
		setConnection(socket, ip, socketPort);
	}

	public void setSpeakerPort(int port) {
		this.speakerPort = port;
	}
}
