/*
 * Owns a separate SQLite file, mychannel.db, with one vst_tvdata table laid out as in vst.db, and
 * reads all its rows back as LiveChannelInfo objects. The class is its own singleton open helper,
 * so getChannelList calls getReadableDatabase on itself and closes the database when done. No
 * method here inserts rows, and no read result is cached.
 */
package com.belnenex.vst.dbhelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalletia.escreen.util.LogUtil;
import com.belnenex.vst.model.LiveChannelInfo;

import java.util.ArrayList;

public class VSTMyChannelDBHelper extends SQLiteOpenHelper {
	/**
	 * Kept apart from vst.db, so when LiveBiz overwrites vst.db with a download, the rows in this
	 * file are left as they were.
	 */
	public static final String DB_NAME = "mychannel.db";
	/**
	 * Raising this makes the next open run onUpgrade, which drops vst_tvdata and its stored rows.
	 */
	public static final int DB_VERSION = 1;
	// tables
	public static final String TABLE_TVDATA = "vst_tvdata";
	// table columns
	public static final String COL_VID = "vst_vid";
	public static final String COL_NUM = "vst_num";
	public static final String COL_CAT = "vst_cat";
	public static final String COL_STATUS = "vst_status";
	public static final String COL_TITLE = "vst_title";
	public static final String COL_EPGID = "vst_epgid";
	public static final String COL_EPGCODE = "vst_epgcode";
	public static final String COL_AREA = "vst_area";
	public static final String COL_QXD = "vst_qxd";
	public static final String COL_BACKID = "vst_backid";
	public static final String COL_URLLIST = "vst_urllist";
	public static final String COL_NAME="vst_name";
	public static final String COL_VER="vst_ver";
	/**
	 * Same columns as VSTDBHelper's vst_tvdata, so the row mapping in getChannelList matches the
	 * one in LiveDataHelper.getTVList field for field.
	 */
	private static final String CREATE_TVDATA = "CREATE TABLE IF NOT EXISTS vst_tvdata("
			+ "  vst_vid varchar(12),"
			+ "  vst_num integer ,"
			+ "vst_cat text ,"
			+ "vst_status integer , "
			+ "vst_title varchar(64),"
			+ " vst_epgid integer , "
			+ "vst_epgcode varchar(64) , "
			+ "vst_area varchar(32) , "
			+ "vst_qxd varchar(32) , "
			+ "vst_backid integer , "
			+ "vst_urllist text " + ") ";
	
	private static final String DROP_TVDATA = "DROP TABLE IF EXISTS vst_tvdata";
	private static final String TAG = "VSTMyChannelDBHelper";
	private Context context;
	private static VSTMyChannelDBHelper instance;

	private VSTMyChannelDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized lazy singleton. Only the first caller's Context is handed to the helper, and
	 * later arguments are ignored.
	 */
	public synchronized static VSTMyChannelDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new VSTMyChannelDBHelper(context);
		}
		return instance;
	}
	/**
	 * Queries the whole table on every call and returns a new list, empty when the table has no
	 * rows.
	 */
	public ArrayList<LiveChannelInfo> getChannelList() {
		// Callers of this method are serialized on the helper instance, so one call cannot close
		// the database while another is reading from it here.
		synchronized (this) {
			ArrayList<LiveChannelInfo> list=new ArrayList<LiveChannelInfo>();
			SQLiteDatabase  database = getReadableDatabase();
			Cursor cursor = database.query(TABLE_TVDATA, null,
					null, null, null, null, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					LiveChannelInfo channel = new LiveChannelInfo();
					
					// Columns are fetched by name. The four integer columns fill bid, channelId,
					// epgid and status, and the text columns fill the string fields.
					channel.bid = cursor.getInt(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_BACKID));
					channel.channelId = cursor.getInt(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_NUM));
					channel.epgid = cursor.getInt(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_EPGID));
					channel.status = cursor.getInt(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_STATUS));
					channel.vid = cursor.getString(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_VID));
					channel.area = cursor.getString(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_AREA));
					channel.cat = cursor.getString(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_CAT));
					channel.code = cursor.getString(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_EPGCODE));
					channel.qxd = cursor.getString(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_QXD));
					channel.title = cursor.getString(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_TITLE));
					// Splits on the literal %0A when the text contains it, and on # otherwise. So
					// "x#y%0Az" yields ["x#y", "z"]. String.split drops trailing empty pieces, so
					// "a#" yields just ["a"].
					String tmp=cursor.getString(cursor
							.getColumnIndex(VSTMyChannelDBHelper.COL_URLLIST));
					String[] urls;
					if(tmp.contains("%0A")){
						urls=tmp.split("%0A");
					}else{
						urls=tmp.split("#");
					}
					channel.urlList = urls;
					
					LogUtil.debug("addd channel "+ channel.title);
					list.add(channel);
				}
			}
			cursor.close();
			// Closes the database obtained above. The next call reopens it through
			// getReadableDatabase.
			database.close();
			return list;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TVDATA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table whatever the two versions are, then recreates it empty through onCreate.
		db.execSQL(DROP_TVDATA);
		onCreate(db);
	}

}
