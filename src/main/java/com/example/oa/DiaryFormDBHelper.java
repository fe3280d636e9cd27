/*
 * Reads the local diaryform table through DatabaseAdapter. Each method opens the adapter, runs one
 * query, and closes both the cursor and the adapter in finally, so no call leaves the database
 * open. Failures are logged and turned into a default result instead of being thrown.
 */
package com.example.oa;

import android.content.Context;
import android.database.Cursor;

import com.example.oa.util.MyApp;
import com.example.oa.vo.DiaryFormVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.List;

public class DiaryFormDBHelper {
	
	

	/**
	 * 查询日志图标信息表是否为空
	 * 
	 * @param context
	 */
	public static boolean isFormDataEmpty(Context context){

		// Emptiness is true on a null cursor, on any exception and when the query returns zero
		// rows. False is returned only when at least one row exists.
		SelectStatement ss = new SelectStatement();
		ss.from("diaryform");

		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		Cursor cursor = null;
		try{
			dba.open();
			
			cursor = dba.query(ss);
			if(cursor == null){ //查询不到Cursor时，默认表为空
				return true;
			}

			else if(cursor.getCount() > 0){  //diaryform表中有数据
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return true;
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
	
	/**
	 * 查询数据库内存在diaryForm数据表内的日志大类
	 */
	public static List<DiaryFormVo> queryAllDiaryForms(Context context){
		
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		List<DiaryFormVo> dfs = new ArrayList<DiaryFormVo>();
		try {
			dba.open();
			// Keeps only rows with is_show=1, collapses them to one row per form_type and sorts
			// them by default_value. The list stays empty when the cursor is null or the query
			// fails.
			cursor = dba.query("SELECT * FROM diaryform WHERE is_show=1 GROUP BY form_type ORDER BY default_value ASC");
			if(cursor != null)
				dfs = CreateVoBySqlite.cursor2VOList(cursor, DiaryFormVo.class);
		} 
		catch(Exception e) {
			e.printStackTrace();
		} 
		finally {
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		
		return dfs;
	}
	
	/**
	 * 查询图标文件的version字段
	 * 
	 * @param myApp
	 * @return
	 */
	public static int queryLocalFormVersion(Context context, MyApp myApp){
		
		Cursor cursor = null;
		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
		int version = -1;
		
		try{
			
			dba.open();
			// Only the first row's version is read. With no rows, or when the query throws, the
			// method returns -1.
			cursor = dba.query("SELECT version FROM diaryform");
			if (cursor.moveToFirst())
				version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
		}catch(Exception e){
			e.printStackTrace();
			return version;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(dba != null){
				dba.close();
			}
		}
		
		return version;
	}
}
