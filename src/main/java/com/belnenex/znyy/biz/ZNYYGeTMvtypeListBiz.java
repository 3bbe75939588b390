/*
 * Fetches the movie type list endpoint with a blocking FinalHttp GET and the caller's params, and
 * parses the result with the same movielistRoot model as the movie list. It returns data.list, or
 * null when the body is null, a level is missing, or parsing or I/O fails.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movielistRoot;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGeTMvtypeListBiz {

	public static List<movie> getMvtypeList(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://media.example/showcome/ex/api/mvtypelist.action", dataAPI.params);
			if (result != null) {
				final movielistRoot movieRoot = new ObjectMapper().readValue(result, movielistRoot.class);
				// Unlike getMovieList, an empty list passes this check and is returned as it is.
				if (movieRoot.getData() != null && movieRoot.getData().getList() != null) {
					DebugLog.logError("GetMovieList size : " + movieRoot.getData().getList().size());
					return movieRoot.getData().getList();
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
