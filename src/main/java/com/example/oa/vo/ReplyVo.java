/*
 * Holds a custom reply text and an Integer id; mId has no setter.
 */
package com.example.oa.vo;

public class ReplyVo
{
	public Integer mId;
	public String strReply;
	
	public void setCustomReply(String reply)
	{
		strReply = reply;
	}
	
	public String getCustomReply()
	{
		return strReply;
	}
	
	public Integer getMid()
	{
		return mId;
	}
}
