/*
 * Androrm model pairing a department id with its name. Getters return the field objects
 * themselves, so callers read values with get() and can also change them through those objects.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

/**
 * 通知深度、范围所包含的部门
 */
public class NoticeDepm extends Model {
	public IntegerField depmId = new IntegerField(); //部门ID
	public CharField name = new CharField(); //部门名称
	
	public IntegerField getDepmId() {
		return depmId;
	}
	public void setDepmId(int depmId) {
		this.depmId.set(depmId);
	}
	public CharField getName() {
		return name;
	}
	public void setName(String name) {
		this.name.set(name);
	}
	
}
