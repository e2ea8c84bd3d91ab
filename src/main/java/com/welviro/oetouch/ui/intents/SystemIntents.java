package com.welviro.oetouch.ui.intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.io.File;
import java.util.List;

/**
 * System intents are intents that are handled by the built in Android apps.
 */
public class SystemIntents {
    /**
     * Creates and initializes the intent for dialing a customer
     * @param context current activity context
     * @param phone phone number to dial
     * @return intent used to dial customer
     */
    public static Intent createDialIntent(Context context, String phone) {
        Intent intent = null;

        // Returns null when no activity handles ACTION_DIAL. The number is appended unencoded,
        // e.g. "tel:555-0100".
        if (canHandleIntent(context, Intent.ACTION_DIAL)) {
            Uri phoneUri = Uri.parse("tel:" + phone);
            intent = new Intent(Intent.ACTION_DIAL, phoneUri);
        }

        return intent;
    }

    /**
     * Creates and initializes the intent for emailing a customer
     * @param email customer's email address
     * @param subject email subject
     * @param body email body
     * @return Intent used to email customer
     */
    public static Intent createEmailIntent(String email, String subject, String body) {
        return createEmailIntentWithStream(email, subject, body, null);
    }

    /**
     * Creates and initializes an intent for emailing a customer and provides an image attachment.
     * @param email customer's email address
     * @param subject email subject
     * @param body email body
     * @param stream image attachment to include (optional, can be null)
     * @return Intent used to email customer
     */
    public static Intent createEmailIntentWithStream(String email, String subject, String body, Uri stream) {
        // Blank email, subject and body are left out rather than sent as empty extras.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");

        //Note: These can have multiple values
        if (!StringUtils.isAnyBlank(email)) {
            // EXTRA_EMAIL must be a String array, even for a single recipient.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }

        if (!StringUtils.isAnyBlank(subject)) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (!StringUtils.isAnyBlank(body)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        if (stream != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, stream);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return emailIntent;
    }

    /**
     * Creates and initializes an intent for taking a picture.
     * @param context The activity context.
     * @param photoURI The URI to save the capture photo to.
     * @return The resulting intent. Null if no intent is available to take the photo
     * or the URI passed in was null.
     */
    public static Intent createImageCaptureIntent(Context context, Uri photoURI) {
        Intent imageCaptureIntent = null;
        // A null URI or a missing camera handler yields null. The captured photo is written to
        // photoURI.
        if (photoURI != null && canHandleIntent(context, MediaStore.ACTION_IMAGE_CAPTURE)) {
            imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getShareableUri(context, photoURI));
            imageCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        return imageCaptureIntent;
    }

    /**
     * Other apps are handed a file of this app as a content Uri of the app's FileProvider
     * ("<package>.fileprovider", res/xml/file_paths.xml); other Uris are returned as they are.
     */
    public static Uri getShareableUri(Context context, Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
        }
        return uri;
    }

    /**
     * Determines if there are any handlers available for the given intent action.
     * @param context Application context to check for intent handlers in.
     * @param action Intent action to check for handlers.
     * @return True if the intent action has a handler.
     */
    public static boolean canHandleIntent(Context context, String action) {
        // Only the action is set on the probe intent, with no data or type.
        Intent intent = new Intent(action);

        // MATCH_DEFAULT_ONLY limits results to activities declaring CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> handlers = context.getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return CollectionUtils.isNotEmpty(handlers);
    }
}
