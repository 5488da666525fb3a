/*
 * Builds a RecyclerView list of credit packages, grouped into collapsible sections, for the
 * share-credit selection screen, and returns the chosen package to the activity that opened it.
 * Each group takes two adapter positions: an even one for its header and the odd one after it for
 * its package list. expandedStates and shownStates are indexed by those adapter positions. Tapping
 * a header closes every other list and opens its own, and the "-1111" group is filled with default
 * amounts the first time it opens. Tapping a purchase button works out the group and package index
 * and passes them to returnSelectedPackage, which puts the package's fields on the activity's
 * intent and finishes the activity with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.logging.AppLogger;
import com.airtel.airteltalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.target.CustomTarget;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.profile.subscription.CreditShare;
import com.elvalio.itelmobiledialer.profile.subscription.PackageGroup;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;

/**
 * Group g owns adapter positions 2g and 2g + 1. With no groups, the list shows a single
 * description row.
 */
public final class PackageMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Counter for the ids given to inflated package rows. All PackageViewHolders share it and it
     * only goes up, so the ids stay distinct across rebinds. Purchase clicks depend on this to
     * find their own row among the container's children.
     */
    int nextViewId = 10000;
    /**
     * One entry per adapter position. Even entries stay true for headers, and odd entries are true
     * while that group's list is open. The list must grow by two for every group added, or
     * getItemViewType would read past its end.
     */
    private ArrayList<Boolean> expandedStates;
    /**
     * Per position, the expansion state that was last animated. animateItem compares it with
     * expandedStates so the slide-in runs once per change.
     */
    private ArrayList<Boolean> shownStates;
    /**
     * Title colors that bindMenu cycles through by group index.
     */
    private ArrayList<Integer> colorIds;
    private ShareCreditPackageSelectionActivity activity;
    ArrayList<PackageGroup> packageGroups;

    public PackageMenuAdapter(Context context, ShareCreditPackageSelectionActivity activity) {

        this.context = context;
        expandedStates = new ArrayList<>();
        shownStates = new ArrayList<>();
        initColorIds();
        packageGroups = new ArrayList<>();
        this.activity = activity;
        initStates();
    }

    /**
     * Adds the group, then a header entry and a collapsed list entry to both state lists, keeping
     * each at twice the group count. Nothing is notified here, so callers use refresh to redraw.
     */
    public final void addGroup(PackageGroup packageGroup) {
        AppLogger.logValue(packageGroup.getGroupId());
        packageGroups.add(packageGroup);
        expandedStates.add(true);
        expandedStates.add(false);
        shownStates.add(true);
        shownStates.add(false);
    }

    public final PackageGroup getGroup(int pos) {
        return packageGroups.get(pos);
    }


    private void initColorIds() {
        colorIds = new ArrayList<>();
        colorIds.add(R.color.airtelCyan);
        colorIds.add(R.color.airtelGreenTwo);
        colorIds.add(R.color.airtelOrange);
        colorIds.add(R.color.airtelPink);
        colorIds.add(R.color.airtelRedPackage);
    }

    private void initStates() {
        for (int i = 0; i < packageGroups.size(); i++) {
            expandedStates.add(true);
            expandedStates.add(false);
            shownStates.add(true);
            shownStates.add(false);
        }
    }


    /**
     * Reads package childPosition of group groupPosition, so both indexes must be in range. The
     * extras go onto the activity's own intent, which is set as the result before the activity
     * finishes.
     */
    private void returnSelectedPackage(int groupPosition, int childPosition) {
        AppLogger.logMessage(" Finishing Package Selection Activity for Menu: " + groupPosition + "Item: " + childPosition);
        Intent intent = activity.getIntent();
        // True only for the group whose id is "-1111", the group that loadDefaultPackages fills.
        intent.putExtra("isGlobalCallingCredit", "-1111".equals(packageGroups.get(groupPosition).getGroupId()));
        intent.putExtra("packageName", packageGroups.get(groupPosition).getPackages().get(childPosition).getPackageName());
        intent.putExtra("packageValue", packageGroups.get(groupPosition).getPackages().get(childPosition).getClientValue());
        intent.putExtra("packageID", packageGroups.get(groupPosition).getPackages().get(childPosition).getPackageId());
        intent.putExtra("packageType", packageGroups.get(groupPosition).getPackages().get(childPosition).getPackageType());
        intent.putExtra("groupName", packageGroups.get(groupPosition).getPackages().get(childPosition).getGroupName());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a collapsed list row, type 3 a group header and type 4 the description row of
        // an empty adapter. Type 2, an open list, falls through to the container layout below.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_empty_item, parent, false);
            return new EmptyViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.available_packages_menu_item, parent, false);
            return new MenuViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_empty_description, parent, false);
            return new DescriptionViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.linear_layout_container, parent, false);
        // The adapter's context, not the parent's, is passed on and later used to inflate each
        // package row.
        return new PackageViewHolder(view, context);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // getItemCount still reports one row in this case, the type 4 description row, and that
        // row needs no binding.
        if (packageGroups.size() == 0) {
            //Empty List
            return;
        }

        // The casts follow getItemViewType. Even positions always hold a MenuViewHolder and open
        // odd ones a PackageViewHolder. Collapsed odd rows hold an EmptyViewHolder and are not
        // bound.
        if ((position % 2) == 0) {
            //Position of Menu Item;
            ((MenuViewHolder) holder).bindMenu(position);
        } else if (expandedStates.get(position)) {
            //Position of the group's package list
            PackageViewHolder packageViewHolder = (PackageViewHolder) holder;
            packageViewHolder.bindGroup(position);
        }
        // Runs for every bound row, collapsed ones included, so closing a list also plays the
        // slide-in on its empty row.
        animateItem(holder.itemView, position);
    }


    @Override
    public final int getItemCount() {
        // With 3 groups this returns 6: headers at 0, 2 and 4, and lists at 1, 3 and 5.
        if (packageGroups.size() == 0)
            return 1;
        else
            return packageGroups.size() * 2;
    }

    /**
     * Header entries start true in both lists, so only list rows ever animate. Example: opening
     * group 1 sets expandedStates[3] to true while shownStates[3] is still false, so position 3
     * slides in and shownStates[3] becomes true. Binding it again without a change does not
     * animate.
     */
    private void animateItem(View view, int index) {
        if (shownStates.get(index) != expandedStates.get(index)) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            view.startAnimation(animation);
            shownStates.set(index, expandedStates.get(index));
        }
    }

    // Even positions are group menus, odd positions hold the group's packages
    @Override
    public final int getItemViewType(int position) {
        if (packageGroups.size() == 0) return 4;
        if ((position % 2) == 0) {
            return 3;
        } else if (expandedStates.get(position)) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Fills the group with fixed amounts chosen by ActivityTracker.dialerBrand: four for
     * AIRTELTALK and three for the brands in the second branch. Any other brand leaves both arrays
     * empty, so nothing is added and the group is not enabled.
     */
    private void loadDefaultPackages(int groupPosition) {
        String[] clientValueArray = new String[]{};
        String[] clientPriceArray = new String[]{};

        if (ActivityTracker.dialerBrand == DialerService.DialerBrand.AIRTELTALK) {

            clientPriceArray = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99", "US $ 100"};
            clientValueArray = new String[]{"4.99", "9.99", "19.99", "100"};

        } else if (ActivityTracker.dialerBrand == DialerService.DialerBrand.SAIF2GLOBAL ||
                ActivityTracker.dialerBrand == DialerService.DialerBrand.PIDIPOMPI ||
                ActivityTracker.dialerBrand == DialerService.DialerBrand.TIKTALK) {

            clientPriceArray = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99"};
            clientValueArray = new String[]{"4.99", "9.99", "19.99"};
        }

        for (int i = 0; i < clientValueArray.length; i++) {
            // Both arrays are read at index i, so they must stay the same length.
            packageGroups.get(groupPosition).addPackage(new ServicePackage(String.valueOf(i), clientPriceArray[i], "", clientValueArray[i], "", "", "", "", "", "", activity.getString(R.string.lifetime_validity), "","-1111","Global Calling Credits", "$"));
            packageGroups.get(groupPosition).enable();
        }
    }

    /**
     * Adds one package per CreditShare to the first group and names that group Global Calling
     * Credits. Group 0 must exist whenever the list is non-empty. An empty list changes nothing,
     * and no notify call is made.
     */
    public final void addPackages(ArrayList<CreditShare> creditShares) {

        String[] clientValueArray = new String[]{};
        String[] clientPriceArray = new String[]{};

        if (ActivityTracker.dialerBrand == DialerService.DialerBrand.AIRTELTALK) {

            clientPriceArray = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99", "US $ 100"};
            clientValueArray = new String[]{"4.99", "9.99", "19.99", "100"};

        } else if (ActivityTracker.dialerBrand == DialerService.DialerBrand.SAIF2GLOBAL ||
                ActivityTracker.dialerBrand == DialerService.DialerBrand.PIDIPOMPI ||
                ActivityTracker.dialerBrand == DialerService.DialerBrand.TIKTALK) {

            clientPriceArray = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99"};
            clientValueArray = new String[]{"4.99", "9.99", "19.99"};
        }

        for (int i = 0; i < creditShares.size(); i++) {
            // The label is "US $ " followed by the amount, so an amount of "25" gives "US $ 25".
            packageGroups.get(0).addPackage(new ServicePackage("0", "US $ " + creditShares.get(i).getAmount(), "", creditShares.get(i).getAmount(), "", "", "", "", "", "", context.getString(R.string.lftme_validity),"","-1111","Global Calling Credits", "$"));
            packageGroups.get(0).setGroupName("Global Calling Credits");
            packageGroups.get(0).enable();
        }
    }


    /**
     * Rebinds every row. It is needed after addGroup or addPackages, because they change the data
     * without notifying.
     */
    public final void refresh() {
        notifyDataSetChanged();
    }

    public final int getGroupCount() {
        return packageGroups.size();
    }

    /**
     * Header row that shows the group title and opens or closes the list row that follows it.
     */
    public final class MenuViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView expandIcon;
        private RelativeLayout titleLayout;
        private View dottedLine;
        private boolean expanded = false;

        public MenuViewHolder(View itemview) {
            super(itemview);
            titleView = itemview.findViewById(R.id.textview_title);
            expandIcon = itemview.findViewById(R.id.imageViewExpand);
            titleLayout = itemview.findViewById(R.id.relative_layout_title);
            // getAdapterPosition is read at click time, so the toggle targets the header's current
            // position even after the holder has been recycled.
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logMessage(" Position Clicked: " + getAdapterPosition());
                    toggleMenu(getAdapterPosition());
                }
            });
            dottedLine = itemview.findViewById(R.id.view_dotted_line);
        }

        /**
         * position is the header's even position. The list row it controls is position + 1, and
         * its group is position / 2.
         */
        private void toggleMenu(int position) {
            AppLogger.logMessage("menu Position Clicked: " + position);
            int groupPosition = position / 2;
            if (expandedStates.get(position + 1)) {
                AppLogger.logMessage("menu minimizing");
                expanded = false;
                expandIcon.setImageResource(R.drawable.plus_up);
                expandedStates.set(position + 1, false);


            } else {
                AppLogger.logMessage("menu expanding");
                expanded = true;
                expandIcon.setImageResource(R.drawable.minimize_icon);
                // Works like an accordion: every other odd entry is closed so at most one list is
                // open. For example, opening group 2 leaves index 5 as the only true odd entry.
                for (int i = 0; i < expandedStates.size(); i++) {
                    if (i != position + 1 && (i % 2 == 1)) {
                        expandedStates.set(i, false);
                    }
                }
                expandedStates.set(position + 1, true);
                // Defaults load only while the "-1111" group is disabled. loadDefaultPackages
                // enables the group whenever it adds anything, so later expansions skip this step.
                if (!packageGroups.get(groupPosition).isEnabled() && packageGroups.get(groupPosition).getGroupId().equalsIgnoreCase("-1111")) {
                    loadDefaultPackages(groupPosition);
                }
            }
            // toggleMenu calls no notify method itself; the changed states take effect when the
            // rows are next bound.
            activity.scrollToPosition(getAdapterPosition());
        }

        public final void bindMenu(int position) {
            titleView.setText(packageGroups.get(position / 2).getGroupName());

            // Colors cycle by group index. Group 6 uses index 6 % 5 = 1, which is airtelGreenTwo.
            titleView.setTextColor(context.getResources().getColor(colorIds.get((position / 2) % colorIds.size())));
            // The header mirrors its list's state: the dotted line shows only while the list is
            // collapsed.
            if (expandedStates.get(position + 1)) {
                dottedLine.setVisibility(View.GONE);
                expandIcon.setImageResource(R.drawable.minimize_icon);
            } else {
                dottedLine.setVisibility(View.VISIBLE);
                expandIcon.setImageResource(R.drawable.plus_up);
            }
        }
    }


    /**
     * List row whose root ViewGroup is refilled with one inflated view per package, followed by an
     * optional footer.
     */
    public final class PackageViewHolder extends RecyclerView.ViewHolder {
        Context context;
        private ViewGroup container;

        public PackageViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            container = (ViewGroup) view;

        }


        /**
         * Adds one package view to the container. The view's position among the container's
         * children is later used as the package index.
         */
        private void addPackageItem(ServicePackage servicePackage) {
            final View packageView = LayoutInflater.from(context).inflate(R.layout.available_packages_package_item, container, false);
            int id = nextViewId++;
            packageView.setId(id);
            final ViewGroup packageLayout = (ViewGroup) packageView;
            TextView packageTitle = (TextView) packageView.findViewById(R.id.textview_title);
            TextView packageSubtitle = (TextView) packageView.findViewById(R.id.textview_subtitle);
            TextView validity = (TextView) packageView.findViewById(R.id.textview_valid_for);
            ImageView imageView = (ImageView) packageView.findViewById(R.id.imageView);
            Button purchase = (Button) packageView.findViewById(R.id.buttonPurchaseItem);
            container.addView(packageView);

            // Validity text is chosen in this order. Packages in the "-1111" group show their own
            // validity text, and type "4" (after trimming) shows the lifetime string. A non-empty
            // period becomes, for example, "Valid for 30 days" for "30", and anything else gets an
            // empty string.
            if (servicePackage.getGroupId().equalsIgnoreCase("-1111")) {
                validity.setText(servicePackage.getValidity());
            } else if (servicePackage.getPackageType().trim().equalsIgnoreCase("4")) {
                validity.setText(context.getString(R.string.lftme_validity));
            } else if (servicePackage.getValidityPeriod() != null
                    && servicePackage.getValidityPeriod().length() != 0) {
                validity.setText("Valid for " + servicePackage.getValidityPeriod() + " days");
            } else {
                validity.setText("");
            }

            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Find this item's position among the container's children
                    ViewGroup parent = (ViewGroup) packageLayout.getParent();
                    AppLogger.logMessage("Parent Size: " + parent.getChildCount());
                    int position = -1;
                    // The child index equals the package index because bindGroup empties the
                    // container and adds the packages in list order before any footer.
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        AppLogger.logMessage("Item: " + parent.getChildAt(i).getId());
                        if (parent.getChildAt(i).getId() == packageView.getId()) {
                            position = i;
                            break;
                        }
                    }
                    // getAdapterPosition() / 2 turns the odd list position into its group index;
                    // for example, position 5 gives group 2.
                    returnSelectedPackage(getAdapterPosition() / 2, position);
                }
            });
            // The subtitle and image are hidden on every package row.
            packageSubtitle.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            packageTitle.setText(servicePackage.getPackageName());
            packageSubtitle.setText(servicePackage.getSubtitle());

            // When a currency symbol is set, it is placed directly before the value with no space.
            if (TextUtils.isEmpty(servicePackage.getCurrencySymbol())) {
                purchase.setText(servicePackage.getTotalPackageValue());
            } else {
                purchase.setText(servicePackage.getCurrencySymbol() + servicePackage.getTotalPackageValue());
            }
        }

        /**
         * Adds a footer for group index. The group description is loaded by Glide as a bitmap into
         * the footer image, and the group icon value is shown as the footer text.
         */
        private void addFooter(int index) {
            AppLogger.logMessage("Adding footer");
            View view = LayoutInflater.from(context).inflate(R.layout.package_group_footer, container, false);
            TextView textView = (TextView) view.findViewById(R.id.textview_subtitle);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            container.addView(view);
            if (packageGroups.get(index).getGroupDescription() != null && packageGroups.get(index).getGroupDescription().length() != 0) {
                // The load is asynchronous. The bitmap is set whenever it arrives, and
                // onLoadCleared leaves the image as it is.
                Glide.with(context)
                        .asBitmap()
                        .load(packageGroups.get(index).getGroupDescription())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                setBitmap((Bitmap) resource);
                            }

                            private void setBitmap(Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                            }
                        });
            }
            if (packageGroups.get(index).getGroupIcon() != null && packageGroups.get(index).getGroupIcon().length() != 0) {
                textView.setText(packageGroups.get(index).getGroupIcon());
            }
        }

        /**
         * Used instead of package rows when the group has no packages, which also means no footer
         * is added.
         */
        private void addEmptyView() {
            AppLogger.logMessage("Adding No Item Found Layout");
            View emptyView = LayoutInflater.from(context).inflate(R.layout.item_not_found, container, false);
            container.addView(emptyView);
        }

        /**
         * position is the odd list position. The container is emptied first because a recycled
         * holder still carries the rows of the group it last showed.
         */
        public final void bindGroup(int position) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                container.removeView(view);
            }
            container.removeAllViews();
            int groupPosition = position / 2;
            AppLogger.logMessage("Position: " + position + "GroupPosition: " + groupPosition + "ChilidViewCount: " + container.getChildCount());
            if (packageGroups.get(groupPosition).getPackageCount() == 0) {
                addEmptyView();
                return;
            }
            // The container is always empty at this point and the group has packages, so every
            // package is added, in list order.
            if (container.getChildCount() == 0 && container.getChildCount() != packageGroups.get(groupPosition).getPackageCount()) {
                for (int i = 0; i < packageGroups.get(groupPosition).getPackageCount(); i++) {
                    addPackageItem(packageGroups.get(groupPosition).getPackages().get(i));
                }
            }
            AppLogger.logMessage(packageGroups.get(groupPosition).getGroupDescription() + "  " + packageGroups.get(groupPosition).getGroupIcon());
            // A footer is added when either the description or the icon is non-empty.
            if ((packageGroups.get(groupPosition).getGroupDescription() != null && packageGroups.get(groupPosition).getGroupDescription().length() != 0)
                    || (packageGroups.get(groupPosition).getGroupIcon() != null && packageGroups.get(groupPosition).getGroupIcon().length() != 0)) {
                addFooter(groupPosition);
            }
        }

    }

    /**
     * Placeholder for a collapsed list row; it is never bound.
     */
    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }


    }

    /**
     * Row shown when the adapter has no groups; this adapter never sets descriptionView.
     */
    public final class DescriptionViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;

        public DescriptionViewHolder(View itemView) {
            super(itemView);
            descriptionView = itemView.findViewById(R.id.empty_description);

        }

    }

}
