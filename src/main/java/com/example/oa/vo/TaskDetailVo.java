/*
 * Holds one task's details as a serializable value object made of public fields, each paired with
 * a plain getter and setter that reads or writes it without any check or conversion. Both people
 * on the task appear twice, once as a name string and once as an int id. Nothing here keeps each
 * name and id in step, so whoever fills the object must set both together.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class TaskDetailVo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable while the field layout stays
	 * compatible, so change it if the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	public int taskId;
	public String taskTitle;
	public String taskContent;
	public String taskMark;
	/**
	 * postTime and endTime are ints here, while TaskEntityVo stores its times as long, so values
	 * copied between the two must fit in an int.
	 */
	public int postTime;
	public int isComplete;
	public int isRead;
	public int isLock;
	public int endTime;
	public String releaseMan;
	public String receiveMan;
	public int releaseManId;
	public int receiveManId;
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
	public String getTaskContent() {
		return taskContent;
	}
	public void setTaskContent(String taskContent) {
		this.taskContent = taskContent;
	}
	public String getTaskMark() {
		return taskMark;
	}
	public void setTaskMark(String taskMark) {
		this.taskMark = taskMark;
	}
	public int getPostTime() {
		return postTime;
	}
	public void setPostTime(int postTime) {
		this.postTime = postTime;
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
	public int getEndTime() {
		return endTime;
	}
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	public String getReleaseMan() {
		return releaseMan;
	}
	public void setReleaseMan(String releaseMan) {
		this.releaseMan = releaseMan;
	}
	public String getReceiveMan() {
		return receiveMan;
	}
	public void setReceiveMan(String receiveMan) {
		this.receiveMan = receiveMan;
	}
	public int getReleaseManId() {
		return releaseManId;
	}
	public void setReleaseManId(int releaseManId) {
		this.releaseManId = releaseManId;
	}
	public int getReceiveManId() {
		return receiveManId;
	}
	public void setReceiveManId(int receiveManId) {
		this.receiveManId = receiveManId;
	}
	
}
