/*
 * Reuses the two-button confirmation layout as a title-less choice whose message names the number.
 * The OK button becomes "create new contact" and the cancel button becomes "add to existing
 * contact". Each button launches the matching contacts intent with the number in the phone field,
 * then finishes.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.airtel.airteltalk.R;

/**
 * Saves the "number" extra to the phone book, in a new contact or in one the user picks. Either
 * way the contacts app takes over and this activity ends.
 */
public class AddToContactDialogue extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since a window feature cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_confirmation_dialog);

        final String number = getIntent().getStringExtra("number");
        // Without a number there is nothing to save, so the activity closes before any text or
        // listener is set.
        if (number == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.confirmation_message)).setText(getString(R.string.add_to_contact_message, number));

        Button newContact = (Button) findViewById(R.id.buttonOK);
        newContact.setText(R.string.create_new_contact);
        newContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The insert action with the raw-contact type opens an empty new-contact form.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                startActivity(intent);
                // Finishing right after the launch leaves no dialog behind when the user returns
                // from the contacts app.
                finish();
            }
        });

        Button existingContact = (Button) findViewById(R.id.buttonCancel);
        existingContact.setText(R.string.add_to_existing_contact);
        existingContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Insert-or-edit with the contact item type lets the user pick an existing
                // contact, which then opens for editing with the phone added.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                startActivity(intent);
                finish();
            }
        });
    }
}
