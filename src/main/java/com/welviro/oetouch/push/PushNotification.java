/*
 * Carries one push message as a type, a message text and an extra string, and passes it between
 * components as a Parcelable. Instances come from fromIntent for incoming messages or from
 * fromError for send errors. The type string is mapped to the enum by a case-insensitive match,
 * and anything missing or unrecognised becomes Unknown. writeToParcel and fromParcel must keep the
 * same order of three strings: the type value, then the message, then the extra.
 */
package com.welviro.oetouch.push;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class PushNotification implements Parcelable {

    public static Creator<PushNotification> CREATOR = new Creator<PushNotification>() {
        @Override
        public PushNotification createFromParcel(Parcel src) {
            return fromParcel(src);
        }

        @Override
        public PushNotification[] newArray(int size) {
            return new PushNotification[size];
        }
    };

    public enum NotificationType {
        Campaign("campaign"),
        Error("error"),
        /**
         * Its value is also what writeToParcel writes for this type, and typeFromString maps it
         * back to Unknown through the same case-insensitive match.
         */
        Unknown("<unknown>");

        private String value;

        private NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public boolean matches(String value) {
            // Case-insensitive, so "CAMPAIGN" and "campaign" both match Campaign; a null argument
            // never matches.
            return this.value != null && this.value.equalsIgnoreCase(value);
        }
    }

    private NotificationType type;
    private String message;
    private String extra;

    public NotificationType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.getValue());
        // A null message or extra is written as an empty string, so after a round trip through a
        // Parcel those fields read back as "" rather than null.
        dest.writeString(message != null ? message : "");
        dest.writeString(extra != null ? extra : "");
    }

    @Override
    public String toString() {
        return "Push Notification: { type: " + type + ", message: " + message + ", extra: " + extra + " }";
    }

    private static PushNotification fromParcel(Parcel src) {
        PushNotification notif = new PushNotification();

        notif.type = typeFromString(src.readString());
        notif.message = src.readString();
        notif.extra = src.readString();

        return notif;
    }

    static PushNotification fromIntent(Intent data) {
        PushNotification notif = new PushNotification();

        notif.type = typeFromString(data.getStringExtra("type"));
        notif.message = data.getStringExtra("alert");

        // Only a campaign push carries an extra, read from the campaignId key; for the other types
        // any campaignId in the intent is ignored.
        switch (notif.type) {
            case Campaign:
                notif.extra = data.getStringExtra("campaignId");
                break;
            case Error:
            case Unknown:
                notif.extra = null;
                break;
        }

        return notif;
    }

    static PushNotification fromError(String message) {
        PushNotification notif = new PushNotification();

        notif.type = NotificationType.Error;
        notif.message = message;
        notif.extra = null;

        return notif;
    }

    /**
     * Returns Unknown for null and for any text that matches no value; e.g. "error" gives Error,
     * while "promo" gives Unknown.
     */
    private static NotificationType typeFromString(String value) {
        NotificationType type;

        if (value != null) {
            type = null;
            for (NotificationType t : NotificationType.values()) {
                if (t.matches(value)) {
                    type = t;
                    break;
                }
            }

            if (type == null) {
                type = NotificationType.Unknown;
            }
        } else {
            type = NotificationType.Unknown;
        }

        return type;
    }
}
