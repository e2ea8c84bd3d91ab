/*
 * JSON model that holds a location's identifier and name through getter and setter pairs, with no
 * logic of its own.
 */
package com.welviro.sdk.model;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AuthorizedLocation {
    private String locationId;
    private String name;
    
    public String getLocaionId() {
        return locationId;
    }

    public void setLocaionId(String locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
