/*
 * Shows channel search results as rows with name and channel number, and the sharpness icon is
 * hidden on every row. setSearchList installs the caller's list and refreshes.
 */
package com.belnenex.vst.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.znyy.model.channel;

import java.util.ArrayList;

public class ChannelSearchListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Stays null until setSearchList runs, so that call must come before the list asks for
	 * getCount.
	 */
	private ArrayList<channel> channels;
	
	public ChannelSearchListAdapter(Context context){
		this.context = context;
	}
	
	
	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The returned view is either the recycled one or a fresh inflation, and in both cases its
		// holder sits in the tag.
		View view = null;
		ChannelSearchViewHolder holder = null;
		if(convertView == null){
			view = LayoutInflater.from(context).inflate(R.layout.channel_list_search_item, null);
			holder = new ChannelSearchViewHolder();
			holder.nameView = (TextView)view.findViewById(R.id.live_channellist_item_name_txt);
			holder.numberButton = (Button)view.findViewById(R.id.xuhao);
			holder.sharpView = (ImageView)view.findViewById(R.id.live_channellist_item_sharp_img);
			holder.favView = (ImageView)view.findViewById(R.id.live_channellist_item_fav_img);
			view.setTag(holder);
		} else{
			view = convertView;
			holder = (ChannelSearchViewHolder)view.getTag();
		}
		channel ch = channels.get(position);
		holder.nameView.setText(ch.getName());
		holder.numberButton.setText(ch.getNo());
		holder.sharpView.setVisibility(View.GONE);
		return view;
	}
	
	/**
	 * A null argument becomes an empty list, so getCount returns 0. A non-null list is kept by
	 * reference, so later caller edits show on the next redraw.
	 */
	public void setSearchList(ArrayList<channel> chs){
		if(chs == null){
			chs = new ArrayList<channel>();
		}
		channels = chs;
		notifyDataSetChanged();
	}
	
	class ChannelSearchViewHolder{
		TextView nameView;
		Button numberButton;
		ImageView sharpView;
		ImageView favView;
	}

}
