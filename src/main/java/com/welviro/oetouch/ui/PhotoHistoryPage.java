/*
 * Shows saved photos from a cursor loader, lets the user take a new photo with the camera, and
 * deletes the rows the user checks. Capturing runs in stages. capturePhoto reserves a storage Uri
 * and starts the camera. onActivityResult passes the result to onCaptureResult, which writes a
 * downsized copy to a second Uri and queues a save task on the fragment loader manager. onLoaded
 * then reloads the list and opens the new photo's details. Both Uris are fields that are written
 * to the instance state and read back, so they survive the fragment being recreated while the
 * camera is open. Deleting reads ids from column 0 of the cursor and queues a separate task, whose
 * result switches the content host back to the list or to a failure state.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.image.BitmapSaver;
import com.welviro.oetouch.managers.PhotoStore;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoHistoryPage extends BasePageFragment
    implements LoaderManager.LoaderCallbacks, SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener,
        CheckableActionListView.OnCheckableActionListener, FragmentLoaderManager.LoaderListener {

    /**
     * Ids for the cursor loader, the camera request and the two background tasks. The two task ids
     * are told apart in onLoaded. LOADER_ID_PHOTOS and REQUEST_CAPTURE can share 0 because one
     * goes to the LoaderManager and the other to onActivityResult.
     */
    private static final int LOADER_ID_PHOTOS = 0;
    private static final int REQUEST_CAPTURE = 0;
    private static final int TASK_CAPTURE = 1;
    private static final int TASK_DELETE = 2;

    /**
     * Bundle keys for the two Uris, saved as strings in onSaveInstanceState and parsed back in
     * onCreateView.
     */
    private static final String ARG_IMAGE_URI = "captured_uri";
    private static final String ARG_CROP_URI = "cropped_uri";

    @UIOutlet(viewId = R.id.title_view)
    private TextView titleView;
    @UIOutlet(viewId = R.id.list_view)
    private CheckableActionListView listView;
    private SimpleCursorAdapter adapter;
    /**
     * Where the camera writes the full-size photo. It is set by capturePhoto and cleared once the
     * capture result has been handled.
     */
    private Uri capturedUri;
    /**
     * Where onCaptureResult writes the downscaled copy. It is cleared together with capturedUri
     * once the save task is queued.
     */
    private Uri croppedUri;

    //-- BasePageFragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(inflater, container, R.layout.simple_titled_list_checkable, R.id.content_host);

        // Restore Uris saved before fragment destruction

        if (savedInstanceState != null) {
            // A key is present only if its field was non-null when the state was saved, so a
            // missing key leaves the field null.
            String capturedString = savedInstanceState.getString(ARG_IMAGE_URI);
            if (capturedString != null) {
                capturedUri = Uri.parse(capturedString);
            }
            String croppedString = savedInstanceState.getString(ARG_CROP_URI);
            if (croppedString != null) {
                croppedUri = Uri.parse(croppedString);
            }
        }

        // The image loader gets its thumbnail size, 48dp in pixels for this device, before the
        // adapter binds any rows.
        int thumbSize = DisplayUtil.dpToPx(48, getActivity());
        getImageLoader().setImageSize(thumbSize);

        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Checking rows brings up the delete_item_context menu. Its clicks come back through
        // onCheckableActionClick with the checked positions.
        listView.configureCheckableActions(R.menu.delete_item_context, this);

        titleView.setText(R.string.section_photo_hist);

        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_photos_found);
        contentHost.setEmptyImage(R.drawable.ic_photos_empty);
        // The content host gets the adapter as its content source, next to the empty caption and
        // image set above.
        contentHost.setContentSource(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The photo loader starts only once the activity exists, because onCreateLoader passes
        // getActivity() to PhotoStore. Setting the listener routes background task results to
        // onLoaded.
        getLoaderManager().initLoader(LOADER_ID_PHOTOS, null, this);
        getFragmentLoaderManager().setListener(this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_photos);
        config.setMenu(R.menu.photos);
    }

    // -- Handlers

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Only the new-photo item is handled here. Any other item goes to the superclass, and its
        // answer is returned.
        switch (item.getItemId()) {
        case R.id.menu_new_photo:
            capturePhoto();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // -- Activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, because REQUEST_CAPTURE is the only request this page
        // starts.
        switch (requestCode) {
        case REQUEST_CAPTURE:
            onCaptureResult(resultCode);
            break;
        }
    }

    // -- UI Events

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember Uris in case of fragment destruction

        if ( capturedUri != null ) {
            outState.putString(ARG_IMAGE_URI, capturedUri.toString());
        }
        if (croppedUri != null) {
            outState.putString(ARG_CROP_URI, croppedUri.toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();

        // A null cursor, or a position the cursor cannot move to, leaves the click ignored.
        // Negative ids are skipped as well.
        if ( cursor != null && cursor.moveToPosition(position) ) {
            long photoId = cursor.getLong(0);   // Column 0 holds the photo id

            if (photoId >= 0) {
                openPhoto(photoId);
            }
        }
    }

    /**
     * Binds all three mapped columns itself and returns true for every view, so
     * SimpleCursorAdapter never applies its default binding. columnIndex is the column that
     * createAdapter paired with this view.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        int id = view.getId();
        switch (id) {

            case R.id.photo_thumb_view:
                // The uri column is a string that goes to the image loader, which fills the
                // thumbnail view.
                String uri = cursor.getString(columnIndex);
                ImageView thumbView = (ImageView) view;
                getImageLoader().loadImage(uri, thumbView);
                break;

            case R.id.taken_time_view:
                long takenTime = cursor.getLong(columnIndex);
                Date takenDate = new Date(takenTime);

                // The column holds milliseconds since the epoch. It is shown in the locale's short
                // date and time format inside the msg_taken_time string.
                DateFormat takenDf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                String takenMsg = getResources().getString(R.string.msg_taken_time, takenDf.format(takenDate));

                TextView takenView = (TextView) view;
                takenView.setText(takenMsg);
                break;

            case R.id.sent_time_view:
                long sentTime = cursor.getLong(columnIndex);
                String sentMsg;

                // A sent time of zero or less means the photo has not been sent. In that case
                // msg_not_sent is shown instead of a date.
                if (sentTime > 0) {
                    Date sentDate = new Date(sentTime);
                    DateFormat sentDf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    sentMsg = getResources().getString(R.string.msg_sent_time, sentDf.format(sentDate));
                } else {
                    sentMsg = getResources().getString(R.string.msg_not_sent);
                }

                TextView sentView = (TextView) view;
                sentView.setText(sentMsg);
                break;
        }

        return true;
    }

    /**
     * Only the delete action is handled. Returning false for any other action tells the list the
     * click was not consumed.
     */
    @Override
    public boolean onCheckableActionClick(@MenuRes int actionId, List<Integer> positions) {
        boolean handled;

        switch (actionId) {
            case R.id.menu_delete:
                deleteSelected(positions);
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onPrepareCheckableAction(Menu menu, List<Integer> positions) {
        // Do nothing
        return false;
    }

    // -- Loaders


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored, because the page runs a single loader built by PhotoStore.
        return PhotoStore.createPhotosLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callback interface passes an Object, which is cast to the Cursor the photos
        // loader produces.
        swapCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading the old
        // data.
        adapter.swapCursor(null);
    }

    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    // -- Task Manager


    @Override
    public void onLoaded(int id, LoadResult result) {
        // Background task results arrive here. The id passed to addLoader picks the handler, and
        // unknown ids are ignored.
        switch (id) {
            case TASK_CAPTURE:
                handleCaptureResult(result);
                break;
            case TASK_DELETE:
                handleDeleteResult(result);
                break;
        }
    }

    private void handleCaptureResult(LoadResult result) {
        if (result.isSuccess()) {
            // Photo saved: reload the list, then open the photo detail page

            getLoaderManager().restartLoader(LOADER_ID_PHOTOS, null, this);
            getFragmentManager().executePendingTransactions();

            // The save task's data is the new photo id. openPhoto does nothing when that id is
            // null.
            Long newId = result.getData();
            openPhoto(newId);
        } else {
            OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_capture_error, result.getError());
        }
    }

    private void handleDeleteResult(LoadResult result) {
        if (result.isSuccess()) {
            // deleteSelected replaced the list with the loading view, and success brings the list
            // back.
            getContentHost().showContent();
            showToast(R.string.toast_photos_deleted);
        } else {
            // On failure the host shows a load-failed state, titled with the delete error, instead
            // of the list.
            getContentHost().setContentLoadingFailed(R.string.title_delete_photo_error);
        }
    }

    // -- Implementation


    private SimpleCursorAdapter createAdapter() {
        // Column names pair by index with the view ids below, and setViewValue receives each view
        // with its column. The cursor starts null and arrives later through swapCursor. Flags of 0
        // mean the adapter registers no content observer of its own.
        String[] from = new String[] { "uri", "taken_time", "sent_time"};
        int[] to = new int[] { R.id.photo_thumb_view, R.id.taken_time_view, R.id.sent_time_view};

        SimpleCursorAdapter adapter;

        adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_photo, null, from, to,
                0);
        adapter.setViewBinder(this);

        return adapter;
    }

    private void capturePhoto() {
        FragmentActivity activity = getActivity();

        // Stays negative when the camera starts. Otherwise it holds the message for the info
        // dialog shown at the end.
        int errorResId = -1;     // <0 to ignore

        // Create a local Uri where the captured photo will be saved

        capturedUri = PhotoStore.createPhotoUri(activity);

        // A null Uri means there is no storage for the photo. A null intent means no app can
        // capture one.
        if (capturedUri != null) {
            Intent intent = SystemIntents.createImageCaptureIntent(activity, capturedUri);

            if (intent != null) {
                // The result arrives in onActivityResult with REQUEST_CAPTURE, possibly after the
                // fragment has been recreated. capturedUri survives that through the saved state.
                startActivityForResult(intent, REQUEST_CAPTURE);
            } else {
                errorResId = R.string.msg_no_photo_capture;
            }
        } else {
            errorResId = R.string.msg_no_photo_storage;
        }

        if ( errorResId >= 0 ) {
            OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_capture_error, errorResId);
        }
    }

    private void onCaptureResult(int resultCode) {
        // Any result other than RESULT_OK, such as a cancel, drops capturedUri and leaves storage
        // untouched.
        if ( resultCode == Activity.RESULT_OK ) {
            // Success - process the result

            croppedUri = PhotoStore.createPhotoUri(getActivity());

            if ( croppedUri != null ) {
                // croppedUri is where we'll save the downscaled image we create

                boolean success = BitmapSaver.saveBitmap(capturedUri, croppedUri, 640);

                // On success the downscaled copy is what gets saved, and the full-size camera file
                // is removed. On failure the original file is kept and saved as it is.
                if (success) {
                    // Delete the source image on success

                    if (capturedUri != null) {
                        // capturedUri is a local Uri whose path is used as a file path. If no file
                        // exists there, nothing is deleted.
                        File file = new File(capturedUri.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    requestCrop(croppedUri);
                } else {
                    // Downsizing failed - worth trying the unsized bitmap

                    requestCrop(capturedUri);
                }

                // Both Uris are cleared once the save task has been given its Uri, so they are no
                // longer written to saved state.
                capturedUri = null;
                croppedUri = null;
            } else {
                // No storage for the final copy

                OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_capture_error, R.string.msg_no_photo_storage);
            }
        } else {
            // Failure - forget the captured Uri

            capturedUri = null;
        }
    }

    private void requestCrop(Uri uri) {
        // Queues the save of the given image as TASK_CAPTURE. Its result comes back through
        // onLoaded to handleCaptureResult.
        com.welviro.sdk.loader.Loader task = PhotoStore.savePhotoTask(uri);
        getFragmentLoaderManager().addLoader(task, TASK_CAPTURE);
    }

    /**
     * A null id, such as from a save that returned no data, pushes no page.
     */
    private void openPhoto(Long photoId) {
        if (photoId != null) {
            PhotoDetailsFragment fragment = new PhotoDetailsFragment();
            fragment.setPhotoId(photoId);

            getPageNavigator().pushPage(fragment);
        }
    }

    /**
     * Positions become ids through column 0 of the current cursor, and positions the cursor cannot
     * reach are skipped. If no ids remain, no task starts and the list stays visible.
     */
    private void deleteSelected(List<Integer> positions) {
        Cursor cursor = adapter.getCursor();

        if ( cursor != null ) {
            List<Long> selectedIds = new ArrayList<Long>();

            for(Integer pos : positions) {
                if (cursor.moveToPosition(pos)) {
                    selectedIds.add(cursor.getLong(0));
                }
            }

            if (CollectionUtils.isNotEmpty(selectedIds)) {
                // The list gives way to the loading view until handleDeleteResult shows the
                // content or a failure.
                getContentHost().showLoading();

                com.welviro.sdk.loader.Loader task = PhotoStore.deletePhotosTask(selectedIds);
                getFragmentLoaderManager().addLoader(task, TASK_DELETE);
            }
        }
    }
}
