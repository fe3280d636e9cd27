/*
 * Holds one task's details as an androrm Model: its id, title, content and mark, the releasing and
 * receiving person by name and id, a post and end time, and complete, read and lock values as
 * integers. Every field is created at declaration and the class defines only setters, each passing
 * its argument to the field's set, so values are read through the public fields' get.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class TaskDetail extends Model{
	public IntegerField taskId = new IntegerField();
	public CharField taskTitle = new CharField();
	public CharField taskContent = new CharField();
	public CharField taskMark = new CharField();
	public CharField releaseMan = new CharField();
	public CharField receiveMan = new CharField();
	/**
	 * Times are kept as int in IntegerField columns, so a value must fit a Java int; the setters
	 * take int and never widen it.
	 */
	public IntegerField postTime = new IntegerField();
	public IntegerField releaseManId = new IntegerField();
	public IntegerField receiveManId = new IntegerField();
	public IntegerField isComplete = new IntegerField();
	public IntegerField isRead = new IntegerField();
	public IntegerField isLock = new IntegerField();
	public IntegerField endTime = new IntegerField();
	
	
	
	public void setTaskId(int taskId) {
		this.taskId.set(taskId);
	}
	
	public void setTaskTitle(String taskTitle) {
		this.taskTitle.set(taskTitle);
	}
	
	public void setPostTime(int postTime) {
		this.postTime.set(postTime);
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
	
	public void setTaskContent(String taskContent) {
		this.taskContent.set(taskContent);
	}
	
	public void setTaskMark(String taskMark) {
		this.taskMark.set(taskMark);
	}
	
	public void setReleaseMan(String releaseMan) {
		this.releaseMan.set(releaseMan);
	}
	
	public void setReceiveMan(String receiveMan) {
		this.receiveMan.set(receiveMan);
	}
	
	public void setReleaseManId(int releaseManId) {
		this.releaseManId.set(releaseManId);
	}
	
	public void setReceiveManId(int receiveManId) {
		this.receiveManId.set(receiveManId);
	}
}
