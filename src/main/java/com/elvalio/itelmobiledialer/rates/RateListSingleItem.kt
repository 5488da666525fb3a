/*
 * Holds one country row's display state: the country, its fixed list position, an optional letter
 * header, and the visibility flags and rate strings that the rate list activity changes.
 */
package com.elvalio.itelmobiledialer.rates

import android.view.View
import com.airtel.airteltalk.R
import com.elvalio.itelmobiledialer.util.AppAccess

class RateListSingleItem(val countryName: String, private val dialingCode: String, val index: Int, val position: Int) {


    /**
     * Assigning a header also makes it visible, and nothing here hides it again.
     */
    var header: String = ""
        set(header) {
            field = header
            headerVisibility = View.VISIBLE
        }
    var headerVisibility = View.GONE
        private set
    /**
     * Set only through expand and never reset, so a row whose rates have loaded keeps toggling
     * without a new request.
     */
    var isExpanded = false
        private set

    var isSelected = false

    var isHidden = false

    var dividerVisibility = View.VISIBLE
    var landPhoneVisibility = View.GONE
    var mobilePanelVisibility = View.GONE
    var smsPanelVisibility = View.GONE
    /**
     * Each rate shows the localized n_a string until onRates replaces it.
     */
    var landPhoneRate: String = AppAccess.getInstance().context.getString(R.string.n_a)
    var mobileRate: String = AppAccess.getInstance().context.getString(R.string.n_a)
    var smsRate: String = AppAccess.getInstance().context.getString(R.string.n_a)

    fun expand() {
        this.isExpanded = true
    }
}
