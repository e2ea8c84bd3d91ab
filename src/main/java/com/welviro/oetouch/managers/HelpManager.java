/*
 * Builds a loader for help page strings from the customhelppages REST path, using HtmlPagesList as
 * the response model whose getItems hands its pages to the list loader.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.RestLoaders;

import java.util.List;

public class HelpManager {

	public static Loader<List<String>> createHelpPagesLoader(Context context) {
		return RestLoaders.createListLoader(context, ModelRequest.getModel("/oetouch/customhelppages", String.class, HtmlPagesList.class));
	}
	
	public static class HtmlPagesList implements ItemsResult<String> {
		private List<String> pages;

		public List<String> getPages() {
			return pages;
		}
		
		public void setPages(List<String> pages) {
			this.pages = pages;
		}

		/**
		 * Returns the same list as getPages, so a response without pages gives null.
		 */
		@Override
		public List<String> getItems() {
			return pages;
		}
	}
}
