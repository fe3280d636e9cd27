/*
 * Androrm model for one row of the notice list, holding summary text rather than the full notice.
 * Getters exist only for title, release time, read state and notice id, and they return the field
 * objects. The other columns are written through setters and read through the public fields.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class NoticeListItems extends Model {
	public CharField noticeTitle = new CharField(); 	//通知标题
	public CharField releaseMan = new CharField(); //发布者
	public IntegerField releaseManId = new IntegerField();//发布者ID
	public IntegerField releaseTime = new IntegerField(); //发布时间
	
	/**
	 * An int flag set through setIsRead; this class gives none of its values a meaning.
	 */
	public IntegerField isRead = new IntegerField(); //是否被浏览
	public IntegerField lastDoTime = new IntegerField(); //最后处理时间
	public IntegerField noticeId = new IntegerField(); //通知标识
	/**
	 * Kept as CharFields rather than IntegerFields, unlike releaseManId and noticeId, and they
	 * have setters only.
	 */
	public CharField toUserId = new CharField(); 
	public CharField toDepmId = new CharField(); 
	
	public CharField scopeCon = new CharField(); //通知范围描述
	public CharField noticeCon = new CharField(); //通知内容（摘要）
	
	public CharField getNoticeTitle() {
		return noticeTitle;
	}
	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle.set(noticeTitle);
	}
	
	public IntegerField getReleaseTime() {
		return releaseTime;
	}
	public void setReleaseTime(int releaseTime) {
		this.releaseTime.set(releaseTime);
	}
	
	public IntegerField getIsRead() {
		return isRead;
	}
	public void setIsRead(int isRead) {
		this.isRead.set(isRead);
	}
	
	public IntegerField getNoticeId() {
		return noticeId;
	}
	public void setNoticeId(int noticeId) {
		this.noticeId.set(noticeId);
	}
	
	public void setToUserId(String toUserId) {
		this.toUserId.set(toUserId);
	}
	public void setToDepmId(String toDepmId) {
		this.toDepmId.set(toDepmId);
	}
	
	public void setNoticeCon(String noticeCon) {
		this.noticeCon.set(noticeCon);
	}
	
	public void setLastDoTime(int lastDoTime) {
		this.lastDoTime.set(lastDoTime);
	}
	public void setScopeCon(String scopeCon) {
		this.scopeCon.set(scopeCon);
	}
	public void setReleaseMan(String releaseMan) {
		this.releaseMan.set(releaseMan);
	}
	public void setReleaseManId(int id) {
		this.releaseManId.set(id);
	}
}
