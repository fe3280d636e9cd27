// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm;

/** "-col" sorts descending, "+col" or "col" ascending. */
public class OrderBy {
	private final String mSql;

	public OrderBy(String column) {
		boolean desc = column.startsWith("-");
		if (desc || column.startsWith("+"))
			column = column.substring(1);
		mSql = "`" + column + "`" + (desc ? " DESC" : " ASC");
	}

	@Override
	public String toString() {
		return mSql;
	}
}
