/*
 * Holds one pending information item as an androrm Model: its type's id, title and an integer
 * picture value, the item's id, a new-item count, its title and its release time. Fields are
 * created at declaration and written only through setters; reading goes through the public fields.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class WaitInfo extends Model{
	public IntegerField infoTypeId = new IntegerField();
	public CharField infoTypeTitle = new CharField();
	public IntegerField infoTypePic = new IntegerField();
	public IntegerField infoId = new IntegerField();
	public IntegerField infoNewNum = new IntegerField();
	public CharField InfoTitle = new CharField();
	public IntegerField releaseTime = new IntegerField();

	public void setInfoTypeId(int infoTypeId) {
		this.infoTypeId.set(infoTypeId);
	}
	
	public void setInfoTypeTitle(String infoTypeTitle) {
		this.infoTypeTitle.set(infoTypeTitle);
	}
	
	public void setInfoTypePic(int infoTypePic) {
		this.infoTypePic.set(infoTypePic);
	}
	
	public void setInfoId(int infoId) {
		this.infoId.set(infoId);
	}
	
	public void setInfoNewNum(int infoNewNum) {
		this.infoNewNum.set(infoNewNum);
	}
	
	/**
	 * Writes to the field named InfoTitle, with a capital I.
	 */
	public void setInfoTitle(String infoTitle) {
		this.InfoTitle.set(infoTitle);
	}
	
	public void setReleaseTime(int releaseTime) {
		this.releaseTime.set(releaseTime);
	}
}
