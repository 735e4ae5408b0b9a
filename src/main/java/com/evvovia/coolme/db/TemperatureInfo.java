/*
 * Maps one temperature reading row to a bean. The row holds a day string, a long real time flagged
 * as businessKey, and a float temperature, each bound to its column through @Column.
 */
package com.evvovia.coolme.db;

import com.zalritra.appframework.core.db.Column;
import com.zalritra.appframework.core.db.TableName;
import com.zalritra.appframework.core.db.Token;

@TableName(DbHelper.TABLE_NAME_TEMPERATURE)
public class TemperatureInfo {
  
      @Column(name = DbHelper.COL_TEMPT_DAY)
	  private String dayTime;
      
      
	  /**
	   * In this table the time field carries businessKey, not the day string, unlike
	   * DropTemperatureInfo where the day does.
	   */
	  @Column(name = DbHelper.COL_TEMPT_REAL_TIME, businessKey = true, token = Token.LONG)	  
      private long realTime;
      
      

	  @Column(name = DbHelper.COL_TEMPT_REAL_TEMPERATURE, token = Token.FLOAT)	  
      private float realTemperature;

	  



public String getDayTime() {
	return dayTime;
}

public void setDayTime(String dayTime) {
	this.dayTime = dayTime;
}

public long getRealTime() {
	return realTime;
}

public void setRealTime(long realTime) {
	this.realTime = realTime;
}

public float getRealTemperature() {
	return realTemperature;
}

public void setRealTemperature(float realTemperature) {
	this.realTemperature = realTemperature;
}

@Override
public String toString() {
	// Prints all three mapped fields.
	return "TemperatureInfo [dayTime=" + dayTime + ", realTime=" + realTime
			+ ", realTemperature=" + realTemperature + "]";
}






      
}
