/*
 * Holds one endpoint: either a box that answered the UDP discovery, with its address, ports and
 * mSF string, or a Wi-Fi access point taken from a scan result. Each device carries a score that
 * starts at 10 and can be reset or decayed. Only name, ip, port, speakerPort and mSF survive a
 * Parcel round trip.
 */
package com.belnenex.device;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device implements Parcelable{
	public int port;
	public String ip;
	public boolean isAp;
	public ScanResult scanResult;
	public String wifiMac;
	public boolean unregistered;
	public String name;
	public int speakerPort;
	public String mSF;
	int score;

	public static final String DEVICE_TYPE = "Device";
	
	public Device() {
	}

	/**
	 * Access-point entry: isAp is set and the name is the SSID, which the service matches scan
	 * results against.
	 */
	public Device(ScanResult scanResult) {
		this.scanResult = scanResult;
		isAp = true;
		score = 10;
		name = scanResult.SSID;
	}

	public Device(String name, String ip, String port,
			String speakerPort, String mSF) {
		initialize(name, ip, port, speakerPort, mSF);
	}

	public Device(String name, String ip, String port, String speakerPort,
			String mSF, String wifiMac) {
		this.wifiMac = wifiMac;
		initialize(name, ip, port, speakerPort, mSF);
	}

	/**
	 * A port string that fails to parse leaves that field unchanged, for example 0 in a new
	 * object, after printing the stack trace.
	 */
	private void initialize(String name, String ip, String port,
			String speakerPort, String mSF) {
		this.name = name;
		this.ip = ip;
		isAp = false;
		score = 10;
		this.mSF = mSF;
		try {
			this.port = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			this.speakerPort = Integer.parseInt(speakerPort);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void resetScore() {
		score = 10;

	}
	
	/**
	 * Copies identity and address fields only; wifiMac, scanResult, unregistered and score keep
	 * this object's values.
	 */
	public void copyFrom(Device d){
		this.name=d.name;
		this.ip=d.ip;
		this.isAp=d.isAp;
		this.port=d.port;
		this.mSF=d.mSF;
		this.speakerPort=d.speakerPort;
	}

	public void setUnregistered(boolean unregistered) {
		this.unregistered = unregistered;
	}

	/**
	 * The comparison reads the value before the decrement, so a score of 0 becomes -1 and only the
	 * next call clamps it to 0.
	 */
	public void decayScore() {
		if (score-- < 0) {
			score = 0;
		}
	}

	public int getScore() {
		return score;
	}


	public boolean isUnregistered() {
		return unregistered;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "Device [  name=" + name + ", ip=" + ip + ", port=" + port
				+ ", speakerPort=" + speakerPort + ", mSF=" + mSF
				+ ", connected_wifi_mac=" + wifiMac + ", isAp=" + isAp
				+ ", sr=" + scanResult + ", score=" + score + "]";
	}


	/**
	 * Reads fields in the order writeToParcel writes them; the two ints pass through
	 * String.valueOf so the string constructor parses them back, leaving isAp false and score 10.
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel parcel) {
			return readDevice(parcel);
		}

		public Device readDevice(Parcel parcel) {
			return new Device(parcel.readString(),
					parcel.readString(), String.valueOf(parcel.readInt())
					,String.valueOf(parcel.readInt())
					,parcel.readString());
		}

		@Override
		public Device[] newArray(int size) {
			return newDeviceArray(size);
		}

		public Device[] newDeviceArray(int size) {
			return new Device[size];
		}
	};

	/**
	 * wifiMac, isAp, scanResult, unregistered and score are not written, so a device read back
	 * from a Parcel lacks them.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(name);
		parcel.writeString(ip);
		parcel.writeInt(port);
		parcel.writeInt(speakerPort);
		parcel.writeString(mSF);
	}
}
