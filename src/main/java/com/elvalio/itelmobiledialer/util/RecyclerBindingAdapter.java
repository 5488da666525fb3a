package com.elvalio.itelmobiledialer.util;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.databinding.RateItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, each shown through a binding row. Subclasses fill a row from its item.
 */
public abstract class RecyclerBindingAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final List<Object> items = new ArrayList<>();

    public abstract void bind(BindingViewHolder holder, Object item);

    /** Replaces the items; the caller then tells the list that its data changed. */
    public void setItems(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BindingViewHolder(RateItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        bind(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
