/*
 * Document helpers: a lower-cased .pdf name check and a viewer Uri that carries the given PDF
 * address as a query parameter.
 */
package com.welviro.oetouch.formatting;

import android.annotation.SuppressLint;
import android.net.Uri;

public class DocumentUrls {
	
	@SuppressLint("DefaultLocale")
	public static boolean isPdf(String name) {
		return name.toLowerCase().endsWith(".pdf");
	}

	public static Uri buildViewerUri(String pdfUrl) {
		Uri.Builder builder = Uri.parse("http://docs.google.com/gview").buildUpon();
		
		builder.appendQueryParameter("embedded", "true");
		// appendQueryParameter encodes the address, so it may contain its own query string.
		builder.appendQueryParameter("url", pdfUrl);
		
		return builder.build();
	}
	
}
