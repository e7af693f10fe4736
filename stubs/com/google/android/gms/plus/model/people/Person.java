// Stand-in for Google+'s Person in this build: the profile fields the code reads.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getBirthday();

    int getGender();

    String getId();

    String getLanguage();

    Name getName();

    interface Name {
        String getFamilyName();

        String getGivenName();
    }
}
