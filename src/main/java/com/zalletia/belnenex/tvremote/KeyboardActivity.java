/*
 * Full-screen portrait screen whose text field and touch pad act as a remote keyboard. Typed text,
 * committed text and a few keys become CommandHanler calls, which run one at a time on a single
 * background executor. Touches on the pad go through a TouchHandler instead. The static instance
 * is set in onCreate and cleared in finish.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.belnenex.cvte.client.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class KeyboardActivity extends Activity {

    /**
     * Refers to the live activity only between onCreate and finish.
     */
    public static KeyboardActivity instance;
    private CommandHanler commandHandler = null;
    private ImageView touchPad;
    private ImageView leftIcon, rightIcon;
    private FadingTextView feedbackText;
    private ContextApp app;
    // Text and keys go out on one background thread, in the order they were typed.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final TextInputHandler textHandler = new TextInputHandler(this);

    @Override
    public void finish() {
        instance = null;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permits every operation on the main thread, including the network sends made by the
        // touch pad.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        ActivityCollector.register(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.keyboard);
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        app = (ContextApp) getApplication();
        commandHandler = new CommandHanler(app);
        commandHandler.initScale(2,2);

        touchPad = findViewById(R.id.touchPad);

        feedbackText = findViewById(R.id.text_feedback_chars);
        feedbackText.requestFocus();

        feedbackText.setInterceptor(new FadingTextView.Interceptor() {
            @Override
            public boolean interceptKey(int keyCode, KeyEvent event) {

                // Releasing Back while the field has focus closes the screen.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    finish();

                }

                return false;
            }

            @Override
            public boolean interceptText(CharSequence text) {

                // Committed text goes out prefixed with 0 and with mode 1.
                String content = "0 " + text.toString();
                sender.execute(() -> commandHandler.sendContent(content, 1));
                return false;
            }
        });
        feedbackText.addTextChangedListener(new TextWatcher() {
            // Length of the field just before each edit, captured in beforeTextChanged.
            int oldSize = 0;

            @Override
            public void afterTextChanged(Editable s) {

                // Sends the old length and the whole new text, so typing c into ab sends "2 abc".
                // The string is built here on the UI thread, so the queued task sees a snapshot
                // rather than the live Editable.
                String content = ""+oldSize+" "+s.toString();
                sender.execute(() -> commandHandler.sendContent(content, 0));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldSize = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        textHandler.setDisplay(feedbackText);

        // The handler registers itself as the pad's touch listener, so the view keeps it alive
        // without a field here.
        new TouchHandler(touchPad,commandHandler);

    }

    @Override
    protected void onDestroy() {
        ActivityCollector.unregister(this);
        // shutdown still lets tasks already queued run, such as an Enter key submitted just before
        // finish.
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            sender.execute(() -> commandHandler.sendKey(keycode));
            finish();
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            finish();
        }
        // An empty field gives the TextWatcher no change to report, so Delete is sent as a key
        // instead.
        if (keycode == KeyEvent.KEYCODE_DEL && (feedbackText.getText().length() <= 0)) {
            sender.execute(() -> commandHandler.sendKey(keycode));
        }
        // Consumes every key-up, whether or not it was handled above.
        return true;
    }
}
