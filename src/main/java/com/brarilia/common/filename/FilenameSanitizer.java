package com.brarilia.common.filename;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a set of single-character strings treated as illegal in file names. Each entry is stored
 * as a String, including the escaped quote and backslash.
 */
public class FilenameSanitizer {
    private Set<String> illegalChars = new HashSet<String>();

    public FilenameSanitizer() {
        illegalChars.add("^");
        illegalChars.add(":");
        illegalChars.add(".");
        illegalChars.add("<");
        illegalChars.add(">");
        illegalChars.add("\"");
        illegalChars.add("+");
        illegalChars.add("&");
        illegalChars.add("%");
        illegalChars.add("$");
        illegalChars.add("#");
        illegalChars.add("*");
        illegalChars.add("/");
        illegalChars.add("\\");
    }

    /**
     * Checks if given file name is long enough, at least 5 characters.
     *
     * @param name - file name
     * @return true if file name is long enough
     */
    public boolean isLongEnough(String name) {
        // A null name throws NullPointerException. Exactly five characters passes, e.g. "a.txt".
        return name.length() >= 5;
    }
}
