// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.tovo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;

/** Fills a vo's public fields from the columns of the same name (case ignored); NULL columns leave the field as it is. */
public class CreateVoBySqlite {
	/** The first row, or null when there is none; the cursor stays on that row. */
	public static <T> T cursor2VO(Cursor cursor, Class<T> voClass) {
		return cursor.moveToFirst() ? fill(cursor, voClass, fields(cursor, voClass)) : null;
	}

	/** The rows after the cursor's position; empty when there are none. */
	public static <T> List<T> cursor2VOList(Cursor cursor, Class<T> voClass) {
		List<T> list = new ArrayList<T>();
		Field[] fields = fields(cursor, voClass);
		while (cursor.moveToNext())
			list.add(fill(cursor, voClass, fields));
		return list;
	}

	private static Field[] fields(Cursor cursor, Class<?> voClass) {
		String[] names = cursor.getColumnNames();
		Field[] fields = new Field[names.length];
		for (Field f : voClass.getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				for (int i = 0; i < names.length; i++)
					if (names[i].equalsIgnoreCase(f.getName()))
						fields[i] = f;
		return fields;
	}

	private static <T> T fill(Cursor cursor, Class<T> voClass, Field[] fields) {
		try {
			T vo = voClass.getDeclaredConstructor().newInstance();
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				if (f == null || cursor.isNull(i))
					continue;
				Class<?> type = f.getType();
				if (type == int.class || type == Integer.class)
					f.set(vo, cursor.getInt(i));
				else if (type == long.class || type == Long.class)
					f.set(vo, cursor.getLong(i));
				else if (type == double.class || type == Double.class)
					f.set(vo, cursor.getDouble(i));
				else if (type == boolean.class)
					f.set(vo, cursor.getInt(i) != 0);
				else if (type == byte[].class)
					f.set(vo, cursor.getBlob(i));
				else
					f.set(vo, cursor.getString(i));
			}
			return vo;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
