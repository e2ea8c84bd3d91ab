package com.welviro.sdk;

/**
 * Licensing outcomes, each tied to a numeric code from 3001 to 3006.
 */
public enum LicenseStatus {
    NoSubscription(3001),
    MaxDevices(3002),
    UserNotLicensed(3003),
    MaxUserDevices(3004),
    ProductNotLicensed(3005),
    LicenseExpired(3006);

    private final int code;

    LicenseStatus(int code) {
        this.code = code;
    }

    /**
     * The status a licence error code stands for, or null for any other code.
     */
    public static LicenseStatus fromCode(int code) {
        for (LicenseStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
