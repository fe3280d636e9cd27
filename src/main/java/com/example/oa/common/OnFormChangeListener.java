/*
 * Callback contract that answers whether a form has been modified.
 */
package com.example.oa.common;

public interface OnFormChangeListener
{
	/**
	 * 
	 * @return 表单是否被修改。
	 */
	public boolean onFormChange();
}
