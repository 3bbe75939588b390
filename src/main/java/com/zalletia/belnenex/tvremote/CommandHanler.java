/*
 * Turns phone-side input into text messages for a remote peer: key presses, touches, slides,
 * air-mouse and gyroscope moves, drawing and pen settings, and app, browser, voice and volume
 * requests. Most messages are written straight to the socket held by the application object, while
 * eraser and clear go through MsgPassService as an intent extra. Each message is a type tag and
 * its fields, each on a CRLF-ended line, and a blank line closes it. Touch coordinates are
 * multiplied by scaleX and scaleY, which initScale or setScale derive from the target resolution
 * and the local screen or view size. Every socket write sits in a try that prints the failure and
 * drops the message, so callers never see an error.
 */
package com.zalletia.belnenex.tvremote;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MimeUtil;
import com.zalletia.belnenex.URLHelper;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class CommandHanler {
	/**
	 * These exact strings go on the first line of each message, so changing one changes what is
	 * sent.
	 */
	private static final String KEY_EVENT = "KEYEVENT";
	private static final String TOUCH_EVENT = "TOUCHEVENT";
	private static final String CONTENT_EVENT = "CONTENT";
	private static final String SWITCH_EVENT = "SWICHEVENT";
	private static final String MOUSE_ENABLE_EVENT = "MOUSEENABLEEVENT";
	private static final String START_BROWSER_EVENT = "STARTBROWSEREVENT";
	private static final String SET_MUTE_EVENT = "SETMUTEEVENT";
	private static final String GET_FB_INFO = "GETFBINFO";
	private static final String START_APP_EVENT = "STARTAPPEVNET";
	private static final String AIR_MOUSE_EVENT = "AIRMOUSEEVNET";
	private static final String AIR_CLICK_EVENT = "AIRCLICKEVENT";
	private static final String GYROSCOPE_EVENT = "GYROSCOPEEVENT";
	private static final String MIRROR_TOUCH_EVENT = "MIRRORTOUCHEVENT";
	private static final String SLIDE_EVENT = "SLIDEEVENT";
	private static final String START_IFLYTEK_VOICE = "STARTIFLYTEKVOICE";
	private static final String STOP_IFLYTEK_VOICE = "STOPIFLYTEKVOICE";
	private static final String TOUCH_LOG_PRESS = "TOUCHLOGNPRESS";
	private static final String DRAW_EVENT = "DRAW";

	/**
	 * Shared by sendAirMouse, sendGyroscope, sendSlide and sendTouch in mode 1, so a move of one
	 * kind can cause a move of another kind to be dropped within 55 ms.
	 */
	private long lastSendTime = 0;
	/**
	 * Local coordinates are multiplied by these, and the default of 1 passes them through
	 * unchanged until initScale or setScale runs.
	 */
	float scaleX = 1;
	float scaleY = 1;
	/**
	 * Default target resolution; initScale asks the peer for it only when neither value is
	 * positive.
	 */
	int targetWidth = 1280, targetHeight = 720;
	
	private Context context;
	/**
	 * Decremented by the background size query and never reset, so all initScale calls together
	 * get three attempts.
	 */
	private int retryCount = 3;
	private ContextApp app;
	/**
	 * Chooses the touch message tag and whether touch moves are throttled; setMode changes it.
	 */
	private int mode = 0; //0-touch, 1-mirror touch
	/**
	 * Used only as a plain monitor through synchronized, so two background queries cannot
	 * interleave their socket reads.
	 */
	private final Lock lock = new ReentrantLock();

	public CommandHanler(ContextApp app) {
		this.app = app;
		this.context = app.getApplicationContext();
	}
	
	/**
	 * Hands the text to MsgPassService through the "command" extra instead of the socket;
	 * sendEraser and sendClear use this path.
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(context, MsgPassService.class);
		intent.putExtra("command", command);
		context.startService(intent);
	}

	/**
	 * Returns 1, the value of ORIENTATION_PORTRAIT, for every state that is not landscape,
	 * including undefined.
	 */
	private int getOrientation(){
		int orientation = 1;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			orientation = Configuration.ORIENTATION_LANDSCAPE;  //横屏
		}
		return orientation;
	}
	/**
	 * Reads and discards all pending input; the IOException is swallowed because a timeout is the
	 * normal way out of the loop.
	 */
	void drainSocket(){
		if(app.getSocket() != null){
			byte[] buff = new byte[1024];
			try {
				do {
					// The timeout is set before every read so that an idle socket ends the drain
					// loop through SocketTimeoutException; a closed stream ends it as well. It also
					// stays in force for reads made later on the same socket.
					app.getSocket().setSoTimeout(500);
				} while (app.getSocket().getInputStream().read(buff) != -1);
			}catch (IOException e){
				
			}
		}
	}
	
	
	@TargetApi(17)
	public void initScale(float factorX, float factorY) {
		scaleX = factorX;
		scaleY = factorY;
		if(targetWidth > 0 && targetHeight > 0){
			WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			try  {
				int screenWidth;
				int screenHeight;
				
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					//get real metrics
					Point realSize = new Point();
					// getRealSize exists from API 17; older devices take the metrics below.
					screenHeight = 1;
					// The starting value of 1 keeps the divisors non-zero if getRealSize is
					// missing, which leaves the scale at factor * target.
					screenWidth = 1;
					try{
						wm.getDefaultDisplay().getRealSize(realSize);
						screenWidth = realSize.x;
						screenHeight = realSize.y;
					}catch(NoSuchMethodError e){}
					
					
				}else {
						DisplayMetrics dm = new DisplayMetrics();
						wm.getDefaultDisplay().getMetrics(dm);
						screenWidth = dm.widthPixels;
						screenHeight = dm.heightPixels;
				}				
				//use the longer side as width
				if(screenWidth < screenHeight){
					int tmp = screenWidth;
					screenWidth = screenHeight;
					screenHeight = tmp;
				}
				scaleX = scaleX * targetWidth / screenWidth;
				scaleY = scaleY * targetHeight / screenHeight;
				} catch (Exception e) {
				e.printStackTrace();
				}
		}
		else{
			//try to get information from server
			Thread getParameter = new Thread() {
				public void run() {
					synchronized (lock) {
						// Rechecked under the monitor because another thread may already have
						// filled the size; returning here leaves scaleX and scaleY at the raw
						// factors set above.
						if(targetWidth > 0 || targetHeight > 0){
							return;
						}	
						// This path uses getMetrics without the longer-side swap, so the result
						// depends on the current orientation.
						WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics dm = new DisplayMetrics();
						wm.getDefaultDisplay().getMetrics(dm);
						int screenWidth = dm.widthPixels;
						int screenHeight = dm.heightPixels;
						// The query is the tag, a line holding 1, and the closing blank line.
						String query = GET_FB_INFO + "\r\n1\r\n\r\n";
						boolean success = false;
						// A null socket still uses an attempt, because continue goes back to the
						// condition that decrements retryCount.
						while(!success && retryCount-- > 0){
							try {
								// Throws away stale bytes first so the next read sees only the
								// reply to this query. The loop exits when a read fails, which
								// includes the 500 ms timeout, or when the stream has ended, so
								// each call blocks for at least half a second while the peer stays
								// connected.
								drainSocket();
								Socket socket = app.getSocket();
								if(socket == null){
									continue;
								}
								socket.getOutputStream().write(query.getBytes());
								socket.getOutputStream().flush();
								byte[] buff = new byte[64];
								// A single read of up to 64 bytes must hold the whole reply, width
								// and height on the first two lines; for example
								// "1920\r\n1080\r\n\r\n" sets 1920 by 1080.
								int ret = socket.getInputStream().read(buff);
								if (ret > 0) {
									String data = new String(buff);
									String[] lines = data.split("\r\n");
									try{
										// The pattern also matches an empty first line, and then
										// parseInt throws; that and a missing second line are
										// caught below and count as a failed attempt.
										if(isNumeric(lines[0])){
											targetWidth = Integer.parseInt(lines[0]);
											targetHeight = Integer.parseInt(lines[1]);
											success = true;
										}	
									}catch(Exception e){
										e.printStackTrace();
									}
									
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// If all attempts failed, a size still at zero falls back to 1280x720
						// before the scale is computed.
						if(targetWidth == 0 || targetHeight == 0){
							targetWidth = 1280;
							targetHeight = 720;
						}
						scaleX = scaleX * targetWidth / screenWidth;
						scaleY = scaleY * targetHeight / screenHeight;
					}
				}
			};
			getParameter.start();
		}
		
	}
	
	/**
	 * Only ACTION_MOVE is throttled, so down and up always go out. x and y are sent unscaled, one
	 * per line, followed by the action.
	 */
	public void sendAirMouse(float x,float y, int action) { 
		Socket socket = app.getSocket();
		if(action == MotionEvent.ACTION_MOVE){
			if ((System.currentTimeMillis() - lastSendTime) > 55) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		if (socket != null) {
			String content = AIR_MOUSE_EVENT + "\r\n" + 
								x + "\r\n" +
								y + "\r\n" + 
								action +  "\r\n\r\n";
			try {
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same formula as initScale but divides by the view size. Example: factors 1, target 1280x720,
	 * view 640x360 gives scales 2.0 and 2.0.
	 */
	public void setScale(float factorX, float factorY, int viewWidth, int viewHeight){
		scaleX = factorX;
		scaleY = factorY;
		scaleX = 1.0f * scaleX * targetWidth / viewWidth;
		scaleY = 1.0f * scaleY * targetHeight / viewHeight;
	}

	public void sendMouseEnable(int method) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String content = MOUSE_ENABLE_EVENT + "\r\n" + 
									method + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Style and value are sent on separate lines.
	 */
	public void sendPenStyle(int style, int value){
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String content = "PEN_STYLE" + "\r\n" +
						style + "\r\n" +
						value + "\r\n\r\n";
				OutputStream output = socket.getOutputStream();
				output.write(content.getBytes());
				output.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Path, direction and hash share one line, separated by spaces, and the path is the external
	 * storage root.
	 */
	public void sendAuth(int direction, String hash) {
		Socket socket = app.getSocket();
		if (socket != null) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			String content = "auth\r\n" + path + " " + direction + " " + hash + "\r\n\r\n";
			try {
				socket.getOutputStream().write(content.getBytes());
				app.getSocket().getOutputStream().flush();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * In mode 1 moves are throttled; in mode 0 every move is sent. getAction keeps the
	 * pointer-index bits, so multi-touch down and up codes are sent with those bits included.
	 */
	public void sendTouch(MotionEvent event) {
		StringBuilder command = new StringBuilder();
		int mask = event.getAction();
		String prefix = mode == 1 ? MIRROR_TOUCH_EVENT : TOUCH_EVENT;
		command.append(prefix + "\r\n" + mask);
		if(mask == MotionEvent.ACTION_MOVE && mode == 1){
			if ((System.currentTimeMillis() - lastSendTime) > 55) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		command.append("\r\n" + "[");
		// Each pointer becomes "={x,y}" inside brackets. Example: pointers at (100,50) and
		// (200,80) with both scales 0.5 give "[={50.0,25.0}={100.0,40.0}]".
		for (int i = 0; i < event.getPointerCount(); i++) {
			command.append("={" + (event.getX(i) * scaleX) + ","
					+ (event.getY(i) * scaleY) + "}");
		}
		command.append("]" + "\r\n\r\n");

		Socket socket = app.getSocket();
		try {
			if (socket != null) {
				socket.getOutputStream().write(command.toString().getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The direction line comes before the action, and moves are throttled whatever the mode.
	 */
	public void sendSlide(MotionEvent event, int direction) {
		StringBuilder command = new StringBuilder();
		int mask = event.getAction();
		command.append(SLIDE_EVENT + "\r\n" + direction);
		command.append("\r\n" + mask);
		if(mask == MotionEvent.ACTION_MOVE){
			if ((System.currentTimeMillis() - lastSendTime) > 55) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		command.append("\r\n" + "[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			command.append("={" + (event.getX(i) * scaleX) + ","
					+ (event.getY(i) * scaleY) + "}");
		}
		command.append("]" + "\r\n\r\n");
		Socket socket = app.getSocket();
		try {
			if (socket != null) {
				socket.getOutputStream().write(command.toString().getBytes());
				socket.getOutputStream().flush();
			}

		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Maps only the first pointer, directly by target over view size, without scaleX or scaleY,
	 * which are only logged. Example: x 320 in a 640-wide view with target width 1280 sends 640.0.
	 */
	public void sendPaint(MotionEvent event, int viewWidth, int viewHeight){
		int action = event.getAction();
		float x = event.getX() * targetWidth / viewWidth;
		float y = event.getY() * targetHeight / viewHeight;
		Log.e("PaintLog", "sendPaintMessage, x = " + event.getX() + "-" + event.getY() + ", scaleFactor = " + scaleX + "-" + scaleY+ ", targetWidth = " + targetWidth + "-" + targetHeight+ ", viewWidth = " + viewWidth+ "-" + viewHeight);

		try{
			Socket socket = app.getSocket();
			if (socket != null) {
				String content = "PAINT_MSG" + "\r\n" + action + " " + x + " " + y + "\r\n\r\n";
				OutputStream output = socket.getOutputStream();
				output.write(content.getBytes());
				output.flush();
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * The path is passed through URLHelper.encodePath and followed on the same line by the type
	 * MimeUtil gives for it.
	 */
	public void sendOpenFile(File file) {
		Socket socket = app.getSocket();
		if (socket != null) {
			String path = file.getAbsolutePath();
			String content = "Openfile\r\nOpen " + URLHelper.encodePath(path) + " " + MimeUtil.getMimeType(path)
					+ "\r\n\r\n";
			DebugLog.logError("send: " + content);
			try {
				socket.getOutputStream().write(content.getBytes());
				app.getSocket().getOutputStream().flush();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The content is inserted as given, after the type line.
	 */
	public void sendContent(String content, int type) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String txt = "CONTENT" + "\r\n" + type + "\r\n" + content + "\r\n\r\n";
				socket.getOutputStream().write(txt.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts scaleX and scaleY at the front of the caller's list, and the list keeps them
	 * afterward. A list that rejects add throws before the try. Example: [1.0, 2.0] with scales
	 * 0.5 and 0.6 sends "[0.5, 0.6, 1.0, 2.0]".
	 */
	public void sendPoints(List<Float> list){
		list.add(0, scaleX);
		list.add(1, scaleY);
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String content = "POINTS" + "\r\n" + list + "\r\n\r\n";
				OutputStream output = socket.getOutputStream();
				output.write(content.getBytes());
				output.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The boolean is sent as the text true or false.
	 */
	public void sendIsPaint(boolean isPaint){
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String content = "IS_PAINT" + "\r\n" + isPaint + "\r\n\r\n";
				OutputStream output = socket.getOutputStream();
				output.write(content.getBytes());
				output.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts only unsigned digit strings, and the empty string too; the pattern is compiled again
	 * on every call.
	 */
	public boolean isNumeric(String str){
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}
	
	/**
	 * The payload is always 1.
	 */
	public void startBrowser() {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				socket.getOutputStream().write((START_BROWSER_EVENT + "\r\n1" + "\r\n\r\n").getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout and shared throttle as sendAirMouse, with a different tag.
	 */
	public void sendGyroscope(float x,float y, int action) { 
		Socket socket = app.getSocket();
		if(action == MotionEvent.ACTION_MOVE){
			if ((System.currentTimeMillis() - lastSendTime) > 55) {
				lastSendTime = System.currentTimeMillis();
			} else {
				return;
			}
		}
		if (socket != null) {
			String content = GYROSCOPE_EVENT + "\r\n" + 
								x + "\r\n" +
								y + "\r\n" + 
								action +  "\r\n\r\n";
			try {
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The field is stored before sending, so the local mode changes even when there is no socket.
	 */
	public void setMode(int mode) {	
		this.mode = mode;
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String content =  SWITCH_EVENT + "\r\n"  
										+ mode + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Sends the first pointer only, scaled and never throttled, in the same bracket form as
	 * sendTouch.
	 */
	public void sendTouchLogPress(MotionEvent event){
		StringBuilder command = new StringBuilder();
		command.append(TOUCH_LOG_PRESS + "\r\n" + "[");

		command.append("={" + (event.getX() * scaleX) + ","
				+ (event.getY() * scaleY) + "}");

		command.append("]" + "\r\n\r\n");
		Socket socket = app.getSocket();
		try {
			if (socket != null) {
				socket.getOutputStream().write(command.toString().getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public void startApp(String pkgName){
		try{
			Socket socket = app.getSocket();
			if (socket != null) {
				// The package name goes on its own line.
				String content = START_APP_EVENT + "\r\n" + pkgName +  "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Routed through sendCommand, not the socket.
	 */
	public void sendEraser(boolean isEraser){
		sendCommand("ERASER" + "\r\n" + isEraser + "\r\n\r\n");
	}

	public void startVoice(){
		try{
			Socket socket = app.getSocket();
			if (socket != null) {
				// The second line is a fixed word, not a parameter.
				String content = START_IFLYTEK_VOICE + "\r\n" + "belnenex" +  "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void sendKeyLongPress(int keyCode){
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// The third line, "longpress", is what sets this message apart from the two-field
				// message of sendKey.
				String content = KEY_EVENT + "\r\n" + keyCode + "\r\n"+"longpress"+"\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void uninstallApp(String pkgName){
		Socket socket = app.getSocket();
		if(socket != null){
			try {
				// The package name goes on its own line after the lowercase tag.
				String content = "uninstallApp\r\n" + pkgName + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public void sendClear(boolean isClear){
		// Also routed through sendCommand, not the socket.
		sendCommand("CLEAR" + "\r\n" + isClear + "\r\n\r\n");
		Log.d("belnenex", "send clear event........................");
	}

	public void stopVoice(){
		try{
			Socket socket = app.getSocket();
			if (socket != null) {
				// Same fixed second line as startVoice.
				String content = STOP_IFLYTEK_VOICE + "\r\n" + "belnenex" +  "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void sendKey(int keyCode) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// Sends only the key code.
				String content = KEY_EVENT + "\r\n" + keyCode + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setMute() {

		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// Always sends 1; no value here clears mute.
				String content =  SET_MUTE_EVENT + "\r\n1" + "\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This mode parameter only goes into the message and does not change the touch mode field.
	 */
	public void sendDraw(int mode){
		Log.e("PaintLog", "sendDRAW, mode = " + mode);
		try {

			Socket socket = app.getSocket();
			if (socket != null) {

				String content = DRAW_EVENT + "\r\n" + mode
						+"\r\n\r\n";
				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendAirClick() {
		
		Socket socket = app.getSocket();

		// The socket is taken before locking, and the lock on app orders this write only against
		// other code that synchronizes on app, which no other method here does.
		synchronized (app) {
			if (socket != null) {
				String content = AIR_CLICK_EVENT + "\r\n" + "1" +  "\r\n\r\n";
				try {
					socket.getOutputStream().write(content.getBytes());
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void sendPenColor(int color){
		try{
			Socket socket = app.getSocket();
			if (socket != null) {
				// The color int is sent in decimal, so an opaque ARGB value such as 0xFFFF0000
				// goes out as -65536.
				String content = "PEN_COLOR" + "\r\n" + color + "\r\n\r\n";
				OutputStream output = socket.getOutputStream();
				output.write(content.getBytes());
				output.flush();
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	public void sendPenSize(int size){
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// An extra CRLF follows the closing blank line.
				String content = "PEN_SIZE" + "\r\n" + size + "\r\n\r\n" + "\r\n";
				OutputStream outputStream = socket.getOutputStream();
				outputStream.write(content.getBytes());
				outputStream.flush();
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	public void setVolume(int volume) {
		if(app.getSocket() != null){
			try {
				// A single line holds the word setVolume and the value, separated by a space.
				String content =  "MediaControl\r\n" + "setVolume " + volume + "\r\n\r\n";
				app.getSocket().getOutputStream().write(content.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
