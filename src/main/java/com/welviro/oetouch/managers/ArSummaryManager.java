/*
 * Builds a loader for the session customer's ARSummary. It issues a GET on /ar/customers with the
 * customer id and "summary" appended, and sends the customer type code and a formatted as-of date
 * as query parameters.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestLoaders;

import java.util.Date;

public class ArSummaryManager {
    /**
     * Each constant carries the numeric code sent to the server: ShipTo sends "1" and BillTo sends
     * "2".
     */
    public enum CustomerType {
        ShipTo(1), BillTo(2);

        private int code;

        private CustomerType(int code) {
            this.code = code;
        }

        public String toQueryValue() {
            return Integer.toString(code);
        }
    }

    /**
     * The customer id is read from SessionManager at call time, so a customer must already be set
     * in the session. The date goes straight to NumberFormatter.formatDate, so that formatter
     * alone decides what a null date sends.
     */
    public static Loader<ARSummary> getArSummary(Context context, CustomerType type, Date asOf) {
        Request<ARSummary> req = Request.get("/ar/customers", ARSummary.class)
                .appendPath(SessionManager.getCustomerId())
                .appendPath("summary")
                .addQueryParameter("customerType", type.toQueryValue())
                .addQueryParameter("asOfDate", NumberFormatter.formatDate(asOf));

        return RestLoaders.createObjectLoader(context, req);
    }
}
