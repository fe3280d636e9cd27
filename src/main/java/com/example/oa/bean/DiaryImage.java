/*
 * Androrm model for one image attached to a diary, kept locally for later upload. Its two int
 * columns record where the image came from and whether it has been uploaded. The string columns
 * hold its id, title, description, two paths and two urls, and every accessor only forwards to its
 * field's set or get.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

//日志相关图片，后期上传到服务器使用
public class DiaryImage extends Model {

	/**
	 * setType stores any int, so values other than 0 and 1 are not rejected here.
	 */
	public IntegerField type = new IntegerField();//图片类型，0代表来自相机，1来自相册
	public IntegerField upload = new IntegerField();//上传类型，1代表已上传
	public CharField title = new CharField();//标题
	public CharField image_id = new CharField();
	public CharField description = new CharField();
	public CharField thumb_path = new CharField();
	public CharField image_path = new CharField();
	public CharField thumb_url = new CharField();//只作为暂存使用，便于和服务器对比
	public CharField image_url = new CharField();

	public int getType() {
		return type.get();
	}
	
	public void setType(int type) {
		this.type.set(type);
	}
	
	public int getUpload() {
		return upload.get();
	}
	
	/**
	 * Any int is accepted; only 1 is given a meaning by the field's comment, so callers decide how
	 * other values are read.
	 */
	public void setUpload(int upload) {
		this.upload.set(upload);
	}
	
	public String getTitle() {
		return title.get();
	}
	
	public void setTitle(String title) {
		this.title.set(title);
	}
	
	public String getImageId() {
		return image_id.get();
	}
	
	public void setImageId(String image_id) {
		this.image_id.set(image_id);
	}
	
	public String getDescription() {
		return description.get();
	}
	
	public void setDescription(String description) {
		this.description.set(description);
	}
	
	public String getThumbPath() {
		return thumb_path.get();
	}
	
	public void setThumbPath(String thumb_path) {
		this.thumb_path.set(thumb_path);
	}
	
	public String getImagePath() {
		return image_path.get();
	}
	
	public void setImagePath(String image_path) {
		this.image_path.set(image_path);
	}
	
	public String getThumbUrl() {
		return thumb_url.get();
	}
	
	public void setThumbUrl(String thumb_url) {
		this.thumb_url.set(thumb_url);
	}
	
	public String getImageUrl() {
		return image_url.get();
	}
	
	public void setImageUrl(String image_url) {
		this.image_url.set(image_url);
	}

}
