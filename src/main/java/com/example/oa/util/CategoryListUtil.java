/*
 * Reports whether a category list holds no items at all; groups that have only a name count as
 * empty.
 */
package com.example.oa.util;

import java.util.ArrayList;

public class CategoryListUtil {

	/**
	 * @return 列表为null或各组都没有项
	 */
	public static boolean isEmpty(ArrayList<Category> list) {
		if (list != null) {
			for (Category category : list) {
				if (!category.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}
}
