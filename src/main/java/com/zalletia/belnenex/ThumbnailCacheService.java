package com.zalletia.belnenex;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Started with the action com.zalletia.belnenex.intent.CACHE_480X320 and the String extra "dir":
 * writes the 480x320 thumbnails of that folder's images into .esharecache
 * (BitmapHelper.cacheThumbnail), one intent after the other on a worker thread.
 */
public class ThumbnailCacheService extends IntentService {

	public ThumbnailCacheService() {
		super("ThumbnailCacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String dir = intent == null ? null : intent.getStringExtra("dir");
		if (dir == null) {
			return;
		}
		File[] files = new File(dir).listFiles();
		// Null when dir is missing, is not a folder or cannot be read.
		if (files == null) {
			return;
		}
		// Only the folder's own files are handled; subfolders are not entered.
		for (File file : files) {
			// Images are recognised by the file name's extension alone.
			if (file.isFile() && MimeUtil.getMimeType(file.getName()).startsWith("image/")) {
				BitmapHelper.getInstance().cacheThumbnail(file);
			}
		}
	}
}
