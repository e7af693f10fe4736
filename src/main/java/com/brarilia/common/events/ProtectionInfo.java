package com.brarilia.common.events;

/**
 * Event payload pairing a status code with its error message, both set once in the constructor.
 */
public class ProtectionInfo {
    private int statusCode;
    private String errorMessage;

    public ProtectionInfo(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }
}
