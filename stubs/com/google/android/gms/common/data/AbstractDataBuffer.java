// Stand-in for Google Play services' AbstractDataBuffer in this build: a list of answers.
package com.google.android.gms.common.data;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    /** Nothing to free here. */
    public void release() {
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
