/*
 * Builds the dialer home screen: three tabs (speed dial, recents, contacts) in a ViewPager, a
 * contact search box, voice input for that box, a missed-call banner that calls back, and an
 * invite-friends entry. Typing stores the text in searchQuery and restarts loader 0.
 * onCreateLoader reads searchQuery to query phone contacts, and onLoadFinished hands the cursor to
 * ContactSearchAdapter through swapCursor. Voice results come back through onActivityResult and
 * are put into the search box, which sends them down the same search path. Calls leave as local
 * broadcasts, and a low balance first shows a dialog that offers to call anyway or to recharge.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airtel.airteltalk.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.MissedCallCounter;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.invite.InviteSmsActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.logging.AppLogger;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    public static boolean isSpeedDialShown = false;
    public static boolean isRecentsShown = false;
    public static boolean isContactsShown = false;
    public static boolean isSearchShown = false;
    public static int selectedTab = 0;

    private LinearLayout contentsLayout;
    private LinearLayout searchResultLayout;

    private RecyclerView contactList;
    private ContactSearchAdapter contactAdapter;
    private RecyclerView.LayoutManager contactLayoutManager;

    private ImageView voiceSearchButton;
    private SearchView searchView;
    private DialerDatabase contactDatabase;

    private ViewPager homeViewPager;
    private FragmentPagerAdapter tabPagerAdapter;

    Dialog confirmDialog;
    private FrameLayout lastMissedCallLayout;

    /**
     * Stays null when there were no unseen missed calls while the view was created; a tap on the
     * banner then swaps it for the invite entry.
     */
    private String lastMissedNumber = null;

    /**
     * Read from the TAB_INDEX argument in onCreate and applied once the pager exists in
     * onCreateView.
     */
    private int tabIndex = 0;

    private RelativeLayout inviteFriendsLayout;

    /**
     * Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {

        // Each call returns a new fragment. TAB_INDEX 0 opens the first tab and is kept in
        // arguments, so it survives recreation.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("TAB_INDEX", 0);
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also called with getActivity, so the fragment must already be attached at this point.
        contactDatabase = DialerDatabase.getInstance(getActivity());

        if (getArguments() != null) {
            tabIndex = getArguments().getInt("TAB_INDEX");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        contentsLayout = (LinearLayout) view.findViewById(R.id.contents);

        searchResultLayout = (LinearLayout) view.findViewById(R.id.search_result);
        // Results stay hidden until the first non-empty query.
        searchResultLayout.setVisibility(View.GONE);

        Field field = null;
        try {
            Class<?> barclass = SearchView.class;
            field = barclass.getDeclaredField("mCloseButton");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            AppLogger.logWithException(e, e.getMessage());
        }

        voiceSearchButton = (ImageView) view.findViewById(R.id.searchByVoice);

        voiceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch();
            }
        });

        searchView = (SearchView) view.findViewById(R.id.searchContacts);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting goes down the same path as typing, so a voice result set with
                // submit=true starts a search too.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Any text lists the matching phone contacts in place of the tabs; none brings
                // the tabs back.
                searchQuery = query;
                contentsLayout.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
                searchResultLayout.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                if (!query.isEmpty()) {
                    // restartLoader discards any earlier load and calls onCreateLoader again,
                    // which reads searchQuery. The assignment above must therefore come first, or
                    // the search would use the previous text.
                    getLoaderManager().restartLoader(0, null, HomeFragment.this);
                }
                return true;
            }
        });

        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        contactList = (RecyclerView) view.findViewById(R.id.contact_list);
        contactLayoutManager = new LinearLayoutManager(getActivity());

        contactList.setLayoutManager(contactLayoutManager);
        contactAdapter = new ContactSearchAdapter();
        contactList.setAdapter(contactAdapter);

        // setupTabs assigns homeViewPager, so it must run before the setCurrentItem calls below.
        setupTabs(view);

        // A tabIndex outside 0..2 leaves the pager on page 0, where setupTabs put it.
        if(tabIndex == 2){
            homeViewPager.setCurrentItem(2);
        } else if(tabIndex == 1){
            homeViewPager.setCurrentItem(1);
        } else if(tabIndex == 0){
            homeViewPager.setCurrentItem(0);
        }

        // While missed calls are unseen, the banner calls back the latest call.
        if (MissedCallCounter.getMissedCallCount() > 0) {
            // The number is read once per view creation, so missed calls that arrive later do not
            // change the banner until the view is rebuilt.
            lastMissedNumber = DialerDatabase.getInstance(getActivity()).getLastCallNumber();
        }
        lastMissedCallLayout = (FrameLayout) view.findViewById(R.id.lastMissedCall);
        lastMissedCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastMissedNumber != null) {
                    // The number is stripped to digits, e.g. "+88 017-12" becomes "8801712", and
                    // checked against the subscriber table. A subscriber, or a balance above 0.15,
                    // places the call straight away; any other number gets the low-balance dialog
                    // first.
                    if (DialerDatabase.getInstance(getActivity()).hasSubscriber(
                            lastMissedNumber.replaceAll("\\D", "")) || SIPProvider.getBalance() > .15) {
                        sendDialerBroadcast("startcall", lastMissedNumber);
                    } else {
                        showLowBalanceDialog(lastMissedNumber);
                    }
                } else {
                    // inviteFriendsLayout is assigned below, but before any click can arrive,
                    // because onCreateView returns first.
                    lastMissedCallLayout.setVisibility(View.GONE);
                    inviteFriendsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        inviteFriendsLayout = (RelativeLayout) view.findViewById(R.id.inviteFriends);
        inviteFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InviteSmsActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Stops the search loader together with the view, so no later result is delivered to the
        // adapter of a view that no longer exists.
        getLoaderManager().destroyLoader(0);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if(getView()!= null){
            // HIDE_NOT_ALWAYS hides the keyboard only if the user did not open it explicitly.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    private void sendDialerBroadcast(String type, String number) {
        // The extra's key names the action ("startcall") and its value is the number;
        // LocalBroadcastManager delivers it only inside this app process.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(type, number);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Returning false handles no key, so every key, including back, keeps its
                    // default behaviour.
                    return false;
                }
            });

        }
    }


    private void setupTabs(View view) {

        TabLayout tabs = (TabLayout) view.findViewById(R.id.home_tabs);

        homeViewPager = (ViewPager) view.findViewById(R.id.homeViewPager);

        // A limit of 2 keeps all three pages alive, so switching tabs never recreates them.
        homeViewPager.setOffscreenPageLimit(2);

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        tabPagerAdapter = new HomePagerAdapter(getChildFragmentManager());

        homeViewPager.setAdapter(tabPagerAdapter);

        tabs.setupWithViewPager(homeViewPager);

        homeViewPager.setCurrentItem(0);
    }

    public final class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return SpeedDialFragment.newInstance();
                case 1:
                    return RecentCallsFragment.newInstance();
                case 2:
                    return ContactsFragment.newInstance();
                default:
                    // Unreachable while getCount returns 3.
                    return new Fragment();
            }
        }

        @Override
        public int getCount(){
            // The page count of 3 must match the cases in getItem(int) and getPageTitle(int).
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position){
            switch (position) {
                case 0:
                    return HomeFragment.this.getString(R.string.title_tab_speeddial);
                case 1:
                    return HomeFragment.this.getString(R.string.title_tab_recents);
                case 2:
                    return HomeFragment.this.getString(R.string.title_tab_contacts);
            }
            // Positions outside 0..2 get an empty title.
            return "";
        }
    }


    /**
     * Has three states: a null cursor shows no rows, an empty cursor shows one placeholder row,
     * and otherwise there is one row per cursor row.
     */
    public final class ContactSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Cursor cursor;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 10 is the placeholder type that getItemViewType(int) returns for an empty cursor.
            if (viewType == 10) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                return new EmptyViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_search, parent, false);
            return new ContactViewHolder(v);
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            } else {
                // A query with no matches still yields 1 item, which getItemViewType turns into
                // the "no results" placeholder.
                if (cursor.getCount() == 0)
                    return 1;

                else
                    return cursor.getCount();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Errors while binding a row, such as a failing cursor read, are logged rather than
            // allowed to crash the list.
            try {
                if (holder instanceof ContactViewHolder) {
                    ((ContactViewHolder) holder).bind();
                    return;
                }

                if (holder instanceof EmptyViewHolder) {
                    ((EmptyViewHolder) holder).emptyText.setText(HomeFragment.this.getString(R.string.empty_contact_search_result));
                }
            } catch (Exception e) {
               AppLogger.logException(e);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 10 marks the placeholder row for an empty cursor. The cursor is not null here,
            // because getItemCount() reports no rows while it is null.
            if (cursor.getCount() == 0) {
                return 10;
            } else {
                cursor.moveToPosition(position);
                return super.getItemViewType(position);
            }
        }

        /**
         * Replaces the cursor and redraws every row; passing null empties the list.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }


        public final class ContactViewHolder extends RecyclerView.ViewHolder {

            private TextView portraitLetter;
            private TextView nameView;
            private TextView phoneView;
            private TextView typeView;
            private RoundedImageView portraitView;
            private ImageView subscriberIcon;
            public ContactViewHolder(View itemView) {
                super(itemView);
                portraitLetter = (TextView) itemView.findViewById(R.id.portraitTxt);
                nameView = (TextView) itemView.findViewById(R.id.name);
                phoneView = (TextView) itemView.findViewById(R.id.phoneNumber);
                typeView = (TextView) itemView.findViewById(R.id.phoneType);
                portraitView = (RoundedImageView) itemView.findViewById(R.id.portrait);
                subscriberIcon = (ImageView) itemView.findViewById(R.id.is_subscriber);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The cursor is shared by every row and moved on each bind, so the click
                        // moves it back to this row's current position before reading it.
                        cursor.moveToPosition(getAdapterPosition());
                        int lookupIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                        String lookupKey = cursor.getString(lookupIndex);

                        int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                        long contactId = cursor.getLong(idIndex);

                        Intent intent = new Intent(getActivity(), ContactActivity.class);


                        // ContactActivity reads the contact through these two extras: the lookup
                        // key and the contact id.
                        intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", lookupKey);
                        intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", contactId);

                        startActivity(intent);
                    }
                });
            }

            public void bind() {
                if (cursor == null)
                    return;

                // The shared cursor is moved to this row's position before every read.
                cursor.moveToPosition(getAdapterPosition());
                // Ten circle colours cycle by row position: row 13 gives 3, which is cyan.
                int colorIndex = getAdapterPosition() % 10;

                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(nameIndex);
                nameView.setText(name);

                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNumber = cursor.getString(phoneIndex);
                phoneView.setText(String.valueOf(phoneNumber));

                DialerDatabase dialerDatabase = DialerDatabase.getInstance(getActivity());
                // The same digits-only form is used for the subscriber lookup as for the banner
                // call check.
                String searchlookupKey = phoneNumber.replaceAll("\\D", "");
                if (dialerDatabase.isSubscriberLookupKey(searchlookupKey)) {
                    subscriberIcon.setVisibility(View.VISIBLE);
                } else {
                    subscriberIcon.setVisibility(View.GONE);
                }

                int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int phoneType = cursor.getInt(typeIndex);
                // getTypeLabelResource turns the numeric phone type (home, mobile, and so on) into
                // a string resource id.
                typeView.setText(getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneType)));

                Bitmap bitmap = ProfilePictureManager.loadThumbnail(getActivity(), phoneNumber);
                if (bitmap != null) {
                    portraitView.setImageBitmap(bitmap);
                    portraitView.setVisibility(View.VISIBLE);
                    portraitLetter.setVisibility(View.GONE);
                } else {
                    // A leading '+' is skipped, so "+8801" shows '8' and not '+'; a bare "+" keeps
                    // '+'.
                    if (name.startsWith("+") && name.length() > 1) {
                        name = name.substring(1);
                        portraitLetter.setText(String.valueOf(name.charAt(0)).toUpperCase());
                    } else {
                        portraitLetter.setText(String.valueOf(name.charAt(0)).toUpperCase());
                    }

                    portraitLetter.setVisibility(View.VISIBLE);
                    portraitView.setVisibility(View.GONE);
                    if (colorIndex == 0) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle);
                    } else if (colorIndex == 1) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_blue);
                    } else if (colorIndex == 2) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_brightpink);
                    } else if (colorIndex == 3) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_cyan);
                    } else if (colorIndex == 4) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_megenta);
                    } else if (colorIndex == 5) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_orange);
                    } else if (colorIndex == 6) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_red);
                    } else if (colorIndex == 7) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_springgreen);
                    } else if (colorIndex == 8) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_violet);
                    } else if (colorIndex == 9) {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_yellow);
                    } else {
                        portraitLetter.setBackgroundResource(R.drawable.background_portrait_circle_azure);
                    }
                }
            }
        }

        public final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyText;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                emptyText = (TextView) itemView.findViewById(R.id.empty_description);

            }
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String[] projection = new String[]{
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                };

                // On API levels above 10 the selection also requires has_phone_number=1.
                String searchString = (Build.VERSION.SDK_INT > 10 ? "has_phone_number=1 and " : "");
                searchString += "( " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? or " + ContactsContract.CommonDataKinds.Phone.NUMBER + " like ? )";
                // the query text is passed as arguments, not spliced into the selection
                String[] searchArgs = new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%"};
                // Results are sorted by display name, with upper and lower case treated the same.
                return new CursorLoader(getActivity(), uri, projection, searchString, searchArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
        }

        // Only id 0 is known; any other id gets no loader.
        return null;
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onContactsLoaded(loader, data);
    }

    private void onContactsLoaded(Loader<Cursor> loader, Cursor data) {
        AppLogger.log("Data load finished");
        // Only loader 0 feeds the search list.
        if (loader.getId() == 0) {
            contactAdapter.swapCursor(data);
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0) {
            contactAdapter.swapCursor(null);
        }
    }

    private void startVoiceSearch() {

        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Request code 222 is matched in onActivityResult to recognise this result.
            startActivityForResult(intent, 222);

        } catch (Exception e) {
            // Any failure to start recognition, such as no app that handles the intent, shows an
            // alert instead.
            showAlert(getString(R.string.speech_recognizer_is_not_available));
        }
    }

    private void showAlert(String message) {

        // After the fragment is detached getActivity is null, and the alert is skipped.
        if (getActivity() != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage(message);
            alertDialog.setNeutralButton(android.R.string.ok, null);
            AppLogger.log("Showing alert dialog: " + message);
            alertDialog.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Takes the first candidate; submit=true runs the search at once through
            // onQueryTextSubmit.
            String spokenText = results.get(0);
            searchView.setQuery(spokenText, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openRecharge() {
        // Recharge works only inside DashboardActivity; in any other host the cast fails and the
        // exception is just logged.
        try {
            ((DashboardActivity) getActivity()).showTopUp();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Reuses the generic confirmation layout, relabelling its OK button as Call and its Cancel
     * button as Recharge. Each button dismisses the dialog after acting, and back or an outside
     * tap also closes it.
     */
    public final void showLowBalanceDialog(final String recipient) {
        confirmDialog = new Dialog(getActivity());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.layout_confirmation_dialog);

        confirmDialog.show();
        confirmDialog.setCancelable(true);

        TextView warningTxt = (TextView) confirmDialog.findViewById(R.id.confirmation_message);
        warningTxt.setText(R.string.message_balance_low_while_calling);

        Button callBtn = (Button) confirmDialog.findViewById(R.id.buttonOK);
        callBtn.setText(R.string.call);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDialerBroadcast("startcall", recipient);
                confirmDialog.dismiss();
            }
        });

        Button rechargeBtn = (Button) confirmDialog.findViewById(R.id.buttonCancel);
        rechargeBtn.setText(R.string.recharge);
        rechargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecharge();
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * onCreateLoader reads this value; it starts empty, but the loader is only started once the
     * text is non-empty.
     */
    private String searchQuery = "";
}
