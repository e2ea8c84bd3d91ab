/*
 * Shows one contact's details as a grouped card list and turns taps on phone or email rows into
 * dial or email intents. The contact comes from setContact or, after recreation, from the saved
 * instance state. onCreateView builds ContactDetailAdapter from it, so it must be set before the
 * view is created. The name and address sections are always present. Phone and email sections
 * appear only when their lists are non-empty. Every row in a phone or email section shares one
 * sentinel id. onItemClick switches on that id, then resolves the actual row from the flat
 * position through the adapter.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.intents.ContactIntents;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailFragment extends BasePageFragment implements AdapterView.OnItemClickListener {

  @UIOutlet(viewId = R.id.list_view)
  private ListView listView;
  /**
   * Read directly by the adapter's constructor, so it must be non-null by the time onCreateView
   * runs.
   */
  private Contact contact;
  private ContactDetailAdapter adapter;

  public void setContact(Contact contact) {
    this.contact = contact;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On recreation the saved parcelable replaces anything setContact supplied; it was only
    // written if contact was non-null.
    if (savedInstanceState != null) {
      contact = savedInstanceState.getParcelable("contact");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (contact != null) {
      outState.putParcelable("contact", contact);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View content = inflatePage(inflater, container, R.layout.simple_list_grouped);

    // The adapter copies the name and address text and holds the phone and email lists here, so a
    // later setContact does not change what this list shows.
    adapter = new ContactDetailAdapter(contact);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    listView.setDivider(null);
    listView.setDividerHeight(0);
    listView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lt_gray_bg));

    return content;
  }

  @Override
  protected void configureToolbar(ToolbarConfig toolbar) {
    toolbar.setTitle(R.string.title_contact_det);
    toolbar.setMenu(R.menu.contact_detail);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // The add item counts as handled even with no contact loaded, so it never falls through to the
    // base class.
    if (item.getItemId() == R.id.menu_add_contact) {
      handled = true;
      if (contact != null) {
        startActivity(ContactIntents.createContactIntent(contact));
      }
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // The flat position becomes a section and row first, because the id below only says which kind
    // of row was tapped, not which one.
    SectionedAdapter.SectionPosition sectionPosition = adapter.getSectionPosition(position);

    // item ids are compared by their lower 32 bits
    switch ((int) id) {
      // Cast to int, ITEM_EMAIL becomes -2 and ITEM_PHONE becomes -1, so the two cases stay
      // distinct; name and address rows (ids 0 and 1) and headings (their section index) match
      // neither.
      case (int) ContactDetailAdapter.ITEM_EMAIL:
        emailAddress(sectionPosition);
        break;

      case (int) ContactDetailAdapter.ITEM_PHONE:
        dialPhone(sectionPosition);
        break;
    }
  }

  private void dialPhone(SectionedAdapter.SectionPosition sectionPosition) {
    // The cast holds because only rows in the phone section carry ITEM_PHONE.
    Contact.Phone phone = (Contact.Phone) adapter.getSectionItem(sectionPosition);
    // A blank number is ignored, and a null intent from the dial helper is skipped rather than
    // started.
    if (!StringUtils.isAnyBlank(phone.getNumber())) {
      Intent intent = SystemIntents.createDialIntent(getActivity(), phone.getNumber());
      if (intent != null) {
        startActivity(intent);
      }
    }
  }

  private void emailAddress(SectionedAdapter.SectionPosition sectionPosition) {
    Contact.Email email = (Contact.Email) adapter.getSectionItem(sectionPosition);
    if (!StringUtils.isAnyBlank(email.getAddress())) {
      // Only the recipient is supplied; the subject and body arguments are null.
      startActivity(SystemIntents.createEmailIntent(email.getAddress(), null, null));
    }
  }

  /**
   * Maps the contact onto SectionedAdapter's section and row model: sections 0 and 1 are the name
   * and address with one row each, followed by the optional phone and email sections whose indexes
   * are kept in phoneSection and emailSection.
   */
  private class ContactDetailAdapter extends SectionedAdapter {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_ACTION = 1;

    private static final long ITEM_PHONE = Long.MAX_VALUE;
    private static final long ITEM_EMAIL = Long.MAX_VALUE - 1;

    private String nameHeader;
    private String addressText;
    private List<Contact.Phone> phones;
    private List<Contact.Email> emails;

    /**
     * -1 marks an absent section; it never equals a real section index, so every comparison
     * against it simply fails.
     */
    private int phoneSection = -1;
    private int emailSection = -1;

    private List<String> headings;

    public ContactDetailAdapter(Contact contact) {
      nameHeader = buildName(contact);
      addressText = buildAddress(contact);
      phones = contact.getPhones();
      emails = contact.getEmails();

      Resources res = getResources();

      headings = new ArrayList<>();
      headings.add(res.getString(R.string.section_contact_name));
      headings.add(res.getString(R.string.section_addr));

      if (CollectionUtils.isNotEmpty(phones)) {
        phoneSection = 2;
        headings.add(res.getString(R.string.section_phones));
      }

      if (CollectionUtils.isNotEmpty(emails)) {
        // Email follows phone when both exist: with phones and emails the sections are 2 and 3,
        // and with emails only, email takes 2.
        emailSection = phoneSection > 0 ? phoneSection + 1 : 2;
        headings.add(res.getString(R.string.section_emails));
      }
    }

    @Override
    public int getItemViewTypeCount() {
      // One type for the plain card rows and one for phone and email rows, which use a different
      // layout, so a recycled view given to a bind method came from the matching layout.
      return 2;
    }

    @Override
    public int getSectionItemViewType(SectionPosition pos) {
      if ((pos.section == emailSection) || (pos.section == phoneSection)) {
        return TYPE_ACTION;
      }
      return TYPE_TEXT;
    }

    @Override
    public int getSectionCount() {
      return headings.size();
    }

    @Override
    public int getSectionItemCount(int section) {
      if (section == phoneSection) {
        return phones.size();
      }

      if (section == emailSection) {
        return emails.size();
      }

      // Name and address, and any other section, report exactly one row.
      return 1;
    }

    @Override
    public Object getSectionHeader(int section) {
      return headings.get(section);
    }

    @Override
    public Object getSectionItem(SectionPosition position) {
      if (position.section == 0) {
        return nameHeader;
      }

      if (position.section == 1) {
        return addressText;
      }

      if (position.section == phoneSection) {
        return phones.get(position.row);
      }

      if (position.section == emailSection) {
        return emails.get(position.row);
      }
      return null;
    }

    @Override
    public long getSectionItemId(SectionPosition position) {
      // The two fixed sections and every heading use their section index as the id. Every row in
      // the phone section shares one id, and so does every row in the email section. The row
      // itself is found from the position.
      if ((position.section == 0) || (position.section == 1) || (position.row < 0)) {
        return position.section;
      }

      if (position.section == phoneSection) {
        return ITEM_PHONE;
      }

      if (position.section == emailSection) {
        return ITEM_EMAIL;
      }

      return -1;
    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup parent) {
      String heading = (String) getSectionHeader(section);
      return StdListHeadings.cardHeading(getContext(), view, heading);
    }

    @Override
    public View getItemView(SectionPosition position, View view, ViewGroup parent) {
      if (position.section == 0) {
        return bindTitleView(nameHeader, view, parent);
      }

      if (position.section == 1) {
        return bindTitleView(addressText, view, parent);
      }

      if (position.section == phoneSection) {
        return bindPhoneView(position, view, parent);
      }

      if (position.section == emailSection) {
        return bindEmailView(position, view, parent);
      }

      return null;
    }


    private View bindTitleView(String title, View view, ViewGroup parent) {
      // A recycled view is reused as it is; only its title text is rebound.
      if (view == null) {
        view = getActivity().getLayoutInflater().inflate(R.layout.simple_list_card, parent, false);
      }

      TwoLineViewHolder viewHolder = TwoLineViewHolder.fromView(view);
      viewHolder.title.setText(title);

      return view;
    }

    private View bindPhoneView(SectionedAdapter.SectionPosition position, View view, ViewGroup parent) {
      if (view == null) {
        view = getActivity().getLayoutInflater().inflate(R.layout.list_item_phone_email, parent, false);
      }

      // The row indexes straight into the phone list; getSectionItemCount caps rows at
      // phones.size().
      Contact.Phone phone = phones.get(position.row);
      TwoLineViewHolder viewHolder = TwoLineViewHolder.fromView(view);
      viewHolder.icon.setImageResource(R.drawable.ic_call);
      viewHolder.title.setText(phone.getNumber());
      viewHolder.subtitle.setText(phone.getType());

      return view;
    }

    private View bindEmailView(SectionedAdapter.SectionPosition position, View view, ViewGroup parent) {
      if (view == null) {
        view = getActivity().getLayoutInflater().inflate(R.layout.list_item_phone_email, parent, false);
      }

      Contact.Email email = emails.get(position.row);
      TwoLineViewHolder viewHolder = TwoLineViewHolder.fromView(view);
      viewHolder.icon.setImageResource(R.drawable.ic_action_email);
      viewHolder.title.setText(email.getAddress());
      viewHolder.subtitle.setText(email.getType());

      return view;
    }

    private String buildName(Contact contact) {
      String title = contact.getTitle();
      if (!StringUtils.isAnyBlank(title)) {
        // A non-blank title adds a second line, giving "First Last" with the title beneath it.
        return String.format("%s %s\n%s", contact.getFirstName(), contact.getLastName(), title);
      }

      return String.format("%s %s", contact.getFirstName(), contact.getLastName());
    }

    private String buildAddress(Contact contact) {
      // With no address at all, the address card shows an empty string.
      String addr = "";

      Address address = contact.getAddress();
      if (address != null) {
        List<String> parts = new ArrayList<>();

        // Blank street lines are dropped entirely rather than left as empty lines.
        if (!StringUtils.isAnyBlank(address.getAddressLine1())) {
          parts.add(address.getAddressLine1());
        }
        if (!StringUtils.isAnyBlank(address.getAddressLine2())) {
          parts.add(address.getAddressLine2());
        }

        String locality = address.getLocality();
        if (locality == null) {
          locality = "";
        }

        String region = address.getRegion();
        if (region == null) {
          region = "";
        }

        String zip = address.getPostalCode();
        if (zip == null) {
          zip = "";
        }

        // The locality line is always added, with null parts turned into empty strings; two spaces
        // separate region and postal code, so L, R and Z give "L, R  Z".
        parts.add(String.format("%s, %s  %s", locality, region, zip));
        addr = StringUtils.join(parts, "\n");
      }

      return addr;
    }
  }
}
