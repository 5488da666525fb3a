/*
 * Shows a list of service packages in a RecyclerView, with one placeholder row when the list is
 * empty. The adapter keeps the caller's list by reference, so the owner changes that list and then
 * calls notifyDataSetChanged. getItemViewType, onCreateViewHolder and onBindViewHolder all depend
 * on the list being empty or not. View type 1 is the placeholder row, whose text depends on the
 * loading flag. View type 2 is a package row, which shows formatted dates, balance or minutes,
 * validity, subtitle and a thumbnail loaded with Glide.
 */
package com.elvalio.itelmobiledialer.profile.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.target.CustomTarget;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used by each package row to start Glide loads and to read string resources.
     */
    Context context;
    /**
     * The list is not copied, so changes the owner makes to it appear here once the owner notifies
     * the adapter.
     */
    private ArrayList<ServicePackage> items;
    /**
     * Changes only the placeholder text; package rows ignore it.
     */
    private boolean loading = false;

    public PackageAdapter(Context context, ArrayList<ServicePackage> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Does not refresh anything by itself; the caller must notify the adapter afterwards so the
     * placeholder is bound again.
     */
    final void setLoading(boolean boo) {
        loading = boo;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 comes from getItemViewType only when the list is empty.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
            return new EmptyStateHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscribed_package_item, parent, false);
            return new PackageItemHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The casts rely on getItemViewType: an empty list gives one type-1 row, and any other
        // list gives only type-2 rows.
        if (items.size() == 0) {
            EmptyStateHolder vh = (EmptyStateHolder) holder;
            vh.bindEmptyState();
        } else {
            PackageItemHolder vh = (PackageItemHolder) holder;
            vh.bind(position);
        }
    }

    @Override
    public final int getItemCount() {

        // An empty list still reports one row so the placeholder can be shown; for example 0 items
        // gives 1 row and 3 items give 3 rows.
        if (items.size() == 0) {
            return 1;
        } else {
            return items.size();
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // The type depends on whether the whole list is empty, not on the position.
        if (items.size() == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * The time is in epoch milliseconds and is formatted with the default locale and time zone; in
     * UTC, 0 gives "01/01/1970".
     */
    private static String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat d = new SimpleDateFormat("dd/MM/yyyy");
        return d.format(date);
    }

    /**
     * An inner class, so it can read the adapter's loading flag when it is bound.
     */
    public final class EmptyStateHolder extends RecyclerView.ViewHolder {

        public TextView emptyText;

        public EmptyStateHolder(View v) {

            super(v);
            emptyText = (TextView) v.findViewById(R.id.empty_description);
        }

        /**
         * The text is chosen at bind time, so a new loading value shows only after the row is
         * bound again.
         */
        public final void bindEmptyState() {

            String emptyDescription;

            if (loading) {
                emptyDescription = "Loading Data...";
            } else {
                emptyDescription = "No item Found";
            }
            emptyText.setText(emptyDescription);
        }
    }

    public final class PackageItemHolder extends RecyclerView.ViewHolder {

        public TextView validity;
        public TextView title;
        public TextView minutesLeft;
        public TextView minsLeft;
        public TextView subtitle;
        public TextView validTillDays;
        public ImageView image;
        /**
         * Holds the current Glide load, so the next bind of this holder can clear it before
         * reusing the row.
         */
        private CustomTarget<Bitmap> target;

        public PackageItemHolder(View v) {

            super(v);
            title = (TextView) v.findViewById(R.id.textview_title);
            validity = (TextView) v.findViewById(R.id.textview_validity);
            minutesLeft = (TextView) v.findViewById(R.id.textview_minutes_left);
            minsLeft = (TextView) v.findViewById(R.id.textview_mins_left);
            subtitle = (TextView) v.findViewById(R.id.textview_subtitle);
            image = (ImageView) v.findViewById(R.id.imageView);
            validTillDays = (TextView) v.findViewById(R.id.textview_valid_till_days);
        }

        public final void bind(int position) {

            // Each field is set only when present; a recycled row is cleared first, so a missing
            // field shows nothing rather than the previous package's value.
            ServicePackage packageData = items.get(position);
            title.setText("");
            validity.setText("");
            minutesLeft.setText("");
            minsLeft.setText("");
            validTillDays.setText("");
            subtitle.setText("");
            // The previous package's image load is cancelled and its image taken away.
            Glide.with(context).clear(target);
            image.setImageDrawable(null);

            if (packageData.getPackageName() != null && packageData.getPackageName().length() != 0)
                title.setText(packageData.getPackageName());

            // The validity range is shown only when both dates are present. Both are parsed as
            // millisecond longs, so a non-numeric value throws NumberFormatException.
            if (packageData.getActivationDate() != null
                    && packageData.getActivationDate().length() != 0) {
                if (packageData.getDeActivationDate() != null
                        && packageData.getDeActivationDate().length() != 0)
                    validity.setText("("
                            + PackageAdapter.formatDate(Long.parseLong(packageData.getActivationDate())) + " - "
                            + PackageAdapter.formatDate(Long.parseLong(packageData.getDeActivationDate())) + ")");
            }

            // package type "1" shows the remaining credit, "3" unlimited minutes, any other the remaining minutes
            if (packageData.getPackageType().trim().equalsIgnoreCase("1")) {

                // The package type must be non-null, because it is trimmed without a check.
                if (packageData.getUnUsedBalance() != null && packageData.getUnUsedBalance().length() != 0) {
                    // This keeps at most two decimals and drops trailing zeros: "3.456" gives
                    // "3.46" and "12.00" gives "12".
                    DecimalFormat df = new DecimalFormat("##.##");
                    minutesLeft.setText(df.format(Double.parseDouble(packageData.getUnUsedBalance())));
                    minsLeft.setText(context.getString(R.string.credit_left));
                }

            } else if (packageData.getPackageType().trim().equalsIgnoreCase("3")) {


                minutesLeft.setText("Unlimited");
                minsLeft.setText(context.getString(R.string.mins_left));

            } else {

                if (packageData.getUnUsedMin() != null && packageData.getUnUsedMin().length() != 0) {
                    // All non-digits are removed, so "120 mins" gives "120" and "1.5" gives "15".
                    minutesLeft.setText(packageData.getUnUsedMin().replaceAll("\\D+", ""));
                    minsLeft.setText(context.getString(R.string.mins_left));
                }

            }

            if (packageData.getValidity() != null && packageData.getValidity().length() != 0) {
                // The days string is appended with no separator added here.
                validTillDays.setText((packageData.getValidity()) + context.getString(R.string.days));
            }

            if (packageData.getSubtitle() != null && packageData.getSubtitle().length() != 0) {
                subtitle.setText(packageData.getSubtitle());
            }

            if (packageData.getThumbnail() != null && packageData.getThumbnail().length() != 0) {
                String imageUrl = packageData.getThumbnail().trim();

                // A new target is made for each bind with a thumbnail, and it replaces the one
                // cleared above. When the bitmap is ready it is set on this row's image view.
                target = new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        showBitmap((Bitmap) resource);
                    }

                    private void showBitmap(Bitmap bitmap) {
                        image.setImageBitmap(bitmap);
                    }

                    // Nothing to undo here, because the image was already set to null at the start
                    // of bind.
                    @Override
                    public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                    }
                };

                Glide.with(context)
                        .asBitmap()
                        .load(imageUrl)
                        .into(target);
            }
        }
    }
}
