/*
 * Groups three int counts and three version numbers (album, form, user) into one object, with
 * plain accessors and no checks.
 */
package com.example.oa.vo;

public class WaitTogetherVo {
	public int taskNumPP;
	/**
	 * NoticeNumPP and InfoNumPP begin with a capital letter while their accessors use the usual
	 * getNoticeNumPP form, so the setters assign these fields without this.
	 */
	public int NoticeNumPP;
	public int InfoNumPP;
	public int albumVersion;
	public int formVersion;
	public int userVersion;
	
	public int getTaskNumPP() {
		return taskNumPP;
	}
	public void setTaskNumPP(int taskNumPP) {
		this.taskNumPP = taskNumPP;
	}
	public int getNoticeNumPP() {
		return NoticeNumPP;
	}
	public void setNoticeNumPP(int noticeNumPP) {
		NoticeNumPP = noticeNumPP;
	}
	public int getInfoNumPP() {
		return InfoNumPP;
	}
	public void setInfoNumPP(int infoNumPP) {
		InfoNumPP = infoNumPP;
	}
	public int getAlbumVersion() {
		return albumVersion;
	}
	public void setAlbumVersion(int albumVersion) {
		this.albumVersion = albumVersion;
	}
	public int getFormVersion() {
		return formVersion;
	}
	public void setFormVersion(int formVersion) {
		this.formVersion = formVersion;
	}
	public int getUserVersion() {
		return userVersion;
	}
	public void setUserVersion(int userVersion) {
		this.userVersion = userVersion;
	}
	
}
