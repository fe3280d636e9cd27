// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.statement;

/** One condition "key op ?"; the value is bound as a parameter. */
public class Statement {
	private final String mKey;
	private final String mOperator;
	private final String mValue;

	public Statement(String key, Object value) {
		this(key, "=", value);
	}

	public Statement(String key, String operator, Object value) {
		mKey = key;
		mOperator = operator;
		mValue = String.valueOf(value);
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return "`" + mKey + "` " + mOperator + " ?";
	}
}
