/*
 * Fetches the apps of one category from the open API's list.json with a blocking FinalHttp GET,
 * using the caller's params. The normalized body is parsed into appCategoryByType, and its data is
 * returned as a list of appsOverview. An empty list is returned as it is. A null body, null data,
 * or a JSON or I/O failure gives null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.appCategoryByType;
import com.belnenex.znyy.model.appsOverview;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetAppTypeGroup {

	public static List<appsOverview> getAppTypeGroup(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			DebugLog.logError("req:" + dataAPI.params);
			final String result = (String) fh.getSync("http://openapi.shafa.com/v1/list.json", dataAPI.params);
			if (result != null) {
				// Normalization runs before parsing, as in the other open API calls that use
				// appsOverview or appDetails.
				final String json_format = StringUtils.normalizeJson(result);
				DebugLog.logError(json_format);
				final appCategoryByType appsList = new ObjectMapper().readValue(json_format, appCategoryByType.class);
				if (appsList != null && appsList.getData() != null) {
					return appsList.getData();
				}
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
