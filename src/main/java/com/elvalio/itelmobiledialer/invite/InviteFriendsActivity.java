package com.elvalio.itelmobiledialer.invite;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListCallback;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.ArrayList;

/**
 * Starts as a single button; the first tap adds a contact picker, and later taps text an
 * invitation to every picked contact. The picker reports picks through the selection callbacks
 * below.
 */
public class InviteFriendsActivity extends BaseActivity implements ContactSelectionListener {

    Toolbar toolbar;
    RelativeLayout parentLayout;
    View mergingEffectView;
    Button sendButton;
    /**
     * getSelectedContacts() returns this list itself, so clearing it here also empties what the
     * picker sees.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    Fragment contactFragment;
    TabLayout tabLayout;
    View fakeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!UserSession.isTrackingDisabled())
            NumberFormatter.trackEvent(this, getString(R.string.invite_friends));
        setContentView(R.layout.invite_friends_activity_layout_new_design);
        parentLayout = (RelativeLayout) findViewById(R.id.parentView);
        mergingEffectView = findViewById(R.id.mergingEffectView);
        fakeView = findViewById(R.id.fakeView);
        sendButton = (Button) findViewById(R.id.bSendRequestAndShareNow);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label is the state flag. "Share now" means the picker has not been
                // added yet, so changing either string resource changes this test.
                if (sendButton.getText().equals(getString(R.string.inviteShareNow))) {
                    // The label is changed first so the next tap takes the send branch.
                    sendButton.setText(getString(R.string.inviteSendRequest));
                    contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.NON_APP);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.flContactsHolder, contactFragment, ContactSelectionFragment.getFragmentTag())
                            .commit();

                    showSelectionMode();
                } else {
                    // One SMS per selected contact, with the number formatted using the session
                    // country prefix. With nothing selected, nothing is sent and the log reports
                    // 0.
                    for (Contact contact : selectedContacts) {
                        String smsNumber = NumberFormatter.formatNumber(contact.phoneNumber, UserSession.getCountryCode());


                        IntentUtil.IntentSender.sendSmsWithType(smsNumber, getString(R.string.invitationText), null);
                    }
                    DebugLog.log("Invitation send to " + selectedContacts.size() + " person");
                    // Cleared so the next send starts empty; the picker is then told to reset its
                    // list.
                    selectedContacts.clear();
                    ((ContactListCallback)contactFragment).refresh();
                }
            }
        });

        setupToolbar();
        initTabs();
    }

    private void initTabs() {
        tabLayout = (TabLayout) findViewById(R.id.fakeTab);
        // Stays hidden until showSelectionMode makes it visible.
        tabLayout.setVisibility(View.GONE);
        tabLayout.addTab(tabLayout.newTab().setText("Recent"));
        ActivityTracker.getInstance();
        tabLayout.addTab(tabLayout.newTab().setText("Favorites"));
        tabLayout.addTab(tabLayout.newTab().setText("Contacts"));
        ActivityTracker.getInstance();

        tabLayout.getTabAt(2).select();

        // The tabs are only decorative, so touches on them are swallowed
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming every touch keeps the selected tab from ever changing.
                    return true;
                }
            });
        }
    }

    /**
     * Switches the screen into picker mode. Every change here is skipped when there is no support
     * action bar.
     */
    private void showSelectionMode() {
        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setTitle("");

            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.thatAshBackground)));

            ab.setHomeAsUpIndicator(2131231521);

            tabLayout.setVisibility(View.VISIBLE);

            fakeView.setVisibility(View.VISIBLE);

            parentLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.home_bg_gradient));

            mergingEffectView.setVisibility(View.VISIBLE);

            collapseBottomBar();
        }
    }

    private void setupToolbar() {
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(2131231522);

            ab.setTitle("Invite Friends");
        }
    }

    /**
     * Hides the send button and pins the effect strip to the bottom with no margin.
     */
    private void collapseBottomBar() {
        sendButton.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        params.setMargins(0, 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mergingEffectView.setLayoutParams(params);
    }

    /**
     * Shows the send button and lifts the effect strip by one button height so it sits above it.
     */
    private void expandBottomBar() {
        sendButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.appButtonHeight));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mergingEffectView.setLayoutParams(params);
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void addContact(Contact contact) {
        // Expands only on the 0 → 1 transition.
        if (selectedContacts.size() == 0)
            expandBottomBar();

        selectedContacts.add(contact);
    }

    @Override
    public void removeContact(Contact contact) {
        // Collapses only on the 1 → 0 transition, checked before the removal happens.
        if (selectedContacts.size() == 1)
            collapseBottomBar();

        selectedContacts.remove(contact);
    }


}
