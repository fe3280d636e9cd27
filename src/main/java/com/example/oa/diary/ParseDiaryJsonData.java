/*
 * Turns diary JSON from the server into rows of the local "diary" and "diaryreply" tables.
 * parseDiaryList stores the summary fields for each entry of a list reply, one upsert keyed on
 * d_id per entry. parseDiaryInfo stores one entry's full details, rebuilds its replies, marks the
 * row as full and reads it back as a DiaryVo. Both open the shared DatabaseAdapter, catch and
 * print every exception and close the adapter in finally.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.example.oa.util.MyApp;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.StaffItemVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;
import com.orm.androrm.tovo.SerializableInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseDiaryJsonData{
	
	/**
	 * Entries are processed one by one; an exception aborts the rest of the loop, but rows already
	 * upserted stay stored. Nothing is returned, so callers re-read the database.
	 */
	public static void parseDiaryList(Activity activity, JSONObject jsonObjDiaryListResult, VarComb vc){
		MyApp myApp = (MyApp) activity.getApplication();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(activity.getApplicationContext());
		int from_user_id = 0;
		String from_user_name = "";
		try{
			dba.open();
			JSONObject jsonObjListInfo = jsonObjDiaryListResult.getJSONObject("list_info");
			// "list_info" is an object keyed by diary id; each value is read back as a string and
			// parsed again into its own JSONObject.
			Iterator<?> it = jsonObjListInfo.keys();
			while(it.hasNext()){
				String strDiaryID = it.next().toString();
				String strDiaryInfo = jsonObjListInfo.optString(strDiaryID);
				JSONObject jsonObjDiaryInfo = new JSONObject(strDiaryInfo);
				int is_mine = jsonObjDiaryInfo.optInt("ismine");
				int d_id = jsonObjDiaryInfo.optInt("id");
				String title = jsonObjDiaryInfo.optString("title");
				int is_read = jsonObjDiaryInfo.optInt("is_read");
				int is_reply = jsonObjDiaryInfo.optInt("is_reply");
				int form_type = jsonObjDiaryInfo.optInt("formtype");
				String reply_time_in_list = jsonObjDiaryInfo.optString("reply_time");
				// These values live outside the loop but are read and written only when is_mine is
				// 0, so they never leak into one's own entries.
				if(is_mine == 0){
					from_user_name = jsonObjDiaryInfo.optString("frommusername");
					from_user_id = jsonObjDiaryInfo.optInt("fromuserid");
				}
				int reply_num = jsonObjDiaryInfo.optInt("replynum");
				String content = jsonObjDiaryInfo.optString("content");
				String post_time = jsonObjDiaryInfo.optString("posttime");
				String last_do_time_in_list = jsonObjDiaryInfo.optString("lastdotime");
				ContentValues cv = new ContentValues();
				cv.put("d_id", d_id);
				cv.put("title", title);
				cv.put("is_read", is_read);
				cv.put("is_reply", is_reply);
				cv.put("form_type", form_type);
				cv.put("reply_time_in_list", reply_time_in_list);
				if(is_mine == 0){
					cv.put("from_user_name", from_user_name);
					cv.put("from_user_id", from_user_id);
					// Another user's avatar link comes from the local database by their id; for
					// one's own entries the current user's picture is stored instead.
					String head_url = DiaryDBHelper.queryHeadUrlById(activity, from_user_id);
					cv.put("head_url", head_url);
				}
				cv.put("reply_num", reply_num);
				cv.put("content", content);
				cv.put("post_time", post_time);
				cv.put("is_mine", is_mine);
				cv.put("last_do_time_in_list", last_do_time_in_list);
				if(is_mine == 1){
					cv.put("head_url", myApp.getUserPicUrl());
				}
				// Both parsers store post as 2 for rows that came from the server.
				cv.put("post", 2);
				cv.put("name", myApp.getName());
				Where where = new Where();
				where.and(new Statement("d_id", "=", d_id));
				dba.doInsertOrUpdate("diary", cv, where);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dba != null)
				dba.close();
		}
	}
	
	/**
	 * Returns the stored row as a DiaryVo, or null when any step throws or the row cannot be read
	 * back.
	 */
	public static DiaryVo parseDiaryInfo(Context context, JSONObject jsonObjDiaryInfo, int is_mine){
		DiaryVo dv = null;
		Cursor cursor = null;
		HashMap<String, String> tag_map = new HashMap<String, String>();
		ArrayList<StaffItemVo> to_user_name_list = new ArrayList<StaffItemVo>();
		ArrayList<DiaryImageVo> image_list = new ArrayList<DiaryImageVo>();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try{
			dba.open();
			int form_type = jsonObjDiaryInfo.optInt("formtype");
			String post_time = jsonObjDiaryInfo.optString("posttime");
			String date = jsonObjDiaryInfo.optString("date");
			String content = jsonObjDiaryInfo.optString("content");
			int d_id = jsonObjDiaryInfo.optInt("id");
			String title = jsonObjDiaryInfo.optString("title");
			String address = jsonObjDiaryInfo.optString("address");
			int from_user_id = jsonObjDiaryInfo.optInt("formuserid");
			String from_user_name = jsonObjDiaryInfo.optString("formmusername");
			int user_id = jsonObjDiaryInfo.optInt("user_id");
			String reply_time_in_detail = jsonObjDiaryInfo.optString("reply_time");
			int is_read = jsonObjDiaryInfo.optInt("is_read");
			// Another user's entry that arrives unread is stored as read.
			if(is_mine == 0 && is_read == 0) is_read = 1;
			int is_reply = jsonObjDiaryInfo.optInt("is_reply");
			String last_do_time_in_detail = jsonObjDiaryInfo.optString("lastdotime");
			String strTagInfo = jsonObjDiaryInfo.optString("tag");
			if(!TextUtils.isEmpty(strTagInfo)){
				JSONObject jsonObjTag = new JSONObject(strTagInfo);
				Iterator<?> it = jsonObjTag.keys();
				while(it.hasNext()){
					String strFormName = it.next().toString();
					String strValue = jsonObjTag.optString(strFormName);
					tag_map.put(strFormName, strValue);
				}
			}
			String strPicUrlInfo = jsonObjDiaryInfo.optString("picurl");
			JSONArray jsonArrayPicUrl;
			// An empty string or "0" means no pictures; otherwise picurl is a JSON array of link
			// strings, one DiaryImageVo each.
			if(!TextUtils.isEmpty(strPicUrlInfo) && !"0".equalsIgnoreCase(strPicUrlInfo)){
				jsonArrayPicUrl = new JSONArray(strPicUrlInfo);
				if(jsonArrayPicUrl != null){
					int pic_num =  jsonArrayPicUrl.length();
					for(int i = 0; i < pic_num; i++){
						String strPicUrl = jsonArrayPicUrl.getString(i);
						DiaryImageVo div = new DiaryImageVo();
						div.setImageUrl(strPicUrl);
						image_list.add(div);
					}
				}
			}
			if(is_reply == 1){
				// getJSONArray throws when "replycontent" is missing, which skips the rest of the
				// method before any old replies are deleted and returns null.
				JSONArray jsonArrayReplyContent = jsonObjDiaryInfo.getJSONArray("replycontent");
				// Old replies are removed first, so the stored set matches the reply array, even
				// when it is shorter.
				DiaryDBHelper.deleteDiaryReply(context, d_id);
				int reply_num = jsonArrayReplyContent.length();
				for(int i = 0; i < reply_num; i++){
					// A bad reply is skipped on its own; the remaining replies are still stored.
					try{
						JSONObject jsonObjReplyInfo = jsonArrayReplyContent.getJSONObject(i);
						String strReplier = jsonObjReplyInfo.getString("replyer");
						String strReply = jsonObjReplyInfo.optString("reply");
						String strReplyTime = jsonObjReplyInfo.optString("reply_time");
						ContentValues cv = new ContentValues();
						cv.put("d_id", d_id);
						cv.put("replier", strReplier);
						cv.put("reply", strReply);
						cv.put("reply_time", strReplyTime);
						Where where = new Where();
						where.and(new Statement("d_id", "=", d_id));
						where.and(new Statement("reply_id", "=", i));
						dba.doInsertOrUpdate("diaryreply", cv, where);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			String strToName = jsonObjDiaryInfo.optString("toid");
			if(!TextUtils.isEmpty(strToName)){
				// "toid" holds comma-separated names; "a,b" gives two StaffItemVo entries with no
				// other fields set.
				String[] toNameArray = strToName.split(",");
				int user_name_num = toNameArray.length;
				for(int i = 0; i < user_name_num; i++){
					StaffItemVo siv = new StaffItemVo();
					siv.name = toNameArray[i];
					to_user_name_list.add(siv);
				} 	
			}
			ContentValues cv = new ContentValues();
			cv.put("form_type", form_type);
			cv.put("post_time", post_time);
			// The map and lists are stored as serialized blobs, and only when they are non-empty.
			if(!tag_map.isEmpty()){
				byte[] bytes =  SerializableInterface.serialize(tag_map);
				cv.put("tag_map", bytes);
			}
			if(!image_list.isEmpty()){
				byte[] bytes =  SerializableInterface.serialize(image_list);
				cv.put("diary_image_list", bytes);
			}
			cv.put("date", date);
			cv.put("content", content);
			cv.put("d_id", d_id);
			cv.put("title", title);
			cv.put("from_user_id", from_user_id);
			cv.put("address", address);
			cv.put("from_user_name", from_user_name);
			cv.put("user_id", user_id);
			cv.put("reply_time_in_detail", reply_time_in_detail);
			cv.put("is_read", is_read);
			if(!to_user_name_list.isEmpty()){
				byte[] bytes =  SerializableInterface.serialize(to_user_name_list);
				cv.put("to_user_name_list", bytes);
			}
			cv.put("to_user_name_string", strToName);
			cv.put("is_reply", is_reply);
			cv.put("last_do_time_in_detail", last_do_time_in_detail);
			// is_full set to 1 marks this row as holding the detail fields, not only the list
			// summary.
			cv.put("is_full", 1);
			cv.put("post", 2);
			Where where = new Where();
			where.and(new Statement("d_id", "=", d_id));
			dba.doInsertOrUpdate("diary", cv, where);
			StringBuilder sb = new StringBuilder();
			// The row is read back right after the upsert so the DiaryVo reflects what is stored,
			// not only the parsed JSON.
			sb.append("SELECT * FROM diary WHERE d_id=").append(d_id);
			cursor = dba.query(sb.toString());
			int count = cursor.getCount();
			if(count != 0){
				dv = CreateVoBySqlite.cursor2VO(cursor, DiaryVo.class);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
			if(dba != null)
				dba.close();
		}
		return dv;
	}
}
