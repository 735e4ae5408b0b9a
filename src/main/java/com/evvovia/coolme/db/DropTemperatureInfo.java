/*
 * Maps one row of the drop-temperature table to a bean. The row holds a day string flagged as
 * businessKey, an int count and a float degree. Each field is bound to its column by @Column, and
 * Token names the stored type of the non-string fields.
 */
package com.evvovia.coolme.db;

import com.zalritra.appframework.core.db.Column;
import com.zalritra.appframework.core.db.TableName;
import com.zalritra.appframework.core.db.Token;

@TableName(DbHelper.TABLE_NAME_DROP_TEMPERATURE)
public class DropTemperatureInfo {
	
	@Column(name = DbHelper.COL_DROP_TEMPT_DAY, businessKey = true)
	private String day;
	
	@Column(name = DbHelper.COL_DROP_TEMPT_COUNT, token = Token.INT)
	private int dropCount;
	
	@Column(name = DbHelper.COL_DROP_TEMPT_DEGREE, token = Token.FLOAT)
	private float dropTemerature;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public int getDropCount() {
		return dropCount;
	}

	public void setDropCount(int dropCount) {
		this.dropCount = dropCount;
	}

	public float getDropTemerature() {
		return dropTemerature;
	}

	public void setDropTemerature(float dropTemerature) {
		this.dropTemerature = dropTemerature;
	}
	
	
	
}
