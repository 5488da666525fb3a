/*
 * Shows one phone number's call history: the contact's name and portrait, a list of individual
 * calls, and actions to call, message, invite, add to contacts or delete. onCreate reads the
 * number, an optional lookup result, the call entries and a colour index from the launching
 * intent, fills the header and wires the action rows; the nested adapter then renders each entry.
 * Fields set in onCreate (number, unresolved, callEntries) are read later by onResume, the menu
 * handler and the adapter's row listeners. Call and message actions are sent as local broadcasts
 * rather than started directly, and the invite and delete flows each finish the activity once the
 * user confirms.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.PhoneLookupResult;
import com.elvalio.itelmobiledialer.databaseentry.TimeEntry;
import com.elvalio.itelmobiledialer.dialogues.AddToContactDialogue;
import com.elvalio.itelmobiledialer.dialogues.RateCallActivity;
import com.elvalio.itelmobiledialer.codec.CodecProbe;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.ContactHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallLogDetailsActivity extends BaseActivity {
    /**
     * Dialled number from the "number" extra; if that extra's value is null, onCreate wires none
     * of the actions and onResume does nothing.
     */
    private String number = null;
    /**
     * Index from the "Random number" extra, defaulting to 0; it picks the portrait background, one
     * of ten drawables for 0 to 9, with any other value giving the azure one, and is forwarded to
     * ContactActivity.
     */
    private int colorIndex;
    /**
     * True when the intent carried no lookup result; onResume uses it to retry resolving the
     * number as a contact.
     */
    private boolean unresolved = true;
    private ActionBar actionBar;
    private RecyclerView callList;
    private RecyclerView.LayoutManager layoutManager;
    private CallLogAdapter adapter;
    /**
     * Entries from the "data" extra; this can be null when that extra is missing, which the
     * adapter shows as a single placeholder row. The same list is handed to deleteCallLogs.
     */
    ArrayList<TimeEntry> callEntries;
    private TextView portraitText;
    private ImageView portraitImage;
    private TextView contactNameText;
    private LinearLayout addToContactLayout;
    private LinearLayout messageToContactLayout;
    private LinearLayout inviteContactLayout;
    private LinearLayout callToContactLayout;
    private LinearLayout videoCallToContactLayout;
    /**
     * Builds the screen from the intent extras; without a "number" extra the activity finishes at
     * once, and with a null number only the toolbar and empty views remain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog_details);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.call_details));

        portraitText = (TextView) findViewById(R.id.portraitTxt);
        portraitImage = (ImageView) findViewById(R.id.portrait);

        contactNameText = (TextView) findViewById(R.id.contactNameTxt);

        addToContactLayout = (LinearLayout) findViewById(R.id.add_to_contact);
        callToContactLayout = (LinearLayout) findViewById(R.id.call_to_contact);
        videoCallToContactLayout = (LinearLayout) findViewById(R.id.video_call_to_contact);
        messageToContactLayout = (LinearLayout) findViewById(R.id.message_to_contact);
        inviteContactLayout = (LinearLayout) findViewById(R.id.invite_contact);

        callList = (RecyclerView) findViewById(R.id.call_list);
        layoutManager = new LinearLayoutManager(this);
        callList.setLayoutManager(layoutManager);

        // This empty list is replaced below by the "data" extra, which can be null.
        callEntries = new ArrayList<>();

        // Extras are read from the launching intent on every start, including when the activity
        // is rebuilt from saved state.
            Intent i = getIntent();
            if (i.hasExtra("number")) {
                number = i.getStringExtra("number");
                PhoneLookupResult pe = i.getParcelableExtra("lookup");
                callEntries = i.getParcelableArrayListExtra("data");
                colorIndex = i.getIntExtra("Random number", 0);

                if (number != null) {
                    // No lookup result means the number is not a known contact: the portrait shows
                    // "+" and both it and the add-to-contact row open the add dialogue.
                    if (pe == null) {
                        unresolved = true;
                        portraitText.setText("+");
                        portraitText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openAddToContact(number);
                            }
                        });
                        portraitText.setVisibility(View.VISIBLE);
                        portraitImage.setVisibility(View.GONE);
                        contactNameText.setText(number);
                        addToContactLayout.setVisibility(View.VISIBLE);
                        addToContactLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openAddToContact(number);
                            }
                        });

                    } else {
                        unresolved = false;
                        contactNameText.setText(pe.getName());
                        addToContactLayout.setVisibility(View.GONE);
                        // Photo stream for the contact's id; null means there is no display photo,
                        // so a letter portrait is drawn instead.
                        InputStream is = ContactPhotoLoader.openDisplayPhoto(this, pe.getId());
                        if (is == null) {
                            // The initial skips a leading plus: "+447..." shows "4" and "alice"
                            // shows "A"; a name that is just "+" falls to the else branch and
                            // shows "+".
                            if (pe.getName().startsWith("+") && pe.getName().length() > 1) {
                                portraitText.setText(String.valueOf(pe.getName().substring(1).charAt(0)).toUpperCase());
                            } else {
                                portraitText.setText(String.valueOf(pe.getName().charAt(0)).toUpperCase());
                            }
                            portraitText.setVisibility(View.VISIBLE);
                            portraitImage.setVisibility(View.GONE);
                            // Tapping the letter portrait opens ContactActivity with the lookup
                            // label, contact id and colour index as extras.
                            portraitText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(CallLogDetailsActivity.this, ContactActivity
                                            .class);
                                    intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", pe.getLabel());
                                    intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", pe.getId());
                                    intent.putExtra("Random number", colorIndex);
                                    startActivity(intent);
                                }
                            });
                            // pick the portrait background colour by the index passed in
                            if(colorIndex==0){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle));
                            }else if (colorIndex==1){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_blue));
                            }else if (colorIndex==2){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_brightpink));
                            }else if (colorIndex==3){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_cyan));
                            }else if (colorIndex==4){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_megenta));
                            }else if (colorIndex==5){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_orange));
                            }else if (colorIndex==6){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_red));
                            }else if (colorIndex==7){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_springgreen));
                            }else if (colorIndex==8){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_violet));
                            }else if (colorIndex==9){
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_yellow));
                            }else{
                                portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .background_portrait_circle_azure));
                            }
                        } else {
                            // The image is decoded with 500 by 500 passed as the requested size;
                            // the stream is closed afterwards, and a close failure is only logged.
                            portraitImage.setImageBitmap(ProfilePictureManager.decodeSampledStream(is, 500, 500));
                            try {
                                is.close();
                            } catch (IOException e) {
                                app.logging.AppLogger.logError(e, e.getMessage());
                            }
                            portraitText.setVisibility(View.GONE);
                            portraitImage.setVisibility(View.VISIBLE);
                            portraitImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(CallLogDetailsActivity.this, ContactActivity
                                            .class);
                                    intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", pe.getLabel());
                                    intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", pe.getId());
                                    intent.putExtra("Random number", colorIndex);
                                    startActivity(intent);
                                }
                            });
                        }

                    }

                    // Call and message rows broadcast the number under an extra key named after
                    // the action ("startcall" or "startims"); whatever local receiver listens for
                    // that action handles it.
                    callToContactLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendGuiIntent("startcall", number);
                        }
                    });
                    messageToContactLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendGuiIntent("startims", number);
                        }
                    });

                    // Numbers not in the subscriber table get an invite row. Subscribers get the
                    // video row instead, visible only when CodecProbe.probed is true; tapping it
                    // shows a not-allowed message and closes this screen.
                    if (!DialerDatabase.getInstance(CallLogDetailsActivity.this).hasSubscriber(number)) {
                        inviteContactLayout.setVisibility(View.VISIBLE);
                        inviteContactLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteContact(number);
                            }
                        });
                    } else {
                        if (CodecProbe.probed) {
                            videoCallToContactLayout.setVisibility(View.VISIBLE);
                        } else {
                            videoCallToContactLayout.setVisibility(View.GONE);
                        }
                        videoCallToContactLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessageAndFinish(getString(R.string.you_are_not_allowed_to_make_video_calls));
                            }
                        });
                    }

                    // The adapter shares the callEntries reference rather than a copy.
                    adapter = new CallLogAdapter(callEntries);
                    callList.setAdapter(adapter);
                }
            } else {
                finish();
            }
    }

    /**
     * Re-checks a number that was unresolved at launch, for example after returning from the
     * add-to-contact dialogue. If a contact with a name is now found, the header switches to that
     * name and a photo or initial. unresolved is not cleared here, so every later resume repeats
     * the lookups.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(number!=null&&!number.equals("")) {
            if (unresolved && ContactHelper.lookupContact(this, number) != null) {
                String n = ContactHelper.getContactName(this, number);
                if (n != null) {
                    contactNameText.setText(n);
                    addToContactLayout.setVisibility(View.GONE);
                    Bitmap pp = ContactHelper.getContactPhoto(this, number);
                    if (pp == null) {
                        if (n.startsWith("+") && n.length() > 1) {
                            portraitText.setText(String.valueOf(n.substring(1).charAt(0)).toUpperCase());
                        } else {
                            portraitText.setText(String.valueOf(n.charAt(0)).toUpperCase());
                        }
                        portraitText.setVisibility(View.VISIBLE);
                        portraitImage.setVisibility(View.GONE);
                    } else {
                        portraitImage.setImageBitmap(pp);
                        portraitText.setVisibility(View.GONE);
                        portraitImage.setVisibility(View.VISIBLE);
                    }

                }

            }
        }
    }

    /**
     * Opens the add-contact dialogue activity in a new task, passing the number as the "number"
     * extra.
     */
    public void openAddToContact(String number) {
        Intent intent = new Intent(this,AddToContactDialogue.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("number", number);
        startActivity(intent);
    }

    /**
     * Inviting goes through the SMS charge confirmation; nothing is sent until the user accepts.
     */
    public void inviteContact(String number){
        showSmsChargeDialog(number);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_log_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigates to the parent activity; delete asks for confirmation before removing this
     * number's logs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_delete:
                confirmDeleteCallLogs(getString(R.string.confirm_call_log_delete), number);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * LocalBroadcastManager delivers only within this app's process, so the receiver must be
     * registered locally on the same action string.
     */
    private void sendGuiIntent(String action, String number) {
        Intent guiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        guiIntent.putExtra(action, number);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(guiIntent);
    }

    /**
     * Uses the same action as sendGuiIntent. The "sendsms" key marks a send request, "to1" holds a
     * one-element recipient array and "compose" holds the body.
     */
    private void sendSms(String number, String message) {
        Intent guiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        guiIntent.putExtra("sendsms", "");
        guiIntent.putExtra("to1", new String[]{number});
        guiIntent.putExtra("compose", message);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(guiIntent);
    }

    /**
     * OK removes the logs for the number together with the shown entries, then finishes; Cancel
     * only closes the dialog and keeps the screen.
     */
    private void confirmDeleteCallLogs(String message, final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CallLogDetailsActivity.this);

        // set message
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                DialerDatabase.getInstance(CallLogDetailsActivity.this).deleteCallLogs(number, callEntries);
                finish();

            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        //show the alert
        builder.create().show();

    }

    /**
     * Renders the passed entries one per row, or a single placeholder row when the list is null or
     * empty.
     */
    public final class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<TimeEntry> entries = null;

        public CallLogAdapter(ArrayList<TimeEntry> entries) {
            this.entries = entries;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 10 inflates the empty-description layout. Every other type, including 20 for
            // the last entry and the superclass default, inflates the same call row layout.
            switch (viewType) {
                case 10:
                    View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                    return new EmptyViewHolder(view1);
                default:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_call_log_details, parent, false);
                    return new CallTypeViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CallTypeViewHolder)
                ((CallTypeViewHolder) holder).bind();
            else if (holder instanceof EmptyViewHolder)
                ((EmptyViewHolder) holder).emptyDescriptionText.setText(getString(R.string.empty_phone_number_list));
        }

        /**
         * Returning 1 for an empty list is what makes the placeholder row appear; with three
         * entries the count is 3 and no placeholder is shown.
         */
        @Override
        public int getItemCount() {
            if (entries == null || entries.size() == 0) return 1;
            return entries.size();
        }

        // 10 marks the empty placeholder, 20 the last entry
        @Override
        public int getItemViewType(int position) {
            if (entries == null || entries.size() == 0) {
                return 10;
            }

            // With three entries, position 2 gets 20 and positions 0 and 1 get the superclass
            // default.
            if (position == (entries.size() - 1)) {
                return 20;
            }

            return super.getItemViewType(position);
        }

        /**
         * Holds the text view that onBindViewHolder fills with the empty-list message.
         */
        public final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyDescriptionText;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                emptyDescriptionText = (TextView) itemView.findViewById(R.id.empty_description);
            }
        }

        /**
         * Row for one call entry; each bind looks up its entry by the holder's adapter position.
         */
        public final class CallTypeViewHolder extends RecyclerView.ViewHolder {
            private TextView callTypeText;
            private TextView callTimeText;
            private TextView callDurationText;
            private ImageView callTypeIcon;
            private TextView rateCallButton;

            public CallTypeViewHolder(View itemView) {
                super(itemView);
                callTypeText = (TextView) itemView.findViewById(R.id.callType);
                callTimeText = (TextView) itemView.findViewById(R.id.callTime);
                callDurationText = (TextView) itemView.findViewById(R.id.callDuration);
                callTypeIcon = (ImageView) itemView.findViewById(R.id.callTypeIcon);
                rateCallButton = (TextView) itemView.findViewById(R.id.rate_call);
            }

            /**
             * Formats the duration through NumberFormatter. The date is read as epoch milliseconds
             * and shown in the default locale's date-and-time format.
             */
            public void bind() {
                TimeEntry te = entries.get(getAdapterPosition());
                callDurationText.setText(NumberFormatter.formatDuration(te.duration));
                callTimeText.setText(DateFormat.getDateTimeInstance().format(new Date(te.date)));
                // callType is the call direction: 1 is incoming, 0 outgoing and 2 missed. Any
                // other value sets neither the icon nor the text.
                if (te.callType == 1) {
                    callTypeIcon.setImageResource(R.drawable.green_arrow_down);
                    callTypeText.setText(getString(R.string.incoming_call_calllog));
                } else if (te.callType == 0) {
                    callTypeIcon.setImageResource(R.drawable.green_arrow_up);
                    callTypeText.setText(getString(R.string.outgoing_call_calllog));
                } else if (te.callType == 2) {
                    callTypeIcon.setImageResource(R.drawable.arrow_down_red);
                    callTypeText.setText(getString(R.string.missed_call_calllog));
                }

                // The rate button passes the activity's number, so every row sends the same number
                // rather than anything specific to its own call.
                rateCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CallLogDetailsActivity.this,RateCallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("number",number);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * OK finishes the activity; dismissing the dialog any other way leaves the activity open.
     */
    private void showMessageAndFinish(String messaage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(messaage);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * A custom dialog that neither the back key nor outside taps can cancel, so the user must
     * press one of its two buttons.
     */
    private void showSmsChargeDialog(final String number) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_confirmation_dialog);
        dialog.show();
        dialog.setCancelable(false);

        TextView messageTextView = (TextView) dialog.findViewById(R.id.confirmation_message);
        messageTextView.setText(R.string.message_sms_charge_alert);

        Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-digits are stripped before sending, so "+44 20 7946" becomes "44207946";
                // then the dialog closes and the activity finishes.
                sendSms(number.replaceAll("\\D", ""), getResources().getString(R.string.sms_body));
                dialog.dismiss();
                finish();
            }
        });

        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


}
