// Stand-in for Google Play services' Result in this build: an answer that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
