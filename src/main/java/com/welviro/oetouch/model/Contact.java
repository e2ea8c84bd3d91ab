/*
 * Describes one contact that travels both as JSON and as a Parcelable, getting its CREATOR from
 * JsonParcelable's createCreator. Phones and e-mails are lists of small typed pairs, so a contact
 * can hold any number of each. The type strings are kept exactly as sent. ContactList is the
 * wrapper the SDK reads through ItemsResult.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A contact person of a customer, with the customer's name, the contact's title, address, and
 * typed phone numbers and e-mail addresses. JSON and Parcelable like Customer.
 */
public class Contact extends JsonParcelable {

    @JsonIgnore
    public static final Parcelable.Creator<Contact> CREATOR = createCreator(Contact.class);

    /**
     * firstName and lastName are never joined here, so a display name must be built by the caller,
     * who must handle either one being null.
     */
    private String firstName;
    private String lastName;
    private String customerName;
    private String title;
    /**
     * Held by reference; use Address.copy for an independent address.
     */
    private Address address;
    /**
     * Null until set, which differs from an empty list, so callers must check before iterating.
     */
    private List<Phone> phones;
    /**
     * Null until set, like phones; it is stored and returned by reference.
     */
    private List<Email> emails;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    /**
     * A phone number and its type as the server names it.
     */
    public static class Phone {

        private String number;
        /**
         * Free text with no fixed set of values, so two spellings of the same type stay distinct.
         */
        private String type;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * An e-mail address and its type as the server names it.
     */
    public static class Email {

        private String address;
        /**
         * Kept as sent; nothing here compares it with Phone.type values.
         */
        private String type;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * getItems and getContacts return the same list.
     */
    public static class ContactList implements ItemsResult<Contact> {

        /**
         * Null until set; getItems then returns null rather than an empty list.
         */
        private List<Contact> contacts;

        public List<Contact> getContacts() {
            return contacts;
        }

        public void setContacts(List<Contact> contacts) {
            this.contacts = contacts;
        }

        @Override
        public List<Contact> getItems() {
            return contacts;
        }
    }
}
