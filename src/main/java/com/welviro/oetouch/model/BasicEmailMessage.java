/*
 * Mutable pair of strings, both null until set. The address is not validated, and the message is
 * kept as given with no length limit here.
 */
package com.welviro.oetouch.model;

/**
 * An e-mail the server sends: the address and the message text.
 */
public class BasicEmailMessage {

    private String emailAddress;
    private String message;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
