package com.elvalio.itelmobiledialer.interfaces;

/**
 * A page that reloads when the dashboard's add action is tapped.
 */
public interface Refreshable {
    void refresh();
}
