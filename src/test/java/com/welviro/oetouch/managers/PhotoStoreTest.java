/*
 * Checks the photo history store against real files. Two saved photos are listed newest first, a
 * sent time is recorded on one of them, and deleting a photo also removes its file from disk.
 */
package com.welviro.oetouch.managers;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welviro.sdk.loader.LoadResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import static com.welviro.oetouch.ui.SignedInApp.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoStoreTest {
    /**
     * A temporary folder gives real files, so the test can check on disk that a delete removed one
     * file and kept the other.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The photo history job: photos are listed newest first, a sent time is kept, a delete also removes the file. */
    @Test
    public void photosAreListedNewestFirstAndDeletedWithTheirFiles() throws Exception {
        File first = folder.newFile("IMG_1.jpg");
        File second = folder.newFile("IMG_2.jpg");
        long firstId = load(PhotoStore.savePhotoTask(Uri.fromFile(first))).<Long>getData();
        // A short pause makes the two saves differ in time, so the newest-first order is fixed.
        Thread.sleep(5);
        long secondId = load(PhotoStore.savePhotoTask(Uri.fromFile(second))).<Long>getData();

        Date sent = new Date(1700000000000L);
        assertTrue(load(PhotoStore.updateSentTimeTask(firstId, sent)).isSuccess());

        // loadInBackground runs the loader's query directly on the test thread and returns its
        // cursor.
        Cursor photos = ((android.support.v4.content.CursorLoader) PhotoStore.createPhotosLoader(context)).loadInBackground();
        assertEquals(2, photos.getCount());
        photos.moveToFirst();
        assertEquals(secondId, photos.getLong(0));
        assertEquals(Uri.fromFile(second).toString(), photos.getString(1));
        // Column 4 holds the sent time and is null for a photo never marked sent.
        assertTrue(photos.isNull(4));
        photos.moveToNext();
        assertEquals(firstId, photos.getLong(0));
        assertEquals(sent.getTime(), photos.getLong(4));
        photos.close();

        LoadResult deleted = load(PhotoStore.deletePhotosTask(Collections.singletonList(secondId)));
        assertTrue(deleted.isSuccess());
        // The deleted photo's file is gone while the other photo's file is untouched.
        assertFalse(second.exists());
        assertTrue(first.exists());
        Cursor left = ((android.support.v4.content.CursorLoader) PhotoStore.createPhotoLoader(context, secondId)).loadInBackground();
        // The row for the deleted id is gone too, so a single-photo loader finds nothing.
        assertEquals(0, left.getCount());
        left.close();
    }
}
