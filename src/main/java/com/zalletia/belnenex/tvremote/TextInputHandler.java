/*
 * Drives a TextView display by replacing its content. Enter shows the keyboard_enter string as
 * composing text, Space shows a single space, and committed text is shown as given.
 * hasComposedText records whether the current content came from the composing path.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belnenex.cvte.client.R;

public final class TextInputHandler {

    private boolean hasComposedText;
    private final Context context;
    private TextView display;

    public TextInputHandler(Context context) {
        this.context = context;
    }

    private boolean isValidChar(int unicodeChar) {
        return unicodeChar > 0 && unicodeChar < 256;
    }

    private void showText(CharSequence text) {
        if (display != null) {
            display.setText(text);
        }
        // Cleared even when no display is set.
        hasComposedText = false;
    }

    private void showComposingText(CharSequence text) {
        if (display != null) {
            // Set only when a display exists, unlike showText, which clears the flag regardless.
            display.setText(text);
            hasComposedText = true;
        }
    }

    /**
     * Only ACTION_DOWN events are handled, and each one returns true, so Delete and any other key
     * are consumed without changing the display.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            showComposingText(context.getString(R.string.keyboard_enter));
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DEL) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            showText(" ");
        }


        return true;

    }

    /**
     * Replaces rather than appends to the display text.
     */
    public boolean commitText(CharSequence text) {
        showText(text);
        return true;
    }

    public void setDisplay(TextView display) {
        this.display = display;
    }


}
