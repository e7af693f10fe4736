/*
 * Masks an e-mail's user name with asterisks in place, which keeps the string's length and the
 * domain unchanged.
 */
package com.brarilia.applockplus.utils;

/**
 * Hides the user name part of an e-mail address for display.
 */
public class EmailMasker {

    /**
     * Replaces the user name's characters by '*', except the first visibleStart and the last
     * visibleEnd ones: ("jonathan@mail.com", 2, 1) gives "jo*****n@mail.com". An address
     * without "@", or whose name is not longer than the visible parts, is returned unchanged.
     */
    public static String maskEmail(String email, int visibleStart, int visibleEnd) {
        int atIndex = email.indexOf("@");
        if (atIndex > visibleStart + visibleEnd) {
            StringBuilder builder = new StringBuilder(email);
            // Replaces indices visibleStart up to atIndex - visibleEnd - 1. For "jonathan@…" with
            // (2, 1), atIndex is 8, so indices 2 to 6 become '*'.
            for (int i = visibleStart; i < atIndex - visibleEnd; i++) {
                builder.setCharAt(i, '*');
            }
            email = builder.toString();
        }
        return email;
    }
}
