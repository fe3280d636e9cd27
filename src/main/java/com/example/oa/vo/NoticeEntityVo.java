/*
 * Holds one notice list entry as a serializable value object: ids, state, title, publisher, scope,
 * read flag, target user and department ids, content and times. Each accessor reads or writes one
 * public field with no checks.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class NoticeEntityVo implements Serializable
{
	/**
	 * TYPE and ISREAD both equal 1; no method in this class compares either to a field.
	 */
	public static final int TYPE = 1;
	
	public static final int ISREAD = 1;
	
	/**
	 * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public int noticeId;
	
	public int state;
	
	public String noticeTitle;
	
	/**
	 * Has accessors named getmId and setmId, unlike the camel case used elsewhere.
	 */
	public int mId;
	
	public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public String releaseMan;
	
	public int releaseManId;
	
	/**
	 * Times are longs here, unlike the int times in NoticeDetailVo.
	 */
	public long releaseTime;
		
	public String scopeCon;
	
	public int isRead;
	
	/**
	 * Target user and department ids are held as Strings, not ints like releaseManId.
	 */
	public String toUserId;
	
	public String toDepmId;
	
	public String noticeCon;
	
	public long lastDoTime;
	
	public String getNoticeTitle()
	{
		return noticeTitle;
	}

	public void setNoticeTitle(String noticeTitle)
	{
		this.noticeTitle = noticeTitle;
	}

	public long getReleaseTime()
	{
		return releaseTime;
	}

	public void setReleaseTime(long releaseTime)
	{
		this.releaseTime = releaseTime;
	}

	public int getIsRead()
	{
		return isRead;
	}

	public void setIsRead(int isRead)
	{
		this.isRead = isRead;
	}

	public int getNoticeId()
	{
		return noticeId;
	}

	public void setNoticeId(int noticeId)
	{
		this.noticeId = noticeId;
	}
	
	public String getToUserId()
	{
		return toUserId;
	}

	public void setToUserId(String toUserId)
	{
		this.toUserId = toUserId;
	}

	public String getToDepmId()
	{
		return toDepmId;
	}

	public void setToDepmId(String toDepmId)
	{
		this.toDepmId = toDepmId;
	}

	public String getNoticeCon()
	{
		return noticeCon;
	}

	public void setNoticeCon(String noticeCon)
	{
		this.noticeCon = noticeCon;
	}

	public long getLastDoTime()
	{
		return lastDoTime;
	}

	public void setLastDoTime(long lastDoTime)
	{
		this.lastDoTime = lastDoTime;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public String getScopeCon()
	{
		return scopeCon;
	}

	public void setScopeCon(String scopeCon)
	{
		this.scopeCon = scopeCon;
	}

	public String getReleaseMan()
	{
		return releaseMan;
	}

	public void setReleaseMan(String releaseMan)
	{
		this.releaseMan = releaseMan;
	}

	public int getReleaseManId()
	{
		return releaseManId;
	}

	public void setReleaseManId(int releaseManId)
	{
		this.releaseManId = releaseManId;
	}
}
