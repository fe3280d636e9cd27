/*
 * Androrm model for one form definition record used by diaries: its type, label, layout and input
 * rules, plus a version number column. Integer columns named is_* act as flags whose values are
 * chosen by callers, and most accessors simply pass values to and from their field objects. Only
 * the option list differs: choice is a BLOB holding a serialized ArrayList<String>, written by
 * setChoice and read back by getChoice through SerializableInterface.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.BlobField;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;
import com.orm.androrm.tovo.SerializableInterface;

import java.util.ArrayList;

public class DiaryForm extends Model {

	public IntegerField form_type = new IntegerField();// 日志类型
	public CharField title = new CharField();// 标题
	public IntegerField is_line = new IntegerField();// 是否换行
	public IntegerField is_show = new IntegerField();// 是否显示标题
	public IntegerField is_reply = new IntegerField();// 是否需要回复
	public IntegerField is_map = new IntegerField();// 是否需要标注图片
	public IntegerField is_image = new IntegerField();// 是否需要图片（包括相机和相册）
	public CharField form_pic_url = new CharField();// 表单上传图片url
	public IntegerField form_id = new IntegerField();// 表单ID
	public CharField header = new CharField();// 头部
	public CharField text_box = new CharField();// 文本框默认大小
	public CharField unit = new CharField();// 单位
	public CharField form_name = new CharField();// 表单名字
	public IntegerField is_need = new IntegerField();// 必填项（前后都不能为空）
	public IntegerField is_check = new IntegerField();// 是否需要检查
	/**
	 * Raw bytes of the option list; setChoice replaces them whole, so adding one option means
	 * reading the list, changing it and writing it back.
	 */
	public BlobField  choice = new BlobField();// 选项
	public IntegerField default_value = new IntegerField();// 默认值
	/**
	 * Stored as a plain int; nothing in this class compares or increments it, so callers own its
	 * meaning.
	 */
	public IntegerField version = new IntegerField();//版本号
	
	public int getFormType() {
		return form_type.get();
	}

	public void setFormType(int form_type) {
		this.form_type.set(form_type);
	}

	public String getTitle() {
		return title.get();
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public int getIsLine() {
		return is_line.get();
	}

	public void setIsLine(int is_line) {
		this.is_line.set(is_line);
	}

	public int getIsShow() {
		return is_show.get();
	}

	public void setIsShow(int is_show) {
		this.is_show.set(is_show);
	}

	public int getIsReply() {
		return is_reply.get();
	}

	public void setIsReply(int is_reply) {
		this.is_reply.set(is_reply);
	}

	public int getIsMap() {
		return is_map.get();
	}

	public void setIsMap(int is_map) {
		this.is_map.set(is_map);
	}

	public int getIsImage() {
		return is_image.get();
	}

	public void setIsImage(int is_image) {
		this.is_image.set(is_image);
	}

	public String getFormPicUrl() {
		return form_pic_url.get();
	}

	public void setFormPicUrl(String form_pic_url) {
		this.form_pic_url.set(form_pic_url);
	}

	public int getFormId() {
		return form_id.get();
	}

	public void setFormId(int form_id) {
		this.form_id.set(form_id);
	}

	public String getHeader() {
		return header.get();
	}

	public void setHeader(String header) {
		this.header.set(header);
	}

	public String getTextBox() {
		return text_box.get();
	}

	public void setTextBox(String text_box) {
		this.text_box.set(text_box);
	}

	public String getUnit() {
		return unit.get();
	}

	public void setUnit(String unit) {
		this.unit.set(unit);
	}

	public String getFormName() {
		return form_name.get();
	}

	public void setFormName(String form_name) {
		this.form_name.set(form_name);
	}

	public int getIsNeed() {
		return is_need.get();
	}

	public void setIsNeed(int is_need) {
		this.is_need.set(is_need);
	}

	public int getIsCheck() {
		return is_check.get();
	}

	public void setIsCheck(int is_check) {
		this.is_check.set(is_check);
	}
	
	/**
	 * Whatever choice.get() returns is passed to deserialize unchanged, with no null check like
	 * the one in Diary's BLOB getters.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getChoice(){
		// The conversion to ArrayList<String> is unchecked, so a stored list with other element types
		// fails only when an entry is read as a String.
		byte[] data = choice.get();
		return SerializableInterface.deserialize(data, ArrayList.class);
	}
	
	public void setChoice(ArrayList<String> choice){
		// The list is turned into bytes at this call, so changes made to it afterwards are not
		// stored until setChoice runs again.
		byte[] data = SerializableInterface.serialize(choice);
		this.choice.set(data);
	}

	public int getDefaultValue() {
		return default_value.get();
	}

	public void setDefaultValue(int default_value) {
		this.default_value.set(default_value);
	}

	public int getVersion() {
		return version.get();
	}

	public void setVersion(int version) {
		this.version.set(version);
	}



}
