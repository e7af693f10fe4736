/*
 * Gson model for replies that carry a status string and a numeric statusCode; JsonRequest fills
 * statusCode from the HTTP status when the body lacks it.
 */
package com.brarilia.common.backend.certs;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class StatusResponse implements GSONModel {

    private static final String OK = "OK";

    @SerializedName("status")
    private String status;

    @SerializedName("statusCode")
    private Integer statusCode;

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        // This is an exact, case-sensitive match against "OK"; a null or missing status gives
        // false.
        return OK.equals(status);
    }

    /**
     * @return the statusCode
     */
    public int getStatusCode() {
        // A missing statusCode is reported as 0 instead of unboxing null.
        return statusCode == null ? 0 : statusCode;
    }

}
