/*
 * Shows one phone-book contact from the lookup key, contact id and colour index that newInstance
 * stores in the arguments. The name comes from a lookup-key query and the numbers from a
 * contact-id query. The portrait's background colour comes from a ten-entry table indexed by the
 * colour argument. Each list row holds one number string, and a tap places a call to the number at
 * that row's position.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.util.CallUtil;
import com.elvalio.itelmobiledialer.util.ContactQuery;

import java.util.ArrayList;

/**
 * One phone-book contact: its initial on the portrait colour picked by the caller, its name and
 * its numbers; a tapped number is called through the app.
 */
public class ContactFragment extends Fragment {
    /**
     * Indexed by the colorIndex argument, so only 0 to 9 pick from this table.
     */
    private static final int[] PORTRAITS = {R.drawable.background_portrait_circle, R.drawable.background_portrait_circle_blue,
            R.drawable.background_portrait_circle_brightpink, R.drawable.background_portrait_circle_cyan,
            R.drawable.background_portrait_circle_megenta, R.drawable.background_portrait_circle_orange,
            R.drawable.background_portrait_circle_red, R.drawable.background_portrait_circle_springgreen,
            R.drawable.background_portrait_circle_violet, R.drawable.background_portrait_circle_yellow};

    /**
     * The three values go into the fragment arguments rather than fields, so they are still there
     * when the system recreates the fragment.
     */
    public static ContactFragment newInstance(String lookupKey, long contactId, int colorIndex) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putString("lookupKey", lookupKey);
        args.putLong("contactId", contactId);
        args.putInt("colorIndex", colorIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        TextView portrait = view.findViewById(R.id.portraitTxt);
        TextView name = view.findViewById(R.id.contactNameTxt);
        ListView numberList = view.findViewById(R.id.lvNumbers);

        int colorIndex = getArguments().getInt("colorIndex");
        // For example, colorIndex 3 picks the cyan circle, while -1 or 10 falls back to the azure
        // circle, which is outside this table.
        portrait.setBackgroundResource(colorIndex >= 0 && colorIndex < PORTRAITS.length
                ? PORTRAITS[colorIndex] : R.drawable.background_portrait_circle_azure);

        // The name is found by the lookup key, not the id. A null cursor or an empty one leaves
        // both the name and the initial unset.
        Cursor cursor = ContactQuery.queryContact(getActivity(), getArguments().getString("lookupKey"));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                name.setText(displayName);
                // The portrait shows the first character upper-cased, so a name starting with "d"
                // shows "D". A null or empty name gives a blank portrait instead of failing in
                // substring.
                portrait.setText(displayName == null || displayName.isEmpty() ? "" : displayName.substring(0, 1).toUpperCase());
            }
            // The cursor is closed whether or not it had a row.
            cursor.close();
        }

        // Only the number strings are kept. The list is final because the click listener reads
        // from it later by position.
        final ArrayList<String> numbers = new ArrayList<>();
        for (PhoneNumber number : ContactQuery.queryPhoneNumbers(getActivity(), String.valueOf(getArguments().getLong("contactId")))) {
            numbers.add(number.getNumber());
        }
        numberList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, numbers));
        numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position matches the list because the adapter was built over this same list.
                CallUtil.placeCall(getActivity(), numbers.get(position), false);
            }
        });
        return view;
    }
}
