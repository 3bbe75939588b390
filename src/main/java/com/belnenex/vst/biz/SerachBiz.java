/*
 * Fetches a video search URL as text, passes it through StringUtils.toJsonString and maps the
 * result with Jackson straight onto a VideoList.
 */
package com.belnenex.vst.biz;

import com.zalletia.escreen.util.LogUtil;
import com.zalletia.utils.StringUtils;
import com.belnenex.vst.http.HttpUtils;
import com.belnenex.vst.model.VideoList;

import java.io.IOException;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SerachBiz {

	public static VideoList searchVideos(String url) {
		String result = HttpUtils.getString(url, null, null);
		// A null response skips parsing. A Jackson or I/O failure prints its stack trace and falls
		// through, so null comes back for a missing response and for a bad body alike.
		if (result != null) {
			String json = StringUtils.toJsonString(result);
			LogUtil.debug("url " + url + "json " + json);
			try {
				VideoList list = new ObjectMapper().readValue(json,
						new TypeReference<VideoList>() {
						});
				LogUtil.debug("parse  list " + list);
				return list;
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
