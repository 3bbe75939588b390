/*
 * Shared constants for the screen-sharing side: preference keys for a saved device, names used in
 * device discovery, a broadcast address, ports and packet sizes, numbered command codes, and the
 * path to external storage. Holds no logic.
 */
package com.zalletia.escreen;

import android.os.Environment;

public class BelneNexConstants
{
	public final static String APP_NAME	= "BelneNex";
	
	/**
	 * These are keys under which the fields of a chosen device are stored in and read from
	 * preferences.
	 */
	public final static String PREF_DEVICE_IP	= "device_ip";
	public final static String PREF_DEVICE_PORT	= "device_port";
	public final static String PREF_DEVICE_NAME	= "device_name";
	public final static String PREF_DEVICE_SPEAKER_PORT	= "device_speaker_port";
	public final static String PREF_DEVICE_SN	= "device_sn";
	public final static String PREF_DEVICE_CONFIG = "device_config";
	public final static String PREF_DEVICE_NETWORK_SSID = "device_network_ssid";
	/**
	 * The leading and trailing slashes let this fragment be joined between a root directory and a
	 * file name.
	 */
	public final static String CACHE_DIR_720P = "/.esharecache/720p/";
	public final static String PREF_DEVICE_FEATURE_PRO = "device_feature_pro";
	public final static String PREF_DEVICE_FEATURE_WINDOWS = "device_feature_windows";
	
	public final static String EXTRA_COME_FROM_QR = "come_from_qr";
	
	public final static String BOX_NAME = "ECloudBox"; // 设备名称
	/**
	 * Per its comment, this string is used when searching for a device, while BOX_NAME names the
	 * device itself.
	 */
	public final static String FIND_BOX_ACTION = "FindECloudBox"; // 查找设备
	
	public final static String PREF_LOCAL_SERVER_PREFER = "local_server_prefer"; // 指定本地媒体服务器
	public final static String PREF_FILE_ACCESSIBLE = "file_accessible"; // 推送的文件是否可访问
	
	
	/**
	 * The limited broadcast address, which reaches every host on the local network segment.
	 */
	public final static String BROADCAST_ADDRESS = "255.255.255.255";
	/**
	 * UDP port paired with the broadcast address.
	 */
	public final static int UDP_PORT = 48689;
	/**
	 * A separate port number from the UDP one.
	 */
	public final static int SERVER_PORT = 2012;
	
	/**
	 * Both packet sizes stay below the 1500-byte Ethernet MTU.
	 */
	public static final int PACKET_SIZE_LARGE = 1450;
	public static final int PACKET_SIZE = 1400;
	
	/**
	 * Numeric command codes: 0 for none, 1 through 26, and 257. Their meanings are not given here.
	 */
	public static final int CMD_NONE = 0;
	public static final int CMD_TYPE_1 = 1;
	public static final int CMD_TYPE_2 = 2;
	public static final int CMD_TYPE_3 = 3;
	public static final int CMD_TYPE_4 = 4;
	public static final int CMD_TYPE_5 = 5;
	public static final int CMD_TYPE_6 = 6;
	public static final int CMD_TYPE_7 = 7;
	public static final int CMD_TYPE_8 = 8;
	public static final int CMD_TYPE_9 = 9;
	public static final int CMD_TYPE_10 = 10;
	public static final int CMD_TYPE_11 = 11;
	public static final int CMD_TYPE_12 = 12;
	public static final int CMD_TYPE_13 = 13;
	public static final int CMD_TYPE_14 = 14;
	public static final int CMD_TYPE_15 = 15;
	public static final int CMD_TYPE_16 = 16;
	public static final int CMD_TYPE_17 = 17;
	public static final int CMD_TYPE_18 = 18;
	public static final int CMD_TYPE_19 = 19;
	public static final int CMD_TYPE_20 = 20;
	public static final int CMD_TYPE_21 = 21;
	public static final int CMD_TYPE_22 = 22;
	public static final int CMD_TYPE_23 = 23;
	public static final int CMD_TYPE_24 = 24;
	public static final int CMD_TYPE_25 = 25;
	public static final int CMD_TYPE_26 = 26;
	public static final int CMD_TYPE_257 = 257;
	
	/**
	 * Evaluated once, when the class is first loaded.
	 */
	public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
