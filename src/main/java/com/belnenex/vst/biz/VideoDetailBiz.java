/*
 * Fetches a detail URL as text, passes it through StringUtils.toJsonString and maps the result
 * with Jackson onto a VideoDetailInfo.
 */
package com.belnenex.vst.biz;

import com.zalletia.escreen.util.LogUtil;
import com.zalletia.utils.StringUtils;
import com.belnenex.vst.http.HttpUtils;
import com.belnenex.vst.model.VideoDetailInfo;

import java.io.IOException;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class VideoDetailBiz {

	public static VideoDetailInfo fetchVideoDetail(String url) {
		String result = HttpUtils.getString(url, null, null);
		// A null response skips parsing. A Jackson or I/O failure prints its stack trace and falls
		// through, so callers must treat null as any failure.
		if (result != null) {
			String json = StringUtils.toJsonString(result);
			LogUtil.debug(json);
			try {
				VideoDetailInfo detail = new ObjectMapper().readValue(json,
						new TypeReference<VideoDetailInfo>() {
						});
				return detail;
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
