/*
 * Holds one row of a task list as an androrm Model, with the task's id, title, content and target
 * text, post, last-action and end times, complete, read, lock and mine values, and the sending and
 * receiving user by id and name. All fields are created at declaration and only setters are
 * defined, each passing its argument to the matching field's set; values are read through the
 * public fields directly.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class TaskListItems extends Model{
	public IntegerField taskId = new IntegerField();
	public CharField taskTitle = new CharField();
	/**
	 * taskTo is its own text column beside toUserName and toUserId; no setter derives one from
	 * another, so each must be set separately.
	 */
	public CharField taskTo = new CharField();
	public IntegerField postTime = new IntegerField();
	public IntegerField lastDoTime = new IntegerField();
	public IntegerField isComplete = new IntegerField();
	public IntegerField isRead = new IntegerField();
	public IntegerField isLock = new IntegerField();
	public IntegerField endTime = new IntegerField();
	public IntegerField isMine = new IntegerField();
	public IntegerField fromUserId = new IntegerField();
	public CharField fromUserName = new CharField();
	public IntegerField toUserId = new IntegerField();
	public CharField taskCon = new CharField();
	public CharField toUserName = new CharField();
	
	public void setTaskId(int taskId) {
		this.taskId.set(taskId);
	}
	
	public void setTaskTitle(String taskTitle) {
		this.taskTitle.set(taskTitle);
	}
	
	public void setTaskTo(String taskTo) {
		this.taskTo.set(taskTo);
	}
	
	public void setPostTime(int postTime) {
		this.postTime.set(postTime);
	}
	
	public void setLastDoTime(int lastDoTime) {
		this.lastDoTime.set(lastDoTime);
	}
	
	public void setIsComplete(int isComplete) {
		this.isComplete.set(isComplete);
	}
	
	public void setIsRead(int isRead) {
		this.isRead.set(isRead);
	}
	
	public void setIsLock(int isLock) {
		this.isLock.set(isLock);
	}
	
	public void setEndTime(int endTime) {
		this.endTime.set(endTime);
	}
	
	public void setIsMine(int isMine) {
		this.isMine.set(isMine);
	}
	
	public void setToUserId(int toUserId) {
		this.toUserId.set(toUserId);
	}
	
	public void setTaskCon(String taskCon) {
		this.taskCon.set(taskCon);
	}
	
	public void setToUserName(String toUserName) {
		this.toUserName.set(toUserName);
	}
	
	public void setFromUserId(int fromUserId) {
		this.fromUserId.set(fromUserId);
	}
	
	public void setFromUserName(String fromUserName) {
		this.fromUserName.set(fromUserName);
	}
}
