// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.field;

import android.content.ContentValues;

public class IntegerField extends DataField<Integer> {
	public IntegerField() {
		super("integer", 0);
	}

	@Override
	public void put(ContentValues values, String key) {
		values.put(key, get());
	}
}
