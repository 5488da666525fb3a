/*
 * Lets the user browse external storage and pick one file, which is returned as a file URI in the
 * activity result. Each directory is shown by a FileListFragment, and its clicks come back through
 * onFileSelected. A directory replaces the fragment and pushes a back-stack entry named by its
 * absolute path; a file ends the activity with RESULT_OK. currentPath and the title follow the top
 * back-stack name, or the storage root when the back stack is empty, and a media-removed broadcast
 * ends the activity with RESULT_CANCELED.
 */
package com.elvalio.itelmobiledialer.fileutility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airtel.airteltalk.R;

import java.io.File;

public class FileChooserActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener, FileListFragment.Callbacks {
    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the activity is
     * resumed.
     */
    private BroadcastReceiver storageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.storage_removed, Toast.LENGTH_LONG).show();
            finishWithFile(null);
        }
    };
    private String currentPath;
    private FragmentManager fragmentManager;
    
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    
    private static final boolean SUPPORTS_ACTION_BAR = (android.os.Build.VERSION.SDK_INT >= 11);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentManager = this.getSupportFragmentManager();
        this.fragmentManager.addOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener) this);
        // Only a fresh start adds the first fragment. On recreation the FragmentManager restores
        // the fragments and the back stack, so only the path is read back from the bundle.
        if(savedInstanceState == null) {
            this.currentPath = ROOT_PATH;
            this.showInitialFragment();
        } else {
            this.currentPath = savedInstanceState.getString("path");
        }

        this.setTitle(this.currentPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterStorageReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.registerStorageReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", this.currentPath);
    }

    @Override
    public final void onBackStackChanged() {
        // Back-stack names are the directory paths passed to addToBackStack. Example: after
        // opening /root/A and then /root/A/B, the names are [/root/A, /root/A/B]. One pop leaves
        // /root/A on top; a second pop leaves zero entries, and the path returns to ROOT_PATH.
        int entryCount = this.fragmentManager.getBackStackEntryCount();
        if(entryCount > 0) {
            this.currentPath = this.fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
        } else {
            this.currentPath = ROOT_PATH;
        }

        this.setTitle(this.currentPath);
        if(SUPPORTS_ACTION_BAR) {
            this.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up button is shown only when there is a level to pop, so it is hidden at the root.
        if(SUPPORTS_ACTION_BAR) {
            boolean hasBackStack = false;
            if(this.fragmentManager.getBackStackEntryCount() > 0) {
                hasBackStack = true;
            }

            this.getActionBar().setDisplayHomeAsUpEnabled(hasBackStack);
            this.getActionBar().setHomeButtonEnabled(hasBackStack);
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops one directory level, and onBackStackChanged then updates the path and the
        // title.
        if (item.getItemId() == android.R.id.home) {
            this.fragmentManager.popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showInitialFragment() {
        FileListFragment fragment = FileListFragment.newInstance(this.currentPath);
        this.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
    }

    private void openDirectory(File directory) {
        this.currentPath = directory.getAbsolutePath();
        FileListFragment fragment = FileListFragment.newInstance(this.currentPath);
        // The root fragment is added without a back-stack entry, so pressing back at the root
        // leaves the activity instead of emptying the screen.
        this.fragmentManager.beginTransaction().replace(android.R.id.content, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(this.currentPath).commit();
    }

    /**
     * A null file means cancel: the result is RESULT_CANCELED with no data. Otherwise the data URI
     * is built from the file.
     */
    private void finishWithFile(File file) {
        if(file != null) {
            Uri uri = Uri.fromFile(file);
            Intent data = (new Intent()).setData(uri);
            this.setResult(Activity.RESULT_OK, data);
            this.finish();
        } else {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }

    }

    @Override
    public final void onFileSelected(File file) {
        // A null selection is ignored and the activity stays open.
        if(file != null) {
            if(file.isDirectory()) {
                this.openDirectory(file);
            } else {
                this.finishWithFile(file);
            }
        }

    }

    private void registerStorageReceiver() {
        IntentFilter filter = new IntentFilter();
        // MEDIA_REMOVED broadcasts carry a file-scheme data URI, and the filter only matches them
        // when it declares that scheme.
        filter.addAction("android.intent.action.MEDIA_REMOVED");
        filter.addDataScheme("file");
        this.registerReceiver(this.storageRemovedReceiver, filter);
    }

    private void unregisterStorageReceiver() {
        this.unregisterReceiver(this.storageRemovedReceiver);
    }
}
