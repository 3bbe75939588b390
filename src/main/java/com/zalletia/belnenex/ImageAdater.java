/*
 * Feeds a grid of File items given through setList. A cell shows either a folder, with its name,
 * image count and first image from FileSearcher, or a single image. ImageLoader draws each picture
 * from its cached thumbnail when one exists, otherwise from the file itself. getList returns the
 * live backing list, so changing it directly needs notifyDataSetChanged afterwards.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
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

/**
 * Adapter of the image GridView: either the folders that hold images (the newest image of each,
 * with the folder name and image count) or the images of one folder. An image whose 480x320
 * thumbnail is in .esharecache (BitmapHelper.cacheThumbnail) is shown from there.
 */
public class ImageAdater extends BaseAdapter {

	/**
	 * A cell keeps its views in its tag, so a recycled cell skips the findViewById lookups.
	 */
	class ViewHolder {
		ImageView image;
		TextView name;
	}

	private ArrayList<File> items = new ArrayList<File>();
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private FileSearcher fileSearcher;

	public ImageAdater(Context context) {
		inflater = LayoutInflater.from(context);
		this.fileSearcher = FileSearcher.getInstance(context);
		this.imageLoader = ImageLoader.getInstance();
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

	public List<File> getList() {
		return this.items;
	}

	private static File thumbnailOf(File image) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Slashes become "$" to give one flat file name; for example, with the root /sdcard,
		// /sdcard/DCIM/a.jpg maps to /sdcard/.esharecache/$DCIM$a.jpg.
		File cached = new File(root + "/.esharecache/"
				+ image.getAbsolutePath().replace(root, "").replace("/", "$"));
		return cached.exists() ? cached : image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.image_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		File file = items.get(position);
		File image = file;
		if (file.isDirectory()) {
			List<File> images = fileSearcher.getImagesIn(file);
			// The first entry of getImagesIn stands for the folder, and a null or empty result
			// falls back to the placeholder below.
			image = (images == null || images.isEmpty()) ? null : images.get(0);
			holder.name.setText(file.getName() + " (" + (images == null ? 0 : images.size()) + ")");
			holder.name.setVisibility(View.VISIBLE);
		} else {
			// Cells are recycled, so both branches must set the name's visibility.
			holder.name.setVisibility(View.GONE);
		}
		if (image == null) {
			// Setting the placeholder keeps a recycled ImageView from showing the picture of an
			// earlier cell.
			holder.image.setImageResource(R.drawable.image_thumb);
		} else {
			imageLoader.display(holder.image, Uri.parse(thumbnailOf(image).getAbsolutePath()));
		}
		return convertView;
	}

	public void setList(List<File> items) {
		this.items.clear();
		// The given list is copied into items rather than kept.
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
