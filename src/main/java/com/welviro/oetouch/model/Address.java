/*
 * Mutable holder of five address strings, all null until set. Nothing validates or formats them.
 * copy gives an independent object, so one can be changed without the other; sharing the String
 * values is enough because Java strings are immutable.
 */
package com.welviro.oetouch.model;

/**
 * A postal address, as the account API sends it for users, customers, branches and contacts.
 */
public class Address {
    private String addressLine1;
    private String addressLine2;
    private String locality;
    private String region;
    private String postalCode;

    /** Returns a copy of the given address, or null for null. */
    public static Address copy(Address other) {
        if (other == null)
            return null;

        Address address = new Address();
        // Every field must be listed here, or copies of an address will silently lose any field
        // added later.
        address.addressLine1 = other.addressLine1;
        address.addressLine2 = other.addressLine2;
        address.locality = other.locality;
        address.region = other.region;
        address.postalCode = other.postalCode;
        return address;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
