/*
 * Static helpers that derive storage root directories from the app's external files directories,
 * close a stream without throwing, and test a string against several prefixes.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import androidx.core.content.ContextCompat;

/**
 * A collection of utility methods, all static.
 * 
 */
public class FileUtils {
	private static final String LOG_TAG = "belnenex";

	// 获取所有存储路径
	public static ArrayList<File> getStorageDirs(Context context) {
		final ArrayList<File> mounts = new ArrayList<File>();
		// Each non-null app directory such as /storage/emulated/0/Android/data/<package>/files
		// becomes its root /storage/emulated/0; null entries are skipped.
		for (File device : ContextCompat.getExternalFilesDirs(context, null)) {
			if (device != null) {
				String path = device.getAbsolutePath();
				Log.d(LOG_TAG, "file " + path);
				String displayPath = path.replaceAll("/Android/data/"
						+ context.getPackageName() + "/files", "");
				mounts.add(new File(displayPath));
			}
		}
		return mounts;

	}

	/**
	 * True only when a non-null stream closed without an IOException.
	 */
	public static boolean closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
				return true;
			}
		} catch (IOException ioe) {
			return false;
		}
		return false;
	}

	static boolean startsWithAny(String[] prefixes, String str) {
		for (String prefix : prefixes) {
			if (str.startsWith(prefix))
				return true;
		}
		return false;
	}
}
