// Stand-in for Google+'s People API in this build: loading a person answers only the account a test
// signed in (GoogleSignInApi.setSignedInAccount), as a Person with its id and a name from its display name
// (its first word the given name, the rest the family name) and no birthday, gender (0) or language; any
// other id gives an empty buffer.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class People {

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        final GoogleSignInAccount account = GoogleSignInApi.getSignedInAccount();
        List<Person> people = new ArrayList<>();
        if (account != null && Arrays.asList(personIds).contains(account.getId())) {
            people.add(new Person() {
                @Override
                public String getBirthday() {
                    return null;
                }

                @Override
                public int getGender() {
                    // In the library 0 is the value for male, so every person here reads as male
                    // rather than unknown.
                    return 0;
                }

                @Override
                public String getId() {
                    return account.getId();
                }

                @Override
                public String getLanguage() {
                    return null;
                }

                @Override
                public Name getName() {
                    final String[] names = account.getDisplayName().split(" ", 2);
                    return new Name() {
                        @Override
                        public String getFamilyName() {
                            return names.length > 1 ? names[1] : null;
                        }

                        @Override
                        public String getGivenName() {
                            return names[0];
                        }
                    };
                }
            });
        }
        return new PendingResult<>(new LoadPeopleResult(new PersonBuffer(people)));
    }

    public static class LoadPeopleResult implements Result {
        private final PersonBuffer personBuffer;

        LoadPeopleResult(PersonBuffer personBuffer) {
            this.personBuffer = personBuffer;
        }

        public PersonBuffer getPersonBuffer() {
            return personBuffer;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }
    }
}
