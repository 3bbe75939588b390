/*
 * Supplies the rows of a file list, each row a name and an icon. setList replaces the contents and
 * notifies the view, and getView reuses row views through a ViewHolder tag. Images get their icon
 * from ImageLoader, folders get a folder icon, and other files get an icon picked from MIME type
 * or extension. A first entry whose name ends in .# is drawn as a back row instead of a file.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.FileSearcher;
import com.zalletia.escreen.util.ImageLoader;
import com.belnenex.cvte.client.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdater extends BaseAdapter {

	class ViewHolder {
		ImageView icon;
		TextView name;
	}

	private Context context;
	/**
	 * Owned by the adapter. getList hands out this same list, so outside changes show only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<File> items = new ArrayList<File>();
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private FileSearcher fileSearcher;

	public FileAdater(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.fileSearcher = FileSearcher.getInstance(context);
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Audio and video are decided by MimeUtil first. The rest match case-sensitive extensions, so
	 * report.PDF gets the unknown icon.
	 */
	private int iconResource(String filename) {
		if (MimeUtil.getMimeType(filename).contains("audio")) {
			return R.drawable.audio_x_generic;
		} else if (MimeUtil.getMimeType(filename).contains("video")) {
			return R.drawable.video_x_generic;
		} else if (filename.endsWith(".apk")) {
			return R.drawable.apk;
		} else if (filename.endsWith(".c")) {
			return R.drawable.c;
		} else if (filename.endsWith(".cpp")) {
			return R.drawable.cpp;
		} else if (filename.endsWith(".cs")) {
			return R.drawable.cs;
		} else if (filename.endsWith(".htm") || filename.endsWith(".html")) {
			return R.drawable.html;
		} else if (filename.endsWith(".txt")) {
			return R.drawable.txt;
		} else if (filename.endsWith(".pdf")) {
			return R.drawable.pdf;
		} else if (filename.endsWith(".zip") || filename.endsWith(".rar")) {
			return R.drawable.zip;
		} else if (filename.endsWith(".doc") || filename.endsWith(".docx")) {
			return R.drawable.doc;
		} else if (filename.endsWith(".ppt") || filename.endsWith(".pptx")) {
			return R.drawable.ppt;
		} else if (filename.endsWith(".xls") || filename.endsWith(".xlsx")) {
			return R.drawable.xls;
		} else {
			return R.drawable.unknown;
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<File> getList() {
		return this.items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.name.setTextColor(Color.BLACK);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility and color are reset each time because a recycled view may carry settings from
		// an earlier row.
		holder.name.setVisibility(View.VISIBLE);
		holder.name.setTextColor(Color.BLACK);
		File file = items.get(position);
		// Only position 0 is checked for the .# marker, and it returns early with the back label
		// and icon.
		if (position == 0 && file.getName().endsWith(".#")) {
			holder.name.setText(context.getResources().getString(R.string.back));
			holder.icon.setImageResource(R.drawable.icon_button_back_normal);
			return convertView;
		}
		String name = file.getName();
		int resource = R.drawable.unknown;
		if (file.isDirectory()) {
			resource = R.drawable.inode_directory;
		} else {
			resource = iconResource(name);
		}
		holder.name.setText(name);
		// Image files get their icon loaded from the file path, overriding the type icon computed
		// above.
		if (fileSearcher.isImage(file)) {
			imageLoader.display(holder.icon, Uri.parse(file.getAbsolutePath()));
		} else {
			holder.icon.setImageResource(resource);
		}
		return convertView;
	}

	public void setList(List<File> items) {
		// Copies into the internal list, so later changes to the argument do not reach the
		// adapter.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
