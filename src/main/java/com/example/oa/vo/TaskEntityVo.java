/*
 * Carries one task as a serializable value object with public fields and matching accessors.
 * Beyond the fields in TaskDetailVo, it adds a last-action time, isMine and state ints, a portrait
 * URL, and sender and receiver ids and names. Every accessor passes its field through unchanged,
 * except getToUserName, which substitutes a placeholder when the name is null. Times are long
 * here, unlike the int times of TaskDetailVo.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class TaskEntityVo implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * TYPE is a constant 1 shared by every instance; the same name and value also appear in
	 * WaitInfoVo and WaitNTVo.
	 */
	public static final int TYPE = 1;
	public int taskId;
	public String taskTitle;
	public String taskTo;
	public long postTime;
	public long lastDoTime;
	public int isComplete;
	public int isRead;
	public int isLock;
	public long endTime;
	
	/**
	 * isMine, state and the other int flags have no range check, so their setters accept any int.
	 */
	public int isMine;
	public int mId;
	public int toUserId;
	public String taskCon;
	public String toUserName;
	public int state;
	public String portraitUrl;
	public int fromUserId;
	public String fromUserName;
	
	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public String getTaskTitle() {
		return taskTitle;
	}
	public void setTaskTitle(String taskTitle) {
		this.taskTitle = taskTitle;
	}
	public String getTaskTo() {
		return taskTo;
	}
	public void setTaskTo(String taskTo) {
		this.taskTo = taskTo;
	}
	public long getPostTime() {
		return postTime;
	}
	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}
	public long getLastDoTime() {
		return lastDoTime;
	}
	public void setLastDoTime(long lastDoTime) {
		this.lastDoTime = lastDoTime;
	}
	public int getIsComplete() {
		return isComplete;
	}
	public void setIsComplete(int isComplete) {
		this.isComplete = isComplete;
	}
	public int getIsRead() {
		return isRead;
	}
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	public int getIsLock() {
		return isLock;
	}
	public void setIsLock(int isLock) {
		this.isLock = isLock;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public int getIsMine() {
		return isMine;
	}
	public void setIsMine(int isMine) {
		this.isMine = isMine;
	}
	public int getmId() {
		return mId;
	}
	public void setmId(int mId) {
		this.mId = mId;
	}
	public int getToUserId() {
		return toUserId;
	}
	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}
	public String getTaskCon() {
		return taskCon;
	}
	public void setTaskCon(String taskCon) {
		this.taskCon = taskCon;
	}
	public String getToUserName() {
		// Returns "..." instead of null, so callers that show the name never receive null. The
		// field itself stays null, and anything reading the public field directly still sees null.
		return toUserName == null ? "..." : toUserName;
	}
	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getPortraitUrl() {
		return portraitUrl;
	}
	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}
	public int getFromUserId() {
		return fromUserId;
	}
	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}
	public String getFromUserName() {
		return fromUserName;
	}
	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	
	
}
