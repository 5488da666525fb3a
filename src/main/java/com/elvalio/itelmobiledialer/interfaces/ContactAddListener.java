package com.elvalio.itelmobiledialer.interfaces;

/**
 * A page that the dashboard's search narrows; an empty filter shows everything.
 */
public interface ContactAddListener {
    void applyFilter(String filter);
}
