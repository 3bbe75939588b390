/*
 * Stand-in for the paging-views library's com.paging.gridview.PagingBaseAdapter (served by no
 * registry): a list adapter over the items of the pages loaded so far. Only the members the app
 * uses; subclasses write getView.
 */
package com.paging.gridview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PagingBaseAdapter<T> extends BaseAdapter {
	protected List<T> items;

	public PagingBaseAdapter() {
		items = new ArrayList<T>();
	}

	/** Shows items (the whole list so far) in place of the old ones. */
	public void setItems(List<T> items) {
		this.items = items != null ? items : new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
