/*
 * Binds each RateListSingleItem to a rate row through data binding. Row clicks go to the
 * RateResultListener given at construction, which in the rate list is the activity's onResult.
 */
package com.elvalio.itelmobiledialer.rates

import android.view.View
import com.airtel.airteltalk.databinding.RateItemBinding
import com.elvalio.itelmobiledialer.util.BindingViewHolder
import com.elvalio.itelmobiledialer.util.RecyclerBindingAdapter

class RateListAdapter(private val listener: RateResultListener) : RecyclerBindingAdapter() {
    override fun bind(
        bindingViewHolder: BindingViewHolder, obj: Any
    ) {
        // Items must be RateListSingleItem, or this cast fails.
        bindItem(bindingViewHolder, obj as RateListSingleItem)
    }

    private fun bindItem(
        bindingViewHolder: BindingViewHolder,
        rateListSingleItem: RateListSingleItem
    ) {
        val binding: RateItemBinding  =
            bindingViewHolder.binding as RateItemBinding
        binding.setItem(rateListSingleItem)
        // The listener is reset on every bind, so a recycled row always reports the item it
        // currently shows.
        binding.itemLayout.setOnClickListener { view ->
            onItemClick(
                this,
                rateListSingleItem,
                view
            )
        }
    }

    companion object {

        private fun onItemClick(
            principalObj: RateListAdapter,
            rateListSingleItem: RateListSingleItem,
            view: View
        ) {
            principalObj.listener.onResult(rateListSingleItem)
        }
    }
}
