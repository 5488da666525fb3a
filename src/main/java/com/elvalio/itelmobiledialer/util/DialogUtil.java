package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

/**
 * Small dialogs shared by the lists.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * Asks whether to save an unknown number; yes opens the phone's new-contact editor with it.
     */
    public static void showSaveContactDialog(final Activity activity, String message, final String number) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
