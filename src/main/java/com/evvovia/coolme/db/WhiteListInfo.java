/*
 * Maps a whitelist row holding a single package name flagged as businessKey. equals and hashCode
 * compare only packageName, which lets DbUtil.updateWhiteList test membership by name with
 * List.contains.
 */
package com.evvovia.coolme.db;

import com.zalritra.appframework.core.db.Column;
import com.zalritra.appframework.core.db.TableName;

@TableName(DbHelper.TABLE_NAME_WHITE_LIST)
public class WhiteListInfo {
	
	@Column(name = DbHelper.COL_WHITE_LIST_PACKAGE_NAME, businessKey = true)
	private String packageName;
	
	public WhiteListInfo(){
		
	}

	public WhiteListInfo(String packageName){
		this.packageName = packageName;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WhiteListInfo that = (WhiteListInfo) o;

		// packageName must be non-null on this instance before equals or hashCode is called,
		// because both dereference it.
		if (!packageName.equals(that.packageName)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return packageName.hashCode();
	}
}
