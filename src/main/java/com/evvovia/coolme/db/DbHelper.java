/*
 * Defines the app's SQLite database: its file name, schema version, and the table and column name
 * constants that the annotated entity classes point to. The first time the database is opened,
 * onCreate builds one table per entity class. It does this by handing each class to
 * SqlHelper.buildTableSql and executing the statement that comes back.
 */
package com.evvovia.coolme.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalritra.appframework.core.db.SqlHelper;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * The file name inside the app's database directory. Changing it makes the app open a
	 * different file, and onCreate builds fresh tables in it.
	 */
	private static final String DB_NAME = "ease_us_coolphone.db";
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the database file, and calls
	 * onUpgrade when this one is higher.
	 */
	private static final int DB_VERSION = 1;
	
	public static final String TABLE_NAME_TEMPERATURE = "es_temperature";
	public  static final String COL_TEMPT_DAY = "tempt_day";
	public  static final String COL_TEMPT_REAL_TIME = "tempt_real_time";
	public  static final String COL_TEMPT_REAL_TEMPERATURE = "tempt_real_temperature";
	
	
	
	public static final String TABLE_NAME_DROP_TEMPERATURE = "es_drop_temperature";
	public  static final String COL_DROP_TEMPT_DAY = "drop_tempt_day";
	public  static final String COL_DROP_TEMPT_COUNT = "drop_tempt_count";
	public  static final String COL_DROP_TEMPT_DEGREE = "drop_tempt_degree";
	
	
	public static final String TABLE_NAME_SKIN = "es_skin";
	public static final String COL_SKIN_ID = "skin_id";
	public static final String COL_SKIN_CONSUME_ICE_COUNT = "skin_consume_ice_count";
	public static final String COL_SKIN_UNLOCK_TIME = "skin_unlock_time";
	public static final String COL_SKIN_STYLE_RES_NAME = "skin_style_res_name";
	public static final String COL_SKIN_IAMGE_RES_NAME = "skin_image_res_name";
	public static final String COL_SKIN_TYPE = "skin_type";
	public static final String COL_SKIN_RETAIN1 = "skin_retain1";
	public static final String COL_SKIN_RETAIN2 = "skin_retain2";
	
	public static final String TABLE_NAME_WHITE_LIST = "es_whitelist";
	public static final String COL_WHITE_LIST_PACKAGE_NAME = "wl_package_name";

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file does not exist yet, so these
		// statements never run against an existing install.
		db.execSQL(SqlHelper.buildTableSql(TemperatureInfo.class));
		db.execSQL(SqlHelper.buildTableSql(SkinInfo.class));
		db.execSQL(SqlHelper.buildTableSql(WhiteListInfo.class));
		db.execSQL(SqlHelper.buildTableSql(DropTemperatureInfo.class));
	}

	/**
	 * The body is empty, so raising DB_VERSION leaves existing tables exactly as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
