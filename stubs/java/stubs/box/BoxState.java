/*
 * Part of the TV box stand-in (see BoxStandIn): the state that the app's commands set and that the
 * box's answers are made from. Guard it with synchronized (state).
 */
package stubs.box;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BoxState {

	/** A player's clock: position runs on while playing, up to duration. */
	static class PlayClock {
		int duration;
		private int basePosition;
		private long since;
		boolean playing;
		boolean open;

		void open(int durationMs) {
			open = true;
			duration = durationMs;
			basePosition = 0;
			since = BoxStandIn.now();
			playing = true;
		}

		int position() {
			if (!open) {
				return 0;
			}
			long p = basePosition + (playing ? BoxStandIn.now() - since : 0);
			return (int) Math.min(p, duration);
		}

		boolean ended() {
			return open && duration > 0 && position() >= duration;
		}

		void play() {
			if (!playing) {
				since = BoxStandIn.now();
				playing = true;
			}
		}

		void pause() {
			basePosition = position();
			playing = false;
		}

		void seek(int ms) {
			basePosition = Math.max(0, Math.min(ms, duration));
			since = BoxStandIn.now();
		}

		void stop() {
			open = false;
			playing = false;
			basePosition = 0;
		}
	}

	// connection
	String phoneHost = BoxStandIn.PHONE_HOST;
	String phoneModel;
	String phoneStorage;
	int phoneHttpPort = -1;
	boolean repliesEnded;

	// what is shown / played
	String openPath;
	String openMime;
	String openLink;
	String imageName;
	String imagePrev;
	String imageNext;
	String imageOp;
	final PlayClock media = new PlayClock();
	int defaultDuration = 180000;
	int volume = 10;
	int maxVolume = 15;
	int version = 23;
	String screenText;
	String lastKey;
	String text = "";
	String foregroundApp;
	boolean drawing;
	boolean mylive;
	boolean accelerometerOn;
	boolean gyroscopeOn;
	String wifi;
	boolean apOpen;

	// save to TV (CopyControl)
	String copyName = "";
	int copyPercent;
	String copyWhere = "E";

	// VST player on UDP 12306
	final PlayClock vst = new PlayClock();
	String vstTitle;
	boolean vstErrorState;

	// the box's apps (HTTP)
	final Map<String, String[]> installed = new LinkedHashMap<>(); // pkg -> {name, versionName, versionCode}
	final List<Download> downloads = new ArrayList<>();
	long downloadMillis = 3000;
	long downloadTotal = 4 * 1024 * 1024;

	static class Download {
		String pkg;
		String url;
		long total;
		long started = BoxStandIn.now();
	}

	BoxState() {
		addInstalled("com.example.tv.player", "Video Player");
		addInstalled("com.example.tv.browser", "Web Browser");
		addInstalled("com.example.tv.settings", "Settings");
	}

	void addInstalled(String pkg, String name) {
		installed.put(pkg, new String[] { name, "1.0", "1" });
	}

	/** Moves finished downloads to the installed list. */
	void settleDownloads() {
		long now = BoxStandIn.now();
		for (int i = downloads.size() - 1; i >= 0; i--) {
			Download d = downloads.get(i);
			if (now - d.started >= downloadMillis) {
				downloads.remove(i);
				addInstalled(d.pkg, d.pkg.substring(d.pkg.lastIndexOf('.') + 1));
			}
		}
	}

	long downloaded(Download d) {
		long ms = Math.max(1, downloadMillis);
		return Math.min(d.total, d.total * (BoxStandIn.now() - d.started) / ms);
	}

	/** The text the box shows on its screen. */
	String screen(String boxName) {
		if (screenText != null) {
			return screenText;
		}
		StringBuilder sb = new StringBuilder(boxName);
		if (openPath != null) {
			sb.append("\nplaying: ").append(openPath).append(media.playing ? "" : " (paused)");
		}
		if (imageName != null) {
			sb.append("\nimage: ").append(imageName);
		}
		if (openLink != null) {
			sb.append("\nlink: ").append(openLink);
		}
		if (vstTitle != null) {
			sb.append("\nonline: ").append(vstTitle);
		}
		if (foregroundApp != null) {
			sb.append("\napp: ").append(foregroundApp);
		}
		if (lastKey != null) {
			sb.append("\nkey: ").append(lastKey);
		}
		if (!text.isEmpty()) {
			sb.append("\ntext: ").append(text);
		}
		return sb.toString();
	}
}
