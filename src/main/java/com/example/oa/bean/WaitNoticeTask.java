/*
 * Holds one pending entry as an androrm Model, with an integer noticeOrTask value, an id, a title
 * and a release time, each written through a setter that calls the field's set.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class WaitNoticeTask extends Model{
	
	public IntegerField noticeOrTask = new IntegerField();
	public IntegerField id = new IntegerField();
	public CharField title = new CharField();
	public IntegerField releaseTime = new IntegerField();
	
	public void setNoticeOrTask(int noticeOrTask) {
		this.noticeOrTask.set(noticeOrTask);
	}
	
	public void setTitle(String title) {
		this.title.set(title);
	}
	
	public void setReleaseTime(int releaseTime) {
		this.releaseTime.set(releaseTime);
	}
	
	public void setId(int id) {
		this.id.set(id);
	}

}
