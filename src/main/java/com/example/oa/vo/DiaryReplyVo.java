/*
 * Holds one reply to a diary entry: the entry id, reply id, replier, text and time, with accessors
 * over public fields.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class DiaryReplyVo implements Serializable
{

	private static final long serialVersionUID = 984567505911400086L;

	/**
	 * Starts at 0 while reply_id starts at -1; reply_time is a String that starts as "0".
	 */
	public int d_id = 0;

	public String reply_time = "0";

	public String replier = "";

	public String reply = "";
	
	public int reply_id = -1;

	public int getDiaryId()
	{
		return d_id;
	}

	public void setDiaryId(int diaryId)
	{
		d_id = diaryId;
	}

	public String getReply()
	{
		return reply;
	}

	public void setReply(String reply)
	{
		this.reply = reply;
	}

	public String getReplier()
	{
		return replier;
	}

	public void setReplier(String replier)
	{
		this.replier = replier;
	}

	public String getReplyTime()
	{
		return reply_time;
	}

	public void setReplyTime(String replyTime)
	{
		reply_time = replyTime;
	}

	public int getReplyId()
	{
		return reply_id;
	}

	public void setReplyId(int replyId)
	{
		reply_id = replyId;
	}
}
