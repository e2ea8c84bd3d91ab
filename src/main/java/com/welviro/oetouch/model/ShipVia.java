/*
 * Holds one shipping method: an id, a description and a flag for whether it may override the
 * shipping branch. User keeps a list of these as its valid ship vias.
 */
package com.welviro.oetouch.model;

public class ShipVia
{
	private String id;
	private String description;
	private boolean canOverrideShipBranch;
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public boolean getCanOverrideShipBranch()
	{
		return canOverrideShipBranch;
	}
	public void setCanOverrideShipBranch(boolean canOverrideShipBranch)
	{
		this.canOverrideShipBranch = canOverrideShipBranch;
	}
	
}
