/*
 * Runs a TV remote screen that turns key buttons, touch pads, edge swipe strips, the phone's
 * motion sensors and a voice button into commands sent through a CommandHanler. A UDP listener
 * lets the receiver open or close the keyboard screen. onCreate reads a feature bit that picks an
 * English layout, binds the views, starts the listener and shows the key panel; the four panel
 * buttons then switch between the mouse, slide, key and air mouse panels. Sensors are registered
 * only while the air mouse panel is visible. The gyroscope moves a clamped cursor; until any
 * gyroscope event arrives, smoothed accelerometer samples are sent instead, and both paths are
 * tuned by the static airMouseFactor that the seek bar sets and preferences keep.
 */
package com.zalletia.belnenex.tvremote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.Key;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.belnenex.cvte.client.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.IncomingPacket;
import permissions.dispatcher.RuntimePermissions;
import unnamed.RemoteMessage;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.NeedsPermission;
import unnamed.RecordController;
import unnamed.ToastUtil;
import unnamed.UdpResponder;

@RuntimePermissions
public class NewRemoteMainActivity extends Activity implements SensorEventListener, View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        TouchHandler.TransferPosionFilter, KeyCodeButton.KeyCodeHandler {
    /**
     * Used for the 100 ms buzz on key releases, volume releases and mouse taps.
     */
    private Vibrator vibrator;
    private Sensor gyroSensor;
    private Sensor accelerometerSensor;
    private SensorManager sensorManager;

    /**
     * Created by startKeyboardListener; it stays null if onCreate never reached that call, which
     * is why finish and onDestroy check it before stopping the thread.
     */
    private UdpResponder keyboardSocket;
    /**
     * Time of the last D-pad key press; onKeyMove uses it to hold back repeated left and right
     * keys for one second after a press.
     */
    private long lastKeyTime;
    /**
     * Set by the first gyroscope event and never cleared again after initSensors. From then on,
     * accelerometer events are ignored and the full-screen pad sends gyroscope clicks instead of
     * air mouse clicks.
     */
    private boolean gyroActive = false;
    /**
     * Static, so every instance of this screen shares it. It is loaded from preferences in
     * bindViews. It is the gyroscope divisor and send interval (factor × 100), and the
     * accelerometer change threshold; for example, 0.06 gives a divisor of 6 and a 6 ms gap.
     */
    private static float airMouseFactor = 0.12f;
    /**
     * -1 marks "no reading yet", so the first accelerometer event only records a baseline and
     * sends nothing.
     */
    private float lastAccX = -1f, lastAccY = -1f;
    private float unusedFloat = -1f;
    /**
     * Ring buffer position; it is advanced before each write, so the first sample lands in slot 1.
     */
    private int sampleIndex = 0;
    private static final int SAMPLE_SIZE = 10;
    /**
     * Start filled with zeros, so trimmed averages lean toward zero until ten accelerometer events
     * have arrived.
     */
    private float[] sampleX = new float[SAMPLE_SIZE];
    private float[] sampleY = new float[SAMPLE_SIZE];
    private float[] sampleZ = new float[SAMPLE_SIZE];
    /**
     * Volatile so the value written by touch events is read fresh by sensor callbacks: -1 means no
     * touch in progress and 2 means a move in progress. The value rides along with each gyroscope
     * or air mouse send.
     */
    private volatile int touchAction = -1;
    /**
     * Shared by both sensor branches for throttling; starting at -1 lets the first event send at
     * once.
     */
    private long lastSendTime = -1;
    private final static long UNUSED_LONG = 0;
    /**
     * Fixed bounds that the gyroscope cursor is clamped to; they do not follow the real screen
     * size.
     */
    private float screenWidth = 1280;
    private float screenHeight = 720;
    /**
     * Last scaled gyroscope rates; the cursor moves only when a new reading differs from these.
     */
    private float gyroDx = 0;
    private float gyroDy = 0;
    private float cursorX = 0;
    private float cursorY = 0;
    private CommandHanler commandHandler;
    private AlertDialog alertDialog;
    private Button chuMoButton;
    private Button volumeDownButton;
    private Button airMouseButton;
    /**
     * Created when the activity is built on the main thread, so runnables posted to it from the
     * UDP thread or animation callbacks run on the UI thread.
     */
    private Handler handler = new Handler();
    private TextView voiceTip0View;
    private TextView voiceTip1View;
    private ViewGroup mouseLayout;
    private ViewGroup slideLayout;
    private ViewGroup keysLayout;
    private ViewGroup airMouseLayout;
    private ViewGroup bottomLayout;
    private ViewGroup rightLayout;
    private ImageView touchPadView;
    private ImageView slidePadView;
    private ImageView rightPanelView;
    private ImageView bottomPanelView;
    private ImageView keyBackgroundView;
    private TextView tipTextView;
    private SeekBar factorSeekBar;
    private ContextApp contextApp;
    private KeyCodeButton voiceButton;
    private Button shuBiaoButton;
    private ImageButton closeButton;
    private Button volumeAddButton;
    private Button anJianButton;
    private KeyCodeButton keyboardButton;
    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    private boolean unusedFlag = false;
    private KeyCodeButton homeButton;
    private KeyCodeButton okButton;
    /**
     * Set in initServices from feature bit 17. It swaps the voice and home button images and
     * changes what those two buttons send.
     */
    private boolean engLayout = false;
    /**
     * Set by a long press on OK so the release that follows does not also send a normal key.
     */
    private boolean okLongPressed = false;
    private LinearLayout volumeLayout;
    private ProgressBar progressBar;

    /**
     * Sorts a copy, so the caller's ring buffer keeps its order, and returns the upper middle
     * value for even lengths: for ten samples, sorted index 5.
     */
    private float median(float[] samples) {
        final float[] values = samples.clone();
        Arrays.sort(values);
        return values[values.length / 2];
    }

    /**
     * An empty array returns null without calling the decoder; BitmapFactory also returns null for
     * bytes it cannot decode, so callers must handle null either way.
     */
    private Bitmap decodeBitmap(byte[] data) {
        if (data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Drops the two lowest and two highest values and averages the rest, so single spikes in the
     * sensor buffer do not move the pointer. With the ten samples 0 to 9, it averages 2 to 7: 27 /
     * 6 = 4.5. Arrays of four or fewer values leave a zero or negative divisor.
     */
    private float trimmedAverage(float[] samples) {
        float[] sorted = samples.clone();
        Arrays.sort(sorted);
        float sum = 0.0F;
        for (int i = 2; i < samples.length - 2; i++)
            sum += sorted[i];
        return sum / (samples.length - 4);
    }

    private void saveAccelerometerDelta(float delta) {
        // commit writes synchronously, so a value saved here is already stored when
        // getAccelerometerDelta next reads it.
        getPreferences(Context.MODE_PRIVATE).edit().putFloat("DELTA_ACCELEROMETER", delta).commit();
    }

    private float zeroValue(float[] samples) {
        return 0.0F;
    }

    private void centerCursor() {
        cursorX = screenWidth / 2f;
        cursorY = screenHeight / 2f;
    }

    private float getAccelerometerDelta() {
        // 0.06 is used until the seek bar first saves a value.
        return getPreferences(Context.MODE_PRIVATE).getFloat("DELTA_ACCELEROMETER", 0.06f);
    }

    private void initSensors() {
        // getDefaultSensor returns null on devices without that sensor; registerSensors skips null
        // sensors, so a phone with no gyroscope uses only the accelerometer path.
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroActive = false;
    }

    /**
     * Does nothing unless the air mouse panel is showing, so onResume only reattaches sensors when
     * the user left the screen in air mouse mode. onClick must make the panel visible before
     * calling this.
     */
    private void registerSensors() {
        if (airMouseLayout.getVisibility() == View.VISIBLE) {
            if (accelerometerSensor != null) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (gyroSensor != null) {
                sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            commandHandler.setMode(0);
        }
    }

    /**
     * unregisterListener(this) detaches every sensor at once. It runs only when the air mouse
     * panel is visible, so the mouse-disable command is sent only when leaving that mode.
     */
    private void unregisterSensors() {
        if (airMouseLayout.getVisibility() == View.VISIBLE) {
            DebugLog.logError("sensor unregister!!!!!");
            sensorManager.unregisterListener(this);
            commandHandler.sendMouseEnable(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to RecordAudioPermission, which leads to onVoicePermissionGranted or
        // onVoicePermissionDenied.
        RecordAudioPermission.handleRecordAudioResult(this, requestCode, grantResults);
    }

    void initServices() {
        String language = Locale.getDefault().getLanguage();
        contextApp = (ContextApp) getApplication();
        engLayout = false;
        // The feature string is searched for "sn=0x" followed by word characters, and those are
        // parsed as hex. For example, "sn=0x20000" gives 131072, whose bit 17 is 1, so the English
        // layout is chosen. A match that holds non-hex letters makes parseLong throw
        // NumberFormatException, which is not caught here.
        String data = contextApp.getFeatures();
        if (!TextUtils.isEmpty(data)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                String num = matcher.group(1);
                // The cast keeps the low 32 bits, which still hold bit 17.
                int feature = (int) Long.parseLong(num, 16);
                DebugLog.logError("feature------->" + feature);
                // 特性位 17 表示英文布局
                int bitValue = feature >> 17 & 1;
                if (bitValue == 1) {
                    engLayout = true;
                }
            }
        }
        // bindViews, onClick and the sensor methods all use commandHandler, so this method must
        // run before them.
        commandHandler = new CommandHanler(contextApp);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        initSensors();
    }

    /**
     * 预处理touch事件, 包括滑屏和鼠标模式
     *
     * @param event
     */
    @Override
    public void filterTouch(MotionEvent event) {
        // Called by both TouchHandlers for each event. The mouse pad uses a 1.5 scale and draws
        // marks in rightLayout; the slide pad uses a 1 scale and draws in slideLayout. When
        // neither panel is visible, nothing is scaled or drawn.
        ViewGroup parent = null;
        if (mouseLayout.getVisibility() == View.VISIBLE) {
            int h = touchPadView.getHeight();
            int w = touchPadView.getWidth();
            commandHandler.setScale(1.5f, 1.5f, w, h);
            parent = rightLayout;
        } else if (slideLayout.getVisibility() == View.VISIBLE) {
            int h = slidePadView.getHeight();
            int w = slidePadView.getWidth();
            commandHandler.setScale(1, 1, w, h);
            parent = slideLayout;
        } else
            return;
        addTouchBall(event, parent);
    }

    // Removes a faded mark once the drawing pass that ended its animation is over; removing it
    // inside onAnimationEnd can crash while the parent draws.
    void removeAfterFade(final ViewGroup parent, final View mark) {
        handler.post(new Runnable() {
            public void run() {
                parent.removeView(mark);
            }
        });
    }

    /**
     * Places a fading mark 15 pixels up and left of the touch point inside parent, which gets
     * RelativeLayout parameters. Each event adds a new view, and each view is removed only after
     * its alpha animation ends.
     */
    void addTouchBall(MotionEvent event, ViewGroup parent) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ((int) event.getX() - 15);
        lp.topMargin = ((int) event.getY() - 15);

        final ImageView ball = new ImageView(this);
        ball.setImageResource(R.drawable.touch_ball);
        ball.setLayoutParams(lp);
        parent.addView(ball);
        final Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.alpha);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Hides the mark and stops its animation at once; the view itself is removed later
            // through removeAfterFade.
            public void onAnimationEnd(Animation animation) {
                ball.setVisibility(View.GONE);
                ball.clearAnimation();
                removeAfterFade(parent, ball);
            }
        });
        ball.startAnimation(animation);
    }

    @Override
    public void onKeyDown2(Key.Code code) {
        // Only the five D-pad codes change the pad image; other keys only update lastKeyTime.
        DebugLog.logError("down " + code.getNumber());
        switch (code.getNumber()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                keyBackgroundView.setImageResource(R.drawable.remote_butn_up_pressed);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyBackgroundView.setImageResource(R.drawable.remote_butn_down_pressed);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyBackgroundView.setImageResource(R.drawable.remote_butn_left_pressed);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyBackgroundView.setImageResource(R.drawable.remote_butn_right_pressed);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                keyBackgroundView.setImageResource(R.drawable.remote_butn_ok_pressed);
                break;
        }
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * With CLEAR_TOP, a target already in the task is brought forward and the screens above it are
     * closed, instead of stacking a second copy.
     */
    protected void openActivity(Class<?> pClass) {
        Intent intent = new Intent(this, pClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Matches only strings made entirely of ASCII digits: "123" is true, "12a" is false, and the
     * empty string is true. A null argument throws.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    void bindViews() {
        voiceTip0View = findViewById(R.id.voice_tip0);
        voiceTip1View = findViewById(R.id.voice_tip1);
        voiceButton = findViewById(R.id.btn_remote_panel_voice);
        homeButton = findViewById(R.id.button_home);
        okButton = findViewById(R.id.keybutton_ok);
        // The only long-click listener set here, so onLongClick's okLongPressed flag is set by the
        // OK button alone.
        okButton.setOnLongClickListener(this);
        mouseLayout = findViewById(R.id.mouse_id);
        slideLayout = findViewById(R.id.slide_id);
        keysLayout = findViewById(R.id.keys_id);
        airMouseLayout = findViewById(R.id.airmouse_id);
        bottomLayout = findViewById(R.id.bottom_layout);
        rightLayout = findViewById(R.id.right_layout);
        keyboardButton = findViewById(R.id.button_keyboard);
        volumeLayout = findViewById(R.id.ll_remote_volum);
        volumeAddButton = findViewById(R.id.btn_remote_panel_volum_add);
        volumeDownButton = findViewById(R.id.btn_remote_panel_volum_down);
        closeButton = findViewById(R.id.remote_close);
        shuBiaoButton = findViewById(R.id.shubiao);
        chuMoButton = findViewById(R.id.chumo);
        anJianButton = findViewById(R.id.anjian);
        airMouseButton = findViewById(R.id.button_airmouse);
        rightPanelView = findViewById(R.id.right_panel);
        bottomPanelView = findViewById(R.id.bottom_panel);
        // The bottom strip sends horizontal slides (axis 0), rescaled to the strip's current size
        // on each event. Returning true keeps move and up events coming after the down.
        bottomPanelView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                int h = bottomPanelView.getHeight();
                int w = bottomPanelView.getWidth();

                commandHandler.setScale(1, 1, w, h);
                commandHandler.sendSlide(event, 0);
                addHorizontalTrail(event);
                return true;
            }
        });
        // The right strip works the same way for vertical slides (axis 1).
        rightPanelView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                int h = rightPanelView.getHeight();
                int w = rightPanelView.getWidth();
                commandHandler.setScale(1, 1, w, h);
                commandHandler.sendSlide(event, 1);
                addVerticalTrail(event);
                return true;
            }
        });
        keyBackgroundView = findViewById(R.id.keyBtbackground);
        keyboardButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        shuBiaoButton.setOnClickListener(this);
        chuMoButton.setOnClickListener(this);
        anJianButton.setOnClickListener(this);
        airMouseButton.setOnClickListener(this);
        volumeAddButton.setOnTouchListener(this);
        volumeDownButton.setOnTouchListener(this);
        voiceButton.setOnTouchListener(this);
        touchPadView = findViewById(R.id.touch_pad);
        // The same local is reused for the slide pad; neither handler is kept in a field.
        TouchHandler touchListener = new TouchHandler(touchPadView, commandHandler);
        touchListener.setTransferPosionFilter(this);
        slidePadView = findViewById(R.id.slide_pad);
        touchListener = new TouchHandler(slidePadView, commandHandler);
        touchListener.setTransferPosionFilter(this);
        findViewById(R.id.full_touchPad_mouse).setOnTouchListener(this);
        tipTextView = findViewById(R.id.tiptext);
        airMouseFactor = getAccelerometerDelta();
        // The label shows 2 × (0.5 − factor): the default 0.06 reads as 0.88.
        tipTextView.setText(String.format(
                "%s%.2f",
                new Object[]{
                        getString(R.string.tip_airmouse_factor_msg_fromat),
                        2 * (0.5D - airMouseFactor)}));
        factorSeekBar = findViewById(R.id.seekfactor);
        // Inverse of the mapping in onProgressChanged: factor 0.06 gives progress (int) 44.0…,
        // which is 44.
        factorSeekBar.setProgress((int) (100 * (0.5D - airMouseFactor)));
        factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 0.5 and progress 50 gives 0. Anything above 50 is zero or
                // negative, which the gyroscope branch raises to 0.01. Each change is saved right
                // away.
                airMouseFactor = 0.5f - progress * 1.0f / 100;
                tipTextView.setText(String.format("%s%.2f", new Object[]{
                        getString(R.string.tip_airmouse_factor_msg_fromat),
                        2 * (0.5D - airMouseFactor)}));
                saveAccelerometerDelta(airMouseFactor);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        if (engLayout) {
            voiceButton.setImageResource(R.drawable.selector_home_eng);
            homeButton.setImageResource(R.drawable.selector_mute);
        }
    }

    /**
     * Fills the gap between the previous and current x with marks every 10 pixels, each rounded to
     * the nearest multiple of 10. For example, going from 100 to 135 places marks at 100, 110, 120
     * and 130. On a down event, the start resets to the touch point, so a single mark is drawn.
     */
    void addHorizontalTrail(MotionEvent event) {
        boolean direction = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
        }
        if (event.getX() < lastTouchX) {
            direction = false;
        } else
            direction = true;
        float fromX = lastTouchX;
        while (direction ? fromX <= event.getX() : fromX >= event.getX()) {
            final int viewWidth = bottomPanelView.getWidth();
            int viewHeight = bottomPanelView.getHeight();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, viewHeight);
            // The cast applies before the division, so 23 becomes 20 and 26 becomes 30.
            lp.leftMargin = (int) (fromX + 5) / 10 * 10;
            if (lp.leftMargin >= viewWidth)
                return;
            final ImageView trail = new ImageView(this);
            trail.setImageResource(R.drawable.image_border_landscape_pressed);
            trail.setLayoutParams(lp);
            bottomLayout.addView(trail);
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.alpha);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    trail.setVisibility(View.GONE);
                    removeAfterFade(bottomLayout, trail);
                }
            });
            trail.startAnimation(animation);
            fromX += direction ? 10 : -10;
        }
        lastTouchX = event.getX();
    }

    @Override
    public void onKeyMove(Key.Code code) {
        int key = code.getNumber();
        // For example, after a press at t=0, a move at 800 ms is dropped and one at 1200 ms sends
        // the key. Only left and right repeat this way.
        if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) && System.currentTimeMillis() - lastKeyTime > 1000) {
            if (commandHandler != null) {
                commandHandler.sendKey(key);
            }
        }
    }

    /**
     * Only hides the panels and clears the tab highlight; sensors are stopped separately by
     * onClick before it calls this.
     */
    void hideAllPanels() {
        mouseLayout.setVisibility(View.GONE);
        slideLayout.setVisibility(View.GONE);
        keysLayout.setVisibility(View.GONE);
        airMouseLayout.setVisibility(View.GONE);
        shuBiaoButton.setSelected(false);
        chuMoButton.setSelected(false);
        anJianButton.setSelected(false);
        airMouseButton.setSelected(false);
    }

    /**
     * The vertical form of addHorizontalTrail. Marks are as wide as the strip and placed at its
     * on-screen x. They stop 10 pixels before the bottom edge, and the early return again leaves
     * lastTouchY unchanged.
     */
    void addVerticalTrail(MotionEvent event) {
        boolean direction = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
        }
        if (event.getY() < lastTouchY) {
            direction = false;
        } else
            direction = true;

        float fromY = lastTouchY;
        int viewWidth = rightPanelView.getWidth();
        final int viewHeight = rightPanelView.getHeight();
        int[] location = new int[2];
        rightPanelView.getLocationOnScreen(location);
        while (direction ? fromY <= event.getY() : fromY >= event.getY()) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Rounds to the nearest multiple of 10, as in the horizontal trail.
            lp.topMargin = (int) (fromY + 5) / 10 * 10;
            lp.leftMargin = location[0];
            if (lp.topMargin >= viewHeight - 10)
                return;
            final ImageView trail = new ImageView(this);
            trail.setImageResource(R.drawable.image_border_portrait_pressed);
            trail.setLayoutParams(lp);
            rightLayout.addView(trail);
            final Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.alpha);
            trail.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    trail.setVisibility(View.GONE);
                    removeAfterFade(rightLayout, trail);
                }
            });
            fromY += direction ? 10 : -10;
        }
        lastTouchY = event.getY();
    }

    @Override
    public void onKeyUp2(Key.Code code) {
        int key = code.getNumber();
        // 如果是英文布局, HOME 键改用 KEYCODE_VOLUME_MUTE
        if (engLayout && key == KeyEvent.KEYCODE_HOME) {
            key = KeyEvent.KEYCODE_VOLUME_MUTE;
            DebugLog.logDebugText("isEngLayout and key ==KeyEvent.KEYCODE_HOME---");
        }
        DebugLog.logDebugText("onRelease in working now-------");
        // A release right after an OK long press only clears the flag, so the center key is not
        // sent a second time.
        if (okLongPressed) {
            okLongPressed = false;
        } else {
            if (commandHandler != null) {
                commandHandler.sendKey(key);
            }
        }

        DebugLog.logError("up " + code.getNumber());
        vibrator.vibrate(100);
        // Uses the original code rather than the remapped key, so the pad image is restored 100 ms
        // after any D-pad release.
        switch (code.getNumber()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keyBackgroundView.setImageResource(R.drawable.butn_bg_02);
                    }
                }, 100l);
                break;
        }
    }

    void startKeyboardListener() {
        // Listens on UDP port 12305 for keyboard show and hide commands from the receiver. The
        // thread is stopped in finish and, when the system destroys the screen, in onDestroy.
        keyboardSocket = new UdpResponder(12305, "keyBoardListenerSocket");
        keyboardSocket.setListener(new UdpResponder.ResponseListener() {
            // Runs on the listener's thread; the message type is read here, and only the UI work
            // is posted to the main thread.
            public void onResponse(final IncomingPacket packet) {
                RemoteMessage reader = new RemoteMessage(packet);
                final int command = reader.getType();
                handler.post(new Runnable() {
                    public void run() {
                        // Type 1536 opens the keyboard screen; any other type closes an open one
                        // and clears its static reference, so a later close finds nothing to
                        // finish.
                        if (command == 1536) {
                            openActivity(KeyboardActivity.class);
                        } else if (KeyboardActivity.instance != null) {
                            KeyboardActivity.instance.finish();
                            KeyboardActivity.instance = null;
                        }
                    }
                });
            }
        });
        keyboardSocket.startThread();
    }

    @NeedsPermission(value = Manifest.permission.RECORD_AUDIO)
    public void onVoicePermissionGranted(){
        // Shows the voice tips and starts voice and recording; releasing the voice button in
        // onTouch hides the tips and stops both.
        voiceTip0View.setVisibility(View.VISIBLE);
        voiceTip1View.setVisibility(View.VISIBLE);
        commandHandler.startVoice();
        RecordController.getInstance(contextApp).startRecord();
    }
    @OnPermissionDenied(value = Manifest.permission.RECORD_AUDIO)
    public void onVoicePermissionDenied(){
        ToastUtil.createDialog(this,this.getString(R.string.audio_permission_deny)).show();
    }
    @Override
    public void finish() {
        super.finish();
        if (keyboardSocket != null) {
            keyboardSocket.stopThread();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Every click first stops the sensors. Only the air mouse case starts them again, after its
     * panel is visible, so switching to any other panel turns air mouse off. Mouse mode sets
     * handler mode 0 and slide mode sets mode 1.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        DebugLog.logDebugText("going to unregister sensor when on click------");
        unregisterSensors();
        switch (v.getId()) {
            case R.id.button_keyboard:// 打开键盘
                openActivity(KeyboardActivity.class);
                vibrator.vibrate(100);
                break;
            case R.id.shubiao:
                hideAllPanels();
                mouseLayout.setVisibility(View.VISIBLE);
                shuBiaoButton.setSelected(true);
                commandHandler.setMode(0);
                break;
            case R.id.anjian:
                hideAllPanels();
                keysLayout.setVisibility(View.VISIBLE);
                anJianButton.setSelected(true);
                break;
            case R.id.chumo:
                hideAllPanels();
                slideLayout.setVisibility(View.VISIBLE);
                chuMoButton.setSelected(true);
                commandHandler.setMode(1);
                break;
            case R.id.button_airmouse:
                hideAllPanels();
                airMouseLayout.setVisibility(View.VISIBLE);
                airMouseButton.setSelected(true);
                registerSensors();
                break;
            case R.id.remote_close:
                DebugLog.logError("close button");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lifts all StrictMode thread checks for the main thread before any setup, so disk and
        // network calls made there are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_layout);
        // Order matters: the services create commandHandler and engLayout, which bindViews needs.
        // The views must exist before onClick selects the key panel as the starting screen.
        initServices();
        bindViews();
        startKeyboardListener();
        onClick(this.anJianButton);
        ActivityCollector.register(this);
    }

    @Override
    protected void onDestroy() {
        if (keyboardSocket != null) {
            keyboardSocket.stopThread();
        }
        ActivityCollector.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        // Only OK sends a long press; the flag is set for any view that reaches this method.
        // Returning false leaves the long press unconsumed.
        switch (view.getId()) {
            case R.id.keybutton_ok:
                commandHandler.sendKeyLongPress(KeyEvent.KEYCODE_DPAD_CENTER);
                break;
        }
        okLongPressed = true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.logDebugText("going to unregister sensro in OnPause----");
        // Paired with registerSensors in onResume; both act only while the air mouse panel is
        // visible.
        unregisterSensors();
    }

    /**
     * The activity's own SeekBar callbacks are empty; factorSeekBar uses the anonymous listener
     * set in bindViews.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSensors();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        DebugLog.logDebugText("onSensorChaged---it means sensor in phone is working normally");
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            float curDX = 0.0F;
            float curDY = 0.0F;
            // Rotation about z moves x and rotation about x moves y. Each is scaled by 30,
            // truncated toward zero and negated. For example, values[2] = 0.5 gives −15, and with
            // factor 0.06 the cursor x moves by −15 / 6 = −2.5.
            curDX = -(int) (0.0F + 30.0F * event.values[2]);
            curDY = -(int) (0.0F + 30.0F * event.values[0]);
            this.gyroActive = true;
            if ((curDX != gyroDx) || (curDY != gyroDy)) {
                if (airMouseFactor <= 0) {
                    airMouseFactor = 0.01f;
                }

                gyroDx = curDX;
                gyroDy = curDY;
                cursorX += (gyroDx / (airMouseFactor * 100));
                cursorY += (gyroDy / (airMouseFactor * 100));

                // Keeps the cursor inside 0…1280 by 0…720.
                if (cursorX > screenWidth) {
                    cursorX = screenWidth;
                } else if (cursorX < 0) {
                    cursorX = 0;
                }

                if (cursorY > screenHeight) {
                    cursorY = screenHeight;
                } else if (cursorY < 0) {
                    cursorY = 0;
                }
            }

            // Throttles sends to one per factor × 100 ms; for example, 6 ms at 0.06. The cursor
            // still updates between sends.
            if (System.currentTimeMillis() - lastSendTime > airMouseFactor * 100) {
                lastSendTime = System.currentTimeMillis();
                commandHandler.sendGyroscope(cursorX, cursorY, touchAction);
            }
        } else {
            // Once a gyroscope has reported, accelerometer readings are dropped.
            if (this.gyroActive)
                return;
            // Counts 0 to 9 and wraps, overwriting the oldest of the ten samples.
            sampleIndex = (sampleIndex == SAMPLE_SIZE - 1 ? 0 : sampleIndex + 1);
            sampleX[sampleIndex] = -event.values[0];
            sampleY[sampleIndex] = -event.values[1];
            sampleZ[sampleIndex] = -event.values[2];
            float accX = -event.values[0];
            float accY = -event.values[1];

            boolean send = false;
            if (lastAccX == -1 || lastAccY == -1) {
                lastAccX = accX;
                lastAccY = accY;
            } else {
                // A send happens only when either axis has moved more than the factor since its
                // last recorded value. Each axis updates its own baseline, so small drift never
                // triggers a send.
                if (Math.abs(accX - lastAccX) > airMouseFactor) {
                    lastAccX = accX;
                    send = true;
                }

                if (Math.abs(accY - lastAccY) > airMouseFactor) {
                    lastAccY = accY;
                    send = true;
                }

                // send event only when time distance
                if (send) {
                    long now = System.currentTimeMillis();
                    // Allows at most one send per millisecond.
                    if (now - lastSendTime > 0) {
                        lastSendTime = now;
                        if(commandHandler!=null){
                            this.commandHandler.sendAirMouse(trimmedAverage(sampleX),trimmedAverage(sampleY ),touchAction);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.full_touchPad_mouse:
                // In gyroscope mode, down and up send an immediate press (0) or release (1) at the
                // cursor and reset touchAction to -1. Moves set touchAction to 2 so the next
                // sensor sends carry a drag.
                if (gyroActive) {
                    touchAction = event.getAction();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        this.commandHandler.sendGyroscope(cursorX, cursorY, 1);
                        touchAction = -1;
                        vibrator.vibrate(100);

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        commandHandler.sendGyroscope(cursorX, cursorY, 0);
                        touchAction = -1;
                    } else
                        touchAction = 2;
                } else {
                    // In accelerometer mode, down and up send the current trimmed averages with 0
                    // or 1. Down does not reset touchAction.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        commandHandler.sendAirMouse(trimmedAverage(sampleX), trimmedAverage(sampleY), 1);
                        touchAction = -1;
                        vibrator.vibrate(100);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        commandHandler.sendAirMouse(trimmedAverage(sampleX), trimmedAverage(sampleY), 0);
                    } else
                        touchAction = 2;
                }
                break;
            default:
                switch (v.getId()) {
                    case R.id.btn_remote_panel_voice:
                        // In the English layout, this button acts as HOME on release, matching the
                        // image swap in bindViews.
                        if (engLayout) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                commandHandler.sendKey(KeyEvent.KEYCODE_HOME);
                            }
                        } else {
                            // Pressing requests the microphone permission, and recording starts
                            // only once it is granted. Releasing always hides the tips and stops
                            // voice and recording, even if nothing was started.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                RecordAudioPermission.requestRecordAudio(this);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                voiceTip0View.setVisibility(View.GONE);
                                voiceTip1View.setVisibility(View.GONE);
                                commandHandler.stopVoice();
                                RecordController.getInstance(contextApp).stopRecord();
                            }
                        }
                        break;
                    case R.id.btn_remote_panel_volum_add:
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            volumeLayout.setBackground(getResources().getDrawable(R.drawable.icon_volum_add));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            volumeLayout.setBackground(getResources().getDrawable(R.drawable.icon_volum_normal));
                            // The key is sent on release, not on press.
                            commandHandler.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
                            DebugLog.logError("vol up===msg==" + 24 + "SENSOR MANAGE");
                            vibrator.vibrate(100);
                        }
                        break;
                    case R.id.btn_remote_panel_volum_down:
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            volumeLayout.setBackground(getResources().getDrawable(R.drawable.icon_volum_down));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            volumeLayout.setBackground(getResources().getDrawable(R.drawable.icon_volum_normal));
                            vibrator.vibrate(100);
                            commandHandler.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
                        }
                        break;
                }
                // Returning false lets the buttons' own touch handling go on after these
                // listeners.
                return false;
        }

        // The full-screen mouse pad consumes its events so it keeps getting the move and up events
        // of each gesture.
        return true;
    }
}
