/*
 * Shows a searchable list of device contacts grouped under letter headers and passes the chosen
 * contact to the host activity. Each edit of the search field restarts loader 0, whose
 * onCreateLoader builds a new search cursor from the field's current text. The finished cursor
 * goes to ContactAdapter, which splits it into letter sections and highlights the typed text
 * inside each display name. A tap maps the list position back to a cursor row and sends its
 * display name, contact id and photo URI to PeopleNavigator.showDetail, which happens only when
 * the attached activity implements that interface.
 */
package com.welviro.oetouch.ui.people;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.ContactCursorManager;
import com.welviro.oetouch.ui.BasePageFragment2;
import com.welviro.oetouch.ui.adapter.CursorSectionAdapter;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchFragment extends BasePageFragment2 implements LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    @UIOutlet(viewId = R.id.search_text_input)
    private EditText searchInput;

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;

    private ContactAdapter adapter;

    /**
     * Stays null when the attached activity does not implement PeopleNavigator; onItemClick then
     * ignores every tap.
     */
    private PeopleNavigator listener;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, R.layout.fragment_people_list);
        // Both placeholders use the same no-picture drawable, and images are requested at the
        // list's preferred row height so a thumbnail matches one row.
        ImageLoader2 loader = imageLoader();
        loader.setLoadingImage(R.drawable.ic_people_no_picture);
        loader.setNotFoundImage(R.drawable.ic_people_no_picture);
        loader.setImageSize(UIUtils.getListItemHeight(getActivity(),
                android.R.attr.listPreferredItemHeight));
        // Text changes drive the search: afterTextChanged restarts the loader on every edit.
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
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
        // onCreateLoader reads searchInput, so the loader is started here, after onCreateView has
        // run. Id 0 is the same loader that afterTextChanged restarts.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query text is read once, when the loader is created, so a new search needs a
        // restart; an empty field passes an empty string.
        return ContactCursorManager.getContactSearchCursor(getActivity(), searchInput.getText().toString());
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to drop this cursor, so the adapter must stop reading it.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the flat list position into a section and row; a row of -1 has no cursor row
        // behind it and is ignored.
        SectionedAdapter.SectionPosition sectionPosition = adapter.getSectionPosition(position);
        if (sectionPosition.row != -1 && listener != null) {
            Cursor cursor = adapter.getCursor(sectionPosition);
            if (cursor != null) {
                // Column 2 is taken as the display name and column 1 as the contact id, the same
                // columns bindItemView and getPhotoUri read.
                String displayName = cursor.getString(2);
                String contactId = cursor.getString(1);
                listener.showDetail(displayName, contactId, getPhotoUri(cursor));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // restartLoader, unlike initLoader, drops the previous query and calls onCreateLoader
        // again with the new text, so each keystroke runs a fresh query.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action from the search field only hides the keyboard and is reported as
        // handled, since results already follow each keystroke.
        if (v == searchInput) {
            UIUtils.hideKeyboard(searchInput, getActivity());
            return true;
        }
        return false;
    }

    private class ContactAdapter extends CursorSectionAdapter {

        /**
         * One span instance is shared by every row and set on a new SpannableString at each bind.
         */
        private TextAppearanceSpan highlightSpan = new TextAppearanceSpan(getActivity(),
                                                        R.style.textSearchHighlight);

        public ContactAdapter() {}

        // Groups consecutive rows by the upper-cased first letter of the sort name
        @SuppressLint("DefaultLocale")
        @Override
        protected List<Section> loadSections(Cursor cursor) {
            // Moving to the invalid position first lets moveToNext visit every row. A row whose
            // column 4 is null or empty keeps the previous letter and joins the current section.
            // Example: 'adam', 'Anna', 'bob' give sections A (start 0, length 2) and B (start 2,
            // length 1). Letters are compared only with the previous row, so an unsorted cursor
            // can produce the same letter twice.
            List<Section> sections = new ArrayList<>();
            cursor.moveToPosition(AdapterView.INVALID_POSITION);
            char lastLetter = ' ';
            char currentLetter = ' ';
            int sectionStart = -1;
            int sectionLen = 0;
            int pos = 0;
            while (cursor.moveToNext()) {
                String display = cursor.getString(4);
                if (display != null && display.length() > 0) {
                    currentLetter = display.toUpperCase().charAt(0);
                }
                // sectionStart < 0 forces a section to open on the first row, even when its letter
                // equals the initial space.
                if (currentLetter != lastLetter || sectionStart < 0) {
                    if (sectionStart >= 0) {
                        sections.add(new Section(Character.toString(lastLetter), sectionStart, sectionLen));
                    }
                    sectionLen = 0;
                    sectionStart = pos;
                    lastLetter = currentLetter;
                }
                sectionLen++;
                pos++;
            }
            // Closes the last open section; an empty cursor leaves sectionStart at -1 and yields
            // no sections.
            if (sectionLen > 0 && sectionStart >= 0) {
                sections.add(new Section(Character.toString(lastLetter), sectionStart, sectionLen));
            }
            return sections;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_people_hdr, parent, false);
            }
            TwoLineViewHolder holder = TwoLineViewHolder.fromView(convertView);
            holder.title.setText((String)getSectionHeader(section));
            return convertView;
        }

        @Override
        public View bindItemView(SectionPosition position, Cursor cursor, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_people, parent, false);
            }
            Section section = getSectionInfo(position);
            ContactHolder holder = ContactHolder.from(convertView);

            String displayName = cursor.getString(2);
            CharSequence formattedName = displayName;
            // findMatch returns the start and end of the search text in the name, and only that
            // range gets the highlight. Example: query 'an' on 'Joanna' gives (2, 4). Without a
            // match the plain name is shown.
            Pair<Integer,Integer> pos = findMatch(displayName);
            if (pos != null) {
                SpannableString str = new SpannableString(displayName);
                str.setSpan(highlightSpan, pos.first, pos.second, 0);
                formattedName = str;
            }
            imageLoader().loadImage(getPhotoUri(cursor), holder.picture);
            holder.displayName.setText(formattedName);
            // Hides the divider under the last row of a section.
            holder.divider.setVisibility(position.row == (section.itemCount - 1)
                    ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        @SuppressLint("DefaultLocale")
        private Pair<Integer,Integer> findMatch(String displayName) {
            Editable edit = searchInput.getText();
            // There is no highlight without a name or with an empty search field.
            if (displayName == null || edit == null || edit.length() <= 0) {
                return null;
            }
            // Both sides are lowercased, so the match ignores case; only the first occurrence is
            // marked.
            String text = edit.toString().toLowerCase();
            int pos = displayName.toLowerCase().indexOf(text);
            return pos >= 0 ? Pair.create(pos, pos + text.length()) : null;
        }
    }

    private String getPhotoUri(Cursor cursor) {
        // Column 3 is returned as-is when isSdkAtLeast11 reports true. Otherwise it is appended as
        // a path segment to the Contacts content URI, followed by the photo directory, giving a
        // URI ending in /<value>/photo.
        String photoUrl = cursor.getString(3);
        if (!UIUtils.isSdkAtLeast11()) {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoUrl);
            photoUrl = Uri.withAppendedPath(contactUri,
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
        }
        return photoUrl;
    }

    private static class ContactHolder extends ViewHolderBase {

        @UIOutlet(viewId = R.id.picture)
        public ImageView picture;

        @UIOutlet(viewId = R.id.displayname)
        public TextView displayName;

        @UIOutlet(viewId = R.id.divider)
        public View divider;

        public ContactHolder(View view) {
            super(view);
        }

        public static ContactHolder from(View view) {
            // The holder is cached in the view tag, so a recycled row reuses its bound child
            // views.
            ContactHolder holder = (ContactHolder) view.getTag();
            if (holder == null) {
                holder = new ContactHolder(view);
                view.setTag(holder);
            }
            return holder;
        }
    }
}
