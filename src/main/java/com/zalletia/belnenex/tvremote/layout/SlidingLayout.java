/*
 * Lays its children side by side, each exactly the size of this layout, and shows one page by
 * scrolling to page × width. There is no touch handling, so the page changes only through
 * setCurrentPage.
 */
package com.zalletia.belnenex.tvremote.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages side by side, each child one page as large as this layout; setCurrentPage shows one.
 */
public class SlidingLayout extends ViewGroup {

	private int currentPage;

	public SlidingLayout(Context context) {
		super(context);
	}

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		// Before the first layout getWidth() is 0 and this scroll goes nowhere; onLayout applies
		// currentPage again once the width is known.
		scrollTo(page * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans i*width..(i+1)*width. For example, with a width of 720, page 2 lies at
			// x 1440..2160 and the layout scrolls to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(currentPage * width, 0);
	}
}
