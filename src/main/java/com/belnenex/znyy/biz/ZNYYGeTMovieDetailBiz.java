/*
 * Fetches one movie's details with a blocking FinalHttp GET that sends the caller's ZNYYAPI
 * params, then parses the body with Jackson into movieDetailRoot. The movie found under data.info
 * is returned. A body that fails StringUtils.isNotEmpty, a missing data or info level, or a JSON
 * or I/O failure all end in null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movieDetailRoot;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGeTMovieDetailBiz {

	public static movie getMovieDetail(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://media.example/showcome/ex/api/voicebase.action", dataAPI.params);
			DebugLog.logError("GetMovieDetail: " + result);
			if (StringUtils.isNotEmpty(result)) {
				final movieDetailRoot root = new ObjectMapper().readValue(result, movieDetailRoot.class);
				// Both levels are checked because either may be absent from the parsed JSON.
				if (root.getData() != null && root.getData().getInfo() != null) {
					return root.getData().getInfo();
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
