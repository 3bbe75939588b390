/*
 * Fetches the channel list with a blocking FinalHttp GET and the caller's params, and returns the
 * whole parsed channellistRoot without checking its inner levels. A body that fails
 * StringUtils.isNotEmpty, or a JSON or I/O failure, gives null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.channellistRoot;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetChannelsBiz {

	public static channellistRoot getChannels(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://media.example/showcome/ex/api/channelslist.action", dataAPI.params);
			DebugLog.logError("GetChannels: " + result);
			if (StringUtils.isNotEmpty(result)) {
				return new ObjectMapper().readValue(result, channellistRoot.class);
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
