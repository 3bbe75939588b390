package com.zalletia.utils;

import java.text.Normalizer;

/** String helpers for the online catalogue code. */
public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * The JSON document in a response body: drops a byte-order mark and anything before the first
	 * '{' or '[' and after the last '}' or ']' (e.g. a JSONP wrapper "cb({...});"). A body with no
	 * object or array is returned trimmed.
	 */
	public static String normalizeJson(String s) {
		if (s == null) {
			return null;
		}
		// The mark is removed before trim(), because trim() only strips characters up to the space
		// character and U+FEFF is above it.
		s = s.replace("\uFEFF", "").trim();
		int start = -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				start = i;
				break;
			}
		}
		// Whichever closer comes last ends the document, so "[{...}]" keeps its outer bracket. If
		// the only closers come before the first opener, end < start and the trimmed text is
		// returned.
		int end = Math.max(s.lastIndexOf('}'), s.lastIndexOf(']'));
		if (start < 0 || end < start) {
			return s;
		}
		return s.substring(start, end + 1);
	}

	/** Same as normalizeJson. */
	public static String toJsonString(String s) {
		return normalizeJson(s);
	}

	/** A search term made plain: Unicode NFKC (full-width forms become ASCII) and trimmed. */
	public static String normalize(String s) {
		// Null gives "" rather than null, so callers can use the result directly.
		if (s == null) {
			return "";
		}
		return Normalizer.normalize(s, Normalizer.Form.NFKC).trim();
	}
}
