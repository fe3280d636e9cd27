// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm;

import java.util.ArrayList;
import java.util.List;

import com.orm.androrm.statement.Statement;

/** Conditions joined by AND/OR, with their values as bind arguments. */
public class Where {
	private final StringBuilder mSql = new StringBuilder();
	private final List<String> mArgs = new ArrayList<String>();

	public Where and(Statement statement) {
		return add(" AND ", statement);
	}

	public Where and(String key, int value) {
		return and(new Statement(key, value));
	}

	public Where or(Statement statement) {
		return add(" OR ", statement);
	}

	private Where add(String operator, Statement statement) {
		if (mSql.length() > 0)
			mSql.append(operator);
		mSql.append(statement);
		mArgs.add(statement.getValue());
		return this;
	}

	public String[] getArgs() {
		return mArgs.toArray(new String[mArgs.size()]);
	}

	@Override
	public String toString() {
		return mSql.toString();
	}
}
