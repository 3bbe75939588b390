/*
 * Turns the phone into a remote for a connected device and can also mirror that device's screen.
 * Keys, touch gestures, typed text and accelerometer readings are forwarded through CommandHanler
 * or RemoteMessage. For mirroring, startMirror opens a UDP socket and sends "getScreenCap"
 * requests. The receive thread feeds packets to JpgHelper, whose callback puts each finished JPEG
 * in frameQueue. The display thread decodes it into currentBitmap and posts message 0 to the UI
 * handler. Both mirror threads share stopFlag, so stopMirror must finish before startMirror runs
 * again, which is why onResume calls them in that order.
 */
package com.zalletia.belnenex.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.escreen.BelneNexConstants;
import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.layout.SlidingLayout;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.zalletia.belnenex.tvremote.widget.Key;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.zalletia.belnenex.tvremote.widget.MinimumFloatView;
import com.zalletia.belnenex.tvremote.widget.SoftDpad;
import com.belnenex.cvte.client.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.UdpResponder;
import unnamed.RemoteMessage;
import unnamed.IncomingPacket;

/**
 * 远程控制
 */
@SuppressLint("NewApi")
public class RemoteMainActivity extends Activity implements SensorEventListener, View.OnClickListener, KeyCodeButton.KeyCodeHandler
{
	/**
	 * Tool strip inflated in initRightPanel and added to rightPanel; it holds the close, home,
	 * back and right buttons.
	 */
	private static View rightToolsView;
	private LinearLayout rightPanel;
	private LinearLayout leftPanel;
	private ImageButton closeButton;
	private ImageButton homeButton;
	private ImageButton backButton;
	private ImageButton topButton;
	private ImageButton bottomButton;
	private ImageButton leftButton;
	private ImageButton rightArrowButton;
	private ImageButton menuButton;
	private Button rightButton;
	private AnimationSet showAnimation;
	private AnimationSet hideAnimation;
	private MinimumFloatView floatView;
	private WindowManager.LayoutParams floatWindowParams;
	private ImageView fullTouchPadView;
	private Bitmap currentBitmap;
	private ImageView touchPadArrow;
	private ContextApp app;
	/**
	 * Every key, touch and text event goes out through this object; onActivityResult replaces it
	 * after a reconnect.
	 */
	private CommandHanler commandHandler;
	/**
	 * Created lazily in startReceiving and used both by the receive thread and by handler message
	 * 2 to send requests; finish closes it.
	 */
	private DatagramSocket udpSocket;
	/**
	 * Assembles type-1 UDP packets into JPEG frames and reports each one through the callback set
	 * in onCreate.
	 */
	private JpgHelper jpgHelper = new JpgHelper();
	/**
	 * Listens on port 12305 for messages that show or hide the soft keyboard.
	 */
	private UdpResponder keyListener;

	private Sensor accelerometer;
	private Sensor gyroscope;
	private SensorManager sensorManager;
	private static final int SENSOR_QUEUE_SIZE = 15;
	/**
	 * Bounded to SENSOR_QUEUE_SIZE (15); onSensorChanged drops the oldest event when it is full,
	 * so the sensor thread sends the newest readings.
	 */
	private BlockingQueue<SensorEvent> sensorEventQueue;

	private volatile boolean finishing;
	/**
	 * Volatile because the UI thread writes it and the receive and display loops read it;
	 * startMirror resets it to false before starting them.
	 */
	private volatile boolean stopFlag;
	/**
	 * True only when the activity was launched with the startMirror extra; it decides whether
	 * onPause and onResume stop and restart mirroring.
	 */
	private boolean mirrorMode;
	private boolean mirrorStarted;
	private Thread receiveThread = null;
	private Thread displayThread = null;
	/**
	 * Capacity 2, but the JPEG callback clears it before each offer, so at most one frame waits
	 * and the display thread always gets the newest.
	 */
	private BlockingQueue<ByteArrayOutputStream> frameQueue;

	/**
	 * Runs on the UI thread: 0 shows currentBitmap, 1 recomputes the frame rate, 2 sends a capture
	 * request and reschedules itself, 3 focuses the input field and opens the keyboard.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					if (fullTouchPadView != null)
					{
						if (currentBitmap != null)
						{
							fullTouchPadView.setImageBitmap(currentBitmap);
						}
					}
					break;
				case 1:
					fps = calculateFps();
					// Reposts itself one second later, so once posted it keeps running every
					// second.
					sendMessageDelayed(obtainMessage(1), 1000L);
					break;
				case 2:
					// The receive thread posts the first message 2 after its first packet arrives;
					// stopMirror and onDestroy remove it. It reschedules itself even while the
					// socket is null.
					if (udpSocket != null)
					{
						requestScreenCapture(udpSocket);
						lastRequestTime = System.currentTimeMillis();
					}
					// With frameIntervalMs at 100, this asks for about ten frames per second.
					sendMessageDelayed(obtainMessage(2), frameIntervalMs);
					break;
				case 3:
					// Focusability is turned back on here because dispatchKeyEvent turns it off
					// after Enter. This message comes from keyListener on command 1536.
					editText.setFocusable(true);
					editText.setFocusableInTouchMode(true);
					editText.requestFocus();
					editText.requestFocusFromTouch();
					// keyboardVisible is set by the global layout listener; skipping showSoftInput
					// while it is true avoids reopening a keyboard that is already shown.
					if (!keyboardVisible)
					{
						inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
					break;
			}
		}
	};

	/**
	 * Used both as the UDP receive timeout and as the minimum gap between the receive loop's own
	 * capture requests.
	 */
	public static final int DEFAULT_TIMEOUT_MS = 100;
	/**
	 * Frame-rate counters: the JPEG callback updates frameCount, firstFrameTime and lastFrameTime,
	 * and calculateFps resets them.
	 */
	private static long frameCount;
	private static long firstFrameTime;
	private static long lastFrameTime;
	private static long fps;
	private static long lastFrameSize;
	private final long frameIntervalMs = 100L;
	/**
	 * Written by both the handler (message 2) and the receive thread; zero means no request has
	 * been sent yet.
	 */
	private long lastRequestTime = 0L;
	private long lastSentTime = 0L;
	private static long requestCount;
	private InputMethodManager inputMethodManager;

	private Thread sensorThread = null;
	private final Object sensorLock = new Object();
	private String deviceIp = "";

	private FadingTextView editText;
	private View rootView;
	private boolean keyboardVisible;

	/**
	 * The hide animation's fillAfter keeps the panel in its faded, shifted end state. The tool
	 * buttons are then hidden and the panel made invisible.
	 */
	private void hidePanel(View panel)
	{
		panel.startAnimation(hideAnimation);
		closeButton.setVisibility(View.GONE);
		homeButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		rightPanel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a 50-byte request: five big-endian ints at offsets 0, 4, 8, 12 and 16 (26, 0, 0,
	 * payload length, 0), then the command text at offset 20. The 12 bytes of "getScreenCap" fill
	 * offsets 20 to 31, and the remaining 18 bytes stay zero. Each call counts toward
	 * requestCount.
	 */
	private void requestScreenCapture(DatagramSocket socket)
	{
		String text = "getScreenCap";
		byte[] bytes = text.getBytes();
		int length = bytes.length;
		byte[] packet = new byte[50];
		requestCount ++;
		writeInt(packet, 0, 26);
		writeInt(packet, 4, 0);
		writeInt(packet, 8, 0);
		writeInt(packet, 12, length);
		writeInt(packet, 16, 0);
		System.arraycopy(bytes, 0, packet, 20, length);

		try
		{
			// When called from handler message 2 this runs on the UI thread. The permitAll thread
			// policy set in onCreate stops StrictMode from rejecting the network call. Send
			// failures are printed and dropped.
			DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, InetAddress.getByName(app.getIp()), BelneNexConstants.UDP_PORT);
			socket.send(datagramPacket);
		} catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes value big-endian into four bytes starting at offset, so the caller must leave room
	 * for offset+3. Example: 300 becomes 0, 0, 1, 44.
	 */
	private static void writeInt(byte[] buffer, int offset, int value)
	{
		buffer[offset] = (byte)(value >> 24 & 255);
		buffer[ ++offset] = (byte)(value >> 16 & 255);
		buffer[ ++offset] = (byte)(value >> 8 & 255);
		buffer[ ++offset] = (byte)(value & 255);
	}

	private void showPanel(View panel)
	{
		// The panel is made visible before the animation starts so the slide-in is drawn.
		rightPanel.setVisibility(View.VISIBLE);
		panel.startAnimation(showAnimation);
		closeButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Caches the screen height once when it is built. It relies on the static windowManager that
	 * initRightPanel sets, so it must be created after onCreate, as onResume does.
	 */
	class FloatClickListener implements View.OnClickListener
	{
		private int screenHeight = 0;

		public FloatClickListener()
		{
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
		}

		@Override public void onClick(View view)
		{
			floatView.hide();
			showPanel(rightPanel);
			// Centres the float window vertically. Example: a screen 1920 high and a view 100 high
			// give y = 960 − 50 = 910.
			floatWindowParams.y = screenHeight / 2 - view.getHeight() / 2;
			windowManager.updateViewLayout(view, floatWindowParams);
		}
	}

	/**
	 * Returns 0 when there are no frames, no requests, or no elapsed time between the first and
	 * last frame. Otherwise it returns 100000 × frames / elapsed ms; for example, 20 frames over
	 * 2000 ms gives 1000. It then resets the counters and moves firstFrameTime to lastFrameTime so
	 * the next window starts there.
	 */
	private static int calculateFps()
	{
		if (frameCount == 0L || requestCount == 0L || lastFrameTime - firstFrameTime == 0L)
			return 0;

		int frameRate = (int)(100000 * frameCount / (lastFrameTime - firstFrameTime));
		long requestRate = 100000 * requestCount / (lastFrameTime - firstFrameTime);
		frameCount = 0L;
		requestCount = 0L;
		firstFrameTime = lastFrameTime;
		return frameRate;
	}

	private static WindowManager windowManager;

	/**
	 * Also sets the static windowManager used by FloatClickListener. The four tool buttons report
	 * to this activity's onClick.
	 */
	private void initRightPanel()
	{
		windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		rightPanel = findViewById(R.id.ll_right_panel);
		rightToolsView = LayoutInflater.from(this).inflate(R.layout.remote_right_tools, null);
		rightPanel.addView(rightToolsView);
		closeButton = rightToolsView.findViewById(R.id.ib_remote_close);
		homeButton = rightToolsView.findViewById(R.id.ib_remote_home);
		backButton = rightToolsView.findViewById(R.id.ib_remote_back);
		rightButton = rightToolsView.findViewById(R.id.btn_remote_right);
		closeButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	/**
	 * The show animation slides the panel in from one own-width to the right while fading it in,
	 * and the hide animation does the reverse. Both take 50 ms, and fillBefore/fillAfter keep the
	 * start and end states applied.
	 */
	private void initAnimations()
	{
		showAnimation = new AnimationSet(false);
		hideAnimation = new AnimationSet(false);

		AlphaAnimation hideAlpha = new AlphaAnimation(1.0f, 0);
		TranslateAnimation hideTranslate = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		AlphaAnimation showAlpha = new AlphaAnimation(0.0f, 1.0f);
		TranslateAnimation showTranslate = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		hideAnimation.addAnimation(hideAlpha);
		hideAnimation.addAnimation(hideTranslate);
		showAnimation.addAnimation(showAlpha);
		showAnimation.addAnimation(showTranslate);

		hideAnimation.setDuration(50L);
		showAnimation.setDuration(50L);
		hideAnimation.setFillBefore(true);
		showAnimation.setFillBefore(true);
		hideAnimation.setFillAfter(true);
		showAnimation.setFillAfter(true);
	}

	private void initTextInput()
	{
		// After each edit, sends "<length before the change> <full text>" with flag 0. Example:
		// typing "b" after "a" sends "1 ab".
		editText.addTextChangedListener(new TextWatcher()
		{
			int lastLength = 0;
			@Override public void onTextChanged(CharSequence text, int start, int before, int count)
			{
			}

			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after)
			{
				lastLength = text.length();
			}

			@Override public void afterTextChanged(Editable s)
			{
				commandHandler.sendContent(lastLength + " " + s.toString(), 0);
			}
		});
		editText.setInterceptor(new FadingTextView.Interceptor()
		{
			@Override public boolean interceptKey(int keyCode, KeyEvent keyEvent)
			{
				return false;
			}

			// Committed text is sent as "0 <text>" with flag 1. Returning false lets the field
			// still process it, and interceptKey lets every key through.
			@Override public boolean interceptText(CharSequence charSequence)
			{
				commandHandler.sendContent("0 " + charSequence.toString(), 1);
				return false;
			}
		});
	}

	/**
	 * take() blocks until a frame is queued. The interrupt from stopDisplayThread throws out of
	 * take(); the empty catch swallows it and the loop then sees stopFlag.
	 */
	private void startDisplayThread()
	{
		displayThread = new Thread(new Runnable()
		{
			@Override public void run()
			{
				Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);

				while (!stopFlag)
				{
					try
					{
						if (frameQueue.size() > 1)
							Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");

						byte[] jpegData = frameQueue.take().toByteArray();
						// decodeByteArray returns null for data it cannot decode; handler message
						// 0 then skips setting the image, so the previous frame stays on screen.
						currentBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
						handler.sendEmptyMessage(0);
					} catch(Exception e)
					{
					}
				}
			}
		});
		displayThread.start();
	}

	/**
	 * The 100 ms timeout makes receive() return regularly so the loop can check stopFlag. The
	 * receive buffer is doubled for bursts of frame packets. If socket creation fails, the thread
	 * still starts but returns at once.
	 */
	private void startReceiving()
	{
		if (udpSocket == null)
		{
			try
			{
				udpSocket = new DatagramSocket();
				udpSocket.setSoTimeout(DEFAULT_TIMEOUT_MS);
				udpSocket.setReceiveBufferSize(udpSocket.getReceiveBufferSize() * 2);
				requestScreenCapture(udpSocket);
			} catch(SocketException e)
			{
				e.printStackTrace();
			}
		}

		receiveThread = new Thread(new Runnable()
		{
			@Override public void run()
			{
				Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);

				if (udpSocket == null)
					return;

				// handlePacket is given this buffer itself, and the next receive() overwrites it.
				byte[] packet = new byte[1450];
				// Until the first packet arrives, the loop re-sends a request every
				// DEFAULT_TIMEOUT_MS. After that, handler message 2 takes over the pacing and this
				// loop sends no more requests.
				boolean sntOnce = false;
				while (!stopFlag)
				{
					DatagramPacket dPacket = new DatagramPacket(packet, packet.length);
					if ((System.currentTimeMillis() - lastRequestTime >= DEFAULT_TIMEOUT_MS || lastRequestTime == 0L) && !sntOnce)
					{
						requestScreenCapture(udpSocket);
						lastRequestTime = System.currentTimeMillis();
					}
					try
					{
						udpSocket.receive(dPacket);
						// The first four bytes are a big-endian packet type; only type 1 is passed
						// on, and other types are logged and dropped.
						int type = JpgHelper.readInt(packet, 0);
						if(type == 1)
						{
							jpgHelper.handlePacket(null, packet);
						}
						else
							Log.d("TvMirror", "unkown package");
						if (!sntOnce)
						{
							if (!handler.hasMessages(2))
							{
								handler.sendEmptyMessage(2);
								sntOnce = true;
							}
						}
					}
					catch(Exception e)
					{
						// 接收超时属于正常情况，继续循环
					}
				}
			}
		});
		receiveThread.start();
	}

	/**
	 * Only signals and interrupts the thread; stopMirror is what waits for it to end.
	 */
	private void stopDisplayThread()
	{
		if (displayThread != null)
		{
			stopFlag = true;
			displayThread.interrupt();
		}
	}

	private void stopReceiveThread()
	{
		if (receiveThread != null)
		{
			stopFlag = true;
			receiveThread.interrupt();
		}
	}

	/**
	 * Does nothing if the thread is already running. Each queued event is sent as a RemoteMessage
	 * of type 257 to deviceIp on port 12305. An interrupt during take() ends the loop through the
	 * catch, and finally clears the field so the thread can be started again.
	 */
	void startSensorThread()
	{
		if (sensorThread != null)
			return;
		sensorThread = new Thread(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					while (!sensorThread.isInterrupted())
					{
						SensorEvent sensorEvent = sensorEventQueue.take();
						RemoteMessage message = new RemoteMessage(257);
						message.setSensorEvent(sensorEvent);
						message.setHost(deviceIp);
						message.setPort(12305);
						message.send();
					}
				} catch(Exception e)
				{
					e.printStackTrace();
				} finally
				{
					sensorThread = null;
				}
			}
		});
		sensorThread.start();
	}

	/**
	 * Registers or unregisters the listener and tells the device: 258/259 for the accelerometer,
	 * 260/261 for the gyroscope. A missing sensor or any other type sends nothing.
	 */
	void setSensorEnabled(int sensorType, boolean enabled)
	{
		RemoteMessage message = null;
		switch (sensorType)
		{
			case Sensor.TYPE_ACCELEROMETER:
				if (accelerometer == null)
					break;
				if (enabled)
				{
					message = new RemoteMessage(258);
					sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				} else
				{
					message = new RemoteMessage(259);
					sensorManager.unregisterListener(this, accelerometer);
				}
				break;
			case Sensor.TYPE_GYROSCOPE:
				if (gyroscope == null)
					break;
				if (enabled)
				{
					message = new RemoteMessage(260);
					sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
				} else
				{
					message = new RemoteMessage(261);
					sensorManager.unregisterListener(this, gyroscope);
				}
		}

		if (message != null)
		{
			message.setHost(deviceIp);
			message.setPort(12305);
			message.send();
		}
	}

	@Override public void onKeyDown2(Key.Code code)
	{

	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of cls forward and closes the activities
	 * above it.
	 */
	protected void openActivity(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Interrupting ends the sensor thread's take(). Each present sensor is then unregistered, and
	 * a disable message is sent for it.
	 */
	void stopSensors()
	{
		if (sensorThread != null)
			sensorThread.interrupt();
		setSensorEnabled(Sensor.TYPE_ACCELEROMETER,  false);
		setSensorEnabled(Sensor.TYPE_GYROSCOPE, false);
	}

	@Override public void onKeyMove(Key.Code code)
	{

	}

	/**
	 * Called again after a reconnect because each TouchHandler holds the commandHandler it was
	 * built with. Outside mirror mode it selects mode 0 and scale 1.5; onCreate sets mirror mode's
	 * values.
	 */
	void initTouchPads()
	{
		if (!mirrorStarted)
		{
			commandHandler.setMode(0);
			commandHandler.initScale(1.5F, 1.5F);
		}
		TouchHandler touchPadHandler = new TouchHandler(findViewById(R.id.touch_pad), commandHandler);
		TouchHandler slidePadHandler = new TouchHandler(findViewById(R.id.slide_pad), commandHandler);
		TouchHandler mirrorPadHandler = new TouchHandler(findViewById(R.id.full_touchPad_mouse), commandHandler);
		mirrorPadHandler.setTransferPosionFilter(new TouchHandler.TransferPosionFilter()
		{
			@Override public void filterTouch(MotionEvent motionEvent)
			{
				// When the image is not stretched, it is fitted to the view's width and centred,
				// so touches are shifted up by the top margin. Example: a 1920×1080 bitmap in a
				// 1280×800 view gives a height of 720 and a margin of 40; touch y 100 becomes 60,
				// and the scale is set to 1280×720.
				if (currentBitmap != null && currentBitmap.getWidth() > 0 && currentBitmap.getHeight() > 0)
				{
					if (fullTouchPadView.getScaleType() != ImageView.ScaleType.FIT_XY)
					{
						int viewWidth = fullTouchPadView.getWidth();
						int viewHeight = fullTouchPadView.getHeight();
						int height = currentBitmap.getHeight() * viewWidth / currentBitmap.getWidth();
						int diff = (viewHeight - height) / 2;
						commandHandler.setScale(1.0F, 1.0F, viewWidth, height);
						motionEvent.offsetLocation(0, -diff);
					}
				}
			}
		});
	}

	@Override public void onKeyUp2(Key.Code code)
	{
		int keyCode = code.getNumber();
		if (commandHandler != null)
		{
			commandHandler.sendKey(keyCode);
		}
	}

	/**
	 * stopFlag must be reset before the threads start, or both loops would exit at once.
	 */
	void startMirror()
	{
		if (!featureEnabled)
			return;
		stopFlag = false;
		startReceiving();
		startDisplayThread();
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Key code 66 is Enter: on its release it is forwarded, then the input field gives up
		// focus and the soft keyboard is closed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
		{
			commandHandler.sendKey(KeyEvent.KEYCODE_ENTER);
			editText.clearFocus();
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
		// Every key, Enter included, still goes through normal dispatch.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Removing message 2 first stops new capture requests. The join blocks the UI thread until the
	 * receive loop's current receive() returns, at most one 100 ms timeout.
	 */
	void stopMirror()
	{
		stopFlag = true;
		handler.removeMessages(2);
		stopReceiveThread();
		stopDisplayThread();
		try
		{
			// Waits until both loops have seen stopFlag, so that a restart right after cannot
			// leave them running beside the new ones.
			if (receiveThread != null)
				receiveThread.join();
			if (displayThread != null)
				displayThread.join();
		} catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	protected SoftDpad.DpadListener createDpadListener()
	{
		return new SoftDpad.DpadListener()
		{
			@Override public void onCenterClick()
			{
				if (commandHandler != null)
					commandHandler.sendKey(KeyEvent.KEYCODE_ENTER);
			}

			// Long presses are ignored, so each directional key is sent once, on a normal press.
			@Override public void onDpadKey(int keyCode, boolean longPress)
			{
				if (commandHandler != null && !longPress)
					commandHandler.sendKey(keyCode);
			}
		};
	}

	/**
	 * Runs on the UI thread, so both sleeps block it. Mouse-disable is sent twice 100 ms apart
	 * before mirroring stops. Only a launch with ACTION_MAIN clears the app's connection and
	 * opened file.
	 */
	@Override public void finish()
	{
		finishing = true;
		commandHandler.sendMouseEnable(0);

		try
		{
			Thread.sleep(100L);
		} catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		commandHandler.sendMouseEnable(0);
		stopMirror();
		if (getIntent().getAction() != null)
		{
			if (getIntent().getAction().equals(Intent.ACTION_MAIN))
			{
				try
				{
					Thread.sleep(30L);
				} catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				app.setConnection(null, null, 0);
				app.setFileOpened(null);
			}
		}

		if (vibrator != null)
			vibrator.cancel();

		if (udpSocket != null)
		{
			udpSocket.disconnect();
			udpSocket.close();
		}

		super.finish();
	}

	/**
	 * getCode maps by ordinal plus 100: VOICE_SEARCH is 100 and UNKNOWN is 101. fromCode returns
	 * UNKNOWN for any unmatched code, such as 7.
	 */
	private enum VoiceCommandType
	{
		VOICE_SEARCH,
		UNKNOWN;

		public int getCode()
		{
			return ordinal() + 100;
		}

		public static VoiceCommandType fromCode(int code)
		{
			for (VoiceCommandType voice : values())
				if (code == voice.getCode())
					return voice;
			return UNKNOWN;
		}
	}

	private enum ViewMode
	{
		TV(0, R.drawable.icon_04_touchpad_selector),
		TOUCHPAD(1, R.drawable.icon_04_buttons_selector);

		/**
		 * Page index passed to SlidingLayout.setCurrentPage.
		 */
		private final int code;
		private final int iconRes;

		private ViewMode(int code, int iconRes)
		{
			this.code = code;
			this.iconRes = iconRes;
		}
	}

	/**
	 * The constructor applies the starting mode at once. toggleMode alternates TV and TOUCHPAD,
	 * and each change moves the sliding layout to the mode's page and swaps the button icon.
	 */
	private static final class ModeSwitcher
	{
		private ViewMode mode;
		private final SlidingLayout slidingLayout;
		private final ImageButton modeButton;

		ModeSwitcher(ViewMode mode, SlidingLayout slidingLayout, ImageButton modeButton)
		{
			this.mode = mode;
			this.slidingLayout = slidingLayout;
			this.modeButton = modeButton;
			updateView();
		}

		void toggleMode()
		{
			setMode(ViewMode.TOUCHPAD.equals(this.mode) ? ViewMode.TV : ViewMode.TOUCHPAD);
		}

		void setMode(ViewMode mode)
		{
			this.mode = mode;
			updateView();
		}

		ViewMode getMode()
		{
			return this.mode;
		}

		void updateView()
		{
			slidingLayout.setCurrentPage(this.mode.code);
			this.modeButton.setImageResource(this.mode.iconRes);
		}
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	/**
	 * Request 20: a result with no deviceIp still closes the old socket but makes no new
	 * connection. The streams and the socket are closed in separate try blocks so one failure does
	 * not skip the rest.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 20)
		{
			// A cancel closes the remote, and an OK reconnects to the returned device.
			if (resultCode == RESULT_OK)
			{
				int port = data.getIntExtra("devicePort", 2012);
				String ip = data.getStringExtra("deviceIp");
				Socket socket = app.getSocket();
				if (socket != null)
				{
					try
					{
						socket.getOutputStream().close();
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						socket.getInputStream().close();
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						socket.close();
					} catch(Exception e)
					{
						e.printStackTrace();
					}

				}
				if (!TextUtils.isEmpty(ip))
				{
					try
					{
						socket = new Socket();
						socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
						// Reads time out after 6500 ms, following a 3000 ms connect timeout; the
						// port defaults to 2012 when the extra is absent.
						socket.setSoTimeout(3500 + 3000);
						app.setConnection(socket, ip, port);
						// A new CommandHanler is built for the new connection, and initTouchPads
						// rebinds the pads to it.
						commandHandler = new CommandHanler(app);
						initTouchPads();
					} catch(IOException e)
					{
						e.printStackTrace();
						Toast.makeText(this, R.string.device_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}
			else if(resultCode == RESULT_CANCELED)
				finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_remote_right:
				hidePanel(rightPanel);
				floatView.show();
				break;
			case R.id.ib_remote_back:
				commandHandler.sendKey(KeyEvent.KEYCODE_BACK);
				break;
			case R.id.ib_remote_close:
				RemoteMainActivity.this.finish();
				break;
			case R.id.ib_remote_home:
				commandHandler.sendKey(KeyEvent.KEYCODE_HOME);
				break;
		}
	}

	private boolean featureEnabled = true;

	/**
	 * The permitAll thread policy is set before anything else so the network calls made on the UI
	 * thread are allowed.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(threadPolicy);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remotemain);

		ActivityCollector.register(this);

		app = (ContextApp)getApplication();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		String features = app.getFeatures();

		if (!TextUtils.isEmpty(features))
		{
			// Only the first "sn=0x<hex>" match is read, and bit 0 sets featureEnabled; for
			// example, "sn=0x3" gives 3 & 1 = 1, so true. Parsing as a long and casting keeps the
			// low 32 bits. \w also matches non-hex characters such as 'g', which make parseLong
			// throw.
			String pattern = "sn=0x(\\w+)";
			Matcher matcher = Pattern.compile(pattern).matcher(features);
			while (matcher.find())
			{
				String hex = matcher.group(1);
				int feature = (int) Long.parseLong(hex, 16);
				if ((feature & 1) == 1)
					featureEnabled = true;
				else
					featureEnabled = false;
				break;
			}
		}

		featureEnabled = true;

		frameQueue = new ArrayBlockingQueue<>(2);
		jpgHelper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback()
		{
			// Only complete frames are kept. Each is copied into a stream sized to it, so the
			// queued frame does not share the helper's stream, and clear() before offer() keeps
			// only the newest.
			@Override public void onJpgComplete(int frameNumber, ByteArrayOutputStream bos, boolean complete, String ip)
			{
				if (complete)
				{
					ByteArrayOutputStream copy = new ByteArrayOutputStream(bos.size());
					try
					{
						bos.writeTo(copy);
					} catch(IOException e)
					{
						e.printStackTrace();
					}
					lastFrameTime = System.currentTimeMillis();
					if (firstFrameTime == 0L)
						firstFrameTime = System.currentTimeMillis();
					frameCount ++;
					lastFrameSize = copy.size();
					frameQueue.clear();
					frameQueue.offer(copy);
					lastSentTime = lastRequestTime;
				}
			}

			@Override public void onPacketReady(byte[] data, SocketAddress ipSocketAddr)
			{
			}
		});
		commandHandler = new CommandHanler(app);
		fullTouchPadView = findViewById(R.id.full_touchPad_mouse);
		mirrorMode = false;
		touchPadArrow = findViewById(R.id.touch_pad_arrow);
		// A mirror launch forces landscape, scale 1.0 and mode 1, which initTouchPads then leaves
		// unchanged.
		mirrorStarted = getIntent().getBooleanExtra("startMirror", false);
		if (mirrorStarted)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			commandHandler.initScale(1.0F, 1.0F);
			commandHandler.setMode(1);
			mirrorMode = true;
			if (featureEnabled)
				findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
		}

		// initRightPanel runs before onResume needs windowManager, and initTouchPads needs the
		// commandHandler created above.
		initRightPanel();
		initAnimations();
		initTouchPads();

		deviceIp = app.getIp();
		sensorEventQueue = new ArrayBlockingQueue<>(SENSOR_QUEUE_SIZE);
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		editText = findViewById(R.id.pesudo_edittest);
		initTextInput();
		keyListener = new UdpResponder(12305, "keyBoardListenerSocket");
		keyListener.setListener(new UdpResponder.ResponseListener()
		{
			@Override public void onResponse(IncomingPacket packet)
			{
				// Command 1536 opens the keyboard through handler message 3; any other type hides
				// it.
				RemoteMessage message = new RemoteMessage(packet);
				int command = message.getType();
				if (command == 1536)
					handler.sendEmptyMessage(3);
				else
				{
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		});
		keyListener.startThread();
		rootView = findViewById(R.id.root_mirror_tv);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override public void onGlobalLayout()
			{
				// A gap of more than 100 px between the window root and this view is taken to mean
				// the soft keyboard is shown.
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				keyboardVisible = (heightDiff > 100);
			}
		});
		// Only the accelerometer is switched on here, and onSensorChanged queues only
		// accelerometer events.
		setSensorEnabled(Sensor.TYPE_ACCELEROMETER, true);
		startSensorThread();
	}

	@Override protected void onPause()
	{
		if (mirrorMode)
			stopMirror();
		if (floatView != null)
			floatView.remove();
		super.onPause();
	}

	/**
	 * Stopping before starting ends any threads still running, so startMirror runs with stopFlag
	 * reset. The float view is fetched and given a new click listener on every resume, and it
	 * stays hidden while the panel is visible.
	 */
	@Override protected void onResume()
	{
		if (mirrorMode)
		{
			stopMirror();
			startMirror();
		}
		floatView = MinimumFloatView.getInstance();
		floatView.attach(this);
		floatWindowParams = floatView.getFloatWindowParams();
		floatClickListener = new FloatClickListener();
		floatView.setMyImageviewClickListener(floatClickListener);
		if (rightPanel != null)
		{
			if (rightPanel.getVisibility() == View.VISIBLE)
				floatView.hide();
		}
		super.onResume();
	}

	@Override public void onSensorChanged(SensorEvent sensorEvent)
	{
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// When the queue is full, the oldest event is dropped so the new one fits.
			if (sensorEventQueue.size() >= SENSOR_QUEUE_SIZE)
			{
				sensorEventQueue.poll();
			}
			sensorEventQueue.offer(sensorEvent);
		}
	}

	private FloatClickListener floatClickListener;
	private Vibrator vibrator;

	/**
	 * Stops the key listener, the sensors and any pending capture requests; mirroring itself is
	 * stopped by onPause and finish.
	 */
	@Override public void onDestroy()
	{
		if (keyListener != null)
			keyListener.stopThread();
		stopSensors();
		handler.removeMessages(2);
		ActivityCollector.unregister(this);
		super.onDestroy();
	}

	@Override public boolean onKeyDown(int keycode, KeyEvent keyEvent) {
		// 音量调节
		if(keycode == KeyEvent.KEYCODE_VOLUME_DOWN || keycode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (commandHandler != null)
				commandHandler.sendKey(keycode);
			return true;
		}
		return super.onKeyDown(keycode, keyEvent);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
	{
		if (keyCode == KeyEvent.KEYCODE_DEL)
			commandHandler.sendKey(keyCode);


		// Releasing Back closes the remote. Returning true for every key-up stops the system from
		// handling any of them.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
			RemoteMainActivity.this.finish();

		return true;
	}
}
