package com.quaritec.massagechair.feature.authentication.common;

import android.util.Patterns;

/**
 * Form checks shared by the registration and profile screens. The password rule is the one the
 * string password_rule tells the user; change both together.
 */
public class InputValidator {

    /** At least 8 characters with an upper-case letter, a lower-case letter and a digit. */
    private static final String PASSWORD_RULE = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$";

    public static boolean isValidEmail(String email) {
        // Null is invalid rather than an error.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        // "." matches no line terminator, so a password containing a newline fails.
        return password != null && password.matches(PASSWORD_RULE);
    }

    /** Blank input counts as empty. */
    public static boolean isEmptyInput(String input) {
        // Example: "   " counts as empty.
        return input == null || input.trim().isEmpty();
    }
}
