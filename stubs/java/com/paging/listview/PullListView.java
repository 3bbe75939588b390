/*
 * Stand-in for the paging-views library's com.paging.listview.PullListView (served by no registry),
 * with the library's obfuscated names that the app calls: interface a (a() = get more), c() (no
 * more items) and getMoreComplete(). A ListView with a header row at position 0 and a progress
 * footer, that asks its listener for more when the last row scrolls into view, while it has more
 * and is not already getting them.
 */
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullListView extends ListView {

	/** The listener that gets more rows. */
	public interface a {
		/** Get more rows; call getMoreComplete() on the list when done. */
		void a();
	}

	private a onGetMoreListener;
	private boolean hasMore = true;
	private boolean gettingMore;
	private FrameLayout footer;

	public PullListView(Context context) {
		super(context);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setOnGetMoreListener(a listener) {
		onGetMoreListener = listener;
	}

	/** Getting more finished: hides the footer; the next scroll to the end may get more. */
	public void getMoreComplete() {
		gettingMore = false;
		footer.setVisibility(View.GONE);
	}

	/** There is nothing more to get: no further requests. */
	public void c() {
		hasMore = false;
		footer.setVisibility(View.GONE);
	}

	private void init(Context context) {
		View header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		addHeaderView(header, null, false);
		footer = new FrameLayout(context);
		ProgressBar progress = new ProgressBar(context);
		footer.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		footer.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
				if (rows > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& hasMore && !gettingMore && onGetMoreListener != null) {
					gettingMore = true;
					footer.setVisibility(View.VISIBLE);
					onGetMoreListener.a();
				}
			}
		});
	}
}
