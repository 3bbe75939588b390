package com.zalletia.escreen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two screens side by side: the menu (first child) on the left, four fifths wide, and the content
 * (second child) on the right, full width. It opens on the right screen.
 */
public class SlideMenu extends ViewGroup {
	/**
	 * Starts on the content screen.
	 */
	private boolean onSecondScreen = true;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int menuWidth() {
		// At 1080 px wide the menu is 864 px, and the content starts at x 864.
		return getMeasuredWidth() * 4 / 5;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		// Expects exactly two children: the menu first, then the content.
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY), height);
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0);
		View content = getChildAt(1);
		menu.layout(0, 0, menuWidth(), menu.getMeasuredHeight());
		content.layout(menuWidth(), 0, menuWidth() + content.getMeasuredWidth(), content.getMeasuredHeight());
		// Reapplies the scroll for the saved screen, since the width is only known after
		// measuring.
		scrollTo(onSecondScreen ? menuWidth() : 0, 0);
	}

	public boolean isOnSecondScreen() {
		return onSecondScreen;
	}

	public void showLeftScreen() {
		onSecondScreen = false;
		scrollTo(0, 0);
	}

	public void showRightScreen() {
		onSecondScreen = true;
		// Scrolling by the menu width hides the menu and shows the content at full width.
		scrollTo(menuWidth(), 0);
	}
}
