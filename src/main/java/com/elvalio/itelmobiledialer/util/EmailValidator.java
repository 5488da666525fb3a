/*
 * Checks an address against Android's built-in email pattern; null counts as invalid.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Patterns;

public final class EmailValidator {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
