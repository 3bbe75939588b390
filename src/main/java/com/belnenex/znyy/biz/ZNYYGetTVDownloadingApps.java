/*
 * Fetches the list of APKs currently downloading on the TV with a blocking FinalHttp GET. The
 * request URL comes from AppStoreURLManager.buildUrl instead of a fixed address, and the body is
 * parsed as a bare JSON array of AppStoreDownload. A null body, or a JSON or I/O failure, gives
 * null.
 */
package com.belnenex.znyy.biz;

import com.zalletia.apkmanager.AppStoreDownload;
import com.zalletia.escreen.util.DebugLog;
import com.belnenex.znyy.manager.AppStoreURLManager;
import com.belnenex.znyy.network.ZNYYAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ZNYYGetTVDownloadingApps {

	public static ArrayList<AppStoreDownload> getTvDownloadingApps(final ZNYYAPI dataAPI) {
		try {
			FinalHttp fh = new FinalHttp();
			// Only the path is given here; buildUrl supplies the rest of the address.
			final String url = AppStoreURLManager.buildUrl("/apkmanager/getdownloadingapks");
			DebugLog.logError("req url..................." + url);
			final String result = (String)fh.getSync(url, dataAPI.params);
			DebugLog.logError("GetTVDownloadingApps: " + result);
			if(result != null) {
				// The TypeReference keeps the element type, so entries become AppStoreDownload
				// objects rather than maps. The cast to ArrayList relies on Jackson producing an
				// ArrayList for a List target by default.
				return (ArrayList<AppStoreDownload>) new ObjectMapper().readValue(result, new TypeReference<List<AppStoreDownload>>() {});
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	
	}

}
