/*
 * Turns an image button into a remote-control key. The layout's RemoteButton attributes name a
 * Key.Code constant, and touches on the button go to the hosting context as down, move and up
 * calls when that context implements KeyCodeHandler. A single-line label sits in a LinearLayout
 * that is never attached to the view tree. On each draw it is laid out over the whole canvas and
 * painted on top of the image, so setText only has to update the label and invalidate.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenex.cvte.client.R;

/**
 * Image button that reports its configured key to the hosting context and draws a text label.
 */
public class KeyCodeButton extends ImageButton {
	private LinearLayout textContainer;
	private TextView label;
    private boolean pressed;

    /**
     * Implemented by the hosting context: the touch listener casts getContext() to this type, so a
     * context that does not implement it gets no key calls.
     */
    public static interface KeyCodeHandler {
		void onKeyDown2(Key.Code keyCode);
		void onKeyMove(Key.Code keyCode);
		void onKeyUp2(Key.Code keyCode);
	}

    private final Key.Code keyCode;
    
	public KeyCodeButton(Context context) {
		// Without attributes there is no key code, but the label is built all the same.
		this(context, null);
	}

	public KeyCodeButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RemoteButton);
		try {
			// Reads index 0 of the RemoteButton styleable as the key name; valueOf throws
			// IllegalArgumentException when the name matches no Key.Code constant, so a wrong
			// layout value fails at inflation.
			CharSequence keyCodeName = a.getString(0);
			if (keyCodeName != null) {
				keyCode = Key.Code.valueOf(keyCodeName.toString());

				// Only buttons with a key code get the listener, so the handler is never sent a
				// null code.
				setupTouchListener();

			} else {
				keyCode = null;
			}
		} finally {
			// Runs in finally so the TypedArray is recycled even when valueOf throws.
			a.recycle();
		}

		initView();
		
		textContainer = new LinearLayout(context);
		textContainer.setGravity(Gravity.CENTER);
		
		label = new TextView(context);
		label.setSingleLine();
		label.setVisibility(View.VISIBLE);
		
		// 30 pixels of horizontal padding keep the centred label off the button's left and right
		// edges.
		textContainer.setPadding(30, 0, 30, 0);
		textContainer.addView(label);
	}

	private void initView() {
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	private void setupTouchListener() {
		setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final Context context = getContext();
                if (context instanceof KeyCodeHandler) {
                	KeyCodeHandler handler = (KeyCodeHandler) context;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        handler.onKeyDown2(keyCode);
                        break;
                    }
                    // A gesture taken over by a parent ends the press as a release does.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        handler.onKeyUp2(keyCode);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                    	handler.onKeyMove(keyCode);
                    	break;
                    }
                }
            }
                // Let ImageButton change state
                return false;
            }
        });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The container has no parent to lay it out, so it is sized to the canvas and drawn by
		// hand here, after the image so the text lands on top.
		textContainer.measure(canvas.getWidth(), canvas.getHeight());
		textContainer.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		textContainer.draw(canvas);
	}

	public void setText(int resid) {
		label.setText(resid);
		// The label only reaches the screen through onDraw, so a redraw must be requested after
		// each text change.
		invalidate();
	}

	public void setText(String text) {
		label.setText(text);
		invalidate();
	}
}
