/*
 * Treats the device as an emulator when the build fingerprint contains "generic", in any letter
 * case.
 */
package com.welviro.sdk.util;

import android.os.Build;

public abstract class DeviceUtil {

    public static boolean isEmulator() {
        return StringUtils.containsIgnoreCase(Build.FINGERPRINT, "generic");
    }
}
