/*
 * Registers this app install on the server under /productInstallations and keeps that record
 * current. A per-app installation id is stored in SdkSetup settings under the appId key.
 * registerInstallation either makes a new id and posts a new record, or hands off to
 * syncInstallation. syncInstallation looks the record up, then updates it with current device and
 * app details or creates one. A push token held in a static field is carried into each create and
 * update. Posts and puts are sent with no callback.
 */
package com.welviro.sdk;

import android.content.Context;
import android.os.Build;

import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.ResponseHandlers;
import com.welviro.sdk.util.AppInfo;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.DeviceUtil;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class NovoInstallation {

    private static final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Last device token seen in this process, shared by every call. It is set by
     * updateDeviceToken, or copied from the server record in updateInstallation when none is
     * known.
     */
    private static String cachedDeviceToken;

    @JsonModel
    public static class InstallationInfo {
        /**
         * Server record id, mapped from the "_id" JSON property; it is used as the path segment on
         * update.
         */
        @JsonProperty("_id")
        public String id;

        public String name;
        public String model;
        public String modelDescription;
        public String systemName;
        public String systemVersion;
        public String appVersion;
        public String sdkVersion;
        public String deviceToken;

        public String userId;
        public InstallationUser user;

        public String installationId;
        public String appId;
    }

    @JsonModel
    public static class InstallationUser {
        public String username;
        public String email;
        public String name;
        public InstallationAlias alias;
        public int userType;
    }

    @JsonModel
    public static class InstallationAlias {
        public String userId;
        public String username;
    }


    /**
     * Does nothing on emulators, for a null user, for a blank user id, or for anonymous or
     * reserved users. With no stored id, a fresh one is made and a record is created directly
     * without a lookup; otherwise the existing record is looked up first.
     */
    public static void registerInstallation(final Context context, final String appId, final NovoUser user) {
        if (!DeviceUtil.isEmulator() && user != null && !StringUtils.isAnyBlank(user.getUserId()) && !user.isAnonymousUser() && !user.isReservedUser()) {

            String installationId = loadInstallationId(appId);

            if (installationId == null) {
                installationId = createInstallationId(appId);
                createInstallation(context, user, appId, installationId);
            } else {
                syncInstallation(context, user, appId);
            }
        }
    }

    /**
     * Does no user or emulator checks of its own, so user must be non-null. A failed query and an
     * empty result both lead to creating a record.
     */
    public static void syncInstallation(final Context context, final NovoUser user, final String appId) {
        syncing.set(true);
        String installationId = loadInstallationId(appId);
        if (installationId == null) {
            installationId = createInstallationId(appId);
        }

        final String finalInstallationId = installationId;
        PlatformCall.execute(context, installationQuery(appId, user.getUserId(), installationId), new Callback<List<InstallationInfo>, Exception>() {
            @Override
            public void accept(List<InstallationInfo> installationInfos, Exception e) {
                if (e == null) {
                    if (CollectionUtils.isEmpty(installationInfos)) {
                        createInstallation(context, user, appId, finalInstallationId);
                    } else {
                        updateInstallation(context, installationInfos.get(0));
                    }
                } else {
                    createInstallation(context, user, appId, finalInstallationId);
                }
            }
        });
    }

    /**
     * Matches a record on app, user and installation id together.
     */
    private static Request<List<InstallationInfo>> installationQuery(final String appId, String userId, String installationId){
        return new Request<List<InstallationInfo>>(Request.HttpMethod.GET, "/productInstallations", ResponseHandlers.forListOf(InstallationInfo.class))
                .addQueryParameter("appId", appId)
                .addQueryParameter("userId", userId)
                .addQueryParameter("installationId", installationId);
    }

    /**
     * The id is stored with the appId itself as the key; null means no id has been made for this
     * app yet.
     */
    public static String loadInstallationId(String appId) {
        return SdkSetup.getSettings().getValue(appId);
    }

    private static String createInstallationId(String appId) {
        String id;
        // Emulators get a fixed id that is not saved, so loadInstallationId keeps returning null
        // for them.
        if (DeviceUtil.isEmulator()) {
            id = "00000000-0000-0000-000000000000";
        } else {
            id = UUID.randomUUID().toString();
            SdkSetup.getSettings().setValue(appId, id);
        }
        return id;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Builds a full record from Build fields, the app version and the user's profile and alias,
     * then posts it. No callback is given, so the response and any error are not seen here.
     */
    private static void createInstallation(Context context, NovoUser user, String appId, String installationId) {
        syncing.set(true);

        final InstallationInfo info = new InstallationInfo();
        info.model = getDeviceModel();
        info.modelDescription = Build.MANUFACTURER + " - " + Build.BRAND;
        info.systemName = Build.VERSION.CODENAME;
        info.systemVersion = Build.VERSION.RELEASE;
        info.name = Build.MODEL;

        info.installationId = installationId;
        info.appId = appId;

        info.userId = user.getUserId();
        info.appVersion = AppInfo.getAppVersion(context).versionName;
        info.sdkVersion = "2.2";

        info.user = new InstallationUser();
        info.user.username = user.getUsername();
        info.user.email = user.getEmail();
        info.user.name = user.getName();

        info.user.alias = new InstallationAlias();
        // userType holds the numeric code of the user's type.
        info.user.userType = user.getUserType().getCode();
        info.user.alias.username = user.getAlias();
        info.user.alias.userId = user.getIdentity();

        // The token is included only when one is already known; otherwise the field stays null.
        if (!StringUtils.isAnyBlank(cachedDeviceToken)) {
            info.deviceToken = cachedDeviceToken;
        }
        Request<Void> request = Request.post("/productInstallations", Void.class).setBody(info);
        PlatformCall.execute(context, request, null);
    }

    /**
     * Runs only off emulators and only when the token differs from the cached one; a null cache
     * counts as different. The cache is updated before the lookup, so a later create carries the
     * new token even if no record exists yet. With no stored installation id, nothing is sent.
     * user must be non-null.
     */
    public static void updateDeviceToken(final Context context, String token, final String appId, final NovoUser user) {
        if (!DeviceUtil.isEmulator() && ((NovoInstallation.cachedDeviceToken != null && !NovoInstallation.cachedDeviceToken.equals(token)) || NovoInstallation.cachedDeviceToken == null)) {
            NovoInstallation.cachedDeviceToken = token;
            final String installationId = loadInstallationId(appId);
            if (!StringUtils.isAnyBlank(installationId)) {
                PlatformCall.execute(context, installationQuery(appId, user.getUserId(), installationId), new Callback<List<InstallationInfo>, Exception>() {
                    @Override
                    public void accept(List<InstallationInfo> installationInfos, Exception error) {
                        if (error == null) {
                            if (CollectionUtils.isNotEmpty(installationInfos)) {
                                updateInstallation(context, installationInfos.get(0));
                            }
                        } else {
                            // Lookup errors are only printed; the cached token stays updated.
                            error.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes app, OS, SDK and device fields on the fetched record and sends PUT
     * /productInstallations/{id}.
     */
    private static void updateInstallation(Context context, InstallationInfo installInfo) {
        installInfo.appVersion = AppInfo.getAppVersion(context).versionName;
        installInfo.systemVersion = Build.VERSION.RELEASE;
        installInfo.sdkVersion = "2.2";
        installInfo.model = Build.MODEL;
        installInfo.modelDescription = Build.MANUFACTURER + " - " + Build.BRAND;
        installInfo.name = Build.MODEL;

        // A known local token overwrites the server's. Otherwise the server's token, even if
        // blank, becomes the cached one.
        if (!StringUtils.isAnyBlank(cachedDeviceToken)) {
            installInfo.deviceToken = cachedDeviceToken;
        } else {
            cachedDeviceToken = installInfo.deviceToken;
        }
        Request<InstallationInfo> request = Request.put("/productInstallations", InstallationInfo.class).appendPath(installInfo.id).setBody(installInfo);
        PlatformCall.execute(context, request, null);
    }
}
