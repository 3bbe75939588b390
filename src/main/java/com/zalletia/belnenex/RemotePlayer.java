/*
 * Works as a phone-side remote control for media playing on a PC over a socket shared through the
 * application object, where each command is a header line, an argument line and a blank line.
 * onCreate builds a playlist for an audio file, or hides the playlist controls for a video. While
 * the screen is in the foreground, a StatusPoller thread asks the PC for its playing info every
 * 500 ms. It parses duration, position and volume into shared fields and posts MSG_REFRESH, and
 * uiHandler then redraws the controls on the UI thread. Negative position values sent back by the
 * PC make the handler close the screen, step back, or advance by the current play mode.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.cvte.client.R;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ToastUtil;

/**
 * 该接口做为一个手机播放电脑播放的遥控器
 */
@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Play modes cycle 1, 2, 0; mode 0 has no constant and replays the current index, as the
     * branches in playNext and playPrevious show.
     */
    private static final int MODE_ORDER = 1;
    private static final int MODE_RANDOM = 2;

    private static final int MSG_REFRESH = 0;

    /**
     * Application object that owns the socket and the opened file; every command method reads the
     * socket from it on each call.
     */
    private ContextApp app;
    private ImageButton playNextButton;
    private ImageButton playPreButton;
    private ListView playlistView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private WifiManager.WifiLock wifiLock;

    private SeekBar progressBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private SeekBar volumeBar;
    private StringBuilder timeBuilder;

    private Formatter formatter;
    private ImageButton loopOneButton;
    private ImageButton loopButton;
    private ImageButton randomButton;
    /**
     * Starts in ordered mode, so next and previous step through the list until the loop button is
     * pressed.
     */
    private int playMode = MODE_ORDER;


    private PlaylistAdapter playlistAdapter;
    private int currentIndex;
    /**
     * Holds -1 until the PC first reports -1 or -3, then the time of that first report; any
     * refresh with a non-negative position, or with -4 or -2, resets it.
     */
    private long pendingSince = -1;

    private StatusPoller poller;
    private int volumeCurrent;
    private int volumeMax = 0;
    /**
     * Position, duration and volume are written by the StatusPoller thread and read on the UI
     * thread; position stays 0 until the first reply arrives.
     */
    private int position;
    private int duration;

    private volatile boolean closing;

    /**
     * Read from the "needCloseSocket" intent extra; when true, finish closes the shared socket and
     * the playlist is not copied from MainActivity.
     */
    private boolean needCloseSocket;
    private boolean hasMedia = false;
    private int musicPosition = 0;


    /**
     * Created on the main thread during construction, so the no-argument Handler binds to the main
     * looper and handleMessage can touch views.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    // Only a non-negative position is a real playback position; negative values
                    // are handled by the switch below.
                    if (position >= 0) {
                        // Bars the user is dragging are left alone, so a refresh does not yank the
                        // thumb away mid-drag.
                        if (!volumeBar.isPressed()) {
                            volumeBar.setMax(volumeMax);
                            volumeBar.setProgress(volumeCurrent);
                        }
                        if (!progressBar.isPressed()) {
                            progressBar.setProgress(position);
                            progressBar.setMax(duration);
                            currentTimeView.setText(formatTime(position));
                            totalTimeView.setText(formatTime(duration));
                        }

                        // The playlist is only built in onCreate for audio files; a video keeps
                        // its title.
                        if (playlistAdapter != null) {
                            File item = (File) playlistAdapter.getItem(currentIndex);
                            titleView.setText(item.getName());
                        }
                        pendingSince = -1;
                    }
                    // Checks for the special negative positions; a normal non-negative position
                    // matches no case and changes nothing.
                    switch (position) {
                        case -1:
                        case -3: {
                            // Records only the first report, so repeated reports of -1 or -3 keep
                            // the original timestamp.
                            if (pendingSince == -1) {
                                pendingSince = System.currentTimeMillis();
                            }
                        }
                        // falls through
                        case -9:
                            finish();
                            break;
                        case -4:
                            // A shared video has no playlist to step back through.
                            if (playlistAdapter != null) {
                                playPrevious();
                            }
                            pendingSince = -1;
                            break;
                        case -2:
                            // A shared video has no playlist to step through.
                            if (playlistAdapter == null) {
                                break;
                            }
                            // Stops the poller before loading the next track; playTrack starts a
                            // new one, so only one poller asks for status.
                            stopPolling();
                            if (playMode == MODE_ORDER) {
                                playNext();
                                pendingSince = -1;
                            } else {
                                if (playMode == 0) {
                                    // single loop: replay the current index
                                } else if (playMode == MODE_RANDOM) {
                                    Random rand = new Random();
                                    // Picks any index from 0 to size-1, and it may pick the
                                    // current track again.
                                    currentIndex = rand.nextInt(playlistAdapter.files.size());
                                }
                                playTrack(currentIndex);
                                pendingSince = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 打开播放文件
     *
     * @param audioFile
     */
    private void openFile(File audioFile) {
        // Zeroes duration so the progress bar has no stale length until the next poll reports the
        // new file.
        duration = 0;
        if (app.getSocket() != null) {
            try {
                String fileLocation = audioFile.getAbsolutePath();
                DebugLog.logDebugText("audio open file++++++++");
                // The path is percent-encoded segment by segment, and its MIME type rides on the
                // same line after a space.
                String commandLine = "Openfile\r\n" + "Open " + URLHelper.encodePath(fileLocation) + " " + MimeUtil.getMimeType(fileLocation)
                        + "\r\n\r\n";
                app.getSocket().getOutputStream().write(commandLine.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送遥控指令给PC
     *
     * @param mediaCmd
     */
    private void sendMediaCommand(String mediaCmd) {
        if (app.getSocket() != null) {
            try {
                // The command name is followed by a space before the line break; commands with no
                // argument still keep this form.
                String commandLine = "MediaControl\r\n" + mediaCmd + " " + "\r\n\r\n";
                app.getSocket().getOutputStream().write(commandLine.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 绑定视图
     */
    private void bindViews() {
        this.findViewById(R.id.ib_music_player_back).setOnClickListener(this);

        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time);
        pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        pauseButton.setOnClickListener(this);
        playButton = ((ImageButton) this.findViewById(R.id.play));
        playButton.setOnClickListener(this);
        // formatTime writes into this builder through formatter, so both must be created here
        // before any listener calls formatTime.
        timeBuilder = new StringBuilder();
        formatter = new Formatter(timeBuilder, Locale.getDefault());
        rewButton = (ImageButton) this.findViewById(R.id.rew);
        rewButton.setOnClickListener(this);
        ffwdButton = (ImageButton) this.findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(this);
        playPreButton = (ImageButton) this.findViewById(R.id.prev);
        playPreButton.setOnClickListener(this);
        playNextButton = (ImageButton) this.findViewById(R.id.next);
        playNextButton.setOnClickListener(this);

        playlistView = (ListView) this.findViewById(R.id.listmusic);
        loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);
        loopOneButton.setOnClickListener(this);
        loopButton = (ImageButton) findViewById(R.id.music_loop);
        loopButton.setOnClickListener(this);
        randomButton = (ImageButton) findViewById(R.id.music_random);
        randomButton.setOnClickListener(this);

        playlistView.setOnItemClickListener(this);

        volumeBar = (SeekBar) findViewById(R.id.volumn_progress);
        volumeBar.setProgress(0);

        progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        progressBar.setProgress(0);
        // Volume is sent only when the user lets go of the thumb; moving it does not send
        // commands.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVolume(seekBar.getProgress());
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when the refresh sets progress, so the time label follows both polling
                // and dragging.
                currentTimeView.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag, the PC seeks to the new spot and resumes, and the buttons are
                // switched to show pause.
                seekTo(seekBar.getProgress());
                sendMediaCommand("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * 格式化时间
     *
     * @param timeMs
     * @return
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ? formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString() :
                formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * 切换播放模式
     */
    private void toggleLoopMode() {
        playMode++;
        if (playMode > MODE_RANDOM) {
            playMode = 0;
        }
        switch (playMode) {
            case 0:
                randomButton.setImageResource(R.drawable.button_random_off);
                loopButton.setImageResource(R.drawable.button_single_on);
                ToastUtil.makeToast(getApplicationContext(), getString(R.string.keep)).show();
                break;
            case MODE_ORDER:
                loopButton.setImageResource(R.drawable.button_order_on);
                ToastUtil.makeToast(getApplicationContext(), getString(R.string.goon)).show();
                break;
            case MODE_RANDOM:
                ToastUtil.makeToast(getApplicationContext(), getString(R.string.random)).show();
                loopButton.setImageResource(R.drawable.button_order_off);
                randomButton.setImageResource(R.drawable.button_random_on);
                break;
            default:
                break;
        }
    }

    /**
     * 下一曲
     */
    private void playNext() {
        if (playMode == 0) {
            // single loop: replay the current index
        } else if (playMode == MODE_RANDOM) {
            Random rand = new Random();
            currentIndex = rand.nextInt(playlistAdapter.files.size());
        } else {
            if (currentIndex == playlistAdapter.files.size() - 1) {
                currentIndex = 0;
            } else if (currentIndex < playlistAdapter.files.size() - 1 && currentIndex >= 0) {
                currentIndex += 1;
            }
        }
        playTrack(currentIndex);
    }

    /**
     * 拖动播放进度条降发送到PC端
     *
     * @param timeMs
     */
    private void seekTo(int timeMs) {
        // Negative targets are clamped to 0, so rewinding 5 s from position 3000 sends seekTo 0
        // rather than -2000.
        int final_time = timeMs < 0 ? 0 : timeMs;
        if (app.getSocket() != null) {
            try {
                String commandLine = "MediaControl\r\nseekTo " + final_time + "\r\n\r\n";
                app.getSocket().getOutputStream().write(commandLine.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 上一曲
     */
    private void playPrevious() {
        if (playMode == 0) {
            // single loop: replay the current index
        } else if (playMode == MODE_RANDOM) {
            Random rand = new Random();
            currentIndex = rand.nextInt(playlistAdapter.files.size());
        } else {
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = playlistAdapter.files.size() - 1;
            }
        }
        playTrack(currentIndex);
    }

    /**
     * 设置音量
     *
     * @param volume
     */
    private void setVolume(int volume) {
        if (app.getSocket() != null)
            try {
                String commandLine = "MediaControl\r\n" + "setVolume" + " " + volume + "\r\n\r\n";
                app.getSocket().getOutputStream().write(commandLine.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Holds the files shown in the playlist and renders each row, highlighting the row at
     * currentIndex.
     */
    class PlaylistAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<File> files = new ArrayList<File>();

        public PlaylistAdapter(Context c) {
            inflater = LayoutInflater.from(c);
            // Three sources: a copy of MainActivity.sPlaylist when media was passed in and the
            // socket is kept open; otherwise the audio files in the opened file's folder, in the
            // order listFiles returns; otherwise just the opened file. With no opened file the
            // list stays empty.
            File fileOpened = app.getFileOpened();
            if (fileOpened != null) {
                if (hasMedia && !needCloseSocket) {
                    files.addAll(MainActivity.sPlaylist);
                } else if (fileOpened.getParentFile().listFiles() != null && fileOpened.getParentFile().listFiles().length > 0) {
                    for (File e : fileOpened.getParentFile().listFiles()) {
                        if (MimeUtil.getMimeType(e.getAbsolutePath()).contains("audio")) {
                            files.add(e);
                        }
                    }
                } else
                    files.add(fileOpened);
            }
        }

        /**
         * 根据当前打开的文件在播放列表中找到对应的index
         *
         * @return
         */
        public int indexOf(File openedFile) {
            // Matches by File.equals and returns the first hit; a null file or a file not in the
            // list gives 0, the same as the first row.
            int currentIndex = 0;
            if (openedFile == null) {
                return currentIndex;
            }
            for (int i = 0; i < files.size(); i++) {
                if (openedFile.equals(files.get(i))) {
                    currentIndex = i;
                    break;
                }
            }

            return currentIndex;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView playingIcon;
            ImageView iconView;
            TextView nameView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflates a new row only when no recycled view is offered, and stores the holder
                // in the tag so later calls skip the findViewById lookups.
                convertView = inflater.inflate(R.layout.play_item, null);

                holder = new ViewHolder();

                holder.iconView = (ImageView) convertView.findViewById(R.id.playicon);
                holder.nameView = (TextView) convertView.findViewById(R.id.playname);
                convertView.setTag(holder);
                holder.playingIcon = (ImageView) convertView.findViewById(R.id.playing_icon);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            int icon = 0;

            String name = null;
            // Every bound row is set both ways, because a recycled view may still carry the
            // playing look from another position.
            if (currentIndex == position) {
                holder.playingIcon.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(Color.argb(0xFF, 0x00, 0xBF, 0xE8));
            } else {
                holder.playingIcon.setVisibility(View.GONE);
                holder.nameView.setTextColor(Color.BLACK);
            }
            name = files.get(position).getName();

            // A non-audio name leaves icon at 0, which clears the row's image.
            if (MimeUtil.getMimeType(name.toLowerCase()).contains("audio")) {
                icon = R.drawable.audio_x_generic;
            }

            holder.nameView.setText(files.get(position).getName());
            holder.iconView.setImageResource(icon);
            return convertView;
        }

    }

    /**
     * 开启状态轮询
     */
    private void startPolling() {
        stopPolling();
        poller = new StatusPoller();
        poller.begin();
    }

    /**
     * 停止轮询
     */
    private void stopPolling() {
        if (poller != null) {
            poller.halt();
            poller = null;
        }
    }

    /**
     * Polling thread whose loop runs until halt clears running; halt's interrupt breaks the 500 ms
     * sleep, the catch swallows it, and the loop check then exits.
     */
    private class StatusPoller extends Thread {

        private volatile boolean running = false;

        private String numberPattern = "-?\\d+";
        private List<String> values = new ArrayList<String>();

        public void begin() {
            running = true;
            start();
        }

        public void halt() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            // Discards bytes left over from earlier commands, so the first reply read is the
            // answer to this thread's own request.
            drainInput();
            while (running) {
                try {
                    Thread.sleep(500);
                    String msg = getPlayingInfoMsg();
                    values.clear();
                    DebugLog.logError("msg " + msg);
                    if (msg != null) {
                        // Takes every signed integer in the reply in order; a reply with the
                        // integers 240000, 61000, 8 and 15 sets duration 240000, position 61000,
                        // volume 8 and maximum 15. Replies with fewer than four numbers are
                        // ignored.
                        Pattern p = Pattern.compile(numberPattern);
                        Matcher m = p.matcher(msg);
                        while (m.find()) {
                            values.add(m.group(0));
                        }
                        if (values.size() >= 4) {
                            duration = Integer.parseInt(values.get(0));
                            position = Integer.parseInt(values.get(1));
                            volumeCurrent = Integer.parseInt(values.get(2));
                            volumeMax = Integer.parseInt(values.get(3));
                            DebugLog.logDebugText("list size >= 4, volumenCurrent=" + volumeCurrent + " ,volMax=" + volumeMax);
                            uiHandler.sendEmptyMessage(MSG_REFRESH);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DebugLog.logError("update thread is exit");
        }
    }

    /**
     * 读空socket中残留的数据，直到读取超时
     */
    void drainInput() {
        if (app.getSocket() != null) {
            byte[] ins = new byte[1024];
            try {
                while (true) {
                    app.getSocket().setSoTimeout(500);
                    if (!(app.getSocket().getInputStream().read(ins) > 0)) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 发送KEY_EVENT
     *
     * @param keyCode
     */
    public void sendKeyEvent(int keyCode) {
        try {
            Socket socket = app.getSocket();
            if (socket != null) {
                // Sends the numeric Android key code as the argument line, under the KEYEVENT
                // header instead of MediaControl.
                String commandLine = "KEYEVENT" + "\r\n" + keyCode + "\r\n" + "\r\n";
                socket.getOutputStream().write(commandLine.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放曲目
     *
     * @param index
     */
    public void playTrack(int index) {
        currentIndex = index;
        if (index < playlistAdapter.getCount()) {
            File item = (File) playlistAdapter.getItem(index);
            openFile(item);
            playlistAdapter.notifyDataSetChanged();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);

            DebugLog.logError("play file " + item.getName());
        } else {
            Log.e("belnenex", "the song index is not right");
        }
        startPolling();
    }

    @Override
    public void finish() {
        try {
            wifiLock.release();
        } catch (Exception e) {
        }
        sendMediaCommand("finish");
        closing = true;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendMediaCommand("finish");
        closing = true;
        super.finish();
        if (needCloseSocket && app.getSocket() != null) {
            try {
                app.getSocket().getInputStream().close();
                app.getSocket().getOutputStream().close();
                app.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从PC指定位置取得当前播放信息
     *
     * @return
     */
    public String getPlayingInfoMsg() {
        if (app.getSocket() != null) {
            String msg;
            try {
                app.getSocket().getOutputStream().write(("MediaControl\r\n" + "getPlayingInfo" + " " + "\r\n" + "\r\n").getBytes());
                app.getSocket().getOutputStream().flush();
                int result = 0;
                byte[] replyBuf = new byte[256];
                result = app.getSocket().getInputStream().read(replyBuf);
                msg = new String(replyBuf, 0, result);
                return msg;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ib_music_player_back:
                finish();
                break;
            case R.id.music_loop_one:
            case R.id.music_loop:
            case R.id.music_random:
                toggleLoopMode();
                break;
            case R.id.pause:
                sendMediaCommand("pause");
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            case R.id.play:
                sendMediaCommand("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.rew:
                // Skips 5 s back or forward from the last polled position, so the step is measured
                // from the latest reply, not from where the PC is now.
                seekTo(position - 5000);
                break;
            case R.id.ffwd:
                seekTo(position + 5000);
                break;
            case R.id.next:
                playNext();
                break;
            case R.id.prev:
                playPrevious();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lifts StrictMode limits, because the click handlers and finish write to the socket on
        // the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi awake while the remote is open; finish releases it.
        wifiLock = wm.createWifiLock("remote player");
        wifiLock.acquire();
        setContentView(R.layout.remoteplayer);
        app = (ContextApp) this.getApplication();
        File fileOpened = app.getFileOpened();
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        // Row the list scrolls to when media was passed in.
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        titleView = (TextView) findViewById(R.id.musictitle);
        if (fileOpened != null) {
            titleView.setText(fileOpened.getName());
        }
        bindViews();

        // Only audio files get a playlist; for any other type playlistAdapter stays null, and the
        // handler checks for that.
        if (fileOpened != null && MimeUtil.getMimeType(fileOpened.getName()).contains("audio")) {
            playlistAdapter = new PlaylistAdapter(this);
            playlistView.setAdapter(playlistAdapter);
            if (hasMedia)
                playlistView.setSelection(musicPosition);
            // Sets the starting index after the list exists; the first refresh reads currentIndex
            // to set the title.
            currentIndex = playlistAdapter.indexOf(fileOpened);
        }
        // Video hides every playlist and mode control, so next, previous and list clicks cannot be
        // reached for it.
        if (fileOpened != null && MimeUtil.getMimeType(fileOpened.getName()).contains("video")) {
            playPreButton.setVisibility(View.GONE);
            playNextButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
            loopOneButton.setVisibility(View.GONE);
            randomButton.setVisibility(View.GONE);
            playlistView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        playTrack(position);
    }

    /**
     * Polling runs only while the activity is in the foreground: it stops here and restarts in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();

    }

    /**
     * 音量调节
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the local value and the bar at once, within 0 to volumeMax, then send
        // the key to the PC; the next poll overwrites the value. Before the first reply volumeMax
        // is 0, so volume up stays at 0.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeCurrent--;
                if (volumeCurrent <= 0) {
                    volumeCurrent = 0;
                }
                volumeBar.setProgress(volumeCurrent);
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeCurrent++;
                if (volumeCurrent > volumeMax) {
                    volumeCurrent = volumeMax;
                }
                volumeBar.setProgress(volumeCurrent);
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
