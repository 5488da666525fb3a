/*
 * Lists countries with expandable call and SMS rates, filtered by a search box and indexed by
 * first letter. filterCountries rebuilds the rows from CountryCodeMap, along with a fresh
 * RateListAdapter and the alphabet index, both at start and on every search keystroke. A tap
 * reaches onResult through the adapter. onResult either toggles the row's panels or marks the row
 * hidden and asks RateApiClient for its rates. onRates later finds the row by country name, fills
 * in the rates and opens it.
 */
package com.elvalio.itelmobiledialer.rates

import al.jamil.suvo.alphabetindex.AlphabetIndexView
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.airtel.airteltalk.R
import com.elvalio.itelmobiledialer.util.BaseActivity
import com.elvalio.itelmobiledialer.util.CountryCodeMap
import com.elvalio.itelmobiledialer.rates.api.RateApiClient
import java.util.regex.Pattern

class RateListActivityKt : BaseActivity(), RateCallback, RateResultListener {
    lateinit var rateListAdapter: RateListAdapter
    /**
     * Rows currently shown, rebuilt on each filter. Their order matches each item's position.
     */
    private val rateItems = ArrayList<RateListSingleItem>()
    /**
     * Maps a country name to its row so onRates can find the row a rate reply belongs to. Entries
     * are overwritten by name on each filter.
     */
    private val rateItemsByName = HashMap<String, RateListSingleItem>()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_rate_list_kt)
        // Opened from the country list, the screen starts on the chosen country.
        filterCountries(intent.getStringExtra("country_name"))
        setTitle(R.string.title_rates)
        if (supportActionBar != null) {
            val supportActionBar = supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                supportActionBar.setHomeButtonEnabled(true)
                supportActionBar.show()
            }
        }
    }

    /**
     * Uppercasing both the query and the name makes the match case-insensitive, and quoting makes
     * regex characters literal. For example, query "ind" searches for "IND" anywhere in the name.
     * i counts only matching countries, so each item's position is its index in rateItems.
     */
    private fun filterCountries(query: String?) {
        var i = 0
        val sectionHeader = HashMap<String, Int>()
        val headerList = ArrayList<String>()
        rateItems.clear()
        val filter =
            if (query == null) Regex(".") else Regex(Pattern.quote(query.uppercase()))
        for (country in CountryCodeMap.countries) { // iterate over all countries
            val country_name = country.name
            // a null query matches every country
            if (filter.containsMatchIn(country_name.uppercase())) {
                val item = RateListSingleItem(country_name, country.dialingCode, country.index, i)
                rateItems.add(item)
                rateItemsByName[country_name] = item
                // Countries are walked in CountryCodeMap order, so the first match for each letter
                // gets the header. sectionHeader maps that letter to the item's index, which the
                // alphabet index jumps to.
                val firstChar = country_name.substring(0, 1).uppercase()

                // add header if the first character of the item hasn't been encountered before
                if (!sectionHeader.containsKey(firstChar)) {
                    item.header = firstChar
                    sectionHeader[firstChar] = i
                    headerList.add(firstChar)
                }
                ++i
            }
        }
        // generate recycler view
        rateListAdapter = RateListAdapter(this)
        // A new adapter and new items are made on every call, so each keystroke rebinds the whole
        // list and drops any expanded state.
        findViewById<RecyclerView>(R.id.rvList)!!.setAdapter(rateListAdapter)
        findViewById<AlphabetIndexView>(R.id.alphabetIndex)!!.setTarget(
            findViewById(
                R.id.rvList
            )
        )
        findViewById<AlphabetIndexView>(R.id.alphabetIndex)!!.setSections(
            sectionHeader,
            headerList
        )
        rateListAdapter.setItems(rateItems)
        rateListAdapter.notifyDataSetChanged()
    }

    /**
     * Taps cycle a row. While its rate request is pending (isHidden), taps are ignored. A selected
     * row collapses, and an expanded but unselected row reopens without refetching. Otherwise the
     * tap shows the land phone view, hides the rate panels and requests rates. Here 0 and 8 are
     * View.VISIBLE and View.GONE.
     */
    override fun onResult(item: RateListSingleItem) {
        if (item.isHidden) {
            return
        }
        if (item.isSelected) {
            item.smsPanelVisibility = 8
            item.mobilePanelVisibility = 8
            item.isSelected = false
            item.dividerVisibility = 0
        } else if (item.isExpanded) {
            item.smsPanelVisibility = 0
            item.mobilePanelVisibility = 0
            item.dividerVisibility = 8
            item.isSelected = true
        } else {
            item.smsPanelVisibility = 8
            item.mobilePanelVisibility = 8
            item.landPhoneVisibility = 0
            item.dividerVisibility = 8
            item.isHidden = true
            RateApiClient.fetchRates(item.countryName, this)
        }
        rateListAdapter.notifyItemChanged(item.position)
    }

    /**
     * A cName not in rateItemsByName is ignored. Clearing isHidden lets taps through again, and
     * expand makes later taps toggle without a new request.
     */
    override fun onRates(cName: String, landPhoneRate: String, mobileRate: String, smsRate: String) {
        if (rateItemsByName.containsKey(cName)) {
            val sRLI = rateItemsByName[cName]
            if (sRLI != null) {
                sRLI.landPhoneRate = landPhoneRate
                sRLI.mobileRate = mobileRate
                sRLI.smsRate = smsRate
                sRLI.landPhoneVisibility = 8
                sRLI.mobilePanelVisibility = 0
                sRLI.dividerVisibility = 8
                sRLI.smsPanelVisibility = 0
                sRLI.expand()
                sRLI.isSelected = true
                sRLI.isHidden = false
                rateListAdapter.notifyItemChanged(sRLI.position)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_rates, menu)
        val item = menu!!.findItem(R.id.app_bar_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val sView = if (item != null) item.actionView as SearchView else null
        if (sView != null) {
            sView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            sView.setIconifiedByDefault(true)
            sView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already runs on every text change.
                override fun onQueryTextSubmit(str: String): Boolean {
                    return false
                }

                override fun onQueryTextChange(str: String): Boolean {
                    applySearchQuery(this@RateListActivityKt, str)
                    return true
                }
            })
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        // Only the action bar's up button is handled, by closing the screen. Other items return
        // false.
        return if (itemId != android.R.id.home) {
            false
        } else {
            finish()
            true
        }
    }

    companion object {

        private fun applySearchQuery(rateListActivityKt: RateListActivityKt, str: String?) {
            rateListActivityKt.filterCountries(str)
        }
    }
}
