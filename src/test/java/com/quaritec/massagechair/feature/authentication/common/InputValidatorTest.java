/*
 * Feeds InputValidator fixed strings, one accepted case and a list of rejected ones for each rule;
 * each rejected string is also the assertion message, so a failure names the input.
 */
package com.quaritec.massagechair.feature.authentication.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    @Test
    public void acceptsAndRejectsEmails() {
        assertTrue(InputValidator.isValidEmail("ann.lee@chair.test"));
        // Rejected in turn: empty input, no @ part, nothing after @, nothing before @, and a space
        // in the local part.
        for (String email : new String[]{"", "ann.lee", "ann@", "@chair.test", "ann lee@chair.test"}) {
            assertFalse(email, InputValidator.isValidEmail(email));
        }
    }

    /** The rule the password_rule string states: 8+ characters, upper and lower case, a digit. */
    @Test
    public void acceptsAndRejectsPasswords() {
        assertTrue(InputValidator.isValidPassword("Passw0rd"));
        // Each rejected password breaks exactly one rule: seven characters, no upper case, no
        // lower case, no digit, and empty.
        for (String password : new String[]{"Pass0rd", "passw0rd", "PASSW0RD", "Password", ""}) {
            assertFalse(password, InputValidator.isValidPassword(password));
        }
    }

    @Test
    public void blankInputCountsAsEmpty() {
        assertTrue(InputValidator.isEmptyInput(""));
        // Whitespace alone counts as empty, while text with spaces around it does not.
        assertTrue(InputValidator.isEmptyInput("   "));
        assertFalse(InputValidator.isEmptyInput(" Ann "));
    }
}
