/*
 * Shows one device contact, found by a lookup key passed in the launching intent, with its name,
 * photo, deduplicated phone numbers and an online indicator. It also offers call, message, invite
 * and contact-menu actions. Each load runs through the handler in a fixed order: query the
 * contact, broadcast a top-bar refresh, bind the name, fill the phone list, pick out the numbers
 * the dialer database marks as subscribers, load the image and presence, close the cursor, then
 * set button visibility. Loads happen on every resume, on a local "status_changed" broadcast, and
 * after a 700 ms pause when returning from the system edit screen. Action methods read the number
 * lists built by the latest load, and the screen finishes if the contact can no longer be queried.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.data.ProfileImages;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DatabaseAccess;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallUtil;
import com.elvalio.itelmobiledialer.util.ContactQuery;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so that all six action buttons share one onClick, which dispatches on
 * the view id.
 */
public class ContactDetailsActivity extends BaseActivity implements View.OnClickListener {

    Toolbar toolbar;
    ImageView contactImage;
    ImageView backgroundImage;
    TextView contactNameView;
    ListView phoneNumberList;
    View onlineStatusView;

    /**
     * Every number of the contact after duplicate removal; rebuilt by loadPhoneNumbers and read by
     * the list adapter, the cellular actions, invite and share.
     */
    ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
    /**
     * Subset of phoneNumbers that the dialer database reports as subscriber numbers for the SIM
     * slot. It is replaced by a new list on each filter pass and drives the call, message and
     * video actions, the online dot, profile images and the row badges.
     */
    ArrayList<PhoneNumber> airtelTalkNumbers = new ArrayList<>();

    /**
     * Listens on the same action that sendTopBarInfoChanged broadcasts, but reloads only when the
     * extras carry "status_changed". The activity's own TOP_BAR_INFO_CHANGED broadcast lacks that
     * key, so one load does not trigger another.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if ( extras != null ){
                if ( extras.containsKey("status_changed") ){
                    // A zero delay still posts to the handler, so the reload runs after onReceive
                    // returns.
                    loadContactDelayed(0);
                }
            }
        }
    };

    /**
     * Contact lookup key from the launching intent; it is used to query, star, edit and delete the
     * same contact.
     */
    String lookupKey;
    /**
     * Shared by loadContactDelayed, bindContactName and loadContactImage; each load replaces it,
     * and bindContactName or the failure branch closes it.
     */
    Cursor cursor;
    /**
     * Mirrors the provider's STARRED column as of the last load, and is flipped locally by
     * toggleFavorite.
     */
    boolean starred;

    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity, and every load runs there.
     */
    Handler handler = new Handler();
    /**
     * Read once in onCreate; used when formatting numbers for subscriber checks, profile images
     * and outgoing calls and messages.
     */
    int simSlot;

    /**
     * Set by bindContactName before setupCallButtons reads it; true only when at least one
     * subscriber number exists and the session is not offline.
     */
    boolean showCallButtons = false;
    /**
     * Set by editContact and consumed by the next onResume to delay one reload.
     */
    boolean returningFromEdit = false;

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_details_simple_layout);

        bindViews();

        simSlot = UserSession.getSimSlot();

        // Read before any load is posted; every later query and provider write uses this key.
        lookupKey = getIntent().getStringExtra("KEY_LOOKUP_KEY");
        setupToolbar();

        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction("com.elvalio.itelmobiledialer.messageintent");
        // The receiver is registered from creation to destruction, not only while resumed, so
        // status changes that arrive in the background still post reloads.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the contact. After returning from editing, the reload waits 700 ms,
        // and the flag is cleared so that later resumes reload at once.
        long delay = 0;
        if (returningFromEdit) {
            delay = 700;
            returningFromEdit = false;
        }
        loadContactDelayed(delay);
    }

    private void loadContactDelayed(long delay){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replaces the shared cursor; a completed earlier load has already closed the
                // previous one.
                cursor = ContactQuery.queryContact(ContactDetailsActivity.this, lookupKey);

                // Broadcast on every load, before it is known whether the contact still exists.
                sendTopBarInfoChanged();

                // A null cursor or one with no rows means the key no longer resolves to a contact,
                // for example after it was deleted elsewhere, and the screen closes.
                if ( cursor != null && cursor.moveToFirst() && cursor.getCount() != 0 ){
                    // bindContactName must run first, because it computes showCallButtons and the
                    // number lists that setupCallButtons reads.
                    bindContactName();
                    setupCallButtons();
                } else {
                    DebugLog.log(cursor);
                    if (cursor != null) {
                        cursor.close();
                    }
                    DebugLog.info("ended");
                    finish();
                }
            }
        }, delay);
    }

    /**
     * Listeners are reattached on each load, and setOnClickListener replaces the earlier one.
     * Worked cases: subscriber numbers present and not offline gives Call and Message with Invite
     * hidden; no subscriber numbers gives Invite instead; a contact with no numbers at all also
     * hides the cellular buttons and Invite.
     */
    private void setupCallButtons() {
        TextView tvCall = (TextView) findViewById(R.id.tvCall);
        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        TextView tvVideoCall = (TextView) findViewById(R.id.tvVideoCall);
        TextView tvCellularCall = (TextView) findViewById(R.id.tvCellularCall);
        TextView tvCellularMessage = (TextView) findViewById(R.id.tvCellularMessage);
        TextView tvInviteToApp = (TextView) findViewById(R.id.tvInviteToApp);

        tvCall.setOnClickListener(this);
        tvMessage.setOnClickListener(this);
        tvVideoCall.setOnClickListener(this);
        tvCellularCall.setOnClickListener(this);
        tvCellularMessage.setOnClickListener(this);
        tvInviteToApp.setOnClickListener(this);

        if (!showCallButtons) {
            tvCall.setVisibility(View.GONE);
            tvMessage.setVisibility(View.GONE);
            tvVideoCall.setVisibility(View.GONE);
            tvInviteToApp.setVisibility(View.VISIBLE);
        } else {
            tvCall.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
            // Video call stays hidden in both branches.
            tvVideoCall.setVisibility(View.GONE);
            tvInviteToApp.setVisibility(View.GONE);
        }

        // Runs after the subscriber branch, so an empty number list also overrides Invite's
        // visibility.
        if (phoneNumbers.size() == 0) {
            tvCellularCall.setVisibility(View.GONE);
            tvCellularMessage.setVisibility(View.GONE);
            tvInviteToApp.setVisibility(View.GONE);
        } else {
            tvCellularCall.setVisibility(View.VISIBLE);
            tvCellularMessage.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(){
        backgroundImage = (ImageView) findViewById(R.id.ivContactDetailsBackgroundImage);
        contactImage = (ImageView) findViewById(R.id.ivContactDetailsImage);
        contactNameView = (TextView) findViewById(R.id.tvContactDetailsContactName);
        phoneNumberList = (ListView) findViewById(R.id.lvContactDetailsPhoneNumbers);
        onlineStatusView = findViewById(R.id.onlineStatus);

        // The tint needs the toolbar laid out, so tintOverflowIcon defers the work to a layout
        // listener.
        tintOverflowIcon(ContextCompat.getColor(this, R.color.appWhite));
    }

    /**
     * Reads the name, has-phone flag and starred value from the first row. Only when the flag is
     * "1" does it fill the number lists, image and presence from the still-open cursor. The close
     * must stay after loadContactImage, which reads the cursor again.
     */
    private void bindContactName() {
        String name = null;
        String hasPhoneNumber = null;

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) == 1;
        }

        if (name != null) {
            contactNameView.setText(name);
        } else {
            // A missing display name shows an empty title rather than leaving earlier text in
            // place.
            contactNameView.setText("");
        }

        // HAS_PHONE_NUMBER is read as a string, and only exactly "1" triggers loading.
        if (hasPhoneNumber != null && hasPhoneNumber.equals("1")) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Order matters: the filter needs phoneNumbers, and the image and presence steps need
            // the filtered subscriber list.
            loadPhoneNumbers(id);
            filterAirtelTalkNumbers();
            loadContactImage();
            updateOnlineStatus();
        }

        cursor.close();

        // An offline session hides the subscriber actions even when subscriber numbers exist.
        if (airtelTalkNumbers.size() > 0 && !UserSession.isOffline()) {
            showCallButtons = true;
            ActivityTracker.markActive();
        } else {
            showCallButtons = false;
        }
    }

    /**
     * Starts from the contact's photo URI and display name. The first subscriber number that has a
     * stored profile image then replaces the photo.
     */
    private void loadContactImage(){
        String photoUri = null;
        String displayName = null;

        if (cursor.moveToFirst()) {
            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
        }

        // A profile image of an app user takes precedence over the contact photo
        for(PhoneNumber phoneNumber : airtelTalkNumbers) {
            String number = NumberFormatter.formatNumber(phoneNumber.getNumber(), simSlot);
            String profileThumbUrl = ProfileImages.getProfileImagePath(this, number);
            if (profileThumbUrl != null) {
                photoUri = profileThumbUrl;
                break;
            }
        }

        // With no photo at all, the placeholder loader is given the display name and size 256 for
        // the main image.
        if (photoUri == null) {
            ImageUtil.placeholderLoader.load(displayName, contactImage, 256);
        } else {
            ImageUtil.loadImage(this, photoUri, contactImage, displayName);
        }
        // The background is always loaded at low quality, even when photoUri is null, in which
        // case ImageUtil receives only the name.
        ImageUtil.loadImage(this, photoUri, displayName, backgroundImage, ImageUtil.Quality.LOW);
    }

    /**
     * Shows the online dot if any subscriber number has a presence entry other than 4; a missing
     * entry or 4 keeps the dot hidden. Example: with A missing and B at 1, A hides the dot, then B
     * shows it and the loop stops.
     */
    private void updateOnlineStatus() {
        if (airtelTalkNumbers.size() > 0) {
            for (PhoneNumber airtelTalkNumber : airtelTalkNumbers) {
                // Uses the current SIM slot from the session rather than the simSlot field read in
                // onCreate.
                String phoneNumber = NumberFormatter.formatNumber(airtelTalkNumber.getNumber(), UserSession.getSimSlot());

                if (!SIPProvider.presenceStatuses.containsKey(phoneNumber) || SIPProvider.presenceStatuses.get(phoneNumber) == 4) {
                    onlineStatusView.setVisibility(View.GONE);
                } else {
                    onlineStatusView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else {
            onlineStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh list on each call, so subscribers from an earlier load never accumulate; the
     * order follows phoneNumbers.
     */
    private void filterAirtelTalkNumbers() {
        DialerDatabase dialerDatabase = DialerDatabase.getInstance(this);
        airtelTalkNumbers = new ArrayList<>();

        if(phoneNumbers.size()>0) {
            for (PhoneNumber phoneNumber : phoneNumbers) {
                if(dialerDatabase.isSubscriberNumber(phoneNumber.getNumber(), simSlot)) {
                    airtelTalkNumbers.add(phoneNumber);
                }
            }
        }
    }

    /**
     * Removes duplicates by PhoneNumber.equals through List.contains and keeps first occurrences
     * in order, so [A, B, A] becomes [A, B]. The cost grows with the square of the number count.
     */
    private void loadPhoneNumbers(String id) {
        phoneNumbers = ContactQuery.queryPhoneNumbers(this, id);
        // Remove duplicate phone numbers
        List<PhoneNumber> uniquePhoneNumbers = new ArrayList<>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            DebugLog.info(phoneNumber.toString());
            if (!uniquePhoneNumbers.contains(phoneNumber)) {
                uniquePhoneNumbers.add(phoneNumber);
            }
        }
        // Refills the same list object the query returned rather than swapping references.
        phoneNumbers.clear();
        phoneNumbers.addAll(uniquePhoneNumbers);

        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            // A new adapter is built on each load around phoneNumbers itself, so click positions
            // index that list directly.
            PhoneNumberAdapter phoneNumberAdapter = new PhoneNumberAdapter(this, phoneNumbers);
            phoneNumberList.setAdapter(phoneNumberAdapter);
            phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    PhoneNumber phoneNumber = phoneNumbers.get(position);
                    // Tapping a row dials the number as stored, without stripping or formatting,
                    // and passes the same true flag as the cellular call action.
                    CallUtil.placeCall(ContactDetailsActivity.this, phoneNumber.getNumber(), true);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The ids match the six views wired up in setupCallButtons.
        switch (v.getId()) {
            case R.id.tvCall:
                call();
                break;
            case R.id.tvMessage:
                message();
                break;
            case R.id.tvVideoCall:
                videoCall();
                break;
            case R.id.tvCellularCall:
                cellularCall();
                break;
            case R.id.tvCellularMessage:
                cellularMessage();
                break;
            case R.id.tvInviteToApp:
                inviteToApp();
                break;
        }
    }

    /**
     * With exactly one number, the invitation SMS is sent straight away; otherwise a chooser lists
     * every number. Either way, the number is formatted for the SIM slot before sending.
     */
    private void inviteToApp() {
        String phone;
        if (phoneNumbers.size() == 1) {
            phone = phoneNumbers.get(0).getNumber();
            phone = NumberFormatter.formatNumber(phone, simSlot);
            String invitation_text = getString(R.string.invitationText);
            IntentUtil.IntentSender.sendSmsWithType(phone, invitation_text, null);
            DebugLog.log("Invitation send");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone No");

            // Dialog items are built in list order, so the click index maps back to the same
            // PhoneNumber.
            CharSequence[] cs = new CharSequence[phoneNumbers.size()];
            for (int i = 0; i < phoneNumbers.size(); i++) {
                cs[i] = phoneNumbers.get(i).getNumber();
            }

            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhoneNumber item = phoneNumbers.get(which);
                    String phone = item.getNumber();
                    phone = NumberFormatter.formatNumber(phone, simSlot);
                    String invitation_text = getString(R.string.invitationText);
                    IntentUtil.IntentSender.sendSmsWithType(phone, invitation_text, null);
                    DebugLog.log("Invitation send");
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Cellular SMS strips every non-digit, so "+1 (555) 010-2030" becomes "15550102030" and the
     * leading plus is dropped too.
     */
    private void cellularMessage() {
        if (phoneNumbers.size() == 1) {
            String phone = phoneNumbers.get(0).getNumber();
            phone = phone.replaceAll("\\D", "");
            IntentUtil.sendSms(this, phone);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone No");

            CharSequence[] cs = new CharSequence[phoneNumbers.size()];
            for (int i = 0; i < phoneNumbers.size(); i++) {
                cs[i] = phoneNumbers.get(i).getNumber();
            }

            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhoneNumber item = phoneNumbers.get(which);
                    String phone = item.getNumber();
                    phone = phone.replaceAll("\\D", "");
                    IntentUtil.sendSms(ContactDetailsActivity.this, phone);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Follows the same single-or-choose pattern as cellularMessage, with the same digit stripping,
     * and places the call with the flag set to true.
     */
    private void cellularCall() {
        if (phoneNumbers.size() == 1) {
            String phone = phoneNumbers.get(0).getNumber();
            phone = phone.replaceAll("\\D", "");
            CallUtil.placeCall(this, phone, true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone No");

            CharSequence[] cs = new CharSequence[phoneNumbers.size()];
            for (int i = 0; i < phoneNumbers.size(); i++) {
                cs[i] = phoneNumbers.get(i).getNumber();
            }

            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhoneNumber item = phoneNumbers.get(which);
                    String phone = item.getNumber();
                    phone = phone.replaceAll("\\D", "");

                    CallUtil.placeCall(ContactDetailsActivity.this, phone, true);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Chooses among subscriber numbers only; the chooser branch is taken for any list size other
     * than one.
     */
    private void videoCall() {
        if (airtelTalkNumbers.size() == 1) {
            String phone = airtelTalkNumbers.get(0).getNumber();
            phone = NumberFormatter.formatNumber(phone, simSlot);
            IntentUtil.sendVideoCall(this, phone);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone No");
            CharSequence[] cs = new CharSequence[airtelTalkNumbers.size()];
            for (int i = 0; i < airtelTalkNumbers.size(); i++) {
                cs[i] = airtelTalkNumbers.get(i).getNumber();
            }
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhoneNumber item = airtelTalkNumbers.get(which);
                    String phone = item.getNumber();
                    phone = NumberFormatter.formatNumber(phone, simSlot);
                    IntentUtil.sendVideoCall(ContactDetailsActivity.this, phone);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sends an in-app message to a formatted subscriber number, asking which one first when there
     * are several.
     */
    private void message() {
        if (airtelTalkNumbers.size() == 1) {
            String phone = airtelTalkNumbers.get(0).getNumber();
            phone = NumberFormatter.formatNumber(phone, simSlot);
            IntentUtil.sendIms(this, phone);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone No");
            CharSequence[] cs = new CharSequence[airtelTalkNumbers.size()];
            for (int i = 0; i < airtelTalkNumbers.size(); i++) {
                cs[i] = airtelTalkNumbers.get(i).getNumber();
            }
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhoneNumber item = airtelTalkNumbers.get(which);
                    String phone = item.getNumber();
                    phone = NumberFormatter.formatNumber(phone, simSlot);
                    IntentUtil.sendIms(ContactDetailsActivity.this, phone);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Places a call to a formatted subscriber number with the flag false, while the cellular paths
     * pass true.
     */
    private void call() {
        if (airtelTalkNumbers.size() == 1) {
            String phone = airtelTalkNumbers.get(0).getNumber();
            phone = NumberFormatter.formatNumber(phone, simSlot);
            CallUtil.placeCall(this, phone, false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone No");
            CharSequence[] cs = new CharSequence[airtelTalkNumbers.size()];
            for (int i = 0; i < airtelTalkNumbers.size(); i++) {
                cs[i] = airtelTalkNumbers.get(i).getNumber();
            }
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhoneNumber item = airtelTalkNumbers.get(which);
                    String phone = item.getNumber();
                    phone = NumberFormatter.formatNumber(phone, simSlot);
                    CallUtil.placeCall(ContactDetailsActivity.this, phone, false);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * The title is cleared, and the up arrow uses a custom drawable and is handled as
     * android.R.id.home in onOptionsItemSelected.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.anim_back);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_detials, menu);

        // The first menu item's icon reflects starred as known when the menu is built;
        // toggleFavorite updates the icon after that.
        if (starred) {
            menu.getItem(0).setIcon(R.drawable.itelcircle_star_6t7);
        } else {
            menu.getItem(0).setIcon(R.drawable.itelcircle_star_white);
        }

        ActivityTracker.markInactive();
        ActivityTracker.markActive();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home finishes this screen. Every other handled item returns true so the event is
        // consumed, and unknown ids return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuFavorite:
                toggleFavorite(item);
                return true;
            case R.id.menuShareContact:
                shareContact();
                return true;
            case R.id.menuEditProfile:
                editContact();
                return true;
            case R.id.menuDeleteContact:
                deleteContact();
                return true;
            default:
                return false;
        }
    }

    /**
     * Writes the new star state to the app database through the DAO and to the contacts provider
     * for rows with this lookup key, then flips the local flag and the icon. Example: when starred
     * is true, it writes 0, removes the favourite, and ends with starred false and the white icon.
     */
    private void toggleFavorite(final MenuItem item) {
        ContentValues values = new ContentValues();
        if (starred) {
            values.put(ContactsContract.Contacts.STARRED, 0);

            DatabaseAccess.ContactDao.removeFavourite(lookupKey);

        } else {
            values.put(ContactsContract.Contacts.STARRED, 1);

            DatabaseAccess.ContactDao.addFavourite(lookupKey);

        }
        // The lookup key goes in as a selection argument rather than being joined into the
        // selection text.
        this.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.LOOKUP_KEY + "= ?", new String[]{lookupKey});
        starred = !starred;

        if (starred) {
            item.setIcon(R.drawable.itelcircle_star_6t7);
        } else {
            item.setIcon(R.drawable.itelcircle_star_white);
        }
    }

    /**
     * Only the positive button deletes; the message shows the name currently on screen.
     */
    private void deleteContact() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Contact");
        builder.setMessage("Are you sure you want to delete contact information of " + contactNameView.getText());
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

                // Deletes by lookup URI, then finishes because the screen has no contact left to
                // show; the returned row count is not checked.
                getContentResolver().delete(uri, null, null);
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void editContact() {
        // The flag is set before the editor starts, so the onResume after returning sees it.
        returningFromEdit = true;
        Intent editIntent = new Intent(Intent.ACTION_EDIT);

        // Builds the lookup URI as base plus "/" plus key, the same form deleteContact gets from
        // Uri.withAppendedPath.
        editIntent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + lookupKey));
        startActivity(editIntent);
    }

    /**
     * Joins all numbers with semicolons and passes the name and the joined string to the share
     * screen, so ["111", "222"] gives "111;222". The empty-list guard ensures deleteCharAt always
     * has a trailing semicolon to remove.
     */
    private void shareContact() {
        if(contactNameView == null || phoneNumbers.size() == 0) {
            DebugLog.log("Name or number not found!");
            return;
        }
        String name = contactNameView.getText().toString();
        StringBuilder numbersBuilder = new StringBuilder();
        for (PhoneNumber phone : phoneNumbers) {
            numbersBuilder.append(phone.getNumber());
            numbersBuilder.append(";");
        }
        numbersBuilder.deleteCharAt(numbersBuilder.length() - 1);
        String number = numbersBuilder.toString();
        Intent intent = new Intent(this, ShareSingleContactWithMultiplePersonActivity.class);
        intent.putExtra("CONTACT_NAME", name);
        intent.putExtra("CONTACT_NUMBER", number);
        startActivity(intent);
    }

    // Tints the toolbar's overflow menu icon once it has been laid out
    private void tintOverflowIcon(final int color) {
        try {
            // Matches the overflow button through the AppCompat overflow content-description
            // string.
            final String overflowDescription = getString(androidx.appcompat.R.string.abc_action_menu_overflow_description);
            final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
            // The listener stays registered, so the tint is reapplied on every global layout pass,
            // and an empty search result simply waits for a later pass.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final ArrayList<View> outViews = new ArrayList<>();
                    decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (outViews.isEmpty()){
                        return;
                    }
                    // Takes the first match; the cast expects the AppCompat overflow image view.
                    AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                    overflow.setColorFilter(color);
                }
            });
        } catch (Exception e) {
            ((AppLogger) null).logException(e);
        }
    }

    /**
     * Sent on each load through the local broadcast manager, on the same action the activity
     * listens to.
     */
    private void sendTopBarInfoChanged() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("TOP_BAR_INFO_CHANGED", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * An inner class, so it reads the activity's subscriber list directly to decide each row's
     * badge.
     */
    final class PhoneNumberAdapter extends ArrayAdapter<PhoneNumber> {
        LayoutInflater layoutInflater;
        Context context;

        /**
         * Passes resource id 0 because getView inflates its own row layout.
         */
        PhoneNumberAdapter(final Context context, final List<PhoneNumber> phoneNumbers) {
            super(context, 0, phoneNumbers);
            this.context = context;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.phone_number_layout, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.phoneNumberText = (TextView) convertView.findViewById(R.id.tvPhoneNo);
                viewHolder.phoneTypeText = (TextView) convertView.findViewById(R.id.tvPhoneNoType);
                viewHolder.airtelTalkBadge = (TextView) convertView.findViewById(R.id.tvOnAirtelTalk);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.phoneNumberText.setText(getItem(position).getNumber());
            viewHolder.phoneTypeText.setText(getItem(position).getTypeName());

            // The badge uses INVISIBLE rather than GONE, which keeps its space in the row;
            // membership uses PhoneNumber.equals against the subscriber list as it stands when the
            // row is drawn.
            if (airtelTalkNumbers.contains(getItem(position))) {
                viewHolder.airtelTalkBadge.setVisibility(View.VISIBLE);
            } else {
                viewHolder.airtelTalkBadge.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        final class ViewHolder {
            TextView phoneNumberText;
            TextView phoneTypeText;
            TextView airtelTalkBadge;
        }
    }
}
