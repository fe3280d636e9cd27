/*
 * Holds one location record: coordinates, time, address, title, remarks, sync flag, sign id and
 * the user's name, head URL and id. Each accessor touches one public field, except the time pair,
 * which converts between long and String.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class RegistrationVo implements Serializable
{
	private static final long serialVersionUID = 103L;
	public double dLongitude;
	public double dLatitude;
	/**
	 * Stored as the decimal String form of a long; setTime(1500L) stores "1500".
	 */
	public String lgTime;
	public String strAddress;
	public String strTitle;
	public String strRemarks;
	/**
	 * nIsSync and nIsFull are plain int flags; any value is accepted.
	 */
	public int nIsSync;
	public String strSignId;
	public int nIsFull;
	public String strName;
	public String strHeadUrl;
	public String strUserId;
	
	
	public void setLongitude(double n)
	{
		dLongitude = n;
	}
	
	public double getLongitude()
	{
		return dLongitude;
	}
	
	public void setLatitude(double n)
	{
		dLatitude = n;
	}
	
	public double getLatitude()
	{
		return dLatitude;
	}
	
	public void setTime(long n)
	{
		lgTime = String.valueOf(n);
	}
	
	public long getTime()
	{
		// Parses lgTime back with Long.valueOf and unboxes it, so "1500" returns 1500; a null or
		// non-numeric lgTime throws NumberFormatException.
		return Long.valueOf(lgTime);
	}
	
	public void setTitle(String str)
	{
		strTitle = str;
	}
	
	public String getTitle()
	{
		return strTitle;
	}
	
	public void setIsSync(int n)
	{
		nIsSync = n;
	}
	
	public int getIsSync()
	{
		return nIsSync;
	}
	
	public void setSignId(String Id)
	{
		strSignId = Id;
	}
	
	public String getSignId()
	{
		return strSignId;
	}
	
	public void setIsFull(int n)
	{
		nIsFull = n;
	}
	
	public int getIsFull()
	{
		return nIsFull;
	}
	
	public void setAddr(String str)
	{
		strAddress = str;
	}
	
	public String getAddr()
	{
		return strAddress;
	}
	
	public void setRemarks(String str)
	{
		strRemarks = str;
	}
	
	public String getRemarks()
	{
		return strRemarks;
	}
	
	public void setName(String str)
	{
		strName = str;
	}
	
	public String getName()
	{
		return strName;
	}
	
	public void setUserId(String str)
	{
		strUserId = str;
	}
	
	public String getUserId()
	{
		return strUserId;
	}
	
	public void setHeadUrl(String str)
	{
		strHeadUrl = str;
	}
	
	public String getHeadUrl()
	{
		return strHeadUrl;
	}
	
}
