/*
 * Hosts the share-credit contact picker: a toolbar, a row of display-only tabs, a horizontal strip
 * of selected contacts, and the contact list fragment created with the APP type. The activity owns
 * the list of selected contacts, and the fragment reads that list through
 * ContactSelectionListener. addContact and removeContact change the list, copy it into the strip's
 * adapter, and show or hide the strip as the list leaves or reaches empty. The fragment is first
 * looked up by tag, so it is added only when none exists yet, for example not again when a
 * recreated activity restores it.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListCallback;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.util.ArrayList;

public class ShareCreditMemberSelectionActivity extends AppCompatActivity implements ContactSelectionListener
{
    /**
     * The one row type the strip's adapter uses.
     */
    private static final int ITEM_TYPE_NORMAL_VIEW = 5000;

    Toolbar toolbar;
    View mergingGradientView;

    Fragment contactFragment;

    RecyclerView selectedRecycler;
    LinearLayoutManager layoutManager;
    Button addMemberButton;

    SelectedMemberAdapter adapter;

    /**
     * The live selection. getSelectedContacts hands out this list itself, while the strip's
     * adapter keeps its own copy.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_selection_layout);

        setupToolbar();
        setupMergingGradient();
        setupTabs();

        selectedRecycler = findViewById(R.id.rvSelectedPeople);
        addMemberButton = findViewById(R.id.bAddMember);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedRecycler.setLayoutManager(layoutManager);
        adapter = new SelectedMemberAdapter(this);
        selectedRecycler.setAdapter(adapter);

        selectedRecycler.setVisibility(View.GONE);

        // Looking the fragment up by tag reuses a restored fragment instead of adding a second
        // one.
        contactFragment = getSupportFragmentManager().findFragmentByTag(ContactSelectionFragment.getFragmentTag());
        if (contactFragment == null) {
            // Opens the list with the APP type and no exception contacts.
            contactFragment = ContactSelectionFragmentShareCredit.newInstance(ContactSelectionFragmentShareCredit.ContactType.APP);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag())
                    .commit();
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow);
            getSupportActionBar().setTitle("Select Contact");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts()
    {
        // Returns the live list rather than a copy, so callers see later additions and removals.
        return selectedContacts;
    }

    @Override
    public final void removeContact(Contact contact)
    {
        // The check runs before the removal: a size of one means this removal empties the list, so
        // the strip is hidden.
        if (selectedContacts.size() == 1) {
            selectedRecycler.setVisibility(View.GONE);
        }

        selectedContacts.remove(contact);

        if (adapter != null) {
            adapter.setMembers(selectedContacts);
        }

        ((ContactListCallback) contactFragment).refresh();
    }

    @Override
    public final void addContact(Contact contact) {
        // The check runs before the addition: a size of zero means this is the first selected
        // contact, so the strip is shown.
        if (selectedContacts.size() == 0) {
            selectedRecycler.setVisibility(View.VISIBLE);
        }

        selectedContacts.add(contact);

        if (adapter != null) {
            adapter.setMembers(selectedContacts);
        }
    }

    /**
     * Gives the gradient view full width, a height of the standard_48 dimension and no margins,
     * and pins it to the bottom of its RelativeLayout parent.
     */
    private void setupMergingGradient()
    {
        mergingGradientView = findViewById(R.id.mergingGradientView);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.standard_48));
        lParams.setMargins(0, 0, 0, 0);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mergingGradientView.setLayoutParams(lParams);
    }

    private void setupTabs()
    {
        // Adds three tabs and selects the third, "Contacts".
        TabLayout tabLayout = findViewById(R.id.fakeTab);

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addTab(tabLayout.newTab().setText("Recent"));

        ActivityTracker.isEnabled();
        tabLayout.addTab(tabLayout.newTab().setText("Favorites"));

        tabLayout.addTab(tabLayout.newTab().setText("Contacts"));

        ActivityTracker.isEnabled();
        // Index 2 is the third tab added above, so getTabAt does not return null here.
        TabLayout.Tab contactTab = tabLayout.getTabAt(2);
        contactTab.select();

        // The TabLayout's first child is the strip that holds one view per tab.
        LinearLayout linearLayout = (LinearLayout)tabLayout.getChildAt(0);

        // The tabs are for display only; touches on them are consumed.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            linearLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Shows one avatar per selected contact. The row count comes from selectedMembers, the copy
     * that setMembers refreshes.
     */
    final class SelectedMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        ArrayList<Contact> selectedMembers = new ArrayList<>();
        Context context;

        final class SelectedMemberViewHolder extends RecyclerView.ViewHolder
        {
            RoundedImageView avatarView;
            ImageView borderView;

            private SelectedMemberViewHolder(View view)
            {
                super(view);
                avatarView = view.findViewById(R.id.ivPhoneContactImage);
                borderView = view.findViewById(R.id.ivContactImageCircularBorder);
            }

            /**
             * Reads the contact from the activity's selectedContacts at this row's position. After
             * setMembers, that list and selectedMembers hold the same entries in the same order.
             */
            public final void bind()
            {
                borderView.setBackgroundResource(R.drawable.circular_border_red);
                final int pos = getAdapterPosition();
                final Contact contact = selectedContacts.get(pos);

                ImageUtil.loadImage(ShareCreditMemberSelectionActivity.this, contact.imageUri, avatarView, contact.name);
            }
        }

        @Override
        public final int getItemCount()
        {
            return selectedMembers.size();
        }

        @Override
        public final int getItemViewType(int position) {
            return ITEM_TYPE_NORMAL_VIEW;
        }

        private SelectedMemberAdapter(Context context) {
            this.context = context;

        }

        /**
         * Replaces the adapter's copy with the given entries and redraws every row.
         */
        public final void setMembers(ArrayList<Contact> addedContacts) {
            this.selectedMembers.clear();
            this.selectedMembers.addAll(addedContacts);
            notifyDataSetChanged();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == ITEM_TYPE_NORMAL_VIEW) {
                View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                viewHolder = new SelectedMemberAdapter.SelectedMemberViewHolder(view);
            }

            return viewHolder;
        }

        /**
         * Wires the row's remove button to removeContact with the contact at the bound position.
         * removeContact updates the selection and the strip and refreshes the fragment. The rebind
         * that follows gives every row its new position.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SelectedMemberAdapter.SelectedMemberViewHolder viewHolder = (SelectedMemberAdapter.SelectedMemberViewHolder) holder;
            ((ImageView) viewHolder.itemView.findViewById(R.id.ivRemoveSelection)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeContact(selectedMembers.get(position));
                }
            });
            viewHolder.bind();
        }

    }
}
