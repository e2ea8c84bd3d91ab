/*
 * Pairs an id with a UPC code string, both held as plain settable fields.
 */
package com.welviro.oetouch.model;

public class UPC
{
	private String id;
	private String code;
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getCode()
	{
		return code;
	}
	public void setCode(String code)
	{
		this.code = code;
	}
}
