/*
 * Builds grid cells for paged video results, each with a poster, a title and an optional clarity
 * badge. Rows come from the items field inherited from PagingBaseAdapter. Cell size is derived
 * from the screen width read once at construction. The useHtml flag, fixed at construction,
 * decides whether titles are parsed as HTML.
 */
package com.belnenex.vst.adapter;

import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.cvte.client.R;
import com.belnenex.vst.model.VideoInfo;
import com.belnenex.vst.util.UIUtil;
import com.paging.gridview.PagingBaseAdapter;

import net.tsz.afinal.FinalBitmap;

public class VideoInfoAdapter extends PagingBaseAdapter<VideoInfo> {

	private Context context;
	private int screenWidth = 0;
	private FinalBitmap imageLoader;
	private boolean useHtml;
	
	public VideoInfoAdapter(Context context){
		this(context, false);
	}
	
	/**
	 * The display width is read once here, so a later size change does not resize cells.
	 */
	public VideoInfoAdapter(Context context, boolean useHtml){
		this.context = context;
		this.useHtml = useHtml;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		imageLoader = UIUtil.createImageLoader(context, R.drawable.default_film_img);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoInfoViewHolder holder = null;
		if(convertView == null){
			holder = new VideoInfoViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.vst_type_details_item, null);
			// Only newly inflated cells get this size. For example, a 1920-pixel width gives
			// 1920/3 = 640 wide and 1920*5/12 + 40 = 840 tall, so three cells span the width.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					screenWidth / 3, screenWidth * 5 / 12 + 40));
			convertView.setPadding(8, 6, 8, 6);
			holder.posterView = (ImageView)convertView.findViewById(R.id.video_poster);
			holder.superHdBadge = (ImageView)convertView.findViewById(R.id.video_superHD);
			holder.nameView = (TextView)convertView.findViewById(R.id.video_name);
			convertView.setTag(holder);
		} else{
			holder = (VideoInfoViewHolder)convertView.getTag();
		}
		
		VideoInfo video = items.get(position);
		// With useHtml set, markup in the title is rendered; otherwise it shows as literal text.
		if(useHtml){
			holder.nameView.setText(Html.fromHtml(video.title));
		}
		else{
			holder.nameView.setText(video.title);
		}
		// The "高清" check runs first, so a clarity containing both labels gets the sd badge. A null
		// or unmatched clarity hides the badge, so recycled cells do not keep an old one.
		if(video.clarity != null && video.clarity.contains("高清")){
			holder.superHdBadge.setImageResource(R.drawable.sd);
			holder.superHdBadge.setVisibility(View.VISIBLE);
		} else if(video.clarity != null && video.clarity.contains("超清")){
			holder.superHdBadge.setImageResource(R.drawable.hd);
			holder.superHdBadge.setVisibility(View.VISIBLE);
		} else{
			holder.superHdBadge.setVisibility(View.GONE);
		}
		imageLoader.display(holder.posterView, video.pic);
		return convertView;
	}
	
	class VideoInfoViewHolder{
		private TextView nameView;
		private ImageView superHdBadge;
		private ImageView posterView;
	}
	
}
