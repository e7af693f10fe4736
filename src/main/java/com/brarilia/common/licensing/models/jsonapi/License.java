/*
 * A license resource that reads product, type and expiration from its inherited attributes and
 * relationships. compareWith ranks licenses first by type and then by parsed ISO-8601 expiration,
 * and compareTo delegates to it, so an ascending sort puts the best license last. extendToEndOfDay
 * rewrites a date-only server expiration into the full timestamp form. A date-only value parses in
 * compareWith and getExpiration only after that rewrite; before it, compareWith treats it as the
 * epoch and getExpiration returns null.
 */
package com.brarilia.common.licensing.models.jsonapi;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class License extends Resource implements Comparable {
    /**
     * Both formats are static and shared by every License. The 'Z' is a literal, so parsing and
     * formatting use the default time zone.
     */
    public static final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    @Override
    public int compareTo(Object another) {
        return compareWith((License) another);
    }

    public String getProductId() {
        if (relationships != null) {
            Resource app = relationships.getApp();
            if (app != null) {
                return app.getId();
            }
        }
        return null;
    }

    /**
     * Compares this license with another one by type rank (PAID > EVAL > FREE) and,
     * for equal ranks, by expiration date.
     *
     * @param other the license to compare with
     * @return -1 if other is better, 1 if this is better, 0 if equal
     */
    public int compareWith(License other) {
        // Licenses where either side lacks attributes compare as equal; other must be non-null,
        // and both types must be non-null because typeRank switches on them.
        if (attributes != null && other.attributes != null) {
            int thisRank = typeRank(attributes.getType());
            int otherRank = typeRank(other.attributes.getType());
            if (thisRank > otherRank) {
                return 1;
            } else if (thisRank == otherRank) {
                // equal types, compare by expiration date
                Date thisExpiration;
                try {
                    // A null or unparsable expiration counts as the epoch, so between two paid
                    // licenses the one with a readable date wins.
                    thisExpiration = iso8601format.parse(attributes.getExpirationDate());
                } catch (ParseException | NullPointerException e) {
                    thisExpiration = new Date(0);
                }

                Date otherExpiration;
                try {
                    otherExpiration = iso8601format.parse(other.attributes.getExpirationDate());
                } catch (ParseException | NullPointerException e) {
                    otherExpiration = new Date(0);
                }
                return thisExpiration.compareTo(otherExpiration);
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Unknown types rank -1, below free; paid (2) beats eval (1), which beats free (0).
     */
    private int typeRank(String type) {
        switch (type) {
            case "paid":
                return 2;
            case "eval":
                return 1;
            case "free":
                return 0;
            default:
                return -1;
        }
    }

    public String getType() {
        return attributes != null ? attributes.getType() : null;
    }

    public String getExpirationDateString() {
        return attributes != null ? attributes.getExpirationDate() : null;
    }

    /**
     * Returns null when attributes are missing or the expiration is null or not a full timestamp,
     * such as a date-only value.
     */
    public Date getExpiration() {
        if (attributes != null) {
            try {
                return iso8601format.parse(attributes.getExpirationDate());
            } catch (ParseException | NullPointerException e) {
            }
        }
        return null;
    }

    public void clearKey() {
        if (attributes != null) {
            // Overwrites the key with an empty string; a license without attributes is left
            // unchanged.
            attributes.setKey("");
        }
    }

    @Override
    public String toString() {
        return String.format("License{product='%s', type='%s', expirationDate='%s'}",
                getProductId(), getType(), getExpirationDateString());
    }

    /**
     * Adds 23h 59m 59s to the expiration date based on the server date (without time)
     */
    public void extendToEndOfDay() {
        if (attributes != null) {
            String expirationDate = attributes.getExpirationDate();
            // Null or empty expirations, and values that fail to parse, stay unchanged.
            if (!TextUtils.isEmpty(expirationDate)) {
                try {
                    Date date = serverFormat.parse(expirationDate);
                    // Adds one day minus one second, so a date-only value at midnight becomes
                    // 23:59:59 of the same day; an already extended value parses by its date
                    // prefix and yields the same result.
                    date.setTime(date.getTime() + 86400000L - 1000L);
                    attributes.setExpirationDate(iso8601format.format(date));
                } catch (ParseException e) {
                }
            }
        }
    }
}
