/*
 * Shows the user's favourite contacts in a list filled by a loader that queries the app database
 * with the current filter text, and shows a placeholder when there are no rows. Each row is drawn
 * straight from the cursor, with an online marker and a profile photo looked up through the
 * contact's numbers. A long press starts a multi-select delete mode held in deleteMode and
 * selectedKeys. The host activity, which must implement Controllable, is told when to switch its
 * controls, and it asks back for delete or cancel. Removing a favourite clears it in the app
 * database and unsets STARRED in the system contacts provider. The back key, onResume and becoming
 * hidden all leave delete mode, and a local broadcast rebinds rows when subscriber info or profile
 * pictures change.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.ContactNumbersIndex;
import com.elvalio.itelmobiledialer.data.LastOnlineHelper;
import com.elvalio.itelmobiledialer.data.ProfileImages;
import com.elvalio.itelmobiledialer.databaseentry.DatabaseAccess;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.ContactAddListener;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.testunit.TimerType;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.RecyclerViewHelper;
import app.logging.AppLogger;

import java.util.HashSet;

public class FavoriteContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Controllable, ContactAddListener {
    /**
     * When true, bound rows show their checkboxes; set by enterDeleteMode and cleared by
     * exitDeleteMode or the back key.
     */
    boolean deleteMode = false;
    RecyclerView recyclerView;
    /**
     * Lookup keys of the checked rows; the set drops duplicates. Only enterDeleteMode clears it,
     * so keys stay here after an exit until the next long press.
     */
    HashSet<String> selectedKeys = new HashSet<>();
    /**
     * Passed to searchFavouriteContacts on every load; an empty string is the unfiltered default.
     */
    String filterText = "";
    FavoritesAdapter adapter;
    LinearLayout emptyListHolder;
    Controllable controllable;
    /**
     * Both signals only rebind every row, so bindContact rereads online state and profile images.
     * The receiver is registered after the adapter is created and is unregistered in
     * onDestroyView.
     */
    BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL")) {
                    adapter.notifyDataSetChanged();
                } else if (bundle.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    RecyclerView.LayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The timer is stopped in handleLoadResult when the favourites loader first delivers.
        TestRunTracker.TimerTracker.start(TimerType.FAVORITE);

        View rootView = inflater.inflate(R.layout.favorite_contacts_layout, container, false);
        // Throws ClassCastException if the host activity does not implement Controllable; the
        // delete-mode GUI requests depend on it.
        controllable = (Controllable) getActivity();

        recyclerView = rootView.findViewById(R.id.rv);
        initEmptyView(rootView);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FavoritesAdapter(getActivity());

        recyclerView.setAdapter(adapter);
        // Item actions on the list are routed to FavoritesAdapter.onDeleteItem, because the
        // adapter implements ItemActionListener.
        RecyclerViewHelper.attachItemActionListener(getActivity(), recyclerView, adapter);

        // Id 50 marks the favourites loader everywhere in this class; onCreateLoader returns null
        // for any other id.
        getLoaderManager().initLoader(50, null, this);

        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dashboardReceiver, filter);

        // The root view must be focusable and focused to receive key events; onResume replaces
        // this listener with a stricter one.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Here the back key is consumed only in delete mode, on both key down and key up,
                // by clearing the flag and rebinding the rows.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (deleteMode == true) {
                        deleteMode = false;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    private void initEmptyView(View rootView) {
        emptyListHolder = rootView.findViewById(R.id.llEmptyListHolder);
        TextView emptyChatTextView = rootView.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyChatIcon = rootView.findViewById(R.id.ivEmptyListIcon);
        emptyChatTextView.setText(getString(R.string.noFavoriteContact));
        emptyChatIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_contacts_blue));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 50) {
            TestRunTracker.recordHit(TestType.FAVORITES_CONTACT_LOADER);
            return new ContactCursorLoader(getActivity()) {
                @Override
                public Cursor queryContacts() {
                    try {
                        // The query reads filterText when the load runs, so applyFilter only needs
                        // to store the text and restart the loader.
                        Cursor cursor = DialerDatabase.getInstance(getActivity()).searchFavouriteContacts(filterText);
                        if (cursor != null && !cursor.isClosed()) {
                            // A cursor with no rows is closed and null is returned instead;
                            // getItemCount then treats null as empty and shows the placeholder.
                            if (cursor.moveToFirst()) {
                                setCursorNotificationUri(cursor, DialerDatabase.subscriberPresenceUri);
                                return cursor;
                            }
                            cursor.close();
                        }

                    } catch (SQLiteException sqle) {
                        // A SQLite failure is logged and ends as a null result, which shows as an
                        // empty list.
                        AppLogger.log(sqle);
                    }
                    return null;
                }

                @Override
                public Cursor loadInBackground() {
                    return queryContacts();
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        handleLoadResult(loader, c);
    }

    /**
     * The cursor handed in may be null when the query found no rows or failed.
     */
    private void handleLoadResult(Loader<Cursor> loader, Cursor c) {

        if (loader.getId() == 50) {
            if (adapter != null) {
                adapter.swapCursor(c);

            }

            TestRunTracker.TimerTracker.stop(TimerType.FAVORITE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference so no row reads a cursor the loader has released.
        adapter.swapCursor(null);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the loader and receiver setup in onCreateView, so a recreated view sets them
        // up afresh.
        getLoaderManager().destroyLoader(50);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dashboardReceiver);
        super.onDestroyView();
    }

    @Override
    public void onControlRequest(ControlRequestType controlRequestType) {
        // DELETE_CONTENT leads to the confirmation dialog and CANCEL_SELECTION leaves delete mode;
        // other request types are ignored.
        if (controlRequestType == ControlRequestType.DELETE_CONTENT) {
            confirmRemoveFavorites();
        } else if (controlRequestType == ControlRequestType.CANCEL_SELECTION) {
            exitDeleteMode();
        }
    }

    @Override
    public void applyFilter(String filterText) {
        // The text is stored even while the fragment is hidden, so a later load uses it; the
        // reload runs only while visible.
        this.filterText = filterText;

        if (!((isVisible()))) {
            return;
        }

        getLoaderManager().restartLoader(50, null, this);
    }

    private void showEmptyView() {
        emptyListHolder.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyListHolder.setVisibility(View.GONE);
    }

    private void confirmRemoveFavorites() {
        // With nothing selected, no dialog is shown and delete mode stays on.
        if (selectedKeys.size() > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Remove Favorite Contact");
            // For example, three checked rows give "remove 3 contacts from favorites".
            alert.setMessage("Are you sure you want to remove " + selectedKeys.size() + " contacts from favorites?");

            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each key is cleared in two stores: the app's favourite record and the system
                    // contact's STARRED flag, matched by LOOKUP_KEY.
                    for (String lookupKey : selectedKeys) {
                        DatabaseAccess.ContactDao.removeFavourite(lookupKey);
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Contacts.STARRED, 0);
                        getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.LOOKUP_KEY +
                                        "= ?",
                                new String[]{lookupKey});
                    }
                    // Every outcome of the dialog, whether yes, never mind or cancel, leaves
                    // delete mode.
                    exitDeleteMode();
                    dialog.dismiss();
                }
            });

            alert.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitDeleteMode();
                    dialog.dismiss();
                }
            });

            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    exitDeleteMode();
                }
            });

            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    private void enterDeleteMode() {
        // The host switches its GUI first, then the selection is reset and every row is rebound
        // with its checkbox visible.
        controllable.onControlRequest(ControlRequestType.CHANGE_GUI_TO_DELETE_MODE);
        selectedKeys.clear();
        deleteMode = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void exitDeleteMode() {
        // selectedKeys is left as it is; only the flag and the host's GUI mode change.
        controllable.onControlRequest(ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
        deleteMode = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming always leaves delete mode and replaces the key listener set in onCreateView.
        if (getView() != null) {
            if (deleteMode == true) {
                exitDeleteMode();
            }

            // handle back button's click listener
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting on ACTION_UP alone handles each press once. Outside delete mode the
                    // host is asked to show the first tab, and back is always consumed here.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (deleteMode) {
                            exitDeleteMode();
                        } else {
                            controllable.onControlRequest(ControlRequestType.SWITCH_TO_FIRST_TAB);
                        }

                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // isVisible() still reflects the shown view, so this runs when a visible fragment is being
        // hidden. It leaves delete mode and reloads unfiltered if a filter was set.
        if (isVisible() && !visible) {
            if (deleteMode == true) {
                exitDeleteMode();
            }
            if (!(filterText.equals(""))) {
                filterText = "";
                getLoaderManager().restartLoader(50, null, this);
            }
        }
    }

    /**
     * Adapter positions map one to one onto cursor rows, and every row is read by moving the
     * shared cursor.
     */
    private final class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewHelper.ItemActionListener {
        Context context;
        Cursor cursor = null;

        private FavoritesAdapter(Context context) {
            this.context = context;
        }

        /**
         * Relies on the recyclerView field, which onCreateView sets before the loader can deliver.
         */
        protected void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder built here is a ContactViewHolder, whatever the viewType.
            View view = LayoutInflater.from(context).inflate(R.layout.favorite_contact_single_item, parent, false);
            ContactViewHolder contactViewHolder = new ContactViewHolder(view);
            return contactViewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) holder).emptyTextView.setText(R.string.empty_contact_list);
            } else if (holder instanceof ContactViewHolder) {
                ContactViewHolder contactViewHolder = ((ContactViewHolder) holder);
                // Opens the contact details screen for the row's lookup key; a row without a key
                // is only logged.
                contactViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at bind time selects the cursor row.
                        cursor.moveToPosition(position);
                        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

                        if (lookupKey == null) {
                            DebugLog.log("No look up key found");
                            return;
                        }

                        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                        intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
                        startActivity(intent);
                    }
                });

                // A long press enters delete mode and checks the pressed row; returning false
                // reports the event as not consumed.
                contactViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        enterDeleteMode();
                        selectItem(position);
                        return false;
                    }
                });

                // track the item's selection through its checkbox
                CheckBox cbMarkIt = contactViewHolder.itemView.findViewById(R.id.cbMarkIt);
                // This listener is set before bindContact calls setChecked, so a recycled holder's
                // earlier listener is not fired. The state bindContact sets matches selectedKeys,
                // so the add or remove it triggers changes nothing.
                cbMarkIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        cursor.moveToPosition(position);
                        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

                        if (isChecked) {
                            selectedKeys.add(lookupKey);
                        } else {
                            selectedKeys.remove(lookupKey);
                        }
                    }
                });

                contactViewHolder.bindContact();
            }
        }

        /**
         * The key is added before the rebind, so bindContact finds it and checks the row's box.
         */
        private void selectItem(int position) {
            cursor.moveToPosition(position);
            String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            selectedKeys.add(lookupKey);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Computing the count also shows or hides the placeholder, so the placeholder follows
            // each cursor swap and notify.
            if ((cursor == null) || cursor.getCount() == 0) {
                showEmptyView();
                return 0;
            }

            hideEmptyView();

            return cursor.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public void onDeleteItem(int position) {
            cursor.moveToPosition(position);
            // The key and name are read before the dialog opens, so later cursor moves do not
            // change what is removed or shown.
            final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

            String contactName = cursor.getString(cursor.getColumnIndex("name"));

            final String name = contactName;
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Remove Favorite Contact");
            alert.setMessage("Are you sure you want to remove " + contactName + " from favorite?");

            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This removes the favourite from the same two stores as the multi-select
                    // path, for a single key.
                    DatabaseAccess.ContactDao.removeFavourite(lookupKey);
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, 0);
                    getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.LOOKUP_KEY +
                            "= ?", new String[]{lookupKey});
                    DebugLog.log(name + " has been removed from favorite");
                    // Rows are rebound after yes, never mind or cancel alike, so the acted-on row
                    // is redrawn.
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            alert.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                }
            });

            AlertDialog dialog = alert.create();
            dialog.show();
        }

        // A view holder for favourite contact items
        final class ContactViewHolder extends RecyclerView.ViewHolder {

            RoundedImageView photoView;
            TextView nameView;
            CheckBox checkBox;
            View onlineStatusView;
            ImageView borderView;

            private ContactViewHolder(View itemView) {
                super(itemView);
                photoView = itemView.findViewById(R.id.ivPhoneContactImage);
                nameView = itemView.findViewById(R.id.tvName);
                checkBox = itemView.findViewById(R.id.cbMarkIt);
                borderView= itemView.findViewById(R.id.ivContactImageCircularBorder);
                onlineStatusView = itemView.findViewById(R.id.onlineStatus);
            }

            /**
             * Does nothing without a cursor; otherwise it binds from the row at the holder's
             * current adapter position.
             */
            public void bindContact() {
                if (cursor == null) {
                    return;
                }

                try {
                    int position = getAdapterPosition();
                    cursor.moveToPosition(position);
                    // ContactRow copies the name, photo URI, lookup key and number from the
                    // current cursor row.
                    ContactRow contactRow = new ContactRow(cursor);

                    // The contact photo is drawn first and drawn again below, possibly from a
                    // profile image path instead.
                    ImageUtil.loadImage(getActivity(), contactRow.photoUri, photoView, contactRow.name);
                    nameView.setText(contactRow.name);

                    String profilePhotoPath = null;
                    boolean showOnline = false;

                    // A lookup key with indexed numbers gets a red border; otherwise the border is
                    // gray and the row shows neither an online marker nor a profile photo. The row
                    // is marked online if any of its numbers is online.
                    if (ContactNumbersIndex.numbersByLookupKey.containsKey(contactRow.lookupKey)) {
                        for (String number : ContactNumbersIndex.numbersByLookupKey.get(contactRow.lookupKey)) {
                            if (LastOnlineHelper.isOnline(number)) {
                                showOnline = showOnline || true;
                            }

                            // The first number that yields a non-null profile image path supplies
                            // the photo.
                            if(profilePhotoPath == null){
                                String profileImagePath = ProfileImages.getProfileImagePath(getActivity(), number);
                                profilePhotoPath = profileImagePath;
                            }
                        }
                        borderView.setBackgroundResource(R.drawable.circular_border_red);

                    }else{
                        borderView.setBackgroundResource(R.drawable.circular_border_gray);
                    }

                    if (showOnline) {
                        onlineStatusView.setVisibility(View.VISIBLE);
                    } else {
                        onlineStatusView.setVisibility(View.GONE);
                    }

                    // A profile image path found above replaces the contact's own photo URI.
                    if(profilePhotoPath != null){
                        contactRow.photoUri = profilePhotoPath;
                    }
                    ImageUtil.loadImage(getActivity(), contactRow.photoUri, photoView, contactRow.name);

                    // The checkbox appears only in delete mode, and its checked state is taken
                    // from selectedKeys.
                    if (deleteMode) {
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.GONE);
                    }

                    if (selectedKeys.contains(contactRow.lookupKey)) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }

                } catch (SQLException sqle) {
                    AppLogger.log(sqle);
                }
            }
        }

        // A view holder with empty view
        final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyTextView;

            protected EmptyViewHolder() {
                super(null);
            }
        }
    }

    /**
     * A snapshot of the cursor's current row. A null cursor leaves every field null, and the
     * columns are looked up by name.
     */
    private final class ContactRow {
        String name, photoUri, lookupKey = null, number = null;

        private ContactRow(Cursor c) {
            if (c == null) {
                return;
            }

            name = c.getString(c.getColumnIndex("name"));
            photoUri = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            lookupKey = c.getString(c.getColumnIndex("lookup_key"));
            number = c.getString(c.getColumnIndex("number"));
        }
    }
}
