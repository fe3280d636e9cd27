/*
 * Holds the detail of one notice: id, title, publisher, release time, receiving staff and
 * departments, content and last action time, each reached through a plain getter and setter.
 */
package com.example.oa.vo;

public class NoticeDetailVo
{
	public int noticeId;
	public String noticeTitle;
	public String releaseMan;
	/**
	 * releaseTime and lastDoTime are ints here, while NoticeEntityVo stores the same-named times
	 * as longs; copying from there to here needs a narrowing cast.
	 */
	public int releaseTime;
	/**
	 * Receivers are kept as single Strings, not lists.
	 */
	public String receiveStaff;
	public String receiveDepm;
	public String noticeContent;
	public int lastDoTime;
	public int getNoticeId() {
		return noticeId;
	}
	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}
	public String getNoticeTitle() {
		return noticeTitle;
	}
	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}
	public String getReleaseMan() {
		return releaseMan;
	}
	public void setReleaseMan(String releaseMan) {
		this.releaseMan = releaseMan;
	}
	public int getReleaseTime() {
		return releaseTime;
	}
	public void setReleaseTime(int releaseTime) {
		this.releaseTime = releaseTime;
	}
	public String getReceiveStaff() {
		return receiveStaff;
	}
	public void setReceiveStaff(String receiveStaff) {
		this.receiveStaff = receiveStaff;
	}
	public String getReceiveDepm() {
		return receiveDepm;
	}
	public void setReceiveDepm(String receiveDepm) {
		this.receiveDepm = receiveDepm;
	}
	public String getNoticeContent() {
		return noticeContent;
	}
	public void setNoticeContent(String noticeContent) {
		this.noticeContent = noticeContent;
	}
	public int getLastDoTime() {
		return lastDoTime;
	}
	public void setLastDoTime(int lastDoTime) {
		this.lastDoTime = lastDoTime;
	}
	
	
}
