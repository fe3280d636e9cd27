/*
 * Describes one image attached to a diary entry, holding local file paths and remote URLs for both
 * the thumbnail and the full image; each accessor reads or writes one public field with no checks.
 * DiaryVo stores lists of these in encoded form.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class DiaryImageVo implements Serializable
{

	private static final long serialVersionUID = -5901224006499507830L;

	/**
	 * type and upload are plain ints with no range checks; any value is accepted.
	 */
	public int type;
	
	public int upload;

	public String title;

	public String image_id;

	public String description;

	/**
	 * thumb_path and image_path are separate from thumb_url and image_url; setting one pair leaves
	 * the other unchanged.
	 */
	public String thumb_path;

	public String image_path;

	public String thumb_url;

	public String image_url;
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int n)
	{
		type = n;
	}
	
	public int getUpload()
	{
		return upload;
	}
	
	public void setUpload(int n)
	{
		upload = n;
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String Title)
	{
		title = Title;
	}

	public String getImageId()
	{
		return image_id;
	}

	public void setImageId(String imageId)
	{
		image_id = imageId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String Description)
	{
		description = Description;
	}

	public String getThumbPath()
	{
		return thumb_path;
	}

	public void setThumbPath(String thumbPath)
	{
		thumb_path = thumbPath;
	}

	public String getImagePath()
	{
		return image_path;
	}

	public void setImagePath(String imagePath)
	{
		image_path = imagePath;
	}

	public String getThumbUrl()
	{
		return thumb_url;
	}

	public void setThumbUrl(String thumbUrl)
	{
		thumb_url = thumbUrl;
	}

	public String getImageUrl()
	{
		return image_url;
	}

	public void setImageUrl(String imageUrl)
	{
		image_url = imageUrl;
	}
}
