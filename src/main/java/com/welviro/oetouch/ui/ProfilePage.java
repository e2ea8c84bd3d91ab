/*
 * Shows the session user's profile as cards grouped under headings: a contact or salesperson card,
 * the current ship-to, the bill-to and, for employees, a fourth section of contacts loaded in the
 * background. The inner adapter builds the three fixed cards from the session in rebuildSections,
 * and adds the contacts section only when setContacts receives a non-empty list. Item ids from
 * getSectionItemId tell onItemClick which card was tapped. Customer users load no contacts and get
 * no toolbar menu. Employees can change customer from the menu, open a contact's detail page, or
 * dial and email from the contact's card.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.managers.ContactManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.ContactHolder;
import com.welviro.oetouch.ui.branchviews.CustomerHolder;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ProfilePage extends BasePageFragment
    implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    private static final int LOADER_CONTACTS = 0;

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;
    /**
     * Created in onCreateView. refresh rebuilds its fixed cards from the current session.
     */
    private ProfileAdapter adapter;

    //-- BasePageFragment


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(inflater, container, R.layout.simple_list_grouped, R.id.content_host);

        adapter = new ProfileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Dividers are turned off, and the list gets a light grey background behind the cards.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        listView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lt_gray_bg));

        getContentHost().setContentSource(adapter);
        // This caption is used when showError is called after a failed contacts load.
        getContentHost().setErrorCaption(R.string.msg_profile_error);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Employees load their contacts

        if ( !SessionManager.isCustomerUser() ) {
            getLoaderManager().initLoader(LOADER_CONTACTS, null, this);
        }
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_profile);

        // Only employees get this menu, which holds the change-customer item handled below.
        if ( !SessionManager.isCustomerUser() ) {
            config.setMenu(R.menu.profile_employee);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {

            case R.id.menu_change_cust:
                getMainActivity().changeCustomer(true);
                break;

            default:
                handled = false;
        }

        return handled;
    }

    // -- UI Events


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ids come from getSectionItemId: Long.MAX_VALUE marks the ship-to card when there are
        // several ship-tos, and Long.MAX_VALUE - 1 marks every contact. Other cards carry their
        // section index and clicks on them do nothing.
        if (id == Long.MAX_VALUE) {
            // The ship-to card with a caret was clicked

            getMainActivity().selectShipTo();
        } else if (id == Long.MAX_VALUE - 1) {
            // We clicked a contact - open the detail page

            Contact contact = (Contact) adapter.getItem(position);

            // The cast holds because only section 3 rows carry this id, and getSectionItem returns
            // contacts for that section.
            ContactDetailFragment contactPage = new ContactDetailFragment();
            contactPage.setContact(contact);

            getPageNavigator().pushPage(contactPage);
        }
    }


    /**
     * Rebuilds the three fixed cards from the session's current state. For employees,
     * restartLoader discards the previous contacts result and loads again.
     */
    @Override
    public void refresh() {
        // If we're an employee, load contact data asynchronously.

        adapter.rebuildSections();

        if ( !SessionManager.isCustomerUser() ) {
            getLoaderManager().restartLoader(LOADER_CONTACTS, null, this);
        }
    }

    // -- Loaders


    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        // The loading view stays up until onContactsLoaded shows content or the error view.
        getContentHost().showLoading();
        return ContactManager.getContacts(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onContactsLoaded(loader, (List<Contact>)data);
    }

    public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> contacts) {
        // The error is taken from the loader, not the data. A failed load shows an untitled (-1)
        // error dialog, clears the contacts so only three sections remain, and then switches the
        // host to its error view.
        Exception error = RestLoaders.getError(loader);

        if (error == null) {
            // Success - replace the current adapter items

            adapter.setContacts(contacts);

            getContentHost().showContent();
        } else {
            // Contact load failed

            OptionDialogFragment.newErrorDialog(getFragmentManager(), -1, error);
            adapter.setContacts((List<Contact>) null);

            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        getContentHost().showContent();
        adapter.setContacts((List<Contact>) null);  // Remove the contacts from the list
    }

    // -- Implementation


    private void callPhone(String phoneNumber) {
        // Blank numbers are ignored. A null intent from createDialIntent also means nothing is
        // started.
        if ( !StringUtils.isAnyBlank(new String[] { phoneNumber }) ) {
            Intent intent = SystemIntents.createDialIntent(getActivity(), phoneNumber);

            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    private void sendEmail(String email) {
        // Blank addresses are ignored. Otherwise an email intent to this single recipient is
        // started, with null for the other two arguments.
        if ( !StringUtils.isAnyBlank(new String[] { email }) ) {
            Intent intent = SystemIntents.createEmailIntent(email, null, null);
            startActivity(intent);
        }
    }

    // -- Inner Classes


    private class ProfileAdapter extends SectionedAdapter {

        /**
         * Four headings, one per section, rebuilt together with the cards. The contacts heading is
         * present even while section 3 is hidden.
         */
        private List<String> headings;
        /**
         * Holds exactly three cards after every rebuildSections call, indexed by section: contact
         * or salesperson, ship-to, bill-to.
         */
        private List<Customer> customers;
        /**
         * Null until setContacts is called. A null or empty list hides section 3.
         */
        private List<Contact> contacts;
        /**
         * True when the user has more than one ship-to. It decides both the caret on the ship-to
         * card and that card's Long.MAX_VALUE id.
         */
        private boolean hasMultipleShipTos;

        public ProfileAdapter() {
            headings = new ArrayList<String>();
            customers = new ArrayList<Customer>();

            // Building the sections at construction gives the adapter its three cards before any
            // contacts arrive.
            rebuildSections();
        }

        public void rebuildSections() {

            // Generate sections:
            // For a customer:
            //   - Contact Name/Email
            //   - Ship To
            //   - Bill To
            // For an employee:
            //   - Salesperson Name/Email
            //   - Current customer (ship to)
            //     -- ? "Change Customer" caret
            //   - Bill To
            // Contacts are added as a fourth section once loaded

            Resources res = getResources();
            boolean isCustomer = SessionManager.isCustomerUser();
            User user = SessionManager.getUser();


            // The cards start as empty Customers, so a missing user still yields three cards, only
            // blank.
            Customer contactCustomer = new Customer();
            Customer billToCustomer = new Customer();
            hasMultipleShipTos = false;

            if ( user != null ) {
                // The name fills the contact_name_value template with the user's first and last
                // name.
                contactCustomer.setName(res.getString(R.string.contact_name_value, user.getContactFirstName(), user.getContactLastName()));

                Address contactAddr = new Address();
                // Customers see their company name, email and phone, with the phone placed in the
                // address's locality slot. Employees see only their email.
                if ( isCustomer ) {
                    contactAddr.setAddressLine1(user.getCustomerName());
                    contactAddr.setAddressLine2(user.getEmail());
                    contactAddr.setLocality(user.getPhone());
                } else {
                    contactAddr.setAddressLine1(user.getEmail());
                }
                contactCustomer.setAddress(contactAddr);



                // The bill-to card is the user's own customer record with its address.
                billToCustomer.setName(user.getCustomerName());
                billToCustomer.setCustomerId(user.getCustomerId());
                billToCustomer.setAddress(user.getAddress());

                List<Customer> shipTos = user.getShipTos();
                // One ship-to, or none, gives no caret and the plain section id.
                if (shipTos != null && shipTos.size() > 1) {
                    hasMultipleShipTos = true;
                }
            }

            // A missing current ship-to is replaced by an empty card, so the three-card layout
            // still holds.
            Customer shipToCustomer = SessionManager.getCurrentShipTo();
            if ( shipToCustomer == null ) {
                shipToCustomer = new Customer();
            }

            customers.clear();
            customers.add(contactCustomer);
            customers.add(shipToCustomer);
            customers.add(billToCustomer);

            headings.clear();

            if ( isCustomer ) {
                headings.add(res.getString(R.string.section_contact_info));
            } else {
                headings.add(res.getString(R.string.section_slspsn_info));
            }
            headings.add(res.getString(R.string.section_shipto_addr));
            headings.add(res.getString(R.string.section_billto_addr));
            // The contacts heading is always added, and getSectionCount decides whether section 3
            // is shown.
            headings.add(res.getString(R.string.section_contacts));

            notifyDataSetChanged();
        }

        public void setContacts(List<Contact> contacts ) {
            this.contacts = contacts;
            // Passing null or an empty list drops section 3 at the next redraw.
            notifyDataSetChanged();
        }

        // SectionedAdapter

        @Override
        public int getItemViewTypeCount() {
            // Two row layouts: customer card (0) and contact card (1), matching getItemView.
            return 2;
        }

        @Override
        public int getSectionItemViewType(SectionPosition pos) {
            return (pos.section == 3) ? 1 : 0;
        }

        @Override
        public int getSectionCount() {
            // Sections 0 to 2 are the fixed cards. Section 3 exists only when contacts is
            // non-empty, so a load that returns zero contacts also shows three sections.
            return CollectionUtils.isNotEmpty(contacts) ? 4 : 3;
        }

        @Override
        public int getSectionItemCount(int section) {
            // Each fixed section has one card. Section 3 has one row per contact, so 5 contacts
            // give 5 rows.
            return (section == 3) ? CollectionUtils.size(contacts) : 1;
        }

        @Override
        public Object getSectionHeader(int section) {
            return headings.get(section);
        }

        @Override
        public Object getSectionItem(SectionPosition pos) {
            // Fixed sections are looked up in customers by section index, and contact rows by
            // their row index within section 3.
            return (pos.section == 3) ? contacts.get(pos.row) : customers.get(pos.section);
        }

        @Override
        public long getSectionItemId(SectionPosition pos) {
            // The ship-to card shows a caret when there are several ship-tos; it gets an id of Long.MAX_VALUE

            long itemId = pos.section;
            if (pos.section == 1 && hasMultipleShipTos ) {
                itemId = Long.MAX_VALUE;
            }

            if (pos.section == 3 && pos.row >= 0) {
                // All contacts share one id so their clicks can be recognised

                itemId = Long.MAX_VALUE - 1;
            }

            return itemId;
        }

        @Override

        public View getSectionHeaderView(int section, View recycledView, ViewGroup parent) {
            String heading = (String)getSectionHeader(section);

            return StdListHeadings.cardHeading(getActivity(), recycledView, heading);
        }

        @Override
        public View getItemView(SectionPosition pos, View recycledView, ViewGroup parent) {
            return (pos.section == 3) ? bindContactCard(pos, recycledView, parent)
                                : bindCustomerCard(pos, recycledView, parent);
        }

        private View bindCustomerCard(SectionPosition pos, View recycledView, ViewGroup parent) {
            View cardView = recycledView;

            // A recycled view is reused as it is. getSectionItemViewType keeps contact and
            // customer layouts from being handed to the wrong binder.
            if (cardView == null) {
                cardView = getActivity().getLayoutInflater().inflate(R.layout.list_item_customer_card, parent, false);
            }

            // Must agree with getSectionItemId so the card that shows the caret is the one whose
            // click opens the ship-to choice.
            boolean hasCaret = (pos.section == 1) && hasMultipleShipTos;

            CustomerHolder holder = CustomerHolder.from(cardView);
            // The hasCaret argument is true only for the ship-to card when there are several
            // ship-tos.
            holder.setOptions(CustomerHolder.NameStyle.Underline, false, true, hasCaret);
            holder.bind((Customer)getSectionItem(pos));

            return cardView;
        }

        private View bindContactCard(SectionPosition pos, View recycledView, ViewGroup parent) {
            View cardView = recycledView;

            if ( cardView == null ) {
                cardView = getActivity().getLayoutInflater().inflate(R.layout.list_item_contact, parent, false);
            }

            Contact contact = contacts.get(pos.row);
            ContactHolder holder = ContactHolder.from(cardView);

            holder.nameView.setText(String.format("%s %s", contact.getFirstName(), contact.getLastName()));

            List<Contact.Phone> phones = contact.getPhones();
            if ( CollectionUtils.isNotEmpty(phones) ) {
                // Show the first phone number

                Contact.Phone phone = phones.get(0);
                holder.phoneRow.setVisibility(View.VISIBLE);
                holder.phoneView.setText(phone.getNumber());
                // Making the button non-focusable keeps the list row clickable, so onItemClick
                // still fires for the card.
                holder.phoneButton.setFocusable(false);
                holder.phoneButton.setFocusableInTouchMode(false);
                // Each bind attaches a new listener holding this contact's number, so a recycled
                // card never dials the previous contact.
                holder.phoneButton.setOnClickListener(new ContactClickListener(phone.getNumber()));
            } else {
                // Contacts without phones hide the whole row, so a recycled card shows no leftover
                // number.
                holder.phoneRow.setVisibility(View.GONE);
            }

            List<Contact.Email> emails = contact.getEmails();
            if ( CollectionUtils.isNotEmpty(emails) ) {
                // Show the first email button and address

                Contact.Email email = emails.get(0);
                holder.emailRow.setVisibility(View.VISIBLE);
                holder.emailView.setText(email.getAddress());
                holder.emailButton.setFocusable(false);
                holder.emailButton.setFocusableInTouchMode(false);
                // Same pattern as the phone row, using the contact's first email address.
                holder.emailButton.setOnClickListener(new ContactClickListener(email.getAddress()));
            } else {
                holder.emailRow.setVisibility(View.GONE);
            }

            return cardView;
        }
    }

    /**
     * Holds one phone number or email address and acts on it according to the clicked view's id.
     * phone_button dials, email_button composes an email, and any other id does nothing.
     */
    private class ContactClickListener implements View.OnClickListener {

        private String value;

        public ContactClickListener (String value) {
            this.value = value;
        }

        @Override
        public void onClick(View v) {
            switch ( v.getId() ) {
                case R.id.phone_button:
                    callPhone(value);
                    break;

                case R.id.email_button:
                    sendEmail(value);
                    break;
            }
        }
    }
}
