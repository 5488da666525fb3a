package com.elvalio.itelmobiledialer.interfaces;

/**
 * A contact list that redraws when its host changes the selection.
 */
public interface ContactListCallback {

    void refresh();
}
