/*
 * Shows a product's external links and technical specifications as a sectioned list, and opens a
 * tapped link in another app. The specs object is handed in through setSpecs or restored from the
 * saved-state bundle, and the inner adapter reads it directly whenever it counts, titles or
 * renders rows. The adapter works out which sections exist when it is built in onCreateView: links
 * take section 0 when present, and tech specs follow. A click maps the row back to its item
 * through the list and acts only on links.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.formatting.DocumentUrls;
import com.welviro.oetouch.model.ProductSpecifications;
import com.welviro.oetouch.model.ProductSpecifications.ExternalLink;
import com.welviro.oetouch.model.ProductSpecifications.TechSpec;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.List;

/**
 * The "Product Specifications" page.
 */
public class ProductDetailFragment extends BasePageFragment implements AdapterView.OnItemClickListener
{
	@UIOutlet(viewId = R.id.list_view)
	private ListView listView;
	/**
	 * May be null, in which case the adapter reports no sections and the list stays empty.
	 */
	private ProductSpecifications specs;

	/**
	 * Call this before the view is created, because the adapter decides which sections exist only
	 * when it is constructed in onCreateView.
	 */
	public void setSpecs(ProductSpecifications specs)
	{
		this.specs = specs;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The key must match the one written in onSaveInstanceState; a saved copy replaces
		// whatever setSpecs supplied.
		if (savedInstanceState != null)
		{
			this.specs = savedInstanceState.getParcelable("specs");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View content = inflater.inflate(R.layout.simple_list, container, false);
		// Fills the @UIOutlet fields such as listView from the inflated content, so it has to run
		// before listView is touched.
		UIUtils.injectViews(content, this);

		this.listView.setDivider(null);
		this.listView.setDividerHeight(0);
		// The adapter constructor reads resources through getActivity(), so the fragment must
		// already be attached here.
		this.listView.setAdapter(new ProductSpecsAdapter());
		this.listView.setOnItemClickListener(this);

		return content;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Nothing is stored when specs is null, so a recreated fragment also comes back with null
		// specs.
		if (this.specs != null)
		{
			outState.putParcelable("specs", this.specs);
		}
	}

	@Override
	protected void configureToolbar(ToolbarConfig toolbarConfig)
	{
		toolbarConfig.setTitle(R.string.title_product_detail);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Section headers come back as String titles and tech spec rows as TechSpec, so the
		// instanceof check lets only link rows open anything.
		Object item = parent.getItemAtPosition(position);
		if (item instanceof ExternalLink)
		{
			String url = ((ExternalLink)item).getUrl();
			Uri uri;

			// PDF links are not opened directly; they are wrapped in the viewer URI that
			// DocumentUrls builds.
			if (DocumentUrls.isPdf(url))
			{
				// if the URL is to a PDF, build a viewer URI for it
				uri = DocumentUrls.buildViewerUri(url);
			}
			else
			{
				uri = Uri.parse(url);
			}

	    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	// Checking for a matching activity first keeps startActivity from throwing
	    	// ActivityNotFoundException when no app can view the URI.
	    	List<ResolveInfo> ril = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

	    	if (ril.size() > 0) {
		    	startActivity(intent);
		    } else {
				OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, R.string.msg_cannot_disp_url);
		    }
		}
	}

	private class ProductSpecsAdapter extends SectionedAdapter
	{
		/**
		 * An index of -1 means that section is absent; otherwise it is the section's position in
		 * the list.
		 */
		private int linksIndex = -1;
		private int techSpecsIndex = -1;
		private String techSpecsTitle, linksTitle;
		private int linkColor;

		public ProductSpecsAdapter()
		{
			Resources res = getActivity().getResources();

			this.techSpecsTitle = res.getString(R.string.section_tech_specs);
			this.linksTitle = res.getString(R.string.section_links);
			this.linkColor = ContextCompat.getColor(getActivity(), R.color.app_primary);

			updateSections();
		}

		/**
		 * For example, with no links and three tech specs, linksIndex stays -1 and techSpecsIndex
		 * becomes -1 + 1 = 0. With both present they are 0 and 1, and with links only they are 0
		 * and -1.
		 */
		public void updateSections()
		{
			this.linksIndex = -1;
			this.techSpecsIndex = -1;

			if (specs != null)
			{
				if (CollectionUtils.isNotEmpty(specs.getExternalLinks()))
				{
					this.linksIndex = 0;
				}

				if (CollectionUtils.isNotEmpty(specs.getTechSpecs()))
				{
					this.techSpecsIndex = this.linksIndex +1;
				}
			}

			// for good measure ...
			notifyDataSetChanged();
		}

		@Override
		public int getSectionCount()
		{
			// Counts only sections with a non-negative index, giving 0, 1 or 2.
			int ret = 0;
			if (this.linksIndex >= 0)
			{
				ret++;
			}
			if (this.techSpecsIndex >= 0)
			{
				ret++;
			}
			return ret;
		}

		@Override
		public int getSectionItemCount(int section)
		{
			// Any section number that matches neither index yields zero rows.
			int cnt = 0;
			if (specs != null)
			{
				if (section == this.linksIndex)
				{
					cnt = specs.getExternalLinks().size();
				}
				else if (section == this.techSpecsIndex)
				{
					cnt = specs.getTechSpecs().size();
				}
			}
			return cnt;
		}

		@Override
		public int getItemViewTypeCount()
		{
			return 2;
		}

		/**
		 * Link rows use type 1 and every other row uses type 0, which stays within the two types
		 * declared above.
		 */
		@Override
		public int getSectionItemViewType(SectionPosition position)
		{
			// techSpec = 0, link = 1
			return (position.section == this.linksIndex ? 1 : 0);
		}

		@Override
		public Object getSectionHeader(int section)
		{
			String title = null;
			if (section == this.linksIndex)
			{
				title = this.linksTitle;
			}
			else if (section == this.techSpecsIndex)
			{
				title = this.techSpecsTitle;
			}

			// Returns an empty string rather than null, so the String cast in getSectionHeaderView
			// always has text to set.
			return (title == null) ? "" : title;
		}

		@Override
		public Object getSectionItem(SectionPosition position)
		{
			Object item = null;
			if (position.section == this.linksIndex)
			{
				item = specs.getExternalLinks().get(position.row);
			}
			else if (position.section == this.techSpecsIndex)
			{
				item = specs.getTechSpecs().get(position.row);
			}
			return item;
		}

		@Override
		public long getSectionItemId(SectionPosition position)
		{
			// The id is the row within its section, so ids repeat across sections and are not
			// unique in the list.
			return position.row;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent)
		{
			String title = (String)getSectionHeader(section);
			TwoLineViewHolder holder;

			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_section_header, parent, false);
				holder = new TwoLineViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				// Reuse depends on the holder tag set when the header view was first inflated.
				holder = (TwoLineViewHolder)convertView.getTag();
			}
			holder.title.setText(title);

			return convertView;
		}

		@Override
		public View getItemView(SectionPosition position, View convertView, ViewGroup parent)
		{
			View ret = null;

			// Returns null for a section that matches neither index.
			if (position.section == this.linksIndex)
			{
				ret = createLinkView(position, convertView, parent);
			}
			else if (position.section == this.techSpecsIndex)
			{
				ret = createTechSpecView(position, convertView, parent);
			}

			return ret;
		}

		private View createTechSpecView(SectionPosition position, View convertView, ViewGroup parent)
		{
			TwoLineViewHolder holder;
			// The cast holds only because the caller checked that this position is in the tech
			// specs section.
			TechSpec spec = (TechSpec)getSectionItem(position);

			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_tech_spec, parent, false);
				holder = new TwoLineViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (TwoLineViewHolder)convertView.getTag();
			}

			holder.title.setText(spec.getTitle());
			holder.subtitle.setText(spec.getValue());

			return convertView;
		}

        @SuppressLint("InflateParams")
		private View createLinkView(SectionPosition position, View convertView, ViewGroup parent)
		{
			TwoLineViewHolder holder;
			ExternalLink link = (ExternalLink)getSectionItem(position);

			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.simple_list_item, parent, false);
				holder = new TwoLineViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (TwoLineViewHolder)convertView.getTag();
			}

			// The underline spans the whole title, from 0 to its length.
			SpannableString uline = new SpannableString(link.getTitle());
			uline.setSpan(new UnderlineSpan(), 0, link.getTitle().length(), 0);

			// The size is in scaled pixels and is set on every bind, so a recycled view always
			// ends up with the same size.
			holder.title.setTextSize(17);   // standard list text
			holder.title.setText(uline);
			holder.title.setTextColor(this.linkColor);

			return convertView;
		}
	}
}
