/*
 * Drives a remote-control screen that forwards key codes, touches, typed text, pen strokes and
 * accelerometer readings to a host whose address comes from the application context, mostly
 * through a CommandHanler. When mirroring runs, a receive thread requests screen captures over UDP
 * and feeds the datagrams to a JpgHelper. Its completed frames pass through a two-slot queue to a
 * display thread, which decodes them and posts them to the main-thread handler for the ImageView.
 * A side panel switches between touch, pen and clear actions and can shrink to a floating button;
 * the mode lives in the static currentMode and is reapplied on resume. Sensor events go through
 * their own queue to a sender thread, and a UDP listener on port 12305 shows or hides the soft
 * keyboard. onCreate must run before the other methods, since it creates the command handler,
 * queues, views and panel they use.
 */
package com.zalletia.belnenex.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.escreen.BelneNexConstants;
import com.zalletia.escreen.Paintview;
import com.zalletia.escreen.util.DensityUtil;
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
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.IncomingPacket;
import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.NeedsPermission;
import unnamed.RemoteMessage;
import unnamed.UdpResponder;

/**
 * Acts as its own sensor listener, as the click listener for the panel buttons and as the key
 * handler for KeyCodeButton views.
 */
@RuntimePermissions
@SuppressLint({"HandlerLeak", "NewApi"})
public class RemoteMainActivityPro extends Activity implements SensorEventListener, OnClickListener, KeyCodeButton.KeyCodeHandler {

    // Frame statistics are static, so every instance shares them. The JPEG callback on the receive
    // thread updates them, and computeFrameRate reads and resets them.
    private static long frameCount;
    private static long firstFrameTime;
    private static long lastFrameTime;
    private static long frameRate;
    private static long lastFrameSize;
    // Counts capture requests sent; computeFrameRate clears it together with the frame count.
    private static long requestCount;

    // Maximum number of pending sensor events; onSensorChanged drops the oldest one beyond this.
    private static final int SENSOR_QUEUE_CAPACITY = 15;

    // Inflated panel layout holding the mode buttons; static and set by initToolsPanel, so every
    // instance sees the one most recently inflated.
    private static View toolsView;
    // Base for VoiceSearchType ids: each id is this plus the constant's ordinal.
    public static final int ENUM_ID_BASE = 100;
    private static WindowManager windowManager;
    // Panel modes kept in currentMode. MODE_HIDDEN means drawing was turned off through
    // setPaintVisibility(false), and the touch and pen buttons ignore clicks while it holds.
    private final static int MODE_TOUCH = 0, MODE_PEN = 1, MODE_ERASER = 2 ,MODE_HIDDEN = 3;
    private static int currentMode;
    private static int defaultInputType;
    // Value sent with sendDraw when entering pen mode; exitPenMode sends defaultInputType instead.
    private static int penInputType = 1;

    // Capture result message ids, kept apart from the small ids 0 to 6 that the handler also uses.
    public static final int MSG_CAPTURE_SUCCESS = 0x101;
    public static final int MSG_CAPTURE_FAILED = 0x102;

    // Set by onCreate so other classes can reach the current activity through getInstance.
    public static RemoteMainActivityPro instance;
    // Static command channel to the host. sendPenStyle relies on it, and onActivityResult replaces
    // it after reconnecting.
    private static CommandHanler commandHandler;

    // Holds at most two encoded frames. The JPEG callback clears it before each offer, so the
    // display thread normally sees only the newest frame.
    private BlockingQueue<ByteArrayOutputStream> frameQueue;
    // True when the launching intent carried startMirror; it also stops initTouchPads from
    // resetting the mode and scale.
    private boolean startMirrorFromIntent;

    private Sensor accelSensor;
    private Sensor gyroSensor;

    private SensorManager sensorManager;
    private BlockingQueue<SensorEvent> sensorQueue;

    private UdpResponder socketListener;
    private AnimationSet hideAnimation;
    private AnimationSet showAnimation;
    private LinearLayout rightPanel;
    private MinimumFloatView floatView;
    private WindowManager.LayoutParams floatParams;
    private FloatClickListener floatClickListener;
    private FadingTextView inputText;
    private InputMethodManager inputMethodManager;
    private View rootMirrorView;
     // Updated by the global layout listener from the root height difference; message 3 skips
     // showing the keyboard when this is true.
     private boolean keyboardShown;

    private Dialog penSettingDialog;
    private ProgressDialog progressDialog;
    public Paintview paintView;
    public ViewGroup.LayoutParams fullLayoutParams;

    private ContextApp appContext;
    private boolean mirrorActive;
    private LinearLayout panelLayout;
    private ImageButton unusedButton1;
    private ImageButton unusedButton2;
    private ImageButton unusedButton3;
    private ImageButton finishButton;
    private ImageButton captureButton;
    private ImageButton unusedButton4;
    private ImageButton unusedButton5;
    private ImageView mirrorImage;
    private ImageView touchPadArrow;
    private Bitmap frameBitmap;
    private DatagramSocket mirrorSocket;
    private Vibrator vibrator;

    private volatile boolean finishing;
    // Loop flag shared by the receive and display threads. It is volatile so that a write from the
    // main thread is seen by both loops.
    private volatile boolean stopped;
    private JpgHelper jpgHelper = new JpgHelper();
    private Thread receiveThread = null;
    private Thread displayThread = null;
    // Minimum gap in milliseconds between capture requests, used both by the receive loop and by
    // handler message 2.
    private final long minRequestInterval = 100L;
    // Time of the latest capture request, written by both request paths. A value of 0 means none
    // has been sent yet, which makes the receive loop request at once.
    private long lastRequestTime = 0L;
    private long frameRequestTime = 0L;
    private boolean mirrorEnabled = true;
    private final Object lock = new Object();
    private Thread sensorThread = null;
    private String remoteIp = "";
    // Currently selected colour and size views in the pen dialog; selectPenOption moves the
    // selection and showPenSettingDialog restores it.
    private int penColorId = R.id.bcb_back_color_11;
    private int penSizeId = R.id.bsb_back_size_02;
    // Whether the paint overlay is shown; enterPenMode and exitPenMode act only when it differs
    // from the state they want.
    public boolean paintVisible = false;
    // Main-thread handler that the worker threads, the keyboard listener and setPaintVisibility
    // post to, so that view changes happen on the UI thread.
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            long interval;
            switch (msg.what) {
                case 0:
                    // Shows the frame the display thread decoded last; frameBitmap may already be
                    // newer than the frame that triggered this message.
                    if (mirrorImage != null && frameBitmap != null) {
                        mirrorImage.setImageBitmap(frameBitmap);
                    }
                    return;
                case 1:
                    // Reschedules itself every second once a first message 1 arrives, so the rate
                    // keeps being refreshed.
                    frameRate = computeFrameRate();
                    interval = 1000L;
                    sendMessageDelayed(obtainMessage(1), interval);
                    return;
                case 2:
                    // Sends a capture request every minRequestInterval while the socket exists.
                    // The receive loop starts this cycle after its first packet, and stopMirror
                    // removes it.
                    if (mirrorSocket != null) {
                        // The send runs on a new thread so the socket I/O stays off the main
                        // thread.
                        new Thread(new Runnable() {
                            public void run() {
                                requestScreenCapture(mirrorSocket);
                            }
                        }).start();
                        lastRequestTime = System.currentTimeMillis();
                    }
                    interval = minRequestInterval;
                    sendMessageDelayed(obtainMessage(2), interval);
                    return;
                case 3:
                    // Message 3 comes from the keyboard listener when the host sends type 1536. It
                    // focuses the hidden input and shows the keyboard unless the layout check says
                    // the keyboard is already up.
                    inputText.setFocusable(true);
                    inputText.setFocusableInTouchMode(true);
                    inputText.requestFocus();
                    inputText.requestFocusFromTouch();
                    if (!keyboardShown)
                        inputMethodManager.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                case 4:
                    // Message 4 means drawing was turned off from elsewhere: the pen button is
                    // dimmed and made unclickable, touch is selected, the overlay is hidden and
                    // the mode becomes MODE_HIDDEN.
                    toolsView.findViewById(R.id.btn_pen).setSelected(false);
                    toolsView.findViewById(R.id.btn_pen).setAlpha(0.5F);
                    toolsView.findViewById(R.id.btn_pen).setClickable(false);
                    toolsView.findViewById(R.id.btn_touch).setSelected(true);
                    currentMode = MODE_HIDDEN;
                    if (paintVisible == true) {
                        paintView.setVisibility(View.GONE);
                        paintVisible = false;
                    }
                    return;
                case 5:
                    // Message 5 re-enables the pen button and returns to touch mode; the overlay
                    // stays hidden until the user picks the pen.
                    currentMode = MODE_TOUCH;
                    toolsView.findViewById(R.id.btn_pen).setAlpha(1.0F);
                    toolsView.findViewById(R.id.btn_pen).setClickable(true);
                    return;
                case 6:
                    // Message 6 follows the clear button and undoes the eraser selection after the
                    // click, so clearing acts as a momentary action and pen stays selected.
                    toolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    toolsView.findViewById(R.id.btn_pen).setSelected(true);
                    return;
                case MSG_CAPTURE_SUCCESS:
                    // Capture finished: the path is shown in a toast and the image in the preview
                    // dialog.
                    dismissProgressDialog();
                    String imagePath = (String) msg.obj;
                    Toast.makeText(RemoteMainActivityPro.this, imagePath, Toast.LENGTH_SHORT).show();
                    showCaptureDialog(imagePath);
                    return;
                case MSG_CAPTURE_FAILED:
                    dismissProgressDialog();
                    Toast.makeText(RemoteMainActivityPro.this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
                    return;
                default:
            }
        }
    };

    // Static entry point for pen style changes; it requires onCreate to have created
    // commandHandler.
    public static void sendPenStyle(int style, int value) {
        commandHandler.sendPenStyle(style, value);

    }

    // Slides the panel out with hideAnimation and closes the pen dialog. A view animation moves
    // only the drawing, not the touch area, so the buttons are also set GONE to stop the moved-out
    // panel from taking taps.
    private void hideToolsPanel(View tools) {
        tools.startAnimation(hideAnimation);
        if (penSettingDialog.isShowing())
            penSettingDialog.cancel();
        toolsView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
        toolsView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
        toolsView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
        toolsView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
        toolsView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
        toolsView.findViewById(R.id.btn_min).setVisibility(View.GONE);
    }

    // Shows the captured image with a share button, which sends a file Uri to a chooser, and an OK
    // button that only closes the dialog.
    private void showCaptureDialog(final String path) {
        Log.e("ZDH", "showCaptureDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.capture_success);
        View dialogView = View.inflate(this, R.layout.dialog_capture, null);
        ImageView imageView = dialogView.findViewById(R.id.iv_capture_image);
        imageView.setImageBitmap(CommonUtils.loadBitmap(path));

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.capture_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // share image
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                share_intent.setType("image/*");//设置分享内容的类型
                // Sharing a plain file Uri works here because onCreate replaces the VM policy with
                // an empty one, which drops the StrictMode file-Uri-exposure check.
                Uri uri = Uri.fromFile(new File(path));
                share_intent.putExtra(Intent.EXTRA_STREAM, uri);//添加分享内容
                //创建分享的Dialog
                try {
                    Log.e("ZDH", "start share image");
                    share_intent = Intent.createChooser(share_intent, getString(R.string.capture_share_title));
                    startActivity(share_intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    // Builds a 50-byte request: five big-endian ints at offsets 0, 4, 8, 12 and 16, the fourth
    // holding the payload length, followed by the payload bytes from offset 20. For the 12-byte
    // payload, bytes 20 to 31 hold the text and the rest stay zero. A payload over 30 bytes would
    // not fit, and arraycopy would throw.
    private void requestScreenCapture(DatagramSocket connection) {

        String requestCommand = "getScreenCap";

        byte[] requestData = requestCommand.getBytes();
        byte[] request = new byte[50];
        // The counter is raised before sending, so failed sends still count toward the request
        // rate.
        requestCount += 1L;
        writeInt(request, 0, 26);
        writeInt(request, 4, 0);
        writeInt(request, 8, 0);
        writeInt(request, 12, requestData.length);
        writeInt(request, 16, 0);
        System.arraycopy(requestData, 0, request, 20, requestData.length);

        try {
            // The host name is resolved on every call. Send failures are only logged, and the next
            // scheduled request tries again.
            connection.send(new DatagramPacket(request, request.length, InetAddress.getByName(appContext.getIp()), BelneNexConstants.UDP_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writes src big-endian into the four bytes starting at destPos. For 26 the bytes are 0, 0, 0,
    // 26; for 0x01020304 they are 1, 2, 3, 4.
    private static void writeInt(byte[] dest, int destPos, int src) {
        dest[destPos] = (byte) (src >> 24 & 0xFF);
        ++destPos;
        dest[destPos] = (byte) (src >> 16 & 0xFF);
        ++destPos;
        dest[destPos] = (byte) (src >> 8 & 0xFF);
        ++destPos;
        dest[destPos] = (byte) (src & 0xFF);
    }

    // Reuses a dialog that is still showing and only replaces its texts; otherwise it creates a
    // new dialog that ignores outside taps.
    private void showProgressDialog(int title, int message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(getString(message));
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(title);
            progressDialog.setMessage(getString(message));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    // Reverse of hideToolsPanel: slides the panel back in and makes its buttons visible again.
    private void showToolsPanel(View tools) {
        tools.startAnimation(showAnimation);
        toolsView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
        toolsView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
        toolsView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
        toolsView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
        toolsView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
        toolsView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
    }

    // Returns null until the first onCreate has run.
    public static RemoteMainActivityPro getInstance() {
        return instance;
    }

    // Returns frames per second times 100 over the window since firstFrameTime, then starts a new
    // window at lastFrameTime. Example: 30 frames over 1000 ms give 30 * 100000 / 1000 = 3000. It
    // returns 0 and keeps the counters when no frame or request was counted or the window has zero
    // length.
    private static int computeFrameRate() {
        if ((frameCount == 0L) || (requestCount == 0L) || (lastFrameTime - firstFrameTime == 0L))
            return 0;
        int rate = (int) (frameCount * 100000L / (lastFrameTime - firstFrameTime));
        long request = requestCount * 100000L / (lastFrameTime - firstFrameTime);
        frameCount = 0L;
        requestCount = 0L;
        firstFrameTime = lastFrameTime;
        return rate;
    }

    // Must run before restoreToolMode, FloatClickListener and the click handlers, because they use
    // toolsView and windowManager. The paint view is set up first so that penSettingDialog exists
    // before any panel button can be used.
    private void initToolsPanel() {
        initPaintView();
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        rightPanel = findViewById(R.id.ll_right_panel);
        rightPanel.setBackgroundResource(R.color.bg_side_menu_pro);
        toolsView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);
        rightPanel.addView(toolsView);
        toolsView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
        toolsView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
        toolsView.findViewById(R.id.btn_touch).setOnClickListener(this);
        toolsView.findViewById(R.id.btn_pen).setOnClickListener(this);
        toolsView.findViewById(R.id.btn_eraser).setOnClickListener(this);
        toolsView.findViewById(R.id.btn_min).setOnClickListener(this);
        finishButton = findViewById(R.id.btn_remote_main_finish);
        finishButton.setOnClickListener(this);
        captureButton = toolsView.findViewById(R.id.btn_capture);
        captureButton.setOnClickListener(this);
        captureButton.setVisibility(View.VISIBLE);
    }

    // Creates the pen dialog and wires the paint view's touches to the command handler. The filter
    // also passes each event to the paint view's own onTouchEvent.
    private void initPaintView() {
        paintView = findViewById(R.id.my_paint_view);
        penSettingDialog = new Dialog(this, R.style.Dialog);
        fullLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TouchHandler paintTouchHandler = new TouchHandler(paintView, commandHandler);
        paintTouchHandler.setTransferPosionFilter(new TouchHandler.TransferPosionFilter() {

            @Override
            public void filterTouch(MotionEvent event) {
                if (paintView != null) {
                    paintView.onTouchEvent(event);
                }

            }
        });
    }

    // Both sets fade and slide along x by one view width in 50 ms: hide moves from the resting
    // place to one width to the right, and show comes back from there. Fill before and after keep
    // the end state drawn once the animation stops.
    private void initAnimations() {
        hideAnimation = new AnimationSet(false);
        showAnimation = new AnimationSet(false);
        AlphaAnimation alphaAnimationHide = new AlphaAnimation(1.0F, 0.0F);
        TranslateAnimation translateAnimationHide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 1.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        AlphaAnimation alphaAnimationShow = new AlphaAnimation(0.0F, 1.0F);
        TranslateAnimation translateAnimationShow = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        hideAnimation.addAnimation(alphaAnimationHide);
        hideAnimation.addAnimation(translateAnimationHide);
        showAnimation.addAnimation(alphaAnimationShow);
        showAnimation.addAnimation(translateAnimationShow);
        hideAnimation.setDuration(50L);
        showAnimation.setDuration(50L);
        hideAnimation.setFillBefore(true);
        showAnimation.setFillBefore(true);
        hideAnimation.setFillAfter(true);
        showAnimation.setFillAfter(true);
    }

    // Forwards edits of the hidden input. Each change sends the length before the change plus the
    // full new text, as type 0. Example: typing b after a sends "1 ab"; deleting back to a sends
    // "2 a".
    private void initTextInput() {
        inputText.addTextChangedListener(new TextWatcher() {
            int lastLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = lastLength + " " + s.toString();
                commandHandler.sendContent(content, 0);
            }
        });

        inputText.setInterceptor(new FadingTextView.Interceptor() {
            @Override
            public boolean interceptKey(int keyCode, KeyEvent event) {
                // Keys are never intercepted; the event passes on unchanged.
                event.getAction();
                return false;
            }

            @Override
            public boolean interceptText(CharSequence text) {
                // Committed text is sent with length 0 and type 1 so the remote appends it
                // rather than replacing.
                String content = "0 " + text.toString();
                commandHandler.sendContent(content, 1);
                return false;
            }
        });
    }

    // Consumer side of frameQueue: blocks on take, decodes each JPEG into frameBitmap and asks the
    // handler to show it. Decode errors and interrupts are swallowed, and the loop ends only once
    // stopped is true.
    private void startDisplayThread() {
        displayThread = new Thread(new Runnable() {

            public void run() {
                Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);

                while (!stopped) {
                    try {
                        // Only logs; nothing is removed here, since the callback already clears
                        // the queue before adding.
                        if (frameQueue.size() > 1) {
                            Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");
                        }
                        byte[] data = frameQueue.take().toByteArray();
                        // decodeByteArray returns null for undecodable data, and message 0 then
                        // skips the update.
                        frameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        handler.sendEmptyMessage(0);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        displayThread.start();
    }

    // Creates the mirror socket once, sends a first request, then receives datagrams until
    // stopped. The 100 ms receive timeout makes receive return often, so the loop can send due
    // requests and notice stopped even when nothing arrives.
    private void startReceiveThread() {
        if (mirrorSocket == null)
            try {
                mirrorSocket = new DatagramSocket();
                mirrorSocket.setSoTimeout(100);
                // Doubles the default receive buffer so that bursts of frame datagrams are less
                // likely to be dropped before the loop reads them.
                mirrorSocket.setReceiveBufferSize(2 * mirrorSocket.getReceiveBufferSize());
                requestScreenCapture(mirrorSocket);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        receiveThread = new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
                if (mirrorSocket != null) {
                    // One buffer is reused for every datagram, so the bytes given to handlePacket
                    // are overwritten by the next receive. Datagrams longer than 1450 bytes are
                    // cut short.
                    byte[] buffer = new byte[1450];
                    boolean alreadyReq = false;

                    while (!stopped) {
                        DatagramPacket pack = new DatagramPacket(buffer, buffer.length);
                        long curTime = System.currentTimeMillis();
                        // Until the handler takes over, this loop sends requests at most every
                        // minRequestInterval, or at once if none has been sent yet.
                        if (((curTime - lastRequestTime >= minRequestInterval) || (lastRequestTime == 0L)) && !alreadyReq) {
                            requestScreenCapture(mirrorSocket);
                            lastRequestTime = System.currentTimeMillis();
                        }
                        try {
                            // Timeouts and other errors fall to the empty catch, so each pass
                            // simply retries.
                            mirrorSocket.receive(pack);
                            // The first big-endian int gives the packet kind; only kind 1 goes to
                            // the JPEG assembler.
                            int head = JpgHelper.readInt(buffer, 0);

                            if (head == 1)
                                jpgHelper.handlePacket(null, buffer);
                            else {
                                Log.d("TvMirror", "unkown package");
                            }
                            // After the first received packet, handler message 2 takes over the
                            // periodic requests, and alreadyReq stops this loop from sending its
                            // own.
                            if (!alreadyReq && !handler.hasMessages(2)) {
                                handler.sendEmptyMessage(2);
                                alreadyReq = true;
                                continue;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
        receiveThread.start();
    }

    // Sets stopped and interrupts the blocking take so the display loop exits; stopMirror then
    // joins the thread.
    private void stopDisplayThread() {
        if (displayThread != null) {
            stopped = true;
            displayThread.interrupt();
        }
    }

    private void stopReceiveThread() {
        if (receiveThread != null) {
            stopped = true;
            receiveThread.interrupt();
        }
    }

    // Cancels the dialog and drops the reference so the next showProgressDialog creates a fresh
    // one.
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    // Reapplies currentMode after resume. For MODE_TOUCH, paintVisible is forced true first
    // because exitPenMode only acts when it is true, so the overlay is hidden and
    // sendDraw(defaultInputType) is sent whatever the earlier state. MODE_ERASER falls to the
    // default case and changes nothing.
    private void restoreToolMode() {
        switch (currentMode) {
            case MODE_TOUCH:
                paintVisible = true;
                exitPenMode();
                toolsView.findViewById(R.id.btn_pen).setSelected(false);
                toolsView.findViewById(R.id.btn_touch).setSelected(true);
                break;
            case MODE_PEN:
                enterPenMode();
                toolsView.findViewById(R.id.btn_pen).setSelected(true);
                toolsView.findViewById(R.id.btn_touch).setSelected(false);
                break;
            case MODE_HIDDEN:
                exitPenMode();
                toolsView.findViewById(R.id.btn_pen).setSelected(false);
                toolsView.findViewById(R.id.btn_touch).setSelected(true);
                break;
            default:
                break;
        }

        // The float button is hidden while the drawing tools are on screen.
        if (toolsView.findViewById(R.id.btn_pen).getVisibility() == View.VISIBLE)  //画图的UI显示
        {
            floatView.hide();
        }
    }

    // Starts one sender thread that drains sensorQueue and sends each event as message type 257 to
    // remoteIp on port 12305. A second call while it runs does nothing. Interrupting it breaks the
    // take, and the finally block clears the field so a later call can start a new thread.
    void startSensorThread() {
        if (sensorThread != null) {
            return;
        }
        sensorThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!sensorThread.isInterrupted()) {
                        SensorEvent event = sensorQueue.take();
                        RemoteMessage sensorPacket = new RemoteMessage(257);
                        sensorPacket.setSensorEvent(event);
                        sensorPacket.setHost(remoteIp);
                        sensorPacket.setPort(12305);
                        sensorPacket.send();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sensorThread = null;
                }

            }

        });
        sensorThread.start();
    }

    // Enabling the accelerometer or gyroscope sends 258 or 260 and disabling sends 259 or 261 to
    // the remote. Nothing is sent when the device lacks the sensor.
    void registerSensor(int sensorType, boolean enable) {
        RemoteMessage pkt = null;
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                if (accelSensor != null) {
                    if (enable) {
                        pkt = new RemoteMessage(258);
                        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        pkt = new RemoteMessage(259);
                        sensorManager.unregisterListener(this, accelSensor);
                    }
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                if (gyroSensor != null)
                    if (enable) {
                        pkt = new RemoteMessage(260);
                        sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        pkt = new RemoteMessage(261);
                        sensorManager.unregisterListener(this, gyroSensor);
                    }
                break;
        }
        if (pkt != null) {
            pkt.setHost(remoteIp);
            pkt.setPort(12305);
            pkt.send();
        }
    }

    // Forwards one paint touch together with the view size.
    public void dispatchTouch(MotionEvent ev, int viewWidth, int viewHeight) {
        commandHandler.sendPaint(ev, viewWidth, viewHeight);
    }

    // Handles the panel and finish buttons. MODE_HIDDEN blocks the touch and pen buttons, and the
    // clear button is ignored in touch mode.
    public void onClick(View v) {
        View view;
        switch (v.getId()) {
            case R.id.btn_remote_main_finish:
                finish();
                break;
            case R.id.btn_home_pro:
                commandHandler.sendKey(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.btn_back_pro:
                commandHandler.sendKey(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.btn_touch:
                // The touch button toggles: from pen or eraser it leaves pen mode, and from touch
                // it enters pen mode.
                if (currentMode == MODE_HIDDEN)
                    return;
                if (currentMode != MODE_TOUCH) {
                    exitPenMode();
                    v.setSelected(true);
                    toolsView.findViewById(R.id.btn_pen).setSelected(false);
                    toolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    currentMode = MODE_TOUCH;
                    Log.d("belnenex", "remove all...");
                } else {
                    enterPenMode();
                    v.setSelected(false);
                    toolsView.findViewById(R.id.btn_pen).setSelected(true);
                    currentMode = MODE_PEN;
                }
                break;
            case R.id.btn_pen:
                if (currentMode == MODE_HIDDEN)
                    return;
                // From eraser, the pen button turns the eraser off locally and on the host; from
                // touch, it enters pen mode. When already in pen mode, it closes an open pen
                // dialog or otherwise starts the overlay permission request.
                if (currentMode == MODE_ERASER) {
                    paintView.setEraser(false);
                    commandHandler.sendEraser(false);
                    view = toolsView.findViewById(R.id.btn_eraser);
                } else if (currentMode == MODE_TOUCH) {
                    enterPenMode();
                    view = toolsView.findViewById(R.id.btn_touch);
                } else {
                    if (penSettingDialog != null && penSettingDialog.isShowing()) {
                        penSettingDialog.cancel();
                    } else {

                        OverlayPermission.requestOverlayPermission(this);
                    }
                    v.setSelected(true);
                    currentMode = MODE_PEN;
                    break;
                }
                view.setSelected(false);
                v.setSelected(true);
                currentMode = MODE_PEN;
                break;
            case R.id.btn_eraser:
                if (currentMode == MODE_TOUCH)
                    return;
                // Clears the local canvas and the host's drawing. Message 6 later restores the pen
                // selection, so the mode stays MODE_PEN.
                v.setSelected(true);
                toolsView.findViewById(R.id.btn_pen).setSelected(false);
                paintView.clearCanvas();
                commandHandler.sendClear(true);
                currentMode = MODE_PEN;
                handler.sendEmptyMessage(6);
                break;
            case R.id.btn_min:
                // Minimising hides the panel and shows the float button, whose click brings the
                // panel back.
                hideToolsPanel(rightPanel);
                floatView.show();
                break;
            case R.id.btn_capture:
                showProgressDialog(R.string.capture_title, R.string.capture_message);
                // Capture runs off the main thread. The result returns to the handler as
                // MSG_CAPTURE_FAILED for an empty or null path, or otherwise as
                // MSG_CAPTURE_SUCCESS with the path.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = CommonUtils.captureScreen(appContext.getIp());
                        if (TextUtils.isEmpty(result)) {
                            //capture failed
                            handler.sendEmptyMessage(MSG_CAPTURE_FAILED);
                        } else {
                            // Asks the media scanner to add the saved file to the media store.
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(new File(result));
                            scanIntent.setData(uri);
                            RemoteMainActivityPro.this.sendBroadcast(scanIntent);
                            //send message to tell success
                            Message msg = new Message();
                            msg.what = MSG_CAPTURE_SUCCESS;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
                break;
        }
    }

    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of cls in the task and finishes the
    // activities above it.
    protected void startActivityOnTop(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // Interrupts the sender and unregisters both sensors. Each sensor the device has gets its
    // disable message sent, even one that was never enabled.
    void stopSensorThread() {

        if (sensorThread != null) {
            sensorThread.interrupt();
        }

        registerSensor(Sensor.TYPE_ACCELEROMETER, false);
        registerSensor(Sensor.TYPE_GYROSCOPE, false);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Checks the overlay permission result first. Request code 20 with RESULT_OK carries a new
    // device address and port, 2012 if absent. The old socket's streams and the socket are closed,
    // each in its own try so one failure doesn't skip the rest; then a new connection replaces the
    // command handler and the touch pads are rebound. Cancelling that request finishes the
    // activity.
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OverlayPermission.handleOverlayResult(this, requestCode);

        if ((requestCode == 20) &&
                (resultCode == RESULT_OK)) {
            int port = data.getIntExtra("devicePort", 2012);
            String address = data.getStringExtra("deviceIp");
            Socket socket = appContext.getSocket();
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    socket.getInputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(address)) {
                try {
                    socket = new Socket();
                    // Connecting is synchronous with a 3 s timeout and a 6.5 s read timeout, and
                    // runs on the UI thread. On failure the user is told that the connection failed.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(address), port), 3000);
                    socket.setSoTimeout(6500);
                    appContext.setConnection(socket, address, port);
                    commandHandler = new CommandHanler(appContext);
                    initTouchPads();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(RemoteMainActivityPro.this, R.string.device_failed, Toast.LENGTH_SHORT).show();
                }

            }

        } else if ((requestCode == 20) &&
                (resultCode == RESULT_CANCELED)) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    // Order matters: commandHandler must exist before initToolsPanel and initTouchPads hand it to
    // the touch handlers, and sensorQueue must exist before registerSensor lets events arrive and
    // startSensorThread takes from it.
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remotemain_pro);
        ActivityCollector.register(this);
        instance = this;

        //隐藏虚拟导航栏
        hideNavigationBar(getWindow().getDecorView());

        // permitAll turns off StrictMode's thread checks, so the socket connect and the sleeps
        // that run on the main thread raise no violation.
        StrictMode.ThreadPolicy policy;
        if (Build.VERSION.SDK_INT > 9) {
            policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        appContext = (ContextApp) getApplication();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //判断1号位的字符串
        String features = appContext.getFeatures();
        if (!TextUtils.isEmpty(features)) {
            // Reads a hex value after "sn=0x"; bit 0 selects mirroring. Example: "sn=0x3" gives 3,
            // bit 0 set, mirroring on. Eight hex digits with the top bit set still parse.
            Pattern mp = Pattern.compile("sn=0x(\\w+)");
            Matcher mm = mp.matcher(features);
            if (mm.find()) {
                String val = mm.group(1);
                int value = (int) Long.parseLong(val, 16);
                if ((value & 0x01) == 0x01) {//开启投屏
                    mirrorEnabled = true;
                } else {//关闭投屏
                    mirrorEnabled = false;
                }
            }
        }

        mirrorEnabled = true;

        frameQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
        jpgHelper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback() {
            // Runs for each assembled frame; incomplete frames are ignored.
            public void onJpgComplete(int frameNumber, ByteArrayOutputStream jpgData, boolean complete, String ip) {
                if (complete) {
                    // Copies the data into a fresh stream sized to the frame, so the queued bytes
                    // do not share the helper's stream.
                    ByteArrayOutputStream tmp = new ByteArrayOutputStream(jpgData.size());
                    try {
                        jpgData.writeTo(tmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // firstFrameTime is set only at the start of a measuring window;
                    // computeFrameRate moves it forward.
                    lastFrameTime = System.currentTimeMillis();
                    if (firstFrameTime == 0L)
                        firstFrameTime = System.currentTimeMillis();
                    frameCount += 1L;
                    lastFrameSize = tmp.size();
                    // Clear-then-offer keeps only the newest frame; if the display thread has
                    // already taken the old one, clear does nothing.
                    frameQueue.clear();
                    frameQueue.offer(tmp);
                    frameRequestTime = lastRequestTime;
                }
            }

            @Override
            public void onPacketReady(byte[] content, SocketAddress addr) {

            }
        });
        commandHandler = new CommandHanler(appContext);
        mirrorImage = findViewById(R.id.full_touchPad_mouse);
        mirrorActive = false;
        touchPadArrow = findViewById(R.id.touch_pad_arrow);
        // A startMirror launch locks landscape, uses scale 1 and mode 1, and marks mirroring
        // active so that onResume starts it.
        startMirrorFromIntent = getIntent().getBooleanExtra("startMirror", false);
        if (startMirrorFromIntent) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            commandHandler.initScale(1.0F, 1.0F);
            commandHandler.setMode(1);
            mirrorActive = true;
            if (mirrorEnabled)
                findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);

        }

        initToolsPanel();
        initAnimations();
        initTouchPads();
        remoteIp = appContext.getIp();

        sensorQueue = new ArrayBlockingQueue<SensorEvent>(SENSOR_QUEUE_CAPACITY);

        //sensor init
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputText = findViewById(R.id.pesudo_edittest);
        inputText.setVisibility(View.GONE);
        initTextInput();
        // Listens on UDP port 12305: type 1536 posts message 3 to show the keyboard, and any other
        // type hides it.
        socketListener = new UdpResponder(12305, "keyBoardListenerSocket");
        socketListener.setListener(new UdpResponder.ResponseListener() {
            public void onResponse(IncomingPacket incomingPacket) {
                RemoteMessage pkt = new RemoteMessage(incomingPacket);
                if (pkt.getType() == 1536) {
                    handler.sendEmptyMessage(3);
                } else {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                }
            }
        });
        socketListener.startThread();
        rootMirrorView = findViewById(R.id.root_mirror_tv);
        // Treats the keyboard as shown when the root view is more than 100 px taller than this
        // view. Example: a 1920 root and a 1200 view give 720, shown; 1920 and 1880 give 40,
        // hidden.
        rootMirrorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootMirrorView.getRootView().getHeight() - rootMirrorView.getHeight();
                keyboardShown = heightDiff > 100;
            }
        });
        // Only the accelerometer is enabled at start; its events feed sensorQueue for the sender
        // thread.
        registerSensor(Sensor.TYPE_ACCELEROMETER, true);
        startSensorThread();
    }

    // Stops the keyboard listener and the sensor sender. When the mode differs from
    // defaultInputType, it routes a click through the touch button so pen mode is left on the host
    // too.
    public void onDestroy() {
        if (socketListener != null)
            socketListener.stopThread();
        stopSensorThread();
        if (currentMode != defaultInputType)
            onClick(toolsView.findViewById(R.id.btn_touch));
        handler.removeMessages(2);
        ActivityCollector.unregister(this);
        super.onDestroy();
    }

    // Volume keys go to the host and are consumed, so the local volume does not change.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if (commandHandler != null)
                commandHandler.sendKey(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // DEL is forwarded on key up; Back closes the activity. All key-up events are consumed.
        if (keyCode == KeyEvent.KEYCODE_DEL)
            commandHandler.sendKey(keyCode);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return true;
    }

    // Stops mirroring and removes the float window while paused; onResume rebuilds both.
    protected void onPause() {
        if (mirrorActive)
            stopMirror();

        if (floatView != null)
            floatView.remove();
        super.onPause();
    }

    // A mirroring session restarts from scratch: stopMirror first joins any old threads, so the
    // new ones start clean.
    protected void onResume() {
        if (mirrorActive) {
            stopMirror();
            startMirror();
        }
        // The float view is a shared instance that is attached to this activity on each resume; it
        // is hidden while the panel is visible.
        floatView = MinimumFloatView.getInstance();
        floatView.attach(this);
        floatParams = floatView.getFloatWindowParams();
        floatClickListener = new FloatClickListener();
        floatView.setMyImageviewClickListener(floatClickListener);
        if ((rightPanel != null) && (rightPanel.getVisibility() == View.VISIBLE)) {
            floatView.hide();
        }

        restoreToolMode();
        super.onResume();
    }

    // Only accelerometer events are queued for the sender thread.
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Drops the oldest event when the queue is full, so the newest readings are sent.
            if (sensorQueue.size() >= SENSOR_QUEUE_CAPACITY) {
                sensorQueue.poll();
            }
            sensorQueue.offer(event);
        }
    }

    // Reapplies sticky immersive mode on every focus change, so the bars hidden before a dialog
    // stay hidden after it.
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    public void setPaint(boolean active) {
        commandHandler.sendIsPaint(active);
    }

    // Posts to the handler so this can be called from any thread: true sends message 5 and false
    // sends message 4.
    public void setPaintVisibility(boolean visible) {
        if (visible)
            handler.sendEmptyMessage(5);
        else
            handler.sendEmptyMessage(4);
    }

    public void setPenColor(int color) {
        if (penSettingDialog != null)
            penSettingDialog.cancel();
        paintView.setPenColor(color);
    }

    public void setPenSize(int size) {
        if (penSettingDialog != null)
            penSettingDialog.cancel();
        if (paintView != null)
            paintView.setPenSize(size);
    }

    public void setPoints(List<Float> pointList) {
        commandHandler.sendPoints(pointList);
    }

    // Shows the panel when the float button is tapped and moves the float window to the vertical
    // centre: y = screenHeight / 2 - height / 2, so 1080 and 120 give 480. It needs windowManager,
    // which initToolsPanel sets during onCreate.
    class FloatClickListener implements OnClickListener {
        private int screenHeight = 0;

        public FloatClickListener() {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
        }

        public void onClick(View v) {
            floatView.hide();

            showToolsPanel(rightPanel);
            floatParams.y = (screenHeight / 2 - v.getHeight() / 2);
            windowManager.updateViewLayout(v, floatParams);
        }

    }

    // Binds touch handlers to the touch pad, the slide pad and the mirror image. Outside a
    // startMirror launch, it first sets mode 0 and scale 1.5.
    void initTouchPads() {
        if (!startMirrorFromIntent) {
            commandHandler.setMode(0);
            commandHandler.initScale(1.5F, 1.5F);
        }

        TouchHandler touchHandler = new TouchHandler(findViewById(R.id.touch_pad), commandHandler);


        TouchHandler slideHandler = new TouchHandler(findViewById(R.id.slide_pad), commandHandler);


        TouchHandler mirrorPadHandler = new TouchHandler(findViewById(R.id.full_touchPad_mouse), commandHandler);
        mirrorPadHandler.setTransferPosionFilter(new TouchHandler.TransferPosionFilter() {
            @Override
            public void filterTouch(MotionEvent event) {
                // Corrects for letterboxing when the image is not stretched. The frame is taken to
                // fill the view width, so its shown height is bitmapHeight and each bar above and
                // below is gap tall. Example: a 1920x1080 frame in a 1280x960 view gives
                // 1280*1080/1920 = 720 and a gap of 120, so a touch at y 300 becomes 180.
                if (frameBitmap != null && frameBitmap.getWidth() > 0 && frameBitmap.getHeight() > 0 && mirrorImage.getScaleType() != ImageView.ScaleType.FIT_XY) {
                    int viewWidth = mirrorImage.getWidth();
                    int viewHeight = mirrorImage.getHeight();
                    int bitmapHeight = frameBitmap.getHeight() * viewWidth / frameBitmap.getWidth();
                    int gap = (viewHeight - bitmapHeight) / 2;
                    commandHandler.setScale(1.0F, 1.0F, viewWidth, bitmapHeight);
                    // Moves every pointer up by the gap.
                    event.offsetLocation(0, -gap);
                }
            }
        });
    }

    // Sends the number of the released key.
    @Override
    public void onKeyUp2(Key.Code code) {
        int keyCode = code.getNumber();
        if (commandHandler != null)
            commandHandler.sendKey(keyCode);
    }

    // Does nothing when mirroring is disabled. Clearing stopped before starting is needed, or both
    // new loops would exit at once.
    void startMirror() {
        if (!mirrorEnabled)
            return;
        stopped = false;
        startReceiveThread();
        startDisplayThread();
    }

    // Releasing Enter sends Enter to the host, drops focus from the hidden input and hides the
    // keyboard; the event still goes on to the default dispatch.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            commandHandler.sendKey(KeyEvent.KEYCODE_ENTER);
            inputText.clearFocus();
            inputText.setFocusable(false);
            inputText.setFocusableInTouchMode(false);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);


        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onKeyMove(Key.Code code) {

    }

    @Override
    public void onKeyDown2(Key.Code code) {

    }

    // Sets stopped, drops pending request messages so no new requests go out, and interrupts both
    // loops.
    void stopMirror() {
        stopped = true;
        handler.removeMessages(2);
        stopReceiveThread();
        stopDisplayThread();
        try {
            // Waits until both loops have seen stopped, so that a restart right after cannot leave
            // them running beside the new ones.
            if (receiveThread != null)
                receiveThread.join();
            if (displayThread != null)
                displayThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // The centre sends Enter; direction keys are sent only for short presses.
    protected SoftDpad.DpadListener createDpadListener() {
        return new SoftDpad.DpadListener() {
            public void onCenterClick() {
                if (commandHandler != null)
                    commandHandler.sendKey(KeyEvent.KEYCODE_ENTER);
            }

            public void onDpadKey(int keyCode, boolean isLongPress) {
                if ((commandHandler != null) && (!isLongPress))
                    commandHandler.sendKey(keyCode);
            }

        };
    }

    // Sends mouse-enable 0 twice, 100 ms apart, then stops mirroring. For an ACTION_MAIN launch it
    // also waits 30 ms and clears the app-wide connection and open file, before cancelling
    // vibration and closing the mirror socket. The sleeps block the calling thread, which is the
    // main thread when called from a click or key handler.
    public void finish() {
        finishing = true;
        commandHandler.sendMouseEnable(0);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        commandHandler.sendMouseEnable(0);//再次发送关闭

        stopMirror();
        if ((getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_MAIN))) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            appContext.setConnection(null, null, 0);
            appContext.setFileOpened(null);
        }
        if (vibrator != null)
            vibrator.cancel();
        if (mirrorSocket != null) {
            mirrorSocket.disconnect();
            mirrorSocket.close();
        }
        super.finish();
    }

    // Shows and resets the paint overlay, selects the pen button and sends sendDraw(penInputType);
    // does nothing when the overlay is already shown.
    public void enterPenMode() {
        if (!paintVisible) {
            paintView.setVisibility(View.VISIBLE);
            paintView.resetPaint();
            paintVisible = true;
            toolsView.findViewById(R.id.btn_pen).setSelected(true);
            toolsView.findViewById(R.id.btn_touch).setSelected(false);
            currentMode = MODE_PEN;
            commandHandler.sendDraw(penInputType);

        }
    }

    // Hides the overlay, selects touch and sends sendDraw(defaultInputType); does nothing when the
    // overlay is already hidden.
    public void exitPenMode() {
        if (paintVisible) {
            paintView.setVisibility(View.GONE);
            paintVisible = false;
            toolsView.findViewById(R.id.btn_pen).setSelected(false);
            toolsView.findViewById(R.id.btn_eraser).setSelected(false);
            toolsView.findViewById(R.id.btn_touch).setSelected(true);
            currentMode = MODE_TOUCH;
            commandHandler.sendDraw(defaultInputType);
        }
    }

    // Hides the navigation bar on decorView and reapplies the same flags whenever a reported
    // visibility change lacks SYSTEM_UI_FLAG_FULLSCREEN.
    public void hideNavigationBar(final View decorView) {
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar

        decorView.setSystemUiVisibility(uiOptions);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide

                }

            }
        });
    }

    // Moves the selected state from the old colour view (true) or size view (false) to id and
    // remembers it. The ids must be in the dialog's content, which showPenSettingDialog sets.
    public void selectPenOption(int id, boolean colorOrSize) {
        if ((penSettingDialog != null) && (colorOrSize)) {
            penSettingDialog.findViewById(penColorId).setSelected(false);
            penColorId = id;
            penSettingDialog.findViewById(penColorId).setSelected(true);
        } else if ((penSettingDialog != null) && (!colorOrSize)) {
            penSettingDialog.findViewById(penSizeId).setSelected(false);
            penSizeId = id;
            penSettingDialog.findViewById(penSizeId).setSelected(true);
        }
    }

    // Fills the pen dialog, marks the remembered colour and size, and shows it as an overlay
    // window at the right edge, vertically centred; it needs the overlay permission. Outside taps
    // close it.
    @NeedsPermission(value = android.Manifest.permission.SYSTEM_ALERT_WINDOW)
    public void showPenSettingDialog() {
        penSettingDialog.setContentView(R.layout.dialog_penset);
        penSettingDialog.findViewById(penColorId).setSelected(true);
        penSettingDialog.findViewById(penSizeId).setSelected(true);
        Window dialogWindow = penSettingDialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        float dialogPenX = getResources().getDimension(R.dimen.dialog_penset_x);
        p.x = DensityUtil.dip2px(this, dialogPenX);
        // The overlay type depends on the version: TYPE_APPLICATION_OVERLAY from Android O on,
        // TYPE_SYSTEM_ALERT before that.
        p.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;


        hideNavigationBar(dialogWindow.getDecorView());

        dialogWindow.setAttributes(p);

        penSettingDialog.setCanceledOnTouchOutside(true);
        penSettingDialog.show();
    }

    // Ids are ENUM_ID_BASE plus the ordinal, so VOICE_SEARCH is 100 and UNKNOWN is 101. fromId
    // returns UNKNOWN for any id without a match: 100 gives VOICE_SEARCH and 7 gives UNKNOWN.
    private enum VoiceSearchType {
        VOICE_SEARCH, UNKNOWN;

        public static VoiceSearchType fromId(int id) {
            for (VoiceSearchType type : values()) {
                if (id == type.getId())
                    return type;
            }
            return UNKNOWN;
        }

        public int getId() {
            return ENUM_ID_BASE + ordinal();
        }
    }

    // Keeps a SlidingLayout page and a button icon in step with a ViewMode. The constructor
    // refreshes at once, and toggle flips between TV and TOUCHPAD.
    private static final class ModeSwitcher {
        private final SlidingLayout slidingLayout;
        private final ImageButton modeButton;
        private ViewMode mode;

        ModeSwitcher(ViewMode viewMode, SlidingLayout layout, ImageButton button) {
            mode = viewMode;
            slidingLayout = layout;
            modeButton = button;
            refresh();
        }

        void toggle() {
            setMode(ViewMode.TOUCHPAD.equals(mode) ? ViewMode.TV : ViewMode.TOUCHPAD);
        }

        void setMode(ViewMode viewMode) {
            mode = viewMode;
            refresh();
        }

        ViewMode getMode() {
            return mode;
        }

        void refresh() {
            slidingLayout.setCurrentPage(mode.id);
            modeButton.setImageResource(mode.iconResId);
        }
    }

    // Each mode carries the page index that ModeSwitcher shows and the icon for the mode button.
    private enum ViewMode {
        TV(0, R.drawable.icon_04_touchpad_selector),
        TOUCHPAD(1, R.drawable.icon_04_buttons_selector);

        private final int id;
        private final int iconResId;

        private ViewMode(int id, int iconResId) {
            this.id = id;
            this.iconResId = iconResId;
        }
    }
}
