/*
 * Holds one album's id, title, size, URL and text as a serializable value object; each accessor
 * reads or writes one public field directly, with no checks.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class AlbumVo implements Serializable
{
	private static final long serialVersionUID = -5865157551449576451L;
	/**
	 * Has no accessor, so callers read and write it as a plain field.
	 */
	public int nId;
	public String album_id;
	public String title;
	/**
	 * Kept as a String, not a number.
	 */
	public String size;
	public String url;
	public String content;
	
	public void setAlbumId(String Id)
	{
		album_id = Id;
	}
	
	public String getAlbumId()
	{
		return album_id;
	}
	
	public void setTitle(String strTitle)
	{
		title = strTitle;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setSize(String strSize)
	{
		size = strSize;
	}
	
	public String getSize()
	{
		return size;
	}
	
	public void setUrl(String strUrl)
	{
		url = strUrl;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setContent(String strContent)
	{
		content = strContent;
	}
	
	public String getContent()
	{
		return content;
	}
}
