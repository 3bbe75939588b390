/*
 * Remote-control screen for a video that another device plays, driven over the socket the
 * application object holds. Each request is a header line, a command line and a blank line;
 * replies are read with a single read into a fixed buffer. A background thread started in
 * initViews first learns the server version, then about once a second queries duration, position
 * and, when flagged, volume, storing results in fields and posting numbered messages to the
 * handler. The handler updates the seek bar and time labels on the UI thread and turns negative
 * positions into closing the screen or stepping to the next playlist file.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.cvte.client.R;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {

	private ImageButton backButton;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton lastItemButton;
	private ImageButton nextItemButton;
	private ImageButton volUpButton;
	private ImageButton volDownButton;
	private LinearLayout backLayout;
	private TextView titleView;
	private TextView playInBackgroundView;
	/**
	 * Read from the "needCloseSocket" extra; when true, finish() closes the socket and its streams
	 * after the screen ends.
	 */
	private boolean closeSocketOnFinish;
	/**
	 * Acquired in onCreate and held for the screen's lifetime; released in finish() and, if still
	 * held, in onDestroy.
	 */
	private WifiManager.WifiLock wifiLock;

	private ContextApp app;
	/**
	 * Set on the UI thread by a playlist step and cleared by the poll thread only after a volume
	 * reply parses, so a failed parse is retried on the next cycle.
	 */
	protected volatile boolean volumeRefresh;
	private int currentVolume;
	private int maxVolume;
	private boolean pendingHide;
	private TextView currentTimeView;
	private TextView durationView;
	private SeekBar seekBar;
	private TextView statusView;
	/**
	 * Media length in milliseconds, written by the poll thread and the query methods and shown by
	 * handler message 2.
	 */
	private int duration;
	/**
	 * Appends into timeBuilder, which formatTime empties before each use.
	 */
	private Formatter timeFormatter;
	private StringBuilder timeBuilder;
	/**
	 * False while the user drags the seek bar, so the poll thread skips position queries and does
	 * not move the thumb under the finger.
	 */
	private boolean progressFollowing = true;
	private int lastDuration;
	private Vibrator vibrator;
	private Thread pollThread;
	/**
	 * Chosen once by the poll thread: true when the server version is above 22, selecting the
	 * tagged-reply queries over the bare-number ones.
	 */
	private volatile boolean newProtocol = true;

	/**
	 * Set by the play-in-background control; finish() then sends no "finish" command, so remote
	 * playback goes on.
	 */
	private boolean playingInBackground = false;
	/**
	 * Ends the poll loop; volatile because the UI thread sets it and the poll thread reads it.
	 */
	private volatile boolean finished;
	private List<File> playlist = null;
	/**
	 * Position of the opened file in playlist; indexOf gives -1 when the file is absent, and
	 * playNext then moves to index 0.
	 */
	private int playlistIndex;
	private boolean onlineVideo = false;
	private int currentPosition;
	/**
	 * -1 means no automatic step is pending; handler message 0 sets it when position -2 triggers
	 * playNext and resets it once a positive position arrives.
	 */
	private long stepPendingSince = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lets this screen write to the socket on the main thread (button handlers, finish)
		// without StrictMode rejecting network use.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		wifiLock = wm.createWifiLock("remote player video");
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		wifiLock.acquire();
		setContentView(R.layout.remoteplayer_video);
		app = (ContextApp) getApplication();
		File file = app.getFileOpened();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
		titleView = (TextView) findViewById(R.id.videotitle);
		if (file != null) {
			String name = file.getName();
			titleView.setText(name);
		}
		// Runs after setContentView because it looks up the views and then starts the poll thread
		// that posts updates to them.
		initViews();
		// Shared list from MainActivity; indexOf matches by File.equals, which compares paths.
		playlist = MainActivity.sPlaylist;
		if (playlist != null) {
			playlistIndex = playlist.indexOf(file);
		}
		onlineVideo = getIntent().getBooleanExtra("online_video", false);
		// Online videos take their title from the "Title" extra and drop the playlist, so previous
		// and next do nothing.
		if (onlineVideo) {
			String title = getIntent().getStringExtra("Title");
			titleView.setText(title);
			playlist = null;
		}
	}

	private void openFile(File file) {
		// Cleared so the previous file's length is not kept once the new file is opened.
		duration = 0;
		handler.sendEmptyMessage(1);
		if (app.getSocket() != null) {
			try {
				String path = file.getAbsolutePath();
				DebugLog.logDebugText("video  open file-----");
				// Request shape is "Openfile", then "Open <encoded path> <MIME type>", then a
				// blank line.
				final String cmdOpenFile = "Openfile\r\n" + "Open " + URLHelper.encodePath(path) + " "
						+ MimeUtil.getMimeType(path) + "\r\n\r\n";
				app.getSocket().getOutputStream().write(cmdOpenFile.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wraps cmd as "MediaControl", then "<cmd> " with a trailing space, then a blank line; write
	 * errors are printed and swallowed, so callers get no failure signal.
	 */
	private void sendMediaCommand(String cmd) {
		if (app.getSocket() != null) {
			try {
				cmd = "MediaControl\r\n" + cmd + " \r\n\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void adjustVolume(boolean up) {
		// Volume is changed by forwarding the hardware key code to the remote side, not by a
		// MediaControl command.
		int event = up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
		sendKeyEvent(event);
	}

	/**
	 * Converts milliseconds to mm:ss, or hh:mm:ss from one hour up; e.g. 3725000 gives 3725 s, so
	 * 1 h, 2 min, 5 s and "01:02:05", while 65000 gives "01:05". Only the handler calls it, so the
	 * shared builder is used from the UI thread alone.
	 */
	private String formatTime(int timeMs) {
		int timeSeconds = timeMs / 1000;
		int seconds = timeSeconds % 60;
		int minutes = (timeSeconds / 60) % 60;
		int hours = timeSeconds / 3600;
		// The Formatter appends to timeBuilder, so it is emptied first or the result would hold
		// every earlier time.
		timeBuilder.setLength(0);
		return (hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter
				.format("%02d:%02d", minutes, seconds).toString());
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
		backLayout = (LinearLayout) findViewById(R.id.ll_videoback);
		backLayout.setOnClickListener(this);
		playInBackgroundView = (TextView) findViewById(R.id.playinbackground);
		playInBackgroundView.setOnClickListener(this);
		currentTimeView = (TextView) findViewById(R.id.tv_current);
		durationView = (TextView) findViewById(R.id.tv_max);
		seekBar = (SeekBar) findViewById(R.id.sb_duration);
		seekBar.setProgress(0);
		// Seek bar values are milliseconds because handler message 2 sets the maximum to duration.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int position = seekBar.getProgress();
				seekTo(position);
				progressFollowing = true;
				// seeking resumes playback, so show the pause button
				sendMediaCommand("play");
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				progressFollowing = false;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		// Owns all reads from the socket; the UI thread only writes commands to it.
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Fallback restored if no socket was present to read the real timeout from.
				int timeout = 3000;
				if (app.getSocket() != null) {
					try {
						timeout = app.getSocket().getSoTimeout();
						// Short timeout so draining and the version query wait at most about half
						// a second per read; the earlier timeout is put back afterwards.
						app.getSocket().setSoTimeout(500);
						// Discards replies still waiting on the socket so the version reply is not
						// mixed with stale data.
						drainSocket();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				int serverVersion = getServerVersion();
				// A failed or unanswered version query yields 23, so the new protocol is the
				// default.
				newProtocol = serverVersion > 22;
				if (app.getSocket() != null) {
					try {
						app.getSocket().setSoTimeout(timeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

				// Each cycle sleeps 950 ms, then makes up to three request and reply exchanges;
				// each is wrapped on its own so one failure does not skip the others or stop the
				// loop.
				while (!finished) {
					try {
						Thread.sleep(950);
						if (newProtocol) {
							try {
								duration = queryMediaDuration();
								handler.sendEmptyMessage(2);
							} catch (Exception e) {
							}
						} else {
							try {
								duration = queryDuration();
								handler.sendEmptyMessage(2);
							} catch (Exception e) {
							}
						}
						if (progressFollowing) {
							if (newProtocol) {
								try {
									currentPosition = queryCurrentPosition();
									handler.sendEmptyMessage(0);
								} catch (Exception e) {
								}
							} else {
								try {
									currentPosition = queryCurrentPos();
									handler.sendEmptyMessage(0);
								} catch (Exception e) {
								}
							}
						}
						if (volumeRefresh) {
							if (newProtocol) {
								try {
									String curVolumeStr = getCurrentVolume();
									// Reply is "current/max", e.g. "5/15" gives currentVolume 5
									// and maxVolume 15; a reply without a slash throws and leaves
									// volumeRefresh set.
									String[] currentVolumes = curVolumeStr.split("/");
									currentVolume = Integer.parseInt(currentVolumes[0]);
									maxVolume = Integer.parseInt(currentVolumes[1]);
									handler.sendEmptyMessage(1);
									volumeRefresh = false;
								} catch (Exception e) {
								}
							} else {
								try {
									String volume = getVolume();
									String[] volumes = volume.split("/");
									currentVolume = Integer.parseInt(volumes[0]);
									maxVolume = Integer.parseInt(volumes[1]);
									handler.sendEmptyMessage(1);
									volumeRefresh = false;
								} catch (Exception e) {
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		pollThread.start();
		// Asks the handler to show the duration about a second after the poll thread starts.
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	/**
	 * Sends a "serverinfo" request and reads the number after "version:", e.g. "version:21" gives
	 * 21. Without a socket, on any error, or with no match it returns 23.
	 */
	private int getServerVersion() {
		int serverVersion = 23;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				int length;
				byte[] buffer = new byte[1024];
				length = app.getSocket().getInputStream().read(buffer);
				String responseString = new String(buffer, 0, length);
				Pattern pattern = Pattern.compile("version:(\\d+)");
				Matcher matcher = pattern.matcher(responseString);
				if (matcher.find()) {
					serverVersion = Integer.parseInt(matcher.group(1));
				}
			} catch (Exception ex) {
			}
		}
		return serverVersion;
	}

	/**
	 * position is in milliseconds, taken from the seek bar.
	 */
	private void seekTo(int position) {
		if (app.getSocket() != null) {
			try {
				String cmd = "MediaControl\r\n" + "seekTo " + position + "\r\n\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Old protocol: the reply is a bare integer read in at most 10 bytes; on any failure it
	 * returns 0, which the handler ignores because it only shows positive positions.
	 */
	private int queryCurrentPos() {
		int currentPos = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentPos \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				int length;
				byte[] buffer = new byte[10];
				length = app.getSocket().getInputStream().read(buffer);
				String curPosStr = new String(buffer, 0, length);
				currentPos = Integer.parseInt(curPosStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentPos;
	}

	/**
	 * New protocol: the reply may carry CurrentPosition, CurrentVolume and MediaDuration tags;
	 * each tag found updates its field and posts its message, and a missing position tag returns
	 * 0.
	 */
	private int queryCurrentPosition() {
		int currentPos = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentPosition \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				int read;
				byte[] buffer = new byte[512];
				read = app.getSocket().getInputStream().read(buffer);
				String response = new String(buffer, 0, read);
				// The minus sign is allowed because negative positions are status codes the
				// handler acts on.
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(response);
				if (matcher.find()) {
					currentPos = Integer.parseInt(matcher.group(1));
				}
				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(response);
				if (matcher.find()) {
					currentVolume = Integer.parseInt(matcher.group(1));
					maxVolume = Integer.parseInt(matcher.group(2));
					handler.sendEmptyMessage(1);
				}
				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(response);
				if (matcher.find()) {
					duration = Integer.parseInt(matcher.group(1));
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentPos;
	}

	/**
	 * Old protocol: bare integer reply in at most 10 bytes, so at most 10 digits; 0 on failure.
	 */
	private int queryDuration() {
		int length;
		int duration = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				length = app.getSocket().getInputStream().read(buffer);
				String durationStr = new String(buffer, 0, length);
				duration = Integer.parseInt(durationStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return duration;
	}

	/**
	 * Same tagged reply as the position query; with the sample above it sets position 2376016,
	 * volume 40 of 240 and returns 60376016, which the caller stores before posting message 2.
	 */
	private int queryMediaDuration() {
		int length;
		int mediaDuration = 0;
		if (app.getSocket() != null) {
			try {
				String cmd = "MediaControl\r\ngetMediaDuration \r\n\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[1024];
				length = app.getSocket().getInputStream().read(buffer);
				String responseStr = new String(buffer, 0, length);
				// CurrentPosition:2376016/CurrentVolume:40/240MediaDuration:60376016
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(responseStr);
				if (matcher.find()) {
					currentPosition = Integer.parseInt(matcher.group(1));
					DebugLog.logDebugText("send msg 0 getMediaDuration");
					handler.sendEmptyMessage(0);
				}

				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(responseStr);
				if (matcher.find()) {
					currentVolume = Integer.parseInt(matcher.group(1));
					maxVolume = Integer.parseInt(matcher.group(2));
					handler.sendEmptyMessage(1);
				}
				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(responseStr);
				if (matcher.find()) {
					mediaDuration = Integer.parseInt(matcher.group(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mediaDuration;
	}

	/**
	 * Steps forward with wrap-around, e.g. in a 3-file list index 2 becomes 0, then opens that
	 * file, resets the labels and seek bar, asks for a volume refresh and shows the pause button.
	 * Returns false without a playlist.
	 */
	private boolean playNext() {
		if (playlist != null && playlist.size() > 0) {
			playlistIndex++;
			if (playlistIndex >= playlist.size()) {
				playlistIndex = 0;
			}
			File next = playlist.get(playlistIndex);
			DebugLog.logDebugText("video   open file bt next");
			openFile(next);
			titleView.setText(next.getName());
			currentTimeView.setText("00:00");
			durationView.setText("00:00");
			seekBar.setProgress(0);
			volumeRefresh = true;
			handler.sendMessage(handler.obtainMessage(4));
			return true;
		}
		return false;
	}

	/**
	 * Mirror of playNext: index 0 wraps to the last file.
	 */
	private boolean playPrevious() {
		if (playlist != null && playlist.size() > 0) {
			playlistIndex--;
			if (playlistIndex < 0) {
				playlistIndex = playlist.size() - 1;
			}
			File last = playlist.get(playlistIndex);
			DebugLog.logDebugText("video   open file on last-----");
			openFile(last);
			titleView.setText(last.getName());
			currentTimeView.setText("00:00");
			durationView.setText("00:00");
			seekBar.setProgress(0);
			volumeRefresh = true;
			handler.sendMessage(handler.obtainMessage(4));
			return true;
		}
		return false;
	}

	/**
	 * Reads and discards data until the stream ends or a read throws; with the 500 ms timeout a
	 * quiet socket ends the loop with a timeout exception.
	 */
	void drainSocket() {
		if (app.getSocket() != null) {
			byte[] data = new byte[1024];
			try {
				int n = 0;
				while (n >= 0) {
					app.getSocket().setSoTimeout(500);
					n = app.getSocket().getInputStream().read(data);
				}
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so messages run on the UI thread. Codes: 0
	 * position, 1 volume, 2 duration, 3 clears pendingHide, 4 shows the pause button.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
			} else if (msg.what == 2) {
				// duration > 0 keeps a failed query's 0 from resetting the seek bar maximum.
				if (lastDuration != duration && duration > 0) {
					seekBar.setMax(duration);
					durationView.setText(formatTime(duration));
				}
			} else if (msg.what == 3) {
				pendingHide = false;
			} else if (msg.what == 4) {
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			} else if (msg.what == 0) {
				DebugLog.logError("current pos is " + currentPosition);
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					currentTimeView.setText(formatTime(currentPosition));
					stepPendingSince = -1;
				}
				// negative positions are status codes from the server
				switch (currentPosition) {
				// These three codes close the screen.
				case -9:
				case -3:
				case -1:
					finish();
					break;
				case -2:
					// one poll answers -2 twice; the step stays pending until the next file reports a
					// position, so it steps once
					if (stepPendingSince == -1) {
						playNext();
						stepPendingSince = System.currentTimeMillis();
					}
					break;
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends "KEYEVENT", the Android key code as text and a blank line; errors are printed and
	 * swallowed.
	 */
	public void sendKeyEvent(int keyCode) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String keyEventMsg = "KEYEVENT\r\n" + keyCode + "\r\n\r\n";
				socket.getOutputStream().write(keyEventMsg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		// WifiLock.release throws when the lock is not held, so the call is guarded.
		try {
			wifiLock.release();
		} catch (Exception e) {
		}
		// Sends "finish" twice with a 200 ms pause on the UI thread between them, and sets
		// finished so the poll loop stops after its current cycle.
		if (!playingInBackground) {
			sendMediaCommand("finish");
		}
		finished = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!playingInBackground) {
			sendMediaCommand("finish");
		}
		finished = true;

		super.finish();
		// Only when the screen was started with needCloseSocket; other screens keep using the
		// socket otherwise.
		if (closeSocketOnFinish && app.getSocket() != null) {
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// also when the system ends the screen without finish(), e.g. on a configuration change
		finished = true;
		// finish() may already have released the lock, so it is checked first.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	// 获取电视的音量的最大和当前的音量值
	public String getCurrentVolume() {
		// Returns the "current/max" part of a CurrentVolume tag, e.g. "CurrentVolume:5/15" gives
		// "5/15"; with no tag it returns the whole reply, and "0/0" without a socket or on
		// failure. It also updates position and duration from the same reply.
		int read;
		String currentVolume = "0/0";
		if (app.getSocket() != null) {
			try {
				String cmd = "MediaControl\r\n" + "getCurrentVolume \r\n\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
				String responseStr = null;
				byte[] buffer = new byte[1024];
				read = app.getSocket().getInputStream().read(buffer);
				responseStr = new String(buffer, 0, read);
				currentVolume = responseStr;

				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(responseStr);
				if (matcher.find()) {
					currentPosition = Integer.parseInt(matcher.group(1));
					// Position -2 is stored but not posted here, so this reply does not trigger a
					// playlist step.
					if (currentPosition != -2) {
						handler.sendEmptyMessage(0);
					}
				}
				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(responseStr);
				if (matcher.find()) {
					duration = Integer.parseInt(matcher.group(1));
					handler.sendEmptyMessage(2);
				}
				// CurrentVolume:5/15
				Pattern pattern2 = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher matcher2 = pattern2.matcher(responseStr);
				if (matcher2.find()) {
					currentVolume = matcher2.group(0).replace("CurrentVolume:", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentVolume;
	}

	// 获取当前音量和最大音量
	public String getVolume() {
		// Old protocol: bare "current/max" reply read in at most 10 bytes, e.g. "5/15"; "0/0"
		// without a socket or on failure.
		int read;
		String volume = "0/0";
		if (app.getSocket() != null) {
			try {
				String cmd = "MediaControl\r\n" + "getVolume \r\n\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[10];
				read = app.getSocket().getInputStream().read(buffer);
				String responseStr = new String(buffer, 0, read);
				volume = responseStr;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return volume;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibutn_pause:
			sendMediaCommand("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_play:
			sendMediaCommand("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_lastitem:
			playPrevious();
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_nextitem:
			playNext();
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_volup:
			adjustVolume(true);
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_voldown:
			adjustVolume(false);
			vibrator.vibrate(100);
			break;
		case R.id.video_back:
		case R.id.ll_videoback:
			finish();
			break;
		case R.id.playinbackground:
			// Set before finish() so no "finish" command is sent and remote playback continues.
			playingInBackground = true;
			Log.e("VideoPlayer", "click playi background.........");
			finish();
			break;
		}
	}
}
