/*
 * Builds note text, prefixing a contact header when the current NovoUser is a customer.
 */
package com.welviro.oetouch.formatting;

import android.text.Editable;

import com.welviro.oetouch.model.User;
import com.welviro.sdk.NovoUser;

public class NoteFormatter {

    public static String buildNote(User user, Editable noteText) {
        // A null Editable yields only the header, or an empty note.
        String text = (noteText != null) ? noteText.toString() : "";
        return buildNote(user, text);
    }

    public static String buildNote(User user, String noteText) {
        StringBuilder sb = new StringBuilder();
        NovoUser novoUser = NovoUser.getCurrentUser();
        // The header is first and last name, customer name, then phone, followed by a blank line
        // before the note. With no current user, no header is added.
        if (novoUser != null && novoUser.getUserType() == NovoUser.UserType.Customer) {
            sb.append(user.getContactFirstName()).append(' ').append(user.getContactLastName()).append('\n');
            sb.append(user.getCustomerName()).append('\n');
            sb.append(user.getPhone()).append("\n\n");
        }
        sb.append(noteText);
        return sb.toString();
    }

}
