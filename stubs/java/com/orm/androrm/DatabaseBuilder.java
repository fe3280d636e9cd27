// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm;

import java.util.Locale;

public class DatabaseBuilder {
	public static String getTableName(Class<?> model) {
		return model.getSimpleName().toLowerCase(Locale.US);
	}
}
