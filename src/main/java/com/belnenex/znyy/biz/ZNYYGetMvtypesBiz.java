/*
 * Fetches the movie type menu with a blocking FinalHttp GET, sending the caller's params, and
 * parses it into mvtypelistRoot. It returns data.list as Jackson built it: a list of maps, each
 * pairing string keys with lists of mvtype. A body that fails StringUtils.isNotEmpty, a missing
 * level, or a JSON or I/O failure gives null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.mvtype;
import com.belnenex.znyy.model.mvtypelistRoot;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetMvtypesBiz {

	public static List<Map<String, List<mvtype>>> getMvtypes(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://media.example/showcome/ex/api/mvtypemenu.action", dataAPI.params);
			if (StringUtils.isNotEmpty(result)) {
				// The request params are logged together with the raw body.
				DebugLog.logError("GetMvTypeMenuList: " + dataAPI.params + "---" + result);
				final mvtypelistRoot root = new ObjectMapper().readValue(result, mvtypelistRoot.class);
				if (root.getData() != null && root.getData().getList() != null) {
					return root.getData().getList();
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
