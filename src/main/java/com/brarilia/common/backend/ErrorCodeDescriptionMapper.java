/*
 * Resolves a numeric code to an Error constant by a linear search over its values; each constant
 * pairs a code with a string resource for its description. Any code that matches no constant, such
 * as 404 here, falls back to UNKNOWN_ERROR, so callers always get a non-null result.
 */
package com.brarilia.common.backend;

import com.brarilia.common.R;

/**
 * Maps a backend or HTTP status code to an error with a description text.
 */
public class ErrorCodeDescriptionMapper {

    public enum Error {
        /**
         * Also the code reported when no HTTP response was received.
         */
        UNKNOWN_ERROR(0, R.string.backend_unknown_error);

        private final int code;
        private final int descriptionResId;

        Error(int code, int descriptionResId) {
            this.code = code;
            this.descriptionResId = descriptionResId;
        }

        public int getCode() {
            return code;
        }

        public int getDescriptionResId() {
            return descriptionResId;
        }
    }

    /**
     * A code without an error of its own gives UNKNOWN_ERROR.
     */
    public static Error getError(int code) {
        // The first constant with a matching code wins if two constants ever share one.
        for (Error error : Error.values()) {
            if (error.getCode() == code) {
                return error;
            }
        }
        return Error.UNKNOWN_ERROR;
    }
}
