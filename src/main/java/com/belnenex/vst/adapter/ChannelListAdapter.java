/*
 * Lists channels by name, each with a logo found from the channel name, and hides the second name
 * view on every row. setChannelList copies the given channels into the adapter's own list.
 */
package com.belnenex.vst.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.utils.StringUtils;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.model.channel;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class ChannelListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<channel> channels;
	private FinalBitmap imageLoader;
	
	/**
	 * The channel_default drawable serves as the loader's placeholder image.
	 */
	public ChannelListAdapter(Context context){
		channels = new ArrayList<channel>();
		this.context = context;
		imageLoader = UIUtil.createImageLoader(this.context, R.drawable.channel_default);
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
		ChannelViewHolder holder = null;
		channel ch = channels.get(position);
		
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.live_channel_list_item, null);
			holder = new ChannelViewHolder();
			holder.primaryNameView = (TextView)convertView.findViewById(R.id.channel_name_0);
			holder.secondaryNameView = (TextView)convertView.findViewById(R.id.channel_name_1);
			holder.iconView = (ImageView)convertView.findViewById(R.id.channel_icon);
			convertView.setTag(holder);
		}else{
			holder = (ChannelViewHolder)convertView.getTag();
		}
		holder.primaryNameView.setText(ch.getName());
		holder.secondaryNameView.setVisibility(View.GONE);
		// The logo path is derived from the channel name. When it is empty, the default drawable
		// is set directly so a recycled row does not keep the previous channel's logo.
		String logoUrl = UIUtil.getChannelLogoPath(ch.getName());
		if(StringUtils.isNotEmpty(logoUrl)){
			imageLoader.display(holder.iconView, logoUrl);
		}
		else{
			holder.iconView.setImageResource(R.drawable.channel_default);
		}
		return convertView;
	}
	
	/**
	 * The contents are copied, but this method does not call notifyDataSetChanged, so the list
	 * redraws only when that is called.
	 */
	public void setChannelList(ArrayList<channel> channels){
		this.channels.clear();
		this.channels.addAll(channels);
	}
	
	class ChannelViewHolder{
		TextView primaryNameView;
		TextView secondaryNameView;
		ImageView iconView;
	}

}
