/*
 * Creates list loaders for the session customer's branches and for one product's availability by
 * branch. Both are model requests rooted at /sales/customers with the customer id appended next.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.RestLoaders;

import java.util.List;

public class BranchManager {
	public static Loader<List<Branch>> getBranches(Context context) {
		// Resolves to /sales/customers/{customerId}/branches. Branch is paired with its BranchList
		// type for the list loader.
		ModelRequest req = ModelRequest.getModel("/sales/customers", Branch.class,
				Branch.BranchList.class).withAppendedPath(SessionManager.getCustomerId())
				.withAppendedPath("branches");

		return RestLoaders.createListLoader(context, req);
	}

	public static Loader<List<BranchAvail>> getBranchAvailability(Context context, String productId) {
		// Resolves to /sales/customers/{customerId}/products/{productId}/branchavail, with
		// productId appended as given.
		ModelRequest req = ModelRequest.getModel("/sales/customers", BranchAvail.class,
				BranchAvail.BranchAvailList.class).withAppendedPath(SessionManager.getCustomerId())
				.withAppendedPath("products").withAppendedPath(productId)
				.withAppendedPath("branchavail");

		return RestLoaders.createListLoader(context, req);
	}
}
