/*
 * Holds one list entry with plain accessors only. The entry has an id, a title, an int release
 * time and a new-item count, plus an int noticeOrTask that its setter stores without any check.
 */
package com.example.oa.vo;

public class WaitNTVo {
	public static final int TYPE = 1;
	public int noticeOrTask;
	public int id;
	public String title;
	public int releaseTime;
	public int newNum;
	public int getNoticeOrTask() {
		return noticeOrTask;
	}
	public void setNoticeOrTask(int noticeOrTask) {
		this.noticeOrTask = noticeOrTask;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getReleaseTime() {
		return releaseTime;
	}
	public void setReleaseTime(int releaseTime) {
		this.releaseTime = releaseTime;
	}
	public int getNewNum() {
		return newNum;
	}
	public void setNewNum(int newNum) {
		this.newNum = newNum;
	}
}
