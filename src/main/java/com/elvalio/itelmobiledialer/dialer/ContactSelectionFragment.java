/*
 * Once the activity exists, reads every row of a database search, chosen by the KEY_CONTACT_TYPE
 * argument, into contacts. It shows their names in a multiple-choice list and checks the rows
 * found in the host's selection. The host activity holds the selection through
 * ContactSelectionListener. Clicks change the selection there, and refresh rebuilds every check
 * from it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.ContactListCallback;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;

import java.util.ArrayList;

/**
 * Lists the phone's contacts (all, or those not on the service) with a check for each one the
 * host holds as selected; a tap adds the contact to the host's selection or takes it out.
 */
public class ContactSelectionFragment extends ListFragment implements ContactListCallback {

    public enum ContactType {
        ALL,
        NON_APP
    }

    private final ArrayList<Contact> contacts = new ArrayList<>();
    private ContactSelectionListener listener;

    public static Fragment newInstance(ContactType contactType) {
        ContactSelectionFragment fragment = new ContactSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CONTACT_TYPE", contactType);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static String getFragmentTag() {
        return "ContactSelectionFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement ContactSelectionListener, or this cast throws
        // ClassCastException.
        listener = (ContactSelectionListener) getActivity();
        DialerDatabase db = DialerDatabase.getInstance(getActivity());
        Cursor cursor = getArguments().getSerializable("KEY_CONTACT_TYPE") == ContactType.NON_APP
                ? db.searchContactsNotSubscribed("") : db.searchContactsByName("");
        if (cursor != null) {
            // moveToPosition(contacts.size()) steps through rows 0, 1, 2 as the list grows. It
            // returns false past the last row, which ends the loop; with three rows it stops at
            // position 3.
            while (cursor.moveToPosition(contacts.size())) {
                contacts.add(new Contact(Contact.ContactType.DATABASE_CONTACT_APP, cursor));
            }
            cursor.close();
        }
        // names keeps the order of contacts, so one list position indexes both.
        ArrayList<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.name);
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        refresh();
    }

    @Override
    public void refresh() {
        for (int i = 0; i < contacts.size(); i++) {
            // Each check is recomputed from the host's selection, so a change made elsewhere shows
            // after refresh.
            getListView().setItemChecked(i, listener.getSelectedContacts().contains(contacts.get(i)));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // In multiple-choice mode the ListView toggles the row's check itself. This step only
        // brings the host's selection into line with it.
        Contact contact = contacts.get(position);
        if (listener.getSelectedContacts().contains(contact)) {
            listener.removeContact(contact);
        } else {
            listener.addContact(contact);
        }
    }
}
