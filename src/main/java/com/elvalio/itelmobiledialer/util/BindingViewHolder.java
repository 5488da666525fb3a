package com.elvalio.itelmobiledialer.util;

import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.databinding.RateItemBinding;

/**
 * A list row that keeps the binding of its views.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final RateItemBinding binding;

    public BindingViewHolder(RateItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
