/*
 * Sends remote-playback commands to a given host through one ControlClient on port 12306, each as
 * a numeric type plus a key=value body joined by '&'. getInstance hands out one lazily created
 * shared instance. connect must run before any play call, because sendCommand uses controlClient;
 * release closes the client and clears it.
 */
package com.belnenex.vst.activity;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.znyy.model.channel;
import com.belnenex.znyy.model.moviesource;

import unnamed.ControlClient;

public class PlayControl {

	private static PlayControl instance;
	private ControlClient controlClient;

	/**
	 * Sets host, type and data on the one shared client and then sends, all under the lock, so two
	 * callers cannot mix one's host with the other's body; a null command goes out as an empty
	 * body.
	 */
	private synchronized void sendCommand(String ip, int type, String command) {
		controlClient.setHost(ip);
		controlClient.setType(type);
		if (command == null) {
			command = "";
		}
		controlClient.setData(command.getBytes());
		controlClient.send();
	}

	public static PlayControl getInstance() {
		if (instance == null) {
			instance = new PlayControl();
		}
		return instance;
	}

	public void connect() {
		controlClient = new ControlClient();
		controlClient.setPort(12306);
	}

	public void release() {
		if(controlClient != null) {
			controlClient.close();
			controlClient = null;
		}
	}

	public void playChannel(String ip, channel channel) {
		String command = "channel_name=" + channel.getName();
		// Type 1794 carries a channel request; the body is just the channel name, e.g.
		// "channel_name=News".
		sendCommand(ip, 1794, command);
	}

	public void playMovie(String ip, moviesource moviesource, String name, int topId) {
		// Quality is fixed at "4" and playtime at "0", so every movie sent from here starts from
		// the beginning.
		String quality = "4";
		String startPosition = "0";
		// A null source only logs, and no command is sent.
		if (moviesource == null) {
			DebugLog.logError("source is null");
			return;
		}
		String mvid = moviesource.getMvid();
		String volumeid = moviesource.getVolumeid();
		String index = "" + moviesource.getIndex();
		String groupid = "" + topId;
		String command = "mvname=" + name + "&mvid=" + mvid + "&volumeid=" + volumeid
				+ "&volumeindex=" + index + "&groupid=" + groupid + "&playtime=" + startPosition
				+ "&definition=" + quality;
		sendCommand(ip, 1793, command);
	}
}
