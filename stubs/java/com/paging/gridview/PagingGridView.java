/*
 * Stand-in for the paging-views library's com.paging.gridview.PagingGridView (served by no
 * registry), with the library's obfuscated names that the app calls: interface a (a() = load more
 * items) and d() (loading finished). A GridView that asks its listener for the next page when the
 * last item scrolls into view, while it has more items and is not already loading.
 */
package com.paging.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

public class PagingGridView extends GridView {

	/** The listener that loads the next page. */
	public interface a {
		/** Load the next page; call d() on the grid when it is done. */
		void a();
	}

	private a pagingableListener;
	private boolean hasMoreItems;
	private boolean isLoading;

	public PagingGridView(Context context) {
		super(context);
		init();
	}

	public PagingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagingGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setPagingableListener(a listener) {
		pagingableListener = listener;
	}

	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	/** Loading of a page finished: the next scroll to the end may load another. */
	public void d() {
		isLoading = false;
	}

	private void init() {
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& hasMoreItems && !isLoading && pagingableListener != null) {
					isLoading = true;
					pagingableListener.a();
				}
			}
		});
	}
}
