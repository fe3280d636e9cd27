/*
 * Carries a person's name, department, position and portrait URL for the side menu. The first
 * three are fixed at construction, and only the portrait URL can be replaced later. The class is
 * not Serializable, unlike the other value objects here.
 */
package com.example.oa.vo;

/**
 * 侧边菜单顶部的个人信息
 */
public class PersonalMenuVo
{

	private String name;

	private String department;

	private String position;

	private String portraitUrl;

	public PersonalMenuVo(String name, String department, String position, String portraitUrl)
	{
		this.name = name;
		this.department = department;
		this.position = position;
		this.portraitUrl = portraitUrl;
	}

	public String getName()
	{
		return name;
	}

	public String getDepartment()
	{
		return department;
	}

	public String getPosition()
	{
		return position;
	}

	public String getPortraitUrl()
	{
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl)
	{
		this.portraitUrl = portraitUrl;
	}
}
