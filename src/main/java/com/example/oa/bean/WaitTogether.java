/*
 * Holds six integer values as androrm Model columns: taskNumPP, noticeNumPP and infoNumPP, plus
 * album, form and user version values. Each field is created at declaration and has a setter that
 * passes its int argument to the field's set, with no getters defined, so reads go through the
 * public fields.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.IntegerField;

public class WaitTogether extends Model{
	public IntegerField taskNumPP = new IntegerField();
	public IntegerField noticeNumPP = new IntegerField();
	public IntegerField infoNumPP = new IntegerField();
	public IntegerField albumVersion = new IntegerField();
	public IntegerField formVersion = new IntegerField();
	public IntegerField userVersion = new IntegerField();
	
	public void setTaskNumPP(int taskNumPP) {
		this.taskNumPP.set(taskNumPP);
	}
	
	public void setNoticeNumPP(int noticeNumPP) {
		this.noticeNumPP.set(noticeNumPP);
	}
	
	public void setInfoNumPP(int infoNumPP) {
		this.infoNumPP.set(infoNumPP);
	}
	
	public void setAlbumVersion(int albumVersion) {
		this.albumVersion.set(albumVersion);
	}
	
	public void setFormVersion(int formVersion) {
		this.formVersion.set(formVersion);
	}
	
	public void setUserVersion(int userVersion) {
		this.userVersion.set(userVersion);
	}

}
