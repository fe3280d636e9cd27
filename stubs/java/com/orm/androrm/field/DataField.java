// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.field;

import android.content.ContentValues;

/** A model column's value; the column type is its SQL type. */
public abstract class DataField<T> {
	private final String mType;
	private T mValue;

	protected DataField(String type, T value) {
		mType = type;
		mValue = value;
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}

	public String getType() {
		return mType;
	}

	public abstract void put(ContentValues values, String key);
}
