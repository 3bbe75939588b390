/*
 * Runs an app search against the open API's search.json with a blocking FinalHttp GET and the
 * caller's params. The normalized body is parsed into appsFromSearch, and its data list of
 * appDetails is returned. A null body, missing data, or a JSON or I/O failure gives null, while an
 * empty data list is returned as it is.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.appDetails;
import com.belnenex.znyy.model.appsFromSearch;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetAppBySearch {

	public static List<appDetails> searchApps(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			DebugLog.logError("req:" + dataAPI.params);
			final String result = (String) fh.getSync("http://openapi.shafa.com/v1/search.json", dataAPI.params);
			if (result != null) {
				final String json_format = StringUtils.normalizeJson(result);
				DebugLog.logError(json_format);
				// The local variable shares its name with its type, so the calls that follow
				// resolve to this instance.
				final appsFromSearch appsFromSearch = new ObjectMapper().readValue(json_format, appsFromSearch.class);
				if (appsFromSearch != null && appsFromSearch.getData() != null) {
					return appsFromSearch.getData();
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
