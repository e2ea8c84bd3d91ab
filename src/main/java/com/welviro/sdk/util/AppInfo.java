/*
 * Reads the app's own version name and code from the PackageManager and returns them as an
 * immutable AppVersion that only getAppVersion can build.
 */
package com.welviro.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppInfo {

    public static class AppVersion {

        public final String versionName;
        public final int versionCode;

        private AppVersion(String versionName, int versionCode) {
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    public static AppVersion getAppVersion(Context context) {
        AppVersion appVersion;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = new AppVersion(pinfo.versionName, pinfo.versionCode);
        } catch (Exception e) {
            appVersion = new AppVersion("Unknown", 0);
        }
        return appVersion;
    }
}
