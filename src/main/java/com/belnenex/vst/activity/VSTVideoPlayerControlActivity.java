/*
 * Remote-control screen: it asks the player at the app's stored IP to play a channel or one movie
 * from a list, then polls status once a second and mirrors position and duration on a seek bar.
 * Commands leave through ControlClient as a type (1792 to 1798) plus a key=value body. Replies
 * reach onResponse through a UdpResponder listener; type-1795 replies update position, duration
 * and playState, then post MSG_UPDATE so the Handler redraws. The MSG_STATUS loop runs from
 * onResume to onPause and closes the screen once playState stays -2 for 3 seconds.
 */
package com.belnenex.vst.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.belnenex.cvte.client.R;
import com.belnenex.znyy.model.channel;
import com.belnenex.znyy.model.moviesource;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ControlClient;
import unnamed.IncomingPacket;
import unnamed.RemoteMessage;
import unnamed.ToastUtil;
import unnamed.UdpResponder;

public class VSTVideoPlayerControlActivity extends Activity
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, UdpResponder.ResponseListener {

	/**
	 * MSG_UPDATE redraws progress from the stored fields; MSG_STATUS drives the one-second status
	 * poll.
	 */
	private final int MSG_UPDATE = 1;
	private final int MSG_STATUS = 2;

	private ArrayList<moviesource> videoSources = new ArrayList<>();// 当前播放视频列表
	private int playIndex = 0;// 当前视频系列下标
	private String title;
	/**
	 * Stays -1 unless the intent carries a "definition" key, which sets it to 4; it is sent as the
	 * movie query's definition.
	 */
	private int definition = -1;
	private int groupId = 0;

	/**
	 * position and duration are in milliseconds, because formatTime divides by 1000. updateState
	 * writes them and refreshProgress reads them.
	 */
	private int position = 0;
	private int duration = 0;
	private int playState = 0;
	/**
	 * Time playState was last seen as anything other than -2.
	 */
	private long lastStatusTime = 0;

	private channel channel;

	private UdpResponder netClient;
	private ControlClient controlClient;

	private boolean isTelevision;

	private ImageButton pauseButton, playButton, volDownButton, volUpButton, lastItemButton, nextItemButton, backButton;

	private TextView tvMax, tvCurrent;

	private SeekBar seekBar;

	private TextView playInBackground;// 后台按钮

	private LinearLayout videoBackLayout;// 退出按钮

	private ContextApp app;

	private Formatter timeFormatter;

	private StringBuilder timeBuilder;

	private boolean seeking;

	/**
	 * Example: 3,725,000 ms gives 3725 s, so sec 5, min 2, hour 1, giving "1:02:05"; 65,000 ms
	 * gives "01:05". The shared builder is cleared first so the formatter appends to an empty
	 * buffer.
	 */
	private String formatTime(int time) {
		time /= 1000;
		int sec = time % 60;
		int min = time / 60 % 60;
		int hour = time / 3600;
		timeBuilder.setLength(0);
		Formatter str = hour > 0 ? timeFormatter.format("%d:%02d:%02d", hour, min, sec)
				: timeFormatter.format("%02d:%02d", min, sec);
		return str.toString();
	}

	private String buildChannelQuery(channel channel) {
		return "channel_name=" + channel.getName();
	}

	/**
	 * A null source yields "", which playIndex still sends under type 1793. quality is overwritten
	 * by definition, so it sends -1 when the intent had no "definition" extra.
	 */
	private String buildMovieQuery(moviesource source) {
		String quality = "4";
		String startPosition = "0";
		if (source == null) {
			DebugLog.logError("source is null");
			return "";
		}
		String mvname = title;
		String mvid = source.getMvid();
		String volumeid = source.getVolumeid();
		String index = "" + source.getIndex();
		String groupid = "" + groupId;
		quality = "" + definition;
		String query = "mvname=" + mvname + "&mvid=" + mvid + "&volumeid=" + volumeid
				+ "&volumeindex=" + index + "&groupid=" + groupid + "&playtime=" + startPosition
				+ "&definition=" + quality;
		return query;
	}

	/**
	 * Example: "duration=5000&position=1200" becomes {duration=5000, position=1200}. Pairs with no
	 * '=' or a leading '=' are skipped, the value keeps any later '=' ("a=b=c" gives a -> "b=c"),
	 * and repeated keys keep the last value. A null input gives an empty map.
	 */
	private Map<String, String> parseParams(String paramsString) {
		Map<String, String> params = new LinkedHashMap<>();
		if (paramsString != null) {
			String[] pairs = paramsString.split("&");
			for (String parmaPair : pairs) {
				int i = parmaPair.indexOf("=");
				if (i > 0) {
					params.put(parmaPair.substring(0, i), parmaPair.substring(i + 1));
				}
			}
		}
		return params;
	}

	/**
	 * Host and port are set once in loadIntentExtras, so only type and body change per call.
	 */
	private synchronized void sendCommand(int type, String command) {
		controlClient.setType(type);
		if (command == null) {
			command = "";
		}
		controlClient.setData(command.getBytes());
		controlClient.send();
	}

	/**
	 * Keys that are missing keep their old values. A non-numeric value makes Integer.parseInt
	 * throw before MSG_UPDATE is posted. Redrawing goes through the handler rather than touching
	 * views here.
	 */
	private void updateState(Map<String, String> params) {
		if (params != null) {
			if (params.containsKey("duration")) {
				duration = Integer.parseInt(params.get("duration"));
			}
			if (params.containsKey("position")) {
				position = Integer.parseInt(params.get("position"));
			}

			if (params.containsKey("playstate")) {
				playState = Integer.parseInt(params.get("playstate"));
			}

			handler.sendEmptyMessage(MSG_UPDATE);
		}
	}

	// true once the play state has stayed at -2 for at least 3 seconds
	private boolean isPlayTimedOut() {
		if (playState == -2) {
			if (System.currentTimeMillis() - lastStatusTime >= 3000) {
				return true;
			}
		} else {
			// Any other state restarts the clock. Example: a non -2 poll at t=0 s, then -2 at t=1,
			// 2, 3 s, gives 3000 ms at t=3, which times out. The check only runs on MSG_STATUS
			// ticks.
			lastStatusTime = System.currentTimeMillis();
		}
		return false;
	}

	private String buildPlayPauseQuery(int val) {
		return "playpause=" + val;
	}

	private void initViews() {

		pauseButton = (ImageButton) findViewById(R.id.ibutn_pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.ibutn_play);
		playButton.setOnClickListener(this);
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
		lastItemButton = (ImageButton) findViewById(R.id.ibutn_lastitem);
		lastItemButton.setOnClickListener(this);
		nextItemButton = (ImageButton) findViewById(R.id.ibutn_nextitem);
		nextItemButton.setOnClickListener(this);
		volUpButton = (ImageButton) findViewById(R.id.ibutn_volup);
		volUpButton.setOnClickListener(this);
		volDownButton = (ImageButton) findViewById(R.id.ibutn_voldown);
		volDownButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.video_back);
		backButton.setOnClickListener(this);
		videoBackLayout = (LinearLayout) findViewById(R.id.ll_videoback);
		videoBackLayout.setOnClickListener(this);
		playInBackground = (TextView) findViewById(R.id.playinbackground);
		playInBackground.setOnClickListener(this);
		tvCurrent = (TextView) findViewById(R.id.tv_current);
		tvMax = (TextView) findViewById(R.id.tv_max);
		seekBar = (SeekBar) findViewById(R.id.sb_duration);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(0);

	}

	private void playChannel(channel channel) {
		sendCommand(1794, buildChannelQuery(channel));
	}

	private String buildKeyCodeQuery(int buttonCodeNum) {
		return "playsetkeycode=" + buttonCodeNum;
	}

	/**
	 * The mere presence of "isPlayTelevision" picks the branch; the movie branch reads the list,
	 * start index and group id. This must run after initViews, because it restyles the buttons.
	 */
	private void loadIntentExtras() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle.containsKey("isPlayTelevision")) {
				isTelevision = bundle.getBoolean("isPlayTelevision");
				channel = bundle.getParcelable("channel");
			} else {
				isTelevision = false;
				videoSources = bundle.getParcelableArrayList("videosources");
				playIndex = bundle.getInt("playIndex");
				groupId = bundle.getInt("groupid");
			}
			if (bundle.containsKey("definition")) {
				definition = 4;
			}
			if (bundle.containsKey("title")) {
				title = bundle.getString("title");
			}
		}
		// In TV mode, play and pause both show the OK image, since both send ENTER.
		if (isTelevision) {
			playButton.setImageResource(R.drawable.belnenex_butn_ok_selector);
			pauseButton.setImageResource(R.drawable.belnenex_butn_ok_selector);
		}
		// The local app shadows the field, so the field stays null here.
		ContextApp app = (ContextApp) getApplication();
		netClient = new UdpResponder(12306, "ZNYYControlSocket");
		netClient.setListener(this);
		netClient.startThread();

		// The client has to exist before playIndex below, because sendCommand uses it.
		controlClient = new ControlClient();
		controlClient.setHost(app.getIp());
		controlClient.setPort(12306);

		playIndex(playIndex);
	}

	private String buildSeekQuery(int seekTime) {
		return "seekto=" + seekTime;
	}

	/**
	 * Returns while the user drags the bar, so polled positions do not pull the thumb back.
	 * Negative values leave the bar and labels as they were.
	 */
	private void refreshProgress() {
		if (seeking) {
			return;
		}
		int progress = this.position;
		if (progress >= 0) {
			seekBar.setProgress(progress);
			tvCurrent.setText(formatTime(progress));
		}
		int max = this.duration;
		if (max >= 0) {
			seekBar.setMax(max);
			tvMax.setText(formatTime(max));
		}
	}

	private String getNullUrl() {
		return null;
	}

	/**
	 * TV mode ignores idx and replays the channel. An index outside the list sends nothing.
	 */
	private void playIndex(int idx) {
		DebugLog.logError("playIndex--->" + idx + "volume size " + videoSources.size());
		if (isTelevision) {
			playChannel(channel);
		} else {
			if (idx >= 0 && idx < videoSources.size()) {
				sendCommand(1793, buildMovieQuery(videoSources.get(idx)));
			}
		}
	}

	/**
	 * Movie mode wraps from the last item to the first. TV mode sends the right key instead of
	 * changing a list index.
	 */
	private void playNext() {
		if (isTelevision) {
			sendKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);
		} else {
			playIndex++;
			if (playIndex >= videoSources.size()) {
				playIndex = 0;
			}
			playIndex(playIndex);
		}
	}

	private void sendPlayPause(int val) {
		sendCommand(1792, buildPlayPauseQuery(val));
	}

	/**
	 * Going back from 0 wraps to the last item. With an empty list the index becomes -1, which
	 * playIndex rejects.
	 */
	private void playPrevious() {
		if (isTelevision) {
			sendKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);
		} else {
			playIndex--;
			if (playIndex < 0) {
				playIndex = videoSources.size() - 1;
			}
			playIndex(playIndex);
		}
	}

	private void sendKeyCode(int code) {
		sendCommand(1797, buildKeyCodeQuery(code));
	}

	private void sendStatusQuery() {
		// Type 1795 with an empty body; the reply comes back with the same type and is handled in
		// onResponse.
		sendCommand(1795, null);
	}

	private void sendSeek(int position) {
		sendCommand(1796, buildSeekQuery(position));
	}

	private void sendStopPlayback() {
		sendCommand(1798, null);
	}

	/**
	 * Every reply is parsed, but only type 1795 changes state.
	 */
	@Override
	public void onResponse(IncomingPacket packet) {
		if (packet == null) {
			return;
		}
		RemoteMessage reply = new RemoteMessage(packet);
		DebugLog.logError("receive ----" + reply.getBody());
		Map<String, String> map = parseParams(reply.getBody());
		switch (reply.getType()) {
		case 1795:
			updateState(map);
			break;
		default:
			break;
		}
	}

	/**
	 * Both sockets are closed here, so onDestroy skips them when isFinishing() is true.
	 */
	@Override
	public void finish() {
		super.finish();
		controlClient.close();
		netClient.stopThread();
	}

	/**
	 * Built at field initialisation on the main thread, so handleMessage runs on the main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				refreshProgress();
				break;

			case MSG_STATUS:
				if (isPlayTimedOut()) {
					ToastUtil.makeText(VSTVideoPlayerControlActivity.this, "服务端播放出错!").show();
					finish();
				} else {
					sendStatusQuery();
					// Each tick schedules the next, keeping one MSG_STATUS pending; onPause
					// removes it to stop the loop.
					sendEmptyMessageDelayed(MSG_STATUS, 1000);
				}
				break;

			default:
				break;
			}

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibutn_lastitem:
			playPrevious();
			break;

		case R.id.ibutn_nextitem:
			playNext();
			break;

		// playpause=0 plays and 1 pauses; the two buttons swap visibility to show the opposite
		// action.
		case R.id.ibutn_play:
			if (!isTelevision) {
				sendPlayPause(0);
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				sendKeyCode(KeyEvent.KEYCODE_ENTER);
			}
			break;

		case R.id.ibutn_pause:
			if (!isTelevision) {
				sendPlayPause(1);
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
			} else {
				sendKeyCode(KeyEvent.KEYCODE_ENTER);
			}
			break;

		case R.id.ibutn_volup:
			sendKeyCode(KeyEvent.KEYCODE_VOLUME_UP);
			break;

		case R.id.ibutn_voldown:
			sendKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN);
			break;

		// Both back controls stop remote playback before closing.
		case R.id.ll_videoback:
			sendStopPlayback();
			finish();
			break;

		case R.id.video_back:
			sendStopPlayback();
			finish();
			break;

		// Closes without the stop command, so the remote player keeps playing.
		case R.id.playinbackground:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// permitAll lifts StrictMode checks on the main thread, where every sendCommand call in
		// this class runs.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remoteplayer_video);
		// Views first, because loadIntentExtras restyles buttons and sends the first play command.
		initViews();
		loadIntentExtras();
		ActivityCollector.register(this);
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.unregister(this);
		// finish() closed them already; a screen destroyed without it (rotation) closes them here
		if (!isFinishing()) {
			controlClient.close();
			netClient.stopThread();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to the remote player and return true, so they are consumed here.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyCode(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(MSG_STATUS);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.sendEmptyMessage(MSG_STATUS);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek goes out only on release, using progress in the same milliseconds as the polled
		// position.
		seeking = false;
		sendSeek(seekBar.getProgress());
	}

}
