/*
 * Describes a drill entry by id, description and sub-drill count, parcelable through the creator
 * built from the class, and wraps lists of drills as an ItemsResult in DrillList.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Drill extends JsonParcelable {
	
    @JsonIgnore
    public final static Parcelable.Creator<Drill> CREATOR = createCreator(Drill.class);

    private String id;
    private String description;
    /**
     * Boxed, so it is null rather than 0 until set.
     */
    private Integer subDrillCount;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getSubDrillCount() {
		return subDrillCount;
	}
	public void setSubDrillCount(Integer subDrillCount) {
		this.subDrillCount = subDrillCount;
	}
	
	@Override
	public String toString() {
		// Returns the description, so any view that renders items by toString shows it, and null
		// when none is set.
		return description;
	}
	
    public static class DrillList implements ItemsResult<Drill> {
    	
    	private List<Drill> drills;
    	
		public List<Drill> getDrills() {
			return drills;
		}

		public void setDrills(List<Drill> drills) {
			this.drills = drills;
		}

		@Override
		public List<Drill> getItems() {
			return drills;
		}
    	
    }
   
}
