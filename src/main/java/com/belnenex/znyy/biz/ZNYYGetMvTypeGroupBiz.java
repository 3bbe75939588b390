/*
 * Fetches movie type groups with a blocking FinalHttp GET and the caller's params. The body is
 * parsed into mvtypegroupRoot, and the mvtypegroup list under data.list is returned, even when
 * empty. A null body, a missing level, or a JSON or I/O failure gives null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.znyy.model.mvtypegroup;
import com.belnenex.znyy.model.mvtypegroupRoot;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetMvTypeGroupBiz {

	public static List<mvtypegroup> getMvTypeGroup(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://media.example/showcome/ex/api/mvtypegroup.action", dataAPI.params);
			if (result != null) {
				final mvtypegroupRoot root = new ObjectMapper().readValue(result, mvtypegroupRoot.class);
				// Both data and its list are checked before the size is logged and the list is
				// returned.
				if (root.getData() != null && root.getData().getList() != null) {
					DebugLog.logError("ZNYYGetMvTypeGroupBiz size : " + root.getData().getList().size());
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
