// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.field;

import android.content.ContentValues;

public class CharField extends DataField<String> {
	public CharField() {
		super("varchar", null);
	}

	public CharField(int maxLength) {
		super("varchar(" + maxLength + ")", null);
	}

	@Override
	public void put(ContentValues values, String key) {
		values.put(key, get());
	}
}
