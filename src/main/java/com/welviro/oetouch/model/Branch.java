/*
 * Describes one branch that travels both as JSON and as a Parcelable. The class extends
 * JsonParcelable and gets its CREATOR from that class's createCreator. Opening hours are free text
 * in two strings, one for weekdays and one for weekends. BranchList is the wrapper the SDK reads
 * through ItemsResult.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A branch of the supplier, with its address, phone, opening hours and location. Latitude and
 * longitude are boxed and stay null when the server has no coordinates.
 */
public class Branch extends JsonParcelable {

    @JsonIgnore
    public static final Parcelable.Creator<Branch> CREATOR = createCreator(Branch.class);

    private String name;
    /**
     * Held by reference; use Address.copy when an independent address is needed.
     */
    private Address address;
    private String phone;
    private String weekdayHours;
    private String weekendHours;
    /**
     * Check both coordinates for null before use, for example before placing a map marker, because
     * unboxing null throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWeekdayHours() {
        return weekdayHours;
    }

    public void setWeekdayHours(String weekdayHours) {
        this.weekdayHours = weekdayHours;
    }

    public String getWeekendHours() {
        return weekendHours;
    }

    public void setWeekendHours(String weekendHours) {
        this.weekendHours = weekendHours;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * getItems and getBranches return the same list.
     */
    public static class BranchList implements ItemsResult<Branch> {

        /**
         * Null until set; getItems then returns null.
         */
        private List<Branch> branches;

        public List<Branch> getBranches() {
            return branches;
        }

        public void setBranches(List<Branch> branches) {
            this.branches = branches;
        }

        @Override
        public List<Branch> getItems() {
            return branches;
        }
    }
}
