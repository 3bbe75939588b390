package com.zalletia.utils;

import android.os.Environment;

/** Fixed values of the phone side. */
public class DeviceConstants {
	/**
	 * The phone's folder for the 480x320 image thumbnails (ThumbnailCacheService), sent to the box
	 * with an image list (OpenImages) next to the images' own folder.
	 */
	public static final String THUMBNAIL_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/.belnenex/cache_480x320";
}
