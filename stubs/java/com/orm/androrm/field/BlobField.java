// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.field;

import android.content.ContentValues;

public class BlobField extends DataField<byte[]> {
	public BlobField() {
		super("blob", null);
	}

	@Override
	public void put(ContentValues values, String key) {
		values.put(key, get());
	}
}
