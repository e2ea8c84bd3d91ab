/*
 * Loads the order submittal through loader 0 and shows its shipping instructions and internal
 * notes in two tabbed ruled text fields, writing each keystroke back into that submittal object.
 * populateFields raises updatingFields while it fills the fields, so the text-change callbacks it
 * triggers do not write the loaded values back. On navigation the keyboard is hidden and an
 * offline save of the edited submittal is handed to the navigation request. For customer users the
 * tab strip is hidden and notes are never written.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.ui.animation.SlideAnimationFactory;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.RuledEditText;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

/**
 * Provides the checkout page that allows the customer to enter shipping instructions and internal
 * notes. Customer users are only allowed to view the shipping instructions tab.
 */
public class CheckoutNotesFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks<OrderSubmittal>, TextWatcher {

	// tab host layout bits:

	@UIOutlet( viewId = android.R.id.tabs )
	private TabWidget tabWidget;

	@UIOutlet( viewId = R.id.tab_view )
	private TabHost tabHost;

	// page fields:

	@UIOutlet( viewId = R.id.instrs_input )
	private RuledEditText instructionsInput;

	@UIOutlet( viewId = R.id.notes_input )
	private RuledEditText notesInput;

	// state:

	private OrderSubmittal submittal;

	/**
	 * True only while populateFields is writing into the inputs; onTextChanged skips saving then,
	 * so a load or a reset does not feed its own values (or empty text) back into the submittal.
	 */
	private boolean updatingFields;

	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
		// Inflate layout.

		View view = inflatePage( inflater, container, R.layout.page_checkout_notes );

		// Setup tab host.

		setupTabs();

		// Handle text changes.

		instructionsInput.addTextChangedListener( this );
		// Both inputs share one watcher, and any change in either saves both fields.
		notesInput.addTextChangedListener( this );

		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		// Loader 0 delivers the submittal to onLoadFinished, and again to onLoaderReset when it is
		// discarded.
		getLoaderManager().initLoader( 0, null, this );
	}

	@Override
	protected void configureToolbar( ToolbarConfig config ) {
		config.setTitle( R.string.ship_info_instrs );
	}

	@Override
	public void startNavigation( NavigationRequest request ) {
		// Hides the keyboard first, then passes the offline save of the current submittal to the
		// request, along with the error message resource used if the save fails.
		UIUtils.hideKeyboard( this );

		request.runTaskWithIds( OrderManager.saveOrderOffline( submittal ), false, -1, R.string.msg_addl_upd_error );
	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count ) {
		// Saving on every keystroke keeps the submittal current, so startNavigation saves exactly
		// what is on screen.
		if ( !updatingFields ) {
			saveFields();
		}
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }

	@Override
	public void afterTextChanged( Editable s ) { }

	@Override
	public Loader<OrderSubmittal> onCreateLoader( int id, Bundle args ) {
		return OrderManager.getOrderSubmittal( getActivity() );
	}

	@Override
	public void onLoadFinished( Loader<OrderSubmittal> loader, OrderSubmittal data ) {
		onSubmittalLoaded( loader, data );
	}

	public void onSubmittalLoaded( Loader<OrderSubmittal> loader, OrderSubmittal submittal ) {
		this.submittal = submittal;

		populateFields();
	}

	@Override
	public void onLoaderReset( Loader<OrderSubmittal> loader ) {
		// With no submittal, populateFields clears both inputs.
		submittal = null;

		populateFields();
	}

	private void setupTabs() {
		FragmentActivity ctx = getActivity();

		// setup() must run before tabs are added, because this TabHost is not hosted by a
		// TabActivity.
		tabHost.setup();

		TabHost.TabSpec tabSpec = tabHost.newTabSpec( "ship_instrs" );

		tabSpec.setIndicator( TabViewFactory.newTabView( ctx, R.string.ship_info_instrs ) );
		// The tags "ship_instrs" and "int_notes" are the ids TabChangeAnimator compares against.
		tabSpec.setContent( R.id.instrs_input );

		tabHost.addTab( tabSpec );

		tabSpec = tabHost.newTabSpec( "int_notes" );

		tabSpec.setIndicator( TabViewFactory.newTabView( ctx, R.string.ship_info_notes ) );
		tabSpec.setContent( R.id.notes_input );

		tabHost.addTab( tabSpec );

		// If it's the customer, they can't see the note input.

		if ( SessionManager.isCustomerUser() ) {
			// Only the tab strip is hidden, so the first tab, instructions, stays shown and the
			// notes tab cannot be reached.
			tabWidget.setVisibility( View.GONE );
		}

		// Setup tab change animator.

		tabHost.setOnTabChangedListener( new TabChangeAnimator() );
	}

	private void populateFields() {
		// The inputs are null until the page has been inflated, so a load that arrives earlier
		// only stores the submittal; this one check stands for both fields.
		if ( instructionsInput != null ) {
			updatingFields = true;

			if ( submittal != null ) {
				instructionsInput.setText( submittal.getShipInstr() );
				notesInput.setText( submittal.getInternalNotes() );
			} else {
				instructionsInput.setText( null );
				notesInput.setText( null );
			}

			updatingFields = false;
		}
	}

	private void saveFields() {
		// Text typed before the submittal has loaded is not stored anywhere.
		if ( submittal != null ) {
			submittal.setShipInstr( instructionsInput.getText().toString() );

			// Ignore internal notes if the user is a customer.

			if ( !SessionManager.isCustomerUser() ) {
				submittal.setInternalNotes( notesInput.getText().toString() );
			}
		}
	}

	private class TabChangeAnimator extends SlideAnimationFactory implements TabHost.OnTabChangeListener {

		private TabChangeAnimator() {
			super( getActivity() );
		}

		@Override
		public void onTabChanged( String tabId ) {
			// Choosing "int_notes" slides the instructions out to the left and the notes in from
			// the right; any other tab id plays the reverse.
			if ( "int_notes".equals( tabId ) ) {
				instructionsInput.setAnimation( slideOutLeft() );
				notesInput.setAnimation( slideInFromRight() );
			} else {
				instructionsInput.setAnimation( slideInFromLeft() );
				notesInput.setAnimation( slideOutRight() );
			}
		}
	}
}
