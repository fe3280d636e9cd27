// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.ContentValues;
import android.content.Context;

import com.orm.androrm.field.DataField;

/** A row of the table named after the subclass; its non-null field objects are the columns. */
public abstract class Model {
	static final String PK = "mId";

	public boolean save(Context context) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, DataField<?>> column : columns(this).entrySet())
			column.getValue().put(values, column.getKey());
		return DatabaseAdapter.getInstance(context).getDBHelper().db()
				.insert(DatabaseBuilder.getTableName(getClass()), null, values) != -1;
	}

	static Map<String, DataField<?>> columns(Model model) {
		Map<String, DataField<?>> columns = new LinkedHashMap<String, DataField<?>>();
		for (Class<?> c = model.getClass(); c != Model.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && DataField.class.isAssignableFrom(f.getType())) {
					f.setAccessible(true);
					try {
						DataField<?> value = (DataField<?>) f.get(model);
						if (value != null)
							columns.put(f.getName(), value);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
		return columns;
	}
}
