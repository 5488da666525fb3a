package com.elvalio.itelmobiledialer.interfaces;

/**
 * A page that acts on the dashboard's add action: the contacts add a contact, the conversations
 * start a new chat.
 */
public interface Refreshable {
    void refresh();
}
