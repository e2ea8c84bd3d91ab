/*
 * Scales a distance by the factor in the dist_conv string resource and formats it with
 * dist_display, or with dist_max_display when a cap is exceeded. The factor is reread on every
 * call.
 */
package com.welviro.oetouch.formatting;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.usgsainc.oetouch.R;

public class DistanceFormatter {

	private Resources resources;
	private double maxDistance;
	
	public DistanceFormatter(Context context, double maxDistance) {
		resources = context.getResources();
		this.maxDistance = maxDistance;
	}
	
	public String formatDistance(double distance) {
		double distanceMultiplier = 1;
		try {
			// An unparsable factor is logged, and the distance is then used unscaled (factor 1).
			distanceMultiplier = Double.parseDouble(resources.getString(R.string.dist_conv));
		} catch (NumberFormatException e) {
			Log.e("DistanceFormat", "Invalid distance conversion", e);
		}
		double modified = distanceMultiplier * distance;
		
		String display;
		// The cap is compared with the converted value and applies only when maxDistance is
		// positive; e.g. factor 0.5, distance 300 and cap 100 give 150 > 100, so the cap text with
		// 100 is shown.
		if (!(maxDistance > 0 && modified > maxDistance)) {
			display = resources.getString(R.string.dist_display, modified);
		}
		else {
			display = resources.getString(R.string.dist_max_display, maxDistance);
		}
		return display;
	}
	
}
