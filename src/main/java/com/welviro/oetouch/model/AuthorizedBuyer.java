/*
 * Plain holder of four strings for one buyer, each null until set and kept as sent. Nothing checks
 * that phone or email is well formed. contactId is a separate value from buyer, and nothing here
 * ties the two together.
 */
package com.welviro.oetouch.model;

/**
 * A buyer allowed to order for the account, with the contact details put on the order.
 */
public class AuthorizedBuyer {

    private String buyer;
    private String contactId;
    private String phone;
    private String email;

    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
