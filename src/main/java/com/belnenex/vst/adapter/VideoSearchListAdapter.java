/*
 * Shows movie search results as a ranked list of names, each with a numbered badge whose look
 * depends on its position. setSearchList replaces the contents and refreshes.
 */
package com.belnenex.vst.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.cvte.client.R;
import com.belnenex.znyy.model.movie;

import java.util.ArrayList;
import java.util.List;

public class VideoSearchListAdapter extends BaseAdapter {

	private Context context;
	private List<movie> movies = new ArrayList<movie>();
	
	public VideoSearchListAdapter(Context context){
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return movies.size();
	}

	@Override
	public Object getItem(int position) {
		return movies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoSearchViewHolder holder = null;
		movie video = movies.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.vst_video_search_list_item, null);
			holder = new VideoSearchViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.video_name);
			holder.rankButton = (Button)convertView.findViewById(R.id.xuhao);
			convertView.setTag(holder);
		}
		else{
			holder = (VideoSearchViewHolder)convertView.getTag();
		}
		holder.nameView.setText(video.getMvname());
		// Positions 0 to 3 each get their own background, and every later position shares xuhao5.
		// The text is one-based, so position 6 shows "7" on the fifth background.
		switch(position){
		case 0:
			holder.rankButton.setBackgroundResource(R.drawable.xuhao1);
			break;
		case 1:
			holder.rankButton.setBackgroundResource(R.drawable.xuhao2);
			break;
		case 2:
			holder.rankButton.setBackgroundResource(R.drawable.xuhao3);
			break;
		case 3:	
			holder.rankButton.setBackgroundResource(R.drawable.xuhao4);
			break;
		default:
			holder.rankButton.setBackgroundResource(R.drawable.xuhao5);
			break;
		}
		holder.rankButton.setText((position + 1) + "");
		return convertView;
	}
	
	/**
	 * Copies the given movies. A null argument leaves the list empty and still refreshes.
	 */
	public void setSearchList(List<movie> list){
		movies.clear();
		if(list != null){
			movies.addAll(list);
			DebugLog.logError("search list size " + list.size());
		}
		notifyDataSetChanged();
	}
	
	class VideoSearchViewHolder{
		TextView nameView;
		Button rankButton;
	}

}
