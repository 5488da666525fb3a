package com.elvalio.itelmobiledialer.interfaces;

import com.elvalio.itelmobiledialer.model.Contact;

import java.util.ArrayList;

/**
 * The host of a contact selection list, which keeps the picked contacts.
 */
public interface ContactSelectionListener {

    ArrayList<Contact> getSelectedContacts();

    void addContact(Contact contact);

    void removeContact(Contact contact);
}
