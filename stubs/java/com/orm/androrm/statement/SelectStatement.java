// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm.statement;

import com.orm.androrm.Limit;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;

/** SELECT over one table; each setter replaces its earlier value. */
public class SelectStatement {
	private String mColumns = "*";
	private String mTable;
	private Where mWhere;
	private OrderBy mOrderBy;
	private Limit mLimit;

	public void select(String columns) {
		mColumns = columns;
	}

	public void from(String table) {
		mTable = table;
	}

	public void where(Where where) {
		mWhere = where;
	}

	public void orderBy(OrderBy orderBy) {
		mOrderBy = orderBy;
	}

	public void limit(Limit limit) {
		mLimit = limit;
	}

	public String[] getArgs() {
		return mWhere == null ? null : mWhere.getArgs();
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder("SELECT " + mColumns + " FROM `" + mTable + "`");
		if (mWhere != null && mWhere.toString().length() > 0)
			sql.append(" WHERE ").append(mWhere);
		if (mOrderBy != null)
			sql.append(" ORDER BY ").append(mOrderBy);
		if (mLimit != null)
			sql.append(" LIMIT ").append(mLimit);
		return sql.toString();
	}
}
