package com.belnenex.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that starts each section of a StickyGridHeadersSimpleAdapter on a new row under its
 * header, and asks its PagingableListener for more items when the last one comes into view.
 * Item clicks are reported with the adapter's own positions.
 */
public class StickyGridHeadersGridView extends GridView implements AbsListView.OnScrollListener {

	public interface PagingableListener {
		void onLoadMoreItems();
	}

	public interface OnHeaderChildClickListener {
		void onHeaderChildClick(long headerId);
	}

	private PagingableListener pagingableListener;
	private OnHeaderChildClickListener headerChildClickListener;
	private boolean hasMoreItems;
	private boolean loading;
	private SectionAdapter sectionAdapter;

	public StickyGridHeadersGridView(Context context) {
		this(context, null);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setPagingableListener(PagingableListener listener) {
		pagingableListener = listener;
	}

	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	public void finishLoading() {
		loading = false;
	}

	public void setOnHeaderChildClickListener(OnHeaderChildClickListener listener) {
		headerChildClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			sectionAdapter = new SectionAdapter((StickyGridHeadersSimpleAdapter) adapter);
			super.setAdapter(sectionAdapter);
		} else {
			sectionAdapter = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (sectionAdapter != null) {
					position = sectionAdapter.itemPosition(position);
					if (position < 0) {
						return;
					}
				}
				listener.onItemClick(parent, view, position, id);
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (pagingableListener != null && hasMoreItems && !loading
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			pagingableListener.onLoadMoreItems();
		}
	}

	private int columns() {
		int n = getNumColumns();
		return n > 0 ? n : 1;
	}

	/** Lays the wrapped adapter's items out in rows: a header row, then the items. */
	private class SectionAdapter extends BaseAdapter {
		private static final int HEADER = -1;
		private static final int BLANK = -2;
		private final StickyGridHeadersSimpleAdapter adapter;
		// each cell: the wrapped position of an item, or HEADER, or BLANK
		private final List<Integer> cells = new ArrayList<Integer>();
		private final List<Integer> headerOf = new ArrayList<Integer>();

		SectionAdapter(StickyGridHeadersSimpleAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					build();
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					build();
					notifyDataSetInvalidated();
				}
			});
			build();
		}

		private void build() {
			cells.clear();
			headerOf.clear();
			int cols = columns();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
					while (cells.size() % cols != 0) {
						add(BLANK, -1);
					}
					// the header's row is filled out with unseen copies of it, as GridView takes a
					// row's height from its last cell
					for (int c = 0; c < cols; c++) {
						add(HEADER, i);
					}
				}
				add(i, i);
			}
		}

		private void add(int cell, int itemPosition) {
			cells.add(cell);
			headerOf.add(itemPosition);
		}

		/** The wrapped adapter's position of the item in this cell, or -1 for a header or blank. */
		int itemPosition(int position) {
			return position < cells.size() ? Math.max(cells.get(position), -1) : -1;
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int position) {
			int item = itemPosition(position);
			return item >= 0 ? adapter.getItem(item) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return itemPosition(position) >= 0;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int cell = cells.get(position);
			if (cell == HEADER) {
				return adapter.getViewTypeCount();
			} else if (cell == BLANK) {
				return adapter.getViewTypeCount() + 1;
			}
			return adapter.getItemViewType(cell);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cell = cells.get(position);
			if (cell == BLANK) {
				return convertView != null ? convertView : new View(getContext());
			}
			if (cell == HEADER) {
				final int item = headerOf.get(position);
				View header = adapter.getHeaderView(item, convertView, parent);
				header.setVisibility(position % columns() == 0 ? VISIBLE : INVISIBLE);
				header.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (headerChildClickListener != null) {
							headerChildClickListener.onHeaderChildClick(adapter.getHeaderId(item));
						}
					}
				});
				return header;
			}
			return adapter.getView(cell, convertView, parent);
		}
	}
}
