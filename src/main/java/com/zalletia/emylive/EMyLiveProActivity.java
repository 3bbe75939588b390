/*
 * Streams the camera preview as JPEG frames over UDP to the IP held by the application object,
 * with optional audio, torch, camera switching, pinch zoom and a one-shot photo save. onResume
 * opens a camera and, while paused with an IP known, calls startStreaming: it sends a start
 * request through a SocketManager, opens a datagram socket and starts CaptureThread. The preview
 * callback keeps only the newest frame in latestFrame; the thread compresses it and hands it to
 * the PacketAssembler, whose listener sends each chunk as a datagram. A save request sets
 * isCapture, so the thread writes one frame to DCIM/Camera; the main-thread handler then sends
 * auth and file-list messages on the app socket and opens the remote activity. finish stops the
 * threads, releases the Wi-Fi lock and repeats the finish request before stopping the socket
 * client.
 */
package com.zalletia.emylive;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zalletia.escreen.BelneNexConstants;
import com.zalletia.escreen.util.CompleteCallback;
import com.zalletia.escreen.util.PacketAssembler;
import com.zalletia.escreen.util.ProgressCallback;
import com.zalletia.escreen.util.WifiStateReceiver;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.tvremote.RemoteMainActivityPro;
import com.zalletia.utils.DeviceConstants;
import com.belnenex.cvte.client.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.NeedsPermission;
import unnamed.SocketManager;

@RuntimePermissions
@SuppressLint("NewApi")
public class EMyLiveProActivity extends Activity implements SensorEventListener,
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		ProgressCallback, CompleteCallback {

	/**
	 * Application object that supplies the IP, the HTTP and speaker ports, and the control socket
	 * used by sendAuth and sendFileList.
	 */
	private ContextApp app;
	public static final String OPEN_IMAGES_TAG = "OpenImages";
	public static final int MAX_RETRY = 5;
	public static final String CRLF = "\r\n";
	public static final String HEADER_END = "\r\n\r\n";
	private static final String TAG = "EMyLiveActivity";
	private SensorManager sensorManager;
	private Sensor sensor;

	/**
	 * Acquired in onCreate if not already held, and released in finish.
	 */
	private WifiManager.WifiLock wifiLock;

	// -----camera-------------------------------//
	private static Camera camera;
	private SurfaceView cameraView;
	/**
	 * JPEG quality (0-100) passed to compressToJpeg for every streamed frame and the saved photo.
	 */
	private int jpegQuality = 70;
	/**
	 * Overwritten by configureCamera with the chosen preview size. The preview callback and
	 * captureJpeg use these values as the frame dimensions, so they must match the size set on the
	 * camera.
	 */
	private int previewWidth = 320;
	private int previewHeight = 240;
	private SurfaceHolder holder;
	private ImageView speaker;
	private ImageView light;
	private ImageView image_switch;
	private ImageView image_save;
	private View bottom_bar;
	private View root_view;
	/**
	 * Static, so a new instance of the activity can stop a thread left running by an earlier one
	 * (see onResume).
	 */
	private static CaptureThread captureThread;
	private static AudioSendThread audiosend = null;
	/**
	 * True while no capture thread is streaming. startStreaming builds the socket and thread only
	 * when it is true, then clears it. The thread sets it on exit, and finish sets it too.
	 */
	private volatile boolean isPause = true;// 子线程是否被暂停
	/**
	 * Holds up to 10 progress values. onProgress offers into it, and CaptureThread polls it with a
	 * 60 ms timeout. An offer wakes the thread early, and a full queue silently drops the value.
	 */
	private BlockingQueue<Integer> socketMsgs;
	private PacketAssembler streamer = new PacketAssembler();
	/**
	 * Scratch buffer handed to every streamer.sendPackets call.
	 */
	private byte[] sndBuffer = new byte[BelneNexConstants.PACKET_SIZE_LARGE];
	private static DatagramSocket socket = null;
	private InetAddress destAddress;
	private static SocketManager mSockClient;
	private WifiStateReceiver mReceiver;
	private boolean voice = false;
	private boolean flash = false;
	private boolean isFront = false;
	private boolean isSwitchCameraSupport = false;
	private volatile boolean isCapture = false;
	private final int FrameSkip_normal = 3;
	/**
	 * Set to FrameSkip_normal when the camera is switched. CaptureThread tests FrameSkip-- > 0, so
	 * a value of 3 drops three frames (3, 2, 1) before the next one is sent.
	 */
	private volatile int FrameSkip = 0;
	/**
	 * While false, finish sends the ScreenCap finish request four times.
	 */
	private boolean finishSocket = false;
	/**
	 * Written on the camera callback thread and read by CaptureThread. Set to null in
	 * surfaceDestroyed, which makes captureJpeg return null and the thread send the standby image
	 * instead.
	 */
	private YuvImage latestFrame;
	/**
	 * Volatile because CaptureThread reads it to look up the sensor orientation for the frame
	 * rotation.
	 */
	private volatile int cameraID = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Device orientation snapped to 0, 90, 180 or 270 by smoothRotation. lastDeviceRotation holds
	 * the last raw reading that counted as a jump.
	 */
	private int deviceRotation = 0;
	private int lastDeviceRotation = 0;
	private OrientationTracker myOrientationListener;
	/**
	 * Runs on the main thread. What 0 sends auth and shows the saved path. What 1 sends the saved
	 * file as a one-item list, opens the remote activity and finishes. What 2 reports a failed
	 * save. CaptureThread posts these after a capture.
	 */
	private Handler mHandle = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Sends auth with the HTTP port and a fixed password string ahead of the file
				// list, which is posted 50 ms later.
				sendAuth(app.getHttpPort(), "onelong");
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				File file = new File((String) msg.obj);
				String dirPath = file.getParent();
				File dirFile = new File(dirPath);
				File[] files = dirFile.listFiles();
				List<String> imgs = new ArrayList<String>();
				// Only the saved file goes into the list, so the selected index size() - 1 is 0.
				imgs.add(file.getName());
				sendFileList(dirPath, imgs, imgs.size() - 1);
				// Opens the remote activity with startMirror set. The finish call that follows
				// stops the capture thread and the stream.
				Intent mirrorIntent = new Intent(EMyLiveProActivity.this,
						RemoteMainActivityPro.class);
				mirrorIntent.putExtra("startMirror", true);
				startActivity(mirrorIntent);
				finish();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.live_photo_failed,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Writes the text "auth", CRLF, the external storage path, a space, the port, a space and the
	 * password, then a blank line, on the app's control socket. Does nothing if there is no
	 * socket, and logs any exception.
	 */
	private void sendAuth(int port, String pwd) {
		Socket s = app.getSocket();
		if (s != null) {
			try {
				String str = "auth" + CRLF
						+ Environment.getExternalStorageDirectory().getAbsolutePath() + " "
						+ port + " " + pwd + HEADER_END;
				s.getOutputStream().write(str.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a payload of CRLF-separated lines: the encoded directory, the encoded thumbnail
	 * directory, the selected index and the encoded List.toString() of the names (for example
	 * "[a.jpg]"), ending in a blank line. The payload is sent in 1024-character chunks, each
	 * prefixed with the OpenImages tag, the chunk index and the chunk total.
	 */
	private void sendFileList(String currentDirPath, List<String> filenames,
			int selected) {
		Socket s = app.getSocket();
		if (s == null) {
			return;
		}

		try {
			String list = URLHelper.encodePath(currentDirPath) + CRLF
					+ URLHelper.encodePath(DeviceConstants.THUMBNAIL_DIR) + CRLF + selected
					+ CRLF + URLHelper.encodePath(filenames.toString()) + CRLF
					+ CRLF;
			// For a payload of 1500 characters this gives 2 chunks: characters 0-1023 and
			// 1024-1499. A payload of exactly 2048 gives 3 chunks, and the last one is an empty
			// substring.
			int chunkTotal = (list.length() / 1024) + 1;
			for (int i = 0; i < chunkTotal; i++) {
				// The last chunk gets no trailing CRLF CRLF because the payload already ends with
				// one.
				if (i == chunkTotal - 1) {
					String str = OPEN_IMAGES_TAG + CRLF + i + CRLF + chunkTotal
							+ CRLF + list.substring(i * 1024, list.length());
					s.getOutputStream().write(str.getBytes());
					s.getOutputStream().flush();
				} else {
					String str = OPEN_IMAGES_TAG + CRLF + i + CRLF + chunkTotal
							+ CRLF + list.substring(i * 1024, i * 1024 + 1024)
							+ CRLF + CRLF;
					s.getOutputStream().write(str.getBytes());
					s.getOutputStream().flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the array from available(), fills it with a single read and copies it through a
	 * ByteArrayOutputStream. Closes the input stream, and returns null if an IOException occurs.
	 */
	private byte[] readStream(InputStream inputStream) {
		byte[] buffer = null;
		try {
			byte[] data = new byte[inputStream.available()];
			inputStream.read(data);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			outStream.write(data);
			buffer = outStream.toByteArray();
			outStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Returns the sensor mounting angle in degrees from CameraInfo.
	 */
	public static int getCameraOrientation(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.orientation;
	}

	/**
	 * Gives the display rotation that makes the preview upright. For a back camera mounted at 90°
	 * with the display at 0°, (90 - 0 + 360) % 360 = 90. For a front camera at 270° with the
	 * display at 0°, (270 + 0) % 360 = 270, and the mirror compensation (360 - 270) % 360 gives
	 * 90.
	 */
	public static int calculateCameraRotation(int deviceOrientation,
			int cameraId) {
		int rotation;

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (cameraInfo.orientation - deviceOrientation + 360) % 360;
		} else { // front-facing
			rotation = (cameraInfo.orientation + deviceOrientation) % 360;
			rotation = (360 - rotation) % 360;
		}

		return rotation;
	}

	/**
	 * Snaps an orientation to the nearest multiple of 90, with hysteresis. Example: old 90, new
	 * 130: the difference is 40, which is under 50, so 90 is kept. Old 90, new 150: the difference
	 * is 60, so (150 + 45) / 90 * 90 = 180. An old value of -1 always snaps.
	 */
	public static int smoothRotation(int newRotation, int oldRotation) {
		int diff;
		boolean update = true;

		if (oldRotation != -1) {
			diff = Math.abs(newRotation - oldRotation);
			// Takes the shorter way around the circle, so new 350 against old 0 gives a difference
			// of 10, not 350.
			diff = Math.min(diff, 360 - diff);
			if (diff < 50) { // 100 Degrees hysteresis
				update = false;
			}
		}

		if (update) {
			newRotation += 45;
			newRotation = (newRotation / 90) * 90;
			newRotation = newRotation % 360;
		} else {
			newRotation = oldRotation;
		}

		return newRotation;
	}

	 /**
	  * Feeds raw sensor orientations into deviceRotation, which CaptureThread reads to rotate
	  * frames.
	  */
	 private class OrientationTracker extends OrientationEventListener {
		 public OrientationTracker(Context context) {
			 super(context);
		 }
		 public OrientationTracker(Context context,int rate) {
			 super(context,rate);
		 }
		  
		 @Override
		 public void onOrientationChanged(int orientation) {
			 // A reading more than 44° from the last stored jump is stored and otherwise ignored.
			 // Only readings close to it reach smoothRotation. Example: stored 0, reading 30 is
			 // applied; reading 60 is stored; then reading 70 is applied. A reading of 359 against
			 // 0 counts as a jump.
			 if (orientation == ORIENTATION_UNKNOWN) {
				 return;
			 }
			 if(Math.abs(orientation-lastDeviceRotation)>44){
				 lastDeviceRotation = orientation;
				 return;
			 }
			 deviceRotation = smoothRotation(orientation,deviceRotation);
		 }
	 }

	/**
	 * Maps the Surface rotation constants to degrees, and any other value to 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}

	/**
	 * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers.
	 */
	private double pinchDistance(MotionEvent event) {
		float x = Math.abs(event.getX(0) - event.getX(1));
		float y = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Linear scan that keeps the first index on ties. An empty or one-item list returns 0.
	 */
	private int nearestIndex(List<Integer> values, int position) {
		int nearest = 0;
		for (int i = 1; i < values.size(); i++) {
			if (Math.abs(position - values.get(i)) < Math.abs(position - values.get(nearest))) {
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * First pass: keep sizes whose width/height ratio is within 0.05 of the target, and pick the
	 * one whose height is closest. Target 1280x720 (ratio 1.778): 640x480 (1.333) is skipped, and
	 * 1280x720 beats 1920x1080 with a height difference of 0 against 360. If nothing matches the
	 * ratio, the second pass picks the size whose area is closest. A null list returns null.
	 */
	private Size chooseOptimalSize(final List<Size> sizes, final int w,
			final int h) {
		final double ASPECT_TOLERANCE = 0.05;
		final double targetRatio = (double) w / h;
		if (sizes == null) {
			return null;
		}

		Size optimalSize = null;

		// Try to find an size match aspect ratio and size
		double minDiff = Double.MAX_VALUE;
		for (Size size : sizes) {
			final double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height * size.width - h * w) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height * size.width - h * w);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Loops until stopThread or an interrupt. Each pass takes the newest preview frame as JPEG, or
	 * the standby image when there is none, and streams it with a rotation. It also performs a
	 * pending photo capture.
	 */
	class CaptureThread extends Thread {
		volatile boolean call_stop = false;

		void stopThread() {
			call_stop = true;
		}

		@Override
		public void run() { 
			long start = System.currentTimeMillis();
			long prev = System.currentTimeMillis();
			long cnt = 0;
			while (!call_stop) {
				try {
					// The returned value is ignored. The poll only paces the loop, waiting at most
					// 60 ms unless onProgress offers a value.
					socketMsgs.poll(60, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					break;
				}
				
				long end = System.currentTimeMillis();
				// Throttle the frame rate
				if (end - start <= 30) {
					try {
						Thread.sleep(45 - (end - start));
					} catch (InterruptedException e) {

					}
				}
				start = System.currentTimeMillis();
				byte[] image = captureJpeg();
				if (image != null) {
					if ((System.currentTimeMillis() - prev) >= 1000) {
						prev = System.currentTimeMillis();
					}
					if (FrameSkip-- > 0) {
						cnt++;
						continue;
					}

					// Waits for the autofocus callback for at most 20 × 100 ms = 2 s, then waits
					// 50 ms more before grabbing the frame to save.
					if (isCapture) {
						int waits = 0;
						while (!isFocusReady) {
							if( waits++ >= 20)
								break;
							try {
								sleep(100);
							} catch (Exception e) {
							}
						}
						try {
							sleep(50);
						} catch (Exception e) {
						}
						byte[] photo = captureJpeg();
						// With no frame yet, sends the standby image and leaves isCapture set, so
						// the next pass tries the capture again.
						if (photo == null) {
							image = readStandbyFrame();
							if (image == null) {
								continue;
							}
							streamer.sendPackets(0, System.currentTimeMillis(),
									cnt++, 0, sndBuffer, image);
							continue;
						} else {
							// onPause or surfaceDestroyed may have released and cleared the
							// camera while this thread waited for focus.
							Camera current = camera;
							if (current != null) {
								try {
									current.stopPreview();
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
							// Cleared before the write, so an exception during saving does not
							// repeat the capture.
							isCapture = false;
							try {
								// The file is DCIM/Camera/mylive- followed by a yyyyMMdd_HHmmss
								// timestamp and .jpg, on external storage.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
								String dateStr = formatter
										.format(new Date(System.currentTimeMillis()));
								String path = Environment
										.getExternalStorageDirectory()
										+ File.separator
										+ Environment.DIRECTORY_DCIM
										+ File.separator
										+ "Camera"
										+ File.separator;
								new File(path).mkdirs();
								StringBuffer sb = new StringBuffer();
								sb.append(path);
								sb.append("mylive-");
								sb.append(dateStr);
								sb.append(".jpg");
								try (FileOutputStream out = new FileOutputStream(
										sb.toString())) {
									out.write(photo);
								}

								Message message = mHandle.obtainMessage(0,
										sb.toString());
								mHandle.sendMessage(message);
								// Delayed by 50 ms so that the handler runs message 0 (auth)
								// before message 1 (file list and leaving the screen).
								message = mHandle
										.obtainMessage(1, sb.toString());
								mHandle.sendMessageDelayed(message, 50);
								// Broadcasts a media-scanner request so the saved photo is
								// indexed.
								Intent intent = new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								intent.setData(Uri.fromFile(new File(sb
										.toString())));
								sendBroadcast(intent);
								
							} catch (Exception e) {
								e.printStackTrace();
								// Not saved: the preview and the stream go on, and the user is told.
								if (current != null) {
									try {
										current.startPreview();
									} catch (RuntimeException re) {
										re.printStackTrace();
									}
								}
								mHandle.sendEmptyMessage(2);
								continue;
							}
							// Ends the loop after this pass, which still streams the current
							// frame. Message 1 then finishes the activity.
							call_stop = true;
						}
					}

					int rotation = 0;
					// Frame rotation depends on the sensor mounting angle. Example with
					// deviceRotation 90: mounted at 90 gives (270 - 90 + 360) % 360 = 180; mounted
					// at 270 gives (90 + 90 + 360) % 360 = 180; mounted at 0 on a back camera
					// gives 270. Without camera switching support the rotation stays 0.
					if (isSwitchCameraSupport) {
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(cameraID, info);
						// backCam or frontCam
						switch (info.orientation) {
						case 0:
							if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
								rotation = 360 - deviceRotation;
							} else {
								rotation = deviceRotation;
							}
							rotation %= 360;
							break;
						case 90:
							rotation = 270 - deviceRotation + 360;
								rotation %= 360;
							break;
						case 270:
							rotation = deviceRotation + 90 + 360;
								rotation %= 360;
							break;
						case 180:
							rotation = deviceRotation;
								rotation %= 360;
							break;
						default:
							break;
						}
					}

					if (image != null) {
						streamer.sendPackets(0, System.currentTimeMillis(),
								cnt++, rotation, sndBuffer, image);
					}
				} else {
					// No preview frame is available, so the bundled standby image is sent with
					// rotation 0.
					image = readStandbyFrame();
					if (image == null) {
						continue;
					}
					streamer.sendPackets(0, System.currentTimeMillis(),
							cnt++, 0, sndBuffer, image);
				}
			}

			// Runs once the loop has ended, so startStreaming can start a new thread. Also stops
			// the audio thread.
			isPause = true;
			if (audiosend != null) {
				audiosend.stopRecording();
				audiosend = null;
			}
		}
	}

	/**
	 * Attaches the surface and chooses the supported preview size nearest 1280x720, storing it in
	 * previewWidth and previewHeight. Reapplies the torch flag and resizes the view. Returns early
	 * when there is no camera or no surface.
	 */
	private void configureCamera(int width, int height) {

		if (camera == null || holder.getSurface() == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (Throwable ex) {
			Log.e(TAG, "Exception in setPreviewDisplay()", ex);
		}
		Camera.Parameters param = camera.getParameters();

		List<Size> previewSizes = param.getSupportedPreviewSizes();

		final Size previewSize = chooseOptimalSize(previewSizes, 1280, 720);

		previewHeight = previewSize.height;
		previewWidth = previewSize.width;

		param.setPreviewSize(previewWidth, previewHeight);
		// The front camera gets zero exposure compensation and continuous-picture focus.
		if (isFront) {
			param.setExposureCompensation(0);
			param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		// Takes the torch state from the flash flag, so reconfiguring after a switch keeps what
		// the button shows.
		param.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF);
		try {
			camera.setParameters(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		resizeForPreviewAspectRatio();
	}

	/**
	 * Fits the preview's aspect ratio inside root_view. Example: root 1080x1920 and preview
	 * 1280x720: 1280 × 1920 is not less than 1080 × 720, so the view becomes 1080 wide and 1080 /
	 * 1280 × 720 = 607 high.
	 */
	private void resizeForPreviewAspectRatio() {
		float ratioSurface = 0;
		float ratioPreview = 0;

		if (previewWidth * root_view.getHeight() < root_view.getWidth()
				* previewHeight) {
			ratioSurface = (float) root_view.getHeight() / previewHeight
					* previewWidth;
			ratioPreview = root_view.getHeight();
		} else {
			ratioSurface = root_view.getWidth();
			ratioPreview = (float) root_view.getWidth() / previewWidth
					* previewHeight;
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) ratioSurface, (int) ratioPreview);
		cameraView.setLayoutParams(layoutParams);

	}

	private android.hardware.Camera.AutoFocusCallback myAutoFocusCallback = new android.hardware.Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, android.hardware.Camera camera) {
			isFocusReady = true;
		}
	};

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		// Releases the camera when the surface goes away, and clears the frame so the stream falls
		// back to the standby image.
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			latestFrame = null;
		}

		// Each size change reconfigures the camera and restarts the preview.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			configureCamera(width, height);
			startPreview();
		}
	};

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] frame, Camera camera) {
			latestFrame = new YuvImage(frame, ImageFormat.NV21, previewWidth,
					previewHeight, null);
		}
	};

	// ======================= initUI ====================================
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initViews() {
		cameraView = (SurfaceView) findViewById(R.id.cameraview);
		root_view = findViewById(R.id.root_view);
		cameraView.setOnClickListener(this);
		cameraView.setOnTouchListener(this);
		holder = cameraView.getHolder();
		holder.addCallback(surfaceCallback);
		// Uses a push-buffer surface type for the camera preview.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		camera_zoom = (TextView) findViewById(R.id.tv_camera_zoom);
		camera_zoom.setText(new StringBuilder()
				.append("× " + (int) Math.round(pinchZoom)));
		speaker = (ImageView) findViewById(R.id.speaker);
		light = (ImageView) findViewById(R.id.light);
		image_switch = (ImageView) findViewById(R.id.switchover);
		image_save = (ImageView) findViewById(R.id.image_save);
		bottom_bar = findViewById(R.id.bottom_bar);
		speaker.setOnClickListener(this);
		light.setOnClickListener(this);
		image_switch.setOnClickListener(this);
		image_save.setOnClickListener(this);
		// Saving a photo needs mounted external storage, so the save button is hidden otherwise.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			image_save.setVisibility(View.GONE);
		}
		// Camera switching is enabled above API level 8. The switch button is also hidden when
		// there are fewer than two cameras.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			isSwitchCameraSupport = true;
		}
		if (!isSwitchCameraSupport || Camera.getNumberOfCameras() < 2) {
			image_switch.setVisibility(View.GONE);
		}
	}

	// ======================= 请求开始发送 ====================================
	private synchronized void startStreaming() {
		// Registers the Wi-Fi state receiver, queues progress 0, replaces any previous
		// SocketManager and sends the start request. Starts audio if voice is on. When paused, it
		// also recreates the datagram socket with a 64 KiB send buffer, resolves the destination
		// and starts a new CaptureThread.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(mReceiver, intentFilter);
		onProgress(0);
		if (mSockClient != null)
			mSockClient.stop();
		mSockClient = new SocketManager(this, app);
		String request = "ScreenCap" + CRLF + "start" + CRLF + CRLF;
		mSockClient.send(request.getBytes());
		if (voice && audiosend == null) {
			audiosend = new AudioSendThread(app.getIp(),
					app.getSpeakerPort());
			audiosend.start();
		}
		if (isPause) {
			if (socket != null) {
				socket.disconnect();
				socket.close();
			}
			try {
				socket = new DatagramSocket();
				socket.setSendBufferSize(65536);
			} catch (SocketException e) {
			}
			try {
				destAddress = InetAddress.getByName(app.getIp());
			} catch (UnknownHostException e) {
			}

			// Cleared before the thread starts, and set back to true by the thread when it exits.
			isPause = false;
			captureThread = new CaptureThread();
			captureThread.start();
		}
	}

	/**
	 * Sets the flag even without a camera, so configureCamera applies the torch once a camera
	 * opens. turnOffFlash mirrors this.
	 */
	private void turnOnFlash() {
		flash = true;
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void turnOffFlash() {
		flash = false;
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void switchToFrontCamera() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					camera = android.hardware.Camera.open(i);
					if (null != camera) {
						// getMaxZoom returns -1 when zoom is unsupported.
						MAX_ZOOM = getMaxZoom();
						camera_zoom.setText(new StringBuilder().append("× "
								+ (int) Math.round(pinchZoom)));
					}
					cameraID = i;
					configureCamera(previewWidth, previewHeight);
					startPreview();
					isFront = true;
					return;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openAnyCamera() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					|| info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				try {
					camera = android.hardware.Camera.open(i);
					if (null != camera) {
						MAX_ZOOM = getMaxZoom();
						camera_zoom.setText(new StringBuilder().append("× "
								+ (int) Math.round(pinchZoom)));
					}
					cameraID = i;
					return;
				} catch (RuntimeException e) {

				}
		}
	}

	/**
	 * Sends the ScreenCap finish request through the socket client, if one exists.
	 */
	private void notifyScreenCapFinish() {
		if (mSockClient != null) {
			String cmd = "ScreenCap" + CRLF + "finish" + CRLF + CRLF;
			mSockClient.send(cmd.getBytes());
		}
	}

	/**
	 * Stops the preview, re-attaches the frame callback, sets the display orientation and starts
	 * the preview again. autoFocus runs even without a camera and returns early in that case.
	 */
	private void startPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(previewCallback);
			try {
				applyDisplayOrientation();
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		autoFocus();
	}

	private void applyDisplayOrientation() {
		if (camera != null) {
			int orientationDegree = getDisplayRotation(EMyLiveProActivity.this);
			int result = calculateCameraRotation(orientationDegree, cameraID);
			camera.setDisplayOrientation(result);
		}
	}

	/**
	 * Sets the exact size and applies it when it is supported. Otherwise it writes the size with
	 * the nearest width into param, and only the exact-match path calls setParameters.
	 */
	private void applyPreviewSize(Camera.Parameters param,int width, int height) {
		List<Size> previewSizes = param.getSupportedPreviewSizes();
		int idx = 0;
		List<Integer> widths = new ArrayList<Integer>();
		for (Size s : previewSizes) {
			if(s.width==width&&s.height==height){
				param.setPreviewSize(width, height);
				camera.setParameters(param);
				return;
			}
			widths.add(s.width);
		}
		idx = nearestIndex(widths, width);
		param.setPreviewSize(previewSizes.get(idx).width,
				previewSizes.get(idx).height);
	}

	/**
	 * Pinch zoom state. pinchZoom is the current factor, clamped to MIN_ZOOM..MAX_ZOOM and rounded
	 * into a zoom index. pinchDist is the previous finger distance.
	 */
	private final int MIN_ZOOM = 1;
	private int MAX_ZOOM = 1;
	private double pinchDist = 0;
	private double pinchRatio = 1;
	private double pinchZoom = 1;
	private boolean firstEvent = true;
	private TextView camera_zoom;

	private int getMaxZoom() {
		Camera.Parameters param = camera.getParameters();
		if (!param.isZoomSupported()) {
			return -1;
		}
		return param.getMaxZoom();
	}

	/**
	 * Does nothing when zoom is unsupported, and throws IllegalArgumentException for a value
	 * outside 0..getMaxZoom().
	 */
	private void applyZoom(int zoomValue) {
		Camera.Parameters param = camera.getParameters();
		if (!param.isZoomSupported()) {
			return;
		}
		if (zoomValue > param.getMaxZoom() || zoomValue < 0) {
			throw new IllegalArgumentException();
		}

		param.setZoom(zoomValue);
		camera.setParameters(param);
	}

	/**
	 * Starts an autofocus run only in AUTO or MACRO focus mode.
	 */
	private void autoFocus() {
		if (camera == null)
			return;
		Camera.Parameters param = camera.getParameters();
		String mode = param.getFocusMode();
		if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
				|| mode.equals(Camera.Parameters.FOCUS_MODE_MACRO))
			camera.autoFocus(myAutoFocusCallback);
	}

	/**
	 * Cleared before focus requests and set by myAutoFocusCallback. CaptureThread waits on it
	 * before saving a photo.
	 */
	private boolean isFocusReady = true;
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;
	private boolean sensorInitialized = false;
	/**
	 * Time of the last accepted accelerometer sample, used to take at most one sample every 3 s.
	 */
	private long time = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Turning voice off stops the audio thread at once. Turning it on goes through
		// RecordPermissionHelper.requestRecordAudio.
		case R.id.speaker:
			if (voice) {
				voice = false;
				speaker.setImageResource(R.drawable.voice_open);
				if (audiosend != null) {
					audiosend.stopRecording();
					audiosend = null;
				}
			} else {
				RecordPermissionHelper.requestRecordAudio(this, true);
			}
			break;
		case R.id.light:
			if (flash) {
				turnOffFlash();
				light.setImageResource(R.drawable.light_open);
			} else {
				turnOnFlash();
				light.setImageResource(R.drawable.light_close);
			}

			break;
		case R.id.switchover:
			// Drops three frames around the camera switch.
			FrameSkip = FrameSkip_normal;
			// Back to the default camera with cameraID 0. The torch is reset to off because the
			// camera is reopened.
			if (isFront) {
				isFront = false;
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					flash = false;
					light.setImageResource(R.drawable.light_open);
					camera = Camera.open();
					if (null != camera) {
						MAX_ZOOM = getMaxZoom();
						camera_zoom.setText(new StringBuilder().append("× "
								+ (int) Math.round(pinchZoom)));
					}
					cameraID = 0;
					configureCamera(previewWidth, previewHeight);
					startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				flash = false;
				light.setImageResource(R.drawable.light_open);
				switchToFrontCamera();
			}
			break;
		case R.id.cameraview:
			// A tap on the preview forces AUTO focus mode and starts a focus run.
			if (camera != null) {
				try {
					Camera.Parameters param = camera.getParameters();
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					camera.setParameters(param);
					camera.autoFocus(myAutoFocusCallback);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.image_save:
			if (camera != null) {
				try {
					Camera.Parameters param = camera.getParameters();
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					camera.setParameters(param);
					// Cleared so that CaptureThread waits for this focus run before it saves.
					isFocusReady = false;
					camera.autoFocus(myAutoFocusCallback);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			// Set even without a camera. CaptureThread does the save on its next pass.
			isCapture = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// permitAll lets network writes on the main thread, such as in sendAuth, sendFileList and
		// finish, run without StrictMode stopping them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window currentWindow = getWindow();
		currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		currentWindow.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ecamera_pro);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		app = (ContextApp) getApplication();
		WifiManager wifimanager = (WifiManager) this.getApplicationContext()
		                .getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifimanager
		                .createWifiLock("wifi mylive");
		if (wifiLock.isHeld() == false) {
			wifiLock.acquire();
		}
		socketMsgs = new ArrayBlockingQueue<Integer>(10);
		mReceiver = new WifiStateReceiver(this);
		// Each chunk from the PacketAssembler is sent as a datagram of PACKET_SIZE_LARGE bytes to
		// destAddress on UDP_PORT. Send errors are only logged.
		streamer.setListener(new PacketAssembler.PacketListener() {

			@Override
			public void onDataReady(int packetId, byte[] data, boolean last,
					String name) {

			}

			@Override
			public void onChunkSent(byte[] data) {
				DatagramPacket pkt = new DatagramPacket(data, BelneNexConstants.PACKET_SIZE_LARGE,
						destAddress, BelneNexConstants.UDP_PORT);

				try {
					socket.send(pkt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		initViews();
		myOrientationListener = new OrientationTracker(this, 600000);
	}

	@Override
	protected void onDestroy() {
		// Disables the orientation listener and drops it, so a later onResume skips enabling it.
		if (myOrientationListener != null) {
			myOrientationListener.disable();
			myOrientationListener = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key toggles the bottom bar. The key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (bottom_bar.getVisibility() == View.INVISIBLE) {
				bottom_bar.setVisibility(View.VISIBLE);
			} else {
				bottom_bar.setVisibility(View.INVISIBLE);
			}
		}
		return super.onKeyUp(keyCode, event);

	}

	@Override
	public boolean onLongClick(View v) {
		if (bottom_bar.getVisibility() == View.INVISIBLE) {
			bottom_bar.setVisibility(View.VISIBLE);
		} else {
			bottom_bar.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		sensorManager.unregisterListener(this);
		// unregisterReceiver throws if the receiver is not registered, which is why this is
		// wrapped.
		try {
			unregisterReceiver(mReceiver);
			if (myOrientationListener != null) {
				myOrientationListener.disable();
			}
		} catch (Exception e) {
		}
		super.onPause();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RecordPermissionHelper.handlePermissionResult(this, requestCode,
				grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		isCapture = false;
		// The accelerometer drives refocusing in onSensorChanged.
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_UI);
		if (myOrientationListener != null) {
			myOrientationListener.enable();
		}
		try {
			if (camera == null) {
				camera = android.hardware.Camera.open();
				if (null != camera) {
					MAX_ZOOM = getMaxZoom();
					camera_zoom.setText(new StringBuilder().append("× "
							+ (int) Math.round(pinchZoom)));
				}
			}
		} catch (Exception e) {
		}
		try {
			if (camera == null) {
				openAnyCamera();
			}
		} catch (Exception e) {

		}
		if (camera != null) {
			try {
				camera.autoFocus(myAutoFocusCallback);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// With no camera, isPause is set to false (after finish(), which sets it to true) so the
		// streaming block below does not run.
		if (camera == null) {
			finish();
			isPause = false;
		}

		if (isPause) {
			if (app.getIp() != null) {
				if (captureThread != null) {
					captureThread.stopThread();
				}
				startStreaming();
			}
		}

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - time < 3000) {
			return;
		}
		time = currentTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The first sample only sets the baseline, so it never triggers a refocus.
		if (!sensorInitialized) {
			lastX = x;
			lastY = y;
			lastZ = z;
			sensorInitialized = true;
		}
		float sensorX = Math.abs(lastX - x);
		float sensorY = Math.abs(lastY - y);
		float sensorZ = Math.abs(lastZ - z);
		if (sensorX > 0.5 && isFocusReady) {
			isFocusReady = false;
			autoFocus();
		}
		if (sensorY > 0.5 && isFocusReady) {
			isFocusReady = false;
			autoFocus();
		}
		if (sensorZ > 0.5 && isFocusReady) {
			isFocusReady = false;
			autoFocus();
		}
		lastX = x;
		lastY = y;
		lastZ = z;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			firstEvent = true;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				pinchDist = pinchDistance(event);
				firstEvent = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				double newDist = pinchDistance(event);
				pinchRatio = newDist / pinchDist;
				if (firstEvent) {
					pinchRatio = 1;
					firstEvent = false;
				}

				pinchDist = newDist;
				pinchZoom *= pinchRatio;
				if (pinchZoom > MAX_ZOOM) {
					pinchZoom = MAX_ZOOM;
				} else if (pinchZoom < MIN_ZOOM) {
					pinchZoom = MIN_ZOOM;
				}
				if (camera != null) {
					applyZoom((int) Math.round(pinchZoom));
					camera_zoom.setText(new StringBuilder().append("× "
							+ (int) Math.round(pinchZoom)));
				}

			}
			break;

		case MotionEvent.ACTION_UP:
			break;
		}
		// Returning false leaves the event for the click listener, so taps still trigger focus.
		return false;
	}

	/**
	 * Compresses only the most recent preview frame at jpegQuality (0-100). Returns null before
	 * the first frame arrives or after the surface is destroyed, which is when latestFrame is null.
	 */
	public byte[] captureJpeg() {
		if (latestFrame != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, previewWidth, previewHeight);
			try {
				latestFrame.compressToJpeg(rect, jpegQuality, baos);
				byte[] buffer = baos.toByteArray();
				baos.close();
				return buffer;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads the bundled standby image from the raw resources on every call, using readStream.
	 */
	public byte[] readStandbyFrame() {
		return readStream(getResources().openRawResource(R.raw.emylive_standby));
	}

	@Override
	public void onComplete() {
		finish();
	}

	@Override
	public void onProgress(int percent) {
		socketMsgs.offer(percent);
	}

	/**
	 * Runs once RECORD_AUDIO is granted. It starts or stops the audio thread and updates the
	 * speaker icon to match.
	 */
	@NeedsPermission("android.permission.RECORD_AUDIO")
	public void setVoiceEnabled(boolean enabled) {
		if (enabled) {
			voice = true;
			if (audiosend == null) {
				audiosend = new AudioSendThread(app.getIp(),
						app.getSpeakerPort());
				audiosend.start();
			}
			speaker.setImageResource(R.drawable.voice_close);
		} else {
			voice = false;
			speaker.setImageResource(R.drawable.voice_open);
			if (audiosend != null) {
				audiosend.stopRecording();
				audiosend = null;
			}
		}
	}

	@Override
	public void finish() {
		isPause = true;
		if (captureThread != null) {
			captureThread.stopThread();
		}
		if (audiosend != null) {
			audiosend.stopRecording();
			audiosend = null;
		}
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		try {
			wifiLock.release();
		} catch (Exception e) {
		}

		if (!finishSocket) {
			notifyScreenCapFinish();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			notifyScreenCapFinish();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}

			notifyScreenCapFinish();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}

			notifyScreenCapFinish();
		}
		if (mSockClient != null)
			mSockClient.stop();

		super.finish();
	}
}
