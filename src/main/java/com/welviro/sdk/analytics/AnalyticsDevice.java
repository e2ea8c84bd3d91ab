/*
 * Describes the device an analytics item came from: an installation id, a phone-or-tablet code, an
 * OS code and the OS release string. The tracker calls currentDevice for each item it sends,
 * passing the session's app id.
 */
package com.welviro.sdk.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.welviro.sdk.NovoInstallation;
import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsDevice {
    /**
     * Integer codes written into the JSON; Android is the only OS code defined here.
     */
    public static final int OS_TYPE_ANDROID = 1;
    public static final int DEV_TYPE_PHONE = 0;
    public static final int DEV_TYPE_TABLET = 1;

    private String deviceId;
    private Integer deviceType;
    private Integer osType;
    private String osVersion;

    public static AnalyticsDevice currentDevice(Context context, String appId) {
        AnalyticsDevice device = new AnalyticsDevice();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The device is identified by the installation id stored for this app id.
        device.deviceId = NovoInstallation.loadInstallationId(appId);
        // Only a telephony phone type of NONE counts as a tablet, so any device reporting a radio
        // phone type is recorded as a phone.
        device.deviceType = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                ? DEV_TYPE_TABLET
                : DEV_TYPE_PHONE;
        device.osType = OS_TYPE_ANDROID;
        device.osVersion = Build.VERSION.RELEASE;

        return device;
    }

    public AnalyticsDevice() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Integer getOsType() {
        return osType;
    }

    public void setOsType(Integer osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
