/*
 * Hosts the contact search and detail screens and reports a chosen email address back to the
 * activity that started it. The search fragment calls showDetail, which swaps in a
 * PersonDetailFragment on the back stack. The detail fragment calls returnEmail, which sets an OK
 * result and finishes.
 */
package com.welviro.oetouch.ui.people;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.welviro.oetouch.ui.OETActivity;
import com.usgsainc.oetouch.R;

public class PeopleActivity extends OETActivity implements PeopleNavigator {

    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);
        // On recreation the fragment manager restores the existing fragments, so the search list
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, new ContactSearchFragment(), "people-list")
                .commit();
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the detail screen restores the list title that showDetail replaced; the
        // cancelled result counts only when back finishes the activity.
        setTitle(R.string.title_people);
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void showDetail(String name, String contactId, String imageUri) {
        setTitle(name);
        PersonDetailFragment fragment = new PersonDetailFragment();
        fragment.setContact(contactId, imageUri);
        getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(android.R.id.content, fragment, "people-det")
            .addToBackStack("people-det")
            .commit();
    }

    @Override
    public void returnEmail(String emailAddress) {
        Intent returnInt = new Intent("people-result");
        returnInt.putExtra("people-email", emailAddress);
        setResult(Activity.RESULT_OK, returnInt);
        finish();
    }
}
