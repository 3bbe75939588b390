package com.zalletia.escreen.util;

import android.util.Log;

/** Debug logging under the tag "belnenex". */
public class LogUtil {
	public static void debug(String msg) {
		// A null message is logged as the text "null".
		Log.d("belnenex", String.valueOf(msg));
	}
}
