package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * On-screen D-pad. Its DpadListener gets a click on the centre and the arrow keys (as Android key
 * codes), with whether the key is a long press.
 */
public class SoftDpad extends View {

	/**
	 * The centre has its own callback, so a listener handles it apart from the arrow key codes.
	 */
	public interface DpadListener {
		void onCenterClick();

		void onDpadKey(int keyCode, boolean isLongPress);
	}

	public SoftDpad(Context context) {
		super(context);
	}

	public SoftDpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
