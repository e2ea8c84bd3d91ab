/*
 * Builds a list loader for /commerce/drills. The session customer id is sent as the "cn" query
 * parameter.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Drill;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.RestLoaders;

import java.util.List;

public class DrillManager {
	public static Loader<List<Drill>> getDrills(Context context, Drill parent) {
		ModelRequest req = ModelRequest.getModel("/commerce/drills", Drill.class,
				Drill.DrillList.class);
		// With a null parent the bare drills path is requested; otherwise parent.getId() is passed
		// to withAppendedPath.
		if (parent != null) {
			req.withAppendedPath(parent.getId());
		}
		req.withQueryParameter("cn", SessionManager.getCustomerId());
        return RestLoaders.createListLoader(context, req);
	}
}
