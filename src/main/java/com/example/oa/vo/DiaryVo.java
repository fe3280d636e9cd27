/*
 * Holds one diary entry as a serializable value object: ids, flags, times, location, text, author
 * details and four collections kept as encoded bytes. Scalar accessors read or write one field
 * directly. Each collection setter encodes its argument with SerializableInterface.serialize into
 * a byte array field, and the matching getter decodes it back, returning null when that field is
 * null. The lists and the tag map thus travel inside the entry as bytes.
 */
package com.example.oa.vo;

import com.orm.androrm.tovo.SerializableInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DiaryVo implements Serializable
{

	private static final long serialVersionUID = -1678393171812704439L;

	public int d_id;

	public int form_type;

	public int user_id;

	/**
	 * Date and times are Strings; the list and detail views keep separate values for the reply
	 * time and the last action time, each set on its own.
	 */
	public String date;

	public int is_read;

	public int post;
	
	public int is_mine;
	
	public int is_full;

	public int is_reply;

	public int reply_num;

	public int from_user_id;
	
	public String from_user_name;
	
	public String post_time;

	public String reply_time_in_list;

	public String reply_time_in_detail;
	
	public String last_do_time_in_list;

	public String last_do_time_in_detail;
	
	/**
	 * Latitude and longitude default to 0.0 when never set.
	 */
	public double longitude;

	public double latitude;

	public String title;

	public String address;

	public String content;

	public String name;

	public String head_url;

	/**
	 * Kept apart from to_user_name_list; setting one does not update the other.
	 */
	public String to_user_name_string;
	
	/**
	 * Each byte[] field is filled by its setter's serialize call, or directly since the field is
	 * public.
	 */
	public byte[] tag_map;

	public byte[] diary_image_list;

	public byte[] to_user_name_list;
	
	public byte[] to_user_id_list;

	public String form_url;

	public int getDiaryId()
	{
		return d_id;
	}

	public void setDiaryId(int diaryId)
	{
		d_id = diaryId;
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String Title)
	{
		title = Title;
	}

	public int getFormType()
	{
		return form_type;
	}

	public void setFormType(int formType)
	{
		form_type = formType;
	}

	public int getReplyNum()
	{
		return reply_num;
	}

	public void setReplyNum(int replyNum)
	{
		reply_num = replyNum;
	}
	
	public int getUserId()
	{
		return user_id;
	}
	
	public void setUserId(int userId)
	{
		user_id = userId;
	}
	
	public String getReplyTimeInList()
	{
		return reply_time_in_list;
	}

	public void setReplyTimeInList(String replyTime)
	{
		reply_time_in_list = replyTime;
	}		
	
	public int getIsRead()
	{
		return is_read;
	}

	public void setIsRead(int isRead)
	{
		is_read = isRead;
	}		
	
	public String getDate()
	{
		return date;
	}
	
	public void setDate(String Date)
	{
		date = Date;
	}
	
	public int getIsMine()
	{
		return is_mine;
	}
	
	public void setIsMine(int isMine)
	{
		is_mine = isMine;
	}
	
	public String getPostTime()
	{
		return post_time;
	}
	
	public void setPostTime(String postTime)
	{
		post_time = postTime;
	}
	
	public int getIsReply()
	{
		return is_reply;
	}

	public void setIsReply(int isReply)
	{
		is_reply = isReply;
	}		
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public void setLongitude(double Longitude)
	{
		longitude = Longitude;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public void setLatitude(double Latitude)
	{
		latitude = Latitude;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public void setAddress(String Address)
	{
		address = Address;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public void setContent(String Content)
	{
		content = Content;
	}

	public int getPost()
	{
		return post;
	}
	
	public void setPost(int Post)
	{
		post = Post;
	}
	
	public String getReplyTimeInDetail()
	{
		return reply_time_in_detail;
	}
	
	public void setReplyTimeInDetail(String Time)
	{
		reply_time_in_detail = Time;
	}
	
	public int getIsFull()
	{
		return is_full;
	}
	
	public void setIsFull(int isFull)
	{
		is_full = isFull;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String Name)
	{
		name = Name;
	}
	
	public String getHeadUrl()
	{
		return head_url;
	}
	
	public void setHeadUrl(String headUrl)
	{
		head_url = headUrl;
	}
	
	/**
	 * Returns null without decoding when tag_map is null; otherwise decodes with the raw HashMap
	 * class, so key and value types are not checked until the entries are used.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getTagMap()
	{
		return tag_map == null ? null : (HashMap<String, String>) SerializableInterface.deserialize(tag_map, HashMap.class);
	}
	
	/**
	 * Encodes the map at call time, so later changes to the passed map are not reflected in
	 * tag_map.
	 */
	public void setTag(HashMap<String, String> tagMap)
	{
		byte[] tmp_byte = SerializableInterface.serialize(tagMap);
		tag_map = tmp_byte;
	}
	
	public int getFromUserId()
	{
		return from_user_id;
	}
	
	public void setFromUserId(int fromUser)
	{
		from_user_id = fromUser;
	}

	public String getFromUserName()
	{
		return from_user_name;
	}
	
	public void setFromUserName(String fromUserName)
	{
		from_user_name = fromUserName;
	}
	
	/**
	 * Same null rule as getTagMap; elements are cast to DiaryImageVo only where used, so bytes
	 * holding other types fail there with a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<DiaryImageVo> getDiaryImageList()
	{
		return diary_image_list == null ? null : (ArrayList<DiaryImageVo>) SerializableInterface.deserialize(diary_image_list, ArrayList.class);
	}

	/**
	 * Encodes at call time, so changes made to the list or its images afterwards need another call
	 * to be stored.
	 */
	public void setDiaryImageList(ArrayList<DiaryImageVo> imageList)
	{
		byte[] tmp_byte = SerializableInterface.serialize(imageList);
		diary_image_list = tmp_byte;
	}
	
	public String getFormUrl()
	{
		return form_url;
	}
	
	public void setFormUrl(String formUrl)
	{
		form_url = formUrl;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Integer> getToUserIdList()
	{
		// Returns null when to_user_id_list is null; otherwise the decoded list is cast to Integer
		// elements without a check.
		return to_user_id_list == null ? null : (ArrayList<Integer>) SerializableInterface.deserialize(to_user_id_list, ArrayList.class);
	}
	
	public void setToUserIdList(ArrayList<Integer> idList)
	{
		// Stores an encoded snapshot of idList.
		byte[] tmp_byte = SerializableInterface.serialize(idList);
		to_user_id_list = tmp_byte;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<StaffItemVo> getToUserNameList()
	{
		// Returns null when to_user_name_list is null; the StaffItemVo element type is unchecked,
		// as in the other list getters.
		return to_user_name_list == null ? null : (ArrayList<StaffItemVo>) SerializableInterface.deserialize(to_user_name_list, ArrayList.class);
	}
	
	public void setToUserNameList(ArrayList<StaffItemVo> nameList)
	{
		byte[] tmp_byte = SerializableInterface.serialize(nameList);
		to_user_name_list = tmp_byte;
	}
	
	public String getToUserNameString()
	{
		return to_user_name_string;
	}
	
	public void setToUserNameString(String nameString)
	{
		to_user_name_string = nameString;
	}
	
	public String getLastDoTimeInList()
	{
		return last_do_time_in_list;
	}
	
	public void setLastDoTimeInList(String lastTime)
	{
		last_do_time_in_list = lastTime;
	}
	
	public String getLastDoTimeInDetail()
	{
		return last_do_time_in_detail;
	}
	
	public void setLastDoTimeInDetail(String lastTime)
	{
		last_do_time_in_detail = lastTime;
	}
}
