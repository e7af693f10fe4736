// A small working replacement of Google Places' PlaceBuffer in this build.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PlaceBuffer extends AbstractDataBuffer<Place> implements Result {
    private final Status status;

    PlaceBuffer(List<Place> places, Status status) {
        super(places);
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
