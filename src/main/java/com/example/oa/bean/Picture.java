/*
 * Holds one picture record as an androrm Model whose public Char and Integer fields are its
 * columns, with string and int accessors that wrap each field's set and get. It also implements
 * Parcelable so a record can pass between Android components: writeToParcel flattens the ten field
 * values and CREATOR rebuilds a fresh Picture from them in the same order.
 */
package com.example.oa.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class Picture extends Model implements Parcelable{
	public IntegerField nId = new IntegerField();
	public CharField pic_id = new CharField();
	public CharField title = new CharField();
	public CharField thumbnail_url = new CharField();
	public CharField albumid = new CharField();
	public CharField pic_url = new CharField();
	public CharField content = new CharField();
	public IntegerField nTag = new IntegerField();
	public CharField path;
	public IntegerField nUpload;
	
	/**
	 * Defaults nTag and nUpload to 0, so a new or unparcelled record starts at 0 for both until
	 * set; path is created here but left unset.
	 */
	public Picture(){
		nTag.set(0);
		path = new CharField();
		nUpload = new IntegerField();
		nUpload.set(0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(nId.get());
		dest.writeString(pic_id.get());
		dest.writeString(title.get());
		dest.writeString(thumbnail_url.get());
		dest.writeString(albumid.get());
		dest.writeString(pic_url.get());
		dest.writeString(content.get());
		dest.writeInt(nTag.get());
		dest.writeString(path.get());
		dest.writeInt(nUpload.get());
	}
	
	/**
	 * Android looks up this static field by name to rebuild parcelled Picture objects.
	 */
	public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
		@Override
		public Picture createFromParcel(Parcel source) {
			// Starts from the default constructor so path and nUpload exist before their set calls
			// below.
			Picture p = new Picture();
			p.nId.set(source.readInt());
			p.pic_id.set(source.readString());
			p.title.set(source.readString());
			p.thumbnail_url.set(source.readString());
			p.albumid.set(source.readString());
			p.pic_url.set(source.readString());
			p.content.set(source.readString());
			p.nTag.set(source.readInt());
			p.path.set(source.readString());
			p.nUpload.set(source.readInt());
			return p;
		}

		@Override
		public Picture[] newArray(int size) {
			return new Picture[size];
		}
	};
	
	public void setPicId(String picId){
		pic_id.set(picId);
	}
	
	public String getPicId(){
		return pic_id.get();
	}
	
	public void setTitle(String strTitle){
		title.set(strTitle);
	}
	
	public String getTitle(){
		return title.get();
	}
	
	public void setThumbUrl(String url){
		thumbnail_url.set(url);
	}
	
	public String getThumbUrl(){
		return thumbnail_url.get();
	}
	
	public void setAlbumId(String id){
		albumid.set(id);
	}
	
	public String getAlbumId(){
		return albumid.get();
	}
	
	public void setPicUrl(String url){
		pic_url.set(url);
	}
	
	public String getPicUrl(){
		return pic_url.get();
	}
	
	public void setContent(String strContent){
		content.set(strContent);
	}
	
	public String getContent(){
		return content.get();
	}
	
	public void setTag(int tag){
		nTag.set(tag);
	}
	
	public int getTag(){
		return nTag.get();
	}
	
	public void setPath(String strPath){
		path.set(strPath);
	}
	
	public String getPath(){
		return path.get();
	}
	
	public void setUpload(int upload){
		nUpload.set(upload);
	}
	
	public int getUpload(){
		return nUpload.get();
	}
}
