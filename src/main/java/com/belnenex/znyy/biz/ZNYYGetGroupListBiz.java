/*
 * Fetches group metadata with a blocking FinalHttp GET and parses it into grouplist. It then picks
 * out the type values as strings. The items under data.list are scanned in order, and the first
 * one whose key is "type" in any letter case supplies a comma-separated value. That value is split
 * into the returned list. No matching item, missing levels, an empty body, or a JSON or I/O
 * failure all give null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.utils.StringUtils;
import com.belnenex.znyy.model.grouplist;
import com.belnenex.znyy.model.grouplistItem;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZNYYGetGroupListBiz {

	public static List<String> getGroupList(final ZNYYAPI dataAPI) {
		FinalHttp fh = new FinalHttp();
		try {
			final String result = (String) fh.getSync("http://media.example/showcome/ex/api/grouplist.action", dataAPI.params);
			if (StringUtils.isNotEmpty(result)) {
				DebugLog.logError("GetGroupList: " + dataAPI.params + "---" + result);
				final grouplist gpRoot = new ObjectMapper().readValue(result, grouplist.class);
				if (gpRoot.getData() != null && gpRoot.getData().getList() != null) {
					DebugLog.logError("GetGroupList size : " + gpRoot.getData().getList().size());
					final List<grouplistItem> items = gpRoot.getData().getList();
					// The method returns on the first match, so any later items keyed "type" are
					// ignored.
					for (int i = 0; i < items.size(); i++) {
						final grouplistItem item = items.get(i);
						if (item.getKey().equalsIgnoreCase("type")) {
							final List<String> types = new ArrayList<String>();
							// The item value is cast to String, so the "type" entry is expected to
							// carry text.
							final String value = (String)item.getValue();
							// String.split drops trailing empty strings: "a,b,c" gives 3 entries,
							// "a,b," gives 2, and ",a" gives 2 with an empty first entry. No
							// trimming is done, so "a, b" keeps the space in " b".
							Collections.addAll(types, value.split(","));
							DebugLog.logError("the type size is " + types.size());
							return types;
						}
					}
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
