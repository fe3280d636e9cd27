/*
 * Holds a menu entry's name and type, plus an optional report id and picture value set by the
 * longer constructor.
 */
package com.example.oa.vo;

public class MenuEntityVo
{
	
	public static final int TYPE = 1;

	private String entityName;
	
	private int entityType;
	
	/**
	 * Stays -1 unless the four-argument constructor or setInfoReportId sets it.
	 */
	private int infoReportId = -1;
	
	private String infoTypePic;
	
	public MenuEntityVo(String entityName,int entityType)
	{
		this.entityName = entityName;
		this.entityType = entityType;
	}
	
	public MenuEntityVo(String entityName,int entityType,int id,String infoPic)
	{
		// Delegates name and type to the two-argument constructor, then sets the extra fields.
		this(entityName,entityType);
		this.infoReportId = id;
		this.infoTypePic = infoPic;
	}
	
	public String getEntityName()
	{
		return entityName;
	}

	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
	}

	public int getEntityType()
	{
		return entityType;
	}

	public void setEntityType(int entityType)
	{
		this.entityType = entityType;
	}
	
	public int getInfoReportId()
	{
		return infoReportId;
	}

	public void setInfoReportId(int infoReportId)
	{
		this.infoReportId = infoReportId;
	}

	/**
	 * Parses infoTypePic as an int and returns -1 on any failure: "3" gives 3, while null or "a"
	 * throw inside parseInt and give -1.
	 */
	public int getInfoTypePic()
	{
		int num = -1;
		try {
			num = Integer.parseInt(infoTypePic);
		}catch(Exception e) {}
		return num;
	}

	public void setInfoTypePic(String infoTypePic)
	{
		this.infoTypePic = infoTypePic;
	}
}
