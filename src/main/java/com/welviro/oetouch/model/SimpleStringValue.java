/*
 * Wraps one string in an object that can be made empty and filled through its setter, or built
 * with the value at once.
 */
package com.welviro.oetouch.model;

/**
 * A request body holding a single string value.
 */
public class SimpleStringValue {

    private String value;

    public SimpleStringValue() {
    }

    public SimpleStringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
