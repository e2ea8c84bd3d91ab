/*
 * Creates a list loader for /contacts, narrowed by a customerId query parameter that is read from
 * SessionManager at call time.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Contact;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.RestLoaders;

import java.util.List;

public class ContactManager {

    public static Loader<List<Contact>> getContacts(Context context) {
        ModelRequest request = ModelRequest.getModel("/contacts", Contact.class,
                Contact.ContactList.class).withQueryParameter("customerId", SessionManager.getCustomerId());

        return RestLoaders.createListLoader(context, request);
    }
}
