package com.zalletia.escreen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that shows or hides its content, such as the device list below its header.
 */
public class ExpandableLayout extends LinearLayout {

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isExpanded() {
		return getVisibility() == VISIBLE;
	}

	public void expand() {
		setVisibility(VISIBLE);
	}

	public void collapse() {
		// GONE, not INVISIBLE, so the hidden content takes no space. isExpanded is true only for
		// VISIBLE.
		setVisibility(GONE);
	}
}
