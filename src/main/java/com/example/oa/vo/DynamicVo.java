/*
 * Holds a record with a sign id, publisher name and id, address, release time and portrait URL;
 * each accessor reads or writes one public field.
 */
package com.example.oa.vo;

public class DynamicVo{
	
	/**
	 * TYPE is 2, while MenuEntityVo, NoticeEntityVo and StaffItemVo each declare TYPE as 1;
	 * nothing in this class reads it.
	 */
	public static final int TYPE = 2;
	

	public int signId;
	
	public String releaseMan;
	
	public int releaseManId;
	
	public String address;
	
	public int releaseTime;
	
	public String portraitUrl;
	
	public int getSignId() {
		return signId;
	}

	public void setSignId(int signId) {
		this.signId = signId;
	}

	public String getReleaseMan() {
		return releaseMan;
	}

	public void setReleaseMan(String releaseMan) {
		this.releaseMan = releaseMan;
	}

	public int getReleaseManId() {
		return releaseManId;
	}

	public void setReleaseManId(int releaseManId) {
		this.releaseManId = releaseManId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(int releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}

}
