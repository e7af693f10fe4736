// Stand-in for Google+'s PersonBuffer in this build.
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PersonBuffer extends AbstractDataBuffer<Person> {

    public PersonBuffer(List<Person> people) {
        super(people);
    }
}
