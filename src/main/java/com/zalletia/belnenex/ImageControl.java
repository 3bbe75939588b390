/*
 * Remotely controls an image viewer on another device over a socket held by ContextApp, while
 * showing the same images in a local gallery. Each selection, rotation, pinch scale, translate or
 * slideshow step is turned into a CRLF-framed text command and written to that socket. A
 * ReplyReader thread polls the receiver every second and stores the answer in lastReply, and a
 * slideshow thread uses that answer to decide whether to keep advancing. The UI thread, the reader
 * and the slideshow thread all read and write the boolean flags and currentIndex. Background
 * threads change views only by posting messages to handler. onCreate must run initState before
 * initViews, because the adapter reads app, hasMedia and needCloseSocket.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.belnenex.cvte.client.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ImageControl extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, MyGallery.ScaleOrTranslateListener {

	private AlwaysMarqueeTextView titleView;
	private MyGallery gallery;
	// Absolute paths of the images before and after the current one, sent with each Open command;
	// an empty string at either end of the list.
	private String nextPath = "", prevPath = "";
	private LinearLayout leftButton, upturnButton, rightButton, playButton,
			stopButton, closeButton;
	private int currentIndex;
	private FileAdapter adapter;
	private Thread playThread;
	// playing drives the slideshow loop, finished ends the reader loop, selecting stops a running
	// slideshow on its next pass, firstSelection lets the first gallery selection load at once,
	// and listening lets the reader react to an "@" reply.
	private boolean playing, finished, selecting, firstSelection = true,
			listening = true;
	private Thread replyThread;
	// Raw text of the most recent imagecurrentpos reply, or null when there is no socket.
	private String lastReply;
	private ContextApp app;

	// Both come from intent extras: together they choose the adapter's file source, and
	// needCloseSocket also decides whether finish closes the shared socket.
	private boolean needCloseSocket, hasMedia = false;
	private boolean finishSent = false;

	private BitmapHelper bitmapHelper;
	private WeakReference<Bitmap> currentBitmap;

	// Becomes true once the receiver replies with "@"; after that, rotations and selections also
	// bring back the play button.
	private boolean controlActive;
	private long startTime;
	
	private String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	private final int MSG_SHOW_PLAY = 1, MSG_NEXT = 2, MSG_LOAD = 3;

	// Created with the activity, so handleMessage runs on the main thread; the slideshow and
	// reader threads post here instead of touching views themselves.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PLAY:
				stopButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				break;
			case MSG_NEXT:
				// Advances with wrap-around: with 4 files, index 1 becomes 2 and index 3 becomes
				// 0.
				if (currentIndex == adapter.files.size() - 1) {
					currentIndex = 0;
				} else if (currentIndex < adapter.files.size() - 1
						&& currentIndex >= 0) {
					currentIndex++;
				}

				// Neighbours are recomputed the same way as in onItemSelected; for example, with 4
				// files and a new index of 3, prev is file 2 and next is "" because 3 is last.
				if (currentIndex > 0) {
					File f = (File) adapter.getItem(currentIndex - 1);
					prevPath = f.getAbsolutePath();
				} else {
					prevPath = "";
				}

				if (currentIndex < adapter.files.size() - 1) {
					File f = (File) adapter.getItem(currentIndex + 1);
					nextPath = f.getAbsolutePath();
				} else {
					nextPath = "";
				}

				File f = (File) adapter.getItem(currentIndex);
				titleView.setText(f.getName());
				openFile(f);
				// Forces the gallery to rebuild its views; while playing, getView shows
				// currentIndex rather than the view's own position.
				adapter.notifyDataSetChanged();
				break;
			// Opens the current index without advancing it; onItemSelected posts this message.
			case MSG_LOAD:
				File file = (File) adapter.getItem(currentIndex);

				titleView.setText(file.getName());
				openFile(file);
				break;
			}
		}
	};

	private void sendRotate(int rotate) {
		// Every ImageControl command is framed as a header line, a command line and an empty line;
		// rotate 90 gives "ImageControl\r\nrotate 90\r\n\r\n".
		String cmd = "ImageControl" + "\r\n" + "rotate" + " " + rotate + "\r\n"
				+ "\r\n";
		sendToSocket(cmd);
	}

	private void openFile(File file) {
		
		String cacheFolder = storageRoot + "/.esharecache/720p/";
		// The cache name is the path relative to storageRoot, with "/" replaced by "$" and the
		// camera folder lowercased: root/DCIM/Camera/a.jpg becomes "$dcim$camera$a.jpg".
		String outFileName = file.getAbsolutePath().replace(storageRoot, "").replace("/", "$").replace("DCIM$Camera", "dcim$camera");
		 String outFilePath = cacheFolder + outFileName ;
		 Log.d("miao", "Imagecontrol openFile"+" "+"outFile = "+ outFilePath); 
		 File file720p = new File(outFilePath);
		 // When the cached copy exists, the Open command names it; otherwise bitmapHelper is asked
		 // to build it and the original path is sent.
		 if(file720p.exists()) {
		 file = file720p;
		 } else {
		 bitmapHelper.cacheScaled720p(file);
		 }
	
		String fName = file.getAbsolutePath();
		Log.d("miao", "Imagecontrol openFile"+" "+"fName="+ fName); 

		// Fields are separated by spaces: encoded path, MIME type, encoded previous path and
		// encoded next path.
		String cmd = "Openfile" + "\r\n" + "Open"
				+ " "
				+ URLHelper.encodePath(fName)
				+ " "
				+ MimeUtil.getMimeType(fName)
				+ " "
				+ URLHelper.encodePath(prevPath)
				+ " "
				+ URLHelper.encodePath(nextPath) + "\r\n" + "\r\n";
		sendToSocket(cmd);
	}

	private void sendCommand(String command) {
		// A space follows the command word, so "play" is sent as "play \r\n".
		String cmd = "ImageControl" + "\r\n" + command + " " + "\r\n"
				+ "\r\n";
		sendToSocket(cmd);
	}

	private void initViews() {
		titleView = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		File file = app.getFileOpened();
		if (file != null)
			titleView.setText(file.getName());
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);

		leftButton = (LinearLayout) findViewById(R.id.l_left);
		leftButton.setOnClickListener(this);
		upturnButton = (LinearLayout) findViewById(R.id.l_upturn);
		upturnButton.setOnClickListener(this);
		rightButton = (LinearLayout) findViewById(R.id.l_right);
		rightButton.setOnClickListener(this);
		playButton = (LinearLayout) findViewById(R.id.l_play);
		playButton.setOnClickListener(this);
		stopButton = (LinearLayout) findViewById(R.id.l_stop);
		stopButton.setOnClickListener(this);
		closeButton = (LinearLayout) findViewById(R.id.ll_close);
		closeButton.setOnClickListener(this);

		stopButton.setVisibility(View.GONE);
		adapter = new FileAdapter(ImageControl.this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);

		// indexOf returns 0 for a null or unlisted file, so the gallery then starts at the first
		// image.
		gallery.setSelection(adapter.indexOf(file));

		// Started only after the adapter and buttons exist, because the reader posts MSG_SHOW_PLAY
		// and the slideshow reads the adapter.
		replyThread = new Thread(new ReplyReader());
		replyThread.start();
	}

	// Writes on the calling thread, which is why onCreate relaxes StrictMode. With no socket the
	// command is dropped, and an IOException is only printed.
	private void sendToSocket(String command) {
		if (app == null) {
			app = (ContextApp) getApplication();
		}
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Sends finish twice, 100 ms apart, on the calling thread. Setting finished ends the reader
	// loop, and clearing playing ends the slideshow loop. The shared socket is closed only when
	// the intent asked for it.
	@Override
	public void finish() {

		finished = true;
		if (!finishSent) {
			sendCommand("finish"); // final finish
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendCommand("finish");
		}

		playing = false;

		super.finish();

		if (needCloseSocket) {
			Socket socket = app.getSocket();
			if (socket != null) {
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
					socket.close();

				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks arriving too quickly after the previous one are ignored.
		if(com.belnenex.util.ClickUtil.isFastClick()){
			return;
		}
		int id = v.getId();
		// Stays 0 for play, stop and close, so the rotation step at the end runs only for the
		// three rotate buttons, each of which also stops the slideshow.
		int rotate = 0;
		switch (id) {
		case R.id.l_left:
			rotate = 270;
			playing = false;
			if (controlActive) {
				handler.sendEmptyMessage(MSG_SHOW_PLAY);
			}
			break;
		case R.id.l_right:
			rotate = 90;
			playing = false;
			if (controlActive) {
				handler.sendEmptyMessage(MSG_SHOW_PLAY);
			}
			break;
		case R.id.l_upturn:
			rotate = 180;
			playing = false;
			if (controlActive) {
				handler.sendEmptyMessage(MSG_SHOW_PLAY);
			}
			break;
		case R.id.l_play:
			// Interrupts any earlier slideshow so that only one thread sends play commands.
			if (playThread != null && playThread.isAlive()) {
				playThread.interrupt();
				playThread = null;
			}
			// With listening off, the reader does not stop early on an "@" reply while playing;
			// a new one is started only when none is running.
			listening = false;
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			playing = true;

			// The reader may already have ended, after an "@" reply while not playing or after
			// repeated failures, so it is restarted for the slideshow's reply checks.
			if (!replyThread.isAlive()) {
				replyThread = new Thread(new ReplyReader());
				replyThread.start();
			}

			// Clears stale touch and selection flags; left set, they would stop the new loop on
			// its first pass.
			gallery.touched = false;
			gallery.usePosition = false;
			selecting = false;

			playThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Each pass sends play, posts MSG_NEXT to advance on the UI thread and waits 5
					// s. It then keeps going only if lastReply names the now-current file and ends
					// with "$": for b.jpg, a reply ending "b.jpg$" continues, anything else stops.
					while (playing) {

						if (!gallery.touched && !selecting) {
							try {
								sendCommand("play");
								handler.sendEmptyMessage(MSG_NEXT);
								Thread.sleep(5000);
								if (!finished) {
									File file = (File) adapter
											.getItem(currentIndex);
									String fName = file.getName();
									if (lastReply != null
											&& lastReply.contains(fName)
											&& lastReply.endsWith("$")) {
										// receiver still shows this image, keep playing
									} else {
										handler.sendEmptyMessage(MSG_SHOW_PLAY);
										playing = false;
									}
								}
							} catch (InterruptedException e) {
								// interrupted by a newer slideshow or by onDestroy: this one ends
								break;
							}
						} else {
							// The user touched the gallery or picked an item, so the slideshow
							// yields.
							handler.sendEmptyMessage(MSG_SHOW_PLAY);
							playing = false;
							break;
						}
					}

				}
			});
			playThread.start();
			break;
		case R.id.l_stop:
			playing = false;
			handler.sendEmptyMessage(MSG_SHOW_PLAY);
			break;
		case R.id.ll_close:
			finish();
			break;
		}
		// The local view is rotated first, then the same angle is sent to the receiver.
		if (rotate > 0) {
			View view = gallery.getSelectedView();
			if (view instanceof MyImageView) {
				MyImageView imgView = (MyImageView) view;
				imgView.rotateBitmap(rotate);
			}
			sendRotate(rotate);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// allow sending and receiving on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		initState();
		initViews();
	}

	// Holds the gallery's list of files; the constructor reads app and hasMedia, so initState must
	// run before it.
	private class FileAdapter extends BaseAdapter {

		private List<File> files = new ArrayList<File>();
		private Context context;
		private String storageRoot = Environment
		.getExternalStorageDirectory().getAbsolutePath();

		public FileAdapter(Context context) {
			this.context = context;
			File file = app.getFileOpened();
			if (file != null) {
				// Uses the shared MainActivity.sPlaylist when hasMedia is set without
				// needCloseSocket. Otherwise it lists the opened file's folder and keeps entries
				// whose MIME type contains "image". If that listing is null or empty, the list
				// holds only the opened file.
				if (hasMedia && !needCloseSocket) {
					files.addAll(MainActivity.sPlaylist);
				} else {
					if (file.getParentFile().listFiles() != null
							&& file.getParentFile().listFiles().length > 0) {
						for (File f : file.getParentFile().listFiles()) {
							if (MimeUtil.getMimeType(f.getAbsolutePath()).contains(
									"image")) {
								files.add(f);
							}
						}
					} else {
						files.add(file);
					}
				}
			}
		}

		/**
		 * Linear search returning the first equal entry, or 0 when nothing matches.
		 */
		public int indexOf(File file) {
			int selection = 0;
			if (file != null) {
				for (int i = 0; i < files.size(); i++) {
					if (file.equals(files.get(i))) {
						return i;
					}
				}
			}
			return selection;
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file = null;
			MyImageView imgView = null;
			// While playing, every position shows the currentIndex image unless
			// gallery.usePosition is set; the reset below limits that flag to a single call.
			if (playing) {
				file = files.get(currentIndex);

				if (gallery.usePosition) {
					file = files.get(position);
				}
			} else {
				file = files.get(position);
			}
			gallery.usePosition = false;
			// prefer the cached 720p copy when present
			File cached = new File(storageRoot
					+ "/.esharecache/720p/"
					+ file.getAbsolutePath().replace(storageRoot, "")
							.replace("/", "$"));
			if (cached.exists()) {
				file = cached;
			}
			Bitmap bitmap = bitmapHelper
					.decodeThumbnail(file.getAbsolutePath());
			// The weak reference is read back at once, while the local variable still holds the
			// bitmap.
			currentBitmap = new WeakReference<Bitmap>(bitmap);

			if (convertView == null) {
				imgView = new MyImageView(context);
				// The view stores itself as its tag, so a recycled convertView is recovered
				// through getTag.
				imgView.setTag(imgView);
				imgView.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			} else {
				imgView = (MyImageView) convertView.getTag();
			}

			imgView.setImageBitmap(currentBitmap.get());
			return imgView;
		}
	}

	private void initState() {
		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		bitmapHelper = BitmapHelper.getInstance();

		app = (ContextApp) getApplication();
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		File file = app.getFileOpened();
		// finish() does not stop onCreate, so initViews still runs afterwards.
		if (file == null)
			finish();

		// Built but not started here; the play button replaces it with a new thread before
		// starting one.
		playThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (playing) {

					if (!gallery.touched && !selecting) {
						try {
							sendCommand("play");
							handler.sendEmptyMessage(MSG_NEXT);
							Thread.sleep(5000);
							if (!finished) {
								File file = (File) adapter
										.getItem(currentIndex);
								String fName = file.getName();
								if (lastReply != null
										&& lastReply.contains(fName)
										&& lastReply.endsWith("$")) {
									// receiver still shows this image, keep playing
								} else {
									handler.sendEmptyMessage(MSG_SHOW_PLAY);
									playing = false;
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						handler.sendEmptyMessage(MSG_SHOW_PLAY);
						playing = false;
						break;
					}
				}

			}
		});
	}

	// For example, scale 1.5 at (100, 200) gives "ImageControl\r\nscale 1.5 100.0 200.0\r\n\r\n".
	private void sendScale(float scale, float centerX, float centerY) {
		String cmd = "ImageControl\r\nscale " + scale + " " + centerX + " "
				+ centerY + "\r\n\r\n";
		sendToSocket(cmd);
	}

	// Sends the imagecurrentpos query, then does one blocking read of up to 2048 bytes. At end of
	// stream read returns -1, the String constructor throws, and ReplyReader counts that as a
	// failure.
	private String readReply() throws IOException {
		if (app.getSocket() != null) {
			String cmd = "ImageControl\r\nimagecurrentpos \r\n\r\n";
			app.getSocket().getOutputStream().write(cmd.getBytes());
			app.getSocket().getOutputStream().flush();

			byte[] buf = new byte[2048];
			int size = app.getSocket().getInputStream().read(buf);
			return new String(buf, 0, size);
		}
		return null;
	}

	// The receiver expects dx, dy, then scale; onTranslate receives scale first and reorders.
	private void sendTranslate(float dx, float dy, float scale) {
		String cmd = "ImageControl\r\ntranslate " + dx + " " + dy + " " + scale
				+ "\r\n\r\n";
		sendToSocket(cmd);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ends the reader also when the system ends the screen without finish()
		finished = true;
		// Interrupting wakes the reader from its sleep; its catch counts a failure, then the loop
		// sees finished and exits. The slideshow thread breaks on interrupt.
		try {
			if (replyThread.isAlive()) {
				replyThread.interrupt();
			}
			replyThread = null;
			if (playThread != null && playThread.isAlive()) {
				playThread.interrupt();
			}
		} catch (Exception e) {
		}
	}

	// Polls once a second until finished is set, until an "@" reply arrives while listening and
	// not playing, or until a sixth exception. Failures are never reset, so they add up across
	// successful polls.
	private class ReplyReader implements Runnable {
		@Override
		public void run() {
			int failures = 0;
			while (!finished) {
				try {
					lastReply = readReply();
					if (listening && lastReply != null
							&& lastReply.contains("@")) {
						controlActive = true;
						handler.sendEmptyMessage(MSG_SHOW_PLAY);
						if (!playing) {
							break;
						}
					}

					Thread.sleep(1000);
				} catch (Exception e) {
					failures++;
					if (failures > 5) {
						break;
					}
				}
			}

		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A manual selection stops the slideshow; setting selecting also makes a running loop stop
		// on its next pass.
		selecting = true;
		playing = false;
		if (controlActive) {
			handler.sendEmptyMessage(MSG_SHOW_PLAY);
		}
		if (position > 0) {
			File f = (File) adapter.getItem(position - 1);
			prevPath = f.getAbsolutePath();
		} else {
			prevPath = "";
		}

		if (position < adapter.files.size() - 1) {
			File f = (File) adapter.getItem(position + 1);
			nextPath = f.getAbsolutePath();
		} else {
			nextPath = "";
		}

		currentIndex = position;
		// The first selection, from initViews, loads at once. Later ones are delayed 550 ms, and
		// any pending load is removed first, so scrolling across several images sends only the
		// last Open.
		if (firstSelection) {
			firstSelection = false;
			handler.sendEmptyMessage(MSG_LOAD);
		} else {
			// prevent flush from scroll
			handler.removeMessages(MSG_LOAD);
			handler.sendEmptyMessageDelayed(MSG_LOAD, 550);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onScale(float scale, float centerX, float centerY) {
		sendScale(scale, centerX, centerY);

	}

	@Override
	public void onTranslate(float scale, float dx, float dy) {
		sendTranslate(dx, dy, scale);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onScalingChanged(Boolean scaling) {
		// Any change in scaling brings the play button back.
		handler.sendEmptyMessage(MSG_SHOW_PLAY);
	}

	// Shown on a long press; only the positive button sends the theme command, and the dialog
	// cannot be dismissed any other way.
	private void showThemeDialog() {
		// Create an alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(ImageControl.this);
		builder.setIcon(R.drawable.dialog_warning)
				// set dialog header (title & icon)
				.setTitle(R.string.tips)
				// set dialog message
				.setMessage(String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				// set positive button
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendCommand("theme");
					}
				})
				// set negative button
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel(); // cancel dialog
					}
				});

		// Create the alert dialog using alert dialog builder
		AlertDialog alertDialog = builder.create();

		// Finally, display the dialog
		alertDialog.show();
	}

	@Override
	public void onLongPressed() {
		showThemeDialog();
	}

}
