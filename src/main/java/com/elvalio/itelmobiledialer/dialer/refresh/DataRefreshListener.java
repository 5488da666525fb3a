package com.elvalio.itelmobiledialer.dialer.refresh;

/**
 * A screen that is told when the data it shows has been loaded again.
 */
public interface DataRefreshListener {
    void onDataRefreshed();
}
