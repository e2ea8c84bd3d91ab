/*
 * Stores SDK settings in a private SharedPreferences file: plain string values, the push
 * registration id with the app version it belongs to, and objects serialized to JSON under keys
 * built from their class's simple name. Opening a cache first removes every stored key that starts
 * with the com.innovo.sdk:User prefix, plus a fixed list of token keys, so each open discards
 * those entries. All writes use apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.welviro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SettingsCache {
    private SharedPreferences prefs;
    private ObjectMapper mapper;

    public static SettingsCache open(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("InnovoSDK", Context.MODE_PRIVATE);
        return new SettingsCache(prefs);
    }

    private SettingsCache(SharedPreferences prefs) {
        this.prefs = prefs;

        JsonFactory jsonFactory = new JsonFactory();
        jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        mapper = new ObjectMapper(jsonFactory);
        // Unknown JSON properties are ignored, so cached JSON with extra fields still loads into
        // the current class.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        clearUserData();
    }

    public String getValue(String key) {
        return prefs.getString(key, null);
    }

    public void setValue(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Defaults are an empty id and version -1 when nothing has been registered.
     */
    public String getPushRegistrationId() {
        return prefs.getString("com.welviro.sdk:PushRegistrationId", "");
    }

    public int getPushVersion() {
        return prefs.getInt("com.welviro.sdk:PushVersion", -1);
    }

    public void setPushRegistration(String id, int pushVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welviro.sdk:PushRegistrationId", id);
        editor.putInt("com.welviro.sdk:PushVersion", pushVersion);
        editor.apply();
    }

    public void cacheObject(Object object) {
        if (object == null)
            return;

        // Null objects are skipped above; a serialization error is only logged and leaves any
        // earlier entry in place.
        String key = cacheKeyFor(object.getClass());
        try {
            String json = mapper.writeValueAsString(object);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, json);
            editor.apply();
        }
        catch (IOException e) {
            Log.e("SDKSettings", "Error caching object: " + key, e);
        }
    }

    public <T> T loadObject(Class<T> type) {
        T value = null;
        String key = cacheKeyFor(type);
        String json = prefs.getString(key, null);

        // A missing, blank or unparseable entry yields null.
        if (!StringUtils.isAnyBlank(json)) {
            try {
                value = mapper.readValue(json, type);
            }
            catch (IOException e) {
                Log.e("SDKSettings", "Error reading cached object: " + key, e);
            }
        }

        return value;
    }

    public void clearObject(Class<?> type) {
        String key = cacheKeyFor(type);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    private String cacheKeyFor(Class<?> type) {
        // Example: a class named Profile maps to com.welviro.sdk:cache:Profile; classes with the
        // same simple name in different packages share one entry.
        return "com.welviro.sdk:cache:" + type.getSimpleName();
    }

    private void clearUserData() {
        List<String> userKeys = new ArrayList<String>();

        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith("com.innovo.sdk:User"))
                userKeys.add(key);
        }

        // Matching keys are gathered first and then removed, together with tokenKeys, in a single
        // edit applied once.
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : userKeys)
            editor.remove(key);

        for (String key : tokenKeys)
            editor.remove(key);

        editor.apply();
    }

    /**
     * Static, so it is filled when the class loads, before the constructor's clearUserData reads
     * it.
     */
    private static final String[] tokenKeys = new String[] {
            "com.innovo.sdk:TokenInformationTokenKey",
            "comm.innovo.sdk:TokenInformationUsernameKey",
            "com.innovo.sdk:TokenInformationSubscriberIdKey",
            "com.innovo.sdk:TokenInformationLicenseCheckDateKey",
            "com.innovo.sdk:TokenInformationAccountIdKey"
    };
}
