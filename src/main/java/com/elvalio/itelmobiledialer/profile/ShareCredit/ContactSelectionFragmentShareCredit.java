/*
 * Shows a searchable list of contacts from the dialer database, filtered by the ContactType passed
 * in the arguments, and hands the tapped contact back to the host activity as its result before
 * finishing it. onCreate reads the arguments and starts a contact loader, plus a subscriber-lookup
 * loader when the type is ALL. Both loaders deliver their cursors to loadContacts: the contact
 * cursor goes to the adapter, and the lookup rows fill the static lookupNumbers map that decides
 * each row's border. Text typed in the action-bar search view is stored in searchQuery and
 * restarts the contact loader, whose query reads that field. The host activity must implement
 * ContactSelectionListener, because onCreateView casts it and bind reads its selected contacts.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.ContactListCallback;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.HashMap;

public class ContactSelectionFragmentShareCredit extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ContactListCallback
{

    /**
     * Picks which database search queryContacts runs and how bind colours each border. Only ALL
     * also starts the subscriber-lookup loader.
     */
    public enum ContactType
    {
        APP,
        NON_APP,
        ALL
    }
    /**
     * Set in onCreate from the arguments. If there are no arguments it stays null, and no loader
     * is started.
     */
    ContactType contactType;
    /**
     * Read from the "KEY_EXCEPTION_CONTACTS" argument, which newInstance does not put, so it is
     * null unless a caller adds it. When it is null, the APP case runs the plain search without
     * exclusions.
     */
    String[] exceptionContacts;

    /**
     * The host activity, assigned in onCreateView. bind asks it which contacts are already
     * selected.
     */
    ContactSelectionListener listener;

    SearchView searchView;
    /**
     * The current filter text, where an empty string means no filter. The contact loader's query
     * reads it each time the loader is restarted.
     */
    String searchQuery = "";

    /**
     * A single fragment object shared by every newInstance call.
     */
    private static Fragment instance;
    /**
     * Maps each subscriber lookup key to its number. It is static, so it outlives any one
     * fragment. Under ALL, bind treats a contact whose lookup key is present as an app user.
     */
    public static HashMap<String, String> lookupNumbers = new HashMap<>();

    /**
     * These ids let onCreateLoader and loadContacts tell the two loaders apart.
     */
    private static final int LOADER_ID_CONTACT = 9950589;
    private static final int LOADER_ID_NUMBER = 9950588;

    /**
     * The adapter uses the empty type for a single placeholder row when there is no cursor or the
     * cursor has no rows.
     */
    private static final int ITEM_TYPE_NORMAL_VIEW = 5000;
    private static final int ITEM_TYPE_EMPTY_VIEW = 6000;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    ContactAdapter adapter;
    public ContactSelectionFragmentShareCredit()
    {

    }

    /**
     * Creates the shared fragment on the first call only, then replaces its arguments with the
     * given type. For example, a later call with NON_APP returns the same object, now holding
     * NON_APP under KEY_CONTACT_TYPE.
     */
    public static Fragment newInstance(ContactType contactType)
    {
        if(instance == null)
            instance = new ContactSelectionFragmentShareCredit();

        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CONTACT_TYPE", contactType);

        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
        {
            this.contactType = (ContactType) getArguments().getSerializable("KEY_CONTACT_TYPE");
            this.exceptionContacts = getArguments().getStringArray("KEY_EXCEPTION_CONTACTS");

            // initLoader reuses an existing loader with this id instead of starting a new query.
            getLoaderManager().initLoader(LOADER_ID_CONTACT, null, this);

            // The lookup map is needed only for ALL, because APP and NON_APP fix the border colour
            // from the type alone.
            if(contactType == ContactType.ALL)
                getLoaderManager().initLoader(LOADER_ID_NUMBER, null, this);
        }

        // This lets onCreateOptionsMenu add the search item to the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.contact_selection_layout, container, false);
        // The cast throws ClassCastException if the host activity does not implement
        // ContactSelectionListener.
        listener = (ContactSelectionListener) getActivity();

        recyclerView = view.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ContactAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // The root view has to be focusable and hold focus to receive key events. The back key
        // then pops the back stack and finishes the activity, and returning true consumes the
        // event.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        } );

        return  view;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Each branch returns a ContactCursorLoader whose queryContacts runs the matching database
        // query. An unknown id gets null.
        if (id == LOADER_ID_CONTACT) {
            return new ContactCursorLoader(getActivity())
            {
                @Override
                public Cursor queryContacts()
                {
                    Cursor cursor = null;
                    // contactType, searchQuery and exceptionContacts are read when the load runs,
                    // so a restart after searchQuery changes returns the new results.
                    switch (contactType)
                    {
                        case APP:
                            if(exceptionContacts == null)
                                cursor = DialerDatabase.getInstance(getActivity()).searchContacts(searchQuery);
                            else
                                cursor = DialerDatabase.getInstance(getActivity()).searchContactsExcluding(searchQuery, exceptionContacts);
                            break;

                        case NON_APP:
                            cursor = DialerDatabase.getInstance(getActivity()).searchContactsNotSubscribed(searchQuery);
                            break;

                        case ALL:
                            cursor = DialerDatabase.getInstance(getActivity()).searchContactsByName(searchQuery);
                            break;
                    }

                    // An empty result is closed and replaced by null, so the adapter shows its
                    // placeholder row. A non-empty cursor is returned already positioned on its
                    // first row.
                    if (cursor != null && !cursor.moveToFirst()) {
                        cursor.close();
                        return null;
                    }
                    return cursor;
                }
            };
        } else if (id == LOADER_ID_NUMBER) {
            return new ContactCursorLoader(getActivity())
            {
                @Override
                public Cursor queryContacts()
                {
                    // The same rule applies here: an empty lookup result becomes null, which
                    // loadContacts ignores.
                    Cursor cursor =  DialerDatabase.getInstance(getActivity()).getSubscriberLookups();
                    if (cursor != null && !cursor.moveToFirst()) {
                        cursor.close();
                        return null;
                    }
                    return cursor;
                }
            };
        }

        return null;
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        loadContacts(loader, cursor);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader)
    {

    }

    /**
     * Routes a finished cursor by loader id: contact rows go to the adapter, and lookup rows are
     * copied into lookupNumbers.
     */
    private void loadContacts(Loader<Cursor> loader, Cursor cursor)
    {
        int id = loader.getId();

        if (id == LOADER_ID_CONTACT)
        {
            // The adapter exists only after onCreateView; a contact cursor that arrives before
            // then is not stored.
            if(adapter != null)
                adapter.updateCursor(cursor);
        }
        else if (id == LOADER_ID_NUMBER)
        {
            // A null or empty lookup cursor leaves the previous map as it was. The map is cleared
            // only when new rows exist, and a repeated lookup key keeps the number from its last
            // row.
            if(cursor != null && cursor.moveToFirst())
            {
                lookupNumbers.clear();

                do {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String lookUpKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                    lookupNumbers.put(lookUpKey, number);
                } while (cursor.moveToNext());

                // Redraws the rows so that the ALL borders reflect the new map.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // Drops the contact loader together with the view that shows its results.
        getLoaderManager().destroyLoader(LOADER_ID_CONTACT);

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_invite_friends, menu);

        MenuItem searchMenuItem;

        // The search view comes from the app_bar_search_contacts item; without that item or its
        // action view, no search listener is set.
        searchMenuItem = menu.findItem(R.id.app_bar_search_contacts);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // Cleared first so that a search view from an earlier menu is not kept when this menu
        // lacks one.
        searchView = null;

        if (searchMenuItem != null)
            searchView = (SearchView) searchMenuItem.getActionView();

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // TextUtils.isEmpty covers both null and "", so searchQuery is never null.
                    // Every keystroke restarts the contact loader with the new text.
                    if (TextUtils.isEmpty(newText)) {
                        searchQuery = "";
                    } else {
                        searchQuery = newText;
                    }
                    getLoaderManager().restartLoader(LOADER_ID_CONTACT, null, ContactSelectionFragmentShareCredit.this);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves the submit action to the SearchView's default
                    // handling.
                    return false;
                }
            });
        }
    }

    /**
     * Runs when the fragment stops being the one the user sees while it is still visible, for
     * example a page swiped away, and a filter is active. The filter, for example "an", is reset
     * to "", the search box is cleared without submitting, and the full list is reloaded.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible() && !isVisibleToUser && !searchQuery.equals("")) {
            searchQuery = "";
            if (searchView != null)
                searchView.setQuery("", false);
            getLoaderManager().restartLoader(LOADER_ID_CONTACT, null, ContactSelectionFragmentShareCredit.this);
        }
    }

    @Override
    public final void refresh() {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Reads rows from one shared cursor on demand: each bind moves the cursor to its holder's
     * position before reading.
     */
    final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        Cursor cursor = null;
        Context context;

        final class ContactViewHolder extends RecyclerView.ViewHolder
        {
            ImageView avatarView;
            TextView nameView, sectionLetterView;
            CheckBox checkBox;
            ImageView borderView;
            RelativeLayout headerHolder;

            private ContactViewHolder(View view)
            {
                super(view);
                avatarView = view.findViewById(R.id.ivPhoneContactImage);
                nameView = view.findViewById(R.id.tvName);
                checkBox = view.findViewById(R.id.cbMarkIt);
                borderView = view.findViewById(R.id.ivContactImageCircularBorder);
                sectionLetterView = view.findViewById(R.id.tvSectionLetter);
                headerHolder = view.findViewById(R.id.phoneContactHeaderHolder);
            }

            /**
             * Compares the upper-cased first letters of this row's name and the previous row's
             * name. It steps the cursor back one row and then forward again, so the cursor ends
             * where it started. For example, "anna" after "Adam" gives "A" and "A", so it returns
             * false. Row 0 always starts a section.
             */
            private boolean isFirstInSection(Cursor cursor)
            {
                if(cursor.getPosition() == 0)
                {
                    return true;
                }

                String name = cursor.getString(cursor.getColumnIndex("name"));
                cursor.moveToPrevious();
                String preName = cursor.getString(cursor.getColumnIndex("name"));
                cursor.moveToNext();

                boolean returnValue = !name.substring(0, 1).toUpperCase().equals(preName.substring(0, 1).toUpperCase());

                return returnValue;
            }

            /**
             * A null name maps to "#", a name starting with a digit maps to "#", and any other
             * name maps to its upper-cased first character. For example, "bob" gives "B" and
             * "7eleven" gives "#".
             */
            private String sectionLetter(String name)
            {
                if(name == null)
                    return "#";

                String sectoinLetter = name.substring(0, 1);

                /*
                    Checking for the first character of the name is number or not and
                    update section letter, if the name starts with a number.
                 */

                if(NumberFormatter.isNumeric(sectoinLetter))
                {
                    sectoinLetter = "#";
                }

                return sectoinLetter.toUpperCase();
            }

            /**
             * Moves the shared cursor to this holder's adapter position and builds the row from
             * that cursor row.
             */
            public final void bind()
            {
                // With no cursor, only the placeholder row exists, so there is nothing to fill.
                if(cursor == null)
                    return;

                try
                {
                    int pos = getAdapterPosition();
                    cursor.moveToPosition(pos);
                    final boolean isFirstInSection = isFirstInSection(cursor);

                    // The checkbox is always hidden, although its checked state is still set
                    // below.
                    checkBox.setVisibility(View.GONE);

                    final Contact contact = new Contact(Contact.ContactType.DATABASE_CONTACT_APP, cursor);

                    // The letter header is shown only on the first row of each section, so each
                    // letter appears once.
                    if(isFirstInSection)
                    {
                        headerHolder.setVisibility(View.VISIBLE);
                        sectionLetterView.setText(sectionLetter(contact.name));
                    }
                    else
                        headerHolder.setVisibility(View.GONE);

                    ImageUtil.loadImage(getActivity(), contact.imageUri, avatarView, contact.name);

                    nameView.setText(contact.name);

                    // APP rows always get a red border and NON_APP rows a gray one. Under ALL, a
                    // row is red only if its lookup key is in lookupNumbers.
                    if (contactType == ContactType.APP)
                        borderView.setBackgroundResource(R.drawable.circular_border_red);
                    else if (contactType == ContactType.NON_APP)
                        borderView.setBackgroundResource(R.drawable.circular_border_gray);
                    else if (lookupNumbers.containsKey(contact.lookUpKey))
                        borderView.setBackgroundResource(R.drawable.circular_border_red);
                    else
                        borderView.setBackgroundResource(R.drawable.circular_border_gray);

                    // Marks the row checked when the host activity's selection contains this
                    // contact.
                    if(listener.getSelectedContacts().contains(contact))
                        checkBox.setChecked(true);
                    else
                        checkBox.setChecked(false);

                    // The listener is set again on every bind, so a reused holder returns its
                    // current contact.
                    itemView.findViewById(R.id.mainContent).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            returnContact(contact);
                        }
                    });
                }
                catch (SQLException ex)
                {
                    (( app.logging.AppLogger ) null).logException(ex);
                }
            }

            /**
             * Puts the contact's name under "name" and its number under "phonenumber", sets
             * RESULT_OK, and finishes the activity. The activity that started this screen receives
             * these extras as its result.
             */
            private void returnContact(Contact contact)
            {
                Intent intent = new Intent();
                intent.putExtra("name", contact.name);
                intent.putExtra("phonenumber", contact.phoneNumber);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }

        final class EmptyViewHolder extends RecyclerView.ViewHolder
        {
            public TextView messageView;
            public EmptyViewHolder(View itemView)
            {
                super(itemView);
                messageView = itemView.findViewById(R.id.empty_description);

            }
        }

        /**
         * Reports one row when there is no data, so the placeholder appears. For example, a null
         * cursor gives 1 and a 12-row cursor gives 12.
         */
        @Override
        public final int getItemCount()
        {
            return (cursor == null || cursor.getCount() == 0) ? 1 : cursor.getCount();
        }

        @Override
        public final int getItemViewType(int position) {
            if (cursor == null || cursor.getCount() == 0) {
                return ITEM_TYPE_EMPTY_VIEW;
            } else {
                return ITEM_TYPE_NORMAL_VIEW;
            }
        }

        private ContactAdapter(Context context)
        {
            this.context = context;

        }

        /**
         * Swaps in the new cursor, redraws every row, and scrolls back to the top so a new search
         * starts at its first match.
         */
        protected final void updateCursor(Cursor cursor)
        {
            this.cursor = cursor;
            notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder = null;

            // The placeholder layout is inflated with the parent's context; contact rows use the
            // adapter's context.
            if (viewType == ITEM_TYPE_EMPTY_VIEW) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                viewHolder = new EmptyViewHolder(v);
            } else if (viewType == ITEM_TYPE_NORMAL_VIEW) {
                View view = LayoutInflater.from(context).inflate(R.layout.contact_select_single_item, parent, false);
                viewHolder = new ContactViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The placeholder row shows a fixed message.
            if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                emptyViewHolder.messageView.setText("Nothing is here!");
            }
            else if (holder instanceof ContactViewHolder) {
                ContactViewHolder viewHolder = (ContactViewHolder) holder;
                viewHolder.bind();
            }
        }

    }


}
