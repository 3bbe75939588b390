package com.zalletia.belnenex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A title that keeps scrolling as a marquee, since it always reports itself focused.
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// A marquee only scrolls on a focused view, so reporting focus keeps it running; the view
		// still needs marquee ellipsizing on a single line.
		return true;
	}
}
