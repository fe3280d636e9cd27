/*
 * Serializable department row used when choosing a notice range. isCheck records the selection; it
 * has a getter but no setter, so it is written through the public field.
 */
package com.example.oa.vo;

import java.io.Serializable;

/**
 * 部门(表noticedepm)，用于选择范围
 */
public class DepmItemVo implements Serializable
{

	/**
	 * A fixed serialVersionUID keeps earlier serialized forms readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public int depmId;

	public String name;

	public boolean isCheck;

	public int getDepmId()
	{
		return depmId;
	}

	public void setDepmId(int depmId)
	{
		this.depmId = depmId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isCheck()
	{
		return isCheck;
	}
}
