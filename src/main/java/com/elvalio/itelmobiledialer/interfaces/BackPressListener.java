package com.elvalio.itelmobiledialer.interfaces;

/**
 * A page that handles the Back key before its activity does.
 */
public interface BackPressListener {
    void onBackButtonPressed();
}
