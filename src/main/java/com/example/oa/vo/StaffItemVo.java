/*
 * Holds one staff member's id, name, position, department, role, contact, portrait URL and an
 * isCheck flag as public serializable fields.
 */
package com.example.oa.vo;

import java.io.Serializable;

public class StaffItemVo implements Serializable
{

	public static final int TYPE = 1;

	private static final long serialVersionUID = 1L;

	public int staffId;
	
	public String name;
	
	public String positionName;
	
	public int depmId;
	
	public String depmName;
	
	public int role;
	
	public String mobile;
	
	public String account;
	
	public String portraitUrl;
	
	public boolean isCheck;

}
