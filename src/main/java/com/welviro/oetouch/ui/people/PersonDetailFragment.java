/*
 * Shows one contact's phones, emails and postal addresses as a sectioned list and lets the user
 * pick an email to hand back to the host activity. The host calls setContact before the fragment
 * is shown. onCreateLoader then looks up that contact id, and DetailAdapter.setCursor sorts the
 * returned rows by MIME type into per-kind lists and builds the sections. The picture goes into
 * pictureView when the layout has one and otherwise becomes the list's first section. Tapping an
 * email row calls PeopleNavigator.returnEmail.
 */
package com.welviro.oetouch.ui.people;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.ContactCursorManager;
import com.welviro.oetouch.ui.BasePageFragment2;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class PersonDetailFragment extends BasePageFragment2 implements LoaderManager.LoaderCallbacks<Cursor>,
           AdapterView.OnItemClickListener {

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;

    /**
     * Optional: when the layout lacks this view, DetailAdapter shows the picture as a list section
     * instead.
     */
    @UIOutlet(viewId = R.id.picture, required = false)
    private ImageView pictureView;

    private DetailAdapter adapter;

    /**
     * Set by setContact or, after recreation, read back from saved state; a blank value is not
     * saved and comes back null.
     */
    private String contactId;

    private String pictureUri;

    private PeopleNavigator listener;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    /**
     * onCreateLoader reads contactId, so this must be called before the loader starts.
     */
    public void setContact(String contactId, String pictureUri) {
        this.contactId = contactId;
        this.pictureUri = pictureUri;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // A recreated fragment is built without setContact being called, so both values must come
        // back from the bundle; a missing key yields null.
        if (savedInstance != null) {
            contactId = savedInstance.getString("contact-id");
            pictureUri = savedInstance.getString("picture-uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, R.layout.fragment_people_detail);
        ImageLoader2 loader = imageLoader();
        loader.setLoadingImage(R.drawable.ic_people_no_picture_lg);
        loader.setNotFoundImage(R.drawable.ic_people_no_picture_lg);
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Rows draw their own dividers in getItemView, so the list's divider is removed.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        if (pictureView != null) {
            // The picture is requested at 128 dp converted to pixels.
            loader.loadImage(pictureUri, pictureView, DisplayUtil.dpToPx(128, getActivity()));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Blank values are left out, and onCreate then reads them back as null.
        if (!StringUtils.isAnyBlank(contactId)) {
            outState.putString("contact-id", contactId);
        }
        if (!StringUtils.isAnyBlank(pictureUri)) {
            outState.putString("picture-uri", pictureUri);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof PeopleNavigator) {
            listener = (PeopleNavigator)activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so contactId is already set or restored when onCreateLoader reads
        // it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ContactCursorManager.getContactLookupCursor(getActivity(), contactId);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.setCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.setCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows in the email section carry id 1 (see getSectionItemId), so only emails can be
        // returned.
        if (id == 1 && listener != null) {
            ContactItem item = (ContactItem) adapter.getItem(position);
            if (item != null) {
                listener.returnEmail(item.value);
            }
        }
    }

    private class DetailAdapter extends SectionedAdapter {

        /**
         * Held so setCursor can walk it; the item lists below are rebuilt from it on each call.
         */
        private Cursor cursor;

        /**
         * Rows of each kind in cursor order; a kind appears as a section only when its list is not
         * empty.
         */
        private List<ContactItem> phones;
        private List<ContactItem> emails;
        private List<ContactItem> addresses;

        /**
         * headers and rows run in parallel: index i holds section i's header text and its rows.
         * The picture section's header is the picture URI and its row list is empty.
         */
        private List<String> headers;
        private List<List<ContactItem>> rows;

        /**
         * Section indexes of the picture and email sections, or -1 when absent; getHeaderViewType
         * and getSectionItemId compare against them.
         */
        private int picturePos = -1;
        private int emailHeaderPos = -1;

        private Resources resources;

        public DetailAdapter() {
            resources = getResources();
            phones = new ArrayList<>();
            emails = new ArrayList<>();
            addresses = new ArrayList<>();
            headers = new ArrayList<>();
            rows = new ArrayList<>();
        }

        public void setCursor(Cursor cursor) {
            // Everything is reset first, so a null cursor leaves a list with no sections.
            phones.clear();
            emails.clear();
            addresses.clear();
            headers.clear();
            rows.clear();
            emailHeaderPos = -1;
            picturePos = -1;
            this.cursor = cursor;
            if (this.cursor != null) {
                // Rewinds before reading so every row is visited even if the cursor was moved
                // earlier.
                this.cursor.moveToPosition(-1);
                while (this.cursor.moveToNext()) {
                    // Column 1 holds the MIME type; rows of any other kind are skipped.
                    String mimeType = this.cursor.getString(1);
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        addPhone(this.cursor);
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        addEmail(this.cursor);
                    } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        addAddress(this.cursor);
                    }
                }
                // Without a picture view in the layout, the picture is shown as the first list section
                if (pictureView == null) {
                    picturePos = 0;
                    // A null URI is stored as an empty string so the header is always a String.
                    headers.add(pictureUri != null ? pictureUri : "");
                    rows.add(new ArrayList<ContactItem>());
                }
                if (phones.size() > 0) {
                    headers.add(resources.getString(R.string.people_det_type_phone));
                    rows.add(phones);
                }
                if (emails.size() > 0) {
                    // Read before the add, so it equals the email section's index. Example:
                    // without pictureView and with phones, headers become picture, phone, email
                    // and emailHeaderPos is 2; with pictureView and no phones it is 0.
                    emailHeaderPos = headers.size();
                    headers.add(resources.getString(R.string.people_det_type_email));
                    rows.add(emails);
                }
                if (addresses.size() > 0) {
                    headers.add(resources.getString(R.string.people_det_type_addr));
                    rows.add(addresses);
                }
            }
            // Also called for a null cursor, so the list empties.
            notifyDataSetChanged();
        }

        @Override
        public int getSectionCount() {
            return rows.size();
        }

        @Override
        public int getSectionItemCount(int section) {
            return rows.get(section).size();
        }

        @Override
        public int getHeaderViewTypeCount() {
            // Two header types, matching getHeaderViewType: 0 for the picture section and 1 for
            // text headers, so each header layout gets its own convert views.
            return 2;
        }

        @Override
        public int getHeaderViewType(int section) {
            // With no picture section, picturePos is -1 and every header is type 1.
            return section == picturePos ? 0 : 1;
        }

        @Override
        public Object getSectionHeader(int section) {
            return headers.get(section);
        }

        @Override
        public Object getSectionItem(SectionPosition position) {
            // A section of -1 yields null instead of indexing rows.
            return position.section == -1 ? null :
                    rows.get(position.section).get(position.row);
        }

        @Override
        public long getSectionItemId(SectionPosition position) {
            // Returns 1 only for item rows of the email section; onItemClick checks this id before
            // returning an email. With no emails, emailHeaderPos is -1 and no real section
            // matches.
            return position.section == emailHeaderPos && position.row >= 0 ? 1 : -1;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            return section == picturePos ? createPictureView(section, convertView, parent)
                                    : createHeaderView(section, convertView, parent);
        }

        private View createPictureView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                       R.layout.list_item_people_picture, parent, false);
            }
            String imageUrl = (String) getSectionHeader(section);
            PictureHolder holder = PictureHolder.from(convertView);
            // This section's header text is the picture URI set in setCursor, possibly empty.
            imageLoader().loadImage(imageUrl, holder.picture);
            return convertView;
        }

        private View createHeaderView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_people_hdr, parent, false);
            }
            TwoLineViewHolder holder = TwoLineViewHolder.fromView(convertView);
            holder.title.setText((String) getSectionHeader(section));
            return convertView;
        }

        @Override
        public View getItemView(SectionPosition position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_people_det, parent, false);
            }
            ContactItem item = (ContactItem) getSectionItem(position);
            DetailRowHolder holder = DetailRowHolder.from(convertView);
            // The value goes on the first line and its type label below it.
            holder.title.setText(item.value);
            holder.subtitle.setText(item.label);
            // With the list divider removed, this per-row divider is the only separation; it is
            // hidden under the last row of each section.
            holder.divider.setVisibility(position.row == getSectionItemCount(position.section) - 1
                                                ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        private void addPhone(Cursor cursor) {
            ContactItem item = new ContactItem();
            // Column 2 is the value, column 3 the integer type and column 4 the label, read only
            // for TYPE_CUSTOM.
            item.value = cursor.getString(2);

            // Several platform types share one label: work, work mobile and work pager show as
            // work; the three fax types as fax; company main and main as main. Any unlisted type,
            // such as pager, shows as other.
            switch (cursor.getInt(3)) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    item.label = resources.getString(R.string.people_entry_type_home);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    item.label = resources.getString(R.string.people_entry_type_mobile);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    item.label = resources.getString(R.string.people_entry_type_work);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                    item.label = resources.getString(R.string.people_entry_type_fax);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                    item.label = resources.getString(R.string.people_entry_type_main);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    item.label = cursor.getString(4);
                    break;
                default:
                    item.label = resources.getString(R.string.people_entry_type_other);
                    break;
            }
            phones.add(item);
        }

        private void addEmail(Cursor cursor) {
            ContactItem item = new ContactItem();
            item.value = cursor.getString(2);

            // Same column layout as addPhone; email types not listed here show as other.
            switch (cursor.getInt(3)) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                    item.label = resources.getString(R.string.people_entry_type_home);
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    item.label = resources.getString(R.string.people_entry_type_work);
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                    item.label = resources.getString(R.string.people_entry_type_mobile);
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                    item.label = cursor.getString(4);
                    break;
                default:
                    item.label = resources.getString(R.string.people_entry_type_other);
                    break;
            }
            emails.add(item);
        }

        private void addAddress(Cursor cursor) {
            ContactItem item = new ContactItem();
            item.value = cursor.getString(2);

            // Home and work addresses get their own labels, custom ones use column 4 and the rest
            // show as other.
            switch (cursor.getInt(3)) {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    item.label = resources.getString(R.string.people_entry_type_home);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    item.label = resources.getString(R.string.people_entry_type_work);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                    item.label = cursor.getString(4);
                    break;
                default:
                    item.label = resources.getString(R.string.people_entry_type_other);
                    break;
            }
            addresses.add(item);
        }
    }

    /**
     * One detail row: value is the phone number, email or address text, and label is its type
     * name.
     */
    private static class ContactItem {
        public String value;
        public String label;
    }

    private static class PictureHolder extends ViewHolderBase {

        @UIOutlet(viewId = R.id.picture)
        public ImageView picture;

        public PictureHolder(View view) {
            super(view);
        }

        /**
         * Caches the holder in the view tag so a recycled picture header reuses its bound image
         * view.
         */
        public static PictureHolder from(View view) {
            PictureHolder holder = (PictureHolder) view.getTag();
            if (holder == null) {
                holder = new PictureHolder(view);
                view.setTag(holder);
            }
            return holder;
        }
    }

    private static class DetailRowHolder extends ViewHolderBase {

        @UIOutlet(viewId = android.R.id.text1)
        public TextView title;

        @UIOutlet(viewId = android.R.id.text2)
        public TextView subtitle;

        @UIOutlet(viewId = R.id.divider)
        public View divider;

        public DetailRowHolder(View view) {
            super(view);
        }

        /**
         * Same tag caching as PictureHolder, for detail rows.
         */
        public static DetailRowHolder from(View view) {
            DetailRowHolder holder = (DetailRowHolder) view.getTag();
            if (holder == null) {
                holder = new DetailRowHolder(view);
                view.setTag(holder);
            }
            return holder;
        }
    }
}
