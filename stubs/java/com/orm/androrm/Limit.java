// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm;

public class Limit {
	private final int mLimit;

	public Limit(int limit) {
		mLimit = limit;
	}

	@Override
	public String toString() {
		return String.valueOf(mLimit);
	}
}
