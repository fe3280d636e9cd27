/*
 * Reads and deletes rows in a local SQLite store of diary entries, their forms and replies, and
 * staff and department records, through the DatabaseAdapter instance obtained from the context.
 * Most methods open the adapter, run one SQL string, map the cursor into value objects or a single
 * value, and close the cursor and then the adapter in a finally block. Diary lists are grouped
 * into three Category buckets in a fixed order: this month, last month, earlier. The pull-up
 * methods read positions 0, 1 and 2 of the list they are given, and detectDiaryVoCategoryIndex
 * picks the bucket for each entry. Caught exceptions are printed, and the method returns its
 * initial value.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.example.oa.util.Category;
import com.example.oa.util.DateUtil;
import com.example.oa.util.MyApp;
import com.example.oa.vo.DiaryFormVo;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.StaffItemVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;
import com.orm.androrm.tovo.SerializableInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**工作圈相关的数据库查询工具类*/

public class DiaryDBHelper {
	
	/*在SQL语句中按时间分类,分3次进行查询操作*/
	public static ArrayList<Category> queryAllDiaryWithFormTypeByComponent(Context context,int form_type,int limit,int offset){
		// Builds one query per bucket, and each query carries its own LIMIT and OFFSET. The limit
		// therefore applies per bucket, so with limit 10 up to 30 rows can come back in total.
		Cursor cursor = null;
		DatabaseAdapter dba = null;
		String[] szSql = new String[3];
		String[] szCategory = new String[3];
		StringBuilder sb = new StringBuilder();
		ArrayList<Category> arrayForCategory = new ArrayList<Category>();
		// post_time is compared in seconds, so both bounds are divided down from milliseconds; for
		// example 5000 ms becomes 5 s.
		long lgToday = System.currentTimeMillis() / 1000;//获取系统时间戳(单位是秒)
		long lgFirstDayOfThisMonth = DateUtil.getFirstDayOfThisMonthTimeStamp() / 1000;//获取本月第1天的时间戳(单位秒)
		
		// Both bounds are strict, so a post_time exactly equal to a bound is not matched by this
		// query.
		sb.append("SELECT * FROM diary WHERE ");
		sb.append(lgFirstDayOfThisMonth);
		sb.append("<post_time AND post_time<");
		sb.append(lgToday);
		sb.append(" AND form_type=");
		sb.append(form_type);
		sb.append(" ORDER BY post_time DESC LIMIT ");
		sb.append(limit);
		sb.append(" OFFSET ");
		sb.append(offset);
		szSql[0] = sb.toString();
		szCategory[0] = "本月";
			
		long lgFirstDayOfLastMonth = DateUtil.getFirstDayOfLastMonthTimeStamp() / 1000;
		// Empties the shared builder so the last-month query does not carry text from the previous
		// one.
		sb.delete(0, sb.length());//清空上次存放的数据
		sb.append("SELECT * FROM diary WHERE ");
		sb.append(lgFirstDayOfLastMonth);
		sb.append("<post_time AND post_time<");
		sb.append(lgFirstDayOfThisMonth);
		sb.append(" AND form_type=");
		sb.append(form_type);
		sb.append(" ORDER BY post_time DESC LIMIT ");
		sb.append(limit);
		sb.append(" OFFSET ");
		sb.append(offset);
		szSql[1] = sb.toString();
		int lastMonthOfYear = DateUtil.getLastMonthOfYear();
		// Only this label depends on DateUtil: it is the month number followed by 月. The other two
		// labels are fixed text.
		szCategory[1] = String.valueOf(lastMonthOfYear) + "月";
		
		sb.delete(0, sb.length());
		sb.append("SELECT * FROM diary WHERE ");
		sb.append("post_time<");
		sb.append(lgFirstDayOfLastMonth);
		sb.append(" AND form_type=");
		sb.append(form_type);
		sb.append(" ORDER BY post_time DESC LIMIT ");
		sb.append(limit);
		sb.append(" OFFSET ");
		sb.append(offset);
		szSql[2] = sb.toString();
		szCategory[2] = "更早";
			
		// The adapter is opened once per query inside the loop but closed only once, after the
		// loop.
		dba = DatabaseAdapter.getInstance(context);
		for(int i=0;i<3;i++){
			Category category = new Category(szCategory[i]);
			try {
				// With a null adapter the bucket is still added, just empty.
				if(dba!=null){
					dba.open();
					cursor = dba.query(szSql[i]);
					if(cursor != null){
						List<DiaryVo> dvList = CreateVoBySqlite.cursor2VOList(cursor, DiaryVo.class);
						for(DiaryVo dv : dvList){
							category.addItem(dv);
						}
					}
				}
				// The bucket is added only when nothing above throws. A failed query drops that
				// bucket, so the list can hold fewer than three entries, and later buckets shift
				// to lower positions.
				arrayForCategory.add(category);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
					// Reset to null so that, if the next iteration throws before assigning a new
					// cursor, its finally does not close this one a second time.
					cursor = null;
				}
			}
		}
		if(dba!=null){
			dba.close();
		}
		return arrayForCategory;
	}
	
	/*一次查询,在Java代码中按时间分类*/
	public static ArrayList<Category> queryAllDiaryWithFormTypeByCompound(Context context,int form_type,int limit,int offset){
		// Runs one query with a single LIMIT and OFFSET shared across all buckets, then sorts the
		// rows into buckets in Java. Rows keep their newest-first order inside each bucket.
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		ArrayList<Category> arrayForCategory = new ArrayList<Category>();
		
		Category categoryThisMonth = new Category("本月");
		// The three buckets are added before the query runs, so the list always has exactly three
		// entries, even if the query fails.
		arrayForCategory.add(categoryThisMonth);
		int lastMonthOfYear = DateUtil.getLastMonthOfYear();
		Category categoryLastMonth = new Category(String.valueOf(lastMonthOfYear) + "月");
		arrayForCategory.add(categoryLastMonth);
		Category categoryEarlier = new Category("更早");
		arrayForCategory.add(categoryEarlier);
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE ");
			sb.append("form_type=");
			sb.append(form_type);
			sb.append(" ORDER BY post_time DESC LIMIT ");
			sb.append(limit);
			sb.append(" OFFSET ");
			sb.append(offset);
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor != null){
				List<DiaryVo> dvList = CreateVoBySqlite.cursor2VOList(cursor, DiaryVo.class);
				int size = dvList.size();
				for(int i=0;i<size;i++){
					DiaryVo dv = dvList.get(i);
					// The bucket index comes from parsing post_time as a number. A non-numeric
					// value makes parseLong throw, and this catch, which only takes SQLException,
					// does not handle it.
					int index = detectDiaryVoCategoryIndex(dv.getPostTime());
					if(index == 0){
						categoryThisMonth.addItem(dv);
					}else if(index == 1){
						categoryLastMonth.addItem(dv);
					}else if(index == 2){
						categoryEarlier.addItem(dv);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
			
		return arrayForCategory;
	}
	
	/**
	 * Returns the tag_map of the matching diary row, deserialized into a HashMap. No row, or any
	 * exception, gives null.
	 */
	public static HashMap<String, String> getTagMap(Context context,DiaryVo dv){
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE ");
			// Rows with post == 2 are found by d_id. Any other row is found by its post_time as a
			// quoted text literal.
			if(dv.getPost() == 2){//如果是已发送的工作圈
				sb.append("d_id=");
				sb.append(dv.getDiaryId());
			}else{//如果是尚未发送的工作圈
				sb.append("post_time='");
				// Doubling single quotes keeps the value inside the literal, so a'b becomes a''b.
				// A null post time becomes the text null.
				sb.append(String.valueOf(dv.getPostTime()).replace("'", "''"));//转义单引号
				sb.append("'");
			}
			dba.open();
			cursor = dba.query(sb.toString());
			if (cursor.moveToFirst()) {
				// Only the first matching row's blob is read, even if several rows share the same
				// key.
				byte[] tagMapBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("tag_map"));
				return SerializableInterface.deserialize(tagMapBytes, HashMap.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		return null;
	}
	
	public static int compareReplyTime(Context context,int d_id){
		int updateFlag = 0;//标识(默认为0;两个回复时间一致时为1)
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			// Only the two compared columns are selected, and only the first row for this d_id is
			// examined.
			sb.append("SELECT reply_time_list, reply_time_detail FROM diary WHERE d_id=");
			sb.append(d_id);
			dba.open();
			cursor = dba.query(sb.toString());
			if (cursor.moveToFirst()) {
				String strReplyTimeList = cursor.getString(cursor.getColumnIndexOrThrow("reply_time_list"));
				String strReplyTimeDetail = cursor.getString(cursor.getColumnIndexOrThrow("reply_time_detail"));
				// The result is 1 only when both columns match ignoring case. No row, a null
				// reply_time_list, or an SQLException, leaves it at 0.
				if(strReplyTimeList != null && strReplyTimeList.equalsIgnoreCase(strReplyTimeDetail)){
					updateFlag = 1;//如果两者一致，就将标识置为1
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		return updateFlag;
	}
	
	public static int compareLastDoTime(Context context,int d_id){
		// The result is 1 only when last_do_time_in_list is non-empty and equals
		// last_do_time_in_detail ignoring case; for example, ABC and abc give 1. An empty or null
		// list value, no row, or an SQLException gives 0.
		int updateFlag = 0;
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT last_do_time_in_list, last_do_time_in_detail FROM diary WHERE d_id=");
			sb.append(d_id);
			dba.open();
			cursor = dba.query(sb.toString());
			if (cursor.moveToFirst()) {
				String strLastDoTimeList = cursor.getString(cursor.getColumnIndexOrThrow("last_do_time_in_list"));
				String strLastDoTimeDetail = cursor.getString(cursor.getColumnIndexOrThrow("last_do_time_in_detail"));
				if(TextUtils.isEmpty(strLastDoTimeList)){
					updateFlag = 0;
				}else{
					if(strLastDoTimeList.equalsIgnoreCase(strLastDoTimeDetail)){
						updateFlag = 1;//如果两者一致，就将标识置为1
					}else{
						updateFlag = 0;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		return updateFlag;
	}
	
	public static void deleteDiaryById(Context context,int d_id){
		// Removes every diary row with this d_id. Replies in diaryreply are left untouched;
		// deleteDiaryReply removes those.
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE FROM diary WHERE d_id=");
			sb.append(d_id);
			dba.open();
			dba.exec(sb.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(dba != null){
				dba.close();
			}
		}
	}
	
	public static void deleteDiaryByPostTime(Context context,String post_time){
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			// Matches post_time as quoted text, with single quotes doubled. Because String.valueOf
			// is used, a null argument becomes the literal null.
			sb.append("DELETE FROM diary WHERE post_time='");
			sb.append(String.valueOf(post_time).replace("'", "''"));//转义单引号
			sb.append("'");
			dba.open();
			dba.exec(sb.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(dba != null){
				dba.close();
			}
		}
	}
	
	public static boolean isDiaryDataEmptyWithFormType(Context context,int form_type){
		// Returns false only when at least one row of this form type exists. No rows, a null
		// cursor, or an SQLException all give true.
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE form_type=");
			sb.append(form_type);
			sb.append(" ORDER BY d_id DESC");
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor != null){
				int size = cursor.getCount();
				if(size > 0){
					return false;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return true;
	}
	
	public static int queryDiaryMaxIdWithFormType(Context context,int form_type){
		// Takes the first row of a descending d_id order among posted rows (post=2) to get the
		// largest id. For ids 7, 12 and 9 the result is 12; with no such rows it stays 0.
		int maxid = 0;
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT d_id FROM diary WHERE form_type=");
			sb.append(form_type);
			sb.append(" AND post=2 ORDER BY d_id DESC");
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor.moveToFirst()){
				maxid = cursor.getInt(cursor.getColumnIndexOrThrow("d_id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return maxid;
	}
	
	public static int queryDiaryMinIdWithFormType(Context context,int form_type){
		// Mirrors the maximum query with ascending order. For ids 7, 12 and 9 the result is 7;
		// with no such rows it stays 0.
		int minid = 0;
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT d_id FROM diary WHERE form_type=");
			sb.append(form_type);
			sb.append(" AND post=2 ORDER BY d_id ASC");
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor.moveToFirst()){
				minid = cursor.getInt(cursor.getColumnIndexOrThrow("d_id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return minid;
	}
	
	/**根据传入的最小id值,返回追加了最多limit个工作圈后的列表*/
	public static ArrayList<Category> addDiaryListForPullUpByMinid(Context context,ArrayList<Category> arrayForCategory,int minid,int limit,int form_type){
		// Fetches up to limit posted rows whose d_id is below minid, newest post_time first. For
		// example, minid 40 and limit 10 give at most 10 rows with d_id under 40.
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		ArrayList<Category> categoryList = new ArrayList<Category>();
		// Copies only the list. The Category objects are shared, so adding items here also changes
		// the buckets in the caller's list.
		categoryList.addAll(arrayForCategory);
		
		// Requires at least three buckets in the given order. These calls sit outside the try
		// block, so a shorter list throws straight to the caller.
		Category categoryThisMonth = categoryList.get(0);
		Category categoryLastMonth = categoryList.get(1);
		Category categoryEarlier = categoryList.get(2);
		
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE d_id<");
			sb.append(minid);
			sb.append(" AND form_type=");
			sb.append(form_type);
			sb.append(" AND post=2 ORDER BY post_time DESC LIMIT ");
			sb.append(limit);
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor != null){
				List<DiaryVo> dvList = CreateVoBySqlite.cursor2VOList(cursor, DiaryVo.class);
				int size = dvList.size();
				for(int i=0;i<size;i++){
					DiaryVo dv = dvList.get(i);
					int index = detectDiaryVoCategoryIndex(dv.getPostTime());
					if(index == 0){
						categoryThisMonth.addItem(dv);
					}else if(index == 1){
						categoryLastMonth.addItem(dv);
					}else if(index == 2){
						categoryEarlier.addItem(dv);
					}
				}
			}
		}catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		return categoryList;
	}
	
	/**根据传入的offset偏移值,返回一个HashMap<String,Object>
	 * 该HashMap<String,Object>中封装了边界标识isAdd和追加了最多limit个工作圈条目的列表ArrayList<Category>
	 * 其中,isAdd==true表示有数据可以添加到listView中,反则不可添加
	 * */
	public static HashMap<String, Object> addDiaryListForPullUpByOffset(Context context,ArrayList<Category> arrayForCategory,int offset,int limit,int form_type){
		// Pages by offset over all rows of this form type, whether or not they were posted, and
		// appends them to the shared buckets in the same way as the minid variant.
		Cursor cursor = null;
		boolean isAdd = false;
		HashMap<String, Object> returnData = new HashMap<String, Object>();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		ArrayList<Category> categoryList = new ArrayList<Category>();
		categoryList.addAll(arrayForCategory);
		
		Category categoryThisMonth = categoryList.get(0);
		Category categoryLastMonth = categoryList.get(1);
		Category categoryEarlier = categoryList.get(2);
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE ");
			sb.append("form_type=");
			sb.append(form_type);
			sb.append(" ORDER BY post_time DESC LIMIT ");
			sb.append(limit);
			sb.append(" OFFSET ");
			sb.append(offset);
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor!=null){
				List<DiaryVo> dvList = CreateVoBySqlite.cursor2VOList(cursor, DiaryVo.class);
				int size = dvList.size();
				if(size > 0){
					// isAdd becomes true when the page returned at least one row. A failed query
					// leaves it false.
					isAdd = true;
				}
				for(int i=0;i<size;i++){
					DiaryVo dv = dvList.get(i);
					int index = detectDiaryVoCategoryIndex(dv.getPostTime());
					if(index == 0){
						categoryThisMonth.addItem(dv);
					}else if(index == 1){
						categoryLastMonth.addItem(dv);
					}else if(index == 2){
						categoryEarlier.addItem(dv);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		
		// Callers read the result under these exact keys: a Boolean under isAdd and the list under
		// CategoryList.
		returnData.put("isAdd", isAdd);
		returnData.put("CategoryList", categoryList);
		return returnData;
	}
	
	public static int detectDiaryVoCategoryIndex(String strPostTime){
		// Works in milliseconds, so the stored seconds are multiplied by 1000; post time 5 becomes
		// 5000. Index 0 means strictly between the first of this month and now; 1 means strictly
		// between the first of last month and the first of this month; 2 means before the first of
		// last month. A value equal to a boundary, or later than now, keeps the default 0.
		int index = 0;
		long lgToday = System.currentTimeMillis();
		long lgFirstDayOfThisMonthStamp = DateUtil.getFirstDayOfThisMonthTimeStamp();
		long lgFirstDayOfLastMonthStamp = DateUtil.getFirstDayOfLastMonthTimeStamp();
		long lgPostTime = Long.parseLong(strPostTime) * 1000;
		if(lgFirstDayOfThisMonthStamp < lgPostTime && lgPostTime < lgToday){
			index = 0;
		}else if(lgFirstDayOfLastMonthStamp < lgPostTime && lgPostTime < lgFirstDayOfThisMonthStamp){
			index = 1;
		}else if(lgPostTime < lgFirstDayOfLastMonthStamp){
			index = 2;
		}
		return index;
	}
	
	public static DiaryVo queryDiaryVoById(Context context,int d_id){
		// Returns null when the cursor is null or an SQLException is thrown. Otherwise the value
		// is whatever cursor2VO produces from the result.
		DiaryVo dv = null;
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE d_id=");
			sb.append(d_id);
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor!=null){
				dv = CreateVoBySqlite.cursor2VO(cursor, DiaryVo.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		return dv;
	}
	
	public static DiaryVo queryDiaryVoByPostTime(Context context,String post_time){
		// Looks up the row by post_time as a quoted literal, with quotes doubled, as in getTagMap.
		DiaryVo dv = null;
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE post_time='");
			sb.append(String.valueOf(post_time).replace("'", "''"));//转义单引号
			sb.append("'");
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor!=null){
				dv = CreateVoBySqlite.cursor2VO(cursor, DiaryVo.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		return dv;
	}
	
	public static DiaryVo queryTheLatestPostedDiaryWithFormType(Context context,int form_type){
		// Picks the newest row by post_time that is both is_mine=1 and post=2; LIMIT 1 keeps only
		// that row.
		DiaryVo dv = null;
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diary WHERE form_type=");
			sb.append(form_type);
			sb.append(" AND is_mine=1 AND post=2 ORDER BY post_time DESC LIMIT 1");
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor!=null){
				dv = CreateVoBySqlite.cursor2VO(cursor, DiaryVo.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba!=null){
				dba.close();
			}
		}
		return dv;
	}
	
	public static List<DiaryFormVo> queryAllDiaryForm(Context context){
		Cursor cursor = null;
		ArrayList<DiaryFormVo> dfList = new ArrayList<DiaryFormVo>();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			// Keeps one row per form_type for visible, non-zero types, listed from the highest
			// type down.
			String sql = "SELECT * FROM diaryform WHERE form_type<>0 AND is_show=1 GROUP BY form_type ORDER BY form_type DESC";
			dba.open();
			cursor = dba.query(sql);
			// When no such form exists, falls back to the form_type 0 rows, and this query has no
			// is_show filter.
			if(cursor.getCount() == 0){
				sql = "SELECT * FROM diaryform WHERE form_type=0 GROUP BY form_type ORDER BY form_type DESC";
				cursor = dba.query(sql);
			}
			while(cursor.moveToNext()){
				DiaryFormVo dfv = new DiaryFormVo();
				dfv.setFormType(cursor.getInt(cursor.getColumnIndex("form_type")));
				dfv.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				dfv.setIsLine(cursor.getInt(cursor.getColumnIndex("is_line")));
				dfv.setIsMap(cursor.getInt(cursor.getColumnIndex("is_map")));
				dfList.add(dfv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return dfList;
	}
	
	public static List<DiaryFormVo> queryAllFormByType(Context context,int form_type){
		// Builds the query with the ORM statement classes instead of a SQL string: form_type
		// equals the argument, ordered by form_id. On failure it returns an empty list.
		Cursor cursor = null;
		List<DiaryFormVo> allForm = new ArrayList<DiaryFormVo>();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			SelectStatement ss = new SelectStatement();
			ss.from("diaryform");
			Where where = new Where();
			where.and(new Statement("form_type", "=", form_type));
			ss.where(where);
			OrderBy ob = new OrderBy("+form_id");
			ss.orderBy(ob);
			dba.open();
			cursor = dba.query(ss);
			if(cursor != null){
				allForm = CreateVoBySqlite.cursor2VOList(cursor, DiaryFormVo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return allForm;
	}
	
	public static DiaryFormVo queryFormByType(Context context,int form_type){
		DiaryFormVo dfv = null;
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM diaryform WHERE form_type=");
			sb.append(form_type);
			dba.open();
			cursor = dba.query(sb.toString());
			// Only the first row is mapped. The form type is copied from the argument, not read
			// from the column, and null is returned when there is no row.
			if(cursor.moveToFirst()){
				dfv = new DiaryFormVo();
				dfv.setIsLine(cursor.getInt(cursor.getColumnIndexOrThrow("is_line")));
				dfv.setIsReply(cursor.getInt(cursor.getColumnIndexOrThrow("is_reply")));
				dfv.setIsMap(cursor.getInt(cursor.getColumnIndexOrThrow("is_map")));
				dfv.setIsImage(cursor.getInt(cursor.getColumnIndexOrThrow("is_image")));
				dfv.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				dfv.setFormType(form_type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return dfv;
	}
	
	public static void deleteDiaryReply(Context context,int d_id){
		// Removes every reply row that belongs to this diary id.
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE FROM diaryreply WHERE d_id=");
			sb.append(d_id);
			dba.open();
			dba.exec(sb.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(dba != null){
				dba.close();
			}
		}
	}
	
	public static ArrayList<Category> queryAllStaffWithCategoryByDepartment(Activity context){
		// Takes an Activity because the current user id comes from its Application, which is cast
		// to MyApp before the try block. A different Application class throws straight to the
		// caller.
		Cursor c = null;
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		ArrayList<Category> categoryList = new ArrayList<Category>();
		MyApp myApp = (MyApp)context.getApplication();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			dba.open();
			// The outer cursor walks departments, one row per depmId, from the highest id down.
			// For each department, an inner query fetches its staff.
			c = dba.query("SELECT * FROM noticedepm GROUP BY depmId ORDER BY depmId DESC");
			while(c.moveToNext()){
				int depmId = c.getInt(c.getColumnIndexOrThrow("depmId"));
				String depmName = c.getString(c.getColumnIndexOrThrow("name"));
				Category category = new Category(depmName);

				// The builder is emptied so each department's query starts fresh.
				sb.delete(0, sb.length());
				sb.append("SELECT * FROM noticestaff WHERE ");
				sb.append("depmId=");
				sb.append(depmId);
				// Excludes the current user. A department left with no staff gets no bucket at
				// all.
				sb.append(" AND staffId!=");
				sb.append(myApp.getUserID());
				sb.append(" ORDER BY staffId DESC");
				cursor = dba.query(sb.toString());
				if(cursor != null){
					List<StaffItemVo> nsList = CreateVoBySqlite.cursor2VOList(cursor, StaffItemVo.class);
					int size = nsList.size();
					if(size > 0){
						for(int i=0;i<size;i++){
							StaffItemVo siv = nsList.get(i);
							category.addItem(siv);
						}
						categoryList.add(category);
					}
					// Each inner cursor is closed inside the loop, because the finally block
					// closes only the outer cursor c.
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(c != null){
				c.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return categoryList;
	}
	
	public static List<StaffItemVo> queryAllStaffWithoutMyself(Activity context){
		// Returns every staff row except the current user, ordered by name descending, or an empty
		// list on failure.
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		MyApp myApp = (MyApp)context.getApplication();
		List<StaffItemVo> nsList = new ArrayList<StaffItemVo>();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			sb.append("SELECT * FROM noticestaff WHERE staffId!=");
			sb.append(myApp.getUserID());
			sb.append(" ORDER BY name DESC");
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor != null){
				nsList = CreateVoBySqlite.cursor2VOList(cursor, StaffItemVo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return nsList;
	}
	
	public static String queryHeadUrlById(Context context,int id){
		// Returns the portraitUrl of the first row for this staffId, or the empty string when
		// there is no row or an exception occurs.
		String headUrl = "";
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT portraitUrl FROM noticestaff WHERE staffId=");
			sb.append(id);
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor.moveToFirst()){
				headUrl = cursor.getString(cursor.getColumnIndexOrThrow("portraitUrl"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return headUrl;
	}
	
	public static String queryMobileById(Context context,int id){
		// Returns the mobile of the first row for this staffId, or the empty string when there is
		// no row or an exception occurs.
		String mobile = "";
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT mobile FROM noticestaff WHERE staffId=");
			sb.append(id);
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor.moveToFirst()){
				mobile = cursor.getString(cursor.getColumnIndexOrThrow("mobile"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return mobile;
	}
	
	/**
	 * 
	 * @param context
	 * @param idResultList 这个东东是装满id的列表
	 * @return 返回id在idResultList中的StaffItemVo列表
	 */
	public static ArrayList<StaffItemVo> queryStaffsInIds(Activity context,ArrayList<Integer> idResultList){
		// Builds a comma-separated id list for an IN clause. For [3, 8, 5] the text is 3,8,5 and
		// the query reads IN(3,8,5).
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		StringBuilder sbIds = new StringBuilder();
		ArrayList<StaffItemVo> nslist = new ArrayList<StaffItemVo>();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		if(idResultList != null && !idResultList.isEmpty()){
			int size = idResultList.size();
			// Every element but the last is followed by a comma, and the last one is appended
			// alone, so the list has no trailing comma.
			for(int i=0;i<size-1;i++){
				Object obj = idResultList.get(i);
				if(obj instanceof Integer){
					sbIds.append(obj);
					sbIds.append(',');
				}
			}
			Object obj = idResultList.get(size - 1);
			if(obj instanceof Integer){
				sbIds.append(obj);
			}
		}
	
		try {
			// A null or empty id list leaves the parentheses empty.
			sb.append("SELECT * FROM noticestaff WHERE staffId IN(");
			sb.append(sbIds);
			sb.append(")");
			dba.open();
			cursor = dba.query(sb.toString());
			if(cursor != null){
				List<StaffItemVo> nsList = CreateVoBySqlite.cursor2VOList(cursor, StaffItemVo.class);
				int size = nsList.size();
				for(int i=0;i<size;i++){
					StaffItemVo nsv = nsList.get(i);
					nslist.add(nsv);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		return nslist;
	}
}
