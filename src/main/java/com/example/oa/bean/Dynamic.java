/*
 * Androrm model for one dynamic record with setters only; values are read back through the public
 * field objects directly. releaseTime is an IntegerField, so the release time must fit an int,
 * unlike the String post_time in Diary.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

//动态表
public class Dynamic extends Model{

	public IntegerField signId = new IntegerField();// 对应的唯一标识
	public CharField  releaseMan = new CharField();// 发布者
	public IntegerField releaseManId = new IntegerField();//发布者ID
	public CharField address = new CharField();// 地址
	public IntegerField releaseTime = new IntegerField();// 发布时间

	public void setSignId(int signId) {
		this.signId.set(signId);
	}
	public void setReleaseMan(String releaseMan) {
		this.releaseMan.set(releaseMan);
	}
	public void setReleaseManId(int id) {
		this.releaseManId.set(id);
	}
	public void setAddress(String address) {
		this.address.set(address);
	}
	
	public void setReleaseTime(int releaseTime) {
		this.releaseTime.set(releaseTime);
	}
}
