/*
 * Builds an insert-contact intent for the system contacts app and fills it from a Contact. The
 * intent carries the name, company and job title, a work postal address, and, on SDK 11 or later,
 * a DATA list with one row per phone and email. Each put step reads from the contact
 * independently, so the order of the calls does not matter. The contact must not be null, and any
 * phone or email entries in its lists must not be null either.
 */
package com.welviro.oetouch.ui.intents;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains helper methods for creating intents that are found in the current
 * contacts app.
 */
public class ContactIntents {
    /**
     * Creates an add contact intent and populates it with the the information from the
     * given contact.
     *
     * @param contact
     *            Contact information to fill into the contact list.
     * @return Add contact intent.
     */
    public static Intent createContactIntent(Contact contact) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        // Only NAME is always written. Company, job title and address are added only when present,
        // and phones and emails only on SDK 11 or later.
        putName(contact, intent);
        putCompany(contact, intent);
        putPostalAddress(contact.getAddress(), intent);
        putContactData(contact, intent);

        return intent;
    }

    /**
     * First and last name are joined with one space, and only when both are non-blank. For
     * example, "Ann" and null give "Ann". If both are blank, an empty NAME extra is still written.
     */
    private static void putName(Contact contact, Intent intent) {
        String first = contact.getFirstName();
        String last = contact.getLastName();
        StringBuilder name = new StringBuilder();

        if (!StringUtils.isAnyBlank(first)) {
            name.append(first);
        }

        if (!StringUtils.isAnyBlank(last)) {
            if (name.length() > 0) {
                name.append(" ");
            }

            name.append(last);
        }

        intent.putExtra(ContactsContract.Intents.Insert.NAME, name.toString());
    }

    private static void putCompany(Contact contact, Intent intent) {
        String company = contact.getCustomerName();
        String jobTitle = contact.getTitle();

        if (!StringUtils.isAnyBlank(company)) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        }

        if (!StringUtils.isAnyBlank(jobTitle)) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle);
        }
    }

    /**
     * Blank address lines are skipped, but the locality line is always added with nulls shown as
     * empty. For example, "Springfield", "IL" and "62701" give "Springfield, IL  62701", with two
     * spaces before the postal code. With no locality, region or postal code the line is just ", "
     * followed by two spaces. The lines are joined with newlines and marked as a work address. A
     * null address adds nothing.
     */
    private static void putPostalAddress(Address address, Intent intent) {
        if (address != null) {
            List<String> lines = new ArrayList<>();

            if (!StringUtils.isAnyBlank(address.getAddressLine1())) {
                lines.add(address.getAddressLine1());
            }

            if (!StringUtils.isAnyBlank(address.getAddressLine2())) {
                lines.add(address.getAddressLine2());
            }

            lines.add(String.format("%s, %s  %s",
                    StringUtils.nullToEmpty(address.getLocality()),
                    StringUtils.nullToEmpty(address.getRegion()),
                    StringUtils.nullToEmpty(address.getPostalCode())));

            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, StringUtils.join(lines, "\n"));
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        }
    }

    /**
     * Phones come before emails in the list. Below SDK 11 no DATA extra is added, so the contact
     * gets no phones or emails at all.
     */
    @TargetApi(11)
    private static void putContactData(Contact contact, Intent intent) {
        if (UIUtils.isSdkAtLeast11()) {
            ArrayList<ContentValues> data = new ArrayList<>();
            addPhones(contact.getPhones(), data);
            addEmails(contact.getEmails(), data);

            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        }
    }

    private static void addPhones(List<Contact.Phone> phones, List<ContentValues> data) {
        if (phones != null) {
            for (Contact.Phone phone : phones) {
                ContentValues phoneValues = phoneValues(phone);

                if (phoneValues != null) {
                    data.add(phoneValues);
                }
            }
        }
    }

    /**
     * Returns null for a blank number, which makes addPhones skip that entry instead of adding an
     * empty row.
     */
    private static ContentValues phoneValues(Contact.Phone phone) {
        ContentValues values = null;

        if (!StringUtils.isAnyBlank(phone.getNumber())) {
            values = new ContentValues();

            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType(phone.getType()));
        }

        return values;
    }

    /**
     * Matching ignores case. MOBILE and CELL both map to mobile, FAX maps to work fax, and a blank
     * or unrecognised value falls back to other.
     */
    private static int phoneType(String oeType) {
        int type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

        if (!StringUtils.isAnyBlank(oeType)) {
            if ("HOME".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            } else if ("MOBILE".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            } else if ("CELL".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            } else if ("WORK".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            } else if ("FAX".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
            } else if ("MAIN".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
            }
        }

        return type;
    }

    private static void addEmails(List<Contact.Email> emails, List<ContentValues> data) {
        if (emails != null) {
            for (Contact.Email email : emails) {
                ContentValues emailValues = emailValues(email);

                if (emailValues != null) {
                    data.add(emailValues);
                }
            }
        }
    }

    /**
     * Returns null for a blank address, which makes addEmails skip that entry.
     */
    @TargetApi(11)
    private static ContentValues emailValues(Contact.Email email) {
        ContentValues values = null;

        if (!StringUtils.isAnyBlank(email.getAddress())) {
            values = new ContentValues();

            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, emailType(email.getType()));

            if (UIUtils.isSdkAtLeast11()) {
                values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getAddress());
            }
        }

        return values;
    }

    /**
     * Matching ignores case. WORK and BUSINESS both map to work, and a blank or unrecognised value
     * falls back to other.
     */
    private static int emailType(String oeType) {
        int type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;

        if (!StringUtils.isAnyBlank(oeType)) {
            if ("HOME".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            } else if ("MOBILE".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
            } else if ("WORK".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            } else if ("BUSINESS".equalsIgnoreCase(oeType)) {
                type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            }
        }

        return type;
    }
}
