/*
 * Fetches text from a URL, turns it into JSON and maps it onto a VideoSource, returning null when
 * nothing comes back or parsing fails.
 */
package com.belnenex.vst.biz;

import com.zalletia.escreen.util.LogUtil;
import com.zalletia.utils.StringUtils;
import com.belnenex.vst.http.HttpUtils;
import com.belnenex.vst.model.VideoSource;

import java.io.IOException;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class VideoSourceBiz {

	public static VideoSource fetchVideoSource(String url) {
		String result = HttpUtils.getString(url, null, null);
		if (result != null) {
			String json = StringUtils.toJsonString(result);
			LogUtil.debug("url " + url + "json " + json);
			try {
				VideoSource vs = new ObjectMapper().readValue(json,
						new TypeReference<VideoSource>() {
						});
				// Size is logged only when both data and its volume are present, so a reply
				// lacking them is still returned.
				if (vs.getData() != null && vs.getData().getVolume() != null) {
					LogUtil.debug("volume size " + vs.getData().getVolume().size());
				}
				return vs;
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the HTTP result was null or either catch printed its stack trace.
		return null;
	}

}
