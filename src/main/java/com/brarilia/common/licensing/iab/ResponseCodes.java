/*
 * Turns a billing response code into a short English text. Any code that is not listed comes back
 * as the number followed by ":Unknown"; for example, 42 gives "42:Unknown".
 */
package com.brarilia.common.licensing.iab;

/**
 * Texts of the in-app billing response codes: the store's (0 to 8) and the helper's own (-1001 and
 * below).
 */
public class ResponseCodes {

    public static String getMessage(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case -1001: return "Remote exception during initialization";
            case -1002: return "Bad response received";
            case -1003: return "Purchase verification failed";
            case -1004: return "Send intent failed";
            // IabHelper reports a cancelled buy screen with -1005, separate from the store's own
            // code 1.
            case -1005: return "User cancelled";
            case -1006: return "Unknown purchase response";
            default: return code + ":Unknown";
        }
    }
}
