package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Text view that takes the soft keyboard for the TV keyboard. Keys and the text that the keyboard
 * commits go first to its Interceptor; what the interceptor does not consume goes on into the
 * view's text, whose changes reach its TextWatchers. Keys that the view does not use (Enter, DEL on
 * an empty text) go on to the activity.
 */
public class FadingTextView extends TextView {

	public interface Interceptor {
		boolean interceptKey(int keyCode, KeyEvent event);

		boolean interceptText(CharSequence text);
	}

	private Interceptor interceptor;

	public FadingTextView(Context context) {
		this(context, null);
	}

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// An EDITABLE buffer lets getEditable() below cast getText() to Editable.
		setText(getText(), BufferType.EDITABLE);
	}

	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Makes the soft keyboard treat this TextView as an editor.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The interceptor sees both the down and the up event of each key.
		if (interceptor != null && interceptor.interceptKey(event.getKeyCode(), event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// A full editor, so the keyboard edits this view's own text.
		return new BaseInputConnection(this, true) {
			@Override
			public Editable getEditable() {
				Editable text = (Editable) getText();
				// With no selection the keyboard has no cursor, so it is put at the end and
				// commits append.
				if (Selection.getSelectionStart(text) < 0) {
					Selection.setSelection(text, text.length());
				}
				return text;
			}

			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				// Text the interceptor consumes never reaches the view's text or its TextWatchers.
				if (interceptor != null && interceptor.interceptText(text)) {
					return true;
				}
				return super.commitText(text, newCursorPosition);
			}
		};
	}
}
