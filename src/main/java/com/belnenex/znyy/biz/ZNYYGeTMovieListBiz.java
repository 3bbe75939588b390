/*
 * Fetches the movie list for the caller's params with a blocking FinalHttp GET, parses the body
 * into movielistRoot, and returns the list under data.list. JSON and I/O failures are printed and
 * give null, as do a missing data level or list.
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

public class ZNYYGeTMovieListBiz {
	static int listCount = 0;

	public static List<movie> getMovieList(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://media.example/showcome/ex/api/mvlist.action", dataAPI.params);
			DebugLog.logError("GetMovieList: " + result);
			// Only null is filtered here, so an empty body goes on to Jackson.
			if (result != null) {
				final movielistRoot movieRoot = new ObjectMapper().readValue(result, movielistRoot.class);
				// An empty list counts as no result and returns null, so callers see null rather
				// than an empty list.
				if (movieRoot.getData() != null && movieRoot.getData().getList() != null && movieRoot.getData().getList().size() > 0) {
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
