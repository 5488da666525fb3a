/*
 * Shows purchasable service packages as an accordion list in which every package group takes two
 * adapter rows: an even header row that toggles the group, and an odd body row that holds one card
 * per package while the group is expanded. Groups arrive through addMenu, and the lists
 * expandedFlags and animatedFlags are indexed by adapter row with two entries per group. Expanding
 * a header collapses every other group and loads packages for a group that is not yet enabled. A
 * card's purchase button maps its row and card index back to a package, copies it into
 * selectedPackage, and passes price and id to the fragment for payment.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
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

import com.airtel.airteltalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.profile.subscription.CreditShare;
import com.elvalio.itelmobiledialer.profile.subscription.PackageGroup;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import app.logging.AppLogger;

import java.util.ArrayList;

public final class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Last error dialog built by showErrorDialog; the dialog's click listener reads this field at
     * click time to dismiss it.
     */
    Dialog dialog;
    /**
     * Shared counter for ids given to package cards; every card inflated by any holder takes the
     * next value, so ids stay distinct within a container and the purchase button can find its own
     * card by id.
     */
    int nextViewId = 10000;
    /**
     * One entry per group; group g is shown at adapter rows 2g (header) and 2g+1 (body).
     */
    ArrayList<PackageGroup> packageMenus;
    /**
     * Single reused instance; each purchase overwrites its fields instead of creating a new
     * object.
     */
    ServicePackage selectedPackage;
    /*Keeps track if a menu is expanded*/
    private ArrayList<Boolean> expandedFlags;
    /**
     * Per adapter row, the expanded state the row was last animated for; animateItem compares it
     * with expandedFlags to decide whether to play the slide-in.
     */
    private ArrayList<Boolean> animatedFlags;
    /**
     * Color resource ids cycled over group headers by group index.
     */
    private ArrayList<Integer> menuColors;
    private Context context;
    /**
     * Fragment that supplies the activity and strings and receives purchase, group-selection and
     * scroll requests.
     */
    private PurchaseFragment callback;

    public PackageAdapter(Context context, PurchaseFragment callback) {
        this.context = context;
        expandedFlags = new ArrayList<>();
        animatedFlags = new ArrayList<>();

        initMenuColors();
        packageMenus = new ArrayList<>();
        this.callback = callback;
        // Adds a true/false flag pair per menu already present; packageMenus was just created
        // empty, so at this point pairs come only from addMenu.
        initExpandedFlags();

        selectedPackage = new ServicePackage();
    }

    /**
     * Adds a new menu to the adapter
     *
     * @param packageGroup the menu to add in the adapter
     */
    public final void addMenu(PackageGroup packageGroup) {
        AppLogger.logInfo(packageGroup.getGroupId());
        packageMenus.add(packageGroup);
        // Each group appends a pair to keep both flag lists at twice the menu count, matching
        // getItemCount: the even header entry is true, and the odd body entry is false so the
        // group starts collapsed.
        expandedFlags.add(true);
        expandedFlags.add(false);

        animatedFlags.add(true);
        animatedFlags.add(false);
    }

    public final PackageGroup getMenu(int menuPos) {
        return packageMenus.get(menuPos);
    }

    private void initMenuColors() {
        menuColors = new ArrayList<>();
        menuColors.add(R.color.airtelRedGetStarted);
        menuColors.add(R.color.appBlue);
        menuColors.add(R.color.appGreen);
        menuColors.add(R.color.airtelOrange);
        menuColors.add(R.color.airtelPink);
    }

    private void initExpandedFlags() {
        for (int i = 0; i < packageMenus.size(); i++) {
            expandedFlags.add(true);
            expandedFlags.add(false);

            animatedFlags.add(true);
            animatedFlags.add(false);
        }
    }

    /*Collapses all outer menu and handling the first menu*/
    public final void resetMenuStates() {
        // Only odd indexes, which are the body rows, are touched: row 1, the first group, is
        // expanded and every other body row is collapsed, while header entries keep their value.
        for (int i = 0; i < expandedFlags.size(); i++) {
            if (i % 2 != 0) {
                if (i == 1)
                    expandedFlags.set(i, true);
                else
                    expandedFlags.set(i, false);
            }
        }

        // The refresh is posted with a 50 ms delay on the main looper, so it runs on the UI thread
        // after the current work even if this is called from elsewhere.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 50);

    }

    /*Shows an error dialog without connectivity, otherwise starts the package payment*/
    private void startPurchase(int menuPostion, int itemPosition) {
        // No payment request is made without a network; the user gets an error dialog instead.
        if (!NumberFormatter.isNetworkAvailable(callback.getActivity())) {
            showErrorDialog(callback.getString(R.string.limited_connectivity_title),
                    callback.getString(R.string.error_title_no_internet));
            return;
        }

        startPayment(menuPostion, itemPosition);
    }

    private void startPayment(int menuPostion, int itemPosition) {
        AppLogger.logDebug("Selected Package MenuPosition: " + menuPostion + " ItemPosition: " + itemPosition + " PackType: " + packageMenus.get(menuPostion).getPackages().get(itemPosition).getPackType());

        // menuPostion is a group index and itemPosition is the card's index inside the group's
        // body container, which matches the order of getPackages since bindGroup adds cards in
        // that order.
        ServicePackage servicePackage = packageMenus.get(menuPostion).getPackages().get(itemPosition);

        selectedPackage.setTitle(servicePackage.getTitle());
        selectedPackage.setPackageId(servicePackage.getPackageId());
        selectedPackage.setPrice(servicePackage.getPrice());
        selectedPackage.setGroupId(servicePackage.getGroupId());
        selectedPackage.setDetails(servicePackage.getDetails());
        selectedPackage.setCode(servicePackage.getCode());
        selectedPackage.setValidityDays(servicePackage.getValidityDays());
        selectedPackage.setDescription(servicePackage.getDescription());
        selectedPackage.setCategory(servicePackage.getCategory());
        selectedPackage.setCurrency(servicePackage.getCurrency());
        selectedPackage.setLabel(servicePackage.getLabel());
        selectedPackage.setCategory(servicePackage.getCategory());
        selectedPackage.setPackType(servicePackage.getPackType());

        // The regex drops every character except digits, '?', '!' and '.', e.g. "US $ 9.99"
        // becomes "9.99".
        AppLogger.logDebug("Starting package payment for: " + selectedPackage.getPrice().replaceAll("[^0-9?!\\.]", ""));

        // A flag in the "MobileDialer" preferences picks the flow: true asks the fragment for an
        // OTP, false requests a gateway with the numeric price and the package id.
        boolean isSingtelUser = callback.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("is_singtel_user", false);
        AppLogger.logDebug("isSingtelUser: " + String.valueOf(isSingtelUser));
        if (isSingtelUser) {
            callback.requestSingtelOtp();
        } else {
            callback.requestGatewayType(selectedPackage.getPrice().replaceAll("[^0-9?!\\.]", ""), selectedPackage.getPackageId());
        }
    }

    public final void addGlobalCreditPackages(int menuPosition) {
        // Brands not listed below keep these empty arrays, so the loop adds nothing and the group
        // stays not enabled.
        String[] creditAmountsCurrency = new String[0];
        String[] creditAmount = new String[0];

        if (ActivityTracker.brand == DialerService.DialerBrand.AIRTELTALK) {
            creditAmountsCurrency = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99", "US $ 100"};
            creditAmount = new String[]{"4.99", "9.99", "19.99", "100"};
        } else if (ActivityTracker.brand == DialerService.DialerBrand.SAIF2GLOBAL || ActivityTracker.brand == DialerService.DialerBrand.PIDIPOMPI || ActivityTracker.brand == DialerService.DialerBrand.TIKTALK) {
            creditAmountsCurrency = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99"};
            creditAmount = new String[]{"4.99", "9.99", "19.99"};
        }

        // One credit package is added per amount, e.g. AIRTELTALK gets four cards from 4.99 to
        // 100; the group name and enabled state are set inside the loop, so they change only when
        // at least one package is added.
        for (int i = 0; i < creditAmount.length; i++) {
            packageMenus.get(menuPosition).addPackageItem(new ServicePackage("0", creditAmountsCurrency[i], "", creditAmount[i], "", "", "", "", "", "", context.getString(R.string.lftme_validity), "", "-1111", "Global Calling Credits", "$", "4"));
            packageMenus.get(menuPosition).setGroupName("Global Calling Credits");
            packageMenus.get(menuPosition).enable();
        }
    }

    /*Populates the first menu with the given credit amounts*/
    public final void addCreditPackages(ArrayList<CreditShare> creditShares) {
        String[] creditAmountsCurrency = new String[0];
        String[] creditAmount = new String[0];
        if (ActivityTracker.brand == DialerService.DialerBrand.AIRTELTALK) {
            creditAmountsCurrency = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99", "US $ 100"};
            creditAmount = new String[]{"4.99", "9.99", "19.99", "100"};
        } else if (ActivityTracker.brand == DialerService.DialerBrand.SAIF2GLOBAL || ActivityTracker.brand == DialerService.DialerBrand.PIDIPOMPI || ActivityTracker.brand == DialerService.DialerBrand.TIKTALK) {
            creditAmountsCurrency = new String[]{"US $ 4.99", "US $ 9.99", "US $ 19.99"};
            creditAmount = new String[]{"4.99", "9.99", "19.99"};
        }
        // One card is added to group 0 per share, titled "US $ " plus the share amount; an empty
        // list adds nothing and leaves group 0 not enabled, and a non-empty list needs at least
        // one menu to exist.
        for (int i = 0; i < creditShares.size(); i++) {
            packageMenus.get(0).addPackageItem(new ServicePackage("0", "US $ " + creditShares.get(i).getAmount(), "", creditShares.get(i).getAmount(), "", "", "", "", "", "", context.getString(R.string.lftme_validity), "", "-1111", "Global Calling Credits", "$"));
            packageMenus.get(0).setGroupName("Global Calling Credits");
            packageMenus.get(0).enable();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View types come from getItemViewType: 1 is a collapsed body, 3 a group header, 4 the
        // single placeholder row shown with no groups, and anything else (2) an expanded body
        // container.
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_empty_item, viewGroup, false);

            return new EmptyViewHolder(view);
        }

        if (viewType == 3) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.available_packages_menu_item, viewGroup, false);

            return new MenuViewHolder(view);
        }

        if (viewType == 4) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_empty_description, viewGroup, false);

            return new EmptyDescriptionViewHolder(view);
        }

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.linear_layout_container, viewGroup, false);

        return new PackageGroupViewHolder(view, context);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // With no groups the only row is the placeholder, which needs no binding.
        if (packageMenus.size() == 0)
            return;

        // Get element from your data set at this position and replace the contents of the view
        // with that element
        if (position % 2 == 0) {
            ((MenuViewHolder) viewHolder).bindMenu(position);
        } else {
            // A collapsed body row is an EmptyViewHolder and has nothing to bind.
            if (expandedFlags.get(position))
                ((PackageGroupViewHolder) viewHolder).bindGroup(position);
        }

        animateItem(viewHolder.itemView, position);

    }

    /**
     * Return the size of the dataset (invoked by the layout manager)
     */
    @Override
    public final int getItemCount() {
        // With no groups one row is still reported so the placeholder can show; otherwise there
        // are two rows per group, e.g. three groups give six rows and group 2 sits at rows 4 and
        // 5.
        if (packageMenus.size() == 0)
            return 1;

        return packageMenus.size() * 2;
    }

    /*plays intro animation on the view*/
    private void animateItem(View view, int position) {
        // Plays the slide-in only when the row's expanded state has changed since its last
        // animation, then records the new state so rebinding in that state does not replay it;
        // e.g. body row 3 bound after expanding has flags true and false, so it animates once.
        if (animatedFlags.get(position) != expandedFlags.get(position)) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            view.startAnimation(animation);

            animatedFlags.set(position, expandedFlags.get(position));
        }
    }

    public final void refreshMenus() {
        notifyDataSetChanged();
    }

    public final int getMenuCount() {
        return packageMenus.size();
    }

    // Return the view type of the item at position for the purposes of view recycling.
    @Override
    public final int getItemViewType(int position) {
        if (packageMenus.size() == 0)
            return 4;

        if (position % 2 == 0)
            return 3;

        // An odd row is a body: expanded groups get the container type 2 and collapsed ones the
        // empty type 1, so toggling changes the view type on the next refresh.
        return expandedFlags.get(position) ? 2 : 1;
    }

    private void showErrorDialog(String title, String message) {
        DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(callback.getActivity());
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setType(DialogProvider.DialogType.ERROR);
        // The listener dismisses the dialog stored in the field below, which is assigned after the
        // listener is created.
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        dialog = builder.build();
        // The dialog is shown only when the builder returned one.
        if (dialog != null) {
            dialog.show();
        }
    }

    public final class EmptyDescriptionViewHolder extends RecyclerView.ViewHolder {
        public TextView description;

        public EmptyDescriptionViewHolder(View view) {
            super(view);
            description = view.findViewById(R.id.empty_description);
        }
    }

    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    /*View Holding Purchase package*/
    public final class PackageGroupViewHolder extends RecyclerView.ViewHolder {

        Context context;
        private ViewGroup container;

        public PackageGroupViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            container = (ViewGroup) view;
        }

        /*Adds a card item representing a single package*/
        private void addPackageItem(ServicePackage servicePackage) {
            final View packageView = LayoutInflater.from(context).inflate(R.layout.available_packages_package_item, container, false);
            // The id is what the purchase click uses to find this card's index among its siblings.
            packageView.setId(nextViewId++);
            final ViewGroup packageLayout = (ViewGroup) packageView;

            final TextView title = packageView.findViewById(R.id.textview_title);
            TextView description = packageView.findViewById(R.id.textview_subtitle);
            final TextView validFor = packageView.findViewById(R.id.textview_valid_for);
            ImageView icon = packageView.findViewById(R.id.imageView);
            final Button buttonPurchaseItem = packageView.findViewById(R.id.buttonPurchaseItem);

            container.addView(packageView);

            // Validity text is picked by case: group id "-1111" uses the package's own validity
            // text, pack type "4" uses the fixed validity string, otherwise the day count, e.g.
            // "7" gives "Valid for 7 days", and a null or empty count gives no text.
            if (servicePackage.getGroupId().equalsIgnoreCase("-1111")) {
                validFor.setText(servicePackage.getValidityText());
            } else if (servicePackage.getPackType().trim().equalsIgnoreCase("4")) {
                validFor.setText((callback.getActivity().getString(R.string.lftme_validity)));
            } else {
                if (servicePackage.getValidityDays() == null || servicePackage.getValidityDays().length() == 0) {
                    validFor.setText("");
                } else {
                    validFor.setText("Valid for " + servicePackage.getValidityDays() + " days");
                }
            }

            if (servicePackage.getImageUrl() != null && servicePackage.getImageUrl().length() != 0 && servicePackage.getImageName() != null) {
                servicePackage.getImageName().length();
            }

            buttonPurchaseItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card's index is looked up in the live container at click time;
                    // packagePosition stays -1 if no sibling has this card's id.
                    ViewGroup parent = (ViewGroup) packageLayout.getParent();
                    int packagePosition = -1;

                    AppLogger.logDebug("Parent Size: " + parent.getChildCount());
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        AppLogger.logDebug("Item: " + parent.getChildAt(i).getId());
                        if (parent.getChildAt(i).getId() == packageView.getId()) {
                            packagePosition = i;
                            break;
                        }
                    }

                    // The adapter position is the body row, so halving it gives the group index,
                    // e.g. row 5 is group 2.
                    int position = getAdapterPosition();
                    startPurchase(position / 2, packagePosition);
                }
            });
            // Subtitle and icon are hidden on package cards even though the subtitle text is set
            // below.
            description.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);

            title.setText(servicePackage.getTitle());
            description.setText(servicePackage.getDescription());

            // The currency is prefixed directly when present, e.g. "$" and "4.99" give "$4.99".
            if (TextUtils.isEmpty(servicePackage.getCurrency())) {
                buttonPurchaseItem.setText(servicePackage.getPrice());
            } else {
                buttonPurchaseItem.setText(servicePackage.getCurrency() + servicePackage.getPrice());
            }

        }

        /*Adds a Card like  view with description and icon*/
        private void addFooter(final int position) {
            AppLogger.logDebug("Adding footer");
            View footerLayout = LayoutInflater.from(context).inflate(R.layout.package_group_footer, container, false);
            TextView description = footerLayout.findViewById(R.id.textview_subtitle);
            final ImageView icon = footerLayout.findViewById(R.id.imageView);
            container.addView(footerLayout);

            // The group image is loaded asynchronously as a bitmap and placed into the footer icon
            // when ready.
            if (packageMenus.get(position).getImageUrl() != null && packageMenus.get(position).getImageUrl().length() != 0) {
                Glide.with(context).asBitmap().load(packageMenus.get(position).getImageUrl()).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                        icon.setImageBitmap((Bitmap) resource);
                    }

                    @Override
                    public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                    }
                });
            }

            // The footer subtitle is replaced only when the group has a non-empty description.
            if (packageMenus.get(position).getDescription() != null && packageMenus.get(position).getDescription().length() != 0) {
                description.setText(packageMenus.get(position).getDescription());
            }
        }

        /*Inflates No Item Found view*/
        private void addEmptyLayout() {
            AppLogger.logDebug("Adding No Item Found Layout");
            View packageView = LayoutInflater.from(context).inflate(R.layout.item_not_found, container, false);

            container.addView(packageView);
        }

        public final void bindGroup(int position) {

            /*Cleaning Container*/
            for (int i = 0; i < container.getChildCount(); i++) {
                View view1 = container.getChildAt(i);
                container.removeView(view1);
            }
            // Recycled holders keep cards from earlier binds, so the container is emptied
            // completely before it is rebuilt.
            container.removeAllViews();

            int groupPosition = position / 2;

            AppLogger.logDebug("Position: " + position + "GroupPosition: " + groupPosition + "ChilidViewCount: " + container.getChildCount());

            // A group with no packages shows the not-found layout and never gets a footer.
            if (packageMenus.get(groupPosition).getPackageCount() == 0) {
                addEmptyLayout();
                return;
            }

            // The container was just emptied, so these checks pass whenever the group has
            // packages, and one card is added per package in list order.
            if (container.getChildCount() == 0) {
                if (container.getChildCount() != packageMenus.get(groupPosition).getPackageCount()) {
                    for (int i = 0; i < packageMenus.get(groupPosition).getPackageCount(); i++) {
                        addPackageItem(packageMenus.get(groupPosition).getPackages().get(i));
                    }
                }
            }

            AppLogger.logDebug(packageMenus.get(groupPosition).getImageUrl() + "  " + packageMenus.get(groupPosition).getDescription());
            // The footer is added only when the group has an image URL or a description.
            if ((packageMenus.get(groupPosition).getImageUrl() == null || packageMenus.get(groupPosition).getImageUrl().length() == 0) && (packageMenus.get(groupPosition).getDescription() == null || packageMenus.get(groupPosition).getDescription().length() == 0))
                return;

            addFooter(groupPosition);
        }
    }

    public final class MenuViewHolder extends RecyclerView.ViewHolder {
        private boolean expanded = false;
        private TextView title;
        private ImageView expandIcon;
        private RelativeLayout titleLayout;

        private View dottedLine;

        public MenuViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.textview_title);
            expandIcon = view.findViewById(R.id.imageViewExpand);
            titleLayout = view.findViewById(R.id.relative_layout_title);
            // The click uses the holder's current adapter position rather than a captured one, so
            // it stays correct after rows move.
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logDebug(" Position Clicked: " + getAdapterPosition());
                    toggleMenu(getAdapterPosition());
                }
            });

            dottedLine = view.findViewById(R.id.view_dotted_line);

        }

        /*Collapses or expands the menu, loading its packages when needed*/
        private void toggleMenu(int position) {
            AppLogger.logDebug("menu Position Clicked: " + String.valueOf(position));
            final int groupPosition = position / 2;

            // The body row of this group directly follows its header row.
            final int modPosition = getAdapterPosition() + 1;
            if (expandedFlags.get(modPosition)) {
                AppLogger.logDebug("menu minimizing");

                expanded = false;
                expandIcon.setImageResource(R.drawable.plus_up);

                expandedFlags.set(modPosition, false);

            } else {
                AppLogger.logDebug("menu expanding");
                expanded = true;
                expandIcon.setImageResource(R.drawable.minimize_icon);

                // Opening one group collapses every other body row, so only one group is expanded
                // at a time.
                for (int i = 0; i < expandedFlags.size(); i++) {
                    if (i != modPosition && i % 2 == 1) {
                        expandedFlags.set(i, false);
                    }
                }
                expandedFlags.set(modPosition, true);

                // Packages are loaded only the first time: the "-1111" group is filled locally
                // with credit amounts, and any other group is requested through the fragment.
                if (!packageMenus.get(groupPosition).isEnabled()) {
                    if (packageMenus.get(groupPosition).getGroupId().equalsIgnoreCase("-1111")) {
                        addGlobalCreditPackages(groupPosition);
                    } else {
                        callback.onGroupSelected(groupPosition);
                    }
                }
            }

            // toggleMenu changes only the flags and this header's icon; the body rows pick up the
            // change when the adapter is next refreshed.
            callback.scrollToPosition(getAdapterPosition());
        }

        /*Binds the menu title and its expand state*/
        public final void bindMenu(int position) {
            final int groupPosition = position / 2;
            AppLogger.logDebug("Binding menu Item: " + groupPosition + " Is Expanded Value: " + expanded);
            title.setText(packageMenus.get(groupPosition).getGroupName());
            // Colors repeat every five groups, e.g. group 6 uses the same index as group 1.
            title.setTextColor(context.getResources().getColor(menuColors.get(groupPosition % menuColors.size())));
            // The body flag at position + 1 decides the look: when expanded, the dotted line is
            // hidden and the minimize icon is shown.
            if (expandedFlags.get(position + 1)) {
                dottedLine.setVisibility(View.GONE);
                expandIcon.setImageResource(R.drawable.minimize_icon);
            } else {
                dottedLine.setVisibility(View.VISIBLE);
                expandIcon.setImageResource(R.drawable.plus_up);
            }

        }
    }

}
