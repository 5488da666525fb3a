/*
 * Shows the call history from DialerDatabase in a RecyclerView, with a date header at each day
 * change, tap-to-call, and a multi-select delete mode. A loader with id 0 queries searchCallLogs
 * with the current filter text and hands its cursor to the adapter through onLoadFinished and
 * swapCursor; applyFilter and leaving the page restart that loader. The host activity is cast to
 * Controllable in onCreateView and told to switch its GUI mode as selection mode starts and ends,
 * and gets a KILL request on back press outside selection. selectedIds and selectionMode are
 * shared between the fragment and the adapter's rows, which read them on every bind.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.MissedCallCounter;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.BackPressListener;
import com.elvalio.itelmobiledialer.interfaces.ContactAddListener;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.testunit.TimerType;
import com.elvalio.itelmobiledialer.util.CallUtil;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RecyclerViewHelper;
import com.elvalio.itelmobiledialer.util.TimeFormatter;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Implements the loader callbacks for its own cursor, Controllable so the host can send delete and
 * cancel requests, and BackPressListener so back leaves selection mode before the host is asked to
 * close.
 */
public class RecentCallsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Controllable, BackPressListener,
        ContactAddListener {

    /**
     * Static, so it is shared by every instance; true only between this fragment's onResume and
     * onPause.
     */
    public static  boolean isResumed = false;
    LinearLayout emptyListHolder;
    ImageView emptyIcon;
    /**
     * The host activity, cast in onCreateView; it receives the GUI-mode and KILL requests.
     */
    Controllable controllable;
    /**
     * Search text passed to searchCallLogs; the loader reads this field each time it loads, so it
     * must be set before restartLoader. The empty string means no filter, which setUserVisibleHint
     * tests with equals.
     */
    String filter = "";
    private RecyclerView recyclerView;
    private RecentCallsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public static Fragment newInstance() {
        return new RecentCallsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebinds the rows when a local broadcast carries the extra "done" with value "done"; other
     * broadcasts on the same action are ignored. It is registered in onCreateView and unregistered
     * in onDestroyView.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("done");
            if (action != null && action.equals("done")) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts the recent-calls timer; onResume stops it, so the measured span runs from view
        // creation to the fragment being resumed.
        TestRunTracker.TimerTracker.start(TimerType.RECENT_CALLS);
        View rootView = inflater.inflate(R.layout.fragment_recent_calls, container, false);
        // Throws ClassCastException if the host activity does not implement Controllable.
        controllable = (Controllable) getActivity();

        recyclerView = rootView.findViewById(R.id.recent_list);
        // Must run before showEmptyHolder and before any getItemCount call, since it assigns
        // emptyListHolder, which both use.
        setupEmptyView(rootView);

        emptyIcon = rootView.findViewById(R.id.ivEmptyListIcon);
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecentCallsAdapter();
        recyclerView.setAdapter(adapter);

        // Registers the adapter with RecyclerViewHelper as its ItemActionListener; onDeleteItem is
        // the adapter's implementation.
        RecyclerViewHelper.attachItemActionListener(getActivity(), recyclerView, adapter);

        // The placeholder starts visible; getItemCount hides it once a non-empty cursor arrives.
        showEmptyHolder();

        // restartLoader discards any previous loader with id 0, so a recreated view always runs a
        // fresh query with the current filter.
        getLoaderManager().restartLoader(0, null, this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        return rootView;
    }

    /**
     * Sets the placeholder text and icon; on the first run after sign-up it replaces the text with
     * a congratulation message and clears the flag so it appears only once.
     */
    private void setupEmptyView(View rootView) {
        emptyListHolder = rootView.findViewById(R.id.llEmptyListHolder);
        TextView emptyListDescription = rootView.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyIcon = rootView.findViewById(R.id.ivEmptyListIcon);

        emptyListDescription.setText(getString(R.string.noRecentCall));
        emptyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_call_up_arrow));

        if (AppPreferences.getBoolean("KEY_FIRST_TIME_SIGN_UP_FLAG")) {
            SpannableString s = new SpannableString("No Recent Call\n\nCongratulations!\nSignup Successfully");

            // Indices 14 to 52 cover everything after "No Recent Call": that line is 14
            // characters, and 14 + 2 newlines + 16 for "Congratulations!" + 1 newline + 19 for
            // "Signup Successfully" = 52, the string's full length, so all the text below the
            // first line is red.
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.appRed)), 14, 52, 0);

            emptyListDescription.setText(s);
            AppPreferences.putBoolean("KEY_FIRST_TIME_SIGN_UP_FLAG", false);
        }
    }

    @Override
    public void onResume() {
        TestRunTracker.TimerTracker.stop(TimerType.RECENT_CALLS);
        setHasOptionsMenu(true);
        super.onResume();
        // Set after super.onResume and cleared before super.onPause, so the flag is true only
        // while the fragment is fully resumed.
        isResumed = true;
    }

    @Override
    public void onPause() {

        isResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; a new view registers again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        // Stops the call-log loader once the view is gone; onCreateView restarts it.
        getLoaderManager().destroyLoader(0);
        super.onDestroyView();
    }

    /**
     * Only id 0 is known; any other id returns null.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                TestRunTracker.recordHit(TestType.CALL_LOG_LOADER);
                // queryContacts is the hook through which the ContactCursorLoader obtains its
                // cursor; it delegates to loadCursor.
                return new ContactCursorLoader(getActivity()) {
                    @Override
                    public Cursor queryContacts() {
                        return loadCursor();
                    }

                    // Queries with the filter field's value at load time. An SQLException is
                    // logged and leaves the cursor null, which reaches the adapter as zero rows;
                    // any other exception in the outer block is logged and whatever cursor was
                    // obtained is still returned.
                    public Cursor loadCursor() {
                        AppLogger.log("Data load started");
                        Cursor cursor = null;
                        try {
                            try {
                                cursor = DialerDatabase.getInstance(getContext()).searchCallLogs(filter);
                            } catch (SQLException e) {
                                AppLogger.logError(e);
                            }

                            if (cursor != null) {
                                final int dataLoaded = cursor.getCount();
                                // Ties the cursor to DialerDatabase.callLogUri through the loader;
                                // dataLoaded is used only for the log line.
                                setCursorNotificationUri(cursor, DialerDatabase.callLogUri);
                                AppLogger.log("Data loaded: " + dataLoaded);
                            }
                        } catch (Exception e) {
                            AppLogger.logError(e);
                        }
                        return cursor;
                    }
                };
        }
        return null;
    }

    /**
     * The only path by which loader results reach the adapter; a null cursor empties the list and
     * shows the placeholder.
     */
    private void setCursor(final Cursor c) {
        adapter.swapCursor(c);
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setCursor(data);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is being released, so the adapter drops its reference.
        setCursor(null);
    }

    /**
     * DELETE_CONTENT opens the confirmation for the selected rows and CANCEL_SELECTION leaves
     * selection mode; other request types are ignored.
     */
    @Override
    public final void onControlRequest(ControlRequestType type) {
        if (type == ControlRequestType.DELETE_CONTENT) {
            confirmDeleteLogs();
        } else if (type == ControlRequestType.CANCEL_SELECTION) {
            exitSelectionMode();
        }
    }

    private void showEmptyHolder() {
        emptyListHolder.setVisibility(View.VISIBLE);
        emptyListHolder.invalidate();
    }

    private void hideEmptyHolder() {
        emptyListHolder.setVisibility(View.GONE);
    }

    @Override
    public final void applyFilter(String filterText) {
        filter = filterText;
        if (isVisible()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public final void onBackButtonPressed() {
        DebugLog.log("recent call log onBackButtonPressed ");
        if (selectionMode) {
            exitSelectionMode();
        } else {
            if (controllable != null) {
                controllable.onControlRequest(ControlRequestType.KILL);
            }
        }
    }

    /**
     * Does nothing when no row is selected. On Yes each selected id is deleted one at a time;
     * every outcome, including Never Mind and cancelling the dialog, leaves selection mode.
     */
    private void confirmDeleteLogs() {
        if (selectedIds.size() > 0) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Remove Call Log");
            // The count is the size of the id set, so three checked rows give "remove 3 history".
            builder.setMessage("Are you sure you want to remove " + selectedIds.size() + " history from call logs?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Iterator<String> iter = selectedIds.iterator();
                    while (iter.hasNext()) {
                        final String id = iter.next();
                        DialerDatabase.getInstance(getActivity()).deleteCallLogsById(id);
                    }
                    // exitSelectionMode rebinds rows but leaves selectedIds as they are; the next
                    // enterSelectionMode clears them.
                    exitSelectionMode();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitSelectionMode();
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    exitSelectionMode();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The set is cleared and the flag set before rebinding, so every row shows a visible,
     * unchecked checkbox; the long-click handler then checks the pressed row with selectItem.
     */
    private void enterSelectionMode() {
        controllable.onControlRequest(ControlRequestType.CHANGE_GUI_TO_DELETE_MODE);
        selectedIds.clear();
        selectionMode = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells the host to return to its balance-view GUI mode, clears the flag and rebinds so the
     * checkboxes hide; the ids in selectedIds remain.
     */
    private void exitSelectionMode() {
        DebugLog.log("exitSelectionMode");
        if (controllable != null) {
            controllable.onControlRequest(ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
        }
        selectionMode = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Values of the _id column of rows checked in selection mode; a set, so checking the same row
     * twice keeps one entry.
     */
    HashSet<String> selectedIds = new HashSet<String>();
    /**
     * Read by each row's handlers: while true, taps do not place calls and long clicks do not
     * start a new selection.
     */
    boolean selectionMode = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible()) {
            DebugLog.log("visible now");
            if (isVisibleToUser) {
                MissedCallCounter.resetMissedCallCount();
                MissedCallCounter.broadcastMissedCallCount();
            } else {
                if (selectionMode) {
                    exitSelectionMode();
                }
                if (!filter.equals("")) {
                    filter = "";
                    getLoaderManager().restartLoader(0, null, this);
                }
            }
        } else {
            if (selectionMode) {
                exitSelectionMode();
            }
        }
    }

    /**
     * Binds rows straight from the loader's cursor by moving it to each position; it holds no copy
     * of the data, so every read depends on the cursor's current position.
     */
    public final class RecentCallsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewHelper.ItemActionListener {
        private Cursor cursor = null;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_recent, parent, false);

            return new CallLogViewHolder(itemView);
        }

        /**
         * Looks up every row view once in the constructor; bind fills them from the cursor row.
         */
        public final class CallLogViewHolder extends RecyclerView.ViewHolder {
            private TextView dateSection;
            RelativeLayout mainContent;
            private RoundedImageView contactImage;
            private ImageView callTypeIcon;
            private TextView nameText;
            private TextView callTypeText;
            private TextView callTimeText;
            private TextView descriptionText;
            private View onlineStatus;
            private CheckBox markCheckBox;
            ImageView contactBorder;

            public CallLogViewHolder(View callLogItem) {
                super(callLogItem);
                mainContent = callLogItem.findViewById(R.id.main_content);
                dateSection = callLogItem.findViewById(R.id.tvSectionDate);
                contactImage = callLogItem.findViewById(R.id.ivPhoneContactImage);
                contactBorder = callLogItem.findViewById(R.id.ivContactImageCircularBorder);
                nameText = callLogItem.findViewById(R.id.tvName);
                callTypeIcon = callLogItem.findViewById(R.id.iv_call_log_type);
                callTypeText = callLogItem.findViewById(R.id.tv_call_type);
                callTimeText = callLogItem.findViewById(R.id.tvCallTime);
                descriptionText = callLogItem.findViewById(R.id.tvCallDescription);
                onlineStatus = callLogItem.findViewById(R.id.onlineStatus);
                markCheckBox = callLogItem.findViewById(R.id.cbMarkIt);
            }

            // Whether this row's date differs from the previous row's, i.e. it starts a new date section.
            private boolean isDateChanged(int position) {
                // Row 0 always gets a header. Otherwise the current and previous rows' date
                // columns are formatted as calendar dates and compared, so calls at 09:00 and
                // 18:30 on the same day give equal strings and no header.
                if (position == 0) {
                    return true;
                }

                long anotherDate = 0;
                final int positionCurrent = cursor.getPosition();
                final long dateCurrent = cursor.getLong(cursor.getColumnIndex("date"));

                // Moves back one row to read its date, then returns to the saved position so later
                // reads still see the current row. If the move fails, anotherDate stays 0 and is
                // formatted as the epoch date.
                if (cursor.moveToPrevious()) {
                    anotherDate = cursor.getLong(cursor.getColumnIndex("date"));
                    cursor.moveToPosition(positionCurrent);
                }

                DateFormat fmt = DateFormat.getDateInstance();
                String dateStrMain = fmt.format(dateCurrent);
                String dateStrAnother = fmt.format(anotherDate);

                if (dateStrMain.equals(dateStrAnother)) {
                    return false;
                }

                return true;
            }

            /**
             * Reads every column first, then fills the views; any exception, such as a missing
             * column or a position the cursor cannot reach, is logged and leaves the row partly
             * bound.
             */
            public final void bind(final int position) {
                try {
                    cursor.moveToPosition(position);

                    String _id = cursor.getString(cursor.getColumnIndex("_id"));
                    final String number = cursor.getString(cursor.getColumnIndex("number"));
                    final String nameFinal = cursor.getString(cursor.getColumnIndex("name"));
                    final String imageUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                    final int callLogType = cursor.getInt(cursor.getColumnIndex("type"));
                    final long callLogTimeFinal = cursor.getLong(cursor.getColumnIndex("date"));
                    final boolean isVideoCall = cursor.getInt(cursor.getColumnIndex("is_video_call")) != 0;
                    final int callType = cursor.getInt(cursor.getColumnIndex("call_type"));
                    double callRate = cursor.getDouble(cursor.getColumnIndex("call_rate"));
                    int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    String subscribedNumber = cursor.getString(cursor.getColumnIndex("subscribed_number"));

                    // A non-empty subscribed_number gives the red border; null or empty gives
                    // gray.
                    if (!TextUtils.isEmpty(subscribedNumber)) {
                        contactBorder.setBackgroundResource(R.drawable.circular_border_red);
                    } else {
                        contactBorder.setBackgroundResource(R.drawable.circular_border_gray);
                    }

                    // Rows without a stored name show the formatted number.
                    if (nameFinal != null) {
                        nameText.setText(nameFinal);
                    } else {
                        nameText.setText(NumberFormatter.formatForDisplay(number));
                    }

                    // Taps are ignored in selection mode. Video entries show a message instead of
                    // dialing; callType 1 dials the stored number as is with true, and any other
                    // value dials NumberFormatter.toDialNumber of it with false.
                    mainContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!selectionMode) {
                                if (isVideoCall) {
                                    showMessageDialog(getString(R.string.you_are_not_allowed_to_make_video_calls));
                                } else {
                                    if (callType == 1) {
                                        CallUtil.placeCall(getActivity(), number, true);
                                    } else {
                                        CallUtil.placeCall(getActivity(), NumberFormatter.toDialNumber(number), false);
                                    }
                                }
                            }
                        }
                    });

                    // The number normalized with the user's country code is the key for both the
                    // profile-picture and presence lookups.
                    String contactNumber = NumberFormatter.normalize(number, UserSession.getCountryCode());
                    String uri;

                    // A locally stored profile picture takes precedence over the row's photo_uri.
                    if (ProfilePictureManager.hasProfilePicture(getActivity(), contactNumber)) {
                        uri = ProfilePictureManager.getProfilePictureFile(getActivity(), contactNumber).getAbsolutePath();
                    } else {
                        uri = imageUri;
                    }

                    // The name, or the number when there is none, is passed along with the image
                    // path.
                    ImageUtil.loadImage(getActivity(), uri, contactImage,
                            (nameFinal == null) ? number : nameFinal);

                    // The dot shows only when the number has a presence entry whose value is not
                    // 4; no entry hides it.
                    if (SIPProvider.presenceStatus.containsKey(contactNumber)) {
                        if (SIPProvider.presenceStatus.get(contactNumber) != 4) {
                            onlineStatus.setVisibility(View.VISIBLE);
                        } else {
                            onlineStatus.setVisibility(View.GONE);
                        }
                    } else {
                        onlineStatus.setVisibility(View.GONE);
                    }

                    contactImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a lookup key the number is not a saved contact, so its call
                            // history opens, which offers to add it.
                            if (lookupKey != null) {
                                Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                                intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), CallLogDetailsActivity.class);
                                intent.putExtra("number", number);
                                intent.putExtra("data", DialerDatabase.getInstance(getActivity()).getCallLogEntries(number));
                                startActivity(intent);
                            }
                        }
                    });

                    if (isDateChanged(position)) {
                        dateSection.setVisibility(View.VISIBLE);
                        dateSection.setText(TimeFormatter.formatDate(callLogTimeFinal));
                    } else {
                        dateSection.setVisibility(View.GONE);
                    }

                    // The time gets a trailing comma and space; the duration goes into
                    // descriptionText.
                    callTimeText.setText(String.format("%s, ", TimeFormatter.formatTime(callLogTimeFinal)));
                    // Types 1, 0 and 2 pick the down-arrow, outgoing and missed icons; any other
                    // value leaves the icon the view already had.
                    if (callLogType == 1) {
                        callTypeIcon.setImageResource(R.drawable.ic_call_down_arrow);
                    } else if (callLogType == 0) {
                        callTypeIcon.setImageResource(R.drawable.ic_calls_outgoing);
                    } else if (callLogType == 2) {
                        callTypeIcon.setImageResource(R.drawable.ic_calls_missed);
                    }

                    descriptionText.setText(NumberFormatter.formatDuration(duration));

                    // callType 1 hides the label; otherwise it is shown with the compound drawable
                    // chosen by the video flag.
                    if (callType == 1) {
                        callTypeText.setVisibility(View.GONE);
                    } else {
                        callTypeText.setVisibility(View.VISIBLE);
                        if (isVideoCall) {
                            callTypeText.setCompoundDrawablesWithIntrinsicBounds(2131231507, 0, 0, 0);
                        } else {
                            callTypeText.setCompoundDrawablesWithIntrinsicBounds(2131231506, 0, 0, 0);
                        }
                    }

                    // Checkbox visibility and state come from the shared selection fields on every
                    // bind, so a recycled view shows this row's state.
                    if (selectionMode) {
                        markCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        markCheckBox.setVisibility(View.GONE);
                    }

                    if (selectedIds.contains(_id)) {
                        markCheckBox.setChecked(true);
                    } else {
                        markCheckBox.setChecked(false);
                    }

                } catch (Exception e) {
                    AppLogger.logError(e);
                }
            }
        }

        Drawable audioCallIcon = null;
        Drawable videoCallIcon = null;

        private RecentCallsAdapter() {
            audioCallIcon = ContextCompat.getDrawable(getActivity(), 2131231506);
            videoCallIcon = ContextCompat.getDrawable(getActivity(), 2131231507);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                           final int position) {

            // Listeners capture this bind's position, and each reads the row's id by moving the
            // cursor there when fired.
            final CallLogViewHolder callLogViewHolder = (CallLogViewHolder) viewHolder;

            // A long click outside selection mode starts it and checks the pressed row, returning
            // true to consume the event; in selection mode it returns false and leaves the event
            // unhandled.
            callLogViewHolder.itemView.findViewById(R.id.main_content).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (!selectionMode) {
                        enterSelectionMode();
                        selectItem(position);
                        return true;
                    }

                    return false;
                }
            });

            // Set before bind, so the setChecked call inside bind reaches this row's own listener;
            // with the HashSet that call adds an id already present or removes one already absent,
            // and changes nothing.
            CheckBox markCheckBox = callLogViewHolder.itemView.findViewById(R.id.cbMarkIt);
            markCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    cursor.moveToPosition(position);
                    String id = cursor.getString(cursor.getColumnIndex("_id"));

                    if (isChecked) {
                        selectedIds.add(id);
                    } else {
                        selectedIds.remove(id);
                    }
                }
            });

            callLogViewHolder.bind(position);
        }


        /**
         * Adds the row's id and rebinds everything so its checkbox shows checked.
         */
        private void selectItem(int position) {

            cursor.moveToPosition(position);
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            selectedIds.add(id);
            notifyDataSetChanged();
        }

        @Override
        public void onDeleteItem(int position) {
            cursor.moveToPosition(position);
            final Cursor c = cursor;
            final String id = c.getString(c.getColumnIndex("_id"));
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Call Log");
            builder.setMessage("Are you sure you want to delete this from call log?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes by id, then rebinds from the current cursor.
                    DialerDatabase.getInstance(getActivity()).deleteCallLogsById(id);
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public final int getItemCount() {
            // Also drives the placeholder: a null or empty cursor shows it and returns 0;
            // otherwise it is hidden and the row count returned, so the placeholder follows each
            // cursor swap whenever RecyclerView asks for the count.
            if (cursor != null && cursor.getCount() != 0) {
                hideEmptyHolder();
                return cursor.getCount();
            }
            showEmptyHolder();
            return 0;
        }

        @Override
        public final int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * Replaces the reference without closing the old cursor and rebinds all rows; null gives
         * an empty list.
         */
        final void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Platform AlertDialog with only an OK button; its null listener means a tap just dismisses
     * it.
     */
    private void showMessageDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
