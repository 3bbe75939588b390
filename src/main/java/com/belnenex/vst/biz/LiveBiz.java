/*
 * Downloads the live channel list as gzip-compressed bytes, inflates them over the app's vst.db
 * file and then reads the channels back through LiveDataHelper. A null download or any exception
 * along the way yields null.
 */
package com.belnenex.vst.biz;

import android.content.Context;

import com.zalletia.escreen.util.LogUtil;
import com.belnenex.vst.dbhelper.LiveDataHelper;
import com.belnenex.vst.dbhelper.VSTDBHelper;
import com.belnenex.vst.http.HttpUtils;
import com.belnenex.vst.model.LiveChannelInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class LiveBiz {
	
	private static final String LIVE_LIST_URL="http://live.91vst.com/list.vst?ver=1";
	
	

	public static ArrayList<LiveChannelInfo> loadLiveChannels(Context c) {
		ArrayList<LiveChannelInfo> list = null;
		try {
			byte[] result = HttpUtils.getBytes(LIVE_LIST_URL, null, null);
			if (result != null) {
					// On a first run the databases directory may not exist yet. mkdir creates only
					// this last level.
					File db=c.getDatabasePath(VSTDBHelper.DB_NAME).getParentFile();
					if(!db.exists()){
						db.mkdir();
					}
					File file = c.getDatabasePath(VSTDBHelper.DB_NAME);
					if (!file.exists()) {
						file.createNewFile();
					}
					// the downloaded channel list is a gzipped database file
					ByteArrayInputStream bis = new ByteArrayInputStream(result);
					GZIPInputStream gis = new GZIPInputStream(bis);
					FileOutputStream fos = new FileOutputStream(file);

					byte[] buffer = new byte[1024 * 4];
					int n = 0;

					// Copies in 4 KB chunks until read returns -1 at the end of the gzip data.
					// FileOutputStream truncates the file first, so the old contents are replaced,
					// not appended to.
					while ((n = gis.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
					}
					gis.close();
					fos.flush();
					fos.close();
				LiveDataHelper helper=LiveDataHelper.getInstance(c);
				LogUtil.debug("channel test5 ");
				// LiveDataHelper keeps its list in memory after the first load, so a list already
				// loaded in this process is returned without rereading the file just written.
				return helper.getTVList();
			}else{
				LogUtil.debug("get live channel info error");
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return list;
	}
}
