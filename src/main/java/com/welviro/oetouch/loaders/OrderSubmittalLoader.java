/*
 * Builds an order submittal in the background from the current session's ship-to account and user,
 * then from the cart rows held in the content provider, and caches it for redelivery. Content
 * observers on the cart items and additional order data URIs mark the loader changed, so the next
 * start reloads. loadInBackground calls loadSubmittal, which clears the exception field and then
 * fills account details before order lines. Failures from either step are caught and kept in that
 * field for getException rather than ending the load, so a submittal is returned even when it is
 * partial.
 */
package com.welviro.oetouch.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.AuthorizedBuyer;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.RestResult;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderSubmittalLoader extends AsyncTaskLoader<OrderSubmittal>
		implements RestResult {
	private OrderSubmittal submittal;
	private Exception exception;
	/**
	 * Both observers are created and registered together in onStartLoading and unregistered
	 * together in onReset, so a null primary observer means neither is registered.
	 */
	private Loader<OrderSubmittal>.ForceLoadContentObserver primaryObserver;
	private Loader<OrderSubmittal>.ForceLoadContentObserver secondaryObserver;
	
	@Override
	public OrderSubmittal loadInBackground() {
		return loadSubmittal();
	}
	
	@Override
	public void deliverResult(OrderSubmittal data) {
		deliverSubmittal(data);
	}
	
	public OrderSubmittalLoader(Context ctx) {
		super(ctx);
	}
	
	@Override
	protected void onStartLoading() {
		// A cached submittal is handed out right away; any reload below replaces it later.
		if (submittal != null) {
			deliverSubmittal(submittal);
		}
		
		// Checking one observer is enough because both are set and cleared together, which keeps
		// repeated starts from registering duplicates.
		if (primaryObserver == null) {
			primaryObserver = new ForceLoadContentObserver();
			secondaryObserver = new ForceLoadContentObserver();

			getContext().getContentResolver().registerContentObserver(OetContract.CartItems.CONTENT_URI, false, primaryObserver);
			getContext().getContentResolver().registerContentObserver(OetContract.OrderAddl.CONTENT_URI, false, secondaryObserver);
		}

		if (takeContentChanged() || submittal == null) {
			/* take action if a change was observed OR if we don't currently have a submittal to deliver */
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		// Cancels any running load before the cache is cleared, so onReset leaves no cached
		// submittal, error or observer behind.
		onStopLoading();
		
		this.submittal = null;
		this.exception = null;
		
		if (primaryObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(primaryObserver);
			getContext().getContentResolver().unregisterContentObserver(secondaryObserver);
			primaryObserver = null;
			secondaryObserver = null;
		}
	}
	
	public OrderSubmittal loadSubmittal() {
		OrderSubmittal submittal = new OrderSubmittal();
		// Cleared first so getException reports only failures from this load; when both steps
		// below fail, the field holds the order-line failure because it is recorded last.
		exception = null;
		populateAccountDetails(submittal);
		populateOrderLines(submittal);
		
		return submittal;
	}
	
	public void deliverSubmittal(OrderSubmittal submittal) {
		// Results that arrive after a reset are dropped without being cached.
		if (isReset()) {
			return;
		}
		
		this.submittal = submittal;
		// While stopped, the result is only cached; onStartLoading delivers it on the next start.
		if (isStarted()) {
			super.deliverResult(submittal);
		}
	}
	
	private void populateAccountDetails(OrderSubmittal submittal) {
		Customer shipTo = SessionManager.getCurrentShipTo();
		User user = SessionManager.getUser();
		submittal.setCustomerId(shipTo.getCustomerId());
		submittal.setHomeBranch(user.getHomeBranch());
		
		// Order-by name, phone and email come from the user only for customer users; for others
		// they stay unset unless an authorized buyer fills them below.
		if (SessionManager.isCustomerUser()) {
			submittal.setOrderByFirstName(user.getContactFirstName());
			submittal.setOrderByLastName(user.getContactLastName());
			submittal.setOrderByPhone(user.getPhone());
			submittal.setOrderByEmail(user.getEmail());
		}
		
		submittal.setShippingAddress(Address.copy(shipTo.getAddress()));
		
		submittal.setCustomerPo(user.getDefaultPO());
		submittal.setReleaseNumber(user.getDefaultRelease());
		submittal.setRequiredDate(tomorrowDate());
		
		List<ShipVia> shipVias = user.getValidShipVias();
		if (CollectionUtils.isNotEmpty(shipVias)) {
			submittal.setShipVia(shipVias.get(0).getId());
		}

		/* next, use the first valid order status for the account */
		List<String> statuses= user.getValidStatuses();
		if (CollectionUtils.isNotEmpty(statuses)) {
			submittal.setOrderStatus(statuses.get(0));
		}
		
		/* let the order manager populate the remaining fields */
		try {
			// Runs after the defaults above, so it can replace them; if it throws, the exception
			// is recorded and the steps below still apply.
			OrderManager.populateSubmittal(getContext(), submittal);
		} catch (Exception ex) {
			exception = ex;
		}
		
		/* fall back to the account's default ship instructions */
		if (submittal.getShipInstr() == null) {
			// Applied only when nothing above has set ship instructions.
			submittal.setShipInstr(user.getDefaultShipInstructions());
		}
		
		// Runs only when no order-by override is present; the first buyer then supplies override,
		// contact, phone and email, replacing any user phone and email set earlier.
		if (SessionManager.hasAuthorizedBuyers() && StringUtils.isAnyBlank(submittal.getOrderByOverride())) {
			/* if any Authorized Buyers exist, use the first one listed to populate the order by */
			List<AuthorizedBuyer> buyers = SessionManager.getUser().getAuthorizedBuyers();
			if (CollectionUtils.isNotEmpty(buyers)) {
				AuthorizedBuyer buyer = buyers.get(0);
				submittal.setOrderByOverride(buyer.getBuyer());
				submittal.setOrderByContact(buyer.getContactId());
				submittal.setOrderByPhone(buyer.getPhone());
				submittal.setOrderByEmail(buyer.getEmail());
			}
		}
	}
	
	private void populateOrderLines(OrderSubmittal submittal) {
		ContentResolver resolver = getContext().getContentResolver();
		List<OrderLine> orderLines = new ArrayList<OrderLine>();
		double orderTotal = 0;
		Cursor c = null;
		
		try {
			c = resolver.query(OetContract.CartItems.CONTENT_URI, CartManager.CartItemColumns.projection, null, null, null);

			// A null cursor leaves the submittal with an empty line list and a zero total.
			if (c != null) for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
				int quantity = c.getInt(3);
				int orderUomQty = c.getInt(5);
				double unitPrice = c.getDouble(7);
				// Rounded to cents before it joins the total: uom qty 1, quantity 3 and unit price
				// 0.3333 give 0.9999, times 100 is 99.99, which rounds to 100, so the result is
				// 1.00.
				double extendedPrice = Math.round(orderUomQty * quantity * unitPrice * 100) / 100.0;

				orderTotal += extendedPrice;
				OrderLine orderLine = new OrderLine();
				orderLine.setLineItemId(c.getString(0));
				orderLine.setThumbnailURL(c.getString(10));
				orderLine.setProductId(c.getString(1));
				orderLine.setProductDescription(c.getString(2));
				orderLine.setExtendedPrice(extendedPrice);
				orderLine.setOrderQuantity(quantity);
				orderLine.setOrderUom(c.getString(4));
				orderLine.setOrderUomQty(c.getInt(5));
				orderLine.setProductComment(c.getString(11));
				orderLine.setAvailType(c.getInt(13));
				orderLine.setAvailComment(c.getString(14));
				orderLine.setCogsCost(c.getDouble(15));
				orderLine.setCommCost(c.getDouble(16));
				orderLine.setGpCogs(c.getDouble(17));
				orderLine.setGpComm(c.getDouble(18));
				// The unit price is copied onto the line only when column 24 is 1; otherwise the
				// line carries only the extended price.
				if (c.getInt(24) == 1) {
					orderLine.setPriceOverride(true);
					orderLine.setUnitPrice(unitPrice);
				}

				orderLines.add(orderLine);
			}
		} catch (Exception ex) {
			exception = ex;
		} finally {
			// Closed in finally so a failure in the row loop still releases the cursor; lines read
			// before that failure are kept.
			if (c != null) c.close();
		}

		submittal.setOrderLines(orderLines);
		submittal.setOrderTotal(orderTotal);
	}
	
	private static Date tomorrowDate() {
		Calendar today = Calendar.getInstance();
		// Adds one day to the current time and keeps the time of day; Calendar rolls over month
		// and year, so the last day of a month gives the first day of the next.
		today.add(Calendar.DAY_OF_MONTH, 1);
		return today.getTime();
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public PagingInfo getPagingInfo() {
		// The result is a single object, so there is no paging.
		return null;
	}

	@Override
	public boolean hasMorePages() {
		return false;
	}
}
