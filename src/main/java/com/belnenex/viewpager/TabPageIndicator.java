/*
 * Builds a horizontally scrolling row of TextView tabs from the pager adapter's titles and keeps
 * the selected tab in step with the pager. setViewPager registers this view as the pager's page
 * listener and builds the tabs. The tabs are not rebuilt on their own, so notifyDataSetChanged
 * must be called again whenever the page count or titles change. Of the three page callbacks only
 * onPageSelected does anything.
 */
package com.belnenex.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belnenex.cvte.client.R;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles; a tap on a tab
 * shows its page and the shown page's tab is selected.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private final LinearLayout tabLayout;
	private ViewPager viewPager;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		// tabLayout is the scroll view's single child, and its WRAP_CONTENT width lets the row
		// grow wider than the view so that it can scroll.
		addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager view) {
		// Removing the listener from the previous pager stops that pager from moving this row's
		// selection. The new view must not be null, because the listener is added to it at once.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/** Makes the tabs again from the adapter's page titles. */
	public void notifyDataSetChanged() {
		// This needs setViewPager to have run first, because viewPager is read here. Old tabs and
		// their click listeners are dropped and then built again.
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// index copies i so that each click listener keeps its own page number.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(24, 8, 24, 8);
			tab.setBackgroundResource(R.drawable.online_tab_bg);
			tab.setTextColor(getResources().getColor(R.color.online_text, null));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
			tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// This selects the pager's current page again, so the selection is right after a rebuild.
		setCurrentItem(viewPager.getCurrentItem());
	}

	private void setCurrentItem(int item) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			View tab = tabLayout.getChildAt(i);
			tab.setSelected(i == item);
			if (i == item) {
				// The scroll centres the tab. For example, with a 400 px view and a 100 px tab at
				// left 600, the scroll is 600 - 150 = 450, which places the tab at 150..250 on
				// screen.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
