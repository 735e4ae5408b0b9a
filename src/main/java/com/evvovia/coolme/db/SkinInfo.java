/*
 * Maps one row of the skin table to a plain bean. The row holds a String skin id flagged as
 * businessKey, an int ice count, a long unlock time, two resource-name strings, an int type, and
 * the retain1 and retain2 string columns. Each field is bound to its column through @Column with
 * the constants from DbHelper, and Token marks the int and long columns. The getters and setters
 * only read and write the fields, with no checks or conversion.
 */
package com.evvovia.coolme.db;

import com.zalritra.appframework.core.db.Column;
import com.zalritra.appframework.core.db.TableName;
import com.zalritra.appframework.core.db.Token;

@TableName(DbHelper.TABLE_NAME_SKIN)
public class SkinInfo {
	
	/**
	 * The string key columns carry no token, which is how String fields are declared throughout
	 * these entities.
	 */
	@Column(name = DbHelper.COL_SKIN_ID, businessKey = true)
	private String skinId;
	
	@Column(name = DbHelper.COL_SKIN_CONSUME_ICE_COUNT, token = Token.INT)
	private int consumeIceCount;
	
	@Column(name = DbHelper.COL_SKIN_UNLOCK_TIME, token = Token.LONG)
	private long unlockTime;
	
	@Column(name = DbHelper.COL_SKIN_STYLE_RES_NAME)
	private String styleName;
	
	/**
	 * The constant's name is spelled COL_SKIN_IAMGE_RES_NAME, but the column it names is
	 * skin_image_res_name.
	 */
	@Column(name = DbHelper.COL_SKIN_IAMGE_RES_NAME)
	private String imageName;
	
	@Column(name = DbHelper.COL_SKIN_TYPE,token = Token.INT)
	private int type;
	

	@Column(name = DbHelper.COL_SKIN_RETAIN1)
	private String retain1;
	
	@Column(name = DbHelper.COL_SKIN_RETAIN2)
	private String retain2;
	

	public String getSkinId() {
		return skinId;
	}

	public void setSkinId(String skinId) {
		this.skinId = skinId;
	}

	public long getUnlockTime() {
		return unlockTime;
	}

	public void setUnlockTime(long unlockTime) {
		this.unlockTime = unlockTime;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getRetain1() {
		return retain1;
	}

	public void setRetain1(String retain1) {
		this.retain1 = retain1;
	}

	public String getRetain2() {
		return retain2;
	}

	public void setRetain2(String retain2) {
		this.retain2 = retain2;
	}

	public int getConsumeIceCount() {
		return consumeIceCount;
	}

	public void setConsumeIceCount(int consumeIceCount) {
		this.consumeIceCount = consumeIceCount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Prints every field except consumeIceCount.
	 */
	@Override
	public String toString() {
		return "SkinInfo [skinId=" + skinId + ", unlockTime=" + unlockTime
				+ ", styleName=" + styleName + ", imageName=" + imageName
				+ ", type=" + type + ", retain1=" + retain1 + ", retain2="
				+ retain2 + "]";
	}
	
	
	
}
