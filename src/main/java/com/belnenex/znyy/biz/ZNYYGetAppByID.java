/*
 * Fetches one app record from the app-store open API's app.json with a blocking FinalHttp GET,
 * passing the caller's params. The body goes through StringUtils.normalizeJson before Jackson
 * parses it into appGetByIDResult. Its data is returned unchecked, so a response without data also
 * yields null, the same as a JSON or I/O failure.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.appDetails;
import com.belnenex.znyy.model.appGetByIDResult;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetAppByID {

	public static appDetails getApp(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			DebugLog.logError("req:" + dataAPI.params);
			final String result = (String) fh.getSync("http://openapi.shafa.com/v1/app.json", dataAPI.params);
			if (result != null) {
				// Jackson parses the normalized text, not the raw body; the raw body is not
				// logged.
				final String json_format = StringUtils.normalizeJson(result);
				DebugLog.logError(json_format);
				final appGetByIDResult appResult = new ObjectMapper().readValue(json_format, appGetByIDResult.class);
				return appResult.getData();
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
