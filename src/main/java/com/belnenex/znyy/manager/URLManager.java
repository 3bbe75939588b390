package com.belnenex.znyy.manager;

import net.tsz.afinal.http.AjaxParams;

/**
 * Builds the query parameters of the online catalogue's requests (see ZNYYNetworkAsyncTask for the
 * request code each one goes with).
 */
public class URLManager {

	/** code 1: the top lists */
	public static AjaxParams versionParams() {
		AjaxParams params = new AjaxParams();
		// Sent as the string "1"; channelParams sends the same thing.
		params.put("ver", "1");
		return params;
	}

	/** code 4: one title */
	public static AjaxParams getDetailParams(int topid, String mvid) {
		AjaxParams params = new AjaxParams();
		// "" + topid gives the decimal string, e.g. 12 gives "12".
		params.put("topid", "" + topid);
		params.put("mvid", mvid);
		return params;
	}

	/** code 11: titles like the given one */
	public static AjaxParams getRecommendParams(int topid, String mvid) {
		// The same parameters as the detail request; only the request code differs.
		return getDetailParams(topid, mvid);
	}

	/** code 5: a title's sources (episodes) from the offset start */
	public static AjaxParams getSourceListParams(int topid, String mvid, int start) {
		// Builds on the detail parameters, so topid and mvid are sent along with start.
		AjaxParams params = getDetailParams(topid, mvid);
		params.put("start", "" + start);
		return params;
	}

	/** code 9: titles of one type, size of them from the offset start */
	public static AjaxParams typeListParams(int typeid, int start, int size) {
		AjaxParams params = new AjaxParams();
		params.put("typeid", "" + typeid);
		params.put("start", "" + start);
		params.put("size", "" + size);
		return params;
	}

	/** code 6: the first titles of a top list */
	public static AjaxParams typeParams(int topid, String start, int size) {
		AjaxParams params = new AjaxParams();
		params.put("topid", "" + topid);
		// start is a String here and is put as is, unlike typeListParams, which takes an int.
		params.put("start", start);
		params.put("size", "" + size);
		return params;
	}

	/** code 7: titles of a top list whose name holds the keyword */
	public static AjaxParams keywordParams(int topid, String keyword) {
		AjaxParams params = new AjaxParams();
		params.put("topid", "" + topid);
		params.put("keyword", keyword);
		return params;
	}

	/** code 32: the live channels */
	public static AjaxParams channelParams() {
		// Identical to the top list parameters; only the request code tells the two requests
		// apart.
		return versionParams();
	}
}
