/*
 * Provides factory methods that each open a new DbHelper and wrap it in an AbsDao subclass typed
 * to one entity. It also has two whitelist helpers built on WhiteListDao. updateWhiteList
 * reconciles the stored whitelist with a list of AppInfo flags and reports how many packages it
 * added to GAHelper. getWhiteListPacknames reads every stored package name back as plain strings.
 * The nested DAO classes add no methods beyond their constructors, so every query and write they
 * perform comes from AbsDao.
 */
package com.evvovia.coolme.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalritra.appframework.core.db.AbsDao;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class DbUtil {

	/**
	 * Each factory call builds its own DbHelper, so separate DAOs never share a helper instance.
	 */
	public static TemperatureDao createTemperatureDao(Context context){
		return new TemperatureDao(new DbHelper(context));
	}

	public static SkinDao createSkinDao(Context context) {
		return new SkinDao(new DbHelper(context));
	}
	
	public static WhiteListDao createWhiteListDao(Context context){
		return new WhiteListDao(new DbHelper(context));
	}
	
	public static DropTemeratureDao createDropTemperaureDao(Context context){
		return new DropTemeratureDao(new DbHelper(context));
	}
	
	/**
	 * Adds whitelisted packages that are not stored yet and deletes stored ones handed in
	 * unchecked. The contains check relies on WhiteListInfo.equals, so matching is by package name
	 * only.
	 */
	public static void updateWhiteList(Context ctx, List<AppInfo> infos){
		WhiteListDao dao = createWhiteListDao(ctx);
		dao.setOpenTransaction(true);
		List<WhiteListInfo> list = dao.findAll();
		
		// New entries are collected here and inserted after the loop, while deletions happen
		// inside the loop; the size of this list becomes the analytics value.
		List<WhiteListInfo> newWlInfos = new ArrayList<WhiteListInfo>();
		
		for(AppInfo info : infos){
			WhiteListInfo wlinfo = new WhiteListInfo(info.getPackName());
			if(info.isInWhiteList()){
				// Example: the table holds a and b, and the infos mark a and c as checked and b as
				// unchecked. The result is that c is queued for insert, b is deleted, and a is
				// left untouched.
				if(!list.contains(wlinfo)){
					newWlInfos.add(wlinfo);
				}
			} else if(list.contains(wlinfo)){
				dao.delete(info.getPackName());
			}
		}
		
		// The value is counted before any insert runs, and it is 0 when nothing new was checked.
		GAHelper.getInstance().trackWithValue(new GAHelper.TrackItem("Whitelist", "Click_whitlist", "App_in"), newWlInfos.size());
		
		for(WhiteListInfo info : newWlInfos){
			dao.insert(info);
		}
	}
	
	/**
	 * Returns an empty list when the whitelist table has no rows.
	 */
	public static List<String> getWhiteListPacknames(Context ctx){
		List<String> packnames = new ArrayList<String>();
		WhiteListDao dao = createWhiteListDao(ctx);
		dao.setOpenTransaction(true);
		List<WhiteListInfo> list = dao.findAll();
		for(WhiteListInfo info : list){
			packnames.add(info.getPackageName());
		}
		return packnames;
	}
	
	/**
	 * This DAO and the three below only pass the helper to AbsDao; every operation they offer is
	 * inherited for their entity type.
	 */
	public static class TemperatureDao extends AbsDao<TemperatureInfo>{

		public TemperatureDao(SQLiteOpenHelper helper) {
			super(helper);
		}
		
	}
	
	public static class SkinDao extends AbsDao<SkinInfo> {

		public SkinDao(SQLiteOpenHelper helper) {
			super(helper);
		}
		
		
	}
	
	public static class WhiteListDao extends AbsDao<WhiteListInfo> {

		public WhiteListDao(SQLiteOpenHelper helper) {
			super(helper);
		}
		
		
	}
	
	public static class DropTemeratureDao extends AbsDao<DropTemperatureInfo> {

		public DropTemeratureDao(SQLiteOpenHelper helper) {
			super(helper);
		}
		
		
	}
}
