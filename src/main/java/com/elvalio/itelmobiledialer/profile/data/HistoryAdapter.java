/*
 * Feeds a RecyclerView from one of four history lists chosen by category: 3 payments, 4 shares, 5
 * calls, 6 SMS entries. Every callback reads the list for the current category, so callers change
 * the category or list contents and then notify the RecyclerView. An empty list becomes a single
 * placeholder row of view type 1, whose text depends on the searched flags and the loading flag. A
 * non-empty list gets one row per record, filled by HistoryItemViewHolder.
 */
package com.elvalio.itelmobiledialer.profile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;

import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;

public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor stores the caller's list references, so later changes made through them show
     * here after a notify.
     */
    ArrayList<Object> smsRecords;
    ArrayList<CallRecord> callRecords;
    ArrayList<PackageData> shareRecords;
    ArrayList<PaymentEntry> paymentRecords;
    /**
     * When true, the placeholder row shows a loading message whatever the category or searched
     * state.
     */
    private boolean loading = false;
    /**
     * Starts at 3 (payments). A value outside 3 to 6 gives one placeholder row that
     * onBindViewHolder leaves unbound.
     */
    int category;
    /**
     * Each searched flag picks between a "no records yet" message and a prompt to search in that
     * category's placeholder row.
     */
    boolean smsSearched;
    boolean outgoingSearched;
    boolean shareSearched;
    boolean paymentsSearched;
    private ArrayList<Object> extras;
    /**
     * Colour resource ids that bind cycles through by row position.
     */
    private ArrayList<Integer> colors;
    private Context context;
    public HistoryAdapter(Context context, ArrayList<Object> extras, ArrayList<PaymentEntry> paymentRecords, ArrayList<PackageData> shareRecords, ArrayList<CallRecord> callRecords, ArrayList<Object> smsRecords) {
        this.extras = extras;
        this.context = context;
        this.category = 3;
        this.paymentRecords = paymentRecords;
        this.shareRecords = shareRecords;
        this.callRecords = callRecords;
        this.smsRecords = smsRecords;
        this.initColors();
    }

    /**
     * Only stores the flag; it takes effect when a placeholder row is next bound.
     */
    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    private void initColors() {
        this.colors = new ArrayList();
        this.colors.add(R.color.airtel_red);
        this.colors.add(R.color.airtelGolden);
        this.colors.add(R.color.airtelGreen);
        this.colors.add(R.color.airtelCyan);
    }
    @Override
    public final int getItemCount() {
        AppLogger.log("getting item countcurrent view: " + this.category);
        if (this.category == 3) {
            return this.paymentRecords.size() == 0 ? 1 : this.paymentRecords.size();
        }
        if (this.category == 4) {
            return this.shareRecords.size() == 0 ? 1 : this.shareRecords.size();
        }
        if (this.category == 5) {
            return this.callRecords.size() == 0 ? 1 : this.callRecords.size();
        }
        if (this.category == 6) {
            return this.smsRecords.size() == 0 ? 1 : this.smsRecords.size();
        }
        return 1;
    }

    @Override
    public final int getItemViewType(int n) {
        AppLogger.log("getting item view type" + n);
        if (this.category == 3) {
            return this.paymentRecords.size() == 0 ? 1 : 3;
        }
        if (this.category == 4) {
            return this.shareRecords.size() == 0 ? 1 : 4;
        }
        if (this.category == 5) {
            return this.callRecords.size() == 0 ? 1 : 5;
        }
        if (this.category == 6) {
            return this.smsRecords.size() == 0 ? 1 : 6;
        }
        return 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int n) {
        if(this.category==3){
            if (this.paymentRecords.size() != 0) {
                ((HistoryItemViewHolder) viewHolder).bind(n);
            } else {
                ((EmptyViewHolder)viewHolder).showEmptyState();
            }
        }else if(this.category==4){
            if (this.shareRecords.size() != 0) {
                ((HistoryItemViewHolder) viewHolder).bind(n);
            }else{
                ((EmptyViewHolder)viewHolder).showEmptyState();
            }
        }else if(this.category==5){
            if(this.callRecords.size()!=0){
                ((HistoryItemViewHolder) viewHolder).bind(n);
            }else {
                ((EmptyViewHolder)viewHolder).showEmptyState();
            }
        }else if (this.category==6){
            if(this.smsRecords.size()!=0){
                ((HistoryItemViewHolder)viewHolder).bind(n);
            }else {
                ((EmptyViewHolder)viewHolder).showEmptyState();
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        AppLogger.log("creating ViewHolder  type: " + n);
        // Types 3 to 6 all inflate the same item layout; only type 1 gets the placeholder layout.
        if (n == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_empty_description_history, viewGroup, false);
            return new EmptyViewHolder(view);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.purchase_history_item, viewGroup, false);
        return new HistoryItemViewHolder(view);
    }

    /**
     * Marks all four categories searched at once, so each empty list then shows its "yet" message
     * instead of the search prompt.
     */
    final void markAllSearched() {
        this.outgoingSearched = true;
        this.smsSearched = true;
        this.shareSearched = true;
        this.paymentsSearched = true;
    }

    /**
     * Placeholder row shown when the current category's list is empty.
     */
    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionText;
        ImageView iconView;
        public EmptyViewHolder(View view) {
            super(view);
            this.descriptionText = view.findViewById(R.id.empty_description);
            this.iconView = view.findViewById(R.id.empty_list_icon);
        }
        public final void showEmptyState() {
            // Category 6 and any value outside 3 to 5 fall to the SMS branch.
            if(HistoryAdapter.this.category==3){
                this.iconView.setImageResource(R.drawable.no_payment);
                if (HistoryAdapter.this.paymentsSearched) {
                    this.descriptionText.setText("No Payments Yet");
                }else{
                    this.descriptionText.setText("Please search for payments history");
                }
            }else if (HistoryAdapter.this.category==4){
                this.iconView.setImageResource(R.drawable.no_payment);
                if (HistoryAdapter.this.shareSearched) {
                    this.descriptionText.setText("No Share Yet");
                }else {
                    this.descriptionText.setText("Please search for share history");
                }
            }else if(HistoryAdapter.this.category==5){
                this.iconView.setImageResource(R.drawable.no_paid_cal);
                if (HistoryAdapter.this.outgoingSearched) {
                    this.descriptionText.setText("No Outgoing Call Yet");
                }else {
                    this.descriptionText.setText("Please search for Outgoing calls history");
                }
            }else {
                this.iconView.setImageResource(R.drawable.sms_icon);
                if (HistoryAdapter.this.smsSearched) {
                    this.descriptionText.setText("No Message Yet");
                }else {
                    this.descriptionText.setText("Please search for SMS history");
                }
            }
            // The loading text is set last so it replaces the message, while the category icon
            // stays.
            if(HistoryAdapter.this.loading){
                this.descriptionText.setText("Loading Data...");
            }
        }
    }

    /**
     * One record row; bind fills it from the list of the current category.
     */
    public final class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        public TextView topLeftText;
        public TextView bottomLeftText;
        public TextView rateText;
        public TextView topRightText;
        public TextView bottomRightText;
        public RelativeLayout historyView;
        public TextView dateTimeText;
        private ImageView typeIcon;
        private RelativeLayout sideView;

        public HistoryItemViewHolder(View view) {
            super(view);
            this.topLeftText = (TextView)view.findViewById(R.id.tvTopLeft);
            this.bottomLeftText = (TextView)view.findViewById(R.id.tvBottomLeft);
            this.rateText = (TextView)view.findViewById(R.id.rate);
            this.topRightText = (TextView)view.findViewById(R.id.tvTopRight);
            this.bottomRightText = (TextView)view.findViewById(R.id.tvBottomRight);
            this.historyView = (RelativeLayout)view.findViewById(R.id.relativeLayoutHistoryView);
            this.dateTimeText = (TextView)view.findViewById(R.id.date_time);
            this.sideView = (RelativeLayout)view.findViewById(R.id.side_view);
            this.typeIcon = (ImageView)view.findViewById(R.id.image_view_type);
        }
        /**
         * Categories 3 to 6 fill the text fields (an SMS like a share); the row visibility and the side
         * colour are set for every category.
         */
        public final void bind(int i) {
            AppLogger.log("binding view position: " + i);
            // Payment rows show time then date in the top right with an unpadded hour: hour 9,
            // minute 5, second 7 gives "9:05:07".
            if (HistoryAdapter.this.category == 3) {
                PaymentEntry paymentEntry = HistoryAdapter.this.paymentRecords.get(i);
                this.topLeftText.setText(paymentEntry.getDate());
                this.bottomLeftText.setText(paymentEntry.getTitle());
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(paymentEntry.getTimestamp());
                this.topRightText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE)) + ":" + padTwoDigits(calendar.get(Calendar.SECOND)) + "  " + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + formatMonth(calendar.get(Calendar.MONTH)) + "/" + calendar.get(Calendar.YEAR));
                this.bottomRightText.setText("");
                this.typeIcon.setVisibility(View.GONE);
            } else if (HistoryAdapter.this.category == 4 || HistoryAdapter.this.category == 6) {
                // SMS entries are held as plain objects and cast here, so the SMS list must hold
                // only PackageData.
                PackageData shareObject = HistoryAdapter.this.category == 4 ? HistoryAdapter.this.shareRecords.get(i) : (PackageData) HistoryAdapter.this.smsRecords.get(i);
                this.topLeftText.setText(shareObject.getCode());
                this.bottomLeftText.setText(shareObject.getDescription());
                this.topRightText.setText(shareObject.getType());
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(shareObject.getTimestamp());
                this.bottomRightText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE)) + ":" + padTwoDigits(calendar.get(Calendar.SECOND)) + "  " + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + formatMonth(calendar.get(Calendar.MONTH)) + "/" + calendar.get(Calendar.YEAR));
                this.typeIcon.setVisibility(View.VISIBLE);
                // A count of 3 shows the paid-call icon and 4 the missed-call icon; any other
                // value hides it.
                if(shareObject.getCount()==3){
                    this.typeIcon.setImageResource(R.drawable.ic_call_paid);
                }else if(shareObject.getCount()==4){
                    this.typeIcon.setImageResource(R.drawable.ic_calls_miss);
                }else {
                    this.typeIcon.setVisibility(View.GONE);
                }
            } else if (HistoryAdapter.this.category == 5) {
                // Call rows show the record's text as given, except the duration, which is
                // reformatted.
                CallRecord callRecord = HistoryAdapter.this.callRecords.get(i);
                this.topLeftText.setText(callRecord.getDestination());
                this.topRightText.setText(callRecord.getCharge());
                this.bottomLeftText.setText(HistoryItemViewHolder.formatDuration(callRecord.getDuration()));
                this.bottomRightText.setText(callRecord.getCallDate());
                this.typeIcon.setVisibility(View.GONE);
            }
            // Reset on every bind, as with typeIcon in each branch, because RecyclerView reuses
            // holders across positions.
            this.historyView.setVisibility(View.VISIBLE);
            this.dateTimeText.setVisibility(View.GONE);
            // The side colour cycles by position through the four entries: position 5 gives 5 % 4
            // = 1, the second colour.
            this.sideView.setBackgroundColor(HistoryAdapter.this.context.getResources().getColor(HistoryAdapter.this.colors.get(i % HistoryAdapter.this.colors.size())));
        }

        // Formats a duration in seconds as "minutes : seconds"; unparsable input is returned as is
        private static String formatDuration(String seconds){
            try{
                int timeInSec = Integer.parseInt(seconds);
                // 125 gives "2 : 5" with unpadded seconds; below a minute, 45 gives "0:45" without
                // spaces.
                if(timeInSec>=60){
                    return timeInSec/60 + " : " + timeInSec%60;
                }else {
                    return "0" + ":" + timeInSec;
                }
            }catch (Exception e){
                // Any parse failure, including null or empty text, returns the input unchanged.
                return seconds;
            }
        }
        /**
         * Zero-based month to two-digit one-based text for bind: 0 gives "01".
         */
        private static String formatMonth(int month) {
            if ((month + 1) < 10) {
                return "0" + String.valueOf(month + 1);
            }
            return String.valueOf(month + 1);
        }
        /**
         * Pads values below 10 with a leading zero: 5 gives "05".
         */
        private static String padTwoDigits(int x) {
            if (x < 10) {
                return "0" + String.valueOf(x);
            }
            return String.valueOf(x);
        }
    }
}
