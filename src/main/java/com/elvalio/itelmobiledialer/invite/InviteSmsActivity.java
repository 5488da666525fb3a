package com.elvalio.itelmobiledialer.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists device contacts that have a phone number, sorted by name and grouped into letter sections.
 * The user ticks numbers, confirms an SMS charge alert, and one invitation is sent per distinct
 * number.
 */
public class InviteSmsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static int SMS_LENGTH_LIMIT = 160;
    private static short SMS_REQUEST_CODE = 8901;
    private static String SMS_SENT_ACTION = "sms_sent";
    private static String SMS_DELIVERED_ACTION = "sms_delivered";

    //data structure containig list of selected items
    private ArrayList<String> selectedNumbers;
    /**
     * One flag per cursor row, indexed by position. It is rebuilt on every finished load, set where
     * the row's number is already selected, and dropped on reset.
     */
    private static boolean[] checkedStates;
    private ActionBar actionBar;

    private SmsManager smsManager;
    private RecyclerView contactList;
    private ContactAdapter contactAdapter;
    private SearchView searchView;
    private ImageView voiceSearchButton;
    private String searchQuery;
    private RecyclerView.LayoutManager layoutManager;
    private int countryCode;
    /**
     * False when the last load returned no rows. The confirm button then treats the search text as
     * a number to invite.
     */
    private boolean contactsAvailable = true;

    Dialog confirmationDialog;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadResult(loader, cursor);
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invite_by_sms, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(InviteSmsActivity.this);
            return true;
        }

        if (id == R.id.action_invite_by_sms) {
            showConfirmationDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_sms);


        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Invite by SMS");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.signup_button_bg_color)));

        selectedNumbers = new ArrayList<>();
        contactList = (RecyclerView) findViewById(R.id.contact_list);
        layoutManager = new LinearLayoutManager(this);
        contactList.setLayoutManager(layoutManager);
        contactAdapter = new ContactAdapter();
        contactList.setAdapter(contactAdapter);

        searchView = (SearchView) findViewById(R.id.searchContacts);
        try {
            // The SearchView field named "d" is read reflectively as an ImageView and, when
            // present, disabled and given a transparent image. If the field is missing or
            // inaccessible, the error is logged and the view is left unchanged.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView closeButton = (ImageView) searchField.get(searchView);

            if (closeButton != null) {
                closeButton.setEnabled(false);
                closeButton.setImageDrawable(getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
            }
        } catch (NoSuchFieldException e) {
            app.logging.AppLogger.logError(e, e.getMessage());
        } catch (IllegalAccessException e) {
            app.logging.AppLogger.logError(e, e.getMessage());
        }

        // Expanded so the text field shows at once, then its focus is cleared.
        this.searchView.setIconified(false);
        this.searchView.setQueryHint(getString(R.string.search_contacts));
        this.searchView.clearFocus();
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                performSearch(query);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return false;
            }
        });

        this.voiceSearchButton = (ImageView) findViewById(R.id.searchByVoice);
        voiceSearchButton.setOnClickListener
                (new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        startVoiceSearch();
                    }
                });
        // Id 0 is the only loader id that onCreateLoader and the result handlers accept.
        getSupportLoaderManager().initLoader(0, null, this);
        smsManager = SmsManager.getDefault();
        countryCode = UserSession.getCountryCode();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case 0:
                // Assumed true until the load result says otherwise.
                contactsAvailable = true;

                if (searchView != null) {
                    searchQuery = searchView.getQuery().toString();
                }

                Uri uri;
                // Non-empty text queries the phone filter URI with the encoded text; empty or
                // missing text lists all phone rows.
                if (searchQuery != null && !searchQuery.equals("")) {
                    uri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(searchQuery));
                } else {
                    uri = CommonDataKinds.Phone.CONTENT_URI;
                }
                // Projection
                String[] projectionFields = new String[]{
                        CommonDataKinds.Phone._ID,
                        CommonDataKinds.Phone.CONTACT_ID,
                        CommonDataKinds.Phone.LOOKUP_KEY,
                        CommonDataKinds.Phone.DISPLAY_NAME,
                        CommonDataKinds.Phone.NUMBER
                };

                // Only rows whose contact has a phone number, sorted by display name with
                // localized collation. Section headers depend on this order.
                return new CursorLoader(this, uri, projectionFields, CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null,
                        CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        return null;
    }

    private void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            contactAdapter.swapCursor(cursor);
            // A zero count makes the adapter show a single empty-message row.
            checkedStates = new boolean[cursor.getCount()];
            int selectedNumberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
            for (int i = 0; cursor.moveToPosition(i); i++) {
                checkedStates[i] = selectedNumbers.contains(cursor.getString(selectedNumberIndex));
            }

            if (cursor.getCount() == 0) {
                contactsAvailable = false;
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0) {
            contactAdapter.swapCursor(null);
            checkedStates = null;
        }
    }


    public final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Cursor cursor;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            RecyclerView.ViewHolder viewHolder;
            if (itemType == 10) {
                final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                viewHolder = new EmptyViewHolder(v);
            } else if (itemType == 20) {
                final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_item_invite, parent, false);
                viewHolder = new SectionViewHolder(v);
            } else {
                final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invite, parent, false);

                viewHolder = new ContactViewHolder(v);
            }
            return viewHolder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof SectionViewHolder) {
                ((SectionViewHolder) viewHolder).bindView();
            } else if (viewHolder instanceof ContactViewHolder) {
                ((ContactViewHolder) viewHolder).bindView();
            } else if (viewHolder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) viewHolder).emptyDescription.setText(getString(R.string.empty_contact_list));
            }
        }

        @Override
        public int getItemCount() {

            // A null cursor gives no items, and an empty cursor gives 1 item for the message.
            // Otherwise there is one item per phone row.
            if (cursor == null) {
                return 0;
            } else if (cursor.getCount() == 0) {
                return 1;
            } else {
                return cursor.getCount();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 10 is the empty message and 20 is a contact row that opens a new letter
            // section. Any other value is a plain contact row. This moves the shared cursor, so
            // binding repositions it before reading.
            if (cursor.getCount() == 0) {
                return 10;
            } else {
                cursor.moveToPosition(position);
                int nameIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(nameIndex);
                cursor.moveToPrevious();
                String previousName = (cursor.isBeforeFirst()) ? null : cursor.getString(nameIndex);
                // A new section starts whenever the first letter changes
                if (previousName != null && String.valueOf(name.charAt(0)).toUpperCase().contains(String.valueOf(previousName.charAt(0)).toUpperCase())) {
                    return super.getItemViewType(position);
                } else {
                    return 20;
                }
            }
        }

        public void swapCursor(final Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public final class EmptyViewHolder extends RecyclerView.ViewHolder {

            public TextView emptyDescription;

            public EmptyViewHolder(View view) {
                super(view);
                this.emptyDescription = (TextView) view.findViewById(R.id.empty_description);
            }
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {

            private TextView portraitText;
            private TextView nameText;
            private TextView phoneText;
            private RoundedImageView portraitImage;
            private String phoneNumber;
            private CheckBox checkBox;

            public ContactViewHolder(View itemView) {
                super(itemView);

                portraitText = (TextView) itemView.findViewById(R.id.portraitTxt);
                nameText = (TextView) itemView.findViewById(R.id.name);
                phoneText = (TextView) itemView.findViewById(R.id.tvTopLeft);
                portraitImage = (RoundedImageView) itemView.findViewById(R.id.portrait);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_contatct);

                itemView.setOnClickListener
                        (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A row tap flips the flag first, then the checkbox and the
                                // selection list follow it.
                                checkedStates[getLayoutPosition()] = !checkedStates[getLayoutPosition()];

                                checkBox.setChecked(checkedStates[getLayoutPosition()]);

                                toggleSelection(checkBox, phoneNumber);
                            }
                        });
            }

            public void bindView() {

                if (cursor == null) {
                    return;
                }
                // The remainder picks one of ten circle colours, e.g. 23 gives 3, the cyan circle.
                // A negative value gives a negative remainder and falls through to azure.
                final int colorIdIndex = (getAdapterPosition() % 10);
                // The cursor is shared with getItemViewType, so it is positioned before every
                // read.
                cursor.moveToPosition(getLayoutPosition());
                int nameIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
                final String name = cursor.getString(nameIndex);
                nameText.setText(name);
                // Holders are reused across rows, so the tick is restored from the flag on each
                // bind.
                checkBox.setChecked(checkedStates[getLayoutPosition()]);

                int phoneNumberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                final String phoneNumber = cursor.getString(phoneNumberIndex);
                phoneText.setText(phoneNumber);
                // Kept so both click listeners send this row's number.
                this.phoneNumber = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));

                int contactIdIndex = cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
                final long cId = cursor.getLong(contactIdIndex);
                // A photo stream is decoded and shown. Without one, the name's first letter is
                // drawn on a coloured circle.
                InputStream ip = ContactPhotoLoader.openContactPhoto(InviteSmsActivity.this, cId);
                if (ip != null) {
                    Bitmap mBitmap = BitmapFactory.decodeStream(ip);
                    try {
                        ip.close();
                    } catch (IOException e) {
                        app.logging.AppLogger.logError(e, e.getMessage());
                    }
                    portraitImage.setImageBitmap(mBitmap);
                    portraitImage.setVisibility(View.VISIBLE);
                    portraitText.setVisibility(View.GONE);
                } else {
                    portraitText.setText(String.valueOf(name.charAt(0)).toUpperCase());
                    portraitText.setVisibility(View.VISIBLE);
                    portraitImage.setVisibility(View.GONE);
                    if (colorIdIndex == 0)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle));
                    else if (colorIdIndex == 1)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_blue));
                    else if (colorIdIndex == 2)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_brightpink));
                    else if (colorIdIndex == 3)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_cyan));
                    else if (colorIdIndex == 4)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_megenta));
                    else if (colorIdIndex == 5)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_orange));
                    else if (colorIdIndex == 6)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_red));
                    else if (colorIdIndex == 7)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_springgreen));
                    else if (colorIdIndex == 8)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_violet));
                    else if (colorIdIndex == 9)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_yellow));
                    else
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_azure));
                }

                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox has already toggled itself, so the selection follows its
                        // new state and the flag is flipped to match.
                        toggleSelection(checkBox, phoneNumber);

                        checkedStates[getLayoutPosition()] = !checkedStates[getLayoutPosition()];
                    }
                });


            }
        }

        /**
         * Section rows are full contact rows plus a letter title; super.bindView fills the contact
         * part first.
         */
        public final class SectionViewHolder extends ContactViewHolder {

            private TextView sectionTitle;

            public SectionViewHolder(View itemView) {
                super(itemView);
                sectionTitle = (TextView) itemView.findViewById(R.id.sectionTitle);
            }

            @Override
            public void bindView() {
                super.bindView();
                cursor.moveToPosition(getLayoutPosition());
                int nameIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(nameIndex);
                sectionTitle.setText(String.valueOf(name.charAt(0)).toUpperCase());
            }
        }
    }

    /**
     * A tick adds the number and an untick removes one occurrence. Duplicates are collapsed into a
     * set at send time.
     */
    private void toggleSelection(CheckBox checkBox, String phoneNumber) {
        if (checkBox.isChecked())
            selectedNumbers.add(phoneNumber);
        else
            selectedNumbers.remove(phoneNumber);

    }

    public void onClick(View view) {
        showConfirmationDialog();
    }
    private void sendSms(String txtAddress, String txtMessage) {

        // No SMS is sent here; the recipient array and text go out as extras on this intent
        // action.
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra("sendsms", "");
        i.putExtra("to1", new String[]{txtAddress});
        i.putExtra("compose", txtMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Keeps only digits, then drops an international prefix or replaces a leading trunk 0 with the
     * dialing code. For example, "(012) 345" becomes "012345", then the code plus "12345", while
     * "+1 234" returns "1234". "00" and "011" are checked before a single "0" because both start
     * with 0.
     */
    public String normalizeNumber(String originalNumber) {
        String Number;

        Number = originalNumber.replaceAll("\\D", "");

        app.logging.AppLogger.info("Number to call: " + Number);

        if (Number.startsWith("00")) {
            app.logging.AppLogger.info("Number to call starts with: 00");
            return Number.substring(2);
        }

        if (Number.startsWith("011")) {
            app.logging.AppLogger.info("Number to call starts with: 011");
            return Number.substring(3);
        }

        if (Number.startsWith("0")) {
            app.logging.AppLogger.info("Number to call starts with: 0 appending country code: " + getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("user_country_code", String.valueOf(countryCode)));
            // A stored user_country_code wins; otherwise the dialing code of the session country
            // is used.
            return getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("user_country_code", String.valueOf(countryCode)) + Number.substring(1);
        } else {
            return Number;
        }
    }

    private void sendInvitations(Set<String> numbers) {
        // An empty set only shows a toast; otherwise one message goes to each distinct number.
        if (numbers.isEmpty()) {
            Toast.makeText(this, R.string.no_conctact_selected, Toast.LENGTH_SHORT).show();
        } else {
            for (String number : numbers) {
                sendSms(number, getString(R.string.sms_body));
            }
            Toast.makeText(this, getString(R.string.invitation_sent_via_sms), Toast.LENGTH_SHORT).show();
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    private void showConfirmationDialog() {
        confirmationDialog = new Dialog(InviteSmsActivity.this);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.layout_confirmation_dialog);
        confirmationDialog.show();
        // Not cancelable, so only OK or Cancel closes it.
        confirmationDialog.setCancelable(false);

        TextView confirmationMessage = (TextView) confirmationDialog.findViewById(R.id.confirmation_message);
        confirmationMessage.setText(R.string.message_sms_charge_alert);

        Button btnOk;
        btnOk = (Button) confirmationDialog.findViewById(R.id.buttonOK);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Normalizing into a set means a number ticked twice, or stored in two formats,
                // gets one message.
                if (contactsAvailable) {
                    Set<String> numbers = new HashSet<>();

                    for (String number : selectedNumbers) {
                        numbers.add(normalizeNumber(number));
                    }

                    sendInvitations(numbers);
                } else {
                    // No contact matched, so the search text is treated as a number
                    String number = searchView.getQuery().toString();

                    // The typed text must be all digits and at least 5 characters long.
                    if (number.matches("[0-9]+") && number.length() > 4) {
                        String normalizeNumber = number.replaceAll("\\D", "");

                        sendSms(normalizeNumber, getResources().getString(R.string.sms_body));
                    } else {
                        Toast.makeText(InviteSmsActivity.this, getResources().getString(R.string.enter_valid_number), Toast.LENGTH_SHORT).show();
                    }
                }

                confirmationDialog.dismiss();
                // The activity closes after OK in every branch, including an invalid number.
                InviteSmsActivity.this.finish();
            }
        });

        Button btnCancel;
        btnCancel = (Button) confirmationDialog.findViewById(R.id.buttonCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmationDialog.dismiss();
            }
        });

    }

    private void performSearch(String queryStr) {
        app.logging.AppLogger.debug("Search Query: " + queryStr);
        // Every text reloads, so erased text lists everyone again. onCreateLoader reads the query
        // from the search view.
        this.searchQuery = queryStr;
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void startVoiceSearch() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Request code 222 is matched in onActivityResult. If no speech recognizer is
            // available, an alert is shown instead.
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            showAlert(getString(R.string.speech_recognizer_is_not_available));
        }
    }

    private void showAlert(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.ok, null);
        app.logging.AppLogger.debug("Showing alert dialog: " + message);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first recognition result is put in the search box and submitted, which runs the
        // search.
        if ((requestCode == 222) && (resultCode == RESULT_OK)) {
            ArrayList<String> queryResults = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            String query = queryResults.get(0);
            this.searchView.setQuery(query, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
