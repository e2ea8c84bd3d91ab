/*
 * Shows one stored photo, chosen by id, with the time it was taken, a thumbnail and an editable
 * description, and lets the user email it. A cursor loader with id 0 reads the photo row, but only
 * when photoId is 0 or above. The email option starts a send intent carrying the photo and a note
 * built from the description. When that activity returns, a task on the fragment loader manager
 * with id 1 records the sent time, and a failure of that task is shown in an error dialog.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.NoteFormatter;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.PhotoStore;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.Date;

/**
 * Displays details for a photo attached to a line
 */
public class PhotoDetailsFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks<Cursor>,FragmentLoaderManager.LoaderListener
{
	// - - - - - views
	@UIOutlet(viewId=R.id.title_view)
	private TextView titleView;
	
	@UIOutlet(viewId=R.id.photo_thumb_view)
	private ImageView thumbView;
	
	@UIOutlet(viewId=R.id.photo_desc_input)
	private EditText descInput;
	
	// - - - - - instance fields
	private long photoId = -1;
	/**
	 * Set only from a loaded row, so sendPhotoEmail does nothing until a row with a path has been
	 * read.
	 */
	private String photoPath;
	
	// - - - - - setters
	public void setPhotoId(long photoId)
	{
		this.photoId = photoId;
	}
	
	// - - - - -lifecycle methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A missing key gives -1, which leaves the photo unloaded.
			this.photoId = savedInstanceState.getLong("photo_id", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View page = inflatePage(inflater, container, R.layout.page_photo_details);
		
		// set the desired cache size for the thumbnail
		Context context = getActivity();
		// 128 dp is converted to pixels for the current screen and used as the image loader's
		// thumbnail size.
		int size = DisplayUtil.dpToPixels(128, context);
		getImageLoader().setImageSize(size);
		return page;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// With the default id of -1 no loader is started, and onCreateLoader would return null
		// anyway.
		if (photoId >= 0) {
			getLoaderManager().initLoader(0, null, this);
		}
		getFragmentLoaderManager().setListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The id is saved even when it is -1, so onCreate restores the same unset state.
		outState.putLong("photo_id", photoId);
	}
	
	// - - - - - toolbar and options
	
	@Override
	protected void configureToolbar(ToolbarConfig tbc)
	{
		tbc.setTitle(R.string.title_photo_details);
		tbc.setMenu(R.menu.photo_details);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
		case R.id.menu_send_email:
			sendPhotoEmail();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case 0:
			// Runs for request code 0, which is the code the send intent uses, whatever the
			// resultCode is.
			submitPhotoSend();
			break;
		}
	}
	
	// - - - - - navigation interception
	
	@Override
	public void startNavigation(NavigationRequest request)
	{
		// Navigation always continues immediately; this page does not hold it back.
		request.continueNavigation();
	}
	
	// - - - - - loader callbacks
	
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id,Bundle args)
	{
		return (this.photoId >= 0) ? PhotoStore.createPhotoLoader(getActivity(), this.photoId) : 
			null;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor)
	{
		bindPhoto(loader, cursor);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
	{
		this.titleView.setText(null);
		this.thumbView.setImageDrawable(null);
		this.descInput.setText(null);
	}


	public void bindPhoto(android.support.v4.content.Loader<Cursor> loader,Cursor cursor)
	{
		Date timeTaken = null;
		String descText = null;
		this.photoPath = null;
		// Only the first row is read, using column 1 as the path, 2 as the description and 3 as
		// the time taken in milliseconds. With no row, all three stay null and are passed on as
		// null.
		if (cursor.moveToFirst()) {
			this.photoPath = cursor.getString(1);
			timeTaken = new Date(cursor.getLong(3));
			descText = cursor.getString(2);
		}
		String title = getResources().getString(R.string.msg_taken_time, 
			NumberFormatter.formatDate(timeTaken));
		this.titleView.setText(title);
		getImageLoader().loadImage(this.photoPath, this.thumbView);
		this.descInput.setText(descText);
	}
	

	// - - - - - fragment loader listener
	
	@Override
	public void onLoaded(int loaderId,LoadResult result)
	{
		switch (loaderId) {
		case 1:
			showSendResult(result);
			break;
		}
	}
	
	// - - - - - implementation methods
	
	private void showSendResult(LoadResult result)
	{
		// Only failures are reported, because the sent toast was already shown when the task was
		// submitted.
		if (result.isFailure()) {
			OptionDialogFragment.newErrorDialog(getFragmentManager(), -1, result.getError());
		}
	}
	
	private void sendPhotoEmail()
	{
		// Sending needs both a loaded path and a session user, and without either nothing happens.
		if (!StringUtils.isAnyBlank(this.photoPath)) {
			User user = SessionManager.getUser();
			if (user != null) {
				Uri streamUri = SystemIntents.getShareableUri(getActivity(), Uri.parse(this.photoPath));
				Resources resources = getResources();
				String subject = resources.getString(R.string.send_photo_subject);
				// The body is built from the user and the current text in the description field,
				// so unsaved edits are included in the note.
				String body = NoteFormatter.buildNote(user, this.descInput.getText());
				// The email goes to the user's feedback address.
				String email = user.getFeedbackEmail();
				
				// launch an intent to send the email
				Intent sendIntent = SystemIntents.createEmailIntentWithStream(email, subject, body, 
					streamUri);
				startActivityForResult(sendIntent, 0);
			}
		}
	}
	
	private void submitPhotoSend()
	{
		Loader sendLoader = PhotoStore.updateSentTimeTask(this.photoId, new Date());
		// The loader id 1 is the one onLoaded routes to showSendResult.
		getFragmentLoaderManager().addLoader(sendLoader, 1);
		// The toast appears right away, before the task that records the sent time has finished.
		showToast(R.string.toast_photo_sent);
	}
}
