/*
 * Fetches a keyword search URL, passes the text through StringUtils.toJsonString and maps it with
 * Jackson onto a keySearchResult wrapper.
 */
package com.belnenex.vst.biz;

import com.zalletia.escreen.util.LogUtil;
import com.zalletia.utils.StringUtils;
import com.belnenex.vst.http.HttpUtils;
import com.belnenex.vst.model.VideoList;
import com.belnenex.vst.model.keySearchResult;

import java.io.IOException;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class keySerachBiz {

	public static VideoList searchByKey(String url) {
		String result = HttpUtils.getString(url, null, null);
		// Null is returned when there is no response, or when parsing fails after the stack trace
		// has been printed.
		if (result != null) {
			String json = StringUtils.toJsonString(result);
			LogUtil.debug("url " + url + "json " + json);
			try {
				keySearchResult list = new ObjectMapper().readValue(json,
						new TypeReference<keySearchResult>() {
						});
				// Only the VideoList held by the wrapper is handed back, so callers get the same
				// type as from SerachBiz.searchVideos.
				return list.getData();
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
