/*
 * Feeds a sticky-header grid of movie posters, one cell per movieSection entry, where each entry
 * carries a section id, a section name and one movie. Callers fill the grid with addSections and
 * empty it with clear, and both notify the grid. The grid asks getHeaderId for each position, so
 * neighbouring cells with the same section id share one header built by getHeaderView. Cell size
 * comes from the screen width read once in the constructor, and posters load through one shared
 * FinalBitmap loader.
 */
package com.belnenex.znyy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movieSection;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class VideoInfoAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	/**
	 * Flat list in grid order: getView, getHeaderId and getHeaderView all index this same list by
	 * position.
	 */
	private List<movieSection> sections = new ArrayList<movieSection>();
	private Context context;
	/**
	 * Screen width in pixels, read once at construction, so later display changes do not resize
	 * new cells.
	 */
	private int screenWidth = 0;
	private FinalBitmap bitmapLoader;
	/**
	 * Affects only header visibility inside getHeaderView and starts as true.
	 */
	private boolean headerEnabled;

	public VideoInfoAdapter(Context context) {
		this.context = context;
		this.screenWidth = ((WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		bitmapLoader = UIUtil.createImageLoader(context,
				R.drawable.default_film_img);
		headerEnabled = true;
	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the entry's section id, so entries sharing an id fall under one header.
		return sections.get(position).getSectionid();
	}

	@Override
	public View getHeaderView(int position, View convertView,
			ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.header,
					parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.header);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.title.setText(sections.get(position).getName());
		// Visibility is set on every bind, not only at inflation, because a recycled header may
		// carry the state of a different section.
		if (headerEnabled) {
			convertView.setVisibility(View.VISIBLE);
		} else {
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static class HeaderViewHolder {
		public TextView title;
		public ImageView arrow;
	}
	
	/**
	 * Notifying after the clear makes the grid redraw with zero cells.
	 */
	public void clear() {
		sections.clear();
		notifyDataSetChanged();
	}
	
	public void addSections(List<movieSection> list) {
		// A null list adds nothing, but observers are still notified.
		if (list != null) {
			sections.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object getItem(int position) {
		return sections.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable across clear or addSections.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ItemViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.vst_type_details_item, null);

			// The cell is inflated without a parent, so it gets explicit params here: a third of
			// the screen wide, and 5/12 of the width plus 40 pixels high. For a 1920-pixel width
			// that is 640 wide by 800 + 40 = 840 high, with integer division truncating.
			convertView.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, (screenWidth * 5 / 12) + 40));
			// setPadding takes raw pixels: 8 on the left and right, 6 on the top and bottom.
			convertView.setPadding(8, 6, 8, 6);

			viewHolder.poster = (ImageView) convertView
					.findViewById(R.id.video_poster);
			viewHolder.superHdIcon = (ImageView) convertView.findViewById(R.id.video_superHD);
			viewHolder.name = (TextView) convertView.findViewById(R.id.video_name);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}

		movie mv = sections.get(position).getMovie();
		viewHolder.name.setText(mv.getMvname());
		// Badge choice by definition value: exactly 2 shows the sd drawable, any other value below
		// 4 (such as 0 or 3) hides it, and 4 or more (such as 5) shows hd. Every branch sets
		// visibility because the holder may be recycled.
		if (mv.getDefinition() == 2) {
			viewHolder.superHdIcon.setImageResource(R.drawable.sd);
			viewHolder.superHdIcon.setVisibility(View.VISIBLE);
		} else if (mv.getDefinition() < 4) {
			viewHolder.superHdIcon.setVisibility(View.GONE);
		} else {
			viewHolder.superHdIcon.setImageResource(R.drawable.hd);
			viewHolder.superHdIcon.setVisibility(View.VISIBLE);
		}
		// The loader was created in the constructor with default_film_img passed in.
		bitmapLoader.display(viewHolder.poster, mv.getImgpath());

		return convertView;
	}
	
	public void setEnableHeader(boolean enabled) {
		// No notify is sent, so headers already on screen change only when getHeaderView runs for
		// them again.
		headerEnabled = enabled;
	}

	class ItemViewHolder {
		private TextView name;
		private ImageView poster;
		private ImageView superHdIcon;
	}
}
