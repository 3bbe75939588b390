/*
 * Percent-encodes or decodes file paths with UTF-8, and returns the input unchanged if that fails.
 */
package com.zalletia.belnenex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLHelper {

    private URLHelper() {
    }

    /**
     * Encodes each slash-separated segment and keeps the slashes, so "/a b/c" splits into "", "a
     * b" and "c" and gives "/a+b/c". The split limit -1 keeps empty trailing segments.
     */
    public static String encodePath(String path) {
        String[] parts = path.split("/", -1);
        StringBuilder result = new StringBuilder();
        for(String part : parts) {
            try {
                result.append(URLEncoder.encode(part, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                return path;
            }
            result.append("/");
        }
        // Drops the '/' added after the last segment; a trailing '/' ends the input in an empty segment.
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }


    public static String decodePath(String path) {
        String result;
        try {
            // A malformed escape makes URLDecoder throw, and the catch then returns the raw input.
            result = URLDecoder.decode(path, "utf-8");
        } catch (Exception e) {
            return path;
        }
        return result;
    }
}
