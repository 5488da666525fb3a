package com.elvalio.itelmobiledialer.home;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Sends one contact card (CONTACT_NAME, CONTACT_NUMBER) as a chat message to each app user picked
 * from the list, in the "contact:{{name,number}}" form that the chat screens share contacts in.
 */
public class ShareSingleContactWithMultiplePersonActivity extends BaseActivity {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_contact_with_people);

        final String card = "contact:{{" + getIntent().getStringExtra("CONTACT_NAME") + ","
                + getIntent().getStringExtra("CONTACT_NUMBER") + "}}";
        final ListView peopleList = (ListView) findViewById(R.id.lvPeople);
        cursor = DialerDatabase.getInstance(this).searchContacts("");
        peopleList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0));

        findViewById(R.id.bShareContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SparseBooleanArray checked = peopleList.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i) && cursor.moveToPosition(checked.keyAt(i))) {
                        String number = cursor.getString(cursor.getColumnIndex("processed_number"));
                        IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_MESSAGE, number, card);
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
