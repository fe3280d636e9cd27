// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.field;

import android.content.ContentValues;

public class DoubleField extends DataField<Double> {
	public DoubleField() {
		super("double", 0.0);
	}

	@Override
	public void put(ContentValues values, String key) {
		values.put(key, get());
	}
}
