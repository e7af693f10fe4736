package com.brarilia.common.events;

/**
 * Event payload pairing a type code with its label, both set once in the constructor.
 */
public class ProtectionInfo {
    private int typeCode;
    private String label;

    public ProtectionInfo(int typeCode, String label) {
        this.typeCode = typeCode;
        this.label = label;
    }
}
