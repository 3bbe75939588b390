/*
 * Fetches the app category schema from the open API's type.json with a blocking FinalHttp GET. It
 * logs the request, the raw body and the normalized body. The normalized text is parsed into
 * appCategoryRootList, and its list of appCategoryRoot is returned only when it holds at least one
 * entry. An empty list, a null body, or a JSON or I/O failure gives null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.appCategoryRoot;
import com.belnenex.znyy.model.appCategoryRootList;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetAppTopList {

	public static List<appCategoryRoot> getAppTopList(final ZNYYAPI dataAPI) {
		try {
			// The client is created inside the try block; the exceptions caught are only Jackson
			// processing and I/O ones.
			FinalHttp fh = new FinalHttp();
			DebugLog.logError("req:" + dataAPI.params + " url http://openapi.shafa.com/v1/schemas/type.json");
			final String json = (String) fh.getSync("http://openapi.shafa.com/v1/schemas/type.json", dataAPI.params);
			DebugLog.logError("json:" + json);
			if (json != null) {
				final String json_format = StringUtils.normalizeJson(json);
				DebugLog.logError(json_format);
				final appCategoryRootList appsList = new ObjectMapper().readValue(json_format, appCategoryRootList.class);
				// An empty category list is treated the same as a missing one and returns null.
				if (appsList != null && appsList.getData() != null && appsList.getData().size() > 0) {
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
