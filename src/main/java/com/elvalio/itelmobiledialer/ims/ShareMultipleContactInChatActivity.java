/*
 * Lets the user pick contacts from a ContactSelectionFragment and shares each one into a single
 * chat or a group as a text message. The launching intent must carry "KEY_PHONE_NUMBER" or
 * "KEY_GROUP_ID"; otherwise the activity finishes. The fragment calls back through
 * ContactSelectionListener, and addContact and removeContact update selectedContacts.
 * ContactAdapter mirrors that list as a horizontal strip of avatars, shown only while the list is
 * non-empty. Pressing share sends one message per contact and closes, and onPause also closes, so
 * selections never outlive the screen.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListCallback;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

public class ShareMultipleContactInChatActivity extends AppCompatActivity implements ContactSelectionListener {

    /**
     * Holds a copy of selectedContacts taken at each updateItems call, so it must be refreshed
     * after every change to the list.
     */
    ContactAdapter adapter;
    Toolbar toolbar;
    RecyclerView recyclerView;
    Button shareButton; // button
    LinearLayoutManager layoutManager;
    Fragment contactFragment;
    /**
     * The one record of the selection. getSelectedContacts returns it by reference, and bindItem
     * reads avatars from it rather than from the adapter's copy.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();

    String phoneNumber, groupId;
    /**
     * Chooses both the target id and the outgoing message type used by the share button.
     */
    boolean isGroup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_share_layout);

        // The phone number is checked first, so an intent with both extras shares to the single
        // chat. When neither extra is present, finish() is called but the rest of onCreate still
        // sets up the views.
        if (getIntent().hasExtra("KEY_PHONE_NUMBER")) {
            phoneNumber = getIntent().getStringExtra("KEY_PHONE_NUMBER");
            isGroup = false;
        } else if (getIntent().hasExtra("KEY_GROUP_ID")) {
            groupId = getIntent().getStringExtra("KEY_GROUP_ID");
            isGroup = true;
        } else {
            finish();
        }

        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.rvSelectedPeople);
        shareButton = (Button) findViewById(R.id.bShareContact);

        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ContactAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.setVisibility(View.GONE);

        // On recreation the fragment is found by its tag instead of being added again, so the
        // holder never gets a second contact list.
        contactFragment = getSupportFragmentManager().findFragmentByTag(ContactSelectionFragment.getFragmentTag());
        if (contactFragment == null) {
            contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.ALL);

            getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag()).commit();
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each selected contact is sent as its own message
                for (Contact contact : selectedContacts) {

                    // A contact with name X and number 12345 becomes contact:{{X,12345}}, with the
                    // name and number inserted as they are.
                    String shareContactString = "contact:{{" + contact.name + "," + contact.phoneNumber + "}}";

                    if (isGroup) {
                        IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_GROUP_MESSAGE, groupId, shareContactString);
                    } else {
                        IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_MESSAGE, phoneNumber, shareContactString);
                    }
                }

                // An empty selection sends nothing but still logs a count of 0 and finishes.
                DebugLog.log("Shared " + selectedContacts.size() + " contacts.");
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means the activity never comes back from the background and
        // closes whenever another activity covers it.
        finish();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.backbutton);
            if (isGroup) {
                getSupportActionBar().setTitle("Share contact in group");
            } else {
                getSupportActionBar().setTitle("Share contact in chat");
            }
        }
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void removeContact(Contact contact) {
        // Size is checked before removal, so a size of 1 means the list is about to become empty
        // and the strip is hidden. The fragment is then told to refresh, because removal can start
        // from the strip rather than from its list.
        if (selectedContacts.size() == 1) {
            recyclerView.setVisibility(View.GONE);
        }
        selectedContacts.remove(contact);
        if (adapter != null) {
            adapter.updateItems(selectedContacts);
        }
        ((ContactListCallback) contactFragment).refresh();
    }

    @Override
    public void addContact(Contact contact) {
        // The strip is shown for the first contact added; unlike removeContact, no fragment
        // refresh is requested.
        if (selectedContacts.size() == 0) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        selectedContacts.add(contact);
        if (adapter != null) {
            adapter.updateItems(selectedContacts);
        }
    }

    final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;
        ArrayList<Contact> items = new ArrayList<>();

        private ContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Copies the given list, so later changes to selectedContacts reach the strip only through
         * the next call.
         */
        public void updateItems(ArrayList<Contact> contacts) {
            items.clear();
            items.addAll(contacts);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

            // getItemViewType always returns 5000, so this branch is always taken and the null
            // return is never reached.
            if (type == 5000) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.selected_contact_single_item, viewGroup, false);

                return new ContactViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            ((ContactViewHolder) viewHolder).bindItem();
            // The click removes the item at the position bound here, and goes through
            // removeContact so the selection, strip visibility and fragment stay in step.
            ImageView imageView = (ImageView) (((ContactViewHolder) viewHolder).itemView.findViewById(R.id.ivRemoveSelection));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeContact(items.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 5000;
        }

        final class ContactViewHolder extends RecyclerView.ViewHolder {

            RoundedImageView avatarImage;
            ImageView borderImage;

            private ContactViewHolder(View view) {
                super(view);
                avatarImage = (RoundedImageView) view.findViewById(R.id.ivPhoneContactImage);
                borderImage = (ImageView) view.findViewById(R.id.ivContactImageCircularBorder);
            }

            /**
             * Reads from the activity's selectedContacts at the holder's current adapter position;
             * this matches items because updateItems copies that list after each change.
             */
            public void bindItem() {
                borderImage.setBackgroundResource(R.drawable.circular_border_gray);
                ImageUtil.loadImage(ShareMultipleContactInChatActivity.this, selectedContacts.get(getAdapterPosition()).imageUri, avatarImage, selectedContacts.get(getAdapterPosition()).name);
            }
        }
    }
}
