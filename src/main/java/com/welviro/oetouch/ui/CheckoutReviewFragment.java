/*
 * Shows the order under review as a sectioned list: the ship-to customer first, then the order
 * lines under a header that carries the order total and is colored by the worst availability type.
 * The submittal arrives through loader 0. Submitting, cart clearing, line removal and note edits
 * run as FragmentLoaderManager tasks with ids 1 to 4, and onLoaded routes each result by id. A
 * successful submit (id 1) records an analytics transaction and clears the cart (id 2), carrying
 * the confirmation as the loader tag, and then opens the order detail page. The sorted flag, kept
 * across instance-state saves, makes the adapter put lines with the highest availability type
 * first.
 */
package com.welviro.oetouch.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderConfirmation;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.CustomerHolder;
import com.welviro.oetouch.ui.branchviews.OrderLineHolder;
import com.welviro.oetouch.ui.branchviews.ProductItemViewHolder;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.LongListBundles;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.analytics.AnalyticsTransaction;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the checkout review page allowing the user to see their order details before submitting
 * it to the server.
 */
public class CheckoutReviewFragment extends BasePageFragment
		implements LoaderManager.LoaderCallbacks<OrderSubmittal>,
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		TextInputDialog.OnTextEnteredListener,
		CheckableActionListView.OnCheckableActionListener,
		FragmentLoaderManager.LoaderListener, OptionDialogFragment.ResultListener {

	/** The list of order items being reviewed. */
	@UIOutlet( viewId = R.id.list_view )
	private CheckableActionListView listView;

	/**
	 * onClick reads this button's id to start submission.
	 */
	@UIOutlet( viewId = R.id.submit_btn )
	private FloatingActionButton submitButton;

	// Adapter for view:
	private ReviewAdapter adapter;

	// Set to indicate if we've sorted.
	private boolean sorted;

	// The order submittal:
	private OrderSubmittal submittal;

	// The width handed to the line holders for the price views:
	private int px300;

	/**
	 * Passes the loaded submittal to onSubmittalLoaded, which stores it and refreshes the adapter.
	 */
	@Override
	public void onLoadFinished( android.support.v4.content.Loader<OrderSubmittal> loader, OrderSubmittal data ) {
		onSubmittalLoaded( loader, data );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Inflate layout.

		View view = inflatePage( inflater, container, R.layout.page_checkout_review );

		// Initialize sorted state.

		sorted = false;

		if ( savedInstanceState != null ) {
			// Restoring the flag keeps a sort the user asked for after the fragment is recreated;
			// the adapter built below reads it while rebuilding its lines.
			sorted = savedInstanceState.getBoolean( "sorted" );
		}

		// Create adapter and configure list view.

		px300 = DisplayUtil.dpToPx( 64, getActivity() );

		// The constructor already rebuilds its lines, which gives an empty item section when no
		// submittal has loaded yet.
		adapter = new ReviewAdapter( inflater );

		listView.setAdapter( adapter );
		listView.setOnItemClickListener( this );

		// Checked rows offer the delete_item_context menu, and its clicks come back to
		// onCheckableActionClick.
		listView.configureCheckableActions( R.menu.delete_item_context, this );

		// Setup button.

		submitButton.setOnClickListener( this );

		return view;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		outState.putBoolean( "sorted", sorted );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		// Loader 0 supplies the submittal, and the listener receives results for loader ids 1 to 4
		// in onLoaded.
		getLoaderManager().initLoader( 0, null, this );

		getFragmentLoaderManager().setListener( this );
	}

	@Override
	protected void configureToolbar( ToolbarConfig config ) {
		config.setTitle( R.string.title_review_order );
	}

	// Event Handlers ---------------------------------------------------------

	@Override
	public void onClick( View view ) {
		switch ( view.getId() ) {
			case R.id.submit_btn:
				submitOrder();
				break;
		}
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// Ids come from ReviewAdapter.getSectionItemId; comment lines and unknown rows get -2,
		// which matches no case, so tapping them does nothing.
		switch ( (int) id ) {
			case ReviewAdapter.ID_HEADER:
				SectionedAdapter.SectionPosition sp = adapter.getSectionPosition( position );

				// Tapping the order header sorts only when some line has an availability type
				// above 1; notifyDataSetChanged rebuilds the lines so the sort takes effect right
				// away.
				if ( sp.section == 1 && adapter.hasMixedAvailability() ) {
					sorted = true;

					adapter.notifyDataSetChanged();

					OptionDialogFragment.newInfoDialog( getFragmentManager(), -1, R.string.msg_review_items );
				}

				break;

			case ReviewAdapter.ID_SHIP_TO:
				openShippingPage();
				break;

			case ReviewAdapter.ID_ITEM:
				OrderLine selItem = (OrderLine) adapter.getItem( position );

				if ( selItem != null ) {
					openProductDetail( selItem );
				}

				break;
		}
	}

	@Override
	public void onTextEntered( TextInputDialog dialog, String tag, String text ) {
		// The cart id was stored in the dialog extras by editItemNote when the dialog was shown.
		long cartId = dialog.getExtras().getLong( "cart_id" );

		Loader loader = CartManager.updateLineComment( cartId, text );

		// Id 4 reaches handleCartUpdateError, which reports only failures.
		getFragmentLoaderManager().addLoader( loader, 4 );
	}

	@Override
	public void onOptionSelected( OptionDialogFragment dialog, String tag, OptionDialogFragment.ButtonOption option ) {
		// "delete_all" is the tag of the confirmation that deleteSelectedItems shows when every
		// cart item is selected; the ids to remove come back from the dialog's extras under
		// "to_delete".
		if ( "delete_all".equals( tag ) && option == OptionDialogFragment.ButtonOption.YES ) {
			removeCartItems( LongListBundles.getLongList( "to_delete", dialog.getExtras() ) );
		}
	}

	@Override
	public boolean onCheckableActionClick( @MenuRes int menuId, List<Integer> checked ) {
		boolean handled = true;

		// Only the delete action is handled; any other menu id returns false so the caller can
		// handle it.
		switch ( menuId ) {
			case R.id.menu_delete:
				deleteSelectedItems( checked );

				break;

			default:
				handled = false;
		}

		return handled;
	}

	@Override
	public boolean onPrepareCheckableAction( Menu menu, List<Integer> checked ) {
		// Returning false reports that the action menu was not changed for the current selection.
		return false;
	}

	// Loading ---------------------------------------------------------------------------

	@Override
	public android.support.v4.content.Loader<OrderSubmittal> onCreateLoader( int id, Bundle args ) {
		return OrderManager.getOrderSubmittal( getActivity() );
	}

	@Override
	public void onLoaderReset( android.support.v4.content.Loader<OrderSubmittal> loader ) {
		setSubmittal( null );
	}

	public void onSubmittalLoaded( android.support.v4.content.Loader<OrderSubmittal> loader, OrderSubmittal submittal ) {
		setSubmittal( submittal );
	}

	@Override
	public void onLoaded( int id, LoadResult result ) {
		// The ids match those passed to addLoader: 1 for submit, 2 for clear cart, 3 for line
		// removal, 4 for a line comment update.
		switch ( id ) {
			case 1:
				handleSubmitResult( result );

				break;

			case 2:
				handleConfirmationResult( result );

				break;

			case 3:
				handleCartRemoveResult( result );

				break;

			case 4:
				handleCartUpdateError( result );

				break;
		}
	}

	private void handleSubmitResult( LoadResult result ) {
		hideProgress();

		if ( result.isSuccess() ) {
			OrderConfirmation confirm = result.getData();

			// Send analytics usage data.

			trackAnalytics( confirm.getOrderReleaseId() );

			// Clear out the cart, and then show order confirmation.

			Loader loader = CartManager.clearCart();

			// The confirmation rides on the clear-cart loader as its tag, so
			// handleConfirmationResult can show it after the cart is emptied.
			loader.setTag( confirm );

			getFragmentLoaderManager().addLoader( loader, 2 );
		} else {
			OptionDialogFragment.newErrorDialog( getFragmentManager(), R.string.title_submit_error, result.getError() );
		}
	}

	private void handleConfirmationResult( LoadResult result ) {
		// The tag set in handleSubmitResult comes back here; if it is null, showConfirmation
		// closes the page instead.
		showConfirmation( result.getTag() );
	}

	private void handleCartRemoveResult( LoadResult result ) {
		if ( result.isSuccess() ) {
			// Send user back to home if they have no items left.

			if ( CartManager.getItemCount() == 0 ) {
				getNavigator().goToPage( PageId.Home );
			}
		} else {
			OptionDialogFragment.newErrorDialog( getFragmentManager(), R.string.title_cart_upd_error, result.getError() );
		}
	}

	private void handleCartUpdateError( LoadResult result ) {
		// Only errors are reported here.

		if ( result.isFailure() ) {
			OptionDialogFragment.newErrorDialog( getFragmentManager(), R.string.title_cart_upd_error, result.getError() );
		}
	}

	// View Setup ------------------------------------------------------------------------

	private void setSubmittal( OrderSubmittal submittal ) {
		this.submittal = submittal;

		// The adapter is null until onCreateView runs, so a load that arrives earlier only stores
		// the submittal; the adapter picks it up when it is created.
		if ( adapter != null ) {
			adapter.notifyDataSetChanged();
		}
	}

	// Opening Pages ---------------------------------------------------------------------

	private void openShippingPage() {
		ShippingAddressFragment ship = new ShippingAddressFragment();

		getNavigator().pushPage( ship );
	}

	// Submitting ------------------------------------------------------------------------

	private void submitOrder() {
		if ( submittal != null ) {
			// Working on a copy lets the bid fields be cleared for the request without changing
			// the loaded submittal that the page still shows.
			OrderSubmittal sub = submittal.copy();

			if ( CollectionUtils.isNotEmpty( sub.getOrderLines() ) ) {
				showProgress( R.string.msg_submitting );

				// Null bid dates / notes if this is not a bid.

				if ( !sub.isBid() ) {
					sub.setBidFollowupDate( null );
					sub.setBidFollowupNotes( null );
				}

				// The result arrives in onLoaded as id 1, and handleSubmitResult hides the
				// progress shown above.
				getFragmentLoaderManager().addLoader( OrderManager.submitOrder( sub ), 1 );
			} else {
				// A missing submittal does nothing at all, while one with no lines shows this info
				// message.
				OptionDialogFragment.newInfoDialog( getFragmentManager(), -1, R.string.msg_no_items );
			}
		}
	}

	private void trackAnalytics( String confirmation ) {
		User user = SessionManager.getUser();
		Customer customer = SessionManager.getCurrentShipTo();

		// Totals, customer id, branch and address come from the loaded submittal, not the
		// submitted copy, and the country is fixed to "US".
		AnalyticsTransaction txn = new AnalyticsTransaction(
				confirmation,
				submittal.getCustomerId(),
				customer.getName(),
				user.getHomeBranch(),
				submittal.getHomeBranch(),
				submittal.getOrderTotal(),
				submittal.getShippingAddress().getLocality(),
				submittal.getShippingAddress().getRegion(),
				"US"
		);

		for ( OrderLine line : submittal.getOrderLines() ) {
			// Lines with zero quantity or a blank product id are left out of the transaction; the
			// quantity of the others is cast to int.
			if ( line.getOrderQuantity() == 0 || StringUtils.isAnyBlank( line.getProductId() ) ) continue;

			txn.addProduct( line.getProductId(),
					line.getProductDescription(),
					"",
					(int) line.getOrderQuantity(),
					line.getUnitPrice() );
		}

		AnalyticsTracker.trackTransaction( getActivity(), txn );
	}

	private void showConfirmation( OrderConfirmation response ) {
		if ( response == null ) {
			// A null confirmation closes the page instead of opening order details.
			getNavigator().closePage();
		} else {
			// Default to open.

			OrderManager.OrderType orderType = OrderManager.OrderType.Open;

			// But use bid if applicable.

			String type = response.getOrderType();

			// Only the first character is checked: a type starting with 'B' opens the Bids view,
			// and blank or any other type stays Open.
			if ( !StringUtils.isAnyBlank( type ) && type.charAt( 0 ) == 'B' ) {
				orderType = OrderManager.OrderType.Bids;
			}

			// Open order detail page.

			OrderDetailFragment detail = new OrderDetailFragment();

			// The final true is passed to OrderDetailFragment.configure along with the order id,
			// release id and order type.
			detail.configure( response.getOrderId(), response.getOrderReleaseId(), orderType, true );

			getNavigator().showPage( detail );
		}
	}

	private void openProductDetail( OrderLine line ) {
		ProductDetailPage.CartItemInfo info = new ProductDetailPage.CartItemInfo();

		// The cart line id, quantity and unit let the product page work on this existing cart
		// line, with Checkout as its origin.
		info.lineId = line.getCartId();
		info.quantity = (int) line.getOrderQuantity();
		info.uom = line.getOrderUom();

		ProductDetailPage detail = new ProductDetailPage();

		detail.setProduct( line.getProductId(), null, info );
		detail.setOrigin( ProductDetailPage.Origin.Checkout );

		getNavigator().pushPage( detail );
	}

	// Deleting --------------------------------------------------------------------------

	private void deleteSelectedItems( List<Integer> positions ) {
		// With nothing checked, neither a dialog nor a removal is started.
		if ( positions.size() == 0 ) return;

		// Get cart IDs of lines to be removed.

		List<Long> cartIds = new ArrayList<>();

		for ( Integer pos : positions ) {
			OrderLine line = (OrderLine) adapter.getItem( pos );

			if ( line != null ) {
				cartIds.add( line.getCartId() );
			}
		}

		// If there are as many items to remove as exist, make sure that's what they want to do.

		if ( cartIds.size() == CartManager.getItemCount() ) {
			OptionDialogFragment dialog = OptionDialogFragment.newYesNoDialog( getFragmentManager(), -1, R.string.msg_checkout_rem_all, "delete_all" );

			dialog.setResultListener( this );

			// The ids travel in the dialog's extras, so they are still there when the answer comes
			// back.
			LongListBundles.putLongList( "to_delete", cartIds, dialog.getExtras() );
		} else {
			removeCartItems( cartIds );
		}
	}

	private void removeCartItems( List<Long> cartIds ) {
		if ( !CollectionUtils.isEmpty( cartIds ) ) {
			Loader loader = CartManager.removeLines( cartIds );

			// The result arrives as id 3 and is handled by handleCartRemoveResult.
			getFragmentLoaderManager().addLoader( loader, 3 );
		}
	}

	// Other -----------------------------------------------------------------------------

	private void editItemNote( OrderLine line ) {
		TextInputDialog dialog = TextInputDialog.show( getFragmentManager(), R.string.title_edit_item_note, TextInputDialog.InputMode.MULTI_LINE,
				line.getProductComment(), "edit_cmt", this );

		// onTextEntered reads this id back to know which cart line to update.
		dialog.getExtras().putLong( "cart_id", line.getCartId() );
	}

	// Helper Classes --------------------------------------------------------------------

	private static class SortableLine implements Comparable {
		public final int position;
		public final int availType;

		public final OrderLine line;

		public SortableLine( int position, OrderLine line ) {
			super();

			this.position = position;
			this.availType = line.getAvailType();
			this.line = line;
		}

		@Override
		public int compareTo( @NonNull Object another ) {
			return compareWith( (SortableLine) another );
		}

		public int compareWith( @NonNull SortableLine other ) {
			// Sort by decreasing availability type.

			int result = compareInts( other.availType, availType );

			// Then sort by original position.

			if ( result == 0 ) {
				// For example, lines of types 1, 3, 2 at positions 0, 1, 2 sort to positions 1, 2,
				// 0, and two lines of equal type keep their original order.
				result = compareInts( position, other.position );
			}

			return result;
		}

		private int compareInts( int first, int second ) {
			if ( first > second ) {
				return 1;
			} else if ( second > first ) {
				return -1;
			}

			return 0;
		}
	}

	/**
	 * Section 0 holds a single ship-to row built from the session's current ship-to, and section 1
	 * holds the submittal's lines in sortedLines order; no rows are ever given to section 2. The
	 * section 1 header shows the order total and is colored by maxAvailType.
	 */
	private class ReviewAdapter extends SectionedAdapter {
		public static final int ID_HEADER = -1;
		public static final int ID_SHIP_TO = 1;
		public static final int ID_ITEM = 2;

		private static final int TYPE_SHIP_TO = 0;
		private static final int TYPE_ITEM = 1;
		private static final int TYPE_COMMENT = 2;

		// Data rebuilt when our DSO is changed:

		// Max "availability type" present in lines.
		private int maxAvailType;
		// Lines, sorted if needed.
		private List<SortableLine> sortedLines;

		// Services:
		private LayoutInflater inflater;

		/**
		 * Initializes the adapter with the data source.
		 */
		public ReviewAdapter( LayoutInflater inflater ) {
			super();

			this.inflater = inflater;

			sortedLines = new ArrayList<>();

			rebuildLines();
		}

		public boolean hasMixedAvailability() {
			// A maximum of 1 means every line has type 1 or below; 2 or more means at least one
			// line has a worse type, so sorting can change the order.
			return maxAvailType > 1;
		}

		@Override
		public void notifyDataSetChanged() {
			// The lines are rebuilt before the list is told to refresh, so row counts and item
			// lookups reflect the current submittal and the sorted flag.
			rebuildLines();

			super.notifyDataSetChanged();
		}

		@Override
		public int getItemViewTypeCount() {
			// This matches the three TYPE constants, so recycled views are only reused for rows of
			// the same layout.
			return 3;
		}

		@Override
		public int getSectionItemCount( int section ) {
			int count = 0;

			switch ( section ) {
				case 0:
					count = 1;
					break;

				case 1:
					count = sortedLines.size();
					break;
			}

			return count;
		}

		@Override
		public int getSectionCount() {
			return 3;
		}

		@Override
		public int getSectionItemViewType( SectionPosition pos ) {
			int type = TYPE_SHIP_TO;

			if ( pos.section == 0 ) {
				type = TYPE_SHIP_TO;
			} else {
				OrderLine line = (OrderLine) getSectionItem( pos );

				if ( line != null ) {
					// Comment lines get their own view type because they are inflated from a
					// different layout than item lines.
					type = line.isOrderCommentLine() ? TYPE_COMMENT : TYPE_ITEM;
				} else {
					type = TYPE_ITEM;
				}
			}

			return type;
		}

		@Override
		public Object getSectionHeader( int secIndex ) {
			String name = null;

			Resources res = getResources();

			switch ( secIndex ) {
				case 0:
					name = res.getString( R.string.section_ship_addr );
					break;

				case 1:
					// With no submittal, the header shows a total of 0.0 formatted as currency.
					String total = NumberFormatter.formatCurrency( submittal != null ? submittal.getOrderTotal() : 0.0 );

					name = res.getString( R.string.section_order_total, total );
					break;
			}

			return name;
		}

		@Override
		public Object getSectionItem( SectionPosition pos ) {
			Object item = null;

			switch ( pos.section ) {
				case 0:
					item = buildShipToCustomer();
					break;

				case 1:
					item = sortedLines.get( pos.row ).line;
					break;
			}

			return item;
		}

		@Override
		public long getSectionItemId( SectionPosition pos ) {
			long id = ID_HEADER;

			// A row of -1 is treated as the section header, which onItemClick handles as
			// ID_HEADER.
			if ( pos.row == -1 ) return id;

			if ( pos.section == 0 && pos.row == 0 ) {
				id = ID_SHIP_TO;
			} else if ( pos.section == 1 ) {
				OrderLine line = (OrderLine) getSectionItem( pos );

				// Comment lines get -2 so onItemClick ignores them, while other lines open product
				// detail.
				id = line != null && line.isOrderCommentLine() ? -2 : ID_ITEM;
			} else {
				id = -2;
			}

			return id;
		}

		@Override
		public View getSectionHeaderView( int secIndex, View v, ViewGroup parent ) {
			String name = (String) getSectionHeader( secIndex );

			// Get view and holder.

			TwoLineViewHolder holder = null;

			if ( v == null ) {
				v = inflater.inflate( R.layout.list_item_section_header, parent, false );

				holder = new TwoLineViewHolder( v );

				v.setTag( holder );
			} else {
				holder = (TwoLineViewHolder) v.getTag();
			}

			// Handle section header.

			holder.title.setText( name );

			// Handling coloring & flagging if issues are present.

			int colorId = android.R.color.white;

			boolean isHeader = false;

			// The ship-to header always uses the primary color; the order header goes green for
			// type 1, orange with the warning icon for 2, red with the icon for 3 or 4, and
			// primary for any other maximum, including 0 when there are no lines.
			if ( secIndex == 0 ) {
				isHeader = false;
				colorId = R.color.app_primary;
			} else {
				switch ( maxAvailType ) {
					case 1:
						isHeader = false;
						colorId = R.color.green_text;
						break;

					case 2:
						isHeader = true;
						colorId = R.color.orange_text;
						break;

					case 3:
					case 4:
						isHeader = true;
						colorId = R.color.red_text;
						break;

					default:
						isHeader = false;
						colorId = R.color.app_primary;
						break;
				}
			}

			holder.title.setBackgroundColor( ContextCompat.getColor( getActivity(), colorId ) );

			// Show/hide & set warning icon for column header view.

			holder.icon.setVisibility( isHeader ? View.VISIBLE : View.GONE );
			holder.icon.setImageResource( R.drawable.ic_warning );

			return v;
		}

		@Override
		public View getItemView( SectionPosition pos, View v, ViewGroup parent ) {
			View result = null;

			switch ( pos.section ) {
				case 0:
					result = customerView( pos, v, parent );
					break;

				case 1:
					OrderLine line = (OrderLine) getSectionItem( pos );

					result = line != null && line.isOrderCommentLine() ? commentView( line.getProductDescription(), v, parent ) :
							lineView( pos, v, parent );
					break;
			}

			return result;
		}

		private View customerView( SectionPosition pos, View v, ViewGroup parent ) {
			if ( v == null ) {
				v = inflater.inflate( R.layout.list_item_customer, parent, false );
			}

			// This row uses no view-tag check here; CustomerHolder.from is handed the view whether
			// it was just inflated or recycled.
			CustomerHolder holder = CustomerHolder.from( v );

			holder.setOptions( CustomerHolder.NameStyle.Plain, false, false, true );
			holder.bind( (Customer) getSectionItem( pos ) );

			return v;
		}

		private View lineView( SectionPosition pos, View v, ViewGroup parent ) {
			LineViewHolder holder = null;

			if ( v == null ) {
				v = inflater.inflate( R.layout.list_item_review_item, parent, false );

				holder = new LineViewHolder( v, getImageLoader(), px300, ProductItemViewHolder.PriceMode.ExtendedPrice );

				v.setTag( holder );
			} else {
				holder = (LineViewHolder) v.getTag();
			}

			// The holder is reused, and bind replaces every value it shows, including the note
			// click listener.
			holder.bind( (OrderLine) getSectionItem( pos ) );

			return v;
		}

		private View commentView( String comment, View v, ViewGroup parent ) {
			if ( v == null ) {
				v = inflater.inflate( R.layout.list_item_cart_ord_cmt, parent, false );
			}

			TextView descView = (TextView) v.findViewById( R.id.cmt_desc_view );

			if ( descView != null ) {
				descView.setText( comment );
			}

			return v;
		}

		private Customer buildShipToCustomer() {
			Customer curCust = SessionManager.getCurrentShipTo();
			// A new Customer is built with only the id and name copied, so the address shown can
			// come from the submittal without changing the session's ship-to.
			Customer shipTo = new Customer();

			shipTo.setCustomerId( curCust.getCustomerId() );
			shipTo.setName( curCust.getName() );

			if ( submittal != null ) {
				// The submittal's shipping address is used when present, so an address edited on
				// the shipping page shows here; otherwise the customer's own address is used.
				shipTo.setAddress( submittal.getShippingAddress() );
			} else {
				shipTo.setAddress( curCust.getAddress() );
			}

			return shipTo;
		}

		private void rebuildLines() {
			// maxAvailType starts at 0 before the lines are scanned, so a missing or empty
			// submittal leaves it at 0 and the header falls to its default color.
			maxAvailType = 0;

			sortedLines.clear();

			if ( submittal != null && CollectionUtils.isNotEmpty( submittal.getOrderLines() ) ) {
				int index = 0;

				for ( OrderLine line : submittal.getOrderLines() ) {
					maxAvailType = Math.max( maxAvailType, line.getAvailType() );

					// The running index records each line's original position, which breaks ties
					// when the lines are sorted.
					sortedLines.add( new SortableLine( index++, line ) );
				}
			}

			if ( sorted ) {
				Collections.sort( sortedLines );
			}
		}
	}

	// Manages line display and click handling:

	private class LineViewHolder extends OrderLineHolder {
		private LineViewHolder( View baseView, ImageLoader2 loader, int priceViewWidth, ProductItemViewHolder.PriceMode priceMode ) {
			super( baseView, loader, priceViewWidth, priceMode );

			// Turns on the note button, and each bind sets the ItemNoteClickListener behind it.
			setShowNote( true );
		}

		@Override
		public void bind( OrderLine line ) {
			super.bind( line );

			// Show availability images based on availability type.

			int iconRes = 0,
					color = android.R.color.black;

			boolean hasAvail = true;

			// Types 1 to 4 pick an icon and color; any other type hides the availability view.
			switch ( line.getAvailType() ) {
				case 1:
					iconRes = R.drawable.ic_instock;
					color = R.color.green_text;
					break;

				case 2:
					iconRes = R.drawable.ic_partialstock;
					color = R.color.orange_text;
					break;

				case 3:
				case 4:
					iconRes = R.drawable.ic_outofstock;
					color = R.color.red_text;
					break;

				default:
					hasAvail = false;
			}

			String comment = line.getAvailComment();

			// A blank availability comment also hides the view, even when the type is known.
			if ( StringUtils.isAnyBlank( comment ) ) {
				hasAvail = false;
			}

			availability.setVisibility( hasAvail ? View.VISIBLE : View.GONE );
			// An icon id of 0 removes any drawable left over from a recycled row.
			availability.setCompoundDrawablesWithIntrinsicBounds( iconRes, 0, 0, 0 );
			availability.setTextColor( ContextCompat.getColor( getActivity(), color ) );
			availability.setText( comment );
			availability.setGravity( Gravity.START | Gravity.CENTER_VERTICAL );
			
			// Setup item note.

			setNoteClickListener( new ItemNoteClickListener( line ) );
		}
	}

	// Listens for clicks to the note button and opens the note input dialog.

	private class ItemNoteClickListener implements View.OnClickListener {
		private final OrderLine line;

		private ItemNoteClickListener( OrderLine line ) {
			super();

			this.line = line;
		}

		@Override
		public void onClick( View v ) {
			// As we're using a checkable, we need to ensure we force it to the opposite of what
			// it is currently.

			ToggleButton toggle = (ToggleButton) v;

			// Flipping the state back undoes the toggle the click has already applied, so the
			// button looks the same after the dialog opens.
			toggle.setChecked( !toggle.isChecked() );

			// View the note.

			editItemNote( line );
		}
	}
}
