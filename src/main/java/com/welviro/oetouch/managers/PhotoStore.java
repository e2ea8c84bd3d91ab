/*
 * Stores photo records in a content provider table and keeps the image files in a named album
 * under the public Pictures directory. The cursor loaders read that table, either every row newest
 * first or one row by _id. createPhotoUri makes a file URI for a new image, and savePhotoTask
 * records that URI with the time the task was built. deletePhotosTask removes each image file and
 * then its row, and updateSentTimeTask stamps sent_time on one row. deletePhoto reads the uri
 * column by its position, so the column order in PhotoColumns matters.
 */
package com.welviro.oetouch.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.loader.AsyncLoader;
import com.welviro.sdk.util.CollectionUtils;
import com.usgsainc.oetouch.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoStore
{
    public interface PhotoColumns
    {
        /**
         * Order is fixed: index 1 must stay "uri", because deletePhoto reads that column by
         * position.
         */
        String[] columns = {
            "_id",
            "uri",
            "description",
            "taken_time",
            "sent_time"
        };
    }

    /**
     * Create a loader to get list of photos
     *
     * @param context Context for the query
     * @return Return a cursor loader
     */
    public static Loader<Cursor> createPhotosLoader(Context context)
    {
        // No selection, so every row is returned, newest taken_time first.
        Loader<Cursor> loader = new CursorLoader(context,
                OetContract.Photos.CONTENT_URI,
                PhotoColumns.columns,
                null,
                null,
                "taken_time DESC");
        return loader;
    }

    /**
     * Create a loader to get a single photo for a given id
     *
     * @param context Context for the query
     * @param photoId ID of the photo to query
     * @return Return a cursor loader
     */
    public static Loader<Cursor> createPhotoLoader(Context context, long photoId)
    {
        // The id is bound through the "?" placeholder rather than pasted into the selection
        // string.
        Loader<Cursor> loader = new CursorLoader(context,
                OetContract.Photos.CONTENT_URI,
                PhotoColumns.columns,
                "_id = ?",
                new String[]{Long.toString(photoId)},
                null);
        return loader;
    }

    /**
     * Create a URI for a new photo file
     *
     * @param context Context to get resources and directories from
     * @return Return the new URI, or null if unable to create it
     */
    @SuppressLint("SimpleDateFormat")
    public static Uri createPhotoUri(Context context)
    {
        // Stays null when external storage is not mounted or the album directory cannot be made.
        Uri photoUri = null;
        String albumName = context.getResources().getString(R.string.photos_album_name);

        File picturesDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), albumName);

            // mkdirs returns false for a directory that already exists, so exists() is checked
            // first to accept an existing album.
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                picturesDir = mediaStorageDir;
            }
        }

        if (picturesDir != null)
        {
            // Names have one-second resolution, so two calls in the same second give the same file
            // name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "IMG_" + timeStamp + ".jpg";
            photoUri = Uri.fromFile(new File(picturesDir, imageFileName));
        }

        return photoUri;
    }

    public static com.welviro.sdk.loader.Loader savePhotoTask(Uri photoUri)
    {
        return new InsertPhotoTask(photoUri);
    }

    public static com.welviro.sdk.loader.Loader deletePhotosTask(List<Long> photoIds)
    {
        return new DeletePhotosTask(photoIds);
    }

    public static com.welviro.sdk.loader.Loader updateSentTimeTask(long photoId, Date sentTime)
    {
        ContentValues values = new ContentValues();
        // sentTime must not be null; it is stored as epoch milliseconds, the same form as
        // taken_time.
        values.put("sent_time", sentTime.getTime());
        return new SentTimeUpdateTask(photoId, values);
    }

    private static class InsertPhotoTask extends AsyncLoader<Long>
    {
        private Uri uri;
        private Date takenTime;

        public InsertPhotoTask(Uri uri)
        {
            this.uri = uri;
            // The taken time is captured when the task is created, not when it later runs.
            this.takenTime = new Date();
        }

        @Override
        protected Long buildResult(Context context) throws Exception
        {
            return insertPhoto(context);
        }

        protected Long insertPhoto(Context context) throws Exception
        {
            // -1 is returned when the insert gives back no URI.
            long resultId = -1;
            ContentResolver resolver = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("uri", uri.toString());
            values.put("taken_time", takenTime.getTime());

            Uri resultUri = resolver.insert(OetContract.Photos.CONTENT_URI, values);
            if (resultUri != null)
                resultId = OetContract.Photos.parseId(resultUri);

            return resultId;
        }
    }

    private static class DeletePhotosTask extends AsyncLoader<Void>
    {
        private List<Long> photoIds;

        public DeletePhotosTask(List<Long> photoIds)
        {
            this.photoIds = photoIds;
        }

        @Override
        protected Void buildResult(Context context) throws Exception
        {
            return deletePhotos(context);
        }

        protected Void deletePhotos(Context context) throws Exception
        {
            // A null or empty id list does nothing; an exception from one deletion ends the loop
            // and leaves the later ids in place.
            if (CollectionUtils.isNotEmpty(this.photoIds))
            {
                ContentResolver resolver = context.getContentResolver();
                for (Long photoId : this.photoIds)
                {
                    deletePhoto(photoId, resolver);
                }
            }
            return null;
        }

        private void deletePhoto(long photoId, ContentResolver resolver) throws Exception
        {
            // The row is read before it is deleted so the path of its image file is still known.
            Cursor cursor = resolver.query(
                    OetContract.Photos.CONTENT_URI,
                    PhotoColumns.columns,
                    "_id = ?",
                    new String[]{Long.toString(photoId)},
                    null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String sUri = cursor.getString(1);
                    Uri photoUri = Uri.parse(sUri);
                    // getPath takes the file path from the stored file URI; the result of delete()
                    // is not checked.
                    File photoFile = new File(photoUri.getPath());
                    if (photoFile.exists())
                    {
                        photoFile.delete();
                    }
                }
                cursor.close();
            }

            // The row is deleted even when no row matched the query or the file was already gone.
            resolver.delete(
                    OetContract.Photos.CONTENT_URI,
                    "_id = ?",
                    new String[]{Long.toString(photoId)});
        }
    }

    private static class SentTimeUpdateTask extends AsyncLoader<Void>
    {
        private long photoId;
        private ContentValues values;

        public SentTimeUpdateTask(long photoId, ContentValues values)
        {
            this.photoId = photoId;
            this.values = values;
        }

        @Override
        protected Void buildResult(Context context) throws Exception
        {
            return updateSentTime(context);
        }

        protected Void updateSentTime(Context context) throws Exception
        {
            ContentResolver resolver = context.getContentResolver();
            // Only the row with this id is updated; if no row has that id, nothing changes.
            resolver.update(OetContract.Photos.CONTENT_URI,
                    this.values,
                    "_id = ?",
                    new String[]{Long.toString(this.photoId)});
            return null;
        }
    }
}
