/*
 * Stores one custom reply text in the strReply column, set and read through the two accessor
 * methods.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class Reply extends Model{
	public IntegerField mId;
	public CharField strReply = new CharField();
	
	public void setCustomReply(String reply){
		strReply.set(reply);
	}
	
	public String getCustomReply(){
		return strReply.get();
	}
}
