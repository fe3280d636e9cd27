/*
 * Holds one location record as an androrm Model: longitude and latitude as doubles, a time kept as
 * text, and string and int columns such as title, address, remarks and the sync and full values,
 * each read and written through a wrapping accessor. The default constructor creates every field,
 * and the value constructor relies on it before filling nine of them.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.DoubleField;
import com.orm.androrm.field.IntegerField;

public class Registration extends Model {
	public DoubleField dLongitude;
	public DoubleField dLatitude;
	public CharField lgTime;
	public CharField strTitle;
	public IntegerField nIsSync;
	public CharField strSignId;
	public IntegerField nIsFull;
	public CharField strAddress;
	public CharField strRemarks;
	public CharField strName;
	public CharField strUserId;
	public CharField strHeadUrl;
	
	public Registration(){
		dLongitude = new DoubleField();
		dLatitude = new DoubleField();
		lgTime = new CharField();
		strTitle = new CharField();
		nIsSync = new IntegerField();
		strSignId = new CharField();
		nIsFull = new IntegerField();
		strAddress = new CharField();
		strRemarks = new CharField();
		strName = new CharField();
		strHeadUrl = new CharField();
		strUserId = new CharField();
	}
	
	/**
	 * Leaves strName, strUserId and strHeadUrl created but unset, to be filled through their
	 * setters. The lgTime text is stored exactly as given, so getTime only works if it is a
	 * decimal long.
	 */
	public Registration(double dLongitude, double dLatitude, String title, String lgTime, int nIsSync, String id, int isfull, String Address, String Remarks){
		// fields are only created by the default constructor
		this();
		this.dLongitude.set(dLongitude);
		this.dLatitude.set(dLatitude);
		this.strTitle.set(title);
		this.lgTime.set(lgTime);
		this.nIsSync.set(nIsSync);
		this.strSignId.set(id);
		this.nIsFull.set(isfull);
		this.strAddress.set(Address);
		this.strRemarks.set(Remarks);
	}
	
	public void setLongitude(double n){
		dLongitude.set(n);
	}
	
	public double getLongitude(){
		return dLongitude.get();
	}
	
	public void setLatitude(double n){
		dLatitude.set(n);
	}
	
	public double getLatitude(){
		return dLatitude.get();
	}
	
	/**
	 * Stores the long as its decimal text, for example 1500 becomes "1500", which getTime parses
	 * back to 1500.
	 */
	public void setTime(long n){
		lgTime.set(String.valueOf(n));
	}
	
	/**
	 * Parses the stored text with Long.valueOf, which throws NumberFormatException when the text
	 * is not a decimal long, as can happen with text passed to the value constructor in another
	 * format.
	 */
	public long getTime(){
		return Long.valueOf(lgTime.get());
	}
	
	public void setTitle(String str){
		strTitle.set(str);
	}
	
	public String getTitle(){
		return strTitle.get();
	}
	
	public void setIsSync(int n){
		nIsSync.set(n);
	}
	
	public int getIsSync(){
		return nIsSync.get();
	}
	
	public void setSignId(String Id){
		strSignId.set(Id);
	}
	
	public String getSignId(){
		return strSignId.get();
	}
	
	public void setIsFull(int n){
		nIsFull.set(n);
	}
	
	public int getIsFull(){
		return nIsFull.get();
	}
	
	public void setAddr(String str){
		strAddress.set(str);
	}
	
	public String getAddr(){
		return strAddress.get();
	}
	
	public void setRemarks(String str){
		strRemarks.set(str);
	}
	
	public String getRemarks(){
		return strRemarks.get();
	}
	
	public void setName(String str){
		strName.set(str);
	}
	
	public String getName(){
		return strName.get();
	}
	
	public void setUserId(String str){
		strUserId.set(str);
	}
	
	public String getUserId(){
		return strUserId.get();
	}
	
	public void setHeadUrl(String str){
		strHeadUrl.set(str);
	}
	
	public String getHeadUrl(){
		return strHeadUrl.get();
	}
}
