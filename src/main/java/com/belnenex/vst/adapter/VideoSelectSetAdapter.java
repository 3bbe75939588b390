/*
 * Binds each paged movie source to a radio button labelled with its name, reading rows from the
 * inherited items field.
 */
package com.belnenex.vst.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.belnenex.cvte.client.R;
import com.belnenex.znyy.model.moviesource;
import com.paging.gridview.PagingBaseAdapter;

public class VideoSelectSetAdapter extends PagingBaseAdapter<moviesource> {

	private Context context;
	
	public VideoSelectSetAdapter(Context context){
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoSelectViewHolder holder = null;
		if(convertView == null){
			holder = new VideoSelectViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.vediodetail_rb, null);
			holder.radioButton = (RadioButton)convertView.findViewById(R.id.set);
			// The holder keeps the radio button lookup, so recycled rows skip findViewById.
			convertView.setTag(holder);
		} else{
			holder = (VideoSelectViewHolder)convertView.getTag();
		}
		moviesource moviesource = items.get(position);
		holder.radioButton.setText(moviesource.getName());
		return convertView;
	}
	
	class VideoSelectViewHolder{
		private RadioButton radioButton;
	}

}
