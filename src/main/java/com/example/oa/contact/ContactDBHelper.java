/*
 * Builds the colleague directory from the local noticestaff table, always leaving out the
 * logged-in user by comparing staffId with MyApp's user ID. The first method runs one query for
 * the distinct initials and then one query per initial, packing each non-empty group into a
 * Category named after the letter. The second method returns the same staff as one flat list. Both
 * open the shared DatabaseAdapter, close the cursors they hold in finally, and return an empty or
 * partly filled list instead of throwing.
 */
package com.example.oa.contact;

import android.app.Activity;
import android.database.Cursor;

import com.example.oa.util.Category;
import com.example.oa.util.MyApp;
import com.example.oa.vo.StaffItemVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Static queries over the noticestaff table. Each call opens and closes the shared DatabaseAdapter
 * itself.
 */
public class ContactDBHelper
{
	/**
	 * 按姓名首字母分类，查询同事录。
	 */
	public static ArrayList<Category> queryAllStaffWithCategoryByFirstLetterOfSurname(
			Activity activity)
	{
		// Declared outside try so the finally block can close it even when the query throws.
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		ArrayList<Category> categoryList = new ArrayList<Category>();
		final MyApp myApp = (MyApp)activity.getApplication();
		final DatabaseAdapter dba = DatabaseAdapter.getInstance(activity);
		try
		{
			// The adapter must be opened before any query, and it is closed in finally on every
			// path.
			dba.open();

			// GROUP BY yields one row per distinct initial, ascending, so categories come out in
			// letter order.
			String sql = "SELECT * FROM noticestaff GROUP BY initial ORDER BY initial ASC";
			//Cursor:每个string为一组（A、B、C）,返回每组的首字母
			c = dba.query(sql);
			//每条包含一个名字首字母
			while (c.moveToNext())
			{
				String firstLetter = c.getString(c.getColumnIndexOrThrow("initial"));
				// 根据首字母创建分类
				Category category = new Category(firstLetter);

				// The builder is reused across groups and must be cleared before each query.
				sb.delete(0, sb.length());
				sb.append("SELECT * FROM noticestaff WHERE ");
				sb.append("initial='");
				sb.append(firstLetter);
				sb.append("' AND staffId!=");
				sb.append(myApp.getUserID()); // 排除自己
				// Within a letter, staff are ordered by staffId, highest first.
				sb.append(" ORDER BY staffId DESC"); 
				// For example, initial 'Z' and user 7 give SELECT * FROM noticestaff WHERE
				// initial='Z' AND staffId!=7 ORDER BY staffId DESC.
				Cursor cursor = dba.query(sb.toString());	//该首字母分组的数据
				
				if (cursor != null)
				{
					// 将数据库游标转换为 StaffItemVo 对象
					List<StaffItemVo> staffList = CreateVoBySqlite.cursor2VOList(cursor,
							StaffItemVo.class);

					// 将新建的 StaffItemVo 对象加到分类中
					int size = staffList.size();
					// A letter whose only staff is the current user produces no category, so empty
					// headers never appear.
					if (size > 0)
					{
						for (int i = 0; i < size; i++)
						{
							StaffItemVo siv = staffList.get(i);
							category.addItem(siv);
						}
						categoryList.add(category);
					}

					cursor.close();
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, and the categories built before the failure are still
			// returned.
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (dba != null)
			{
				dba.close();
			}
		}

		return categoryList;
	}


	/**
	 * 查询本地数据库中除自己以外的所有职员数据。
	 * 
	 * @return<code>StaffItemVo</code> list.
	 */
	public static List<StaffItemVo> queryAllStaffWithoutMyself(Activity activity)
	{
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		// Starts as an empty list, so a failure before the query returns an empty list.
		List<StaffItemVo> arrayList = new ArrayList<StaffItemVo>();
		MyApp myApp = (MyApp)activity.getApplication();
		DatabaseAdapter dba = DatabaseAdapter.getInstance(activity);

		try
		{
			sb.append("SELECT * FROM noticestaff WHERE staffId!=");
			sb.append(myApp.getUserID()); 
			// Sorted by name descending, whereas the grouped query sorts by staffId inside each
			// letter.
			sb.append(" ORDER BY name DESC"); 

			dba.open();
			cursor = dba.query(sb.toString());
			if (cursor != null)
			{
				// 将数据库游标转换为 StaffItemVo 对象
				arrayList = CreateVoBySqlite.cursor2VOList(cursor, StaffItemVo.class);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (dba != null)
			{
				dba.close();
			}
		}

		return arrayList;
	}
}
