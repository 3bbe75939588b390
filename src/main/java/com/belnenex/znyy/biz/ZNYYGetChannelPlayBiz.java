/*
 * Fetches channel play data with a blocking FinalHttp GET and the caller's params. It returns the
 * whole parsed channelplayRoot without unwrapping any level, so callers must check its inner
 * fields. A null body, or a JSON or I/O failure, gives null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.znyy.model.channelplayRoot;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetChannelPlayBiz {

	public static channelplayRoot getChannelPlay(final ZNYYAPI dataAPI) {
		try {
			FinalHttp fh = new FinalHttp();
			final String result = (String)fh.getSync("http://media.example/showcome/ex/api/channelsplay.action", dataAPI.params);
			DebugLog.logError("channelplayRoot: " + result);
			// Only null is rejected, so an empty body is handed to Jackson.
			if(result != null) {
				return new ObjectMapper().readValue(result, channelplayRoot.class);
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	
	}
}
