package com.elvalio.itelmobiledialer.dialer.tabs;

/**
 * A screen whose navigation item can be selected by position.
 */
public interface TabSelectionListener {
    void selectNavigationItem(int position);
}
