/*
 * Holds one group of a sectioned list as a name plus items, and getItem and getItemCount treat the
 * name as entry 0 so an adapter can flatten groups into rows. The editing methods take item
 * indices without that offset. With two items, getItemCount is 3, getItem(1) is the first item,
 * and setItem(0, x) replaces that same item. Serializing also requires every added item to be
 * Serializable.
 */
package com.example.oa.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 分组列表中的一组：第0项为组名，其后为组内各项
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mCategoryName;

	private ArrayList<Object> mCategoryItem = new ArrayList<Object>();

	public Category(String categoryName) {
		this.mCategoryName = categoryName;
	}

	public String getmCategoryName() {
		return mCategoryName;
	}

	public void addItem(Object item) {
		mCategoryItem.add(item);
	}

	/**
	 * @param index 组内项的下标，不含组名
	 */
	public void addItem(int index, Object item) {
		mCategoryItem.add(index, item);
	}

	/**
	 * @param index 组内项的下标，不含组名
	 */
	public void setItem(int index, Object item) {
		mCategoryItem.set(index, item);
	}

	/**
	 * @param index 组内项的下标，不含组名
	 */
	public void removeItem(int index) {
		mCategoryItem.remove(index);
	}

	/**
	 * @param index 0为组名，之后为组内各项
	 */
	public Object getItem(int index) {
		if (index == 0) {
			return mCategoryName;
		}
		return mCategoryItem.get(index - 1);
	}

	/**
	 * @return 项数，含组名
	 */
	public int getItemCount() {
		return mCategoryItem.size() + 1;
	}

	/**
	 * @return 组内没有项(不计组名)
	 */
	public boolean isEmpty() {
		return mCategoryItem.isEmpty();
	}
}
