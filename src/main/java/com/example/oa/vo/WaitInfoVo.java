/*
 * Holds one entry of an info list behind plain getters and setters. An entry has a type id, a type
 * title and an int picture value, plus an item id and title, a new-item count and a release time.
 * Unlike the task objects, it is not Serializable.
 */
package com.example.oa.vo;

public class WaitInfoVo {
	public static final int TYPE = 1;
	public int infoTypeId;
	public String infoTypeTitle;
	public int infoTypePic;
	public int infoId;
	public int infoNewNum;
	/**
	 * The field is spelled InfoTitle with a capital I, while its accessors are getInfoTitle and
	 * setInfoTitle, which is why the setter assigns it without this.
	 */
	public String InfoTitle;
	public int releaseTime;
	public int getInfoTypeId() {
		return infoTypeId;
	}
	public void setInfoTypeId(int infoTypeId) {
		this.infoTypeId = infoTypeId;
	}
	public String getInfoTypeTitle() {
		return infoTypeTitle;
	}
	public void setInfoTypeTitle(String infoTypeTitle) {
		this.infoTypeTitle = infoTypeTitle;
	}
	public int getInfoTypePic() {
		return infoTypePic;
	}
	public void setInfoTypePic(int infoTypePic) {
		this.infoTypePic = infoTypePic;
	}
	public int getInfoId() {
		return infoId;
	}
	public void setInfoId(int infoId) {
		this.infoId = infoId;
	}
	public int getInfoNewNum() {
		return infoNewNum;
	}
	public void setInfoNewNum(int infoNewNum) {
		this.infoNewNum = infoNewNum;
	}
	public String getInfoTitle() {
		return InfoTitle;
	}
	public void setInfoTitle(String infoTitle) {
		InfoTitle = infoTitle;
	}
	public int getReleaseTime() {
		return releaseTime;
	}
	public void setReleaseTime(int releaseTime) {
		this.releaseTime = releaseTime;
	}
	
	
}
