/*
 * Input checks for the account forms. An e-mail must match Android's EMAIL_ADDRESS pattern in
 * full, a password is checked only for its length, and null fails both checks.
 */
package com.pelrira.loyalty.miscellaneous;

import android.util.Patterns;

public class StringUtils {

    public static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least MIN_PASSWORD_LENGTH characters, as the missing_password message says.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }
}
