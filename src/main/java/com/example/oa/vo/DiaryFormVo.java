/*
 * Describes one field of a diary form as a serializable value object: its type, labels, display
 * flags, units and choice options. Each accessor reads or writes one public field directly, except
 * getChoice, which decodes the stored choice bytes into a list. Fields start with the defaults
 * shown, so an object built without setters still carries them.
 */
package com.example.oa.vo;

import com.orm.androrm.tovo.SerializableInterface;

import java.io.Serializable;
import java.util.ArrayList;

public class DiaryFormVo implements Serializable
{

	private static final long serialVersionUID = -1370230083799822798L;

	/**
	 * Starts at -1, like form_id and version; code reading these should expect -1 when no setter
	 * was called.
	 */
	public int form_type = -1;

	public String title = "";

	/**
	 * The is_ fields are int flags; is_show and is_check start at 1 and the rest at 0.
	 */
	public int is_line = 0;

	public int is_show = 1;

	public int is_reply = 0;

	public int is_map = 0;

	public int is_image = 0;

	public String form_pic_url = "";

	public int form_id = -1;

	public String header = "";

	public String text_box = "";

	public String unit = "";

	/**
	 * Defaults to the string "0", not to an empty string like the other text fields.
	 */
	public String form_name = "0";

	public int is_need = 0;

	public int is_check = 1;

	/**
	 * Holds the options in encoded form; setChoice stores the bytes as given, while getChoice
	 * decodes them.
	 */
	public byte[] choice = null;

	public int default_value = 1;

	public int version = -1;

	public int getFormType()
	{
		return form_type;
	}

	public void setFormType(int formType)
	{
		form_type = formType;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String formTitle)
	{
		title = formTitle;
	}

	public int getIsLine()
	{
		return is_line;
	}

	public void setIsLine(int isLine)
	{
		is_line = isLine;
	}

	public int getIsShow()
	{
		return is_show;
	}

	public void setIsShow(int isShow)
	{
		is_show = isShow;
	}

	public int getIsReply()
	{
		return is_reply;
	}

	public void setIsReply(int isReply)
	{
		is_reply = isReply;
	}

	public int getIsMap()
	{
		return is_map;
	}

	public void setIsMap(int isMap)
	{
		is_map = isMap;
	}

	public int getIsImage()
	{
		return is_image;
	}

	public void setIsImage(int isImage)
	{
		is_image = isImage;
	}

	public String getFormPicUrl()
	{
		return form_pic_url;
	}

	public void setFormPicUrl(String formPicUrl)
	{
		form_pic_url = formPicUrl;
	}

	public int getFormId()
	{
		return form_id;
	}

	public void setFormId(int formId)
	{
		form_id = formId;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String formHeader)
	{
		header = formHeader;
	}

	public String getTextBox()
	{
		return text_box;
	}

	public void setTextBox(String textBox)
	{
		text_box = textBox;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String formUnit)
	{
		unit = formUnit;
	}

	public String getFormName()
	{
		return form_name;
	}

	public void setFormName(String formName)
	{
		form_name = formName;
	}

	public int getIsNeed()
	{
		return is_need;
	}

	public void setIsNeed(int isNeed)
	{
		is_need = isNeed;
	}

	public int getIsCheck()
	{
		return is_check;
	}

	public void setIsCheck(int isCheck)
	{
		is_check = isCheck;
	}

	/**
	 * Passes choice straight to SerializableInterface.deserialize with the raw ArrayList class, so
	 * the String element type is not checked here; a list holding other types fails only when an
	 * element is used as a String.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getChoice()
	{
		return SerializableInterface.deserialize(choice, ArrayList.class);
	}

	public void setChoice(byte[] formChoice)
	{
		choice = formChoice;
	}

	public int getDefaultValue()
	{
		return default_value;
	}

	public void setDefaultValue(int defaultValue)
	{
		default_value = defaultValue;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int formVersion)
	{
		version = formVersion;
	}
}
