package com.airtel.airteltalk;

/**
 * View ids of the screens, by screen.
 */
public final class AppResourceIds {
    public static final class RateListIds {
        public static final int rvList = R.id.rvList;
        public static final int alphabetIndex = R.id.alphabetIndex;
    }
}
