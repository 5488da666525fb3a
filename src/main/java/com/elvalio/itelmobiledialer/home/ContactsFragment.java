/*
 * Shows the device contacts that have a phone number in one RecyclerView, and three tab views
 * switch it between three adapters. Loader 0 fills the first adapter straight from the contacts
 * provider. Loader 1 reads subscriber lookup keys and numbers from DialerDatabase into
 * phoneNumbersByLookupKey, then runs two ContactHelper queries with that key set: it returns one
 * cursor as its result and leaves the other in the appCursor field. onLoadFinished and
 * onLoaderReset route both cursors into the second and third adapters, and every bind reads the
 * shared map. A local broadcast rebinds the first list when a profile image changes.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.invite.InviteSmsActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.util.ContactHelper;

import java.io.File;
import java.util.HashMap;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView contactList;
    private RecyclerView.LayoutManager layoutManager;
    private ContactsAdapter allContactsAdapter;
    private ContactsAdapter appContactsAdapter;
    private ContactsAdapter appOutContactsAdapter;
    private LinearLayout filterLayout;
    private TextView allContactsTab;
    private TextView appContactsTab;
    private TextView appOutContactsTab;
    /**
     * Written only by the three tab listeners; the list actually shown is decided by which adapter
     * they install.
     */
    private int selectedTab = 0; // 0 = All contacts, 1 = App contacts, 2 = App Out contacts
    private Bitmap placeholderBitmap;
    /**
     * Cursor from the second ContactHelper query in loader 1. It reaches the third adapter through
     * this field rather than as the loader's result, so onLoadFinished and onLoaderReset close the
     * cursor it replaces.
     */
    private Cursor appCursor;

    /**
     * Lookup key to subscriber number, read from DialerDatabase. Loader 1 swaps in a whole new map
     * on each load instead of editing this one, and ContactViewHolder.bind reads it for the
     * subscriber icon and the profile picture. A lookup key that appears twice keeps the last
     * number read.
     */
    private HashMap<String,String> phoneNumbersByLookupKey = new HashMap<>();

    private RelativeLayout infoViewContacts;
    private ImageView hideInfoButton;
    private TextView inviteFriends;
    /**
     * Shared by all three adapters and only ever set to true, by SectionViewHolder.bind when it
     * shows a "#" title. After that, getItemViewType stops starting new headers for names
     * beginning with "+" or a digit, so they stay under one "#" section.
     */
    private boolean hashSectionShown = false;
    /**
     * Scratch value overwritten by every ContactViewHolder.bind: the subscriber number of the row
     * being bound, or null when its lookup key is not in the map.
     */
    private String selectedNumber = "";

    public static Fragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the receiver outlives view recreation and
        // keeps working across it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                profileImageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // A new view starts without the previous load's app-out cursor until loader 1 delivers
        // again.
        appCursor = null;
        contactList = (RecyclerView) view.findViewById(R.id.contact_list);
        infoViewContacts = (RelativeLayout) view.findViewById(R.id.infoViewContacts);
        hideInfoButton = (ImageView) view.findViewById(R.id.hide_info);

        allContactsTab = (TextView) view.findViewById(R.id.all_contacts_tab);
        appContactsTab = (TextView) view.findViewById(R.id.app_contacts_tab);
        appOutContactsTab = (TextView) view.findViewById(R.id.app_out_contacts_tab);
        inviteFriends = (TextView) view.findViewById(R.id.invite_friends);
        filterLayout = (LinearLayout) view.findViewById(R.id.contacts_filter_linear_layout);

        layoutManager = new LinearLayoutManager(getActivity());
        contactList.setLayoutManager(layoutManager);

        // All three adapters must exist before initLoader below, because onLoadFinished writes
        // into each of them.
        allContactsAdapter = new ContactsAdapter();
        appContactsAdapter = new ContactsAdapter();
        appOutContactsAdapter = new ContactsAdapter();

        contactList.setAdapter(allContactsAdapter);
        filterLayout.setVisibility(View.VISIBLE);


        allContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab installs a different adapter rather than filtering one list, so
                // switching reuses data the loaders already delivered and runs no query.
                selectedTab = 0;
                allContactsTab.setBackgroundResource(R.drawable.contacts_tab_selected_background);
                // Resource id 0 removes the background, so only the tapped tab keeps the
                // highlight.
                appContactsTab.setBackgroundResource(0);
                appOutContactsTab.setBackgroundResource(0);
                contactList.setAdapter(allContactsAdapter);
            }
        });


        appContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 1;
                appContactsTab.setBackgroundResource(R.drawable.contacts_tab_selected_background);
                allContactsTab.setBackgroundResource(0);
                appOutContactsTab.setBackgroundResource(0);
                contactList.setAdapter(appContactsAdapter);
            }
        });


        appOutContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 2;
                appOutContactsTab.setBackgroundResource(R.drawable.contacts_tab_selected_background);
                allContactsTab.setBackgroundResource(0);
                appContactsTab.setBackgroundResource(0);
                contactList.setAdapter(appOutContactsAdapter);
            }
        });

        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_transparent_image);

        contactList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // Hides the filter bar while scrolling down and shows it again otherwise
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // Any positive dy, even 1 pixel, hides the bar; a dy of 0 or less shows it. Both
                // branches run on every scroll callback, not just when the direction changes.
                if (dy > 0) {
                    filterLayout.setVisibility(View.GONE);
                    // This only sets a layout animation on the bar; it plays on the bar's next
                    // layout of its children, not at this call.
                    slideFromTop(filterLayout);
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                    slideFromBottom(filterLayout);
                }
            }
        });

        // initLoader reuses a loader that already exists under the same id instead of making a new
        // one.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);

        // The panel shows only while the speed-dial flag is set and the recents flag is not; the
        // hide button sets the recents flag, which keeps the panel hidden on later view creations
        // too.
        if (HomeFragment.isSpeedDialShown && !HomeFragment.isRecentsShown) {
            infoViewContacts.setVisibility(View.VISIBLE);
        }

        hideInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoViewContacts.setVisibility(View.GONE);
                HomeFragment.isRecentsShown = true;
            }
        });

        inviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), InviteSmsActivity.class);
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding asks ProfilePictureManager again for each visible row; only the all-contacts
        // list is refreshed here.
        allContactsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileImageReceiver);
    }

    @Override
    public void onDestroyView() {
        // Destroying the loaders with the view lets the LoaderManager call onLoaderReset, which
        // drops the adapters' cursors and closes the app-out cursor. The next onCreateView starts
        // both loaders again.
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(0);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids match the initLoader calls in onCreateView; any other id gives null.
        switch (id) {
            // Keeps only contacts with a phone number, sorted by display name without regard to
            // case. PHOTO_URI is requested above API level 10 and PHOTO_ID otherwise, and bind
            // makes the same test to read the matching column.
            case 0:
                AppLogger.debug("Data load started");
                // Loader for all contacts
                Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
                // Columns to retrieve
                String[] projectionFields = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        Build.VERSION.SDK_INT > 10 ? ContactsContract.Contacts.PHOTO_URI : ContactsContract.Contacts.PHOTO_ID
                };
                // Criteria to select
                String selectionClause = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1";
                // Sort order
                String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";
                // Grab the loader
                return new CursorLoader(getActivity(), baseUri, projectionFields, selectionClause, null, sortOrder);
            // The projection, selection and sort below match case 0, so all three adapters bind
            // rows through the same column names.
            case 1:
                // Loader that splits the contacts into app and app-out contacts
                return new ContactCursorLoader(getActivity()) {

                    // Returns the app-contacts cursor, an empty MatrixCursor when there are no
                    // subscribers, or null when reading subscribers or the first query throws. As
                    // a side effect it sets appCursor and changes the app-out tab's visibility.
                    @Override
                    public Cursor queryContacts() {

                        Cursor outCursor = null;

                        AppLogger.debug("Sub loader");
                        // Columns to retrieve
                        String[] projectionFields = new String[]{
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.LOOKUP_KEY,
                                ContactsContract.Contacts.DISPLAY_NAME,
                                Build.VERSION.SDK_INT > 10 ? ContactsContract.Contacts.PHOTO_URI : ContactsContract.Contacts.PHOTO_ID
                        };
                        // Criteria to select
                        String selectionClause = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1";
                        // Sort order
                        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";

                        // Filled fully before being assigned to phoneNumbersByLookupKey, so bind
                        // keeps seeing the previous complete map until then.
                        HashMap<String,String> lookups = new HashMap<>();

                        try {
                            Cursor cursor;
                            try {
                                cursor = DialerDatabase.getInstance(getActivity()).getSubscriberLookups();
                            } catch (SQLException e) {
                                // A failed database read is logged and treated like an empty
                                // subscriber table, which leads to the no-subscriber branch below.
                                AppLogger.logException(e);
                                cursor = null;
                            }

                            boolean hasSubscribers;
                            try {
                                if (cursor != null) {
                                    // getCount makes a lazily filled cursor run its query now; the
                                    // value itself is discarded.
                                    cursor.getCount();
                                    if (cursor.moveToFirst()) {
                                        do {
                                            String adhocNumber = cursor.getString(cursor.getColumnIndex("number"));
                                            String lookUpKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

                                            // Example: rows (lk1, +111) and (lk2, +222) give
                                            // {lk1=+111, lk2=+222}; a later row with lk1 would
                                            // replace +111.
                                            lookups.put(lookUpKey, adhocNumber);
                                        } while (cursor.moveToNext());
                                    }
                                }
                                phoneNumbersByLookupKey = lookups;

                                // With no subscribers, neither the app nor the app-out query runs.
                                hasSubscribers = phoneNumbersByLookupKey.keySet()!=null &&
                                        phoneNumbersByLookupKey.keySet().size()>0;
                                if(hasSubscribers){
                                    outCursor = ContactHelper.queryAppContacts(
                                            getActivity(),
                                            phoneNumbersByLookupKey.keySet(),
                                            projectionFields,
                                            selectionClause,
                                            sortOrder
                                    );
                                }
                            } catch (Exception e) {
                                // On failure here no data is handed back
                                AppLogger.logException(e);
                                // Returning here skips the app-out query and the tab update; the
                                // finally block still closes the subscriber cursor.
                                return null;
                            } finally {
                                // The map already holds the strings read from this cursor, so
                                // nothing later needs it.
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            if(hasSubscribers){
                                // post runs the visibility change on the UI thread through the
                                // view's message queue.
                                appOutContactsTab.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        appOutContactsTab.setVisibility(View.VISIBLE);
                                    }
                                });
                                // The same key set drives the second query; its cursor goes into
                                // appCursor, not into the return value.
                                appCursor = ContactHelper.queryAppOutContacts(
                                        getActivity(),
                                        phoneNumbersByLookupKey.keySet(),
                                        projectionFields,
                                        selectionClause,
                                        sortOrder
                                );
                            }else{
                                // An empty cursor with the same columns makes the app-contacts
                                // adapter show its empty-description row: getItemCount gives 1 for
                                // zero rows but 0 for null.
                                outCursor = new MatrixCursor(projectionFields);
                                appOutContactsTab.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        appOutContactsTab.setVisibility(View.GONE);
                                    }
                                });
                            }

                            if (outCursor != null) {
                                outCursor.getCount();
                                // Only the returned cursor is handed DialerDatabase.subscriberUri;
                                // appCursor is not.
                                setCursorNotificationUri(outCursor, DialerDatabase.subscriberUri);
                            }

                            if (appCursor != null) {
                                appCursor.getCount();
                            }
                        } catch (Exception e) {
                            // A failure after outCursor was set, such as in the app-out query, is
                            // only logged, and outCursor is still returned.
                            AppLogger.logException(e);
                        }
                        // This is null when the app-contacts query failed.
                        return outCursor;
                    }
                };

            default:
                return null;
        }
    }

    private BroadcastReceiver profileImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying an image_updated extra trigger a refresh, and only the
            // all-contacts list is rebound.
            Bundle extras = intent.getExtras();
            if (extras !=null && extras.containsKey("image_updated")) {
                AppLogger.debug("ProfilePic for "+extras.getString("image_updated")+
                        " has been changed!!!");
                allContactsAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        AppLogger.debug("Data load finished");
        // Hand the data to the adapters of the finished loader
        if (loader.getId() == 0) {
            allContactsAdapter.setCursor(data);
        }

        if (loader.getId() == 1) {
            appContactsAdapter.setCursor(data);
            // The app-out cursor arrives through a field, not as the loader's data, so the cursor
            // it replaces is closed here.
            Cursor previousAppOut = appOutContactsAdapter.cursor;
            appOutContactsAdapter.setCursor(appCursor);
            // The identity check keeps a cursor open when the same object is delivered again, for
            // example when appCursor did not change since the last delivery.
            if (previousAppOut != null && previousAppOut != appCursor) {
                previousAppOut.close();
            }
        }

        // setCursor already notifies its own adapter; these calls also rebind the adapters the
        // finished loader did not change.
        allContactsAdapter.notifyDataSetChanged();
        appContactsAdapter.notifyDataSetChanged();
        appOutContactsAdapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cNameCursorLoader) {
        // For whatever reason, the Loader's data is now unavailable.
        // Remove any references to the old data by replacing it with
        // a null Cursor.
        if (cNameCursorLoader.getId() == 0) {
            allContactsAdapter.setCursor(null);
        }

        if (cNameCursorLoader.getId() == 1) {
            // Resetting loader 1 also closes the app-out cursor it had installed.
            appContactsAdapter.setCursor(null);
            Cursor previousAppOut = appOutContactsAdapter.cursor;
            appOutContactsAdapter.setCursor(null);
            if (previousAppOut != null) {
                previousAppOut.close();
            }
        }
    }

    // RecyclerView.Adapter
    public final class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Underlying data set

        private Cursor cursor;



        // Create new views (called by layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflate the view based on the viewType provided.
            if (viewType == 10) {
                // Type 10 is the empty-result row, 20 a section header, 30 the invite row;
                // anything else, including the superclass default, is a plain contact row. The
                // codes come from getItemViewType.
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_empty_description, viewGroup, false);
                return new EmptyViewHolder(itemView);
            } else if (viewType == 20) {
                // Section rows are bound as full contact rows plus a title, since
                // SectionViewHolder extends ContactViewHolder.
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_section_item_contact, viewGroup, false);
                return new SectionViewHolder(itemView);
            } else if (viewType == 30) {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_invite_item_contact, viewGroup, false);
                return new InviteViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_contact, viewGroup, false);
                return new ContactViewHolder(itemView);
            }
        }

        // Replace the contents of a view (called by layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int i) {
            // SectionViewHolder is tested before ContactViewHolder because it is also a
            // ContactViewHolder; InviteViewHolder, another subclass, goes through the
            // ContactViewHolder branch. Any exception is logged and the row keeps its previous
            // content.
            try {
                if (baseViewHolder instanceof SectionViewHolder) {
                    ((SectionViewHolder) baseViewHolder).bind();
                } else if (baseViewHolder instanceof ContactViewHolder) {
                    ((ContactViewHolder) baseViewHolder).bind();
                } else if (baseViewHolder instanceof EmptyViewHolder) {
                    ((EmptyViewHolder) baseViewHolder).emptyDescription.setText(getString(R.string.empty_contact_search_result));
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

        // ViewHolders for switching over different views
        public class ContactViewHolder extends RecyclerView.ViewHolder {

            private TextView name;
            private ImageView subscriberIcon;
            private ImageView portraitImage;
            private TextView portraitText;

            public ContactViewHolder(View itemView) {
                super(itemView);
                portraitText = (TextView) itemView.findViewById(R.id.portraitTxt);
                name = (TextView) itemView.findViewById(R.id.name);
                portraitImage = (ImageView) itemView.findViewById(R.id.portrait);
                subscriberIcon = (ImageView) itemView.findViewById(R.id.is_subscriber);
            }

            /**
             * Adapter position p maps to cursor row p - 1 because position 0 is the invite row;
             * for example, position 3 shows row 2. It sets the name, subscriber icon, initial,
             * colour, portrait and click target from that row.
             */
            public void bind() {

                // Without a cursor the holder keeps whatever it showed before.
                if (cursor == null) {
                    return;
                }
                try {
                    // Move cursor to current position (row 0 is the invite item)
                    cursor.moveToPosition(getAdapterPosition() - 1);

                    // Extract properties from cursor
                    int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    String dName = cursor.getString(columnIndex);
                    name.setText(dName);

                    columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    String lookUpKey = cursor.getString(columnIndex);

                    // Position modulo 10 picks the portrait colour and is passed to
                    // ContactActivity; position 23 gives 3, cyan. getAdapterPosition returns -1
                    // for a holder with no position, and -1 % 10 is -1 in Java, which selects the
                    // azure fallback.
                    int n = getAdapterPosition() % 10;
                    // Membership in the subscriber map shows the icon and sets selectedNumber for
                    // the profile-picture check below; otherwise selectedNumber is null and no
                    // profile picture is tried.
                    if (phoneNumbersByLookupKey != null && phoneNumbersByLookupKey.containsKey(lookUpKey)) {
                        subscriberIcon.setVisibility(View.VISIBLE);
                        selectedNumber = phoneNumbersByLookupKey.get(lookUpKey);
                    } else {
                        subscriberIcon.setVisibility(View.GONE);
                        selectedNumber = null;
                    }

                    columnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                    long contactId = cursor.getLong(columnIndex);

                    Uri uri = null;
                    String fileName = null;
                    // Same API test as the loader projection, so this reads the column that was
                    // actually queried.
                    if (Build.VERSION.SDK_INT > 10) {
                        fileName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        if (fileName != null)
                            uri = Uri.parse(fileName);
                    } else {
                        fileName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                        if (fileName != null) {
                            // PHOTO_ID is a data row id; appending it to Data.CONTENT_URI gives
                            // that row's URI.
                            long photoId = Long.parseLong(fileName);
                            Uri baseUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                            uri = baseUri;
                        }
                    }


                    // A leading "+" is skipped, so "+44 123" shows "4"; a name of just "+" falls
                    // to the else branch and shows "+". An empty name makes charAt throw, which
                    // the catch below logs.
                    if (dName.startsWith("+") && dName.length() > 1) {
                        String initial = dName.substring(1);
                        String ucChar = String.valueOf(initial.charAt(0)).toUpperCase();
                        //Uppercase char initial
                        portraitText.setText(ucChar);
                    }else{
                        String ucChar = String.valueOf(dName.charAt(0)).toUpperCase();
                        //Uppercase char initial
                        portraitText.setText(ucChar);
                    }


                    if (n == 0) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle);
                    } else if (n == 1) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_blue);
                    } else if (n == 2) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_brightpink);
                    } else if (n == 3) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_cyan);
                    } else if (n == 4) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_megenta);
                    } else if (n == 5) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_orange);
                    } else if (n == 6) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_red);
                    } else if (n == 7) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_springgreen);
                    } else if (n == 8) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_violet);
                    } else if (n == 9) {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_yellow);
                    } else {
                        portraitText.setBackgroundResource(R.drawable.background_portrait_circle_azure);
                    }


                    File imageFile = null;
                    // Portrait order: the app's profile picture for the subscriber number, then
                    // the provider's contact photo, then the coloured initial.
                    if(selectedNumber != null && ProfilePictureManager.hasProfilePicture(getActivity(), selectedNumber)){
                        imageFile = ProfilePictureManager.getProfilePictureFile(getActivity(), selectedNumber);
                        fileName = imageFile.getAbsolutePath();

                        portraitText.setVisibility(View.GONE);
                        portraitImage.setVisibility(View.VISIBLE);
                        // The file's last-modified time is the Glide signature, so a replaced
                        // picture at the same path gets a new cache key and is loaded again; disk
                        // caching is off for both portrait loads.
                        Glide.with(getContext())
                                .load(fileName)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .signature(new ObjectKey(String.valueOf(imageFile.lastModified())))
                                .into(portraitImage);
                    } else if (uri != null) {
                        portraitText.setVisibility(View.GONE);
                        portraitImage.setVisibility(View.VISIBLE);
                        fileName =uri.toString();
                        Glide.with(getContext())
                                .load(fileName)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(portraitImage);
                    } else {
                        // The image is cleared as well as hidden, so a reused holder does not keep
                        // another contact's photo.
                        portraitText.setVisibility(View.VISIBLE);
                        portraitImage.setVisibility(View.GONE);
                        portraitImage.setImageResource(android.R.color.transparent);
                    }


                    AppLogger.debug(dName + " "+selectedNumber + " File "+fileName);
                    // Reset on every bind because holders are reused; it captures this row's
                    // lookup key, id and colour index as they were at bind time.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), ContactActivity.class);

                            intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", lookUpKey);
                            intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", contactId);
                            intent.putExtra("Random number", n);

                            startActivity(intent);
                        }
                    });
                } catch (Exception ex) {
                    // Only the message is logged, and the rest of this row's binding is skipped.
                    AppLogger.error("Error: " + ex.getMessage());
                }

            }


        }

        public final class InviteViewHolder extends ContactViewHolder {

            public InviteViewHolder(View itemView) {
                super(itemView);
                // Tapping anywhere on the invite row opens the same InviteSmsActivity as the
                // inviteFriends view in onCreateView.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(getActivity(), InviteSmsActivity.class);
                        startActivity(i);

                    }
                });
            }
        }

        public final class SectionViewHolder extends ContactViewHolder {

            private TextView sectionTitle;

            public SectionViewHolder(View itemView) {
                super(itemView);
                sectionTitle = (TextView) itemView.findViewById(R.id.sectionTitle);
            }

            @Override
            public void bind() {

                // super.bind fills the contact part of the header row; the cursor is then moved to
                // the same row again to read the name for the title.
                super.bind();

                cursor.moveToPosition(getAdapterPosition() - 1);

                int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String dName = cursor.getString(columnIndex);

                // Names starting with "+" or a digit are grouped under "#"
                if(dName.startsWith("+")||
                        (dName.charAt(0) >= '0' && dName.charAt(0) <= '9')) {
                    // Example: "+1 555" and "7-Eleven" both get "#", while "anna" gets "A".
                    sectionTitle.setText("#");
                    hashSectionShown = true;
                }else {
                    sectionTitle.setText(String.valueOf(dName.charAt(0)).toUpperCase());
                }
            }

        }

        public final class EmptyViewHolder extends RecyclerView.ViewHolder {

            public TextView emptyDescription;

            public EmptyViewHolder(View view) {
                super(view);
                emptyDescription = (TextView) view.findViewById(R.id.empty_description);
            }

        }

        // Return the size of your dataset (invoked by the layout manager), plus the invite item
        @Override
        public int getItemCount() {
            // Null cursor: no items; empty cursor: one empty-description item; n rows: n plus the
            // invite item. Five contacts give 6 items.
            if (cursor == null) {
                return 0;
            } else if (cursor.getCount() == 0) {
                return 1;
            } else {
                return cursor.getCount() + 1;
            }
        }

        /**
         * Compares each contact with the one before it. The cursor is left moved, which is
         * harmless because bind positions it again.
         */
        @Override
        public int getItemViewType(int position) {

            // With a null cursor getItemCount is 0, so the RecyclerView asks for no types; only
            // the empty-cursor case returns 10 in use.
            if (cursor == null) {
                return 10;
            } else if (cursor.getCount() == 0) {
                return 10;
            } else if (position == 0) {
                return 30;
            }

            // Position 1 maps to row 0; moveToPrevious then moves before the first row, prevName
            // stays null, and the first contact always gets a header.
            cursor.moveToPosition(position - 1);
            int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            String curName = cursor.getString(columnIndex);
            String prevName = null;

            cursor.moveToPrevious();
            if (!cursor.isBeforeFirst()) {
                prevName = cursor.getString(columnIndex);
            }
            if (prevName == null) {
                return 20;
            }

            // A new section starts where the initial letter changes
            if (!String.valueOf(curName.charAt(0)).toUpperCase().contains(String.valueOf(prevName.charAt(0)).toUpperCase())) {
                // Reached only when the upper-cased initial changed: "bob" after "Bob" does not
                // get here, "Carl" after "Bob" does. contains on two one-character strings works
                // as an equality test. "+" and digit names get a header only while no "#" title
                // has been bound.
                if(curName.startsWith("+")){
                    if(hashSectionShown){
                        return super.getItemViewType(position);
                    }else {
                        return 20;
                    }
                }else if(curName.charAt(0) >= '0' && curName.charAt(0) <= '9'){
                    if(hashSectionShown){
                        return super.getItemViewType(position);
                    }else {
                        return 20;
                    }
                }else {
                    return 20;
                }
            }

            // Same initial as the row before: a plain contact row.
            return super.getItemViewType(position);
        }

        // Swap the cursor (useful in conjunction with a CursorLoader)
        public void setCursor(Cursor c) {

            // The old cursor is not closed here; closing, where it happens, is done by
            // onLoadFinished and onLoaderReset.
            cursor = c;
            notifyDataSetChanged(); // Manually signal an adapter update so the view updates

        }
    }

    // Slides the view in from above
    public void slideFromTop(ViewGroup viewGroup) {

        // Moves each child from one full own height above (-100%) down to its place over 200 ms.
        // The 0.25 delay starts each child a quarter of the duration, 50 ms, after the previous
        // one.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(200);
        // Every callback is empty, so the listener adds no behaviour.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        viewGroup.setLayoutAnimation(controller);

    }

    // Slides the view in from below
    public void slideFromBottom(ViewGroup viewGroup) {

        // Mirrors slideFromTop: children start one full own height below (+100%) and move up, with
        // the same 200 ms duration and 50 ms stagger.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        viewGroup.setLayoutAnimation(controller);


    }


}
