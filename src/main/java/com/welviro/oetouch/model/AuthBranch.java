/*
 * Pairs a branch id with a default flag; nothing here stops several branches in a list from being
 * flagged.
 */
package com.welviro.oetouch.model;

/**
 * A branch the user may order from; one of them is flagged as the default.
 */
public class AuthBranch {

    private String id;
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
