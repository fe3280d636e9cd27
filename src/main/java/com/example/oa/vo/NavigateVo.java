/*
 * Serializable heading row placed among list items. Its text and isComplete flag are fixed at
 * construction, and the one-argument constructor leaves isComplete false.
 */
package com.example.oa.vo;

import java.io.Serializable;

/**
 * 列表中的分组标题行
 */
public class NavigateVo implements Serializable
{

	private static final long serialVersionUID = 1L;

	private String text;

	/**
	 * 任务列表中"已完成"分组为true
	 */
	private boolean isComplete;

	public NavigateVo(String text)
	{
		this.text = text;
	}

	public NavigateVo(String text, boolean isComplete)
	{
		this(text);
		this.isComplete = isComplete;
	}

	public String getText()
	{
		return text;
	}

	public boolean isComplete()
	{
		return isComplete;
	}
}
