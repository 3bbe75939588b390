/*
 * Opens the vst.db SQLite file through a singleton SQLiteOpenHelper and names its tables and
 * columns for callers such as LiveDataHelper. On creation it makes three tables: vst_tvdata for
 * full channel rows, vst_tvitem for channel number and name, and vst_ver for a version value. A
 * version change drops all three and recreates them empty. The table and column constants must
 * agree with the literal SQL strings, which spell the same names out again.
 */
package com.belnenex.vst.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VSTDBHelper extends SQLiteOpenHelper {
	// database version and info
	public static final String DB_PATH = "/data/data/com.zalletia.belnenex/databases/";
	public static final String DB_NAME = "vst.db";
	/**
	 * Android compares this with the version stored in the file when it is opened. A lower stored
	 * version runs onUpgrade, which wipes the tables.
	 */
	public static final int DB_VERSION = 12;

	// tables
	public static final String TABLE_TVDATA = "vst_tvdata";
	public static final String TABLE_TVITEM = "vst_tvitem";
	public static final String TABLE_VER = "vst_ver";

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
	public static final String COL_ID = "vst_id";

	private static final String TAG = "VSTDBHelper";
	

	/**
	 * The types are SQLite column affinities. SQLite does not enforce the varchar lengths, so
	 * longer titles or codes are stored whole.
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
	
	private static final String CREATE_TVITEM="CREATE TABLE IF NOT EXISTS vst_tvitem("
			+ "  vst_vid varchar(12),"
			+ "  vst_num integer ,"
			+ "vst_name varchar(64) "
			+ ") ";
	/**
	 * A single-column table read by LiveDataHelper.getVersion, which reports 1 when it has no
	 * rows.
	 */
	private static final String CREATE_VER="CREATE TABLE IF NOT EXISTS vst_ver("
			+ "  vst_ver integer "
			+ ") ";

	private static final String DROP_TVDATA = "DROP TABLE IF EXISTS vst_tvdata";
	private static final String DROP_TVITEM = "DROP TABLE IF EXISTS vst_tvitem";
	private static final String DROP_VER = "DROP TABLE IF EXISTS vst_ver";

	private Context context;
	private static VSTDBHelper instance;

	/**
	 * The null factory gives standard cursors. The Context goes only to the superclass and is not
	 * stored in the field.
	 */
	private VSTDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper. Later calls ignore the
	 * Context they pass.
	 */
	public synchronized static VSTDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new VSTDBHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TVDATA);
		db.execSQL(CREATE_TVITEM);
		db.execSQL(CREATE_VER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discards every stored row instead of migrating, whatever the old and new versions are,
		// then rebuilds the empty schema through onCreate.
		db.execSQL(DROP_TVDATA);
		db.execSQL(DROP_TVITEM);
		db.execSQL(DROP_VER);
		onCreate(db);
	}

}
