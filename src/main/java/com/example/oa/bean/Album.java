/*
 * Androrm model for one album record: each public field object holds one column value, and every
 * accessor passes a plain String straight through to that field's set or get. The photo count is
 * kept as a String, and content is held as raw JSON text that nothing here parses.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

//系统设置相册表
public class Album extends Model {
	public IntegerField nId=new IntegerField();//仅作主键使用
	public CharField album_id = new CharField();
	public CharField title = new CharField();// 图片分类名称
	public CharField size = new CharField();// 相片数量
	public CharField url = new CharField();// 图片分类封面url
	public CharField content = new CharField();// JSONArray格式，保存图片ID和URL
	
	public void setAlbumId(String strAlbumId) {
		album_id.set(strAlbumId);
	}

	public String getAlbumId() {
		return album_id.get();
	}
	public void setTitle(String strTitle){
		title.set(strTitle) ;
	}

	public String getTitle() {
		return title.get() ;
	}
	
	public void setSize(String strSize){
		size.set(strSize) ;
	}

	public String getSize() {
		return size.get() ;
	}
	
	public void setUrl(String strUrl){
		url.set(strUrl) ;
	}
	
	public String getUrl() {
		return url.get() ;
	}
	
	public void setContent(String strContent){
		content.set(strContent) ;
	}
	public String getContent() {
		return content.get() ;
	}
	
}
