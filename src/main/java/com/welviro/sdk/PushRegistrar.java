/*
 * Registers the device for push messages and keeps the token in the shared settings. register
 * first checks Google Play services, then compares the stored registration id and the version it
 * was saved under with the installed app's version code. Only when the id is missing or the
 * versions differ does it start a RegisterTask. That task fetches a token off the main thread,
 * shows a dialog with the error message if the fetch throws, and then on the main thread stores
 * the token with the version and hands it to the session.
 */
package com.welviro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.StringUtils;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

public class PushRegistrar {

    public static void register(AppCompatActivity activity, String senderId) {
        if (checkPlayServices(activity))  {
            SettingsCache settings = SdkSetup.getSettings();
            String registrationId = settings.getPushRegistrationId();
            int lastVersion = settings.getPushVersion();
            int appVersion = getAppVersionCode(activity);

            // Example: a token saved under version 4, with the app now at version 5, starts a new
            // task; a first run finds the default empty id and version -1.
            if (StringUtils.isAnyBlank(registrationId) || lastVersion != appVersion) {
                RegisterTask task = new RegisterTask(activity, senderId, appVersion);
                task.execute();
            }
        }
    }

    private static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int resultCode = instance.isGooglePlayServicesAvailable(activity);

        // 0 means the services are available
        if (resultCode != 0) {
            // A user-resolvable result shows the library's error dialog, with 9000 passed as its
            // request code; either way registration is skipped.
            if (instance.isUserResolvableError(resultCode))
                instance.showErrorDialogFragment(activity, resultCode, 9000);
            else
                System.err.println("Error checking google play services");

            return false;
        }

        return true;
    }

    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so this becomes an unchecked exception
            // rather than a fallback value.
            throw new RuntimeException("Error getting package information");
        }
    }

    private static class RegisterTask extends AsyncTask<Void, String, String> {
        private final AppCompatActivity activity;
        private final String senderId;
        private final int appVersion;

        public RegisterTask(AppCompatActivity activity, String senderId, int appVersion) {
            this.activity = activity;
            this.senderId = senderId;
            this.appVersion = appVersion;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchToken(params);
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            OptionDialogFragment.newYesNoDialog(activity.getSupportFragmentManager(), -1, messages[0], "PUSH_ERROR");
        }

        @Override
        protected void onPostExecute(String token) {
            saveToken(token);
        }

        protected String fetchToken(Void... params) {
            String msg;
            try {
                com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(activity);
                msg = instanceID.getToken(senderId, "GCM");
            }
            catch (IOException ex) {
                // A failed fetch returns null, which onPostExecute still passes to saveToken.
                msg = null;
                publishProgress(ex.getMessage());
            }

            return msg;
        }

        protected void saveToken(String token) {
            SdkSetup.getSettings().setPushRegistration(token, appVersion);
            NovoSession.getInstance().setDeviceToken(activity, token);
        }
    }
}
