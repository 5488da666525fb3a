/*
 * Builds, once when the class loads, a name-sorted list of every region that libphonenumber
 * supports. It also builds a map from each calling code to the region that the library treats as
 * that code's main region. The country picker shows the list.
 */
package com.elvalio.itelmobiledialer.util;

import com.airtel.airteltalk.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every country that libphonenumber knows, in name order, and each calling code's main country.
 */
public final class CountryCodeMap {
    public static final List<Country> countries = new ArrayList<>();
    public static final Map<String, Country> countryByCode = new HashMap<>();

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<String> names = new ArrayList<>();
        Map<String, String> regionByName = new HashMap<>();
        for (String region : util.getSupportedRegions()) {
            String name = new Locale("", region).getDisplayCountry(Locale.ENGLISH);
            names.add(name);
            regionByName.put(name, region);
        }
        // Sorting the names rather than the region codes puts the list in the alphabetical order
        // the user reads.
        Collections.sort(names);
        for (String name : names) {
            String region = regionByName.get(name);
            String code = String.valueOf(util.getCountryCodeForRegion(region));
            // countries.size() taken before the add is the new entry's index, so indices run 0, 1,
            // 2 in list order.
            Country country = new Country(R.drawable.country_flag, name, code, countries.size());
            countries.add(country);
            // Several regions share a code; US and CA both use 1, for example. Only the region
            // that getRegionCodeForCountryCode names as the main one is stored, so code "1" maps
            // to the United States.
            if (region.equals(util.getRegionCodeForCountryCode(Integer.parseInt(code)))) {
                countryByCode.put(code, country);
            }
        }
    }

    private CountryCodeMap() {
    }
}
