/*
 * Contract for items that expose a numeric report type and a title.
 */
package com.example.oa.common;

public interface InfoReportInf
{
	/**
	 * 获取数据类型。
	 */
	public int getReportType();
	
	/**
	 * 获取信息报备标题。
	 */
	public String getReportTitle();
}
