/*
 * Maps a file name's extension to a MIME type, looking first in a fixed table, then in Android's
 * MimeTypeMap, and giving UNKNOWN when neither knows it. The lookup ignores case.
 */
package com.zalletia.belnenex;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME type of a file from its name's extension, e.g. "video/mp4"; never null: UNKNOWN if unknown. */
public class MimeUtil {
	public static final String UNKNOWN = "*/*";
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// Each row is {type, extension}. The loop turns the rows into extension-to-type keys, so
		// several extensions can share one type, as mpg, mpeg and vob do.
		String[][] t = {
				{"audio/mpeg", "mp3"}, {"audio/x-wav", "wav"}, {"audio/x-ms-wma", "wma"}, {"audio/aac", "aac"},
				{"audio/mp4", "m4a"}, {"audio/flac", "flac"}, {"audio/ogg", "ogg"}, {"audio/ape", "ape"},
				{"audio/amr", "amr"}, {"audio/midi", "mid"}, {"audio/midi", "midi"},
				{"video/mp4", "mp4"}, {"video/3gpp", "3gp"}, {"video/x-msvideo", "avi"},
				{"video/x-matroska", "mkv"}, {"video/quicktime", "mov"}, {"video/x-ms-wmv", "wmv"},
				{"video/x-flv", "flv"}, {"video/vnd.rn-realvideo", "rmvb"}, {"video/vnd.rn-realvideo", "rm"},
				{"video/mpeg", "mpg"}, {"video/mpeg", "mpeg"}, {"video/mp2t", "ts"}, {"video/x-m4v", "m4v"},
				{"video/webm", "webm"}, {"video/mpeg", "vob"},
				{"image/jpeg", "jpg"}, {"image/jpeg", "jpeg"}, {"image/png", "png"}, {"image/gif", "gif"},
				{"image/bmp", "bmp"}, {"image/webp", "webp"},
				{"text/plain", "txt"}, {"text/html", "html"}, {"text/html", "htm"},
				{"application/pdf", "pdf"}, {"application/vnd.android.package-archive", "apk"},
		};
		for (String[] e : t) {
			TYPES.put(e[1], e[0]);
		}
	}

	public static String getMimeType(String path) {
		if (path == null) {
			return UNKNOWN;
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// This catches a name with no dot, and a name whose last dot is in a folder name:
		// "/a.b/file" has its dot at 2 and its slash at 4, so it gives UNKNOWN.
		if (dot <= slash) {
			return UNKNOWN;
		}
		// Locale.US stops locales such as Turkish from lowercasing "I" to a dotless i; for
		// example, "Photo.JPG" becomes "jpg", which gives image/jpeg.
		String ext = path.substring(dot + 1).toLowerCase(Locale.US);
		String type = TYPES.get(ext);
		if (type == null) {
			// The platform map is asked only on a miss, so for an extension that both know, the
			// table wins.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type != null ? type : UNKNOWN;
	}
}
