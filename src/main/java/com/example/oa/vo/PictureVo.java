/*
 * Holds one picture's ids, title, URLs, local path, text, tag and upload flag as a serializable
 * value object; each accessor reads or writes one public field.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class PictureVo implements Serializable
{
	private static final long serialVersionUID = -6417152548652158234L;
	/**
	 * nId has no accessor, so callers use the field directly.
	 */
	public int nId;
	public String pic_id;
	public String title;
	/**
	 * Reached through setThumbUrl and getThumbUrl, not names matching the field.
	 */
	public String thumbnail_url;
	public String albumid;
	public String pic_url;
	public String path;
	public String content;
	/**
	 * nTag and nUpload are reached through setTag/getTag and setUpload/getUpload; any int is
	 * accepted.
	 */
	public int nTag;
	public int nUpload;
	
	
	public void setPicId(String picId)
	{
		pic_id = picId;
	}
	
	public String getPicId()
	{
		return pic_id;
	}
	
	public void setTitle(String strTitle)
	{
		title = strTitle;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setThumbUrl(String url)
	{
		thumbnail_url = url;
	}
	
	public String getThumbUrl()
	{
		return thumbnail_url;
	}
	
	public void setAlbumId(String id)
	{
		albumid = id;
	}
	
	public String getAlbumId()
	{
		return albumid;
	}
	
	public void setPicUrl(String url)
	{
		pic_url = url;
	}
	
	public String getPicUrl()
	{
		return pic_url;
	}
	
	public void setContent(String strContent)
	{
		content = strContent;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public void setTag(int tag)
	{
		nTag = tag;
	}
	
	public int getTag()
	{
		return nTag;
	}
	
	public void setPath(String strPath)
	{
		path = strPath;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setUpload(int n)
	{
		nUpload = n;
	}
	
	public int getUpload()
	{
		return nUpload;
	}
}
