/*
 * Checks through androrm whether a row exists in the table mapped to a model class, matching one
 * column against an int value. insertOrNo saves the model only when no row matches, while
 * hasTheModel just reports whether one does. Both open the shared DatabaseAdapter, run the select,
 * and close the cursor and adapter on every branch before returning.
 */
package com.example.oa.dao;

import android.content.Context;
import android.database.Cursor;

import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.DatabaseBuilder;
import com.orm.androrm.Model;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;

public class OADao {

	/**
	 * 先判断，是否已经存在数据(根据字段)，如果不存在则插入
	 * @param context
	 * @param model 
	 * @param field 查询字段
	 * @param id 字段对应的值
	 * @return 是否插入成功，已存在时为false
	 */
	public static boolean insertOrNo(Model model,Context context,String field,int id){
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);

		SelectStatement ss = new SelectStatement();
		ss.from(DatabaseBuilder.getTableName(model.getClass()));
		
		Where where = new Where();
		where.and(new Statement(field, id));
		ss.where(where);
		
		adapter.open();
 
        Cursor adapterCursor = adapter.query(ss);
 
        // One row is enough to count as existing; for example, with field "id" and value 5, any
        // row whose id is 5 makes this return false without saving.
        if (adapterCursor.moveToNext()) {
            adapterCursor.close();
            adapter.close();
            return false;
        } else {
            adapterCursor.close();
            adapter.close();
            // The adapter is already closed when save runs, so the return value is whatever save
            // reports.
            return model.save(context);//如果没有查询到，则插入 
        }
	}
	/**
	 * 判断，是否已经存在数据(根据id)
	 * @param context
	 * @param model 
	 * @param field 查询字段
	 * @param id 字段对应的值
	 * @return 是否存在
	 */
	public static boolean hasTheModel(Class<?> model,Context context,String field,int id){
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);

		SelectStatement ss = new SelectStatement();
		ss.from(DatabaseBuilder.getTableName(model));
		
		Where where = new Where();
		where.and(new Statement(field, id));
		ss.where(where);
		
		adapter.open();
 
        Cursor adapterCursor = adapter.query(ss);
 
        if (adapterCursor.moveToNext()) {
            adapterCursor.close();
            adapter.close();
            return true;
        } else {
            adapterCursor.close();
            adapter.close();
            return false;
        }       
	}
}
