package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Stand-in for the Google Drive Android API (shut down, not served), a small working replacement:
 * the Drive file pick. It lists the files of the drive's folder (DriveId.folder()); a tap answers
 * with the file's id in "response_drive_id".
 */
public class DrivePickerActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = DriveId.folder().list();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names == null ? new String[0] : names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", "DriveId:" + list.getItemAtPosition(position)));
        finish();
    }
}
