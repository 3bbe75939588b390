/*
 * Requests the open API base path with the caller's params using a blocking FinalHttp GET, and
 * parses the body into appsOverviewRoot. The list of appsOverview under data is returned, even
 * when empty. A null body, null data, or a JSON or I/O failure gives null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.znyy.model.appsOverview;
import com.belnenex.znyy.model.appsOverviewRoot;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetAppOverview {

	public static List<appsOverview> getAppOverview(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://openapi.shafa.com/v1", dataAPI.params);
			DebugLog.logError("appsOverviewRoot: " + result);
			if (result != null) {
				// Unlike the other app-store calls here, the body is parsed as it arrives, without
				// StringUtils.normalizeJson.
				final appsOverviewRoot appsRoot = new ObjectMapper().readValue(result, appsOverviewRoot.class);
				if (appsRoot.getData() != null && appsRoot.getData() != null) {
					DebugLog.logError("appsOverviewRoot size : " + appsRoot.getData().size());
					return appsRoot.getData();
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
