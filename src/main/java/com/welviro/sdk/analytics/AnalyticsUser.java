/*
 * Snapshot of the logged-in user's identity for analytics payloads. currentUser copies username,
 * name, email, the numeric user type and the subdomain from NovoUser at call time, and the tracker
 * attaches the result to each item.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.NovoUser;
import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsUser {
    private String username;
    private String email;
    private String name;
    private Integer userType;
    private String subDomain;

    /**
     * Returns null when nobody is logged in, and an item filled at that moment then has no user.
     */
    public static AnalyticsUser currentUser() {
        AnalyticsUser user = null;
        NovoUser currentUser = NovoUser.getCurrentUser();
        if (currentUser != null) {
            user = new AnalyticsUser();
            user.username = currentUser.getUsername();
            user.name = currentUser.getName();
            user.email = currentUser.getEmail();
            // Stores the user type's numeric code and assumes getUserType() returns a non-null
            // value.
            user.userType = currentUser.getUserType().getCode();
            user.subDomain = currentUser.getSubDomain();
        }
        return user;
    }

    public AnalyticsUser() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }
}
