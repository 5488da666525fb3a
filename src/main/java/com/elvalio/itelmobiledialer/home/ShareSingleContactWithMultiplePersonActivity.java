/*
 * Shows the users found by the dialer database's contact search as a multiple-choice list and, on
 * the share button, sends the contact card built from this screen's intent extras to each ticked
 * person as an outgoing message, then closes. The card is built once in onCreate. The names and
 * numbers lists are filled together from the same cursor, so a list position picks the matching
 * number.
 */
package com.elvalio.itelmobiledialer.home;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

/**
 * Sends one contact card (CONTACT_NAME, CONTACT_NUMBER) as a chat message to each app user picked
 * from the list, in the "contact:{{name,number}}" form that the chat screens share contacts in.
 */
public class ShareSingleContactWithMultiplePersonActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_contact_with_people);

        // If either extra is missing, Java string concatenation writes the text "null" into the
        // card in its place.
        final String card = "contact:{{" + getIntent().getStringExtra("CONTACT_NAME") + ","
                + getIntent().getStringExtra("CONTACT_NUMBER") + "}}";
        // names feeds the list view and numbers is read by position on send, so both must be
        // filled in the same order and stay the same length.
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> numbers = new ArrayList<>();
        Cursor cursor = DialerDatabase.getInstance(this).searchContacts("");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
                numbers.add(cursor.getString(cursor.getColumnIndex("processed_number")));
            }
            // The cursor is read fully into the two lists and closed, so the list adapter holds
            // plain strings, not a live cursor.
            cursor.close();
        }
        final ListView peopleList = (ListView) findViewById(R.id.lvPeople);
        peopleList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        findViewById(R.id.bShareContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The array holds positions whose checked state was set, so an unticked row can
                // appear with value false. For example, tick rows 0 and 2 and then untick 0: keys
                // are {0, 2}, values are {false, true}, and only numbers.get(2) gets the card.
                SparseBooleanArray checked = peopleList.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_MESSAGE, numbers.get(checked.keyAt(i)), card);
                    }
                }
                // The sends are handed to IntentUtil before the screen closes, so finishing here
                // does not cancel them.
                finish();
            }
        });
    }
}
