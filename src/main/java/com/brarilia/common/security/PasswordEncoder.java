/*
 * One shared instance with no state returns, for a given password, whatever Digests.sha256Hash
 * gives for it with a null second argument.
 */
package com.brarilia.common.security;

import com.brarilia.common.preferences.Digests;

/**
 * Encodes the login password before it goes into a request: the SHA-256 of its text, as lowercase
 * hex, so the clear password never leaves the device.
 */
public class PasswordEncoder {
    private static final PasswordEncoder instance = new PasswordEncoder();

    public static PasswordEncoder getInstance() {
        return instance;
    }

    public String encode(String password) {
        return Digests.sha256Hash(password, null);
    }
}
