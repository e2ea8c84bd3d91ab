/*
 * Carries a shipment's tracking description, type, URL and number. Extending JsonParcelable lets
 * it be passed between Android components as a Parcelable.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ShipmentTrackingInfo extends JsonParcelable
{
	@JsonIgnore
	public static final Parcelable.Creator<ShipmentTrackingInfo> CREATOR = createCreator(ShipmentTrackingInfo.class);

	private String description;
	private String type;
	private String url;
	private String number;
	
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getNumber()
	{
		return number;
	}
	public void setNumber(String number)
	{
		this.number = number;
	}
}
