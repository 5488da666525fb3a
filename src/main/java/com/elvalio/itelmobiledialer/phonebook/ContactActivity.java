/*
 * Hosts one contact-detail fragment. On first creation it reads a lookup key, a contact id and an
 * int extra from the launching intent, builds the fragment from them and puts it in the container.
 * If either of the first two extras is missing, the activity closes at once. The action bar shows
 * only an up arrow over a transparent background.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ContactActivity extends BaseActivity {

    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // already placed, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (intent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey") && intent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId")) {
                // The id defaults to 0L and the int extra to 0 when absent, but only the key and
                // id are checked above.
                ContactFragment contactFragment = ContactFragment.newInstance(intent.getStringExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey"), intent.getLongExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", 0L), intent.getIntExtra("Random number", 0));

                getSupportFragmentManager().beginTransaction().replace(R.id.container, contactFragment).commit();
            } else {
                finish();
            }
        }
    } // oncreate

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Goes up to the declared parent activity in the same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }
}
