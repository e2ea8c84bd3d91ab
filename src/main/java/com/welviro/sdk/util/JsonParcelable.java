/*
 * Makes subclasses Parcelable by writing the whole object into the parcel as a single JSON string,
 * using the SDK's shared Jackson mapper. A subclass exposes a CREATOR built by createCreator with
 * its own class, which reads that string back into that type. Failures in either direction are
 * thrown as IllegalArgumentException.
 */
package com.welviro.sdk.util;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.sdk.SdkSetup;

import java.lang.reflect.Array;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressLint("ParcelCreator")
public class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ObjectMapper mapper = SdkSetup.getMapper();
        String json;
        try {
            // Serializes the runtime subclass, so its properties must be serializable by the
            // mapper.
            json = mapper.writeValueAsString(this);
        } catch (Exception e) {
            throw new IllegalArgumentException("Object is not JSON serializable", e);
        }
        dest.writeString(json);
    }

    protected static <T> Creator<T> createCreator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                ObjectMapper mapper = SdkSetup.getMapper();
                // Reads the single string that writeToParcel wrote, so both sides must stay in
                // step.
                String json = source.readString();
                try {
                    return mapper.readValue(json, type);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Object is not JSON serializable", e);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // Array.newInstance builds an array of the real element type, so the unchecked
                // cast matches what callers get.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
