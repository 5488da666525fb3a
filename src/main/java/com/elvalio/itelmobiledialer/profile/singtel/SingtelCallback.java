/*
 * Declares two ways to report an integer status, one of them with an accompanying message string.
 */
package com.elvalio.itelmobiledialer.profile.singtel;

public interface SingtelCallback {
    void onStatusMessage(int status, String message);

    void onStatus(int status);
}
