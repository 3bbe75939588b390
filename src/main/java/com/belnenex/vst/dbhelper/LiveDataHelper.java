/*
 * Reads live channel rows from vst.db through VSTDBHelper's shared open helper and turns them into
 * model objects. A process-wide singleton keeps the channel list after its first non-empty load,
 * so later getTVList calls return that same list object without touching the database. getVersion
 * and getChannels query again on every call. Each query opens a readable database and closes it
 * when done.
 */
package com.belnenex.vst.dbhelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalletia.escreen.util.LogUtil;
import com.belnenex.vst.model.LiveChannel;
import com.belnenex.vst.model.LiveChannelInfo;

import java.util.ArrayList;

public class LiveDataHelper {
	/**
	 * Cached channels, filled by getTVList. The list is returned by reference, so every caller
	 * shares it and any change made by one is seen by all.
	 */
	private ArrayList<LiveChannelInfo> tvList;
	private SQLiteDatabase database;
	private SQLiteOpenHelper dbOpenHelper;
	/**
	 * Lives for the process, which is what keeps tvList cached across calls.
	 */
	private static LiveDataHelper instance;
	private static final String TAG = "LiveDataHelper";

	/**
	 * Takes VSTDBHelper's singleton, so this class and any other user of VSTDBHelper open vst.db
	 * through one helper.
	 */
	private LiveDataHelper(Context context) {
		tvList = new ArrayList<LiveChannelInfo>();
		dbOpenHelper = VSTDBHelper.getInstance(context);
	}

	/**
	 * The Context matters only on the first call. Later calls ignore their argument and return the
	 * existing instance.
	 */
	public synchronized static LiveDataHelper getInstance(Context c) {
		if (instance == null) {
			instance = new LiveDataHelper(c);
		}
		return instance;
	}
	/**
	 * Returns the vst_ver value of the last row read, or 1 when the table has no rows. For rows
	 * holding 3 and then 5, the loop ends with 5.
	 */
	public int getVersion(){
		int version = 1;
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		Cursor cursor = database.query(VSTDBHelper.TABLE_VER, null, null, null,
				null, null, null);
		if(cursor.getCount()>0){
			while(cursor.moveToNext()){
			version=cursor.getInt(cursor.getColumnIndex(VSTDBHelper.COL_VER));
			}
		}
		cursor.close();
		database.close();
		return version;
	}
	
	public ArrayList<LiveChannelInfo> getTVList() {
		synchronized (this) {
			// the list is loaded from the database once and then kept in memory
			if (tvList.size() <= 0) {
				LogUtil.debug("getchannl list");
				SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
				Cursor cursor = database.query(VSTDBHelper.TABLE_TVDATA, null,
						null, null, null, null, null);
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// Columns are looked up by name, so their order in the downloaded file
						// does not matter. Only the names in VSTDBHelper must match.
						LiveChannelInfo channel = new LiveChannelInfo();
						
						channel.bid = cursor.getInt(cursor
								.getColumnIndex(VSTDBHelper.COL_BACKID));
						channel.channelId = cursor.getInt(cursor
								.getColumnIndex(VSTDBHelper.COL_NUM));
						channel.epgid = cursor.getInt(cursor
								.getColumnIndex(VSTDBHelper.COL_EPGID));
						channel.status = cursor.getInt(cursor
								.getColumnIndex(VSTDBHelper.COL_STATUS));
						channel.vid = cursor.getString(cursor
								.getColumnIndex(VSTDBHelper.COL_VID));
						channel.area = cursor.getString(cursor
								.getColumnIndex(VSTDBHelper.COL_AREA));
						channel.cat = cursor.getString(cursor
								.getColumnIndex(VSTDBHelper.COL_CAT));
						channel.code = cursor.getString(cursor
								.getColumnIndex(VSTDBHelper.COL_EPGCODE));
						channel.qxd = cursor.getString(cursor
								.getColumnIndex(VSTDBHelper.COL_QXD));
						channel.title = cursor.getString(cursor
								.getColumnIndex(VSTDBHelper.COL_TITLE));
						// The URL column is split on the literal text %0A when it contains it, and
						// on # otherwise. So "a%0Ab#c" gives ["a", "b#c"] and "a#b" gives ["a",
						// "b"].
						String tmp=cursor.getString(cursor
								.getColumnIndex(VSTDBHelper.COL_URLLIST));
						String[] list;
						if(tmp.contains("%0A")){
							list=tmp.split("%0A");
						}else{
							list=tmp.split("#");
						}
						channel.urlList = list;
						
						LogUtil.debug("addd tv "+ channel.title);
						tvList.add(channel);
					}
				}
				cursor.close();
				database.close();
			}
			return tvList;
		}
	}

	/**
	 * Unlike getTVList, nothing is cached here: each call reads vst_tvitem afresh into a new list,
	 * empty when the table has no rows.
	 */
	public ArrayList<LiveChannel> getChannels() {
		// Locks the same monitor as getTVList, so the two methods never run at the same time on
		// this instance.
		synchronized (this) {
			LogUtil.debug("getChannels list");
			ArrayList<LiveChannel> list = new ArrayList<LiveChannel>();
			SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
			Cursor cursor = database.query(VSTDBHelper.TABLE_TVITEM, null,
					null, null, null, null, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					LiveChannel channel = new LiveChannel();
					channel.setVst_id(cursor.getInt(cursor
							.getColumnIndex(VSTDBHelper.COL_ID)));
					channel.setVst_num(cursor.getInt(cursor
							.getColumnIndex(VSTDBHelper.COL_NUM)));
					channel.setVst_name(cursor.getString(cursor
							.getColumnIndex(VSTDBHelper.COL_NAME)));
					LogUtil.debug("addd channel "+ channel.getVst_name());
					list.add(channel);
				}
			}
			cursor.close();
			database.close();
			return list;
		}

	}

}
