/*
 * Checks two parts of OrderManager without a network call: the query string an order search would
 * send, and how the order header saved at checkout fills a submittal again. The search URL is read
 * from the loader that searchOrders returns. For the header, a saved submittal goes through
 * order_addl and then back into a fresh form.
 */
package com.welviro.oetouch.managers;

import android.app.Application;
import android.net.Uri;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.sdk.rest.ListLoader;
import com.welviro.sdk.rest.ModelRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static com.welviro.oetouch.ui.SignedInApp.field;
import static com.welviro.oetouch.ui.SignedInApp.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderManagerTest {

    /** The order search sends each filter only when it is set, and the AR filters only for AR invoices. */
    @Test
    public void searchInfoBecomesQueryParameters() throws Exception {
        OrderManager.OrderSearchInfo info = new OrderManager.OrderSearchInfo();
        info.orderType = OrderManager.OrderType.Open;
        info.searchType = OrderManager.SearchFieldType.CustPO;
        info.searchText = "PO-1";
        // Item text made only of spaces counts as unset, so neither itemtype nor itemtext is sent.
        info.itemText = "  ";
        Date start = new Date(1700000000000L);
        info.startDate = start;
        info.customerId = "10010-2";
        info.arCustType = ArSummaryManager.CustomerType.BillTo;
        info.asOfDate = start;

        Uri open = searchUrl(info);
        assertTrue(open.getPath(), open.getPath().endsWith("/orders"));
        // OrderType.Open is sent as 1 and SearchFieldType.CustPO as 1.
        assertEquals("1", open.getQueryParameter("ordertype"));
        assertEquals("1", open.getQueryParameter("searchtype"));
        assertEquals("PO-1", open.getQueryParameter("searchtext"));
        assertNull(open.getQueryParameter("itemtype"));
        assertNull(open.getQueryParameter("itemtext"));
        assertEquals(NumberFormatter.formatDate(start), open.getQueryParameter("stdt"));
        // No end date was set, so no edt parameter is sent.
        assertNull(open.getQueryParameter("edt"));
        // The customer id travels as searchst.
        assertEquals("10010-2", open.getQueryParameter("searchst"));
        // arCustType and asOfDate are already set, but they are withheld because this is not an AR
        // invoice search.
        assertNull(open.getQueryParameter("arCustType"));

        // The same info is reused, so the start date and customer filters stay set while the order
        // type, search text and item search change.
        info.orderType = OrderManager.OrderType.ARInvoices;
        info.searchText = null;
        info.itemType = OrderManager.ItemSearchType.CatNum;
        info.itemText = "CAT-9";
        Uri ar = searchUrl(info);
        assertEquals("4", ar.getQueryParameter("ordertype"));
        // Clearing searchText also removes searchtype, not just searchtext.
        assertFalse(ar.getQueryParameterNames().contains("searchtype"));
        assertEquals("1", ar.getQueryParameter("itemtype"));
        assertEquals("CAT-9", ar.getQueryParameter("itemtext"));
        // CustomerType.BillTo is sent as 2, and the as-of date goes out as arAsOfDate in the
        // NumberFormatter date format.
        assertEquals("2", ar.getQueryParameter("arCustType"));
        assertEquals(NumberFormatter.formatDate(start), ar.getQueryParameter("arAsOfDate"));
    }

    /** Checkout keeps its header in order_addl; the submittal is filled from it again, a missing follow-up date staying unset. */
    @Test
    public void savedOrderHeaderFillsTheSubmittal() {
        OrderSubmittal saved = new OrderSubmittal();
        saved.setCustomerPo("PO-9");
        saved.setReleaseNumber("R2");
        saved.setRequiredDate(new Date(1700000000000L));
        saved.setShipVia("UPS");
        saved.setOrderStatus("B-Bid");
        saved.setShipInstr("Call first");
        saved.setOrderByOverride("Pat");
        Address address = new Address();
        address.setAddressLine1("1 Main St");
        address.setLocality("Springfield");
        address.setPostalCode("12345");
        saved.setShippingAddress(address);
        load(OrderManager.saveOrderOffline(saved));

        OrderSubmittal form = new OrderSubmittal();
        // The form is given an empty Address, and the saved header fills its fields.
        form.setShippingAddress(new Address());
        // With no follow-up date saved, an unset form value stays null rather than being set.
        form.setBidFollowupDate(null);
        OrderManager.populateSubmittal(RuntimeEnvironment.getApplication(), form);

        assertEquals("PO-9", form.getCustomerPo());
        assertEquals("R2", form.getReleaseNumber());
        assertEquals(1700000000000L, form.getRequiredDate().getTime());
        assertEquals("UPS", form.getShipVia());
        assertEquals("B-Bid", form.getOrderStatus());
        assertEquals("Call first", form.getShipInstr());
        assertEquals("Pat", form.getOrderByOverride());
        assertEquals("1 Main St", form.getShippingAddress().getAddressLine1());
        assertEquals("Springfield", form.getShippingAddress().getLocality());
        assertEquals("12345", form.getShippingAddress().getPostalCode());
        assertNull(form.getBidFollowupDate());
    }

    private static Uri searchUrl(OrderManager.OrderSearchInfo info) throws Exception {
        // searchOrders returns a ListLoader; its private source field is read through field() and
        // cast to ModelRequest so buildUrl gives the request URL without sending it.
        ListLoader<?, ?> loader = (ListLoader<?, ?>) OrderManager.searchOrders(RuntimeEnvironment.getApplication(), info);
        return Uri.parse(((ModelRequest<?, ?>) field(ListLoader.class, "source").get(loader)).buildUrl());
    }
}
