package com.welviro.oetouch.ui.people;

/**
 * Callbacks from the People fragments to the activity hosting them.
 */
public interface PeopleNavigator {

    /**
     * Hands back the chosen address, and the host then finishes.
     */
    public void returnEmail(String email);

    public void showDetail(String name, String contactId, String imageUrl);
}
