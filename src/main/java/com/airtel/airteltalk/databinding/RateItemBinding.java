/*
 * Wraps one inflated rate_item row. The constructor resolves every child view once by id, and
 * setItem copies an item's texts and visibility values into them. setItem sets each view on every
 * call, so a row reused for another item keeps nothing from the previous one. The three rate lines
 * are formatted through string resources that take the rate as their one argument.
 */
package com.airtel.airteltalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.rates.RateListSingleItem;

/**
 * Binding of layout rate_item: setItem shows a country's header, name, rates and which panels
 * are open.
 */
public class RateItemBinding {
    private final View root;
    public final View itemLayout;
    private final TextView header;
    private final TextView countryName;
    private final View progress;
    private final View mobilePanel;
    private final TextView landPhoneRate;
    private final TextView mobileRate;
    private final View smsPanel;
    private final TextView smsRate;
    private final View divider;

    /**
     * If the layout lacks one of these ids, that field is null and setItem then fails. The ids
     * that are cast must name TextViews.
     */
    private RateItemBinding(View root) {
        this.root = root;
        itemLayout = root.findViewById(R.id.item_layout);
        header = (TextView) root.findViewById(R.id.rate_header);
        countryName = (TextView) root.findViewById(R.id.country_name);
        progress = root.findViewById(R.id.rate_progress);
        mobilePanel = root.findViewById(R.id.mobile_panel);
        landPhoneRate = (TextView) root.findViewById(R.id.land_phone_rate);
        mobileRate = (TextView) root.findViewById(R.id.mobile_rate);
        smsPanel = root.findViewById(R.id.sms_panel);
        smsRate = (TextView) root.findViewById(R.id.sms_rate);
        divider = root.findViewById(R.id.rate_divider);
    }

    /**
     * With attachToParent false, the row only takes the parent's layout parameters and is not
     * added to it.
     */
    public static RateItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new RateItemBinding(inflater.inflate(R.layout.rate_item, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }

    public void setItem(RateListSingleItem item) {
        header.setText(item.getHeader());
        // Visibility values go straight to setVisibility, so they must be View.VISIBLE, INVISIBLE
        // or GONE.
        header.setVisibility(item.getHeaderVisibility());
        countryName.setText(item.getCountryName());
        progress.setVisibility(item.getLandPhoneVisibility());
        mobilePanel.setVisibility(item.getMobilePanelVisibility());
        landPhoneRate.setText(root.getContext().getString(R.string.rate_land_phone, item.getLandPhoneRate()));
        mobileRate.setText(root.getContext().getString(R.string.rate_mobile, item.getMobileRate()));
        smsPanel.setVisibility(item.getSmsPanelVisibility());
        smsRate.setText(root.getContext().getString(R.string.rate_sms, item.getSmsRate()));
        divider.setVisibility(item.getDividerVisibility());
    }
}
