/*
 * Androrm model for the full content of one notice: id, title, publisher, receivers, body and two
 * int timestamps. Setters take plain values and forward them to the field objects. Getters hand
 * back the field objects themselves, so callers call get() on the result and can change the stored
 * value through it.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class NoticeDetail extends Model {
	
	public IntegerField noticeId = new IntegerField(); //通知标识
	public CharField noticeTitle = new CharField(); //通知标题
	public CharField releaseMan = new CharField(); //发布者
	public IntegerField releaseTime = new IntegerField(); //发布时间
	/**
	 * Has a setter but no getter; read it through the public field.
	 */
	public IntegerField lastDoTime = new IntegerField(); //最后处理时间
	
	/**
	 * Receivers and departments are each stored as a single string column, filled only through
	 * setReceiveStaff and setReceiveDepm.
	 */
	public CharField receiveStaff = new CharField(); //接收人
	public CharField receiveDepm = new CharField(); //接收部门
	public CharField noticeContent = new CharField(); //通知内容
	
	public IntegerField getNoticeId() {
		return noticeId;
	}
	public void setNoticeId(int noticeId) {
		this.noticeId.set(noticeId);
	}
	
	public CharField getNoticeTitle() {
		return noticeTitle;
	}
	
	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle.set(noticeTitle);
	}
	
	public CharField getReleaseMan() {
		return releaseMan;
	}
	
	public void setReleaseMan(String releaseMan) {
		this.releaseMan.set(releaseMan);
	}
	
	public IntegerField getReleaseTime() {
		return releaseTime;
	}
	
	public void setReleaseTime(int releaseTime) {
		this.releaseTime.set(releaseTime);
	}
	
	public CharField getReceiveStaff() {
		return receiveStaff;
	}
	
	public void setReceiveStaff(String receiveStaff) {
		this.receiveStaff.set(receiveStaff);
	}
	
	public CharField getReceiveDepm() {
		return receiveDepm;
	}
	
	public void setReceiveDepm(String receiveDepm) {
		this.receiveDepm.set(receiveDepm);
	}
	
	public CharField getNoticeContent() {
		return noticeContent;
	}
	
	public void setNoticeContent(String noticeContent) {
		this.noticeContent.set(noticeContent);
	}
	public void setLastDoTime(int lastDoTime) {
		this.lastDoTime.set(lastDoTime);
	}
}
